package com.mivaria.operate.impl.support.app;

import android.app.Activity;

/**
 * The loaded impl's dialog with buttons; all its behaviour comes from the SDK's ActionDialog
 */
public abstract class ActionDialog extends com.mivaria.operate.support.app.ActionDialog {

    public ActionDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }
}
