package com.mivaria.operate.impl.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks its observers on the main thread every period (in seconds) once started. Each tick tells
 * the seconds counted before it, the total after it and the seconds it adds; a tick adding no
 * whole second is "off". The machine idles while it has no observer.
 */
public class ImplTimeMachine {

    public interface TimeObserver {
        void onTick(boolean on, long startTick, long lastTick, long elapsedRealtime);
    }

    /**
     * Counts toward a target in seconds; finish() ends it and the machine drops it.
     */
    public abstract static class RelativeConditionTask implements TimeObserver {
        public final long target;
        public long elapsed;
        public boolean finished;

        public RelativeConditionTask(long target) {
            this.target = target;
        }

        public void finish() {
            finished = true;
        }
    }

    private final long periodMillis;

    private final List<TimeObserver> observers = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started;

    private boolean scheduled;

    private long lastTickAt;

    private long total;

    public ImplTimeMachine(long periodSeconds) {
        this.periodMillis = periodSeconds * 1000;
    }

    public synchronized void start() {
        started = true;
        // A pending tick is kept, so a later start does not move the seconds already counted.
        schedule();
    }

    public synchronized void addObserver(TimeObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
            if (started) {
                schedule();
            }
        }
    }

    public synchronized void removeObserver(TimeObserver observer) {
        observers.remove(observer);
        if (observers.isEmpty()) {
            handler.removeCallbacks(tick);
            scheduled = false;
        }
    }

    private void schedule() {
        if (!scheduled && !observers.isEmpty()) {
            scheduled = true;
            lastTickAt = SystemClock.elapsedRealtime();
            handler.postDelayed(tick, periodMillis);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long before;
            long offset;
            synchronized (ImplTimeMachine.this) {
                scheduled = false;
                // Whole seconds since the last tick; the rest carries over to the next one.
                offset = (SystemClock.elapsedRealtime() - lastTickAt) / 1000;
                lastTickAt += offset * 1000;
                before = total;
                total += offset;
            }
            for (TimeObserver observer : observers) {
                observer.onTick(offset > 0, before, total, offset);
                if (observer instanceof RelativeConditionTask && ((RelativeConditionTask) observer).finished) {
                    observers.remove(observer);
                }
            }
            synchronized (ImplTimeMachine.this) {
                if (!scheduled && !observers.isEmpty()) {
                    scheduled = true;
                    handler.postDelayed(this, periodMillis);
                }
            }
        }
    };
}
