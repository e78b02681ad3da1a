package com.mivaria.operate.impl.clicker;

import android.app.AlertDialog;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

/**
 * Save prompt: an unsaved scheme asks whether to save it before closing
 */
public class SaveSchemeProvider {
    /**
     * The current scheme is saved (or has no changes to save)
     */
    public static boolean saved = true;
    /**
     * 最近一次保存是否成功
     */
    public static boolean saveSucceeded;
    /**
     * The type of the scheme being edited, see EventClickerProvider
     */
    public static int currentType = EventClickerProvider.TYPE_CLICK;

    /**
     * With close true, the clicker exits after a successful save or when the save is declined
     */
    public void show(final int type, final boolean close) {
        new AlertDialog.Builder(DLLImplApk.singleton().getProvider().gameActivity())
                .setMessage(DLLRes.getString(Res.string("thee_ope_clicker2_save_prompt")))
                .setPositiveButton(DLLRes.getString(Res.string("thee_ope_clicker2_save")), (dialog, which) ->
                        SchemeManage.saveScheme(null, null, result -> {
                            if (result.success() && close) {
                                GameTool.getInstance().getClicker().exit(true, true, type);
                            }
                        }, true, false))
                .setNegativeButton(DLLRes.getString(Res.string("thee_ope_clicker2_discard")), (dialog, which) -> {
                    if (close) {
                        GameTool.getInstance().getClicker().exit(true, true, type);
                    }
                })
                .show();
    }
}
