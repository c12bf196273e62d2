/*
 * ImageView that clips its drawing to an oval or a rounded rectangle, rebuilt from the current
 * size on every draw, then strokes an optional border on top. The setters convert dp to pixels
 * with the display density and invalidate; setCornerRadius also switches oval mode off. The scale
 * type is fixed to CENTER_CROP at construction so the image fills the clipped shape.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView (a Glide target) that shows its image as a circle (the default) or with rounded
 * corners, with an optional border. Corner radius and border width are given in dp.
 */
public class RoundedImageViewGlide extends ImageView {
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mOval = true;
    private float mCornerRadius;
    private float mBorderWidth;

    public RoundedImageViewGlide(Context context) {
        super(context);
        init();
    }

    public RoundedImageViewGlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageViewGlide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderWidth = dp(1);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // Colour 0 counts as no border: onDraw skips the stroke until setBorderColor gives another
        // colour.
        mBorderPaint.setColor(0);
        setScaleType(ScaleType.CENTER_CROP);
    }

    private float dp(float value) {
        // On a screen with density 3, for example, 1dp becomes 3px.
        return value * getResources().getDisplayMetrics().density;
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float widthDp) {
        mBorderWidth = dp(widthDp);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        invalidate();
    }

    public void setOval(boolean oval) {
        mOval = oval;
        invalidate();
    }

    /** Rounded corners with this radius; the image is no longer a circle. */
    public void setCornerRadius(float radiusDp) {
        mCornerRadius = dp(radiusDp);
        mOval = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        if (mOval) {
            // In a view that is not square, the oval becomes an ellipse rather than a circle.
            mClipPath.addOval(mBounds, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        // The clip is saved and restored so that only the image is clipped, and the border below
        // draws without it.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (mBorderWidth > 0 && mBorderPaint.getColor() != 0) {
            float half = mBorderWidth / 2;
            // A stroke is centred on its outline, so insetting by half its width keeps it inside
            // the view: a 2px border on a 100px view covers 0 to 2 and 98 to 100.
            mBounds.set(half, half, getWidth() - half, getHeight() - half);
            if (mOval) {
                canvas.drawOval(mBounds, mBorderPaint);
            } else {
                canvas.drawRoundRect(mBounds, mCornerRadius, mCornerRadius, mBorderPaint);
            }
        }
    }
}
