package com.mivaria.operate.impl.message.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.impl.vending.download.DownloadActionHandler;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.impl.vending.download.VendingAppDownloadModel;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;

/**
 * The store app's window over the game, started with the impl when the config gives it an item
 * id (vending.app_download.window_id): the store app's logo and name with one button, which opens
 * the store app, or offers its download while it is missing; the close mark hides it. Exposure
 * and clicks are reported with the download and install state. The start also resolves the
 * download link's redirect.
 */
public class DownloadGameWindow {

    public static PopupWindow window;

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init() {
        VendingAppDownload download = new VendingAppDownload();
        download.resolveRedirect();
        final VendingAppDownloadModel model = download.getModel();
        final Activity activity = ImplOpeProvider.getInstance().getActivity();
        if (!TextUtils.isEmpty(model.windowId) && activity != null) {
            // Shown once the start is through, so that its reports find the tracker set up.
            handler.post(() -> show(activity, model));
        }
    }

    public static void show(final Activity activity, final VendingAppDownloadModel model) {
        final String page = DLLRes.getString(Res.string("thee_ope_impl_download_game_window_page"));
        View view = DLLRes.inflate(activity, Res.layout("thee_ope_impl_download_game_window"));
        NetworkImageLoader.newInstance(3)
                .url(model.logoUrl)
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .errorImageResId(Res.drawable("thee_ope_impl_net_ic_default"))
                .into(view.findViewById(Res.id("thee_ope_impl_download_game_window_logo")));
        ((TextView) view.findViewById(Res.id("thee_ope_impl_download_game_window_name"))).setText(model.appName);

        final TextView button = view.findViewById(Res.id("thee_ope_impl_download_game_window_btn"));
        button.setText(DownloadHandler.isInstalled() ? Res.string("thee_ope_impl_download_game_window_open")
                : Res.string("thee_ope_impl_download_game_window_download"));
        button.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                ImplEventReport.reportFloatingLayerClickStatus(page, button.getText().toString(),
                        DownloadHandler.isDownloaded(), model.windowId);
                ImplEventId.EventAttribute.downloadReferrer = page;
                dismiss();
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.actionType = OperateActionImpl.TYPE_BOX;
                OperateActionImpl.execute(activity, action);
            }
        });
        view.findViewById(Res.id("thee_ope_impl_download_game_window_close")).setOnClickListener(v -> {
            ImplEventReport.reportFloatingLayerClickStatus(page,
                    DLLRes.getString(Res.string("thee_ope_impl_download_game_window_close")),
                    DownloadHandler.isDownloaded(), model.windowId);
            dismiss();
        });

        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
        boolean downloaded = DownloadHandler.isDownloaded();
        ImplEventReport.reportFloatingLayerExposureStatus(page, downloaded, model.windowId);
        ImplEventReport.reportCardExposure(downloaded, model.windowId);
    }

    public static void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        window = null;
    }

    /**
     * Hides the window and stops a store-app download that is still running.
     */
    public static void destroy() {
        handler.removeCallbacksAndMessages(null);
        dismiss();
        DownloadActionHandler.cancelDownload();
    }
}
