package com.mivaria.operate.impl.clicker;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A touch event (a point of a tap scheme or a frame of a recording). toString is the JSON that
 * saving and encodeSpots read: {"sample_at":..,"action":..,"x":..,"y":..,"type":..,"index":..};
 * the compact form is [sample_at, action, x, y].
 */
public class TouchEvent {
    public long timestamp;      //采样时间，毫秒
    public int action;          //MotionEvent 动作
    public float x;             //窗口坐标
    public float y;
    /**
     * The action plus one: 1 down (a point), 2 up, 3 move, 4 cancel; 10 is a special frame (not
     * replayed). The compact form keeps only the action, and the type is restored from it.
     */
    public int type;
    public int index;           //点位序号，特殊帧为 -1

    public TouchEvent() {
    }

    public TouchEvent(MotionEvent event) {
        this.timestamp = System.currentTimeMillis();
        this.action = event.getActionMasked();
        this.x = event.getX();
        this.y = event.getY();
        this.type = typeOf(action);
    }

    public TouchEvent(JSONObject json) {
        this.timestamp = json.optLong("sample_at");
        this.action = json.optInt("action");
        this.x = (float) json.optDouble("x", 0);
        this.y = (float) json.optDouble("y", 0);
        this.type = json.optInt("type", typeOf(action));
        this.index = json.optInt("index");
    }

    public TouchEvent(JSONArray array) {
        this.timestamp = array.optLong(0);
        this.action = array.optInt(1);
        this.x = array.optInt(2);
        this.y = array.optInt(3);
        this.type = typeOf(action);
    }

    public static int typeOf(int action) {
        return action + 1;
    }

    @Override
    public String toString() {
        return "{\"sample_at\":" + timestamp +
                ",\"action\":" + action +
                ",\"x\":" + x +
                ",\"y\":" + y +
                ",\"type\":" + type +
                ",\"index\":" + index +
                "}";
    }

    public static class Builder {
        public final TouchEvent event = new TouchEvent();

        public Builder setTime(long time) {
            event.timestamp = time;
            return this;
        }

        public Builder setType(int type) {
            event.type = type;
            event.action = type - 1;
            return this;
        }

        public Builder setIndex(int index) {
            event.index = index;
            return this;
        }

        public TouchEvent build() {
            return event;
        }
    }
}
