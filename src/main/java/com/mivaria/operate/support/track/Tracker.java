package com.mivaria.operate.support.track;

/**
 * Makes track events and holds the committer that sends them.
 */
public final class Tracker {

    static volatile TrackEvent.Committer committer;

    private Tracker() {
    }

    public static void setCommitter(TrackEvent.Committer committer) {
        Tracker.committer = committer;
    }

    public static TrackEvent make(String name) {
        return new TrackEvent(name);
    }
}
