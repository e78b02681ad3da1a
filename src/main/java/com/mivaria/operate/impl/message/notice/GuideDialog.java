/*
 * Builds a full-screen, transparent, cancelable dialog from a maintenance model and reports its
 * elements as floating-layer events. initView binds a close button, a title with an optional
 * channel icon, a flipping carousel of game cards, a download button for the first card, and a
 * welfare card. Each element reports an exposure when bound and a click when tapped, sending a
 * JSON object through the provider. The carousel polls the flipper to report each card the first
 * time it is displayed, recording the indices it has reported in shownIndices.
 */
package com.mivaria.operate.impl.message.notice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 维护弹窗
 */
class GuideDialog extends AbsDialog {

    /**
     * 已经展示的索引
     */
    public final ArrayList<Integer> shownIndices = new ArrayList<>();
    /**
     * Supplies the icon, title, game cards and welfare entity read while the views are bound.
     */
    public final MaintainModel model;

    public GuideDialog(Activity activity, MaintainModel data) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_impl_maintain_guide_dialog"))
                .cancelable(true)
                .width(Res.dimen("thee_ope_impl_dialog_width_304"))
        );
        model = data;
        // Owner activity is what getOwnerActivity returns for card inflation and for running
        // button actions.
        setOwnerActivity(activity);
    }

    @Override
    public void initData() {
    }

    /**
     * The full-screen flag is applied before super.onCreate runs, so it is already set on the
     * window when the base class's creation steps run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        //取消背景
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //绑定元素
        String closeName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close"));
        // The close element's exposure is reported at bind time; its click is reported after the
        // dialog is dismissed.
        reportExposure(closeName, null);
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_iv_close"), v -> {
            dismiss();

            reportClick(closeName, null);
        });
        NetworkImageView nivChannel = findViewById(Res.id("thee_ope_impl_maintain_guide_niv_channel"));
        // An empty icon uses the single-title view and hides the channel image; otherwise the icon
        // is loaded with a referer header and the title goes to the other title view.
        if (TextUtils.isEmpty(model.getIcon())) {
            setText(Res.id("thee_ope_impl_maintain_guide_tv_title_single"), model.getTitle());
            nivChannel.setVisibility(View.GONE);
        } else {
            NetworkImageLoader
                    .newInstance(3)
                    .url(model.getIcon())
                    .extraHeaders("referer", "https://sdk.gamehub.example")
                    .into(nivChannel);
            setText(Res.id("thee_ope_impl_maintain_guide_tv_title"), model.getTitle());
        }

        //轮播
        setupCarousel();

        //下载卡片
        bindDownloadItem();

        //信息卡
        bindWechatEntity(model.getWelfare());
    }

    /**
     * 微信卡片
     *
     * @param entity 卡片信息
     */
    public final void bindWechatEntity(final MaintainBaseEntity entity) {
        if (entity == null) {
            return;
        }
        NetworkImageView nivLogo = findViewById(Res.id("thee_ope_impl_maintain_guide_wechat_niv_logo"));
        NetworkImageLoader
                .newInstance(3)
                .url(entity.getIcon())
                .extraHeaders("referer", "https://sdk.gamehub.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(nivLogo);
        setText(Res.id("thee_ope_impl_maintain_guide_wechat_tv_title"), entity.getTitle());

        final TextView tvSub = findViewById(Res.id("thee_ope_impl_maintain_guide_wechat_tv_sub"));
        tvSub.setText(entity.getSlogan());
        // Selection and focus are set on the subtitle, which a TextView needs before marquee
        // scrolling runs if its layout uses marquee.
        tvSub.setSelected(true);
        tvSub.requestFocus();

        setText(Res.id("thee_ope_impl_maintain_guide_wechat_tv_btn"), entity.getButtonText());

        // Picks the vip label when the entity's title contains the vip name string, otherwise the
        // wechat label; the same label is used for both the exposure and the click report.
        final String label = DLLRes.getString(entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip"))) ? Res.string("thee_ope_impl_maintain_element_name_vip") : Res.string("thee_ope_impl_maintain_element_name_wechat"));
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_wechat_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                // The button's action JSON is parsed into a protocol model and run against the
                // owner activity.
                action.parse(entity.getButtonAction());
                OperateActionImpl.perform(getOwnerActivity(), action);

                reportClick(label, null);
            }
        });

        reportExposure(label, null);
    }

    /**
     * 绑定下载
     */
    public final void bindDownloadItem() {
        ArrayList<MaintainBaseEntity> gameCards = model.getGameCards();
        if (gameCards.isEmpty()) {
            return;
        }

        MaintainBaseEntity first = gameCards.get(0);
        setText(Res.id("thee_ope_impl_maintain_guide_item_tv_btn"), first.getButtonText());
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_item_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // The download referrer is set to the download-card name before the action is
                // performed.
                ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_download_card"));

                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.parse(first.getButtonAction());
                OperateActionImpl.perform(getOwnerActivity(), action);

                reportClickWithInfo(first.getButtonText(), first);
            }
        });

        reportExposureWithInfo(first);
    }

    /**
     * 设置轮播
     */
    public final void setupCarousel() {
        final ViewFlipper flipper = findViewById(Res.id("thee_ope_impl_maintain_guide_vf"));
        final ArrayList<MaintainBaseEntity> entities = model.getGameCards();
        if (entities.size() > 1) {
            flipper.startFlipping();
        }
        for (int i = 0; i < entities.size(); i++) {
            MaintainBaseEntity entity = entities.get(i);
            final View item = DLLRes.inflate(getOwnerActivity(), Res.layout("thee_ope_impl_maintain_guide_dialog_item"));
            GuideHelper.bindItem(item,
                    Res.id("thee_ope_impl_maintain_guide_fl_logo"),
                    Res.id("thee_ope_impl_maintain_guide_item_tv_title"),
                    Res.id("thee_ope_impl_maintain_guide_item_tv_sub"),
                    entity, getOwnerActivity(),
                    result -> reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_card")), entity));

            flipper.addView(item);
        }

        if (entities.isEmpty()) {
            return;
        }

        // A Handler built with no arguments uses the looper of the thread that creates it.
        final Handler handler = new Handler();
        // Polls every 100 ms and reports each newly displayed card once. With 3 cards, indices 0,
        // 1 and 2 are reported and polling stops once index 2 is shown or the dialog is closed. A
        // single card is reported once and never reposted.
        handler.post(new Runnable() {

            // Starting at -1 makes the first run treat the displayed card as new, so the first
            // card is always reported.
            private int lastChild = -1;

            @Override
            public void run() {
                int displayedChild = flipper.getDisplayedChild();
                if (lastChild != displayedChild) {
                    if (displayedChild == entities.size() - 1) {
                        handler.removeCallbacks(this);
                    }

                    lastChild = displayedChild;

                    // shownIndices keeps a card from being reported twice when the flipper returns
                    // to an index already seen.
                    if (!shownIndices.contains(displayedChild)) {
                        //上报
                        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_card")), entities.get(displayedChild));

                        //加入展示队列
                        shownIndices.add(displayedChild);
                    }
                }

                // Polling continues only while the last card has not been reached and the dialog
                // is still showing.
                if (displayedChild < entities.size() - 1 && isShowing()) {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    /**
     * 上报点击
     *
     * @param elementName 元素名
     * @param entity      卡片信息
     */
    public final void reportClick(final String elementName, MaintainBaseEntity entity) {
        JSONObject eventJo = new JSONObject();
        try {
            eventJo.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            eventJo.put("element_name", elementName);
            if (entity != null) {
                eventJo.put("item_id", entity.getItemId() + "(" + entity.getName() + ")");
            }
        } catch (Exception ignored) {
        }

        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", eventJo.toString());
    }

    /**
     * Returns the app text when the button action's action_type is app or box, and the sdk text
     * for any other value or when the type is missing.
     */
    public final String getAdditionalInfo(MaintainBaseEntity entity) {
        final String sdk = DLLRes.getString(Res.string("thee_ope_impl_maintain_additional_sdk"));
        final String app = DLLRes.getString(Res.string("thee_ope_impl_maintain_additional_app"));

        String type = entity.getButtonAction().optString("action_type");
        if (type.equals("app") || type.equals("box")) {
            return app;
        } else {
            return sdk;
        }
    }

    /**
     * Reads action_args.extra.jump_to from the button action and returns an empty string when
     * either object is missing.
     */
    public final String getJumpTo(MaintainBaseEntity entity) {
        JSONObject args = entity.getButtonAction().optJSONObject("action_args");
        if (args != null) {
            JSONObject extra = args.optJSONObject("extra");
            if (extra != null) {
                return extra.optString("jump_to");
            }
        }
        return "";
    }

    /**
     * 上报点击
     *
     * @param elementName 元素名
     * @param entity      卡片信息
     */
    public final void reportClickWithInfo(final String elementName, MaintainBaseEntity entity) {
        JSONObject eventJo = new JSONObject();
        try {
            eventJo.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            eventJo.put("element_name", elementName);
            if (entity != null) {
                eventJo.put("additional_information", getAdditionalInfo(entity));
                eventJo.put("additional_information_2", getJumpTo(entity));
            }
        } catch (Exception ignored) {
        }

        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", eventJo.toString());
    }

    /**
     * 上报展现
     *
     * @param elementName 元素名
     * @param entity      卡片信息
     */
    public final void reportExposure(final String elementName, MaintainBaseEntity entity) {
        JSONObject eventJo = new JSONObject();
        try {
            eventJo.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            eventJo.put("element_name", elementName);
            if (entity != null) {
                eventJo.put("item_id", entity.getItemId() + "(" + entity.getName() + ")");
            }
        } catch (Exception ignored) {
        }

        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", eventJo.toString());
    }

    /**
     * 上报展现
     *
     * @param entity 卡片信息
     */
    public final void reportExposureWithInfo(MaintainBaseEntity entity) {
        JSONObject eventJo = new JSONObject();
        try {
            eventJo.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            eventJo.put("element_name", entity.getButtonText());
            eventJo.put("additional_information", getAdditionalInfo(entity));
            eventJo.put("additional_information_2", getJumpTo(entity));
        } catch (Exception ignored) {
        }

        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", eventJo.toString());
    }
}
