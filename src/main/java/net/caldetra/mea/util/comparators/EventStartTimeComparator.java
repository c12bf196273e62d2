package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.dataStructures.EventData;

/**
 * Orders events by day, then start time, then end time. Times are "H:mm" or "HH:mm[:ss]"; a
 * missing time (null, empty or "null") sorts after every set one.
 */
public class EventStartTimeComparator implements Comparator<EventData> {

    @Override
    public int compare(EventData lhs, EventData rhs) {
        int result = dayOf(lhs).compareTo(dayOf(rhs));
        if (result == 0) {
            result = compareMinutes(minutesOf(lhs.mStartTime), minutesOf(rhs.mStartTime));
        }
        if (result == 0) {
            result = compareMinutes(minutesOf(lhs.mEndTime), minutesOf(rhs.mEndTime));
        }
        return result;
    }

    private static String dayOf(EventData eventData) {
        return eventData.mDay != null && eventData.mDay.getDay_date() != null ? eventData.mDay.getDay_date() : "";
    }

    private static int compareMinutes(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Minutes after midnight, Integer.MAX_VALUE for a missing or unreadable time.
     */
    private static int minutesOf(String time) {
        if (time == null) {
            return Integer.MAX_VALUE;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
