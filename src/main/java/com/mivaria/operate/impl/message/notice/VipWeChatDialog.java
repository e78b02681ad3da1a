/*
 * Shows a cancelable, full-screen dialog with a title and optional logo, the entity's icon, title,
 * slogan and an action button. Tapping the button parses the entity's button action and performs
 * it on the owner activity. The close button dismisses the dialog. Each display sends two exposure
 * events, one for the close element and one for the button, and each tap sends a click event, all
 * carrying the current page and an element name to the provider.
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

class VipWeChatDialog extends AbsDialog {

    public final String logoUrl, title;
    public final MaintainBaseEntity entity;

    public VipWeChatDialog(Activity ownerActivity, String logoUrl, String title, MaintainBaseEntity entity) {
        super(ownerActivity, new Builder().layout(Res.layout("thee_ope_impl_maintain_wechat_dialog"))
            .cancelable(true)
            .width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.logoUrl = logoUrl;
        this.title = title;
        this.entity = entity;
        // getOwnerActivity in the button handler relies on this being the activity passed in.
        setOwnerActivity(ownerActivity);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // A transparent window background leaves only the layout's own drawables visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // This exposure is for the close element; the button's exposure follows once the views are
        // filled in.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));

        setOnClickListener(Res.id("thee_ope_impl_maintain_wechat_iv_close"), v -> {
            dismiss();
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")));
        });

        NetworkImageView niv_title_logo = findViewById(Res.id("thee_ope_impl_maintain_wechat_niv_title_logo"));
        // With a null or empty logo URL the title goes into the single-title view and the logo
        // view is hidden; otherwise the logo loads and a different title view is used.
        if (TextUtils.isEmpty(logoUrl)) {
            setText(Res.id("thee_ope_impl_maintain_wechat_tv_title_single"), title);
            niv_title_logo.setVisibility(View.GONE);
        } else {
            NetworkImageLoader.newInstance(3).url(logoUrl)
                    .extraHeaders("referer", "https://sdk.vendor.example")
                    .into(niv_title_logo);
            setText(Res.id("thee_ope_impl_maintain_wechat_tv_title"), title);
        }

        NetworkImageView niv_logo = findViewById(Res.id("thee_ope_impl_maintain_wechat_niv_logo"));
        // The default drawable is shown both while the icon loads and when loading fails.
        NetworkImageLoader.newInstance(3).url(entity.getIcon())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(niv_logo);
        setText(Res.id("thee_ope_impl_maintain_wechat_tv_des_title"), entity.getTitle());

        TextView tv_sub = findViewById(Res.id("thee_ope_impl_maintain_wechat_tv_sub"));
        tv_sub.setText(entity.getSlogan());
        // Selecting and focusing the text view lets a marquee ellipsize start scrolling, if the
        // layout sets one.
        tv_sub.setSelected(true);
        tv_sub.requestFocus();

        setText(Res.id("thee_ope_impl_maintain_wechat_tv_btn"), entity.getButtonText());

        // Computed once, so the exposure and the click report the same name: the vip name if the
        // entity title contains the text of the vip name resource, otherwise the other name.
        String elementName = DLLRes.getString(entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip"))) ?
                Res.string("thee_ope_impl_maintain_element_name_vip") :
                Res.string("thee_ope_impl_maintain_element_name_wechat"));
        // The dialog stays open after the action runs; only the click is reported.
        setOnClickListener(Res.id("thee_ope_impl_maintain_wechat_tv_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                model.parse(entity.getButtonAction());
                OperateActionImpl.perform(getOwnerActivity(), model);
                reportClick(elementName);
            }
        });

        reportExposure(elementName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hides the status bar while the dialog is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    /**
     * A failed put is ignored, so the event is still sent with whatever fields were added.
     */
    private void reportClick(String elementName) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            ext.put("element_name", elementName);
        } catch (Exception ignored) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", ext.toString());
    }

    private void reportExposure(String elementName) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            ext.put("element_name", elementName);
        } catch (Exception ignored) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", ext.toString());
    }
}
