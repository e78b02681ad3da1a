/*
 * Full-screen overlay that takes each touch through handleTouch, records it into the recorder's
 * event list, and draws numbered points and finger trails for it. Each completed press adds an
 * animated numbered point at the press and another at the release, and the number advances per
 * press up to a cap of 500. The trail mode comes from the scheme's drawMode and the static timer
 * state. With drawMode 1 and the timer stopped, each press keeps its own path and paint in
 * strokes; otherwise one currentPath is replaced on each press. Real touches and replayed ones,
 * told apart by the simulated meta state, follow different clearing and limit rules.
 */
package com.mivaria.operate.impl.clicker.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SimulateEvent;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;

/*
 * @description 录制图层，记录触摸事件并绘制演示点与轨迹
 * */
public class RecordReceiverLayout extends FrameLayout implements EventHandler {

    public final FloatingControlRecord control;
    public final Paint strokePaint;
    public final ArrayList<Pair<Path, Paint>> strokes = new ArrayList<>();
    public Path currentPath;


    public final int gradientStartColor;
    public final int gradientEndColor;
    public int circleIndex = 1;
    public RecordCircleView circleView;

    public RecordReceiverLayout(Context context, FloatingControlRecord control) {
        super(context);
        // A FrameLayout, being a ViewGroup, skips onDraw by default; without this call the trails
        // would never be drawn.
        setWillNotDraw(false);

        strokePaint = new Paint();
        currentPath = new Path();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DLLRes.dip2px(14.0F));
        strokePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        gradientStartColor = DLLRes.getColor(Res.color("thee_ope_clicker_gradient_start_ffffff"));
        gradientEndColor = DLLRes.getColor(Res.color("thee_ope_clicker_gradient_end_ffffff"));

        this.control = control;
    }

    public void clearRecording(){
        this.removeAllViews();

        // 清空录制轨迹
        if (getDrawMode() == 1 && FloatingControlRecord.isTimerStopped()) {
            for (Pair<Path, Paint> pair : strokes) {
                Path path = pair.first;
                path.reset();
            }

            strokes.clear();
        } else {
            currentPath = new Path();
        }

        invalidate();
        circleIndex = 1;
    }

    public final boolean isFreeDrawMode() {

        Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        if (scheme == null) {
            return false;
        } else {
            return GameTool.getInstance().getClicker().getRecorder().getScheme().drawMode == 1;
        }
    }

    public final int getDrawMode() {
        if (GameTool.getInstance().getClicker().getRecorder().getScheme() == null) {
            return 0;
        } else {
            return GameTool.getInstance().getClicker().getRecorder().getScheme().drawMode;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Uses the same condition as handleTouch, so the trails drawn come from the list they were
        // built in.
        if (getDrawMode() == 1 && FloatingControlRecord.isTimerStopped()) {
            for (Pair<Path, Paint> pair : strokes) {
                canvas.drawPath(pair.first, pair.second);
            }
        } else {
            if (currentPath != null) {
                canvas.drawPath(currentPath, strokePaint);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The control expands when the window gains focus and collapses when it loses it.
        if (control != null) {
            control.setExpanded(hasWindowFocus);
        }
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // While the controls are hidden, touches are neither recorded nor drawn.
        if (!FloatingControlRecord.showControls) {
            return;
        }
        if (event.getMetaState() != SimulateEvent.simulatedMetaState) {
            // Only real touches are blocked while a run is pending or executing, so replayed
            // events still draw their points.
            if (FloatingControlRecord.isExecuteReady() || FloatingControlRecord.isExecuting()) {
                return;
            }
            // circleIndex rises once per completed press, so after 500 presses it is 501 and
            // further real touches are refused. The toast shows once per gesture, on the press.
            if (circleIndex > 500) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    DLLToast.show(Res.string("thee_ope_clicker_record_num_upper_limit"));
                }
                return;
            }
        }

        float x = event.getX();
        float y = event.getY();

        // 非模拟事件时标记为真实触摸
        if (event.getMetaState() != SimulateEvent.simulatedMetaState) {
            GameTool.getInstance().getClicker().setTouchActive(true);
        }

        // 记录触摸事件
        if (!FloatingControlRecord.isTimerStopped()) {
            // Every action, moves included, is recorded whenever the timer is not stopped, before
            // any drawing decision below.
            GameTool.getInstance().getClicker().getRecorder().getEvents().add(new TouchEvent(event));
        }

        // 绘制录制演示点
        int drawMode = getDrawMode();
        // drawMode 2 with the timer stopped records the touch but draws nothing.
        if (drawMode == 2 && FloatingControlRecord.isTimerStopped()) {
            return;
        }
        boolean isFreeDraw = drawMode == 1 && FloatingControlRecord.isTimerStopped();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 回放模拟事件时需要重新从1编号
            boolean restartNumbering = circleIndex != 1 && FloatingControlRecord.isTimerStopped() && SimulateEvent.simulating;

            // Replayed presses in free-draw mode skip this clearing, so their points pile up
            // across presses. Real presses always start from a clean layer.
            if (event.getMetaState() != SimulateEvent.simulatedMetaState
                    || (drawMode != 1 && FloatingControlRecord.isTimerStopped()) || restartNumbering) {
                // 清理上次的演示点
                this.removeAllViews();
                invalidate();
            }

            if (restartNumbering) {
                circleIndex = 1;
            }

            // While executing with the timer running, old points are cleared, but no point is
            // added for this press.
            if (FloatingControlRecord.isExecuting() && !FloatingControlRecord.isTimerStopped()) {
                return;
            }
            circleView = new RecordCircleView(getContext());
            circleView.setIndex(circleIndex);
            // 设置演示点坐标
            circleView.setCenter(x, y);
            addView(circleView);

            // 自由绘制时每次按下新建一条轨迹
            if (isFreeDraw) {
                // Each stroke gets its own Paint, so setting the gradient on release changes only
                // that stroke.
                Path path = new Path();
                path.moveTo(x, y);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(DLLRes.dip2px(14.0F));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setShader(null);
                paint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                strokes.add(new Pair<>(path, paint));
            } else {
                currentPath = new Path();
                // The shared paint returns to a solid color while the finger is down, dropping the
                // gradient from the previous release.
                strokePaint.setShader(null);
                strokePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                currentPath.moveTo(x, y);
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A press begun before free draw (while timing) has no stroke and goes on on currentPath.
            if (isFreeDraw && !strokes.isEmpty()) {
                Path lastPath = strokes.get(strokes.size() - 1).first;
                lastPath.lineTo(x, y);
            } else if(currentPath != null){
                currentPath.lineTo(x, y);
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP && circleView != null) {
            // A second point marks the lift position with the same number as the press point, and
            // both animate. A release whose press added no point adds none either.
            RecordCircleView upCircleView = new RecordCircleView(getContext());
            upCircleView.setIndex(circleIndex);
            upCircleView.setCenter(x, y);
            addView(upCircleView);

            circleView.playAnimation();
            upCircleView.playAnimation();
            circleView = null;

            // 使用从上到下的线性渐变
            LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(), gradientStartColor,
                    gradientEndColor, Shader.TileMode.CLAMP);
            if (isFreeDraw) {
                int lastIndex = strokes.size() - 1;
                if (lastIndex >= 0) {
                    Paint paint = strokes.get(lastIndex).second;
                    paint.setShader(gradient);
                }
            } else {
                strokePaint.setShader(gradient);
            }

            invalidate();

            // The number advances only here, so a press that added no point does not use one up.
            circleIndex++;
        }
        // Runs after every handled event, so move updates redraw the trail as it grows.
        invalidate();
    }
}
