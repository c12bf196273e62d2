/*
 * Holds the event rows for one schedule day and keeps its filter settings (appointment
 * availability, planner-only, category ids) in a ScheduleFragment.ScheduleConfig that the base
 * class holds. The setters only store values; nothing in this class fills or notifies
 * mEventDataList.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.interfaces.IOnResume;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.view.fragments.ScheduleFragment;

public class EventListViewAdapter extends EventListAdapterBase {

    private static final String TAG = "EventListViewAdapter";

    public EventListViewAdapter(int layResId, FragmentManager fManager) {
        this.mEventDataList = new ArrayList<>();
        this.mLayoutResourceId = layResId;
        this.mFragmentManager = fManager;
    }

    @Override
    public void setOnResumeNotifier(IOnResume onResumeNotifier) {
        super.setOnResumeNotifier(onResumeNotifier);
    }

    /**
     * Only records the day; the list is neither reloaded nor notified here.
     */
    public void displayEventsByDay(Day currentDay){
        this.mCurrentDay = currentDay;
    }

    public int getListSize(){
        return mEventDataList.size();
    }

    public void setAppointmentAvailable(boolean available) {
        scheduleConfig.isAppointmentAvailable = available;
    }

    public boolean isAppointmentAvailable() {
        return scheduleConfig.isAppointmentAvailable;
    }

    public void setOnlyPlaner(boolean onlyPlanner) {
        scheduleConfig.isPlannerOnly = onlyPlanner;
    }

    public boolean isOnlyPlanner() {
        return scheduleConfig.isPlannerOnly;
    }

    /**
     * Stores the given list reference as the category filter, without copying it.
     */
    public void setCatFilter(List<Long> catIds) {
        scheduleConfig.cats = catIds;
    }

    /**
     * Replaces the whole config object, so changes made earlier through the setters above are lost
     * unless the new object carries them.
     */
    public void setScheduleConfig(ScheduleFragment.ScheduleConfig scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

}
