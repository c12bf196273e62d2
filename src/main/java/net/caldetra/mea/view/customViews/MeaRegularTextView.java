/*
 * Base TextView for the app's font variants: each constructor calls init, which sets the typeface
 * from fontFamily(), a hook that subclasses override. After every layout it can shrink the text to
 * fit the view's height, and then it notifies an optional listener. While the view is pressed and
 * clickable, onDraw paints a translucent dark layer unless the colour change was switched off.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView in the regular font. A pressed clickable view is darkened (the colour change) unless
 * disableColorChange was called; fitTextToBox shrinks the text until it fits the view's height.
 */
public class MeaRegularTextView extends TextView {
    private static final int PRESSED_OVERLAY = 0x22000000;
    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * On by default, unlike MeaLinearLayout, so clickable text darkens without extra calls.
     */
    private boolean mColorChangeEnabled = true;
    private boolean mFitTextToBox;
    private OnLayoutListener mOnLayoutListener;

    /** Told after each layout pass of the view. */
    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }

    public MeaRegularTextView(Context context) {
        super(context);
        init();
    }

    public MeaRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeaRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // fontFamily() runs from the constructor, so overrides must not rely on subclass fields; a
        // bold or italic style from XML is kept, and NORMAL is used when no typeface is set yet.
        setTypeface(Typeface.create(fontFamily(), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
    }

    /** The font family of this kind of text view. */
    protected String fontFamily() {
        return "sans-serif";
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    public void enableColorChange() {
        mColorChangeEnabled = true;
        invalidate();
    }

    public void disableColorChange() {
        mColorChangeEnabled = false;
        invalidate();
    }

    /** True shrinks the text size until the text fits into the height of the view. */
    public void fitTextToBox(boolean fit) {
        mFitTextToBox = fit;
        // Turning fitting off stops further shrinking, but a size that was already reduced stays.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mFitTextToBox) {
            shrinkToFit();
        }
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayouted(this);
        }
    }

    private void shrinkToFit() {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        if (available <= 0 || getLayout() == null) {
            return;
        }
        float size = getTextSize();
        // The text shrinks one pixel per pass, never below 8sp in pixels: with an sp scale of 2
        // the floor is 16px, so a 24px text that needs 20px tries 23, 22 and so on until it fits
        // or reaches 16.
        while (getLayout() != null && getLayout().getHeight() > available && size > minSize) {
            size = Math.max(minSize, size - 1f);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Re-measuring at the current exact size and calling the superclass layout rebuilds
            // getLayout() for the new text size; calling this class's onLayout instead would
            // re-enter shrinking and the listener.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            super.onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mColorChangeEnabled && isClickable() && isPressed()) {
            canvas.drawColor(PRESSED_OVERLAY);
        }
    }
}
