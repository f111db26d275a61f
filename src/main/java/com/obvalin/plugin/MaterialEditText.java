/*
 * Reserves a band above the text by adding to the top padding when the view is built, then draws
 * the floating label into that band. The band is reserved only when the view is built. onDraw
 * assumes the current top padding still includes labelSpace, so the label sits labelSpace pixels
 * above the padded text area. setMaxCharacters swaps the length filter while keeping every other
 * input filter.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText whose label floats above the text once something is typed. The label is the text
 * given to setFloatingLabelText, or else the hint.
 */
public class MaterialEditText extends AppCompatEditText {
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;
    private int labelSpace;

    public MaterialEditText(Context context) {
        super(context);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        // Band height is one 12sp label line (descent minus ascent) plus a 2dp gap, rounded up to
        // whole pixels.
        labelSpace = (int) Math.ceil(metrics.descent - metrics.ascent
                + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        setPadding(getPaddingLeft(), getPaddingTop() + labelSpace, getPaddingRight(), getPaddingBottom());
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    /**
     * Limits the text to maxCharacters (0 or less removes the limit).
     */
    public void setMaxCharacters(int maxCharacters) {
        ArrayList<InputFilter> filters = new ArrayList<>();
        // Copies every filter except length filters, so repeated calls replace the old limit
        // instead of stacking limits.
        for (InputFilter filter : getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        if (maxCharacters > 0) {
            filters.add(new InputFilter.LengthFilter(maxCharacters));
        }
        setFilters(filters.toArray(new InputFilter[0]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        // The label is drawn only once text is present. While the field is empty, the hint itself
        // is visible in the text area.
        if (label == null || label.length() == 0 || length() == 0) {
            return;
        }
        int left = getCompoundPaddingLeft();
        int width = getWidth() - left - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        // Takes the hint colour for the current state, so the label follows focus and enabled
        // colours.
        labelPaint.setColor(getCurrentHintTextColor());
        // Cuts the label with an ellipsis so it never runs past the padded text width.
        CharSequence shown = TextUtils.ellipsize(label.toString(), labelPaint, width, TextUtils.TruncateAt.END);
        // The band's top is getPaddingTop() - labelSpace. Ascent is negative, so subtracting it
        // puts the text's top at that edge.
        float baseline = getPaddingTop() - labelSpace - labelPaint.getFontMetrics().ascent;
        // Adds the scroll offsets because the canvas is in scrolled content coordinates; this
        // keeps the label fixed while long text scrolls.
        canvas.drawText(shown, 0, shown.length(), getScrollX() + left, getScrollY() + baseline, labelPaint);
    }
}
