/*
 * Shows the intercept dialog for type 1: the server's toast text, an action button, and a progress
 * bar that fills over ten seconds and then closes the dialog. The button reports a click and runs
 * the action described by the model's btn_enter object, while clicking the bar reports a close and
 * dismisses. Exposure is reported on each show. Once the window has lost focus, every regain of
 * focus asks the controller to fetch the intercept again with this dialog passed in.
 */
package com.mivaria.operate.impl.intercept;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

class BenefitsDialog extends AbsDialog{

    public final TrialPlayInterceptModel model;

    public BenefitsDialog(Activity activity, TrialPlayInterceptModel model) {
        super(activity, new Builder()
                .width(Res.dimen("thee_ope_impl_trial_play_dialog_width"))
                .layout(Res.layout("thee_ope_impl_trial_play_end_intercept_dialog"))
        );
        this.model = model;
        setOwnerActivity(activity);

    }

    @Override
    public void initData() {

    }

    /**
     * Set on the first focus loss and never cleared, so the focus gain when the dialog first opens
     * does not trigger a refetch.
     */
    public boolean windowUnfocused = false;

    @Override
    public void initView() {
        Window window= getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_tv_sub"))).setText(model.getToast());

        setOnClickListener(Res.id("thee_ope_impl_trial_play_edn_intercept_tv_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                InterceptReport.reportBenefitsClick(model.getNeedBuyAccountMoney(), model.getRechargedMoney(), DLLRes.getString(Res.string("thee_ope_impl_trial_play_end_intercept_btn")));
                OperateActionImpl.ProtocolSupportModel supportModel = new OperateActionImpl.ProtocolSupportModel();
                supportModel.parse(model.getBtnEnter());
                // The download referrer is set before execute, so an action that starts a download
                // carries this dialog's source string.
                ImplEventId.EventAttribute.downloadReferrer = DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_download_source"));
                OperateActionImpl.execute(getOwnerActivity(),supportModel);
            }
        });



        /*---------------------progress bar------------------------*/

        final ProgressBar progressBar = findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_pb"));

        // The progress bar doubles as the close control; OperateShadow is hidden before
        // dismissing, as on timeout.
        progressBar.setOnClickListener(v -> {
            InterceptReport.reportBenefitsClick(model.getNeedBuyAccountMoney(), model.getRechargedMoney(), DLLRes.getString(Res.string("thee_ope_impl_trial_play_close")));
            OperateShadow.hide();
            BenefitsDialog.this.dismiss();
        });

        final int TIME = 10;



        // On devices whose Build.MODEL matches this string a one-second CountDownTimer drives the
        // bar, elsewhere a ValueAnimator does; both close the dialog after TIME * 1000 = 10000 ms.
        if("HMA-AL00".equals(Build.MODEL)){
         new CountDownTimer(TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int second = (int) (millisUntilFinished / 1000);
                // Progress is the elapsed share in percent: with 7000 ms left, second is 7 and the
                // bar shows (10 - 7) / 10 * 100 = 30.
                progressBar.setProgress((int) ((1.0 * (TIME - second) / TIME) * 100));
            }

            @Override
            public void onFinish() {
                OperateShadow.hide();
                BenefitsDialog.this.dismiss();
            }

        }.start();
        }else{
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0,100).setDuration(TIME * 1000);
            valueAnimator.addUpdateListener(animation -> progressBar.setProgress((int)animation.getAnimatedValue()));
            valueAnimator.start();
            // Closing is posted on the bar's handler separately from the animator, at the same
            // 10000 ms mark.
            progressBar.postDelayed(() -> {
                OperateShadow.hide();
                BenefitsDialog.this.dismiss();
            },TIME * 1000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && windowUnfocused){
            TrialPlayInterceptController.fetchAndShowIntercept(BenefitsDialog.this);
        }
        if(!hasFocus) windowUnfocused = true;
    }

    @Override
    public void show() {
        super.show();
        InterceptReport.reportBenefitsExposure(model.getNeedBuyAccountMoney(),model.getRechargedMoney());
    }
}
