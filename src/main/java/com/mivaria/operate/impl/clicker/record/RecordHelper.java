/*
 * Static helpers for the touch-recording tool: screen-space geometry tests on views, building and
 * opening the recording settings page URL, timing and duration summaries, execution reporting, and
 * a two-step on-screen guide. Most helpers read the recorder's scheme and event list through
 * GameTool's clicker rather than taking them as arguments, so each call sees whatever the recorder
 * holds at that moment. showGuide opens the guide, and its first tap hands over to showTipNext.
 * The second tap saves the guide flag, removes the overlay and notifies the listener.
 */
package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

public class RecordHelper {
    
    // 检查坐标是否在视图内
    public static boolean isTouchInside(float x, float y, View view) {
        // x and y must be screen coordinates, since the bounds come from getLocationOnScreen. The
        // test is strict, so a point on an edge counts as outside: a 100-wide view at left 0
        // accepts x=50 but not x=0 or x=100. Only GONE short-circuits, so an INVISIBLE view is
        // still tested by its bounds.
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        return x > left && x < right && y > top && y < bottom;
    }

    public static String buildRecordUrl(boolean allowPause) {
        String baseUrl = GameTool.getInstance().getProvider().getConf().settings.recordUrl;
        Scheme recorderScheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        // With no scheme, the bare base URL is returned, without id or allowPause.
        if (recorderScheme == null){
            return baseUrl;
        }
        // 追加方案id参数
        if (recorderScheme.id > 0) {
            baseUrl = baseUrl + "?id=" + recorderScheme.id;
        }
        // 控制是否可以暂停
        if (allowPause) {
            // The separator depends on whether the id was appended: base u with id 5 gives
            // u?id=5&allowPause=1, and with id 0 it gives u?allowPause=1.
            baseUrl = baseUrl + (recorderScheme.id > 0 ? "&" : "?") + "allowPause=1";
        }
        return baseUrl;
    }

    public static boolean isTimingExecute() {
        Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        // Expects a non-null recorder scheme. Strategy 2 always counts as timed. Strategy 3 counts
        // only with a nonzero delay in some unit, so 0h 0m 30s is timed and 0h 0m 0s is not.
        return scheme.timeStrategy == 2 ||
                (scheme.timeStrategy == 3 &&
                        (scheme.delayHours > 0 || scheme.delayMinutes > 0 || scheme.delaySeconds > 0));
    }
    
    // 判断两个View的矩形是否重叠
    public static boolean isOverlapping(View view1, View view2) {
        int[] location1 = new int[2];
        view1.getLocationOnScreen(location1);
        int left1 = location1[0];
        int top1 = location1[1];
        int right1 = left1 + view1.getWidth();
        int bottom1 = top1 + view1.getHeight();

        int[] location2 = new int[2];
        view2.getLocationOnScreen(location2);
        int left2 = location2[0];
        int top2 = location2[1];
        int right2 = left2 + view2.getWidth();
        int bottom2 = top2 + view2.getHeight();

        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }
    
    public static String formatDuration(){
        // Needs at least one recorded event, since get(0) is read. The span is last minus first
        // timestamp, truncated to whole seconds: 3725500 ms becomes 3725 s and 01:02:05. Hours
        // past 99 just widen the first field.
        long startTime = GameTool.getInstance().getClicker().getRecorder().getEvents().get(0).timestamp;
        long recordingDuration = (GameTool.getInstance().getClicker().getRecorder().getEvents().get(GameTool.getInstance().getClicker().getRecorder().getEvents().size() - 1).timestamp - startTime);
        recordingDuration = recordingDuration / 1000;
        long hours = recordingDuration / 3600;
        long minutes = (recordingDuration % 3600) / 60;
        long seconds = recordingDuration % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * The floating button's mode for fabReset: 0 shows it, 1 hides it while a scheme runs with the
     * full controls.
     */
    public static int fabMode(boolean running) {
        return running ? 1 : 0;
    }

    public static void openSettings(boolean allowPause) {
        String url = buildRecordUrl(allowPause);

        // 已带查询参数时用&拼接
        if (url.contains("?")) {
            url = url + "&isTool=1";
        } else {
            url = url + "?isTool=1";
        }
        // 打开录制页面
        DLLImplApk.singleton().getProvider().showUrl(url);
    }

    // 追加一个特殊事件帧（类型10，索引-1）
    public static void addSpecialFrame() {
        // As the newest event, this frame's wall-clock time becomes the end point that
        // formatDuration measures to, until more events follow.
        GameTool.getInstance().getClicker().getRecorder().getEvents().add(new TouchEvent.Builder()
                .setTime(System.currentTimeMillis())
                .setType(10)
                .setIndex(-1)
                .build());
    }

    public static void reportExecution(long startRunTime){

        Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        // startRunTime is compared with SystemClock.elapsedRealtime, so it must come from that
        // clock. A negative value means there is no run to report.
        if (startRunTime < 0 || scheme == null){
            return;
        }
        if (scheme.type != EventClickerProvider.TYPE_RECORD) {
            return;
        }

        int schemeId = scheme.id;
        // Duration is in whole seconds, truncated: 2999 ms elapsed reports 2.
        long duration = ((SystemClock.elapsedRealtime() - startRunTime) / 1000);
        // 上报自定义方案执行完成数据
        if (schemeId > 0) {
            // Only schemes with a positive id get the per-scheme report; the float-window report
            // below is sent either way.
            SchemeManage.reportExecution(schemeId, duration);
        }
        // 上报录制执行完成数据
        ImplEventReport.reportFloatWindowClick(Res.string("thee_ope_event_clicker_str_finish"), duration);
    }

    public static void showGuide(Activity activity, final RelativeLayout tipGuideView, final WindowManager manager, final AlListener<Void> listener){

        //设置布局，并将屏幕全部作为布局的显示位置
        WindowManager.LayoutParams wml = DLLImplApk.singleton().getProvider().getLayoutParams();
        // Sets both dimensions on the params object the provider returns, so the overlay covers
        // the whole screen and catches a tap anywhere.
        wml.width = WindowManager.LayoutParams.MATCH_PARENT;
        wml.height = WindowManager.LayoutParams.MATCH_PARENT;
        //将布局添加到窗口中
        manager.addView(tipGuideView, wml);

        LinearLayout contentView = tipGuideView.findViewById(Res.id("thee_ope_record_guide_ll"));
        contentView.setVisibility(View.VISIBLE);
        
        // The first tap hides the guide text and mask, then showTipNext swaps in a new click
        // listener, so the guide takes two taps to finish.
        tipGuideView.setOnClickListener( v-> {
            contentView.setVisibility(View.GONE);

            //遮罩层
            tipGuideView.findViewById(Res.id("thee_ope_record_out_guide_bg")).setVisibility(View.GONE);

            //显示下一步引导
            showTipNext(tipGuideView, manager, listener);
        });
    }

    public static void setVisibility(View startView, View playView, View switchView, View pauseView, int visibility){
        // Null views are skipped, so callers can pass only the controls they have.
        if (startView != null) {
            startView.setVisibility(visibility);
        }
        if (playView != null) {
            playView.setVisibility(visibility);
        }
        if (switchView != null) {
            switchView.setVisibility(visibility);
        }
        if (pauseView != null) {
            pauseView.setVisibility(visibility);
        }
    }

    public static void showTipNext(final RelativeLayout tipGuideView,
                                   final WindowManager manager,
                                   final AlListener<Void> listener){
        // 关闭按钮
        final View closeLl = tipGuideView.findViewById(Res.id("thee_ope_clicker_record_close_ll"));
        closeLl.setVisibility(View.VISIBLE);

        // '知道了'提示
        tipGuideView.findViewById(Res.id("thee_ope_record_tip_known_contary")).setVisibility(View.GONE);

        final View tipKnownView = tipGuideView.findViewById(Res.id("thee_ope_record_tip_known"));
        tipKnownView.setVisibility(View.VISIBLE);

        // 引导线
        final View guideDotView = tipGuideView.findViewById(Res.id("thee_ope_record_guide_line_next"));
        guideDotView.setVisibility(View.VISIBLE);

        // 三角箭头
        View triangleIv = tipGuideView.findViewById(Res.id("thee_ope_click_guide_iv_triangle"));
        triangleIv.setVisibility(View.VISIBLE);

        View dotIv = tipGuideView.findViewById(Res.id("thee_ope_click_guide_iv_dot"));
        dotIv.setVisibility(View.VISIBLE);

        // Replaces the listener set by showGuide. The preference is cleared before removal, and a
        // failed removeView is only logged, so the listener is still told the guide finished.
        tipGuideView.setOnClickListener(v->{
            SdkPreference.set(FloatingControlRecord.KEY_RECORD_GUIDE_VIEW, false);
            try {
                manager.removeView(tipGuideView);
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker tipNextView exception: %s", e.getMessage());
            }
            listener.onFinished(AlResult.OK);
        });
    }

}
