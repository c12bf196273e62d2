package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;

/** TextView in the light font; a MeaRegularTextView, so layouts shared with it can hold either. */
public class MeaLightTextView extends MeaRegularTextView {

    public MeaLightTextView(Context context) {
        super(context);
    }

    public MeaLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String fontFamily() {
        return "sans-serif-light";
    }
}
