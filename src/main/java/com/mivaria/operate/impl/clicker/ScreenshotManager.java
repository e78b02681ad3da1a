package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 截屏：把游戏窗口的 decor view 画进 Bitmap 并写到页面给出的 pathName，
 * 结果经页面回调（callbacks 中的 onSuccess / onFailure 名称）回传。
 */
public class ScreenshotManager {

    public static JSONObject callbacks;
    public static IOperate.Callback callback;
    public static String pathName;
    /**
     * 最近一次截图的文件路径
     */
    public static String capture;

    public static void capture(Activity activity, AlListener<Bitmap> listener) {
        View decorView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decorView.getWidth()), Math.max(1, decorView.getHeight()), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        if (TextUtils.isEmpty(pathName)) {
            listener.onFinished(new AlResult<>(-1, false, "no pathName", bitmap));
            return;
        }
        File file = new File(pathName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            capture = pathName;
            listener.onFinished(new AlResult<>(AlResult.OK, bitmap));
        } catch (IOException e) {
            AlLog.e(e, "this is a clicker capture exception: %s", e.getMessage());
            listener.onFinished(new AlResult<>(-1, false, String.valueOf(e.getMessage()), bitmap));
        }
    }

    public static String getCapture() {
        return capture;
    }

    /**
     * key 为 "onSuccess" 或 "onFailure"；截屏结束（release）后不再回传
     */
    public static void sendCallback(String key, String result) {
        if (callbacks != null && callback != null) {
            SchemeManage.sendCallback(callback, callbacks.optString(key), result);
        }
    }

    public static void release() {
        callbacks = null;
        callback = null;
        pathName = null;
    }
}
