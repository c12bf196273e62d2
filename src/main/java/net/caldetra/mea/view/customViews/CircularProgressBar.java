/*
 * Draws a progress ring as a full, faint track circle with an arc on top whose sweep is the
 * clamped percentage. Callers set the value with setProgress and may recolour both paints with
 * setProgressbarColor. Each setter invalidates the view, so onDraw repaints with the new state.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise from the top with the progress (0 to 100). */
public class CircularProgressBar extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    /**
     * Kept within 0..100 by setProgress.
     */
    private int mProgress;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Four density-independent pixels, so 8 px on a density-2 screen. Both paints share it so
        // the track and the arc line up.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.DKGRAY);
    }

    public void setProgressbarColor(int color) {
        mProgressPaint.setColor(color);
        // The track takes the progress colour at alpha 70 of 255, so it stays a faint version of
        // the arc.
        mTrackPaint.setColor(Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped: -5 becomes 0 and 150 becomes 100.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mProgressPaint.getStrokeWidth() / 2;
        // The ring is the largest square inside the padding, centred along the longer axis.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Inset by half the stroke so the outer edge of the stroke is not clipped at the view's
        // border.
        mBounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(mBounds, mTrackPaint);
        // A start angle of -90 is twelve o'clock, so progress 25 sweeps 90 degrees and ends at
        // three o'clock.
        canvas.drawArc(mBounds, -90, 360f * mProgress / 100f, false, mProgressPaint);
    }
}
