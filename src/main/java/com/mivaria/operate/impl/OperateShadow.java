/*
 * Static bridge between the DLL layer and the jar layer. It keeps a set of logout listeners.
 * notifyLogout first calls the API's logout by reflection, then tells each registered listener.
 * Other helpers hide the floating button or open a full-screen web page, resolving the page and
 * activity classes by name at run time.
 */
package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.impl.support.ImplReflect;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 动态加载中，隔离 DLL 层跟 jar 层
 */
@SuppressWarnings("unused")
public class OperateShadow {
    /**
     * 用户监听
     */
    public interface UserListener {
        /**
         * 用户登出
         */
        void onLogout();
    }

    /**
     * Being a HashSet, a listener added twice is stored and notified once. Access goes through a
     * lock on the set itself.
     */
    public static final Set<UserListener> listeners = new HashSet<>();

    public static void addListener(UserListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Locks the set the same way addListener does.
     */
    public static synchronized void removeListener(UserListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 通知用户已经登出
     */
    public static void notifyLogout() {
        // 通过反射调用 TheeOperate.logout
        ImplReflect.on("com.mivaria.operate.api.TheeOperate")
                .call("logout");

        // The lock is held for the whole loop. Because Java locks are reentrant, a listener that
        // removes itself on this thread does not block.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                // A copy: a listener may remove itself (a dialog's dismiss) while it is told.
                for (UserListener listener : new ArrayList<>(listeners)) {
                    listener.onLogout();
                }
            }
        }

    }

    /**
     * 隐藏悬浮按钮（试玩结束的弹窗关闭时）
     */
    public static void hide() {
        // Only clears the showing flag; the button is not dismissed.
        GameTool.getInstance().getFloater().setShowing(false);
    }

    /**
     * 全屏跳页
     *
     * @param activity activity
     * @param url      url
     */
    public static void openFullScreenHtml(Activity activity, String url) {
        // Class names are resolved at run time and checked against HtmlFragment and AbsActivity.
        Class clazz = ImplReflect.on("com.mivaria.operate.component.HtmlJsFullScreenFragment")
                .asClass(HtmlFragment.class);

        Class clazzOperate = ImplReflect.on("com.mivaria.operate.component.OperateActivity")
                .asClass(AbsActivity.class);

        // Starts the given activity class with the fragment class and URL passed through the
        // builder.
        HtmlFragment.Creator()
                .clazz(clazz)
                .navigation(1)
                .url(url)
                .start(activity, clazzOperate);

    }

}
