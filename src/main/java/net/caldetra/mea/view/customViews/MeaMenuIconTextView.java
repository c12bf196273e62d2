/*
 * TextView that draws its text with a font loaded from the app's assets; the typeface is created
 * once and kept in a static field that every instance shares.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the icon font (assets/fonts/mea_icons.ttf): its text is a glyph such as \uEA0F
 * (planner), \uEA00 (running) or \uE9F4 (room).
 */
public class MeaMenuIconTextView extends TextView {
    private static final String ICON_FONT = "fonts/mea_icons.ttf";
    private static Typeface sIconFont;

    public MeaMenuIconTextView(Context context) {
        super(context);
        init(context);
    }

    public MeaMenuIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeaMenuIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Only the first instance reads the font file; every later instance reuses the cached
        // typeface.
        if (sIconFont == null) {
            sIconFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ICON_FONT);
        }
        setTypeface(sIconFont);
    }
}
