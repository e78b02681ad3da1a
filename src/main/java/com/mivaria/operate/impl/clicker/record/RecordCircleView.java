/*
 * Draws one recorded touch point as a filled circle of 14 dp radius with its index centred inside,
 * at the coordinates given by setCenter; each setter redraws at once, and playAnimation fades the
 * whole view.
 */
package com.mivaria.operate.impl.clicker.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

/**
 * A demo point: a numbered dot drawn on the layer around center
 */
public class RecordCircleView extends View {

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int index;
    public float centerX;
    public float centerY;

    public RecordCircleView(Context context) {
        super(context);
        // Colours and text size come from the impl's resources and are read once, when the view is
        // built.
        circlePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
        textPaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DLLRes.dip2px(12f));
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    public void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        invalidate();
    }

    /**
     * The point fades to half transparent after it appears
     */
    public void playAnimation() {
        // Alpha is reset first so a replay starts fully opaque, even if an earlier fade left the
        // view at 0.5.
        setAlpha(1f);
        animate().alpha(0.5f).setDuration(400L).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, DLLRes.dip2px(14f), circlePaint);
        // Subtracting half of ascent plus descent centres the glyphs vertically on centerY. Ascent
        // is negative, so ascent -11 and descent 3 put the baseline 4 px below centerY.
        canvas.drawText(String.valueOf(index), centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
