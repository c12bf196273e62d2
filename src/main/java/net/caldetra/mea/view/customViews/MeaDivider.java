/*
 * Fills itself with MeaColor's separator colour at construction and sizes itself through its own
 * onMeasure rather than through content.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.caldetra.mea.util.MeaColor;

/** A one pixel line in the separator colour; as wide as its parent unless the layout says else. */
public class MeaDivider extends View {

    public MeaDivider(Context context) {
        super(context);
        init();
    }

    public MeaDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeaDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The colour is read once here, so an existing divider keeps the value it got.
        setBackgroundColor(MeaColor.getInstance().getSeparatorColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever width the spec offers, or 0 when the width is unspecified.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        // 1 px high unless the layout gives an exact height; AT_MOST and UNSPECIFIED both give 1.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 1;
        setMeasuredDimension(width, height);
    }
}
