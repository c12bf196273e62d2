/*
 * Shows the events running now as a list loaded from the database, with a notice text in place of
 * the list when there are none. The list is refreshed when the fragment starts, every 60 seconds
 * while it is started, and when an offline-data network task finishes with a result other than
 * "-1". The refresh timer starts in onStart and stops in onStop; the network listener is added in
 * onStart and removed in onDestroy.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.CurrentEventsListViewAdapter;

/**
 * Fragment for the current events view.
 */

public class CurrentEventsFragment extends MeaFragment implements NetworkControllerListener {
    private static final String TAG = "CurrentEventsFragment";
    /**
     * Static, so the name given through setName is shared by every instance of this class.
     */
    private static String mName;
    /**
     * Refresh interval in milliseconds: 60000 ms is one minute.
     */
    private final int mUpdateTime = 60000;
    private TextView mNoEventsText;
    private RecyclerView mEventList;
    private CurrentEventsListViewAdapter mEventAdapter;
    private View mLayout;
    private final Handler mUpdateHandler = new Handler();
    private Runnable mUpdater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.current_events, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());

        return mLayout;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        mPiwikTracker.trackScreenView("current-sessions", null, mActivity.getApplicationContext());
        setTitle(mName);

        // enable menu button
        enableMenuButton();

        mNetworkController.addNetworkListener(this);

        mEventList = (RecyclerView) mLayout.findViewById(R.id.currentEventsList);
        mEventList.setLayoutManager(new LinearLayoutManager(mActivity));
        // A new adapter is made on each start; updateView only attaches it to the list when it has
        // items.
        mEventAdapter = new CurrentEventsListViewAdapter(R.layout.item_event, getFragmentManager());
        mNoEventsText = (TextView) mLayout.findViewById(R.id.noCurrentEventsTextView);
        mNoEventsText.setText(L.get("features//events//currentevents//label//lbl_no_events"));
        mNoEventsText.setTextColor(mColors.getLighterFontColor());

        updateView();

        startUpdateTimer();

        super.onStart();
    }


    @Override
    public void onStop() {
        // onStart starts the refresh loop again
        mUpdateHandler.removeCallbacks(mUpdater);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        mNetworkController.removeNetworkListener(this);
        super.onDestroy();
    }

    @Override public void onNetworkTaskFinished(EEventType type, Object... data) {
        String result;
        if (mActivity != null && !mActivity.isDestroyed()) {
            // The first data element is cast to String for every type, but only getOfflineData is
            // acted on; a result of "-1" leaves the list unchanged.
            result = (String) data[0];

            switch (type) {

                case getOfflineData:
                    if (!result.equals("-1")) {
                        updateView();
                    }
                    break;

            }
        }
    }

    @Override public String getName() {
        return this.mName;
    }

    @Override public void setName(String mName) {

        this.mName = mName;
    }

    /**
     * Reloads the adapter from the database, then shows either the list or the notice text, never
     * both.
     */
    private void updateView() {
        mEventAdapter.refreshDataFromDB();

        if (mEventAdapter.getItemCount() > 0) {
            mEventList.setVisibility(View.VISIBLE);
            mEventList.setAdapter(mEventAdapter);
            mNoEventsText.setVisibility(View.GONE);
        } else {
            mEventList.setVisibility(View.GONE);
            mNoEventsText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs updateView once right away, then reposts itself on mUpdateHandler every mUpdateTime
     * milliseconds until onStop removes it.
     */
    private void startUpdateTimer() {
        mUpdater = new Runnable() {
            @Override
            public void run() {
                updateView();
                // Reposting the same Runnable object keeps mUpdater as the only pending callback,
                // which is what lets removeCallbacks in onStop end the loop.
                mUpdateHandler.postDelayed(this, mUpdateTime);
            }
        };
        mUpdater.run();
    }
}
