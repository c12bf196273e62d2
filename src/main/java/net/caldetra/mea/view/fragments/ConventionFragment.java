/*
 * Shows a list of conventions or communities: a single list on phones, and on tablets an upcoming
 * grid and a past grid inside a scroll view. onStart builds the views and adapters, then calls
 * updateView to set visibility and labels from the ConventionQueries counts, and performDataUpdate
 * to reload the adapters. A swipe-to-refresh starts a getConvention network request and, when
 * logged in, a setup request. Their results come back through onNetworkTaskFinished and myHandler,
 * which set the two readiness flags and call performDataUpdate(true). Swipe refresh is only
 * enabled while the list or scroll view sits at its top, and a refresh is allowed at most once per
 * minute.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.ConventionGridViewAdapter;
import net.caldetra.mea.view.adapter.ConventionListAdapter;
import net.caldetra.mea.view.customViews.MeaGridView;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaListView;

public class ConventionFragment extends MeaFragment implements NetworkControllerListener, UserListener {
    private static final String TAG = "Convention";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mConventionOverview;
    private MeaLightTextView mPeriodeUpcoming;
    private LinearLayout mPeriodeUpcomingWrapper;
    private MeaLightTextView mPeriodePast;
    private LinearLayout mPeriodePastWrapper;
    private GridView mConventionGridViewUpcoming;
    private GridView mConventionGridViewPast;
    private MeaListView mConventionListView;
    /**
     * Static, so every instance shares one title; onStart overwrites it from the localization key
     * before it is used as the title.
     */
    private static String mName;
    private ConventionQueries mConventionQueries;
    private MeaLightTextView mNoConvention;
    private ConventionListAdapter mConventionListAdapter;
    /**
     * Gate for swipe refresh: set false when a refresh starts and back to true by a runnable
     * posted 60 seconds later, and also reset to true on every onCreateView.
     */
    private boolean mAbleToRefresh = true;
    /**
     * Static list used as a marker that the tablet scroll listener is already registered; the
     * layout callback skips work while it contains the current listener, and onPause empties it.
     */
    private static List<ViewTreeObserver.OnScrollChangedListener> sScrollViewContainer = new ArrayList<ViewTreeObserver.OnScrollChangedListener>();

    private ScrollView mTabletScrollView;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private ViewTreeObserver mTabletScrollViewTree;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Set by any scroll and cleared when a refresh starts; performDataUpdate only restores the
     * list position when this is true and the call comes from an update.
     */
    private boolean mHasUserScrolled = false;
    /**
     * Readiness flags for the two refresh requests: both are reset when a refresh starts and set
     * when their result arrives, and performDataUpdate(true) proceeds if either one is true.
     */
    private boolean mConvUpdateReady = false;
    private boolean mProfileUpdateReady = false;
    /**
     * Set in showFullScreenIndicator and read in afterConventionDataSync to measure how long the
     * request took.
     */
    private long mConvDataReqStartTime;

    /**
     * Index 0 feeds the upcoming grid and is refreshed with false; index 1 feeds the past grid and
     * is refreshed with true.
     */
    private ConventionGridViewAdapter[] mConventionGridViewAdapter = new ConventionGridViewAdapter[2];
    private boolean mIsCommunity = false;
    /**
     * Default ids used in community mode; the String constructor or the arguments in onCreate
     * replace it.
     */
    private String mConventionIds = "all";

    /**
     * Community mode. onCreate switches to convention mode if arguments are present.
     */
    public ConventionFragment() {
        mIsCommunity = true;
    }

    /**
     * Convention mode, with the given ids handed to the list and grid adapters. The ids are kept
     * in the arguments, so a fragment the system recreates through the no-argument constructor
     * stays in convention mode.
     */
    public ConventionFragment(String conventionIds) {
        mConventionIds = conventionIds;
        mIsCommunity = false;
        Bundle args = new Bundle();
        args.putString("conventionIds", conventionIds);
        setArguments(args);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mColors.updateAll();
        // In the shown code, only the String constructor sets arguments, so their presence means
        // convention mode and the stored ids win over the defaults.
        if (getArguments() != null) {
            mConventionIds = getArguments().getString("conventionIds");
            mIsCommunity = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without attaching to the container; this layout is the root that every later
        // findViewById searches.
        mConventionOverview = (LinearLayout) inflater.inflate(R.layout.convention_list, container, false);
        mConventionOverview.setBackgroundColor(mColors.getBackgroundColor());
        // Added with each view and removed in onDestroyView, so a view recreated from the back
        // stack receives user changes again.
        MeaUserManager.getInstance().addUserListener(this);
        mAbleToRefresh = true;
        return mConventionOverview;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Must be set before updateView runs at the end of this method, because updateView reads
        // the counts from it.
        mConventionQueries = ConventionQueries.getInstance();
        // Added on every start and removed in onDestroyView.
        mNetworkController.addNetworkListener(this);
        //Tracker Event
        mPiwikTracker.trackScreenView("convention-list", null, mActivity.getApplicationContext());
        setName(L.get("Features//MultiEvent//Navigation//nav_item_title"));
        setTitle(mName);
        // Must run before the scroll listeners below can fire and before onPause, since both use
        // mSwipeRefreshLayout.
        initSwipeToRefresh();
        if (Utils.isTablet(mActivity)) {
            mConventionGridViewUpcoming = (MeaGridView) mConventionOverview.findViewById(R.id.conventionGridViewUpcoming);
            mConventionGridViewPast = (MeaGridView) mConventionOverview.findViewById(R.id.conventionGridViewPast);
            // Both grid adapters are built the same way; they differ only by the flag passed to
            // refreshData in performDataUpdate.
            mConventionGridViewAdapter[0] = new ConventionGridViewAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);
            mConventionGridViewAdapter[1] = new ConventionGridViewAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);

            // Check for scroll position | Needed because Swipe refresh layout does not work together with scrollview or horizontal scrollview
            mTabletScrollView = (ScrollView) mConventionOverview.findViewById(R.id.conventionScrollGridView);
            // Runs on every layout pass; the first pass after onStart registers the scroll listener
            // and adds it to the static list. onPause removes them all.
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // On the first pass mOnScrollChangedListener is still null and the list is
                    // empty, so registration proceeds; once it has been added, later layout passes
                    // return here until onPause clears the list.
                    if (sScrollViewContainer.contains(mOnScrollChangedListener)) {
                        return;
                    }
                    mTabletScrollViewTree = mTabletScrollView.getViewTreeObserver();
                    mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                        public void onScrollChanged() {
                            mHasUserScrolled = true;
                            // Refresh is only possible at the very top: for example, at scrollY
                            // 120 the swipe layout is disabled, and back at 0 it is enabled.
                            float yPos = mTabletScrollView.getScrollY();
                            if (yPos != 0) {
                                mSwipeRefreshLayout.setEnabled(false);
                            } else {
                                mSwipeRefreshLayout.setEnabled(true);
                            }
                        }
                    };
                    sScrollViewContainer.add(mOnScrollChangedListener);
                    mTabletScrollViewTree.addOnScrollChangedListener(mOnScrollChangedListener);
                }
            };
            mTabletScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        } else {
            // Phone UI
            // Get ListView
            mConventionListView = (MeaListView) mConventionOverview.findViewById(R.id.conventionListView);
            enableSaveListViewPosition(mConventionListView);

            mConventionListAdapter = new ConventionListAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);

            // Scroll listener to enable pull to refresh only on listview's top
            mConventionListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mHasUserScrolled = true;
                }

                // Top means the first adapter item is visible and its view starts at 0. For
                // example, firstVisibleItem 0 with a child top of -15 still counts as scrolled, so
                // the swipe layout is disabled.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Check if the first item is already reached to top.
                    boolean secondCondition;

                    // An empty list has no children and is treated as being at the top, so refresh
                    // stays available when nothing is shown.
                    if (mConventionListView.getChildCount() == 0)
                        secondCondition = true;
                    else
                        secondCondition = mConventionListView.getChildAt(0).getTop() == 0;

                    boolean isOnTop = firstVisibleItem == 0 && secondCondition;

                    if (isOnTop) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            });
        }

        // Passing false makes performDataUpdate run regardless of the readiness flags and skip
        // restoring the list position.
        updateView();
        performDataUpdate(false);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        hideSmallSpinner();
        // Ends any running spinner and refresh animation when the fragment leaves the foreground.
        mSwipeRefreshLayout.setRefreshing(false);

        // Removes every stored listener from the tablet scroll view's observer, then empties the
        // static list.
        for (ViewTreeObserver.OnScrollChangedListener current : sScrollViewContainer) {
            if (current != null) {
                if (Utils.isTablet(mActivity) && mTabletScrollViewTree != null) {
                    mTabletScrollViewTree.removeOnScrollChangedListener(current);
                }
            }
        }
        sScrollViewContainer.clear();

        if (Utils.isTablet(mActivity)) {
            if (mTabletScrollView != null && mOnGlobalLayoutListener != null) {
                // removeOnGlobalLayoutListener only exists from API 16; older versions use the
                // deprecated removeGlobalOnLayoutListener name.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mTabletScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                } else {
                    mTabletScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                }
            }
        } else {
            if (mConventionListView != null && mOnGlobalLayoutListener != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mConventionListView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                } else {
                    mConventionListView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                }
            }
        }

        // Hides the full-screen indicator if one is still showing while leaving.
        if (isFullIndicatorVisible()) {
            Log.w(TAG, "!!!!!!!  hideFullScreenIndicator ON PAUSE");
            hideFullScreenIndicator();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        ConfigurationData.setCancelImport(false);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Undoes the registrations made in onStart and onCreateView.
        mNetworkController.removeNetworkListener(this);
        MeaUserManager.getInstance().removeUserListener(this);
        super.onDestroyView();
    }

    /**
     * Chooses between the empty message and the content from the query counts. On tablets in
     * convention mode, each section's banner uses a singular or plural label: for example, 3
     * upcoming and 1 past show the lbl_upcoming_events and lbl_past_event labels.
     */
    public void updateView() {
        Log.d(TAG, "updateView");
        if (Utils.isTablet(mActivity)) {
            // The tablet banner views are looked up again on every call, because the branches
            // below use them.
            mPeriodeUpcoming = (MeaLightTextView) mConventionOverview.findViewById(R.id.conventionPeriodUpcoming);
            mPeriodeUpcomingWrapper = (LinearLayout) mConventionOverview.findViewById(R.id.upcomingBannerWrapper);
            mPeriodePast = (MeaLightTextView) mConventionOverview.findViewById(R.id.conventionPeriodPast);
            mPeriodePastWrapper = (LinearLayout) mConventionOverview.findViewById(R.id.pastBannerWrapper);
        }
        mNoConvention = (MeaLightTextView) mConventionOverview.findViewById(R.id.noConvention);

        // Community mode decides emptiness by the community list, and convention mode by the
        // convention list.
        if ((mIsCommunity && mConventionQueries.getCommunities().size() == 0) || (!mIsCommunity && mConventionQueries.getConventionList().size() == 0)) {
            mNoConvention.setVisibility(View.VISIBLE);
            mNoConvention.setTextColor(mColors.getLighterFontColor());
            mNoConvention.setText(L.get("Features//MultiEvent//Label//lbl_no_convention"));

            if (Utils.isTablet(mActivity)) {
                mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                mPeriodeUpcoming.setVisibility(View.GONE);
                mPeriodePastWrapper.setVisibility(View.GONE);
                mPeriodePast.setVisibility(View.GONE);
                mConventionGridViewUpcoming.setVisibility(View.GONE);
                mConventionGridViewPast.setVisibility(View.GONE);
            } else {
                mConventionListView.setVisibility(View.GONE);
            }

        } else {
            mNoConvention.setVisibility(View.GONE);

            if (Utils.isTablet(mActivity)) {
                mPeriodeUpcoming.setTextColor(mColors.getCorporateBackgroundColor());

                // Community mode shows only the upcoming grid, with both banners hidden.
                if (mIsCommunity) {
                    mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                    mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                    mPeriodeUpcoming.setVisibility(View.GONE);
                    mPeriodePastWrapper.setVisibility(View.GONE);
                    mPeriodePast.setVisibility(View.GONE);
                } else {
                    // With no upcoming conventions, the upcoming section is hidden and the past
                    // banner takes the divider_upcom background, tinted with the lighter
                    // background color.
                    int count = mConventionQueries.getUpcomingConventions().size();
                    if (count == 0) {
                        mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                        mPeriodeUpcoming.setVisibility(View.GONE);
                        mConventionGridViewUpcoming.setVisibility(View.GONE);
                        mPeriodePastWrapper.setBackgroundResource(R.drawable.divider_upcom);
                        mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

                    } else if (count > 1) {
                        mPeriodeUpcoming.setText(L.get("Features//MultiEvent//Label//lbl_upcoming_events"));
                        mPeriodeUpcoming.setVisibility(View.VISIBLE);
                        mPeriodeUpcomingWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        mPeriodeUpcomingWrapper.setVisibility(View.VISIBLE);
                        mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                    } else {
                        if (!mIsCommunity) {
                            mPeriodeUpcoming.setText(L.get("Features//MultiEvent//Label//lbl_upcoming_event"));
                            mPeriodeUpcomingWrapper.setVisibility(View.VISIBLE);
                            mPeriodeUpcoming.setVisibility(View.VISIBLE);
                            mPeriodeUpcomingWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        }
                        mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                    }

                    mPeriodePast.setTextColor(mColors.getCorporateBackgroundColor());

                    // With no past conventions, the past banner and label are hidden, but this
                    // branch leaves the past grid's visibility unchanged.
                    count = mConventionQueries.getPastConventions().size();
                    if (count == 0) {
                        mPeriodePastWrapper.setVisibility(View.GONE);
                        mPeriodePast.setVisibility(View.GONE);
                    } else if (count > 1) {
                        mPeriodePast.setText(L.get("Features//MultiEvent//Label//lbl_past_events"));
                        mPeriodePast.setVisibility(View.VISIBLE);
                        mConventionGridViewPast.setVisibility(View.VISIBLE);
                        mPeriodePastWrapper.setVisibility(View.VISIBLE);
                        mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mPeriodePast.setText(L.get("Features//MultiEvent//Label//lbl_past_event"));
                        mPeriodePast.setVisibility(View.VISIBLE);
                        mConventionGridViewPast.setVisibility(View.VISIBLE);
                        mPeriodePastWrapper.setVisibility(View.VISIBLE);
                        mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } else {
                // Phone layout: the list is shown, with dividers in the separator color.
                mConventionListView.setVisibility(View.VISIBLE);
                mConventionListView.setDivider(new ColorDrawable(mColors.getSeparatorColor()));
            }
        }
    }

    /**
     * With isUpdate false the reload always runs. With true it needs a readiness flag: for
     * example, a logged-in refresh clears both flags, the convention result then triggers one
     * reload, and the later profile message triggers another.
     */
    private void performDataUpdate(boolean isUpdate) {
        if (mProfileUpdateReady || mConvUpdateReady || !isUpdate) {
            if (Utils.isTablet(mActivity)) {
                // The grids stay null until onStart's tablet branch has run, so callbacks that
                // arrive earlier do nothing.
                if (mConventionGridViewAdapter != null && mConventionGridViewPast != null && mConventionGridViewUpcoming != null) {
                    mConventionGridViewAdapter[0].refreshData(false);
                    mConventionGridViewAdapter[1].refreshData(true);

                    // Adapters are attached once. The past grid only gets one in convention mode,
                    // so in community mode this block runs again on every call.
                    if (mConventionGridViewUpcoming.getAdapter() == null || mConventionGridViewPast.getAdapter() == null) {
                        mConventionGridViewUpcoming.setAdapter(mConventionGridViewAdapter[0]);
                        if (!mIsCommunity) {
                            mConventionGridViewPast.setAdapter(mConventionGridViewAdapter[1]);
                        }
                    }

                    updateView();
                }


            } else {
                if (mConventionListView != null && mConventionListAdapter != null) {
                    mConventionListAdapter.refreshData();

                    updateView();

                    // The position is taken before setAdapter, because setting the adapter returns
                    // the list to the top. It is restored only for network-driven updates after
                    // the user has scrolled.
                    int pos = mConventionListAdapter.getCurrentPos();
                    mConventionListView.setAdapter(mConventionListAdapter);

                    if (isUpdate && mHasUserScrolled) {
                        mConventionListView.setSelection(pos);
                    }
                }
            }
        }
    }

    private void initSwipeToRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mConventionOverview.findViewById(R.id.conventionSwipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Throttle: a pull at 0 s starts requests, while a second pull 30 s later only
                // stops the animation; the runnable posted below reopens the gate after 60
                // seconds.
                if (mAbleToRefresh) {
                    mAbleToRefresh = false;
                    // Allow the next refresh only after one minute
                    mSwipeRefreshLayout.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAbleToRefresh = true;
                        }
                    }, 60000);

                    // If a convention request is already running, no second one starts, but the
                    // one-minute gate has already been used up.
                    if (mNetworkController.isTaskAlreadyRunning(EEventType.getConvention)) {
                        return;
                    } else {
                        mConvUpdateReady = false;
                        showSmallSpinner();
                        mNetworkController.handleRequest(EEventType.getConvention);

                        // The profile setup request is only sent, and its flag only reset, when
                        // logged in.
                        if (mSessionController.isLoggedIn()) {
                            mProfileUpdateReady = false;
                            final Profile userProfile = mSessionController.getLoginData().getProfile();
                            sendSetupRequest(userProfile);
                        }
                        // Cleared so that the reload after this refresh does not jump back to the
                        // old list position.
                        mHasUserScrolled = false;
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void sendSetupRequest(final Profile userProfile) {
        // The result is reported to myHandler; interrupted resends the same profile, so the
        // request repeats for as long as it keeps being interrupted.
        new SetupRequest(mGlobalPreferences.getCurrentConventionString(), EProfileViewType.profile_global, this.myHandler, false, true) {
            @Override
            protected void interrupted() {
                sendSetupRequest(userProfile);
            }
        }.execute(userProfile);

    }

    public void showFullScreenIndicator(String text) {
        // Start time for the minimum indicator duration that afterConventionDataSync enforces.
        mConvDataReqStartTime = System.currentTimeMillis();
        super.showFullIndicator(text);
    }

    @Override
    public void hideFullScreenIndicator() {
        super.hideFullScreenIndicator();
    }

    @Override
    public void profileUpdated() {
    }

    @Override
    public void profileGroupsUpdated() {
    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
        // A user change reloads at once, without waiting for the readiness flags.
        performDataUpdate(false);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    /**
     * Will be "registered" at the NetworkController when a task is done
     */
    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        if (mActivity != null && !mActivity.isDestroyed()) {
            Log.d(TAG, "onNetworkTaskFinished " + type.toString());
            // Check for previous requests errors
            String result = "";

            try {
                // A missing or non-String first value is caught here and leaves result as "",
                // which is not treated as an error code.
                result = (String) data[0];
            } catch (Exception e) {
                // no-op
            }

            // A result of "-69" or "-1" skips all data handling below, but the spinner check at
            // the end still runs.
            if (!result.equals(String.valueOf(-69)) && !result.equals("-1")) {
                if (type.equals(EEventType.downloadConfigurationPictures)) {

                    // data sync is completed, if the config datas are synced, the images are loaded and there are no more requests hanging
                    if (mGlobalPreferences.isConventionConfigSync(mGlobalPreferences.getCurrentConventionString()) && mNetworkController.getNumberOfRunningNetworksTasks() == 0 && mGlobalPreferences.getCurrentConventionString().isEmpty()) {

                        if ((type.equals(EEventType.getConfiguration) && result.equals("0")) || (type.equals(EEventType.downloadConfigurationPictures) && !result.equals("0"))) {
                            this.updateView();
                        }
                    }
                }

                // No convention is chosen yet and the convention fragment has the relevant data so it is becoming visible
                if (mGlobalPreferences.getCurrentConventionString().isEmpty() && type.equals(EEventType.getConvention) && result.equals("1")) {
                    mConvUpdateReady = true;
                    performDataUpdate(true);
                }
            }

            // The spinner and refresh animation stop only once no network task remains, whatever
            // the type or result of this one.
            if (mNetworkController.getNumberOfRunningNetworksTasks() == 0) {
                hideSmallSpinner();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void afterConventionDataSync() {
        long endOfReq = System.currentTimeMillis();
        long timeOfReq = endOfReq - mConvDataReqStartTime;

        // Keeps the indicator visible for at least one second: a 300 ms request waits another 700
        // ms through AsyncTimer, and anything of 1000 ms or more redirects at once.
        if (timeOfReq < 1000) {
            new AsyncTimer().execute(timeOfReq);
        } else {
            redirect();
        }
    }

    private void redirect() {
        Log.e(TAG, "redirect");
        this.hideFullScreenIndicator();
        mColors.updateAll();
        // Replaces this screen with the dashboard, after the colors have been reloaded.
        mViewController.changeFragment(new DashboardFragment(), false, false);
    }

    /**
     * Schedules the redirect so that at least one second passes after the request started.
     */
    private class AsyncTimer extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // The boxed Long passed to execute is unboxed here.
            long timeOfReq = (long) params[0];

            // The background thread only schedules the task and returns at once; the Timer's own
            // thread fires it, and redirect is posted to the UI thread because it changes
            // fragments.
            Timer defaultTimer = new Timer();
            TimerTask defaultTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            redirect();
                        }
                    });
                }
            };
            // The delay is the remainder of one second: a request that took 250 ms is followed by
            // a 750 ms wait.
            defaultTimer.schedule(defaultTimerTask, 1000 - timeOfReq);
            return null;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Message 1 from the setup request marks the profile as ready and
     * reloads; other codes are ignored.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int messageType = msg.what;
            switch (messageType) {
                case 1:
                    mProfileUpdateReady = true;
                    performDataUpdate(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
