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
 * Public settings: a properties file in the app's external files folder (edited by pushing it
 * with adb), to simulate data in tests, such as CloudClient's simulated system and client types.
 */
public final class PublicSetting {
    public static final String FILE_NAME = "thee_public_setting.properties";

    private PublicSetting() {
    }

    /**
     * The file's value for the key, or defaultValue when it has none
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
