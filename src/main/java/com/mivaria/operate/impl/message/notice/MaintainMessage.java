/*
 * A queued message that shows one maintain popup chosen by card_type, after a delay read from
 * popupTime. consume checks for a user id and a game activity, parses the message data into a
 * MaintainModel, then builds and shows the matching dialog. Each early exit calls finish directly.
 * A shown dialog calls finish when it is dismissed.
 */
package com.mivaria.operate.impl.message.notice;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

public class MaintainMessage extends MessageModel {

    /**
     * Set only in consume, so before consume runs it is null and cancel does nothing.
     */
    public Dialog dialog;

    public MaintainMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public long getDelay() {
        // popupTime is read as an int. A missing or non-numeric value gives 0.
        return this.data.optInt("popupTime", 0);
    }

    @Override
    public void cancel() {
        // Only a dialog that is showing is dismissed. Dismissing it then finishes the message
        // through the listener set in consume.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void consume(MessageModel msg) {
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            AlLog.e("[MSG] maintain guide: uid is null");
            finish();
            return;
        }

        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        if (activity == null) {
            AlLog.e("[MSG] maintain guide: activity is null");
            finish();
            return;
        }

        MaintainModel maintainModel = new MaintainModel();
        // The message data itself is parsed as the card object, not the first entry of a list as
        // in parseFirstCard.
        maintainModel.parseCard(this.data);

        String cardType = maintainModel.getCardType();
        if (TextUtils.isEmpty(cardType)) {
            AlLog.e("[MSG] maintain guide: card_type is empty");
            finish();
            return;
        }

        // Card types 1 to 6 each map to a dialog. Type 1 receives only the icon, title and welfare
        // rather than the whole model.
        switch (cardType) {
            case "1":
                dialog = new VipWeChatDialog(activity, maintainModel.getIcon(), maintainModel.getTitle(), maintainModel.getWelfare());
                break;
            case "2":
                dialog = new RecycleAccountDialog(activity, maintainModel);
                break;
            case "3":
                dialog = new GuideDialog(activity, maintainModel);
                break;
            case "4":
                dialog = new GuideHasRecycleDialog(activity, maintainModel);
                break;
            case "5":
                dialog = new PrivilegeDialog(activity, maintainModel);
                break;
            case "6":
                dialog = new PrivilegeHasRecycleDialog(activity, maintainModel);
                break;
            default:
                AlLog.e("[MSG] maintain guide: unknown card_type: %s", cardType);
                finish();
                return;
        }

        // The listener is attached before show, so a dismissal from any source, including cancel,
        // finishes the message.
        dialog.setOnDismissListener(dialog -> finish());
        dialog.show();
    }
}
