/*
 * Builds analytics event parameters as JSON strings and passes them to the host provider's
 * reportEvent, or commits them through Tracker for the install events. Most values are localized
 * resource strings chosen from state: download completion, install state, speed-up direction, and
 * scheme type and level. Referrers and element names for the download and speed-up events come
 * from the shared static fields in ImplEventId.EventAttribute. Clicker reports read the current
 * scheme from GameTool's recorder, and fillSchemeAttributes adds that scheme's origin, its direct
 * predecessor and its own level.
 */
package com.mivaria.operate.impl.report;

import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.message.review.DownloadHandler;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated(since = "1.11.1")
public class ImplEventReport {

    /**
     * These keys are shared by many reports below; referrerKey is also used for the Tracker
     * install events.
     */
    public static final String referrerKey = "referrer";

    public static final String elementNameKey = "element_name";

    /**
     * Sent as cycle_count by reportFloatWindowClick when a run time is given. This class only
     * reads it, so callers must keep it current.
     */
    public static int cycleCount;

    /**
     * The run result is parsed into a JSON object and extended with the current scheme's
     * attributes. When the recorder has no scheme, nothing is reported.
     */
    public static void reportLinkerInterfaceClick(String runResult) {
        JSONObject parameters = new DLLJson(runResult).toJSONObject();
        Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        if (scheme != null) {
            fillSchemeAttributes(parameters, scheme);
            DLLImplApk.singleton().getProvider().reportEvent("linker_interface_click", parameters.toString());
        }
    }

    /**
     * The referrer is always the general download label, and element_name carries the caller's
     * dialogReferrer argument.
     */
    public static void reportDownloadClick(String dialogReferrer) {
        String parameters = new DLLJson()
                .put(referrerKey, DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")))
                .put(elementNameKey, dialogReferrer)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("download_app_popup_click", parameters);
    }

    public static void reportDownloadExposure() {
        JSONObject parameters = new JSONObject();
        // The event is sent even if this put fails, in that case with empty parameters. The
        // referrer is whatever downloadReferrer last held.
        try {
            parameters.put(referrerKey, ImplEventId.EventAttribute.downloadReferrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.downloadAppPopupExposure, parameters.toString());
    }

    /**
     * Report download success event
     */
    public static void reportDownloadSuccess() {
        String parameters = new DLLJson()
                .put(referrerKey, ImplEventId.EventAttribute.downloadReferrer)
                .toString();
        // The referrer is whatever downloadReferrer last held, which may be empty.
        DLLImplApk.singleton().getProvider().reportEvent("download_app_success", parameters);
    }

    /**
     * Commit the referrer to tracker.
     */
    public static void commitInstallReferrer() {
        TrackEvent event = Tracker.make("install_app_success");
        // Without a stored download referrer the event is built but never committed, so no install
        // event is sent.
        if (!TextUtils.isEmpty(ImplEventId.EventAttribute.downloadReferrer)) {
            event.put(ImplEventReport.referrerKey, ImplEventId.EventAttribute.downloadReferrer);
            event.commit();
        }
    }

    /**
     * current_page is the multi-recommend page label, the same one reportFloatingLayerClick sends.
     */
    public static void reportFloatingLayerExposureCurrent() {
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", new DLLJson()
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_recommend")))
                .toString());
    }

    /**
     * Report floatWindow Accelerator Execute
     */
    public static void reportAcceleratorExecute() {
        SpeedupConfig config = GameTool.getInstance().getProvider().getConf().speedup;
        // Nothing is reported when the config has no speed-up section. element_name carries the
        // rate, and item_type is the speed-up or slow-down label chosen by isSpeedUp.
        if (config != null) {
            String params = new DLLJson()
                    .put(elementNameKey, config.rate)
                    .put(referrerKey, ImplEventId.EventAttribute.speedupReferrer)
                    .put(itemTypeKey, DLLRes.getString(
                            Res.string(config.isSpeedUp ? "thee_ope_event_str_speed_up" : "thee_ope_event_str_speed_down")))
                    .toString();
            DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.acceleratorExecute, params);
        }
    }

    /**
     * Report Acceleration Minimalism click
     */
    public static void reportAcceleratorMinimalismClick() {
        // element_name is the shared acceleratorElementName, which is empty unless it was set.
        String parameters = new DLLJson()
                .put(elementNameKey, ImplEventId.EventAttribute.acceleratorElementName)
                .toString();

        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.acceleratorMinimalismClick, parameters);
    }

    public static void reportDownloadPopupExposure() {
        // Sends the general download label as referrer, unlike reportDownloadExposure, which sends
        // the stored downloadReferrer under the same event name.
        String parameters = new DLLJson()
                .put(referrerKey, DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")))
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.downloadAppPopupExposure, parameters);
    }

    public static final String itemTypeKey = "item_type";

    /**
     * element_name is the resource string for elementNameId, and referrer is the scheme-list or
     * scheme-select label, depending on the clicker's current view. When a current scheme exists,
     * the report adds its attributes, duration, point count and share flag, plus run time and
     * cycle count for a running scheme. Without a scheme only the two labels are sent.
     */
    public static void reportFloatWindowClick(int elementNameId, long lastingTimestamp) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put(elementNameKey, DLLRes.getString(elementNameId));  // Click item
            parameters.put(referrerKey,       // Click page
                    DLLRes.getString(Res.string((GameTool.getInstance().getClicker().isSchemeList())
                            ? "thee_ope_event_clicker_str_scheme_list"
                            : "thee_ope_event_clicker_str_scheme_select")));

            // Attributes of the current scheme
            Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
            if (scheme != null) {
                fillSchemeAttributes(parameters, scheme);

                // The time interval
                if (scheme.type == EventClickerProvider.TYPE_RECORD && !TextUtils.isEmpty(scheme.singleDuration)) {
                    String timeInterval = scheme.singleDuration;
                    int seconds = 0;

                    // The literal prefix and its colon are dropped from the front of the duration
                    // before splitting.
                    if (timeInterval.contains("单次" + ":")) {
                        timeInterval = timeInterval.replace("单次" + ":", "");
                    }

                    // Each part keeps only its digits. So "01:02:30" becomes ["01","02","30"] and
                    // adds up to 3600 + 120 + 30 = 3750 seconds, and "00:05:10s" still gives 310.
                    String[] timeArray = timeInterval.split(":");
                    // Remove the non-digital
                    for (int i = 0; i < timeArray.length; i++) {
                        timeArray[i] = timeArray[i].replaceAll("\\D", "");
                    }

                    // Any other number of parts, such as "05:10", leaves seconds at 0, and 0 is
                    // still sent as duration. An empty part counts as 0.
                    if (timeArray.length == 3) {
                        if (!TextUtils.isEmpty(timeArray[0])) {
                            seconds += Integer.parseInt(timeArray[0]) * 3600;
                        }

                        if (!TextUtils.isEmpty(timeArray[1])) {
                            seconds += Integer.parseInt(timeArray[1]) * 60;

                        }

                        if (!TextUtils.isEmpty(timeArray[2])) {
                            seconds += Integer.parseInt(timeArray[2]);
                        }
                    }

                    parameters.put("duration", seconds);
                }

                // Count the number of points
                if (scheme.type == EventClickerProvider.TYPE_RECORD) {
                    int count = 0;

                    for (TouchEvent touchEvent : scheme.touchEvents) {
                        if (touchEvent.type == 1) {
                            count++;
                        }
                    }

                    parameters.put("points_namber", count);
                } else {
                    parameters.put("points_namber", scheme.touchEvents.size());
                }

                // is_share: whether a real share code is set.
                boolean shared = !TextUtils.isEmpty(scheme.shareCode)
                        && !"share_code_fallback".equals(scheme.shareCode)
                        && !"null".equals(scheme.shareCode);
                parameters.put("is_share", shared);

                // Run duration and cycle count, only when the scheme has been running
                if (lastingTimestamp > 0) {
                    parameters.put("run_duration", lastingTimestamp);
                    parameters.put("cycle_count", cycleCount);
                }
            }

            // A JSONException from any put above skips the whole report; fillSchemeAttributes
            // handles its own exceptions.
            DLLImplApk.singleton().getProvider().reportEvent("linker_ifloat_window_click",
                    parameters.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reports a float-window click with no run time, so only the labels and scheme attributes are
     * sent.
     */
    public static void report(int elementNameId) {
        reportFloatWindowClick(elementNameId, 0L);
    }

    /**
     * Adds the scheme's type label, its source scheme, the scheme it was directly taken from, and
     * its own id, name and level label. A JSONException stops filling at that point but keeps what
     * was already put, and both callers still send their event.
     */
    public static void fillSchemeAttributes(JSONObject parameters, Scheme scheme) {
        try {
            parameters.put("element_content", // type: click / record
                    DLLRes.getString(Res.string((scheme.type == EventClickerProvider.TYPE_CLICK)
                            ? "thee_ope_event_clicker_str_click"
                            : "thee_ope_event_clicker_str_record")));

            // Level 0 marks a self-created scheme, whose source fields are sent as empty strings
            // whatever the source values are.
            boolean selfCreated = (scheme.level == 0);
            String schemeItemType = "";

            if (selfCreated) {
                schemeItemType = "0";
            } else {
                // Source type 1 gives the official label, 2 gives the user label, and any other
                // value gives an empty string.
                if (scheme.sourceSchemeType == 1) {
                    schemeItemType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_official_generated"));

                } else if (scheme.sourceSchemeType == 2) {
                    schemeItemType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_user_generated"));
                }
            }

            // source_item_id/name/type: the original scheme; empty for a self-created scheme.
            parameters.put("source_item_id", selfCreated ? "" : scheme.sourceSchemeId);
            parameters.put("source_item_name", selfCreated ? "" : scheme.sourceSchemeName);
            parameters.put("source_item_type", selfCreated ? "" : schemeItemType);
            // previous_item_id/name/type: the scheme this one was directly taken from.
            parameters.put("previous_item_id", scheme.prevSchemeId == 0 ? "" : scheme.prevSchemeId);

            parameters.put("previous_item_name", scheme.prevSchemeName);
            // schemeItemType is reused here. When prevSchemeType is not 0, 1 or 2, it keeps the
            // source value computed above, which is "0" for a self-created scheme.
            if (scheme.prevSchemeType == 1) {
                schemeItemType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_official_generated"));
            } else if (scheme.prevSchemeType == 2) {
                // The predecessor's level is one below this scheme's. At level 3 it is 2, and the
                // level label is formatted with 2; at level 1 it is 0, and the plain user label is
                // used.
                int level = scheme.level - 1;
                if (level > 0) {
                    schemeItemType = DLLRes
                            .getString(Res.string("thee_ope_event_clicker_str_level_scheme"), level);
                } else {
                    schemeItemType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_user_generated"));
                }

            } else if (scheme.prevSchemeType == 0) {
                schemeItemType = "";
            }

            parameters.put("previous_item_type", schemeItemType);

            // An id of 0 is sent as an empty string.
            parameters.put("item_id", scheme.id != 0
                    ? scheme.id : "");

            parameters.put("item_name", scheme.displayName);

            String itemTypePrefix = DLLRes.getString(
                    Res.string("thee_ope_event_clicker_str_user_generated"));
            // Levels above 0 get the level label formatted with the level, so level 2 formats with
            // 2. Level 0 or below gets the user label.
            parameters.put("item_type", scheme.level > 0 ?
                    DLLRes.getString(Res.string("thee_ope_event_clicker_str_level_scheme"),
                            scheme.level)
                    : itemTypePrefix);
        } catch (JSONException ignored) {

        }
    }

    /**
     * Reports a scheme start only for a current scheme with a positive id. Any exception,
     * including a failed number parse in the duration, drops the event silently.
     */
    public static void reportSchemeExecute() {
        try {
            Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
            if (scheme != null && scheme.id > 0) {

                JSONObject parameters = new JSONObject();
                parameters.put("item_name", scheme.displayName);
                parameters.put("item_id", scheme.id);
                // Duration is derived as in reportFloatWindowClick: a three-part value such as
                // "00:01:05" gives 65 seconds, and anything else gives 0.
                if (scheme.type == EventClickerProvider.TYPE_RECORD && !TextUtils.isEmpty(
                        scheme.singleDuration)) {
                    String timeInterval = scheme.singleDuration;
                    int seconds = 0;

                    if (timeInterval.contains("单次" + ":")) {
                        timeInterval = timeInterval.replace("单次" + ":", "");
                    }

                    String[] timeArray = timeInterval.split(":");
                    // Remove the non-digital
                    for (int i = 0; i < timeArray.length; i++) {
                        timeArray[i] = timeArray[i].replaceAll("\\D", "");
                    }

                    if (timeArray.length == 3) {
                        if (!TextUtils.isEmpty(timeArray[0])) {
                            seconds += Integer.parseInt(timeArray[0]) * 3600;
                        }

                        if (!TextUtils.isEmpty(timeArray[1])) {
                            seconds += Integer.parseInt(timeArray[1]) * 60;
                        }

                        if (!TextUtils.isEmpty(timeArray[2])) {
                            seconds += Integer.parseInt(timeArray[2]);
                        }
                    }
                    parameters.put("duration", seconds);
                }

                // The number of points: recorded schemes count only events of type 1.
                if (scheme.type == EventClickerProvider.TYPE_RECORD) {
                    int count = 0;

                    for (TouchEvent touchEvent : scheme.touchEvents) {
                        if (touchEvent.type == 1) {
                            count++;
                        }
                    }

                    parameters.put("points_namber", count);
                } else {
                    parameters.put("points_namber", scheme.touchEvents.size());
                }
                String scheme_type = DLLRes.getString(
                        Res.string((scheme.type == EventClickerProvider.TYPE_CLICK)
                                ? "thee_ope_event_clicker_str_click"
                                : "thee_ope_event_clicker_str_record"));

                parameters.put("element_content", scheme_type);
                // timeStrategy 1 picks the execute label, 2 picks the timed-execute label, and any
                // other value picks the countdown label.
                int elementNameId = (scheme.timeStrategy == 1) ? Res
                        .string("thee_ope_event_clicker_str_execute") :
                        ((scheme.timeStrategy == 2) ? Res.string(
                                "thee_ope_event_clicker_str_timed_execute")
                                : Res.string("thee_ope_event_clicker_str_countdown_execute"));
                parameters.put("element_name", DLLRes.getString(elementNameId));

                DLLImplApk.singleton().getProvider().reportEvent("linker_scheme_execute",
                        parameters.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null isDownloadCompleted leaves the download text null, and that text is passed through
     * putOpt. The installed or not-installed text is always computed from DownloadHandler. The
     * next two reports build these texts the same way.
     */
    public static void reportFloatingLayerExposureStatus(String page, Boolean isDownloadCompleted,
            String id) {

        String downloadStatusTxt = null;

        String additional_information_2;

        if (isDownloadCompleted != null) {
            if (isDownloadCompleted) {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        additional_information_2 = DLLRes.getString((DownloadHandler.isInstalled() ? Res.string(
                "thee_ope_impl_event_exposure_installed")
                : Res.string("thee_ope_impl_event_exposure_un_install")));

        String parameters = new DLLJson()
                .put("current_page", page)
                .putOpt("additional_information", downloadStatusTxt)
                .putOpt("additional_information_2", additional_information_2)
                .putOpt("item_id", id)
                .toString();

        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.floatingLayerExposure,
                parameters);
    }

    /**
     * Uses the same status texts as the exposure report, plus the clicked label as element_name,
     * under the floating-layer click event.
     */
    public static void reportFloatingLayerClickStatus(String page, String label,
            Boolean isDownloadCompleted, String id) {

        String downloadStatusTxt = null;

        String additional_information_2;

        if (isDownloadCompleted != null) {
            if (isDownloadCompleted) {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        additional_information_2 = DLLRes.getString((DownloadHandler.isInstalled() ? Res.string(
                "thee_ope_impl_event_exposure_installed")
                : Res.string("thee_ope_impl_event_exposure_un_install")));

        String parameters = new DLLJson()
                .put("current_page", page)
                .putOpt("item_id", id)
                .put(elementNameKey, label)
                .putOpt("additional_information", downloadStatusTxt)
                .putOpt("additional_information_2", additional_information_2)
                .toString();

        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.floatingLayerClick,
                parameters);
    }

    /**
     * Uses the same status texts but has no page, and is sent as card_exposure keyed by the item
     * id.
     */
    public static void reportCardExposure(Boolean isDownloadCompleted, String id) {

        String downloadStatusTxt = null;

        String additional_information_2;

        if (isDownloadCompleted != null) {
            if (isDownloadCompleted) {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                downloadStatusTxt = DLLRes.getString(
                        Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        additional_information_2 = DLLRes.getString((DownloadHandler.isInstalled() ? Res.string(
                "thee_ope_impl_event_exposure_installed")
                : Res.string("thee_ope_impl_event_exposure_un_install")));

        String parameters = new DLLJson()
                .put("item_id", id)
                .putOpt("additional_information", downloadStatusTxt)
                .putOpt("additional_information_2", additional_information_2)
                .toString();

        DLLImplApk.singleton().getProvider().reportEvent("card_exposure", parameters);
    }

    /**
     * On success the referrer is the high-speed label formatted with the origin and destination
     * packages; otherwise it is the general download label.
     */
    public static void reportHighSpeedDownloadSuccess(boolean isSuccess, String originPkg,
            String destPkg) {
        String parameters = new DLLJson()
                .put(referrerKey, isSuccess ? DLLRes.getString(
                        Res.string("thee_ope_impl_event_download_type_high_speed"), originPkg,
                        destPkg)
                        : DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")))
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("download_app_success", parameters);
    }

    public static void reportInstallSuccess(boolean isSuccess, String originPkg, String destPkg) {
        // Unlike commitInstallReferrer, this always commits, with the same referrer choice as
        // reportHighSpeedDownloadSuccess.
        TrackEvent event = Tracker.make("install_app_success");
        event.put(ImplEventReport.referrerKey,
                isSuccess ? DLLRes.getString(
                        Res.string("thee_ope_impl_event_download_type_high_speed"), originPkg,
                        destPkg)
                        : DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")));

        event.commit();
    }

    public static void reportFloatingLayerClick(String iconClick) {
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", new DLLJson()
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_recommend")))
                .put("element_name", iconClick)
                .toString());
    }

    public static void reportDownloadPopupClick() {
        // Both values come from the shared EventAttribute fields. As in reportDownloadExposure, a
        // failed put still sends whatever was already added.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put(referrerKey, ImplEventId.EventAttribute.downloadReferrer);
            parameters.put(elementNameKey, ImplEventId.EventAttribute.downloadElementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.downloadAppPopupClick, parameters.toString());
    }

    /**
     * type 1 and 2 pick a package label, and any other value leaves it empty. A taskNumber above 0
     * means there is something to claim. hasRenamed sends the page under module_name instead of
     * current_page, and event is the event name.
     */
    public static void reportRecallFloater(int type, int taskNumber, String name, String event, boolean hasRenamed) {
        String packageType = "";

        if (type == 1) {
            packageType = DLLRes.getString(Res.string("thee_ope_recall_floater_limited_time_privilege"));
        } else if (type == 2) {
            packageType = DLLRes.getString(Res.string("thee_ope_recall_floater_back_gift"));
        }
        // A taskNumber of 0 or less selects the nothing-to-claim label.
        String additional_information_2 = DLLRes.getString((taskNumber > 0 ? Res
                .string("thee_ope_recall_floater_to_be_claimed")
                : Res.string("thee_ope_recall_floater_no_to_claimed")));
        String parameters = new DLLJson()
                .put((hasRenamed ? "module_name" : "current_page"),
                        DLLRes.getString(Res.string("thee_ope_recall_floater_bigR_rebate")))
                .putOpt(elementNameKey, name)
                .putOpt("additional_information", packageType)
                .putOpt("additional_information_2", additional_information_2)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(event, parameters);
    }

    public static void reportRecallWelfare(String additionalInfo, String additionalInfo2, String elementName,
            String pageTrackEvent) {
        // current_page is always the welfare label and item_id is always empty. The other three
        // values go through putOpt, and pageTrackEvent names the event.
        String parameters = new DLLJson()
                .put("current_page", DLLRes.getString(Res.string("thee_ope_recall_report_welfare")))
                .put("item_id", "")
                .putOpt(elementNameKey, elementName)
                .putOpt("additional_information", additionalInfo)
                .putOpt("additional_information_2", additionalInfo2)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(pageTrackEvent, parameters);
    }
}
