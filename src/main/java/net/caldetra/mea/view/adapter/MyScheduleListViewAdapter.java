/*
 * Builds the "my schedule" list for one day. It combines the current convention's planner blocks
 * for that day with the user's non-deleted custom events on that date, all sorted by start time.
 * Custom events are wrapped in made-up Event and Block objects so they can be shown like regular
 * rows. Detail screens opened from this list are flagged as coming from my schedule.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.customQueries.DayQueries;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;
import net.caldetra.mea.view.fragments.EventDetailsFragment;

public class MyScheduleListViewAdapter extends EventListAdapterBase {
    /**
     * Day id of a day that holds only custom events; for this day the block query is skipped.
     */
    public static final long CUSTOM_DAY_ID = -1;

    private GlobalPreferences mGlobalPreferences;

    public MyScheduleListViewAdapter(int layResId, FragmentManager fManager) {
        this.mEventDataList = new ArrayList<>();
        this.mLayoutResourceId = layResId;
        this.mFragmentManager = fManager;
        mGlobalPreferences = GlobalPreferences.getInstance();
    }

    /**
     * Clears and refills the list, and a null day leaves it empty. The method does not call
     * notifyDataSetChanged.
     */
    public void displayMyScheduleOnDay(Day day) {
        mEventDataList.clear();

        if (day != null) {
            if (day.getId() == CUSTOM_DAY_ID) {
                addCustomEvents(day);
                Collections.sort(mEventDataList, new EventStartTimeComparator());
            } else {
                // The Day entity is refreshed only while it still exists in the database.
                if (DayQueries.getInstance().dayExists(day.getId())) {
                    day.refresh();
                }

                DaoSession daoSession = DatabaseController.getDaoSession();
                // Selects planner blocks by day id and current convention.
                List<Block> blockList = daoSession.getBlockDao().queryBuilder().where(
                        BlockDao.Properties.InPlaner.eq(true),
                        BlockDao.Properties.Day_id.eq(day.getId()),
                        BlockDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString())).list();

                for (Block currentBlock : blockList) {

                    mEventDataList.add(new EventData(currentBlock.getDay(), currentBlock, currentBlock.getEvent(), false) {
                        @Override
                        public String initSearchTerm() {
                            return null;
                        }
                    });
                }

                addCustomEvents(day);

                Collections.sort(mEventDataList, new EventStartTimeComparator());
            }
        }
    }

    @Override
    protected void setComingFromListAttribute(EventDetailsFragment eventDetailFragment) {
        eventDetailFragment.setComingFromMySchedule();
    }

    private void addCustomEvents(Day day) {
        DaoSession daoSession = DatabaseController.getDaoSession();
        // Custom events are matched by the day's date text rather than its id, so this query also
        // works for CUSTOM_DAY_ID.
        List<CustomEvent> eventList = daoSession.getCustomEventDao().queryBuilder().where(
                CustomEventDao.Properties.Date.eq(day.getDay_date()),
                CustomEventDao.Properties.Deleted.eq(false),
                CustomEventDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString())
        ).list();


        for (CustomEvent event : eventList) {

            Event e = new Event();
            // The made-up Event takes the custom event's id and title and is typed as an event
            // with details.
            e.setId(event.getId());
            e.setName(event.getTitle());
            e.setHasDetail("1");
            e.setType("event");
            EventData eventData = new EventData() {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            };

            eventData.mStartTime = event.getStart();
            eventData.mEndTime = event.getEnd();
            eventData.mEvent = e;
            eventData.mDay = day;
            eventData.mRoom = "";

            // Add a Block with start and end time for having expected data in the EventData
            Block b = new Block();
            // Custom times come without seconds, so ":00" is appended to match the HH:mm:ss block
            // times; for example, 14:30 becomes 14:30:00.
            b.setStart(event.getStart() + ":00");
            b.setEnd(event.getEnd() + ":00");

            eventData.mBlock = b;
            // mCustomEvent keeps the source record next to the flag.
            eventData.mIsCustomEvent = true;
            eventData.mCustomEvent = event;
            mEventDataList.add(eventData);
        }

    }
}
