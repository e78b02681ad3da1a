package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * The dialog base: creates the window from the Builder's layout, width, animation and cancelable
 * settings, then calls initData and initView in turn
 */
public abstract class AbsDialog extends Dialog {

    public final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        super(activity, Res.style("thee.Operate.Support.Dialog"));
        this.builder = builder;
        setOwnerActivity(activity);
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(builder.layout);
        Window window = getWindow();
        // A dimen resource gives the width in pixels; a LayoutParams constant (below 0) is kept.
        if (builder.width != 0) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = builder.width > 0 ? getContext().getResources().getDimensionPixelSize(builder.width) : builder.width;
            window.setAttributes(lp);
        }
        // A style holds the window's enter and exit animations; a single anim plays in onStart.
        if (builder.transition > 0 && !isAnim(builder.transition)) {
            window.setWindowAnimations(builder.transition);
        }
        // Hooks run after the builder's settings, so a subclass's own window changes win.
        configureWindow();
        initData();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (builder.transition > 0 && isAnim(builder.transition)) {
            findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(getContext(), builder.transition));
        }
    }

    public final boolean isAnim(int resId) {
        return "anim".equals(getContext().getResources().getResourceTypeName(resId));
    }

    public void configureWindow() {
    }

    public void initData() {
    }

    public abstract void initView();

    public final void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public final void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setOnClickListener(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    public static class Builder {
        public int layout;
        public int width;
        public int transition;
        public boolean cancelable = true;
        public CharSequence title;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        /**
         * A dimen resource, or a WindowManager.LayoutParams constant; 0 leaves the width to the theme.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * A window animation style or an anim resource; -1 or 0 for none.
         */
        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
