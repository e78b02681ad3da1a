/*
 * Shows a small floating panel near the top-left corner that counts down the remaining trial time
 * as hours, minutes and seconds. It also shows a styled description parsed from font tags and,
 * when the entity says so, a red theme. initView builds it in order: window setup, a time-machine
 * observer that redraws the clock on each tick, the theme, the first time display, the
 * description, the tap action and a five-second progress bar. The panel closes when the bar fills,
 * when the bar is tapped, or after the panel runs the entity's enter action. dismiss detaches the
 * observer.
 */
package com.mivaria.operate.impl.message.reminder;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class TrialPlayReminderDialog extends AbsDialog {

    public final TrialPlayReminderEntity entity;

    /**
     * Both are created in startTimer and cleared in dismiss; a non-null observer means the ticks
     * still update the views.
     */
    public ImplTimeMachine timeMachine;
    public ImplTimeMachine.TimeObserver timeObserver;

    public TrialPlayReminderDialog(Activity activity, TrialPlayReminderEntity entity) {
        super(activity, new Builder().layout(Res.layout("thee_ope_impl_trial_play_reminder_dialog")).width(0));
        this.entity = entity;
        setOwnerActivity(activity);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

        // The views are looked up first because each helper below takes them as arguments; the
        // first display shows the full remaining time, end minus time, before any tick arrives.
        View ll_container = findViewById(Res.id("thee_ope_impl_trial_play_reminder_ll_container"));
        ImageView iv_title = findViewById(Res.id("thee_ope_impl_trial_play_reminder_iv_title"));
        TextView tv_hour = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_hour"));
        TextView tv_minute = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_minute"));
        TextView tv_second = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_second"));
        TextView tv_first_division = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_first_division"));
        TextView tv_second_division = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_second_division"));
        TextView tv_desc = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_desc"));
        TextView tv_progress = findViewById(Res.id("thee_ope_impl_trial_play_reminder_tv_progress"));
        tv_progress.setText(entity.getSlogan());
        ProgressBar pb = findViewById(Res.id("thee_ope_impl_trial_play_reminder_pb"));

        // 设置自定义样式
        setupWindow();
        // 启动定时器
        startTimer(tv_hour, tv_minute, tv_second, entity);
        // 创建紧急状态的样式效果
        applyTheme(ll_container, iv_title, tv_hour, tv_minute, tv_second, tv_first_division, tv_second_division, pb, entity.isRed());
        // 显示时间
        showTime(tv_hour, tv_minute, tv_second, entity.getSdkPlayEndTime() - entity.getTime());
        // 设置描述
        tv_desc.setText(parseStyledText(entity.getBuyAccountText()));
        // 绑定跳转事件
        bindEnterClick(ll_container, entity);
        // 开启自动关闭倒计时
        startCountdown(pb);
    }

    /**
     * dismiss can be reached several ways: auto-close, a tap on the bar, the enter action, or the
     * owning message. Nulling both fields makes any call after the first skip the removal.
     */
    @Override
    public void dismiss() {
        if (timeObserver != null) {
            timeMachine.removeObserver(timeObserver);
            timeMachine = null;
            timeObserver = null;
        }
        super.dismiss();
    }

    // 自定义方法 ----------------------------------------------------------------------------------------------------

    public final void reportExposure() {
        // Exposure carries only the current page, with no element name.
        JSONObject ext = new JSONObject();
        try {
            ext.put("current_page",
                DLLRes.getString(Res.string("thee_ope_impl_trial_play_reminder_current_page")));
        } catch (Exception ignored) {}
        DLLImplApk.singleton()
            .getProvider()
            .reportEvent("floating_layer_exposure", ext.toString());
    }

    /**
     * Returns early when there is no window; otherwise it edits wlp and applies it once at the
     * end.
     */
    public final void setupWindow() {
        Window window = getWindow();
        if (window == null) return;

        WindowManager.LayoutParams wlp = window.getAttributes();

        // 不拦截焦点，点击悬浮窗外区域不会关闭悬浮窗
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // 清除不可触摸模式
        // 这个标志位会使弹窗不可交互，如果要弹窗可交互，那么在对于的地方把这个标志位去掉
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // 设置背景透明
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // 重置背景
        window.setBackgroundDrawable(new ColorDrawable());

        // 清除背景变暗标志位
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getAttributes().dimAmount = 0;

        // 设置弹窗大小
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Wrap-content size replaces the width given to the builder.
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置弹窗遵循坐标系布局
        wlp.gravity = Gravity.LEFT | Gravity.TOP;

        // 精准的设置弹窗的位置
        wlp.x = DLLRes.dip2px(16.0F);
        // The panel sits 16dp from the left edge, and 150dp from the top in portrait or 70dp
        // otherwise.
        wlp.y = DLLRes.dip2px(DLLImplApk.singleton().getProvider().isPortrait() ? 150.0F : 70.0F);

        // 应用窗口属性
        window.setAttributes(wlp);
    }

    @Override
    public void show() {
        // Exposure is reported on each show call, before the window appears.
        reportExposure();
        super.show();
    }

    /**
     * The progress bar doubles as the close button, and also drives the automatic close after five
     * seconds.
     */
    public final void startCountdown(ProgressBar pb) {
        pb.setOnClickListener(v -> {
            reportClick(DLLRes.getString(Res.string("thee_ope_impl_trial_play_close")));
            dismiss();
        });

        // 检查设备型号
        if ("HMA-AL00".equals(Build.MODEL)) {
            // HMA-AL00设备使用CountDownTimer
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining millis are cut to whole seconds first; 5000 gives 0, 3999 gives 3
                    // and so 100*(5-3)/5.0 = 40, so progress moves in steps of 20, and onFinish
                    // closes the panel.
                    int progress = (int) (100 * (5 - millisUntilFinished / 1000) / 5.0);
                    pb.setProgress(progress);
                }

                @Override
                public void onFinish() {
                    dismiss();
                }
            }.start();
        } else {
            // 其他设备使用ValueAnimator
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100).setDuration(5000);
            // Progress moves smoothly from 0 to 100 over 5000 ms; the dismissal is posted
            // separately on the bar and is not tied to the animator's end.
            valueAnimator.addUpdateListener(animation -> pb.setProgress((Integer)animation.getAnimatedValue()));
            valueAnimator.start();

            // 延迟dismiss
            pb.postDelayed(this::dismiss, 5000);
        }
    }

    /**
     * Unlike exposure, clicks also carry the element name.
     */
    public final void reportClick(String elementName) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("current_page",
                DLLRes.getString(Res.string("thee_ope_impl_trial_play_reminder_current_page")));
            ext.put("element_name", elementName);
        } catch (Exception ignored) {}
        DLLImplApk.singleton()
            .getProvider()
            .reportEvent("floating_layer_click", ext.toString());
    }

    /**
     * 格式化为00形式
     */
    public final String formatHours(long seconds) {
        // Zero or negative gives "00"; 3725 gives "01", and 360000 gives "100" because %02d only
        // pads. A quotient beyond int range makes toIntExact throw.
        if (seconds <= 0L) {
            return "00";
        }
        return String.format("%02d", Math.toIntExact(seconds / 3600));
    }

    /**
     * 格式化为00形式
     */
    public final String formatMinutes(long seconds) {
        if (seconds <= 0L) {
            return "00";
        }
        // Leftover minutes within the hour: 3725 gives 125 s, so 2 minutes and "02".
        return String.format("%02d", Math.toIntExact((seconds % 3600) / 60));
    }

    /**
     * 格式化为00形式
     */
    public final String formatSeconds(long seconds) {
        if (seconds <= 0L) {
            return "00";
        }
        // 3725 % 60 = 5 gives "05".
        return String.format("%02d", Math.toIntExact(seconds % 60));
    }

    /**
     * 显示格式化时间
     *
     * @param tv_hour 显示小时的控件
     * @param tv_minute 显示分钟的控件
     * @param tv_second 显示秒钟的控件
     * @param remainingSeconds 剩余的时间(秒)
     */
    public final void showTime(TextView tv_hour, TextView tv_minute, TextView tv_second, long remainingSeconds) {
        // Each field is formatted on its own, so once the time runs out the display stays at
        // 00:00:00 instead of going negative.
        tv_hour.setText(formatHours(remainingSeconds));

        tv_minute.setText(formatMinutes(remainingSeconds));

        tv_second.setText(formatSeconds(remainingSeconds));
    }

    /**
     * Only red changes anything; when it is false the layout's default background, title image and
     * colors remain.
     */
    public final void applyTheme(View container, ImageView title, TextView tv_hour, TextView tv_minute, TextView tv_second,
        TextView tv_first_division, TextView tv_second_division, ProgressBar pb, boolean red) {
        // 设置消息的显示效果
        if (red) {
            container.setBackgroundResource(Res.drawable("thee_ope_impl_trial_play_reminder_red_bg"));
            title.setImageResource(Res.drawable("thee_ope_impl_trial_play_reminder_red_title"));
            tv_hour.setTextColor(Color.parseColor("#FF5664"));
            tv_minute.setTextColor(Color.parseColor("#FF5664"));
            tv_second.setTextColor(Color.parseColor("#FF5664"));
            tv_first_division.setTextColor(Color.parseColor("#FFBEBC"));
            tv_second_division.setTextColor(Color.parseColor("#FFBEBC"));
            pb.setProgressDrawable(DLLRes.getDrawable(Res.drawable("thee_ope_impl_trial_play_reminder_pb_red_bg")));
        }
    }

    /**
     * On tap the panel parses the entity's enter object into an action, performs it on the owner
     * activity, reports the click and then closes itself.
     */
    public final void bindEnterClick(View container, TrialPlayReminderEntity entity) {

        container.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
                action.parse(entity.getEnter());
                OperateActionImpl.perform(getOwnerActivity(), action);
                reportClick(DLLRes.getString(Res.string("thee_ope_impl_trial_play_reminder_process")));
                TrialPlayReminderDialog.this.dismiss();
            }
        });
    }

    /**
     * The pattern matches only tags whose attributes appear in the order color, size, weight, with
     * single quotes; ".*?" stops at the first closing tag and does not cross line breaks. For
     * example, "Buy <font color='#FF0000' size='12' weight='bold'>now</font>" gives "now" in that
     * color at 1.2x size and in bold within "Buy now". A color string Color.parseColor cannot read
     * makes it throw.
     */
    public final SpannableString parseStyledText(String text) {
        // 正则表达式，匹配<font>标签内容
        Pattern pattern = Pattern.compile(
            "<font\\s+color='([^']+)'\\s+size='(\\d+)'\\s+weight='([^']+)'>(.*?)</font>");
        Matcher matcher = pattern.matcher(text);

        // Spans are first placed at their positions in the raw text, tags included, and copySpans
        // moves them to the stripped text.
        SpannableString spannableString = new SpannableString(text);

        while (matcher.find()) {
            String color = matcher.group(1);
            String size = matcher.group(2);
            String weight = matcher.group(3);
            int start = matcher.start(4);
            int end = matcher.end(4);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor(color));
            spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (size != null) {
                // The size is divided by ten, so "12" becomes a 1.2x scale.
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(Float.parseFloat(size) / 10);
                spannableString.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if ("bold".equals(weight)) {
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // 创建一个新的SpannableString，包含去除标签后的纯文本
        return copySpans(spannableString, text);
    }

    /**
     * Each span is moved by counting the non-tag characters before its raw start and end. In "Buy
     * <font ...>now</font>" the inner text starts after the opening tag; stripping everything up
     * to there leaves "Buy ", giving 4, and the end maps to 7, so the span covers "now" in "Buy
     * now".
     */
    public final SpannableString copySpans(SpannableString original, String rawText) {
        // 去除所有HTML标签后的纯文本
        String plainText = rawText.replaceAll("<[^>]*>", "");
        SpannableString plainSpannableString = new SpannableString(plainText);

        // The same span objects are attached to the new string with their original flags.
        for (Object span : original.getSpans(0, original.length(), Object.class)) {
            int spanStart = original.getSpanStart(span);
            int spanEnd = original.getSpanEnd(span);
            int spanFlags = original.getSpanFlags(span);

            // 计算去掉HTML标签后的位置
            int newStart = getPlainTextLength(rawText, spanStart);
            int newEnd = getPlainTextLength(rawText, spanEnd);

            // 确保newStart和newEnd在纯文本范围内
            if (newStart >= 0 && newEnd <= plainText.length()) {
                plainSpannableString.setSpan(span, newStart, newEnd, spanFlags);
            }
        }

        return plainSpannableString;
    }

    public final int getPlainTextLength(String text, int index) {
        // 获取原始文本直到索引位置的纯文本长度
        return text.substring(0, index).replaceAll("<[^>]*>", "").length();
    }

    /**
     * A new machine is built on every call, and the observer is attached to it and started.
     */
    public final void startTimer(TextView tv_hour, TextView tv_minute, TextView tv_second, TrialPlayReminderEntity entity) {
        timeMachine = new ImplTimeMachine(1L);
        // 停止之前的时间观察
        if (timeObserver != null) {
            timeMachine.removeObserver(timeObserver);
        }
        // 重新开始监听时间变化
        timeObserver = (positive, current, total, increase) -> {
            // The observer's total argument is taken from the starting remaining time; with end
            // 7200 and time 3600, a total of 5 leaves 3595, shown as 00:59:55.
            long seconds = entity.getSdkPlayEndTime() - entity.getTime() - total;
            showTime(tv_hour, tv_minute, tv_second, seconds);
        };
        timeMachine.addObserver(timeObserver);
        timeMachine.start();
    }

}
