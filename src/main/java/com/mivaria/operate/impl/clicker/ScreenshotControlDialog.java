/*
 * Shows a dialog over the game activity for taking screenshots. While the FIRST_CAPTURE_LAUNCH
 * preference is unset or true, it shows a full-screen guide with the capture and close buttons
 * disabled. Tapping start saves the flag as false and shrinks the window into a small panel on the
 * right; later openings go straight to that panel. Capture results go to resultListener through
 * ScreenshotManager.capture. Close sends onFailure, releases ScreenshotManager and dismisses the
 * dialog.
 */
package com.mivaria.operate.impl.clicker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * 截屏控制弹窗
 */
public class ScreenshotControlDialog extends AbsDialog {
    /**
     * Unset reads as true, so the guide shows on the first launch only.
     */
    public static final String firstCaptureKey = "FIRST_CAPTURE_LAUNCH";

    /**
     * May be null; capture results are then dropped.
     */
    public final AlListener<Bitmap> resultListener;

    public ScreenshotControlDialog(AlListener<Bitmap> resultListener) {
        super(DLLImplApk.singleton().getProvider().gameActivity(), new Builder()
                .layout(Res.layout("thee_ope_clicker_screenshot_guide_dialog"))
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .transition(Res.anim("thee_ope_impl_support_slide_in")));
        this.resultListener = resultListener;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // 应用窗口标志，隐藏导航栏
        applyFullscreenFlags();

        //设置截图引导页布局
        setupGuide();

        // Each tap starts a new capture, and the dialog stays open.
        setOnClickListener(Res.id("thee_capture_btn_control"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenshotManager.capture(DLLImplApk.singleton().getProvider().gameActivity(), new AlListener<Bitmap>() {
                    @Override
                    public void onFinished(AlResult<Bitmap> result) {
                        if (ScreenshotControlDialog.this.resultListener != null && result != null) {
                            ScreenshotControlDialog.this.resultListener.onFinished(result);
                        }
                    }
                });
            }
        });
        setOnClickListener(Res.id("thee_capture_btn_control_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failure is reported before release and dismiss, with an empty payload.
                ScreenshotManager.sendCallback("onFailure", "");
                ScreenshotManager.release();
                dismiss();
            }
        });
    }

    /**
     * 获取导航栏高度
     */
    public final int getNavigationBarHeight() {
        Resources resources = DLLImplApk.singleton().getResources();
        // Looks up the system dimension by name; when it is absent the height is 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * 设置截图引导页布局
     */
    public final void setupGuide() {
        if (SdkPreference.get(firstCaptureKey, true)) {
            setVisible(Res.id("thee_capture_screen_desc"), true);
            final TextView captureStart = findViewById(Res.id("thee_capture_btn_guide_start"));
            captureStart.setVisibility(View.VISIBLE);
            final View captureControl = findViewById(Res.id("thee_capture_btn_control"));
            final View captureControlClose = findViewById(Res.id("thee_capture_btn_control_close"));
            // Disabled so taps during the guide start no capture and cannot close the dialog.
            captureControl.setClickable(false);
            captureControl.setEnabled(false);
            captureControlClose.setClickable(false);
            captureControlClose.setEnabled(false);
            findViewById(Res.id("thee_ope_click_screenshot_bg")).setBackgroundColor(DLLRes.getColor(Res.color("thee_ope_clicker_delete_text_color")));

            // The window covers the whole screen while the guide shows.
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;

                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                window.setAttributes(params);
            }
            captureStart.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(Res.id("thee_ope_click_screenshot_bg")).setVisibility(View.GONE);
                            findViewById(Res.id("thee_ope_click_screenshot_bg")).setBackgroundColor(Color.TRANSPARENT);
                            applyControlWindowLayout();
                            // Saved so the guide does not show again.
                            SdkPreference.set(firstCaptureKey, false);
                            setVisible(Res.id("thee_capture_screen_desc"), false);
                            captureStart.setVisibility(View.GONE);
                            captureControl.setClickable(true);
                            captureControl.setEnabled(true);
                            captureControlClose.setClickable(true);
                            captureControlClose.setEnabled(true);
                            // After 300 ms, the docked red dot is shown unless the floating button
                            // is already visible.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!BtnFloatWindowManager.isShowFloat()) {
                                        SDKDockedRedDotManager.show();
                                    }
                                }
                            }, 300);
                        }
                    }
            );
        } else {
            applyControlWindowLayout();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // 应用窗口标志
        applyFullscreenFlags();
    }

    /**
     * 应用窗口标志，隐藏导航栏
     */
    public final void applyFullscreenFlags() {
        final Window window = getWindow();
        if (window == null) {
            return;
        }

        // 允许窗口超出屏幕限制
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // 使用 decorView 隐藏导航栏
        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Immersive sticky mode hides the navigation bar; a swipe shows it only for a moment.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    /**
     * 应用悬浮控制窗布局，右侧垂直居中
     */
    public final void applyControlWindowLayout() {
        final Window window = getWindow();
        // 允许点击穿透
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        );

        final WindowManager.LayoutParams params = window.getAttributes();

        // The panel is 58 dp wide in portrait and 88 dp in landscape, and 96 dp tall.
        params.width = DLLRes.dip2px(
                DLLImplApk.singleton().getProvider().isPortrait() ? 58 : 88
        );
        params.height = DLLRes.dip2px(96);

        // 右侧垂直居中
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        if (DLLImplApk.singleton().getProvider().isPortrait()) {
            // Adds a third of the navigation bar height to y: a 126 px bar moves the panel 42 px.
            params.y += getNavigationBarHeight() / 3; //按导航栏高度调整y轴偏移
        }

        window.setAttributes(params);
    }

    @Override
    public void show() {
        super.show();

        final Window window = getWindow();
        if (window == null) {
            return;
        }

        // 设置透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 确保dim不显示 - 清除FLAG_DIM_BEHIND标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

}
