/*
 * LinearLayout that paints a translucent dark layer over its children while pressed, but only
 * after enableColorChange is called; the flag is off by default, and each toggle redraws at once.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** LinearLayout that is darkened while pressed once enableColorChange was called. */
public class MeaLinearLayout extends LinearLayout {
    /**
     * ARGB colour: black with an alpha of 0x22 out of 0xFF, so the children stay visible under it.
     */
    private static final int PRESSED_OVERLAY = 0x22000000;
    private boolean mColorChangeEnabled;

    public MeaLinearLayout(Context context) {
        super(context);
    }

    public MeaLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void enableColorChange() {
        mColorChangeEnabled = true;
        invalidate();
    }

    public void disableColorChange() {
        mColorChangeEnabled = false;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed-state changes arrive here; invalidating makes dispatchDraw add or drop the layer
        // right away instead of at the next unrelated redraw.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mColorChangeEnabled && isPressed()) {
            canvas.drawColor(PRESSED_OVERLAY);
        }
    }
}
