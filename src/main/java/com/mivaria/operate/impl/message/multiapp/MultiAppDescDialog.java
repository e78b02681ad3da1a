/*
 * Shows a cancelable, fixed-width dialog from the multi-app description layout on the provider's
 * current activity, and closes it when its OK view is tapped.
 */
package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.Res;

/**
 * 多开说明弹窗
 */
class MultiAppDescDialog extends AbsDialog {

    public MultiAppDescDialog() {
        super(ImplOpeProvider.getInstance().getActivity(), new Builder()
                .layout(Res.layout("thee_ope_impl_multi_app_desc_dialog"))
                .cancelable(true)
                .width(Res.dimen("thee_ope_impl_dialog_width_304")));
    }

    @Override
    public void initView() {
        // The transparent window background leaves only the layout's own drawing, without the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setOnClickListener(Res.id("thee_ope_impl_multi_app_desc_tv_ok"), v -> dismiss());
    }
}
