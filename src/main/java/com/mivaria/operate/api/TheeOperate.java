package com.mivaria.operate.api;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.initialize.Initializer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * <h1>SDK 入口</h1>
 * The game sets the options and starts the SDK with its activity; the SDK hands the impl its
 * provider through {@link DLLImplApk} and invokes the impl's methods by name.
 */
public class TheeOperate {

    /**
     * The game's settings: its id, its orientation and the API base (scheme, host and port of the
     * server, e.g. "http://127.0.0.1:8080"; API names follow "/api/").
     */
    public static class Options {
        private String gameId = "";
        private boolean portrait;
        private String apiBase = "";

        public Options gameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Options portrait(boolean portrait) {
            this.portrait = portrait;
            return this;
        }

        public Options apiBase(String apiBase) {
            this.apiBase = apiBase;
            return this;
        }

        public String getGameId() {
            return gameId;
        }

        public boolean isPortrait() {
            return portrait;
        }

        public String getApiBase() {
            return apiBase;
        }
    }

    private static volatile Options options = new Options();

    private static volatile Activity gameActivity;

    /**
     * The signed-in user as the sign-in returned it, null after logout.
     */
    private static volatile JSONObject user;

    public static Options getOptions() {
        return options;
    }

    /**
     * Starts the SDK for the game's activity: the impl is loaded and "initImpl" runs. The callback
     * gets 0 once the tools are up, 3 without a tool config, or the failed init result.
     */
    public static void start(Activity activity, Options options, IOperate.Callback callback) {
        TheeOperate.options = options;
        gameActivity = activity;
        AlContext.init(activity);
        // The SDK's own init follows the impl's, whose tracker then reports the SDK's dialogs too.
        invoke("initImpl", activity, result -> {
            Initializer.init(activity);
            callback.onResult(result);
        });
    }

    /**
     * Runs an impl method by name ("newImplNative", "getSpeedupState", ...) and returns its answer.
     */
    public static Object invoke(String method, Activity activity, IOperate.Callback callback) {
        return DLLImplApk.singleton().load(PROVIDER).invoke(new IOperate.Args(method, activity, callback));
    }

    /**
     * Undoes the start; the impl releases itself from the loader.
     */
    public static void destroy(Activity activity) {
        invoke("destroyImpl", activity, null);
    }

    /**
     * Called by the sign-in with the user it returned (uid, account, token, mtoken).
     */
    public static void setUser(JSONObject user) {
        TheeOperate.user = user;
    }

    /**
     * The signed-in user, null when nobody is signed in.
     */
    public static JSONObject getUser() {
        return user;
    }

    /**
     * Signs the user out; the impl reaches this by reflection.
     */
    public static void logout() {
        AlLog.v("[SDK] logout: %s", user);
        user = null;
    }

    /**
     * The SDK's side of the impl's provider.
     */
    private static final DLLImplApk.Provider PROVIDER = new DLLImplApk.Provider() {

        @Override
        public Activity gameActivity() {
            return gameActivity;
        }

        @Override
        public String getUid() {
            JSONObject u = user;
            return u == null ? null : u.optString("uid", null);
        }

        @Override
        public JSONObject getUser() {
            return user;
        }

        @Override
        public boolean isPortrait() {
            return options.isPortrait();
        }

        @Override
        public String apiStk() {
            return options.getApiBase() + "/api/";
        }

        @Override
        public void reportEvent(String event, String params) {
            TrackEvent trackEvent = Tracker.make(event);
            try {
                JSONObject json = new JSONObject(params);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    trackEvent.put(key, String.valueOf(json.opt(key)));
                }
            } catch (JSONException e) {
                AlLog.e(e, "[SDK] event %s params: %s", event, params);
            }
            trackEvent.commit();
        }

        @Override
        public void showUrl(String url) {
            OperateShadow.openFullScreenHtml(gameActivity, url);
        }

        @Override
        public WindowManager.LayoutParams getLayoutParams() {
            // A panel over the game's window; the activity's window manager fills in its token.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            return params;
        }

        @Override
        public Pair<Integer, Integer> getContentSize() {
            View content = gameActivity.findViewById(android.R.id.content);
            if (content != null && content.getWidth() > 0) {
                return new Pair<>(content.getWidth(), content.getHeight());
            }
            DisplayMetrics metrics = gameActivity.getResources().getDisplayMetrics();
            return new Pair<>(metrics.widthPixels, metrics.heightPixels);
        }

        /**
         * Mode 0 shows the floating button again; any other mode (a clicker panel running over
         * the game) hides it.
         */
        @Override
        public void fabReset(int mode) {
            GameTool.getInstance().getFloater().setShowing(mode == 0);
        }

        /**
         * The floating button opens no dialog of its own: the tool pages open as activities.
         */
        @Override
        public boolean fabDialogShow() {
            return false;
        }
    };
}
