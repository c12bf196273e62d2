package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** GridView that is as high as all its rows, so it can sit inside a ScrollView. */
public class MeaGridView extends GridView {

    public MeaGridView(Context context) {
        super(context);
    }

    public MeaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandedHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeight);
    }
}
