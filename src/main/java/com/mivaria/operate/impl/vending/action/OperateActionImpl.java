package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.vending.download.DownloadActionHandler;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;

import org.json.JSONObject;

/**
 * Runs the protocol actions that the dialogs' buttons hold: {"action_type": .., "action_args": {..}}.
 * "app" and "box" open the store app at the place action_args names (its route intent carries
 * them); any other type opens action_args.url as a page through the SDK. Without the store app,
 * its actions offer the store app's download instead.
 */
public class OperateActionImpl {

    public static final String TYPE_APP = "app";
    public static final String TYPE_BOX = "box";

    /**
     * One parsed action. A null action, or one without action_args, keeps the empty defaults.
     */
    public static class ProtocolSupportModel {
        public String actionType = "";
        public JSONObject actionArgs = new JSONObject();

        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            actionType = json.optString("action_type");
            JSONObject args = json.optJSONObject("action_args");
            actionArgs = args != null ? args : new JSONObject();
        }

        /**
         * The store app's lowest version code the action works with; 0 when it names none.
         */
        public int minBoxVersion() {
            return actionArgs.optInt("min_box_version");
        }
    }

    /**
     * Checks the store app first: unless the config skips the check, an installed store app older
     * than min_box_version leads to its upgrade download instead of the action.
     */
    public static void perform(Activity activity, ProtocolSupportModel model) {
        if (!ImplOpeProvider.getInstance().getConfig().skipVendingCheck()
                && AlChecker.isVendingAppInstalled()
                && App.vendingAppVersionCode() < model.minBoxVersion()) {
            new VendingAppDownload().downloadApp(activity, true);
        } else {
            execute(activity, model);
        }
    }

    /**
     * Runs the action as it is; the caller has checked the store app's version where it needs to.
     */
    public static void execute(Activity activity, ProtocolSupportModel model) {
        AlLog.v("[ACTION] %s %s", model.actionType, model.actionArgs);
        switch (model.actionType) {
            case TYPE_APP:
            case TYPE_BOX:
                if (AlChecker.isVendingAppInstalled()) {
                    try {
                        activity.startActivity(new Intent(DownloadActionHandler.ROUTE_ACTION)
                                .putExtra("action_args", model.actionArgs.toString()));
                    } catch (ActivityNotFoundException e) {
                        AlLog.e(e, "[ACTION] no route for %s", model.actionArgs);
                    }
                } else {
                    new VendingAppDownload().downloadApp(activity, false);
                }
                break;
            default:
                String url = model.actionArgs.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    OperateShadow.openFullScreenHtml(activity, url);
                }
                break;
        }
    }
}
