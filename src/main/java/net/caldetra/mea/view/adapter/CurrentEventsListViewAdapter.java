/*
 * Lists the blocks from today's Day of the current convention that are running right now, each
 * wrapped as EventData and marked with whether it is in the user's planner. The rows are sorted by
 * start time. The constructor fills the list once, so refreshDataFromDB must be called again for
 * the list to follow the clock.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;

public class CurrentEventsListViewAdapter extends EventListAdapterBase {

    public CurrentEventsListViewAdapter(int layResId, FragmentManager fManager) {
        this.mEventDataList = new ArrayList<EventData>();
        this.mLayoutResourceId = layResId;
        this.mFragmentManager = fManager;
        refreshDataFromDB();
    }

    /**
     * Finds the Day whose date matches today's formatted date for the current convention and keeps
     * blocks where start < now < end, comparing only times of day. Example: a block from 10:00:00
     * to 11:30:00 is kept at 10:45:12 but not at exactly 10:00:00.
     */
    public void refreshDataFromDB() {
        // get events on-the-fly
        mEventDataList.clear();

        Day currentDay;

        // The time is parsed again later with the same pattern as the block times, so both sides
        // compare as times of day only.
        String today = Format.DAY_FORMAT.format(new Date());
        SimpleDateFormat simpleDateFormat = Format.createSimpleDateFormat("HH:mm:ss");
        String time = simpleDateFormat.format(new Date());

        DaoSession daoSession = DatabaseController.getDaoSession();

        //current date
        currentDay = daoSession.getDayDao().queryBuilder().where(
                DayDao.Properties.Day_date.eq(today),
                DayDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString())).unique();

        if (currentDay != null) {
            // Drops the cached block list so that getBlockList loads it again from the database.
            currentDay.resetBlockList();
            for (final Block block : currentDay.getBlockList()) {
                boolean isInTime;
                try {
                    SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm:ss");
                    Date startTime = dateFormatter.parse(block.getStart());
                    Date actualTime = dateFormatter.parse(time);

                    String end = block.getEnd();
                    Date endTime;
                    // A block without end text is compared against 24:00:00.
                    if (!Utils.hasContent(end)) {
                        endTime = dateFormatter.parse("24:00:00");
                    } else {
                        endTime = dateFormatter.parse(end);
                    }

                    isInTime = startTime.before(actualTime) && endTime.after(actualTime);
                } catch (Exception e) {
                    isInTime = false;
                }

                if (isInTime) {
                    final Event event = block.getEvent();
                    boolean isInPlaner = UserDataHelper.isInPlaner(block);

                    mEventDataList.add(new EventData(currentDay, block, event, isInPlaner) {
                        @Override
                        public String initSearchTerm() {
                            return null;
                        }
                    });
                }
            }

            Collections.sort(mEventDataList, new EventStartTimeComparator());
        }
        // Notifies even when no Day matches, so the list is emptied.
        this.notifyDataSetChanged();
    }
}
