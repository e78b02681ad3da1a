package com.mivaria.operate.impl.message.multiapp;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * The multi-app guide bubble at the top of the game's window. A tap on it reports the click,
 * closes it and runs the click listener; a tap outside closes it. The listener hears each close.
 */
class MultiAppGuidePopUpWindow extends PopupWindow {

    public MultiAppGuidePopUpWindow(View contentView, View.OnClickListener onClick, AlListener<Void> listener) {
        // Not focusable, so key input stays with the game while the guide is shown.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setOutsideTouchable(true);
        setAnimationStyle(Res.style("Thee.OpeImpl.Anim.BubbleTop"));

        contentView.setOnClickListener(v -> {
            ImplEventReport.reportFloatingLayerClick(DLLRes.getString(Res.string("thee_ope_impl_multi_app_guide_element")));
            dismiss();
            onClick.onClick(v);
        });
        setOnDismissListener(() -> listener.onFinished(AlResult.OK));
    }

    public void showOn(View parent) {
        showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DLLRes.dip2px(34.0F));
    }
}
