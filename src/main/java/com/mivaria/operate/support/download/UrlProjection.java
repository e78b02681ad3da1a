package com.mivaria.operate.support.download;

import android.content.Context;
import android.os.Environment;

import com.mivaria.operate.support.AlContext;

import java.io.File;

/**
 * A file to download: its URL, the package it installs and its status, in DownloadManager's
 * numbers (0 none, 2 running, 4 paused, 8 done). The file is &lt;pkgName&gt;.apk in the app's
 * download folder.
 */
public class UrlProjection {

    private final String url;
    private String pkgName;
    private int status;

    public UrlProjection(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    public void pkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int status() {
        return status;
    }

    public String filepath() {
        Context context = AlContext.appContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return new File(dir, pkgName + ".apk").getAbsolutePath();
    }
}
