package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/** Button in the medium font; its background drawable is tinted and dimmed by the screens. */
public class MeaButton extends Button {

    public MeaButton(Context context) {
        super(context);
        init();
    }

    public MeaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setAllCaps(false);
    }
}
