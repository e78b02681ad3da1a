package com.mivaria.operate.action;

/**
 * The protocol actions the SDK's dialogs run (ProtocolSupportModel, perform): the same as the
 * impl's, which this hands on to.
 */
public class OperateActionImpl extends com.mivaria.operate.impl.vending.action.OperateActionImpl {
}
