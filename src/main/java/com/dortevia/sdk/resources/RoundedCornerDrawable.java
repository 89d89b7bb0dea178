/*
 * Fills the drawable's current bounds with a round-cornered rectangle. It copies getBounds() into
 * a reused RectF on every draw, so the shape follows resizing; alpha and colour filter changes go
 * straight to the one anti-aliased Paint.
 */
package com.dortevia.sdk.resources;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rectangle with rounded corners in one colour, filling the drawable's bounds.
 */
public class RoundedCornerDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;

    public RoundedCornerDrawable(int color, float radius) {
        this.radius = radius;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent whatever the colour, since the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
