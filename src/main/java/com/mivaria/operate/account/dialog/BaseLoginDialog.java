/*
 * Base for login dialogs that close on a per-process broadcast and drop the soft keyboard when the
 * user taps away from a focused text field. show registers a receiver for CLOSE_LOGIN_ACTION
 * before showing, dismiss unregisters it, and sendCloseBroadcast sends that action.
 * dispatchTouchEvent uses isTouchInside and isTouchInsideViews to decide whether a press keeps
 * focus or clears it and calls hideKeyboard.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;

public abstract class BaseLoginDialog extends ActionDialog {

    public BaseLoginDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);

    }

    /**
     * 广播id
     */
    public static final String CLOSE_LOGIN_ACTION = "close.login.dialog" + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();

    public BroadcastReceiver closeReceiver;

    public static void sendCloseBroadcast(Activity act) {
        ReceiverCompat.notifyReceiver(act, new Intent(CLOSE_LOGIN_ACTION));
    }

    @Override
    public void dismiss() {
        // 注销广播
        ReceiverCompat.unregisterReceiver(closeReceiver);
        // Cleared so the next show can register a new receiver.
        closeReceiver = null;
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only press-down events are inspected; moves, releases and presses while no EditText has
        // focus always take normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                if (!isTouchInside(ev, v)) {
                    // A press outside the focused field but on one of these visible controls keeps
                    // focus and is dispatched normally. Moving to another field or pressing a
                    // button therefore does not first collapse the keyboard.
                    if (isTouchInsideViews(ev,
                            Res.id("thee_ope_account_iv_back"),
                            Res.id("thee_ope_account_id_tv_first"),
                            Res.id("thee_ope_account_id_tv_second"),
                            Res.id("thee_ope_account_id_tv_third"),
                            Res.id("thee_ope_account_id_tv_test"),
                            Res.id("thee_ope_account_mobile_id_edt_phone"),
                            Res.id("thee_ope_account_mobile_id_edt_code"),
                            Res.id("thee_ope_account_psw_id_edt_phone"),
                            Res.id("thee_ope_account_psw_id_edt_code"),
                            Res.id("thee_ope_account_id_ll_agreement"),
                            Res.id("thee_ope_account_id_tv_commit"),
                            Res.id("thee_ope_account_id_tv_app"),
                            Res.id("thee_ope_account_id_tv_help"),
                            Res.id("thee_ope_account_psw_id_tv_psw_retrieve"),
                            Res.id("thee_ope_account_et_phone"),
                            Res.id("thee_ope_account_rl_verify_code"),
                            Res.id("thee_ope_account_btn_next"),
                            Res.id("thee_ope_account_tv_help_feedback"),
                            Res.id("thee_ope_account_et_new_pwd"),
                            Res.id("thee_ope_account_rl_confirm_pwd"),
                            Res.id("thee_ope_account_btn_submit"),
                            Res.id("thee_ope_account_device_verify_id_iv_close"),
                            Res.id("thee_ope_account_device_verify_id_tv_title"),
                            Res.id("thee_ope_account_device_verify_id_tv_des"),
                            Res.id("thee_ope_account_device_verify_id_edt_code"),
                            Res.id("thee_ope_account_device_verify_id_tv_commit")
                    )) {
                        return super.dispatchTouchEvent(ev);
                    } else {
                        // Any other press clears focus and hides the keyboard. Returning true
                        // consumes it, so no view beneath receives that press.
                        v.clearFocus();
                        hideKeyboard(v);
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void show() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_LOGIN_ACTION);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors from dismiss are swallowed silently here, unlike the selector
                    // dialog's receiver, which prints them.
                    dismiss();
                } catch (Throwable ignored) {

                }
            }
        };
        // Registered before super.show, so a close broadcast sent while the dialog is opening is
        // already received.
        ReceiverCompat.registerReceiver(closeReceiver, filter);

        super.show();

    }

    public final boolean isTouchInsideViews(MotionEvent ev, int... viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            // Ids absent from the current layout, and views not VISIBLE, are skipped. This lets
            // one list cover the controls of several login layouts.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                if (isTouchInside(ev, view)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isTouchInside(MotionEvent ev, View v) {
        int[] l = new int[2];
        // The view's top-left corner in window coordinates plus its size gives its bounds, which
        // are compared with the event's x and y.
        v.getLocationInWindow(l);
        int left = l[0];
        int top = l[1];
        int right = left + v.getWidth();
        int bottom = top + v.getHeight();
        float x = ev.getX();
        float y = ev.getY();
        // Edges are inclusive. For example, a 50x30 view at (100, 200) spans x 100 to 150 and y
        // 200 to 230, so a press at (150, 215) counts as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public final void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getOwnerActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The system service may return null; in that case the keyboard is left as it is.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
