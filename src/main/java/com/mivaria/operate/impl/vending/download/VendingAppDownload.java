/*
 * Starts the download or install flow for the app configured under vending.appDownload.
 * resolveRedirect can first replace the configured URL with its redirect target in the background.
 * downloadApp gets the downloader's projection for that URL. handleStatus then either installs an
 * existing file, hands the projection to openProjection, which installs or shows download
 * progress, or asks first with PromptDialog.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.ImplReflect;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

public class VendingAppDownload {

    /**
     * A non-static inner task, so onPostExecute can update the model through getModel.
     */
    public class UrlLocationTask extends AsyncTask<String, Void, String> {

        private UrlLocationTask() {}

        @Override
        public String doInBackground(String... params) {
            String url = params[0];
            try {
                Request request = Request.head().api(params[0]);
                HttpURLConnection connection = Method.HEAD.openConnection(request);
                // Redirects are not followed, so the Location header of the first response can be
                // read.
                connection.setInstanceFollowRedirects(false);

                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Without a Location header, and on any failure, the original URL is kept.
                params[0] = TextUtils.isEmpty(location) ? params[0] : location;
                url = params[0];
            } catch (Throwable throwable) {
                AlLog.e(throwable, " exception: %s", throwable.getMessage());
            }
            return url;
        }

        @Override
        public void onPostExecute(String url) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            getModel().url = url;
        }
    }

    public final VendingAppDownloadModel getModel() {
        return ImplOpeProvider.getInstance().getConfig().vending.appDownload;
    }

    /**
     * Works asynchronously, so a downloadApp call made before the task finishes still uses the old
     * URL; an empty URL starts no task.
     */
    public void resolveRedirect() {
        final String url = getModel().url;
        if (!TextUtils.isEmpty(url)) {
            new UrlLocationTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    public void downloadApp(Activity activity, boolean isUpdate) {
        final VendingAppDownloadModel model = getModel();
        UrlProjection projection = WebkitDownloader.getProjection(model.url);
        // An empty configured package name falls back to a fixed default.
        projection.pkgName(TextUtils.isEmpty(model.pkgName) ? "com.ssbq.vending" : model.pkgName);
        handleStatus(activity, projection, isUpdate);
    }

    public static void openProjection(Activity activity, UrlProjection projection) {
        // Puts the projection into the downloader's map, keyed by its URL and replacing any entry
        // for that URL; this is skipped when the map cannot be found.
        Map<String, Object> memoMap = getDownloadMemoMap();
        if (memoMap != null) {
            memoMap.put(projection.url(), projection);
        }

        // 检查文件是否存在
        File file = new File(projection.filepath());
        // An existing file is installed at once; otherwise the download dialog is shown, and a
        // projection already marked successful is installed as well.
        if (file.exists()) {
            DLLToast.show(Res.string("thee_ope_impl_download_toast_success"));
            DownloadActionHandler.installProjection(projection, false);
        } else {
            new DownloadDialog(activity, projection).show();
            if (projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
                DLLToast.show(Res.string("thee_ope_impl_download_toast_success"));
                DownloadActionHandler.installProjection(projection, false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDownloadMemoMap() {
        try {
            // Returns the value of a Map-typed field found among WebkitDownloader's fields, or
            // null when there is none or reflection fails.
            for (ImplReflect reflectRef : ImplReflect.on("com.mivaria.operate.support.download.WebkitDownloader").fields().values()) {
                if (Map.class.isAssignableFrom(reflectRef.type())) {
                    return (Map<String, Object>) reflectRef.get();
                }
            }
            return null;
        } catch (Throwable throwable) {
            AlLog.e(throwable, "getDownloadMemoMap failed: %s", throwable.getMessage());
            return null;
        }
    }

    /**
     * 处理下载状态
     *
     * @param projection 下载的工程项
     * @param isUpdate   是否需要更新
     */
    public final void handleStatus(final Activity activity, final UrlProjection projection, final boolean isUpdate) {
        // A successful status installs when the file is present and asks again when it is gone; a
        // running download goes straight to openProjection, and any other status, such as paused
        // or failed, shows the prompt.
        final int status = projection.status();
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                File file = new File(projection.filepath());
                if (file.exists()) {
                    openProjection(activity, projection);
                } else {
                    new PromptDialog(activity, projection, isUpdate).show();
                }
                break;
            case DownloadManager.STATUS_RUNNING:
                openProjection(activity, projection);
                break;
            default:
                new PromptDialog(activity, projection, isUpdate).show();
                break;
        }
    }
}
