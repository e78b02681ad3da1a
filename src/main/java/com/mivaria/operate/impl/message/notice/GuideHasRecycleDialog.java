/*
 * Builds the card_type 4 popup from a parsed MaintainModel: a header chosen by whether the model
 * has an icon, a flipping row of game cards, one shared action button that runs the first game
 * card, and optional recovery and welfare cards. initView runs the whole build in a fixed order.
 * Each button click parses an action JSON into an OperateActionImpl.ProtocolSupportModel and
 * performs it against the owner activity. Exposure and click events go out as JSON strings through
 * the provider's reportEvent. The flipper's poller uses reportedIndexes so that each card position
 * is reported as exposed once per dialog instance.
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
 * card_type=4 的弹窗：轮播展示游戏卡片，另有账号回收与福利入口
 */
class GuideHasRecycleDialog extends AbsDialog {

    /**
     * Parsed card data; its gameCards, recovery and welfare drive every bind step in initView.
     */
    public final MaintainModel model;
    /**
     * Flipper positions already reported as exposed. The poller in setupRecycleFlipper checks this
     * list before reporting, so a position shown again is not reported a second time.
     */
    public final ArrayList<Integer> reportedIndexes = new ArrayList<>();

    /**
     * The builder fixes the layout, cancelability and width from resources. setOwnerActivity makes
     * getOwnerActivity return this activity, which item inflation and every action perform call
     * rely on.
     */
    public GuideHasRecycleDialog(Activity ownerActivity, MaintainModel model) {
        super(ownerActivity, new Builder()
                .layout(Res.layout("thee_ope_impl_maintain_guide_has_recycle_dialog"))
                .cancelable(true)
                .width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.model = model;
        setOwnerActivity(ownerActivity);
    }

    /**
     * Left empty because the data already arrives through the constructor's model.
     */
    @Override
    public void initData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set before calling super.onCreate, so it is already on the
        // window when the base onCreate runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        // The window background is made transparent so only the layout's own shapes show around
        // the fixed-width dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The close element is reported as exposed as soon as the view is built. No entity is
        // passed, so the event carries no item_id.
        reportExposure(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")), null);

        // Close dismisses first and then reports. The dismiss fires the owner's dismiss listener,
        // which in MaintainMessage finishes the message.
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_iv_close"), v -> {
            dismiss();
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_close")), null);
        });

        // 渠道 logo + 提示文案（两种标题样式）
        NetworkImageView niv = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_niv_channel"));
        // An empty icon picks the single-line title view and hides the logo; otherwise the logo
        // loads and the title goes into the other title view. Each branch fills exactly one of the
        // two title views.
        if (TextUtils.isEmpty(model.getIcon())) {
            setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_tv_title_single"), model.getTitle());
            niv.setVisibility(View.GONE);
        } else {
            // Loads the channel logo with an extra request header. Unlike the card logos below,
            // this load gives no default or error drawable.
            NetworkImageLoader.newInstance(3)
                    .url(model.getIcon())
                    .extraHeaders("referer", "https://sdk.vendor.example")
                    .into(niv);
            setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_tv_title"), model.getTitle());
        }

        // Order matters here. The flipper sets the shared button text from the first card,
        // bindFirstItem then wires that button's click, and the two side cards follow. Each side
        // card is skipped when its entity is null.
        setupRecycleFlipper();
        bindFirstItem();
        bindAccountCard(model.getRecovery());
        bindWechatCard(model.getWelfare());
    }

    /**
     * Binds the welfare card: logo, title, scrolling subtitle, button text, and a click that
     * performs the entity's button action. It returns without touching the views when entity is
     * null. For card_type 4, parseCard always builds a welfare entity, even when the JSON lacks
     * the key.
     */
    private void bindWechatCard(MaintainBaseEntity entity) {
        if (entity == null) return;
        NetworkImageView niv = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_niv_logo"));
        NetworkImageLoader.newInstance(3)
                .url(entity.getIcon())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(niv);

        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_title"), entity.getTitle());
        TextView tvSub = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_sub"));
        tvSub.setText(entity.getSlogan());
        // Selecting and focusing the subtitle is what lets a marquee-ellipsized TextView start
        // scrolling its slogan.
        tvSub.setSelected(true);
        tvSub.requestFocus();
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_tv_btn"), entity.getButtonText());

        // The report element name is the vip string when the title contains that string, otherwise
        // the wechat string. The same name is used for both the exposure and the click of this
        // card.
        String elementName = DLLRes.getString(entity.getTitle().contains(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_vip")))
                ? Res.string("thee_ope_impl_maintain_element_name_vip")
                : Res.string("thee_ope_impl_maintain_element_name_wechat"));

        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_wechat_ll_btn"),
                new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                        // The action is performed before the click is reported, so if parse or
                        // perform throws, no click event is sent.
                        action.parse(entity.getButtonAction());
                        OperateActionImpl.perform(getOwnerActivity(), action);
                        reportClick(elementName, null);
                    }
                });
        // Exposure is reported once per bind, after the click handler is attached.
        reportExposure(elementName, null);
    }

    /**
     * Binds the recovery card the same way as the welfare card. Exposure and click are both
     * reported under the entity's own title. No item_id is sent, because the entity passed to the
     * reports is null.
     */
    public final void bindAccountCard(MaintainBaseEntity entity) {
        if (entity == null) return;
        NetworkImageView niv = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_niv_logo"));
        NetworkImageLoader.newInstance(3)
                .url(entity.getIcon())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(niv);

        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_title"), entity.getTitle());
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_sub"), entity.getSlogan());
        setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_tv_btn"), entity.getButtonText());

        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_account_ll_btn"),
                new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                        action.parse(entity.getButtonAction());
                        OperateActionImpl.perform(getOwnerActivity(), action);
                        trackClick(GuideHasRecycleDialog.this, entity.getTitle(), null);
                    }
                });
        reportExposure(entity.getTitle(), null);
    }

    /**
     * Inflates one item view per game card into the flipper. When there is at least one card, it
     * also starts a poller that reports each card's exposure as that card becomes the displayed
     * child.
     */
    private void setupRecycleFlipper() {
        ViewFlipper vf = findViewById(Res.id("thee_ope_impl_maintain_guide_has_recycle_vf"));
        ArrayList<MaintainBaseEntity> cards = model.getGameCards();
        // Auto-flipping starts only with two or more cards, so a single card stays still.
        if (cards.size() > 1) {
            vf.startFlipping();
        }
        for (int i = 0; i < cards.size(); i++) {
            View item = DLLRes.inflate(getOwnerActivity(), Res.layout("thee_ope_impl_maintain_guide_has_recycle_dialog_item"));
            final MaintainBaseEntity entity = cards.get(i);
            // The shared button below the flipper runs the first card (bindFirstItem): its text.
            if (i == 0) setText(Res.id("thee_ope_impl_maintain_guide_has_recycle_item_tv_btn"), entity.getButtonText());

            // Each item loads its logo page into a web view and gets a click handler. Both tap
            // paths end in the callback, which reports a card click carrying that entity's
            // item_id.
            GuideHelper.bindItem(item,
                    Res.id("thee_ope_impl_maintain_guide_has_recycle_item_fl_logo"),
                    Res.id("thee_ope_impl_maintain_guide_has_recycle_item_tv_title"),
                    Res.id("thee_ope_impl_maintain_guide_has_recycle_item_tv_sub"),
                    cards.get(i),
                    getOwnerActivity(),
                    result -> reportClick(DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_card")), entity));

            vf.addView(item);
        }
        // With no cards there is nothing to poll, and cards.get inside the poller would fail on an
        // empty list.
        if (cards.isEmpty()) {
            return;
        }

        // 轮询当前展示的卡片，每张卡片只上报一次曝光，展示到最后一张后停止
        Handler handler = new Handler();
        // Polls the shown child every 100 ms. Example with 3 cards: index 0 is reported at once, 1
        // and 2 as they appear, and posting stops once index 2 is shown or the dialog is closed.
        // With one card, index 0 is reported and the poller stops on its first run.
        handler.post(new Runnable() {
            // Last displayed index seen. It starts at -1 so the first run always counts as a
            // change.
            private int last = -1;
            @Override
            public void run() {
                int curr = vf.getDisplayedChild();
                if (last != curr) {
                    if (curr == cards.size() - 1) {
                        // Drops any pending copy of this runnable. The check below also skips
                        // reposting, because curr is no longer below the last index.
                        handler.removeCallbacks(this);
                    }
                    last = curr;
                    MaintainBaseEntity entity = cards.get(curr);
                    if (!reportedIndexes.contains(curr)) {
                        trackExposure(GuideHasRecycleDialog.this,
                                DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_card")), entity);
                        reportedIndexes.add(curr);
                    }
                }
                if (curr < cards.size() - 1 && isShowing()) {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    /**
     * Wires the shared button under the flipper to the first game card's button action and reports
     * that button's exposure with its action details. With an empty list it returns early, leaving
     * the button with no handler.
     */
    private void bindFirstItem() {
        ArrayList<MaintainBaseEntity> cards = model.getGameCards();
        if (cards.isEmpty()) return;
        final MaintainBaseEntity first = cards.get(0);
        setOnClickListener(Res.id("thee_ope_impl_maintain_guide_has_recycle_item_ll_btn"),
                new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        // The referrer goes into a static field before perform runs, so it is
                        // already set for anything that reads it during the action.
                        ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_maintain_element_name_download_card"));
                        OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                        action.parse(first.getButtonAction());
                        OperateActionImpl.perform(getOwnerActivity(), action);
                        // Reported with the button text as the element, plus the action-type label
                        // and jump target of the first card.
                        trackDetailedClick(GuideHasRecycleDialog.this, first.getButtonText(), first);
                    }
                });
        reportEntityExposure(first);
    }

    /**
     * trackClick, trackExposure and trackDetailedClick take the dialog explicitly and forward to
     * its report methods. The anonymous listeners call them with GuideHasRecycleDialog.this.
     */
    private void trackClick(GuideHasRecycleDialog d, String element, MaintainBaseEntity entity) {
        d.reportClick(element, entity);
    }

    private void trackExposure(GuideHasRecycleDialog d, String element, MaintainBaseEntity entity) {
        d.reportExposure(element, entity);
    }

    private void trackDetailedClick(GuideHasRecycleDialog d, String element, MaintainBaseEntity entity) {
        d.reportDetailedClick(element, entity);
    }

    /**
     * Exposure payload holds the current page, the element name, and, for an entity, an item_id of
     * the form id(name); for example, id 12 and name Foo give 12(Foo). A failing put is swallowed,
     * and the event is still sent with whatever keys were added.
     */
    private void reportExposure(String element, MaintainBaseEntity entity) {
        JSONObject map = new JSONObject();
        try {
            map.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            map.put("element_name", element);
            if (entity != null) map.put("item_id", entity.getItemId() + "(" + entity.getName() + ")");
        } catch (Exception ignore) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", map.toString());
    }

    /**
     * Exposure for a card button: the element is the button text, plus the app-or-sdk label and
     * the jump target read from the button action.
     */
    private void reportEntityExposure(MaintainBaseEntity entity) {
        JSONObject map = new JSONObject();
        try {
            map.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            map.put("element_name", entity.getButtonText());
            map.put("additional_information", getAdditionalInfo(entity));
            map.put("additional_information_2", getJumpTarget(entity));
        } catch (Exception ignore) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", map.toString());
    }

    /**
     * Same payload as reportExposure, sent under the click event name.
     */
    private void reportClick(String element, MaintainBaseEntity entity) {
        JSONObject map = new JSONObject();
        try {
            map.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            map.put("element_name", element);
            if (entity != null) map.put("item_id", entity.getItemId() + "(" + entity.getName() + ")");
        } catch (Exception ignore) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", map.toString());
    }

    /**
     * Like reportClick, but for a non-null entity it adds the action-type label and jump target
     * instead of item_id.
     */
    private void reportDetailedClick(String element, MaintainBaseEntity entity) {
        JSONObject map = new JSONObject();
        try {
            map.put("current_page", DLLRes.getString(Res.string("thee_ope_impl_maintain_current_page")));
            map.put("element_name", element);
            if (entity != null) {
                map.put("additional_information", getAdditionalInfo(entity));
                map.put("additional_information_2", getJumpTarget(entity));
            }
        } catch (Exception ignore) {}
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", map.toString());
    }

    private String getAdditionalInfo(MaintainBaseEntity entity) {
        // A value of app or box gives the app label. Any other value, including a missing
        // action_type key, gives the sdk label.
        String actionType = entity.getButtonAction().optString("action_type");
        return DLLRes.getString((actionType.equals("app") || actionType.equals("box"))
                ? Res.string("thee_ope_impl_maintain_additional_app")
                : Res.string("thee_ope_impl_maintain_additional_sdk"));
    }

    /**
     * Reads action_args.extra.jump_to from the button action. If any level is missing or is not an
     * object, the initial value is returned unchanged.
     */
    private String getJumpTarget(MaintainBaseEntity entity) {
        String jumpTo = "";
        JSONObject jsonObject = entity.getButtonAction().optJSONObject("action_args");
        if (jsonObject != null) {
            JSONObject extra = jsonObject.optJSONObject("extra");
            if (extra != null) {
                jumpTo = extra.optString("jump_to");
            }
        }
        return jumpTo;
    }
}
