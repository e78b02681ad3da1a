package com.mivaria.operate.support.track;

import com.mivaria.operate.support.AlLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: its name under "event" plus the fields put on it. commit() hands them to
 * the committer set on {@link Tracker}; without one the event is dropped.
 */
public class TrackEvent {

    /**
     * Sends an event's fields on to the server.
     */
    public interface Committer {
        void commit(Map<String, String> params);
    }

    private final Map<String, String> params = new LinkedHashMap<>();

    TrackEvent(String name) {
        params.put("event", name);
    }

    public TrackEvent put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void commit() {
        Committer committer = Tracker.committer;
        if (committer == null) {
            AlLog.e("[TRACK] no committer, dropped %s", params);
            return;
        }
        committer.commit(new LinkedHashMap<>(params));
    }
}
