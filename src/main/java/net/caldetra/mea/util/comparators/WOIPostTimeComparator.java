/*
 * Sorts wall posts by mTimeInS alone; WOIPostLikeComparator falls back on it for equal likes.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.dataStructures.WOIPostData;

/**
 * Orders wall posts newest first.
 */
public class WOIPostTimeComparator implements Comparator<WOIPostData> {

    @Override
    public int compare(WOIPostData lhs, WOIPostData rhs) {
        // The larger mTimeInS comes first, so a post at 200 precedes one at 100.
        return lhs.mTimeInS > rhs.mTimeInS ? -1 : (lhs.mTimeInS == rhs.mTimeInS ? 0 : 1);
    }
}
