/*
 * Gathers event names as constants, plus mutable static strings in EventAttribute that describe
 * where an action came from. They start empty and are shared across the process, so a value stays
 * until it is overwritten. ImplEventReport reads several of them, such as downloadReferrer, when
 * it builds report parameters.
 */
package com.mivaria.operate.impl.report;

@Deprecated
public class ImplEventId {

    /**
     * Several of these names also appear as literals in ImplEventReport instead of through these
     * constants.
     */
    public static final String dynamicLoadingSuccess = "dynamic_loading_success";
    public static final String acceleratorMinimalismClick = "accelerator_minimalism_click";
    public static final String acceleratorExecute = "accelerator_execute";
    public static final String floatWindowExecute = "float_window_execute";
    public static final String floatWindowModeClick = "float_window_mode_click";
    public static final String installAppSuccess = "install_app_success";
    public static final String downloadAppPopupClick = "download_app_popup_click";
    public static final String downloadAppPopupExposure = "download_app_popup_exposure";
    public static final String floatingLayerExposure = "floating_layer_exposure";
    public static final String floatingLayerClick = "floating_layer_click";

    /**
     * Some attributes of event id are changing with state,
     * so they are placed here.
     */
    public static class EventAttribute {
        public static String speedupReferrer = "";
        public static String acceleratorElementName = "";

        public static String downloadReferrer = "";

        public static String downloadElementName = "";

        public static String floatWindowReferrer = "";

        public static String installReferrer = "";
    }
}
