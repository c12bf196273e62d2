package net.caldetra.mea.util.profile;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

/**
 * Keeps the convention settings of the logged-in user (chat, e-mail flag, matchmaking tags, rank,
 * score) the same in the profile and in the convention profile stored for the current convention.
 * Without a login or a current convention there is nothing to sync, which counts as success.
 */
public class InternalUserSync {
    private static final String TAG = InternalUserSync.class.getSimpleName();

    public interface InternalUserSyncCb {
        void success();

        void failed();
    }

    /** Stores the settings of the logged-in profile as the convention profile (after a login). */
    public static void syncDbWithProfile(InternalUserSyncCb callback) {
        sync(callback, true);
    }

    /** Takes the stored convention profile into the logged-in profile (on entering a convention). */
    public static void syncProfileWithDb(InternalUserSyncCb callback) {
        sync(callback, false);
    }

    private static void sync(InternalUserSyncCb callback, boolean toDb) {
        ProfileResponse loginData = SessionController.getInstance().getLoginData();
        if (!SessionController.getInstance().isLoggedIn() || loginData == null || loginData.getProfile() == null
                || GlobalPreferences.getInstance().getCurrentConventionLong() == null) {
            callback.success();
            return;
        }
        try {
            if (toDb) {
                ConventionQueries.getInstance().updateConventionProfileOptionalSettings(loginData.getProfile());
            } else {
                loginData.setProfile(ConventionQueries.getInstance().addConventionProfileToProfile(loginData.getProfile()));
                MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(loginData);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "profile sync failed: " + e.getMessage());
            callback.failed();
            return;
        }
        callback.success();
    }
}
