package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;

/**
 * Orders by position, speakers without one last, and by case-insensitive last name when both
 * positions are equal or both null.
 */
public class SpeakerComparator implements Comparator<EventsHaveSpeakers>{

    @Override
    public int compare(EventsHaveSpeakers lhs, EventsHaveSpeakers rhs) {
        int result;
        if(lhs.getPosition() == null ? rhs.getPosition() == null : lhs.getPosition().equals(rhs.getPosition())){
            result = lhs.getPerson().getLastname().compareToIgnoreCase(rhs.getPerson().getLastname());
        } else if(lhs.getPosition() == null || rhs.getPosition() == null) {
            // a speaker without a position comes after those with one
            result = lhs.getPosition() == null ? 1 : -1;
        } else {
            result = lhs.getPosition().compareTo(rhs.getPosition());
        }
        return result;
    }
}
