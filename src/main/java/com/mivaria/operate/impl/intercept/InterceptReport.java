/*
 * Builds analytics payloads for the two intercept dialogs and sends them through the provider's
 * reportEvent as floating_layer_exposure or floating_layer_click events. Each payload carries
 * current_page, taken from a string resource that differs between the benefits and buy dialogs. It
 * also carries the money threshold as additional_information and the recharged amount as
 * additional_information_2. Click events add element_name, the label of the clicked element.
 */
package com.mivaria.operate.impl.intercept;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class InterceptReport {

    public static void reportBenefitsExposure(String moneyLimit, String recharged) {
        JSONObject extra = new JSONObject();
        // A failure while filling the object is swallowed, and the event is still sent with
        // whatever keys were set before it.
        try {
            extra.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_trial_play_end_intercept_current_page")));
            extra.put("additional_information",moneyLimit);
            extra.put("additional_information_2",recharged);
        } catch (Exception e) {
        }
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure",extra.toString());
    }

    public static void reportBuyExposure(String needBuyMoney, String recharged) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_current_page")));
            extra.put("additional_information",needBuyMoney);
            extra.put("additional_information_2",recharged);
        } catch (Exception e) {
        }
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure",extra.toString());
    }

    /**
     * Callers pass either the close label or the button label as elementName, so one event name
     * covers both clickable elements.
     */
    public static void reportBenefitsClick(String moneyLimit, String recharged,String elementName) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_trial_play_end_intercept_current_page")));
            extra.put("element_name",elementName);
            extra.put("additional_information",moneyLimit);
            extra.put("additional_information_2",recharged);
        } catch (Exception e) {
        }
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click",extra.toString());
    }

    public static void reportBuyClick(String needBuyMoney, String recharged,String elementName) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_current_page")));
            extra.put("element_name",elementName);
            extra.put("additional_information",needBuyMoney);
            extra.put("additional_information_2",recharged);
        } catch (Exception e) {
        }
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click",extra.toString());
    }

}
