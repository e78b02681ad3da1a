/*
 * Shows the multi-app guide as a popup over the current activity's decor view after reporting a
 * floating-layer exposure, and opens a description dialog when the popup's action view is tapped.
 * Both windows are kept in fields so dismissAll can close whichever of them was created.
 */
package com.mivaria.operate.impl.message.multiapp;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

class MultiAppWindowManager {

    public MultiAppGuidePopUpWindow guidePopup;
    public MultiAppDescDialog descDialog;

    public MultiAppWindowManager() {
    }

    /**
     * 展示弹出
     *
     * @param listener 回调
     */
    public void show(AlListener<Void> listener) {
        ImplEventReport.reportFloatingLayerExposureCurrent();

        Activity activity = ImplOpeProvider.getInstance().getActivity();
        View popupView = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_multi_app_guide_layout"));
        // The listener goes to the popup, and the popup's click handler opens the description
        // dialog.
        guidePopup = new MultiAppGuidePopUpWindow(popupView, v -> showDescDialog(), listener);
        guidePopup.showOn(activity.getWindow().getDecorView());
    }

    /**
     * 展示描述弹窗
     */
    public void showDescDialog() {
        descDialog = new MultiAppDescDialog();
        descDialog.show();
    }

    /**
     * Either window may still be null if it was never shown, so each is checked before dismissing.
     */
    public void dismissAll() {
        if (guidePopup != null) {
            guidePopup.dismiss();
        }
        if (descDialog != null) {
            descDialog.dismiss();
        }
    }
}
