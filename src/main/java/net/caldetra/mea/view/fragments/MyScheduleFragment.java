/*
 * Shows the user's planner for a convention. It has a horizontal bar of the convention's days, the
 * planned events of the selected day, a create button for days not yet begun, and a send button
 * that exports the planner. onCreateView loads the days and picks the selected day from the stored
 * planner-day index. onStart looks up the views, builds the day bar, registers for network and
 * update callbacks and fills the list, and onDestroyView unregisters both. The selected day, the
 * back-from-details flag and the title are static, so every instance shares them and they survive
 * the view being rebuilt. Day clicks, the matching network tasks and update callbacks all end in
 * updateView, which highlights the day, re-evaluates the create button and reloads the list.
 */
package net.caldetra.mea.view.fragments;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.controll.manager.MeaUpdateManager;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.util.AgendaFilterHelper;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.exporter.ScheduleExporter;
import net.caldetra.mea.view.adapter.MyScheduleListViewAdapter;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRelativeLayout;

public class MyScheduleFragment extends MeaFragment implements NetworkControllerListener {

    private static final String TAG = "MyScheduleFragment";
    /**
     * Set by setBackFromEventDetailsTrue and cleared in onDestroyView; while it is true,
     * onCreateView keeps the day handed over instead of choosing one from the preference.
     */
    private static boolean mBackFromEventDetails = false;
    private static String mName;


    private final MeaUserManager mCurrentUserPreferences = MeaUserManager.getInstance();

    /**
     * Static, so a day chosen before this fragment's view exists is kept; it stays null until a
     * day list with at least one entry has been loaded, and null hides the create button.
     */
    private static Day mSelectedDay;
    private List<Day> mDaysList;
    private HorizontalScrollView mDaySelection;
    /**
     * Written and read only inside enableOwnDates.
     */
    private boolean mChooseDateAfterCurrentTime;

    /**
     * Holds one text view per entry of mDaysList, in the same order, so a position here matches
     * the day's position in the list; markDayInDaySelectionBar relies on that.
     */
    private List<MeaLightTextView> mDayItemContainer;

    private MeaButton mCreateButton;

    private RecyclerView mEventList;
    private MyScheduleListViewAdapter mEventAdapter;

    private FragmentManager mFragmentManager;
    private ViewGroup mParentViewGroup;

    private MeaUpdateManager mUpdateManager;

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        super.onNetworkTaskFinished(type, data);
        // Both event types lead to the day list being reloaded from the database before the bar,
        // the create button and the event list are rebuilt from it.
        if (type == EEventType.getConfiguration || type == EEventType.getOfflineData) {
            mDaysList = getDaysList();
            dayMenuControl();
            enableOwnDates();
            updateView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mParentViewGroup = container;
        mDayItemContainer = new ArrayList<>();

        mFragmentManager = getFragmentManager();
        mDaysList = getDaysList();

        // Returning from event details keeps the day passed to setBackFromEventDetailsTrue;
        // otherwise the stored planner-day index chooses the day.
        if (!mBackFromEventDetails) {
            if (mDaysList.size() != 0) {
                // The preference holds the index as a string. An index outside the list falls back
                // to the first day, e.g. a stored 4 with three days gives index 0.
                int defaultDay = Integer.parseInt(mCurrentUserPreferences.getPlannerDay());
                if (defaultDay < 0 || defaultDay > mDaysList.size() - 1) {
                    defaultDay = 0;
                }

                mSelectedDay = mDaysList.get(defaultDay);
            }
        }
        return inflater.inflate(R.layout.my_schedule, container, false);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        // Paired with the removal in onDestroyView.
        NetworkController.getInstance().addNetworkListener(this);
        mPiwikTracker.trackScreenView("my-planner-list", null, mActivity.getApplicationContext());
        configureMyScheduleLayout();

        enableMenuButton();
        setTitle(mName);
        enableRightMultiPurposeButton(L.get("generalui//button//btn_send"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the planner of every day, as the agenda exports it with the planner filter
                new ScheduleExporter(mActivity).prepareEmailContent(BlockQueries.getInstance().getExportList(Collections.singletonList(
                        new AgendaFilterHelper.FilterData(null, L.get("features//schedule//label//lbl_my_planner"), 0, AgendaFilterHelper.eType.GENERAL)), mDaysList, false));
            }
        });

        // View assignments
        mCreateButton = (MeaButton) getView().findViewById(R.id.addEventButton);

        // The create button must be assigned before this call, because the call sets its
        // visibility, text and click handler.
        enableOwnDates();

        mEventList = (RecyclerView) getView().findViewById(R.id.eventList);
        mEventList.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter is attached to the list only in updateView, after it has been given the
        // selected day.
        mEventAdapter = new MyScheduleListViewAdapter(R.layout.item_event, mFragmentManager);
        mDaySelection = (HorizontalScrollView) getView().findViewById(R.id.daySelectionScrollView);

        // Needs mDaySelection from the line above, because it makes the bar visible before filling
        // it.
        dayMenuControl();

        // Set view if no events exists
        int scheduleEntrySize = (int) mDaoSession.getBlockDao().queryBuilder().where(BlockDao.Properties.InPlaner.eq(true)).count();
        // The placeholder appears only when no block is in the planner and the current convention
        // has no custom events; the block count has no convention condition, while the
        // custom-event query has one.
        if (scheduleEntrySize < 1 && mDaoSession.getCustomEventDao().queryBuilder().where(CustomEventDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString())).list().isEmpty()) {
            mEventList.setVisibility(View.GONE);
            disableLeftMultiPurposeButton();
            MeaLightTextView noScheduleTextView = (MeaLightTextView) getView().findViewById(R.id.noScheduleTextView);
            noScheduleTextView.setTextColor(mColors.getLighterFontColor());
            noScheduleTextView.setText(L.get("features//myplanner//label//lbl_placeholder"));
            noScheduleTextView.setVisibility(View.VISIBLE);
        }

        // check if update was successful and react on successful update
        mUpdateManager = MeaUpdateManager.getInstance();
        mUpdateManager.addListener(mUpdateListener);
        mUpdateManager.checkVersions();

        // Runs after dayMenuControl so the bar's text views exist to be highlighted.
        updateView();
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Re-evaluated on each resume, so a day whose start has passed in the meantime loses its
        // create button.
        enableOwnDates();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        NetworkController.getInstance().removeNetworkListener(this);

        // The manager is nulled after removal so a second onDestroyView does not remove it again;
        // the next onStart adds the listener again.
        if (mUpdateListener != null && mUpdateManager != null) {
            mUpdateManager.removeListener(mUpdateListener);
            mUpdateManager = null;
        }

        super.onDestroyView();

        // Cleared after the view goes away, so the next onCreateView chooses the day from the
        // preference unless setBackFromEventDetailsTrue is called again first.
        mBackFromEventDetails = false;
    }

    /**
     * Static so it can be called before a new view of this fragment is created; onCreateView then
     * skips choosing a day from the preference.
     */
    public static void setBackFromEventDetailsTrue(Day latestDay) {
        mBackFromEventDetails = true;
        mSelectedDay = latestDay;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String t) {
        mName = t;
    }

    /**
     * Re-selects the stored planner day and shows the create button only when that day has not
     * started yet. Whenever days exist, mSelectedDay is overwritten from the preference here, so
     * the selection follows the stored index.
     */
    private void enableOwnDates() {

        if (mDaysList.size() > 0) {
            int defaultDay = Integer.parseInt(mCurrentUserPreferences.getPlannerDay());
            if (defaultDay < 0 || defaultDay > mDaysList.size() - 1) {
                defaultDay = 0;
            }

            mSelectedDay = mDaysList.get(defaultDay);
        }

        // no day available, nothing can be created
        if (mSelectedDay == null) {
            mCreateButton.setVisibility(View.GONE);
            return;
        }

        // The parsed date is midnight of the selected day while currentTime holds the present
        // moment, so any day whose midnight has passed, today included, counts as past and hides
        // the button. A parse failure leaves chooseDayTime as createCalendarInstance returned it.
        String chooseDayDate = mSelectedDay.getDay_date();
        DateFormat format = Format.createSimpleDateFormat("yyyy-MM-dd");
        Calendar currentTime = Format.createCalendarInstance();
        Calendar chooseDayTime = Format.createCalendarInstance();
        try {
            chooseDayTime.setTime(format.parse(chooseDayDate));
        } catch (ParseException ignore) {
        }
        if (chooseDayTime.before(currentTime)) {
            mChooseDateAfterCurrentTime = false;
        } else {
            mChooseDateAfterCurrentTime = true;
        }

        if (mChooseDateAfterCurrentTime) {
            mCreateButton.setTextColor(mColors.getBackgroundColor());
            mCreateButton.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            mCreateButton.setText(L.get("features//myplanner//button//btn_create"));
            mCreateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSelectedDay is read when the click happens, not when the listener is set,
                    // so a later change of day is picked up.
                    CustomScheduleFragment fragment = new CustomScheduleFragment(mSelectedDay);
                    // Flags that the fragment is opened from the list
                    fragment.setComingFromList(true);
                    mViewController.changeFragment(fragment, true, true, false);
                }
            });
            mCreateButton.setVisibility(View.VISIBLE);
        } else {
            mCreateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Highlighting runs before the adapter is reloaded; when a day is selected,
     * markDayInDaySelectionBar also calls enableOwnDates.
     */
    private void updateView() {
        Log.d(TAG, "updateView");
        markDayInDaySelectionBar(mSelectedDay);
        mEventAdapter.displayMyScheduleOnDay(mSelectedDay);
        mEventList.setAdapter(mEventAdapter);
    }

    /**
     * Rebuilds the bar from scratch. The old views and their text-view references are removed
     * first, so calling it again after the days change leaves no stale items.
     */
    private void dayMenuControl() {
        mDaySelection.setVisibility(View.VISIBLE);

        mDayItemContainer.clear();
        LinearLayout dayContainer = (LinearLayout) getView().findViewById(R.id.dayContainer);
        dayContainer.removeAllViews();
        int dayMenuItemCount = mDaysList.size();
        int IndexForDays;

        for (IndexForDays = 0; IndexForDays < dayMenuItemCount; IndexForDays++) {

            String unconvertedDayDate;

            String month;
            String date;
            String day;

            // Initialise dayItem and its dayTextView for use in onCLickListener
            MeaRelativeLayout dayItem = (MeaRelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.item_day, mParentViewGroup, false);
            MeaLightTextView dayTextView = (MeaLightTextView) dayItem.findViewById(R.id.dayTextView);

            // for onCLickListener refreshing daySelection-Layout and eventList with events for clicked day
            final int dayIndex = IndexForDays;
            dayItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedDay = mDaysList.get(dayIndex);
                    mCurrentUserPreferences.setPlannerDay(String.valueOf(dayIndex));
                    updateView();
                }
            });

            // default values
            month = "-";
            date = "-";
            day = "-";

            try {
                unconvertedDayDate = mDaysList.get(IndexForDays).getDay_date();
                SimpleDateFormat inFormat;
                SimpleDateFormat outFormatDayDate;
                SimpleDateFormat outFormatMonth;
                SimpleDateFormat outFormatDay;

                String dateFormatTarget = mGlobalPreferences.getDateFormat();
                // The value DMY selects the German input pattern and German month and weekday
                // names. Any other value uses the English ones, with a two-digit day of month.
                if (dateFormatTarget.equals("DMY")) {
                    inFormat = Format.DAY_FORMAT_DE;
                    outFormatDayDate = Format.createSimpleDateFormat("d", Locale.GERMAN);
                    outFormatMonth = Format.createSimpleDateFormat("MMM", Locale.GERMAN);
                    outFormatDay = Format.createSimpleDateFormat("EEE", Locale.GERMAN);
                } else {
                    inFormat = Format.DAY_FORMAT_EN;
                    outFormatDayDate = Format.createSimpleDateFormat("dd", Locale.ENGLISH);
                    outFormatMonth = Format.createSimpleDateFormat("MMM", Locale.ENGLISH);
                    outFormatDay = Format.createSimpleDateFormat("EEE", Locale.ENGLISH);
                }

                Date wholeDate = inFormat.parse(unconvertedDayDate);
                month = outFormatMonth.format(wholeDate);
                day = outFormatDay.format(wholeDate);
                date = outFormatDayDate.format(wholeDate);

            } catch (Exception e) {
                // leave default values
            }

            // Puts the weekday in bold on the first line and the month and day on the second.
            dayTextView.setText(Html.fromHtml("<strong>" + day + "</strong>" + "<br>" + month + " " + date));
            Log.d(TAG, dayTextView.toString());

            mDayItemContainer.add(dayTextView);

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Up to five days share the screen width equally; with more, each item gets a fifth of
            // the width so the bar scrolls. E.g. 1080 pixels and 3 days give 360 per item, and 8
            // days give 216 with five visible. An empty list never reaches this division because
            // the loop does not run.
            if (mDaysList.size() <= 5) {

                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(metrics.widthPixels / mDaysList.size(), LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, param2);

            } else {

                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(metrics.widthPixels / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, param2);

            }
        }

        // A bar with one day or none offers no choice and is hidden.
        if (mDaysList.size() <= 1) {
            mDaySelection.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every item to the plain style and gives only the one at the day's index the selected
     * background. If the day is not in the list, the first item is marked instead. A null day
     * leaves the bar and the create button untouched.
     */
    private void markDayInDaySelectionBar(Day day) {
        if (day != null) {
            int indexOfDayToMark = mDaysList.indexOf(day);
            int dayItemContainerSize = mDayItemContainer.size();
            boolean dayMarked = false;

            // reset background and text color of all container elements
            for (int IndexForViews = 0; IndexForViews < dayItemContainerSize; IndexForViews++) {
                MeaLightTextView currentDayView = (mDayItemContainer.get(IndexForViews));
                currentDayView.setBackgroundResource(0);
                currentDayView.setTextColor(mColors.getCorporateLinkColor());
                // set checked background and text of selected day
                if (IndexForViews == indexOfDayToMark) {
                    currentDayView.setBackgroundResource(R.drawable.day_button_selected);
                    currentDayView.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                    currentDayView.setTextColor(mColors.getLighterBackgroundColor());
                    dayMarked = true;
                }
            }
            // Mark the first day if the current is not marked
            if (!dayMarked && dayItemContainerSize > 0) {
                MeaLightTextView currentDayView = (mDayItemContainer.get(0));
                currentDayView.setBackgroundResource(R.drawable.day_button_selected);
                currentDayView.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                currentDayView.setTextColor(mColors.getLighterBackgroundColor());
            }

            // Update the create button after changing the selected day
            enableOwnDates();
        }
    }

    /**
     * Also assigns the result to mDaysList, so callers that ignore the return value still see the
     * new list; days are ordered by their date column, ascending.
     */
    private List<Day> getDaysList() {
        List<Day> daysList = mDaoSession.getDayDao().queryBuilder().where(DayDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString())).orderAsc(DayDao.Properties.Day_date).list();
        mDaysList = daysList;
        return daysList;
    }

    /**
     * Reads each distinct date from the custom event table with raw SQL and adds a new Day for
     * every date not already in mDaysList. The cursor is closed after the loop.
     */
    private void addCustomEventDays() {
        String sql = "SELECT DISTINCT " + CustomEventDao.Properties.Date.columnName + " FROM CUSTOM_EVENT";
        Cursor cursor = mDaoSession.getDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Day day = new Day();
                day.setDay_date(cursor.getString(0));
                insertDistinct(day);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Compares by date string with a linear scan. A new day is tagged with CUSTOM_DAY_ID and
     * appended at the end, after the date-ordered days.
     */
    private void insertDistinct(Day day) {
        for (Day storedDay : mDaysList) {
            if (storedDay.getDay_date().equals(day.getDay_date())) {
                return;
            }
        }
        day.setId(MyScheduleListViewAdapter.CUSTOM_DAY_ID);
        mDaysList.add(day);
    }

    private void configureMyScheduleLayout() {
        // Colours are applied in code from mColors rather than taken from the layout, so getView
        // must already be set, as it is from onStart on.
        getView().findViewById(R.id.myScheduleLayout).setBackgroundColor(mColors.getBackgroundColor());
        getView().findViewById(R.id.dayToolbarDivider).setBackgroundColor(mColors.getSeparatorColor());
    }

    /**
     * For configuration updates both callbacks re-evaluate the create button first; every start or
     * finish then refreshes the highlight and the event list.
     */
    private MeaUpdateManager.UpdateListener mUpdateListener = new MeaUpdateManager.UpdateListener() {
        @Override
        public void updateFinished(EEventType updateEventType, String parameter) {
            if (updateEventType == EEventType.getConfiguration) {
                enableOwnDates();
            }
            updateView();
        }

        @Override
        public void updateStarted(EEventType updateEventType) {
            if (updateEventType == EEventType.getConfiguration) {
                enableOwnDates();
            }
            updateView();
        }
    };
}
