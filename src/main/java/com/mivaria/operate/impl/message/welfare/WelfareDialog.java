/*
 * Shows a WelfareModel as a dialog. initView sets the title and the button text, inflates one row
 * per gift item into the list, and hooks the claim and close views to onReceive and onClose. Those
 * listeners are read only when initView runs, so they must be assigned before it runs.
 */
package com.mivaria.operate.impl.message.welfare;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.Res;

/**
 * The welfare dialog: title, gift list, claim and close buttons; Welfare.bind gives the buttons
 * their actions
 */
class WelfareDialog extends AbsDialog {

    public final WelfareModel model;

    public View.OnClickListener onReceive;
    public View.OnClickListener onClose;

    public WelfareDialog(Activity activity, WelfareModel model) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_impl_welfare_dialog"))
                .cancelable(true)
                .width(Res.dimen("thee_ope_impl_dialog_width_304")));
        this.model = model;
    }

    @Override
    public void initView() {
        // Clears the window's default background so it does not show behind the layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setText(Res.id("thee_ope_impl_welfare_tv_title"), model.title);
        setText(Res.id("thee_ope_impl_welfare_tv_btn"), model.buttonText);

        ViewGroup list = findViewById(Res.id("thee_ope_impl_welfare_ll_list"));
        // Adds one row per item, in list order. With no items the container stays empty.
        for (WelfareModel.Item item : model.items) {
            View view = DLLRes.inflate(getContext(), Res.layout("thee_ope_impl_welfare_dialog_item"));
            ((TextView) view.findViewById(Res.id("thee_ope_impl_welfare_item_tv_title"))).setText(item.title);
            ((TextView) view.findViewById(Res.id("thee_ope_impl_welfare_item_tv_desc"))).setText(item.desc);
            list.addView(view);
        }

        // The listeners are read here, once. A listener assigned after initView does not reach the
        // buttons.
        setOnClickListener(Res.id("thee_ope_impl_welfare_tv_btn"), onReceive);
        setOnClickListener(Res.id("thee_ope_impl_welfare_iv_close"), onClose);
    }
}
