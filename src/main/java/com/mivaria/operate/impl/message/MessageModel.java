package com.mivaria.operate.impl.message;

import org.json.JSONObject;

/**
 * One popup message from the server's list: its index fixes the display order, its JSON holds
 * what the message shows. MessageController sets state 1 once the delay has passed and calls
 * show; the message calls finish when it is done, which hands the controller's done back so the
 * next message can show.
 */
public abstract class MessageModel {

    public final int index;
    public final JSONObject data;

    //0 等待，1 可消费，2 展示中，3 已结束
    public int state;

    public Runnable done;

    public MessageModel(int index, JSONObject data) {
        this.index = index;
        this.data = data;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Seconds to wait before the message may show.
     */
    public long getDelay() {
        return data.optLong("popupTime", 0);
    }

    public final void show(Runnable done) {
        this.done = done;
        state = 2;
        consume(this);
    }

    /**
     * Hands the done back once; a discarded message hands nothing back.
     */
    public final void finish() {
        state = 3;
        Runnable d = done;
        done = null;
        if (d != null) {
            d.run();
        }
    }

    public final void discard() {
        done = null;
        state = 3;
        cancel();
    }

    /**
     * Shows the message; it calls finish when done.
     */
    public abstract void consume(MessageModel model);

    /**
     * Withdraws whatever the message shows.
     */
    public abstract void cancel();
}
