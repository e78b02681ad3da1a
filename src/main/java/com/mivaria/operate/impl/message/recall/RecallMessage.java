/*
 * Shows the recall banner as a popup-queue message. consume posts the common params and the user
 * token to the recall-banner API. The reply either finishes the message at once or shows a
 * RecallBannerDialog whose dismissal finishes it. A discarded message can still get its dialog
 * dismissed, but finishing it then starts nothing.
 */
package com.mivaria.operate.impl.message.recall;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the player's recall banner and shows it. The message finishes when the banner closes,
 * or at once when there is no banner to show.
 */
public class RecallMessage extends MessageModel {

    public RecallBannerDialog dialog;

    public RecallMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public void consume(MessageModel model) {
        // Without a logged-in uid the request is skipped and the queue moves on at once.
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            AlLog.e("[MSG] recall: uid is null");
            finish();
            return;
        }

        Map<String, String> map = ImplOpeProvider.getInstance().getCommonParams().toMap();
        map.put("token", ImplOpeProvider.getInstance().getUserModel().token);
        Request.post()
                .api(ImplApiProvider.getApi("recall-banner"))
                .body(map)
                .execute(RecallBannerModel.class, result -> {
                    Activity activity = ImplOpeProvider.getInstance().getActivity();
                    // No banner data, no activity, or the message was withdrawn while fetching.
                    if (!result.success() || !result.data().hasData || activity == null || state != 2) {
                        AlLog.v("[MSG] recall: nothing to show, %s", result.message());
                        finish();
                        return;
                    }

                    dialog = new RecallBannerDialog(activity, result.data(), data.optJSONObject("enter"));
                    // Every way the dialog closes, whether the close mark, a banner tap or cancel,
                    // leads to finish.
                    dialog.setOnDismissListener(d -> finish());
                    dialog.show();
                });
    }

    @Override
    public void cancel() {
        // discard has already cleared done, so the finish from the dismiss listener runs nothing,
        // and cancelling does not start the next message.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
