package com.mivaria.operate.impl.message.review;

import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.vending.download.DownloadActionHandler;
import com.mivaria.operate.impl.vending.download.VendingAppDownloadModel;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;

/**
 * The store app's state as the download window shows and reports it.
 */
public class DownloadHandler {

    public static boolean isInstalled() {
        return AlChecker.isVendingAppInstalled();
    }

    /**
     * Its APK is downloaded (and not installed yet, as the install deletes it).
     */
    public static boolean isDownloaded() {
        VendingAppDownloadModel model = ImplOpeProvider.getInstance().getConfig().vending.appDownload;
        UrlProjection projection = WebkitDownloader.getProjection(model.url);
        projection.pkgName(TextUtils.isEmpty(model.pkgName) ? "com.ssbq.vending" : model.pkgName);
        return DownloadActionHandler.isDownloaded(projection);
    }
}
