/*
 * Runs at most one running APK download at a time and relays its progress to whichever listener
 * registered last, keeping the task, that listener and the latest progress pair in shared static
 * fields. startDownload writes into a .temp file. When the task ends with code 0 or -1 it renames
 * that file to the final path, marks the projection successful, and writes the data returned by a
 * platform-code request into the APK before reporting success. Status on the projection is changed
 * by reflection on its status field.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DownloadActionHandler {

    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String packagePrefix = "com.ssbq.";

    /**
     * Shared by all callers: a null or non-running task lets startDownload build a new one, while
     * a running task is reused.
     */
    public static TaskDownload downloadTask;
    /**
     * Replaced on each startDownload call, so only the latest listener hears progress and the
     * result.
     */
    public static AlProgress<Void> progressListener;
    /**
     * Last steps array seen in onProgress, replayed to a listener that joins a running task; reset
     * to null on each new download and on cancel.
     */
    public static long[] lastProgress;

    /**
     * True when at least one activity resolving ROUTE_ACTION belongs to a package starting with
     * packagePrefix; every match is logged, including the ones filtered out.
     */
    public static boolean hasRoutePackage() {
        final List<ResolveInfo> queryList = AlContext.appContext().getPackageManager().queryIntentActivities(new Intent(ROUTE_ACTION), PackageManager.MATCH_DEFAULT_ONLY);
        final List<String> routeApps = new ArrayList<>();
        for (ResolveInfo resolveInfo : queryList) {
            final String pkg = resolveInfo.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            //过滤掉非路由应用
            if (pkg.startsWith(packagePrefix)) routeApps.add(pkg);
        }
        return !routeApps.isEmpty();
    }

    public static AlProgress getProgressListener() {
        return progressListener;
    }

    /**
     * A missing task counts as cancelled.
     */
    public static boolean isDownloadCancelled() {
        return downloadTask != null ? downloadTask.isCancelled() : true;
    }

    public static void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        progressListener = null;
        lastProgress = null;
    }

    public static long[] setLastProgress(long[] lastProgress) {
        DownloadActionHandler.lastProgress = lastProgress;
        return lastProgress;
    }

    public static void setStatus(UrlProjection projection, int status) {
        setStatusField(projection, status);
    }

    public static void startDownload(UrlProjection projection,
                                     AlProgress<Void> listener) {
        final String filepath = projection.filepath();
        // String.replace swaps every ".apk" occurrence, e.g. /d/game.apk becomes /d/game.temp, so
        // the final name only exists after the rename below.
        final String tempPath = filepath.replace(".apk", ".temp");//这里设置名称为：*.temp保存文件暂时数据

        if (downloadTask == null || downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
            progressListener = listener;
            lastProgress = null;
            // The wrapper calls getProgressListener() on each callback instead of capturing
            // listener, so a listener that joins later receives the remaining events.
            downloadTask = new TaskDownload(new AlProgress<Void>() {
                @Override
                public void onStart() {
                    if (getProgressListener() != null) {
                        getProgressListener().onStart();
                    }
                }

                @Override
                public void onProgress(long... steps) {
                    setLastProgress(steps);
                    if (getProgressListener() != null) {
                        // Only the first two entries, received and total, are forwarded.
                        getProgressListener().onProgress(steps[0], steps[1]);
                    }
                }

                @Override
                public void onFinished(AlResult<Void> result) {
                    final int code = result.code();
                    switch (code){
                        // Codes 0 and -1 both take the rename path; any other code reports failure
                        // with the task's own message.
                        case 0://此时已经下载成功，需要把文件名恢复
                        case -1:
                            final File tempFile = new File(tempPath);
                            final File apkFile = new File(filepath);
                            final boolean renamed = tempFile.renameTo(apkFile);
                            if (renamed) {
                                setStatus(projection, DownloadManager.STATUS_SUCCESSFUL);
                                // Success is reported only inside this callback, after the
                                // returned data is written into the APK, and its message comes
                                // from that data rather than from the download result.
                                ImplPlatformCodeProvider.requestPlatformCode((data)->{
                                    BlockWriter.write(new File(filepath), data.data());
                                    if (getProgressListener() != null) {
                                        getProgressListener().onFinished(new AlResult<>(code, true,data.message()));
                                    }
                                });
                            } else if (getProgressListener() != null) {
                                getProgressListener().onFinished(new AlResult<>(
                                        code,
                                        false,
                                        result.message()));
                            }
                            break;
                        default:
                            if (getProgressListener() != null) {
                                getProgressListener().onFinished(new AlResult<>(
                                        code,
                                        false,
                                        result.message()));
                            }
                    }
                }
            });
            // The temp file must exist before the task starts. If it cannot be created, the caller
            // gets code 3 directly and no task runs. The unstarted task is not RUNNING, so a later
            // call still builds a new one.
            if (SdkFileIO.touchIfNeed(tempPath)) {
                SdkFileIO.chmod(tempPath);
                downloadTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, projection.url(), tempPath);
                setStatusField(projection, DownloadManager.STATUS_RUNNING);
            } else {
                listener.onFinished(new AlResult<Void>(
                        3, false,
                        DLLRes.getString(Res.string("thee_ope_impl_download_error_io"))));
            }
        } else {
            // A task is already running: the new listener takes over and is brought up to date
            // with the last progress pair instead of a second task starting.
            progressListener = listener;
            if (lastProgress != null) {
                listener.onProgress(lastProgress);
            }
        }
    }

    /**
     * Sets the status field declared on the projection's runtime class, bypassing access checks.
     * Any Throwable is ignored, leaving status unchanged.
     */
    public static void setStatusField(UrlProjection projection, int value) {
        try {
            Field f = projection.getClass().getDeclaredField("status");
            f.setAccessible(true);
            f.set(projection, value);
        } catch (Throwable e) {

        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Registers InstallReceiverHelper for the path before launching the installer; status is reset
     * to 0 only when App.install reports the installer started.
     */
    public static void installProjection(UrlProjection projection, boolean isAutoInstall) {
        boolean isDownloaded = isDownloaded(projection);
        if (isDownloaded || isAutoInstall) {
            InstallReceiverHelper.register(projection.filepath());
            File apkFile = new File(projection.filepath());
            boolean installerStarted = App.install(apkFile);
            if (!installerStarted) {
                DLLToast.show(Res.string("thee_ope_impl_upd_error_launch_apk_installer"));
            } else {
                setStatusField(projection, 0);
            }
        } else {
            DLLToast.show(Res.string("thee_ope_impl_upd_error_no_file"));
        }
    }

    /**
     * The final path only appears after the temp file is renamed, so either check marks a finished
     * download.
     */
    public static boolean isDownloaded(UrlProjection projection) {
        return projection.status() == DownloadManager.STATUS_SUCCESSFUL ||
                new File(projection.filepath()).exists();
    }
}
