/*
 * Every constructor ends in init, so the font is set whether the view is inflated from XML or
 * built in code.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/** EditText in the condensed light font. */
public class MeaCondensedLightEditText extends EditText {

    public MeaCondensedLightEditText(Context context) {
        super(context);
        init();
    }

    public MeaCondensedLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeaCondensedLightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs after the super constructor, so it replaces any typeface set through XML
        // attributes. Typeface.NORMAL asks for upright, regular style in that family.
        setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
    }
}
