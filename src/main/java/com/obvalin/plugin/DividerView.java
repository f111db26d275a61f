/*
 * Draws a dashed line through the middle of the view, either horizontally or vertically. The
 * constructor reads color, dash lengths, stroke width and orientation from the DividerView
 * styleable once into a Paint. onDraw then strokes a single line with that Paint.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvalin.R;

public class DividerView extends View {

    public static int ORIENTATION_VERTICAL = 1;
    private static int ORIENTATION_HORIZONTAL = 0;
    private int orientation;
    private Paint mPaint;

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int lineDashHeight;
        int lineDashWidth;
        int lineHeight;
        int lineColor;
        TypedArray pluginObtainStyledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DividerView,
                0, 0);
        try {
            // Attributes are read by index: 0 is color (default opaque black), 1 is the gap
            // between dashes, 2 is dash length, 3 is stroke width and 4 is orientation. With the
            // defaults, the result is a 3px line of 5px dashes separated by 5px gaps.
            lineDashHeight = pluginObtainStyledAttributes.getDimensionPixelSize(1, 5);
            lineDashWidth = pluginObtainStyledAttributes.getDimensionPixelSize(2, 5);
            lineHeight = pluginObtainStyledAttributes.getDimensionPixelSize(3, 3);
            lineColor = pluginObtainStyledAttributes.getColor(0, 0xFF000000);
            orientation = pluginObtainStyledAttributes.getInt(4, ORIENTATION_HORIZONTAL);
        } finally {
            pluginObtainStyledAttributes.recycle();
        }


        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(lineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineHeight);
        mPaint.setPathEffect(new DashPathEffect(new float[]{lineDashWidth, lineDashHeight}, 0));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any orientation other than 0 draws vertically; for example, a view 40px wide gets its
        // line at x = 20.
        if (orientation == ORIENTATION_HORIZONTAL) {
            float y = getHeight() * 0.5f;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        } else {
            float x = getWidth() * 0.5f;
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
    }

    /**
     * Sets custom line color.
     *
     * @param color The color of divider line
     */
    public void setColor(int color) {
        // The new color takes effect at the next draw.
        mPaint.setColor(color);
    }
}
