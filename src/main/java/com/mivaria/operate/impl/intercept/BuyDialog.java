/*
 * Shows the intercept dialog for type 2, which offers to buy an account. It displays the user's
 * nick, server and balance, the recharged amount against the buy amount, and a buy button labelled
 * with the need-buy amount. initView wires the same ten-second self-closing progress bar used for
 * type 1 and then fills in the account data. Depending on config and the installed vending app
 * version, the buy button either launches the btn_enter action or starts a vending app download.
 * The window is made fullscreen in onCreate, and exposure is reported on each show.
 */
package com.mivaria.operate.impl.intercept;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import org.json.JSONObject;

class BuyDialog extends AbsDialog {

    public final TrialPlayInterceptModel model;

    public BuyDialog(Activity activity, TrialPlayInterceptModel model) {
        super(activity, new Builder()
                .width(Res.dimen("thee_ope_impl_trial_play_dialog_width"))
                .layout(Res.layout("thee_ope_impl_trial_play_intercept_dialog"))
        );
        this.model = model;
        setOwnerActivity(activity);

    }

    @Override
    public void initData() {

    }

    /**
     * Becomes true on the first focus loss and stays true, so only later focus gains trigger a
     * refetch.
     */
    public boolean windowUnfocused = false;

    @Override
    public void initView() {
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initProgressBar();
        initAccountInfo();
    }

    public final void initProgressBar() {
        final ProgressBar progressBar = findViewById(Res.id("thee_ope_impl_trial_play_intercept_pb"));

        // Clicking the bar reports a close, hides OperateShadow and dismisses, the same steps the
        // timeout runs.
        progressBar.setOnClickListener(v -> {
            InterceptReport.reportBuyClick(model.getNeedBuyAccountMoney(), model.getRechargedMoney(), DLLRes.getString(Res.string("thee_ope_impl_trial_play_close")));
            OperateShadow.hide();
            BuyDialog.this.dismiss();
        });

        final int TIME = 10;
        // A matching Build.MODEL uses a CountDownTimer ticking every 1000 ms; any other model uses
        // a 0-to-100 ValueAnimator plus a delayed dismiss, both ending at 10000 ms.
        if("HMA-AL00".equals(Build.MODEL)){
        new CountDownTimer(TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int second = (int) (millisUntilFinished / 1000);
                // With 4000 ms left, second is 4 and progress is (10 - 4) / 10 * 100 = 60.
                progressBar.setProgress((int) ((1.0 * (TIME - second) / TIME) * 100));
            }

            @Override
            public void onFinish() {
                OperateShadow.hide();
                BuyDialog.this.dismiss();
            }

        }.start();
        }else{
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0,100).setDuration(TIME * 1000);
            valueAnimator.addUpdateListener(animation -> progressBar.setProgress((int)animation.getAnimatedValue()));
            valueAnimator.start();
            progressBar.postDelayed(() -> {
                OperateShadow.hide();
                BuyDialog.this.dismiss();
            },TIME * 1000);
        }
    }

    public final void initAccountInfo() {
        TextView nick = findViewById(Res.id("thee_ope_impl_trial_play_tv_nick"));
        TextView serverName = findViewById(Res.id("thee_ope_impl_trial_play_tv_server"));
        TextView accountMoney = findViewById(Res.id("thee_ope_impl_trial_play_tv_money"));

        TextView tvBuy = findViewById(Res.id("thee_ope_impl_trial_play_tv_buy"));
        ProgressBar recharge = findViewById(Res.id("thee_ope_impl_trial_play_pb_recharge"));
        TextView tvRechargePrefix = findViewById(Res.id("thee_ope_impl_trial_play_tv_recharge_prefix"));
        TextView tvRecharge = findViewById(Res.id("thee_ope_impl_trial_play_tv_recharge"));

        TextView tvBtn = findViewById(Res.id("thee_ope_impl_trial_play_tv_btn"));
        TextView tvIcon = findViewById(Res.id("thee_ope_impl_trial_play_tv_icon"));

        nick.setText(model.getNick());
        serverName.setText(model.getServerName());
        accountMoney.setText(model.getAccountMoney());

        // The recharged string is parsed as a double; when it is zero the progress row is hidden
        // and the account block switches to the background meant for the layout without it.
        if (Double.parseDouble(model.getRechargedMoney()) == 0d) {
            findViewById(Res.id("thee_ope_impl_trial_play_ll_progress")).setVisibility(View.GONE);
            findViewById(Res.id("thee_ope_impl_trial_play_ll_account")).setBackgroundResource(Res.drawable("thee_ope_impl_trial_play_intercept_no_progress_white_bg"));
        } else {
            tvBuy.setText(String.format("￥%s", model.getBuyAccountMoney()));
            // 已充值金额占购买金额的百分比
            recharge.setProgress((int) (Double.parseDouble(model.getRechargedMoney()) / Double.parseDouble(model.getBuyAccountMoney()) * 100));
            tvRechargePrefix.setText(Res.string("thee_ope_impl_trial_play_intercept_recharge_prefix"));
            tvRecharge.setText(String.format("￥%s", model.getRechargedMoney()));
        }

        // The button label is a format string filled with the need-buy amount.
        tvBtn.setText(DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_btn"), model.getNeedBuyAccountMoney()));
        tvIcon.setText(model.getRecoveryText());

        tvBtn.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                //购买小号流失点
                InterceptReport.reportBuyClick(model.getNeedBuyAccountMoney(),model.getRechargedMoney(),DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_buy")));

                JSONObject jsonObject = model.getBtnEnter();
                JSONObject args = jsonObject.optJSONObject("action_args");
                // min_box_version is read from the action_args object of btn_enter; without
                // action_args it is 0, so any installed vending app version passes the check
                // below.
                int minBoxVersion = args != null ? args.optInt("min_box_version") : 0;
                ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_download_source"));;
                // The action launches directly when config skips the vending check or when the
                // vending app is absent; only an installed app older than min_box_version leads to
                // a download, started from the owner activity.
                if(ImplOpeProvider.getInstance().getConfig().skipVendingCheck()){
                    launchProtocol(jsonObject);
                } else if (AlChecker.isVendingAppInstalled()) {
                    if (App.vendingAppVersionCode() >= minBoxVersion) {
                        launchProtocol(jsonObject);
                    } else {
                        //下载vendingApp
                        new VendingAppDownload().downloadApp(getOwnerActivity(),true);
                    }
                } else {
                    launchProtocol(jsonObject);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fullscreen flag is set on the window before the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && windowUnfocused){
            // Passing this dialog lets the controller avoid opening a second intercept while it is
            // showing, and lets it dismiss this dialog when the response type is empty.
            TrialPlayInterceptController.fetchAndShowIntercept(BuyDialog.this);
        }
        if(!hasFocus) windowUnfocused = true;
    }

    @Override
    public void show() {
        super.show();
        //购买小号曝光上报
        InterceptReport.reportBuyExposure(model.getNeedBuyAccountMoney(),model.getRechargedMoney());
    }

    /**
     * Parses the given btn_enter JSON into a protocol model and executes it against the owner
     * activity; every launch path of the buy button goes through here.
     */
    public final void launchProtocol(JSONObject jsonObject) {
        OperateActionImpl.ProtocolSupportModel supportModel = new OperateActionImpl.ProtocolSupportModel();
        supportModel.parse(jsonObject);
        OperateActionImpl.execute(getOwnerActivity(),supportModel);
    }
}
