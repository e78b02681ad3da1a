package com.mivaria.operate.support.component;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

/**
 * A rounded WebView: clipped to a rounded rectangle of its current size, used in layouts
 */
public class RoundedWebView extends WebView {

    public float cornerRadius;

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The provider reads cornerRadius on every call, so setCornerRadius takes effect later.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidateOutline();
    }
}
