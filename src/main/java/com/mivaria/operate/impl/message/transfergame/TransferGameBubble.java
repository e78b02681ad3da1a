/*
 * Shows a notice as a small popup near the top centre of the game activity's window. The popup
 * closes when the close icon is tapped or after five seconds, whichever comes first. Both paths go
 * through dismiss, which cancels the pending timer, closes the popup and then runs the caller's
 * callback. hide also closes the popup but passes no callback. An exposure event is tracked on
 * show and a click event on close.
 */
package com.mivaria.operate.impl.message.transfergame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

public class TransferGameBubble {
    /**
     * Bound to the main looper, so the delayed dismissal runs on the UI thread that showed the
     * popup.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PopupWindow popup;

    /**
     * Kept so dismiss can cancel the timer, and a manual close is not followed by a second one.
     */
    public Runnable dismissTask;
    public static final long displayDuration = 5000L;

    /**
     * Show the bubble.
     *
     * @param notice   the notice
     * @param callback the callback
     */
    public void show(String notice, Runnable callback) {
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        View contentView = DLLRes.inflate(activity, Res.layout("thee_ope_impl_transfer_game_bubble"));

        TextView tvMsg = contentView.findViewById(Res.id("thee_ope_impl_transfer_bubble_tv_msg"));
        // The notice is rendered as HTML markup, not plain text.
        tvMsg.setText(Html.fromHtml(notice));

        View ivClose = contentView.findViewById(Res.id("thee_ope_impl_transfer_bubble_iv_close"));
        // Closing by tap also cancels the pending timer inside dismiss, so the callback is not run
        // again five seconds later.
        ivClose.setOnClickListener(v -> {
            dismiss(callback);

            // report `transfer game bubble close`
            Tracker.make("floating_layer_click")
                    .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_transfer_game_current_page")))
                    .put("element_name", DLLRes.getString(Res.string("thee_ope_impl_event_close")))
                    .commit();
        });

        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setAnimationStyle(Res.style("Thee.OpeImpl.Anim.BubbleTop"));
        // The 34 dp offset is converted to pixels and pushes the bubble down from the top edge.
        int offsetY = DLLRes.dip2px(34.0F);

        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                offsetY);

        // The popup takes taps on its own views, such as the close icon, but never takes focus, so
        // the game keeps key input.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        popup.setTouchable(true);

        dismissTask = () -> dismiss(callback);
        handler.postDelayed(dismissTask, displayDuration);

        // report `transfer game bubble exposure`
        Tracker.make("floating_layer_exposure")
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_transfer_game_current_page")))
                .commit();
    }

    /**
     * Hide the bubble.
     */
    public void hide() {
        // With a null callback the popup closes but the caller's callback is never run.
        dismiss(null);
    }

    public final void dismiss(Runnable callback) {
        handler.removeCallbacks(dismissTask);
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        if (callback != null) {
            callback.run();
        }
    }

}
