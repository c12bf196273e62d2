/*
 * RelativeLayout subclass that adds nothing: all three constructors forward to RelativeLayout, so
 * layouts using it behave as they would with a plain RelativeLayout.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The app's RelativeLayout (root of the day buttons). */
public class MeaRelativeLayout extends RelativeLayout {

    public MeaRelativeLayout(Context context) {
        super(context);
    }

    public MeaRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
