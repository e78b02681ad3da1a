/*
 * Builds and runs a maintenance dialog from the maintain section of the provider's config: a
 * title, a description with clickable labels, recommendation cards and an action button. initView
 * reads that config and branches on orientation. Portrait docks the window at the bottom with a
 * logo and a button row. Landscape starts an endless auto-scrolling card strip one second after
 * setup. Cards and the button parse a JSON action, hand it to OperateActionImpl.perform and then
 * send a click event through Tracker, while exposure events go out as elements appear. The frame
 * callback and the drag listener share the touching flag and the offset array, and dismiss removes
 * the pending runnable and the frame callback.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.RoundedWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.track.Tracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements AlListener<String> so that label clicks inside the description text arrive in
 * onFinished.
 */
class MaintainInterceptionRecommendationDialog extends AbsDialog implements AlListener<String> {
    /**
     * Becomes true the first time the strip scrolls past two-thirds of one loop, so the third
     * card's exposure is sent at most once per dialog instance.
     */
    public boolean exposedThird;
    /**
     * Static, so one worker thread is shared by every dialog instance; it is used only to send the
     * third card's exposure from outside the frame callback.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public HorizontalScrollView recommendationScroll;

    /**
     * Kept so that dismiss can cancel the delayed start if the dialog closes within the first
     * second.
     */
    public Runnable scrollRunnable;

    /**
     * Re-posts itself on every frame, so it keeps running until dismiss removes it.
     */
    public Choreographer.FrameCallback frameCallback;

    /**
     * Written by both the logo touch handler and the strip drag listener; the frame callback
     * pauses the scroll while it is true.
     */
    public boolean touching;

    public MaintainInterceptionRecommendationDialog(Activity activity) {
        // Portrait uses full width and a slide-in animation style; landscape uses a fixed
        // dimension width and passes -1 as the transition.
        super(activity, new AbsDialog.Builder()
                        .width(TheeOperate.getOptions().isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : Res.dimen("thee_ope_maintain_recommendation_width"))
                        .transition(TheeOperate.getOptions().isPortrait() ? Res.style("thee.Operate.Anim.New.UserCenterDialog") : -1)
                        .layout(Res.layout("thee_ope_maintain_recommendation_dialog")));
        // getOwnerActivity later supplies this activity to OperateActionImpl.perform and
        // ALabelSupport.handleClick.
        setOwnerActivity(activity);
    }

    @Override
    public void initView() {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;

        // The closable flag controls both cancellation and the close icon, and the close exposure
        // is tracked only when the icon is shown.
        setCancelable(maintain.closable);
        if (maintain.closable) {
            setVisible(Res.id("thee_ope_maintain_interception_dialog_iv_close"), true);
            setOnClickListener(Res.id("thee_ope_maintain_interception_dialog_iv_close"), v -> {
                dismiss();
                trackClick(Res.getString(Res.string("thee_ope_report_maintain_close")));
            });
            trackExposure(Res.getString(Res.string("thee_ope_report_maintain_close")));
        }

        setText(Res.id("thee_ope_maintain_interception_dialog_tv_title"), maintain.title);
        setVisible(Res.id("thee_ope_maintain_interception_dialog_tv_title"), !TextUtils.isEmpty(maintain.title));

        AlignTextView atv_des = findViewById(Res.id("thee_ope_maintain_interception_dialog_atv_des"));
        atv_des.setAlignText(maintain.description, Res.color("thee_ope_color_212121"), 1, 12);
        atv_des.setOnALabelClick(this);

        setText(Res.id("thee_ope_maintain_interception_dialog_tv_rec_title"), maintain.recommendTitle);

        // Cards are built before the orientation branch, so both layouts contain them.
        fillRecommendations(maintain);

        if (TheeOperate.getOptions().isPortrait()) {
            bindMaintain(maintain);
        } else {
            // With an empty list no runnable is posted. The one-second delay gives the cards time
            // to be laid out, and startAutoScroll returns early if their positions still measure
            // zero.
            if (!maintain.recommends.isEmpty()) {
                recommendationScroll = findViewById(Res.id("thee_ope_maintain_interception_dialog_recommendation_hsc"));
                scrollRunnable = () -> startAutoScroll(recommendationScroll, maintain.recommends.size());
                recommendationScroll.postDelayed(scrollRunnable,1000);
            }
            // Landscape tracks the button exposure here; portrait does it inside bindMaintain. In
            // both cases nothing is sent when buttonText is empty.
            trackMoreExposure(maintain.buttonText, maintain.buttonAction);
            setOnClickListener(Res.id("thee_ope_maintain_interception_dialog_tv_btn"), new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    openMaintainProtocol();
                }
            });
        }

        // Text and visibility are set in both orientations; portrait also shows or hides the
        // surrounding button row.
        setText(Res.id("thee_ope_maintain_interception_dialog_tv_btn"), maintain.buttonText);
        setVisible(Res.id("thee_ope_maintain_interception_dialog_tv_btn"), !TextUtils.isEmpty(maintain.buttonText));
    }

    /**
     * Portrait only: pins the window to the bottom edge at full width and content height, then
     * wires the logo and the button row.
     */
    public final void bindMaintain(ConfigModel.Maintain maintain) {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spacer view appears only when there is no title, taking the title's place.
        setVisible(Res.id("thee_ope_maintain_interception_dialog_view_sc_margin"), TextUtils.isEmpty(maintain.title));
        NetworkImageView niv_logo = findViewById(Res.id("thee_ope_maintain_interception_dialog_niv_logo"));
        // Loads the logo with a referer header and uses the same placeholder while loading and on
        // error.
        NetworkImageLoader.newInstance(3).
                url(maintain.logoUrl)
                .extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(niv_logo);

        setVisible(Res.id("thee_ope_maintain_interception_dialog_ll_btn"), !TextUtils.isEmpty(maintain.buttonText));
        trackMoreExposure(maintain.buttonText, maintain.buttonAction);

        setOnClickListener(Res.id("thee_ope_maintain_interception_dialog_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                openMaintainProtocol();
            }
        });
    }

    /**
     * Each card is added once, but exposure is tracked here only for indices 0 and 1, and index 2
     * is reported later by the scroll. In landscape with more than two cards the whole list is
     * appended again, so 3 cards give 6 views. startAutoScroll needs this second copy to measure
     * one loop and to wrap without a visible jump.
     */
    public final void fillRecommendations(ConfigModel.Maintain maintain) {
        LinearLayout recommendationList = findViewById(Res.id("thee_ope_maintain_interception_dialog_recommendation_ll_list"));
        for (int i = 0; i < maintain.recommends.size(); i++) {
            int layout_count = 2;
            if (i < layout_count) {
                trackRecommendExposure(maintain.recommends.get(i));
            }
            recommendationList.addView(createRecommendItem(maintain.recommends.get(i)));
        }

        if (!TheeOperate.getOptions().isPortrait() && maintain.recommends.size() > 2) {
            // 水平滑动模式
            for (int i = 0; i < maintain.recommends.size(); i++) {
                recommendationList.addView(createRecommendItem(maintain.recommends.get(i)));
            }
        }
    }

    /**
     * Skips empty element names. item_type carries one of two strings chosen by closable, as in
     * every tracking method here.
     */
    private void trackExposure(String element) {
        if (TextUtils.isEmpty(element)) {
            return;
        }
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        Tracker.make("exposure_weihu_dialog").put("element_name", element)
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone"))).commit();
    }

    /**
     * Returns without tracking when buttonText is empty. Otherwise action must be non-null,
     * because resolveElementType and resolveJumpTo dereference it.
     */
    public final void trackMoreExposure(String buttonText, JSONObject action) {
        if (TextUtils.isEmpty(buttonText)) {
            return;
        }
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        Tracker.make("exposure_weihu_dialog").put("element_name", Res.getString(Res.string("thee_ope_report_maintain_more")))
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone")))
                .put("element_type", resolveElementType(action))
                .put("things_type", resolveJumpTo(action))
                .commit();
    }

    /**
     * item_id is built as id followed by the name in parentheses, e.g. id 7 and name Foo give
     * "7(Foo)". This method also runs on backgroundExecutor for the third card.
     */
    public final void trackRecommendExposure(ConfigModel.Maintain.Recommend recommend) {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        Tracker.make("exposure_weihu_dialog").put("element_name", Res.getString(Res.string("thee_ope_report_maintain_card")))
                .put("item_id", recommend.id + "(" + recommend.name + ")")
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone")))
                .commit();
    }

    /**
     * Unlike trackExposure there is no empty check, so any element name is sent.
     */
    private void trackClick(String element) {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;

        Tracker.make("click_weihu_dialog").put("element_name", element)
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone"))).commit();
    }

    /**
     * Same fields as trackMoreExposure but without the buttonText check; it is called only after
     * the button's action has been performed.
     */
    public final void trackMoreClick(JSONObject action) {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        Tracker.make("click_weihu_dialog").put("element_name", Res.getString(Res.string("thee_ope_report_maintain_more")))
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone")))
                .put("element_type", resolveElementType(action))
                .put("things_type", resolveJumpTo(action))
                .commit();
    }

    public final void trackRecommendClick(ConfigModel.Maintain.Recommend recommend) {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        Tracker.make("click_weihu_dialog").put("element_name", Res.getString(Res.string("thee_ope_report_maintain_card")))
                .put("item_id", recommend.id + "(" + recommend.name + ")")
                .put("item_name", maintain.title)
                .put("item_type", Res.getString(maintain.closable ? Res.string("thee_ope_report_maintain_close_visible") :
                        Res.string("thee_ope_report_maintain_close_gone")))
                .commit();
    }

    /**
     * Parses the button's JSON action into a protocol model, performs it against the owner
     * activity, then records the click with the same action.
     */
    public final void openMaintainProtocol() {
        ConfigModel.Maintain maintain = OperateProvider.getInstance().getConfig().maintain;
        OperateActionImpl.ProtocolSupportModel protocol = new OperateActionImpl.ProtocolSupportModel();
        protocol.parse(maintain.buttonAction);
        OperateActionImpl.perform(getOwnerActivity(), protocol);
        trackMoreClick(maintain.buttonAction);
    }

    /**
     * Passes the clicked label's data, together with the owner activity, to ALabelSupport.
     */
    @Override
    public void onFinished(AlResult<String> aLabelClickable) {
        // 处理 ALabel 点击事件
        ALabelSupport.handleClick(getOwnerActivity(), aLabelClickable.data());
    }

    /**
     * Cleanup runs before super.dismiss. Without it the delayed runnable could still start
     * scrolling, and the self-reposting frame callback would keep moving the strip after the
     * dialog closes.
     */
    @Override
    public void dismiss() {
        if (recommendationScroll != null && scrollRunnable != null) {
            recommendationScroll.removeCallbacks(scrollRunnable);
        }
        if (frameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        super.dismiss();
    }

    /**
     * Inflated with no parent; the caller adds the view to the list. An empty icon text or name
     * makes that view INVISIBLE, keeping its space, while an empty discount or tag makes it GONE
     * and collapses it. The logo's touch listener returns true for every event, so taps on the
     * logo go through setupTouchHandler instead of this click listener.
     */
    public final View createRecommendItem(ConfigModel.Maintain.Recommend recommend) {
        View recommendView = getLayoutInflater().inflate(Res.layout("thee_ope_maintain_recommendation_item"), null);
        RoundedWebView logo = setupLogoWebView(recommendView, recommend);

        TextView tv_icon = recommendView.findViewById(Res.id("thee_ope_maintain_recommendation_item_tv_icon"));
        TextView tv_name = recommendView.findViewById(Res.id("thee_ope_maintain_recommendation_item_tv_name"));
        TextView tv_discount = recommendView.findViewById(Res.id("thee_ope_maintain_recommendation_item_tv_discount"));
        TextView tv_tag = recommendView.findViewById(Res.id("thee_ope_maintain_recommendation_item_tv_tag"));

        tv_icon.setText(recommend.iconText);
        tv_name.setText(recommend.name);
        tv_discount.setText(recommend.discount);
        // A typeface is created from assets for every card built.
        tv_discount.setTypeface(Typeface.createFromAsset(recommendView.getContext().getAssets(), "fonts/3387font4.otf"));
        tv_tag.setText(recommend.tag);

        tv_icon.setVisibility(TextUtils.isEmpty(recommend.iconText) ? View.INVISIBLE : View.VISIBLE);
        tv_name.setVisibility(TextUtils.isEmpty(recommend.name) ? View.INVISIBLE : View.VISIBLE);
        tv_discount.setVisibility(TextUtils.isEmpty(recommend.discount) ? View.GONE : View.VISIBLE);
        tv_tag.setVisibility(TextUtils.isEmpty(recommend.tag) ? View.GONE : View.VISIBLE);

        recommendView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel protocol = new OperateActionImpl.ProtocolSupportModel();
                protocol.parse(recommend.action);
                OperateActionImpl.perform(getOwnerActivity(), protocol);

                trackRecommendClick(recommend);
            }
        });

        setupTouchHandler(logo, recommend);
        return recommendView;
    }

    /**
     * Static because it uses no dialog state. Overview mode plus a wide viewport fit the page to
     * the view's width, and zoom, scrollbars and the background are turned off so only the page
     * content shows.
     */
    public static RoundedWebView setupLogoWebView(View recommendView, ConfigModel.Maintain.Recommend recommend) {
        RoundedWebView logo = recommendView.findViewById(Res.id("thee_ope_maintain_recommendation_item_wb_logo"));
        logo.setCornerRadius(Res.dip2px(12));

        WebSettings settings = logo.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        logo.setBackgroundColor(Color.TRANSPARENT);
        logo.setVerticalScrollBarEnabled(false);
        logo.setHorizontalScrollBarEnabled(false);

        logo.loadUrl(recommend.logoUrl);
        logo.setWebViewClient(new WebViewClient() {

            // An SSL error on the logo page gets the same response as a main-frame load error: the
            // view loads the empty URL.
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                logo.loadUrl("");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The three-argument callback is only used below API 23, and the request-based one
                // from API 23 on, so each failure blanks the logo once. From API 23 on, the
                // request-based callback also fires for failing subresources, which leave it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    logo.loadUrl("");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only main-frame failures replace the logo; failing subresources are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && req.isForMainFrame()) {
                    logo.loadUrl("");
                }
            }
        });
        return logo;
    }

    /**
     * A touch counts as a tap when the press lasts under 500 ms and moves under 20 px on each
     * axis. A tap within 1000 ms of the last accepted one is swallowed. For example, an up at 300
     * ms with a 5 px drift performs the action, and a second tap released at 800 ms is ignored
     * because 800 - 300 < 1000. Setting touching on down pauses the auto-scroll while a finger
     * rests on a logo.
     */
    public final void setupTouchHandler(WebView view, ConfigModel.Maintain.Recommend recommend) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Kept per listener, so each card's logo has its own timer; starting at 0 lets the
            // first tap through.
            private long lastClickTime = 0;
            private long downTime;
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        long upTime = System.currentTimeMillis();
                        float upX = event.getX();
                        float upY = event.getY();
                        touching = false;
                        // 判断按压时长
                        if (upTime - downTime < 500) {
                            // 计算位移偏移
                            if (Math.abs(upX - downX) < 20 && Math.abs(upY - downY) < 20) {
                                if (upTime - lastClickTime < 1000) {
                                    return true;
                                }
                                lastClickTime = upTime;

                                OperateActionImpl.ProtocolSupportModel protocol = new OperateActionImpl.ProtocolSupportModel();
                                protocol.parse(recommend.action);
                                OperateActionImpl.perform(getOwnerActivity(), protocol);

                                trackRecommendClick(recommend);
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * size is the card count before doubling. totalWidth runs from the first card to the first
     * card of the second copy, which is the width of one copy. The strip does not scroll when one
     * copy already fits inside the visible width.
     */
    public final void startAutoScroll(HorizontalScrollView scrollView, int size) {
        // Only a doubled list (more than two cards) loops.
        if (size <= 2) {
            return;
        }
        LinearLayout child = (LinearLayout) scrollView.getChildAt(0);

        int totalWidth = child.getChildAt(size).getLeft() - child.getChildAt(0).getLeft();
        if (totalWidth <= 0 || totalWidth <= scrollView.getWidth()) {
            return;
        }

        // Speed is 40 dp per second, capped at 32 dp per frame. At density 3 that is 120 px/s, or
        // 1.2e-7 px per nanosecond, and a long frame stall moves the strip at most 96 px.
        float density = Res.getDisplayMetrics().density;
        float pxPerNano = 40 * density / 1000000000;
        float maxStepPx = 32 * density;

        // Movement comes from translationX rather than scrolling, so over-scroll effects are
        // turned off.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // One-element arrays let both lambdas change these values; offset and lastX are also
        // handed to the drag listener.
        long[] lastFrameTime = new long[1];
        float[] offset = new float[1];
        float[] lastX = new float[1];
        frameCallback = frameTimeNanos -> {
            if (!touching) {
                // A lastFrameTime of 0 means no previous frame. The first frame after a touch
                // only records the time, so the time spent touching is never turned into a jump.
                if (lastFrameTime[0] != 0) {
                    long elapsed = frameTimeNanos - lastFrameTime[0];
                    // The offset moves left. Once it reaches -totalWidth, adding one loop width
                    // shows the identical second copy, e.g. with totalWidth 900 an offset of -905
                    // becomes -5.
                    offset[0] -= Math.min(elapsed * pxPerNano, maxStepPx);
                    if (offset[0] <= -totalWidth) {
                        offset[0] += totalWidth;
                    }
                    child.setTranslationX(offset[0]);

                    // 统计第三个推荐的曝光
                    if (!exposedThird && size > 2 && -offset[0] > (totalWidth * 2.0f / 3.0f)) {
                        exposedThird = true;
                        ConfigModel.Maintain.Recommend third = OperateProvider.getInstance().getConfig().maintain.recommends.get(2);
                        backgroundExecutor.execute(() -> trackRecommendExposure(third));
                    }
                }
                // Recorded only while untouched, so the next frame measures from here.
                lastFrameTime[0] = frameTimeNanos;
            } else {
                lastFrameTime[0] = 0;
            }
            // The field is read when this runs, so the callback that re-posts itself is the one
            // dismiss removes.
            Choreographer.getInstance().postFrameCallback(frameCallback);
        };
        Choreographer.getInstance().postFrameCallback(frameCallback);

        setupDragListener(scrollView, lastX, offset, totalWidth, child);
    }

    /**
     * Adds raw X deltas to the shared offset and keeps it within -totalWidth to 0. For example,
     * with totalWidth 900 an offset of -10 dragged right by 30 px gives 20, which wraps to -880.
     * Down returns false so that cards can still start a click; move, up and cancel are consumed.
     * A lastX of 0 means there is no previous point yet. When the finger lifts, auto-scroll
     * resumes from wherever the drag left the offset.
     */
    public final void setupDragListener(HorizontalScrollView scrollView, float[] lastX, float[] offset, int totalWidth, LinearLayout child) {
        scrollView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX[0] = event.getRawX();
                    touching = true;
                    // 处理 Button 点击、长按触发。
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    if (lastX[0] != 0) {
                        float dx = x - lastX[0];
                        offset[0] += dx;
                        while (offset[0] > 0) {
                            offset[0] -= totalWidth;
                        }
                        while (offset[0] < -totalWidth) {
                            offset[0] += totalWidth;
                        }
                        child.setTranslationX(offset[0]);
                    }
                    lastX[0] = x;
                    touching = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastX[0] = 0;
                    touching = false;
                    return true;
                default:
                    return false;
            }
        });
    }


    public final String resolveElementType(JSONObject action) {
        // action must not be null. A missing action_type reads as "", so anything other than
        // "app" or "box" counts as sdk.
        String actionType = action.optString("action_type");
        if (actionType.equals("app") || actionType.equals("box")) {
            return Res.getString(Res.string("thee_ope_report_maintain_additional_app"));
        } else {
            return Res.getString(Res.string("thee_ope_report_maintain_additional_sdk"));
        }
    }

    /**
     * Reads action_args.extra.jump_to and returns "" when either object is missing; optString also
     * yields "" for an absent key. For example, {"action_args":{"extra":{"jump_to":"x"}}} gives
     * "x". action must be non-null.
     */
    public final String resolveJumpTo(JSONObject action) {
        String jumpTo;
        JSONObject actionArgs = action.optJSONObject("action_args");
        if (actionArgs != null) {
            JSONObject extra = actionArgs.optJSONObject("extra");
            jumpTo = extra != null ? extra.optString("jump_to") : "";
        } else {
            jumpTo = "";
        }
        return jumpTo;
    }

    /**
     * Loads nothing; all binding happens in initView.
     */
    @Override
    public void initData() {}

}
