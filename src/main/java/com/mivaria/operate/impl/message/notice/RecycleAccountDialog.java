/*
 * Shows a fullscreen dialog with two cards under a header taken from a MaintainModel: account
 * recovery and welfare. initView fills the header, then binds the account card and then the
 * welfare card. Each bind method returns early on a null entity, leaving that card as inflated and
 * unreported. Button clicks parse the entity's button action and execute it directly. Exposures
 * and clicks are reported as JSON strings through the DLLImplApk provider, with only current_page
 * and element_name.
 */
package com.mivaria.operate.impl.message.notice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import org.json.JSONObject;

/**
 * 弹框样式：小号回收+微信福利卡
 */
@SuppressWarnings("ALL")
class RecycleAccountDialog extends AbsDialog {
    /**
     * Supplies the header and both cards. The reports here do not read it.
     */
    public final MaintainModel maintainModel;

    public RecycleAccountDialog(Activity context, MaintainModel maintainModel) {
        // The layout chosen here decides which view ids the later lookups can resolve.
        super(context, new Builder().layout(Res.layout("thee_ope_impl_maintain_recycle_dialog")).cancelable(true).width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.maintainModel = maintainModel;
        // Makes getOwnerActivity() return this activity for the button actions.
        setOwnerActivity(context);
    }


    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The close exposure is sent before the cards are bound, so each show reports close,
        // account, welfare.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        // The dialog is dismissed before the click is reported. Reporting uses only resources and
        // the provider.
        setOnClickListener(Res.id("thee_ope_impl_maintain_recycle_iv_close"), v -> {
            dismiss();
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        });
        NetworkImageView channelNiv = findViewById(Res.id("thee_ope_impl_maintain_recycle_niv_channel"));
        // Example: an empty or null icon fills the single-line title and hides channelNiv. A
        // non-empty URL loads the icon without a placeholder and fills the other title view.
        if (TextUtils.isEmpty(maintainModel.getIcon())) {
            setText(Res.id("thee_ope_impl_maintain_recycle_tv_title_single"), maintainModel.getTitle());
            channelNiv.setVisibility(View.GONE);
        } else {
            NetworkImageLoader.newInstance(3)
                    .url(maintainModel.getIcon())
                    .extraHeaders("referer", "https://sdk.example")
                    .into(channelNiv);
            setText(Res.id("thee_ope_impl_maintain_recycle_tv_title"), maintainModel.getTitle());
        }
        NetworkImageView networkImageView = findViewById(Res.id("thee_ope_impl_maintain_recycle_account_niv_logo"));
        // Each logo view is looked up here and passed in, so the bind methods touch only their own
        // card's text and button ids.
        bindAccountEntity(maintainModel.getRecovery(), networkImageView);
        NetworkImageView wechatNetworkImageView = findViewById(Res.id("thee_ope_impl_maintain_recycle_wechat_niv_logo"));
        bindWechatEntity(maintainModel.getWelfare(), wechatNetworkImageView);
    }

    /**
     * The fullscreen flag is set before super.onCreate so the window is fullscreen from creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the welfare card and picks its element name. A null entity skips binding and
     * reporting.
     */
    private void bindWechatEntity(MaintainBaseEntity entity, NetworkImageView imageView) {
        if (entity == null) {
            return;
        }
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        setText(Res.id("thee_ope_impl_maintain_recycle_wechat_tv_title"), entity.getTitle());
        TextView text = findViewById(Res.id("thee_ope_impl_maintain_recycle_wechat_tv_sub"));
        text.setText(entity.getSlogan());
        // setSelected lets the marquee subtitle scroll. The welfare card is bound last, so its
        // focus request is the last one made.
        text.setSelected(true);
        text.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_recycle_wechat_tv_btn"), entity.getButtonText());
        String elementName;
        // Example: a title containing the vip resource string gives the vip element name, and any
        // other title gives the wechat name. getTitle() must not be null.
        if (entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip")))) {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip"));
        } else {
            elementName = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_wechat"));
        }
        setOnClickListener(Res.id("thee_ope_impl_maintain_recycle_wechat_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // A fresh ProtocolSupportModel is parsed per click and run against the owner
                // activity before the click is reported.
                OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                protocolSupportModel.parse(entity.getButtonAction());
                OperateActionImpl.execute(getOwnerActivity(), protocolSupportModel);
                reportClick(elementName);
            }
        });
        reportExposure(elementName);
    }

    /**
     * Binds the account card. Its title serves as the element name for its events. No referrer is
     * set and no vending check runs before its action.
     */
    public final void bindAccountEntity(MaintainBaseEntity entity, NetworkImageView imageView) {
        if (entity == null) {
            return;
        }
        NetworkImageLoader.newInstance(3).url(entity.getIcon()).extraHeaders
                ("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(imageView);
        setText(Res.id("thee_ope_impl_maintain_recycle_account_tv_title"), entity.getTitle());
        setText(Res.id("thee_ope_impl_maintain_recycle_account_tv_sub"), entity.getSlogan());
        setText(Res.id("thee_ope_impl_maintain_recycle_account_tv_btn"), entity.getButtonText());
        setOnClickListener(Res.id("thee_ope_impl_maintain_recycle_account_ll_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                protocolSupportModel.parse(entity.getButtonAction());
                OperateActionImpl.execute(getOwnerActivity(), protocolSupportModel);
                // Reported under the card's title, the same name its exposure uses.
                reportClick(entity.getTitle());
            }
        });
        reportExposure(entity.getTitle());
    }

    /**
     * JSONObject.put with a non-null key and a String value does not throw. Should anything fail,
     * the event is still sent with whatever fields were added.
     */
    private void reportClick(String elementName) {
        JSONObject json = new JSONObject();
        try {
            json.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            json.put("element_name", elementName);
        } catch (Exception e) {
        }
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", json.toString());
    }

    private void reportExposure(String elementName) {
        JSONObject json = new JSONObject();
        try {
            json.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            json.put("element_name", elementName);
        } catch (Exception e) {
        }
        // The same two-field payload as the click report, sent under floating_layer_exposure with
        // no account flag.
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", json.toString());
    }
}
