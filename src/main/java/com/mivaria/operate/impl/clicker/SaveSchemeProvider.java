package com.mivaria.operate.impl.clicker;

import android.app.AlertDialog;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

/**
 * 保存提示：未保存的方案在关闭前询问是否保存
 */
public class SaveSchemeProvider {
    /**
     * 当前方案已保存（或没有需要保存的修改）
     */
    public static boolean saved = true;
    /**
     * 最近一次保存是否成功
     */
    public static boolean saveSucceeded;
    /**
     * 当前编辑的方案类型，见 EventClickerProvider
     */
    public static int currentType = EventClickerProvider.TYPE_CLICK;

    /**
     * close 为 true 时，保存成功或放弃保存后退出连点器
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
