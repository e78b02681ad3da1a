package com.mivaria.operate.support.persist;

import android.content.Context;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 公开设置：应用外部文件目录下的 properties 文件（可用 adb 推送编辑），
 * 用于测试时模拟数据，例如 CloudClient 的模拟系统类型和客户端类型。
 */
public final class PublicSetting {
    public static final String FILE_NAME = "thee_public_setting.properties";

    private PublicSetting() {
    }

    /**
     * 文件中有该项时返回其值，否则返回 defaultValue
     */
    public static String get(String key, String defaultValue) {
        File file = file();
        if (file == null || !file.isFile()) {
            return defaultValue;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            AlLog.e(e, "public setting read exception: %s", e.getMessage());
        }
        return properties.getProperty(key, defaultValue);
    }

    public static File file() {
        Context context = AlContext.appContext();
        File dir = context.getExternalFilesDir(null);
        return dir != null ? new File(dir, FILE_NAME) : null;
    }
}
