package net.caldetra.mea.interfaces;

import android.support.annotation.Nullable;

public interface ConventionListener {
    /** Told when the current convention changes (null = none). */
    interface ConventionState {
        void onConventionStateChanged(@Nullable Long oldConvId, @Nullable Long newConvId);
    }
}
