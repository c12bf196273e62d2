package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.dataStructures.WOIPostData;

/**
 * Orders wall posts by likes, most first; posts with as many likes newest first.
 */
public class WOIPostLikeComparator implements Comparator<WOIPostData> {

    private final WOIPostTimeComparator mTimeComparator = new WOIPostTimeComparator();

    @Override
    public int compare(WOIPostData lhs, WOIPostData rhs) {
        if (lhs.mLikes != rhs.mLikes) {
            return lhs.mLikes > rhs.mLikes ? -1 : 1;
        }
        return mTimeComparator.compare(lhs, rhs);
    }
}
