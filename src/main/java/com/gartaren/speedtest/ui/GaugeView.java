/*
 * Custom view that draws a fixed background arc and, over it, a coloured arc whose length follows
 * the last setValue; setValue invalidates so onDraw runs again with the new value.
 */
package com.gartaren.speedtest.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge for the test screen: setValue takes 0..1000 and the coloured arc covers that share of
 * the sweep.
 */
public class GaugeView extends View {
    private static final float START_ANGLE = 135;
    private static final float SWEEP = 270;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int value = 0;

    public GaugeView(Context context) {
        super(context);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side and the oval is inset by half a stroke so the
        // thick line stays inside the view; a 300 by 200 view gets stroke 20 and an oval from
        // 10,10 to 290,190.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.parseColor("#3A3F63"));
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, paint);
        paint.setColor(Color.parseColor("#D96FFF"));
        // The fill sweep is SWEEP scaled by value/1000, so 500 draws 135 of the 270 degrees; the
        // value is not clamped to 0..1000 before this.
        canvas.drawArc(oval, START_ANGLE, SWEEP * value / 1000f, false, paint);
    }
}
