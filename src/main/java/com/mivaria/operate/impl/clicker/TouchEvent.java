package com.mivaria.operate.impl.clicker;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个触摸事件（点击方案的点位或录制的一帧）。toString 为保存与 encodeSpots 读取的 JSON：
 * {"sample_at":..,"action":..,"x":..,"y":..,"type":..,"index":..}；紧凑格式为 [sample_at, action, x, y]。
 */
public class TouchEvent {
    public long timestamp;      //采样时间，毫秒
    public int action;          //MotionEvent 动作
    public float x;             //窗口坐标
    public float y;
    /**
     * 动作加一：1 按下（一个点位），2 抬起，3 移动，4 取消；10 为特殊事件帧（不回放）。
     * 紧凑格式只存动作，由此还原类型。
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
