/*
 * Dialog asking the user to download or upgrade an app, with texts from the vending download
 * config chosen by isUpdate. The first constructor builds the buttons: cancel dismisses and
 * reports the click, while confirm, labelled continue for a paused download, reports and then
 * opens the download through VendingAppDownload.openProjection when a network is available.
 * initView renders the prompt and an optional foldable card through PromptAlignTextHelper. show
 * registers a listener with OperateShadow that dismisses the dialog, and dismiss unregisters it.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ActionDialog;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

public class PromptDialog extends ActionDialog {

    /**
     * Registered with OperateShadow in show and removed in dismiss; null while the dialog is not
     * shown.
     */
    public OperateShadow.UserListener dismissListener;
    /**
     * Markup for the content view; when empty, initView falls back to the download prompt content.
     */
    public final String content;

    public PromptDialog(Activity activity, final UrlProjection projection, final boolean isUpdate) {
        // The static getDefaultModel is used in these arguments because instance methods cannot be
        // called before super returns.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false)
                .title((isUpdate ? getDefaultModel().upgradePrompt : getDefaultModel().downloadPrompt).title)
                .negativeButton((isUpdate ? getDefaultModel().upgradePrompt : getDefaultModel().downloadPrompt).cancelText, (d, w) -> {
                    // The element name records whether a paused download was put off or a plain
                    // cancel was chosen, and it is set before the click is reported.
                    d.dismiss();
                    ImplEventId.EventAttribute.downloadElementName =
                            projection.status() == DownloadManager.STATUS_PAUSED
                                    ? DLLRes.getString(Res.string("thee_ope_impl_event_id_vending_app_download_pop_download_later"))
                                    : DLLRes.getString(Res.string("thee_ope_speed_exit_cancel"));
                    ImplEventReport.reportDownloadPopupClick();
                }).positiveButton(projection.status() == DownloadManager.STATUS_PAUSED ? DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_continue"))
                                : (isUpdate ? getDefaultModel().upgradePrompt : getDefaultModel().downloadPrompt).confirmText, (d, w) -> {
                        ImplEventId.EventAttribute.downloadElementName =
                                projection.status() == DownloadManager.STATUS_PAUSED
                                        ? DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_continue"))
                                        : DLLRes.getString(isUpdate ? Res.string("thee_ope_impl_event_id_vending_app_download_pop_click_upgrade") : Res.string("thee_ope_impl_event_id_vending_app_download_pop_click_download"));
                        ImplEventReport.reportDownloadPopupClick();
                        try {
                            // Without a network a toast is shown and the dialog stays open so the
                            // user can retry; it is dismissed only after openProjection returns.
                            if (!Device.noAvailableNetwork()) {
                                VendingAppDownload.openProjection(activity, projection);
                                d.dismiss();
                            } else {
                                DLLToast.show(Res.string("thee_ope_impl_vending_app_download_network_error_normal"));
                            }
                        } catch (Throwable throwable) {
                            // Any failure while opening is logged and shown as a parameter-error
                            // toast.
                            AlLog.e(throwable, " exception: %s", throwable.getMessage());
                            DLLToast.show(Res.string("thee_ope_impl_vending_app_download_download_error_parameter"));
                        }
                    }
                ));
        // Content is read after super because getModel needs the instance.
        content = (isUpdate ? getModel().upgradePrompt : getModel().downloadPrompt).content;
        setOwnerActivity(activity);
    }

    /**
     * Reads the same config entry as getModel, but is static so it can be used inside the
     * constructor's super call.
     */
    public static VendingAppDownloadModel getDefaultModel() {
        return ImplOpeProvider.getInstance().getConfig().vending.appDownload;
    }

    public final VendingAppDownloadModel getModel() {
        return ImplOpeProvider.getInstance().getConfig().vending.appDownload;
    }

    /**
     * The caller supplies title and buttons; layout, width and non-cancelable are set the same way
     * as in the other constructor.
     */
    public PromptDialog(Activity activity, AbsDialog.Builder builder, String content) {
        super(activity, builder
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false));
        this.content = content;
        setOwnerActivity(activity);
    }

    @Override
    public void initView() {
        TextView            textView = findViewById(Res.id("thee_ope_impl_box_download_dialog_content"));
        PromptAlignTextHelper helper   = new PromptAlignTextHelper(textView);
        // Content is shown at 14 sp with 2 dp extra line spacing. The helper ignores link touches
        // while its listener is null, so the no-op listener makes taps on links be consumed
        // without any action.
        helper.update(TextUtils.isEmpty(content) ? getModel().downloadPrompt.content : content,
                Res.color("thee_ope_impl_color_de000000"), 2f, 14);
        helper.setListener(result -> {});

        // The card is shown only when both the image URL and the card content are set.
        if (AlText.nonEmpty(getModel().cardImageUrl, getModel().cardContent)) {
            setVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);

            NetworkImageView netImageView = findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            // The same placeholder drawable is shown while loading and on error.
            NetworkImageLoader.newInstance(3)
                    .url(getModel().cardImageUrl)
                    .extraHeaders("referer", "https://sdk.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(netImageView);

            TextView cardTextView   = findViewById(Res.id("thee_ope_impl_box_download_dialog_card_content"));

            PromptAlignTextHelper cardHelper = new PromptAlignTextHelper(cardTextView);
            cardHelper.update(getModel().cardContent, Res.color("thee_ope_impl_color_bind_skip"), 2f, 11);
            // Tapping a card link opens that link as full-screen HTML from the owner activity.
            cardHelper.setListener(c -> OperateShadow.openFullScreenHtml(getOwnerActivity(), c.data()));


            // Foldable cards start collapsed at 34 dp; the accordion switches between that height
            // and WRAP_CONTENT, and the same params object is edited and set again so the view is
            // laid out anew.
            if (getModel().cardFoldable) {
                final LinearLayout      contentView        = findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                final LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) cardTextView.getLayoutParams();
                textParams.height = DLLRes.dip2px(34f);
                cardTextView.setLayoutParams(textParams);

                LinearLayout                  layout = findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                layout.setVisibility(View.VISIBLE);
                PromptAccordionHelper accordionHelper = new PromptAccordionHelper(layout);
                accordionHelper.setOnCheckedChangeListener((v, checked) -> {
                    if (!checked) {
                        textParams.height = DLLRes.dip2px(34f);
                    } else {
                        textParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    cardTextView.setLayoutParams(textParams);
                });
                accordionHelper.setCheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_checked")));
                accordionHelper.setUncheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_uncheck")));
                accordionHelper.setChecked(false);
            }
        }
    }

    @Override
    public void dismiss() {
        // Clearing the field means a second dismiss, such as the one after onBackPressed, skips
        // the removal.
        super.dismiss();
        if (dismissListener != null) {
            OperateShadow.removeListener(dismissListener);
            dismissListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The explicit dismiss makes sure the OperateShadow listener is removed after the back
        // press.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate so it is in place before the superclass
        // creates the dialog.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // Registration happens after super.show, and exposure is reported on every show.
        super.show();
        dismissListener = this::dismiss;
        OperateShadow.addListener(dismissListener);
        ImplEventReport.reportDownloadExposure();
    }
}
