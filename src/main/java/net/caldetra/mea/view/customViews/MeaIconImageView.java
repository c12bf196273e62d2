/*
 * Plain ImageView subclass: its three constructors only pass the context, attributes and default
 * style attribute on to ImageView, and it adds no drawing or behaviour of its own.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView for the small icons (checkmarks, favourite star). */
public class MeaIconImageView extends ImageView {

    public MeaIconImageView(Context context) {
        super(context);
    }

    public MeaIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
