package com.mivaria.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivaria.operate.impl.vending.download.PromptAlignTextHelper;
import com.mivaria.operate.support.AlListener;

/**
 * A text view for the server's markup (colored and bold text, &lt;a&gt; labels, line breaks),
 * rendered by the same helper as the impl's prompt dialog.
 */
public class AlignTextView extends TextView {

    private final PromptAlignTextHelper helper;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new PromptAlignTextHelper(this);
    }

    /**
     * Color is a color resource, line spacing in dp, size in sp; empty text hides the view.
     */
    public void setAlignText(String text, int color, float lineSpacing, int size) {
        helper.update(text, color, lineSpacing, size);
    }

    /**
     * The listener gets the href of a tapped &lt;a&gt; label.
     */
    public void setOnALabelClick(AlListener<String> listener) {
        helper.setListener(listener);
    }
}
