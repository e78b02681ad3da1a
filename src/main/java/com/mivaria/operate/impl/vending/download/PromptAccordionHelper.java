package com.mivaria.operate.impl.vending.download;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The fold switch under the prompt's card: a tap on the layout checks or unchecks it, its first
 * child shows the text of the state, and the listener hears each state set.
 */
class PromptAccordionHelper {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean checked);
    }

    public final LinearLayout layout;
    public OnCheckedChangeListener listener;
    public CharSequence checkedText;
    public CharSequence uncheckedText;
    public boolean checked;

    public PromptAccordionHelper(LinearLayout layout) {
        this.layout = layout;
        layout.setOnClickListener(v -> setChecked(!checked));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setCheckedText(CharSequence text) {
        checkedText = text;
    }

    public void setUncheckedText(CharSequence text) {
        uncheckedText = text;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        ((TextView) layout.getChildAt(0)).setText(checked ? checkedText : uncheckedText);
        if (listener != null) {
            listener.onCheckedChanged(layout, checked);
        }
    }
}
