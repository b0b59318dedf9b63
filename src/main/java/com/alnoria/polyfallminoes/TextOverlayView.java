/*
 * Draws a single line of text centered on a given point, starting hidden, and starts any attached
 * animation from its first draw.
 */
package com.alnoria.polyfallminoes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

public class TextOverlayView extends View {
    private String text;
    private Paint paint;
    private int x;
    private int y;

    public TextOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    /**
     * Shifts x left by half the measured text width so the text centers on x; y is the baseline
     * passed to drawText.
     */
    public void setText(final String text, final Typeface font, final int color, final int x, final int y) {
        this.text = text;
        paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(font);
        this.x = x - ((int) (paint.measureText(text))) / 2;
        this.y = y;
    }

    /**
     * Starts an attached animation only if it has not begun, so later redraws leave it running.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(text, x, y, paint);
        final Animation anim = getAnimation();
        if (anim != null && !anim.hasStarted()) {
            anim.startNow();
        }
    }
}
