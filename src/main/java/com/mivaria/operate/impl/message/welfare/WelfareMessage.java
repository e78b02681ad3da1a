package com.mivaria.operate.impl.message.welfare;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareMessage extends MessageModel {

    public WelfareMessage(int index, JSONObject data) {
        super(index, data);

        // The dialog is built here in the constructor. Null data or a parse failure leaves
        // dialog null.
        if (data != null) {
            try {
                WelfareModel model = WelfareModel.parse(data);
                dialog = new WelfareDialog(DLLImplApk.singleton().getProvider().gameActivity(), model);
                Welfare.bind(dialog, model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void consume(MessageModel model) {
        AlLog.v("[MSG] consuming three: %s", System.currentTimeMillis());

        // Without a user id or a dialog nothing is shown and the message finishes at once.
        if (DLLImplApk.singleton().getProvider().getUid() == null || dialog == null) {
            finish();

        } else {
            // show the welfare dialog after a short delay
            // The dialog appears 800 ms later on the main thread.
            handler.postDelayed(() -> {
                // The message finishes only when the dialog reports a dismiss.
                dialog.setOnDismissListener(dialogInterface -> finish());
                dialog.show();
            }, 800L);
        }
    }

    @Override
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public WelfareDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
}
