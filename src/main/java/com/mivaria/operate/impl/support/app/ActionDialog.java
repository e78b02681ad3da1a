package com.mivaria.operate.impl.support.app;

import android.app.Activity;

/**
 * 动态加载层的带按钮弹窗，行为全部来自 SDK 的 ActionDialog
 */
public abstract class ActionDialog extends com.mivaria.operate.support.app.ActionDialog {

    public ActionDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }
}
