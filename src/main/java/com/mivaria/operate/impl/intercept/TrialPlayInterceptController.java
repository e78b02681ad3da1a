/*
 * Decides whether to show a trial-play intercept and when. fetchAndShowIntercept posts the token
 * and the cached adult flag. By the response type it opens BenefitsDialog for "1" or BuyDialog for
 * "2", or dismisses the passed dialog when the type is empty. When more than thresholdSeconds
 * remain before the play end time, it instead registers a time observer that fetches again once
 * that point is near. The static timeObserver is shared, so only the latest schedule stays
 * registered.
 */
package com.mivaria.operate.impl.intercept;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

public class TrialPlayInterceptController {

    public static ImplTimeMachine.TimeObserver timeObserver;
    public static final int thresholdSeconds = 10;

    public static void refreshAdultStatus() {
        AdultStatusProvider.queryAdultStatus(new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> result) {
                // The fetch runs after the adult query whatever its outcome, since the listener
                // always receives OK.
                fetchAndShowIntercept(null);
            }
        });
    }




    /**
     * Removes the current observer from the time machine but leaves the field set.
     */
    public static void stopTimeObserver(){
        ImplTimeMachine timeMachine = ImplOpeProvider.getInstance().getTimeMachine();
        if(timeMachine != null){
            timeMachine.removeObserver(timeObserver);
        }
    }

    public static synchronized void fetchAndShowIntercept(final Dialog dialog) {
        Map<String,String> params = ImplOpeProvider.getInstance().getCommonParams().toMap();
        params.put("token",ImplOpeProvider.getInstance().getUserModel().token);
        params.put("isAdult",AdultStatusProvider.isAdult()? "1" : "0");
        Request.post().api(ImplApiProvider.getApi("probationAccount-playEndPopup")).body(params).execute(TrialPlayInterceptModel.class, result -> {
            if(result.success()){
                Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
                TrialPlayInterceptModel model = result.data();
                // For type 1 a showing dialog stops everything, including rescheduling; for type 2
                // the showing check sits only in showBuyDialog, so rescheduling still happens.
                if(model.getType() != null && model.getType().equals("1")){
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }

                    //延迟弹窗，启动倒计时
                    if(model.getSdkPlayEndTime() - model.getTime() > thresholdSeconds){
                        scheduleIntercept(dialog,model.getSdkPlayEndTime()-model.getTime());
                        return;
                    }
                    BenefitsDialog benefitsDialog = new BenefitsDialog(activity, model);
                    benefitsDialog.show();
                }else if(model.getType() != null && model.getType().equals("2")){
                    if (model.getSdkPlayEndTime() - model.getTime() <= thresholdSeconds) {
                        showBuyDialog(activity, dialog,model);
                    }else if(model.getSdkPlayEndTime() - model.getTime() > thresholdSeconds) {
                        scheduleIntercept(dialog,model.getSdkPlayEndTime()-model.getTime());
                    }
                }else if(TextUtils.isEmpty(model.getType()) && dialog != null){
                    dialog.dismiss();
                }
            }
        });
    }

    public static void showBuyDialog(Activity activity,Dialog dialog,TrialPlayInterceptModel model){
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        new BuyDialog(activity, model).show();

    }


    public static synchronized void scheduleIntercept(Dialog dialog, long remaining) {
        ImplTimeMachine timeMachine = ImplOpeProvider.getInstance().getTimeMachine();
        if (timeObserver != null) {
            timeMachine.removeObserver(timeObserver);
        }
        // A one-element array lets the lambda add up offsetTime across callbacks.
        final long[] accumulatedTime = {0};
        timeObserver = (rounded, observeTotal, lastObserveTotal, offsetTime) -> {
            accumulatedTime[0] += offsetTime;
            // With remaining 40 the refetch fires once the accumulated offsets reach 30, leaving
            // the threshold of 10 before the end; the observer then removes itself.
            if (accumulatedTime[0] + thresholdSeconds >= remaining) {
                fetchAndShowIntercept(dialog);
                timeMachine.removeObserver(timeObserver);
            }
        };
        timeMachine.addObserver(timeObserver);
        timeMachine.start();
    }
}
