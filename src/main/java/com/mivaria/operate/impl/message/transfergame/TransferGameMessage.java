/*
 * Shows the notice text from the message data in a TransferGameBubble over the game activity. The
 * message finishes when the bubble closes; with no activity it logs an error and finishes at once.
 */
package com.mivaria.operate.impl.message.transfergame;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

public class TransferGameMessage extends MessageModel {

    public TransferGameMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public void consume(MessageModel model) {
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        if (activity == null) {
            AlLog.e("[MSG] transfer game bubble: activity is null");

            finish();
            return;
        }

        String notice = data.optString("notice", "");
        bubble = new TransferGameBubble();
        // finish is the bubble's callback, so it runs on a close tap or after the five-second
        // timer.
        bubble.show(notice, this::finish);
    }

    @Override
    public void cancel() {
        // hide closes the bubble without its callback, so cancelling does not run finish here.
        if (bubble != null) {
            bubble.hide();
        }
    }

    public TransferGameBubble bubble;
}
