/*
 * Shows a fullscreen dialog with two cards, a game-transfer card and a welfare card, under a
 * header built from a MaintainModel. initView fills the header, then binds the transfer card and
 * then the welfare card. Each bind method returns early on a null entity, so that card keeps its
 * inflated layout and reports no exposure. Button clicks go through openProtocol, which runs the
 * entity's button action against the owner activity. Every exposure and click goes through
 * reportExposure or reportClick, which add an account flag only for the transfer card.
 */
package com.mivaria.operate.impl.message.notice;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

/**
 * 特权弹框：游戏互转卡 + 微信福利卡
 */
class PrivilegeDialog extends AbsDialog {
    /**
     * Source of the header and both cards; the report methods also read the transfer entity's
     * corner from it on every event.
     */
    public final MaintainModel maintainModel;

    public PrivilegeDialog(Activity context, MaintainModel maintainModel) {
        // The layout chosen here decides which view ids the later findViewById and setText calls
        // can resolve.
        super(context, new AbsDialog.Builder().layout(Res.layout("thee_ope_impl_maintain_privilege_dialog")).cancelable(true).width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.maintainModel = maintainModel;
        // Makes getOwnerActivity(), used by openProtocol and the download path, return this
        // activity.
        setOwnerActivity(context);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        // A transparent window background leaves only the layout's own drawing visible around the
        // card.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The close exposure is reported before any card is bound. With both entities present,
        // each show emits exposures in the order close, transfer, welfare.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        // The dialog is dismissed before the click is reported. reportClick reads only the model
        // and resources, so it still works after dismissal.
        setOnClickListener(Res.id("thee_ope_impl_maintain_privilege_iv_close"), v -> {
            dismiss();
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        });
        NetworkImageView channelNiv = findViewById(Res.id("thee_ope_impl_maintain_privilege_niv_channel"));
        // Example: an empty or null icon fills the single-line title and hides channelNiv. A
        // non-empty URL loads into channelNiv and fills the other title view instead.
        if (TextUtils.isEmpty(maintainModel.getIcon())) {
            setText(Res.id("thee_ope_impl_maintain_privilege_tv_title_single"), maintainModel.getTitle());
            channelNiv.setVisibility(View.GONE);
        } else {
            // Unlike the card logos, no default or error drawable is set for the header icon.
            NetworkImageLoader.newInstance(3).url(maintainModel.getIcon()).extraHeaders("referer", "https://sdk.example").into(channelNiv);
            setText(Res.id("thee_ope_impl_maintain_privilege_tv_title"), maintainModel.getTitle());
        }
        // The transfer card is bound before the welfare card, so its exposure event is sent first.
        bindTransferEntity(maintainModel.getTransferGame(), findViewById(Res.id("thee_ope_impl_maintain_privilege_transfer_niv_logo")));
        bindWechatEntity(maintainModel.getWelfare(), findViewById(Res.id("thee_ope_impl_maintain_privilege_wechat_niv_logo")));
    }

    /**
     * The fullscreen flag is set before super.onCreate, so the window is already fullscreen when
     * the base class creates the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the welfare card's logo, texts and button, and picks the element name used for its
     * events. A null entity skips all of this.
     */
    public final void bindWechatEntity(MaintainBaseEntity entity, NetworkImageView imageView) {
        if (entity == null) {
            return;
        }
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        setText(Res.id("thee_ope_impl_maintain_privilege_wechat_tv_title"), entity.getTitle());
        TextView text = findViewById(Res.id("thee_ope_impl_maintain_privilege_wechat_tv_sub"));
        text.setText(entity.getSlogan());
        // setSelected lets a marquee subtitle scroll. The transfer subtitle also requests focus,
        // and because this card is bound later, its request is the last one made.
        text.setSelected(true);
        text.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_privilege_wechat_tv_btn"), entity.getButtonText());
        String elementName;
        // Example: a title containing the vip resource string reports under the vip element name,
        // and any other title reports under the wechat name. getTitle() must not be null here,
        // because contains is called on it.
        if (entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip")))) {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip"));
        } else {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_wechat"));
        }
        // On click, the button action runs first and the click is reported second.
        setOnClickListener(Res.id("thee_ope_impl_maintain_privilege_wechat_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                openProtocol(entity);
                reportClick(elementName);
            }
        });
        // The exposure is sent when the card is bound, not when it is scrolled into view.
        reportExposure(elementName);
    }

    /**
     * Binds the transfer card, shows the corner label only when getCorner() is non-empty, and
     * routes the button through the vending check.
     */
    public final void bindTransferEntity(final MaintainBaseEntity entity, NetworkImageView imageView) {
        if (entity == null) {
            return;
        }
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        // The title is parsed as HTML, so markup in it renders as styled text. The slogan and the
        // button text are set as plain strings.
        setText(Res.id("thee_ope_impl_maintain_privilege_transfer_tv_title"), Html.fromHtml(entity.getTitle()));
        TextView text = findViewById(Res.id("thee_ope_impl_maintain_privilege_transfer_tv_sub"));
        text.setText(entity.getSlogan());
        //文字滚动
        text.setSelected(true);
        text.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_privilege_transfer_tv_btn"), entity.getButtonText());
        setOnClickListener(Res.id("thee_ope_impl_maintain_privilege_transfer_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The shared static referrer is set before the report and before the action or
                // download runs. It stays in place until another click overwrites it.
                ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_transfer_game_click"));
                reportClick(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name")));
                // Case by case: when the check is skipped, the action opens. When the vending
                // package is present and supported, the action opens. When it is present but
                // unsupported, a download starts instead. When it is absent, the action opens.
                // Only the unsupported case never runs the button action.
                if (ImplOpeProvider.getInstance().getConfig().skipVendingCheck()) {
                    openProtocol(entity);
                } else {
                    if (VendingCheck.hasVendingPackage()) {
                        if (VendingCheck.isVersionSupported()) {
                            openProtocol(entity);
                        } else {
                            new VendingAppDownload().downloadApp(getOwnerActivity(), true);
                        }
                    } else {
                        openProtocol(entity);
                    }
                }
            }
        });
        //角标
        setVisible(Res.id("thee_ope_impl_maintain_privilege_tv_label"), !TextUtils.isEmpty(entity.getCorner()));
        // Reporting under the transfer element name makes reportExposure attach
        // additional_information.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name")));
    }

    /**
     * A fresh ProtocolSupportModel is parsed from the button-action string on each call, so no
     * parsed state carries over between clicks.
     */
    public final void openProtocol(MaintainBaseEntity entity) {
        OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
        protocolSupportModel.parse(entity.getButtonAction());
        OperateActionImpl.execute(getOwnerActivity(), protocolSupportModel);
    }

    /**
     * hasAccount uses the same corner test that shows the transfer label. For example, an empty
     * corner reports the has-not-account string.
     */
    public final void reportClick(String elementName) {
        boolean hasAccount = !TextUtils.isEmpty(maintainModel.getTransferGame().getCorner());
        TrackEvent trackEvent = Tracker.make("floating_layer_click")
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")))
                .put("element_name", elementName);
        // Only an exact match with the transfer element-name string adds additional_information.
        // Close, vip and wechat clicks carry only current_page and element_name.
        if (elementName.equals(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name"))))
            trackEvent.put("additional_information",hasAccount ?
                    DLLRes.getString(Res.string("thee_ope_impl_maintain_privilege_has_account")):DLLRes.getString(Res.string("thee_ope_impl_maintain_privilege_has_not_account")));
        trackEvent.commit();
    }

    /**
     * Mirrors reportClick, but sends a floating_layer_exposure event.
     */
    public final void reportExposure(String elementName) {
        boolean hasAccount = !TextUtils.isEmpty(maintainModel.getTransferGame().getCorner());
        TrackEvent trackEvent = Tracker.make("floating_layer_exposure")
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")))
                .put("element_name", elementName);
        if (elementName.equals(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name")))) {
            trackEvent.put("additional_information", hasAccount ?
                    DLLRes.getString(Res.string("thee_ope_impl_maintain_privilege_has_account")) : DLLRes.getString(Res.string("thee_ope_impl_maintain_privilege_has_not_account")));
        }
        trackEvent.commit();
    }
}
