/*
 * Gives a Comparator for sorting Convention lists by getId() alone, with no other tie-break.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Convention;

/**
 * Orders conventions by ascending id.
 */
public class CoventionIdComperator implements Comparator<Convention> {

    @Override
    public int compare(Convention lhs, Convention rhs) {
        // Yields -1, 0 or 1 from two comparisons instead of a subtraction.
        return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
    }
}
