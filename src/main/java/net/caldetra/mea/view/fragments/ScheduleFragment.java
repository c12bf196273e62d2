/*
 * Shows a convention's agenda: a horizontal bar of days loaded from the day table, the selected
 * day's events in a RecyclerView driven by EventListViewAdapter, and filter controls (a separate
 * filter screen plus a bar of active-filter chips on phones, an inline panel on tablets).
 * onCreateView loads the days and picks the starting day, onStart inflates and wires every view,
 * builds the day bar and the filter controls, and onResume reapplies the filters. The selected day
 * and two one-shot flags are static, so outside callers can set them before this screen is
 * recreated. Filter selections collect in mFilterList, and each change hands that list to the
 * adapter and then calls checkVisibility to show or hide the empty-state layout.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.interfaces.AgendaFilterCallbacks;
import net.caldetra.mea.interfaces.IOnResume;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.interfaces.SearchNotifier;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.util.AgendaFilterHelper;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.exporter.ScheduleExporter;
import net.caldetra.mea.view.adapter.EventListViewAdapter;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.MeaFilterButton;
import net.caldetra.mea.view.customViews.MeaMediumTextView;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.MeaRelativeLayout;

/**
 * Listens for finished network tasks, search text changes, agenda filter callbacks and dialog
 * dismissals.
 */
public class ScheduleFragment extends MeaFragment implements  NetworkControllerListener, SearchView.OnQueryTextListener,  AgendaFilterCallbacks, DialogInterface.OnDismissListener {

    private static final String TAG = ScheduleFragment.class.getSimpleName();
    /**
     * One-shot flag set by setBackFromEventDetailsTrue or a deep link; while true, onCreateView
     * keeps the preset mSelectedDay instead of recomputing the start day. It is cleared at the end
     * of onResume and in onDestroyView.
     */
    private static boolean mBackFromEventDetails = false;
    /**
     * Set through setEventHasChanged; while true, onCreateView reloads the day list from the
     * database.
     */
    private static boolean mEventHasChanged = false;
    /**
     * Static title text shared by all instances; it is returned by getName and shown as the title
     * while the day header is collapsed less than halfway.
     */
    private static String mName;

    /**
     * onCreateView reads the argument under the literal "fromDetail", which is the same text as
     * this key.
     */
    public static String ARGS = "fromDetail";



    private ScheduleConfig scheduleConfig;

    /**
     * Display options for the agenda. A null days list means every day of the current convention,
     * and a null cats list means every block category.
     */
    public static class ScheduleConfig {
        public boolean isExportable = true;
        public boolean isPlannerOnly = false;
        public boolean isFilterAvailable = true;
        public boolean isAppointmentAvailable = true;
        public List<Long> days = null;
        public List<Long> cats = null;


        public ScheduleConfig(){

        }

        /**
         * Parameter order differs from field order, so callers must pass the appointment flag
         * first and the planner flag fourth.
         */
        public ScheduleConfig(boolean isAppointmentAvailable, boolean isExportable, boolean isFilterAvailable, boolean isPlannerOnly, @Nullable List<Long> days, @Nullable List<Long> cats) {
            this.cats = cats;
            this.days = days;
            this.isExportable = isExportable;
            this.isFilterAvailable = isFilterAvailable;
            this.isPlannerOnly = isPlannerOnly;
            this.isAppointmentAvailable = isAppointmentAvailable;
        }
    }


    /**
     * onCreateView reads this config when loading days and onStart hands it to the adapter, so it
     * has to be set before those run; without it onCreate installs a default config.
     */
    public void setScheduleConfig(ScheduleConfig scheduleConfig){
        this.scheduleConfig = scheduleConfig;
    }

    public ScheduleConfig getScheduleConfig(){
        return this.scheduleConfig;
    }

    private List<Day> mDaysList;
    /**
     * Static so a day chosen from outside (event details, deep link) survives until the next
     * onCreateView; it can stay null when the convention has no days.
     */
    private static Day mSelectedDay;
    /**
     * Day bar item views in the same order as mDaysList, so one index addresses both lists;
     * markDayInDaySelectionBar relies on this.
     */
    private List<View> mDayItemContainer;

    private View mScheduleView;

    private HorizontalScrollView mDaySelection;

    private EventListViewAdapter mEventAdapter;

    private RecyclerView mEventList;

    private RelativeLayout mErrorLayout;
    private TextView mErrorText;
    /**
     * Long form of the selected day's date, rebuilt each time a day is marked; used as the title
     * once the header has scrolled past half of mMax.
     */
    private String mLongDateName = "";
    private String mRoomIcon = "\uE9F4";

    private final MeaUserManager mCurrentUserPreferences = MeaUserManager.getInstance();

    private List<AgendaFilterHelper.FilterData> mFilterList = new ArrayList<>();
    private IOnResume iOnResume;

    /**
     * Height in pixels of the day selection header, read from the current activity when this
     * object is constructed; it is the upper bound for mOffset.
     */
    private int mMax = (int) Controller.getInstance().getCurrentActivity().getResources().getDimension(R.dimen.scheduleDaySelectionHeight);
    /**
     * How far the phone header has been pushed up by list scrolling; kept within 0..mMax by the
     * scroll listener.
     */
    private int mOffset = 0;

    /**
     * Number of category entries built into the tablet filter panel; zero hides the category
     * section.
     */
    private int mCategoryCounter = 0;
    /**
     * Number of room entries built into the tablet filter panel; zero hides the room section.
     */
    private int mRoomCounter = 0;

    /**
     * True when opened with the "fromDetail" argument; chooses a back button instead of the menu
     * button.
     */
    private boolean mComeFromEventDeatil = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to a default config (everything enabled except planner-only, no day or
        // category restriction) when none was set.
        if (this.scheduleConfig == null){
            this.scheduleConfig = new ScheduleConfig();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Fresh list for each view creation; dayMenuControl fills it.
        mDayItemContainer = new ArrayList<>();

        mDaysList = getDaysList(this.scheduleConfig.days);


        // A normal entry discards the old selection and takes the stored agenda day or the first
        // day; returning from details keeps the day that was set statically.
        if (!mBackFromEventDetails){
            mSelectedDay = null;
            // current day/time needs to be prefiltered
            initStartDayAndCategory();
        }

        // Remembered so onStart and the filter dismiss listener show a back button instead of the
        // menu button.
        if (getArguments() != null && getArguments().getBoolean("fromDetail")){
            mComeFromEventDeatil = true;
        }

        // Reloads days so edits reported through setEventHasChanged are picked up.
        if (mEventHasChanged){
            refreshDayList();
        }

        mScheduleView = inflater.inflate(R.layout.schedule, container, false);
        mScheduleView.setBackgroundColor(mColors.getBackgroundColor());

        return mScheduleView;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        mPiwikTracker.trackScreenView("agenda", null, mActivity.getApplicationContext());

        if (mComeFromEventDeatil){
            enableBackButton();
        } else {
            enableMenuButton();
        }

        // Restores the title to match the header state; for example with mMax 120 px and mOffset
        // 70, 70 is above 60, so the long date is shown.
        if (mOffset > (mMax / 2)){
            setTitle(mLongDateName);
        } else {
            setTitle(mName);
        }


        // Registered here and removed in onDestroyView.
        mNetworkController.addNetworkListener(this);

        this.mEventList = (RecyclerView) mScheduleView.findViewById(R.id.eventList);

        this.mEventList.setBackgroundColor(mColors.getBackgroundColor());

        //setting the layoutmanager for this recyclerview
        this.mEventList.setLayoutManager(new LinearLayoutManager(mActivity));
        mErrorLayout = (RelativeLayout) mScheduleView.findViewById(R.id.errorLayout);
        ((MeaMenuIconTextView) mErrorLayout.findViewById(R.id.searchIcon)).setTextColor(mColors.getLighterFontColor());

        mErrorText = (TextView) mScheduleView.findViewById(R.id.noEvent);
        mErrorText.setText(Utils.prepareContent(L.get("features//schedule//label//lbl_no_match")));
        mErrorText.setTextColor(mColors.getLighterFontColor());
        mErrorText.setTypeface(Typeface.DEFAULT_BOLD);

        // A new adapter is built on every onStart, so filters and the selected day are pushed into
        // it again below and in onResume.
        mEventAdapter = new EventListViewAdapter(R.layout.item_event, getFragmentManager());

        mEventAdapter.setScheduleConfig(this.scheduleConfig);

        // Lets the adapter trigger this screen's onResume, which reapplies the filter list and the
        // empty-state check.
        iOnResume = new IOnResume() {
            @Override
            public void callOnResume() {
                ScheduleFragment.this.onResume();
            }
        };

        mEventAdapter.setOnResumeNotifier(iOnResume);

        // Shows the events of mSelectedDay; this can be null when no days exist.
        mEventAdapter.displayEventsByDay(mSelectedDay);

        mEventList.setAdapter(mEventAdapter);
        enableSaveRecyclerViewPosition(mEventList);

        mDaySelection = (HorizontalScrollView) mScheduleView.findViewById(R.id.daySelectionScrollView);

        // Needs mEventAdapter, mEventList and mDaySelection assigned first, since it sets the
        // adapter's day padding, adds a scroll listener and marks the selected day.
        dayMenuControl();

        // On the first agenda visit the preference is cleared first, then the list jumps to today
        // or to the nearest upcoming day.
        if (mGlobalPreferences.getAgendaFirstVisit()) {
            mGlobalPreferences.setAgendaFirstVisit(false, mGlobalPreferences.getCurrentConventionString());
            SimpleDateFormat inFormat;

            int counter = 0;

            Calendar c = Calendar.getInstance();
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.MINUTE, 0);

            // Current time including hours and minutes, used for the future-day comparison.
            Date currentTime = Calendar.getInstance().getTime();

            // mDaysList is ordered by date ascending, so the first match is today or the nearest
            // future day; counter keeps the index beside the for-each loop.
            for (Day currentDay : mDaysList) {
                String dateFormatTarget = mGlobalPreferences.getDateFormat();

                // "DMY" selects the German day format, any other value the English one.
                if (dateFormatTarget.equals("DMY")) {
                    inFormat = Format.DAY_FORMAT_DE;
                } else {
                    inFormat = Format.DAY_FORMAT_EN;
                }

                Date dayDate;

                try {
                    dayDate = inFormat.parse(currentDay.getDay_date());

                    //checking, if today exists in freshly displayed events, so app autojumps to today instead of last optional day
                    if (DateUtils.isToday(dayDate.getTime())) {
                        setDay(mDaysList.get(counter).getId());
                        markDayInDaySelectionBar(mSelectedDay);
                        mCurrentUserPreferences.setAgendaDay(mDaysList.get(counter).getId());
                        mEventAdapter.displayEventsByDay(mSelectedDay);
                        break;
                    } else {
                        //checking for future date, to show current session/event, if todayview is not available
                        if (dayDate.after(currentTime)) {
                            setDay(mDaysList.get(counter).getId());
                            markDayInDaySelectionBar(mSelectedDay);
                            mCurrentUserPreferences.setAgendaDay(mDaysList.get(counter).getId());
                            mEventAdapter.displayEventsByDay(mSelectedDay);
                            break;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                counter++;
            }
        }

        // Search mode hides the day bar and filter controls; on tablets the list is also centered,
        // and passing 0 for the rule in searchIsDisabled removes the centering again.
        enableSearchButtonTitlebar(this,  null, new SearchNotifier() {
            @Override
            public void searchIsEnabled() {
                if (!Utils.isTablet(mActivity)) {
                    mDayAndFilterLayout.setVisibility(View.GONE);
                    mFilterButton.setVisibility(View.GONE);
                } else {
                    mScheduleView.findViewById(R.id.filterScrollView).setVisibility(View.GONE);
                    mScheduleView.findViewById(R.id.dayLayout).setVisibility(View.GONE);
                    ((RelativeLayout.LayoutParams) mScheduleView.findViewById(R.id.eventList).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                }
            }

            @Override
            public void searchIsDisabled() {
                if (!Utils.isTablet(mActivity)) {
                    mDayAndFilterLayout.setVisibility(View.VISIBLE);
                    mFilterButton.setVisibility(View.VISIBLE);
                } else {
                    mScheduleView.findViewById(R.id.filterScrollView).setVisibility(View.VISIBLE);
                    mScheduleView.findViewById(R.id.dayLayout).setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) mScheduleView.findViewById(R.id.eventList).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                }
            }
        });

        // The export action builds its list from the adapter's filter list and the loaded days
        // when it runs.
        if (this.scheduleConfig.isExportable){
            enableExport(scheduleExporter);
        } else {
            disableExport();
        }

        // Phone layout: filters are chosen on a separate filter screen and shown as removable
        // chips above the list.
        if (!Utils.isTablet(mActivity)) {
            // Assigned only on phones; the scroll listener and the search callbacks use it later,
            // after onStart has finished.
            mDayAndFilterLayout = (LinearLayout) mScheduleView.findViewById(R.id.dayFilterLinearLayout);

            mScheduleView.findViewById(R.id.labelActiveFilter).setVisibility(View.GONE);
            mScheduleView.findViewById(R.id.filterHorizontalScrollView).setBackgroundColor(mColors.getLighterBackgroundColor());
            mScheduleView.findViewById(R.id.active_filter_bar).setVisibility(View.GONE);

            // Runs when the phone filter screen closes: restores the dark status bar color on
            // Lollipop and newer, rebuilds the chip bar, restores the navigation button and
            // reapplies the filters.
            mOnFilterDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                    }

                    addToActiveSlider();
                    if (mComeFromEventDeatil) {
                        enableBackButton();
                    } else {
                        enableMenuButton();
                    }
                    mEventAdapter.notifyDataSetChanged(mFilterList);

                    checkVisibility();
                }
            };

            mFilterButton = (MeaFilterButton) mScheduleView.findViewById(R.id.filterButton);
            // The filter screen receives this fragment together with the current filter list and
            // config.
            final ScheduleFragment fragment = this;
            mFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewController.addFragment(new AgendaFilterFragment(fragment, mOnFilterDismissListener, mFilterList, scheduleConfig), true, true, true);
                    // Resets the collapsed header so the day and filter bar are fully visible when
                    // the filter screen closes.
                    if (mDaysList.size() > 0) {
                        mOffset = 0;
                        mDayAndFilterLayout.setTranslationY(0);
                    }
                }
            });

            // With filters disabled the button is hidden, so the chip bar keeps only filters
            // already in the list.
            if (!this.scheduleConfig.isFilterAvailable) {
                mFilterButton.setVisibility(View.GONE);
            }

            // Shows chips for filters that were already selected, for example when the view is
            // recreated.
            addToActiveSlider();
        } else {
            // Tablet layout: the filter panel is built inline, and each entry toggles on tap.
            if (!this.scheduleConfig.isFilterAvailable) {
                mScheduleView.findViewById(R.id.filterScrollView).setVisibility(View.GONE);
                // Without the filter panel the event list takes the full width.
                mScheduleView.findViewById(R.id.eventList).getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {

                ((ImageView) mScheduleView.findViewById(R.id.tabletFilterIcon)).getDrawable().setColorFilter(mColors.getLighterFontColor(), PorterDuff.Mode.SRC_ATOP);
                mScheduleView.findViewById(R.id.filterLayoutTablet).setBackgroundColor(mColors.getLighterBackgroundColor());
                mScheduleView.findViewById(R.id.filterScrollView).setBackgroundColor(mColors.getLighterBackgroundColor());

                MeaRegularTextView categoryFilterLabel = (MeaRegularTextView) mScheduleView.findViewById(R.id.filterLabel);
                categoryFilterLabel.setText(L.get("features//schedule//label//lbl_filter_options"));
                categoryFilterLabel.setTextColor(mColors.getLighterFontColor());

                MeaRegularTextView catFilterTextView = (MeaRegularTextView) mScheduleView.findViewById(R.id.categoryFilterLabel);
                catFilterTextView.setText(L.get("features//schedule//label//lbl_category"));
                catFilterTextView.setTextColor(mColors.getLighterFontColor());

                MeaRegularTextView roomFilterTextView = (MeaRegularTextView) mScheduleView.findViewById(R.id.roomFilterLabel);
                roomFilterTextView.setText(L.get("features//schedule//label//lbl_room"));
                roomFilterTextView.setTextColor(mColors.getLighterFontColor());

                ((LinearLayout) mScheduleView.findViewById(R.id.generalContainer)).removeAllViews();

                // The two general filters; the boolean passed to addGeneralItemToFilter marks the
                // last entry of the group.
                final AgendaFilterHelper.FilterData plannerFilterData = new AgendaFilterHelper.FilterData("\uEA0F", L.get("features//schedule//label//lbl_my_planner"), mColors.getLighterBackgroundColor(), AgendaFilterHelper.eType.GENERAL);
                final AgendaFilterHelper.FilterData runningFilterData = new AgendaFilterHelper.FilterData("\uEA00", L.get("features//schedule//label//lbl_currently_running"), mColors.getLighterBackgroundColor(), AgendaFilterHelper.eType.GENERAL);

                addGeneralItemToFilter(plannerFilterData, false);
                addGeneralItemToFilter(runningFilterData, true);

                addCategoryItemToFilter();
                addRoomItemToFilter();

                // Category section is hidden when addCategoryItemToFilter found no categories.
                if (mCategoryCounter == 0) {
                    catFilterTextView.setVisibility(View.GONE);
                    mScheduleView.findViewById(R.id.categoryContainer).setVisibility(View.GONE);
                    mScheduleView.findViewById(R.id.categoryBottomDivider).setVisibility(View.GONE);
                }

                // Room section is hidden when addRoomItemToFilter found no rooms.
                if (mRoomCounter == 0) {
                    roomFilterTextView.setVisibility(View.GONE);
                    mScheduleView.findViewById(R.id.roomContainer).setVisibility(View.GONE);
                    mScheduleView.findViewById(R.id.roomBottomDivider).setVisibility(View.GONE);
                }

                // Reset hides every checkmark in all three groups, empties mFilterList, dims the
                // button and reapplies the empty filter.
                mResetFilterButton = (MeaButton) mScheduleView.findViewById(R.id.resetFilterButton);
                mResetFilterButton.setText(L.get("features//schedule//label//lbl_reset_filter"));
                mResetFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout generalContainer = (LinearLayout) mScheduleView.findViewById(R.id.generalContainer);
                        for (int i = 0; i < generalContainer.getChildCount(); i++) {
                            generalContainer.getChildAt(i).findViewById(R.id.checkmark).setVisibility(View.GONE);
                        }

                        LinearLayout categoryContainer = (LinearLayout) mScheduleView.findViewById(R.id.categoryContainer);
                        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
                            categoryContainer.getChildAt(i).findViewById(R.id.checkmark).setVisibility(View.GONE);
                        }

                        LinearLayout roomContainer = (LinearLayout) mScheduleView.findViewById(R.id.roomContainer);
                        for (int i = 0; i < roomContainer.getChildCount(); i++) {
                            roomContainer.getChildAt(i).findViewById(R.id.checkmark).setVisibility(View.GONE);
                        }

                        mResetFilterButton.setAlpha(0.5f);
                        mFilterList.clear();
                        mEventAdapter.notifyDataSetChanged(mFilterList);

                        checkVisibility();
                    }
                });

                // Half alpha marks the reset button as inactive while nothing is selected; the
                // toggle handlers raise it to full alpha on the first selection.
                if (mFilterList.size() == 0) {
                    mResetFilterButton.setAlpha(0.5f);
                }
            }
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // Returning from details while the search bar is open reapplies the search text, keeps the
        // phone header hidden and removes the day padding from the list.
        if(mBackFromEventDetails && mScheduleView.findViewById(R.id.searchButtonLayout).getVisibility() == View.VISIBLE) {
            SearchView searchView = (SearchView) mScheduleView.findViewById(R.id.search_view);
            // The search field's text view is the platform's internal view, found by its resource
            // name.
            int textViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            AutoCompleteTextView tv = (AutoCompleteTextView) searchView.findViewById(textViewId);

            if(!tv.toString().trim().isEmpty()){
                mEventAdapter.getFilter().filter(tv.getText());
            }
            if (!Utils.isTablet(mActivity)) {
                mDayAndFilterLayout.setVisibility(View.GONE);
            }
            mEventAdapter.setDayPadding(false);
        }

        // Pushes the current filters into the adapter on every resume.
        mEventAdapter.notifyDataSetChanged(mFilterList);

        checkVisibility();
        // Consumes the one-shot flag so the next view creation picks the start day normally.
        mBackFromEventDetails = false;

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        //remove networkControllerListener from activity
        mNetworkController.removeNetworkListener(this);

        // Cleared here as well, so a destroyed view does not leave the flag set for an unrelated
        // later entry.
        mBackFromEventDetails = false;

        super.onDestroyView();
    }

    /**
     * Called before this screen is shown again; the next onCreateView keeps latestDay instead of
     * recomputing the start day.
     */
    public static void setBackFromEventDetailsTrue(Day latestDay){
        mBackFromEventDetails = true;
        mSelectedDay = latestDay;
    }

    /**
     * Makes the next onCreateView reload the day list.
     */
    public static void setEventHasChanged(){
        mEventHasChanged = true;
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
     * Expects a query of two slash-separated parts with a day id second; for example "schedule/42"
     * gives dayID 42 and selects that day. A non-numeric id leaves dayID at 0, so setDay picks day
     * id 0 or else the first day; any other number of parts changes nothing. Always returns true.
     */
    @Override
    public boolean initDeepLinkParams(String query){
        String[] params = query.split("/");

        // Loads all days of the current convention, ignoring any day restriction in the config.
        mDaysList = getDaysList();

        long dayID = 0;

        if(params.length == 2){
            try {
                dayID = Long.parseLong(params[1]);
            } catch (Exception e) {
                Log.w(TAG,"initDeepLinkParams - Can not parse long values.");
            }

            // Setting the flag afterwards makes onCreateView keep this selection.
            setDay(dayID);

            mBackFromEventDetails = true;
        }
        return true;
    }

    /*
     * NetworkControllerListener implementation
     */
    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // Results arriving after the activity is destroyed are ignored.
        if (mActivity != null && !mActivity.isDestroyed()){

            // The first payload item is treated as a String result, and "-1" counts as a failed
            // task.
            String result = (String) data[0];

            // The day list is reloaded only after offline data arrives and a day is already
            // selected.
            if (type == EEventType.getOfflineData && result != null && !result.equals("-1") && mSelectedDay != null){
                Log.e(TAG, "onNetworkTaskFinished refreshDayList");
                refreshDayList();
            }
        }
    }

    /**
     * Repaints the whole day bar: every item is first reset to the unselected colors, then the
     * item at the day's index gets the selected background, the long date and month label are
     * computed, and the bar scrolls to it. A null day does nothing.
     */
    private void markDayInDaySelectionBar(Day day) {
        if (day != null) {
            // -1 when the day is not in mDaysList, which leads to the fallback after the loop.
            final int indexOfDayToMark = getDayIndexByDay(day);
            int dayItemContainerSize = mDayItemContainer.size();
            boolean dayMarked = false;

            for (int IndexForViews = 0; IndexForViews < dayItemContainerSize; IndexForViews++) {

                final MeaRegularTextView currentDayView = (MeaRegularTextView) ((MeaRelativeLayout) mDayItemContainer.get(IndexForViews)).getChildAt(0);
                final ImageView icon = (ImageView) ((MeaRelativeLayout) mDayItemContainer.get(IndexForViews)).getChildAt(1);
                // Clears any previous selected background before the plain background color is
                // applied.
                currentDayView.setBackgroundResource(0);
                currentDayView.setTextColor(mColors.getCorporateContrastColor());
                currentDayView.setBackgroundColor(mColors.getCorporateBackgroundColor());
                // The today marker is recolored only on the item where it is shown.
                if (icon.getVisibility() == View.VISIBLE) {
                    icon.setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                }
                if (IndexForViews == indexOfDayToMark) {
                    String input = mDaysList.get(indexOfDayToMark).getDay_date();
                    String dateFormatTarget = mGlobalPreferences.getDateFormat();
                    SimpleDateFormat inFormat;
                    SimpleDateFormat outFormatFull;
                    SimpleDateFormat outFormatMonth;
                    String monthName = "";

                    if (dateFormatTarget.equals("DMY")) {
                        inFormat = Format.DAY_FORMAT_DE;
                        // Tablets show the full month name, phones the abbreviated one.
                        outFormatFull = Format.createSimpleDateFormat("EEEE, d. MMMM", Locale.GERMAN);
                        if (Utils.isTablet(mActivity)) {
                            outFormatMonth = Format.createSimpleDateFormat("MMMM", Locale.GERMAN);
                        } else {
                            outFormatMonth = Format.createSimpleDateFormat("MMM", Locale.GERMAN);
                        }
                    } else {
                        inFormat = Format.DAY_FORMAT_EN;
                        outFormatFull = Format.createSimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH);
                        if (Utils.isTablet(mActivity)) {
                            outFormatMonth = Format.createSimpleDateFormat("MMMM", Locale.ENGLISH);
                        } else {
                            outFormatMonth = Format.createSimpleDateFormat("MMM", Locale.ENGLISH);
                        }
                    }

                    try {
                        Date wholeDate = inFormat.parse(input);
                        mLongDateName = outFormatFull.format(wholeDate);
                        monthName = outFormatMonth.format(wholeDate);
                        // Abbreviated month names can end in a dot, for example "Okt." becomes
                        // "Okt".
                        if (monthName.endsWith(".")) {
                            monthName = monthName.substring(0, monthName.length() - 1);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    currentDayView.setBackgroundResource(R.drawable.day_button_selected);
                    currentDayView.getBackground().setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                    currentDayView.setTextColor(mColors.getCorporateBackgroundColor());
                    MeaRegularTextView monthNameTV = (MeaRegularTextView) mScheduleView.findViewById(R.id.monthName);
                    SpannableString ss1 = new SpannableString(monthName);
                    // Month text is drawn at 17 density-independent pixels, because the second
                    // argument is true.
                    ss1.setSpan(new AbsoluteSizeSpan(17, true), 0, ss1.length(), 0);

                    monthNameTV.setBackgroundColor(mColors.getCorporateBackgroundColor());
                    monthNameTV.setTextColor(mColors.getCorporateContrastColor());
                    // Label is the bold localized month heading, a line break, then the month
                    // name.
                    monthNameTV.setText(TextUtils.concat(Utils.prepareContent("<b>" + L.get("features//schedule//label//lbl_month") + "</b>"), "\n", ss1));

                    if (icon.getVisibility() == View.VISIBLE) {
                        icon.setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    }

                    dayMarked = true;

                    // The scroll is posted 100 ms later rather than run now; its x is the index
                    // times 50 dp, so index 3 scrolls to 150 dp converted to pixels.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDaySelection.smoothScrollTo((int) (Utils.convertDpToPixel(50) * indexOfDayToMark), 0);
                        }
                    }, 100);
                }
            }

            // selected day is not in the day bar: mark the first day instead
            if (!dayMarked && dayItemContainerSize > 0) {
                // Reached when the day was not found; every item was already reset to unselected
                // above.
                final MeaRegularTextView currentDayView = (MeaRegularTextView) ((MeaRelativeLayout) mDayItemContainer.get(0)).getChildAt(0);
                currentDayView.setBackgroundResource(R.drawable.day_button_selected);
                currentDayView.getBackground().setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                currentDayView.setTextColor(mColors.getCorporateBackgroundColor());
                MeaRegularTextView monthNameTV = (MeaRegularTextView) mScheduleView.findViewById(R.id.monthName);
                SpannableString ss1 = new SpannableString((CharSequence) currentDayView.getTag());
                ss1.setSpan(new AbsoluteSizeSpan(17, true), 0, ss1.length(), 0);
                monthNameTV.setText(TextUtils.concat(Utils.prepareContent("<b>" + L.get("features//schedule//label//lbl_month") + "</b>"), "\n", ss1));
            }
        }
    }

    /**
     * Builds an email export from the adapter's current filter list and the loaded days; the last
     * argument is true only when the config restricts categories to a non-empty list.
     */
    private Runnable scheduleExporter = new Runnable() {
        @Override
        public void run() {

            ScheduleExporter scheduleExporter = new ScheduleExporter(mActivity);

            scheduleExporter.prepareEmailContent(BlockQueries.getInstance().getExportList(mEventAdapter.getFilterList(), mDaysList, ScheduleFragment.this.scheduleConfig.cats != null && ScheduleFragment.this.scheduleConfig.cats.size() > 0));
        }
    };

    /**
     * Rebuilds the day bar from mDaysList: one inflated item per day with a click handler, bold
     * short weekday over the day number, and a today marker. It then sets the bar's visibility and
     * the list's day padding, and on phones adds the collapsing-header scroll listener.
     */
    private void dayMenuControl(){
        mDaySelection.setVisibility(View.VISIBLE);

        mDayItemContainer.clear();

        LinearLayout dayContainer = (LinearLayout) mScheduleView.findViewById(R.id.dayContainer);
        dayContainer.removeAllViews();
        dayContainer.setBackgroundColor(mColors.getCorporateBackgroundColor());

        for (int IndexForDays = 0; IndexForDays < mDaysList.size(); IndexForDays++) {
            // Inflated with the root view as parent only for layout params; it is attached by
            // addView below.
            MeaRelativeLayout dayItem = (MeaRelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.item_day, ((ViewGroup) mScheduleView), false);
            final MeaRegularTextView dayTextView = (MeaRegularTextView) dayItem.findViewById(R.id.dayTextView);
            final int dayIndex = IndexForDays;

            // A tap selects the day, saves it as the agenda day, shows its events with the current
            // filters, repaints the bar and updates the empty state.
            dayItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedDay = mDaysList.get(dayIndex);
                    mCurrentUserPreferences.setAgendaDay(mSelectedDay.getId());
                    mEventAdapter.displayEventsByDay(mSelectedDay);
                    mEventAdapter.notifyDataSetChanged(mFilterList);
                    markDayInDaySelectionBar(mSelectedDay);
                    checkVisibility();
                }
            });

            SimpleDateFormat outFormatDayNumber;
            SimpleDateFormat outFormatDayName;
            SimpleDateFormat inFormat;

            // "-" stays in the item when the date cannot be read, since the exception below is
            // swallowed.
            String dayName = "-";
            String dayNumber = "-";
            String input;


            try {
                input = mDaysList.get(IndexForDays).getDay_date();

                String dateFormatTarget = mGlobalPreferences.getDateFormat();

                if (dateFormatTarget.equals("DMY")) {
                    inFormat = Format.DAY_FORMAT_DE;
                    outFormatDayNumber = Format.createSimpleDateFormat("dd", Locale.GERMAN);
                    outFormatDayName = Format.createSimpleDateFormat("EEE", Locale.GERMAN);
                } else {
                    inFormat = Format.DAY_FORMAT_EN;
                    outFormatDayNumber = Format.createSimpleDateFormat("dd", Locale.ENGLISH);
                    outFormatDayName = Format.createSimpleDateFormat("EEE", Locale.ENGLISH);

                }

                Date wholeDate = inFormat.parse(input);

                ImageView icon = (ImageView) dayItem.findViewById(R.id.currentDay);
                // Only the item whose date is today shows the marker icon.
                if (DateUtils.isToday(wholeDate.getTime())) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    dayItem.findViewById(R.id.currentDay).setVisibility(View.GONE);
                }
                dayName = outFormatDayName.format(wholeDate);
                dayNumber = outFormatDayNumber.format(wholeDate);
            } catch (Exception ignored) {
            }

            SpannableString ss1 = new SpannableString(dayNumber);
            ss1.setSpan(new AbsoluteSizeSpan(17, true), 0, ss1.length(), 0);

            // Drops a trailing dot from the short weekday, for example "Mo." becomes "Mo".
            if (dayName.endsWith(".")) {
                dayName = dayName.substring(0, dayName.length() - 1);
            }

            // Item text is the bold weekday, a line break, then the day number in the 17 dp span.
            dayTextView.setText(TextUtils.concat(Utils.prepareContent("<b>" + dayName + "</b>"), "\n", ss1));

            // Items are added in mDaysList order, keeping the index shared with mDaysList.
            mDayItemContainer.add(dayItem);
            dayContainer.addView(dayItem);

        }

        //disabling daymenu for single day events and release padding-control for eventList
        if (mDaysList.size() <= 1) {
            mDaySelection.setVisibility(View.GONE);
            mEventAdapter.setDayPadding(false);
            mScheduleView.findViewById(R.id.monthName).setVisibility(View.GONE);
        } else {
            mEventAdapter.setDayPadding(true);
            mDaySelection.setVisibility(View.VISIBLE);
            mScheduleView.findViewById(R.id.monthName).setVisibility(View.VISIBLE);
        }

        // Highlights the current selection now that every item exists.
        markDayInDaySelectionBar(mSelectedDay);

        // On phones, scrolling the list slides the day and filter header up by mOffset. The clamp
        // runs before dy is added, so the offset can pass a bound by one step; for example with
        // mMax 120 and mOffset 110, a dy of 30 translates by -110 and stores 140, and the next
        // event clamps it to 120.
        if (!Utils.isTablet(mActivity)) {
            mEventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (mOffset > mMax) {
                        mOffset = mMax;
                    } else if (mOffset < 0) {
                        mOffset = 0;
                    }

                    mDayAndFilterLayout.setTranslationY(-mOffset);

                    // Offset grows only while scrolling down with room left, and shrinks only
                    // while scrolling up above zero.
                    if ((mOffset < mMax && dy > 0) || (((mOffset > 0) && (dy < 0)))) {
                        mOffset += dy;

                        // Title switches to the long date once the header is more than half
                        // hidden.
                        if (mOffset > (mMax / 2)) {
                            setTitle(mLongDateName);
                        } else {
                            setTitle(mName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Every day of the current convention in ascending date order; the result is also stored in
     * mDaysList.
     */
    private List<Day> getDaysList() {
        mDaysList = mDaoSession.getDayDao().queryBuilder()
                .where(DayDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionLong()))
                .orderAsc(DayDao.Properties.Day_date)
                .list();

        return mDaysList;
    }

    /**
     * A null id list falls back to every day of the convention; otherwise only days with the
     * listed ids are loaded, still by date. Both paths assign mDaysList.
     */
    private List<Day> getDaysList(List<Long> dayIds) {
        List<Day> daysList;

        if (dayIds == null){
            daysList = getDaysList();
        } else {
            mDaysList = mDaoSession.getDayDao().queryBuilder()
                    .where(DayDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionLong()),
                            DayDao.Properties.Id.in(dayIds))
                    .orderAsc(DayDao.Properties.Day_date)
                    .list();

            daysList = mDaysList;
        }


        return daysList;
    }

    /**
     * Picks the start day: the saved agenda day when its id is in mDaysList, otherwise the first
     * day; a negative saved value counts as no saved day. With no days, mSelectedDay is left as it
     * was.
     */
    private void initStartDayAndCategory() {
        // Start day
        if(mDaysList.size() > 0) {
            // Fetch default day setting
            long defaultDay = mCurrentUserPreferences.getAgendaDay();
            //if found take from list and set
            if(defaultDay >= 0) {
                boolean found = false;
                for (int i = 0; i < mDaysList.size(); i++) {
                    Day current = mDaysList.get(i);
                    if(current.getId() == defaultDay) {
                        mSelectedDay = mDaysList.get(i);
                        found = true;
                        break;
                    }
                }
                // If no such day in the list, use first
                if (!found) {
                    mSelectedDay = mDaysList.get(0);
                }
            } else {
                // If no default day in user preferences, use first
                mSelectedDay = mDaysList.get(0);
            }
        }
    }

    /**
     * Each non-matching step sets the first day, so an unknown id ends with the first day
     * selected; for ids 5, 7, 9 and dayID 9 the first day is set twice before the match replaces
     * it. An empty list leaves mSelectedDay unchanged.
     */
    private void setDay(long dayID) {
        for (int IndexForDays = 0; IndexForDays < mDaysList.size(); IndexForDays++) {
            if (mDaysList.get(IndexForDays).getId() == (dayID)) {
                mSelectedDay = mDaysList.get(IndexForDays);
                break;
            } else {
                mSelectedDay = mDaysList.get(0);
            }
        }
    }

    /**
     * Position of the day in mDaysList by id, or -1 when absent.
     */
    private int getDayIndexByDay(Day day) {
        for(int i = 0; i < mDaysList.size(); i++){
            if (mDaysList.get(i).getId() == day.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reloads days under the config's day restriction; the getDaysList call reassigns mDaysList
     * itself, so the return value is not needed. A start day is chosen only if none is selected.
     */
    private void refreshDayList() {
        mDaysList.clear();
        getDaysList(this.scheduleConfig.days);
        if (mSelectedDay == null) {
            // current day/time needs to be prefiltered
            initStartDayAndCategory();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {return false;}

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering completes asynchronously; the callback then shows the empty-state layout when
        // no items remain.
        mEventAdapter.getFilter().filter(newText, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                if (mEventAdapter.getItemCount() == 0) {
                    Log.w(TAG, "onQueryTextChange - show mErrorLayout");
                    mErrorLayout.setVisibility(View.VISIBLE);
                } else {
                    mErrorLayout.setVisibility(View.GONE);
                }
            }
        });
        return false;
    }

    /**
     * && binds tighter than ||: the empty state shows for zero items, or for exactly one item when
     * appointments are available. For example one item with appointments disabled keeps the layout
     * hidden.
     */
    private void checkVisibility() {
        if (mEventAdapter.getItemCount() == 1 && this.scheduleConfig.isAppointmentAvailable || mEventAdapter.getItemCount() == 0) {
            Log.w(TAG, "checkVisibility - show mErrorLayout");
            mErrorLayout.setVisibility(View.VISIBLE);
        } else {
            mErrorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the contents in place, so every holder of this list object sees the new filters.
     */
    public void updateFilter(List<AgendaFilterHelper.FilterData> filter) {
        mFilterList.clear();
        mFilterList.addAll(filter);
    }

    /**
     * Selects and highlights today's entry when the day list contains today's date string;
     * otherwise the selection stays. The adapter is not refreshed here.
     */
    public void onLiveFilterActivated() {
        String today = Format.DAY_FORMAT.format(new Date());
        for (Day current : mDaysList) {
            if(current.getDay_date().equals(today)) {
                mSelectedDay = current;
                markDayInDaySelectionBar(current);
                break;
            }
        }
    }

    private LinearLayout mDayAndFilterLayout;
    private DialogInterface.OnDismissListener mOnFilterDismissListener;

    /**
     * Phone-only chip bar: updates the filter button counter and rebuilds one removable chip per
     * active filter. The list gets a 50 dp top margin while the bar shows and 0 when it is hidden.
     */
    private void addToActiveSlider() {
        mFilterButton.setCounter(mFilterList.size());

        if (mFilterList.size() > 0) {
            mScheduleView.findViewById(R.id.active_filter_bar).setVisibility(View.VISIBLE);
            mScheduleView.findViewById(R.id.active_filter_shadow).setVisibility(View.VISIBLE);
            LinearLayout sliderContainer = (LinearLayout) mScheduleView.findViewById(R.id.sliderContainer);
            sliderContainer.removeAllViews();

            for (final AgendaFilterHelper.FilterData current : mFilterList) {
                final View item = mActivity.getLayoutInflater().inflate(R.layout.item_filter_active, sliderContainer, false);
                LayerDrawable layerDrawable = (LayerDrawable) item.getBackground();
                GradientDrawable gradientDrawableBorder = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.border);
                GradientDrawable gradientDrawableBackground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);

                // Category chips get a border in their own color; icon filters get the separator
                // color.
                if (current.getType() == AgendaFilterHelper.eType.CATEGORY) {
                    gradientDrawableBorder.setColor(current.getColor());
                } else {
                    gradientDrawableBorder.setColor(mColors.getSeparatorColor());
                }

                gradientDrawableBackground.setColor(current.getColor());

                MeaMediumTextView filterNameTv = (MeaMediumTextView) item.findViewById(R.id.filterName);
                final MeaMenuIconTextView filterIcon = (MeaMenuIconTextView) item.findViewById(R.id.filterIcon);
                ImageView closeIcon = (ImageView) item.findViewById(R.id.closeIcon);

                // Filters with an icon (general and room) use the font color; category filters,
                // which carry no icon, use the contrast color. mutate keeps the tint from
                // spreading to other uses of the same drawable.
                if (current.getIcon() != null) {
                    filterIcon.setText(current.getIcon());
                    filterIcon.setTextColor(mColors.getFontColor());
                    filterIcon.setVisibility(View.VISIBLE);
                    filterNameTv.setTextColor(mColors.getFontColor());
                    closeIcon.getDrawable().mutate().setColorFilter(mColors.getFontColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    filterNameTv.setTextColor(mColors.getCorporateContrastColor());
                    closeIcon.getDrawable().mutate().setColorFilter(null);
                }

                filterNameTv.setText(current.getName());

                item.findViewById(R.id.closeIcon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout sliderContainer = (LinearLayout) mScheduleView.findViewById(R.id.sliderContainer);
                        // Removes this exact filter object from the list and its chip from the
                        // bar, then updates the counter and the list.
                        mFilterList.remove(current);
                        sliderContainer.removeView(item);

                        mFilterButton.setCounter(mFilterList.size());

                        if (mFilterList.size() == 0) {
                            mScheduleView.findViewById(R.id.active_filter_bar).setVisibility(View.GONE);
                            mScheduleView.findViewById(R.id.active_filter_shadow).setVisibility(View.GONE);
                            ((RelativeLayout.LayoutParams) mEventList.getLayoutParams()).topMargin = (int) Utils.convertDpToPixel(0);
                        }
                        mEventAdapter.notifyDataSetChanged(mFilterList);
                        checkVisibility();
                    }
                });
                // Inserted at position 0, so the chips appear in reverse list order.
                sliderContainer.addView(item, 0);
            }

            ((RelativeLayout.LayoutParams) mEventList.getLayoutParams()).topMargin = (int) Utils.convertDpToPixel(50);
        } else {
            mScheduleView.findViewById(R.id.active_filter_bar).setVisibility(View.GONE);
            mScheduleView.findViewById(R.id.active_filter_shadow).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) mEventList.getLayoutParams()).topMargin = (int) Utils.convertDpToPixel(0);
        }
    }

    private MeaButton mResetFilterButton;

    private MeaFilterButton mFilterButton;
    /**
     * Adds one general tablet filter row; the checkmark's visibility is the toggle state, and a
     * tap adds or removes the filter and reapplies the list.
     */
    private void addGeneralItemToFilter(final AgendaFilterHelper.FilterData filterData, boolean isLast) {
        final LinearLayout generalContainer = (LinearLayout) mScheduleView.findViewById(R.id.generalContainer);

        // The checkmark starts visible when an equivalent filter is already in mFilterList.
        final View plannerView = AgendaFilterHelper.generateIconAgendaFilterItem(filterData, generalContainer, AgendaFilterHelper.isFilterActive(filterData, mFilterList), isLast);

        plannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View checkmark = view.findViewById(R.id.checkmark);
                if (checkmark.getVisibility() == View.GONE) {
                    checkmark.setVisibility(View.VISIBLE);
                    mFilterList.add(filterData);
                    mResetFilterButton.setAlpha(1.0f);
                } else {
                    checkmark.setVisibility(View.GONE);
                    // Removed by matching values rather than identity, because filter objects are
                    // recreated on every onStart.
                    removeFilterItem(filterData);
                    if (mFilterList.size() == 0) {
                        mResetFilterButton.setAlpha(0.5f);
                    }
                }

                mEventAdapter.notifyDataSetChanged(mFilterList);
                checkVisibility();
            }
        });
        generalContainer.addView(plannerView);
    }

    private void addCategoryItemToFilter() {
        LinearLayout categoryContainer = (LinearLayout) mScheduleView.findViewById(R.id.categoryContainer);
        categoryContainer.setBackgroundColor(mColors.getLighterBackgroundColor());

        categoryContainer.removeAllViews();

        List<BlockCategory> blockCategories;

        // Planner-only mode or no category restriction shows all categories; otherwise only the
        // configured category ids are loaded.
        if (this.scheduleConfig == null || this.scheduleConfig.isPlannerOnly){
            blockCategories = BlockQueries.getInstance().getBlockCategories();
        } else if (this.scheduleConfig.cats == null || this.scheduleConfig.isPlannerOnly) {
            blockCategories = BlockQueries.getInstance().getBlockCategories();
        } else {
            blockCategories = BlockQueries.getInstance().getBlockCategoriesPrefiltered(scheduleConfig.cats);
        }


        mCategoryCounter = blockCategories.size();

        for (int i = 0; i < mCategoryCounter; i++) {
            final BlockCategory currentCategory = blockCategories.get(i);
            // The category's color string is parsed with Color.parseColor, which throws
            // IllegalArgumentException for an unknown format.
            final AgendaFilterHelper.FilterData filterData = new AgendaFilterHelper.FilterData(null, currentCategory.getName(), Color.parseColor(currentCategory.getColor()), AgendaFilterHelper.eType.CATEGORY);
            // The last entry is flagged so the helper can draw it as the final item of the group.
            View item = AgendaFilterHelper.generateCircleAgendaFilterItem(filterData, categoryContainer, AgendaFilterHelper.isFilterActive(filterData, mFilterList), i == (blockCategories.size() - 1));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View checkmark = view.findViewById(R.id.checkmark);
                    if (checkmark.getVisibility() == View.GONE) {
                        checkmark.setVisibility(View.VISIBLE);
                        mFilterList.add(filterData);
                        mResetFilterButton.setAlpha(1.0f);
                    } else {
                        checkmark.setVisibility(View.GONE);
                        removeFilterItem(filterData);
                        if (mFilterList.size() == 0) {
                            mResetFilterButton.setAlpha(0.5f);
                        }
                    }
                    mEventAdapter.notifyDataSetChanged(mFilterList);
                    checkVisibility();
                }
            });
            categoryContainer.addView(item);
        }
    }

    private void addRoomItemToFilter() {
        LinearLayout roomContainer = (LinearLayout) mScheduleView.findViewById(R.id.roomContainer);
        roomContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        roomContainer.removeAllViews();

        // One room entry is built for each block the query returns.
        List<Block> blockList = BlockQueries.getInstance().getBlockRooms();
        mRoomCounter = blockList.size();

        for (int i = 0; i < mRoomCounter; i++) {
            final Block currentBlock = blockList.get(i);
            // Every room filter shares the room icon and background color, so rooms are told apart
            // by name alone in removeFilterItem.
            final AgendaFilterHelper.FilterData filterData = new AgendaFilterHelper.FilterData(mRoomIcon, currentBlock.getRoom(), mColors.getLighterBackgroundColor(), AgendaFilterHelper.eType.ROOM);
            View item = AgendaFilterHelper.generateIconAgendaFilterItem(filterData, roomContainer, AgendaFilterHelper.isFilterActive(filterData, mFilterList), i == (blockList.size() - 1));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View checkmark = view.findViewById(R.id.checkmark);
                    if (checkmark.getVisibility() == View.GONE) {
                        checkmark.setVisibility(View.VISIBLE);
                        mFilterList.add(filterData);
                        mResetFilterButton.setAlpha(1.0f);
                    } else {
                        checkmark.setVisibility(View.GONE);
                        removeFilterItem(filterData);
                        if (mFilterList.size() == 0) {
                            mResetFilterButton.setAlpha(0.5f);
                        }
                    }
                    mEventAdapter.notifyDataSetChanged(mFilterList);
                    checkVisibility();
                }
            });
            roomContainer.addView(item);
        }
    }

    /**
     * Removes the first entry whose icon (both null or equal), name and color match data. The loop
     * breaks right after removing, so it never continues iterating the changed list; for example
     * two categories with the same name but different colors only lose the one whose color
     * matches.
     */
    private void removeFilterItem(AgendaFilterHelper.FilterData data) {
        for (AgendaFilterHelper.FilterData current : mFilterList) {
            if (((current.getIcon() == null && data.getIcon() == null) || ((current.getIcon() != null && data.getIcon() != null) && current.getIcon().equals(data.getIcon()))) && current.getName().equals(data.getName()) && current.getColor() == data.getColor()) {
                mFilterList.remove(current);
                break;
            }
        }
    }
}
