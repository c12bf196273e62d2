/*
 * MeaRegularTextView variant that only swaps the font family to sans-serif-medium; the parent's
 * init applies it, and pressed darkening and text fitting are inherited unchanged.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;

/** TextView in the medium font. */
public class MeaMediumTextView extends MeaRegularTextView {

    public MeaMediumTextView(Context context) {
        super(context);
    }

    public MeaMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String fontFamily() {
        return "sans-serif-medium";
    }
}
