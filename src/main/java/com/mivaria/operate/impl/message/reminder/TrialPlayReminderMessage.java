/*
 * Runs a trial-play reminder message by showing its dialog over the game activity. The message
 * finishes when the dialog closes. If there is no uid or no game activity, the message logs an
 * error and finishes at once without building a dialog.
 */
package com.mivaria.operate.impl.message.reminder;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

public class TrialPlayReminderMessage extends MessageModel {

    /**
     * Null until consume gets past both checks.
     */
    public TrialPlayReminderDialog dialog;

    public TrialPlayReminderMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public void consume(MessageModel message) {
        // The uid is checked before the activity, so when both are missing only the uid error is
        // logged.
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            AlLog.e("[MSG] trial play reminder: uid is null");
            finish();
            return;
        }
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        if (activity == null) {
            AlLog.e("[MSG] trial play reminder: activity is null");
            finish();
            return;
        }
        // The entity is built from the message's own data, passed to the constructor.
        TrialPlayReminderEntity entity = new TrialPlayReminderEntity(data);
        dialog = new TrialPlayReminderDialog(activity,entity );
        // The message finishes only when the dialog dismisses, whether by auto-close, a tap or
        // cancel().
        dialog.setOnDismissListener(d -> {
            finish();
        });
            // Showing the dialog also sends its exposure event.
            dialog.show();

    }

    @Override
    public void cancel() {
        // If cancel runs before consume, there is no dialog and nothing happens.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
