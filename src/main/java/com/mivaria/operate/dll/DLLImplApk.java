package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Pair;
import android.view.WindowManager;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.OperateImpl;

import org.json.JSONObject;

/**
 * Holds the loaded impl and the SDK's provider handed to it. The impl reaches the host only
 * through {@link #getProvider()}.
 */
public class DLLImplApk {

    /**
     * What the SDK offers the impl: the game's activity and user, the settings and the SDK's own
     * views and reports.
     */
    public interface Provider {

        Activity gameActivity();

        /**
         * The signed-in user's uid, null when nobody is signed in.
         */
        String getUid();

        /**
         * The signed-in user as the sign-in returned it (uid, account, token, mtoken), or null.
         */
        JSONObject getUser();

        boolean isPortrait();

        /**
         * The API base with the API path, e.g. "http://127.0.0.1:8080/api/"; an API name follows.
         */
        String apiStk();

        void reportEvent(String event, String params);

        void showUrl(String url);

        /**
         * Fresh layout params for a view floating over the game's window.
         */
        WindowManager.LayoutParams getLayoutParams();

        /**
         * Width and height of the game's content view.
         */
        Pair<Integer, Integer> getContentSize();

        void fabReset(int mode);

        boolean fabDialogShow();
    }

    public static final String VERSION_SYMBOL = "1.0.0";

    private static final DLLImplApk singleton = new DLLImplApk();

    public static DLLImplApk singleton() {
        return singleton;
    }

    private Provider provider;

    private IOperate impl;

    /**
     * Hands the impl the provider and loads it once; later calls return the loaded impl.
     */
    public synchronized IOperate load(Provider provider) {
        this.provider = provider;
        if (impl == null) {
            impl = new OperateImpl();
        }
        return impl;
    }

    public IOperate getImpl() {
        return impl;
    }

    /**
     * Drops the loaded impl; the next load creates a new one.
     */
    public synchronized void release() {
        impl = null;
    }

    public Provider getProvider() {
        return provider;
    }

    public Resources getResources() {
        return provider.gameActivity().getResources();
    }

    public String getVersionSymbol() {
        return VERSION_SYMBOL;
    }
}
