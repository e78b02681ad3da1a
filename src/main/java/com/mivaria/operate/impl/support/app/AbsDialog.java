package com.mivaria.operate.impl.support.app;

import android.app.Activity;

/**
 * 动态加载层的弹窗基类，行为全部来自 SDK 的 AbsDialog（Builder 同为 SDK 的 AbsDialog.Builder）
 */
public abstract class AbsDialog extends com.mivaria.operate.support.app.AbsDialog {

    public AbsDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }
}
