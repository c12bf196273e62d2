/*
 * A round floating filter button built entirely in code. Each constructor calls init, which tints
 * the button's layered background with the corporate background color and adds a centred inner
 * layout holding a filter icon above a localized label. It also adds a small counter badge in the
 * top right corner and keeps the badge's generated id in a field. setCounter later finds the badge
 * by that id to show or hide a count. When attached to a window, the button swaps in its own
 * RelativeLayout params to pin itself at a fixed size to the bottom right of its parent.
 */
package net.caldetra.mea.view.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;

public class MeaFilterButton extends RelativeLayout {

    /**
     * Id of the counter badge, set in init. setCounter depends on it, and every constructor calls
     * init, so the id is assigned before any setCounter call.
     */
    private int mFilterCounterViewId;

    public MeaFilterButton(Context context) {
        super(context);
        init(context);
    }

    public MeaFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeaFilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MeaFilterButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Builds the whole child tree once per instance. The icon gets its id before the label is laid
     * out, because the label's BELOW rule points at that id.
     */
    private void init(Context context){
        int filterIconViewId = 0;
        int filterTextViewId = 0;
        setBackgroundResource(R.drawable.floatingbutton_background);

        // These casts rely on floatingbutton_background being a LayerDrawable whose
        // R.id.background layer is a GradientDrawable. Any other drawable shape throws at
        // construction.
        LayerDrawable ld = (LayerDrawable) getBackground();
        Drawable backgroundDrawable = ld.findDrawableByLayerId(R.id.background);
        ((GradientDrawable) backgroundDrawable).setColor(MeaColor.getInstance().getCorporateBackgroundColor());

        RelativeLayout filterInnerLayout = new RelativeLayout(context);
        LayoutParams filterInnerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        filterInnerLayoutParams.addRule(CENTER_IN_PARENT, 1);
        filterInnerLayout.setLayoutParams(filterInnerLayoutParams);

        ImageView imgView = new ImageView(context);
        // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices get ids
        // from Utils.generateViewId instead; the same split is repeated for each child.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            filterIconViewId = Utils.generateViewId();
        }else{
            filterIconViewId = generateViewId();
        }
        imgView.setId(filterIconViewId);
        imgView.setImageResource(R.drawable.ic_filter);
        imgView.setAdjustViewBounds(true);

        LayoutParams imgParams = new LayoutParams((int) Utils.convertDpToPixel(22), (int) Utils.convertDpToPixel(22));
        // The negative 3dp bottom margin pulls the label up into the icon's bounds, tightening the
        // gap between icon and text.
        imgParams.bottomMargin = -(int) Utils.convertDpToPixel(3);
        imgParams.addRule(CENTER_HORIZONTAL, 1);
        imgView.setLayoutParams(imgParams);
        filterInnerLayout.addView(imgView);



        MeaRegularTextView regularTextView = new MeaRegularTextView(context);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            filterTextViewId = Utils.generateViewId();
        }else{
            filterTextViewId = generateViewId();
        }
        regularTextView.setId(filterTextViewId);
        regularTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        regularTextView.setText(L.get("features//schedule//label//lbl_filter"));
        regularTextView.setTextColor(MeaColor.getInstance().getCorporateContrastColor());
        regularTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label is placed by the icon's id, which is the reason the icon needs an id at all.
        textParams.addRule(BELOW, filterIconViewId);
        regularTextView.setLayoutParams(textParams);
        filterInnerLayout.addView(regularTextView);



        addView(filterInnerLayout);


        MeaRegularTextView counterlView = new MeaRegularTextView(context);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Stored in a field rather than a local, unlike the other two ids, because setCounter
            // looks the badge up later.
            mFilterCounterViewId = Utils.generateViewId();
        }else{
            mFilterCounterViewId = generateViewId();
        }
        counterlView.setId(mFilterCounterViewId);

        counterlView.setBackgroundResource(R.drawable.floatingbutton_filter_background);
        counterlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        counterlView.setTextColor(MeaColor.getInstance().getCorporateBackgroundColor());
        counterlView.setTypeface(Typeface.DEFAULT_BOLD);
        counterlView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Counter badge sits in the top right corner of the button
        LayoutParams counterLayoutParams = new LayoutParams((int) Utils.convertDpToPixel(13), (int)Utils.convertDpToPixel(13));
        // The badge is 13dp square with a 13dp right margin, so it spans from 26dp to 13dp in from
        // the button's right edge and starts 5dp below the top.
        counterLayoutParams.rightMargin = (int) Utils.convertDpToPixel(13);
        counterLayoutParams.topMargin = (int) Utils.convertDpToPixel(5);
        counterLayoutParams.addRule(ALIGN_PARENT_RIGHT, 1);


        // The badge background must be a LayerDrawable with cooperateBackground and
        // contrastBackground GradientDrawable layers. Both are recoloured at runtime so the badge
        // follows the corporate palette.
        LayerDrawable filterBackgroundLayer = (LayerDrawable) counterlView.getBackground();
        GradientDrawable cornorateCounterBackground = (GradientDrawable) filterBackgroundLayer.findDrawableByLayerId(R.id.cooperateBackground);
        GradientDrawable contrastCounterBackground = (GradientDrawable) filterBackgroundLayer.findDrawableByLayerId(R.id.contrastBackground);
        cornorateCounterBackground.setColor(MeaColor.getInstance().getCorporateBackgroundColor());
        contrastCounterBackground.setColor(MeaColor.getInstance().getCorporateContrastColor());


        counterlView.setLayoutParams(counterLayoutParams);

        addView(counterlView);
    }



    /**
     * Zero hides the badge with GONE, and any other value, negatives included, shows it as decimal
     * text: 3 shows "3". The text is set even when hidden, so it is current if the badge
     * reappears.
     */
    public void setCounter(int counter){
        MeaRegularTextView counterView = (MeaRegularTextView) findViewById(mFilterCounterViewId);
        counterView.setText(String.valueOf(counter));
        if(counter == 0){
            counterView.setVisibility(GONE);
        } else {
            counterView.setVisibility(VISIBLE);
        }

        // GONE and VISIBLE change the badge's space in layout, so a new layout pass is requested,
        // not just a redraw.
        requestLayout();
        invalidate();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The (int) casts drop fractions, so a converted value such as 94.5 pixels becomes 94.
        int size = (int) Utils.convertDpToPixel(63);

        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.rightMargin = (int) Utils.convertDpToPixel(16);
        layoutParams.bottomMargin = (int) Utils.convertDpToPixel(16);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM, 1);
        layoutParams.addRule(ALIGN_PARENT_RIGHT, 1);
        // Runs on every attach and replaces any size or margins from XML or the parent with a 63dp
        // square 16dp in from the bottom right.
        setLayoutParams(layoutParams);

        requestLayout();
        invalidate();
    }
}
