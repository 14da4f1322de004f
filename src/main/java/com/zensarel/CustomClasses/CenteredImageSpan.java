/*
 * An ImageSpan that takes its line height from the text's font and draws its image vertically
 * centered between the line's top and bottom. getSize and draw both fetch the drawable through a
 * weakly held cache, which reloads it from getDrawable once the reference is empty.
 */
package com.zensarel.CustomClasses;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable image) {
        super(image);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getCachedDrawable();
        Rect rect = drawable.getBounds();

        // The layout passes fm only when it needs line metrics. Copying the paint's own metrics
        // keeps the line height set by the text, so a tall image does not stretch the line.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();

            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }
        // The span's width is the right edge of the drawable's bounds. For example, bounds (0, 0,
        // 40, 40) give 40 pixels.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getCachedDrawable();
        canvas.save();
        // Integer math. For example, top 10, bottom 50 and an intrinsic height of 20 give 30 - 10
        // = 20, so the image spans y 20 to 40.
        int transY = (top + bottom) / 2 - drawable.getIntrinsicHeight() / 2;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    private WeakReference<Drawable> mDrawable;

    // Keeps a weak reference to the drawable and reloads it when it has been collected
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawable;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawable = new WeakReference<>(d);
        }
        return d;
    }
}
