package net.caldetra.mea.controll.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

/**
 * Knows the current user and keeps one set of preferences per user, keyed by member id:
 * "standardUser" is the session without login, "" no user at all.
 */
public class MeaUserManager {
    private static final String TAG = MeaUserManager.class.getSimpleName();
    private static final String PREFS = "MeaUserManager";
    private static final String KEY_CURRENT_USER = "currentUser";

    private static MeaUserManager sInstance;
    private final SharedPreferences mPrefs;
    private final List<UserListener> mUserListeners = new ArrayList<>();
    /** One object for the current user; it moves to the new user's storage on a user change. */
    private final UserPreferences mCurrentUserPreferences;

    public static synchronized MeaUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaUserManager();
        }
        return sInstance;
    }

    private MeaUserManager() {
        mPrefs = Controller.getInstance().getCurrentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mCurrentUserPreferences = new UserPreferences();
        mCurrentUserPreferences.switchTo(getCurrentUserId());
    }

    public String getCurrentUserId() {
        return mPrefs.getString(KEY_CURRENT_USER, "");
    }

    public UserPreferences getCurrentUserPreferences() {
        return mCurrentUserPreferences;
    }

    /** Makes the given user current; the listeners hear of a change. */
    public void checkAndSetUser(String userId) {
        String oldUser = getCurrentUserId();
        if (oldUser.equals(userId)) {
            return;
        }
        Log.d(TAG, "user changed from '" + oldUser + "' to '" + userId + "'");
        mPrefs.edit().putString(KEY_CURRENT_USER, userId).apply();
        mCurrentUserPreferences.switchTo(userId);
        for (UserListener listener : listeners()) {
            listener.userHasChanged(oldUser, userId);
        }
    }

    public synchronized void addUserListener(UserListener listener) {
        if (listener != null && !mUserListeners.contains(listener)) {
            mUserListeners.add(listener);
        }
    }

    public synchronized void removeUserListener(UserListener listener) {
        mUserListeners.remove(listener);
    }

    private synchronized List<UserListener> listeners() {
        return new ArrayList<>(mUserListeners);
    }

    /** Whether the profile belongs to the user group (its primary group or one of its groups). */
    public boolean isInGroup(Profile profile, Long groupId) {
        return groupId != null && (groupId == profile.getPrimaryGroup()
                || (profile.getGroups() != null && profile.getGroups().contains(String.valueOf(groupId))));
    }

    /** Index of the day My Planner shows in the current convention, "0" at first. */
    public String getPlannerDay() {
        return mCurrentUserPreferences.mPrefs.getString("plannerDay_" + currentConvention(), "0");
    }

    public void setPlannerDay(String dayIndex) {
        mCurrentUserPreferences.mPrefs.edit().putString("plannerDay_" + currentConvention(), dayIndex).apply();
    }

    /** Id of the day the agenda shows in the current convention, -1 when none was chosen. */
    public long getAgendaDay() {
        return mCurrentUserPreferences.mPrefs.getLong("agendaDay_" + currentConvention(), -1);
    }

    public void setAgendaDay(long dayId) {
        mCurrentUserPreferences.mPrefs.edit().putLong("agendaDay_" + currentConvention(), dayId).apply();
    }

    private static String currentConvention() {
        return GlobalPreferences.getInstance().getCurrentConventionString();
    }

    /** The stored data of one user. */
    public class UserPreferences {
        private static final String KEY_LOGIN_DATA = "loginData";
        private static final String KEY_SESSION = "sessionIdentifier";
        private static final String KEY_GROUPS = "groups";
        private static final String KEY_STAY_LOGGED = "stayLogged";
        private static final String KEY_EMAIL = "email";
        private static final String KEY_PASSWORD = "password";

        private SharedPreferences mPrefs;
        private ProfileResponse mLoginData;

        private UserPreferences() {
        }

        private synchronized void switchTo(String userId) {
            mPrefs = Controller.getInstance().getCurrentApplication().getSharedPreferences("user_" + userId, Context.MODE_PRIVATE);
            mLoginData = null;
        }

        /**
         * The stored login answer, null when there is none. It is kept Java-serialized: the
         * profile's timestamp setters take seconds and keep milliseconds, so a JSON round trip
         * would change them.
         */
        public synchronized ProfileResponse getLoginData() {
            if (mLoginData == null) {
                String stored = mPrefs.getString(KEY_LOGIN_DATA, null);
                if (stored != null) {
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
                        mLoginData = (ProfileResponse) in.readObject();
                    } catch (Exception e) {
                        Log.e(TAG, "stored login data unreadable: " + e.getMessage());
                    }
                }
            }
            return mLoginData;
        }

        /** Stores the login answer and its session id; the listeners hear of the profile and group changes. */
        public void setLoginData(ProfileResponse loginData) {
            boolean groupsChanged;
            synchronized (this) {
                mLoginData = loginData;
                SharedPreferences.Editor editor = mPrefs.edit();
                if (loginData == null) {
                    editor.remove(KEY_LOGIN_DATA);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                        out.writeObject(loginData);
                        out.flush();
                        editor.putString(KEY_LOGIN_DATA, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                    } catch (Exception e) {
                        Log.e(TAG, "login data not storable: " + e.getMessage());
                    }
                    if (loginData.getIdentifier() != null) {
                        editor.putString(KEY_SESSION, loginData.getIdentifier());
                    }
                }
                Set<String> groups = new HashSet<>();
                if (loginData != null && loginData.getProfile() != null && loginData.getProfile().getGroups() != null) {
                    groups.addAll(loginData.getProfile().getGroups());
                }
                groupsChanged = !groups.equals(getGroups());
                editor.putStringSet(KEY_GROUPS, groups).apply();
            }
            for (UserListener listener : listeners()) {
                listener.profileUpdated();
                if (groupsChanged) {
                    listener.profileGroupsUpdated();
                }
            }
        }

        /** The user groups of the stored profile. */
        public Set<String> getGroups() {
            return new HashSet<>(mPrefs.getStringSet(KEY_GROUPS, new HashSet<String>()));
        }

        /** The session id of the last login, "" when there is none. */
        public String getSessionIdentifier() {
            return mPrefs.getString(KEY_SESSION, "");
        }

        public void resetSessionIdentifier() {
            mPrefs.edit().remove(KEY_SESSION).apply();
        }

        /** Whether a lost session may be recovered with the stored e-mail and password. */
        public boolean getStayLogged() {
            return mPrefs.getBoolean(KEY_STAY_LOGGED, false);
        }

        public void setStayLogged(boolean stayLogged) {
            mPrefs.edit().putBoolean(KEY_STAY_LOGGED, stayLogged).apply();
        }

        public String getUserEmail() {
            return mPrefs.getString(KEY_EMAIL, "");
        }

        public void setUserEmail(String email) {
            mPrefs.edit().putString(KEY_EMAIL, email).apply();
        }

        public String getUserPassword() {
            return mPrefs.getString(KEY_PASSWORD, "");
        }

        public void setUserPassword(String password) {
            mPrefs.edit().putString(KEY_PASSWORD, password).apply();
        }
    }
}
