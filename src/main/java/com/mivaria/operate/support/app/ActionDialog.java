package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.support.Res;

/**
 * A dialog with a title and OK and cancel buttons: the Builder's title and buttons are bound to the
 * layout's title and button views
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only what the builder gives is bound; a layout without a title or buttons needs none.
        if (builder.title != null) {
            setText(Res.id("thee_ope_impl_id_tv_dialog_title"), builder.title);
        }
        if (builder.positiveText != null) {
            bindButton(Res.id("thee_ope_impl_id_tv_positive"), builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        }
        if (builder.negativeText != null) {
            bindButton(Res.id("thee_ope_impl_id_tv_negative"), builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    public final void bindButton(int id, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        setText(id, text);
        setOnClickListener(id, new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                listener.onClick(ActionDialog.this, which);
            }
        });
    }
}
