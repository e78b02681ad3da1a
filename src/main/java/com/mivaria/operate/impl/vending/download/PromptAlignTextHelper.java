/*
 * Renders a small HTML-like markup into a styled TextView and sends taps on link spans to a
 * listener. The constructor works out pixel factors for sp and dp, applies defaults and installs a
 * touch listener. The setters convert sp or dp to pixels, store the result in fields and reapply
 * them to the view. renderMarkup walks the regex matches of markupPattern and appends both the
 * plain text between tags and each tag's text, using spans sized and colored from the current
 * fields, so size and color must be set before rendering. The touch listener maps a tap to a
 * ClickableSpan and acts only after a listener has been set.
 */
package com.mivaria.operate.impl.vending.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromptAlignTextHelper {

    public final TextView textView;
    public final Context context;
    /**
     * Pixels per 1 sp and per 1 dp on this display; setters multiply their arguments by these,
     * e.g. setTextSize(14) with spUnit 2.0 stores 28 px.
     */
    public final float spUnit;
    public final float dpUnit;

    /**
     * Current style in pixels and ARGB; renderMarkup copies textSize and textColor into every span
     * it creates, so changing them later does not restyle text already rendered.
     */
    public float textSize;
    public float horizontalPadding;
    public float verticalPadding;
    public float lineSpacing;
    public int textColor;

    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a long press.
     */
    public long lastTouchDownTime;
    /**
     * Receives the link of a tapped span; while it is null the touch listener neither consumes
     * touches nor dispatches clicks.
     */
    public AlListener<String> listener;

    /**
     * Alternatives in order, with their capture groups: font color (1, 2), bold around font color
     * (3, 4), bold (5), link (6, 7), link with style color (8, 9, 10), self-closing font size (11)
     * and br; matching ignores case, and since tag content must be non-whitespace, a tag around
     * text with spaces does not match and stays as literal text.
     */
    public static final String markupPattern =
            "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|"
                    + "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|"
                    + "<b\\s*?>(\\S*?)</b\\s*?>|"
                    + "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
                    + "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
                    + "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|"
                    + "<br\\s*?/\\s*?>";

    public PromptAlignTextHelper(TextView textView) {
        this.textView = textView;
        this.context = textView.getContext();
        // Converting 1 sp and 1 dp once gives the factors every later setter uses.
        this.spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f,
                context.getResources().getDisplayMetrics());
        this.dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                context.getResources().getDisplayMetrics());
        // Defaults must be in place before any markup is rendered, since the spans read textSize
        // and textColor.
        initDefaults();
        installTouchListener();
    }

    public final void initDefaults() {
        // 13 sp text, no padding and extra line spacing of one tenth of the text size, e.g. 39 px
        // text at spUnit 3 gives 3.9 px.
        textSize = spUnit * 13f;
        verticalPadding = horizontalPadding = dpUnit * 0f;
        lineSpacing = textSize * 0.1f;
        textColor = Color.BLACK;

        // Unlimited lines; the transparent highlight keeps a tapped link from showing a pressed
        // background.
        textView.setSingleLine(false);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setLinkTextColor(textColor);
        textView.setHighlightColor(Color.TRANSPARENT);
        applyStyle();
    }

    public final void applyStyle() {
        // Sizes are already in pixels, so COMPLEX_UNIT_PX avoids scaling twice; padding is
        // truncated to whole pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(textColor);
        textView.setLinkTextColor(textColor);
        textView.setPadding((int) horizontalPadding, (int) verticalPadding,
                (int) horizontalPadding, (int) verticalPadding);
        // lineSpacing is added to each line with multiplier 1, so it is extra space rather than a
        // factor.
        textView.setLineSpacing(lineSpacing, 1f);
    }

    public final void setTextSize(float textSize) {
        // Argument is in sp; it is stored in pixels and reapplied together with the rest of the
        // style.
        this.textSize = textSize * spUnit;
        applyStyle();
    }

    public final void setLineSpacing(float lineSpacing) {
        // Argument is in dp; only the line spacing is reapplied.
        this.lineSpacing = lineSpacing * dpUnit;
        textView.setLineSpacing(this.lineSpacing, 1f);
    }

    public final void setTextColor(int color) {
        textColor = color;
        applyStyle();
    }

    /**
     * color is a resource id resolved through DLLRes.getColor, lineSpacing is in dp and size in
     * sp; color and size are set before setMarkupText because the spans built there copy the
     * current values, and empty or null content hides the view.
     */
    public void update(String content, final int color, final float lineSpacing, final int size) {
        final boolean hasContent = !TextUtils.isEmpty(content);
        textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        setTextColor(DLLRes.getColor(color));
        setLineSpacing(lineSpacing);
        setTextSize(size);
        setMarkupText(content);
    }

    /**
     * Same steps as update, followed by invalidate to force a redraw.
     */
    public void updateAndRedraw(String content, final int color,
                               final float lineSpacing, final int size) {
        final boolean hasContent = !TextUtils.isEmpty(content);
        textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        setTextColor(DLLRes.getColor(color));
        setLineSpacing(lineSpacing);
        setTextSize(size);
        setMarkupText(content);
        textView.invalidate();
    }

    public void setListener(AlListener<String> listener) {
        this.listener = listener;
    }

    public final void setMarkupText(String markup) {
        // Null leaves the existing text unchanged, while an empty string clears it in
        // renderMarkup.
        if (markup == null) {
            return;
        }
        renderMarkup(markup);
        textView.requestLayout();
    }

    public final void renderMarkup(String markup) {
        if (TextUtils.isEmpty(markup)) {
            textView.setText("");
            return;
        }

        // Escaped slashes such as <\/b> become </b> so that closing tags match.
        String html = markup.replace("\\/", "/").trim();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = Pattern.compile(markupPattern, Pattern.CASE_INSENSITIVE).matcher(html);
        int cursor = 0;
        // cursor marks the end of the last consumed token in html; text between cursor and the
        // next token is plain text.
        while (matcher.find()) {
            String token = matcher.group(0);
            // Searching from cursor finds this token's position, and the gap from cursor to it is
            // the plain text before it.
            int offset = html.indexOf(token, cursor);
            if (offset > cursor) {
                CharSequence rawText = html.substring(cursor, offset);
                int start = builder.length();
                builder.append(rawText);
                int end = builder.length();
                // Plain text gets the current size and text color; e.g. "Hi <b>x</b>" appends "Hi
                // " with these spans, then "x" in bold.
                builder.setSpan(new AbsoluteSizeSpan((int) textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Each match gets a fresh Block, so every ClickableSpan created below captures its own
            // link and color.
            Block block = new Block();
            block.source = token;
            if (matcher.group(1) != null) {
                // A color that Color.parseColor rejects falls back to the text color.
                block.color = parseColor(matcher.group(1));
                block.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                block.color = parseColor(matcher.group(3));
                block.text = matcher.group(4);
                block.bold = true;
            } else if (matcher.group(5) != null) {
                block.text = matcher.group(5);
                block.bold = true;
                block.color = textColor;
            } else if (matcher.group(6) != null) {
                block.link = matcher.group(6);
                block.text = matcher.group(7);
                block.color = textColor;
            } else if (matcher.group(8) != null) {
                block.link = matcher.group(8);
                block.color = parseColor(matcher.group(9));
                block.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                float size = 13f;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                setTextSize(size);
                block.text = "";
            } else {
                block.text = "\n";
            }

            if (!block.text.isEmpty()) {
                int start = builder.length();
                builder.append(block.text);
                int end = builder.length();
                // AbsoluteSizeSpan(int) takes pixels, which matches textSize.
                builder.setSpan(new AbsoluteSizeSpan((int) textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(block.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (block.bold) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!TextUtils.isEmpty(block.link)) {
                    // A click passes block.link to the listener wrapped in an OK AlResult; with no
                    // listener set, the click does nothing.
                    builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (listener != null) {
                                listener.onFinished(new AlResult<>(AlResult.OK, block.link));
                            }
                        }

                        // Links are drawn without underline and in the block's own color,
                        // overriding the view's link color.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(block.color);
                            ds.clearShadowLayer();
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Moving cursor past the token keeps the next indexOf from finding this same token
            // again.
            cursor = offset + token.length();
        }

        // Text after the last tag, or the whole text when nothing matched, gets the default
        // styling.
        if (cursor < html.length()) {
            CharSequence rawText = html.substring(cursor);
            int start = builder.length();
            builder.append(rawText);
            int end = builder.length();
            builder.setSpan(new AbsoluteSizeSpan((int) textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(builder);
        textView.requestLayout();
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and named colors.
     */
    public final int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    public final void installTouchListener() {
        // Returning true on ACTION_DOWN only over a link makes the view receive the matching
        // ACTION_UP; elsewhere false lets the TextView handle the touch as usual.
        textView.setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchDownTime = System.currentTimeMillis();
                    return hasClickableSpanAt(x, y);
                case MotionEvent.ACTION_UP:
                    final long pressDuration = System.currentTimeMillis() - lastTouchDownTime;
                    // A press shorter than 300 ms counts as a tap and longer presses dispatch
                    // nothing; ACTION_UP still returns false.
                    if (pressDuration < 300L) {
                        dispatchClickAt(v, x, y);
                    }
                    break;
            }
            return false;
        });
    }

    /**
     * Maps the touch to a character offset: subtracting total padding and adding scroll gives
     * layout coordinates, then it finds the line for y and the nearest offset on that line for x.
     */
    public final boolean hasClickableSpanAt(float x, float y) {
        if (listener == null) {
            return false;
        }
        boolean consumed = false;
        try {
            final CharSequence text = textView.getText();
            if (!(text instanceof Spanned)) {
                return false;
            }
            final Spanned spanned = (Spanned) text;
            final int dx = (int) x - textView.getTotalPaddingLeft() + textView.getScrollX();
            final int dy = (int) y - textView.getTotalPaddingTop() + textView.getScrollY();
            final Layout layout = textView.getLayout();
            if (layout == null) {
                return false;
            }
            final int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(dy), dx);
            // An empty range returns the spans covering that offset, including ones that start or
            // end there.
            final ClickableSpan[] spans = spanned.getSpans(offset, offset, ClickableSpan.class);
            consumed = spans.length > 0;
        } catch (Throwable ignored) {
        }
        // Any failure in the hit test counts as no link.
        return consumed;
    }

    /**
     * Uses the same hit test as hasClickableSpanAt; where spans overlap, only the first one
     * returned is clicked.
     */
    public final void dispatchClickAt(View v, float x, float y) {
        if (listener == null) {
            return;
        }
        try {
            final CharSequence text = textView.getText();
            if (!(text instanceof Spanned)) {
                return;
            }
            final Spanned spanned = (Spanned) text;
            final int dx = (int) x - textView.getTotalPaddingLeft() + textView.getScrollX();
            final int dy = (int) y - textView.getTotalPaddingTop() + textView.getScrollY();
            final Layout layout = textView.getLayout();
            if (layout == null) {
                return;
            }
            final int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(dy), dx);
            final ClickableSpan[] spans = spanned.getSpans(offset, offset, ClickableSpan.class);
            if (spans.length > 0) {
                spans[0].onClick(v);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Argument is in dp; top and bottom padding are kept.
     */
    public void setHorizontalPadding(float size) {
        horizontalPadding = dpUnit * size;
        textView.setPadding((int) horizontalPadding, textView.getPaddingTop(),
                (int) horizontalPadding, textView.getPaddingBottom());
    }

    /**
     * Argument is in dp; left and right padding are kept.
     */
    public void setVerticalPadding(float size) {
        verticalPadding = dpUnit * size;
        textView.setPadding(textView.getPaddingLeft(), (int) verticalPadding,
                textView.getPaddingRight(), (int) verticalPadding);
    }

    /**
     * Parsed form of one matched tag: the source token, the text to append, an optional link, its
     * color and whether it is bold; the private constructor limits creation to the enclosing
     * class.
     */
    public static class Block {
        public String source;
        public String text;
        public String link;
        public int color;
        public boolean bold;

        private Block() {}
    }

    /**
     * A movement method that handles link taps itself; getSharedInstance lazily creates one shared
     * instance.
     */
    public static class CustomLinkMovementMethod extends LinkMovementMethod {
        public static CustomLinkMovementMethod sharedInstance;

        public static CustomLinkMovementMethod getSharedInstance() {
            if (null == sharedInstance) {
                sharedInstance = new CustomLinkMovementMethod();
            }
            return sharedInstance;
        }

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // Both DOWN and UP over a link are consumed, but only UP clicks the first span at that
            // offset; touches elsewhere clear any selection and fall through to
            // LinkMovementMethod.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();
                x += textView.getScrollX();
                y += textView.getScrollY();
                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(textView);
                    }
                    return true;
                } else {
                    Selection.removeSelection(spannable);
                }
            }
            return super.onTouchEvent(textView, spannable, motionEvent);
        }
    }
}
