package com.mivaria.operate.impl.message.welfare;

import android.view.View;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * Joins a welfare dialog to its model: exposure once shown, the button runs the model's action,
 * and each click is reported before the dialog closes.
 */
class Welfare {

    public static void bind(WelfareDialog dialog, WelfareModel model) {
        dialog.setOnShowListener(d -> report(model, null, "floating_layer_exposure"));

        dialog.onReceive = new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.parse(model.enter);
                OperateActionImpl.perform(dialog.getOwnerActivity(), action);
                report(model, model.buttonText, "floating_layer_click");
                dialog.dismiss();
            }
        };
        dialog.onClose = v -> {
            dialog.dismiss();
            report(model, DLLRes.getString(Res.string("thee_ope_impl_event_close")), "floating_layer_click");
        };
    }

    public static void report(WelfareModel model, String elementName, String event) {
        // additional_information carries the welfare's title, additional_information_2 the number
        // of gifts.
        ImplEventReport.reportRecallWelfare(model.title, String.valueOf(model.items.size()), elementName, event);
    }
}
