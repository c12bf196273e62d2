package net.caldetra.mea.interfaces;

import android.support.annotation.NonNull;

/** Told by MeaUserManager about profile and user changes. */
public interface UserListener {
    void profileUpdated();

    void profileGroupsUpdated();

    void userHasChanged(@NonNull String oldUser, @NonNull String newUser);
}
