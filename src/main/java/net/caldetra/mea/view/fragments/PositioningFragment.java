/*
 * Builds an information screen from localized labels for the title, the text and an OK button,
 * coloured from the app colours. Both the OK button and the back button call `close`, which
 * removes only this fragment through the view controller. Any screen beneath it is left in place.
 * When the fragment is not attached to a fragment manager, closing does nothing.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

/**
 * Tells once that the convention finds the user's position by beacons (Bluetooth). Lies over the
 * dashboard until it is closed.
 */
public class PositioningFragment extends MeaFragment {

    private static final String TAG = PositioningFragment.class.getSimpleName();

    private String mName;

    public PositioningFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.positioning_fragment, container, false);
        // The solid background covers the screen lying underneath.
        layout.setBackgroundColor(mColors.getBackgroundColor());

        TextView title = (TextView) layout.findViewById(R.id.positioningTitle);
        title.setText(L.get("features//positioning//label//lbl_title"));
        title.setTextColor(mColors.getFontColor());
        TextView text = (TextView) layout.findViewById(R.id.positioningText);
        text.setText(L.get("features//positioning//label//lbl_info"));
        text.setTextColor(mColors.getFontColor());

        Button ok = (Button) layout.findViewById(R.id.positioningButton);
        ok.setText(L.get("generalui//button//btn_ok"));
        ok.setTextColor(mColors.getCorporateContrastColor());
        ok.setBackgroundColor(mColors.getCorporateBackgroundColor());
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return layout;
    }

    /** Removes the screen; the one below shows again. */
    private void close() {
        if (getFragmentManager() != null) {
            // A plain remove transaction is used instead of popping the back stack, so only this
            // fragment disappears.
            mViewController.performFragmentTransaction(getFragmentManager().beginTransaction().remove(this));
        }
    }

    @Override
    protected void handleBackButton() {
        close();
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
