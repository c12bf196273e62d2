/*
 * Shows the imprint text held in the global preferences, with tappable links, in the configured
 * colours, and sets up the top bar so that the screen is left either through the side menu or
 * through the back button, depending on how it was opened.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The imprint text of the configuration.
 */
public class ImprintFragment extends MeaFragment {

    private static final String TAG = ImprintFragment.class.getSimpleName();

    private String mName;
    /** Opened from the side menu (menu button) or from a screen (back button). */
    private final boolean mFromMenu;

    /**
     * fromMenu true gives a menu button and no back button in onStart, and false gives the
     * reverse.
     */
    public ImprintFragment(boolean fromMenu) {
        mFromMenu = fromMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.imprint_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        TextView text = (TextView) layout.findViewById(R.id.imprintText);
        text.setText(Utils.prepareContent(mGlobalPreferences.getImprint()));
        text.setTextColor(mColors.getFontColor());
        text.setLinkTextColor(mColors.getCorporateLinkColor());
        // Without LinkMovementMethod the links in the prepared text would be coloured but would
        // not react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("imprint", null, mActivity.getApplicationContext());
        setTitle(L.get("features//imprint//navigation//nav_item_title"));
        // Neither multi-purpose button has a use on this screen, so onStart turns both off each
        // time it runs.
        disableLeftMultiPurposeButton();
        disableRightMultiPurposeButton();
        if (mFromMenu) {
            disableBackButton();
            enableMenuButton();
        } else {
            disableMenuButton();
            enableBackButton();
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
