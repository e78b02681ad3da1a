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
 * Screen capture: draws the game window's decor view into a Bitmap and writes it to the pathName
 * that the page gave; the result goes back through the page's callbacks (the onSuccess /
 * onFailure names in callbacks).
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
     * key is "onSuccess" or "onFailure"; after the capture ends (release) nothing is answered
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
