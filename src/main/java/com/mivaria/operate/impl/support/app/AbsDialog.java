package com.mivaria.operate.impl.support.app;

import android.app.Activity;

/**
 * The loaded impl's dialog base; all its behaviour comes from the SDK's AbsDialog (the Builder is
 * the SDK's AbsDialog.Builder too)
 */
public abstract class AbsDialog extends com.mivaria.operate.support.app.AbsDialog {

    public AbsDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }
}
