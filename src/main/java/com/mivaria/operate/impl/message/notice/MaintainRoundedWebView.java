/*
 * A web view whose drawing is clipped to a rounded rectangle the size of the view. Every
 * constructor installs an outline provider that reads cornerRadius on each outline query. Because
 * of that, setCornerRadius only needs to invalidate the outline for the new radius to show.
 */
package com.mivaria.operate.impl.message.notice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

public class MaintainRoundedWebView extends WebView {

    /**
     * Radius in pixels, 32 until setCornerRadius changes it; GuideHelper passes 12 dp converted to
     * pixels.
     */
    public float cornerRadius = 32f;

    public MaintainRoundedWebView(Context context) {
        super(context);
        setupOutline();
    }

    public MaintainRoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupOutline();
    }

    public MaintainRoundedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupOutline();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidateOutline();
    }

    public final void setupOutline() {
        setBackgroundColor(Color.TRANSPARENT);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads the view's current width and height each time the outline is rebuilt.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        // Clipping to the outline is what rounds the page content itself.
        setClipToOutline(true);
    }
}
