/*
 * Manages a 48 dp tappable TextView that is added to the game activity's WindowManager as an
 * overlay. start binds an activity and a config and registers lifecycle callbacks. update is the
 * one place that creates, shows, hides and attaches the view, driven by the showing flag, the
 * config's enabled flag and the overlay permission. The attached flag tracks whether the view is
 * in the window manager, while visibility tracks whether it is shown: a pause hides the view
 * without removing it, and dismiss removes it but keeps the view object. Attach failures go to the
 * listener if one is set, otherwise to the log.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * <h1>悬浮窗</h1>
 * The floating tool button over the game. It needs the alert window permission, shows while the
 * config enables it and it is set showing, hides while the game's activity is paused and goes away
 * with it.
 */
public class Floater {

    /**
     * Receives the missing-permission SecurityException and any exception thrown by addView.
     */
    public interface OnErrorListener {
        void onError(Throwable e);
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public Activity activity;

    public FloaterConfig config;

    public TextView view;

    /**
     * update shows the button only when this and config.enabled are both true.
     */
    public boolean showing;

    /**
     * True only between a successful addView and dismiss; it keeps update from adding the view
     * twice.
     */
    public boolean attached;

    public OnErrorListener onErrorListener;

    public Application.ActivityLifecycleCallbacks lifecycle;

    /**
     * Binds the game's activity and shows the button as the config says. The first show is posted,
     * so a listener set right after start hears its errors.
     */
    public void start(Activity activity, FloaterConfig config) {
        // Removes a button left by an earlier start before the fields are replaced, since dismiss
        // needs the old activity's WindowManager.
        dismiss();
        if (lifecycle != null) {
            // this.activity still points to the previous activity here, so the old callbacks are
            // unregistered from its application.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        }
        this.activity = activity;
        this.config = config;
        // update builds a new view for the new activity; the old one belonged to the old
        // activity's context.
        this.view = null;
        // Starting from the config means a disabled config starts hidden, and setShowing(true)
        // alone cannot show it, because isEnabled is also checked.
        this.showing = config.enabled;
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == Floater.this.activity) {
                    update();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == Floater.this.activity && view != null) {
                    // Only hides; the view stays attached, so the resume callback shows it again
                    // through update without another addView.
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == Floater.this.activity) {
                    dismiss();
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    lifecycle = null;
                    // With activity null, every later update returns at once until the next start.
                    Floater.this.activity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        handler.post(this::update);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
        update();
    }

    /**
     * Shows the button when hidden and hides it when shown.
     */
    public void forceShowHide(Activity activity) {
        // Based on isRunning, so a button that is attached but hidden, or was never attached,
        // counts as hidden and gets shown.
        setShowing(!isRunning());
    }

    public boolean isEnabled() {
        return config != null && config.enabled;
    }

    public boolean isRunning() {
        // Both checks are needed, because a paused activity leaves the view attached but GONE.
        return attached && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the button off the screen; a later show adds it again.
     */
    public void dismiss() {
        if (attached) {
            // attached is cleared before the removal, so even if removeViewImmediate throws, the
            // next update tries addView again.
            attached = false;
            try {
                activity.getWindowManager().removeViewImmediate(view);
            } catch (Throwable e) {
                AlLog.e(e, "[FLOATER] dismiss: %s", e.getMessage());
            }
        }
    }

    public final void update() {
        // Nothing to do before start or after the activity is destroyed.
        if (activity == null) {
            return;
        }
        if (!isEnabled() || !showing) {
            if (view != null) {
                // Hides but leaves the view attached; dismiss is the only place that removes it.
                view.setVisibility(View.GONE);
            }
            return;
        }
        if (view == null) {
            view = new TextView(activity);
            view.setText(DLLRes.getString(Res.string("thee_ope_impl_floater_text")));
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_impl_floater_bg")));
            int size = DLLRes.dip2px(48f);
            view.setWidth(size);
            view.setHeight(size);
            // Opens the tool page, the page with the JS bridge
            view.setOnClickListener(v -> DLLImplApk.singleton().getProvider().showUrl(config.url));
        }
        view.setVisibility(View.VISIBLE);
        // Already in the window manager, so making it visible was enough.
        if (attached) {
            return;
        }
        // Checked on each attach attempt, so if the permission is granted later, the next update
        // after a resume adds the view.
        if (!hasAlertPermission(activity)) {
            onError(new SecurityException("no alert window permission"));
            return;
        }
        // Uses the provider's layout params and overrides only the window type and the y offset.
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        // TYPE_APPLICATION_OVERLAY is used from Android 8.0 on; earlier releases use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.y = DLLRes.dip2px(120f);
        try {
            activity.getWindowManager().addView(view, params);
            // Set only after addView returns, so a failed add leaves attached false and a later
            // update retries.
            attached = true;
        } catch (Throwable e) {
            onError(e);
        }
    }

    private void onError(Throwable e) {
        if (onErrorListener != null) {
            onErrorListener.onError(e);
        } else {
            AlLog.e(e, "[FLOATER] %s", e.getMessage());
        }
    }

    public static boolean hasAlertPermission(Context context) {
        // Below Android 6.0 the permission is granted at install, so there is no runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system page that grants the permission; true when it is already granted.
     */
    public static boolean requestAlertPermission(Activity activity) {
        if (hasAlertPermission(activity)) {
            return true;
        }
        try {
            // Opens the overlay settings page for this package. The result is not awaited, so a
            // caller learns of a grant only through a later hasAlertPermission check.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable e) {
            AlLog.e(e, "[FLOATER] request permission: %s", e.getMessage());
        }
        return false;
    }
}
