/*
 * Fetches popup messages from the server, queues them in arrival order, and shows them one at a
 * time on the UI thread once each message's delay has passed. fetchPopups builds the request and
 * hands each entry to addMessage, which turns known ids into message objects; startConsumeTimers
 * then registers one timer per queued message with the shared time machine. Every fired timer
 * calls consume, which shows a message only when its index equals consumedCount, so a message
 * whose delay ends early waits for those queued before it. reset must run before a new fetch so
 * that the account-change flag, the queue, the timers and the counter start afresh.
 */
package com.mivaria.operate.impl.message;

import com.mivaria.operate.impl.message.multiapp.MultiAppMessage;
import com.mivaria.operate.impl.message.notice.MaintainMessage;
import com.mivaria.operate.impl.message.recall.RecallMessage;
import com.mivaria.operate.impl.message.reminder.TrialPlayReminderMessage;
import com.mivaria.operate.impl.message.transfergame.TransferGameMessage;
import com.mivaria.operate.impl.message.welfare.WelfareMessage;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.provider.ImplUserModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageController {

    /**
     * Detects a change of account under the same uid by comparing the current user model against
     * the values persisted on the previous check; the private constructor means only the
     * controller's own field creates one.
     */
    public static class LastAccount {
        public static final String KEY_UID = "LastAccount.key_uid";
        public static final String KEY_ACCOUNT = "LastAccount.key_account";

        public boolean accountChanged = false;

        private LastAccount() {
        }

        /**
         * Updates accountChanged and then overwrites the stored uid and account, so each call
         * compares against the state seen by the call before it.
         */
        public void checkAccountChange() {
            ImplUserModel userModel = ImplOpeProvider.getInstance().getUserModel();
            String uid = userModel.uid;
            String account = userModel.account;

            String lastUid = SdkPreference.get(KEY_UID, "");
            String lastAccount = SdkPreference.get(KEY_ACCOUNT, "");

            // Only a same-uid, different-account case counts: stored "u1"/"a" against current
            // "u1"/"b" gives true, while current "u2"/"b" gives false because the uid itself
            // changed.
            accountChanged = uid.equals(lastUid) && !account.equals(lastAccount);

            AlLog.v("[MSG] uid: %s, lastUid: %s, account: %s, lastAccount: %s, account changed: %s",
                    uid, lastUid, account, lastAccount, accountChanged);

            SdkPreference.set(KEY_UID, uid);
            SdkPreference.set(KEY_ACCOUNT, account);
        }
    }

    //未消费之前的消息
    public final List<MessageModel> pendingMessages = new CopyOnWriteArrayList<>();
    /**
     * Keeps each queued message's timer so that reset and discard can remove it from the time
     * machine.
     */
    public final Map<MessageModel, ImplTimeMachine.TimeObserver> observers = new HashMap<>();

    //已经消费了的消息序列
    public int consumedCount;

    public final LastAccount lastAccount = new LastAccount();

    //重置
    public void reset() {
        // Must run before fetchPopups, which reads accountChanged to decide whether to add the
        // fixed_type parameter.
        lastAccount.checkAccountChange();

        pendingMessages.clear();
        // Removing the old timers stops them from firing consume for messages that are no longer
        // queued.
        for (ImplTimeMachine.TimeObserver observer : observers.values()) {
            ImplOpeProvider.getInstance().getTimeMachine().removeObserver(observer);
        }
        observers.clear();
        consumedCount = 0;

        fetchPopups();
    }

    //废弃全部
    public void discard() {
        AlLog.v("[MSG] message discard");
        for (MessageModel model : pendingMessages) {
            model.discard();
            pendingMessages.remove(model);

            ImplTimeMachine.TimeObserver observer = observers.get(model);
            ImplOpeProvider.getInstance().getTimeMachine().removeObserver(observer);
        }
    }

    //拉取弹窗消息
    public final void fetchPopups() {
        // The request body is the common parameters plus the user token, with fixed_type added
        // only after an account change under the same uid.
        Map<String, String> map = ImplOpeProvider.getInstance().getCommonParams().toMap();
        map.put("token", ImplOpeProvider.getInstance().getUserModel().token);

        if (lastAccount.accountChanged) {
            map.put("fixed_type", "dual_open");
        }

        Request request = Request.post();
        request.api(ImplApiProvider.getApi("ad-layerPopup"));
        request.body(map);
        request.execute(JSONModel.class, result -> {
                    if (result.success()) {
                        JSONObject jsonObject = result.data().json();
                        JSONArray array = jsonObject.optJSONArray("list");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // The position among the queued messages becomes the message
                                // index, which fixes the display order in consume(); a dropped
                                // id leaves no gap.
                                addMessage(pendingMessages.size(), array.optJSONObject(i));
                            }
                        }

                        // Timers start only after every entry of a successful response is queued;
                        // a failed request logs and starts none.
                        startConsumeTimers();
                    } else {
                        AlLog.wtf("[MSG] no message provided now...");
                    }
                }
        );
    }

    /**
     * Ids 1 to 6 each map to one message type; any other id, or no id, creates nothing and leaves
     * the queue unchanged.
     */
    public final void addMessage(int index, JSONObject jsonObject) {
        MessageModel message = null;
        String id = jsonObject.optString("id");
        switch (id) {
            case "1":
                message = new MultiAppMessage(index, jsonObject);
                break;
            case "2":
                message = new MaintainMessage(index, jsonObject);
                break;
            case "3":
                message = new RecallMessage(index, jsonObject);
                break;
            case "4":
                message = new WelfareMessage(index, jsonObject);
                break;
            case "5":
                message = new TrialPlayReminderMessage(index, jsonObject);
                break;
            case "6":
                message = new TransferGameMessage(index, jsonObject);
                break;
            default:
                break;
        }

        if (message != null) {
            pendingMessages.add(message);
        }
    }

    //启动消费计时
    public final void startConsumeTimers() {
        final long start = System.currentTimeMillis();
        AlLog.v("[MSG] start consume %s messages: %s", pendingMessages.size(), start);

        for (MessageModel model : pendingMessages) {
            // Counts elapsed time only while the condition is on, so pauses in the time machine do
            // not advance the message's delay.
            ImplTimeMachine.TimeObserver observer = new ImplTimeMachine.RelativeConditionTask(model.getDelay()) {
                @Override
                public void onTick(boolean on, long startTick, long lastTick, long elapsedRealtime) {
                    if (on) {
                        elapsed += elapsedRealtime;

                        if (elapsed >= target) {
                            //塞入消费队列
                            model.setState(1);
                            consume(model);

                            finish();
                        }
                    }
                }
            };

            observers.put(model, observer);
            ImplOpeProvider.getInstance().getTimeMachine().addObserver(observer);
        }
    }

    /**
     * Shows messages strictly in index order. With indices 0, 1 and 2, if message 1's timer fires
     * first, consume returns because consumedCount is 0. When message 0 closes, the count becomes
     * 1 and message 1 is shown at once if it is ready; otherwise its own timer shows it later.
     */
    public final void consume(final MessageModel model) {
        if (model.state != 1) {
            return;
        }

        if (consumedCount == model.index) {
            AlLog.v("[MSG] consumable: %s, %s", model, consumedCount);
        } else {
            return;
        }

        ImplOpeProvider.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                model.show(() -> {
                    consumedCount++;

                    // The queue holds message n at position n, so the next position is the next
                    // index; the chain ends after the last queued message.
                    if (consumedCount < pendingMessages.size()) {
                        consume(pendingMessages.get(consumedCount));
                    } else {
                        AlLog.v("[MSG] all message consumed...");
                    }
                });
            }
        });
    }

}
