/*
 * Renders one game card item and loads its logo as a web page inside a rounded web view. bindItem
 * fills in the name and player count. A tap on the item view and a tap detected on the web view
 * both parse the entity's enter action, perform it against the activity and then report to the
 * callback. The web view gets its own touch handler so that taps on the logo area also run the
 * action.
 */
package com.mivaria.operate.impl.message.notice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 游戏项渲染与 WebView logo 加载工具
 */
class GuideHelper {
    /**
     * The class has only static methods, so instances hold no state.
     */
    public GuideHelper() {
    }

    /**
     * The title shows the entity's name and the subtitle shows its play count. The callback fires
     * only after a click has performed the enter action.
     */
    public static void bindItem(View itemView,
                         int logoFlWebViewId,
                         int titleViewId,
                         int subtitleViewId,
                         final MaintainBaseEntity entity,
                         final Activity activity,
                         final AlListener<Void> callback) {
        FrameLayout webViewContainer = itemView.findViewById(logoFlWebViewId);
        loadWebContent(webViewContainer, entity.getLogo(), entity, activity, callback);

        TextView titleTextView = itemView.findViewById(titleViewId);
        titleTextView.setText(entity.getName());
        TextView subtitleTextView = itemView.findViewById(subtitleViewId);
        subtitleTextView.setText(entity.getPlayNum());
        itemView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.parse(entity.getEnterAction());
                OperateActionImpl.perform(activity, action);
                // AlResult.OK is passed on every click, so the callback does not learn whether the
                // action itself worked.
                callback.onFinished(AlResult.OK);
            }
        });
    }

    /**
     * Creates a new web view on every call and adds it to the container, so binding the same
     * container twice stacks two web views.
     */
    public static void loadWebContent(FrameLayout container, String url, final MaintainBaseEntity entity, final Activity activity, final AlListener<Void> callback) {
        final MaintainRoundedWebView webView = new MaintainRoundedWebView(activity);
        // A 12 dp radius converted to pixels replaces the view's 32-pixel default.
        webView.setCornerRadius(Res.dip2px(12));
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        WebSettings webSettings = webView.getSettings();
        // Overview mode with a wide viewport scales the page to fit the logo area. All zoom
        // options are off so the logo cannot be zoomed.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only one of the two error callbacks acts on a given API level: the request-based
                // one on M and later, the older one below M. On an error, each calls loadUrl with
                // an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webView.loadUrl("");
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    webView.loadUrl("");
                }
            }
        });

        // 按下与抬起间隔短且位移小视为点击，1 秒内的重复点击被忽略
        webView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        long upTime = System.currentTimeMillis();
                        float upX = event.getX();
                        float upY = event.getY();
                        // A tap is an up event within 500 ms of the down event, moved less than 20
                        // px on each axis. For example, a down at (100, 100) and an up 200 ms
                        // later at (110, 95) counts as a tap, while an up at (125, 100) does not.
                        if (upTime - downTime < 500 && Math.abs(upX - downX) < 20 && Math.abs(upY - downY) < 20) {
                            // lastClickTime starts at 0, so the first accepted tap always passes
                            // this check. Later taps inside the window are consumed, so the web
                            // view does not see them either.
                            if (upTime - lastClickTime < 1000) {
                                return true;
                            }
                            lastClickTime = upTime;

                            OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                            action.parse(entity.getEnterAction());
                            OperateActionImpl.perform(activity, action);
                            callback.onFinished(AlResult.OK);
                            return true;
                        }
                        break;
                }
                // Every other event, and any press too long or moved too far, returns false so the
                // web view handles it as usual.
                return false;
            }

            private long lastClickTime;
        });
    }
}
