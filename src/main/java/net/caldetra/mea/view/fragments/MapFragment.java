/*
 * Shows a place's name and its coordinates as text, coloured from the shared colour set. When
 * started it sets its title and shows the back button without the menu button. The zoom level only
 * appears in the log and does not change what is shown.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

/**
 * Where a place is: its name and coordinates. No map is drawn.
 */
public class MapFragment extends MeaFragment {

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Stays null until setName is called; getName returns whatever was last set.
     */
    private String mName;
    private final LatLng mPosition;
    private final String mPlaceName;
    /** The zoom level the caller asks for. */
    private final int mZoom;

    public MapFragment(LatLng position, String placeName, int zoom) {
        mPosition = position;
        mPlaceName = placeName;
        mZoom = zoom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView zoom " + mZoom);
        View layout = inflater.inflate(R.layout.map_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        TextView name = (TextView) layout.findViewById(R.id.mapPlaceName);
        name.setText(mPlaceName);
        name.setTextColor(mColors.getFontColor());
        TextView position = (TextView) layout.findViewById(R.id.mapPosition);
        // Formats with six decimals and an English locale so the separator is always a point. For
        // example, 52.5, 13.4 becomes "52.500000, 13.400000".
        position.setText(String.format(Locale.ENGLISH, "%.6f, %.6f", mPosition.latitude, mPosition.longitude));
        position.setTextColor(mColors.getLighterFontColor());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get("features//map//navigation//nav_item_title"));
        // Hides the menu button and shows the back button, so the user leaves this screen by going
        // back.
        disableMenuButton();
        enableBackButton();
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
