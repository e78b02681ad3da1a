/*
 * Shows the vending download dialog. It loads the logo and app name from the vending config,
 * starts or rejoins the shared download through DownloadActionHandler, and updates its title,
 * progress bar and two buttons from the listener built in createProgressListener. The positive
 * button's current text decides what a click does, so the listener's text changes drive the
 * button's behavior. On success the dialog installs the APK itself if still showing; on failure it
 * offers a retry that restarts the same download. Each button click is reported with an element
 * name.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.io.File;
import java.util.Locale;

/**
 * 该类专为应用商店下载定制
 */
public class DownloadDialog extends AbsDialog {

    /**
     * Download target whose filepath and reflected status are read by both the handler and this
     * dialog.
     */
    public final UrlProjection projection;
    /**
     * 是否下载成功
     */
    public boolean downloadComplete;

    public DownloadDialog(Activity activity,
                          UrlProjection projection) {
        super(activity,
                new Builder().layout(Res.layout("thee_ope_impl_vending_download_dialog")));
        setOwnerActivity(activity);
        this.projection = projection;
    }

    @Override
    public void initView() {
        final VendingAppDownloadModel appDownloadModel =
                ImplOpeProvider.getInstance().getConfig().vending.appDownload;
        final NetworkImageView logoView = findViewById(
                Res.id("thee_ope_impl_vending_download_logo"));
        NetworkImageLoader.newInstance(3)
                .url(appDownloadModel.logoUrl)
                .extraHeaders("referer", "https://sdk.vendor.example")
                .into(logoView);
        final TextView titleView = findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
        final TextView btPos = findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        final ProgressBar progressBar = findViewById(Res.id("thee_ope_impl_vdl_progress"));
        //Logo 文字
        final TextView appName = findViewById(Res.id("thee_ope_impl_vdl_tv_logo_title"));
        appName.setText(appDownloadModel.appName);
        //下载数据实时显示
        final TextView tvSizeProgress = findViewById(Res.id("thee_ope_impl_vdl_tv_completed_size"));
        // The same listener instance is reused by the retry button, so a restarted download
        // updates these views.
        final AlProgress<Void> progressListener = createProgressListener(titleView, btPos, progressBar, tvSizeProgress);
        //开始下载apk应用
        DownloadActionHandler.startDownload(projection, progressListener);

        //Button
        btPos.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The branch is chosen by comparing the button text with resource strings. Install
                // text plus a present download installs, and retry text restarts. Anything else,
                // such as the hide text shown while downloading, only dismisses and leaves the
                // download running.
                final boolean isDownloaded = DownloadActionHandler.isDownloaded(projection);
                if (isDownloaded &&
                        btPos.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")))) {
                    DownloadActionHandler.installProjection(projection, false);
                } else if (btPos.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_download_btn_retry")))) {
                    DownloadActionHandler.startDownload(projection, progressListener);
                } else {
                    DownloadActionHandler.dismissDialog(DownloadDialog.this);
                }
                // Text is read after the action, so it reflects any change the action made
                // synchronously, such as an immediate failure switching the button to retry.
                ImplEventId.EventAttribute.downloadElementName = btPos.getText().toString();
                ImplEventReport.reportDownloadPopupClick();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final File downloadFile = new File(projection.filepath());
        // Checked on every focus change; all three conditions must hold, so a dialog whose
        // download has not completed stays open.
        if (DownloadActionHandler.hasRoutePackage() && !downloadFile.exists() && downloadComplete) {//存在路由应用且安装包已不存在时关闭弹窗
            new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 500);
        }
    }

    @Override
    public void configureWindow() {
        setCanceledOnTouchOutside(false);
    }

    public final AlProgress<Void> createProgressListener(TextView titleView,
                                                         TextView btPos,
                                                         ProgressBar progressBar,
                                                         TextView tvSizeProgress) {
        return new AlProgress<Void>() {
            // Bytes per megabyte, used to print sizes with one decimal.
            public static final float MEGA = 1024f * 1024f;

            @Override
            public void onProgress(long... steps) {
                // Each update reapplies the downloading state, hiding the negative button and
                // divider a previous failure showed and turning the positive button into the hide
                // action.
                titleView.setText(Res.string("thee_ope_impl_vending_app_downloading"));
                findViewById(Res.id("thee_ope_impl_id_tv_negative")).setVisibility(View.GONE);
                findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.GONE);
                btPos.setTextColor(Color.parseColor("#a3000000"));
                btPos.setText(Res.string("thee_ope_impl_vending_app_download_hide"));

                final double downloaded = steps[0];
                final double sizeTotal = steps[1];
                // The cast truncates: 10485760 of 20971520 bytes gives 50, and with a total of 0,
                // 0/0 is NaN and casts to 0.
                final int progress = (int) ((downloaded / sizeTotal) * 100);
                // E.g. 5242880 and 20971520 bytes print as 5.0M / 20.0M, using the default
                // locale's number format.
                final String sizeText = String.format(Locale.getDefault(), "%.1fM / %.1fM",
                        steps[0] / MEGA, steps[1] / MEGA);
                // Pins the bar at 100 once received bytes reach or pass a positive total.
                final boolean allReceived = steps[1] > 0 && steps[0] >= steps[1];
                progressBar.setProgress(allReceived ? 100 : progress);
                tvSizeProgress.setText(sizeText);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                // Completion is flagged for onWindowFocusChanged, and the dialog switches to
                // install mode with a negative button that only dismisses.
                if (result.success()) {
                    downloadComplete = true;
                    titleView.setText(Res.string("thee_ope_impl_vending_app_download_complete"));
                    btPos.setText(Res.string("thee_ope_impl_vending_app_download_install"));
                    btPos.setTextColor(Color.parseColor("#FF4F5B"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    final TextView btNeg = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    btNeg.setVisibility(View.VISIBLE);
                    btNeg.setText(Res.string("thee_ope_impl_vending_app_download_un_install"));
                    btNeg.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View v) {
                            dismiss();
                            ImplEventId.EventAttribute.downloadElementName = btNeg.getText().toString();
                            ImplEventReport.reportDownloadPopupClick();
                        }
                    });
                    // Success is reported whether or not the dialog is visible; the automatic
                    // install and toast happen only while it is showing.
                    ImplEventReport.reportDownloadSuccess();
                    if (isShowing()) {
                        // Passing true installs even when isDownloaded would report false.
                        DownloadActionHandler.installProjection(projection, true);
                        DLLToast.show(Res.string("thee_ope_impl_vending_app_download_detail_complete_toast"));
                    }
                } else {
                    downloadComplete = false;
                    // Title and toast follow network availability at this moment; without a
                    // network the IO error string replaces the result's message.
                    titleView.setText(Device.noAvailableNetwork() ? Res.string("thee_ope_impl_vending_app_download_download_error_title")
                            : Res.string("thee_ope_impl_vending_app_download_download_error_tip"));
                    btPos.setText(Res.string("thee_ope_impl_download_btn_retry"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    final TextView btNeg = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    btNeg.setVisibility(View.VISIBLE);
                    btNeg.setText(Res.string("thee_ope_impl_vending_app_download_un_download"));
                    btNeg.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View v) {
                            dismiss();
                            // The element name follows the network state at click time, not at
                            // failure time.
                            ImplEventId.EventAttribute.downloadElementName = Device.noAvailableNetwork() ?
                                    DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_un_download_network_error")) :
                                    DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_un_download_continue"));
                            ImplEventReport.reportDownloadPopupClick();
                        }
                    });
                    btPos.setTextColor(Color.parseColor("#FF4F5B"));
                    if (!Device.noAvailableNetwork()) {
                        DLLToast.show(result.message());
                    } else {
                        DLLToast.show(Res.string("thee_ope_impl_download_error_io"));
                    }
                }
            }
        };
    }
}
