package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * Shows the multi-app guide. The message finishes when the guide closes.
 */
public class MultiAppMessage extends MessageModel {

    public MultiAppWindowManager manager;

    public MultiAppMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public void consume(MessageModel model) {
        // Without a game activity there is nowhere to show the guide.
        if (ImplOpeProvider.getInstance().getActivity() == null) {
            AlLog.e("[MSG] multi app guide: activity is null");
            finish();
            return;
        }

        manager = new MultiAppWindowManager();
        manager.show(result -> finish());
    }

    @Override
    public void cancel() {
        if (manager != null) {
            manager.dismissAll();
        }
    }
}
