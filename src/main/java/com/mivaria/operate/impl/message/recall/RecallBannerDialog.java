/*
 * Fills a dialog from one RecallBannerModel and reports through ImplEventReport: an exposure when
 * the views are set up, then a click event for the close mark or for the banner. A tap on the
 * banner parses the enter JSON into an action, performs it on the owning activity, then closes the
 * dialog. Every report carries the banner's type and its unclaimed count.
 */
package com.mivaria.operate.impl.message.recall;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import org.json.JSONObject;

/**
 * The rebate banner: gift type, rebate, count to claim and time left; a tap on it runs its enter
 * action
 */
class RecallBannerDialog extends AbsDialog {

    public final RecallBannerModel banner;
    /**
     * The action description from the message's data; it is parsed only when the banner is tapped.
     */
    public final JSONObject enter;

    public RecallBannerDialog(Activity activity, RecallBannerModel banner, JSONObject enter) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_impl_recall_banner_dialog"))
                .cancelable(true)
                .width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.banner = banner;
        this.enter = enter;
    }

    @Override
    public void initView() {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // type 1 is the limited-time privilege, anything else the back gift.
        setText(Res.id("thee_ope_impl_recall_tv_title"), DLLRes.getString(Res.string(banner.type == 1
                ? "thee_ope_recall_floater_limited_time_privilege" : "thee_ope_recall_floater_back_gift")));
        setText(Res.id("thee_ope_impl_recall_tv_rebate"), DLLRes.getString(Res.string("thee_ope_impl_recall_rebate"), banner.rebate));
        setText(Res.id("thee_ope_impl_recall_tv_desc"), DLLRes.getString(Res.string("thee_ope_impl_recall_next_recharge"), banner.nextRechargeMoney));
        setText(Res.id("thee_ope_impl_recall_tv_count"), DLLRes.getString(Res.string("thee_ope_impl_recall_not_get_num"), banner.notGetNum));
        // Seconds left until endTime, as the server's curTime counts them.
        long left = Math.max(0L, banner.endTime - banner.curTime);
        // Formats the time as hours, minutes and seconds: 7384 s gives 7384/3600 = 2, 184/60 = 3
        // and 184%60 = 4, so "02:03:04". More than 99 hours just takes more digits.
        setText(Res.id("thee_ope_impl_recall_tv_time"), DLLRes.getString(Res.string("thee_ope_impl_recall_end_time"),
                String.format("%02d:%02d:%02d", left / 3600, left % 3600 / 60, left % 60)));

        setOnClickListener(Res.id("thee_ope_impl_recall_iv_close"), v -> {
            dismiss();
            report(DLLRes.getString(Res.string("thee_ope_impl_event_close")), "floating_layer_click");
        });
        // The multiple-click guard keeps a quick double tap from performing the action twice.
        setOnClickListener(Res.id("thee_ope_impl_recall_ll_container"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.parse(enter);
                OperateActionImpl.perform(getOwnerActivity(), action);
                report(DLLRes.getString(Res.string("thee_ope_impl_recall_receive")), "floating_layer_click");
                // Dismissing last means the dismiss listener set by RecallMessage runs only after
                // the action has started and the click is reported.
                dismiss();
            }
        });

        // Exposure is reported each time initView runs, with no element name.
        report(null, "floating_layer_exposure");
    }

    public final void report(String elementName, String event) {
        ImplEventReport.reportRecallFloater(banner.type, banner.notGetNum, elementName, event, false);
    }
}
