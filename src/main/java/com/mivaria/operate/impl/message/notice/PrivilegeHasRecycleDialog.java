/*
 * Shows a fullscreen dialog with three cards under a header taken from a MaintainModel: game
 * transfer, account recovery and welfare. initView fills the header and binds the cards in that
 * order. Each bind method looks up its own logo view and returns early on a null entity, leaving
 * that card as inflated and unreported. Card buttons run the entity's button action through
 * openProtocol. The transfer button first passes a vending-package check, and the transfer and
 * account buttons set the shared download referrer before the action runs. Events go through
 * reportExposure and reportClick, which add an account flag only for the transfer element name.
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
 * 特权弹框：游戏互转卡 + 小号回收卡 + 微信福利卡
 */
class PrivilegeHasRecycleDialog extends AbsDialog {
    /**
     * Supplies the header and all three cards; the report methods read its transfer entity's
     * corner on every event.
     */
    public final MaintainModel maintainModel;

    public PrivilegeHasRecycleDialog(Activity context, MaintainModel maintainModel) {
        // The layout chosen here decides which view ids the bind methods can resolve.
        super(context, new Builder().layout(Res.layout("thee_ope_impl_maintain_privilege_has_recycle_dialog")).cancelable(true).width(Res.dimen("thee_ope_impl_dialog_width_304")));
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
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The close exposure comes first. With all entities present, each show reports close,
        // transfer, account and welfare, in that order.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        // The dialog is dismissed, then the click is reported. Reporting reads only the model and
        // resources, so dismissal does not affect it.
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_iv_close"), v -> {
            dismiss();
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        });
        NetworkImageView channelNiv = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_niv_channel"));
        // Example: an empty or null icon fills the single-line title and hides channelNiv.
        // Otherwise the icon loads without a placeholder and the other title view is filled.
        if (TextUtils.isEmpty(maintainModel.getIcon())) {
            setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_tv_title_single"), maintainModel.getTitle());
            channelNiv.setVisibility(View.GONE);
        } else {
            NetworkImageLoader.newInstance(3).url(maintainModel.getIcon()).extraHeaders
                    ("referer", "https://sdk.example").into(channelNiv);
            setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_tv_title"), maintainModel.getTitle());
        }
        // The bind order fixes the order of the exposure events, and also which subtitle makes the
        // last focus request.
        bindTransferEntity(maintainModel.getTransferGame());
        bindAccountEntity(maintainModel.getRecovery());
        bindWechatEntity(maintainModel.getWelfare());
    }

    /**
     * The fullscreen flag is applied before super.onCreate so the window is fullscreen from
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the welfare card and names its events. A null entity leaves the card untouched.
     */
    private void bindWechatEntity(MaintainBaseEntity entity) {
        if (entity == null) {
            return;
        }
        NetworkImageView imageView = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_niv_logo"));
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_title"), entity.getTitle());
        TextView text = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_sub"));
        text.setText(entity.getSlogan());
        // setSelected lets the marquee subtitle scroll. The transfer subtitle also requests focus,
        // so the request here, made later, is the last one.
        text.setSelected(true);
        text.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_btn"), entity.getButtonText());
        String elementName;
        // Example: a title containing the vip resource string gives the vip element name, and any
        // other title gives the wechat name. getTitle() must be non-null for contains.
        if (entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip")))) {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip"));
        } else {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_wechat"));
        }
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The action runs before the click is reported.
                openProtocol(entity);
                reportClick(elementName);
            }
        });
        // The exposure is sent at bind time, once per show.
        reportExposure(elementName);
    }

    /**
     * Binds the account-recovery card. Its title doubles as the element name for both its exposure
     * and its click events.
     */
    private void bindAccountEntity(MaintainBaseEntity entity) {
        if (entity == null) {
            return;
        }
        NetworkImageView imageView = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_niv_logo"));
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_title"), entity.getTitle());
        // The account subtitle is set plainly, without the selected and focus calls, so it does
        // not take part in the marquee.
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_sub"), entity.getSlogan());
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_btn"), entity.getButtonText());
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                //账号回收
                ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_transfer_game_click_account"));
                // The account referrer is set before the action runs and stays until the next
                // transfer or account click replaces it.
                openProtocol(entity);
                // The title never equals the transfer element name unless the two strings
                // coincide. So this click normally carries no additional_information.
                reportClick(entity.getTitle());
            }
        });
        // Reported under the card's title, matching the click event's element name.
        reportExposure(entity.getTitle());
    }

    /**
     * Binds the transfer card: logo, corner label, HTML title, marquee subtitle, and a button that
     * checks the vending package before acting.
     */
    public final void bindTransferEntity(MaintainBaseEntity entity) {
        if (entity == null) {
            return;
        }
        NetworkImageView imageView = findViewById(Res.id("thee_ope_impl_maintain_privilege_has_recycle_transfer_niv_logo"));
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders
                ("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        // The label shows only for a non-empty corner, which is the same test that sets hasAccount
        // in the reports.
        setVisible(Res.id("thee_ope_impl_maintain_privilege_tv_label"), !TextUtils.isEmpty(entity.getCorner()));
        ((TextView) findViewById(Res.id("thee_ope_impl_maintain_privilege_has_recycle_transfer_tv_title"))).
                setText(Html.fromHtml(entity.getTitle()));
        TextView text = findViewById(Res.id("thee_ope_impl_maintain_privilege_has_recycle_transfer_tv_sub"));
        text.setText(entity.getSlogan());
        text.setSelected(true);
        text.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_privilege_has_recycle_transfer_tv_btn"), entity.getButtonText());
        setOnClickListener(Res.id("thee_ope_impl_maintain_privilege_has_recycle_transfer_ll_btn"), new
                OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        // The transfer referrer is stored, and the click is reported, before the
                        // check decides between running the action and starting a download.
                        ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_transfer_game_click"));
                        reportClick(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name")));
                        // Case by case: when the check is skipped, the action opens. When the
                        // vending package is present and supported, the action opens. When it is
                        // present but unsupported, a download starts. When it is absent, the
                        // action opens. Only an unsupported package blocks the action.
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
        // This element name makes reportExposure attach the has-account or has-not-account string.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name")));
    }

    /**
     * Builds a floating_layer_exposure event with current_page and element_name.
     * additional_information is added only when the name equals the transfer element-name string.
     */
    private void reportExposure(String elementName) {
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

    /**
     * Parses a fresh ProtocolSupportModel from the button-action string on every call and executes
     * it against the owner activity.
     */
    private void openProtocol(MaintainBaseEntity entity) {
        OperateActionImpl.ProtocolSupportModel
                protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
        protocolSupportModel.parse(entity.getButtonAction());
        OperateActionImpl.execute(getOwnerActivity(), protocolSupportModel);
    }

    /**
     * Same fields and rule as reportExposure, but sent as floating_layer_click. For example, a
     * transfer click with an empty corner reports has-not-account.
     */
    private void reportClick(String elementName) {
        boolean hasAccount = !TextUtils.isEmpty(maintainModel.getTransferGame().getCorner());
        TrackEvent trackEvent = Tracker.make("floating_layer_click")
                .put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")))
                .put("element_name", elementName);
        if (elementName.equals(DLLRes.getString(Res.string("thee_ope_impl_transfer_game_element_name"))))
            trackEvent.put("additional_information", hasAccount ?
                    DLLRes.getString(Res.string("thee_ope_impl_maintain_privilege_has_account")) : DLLRes.getString(Res
                    .string("thee_ope_impl_maintain_privilege_has_not_account")));
        trackEvent.commit();
    }

}
