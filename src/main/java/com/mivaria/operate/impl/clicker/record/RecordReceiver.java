/*
 * Connects an Activity to the recording controls. attach shows a FloatingControlRecord and puts a
 * full-screen RecordReceiverLayout into the activity's content view, wrapping the window's
 * callback in a WindowCallbackProxy that holds the layout. The other methods forward to the
 * control, most of them skipping the call when no control exists. startRecord, startControl,
 * stopControl and finishControl do not check for a control, so attach must run first.
 * dismissControl undoes attach by dismissing the control and removing the layout.
 */
package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;

public class RecordReceiver{

    public FloatingControlRecord control = null;
    public RecordReceiverLayout layout;

    public Window.Callback callback;
    public Window window;
    public WindowCallbackProxy callbackProxy;

    public void startRecord(boolean needFit){
        control.startRecord(needFit);
    }

    public void attach(Activity activity,final boolean showControls){
        if (control == null){
            // The control is created once and reused by later attach calls.
            control = new FloatingControlRecord();
        }
        control.show(activity, showControls);

        this.window = activity.getWindow();
        // Read before addLayout installs the proxy, so the first proxy wraps the window's own
        // callback. Later calls only give the existing proxy the new layout and never pass it this
        // value.
        callback = window.getCallback();

        addLayout(activity);
    }

    /*
     * @return
     * 控制界面为空时返回false，否则按定时器状态判断
     * */
    public boolean isTimerStopped(){
        if (control == null){
            return false;
        }
        // Reads static timer state shared by every receiver; without a control, this reports
        // false.
        return FloatingControlRecord.isTimerStopped();
    }

    public void reportExecution(){
        if (control!=null){
            control.reportExecution();
        }
    }

    public String getControlState(){
        if (control == null){
            return "";
        }
        return control.getRecordStatus();
    }

    public void resetLayout(){
        if (layout != null){
            layout.clearRecording();
        }
    }

    public void pauseControl(){
        if (control != null){
            control.stopExecuting();
        }
    }

    public void startControl(){
        control.startExecuting();
    }

    public void stopControl(){
        control.forceFinishRecord();
    }

    /*
     * @return
     * 控制为空时返回false
     * */
    public boolean isRecordInProgress(){
        if (control == null){
            return false;
        }
        return control.isRecordInProgress();
    }

    public void updateControl(boolean countdown, String text, boolean showTimes, int total,
            int remaining){
        if (control!=null){
            control.updateExecuteInfo(countdown, text, showTimes, total, remaining);
        }
    }

    /*
     * @operation
     * 1, 通知控制界面
     * 2, 移除录制图层
     * */
    public void dismissControl(Activity activity,final boolean remove){
        if (control != null) {
            control.dismiss(remove);
        }
        removeLayout(activity);
    }

    public void finishControl(){
        control.stopOnTimeLimit();
    }

    public final void removeLayout(Activity activity){
        ViewGroup content = activity.findViewById(android.R.id.content);
        try {
            // layout is cleared and the callback restored only if removeView succeeds. A failure
            // is logged and leaves both as they were.
            content.removeView(layout);
            layout = null;
            if (callbackProxy != null) {
                callbackProxy.restore();
            }
        } catch (Throwable e){
            AlLog.e(e, "this is a clicker removeView exception: %s",
                    e.getMessage());
        }
    }

    /*
     * @operation
     * 1, 创建RecordReceiverLayout
     * 2，设置宽高
     * 3，首次创建Callback代理并设置到窗口，之后只更新代理的layout
     * 4, 将layout添加到content下
     * */
    public final void addLayout(Activity activity){
        // Does nothing while a layout exists, so repeated attach calls add at most one layer. An
        // addView failure is logged and still leaves layout set.
        if (layout == null){
            layout = new RecordReceiverLayout(activity, control);
            //设置布局，并将屏幕全部作为布局的显示位置
            WindowManager.LayoutParams wl =
                    DLLImplApk.singleton().getProvider().getLayoutParams();
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(wl);
            ViewGroup content = activity.findViewById(android.R.id.content);

            if (callbackProxy == null) {
                this.callbackProxy = new WindowCallbackProxy(callback, layout);

                window.setCallback(callbackProxy);
            } else {
                callbackProxy.setLayout(layout);
            }

            try {
                content.addView(layout);
            } catch (Throwable e){
                AlLog.e(e, "this is a clicker addView exception: "
                        + "%s", e.getMessage());
            }
        }
    }
}
