/*
 * ExpandableTextView whose constructors all set a plain sans-serif typeface afterwards; unlike
 * MeaRegularTextView, any bold or italic style given in XML is replaced by NORMAL.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import at.blogc.android.views.ExpandableTextView;

/** ExpandableTextView (collapsed to its maxLines, toggle() expands it) in the regular font. */
public class MeaRegularExpandableTextView extends ExpandableTextView {

    public MeaRegularExpandableTextView(Context context) {
        super(context);
        init();
    }

    public MeaRegularExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeaRegularExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
