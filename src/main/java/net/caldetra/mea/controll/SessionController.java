/*
 * Keeps the app's single session state: whether a member is logged in, the last accepted profile
 * response, and whether a no-login session with the fixed user id "standardUser" is running. login
 * checks a profile response, makes the member MeaUserManager's current user, stores the response
 * in that user's preferences and starts a profile sync. logout and logoutAndRedirect clear the
 * same state and send a push unregister request; logoutAndRedirect also shows the splash screen
 * once that request reports success. restoreLogin replays stored data through login, then asks the
 * server to update the login; sessionLost logs out, calls killAll on NetworkController and shows
 * the error fragment.
 */
package net.caldetra.mea.controll;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.google.GCMPushRequest;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.UpdateLoginRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.profile.InternalUserSync;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ErrorFragment;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

public class SessionController {
    private static final String TAG = SessionController.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SessionController sInstance;
    /**
     * Set only by a successful login and cleared by both logout paths; its identifier fills in
     * later responses that lack one.
     */
    private ProfileResponse mLoginData;
    private boolean mLoggedIn;
    /**
     * Set by startNoLoginSession, and also by isNoLoginSession whenever the current user id is
     * "standardUser".
     */
    private boolean mIsNoLoginSession;

    public static SessionController getInstance() {
        if(sInstance == null) {
            sInstance = new SessionController();
        }
        return sInstance;
    }

    /**
     * Logs out first, so an active member session and its push registration end before the current
     * user becomes "standardUser".
     */
    public void startNoLoginSession() {
        Log.d(TAG, "*** Start no login session - logout old user if session running ***");
        logout();
        MeaUserManager.getInstance().checkAndSetUser("standardUser");
        mIsNoLoginSession = true;
    }

    public void stopNoLoginSession() {
        if(mIsNoLoginSession) {
            // A login has already made its member the current user, who stays.
            if(MeaUserManager.getInstance().getCurrentUserId().equals("standardUser")) {
                MeaUserManager.getInstance().checkAndSetUser("");
            }
            mIsNoLoginSession = false;
            Log.d(TAG, "*** Stop no login session ***");
        }
    }

    /**
     * Derives the flag from the current user, so a "standardUser" set without startNoLoginSession
     * still counts; this method only ever sets the flag, never clears it.
     */
    public boolean isNoLoginSession() {
        if(MeaUserManager.getInstance().getCurrentUserId().equals("standardUser") && !mIsNoLoginSession) {
            mIsNoLoginSession = true;
        }
        return mIsNoLoginSession;
    }

    /**
     * Returns true only when checkLoginData passes and a session id is present, either in the
     * response or carried over; every failure calls logout, which does nothing unless a login was
     * active.
     */
    public boolean login(ProfileResponse loginData) {
        boolean loginSuccess = false;
        // The one object of the current user: checkAndSetUser moves it to the member, so
        // setLoginData further down writes to the member's preferences.
        MeaUserManager.UserPreferences currentUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();
        if(checkLoginData(loginData)) {
            // Example: a member logged in with identifier "abc"; a later response without an
            // identifier gets "abc", so the session id check below passes.
            if(loginData.getIdentifier() == null && mLoginData != null) {
                loginData.setIdentifier(mLoginData.getIdentifier());
                Log.d(TAG, "*** Restored previous session id after setup-connection ***");
            }
            MeaUserManager.getInstance().checkAndSetUser(loginData.getProfile().getMemberId());
            String sessionId = loginData.getIdentifier();
            if(sessionId != null) {
                mLoggedIn = true;
                GlobalPreferences.getInstance().setMemberIdForService(loginData.getProfile().getMemberId());
                // Runs after the member became current, so the "standardUser" check inside
                // stopNoLoginSession fails and the member is kept.
                stopNoLoginSession();
                mLoginData = loginData;
                currentUserPreferences.setLoginData(loginData);
                loginSuccess = true;
                // The sync result is only logged; login returns without waiting for it.
                InternalUserSync.syncDbWithProfile(new InternalUserSync.InternalUserSyncCb() {
                    @Override
                    public void success() {
                        Log.d(TAG, "profile sync success");
                    }

                    @Override
                    public void failed() {
                        Log.e(TAG, "profile sync failed");
                    }
                });
                Log.d(TAG, "*** Login Success ***");
            } else {
                Log.d(TAG, "*** Login Failed | Profile response did not contain session id ***");
                logout();
            }
        } else {
            Log.d(TAG, "*** Login data not found ***");
            logout();
        }

        return loginSuccess;
    }

    /**
     * Unlike logout, clears the stored data before the state fields, and passes a callback that
     * moves to the splash screen.
     */
    public void logoutAndRedirect() {
        if(mLoggedIn) {
            Log.d(TAG, "*** Logout & Redirect ***");
            MeaUserManager.getInstance().checkAndSetUser("");
            MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(null);
            MeaUserManager.getInstance().getCurrentUserPreferences().resetSessionIdentifier();
            BaseRequest.CallbackWithParams callbackWithParams = new BaseRequest.CallbackWithParams() {
                @Override
                public void callback(Object params) {
                    // Only this exact body triggers the redirect; sendGCMLogoutRequest supplies
                    // the same string itself when there is no push token.
                    if(params instanceof String && ((String)params).equals("{\"success\":true}")) {
                        ViewController.getInstance().changeFragment(new SplashscreenGlobalFragment(), false, true, true);
                    }
                }
            };
            mLoggedIn = false;
            mLoginData = null;
            sendGCMLogoutRequest(callbackWithParams);
        }
    }

    public void logout() {
        if(mLoggedIn) {
            Log.d(TAG, "*** Logout ***");
            mLoggedIn = false;
            mLoginData = null;
            MeaUserManager.getInstance().checkAndSetUser("");
            MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(null);
            MeaUserManager.getInstance().getCurrentUserPreferences().resetSessionIdentifier();
            sendGCMLogoutRequest(null);
        }
    }
    /**
     * Each interruption starts a new request with the same callback, so the redirect still happens
     * after a retry.
     */
    private void sendGCMLogoutRequest(@Nullable final BaseRequest.CallbackWithParams callbackWithParams) {
        if (PushController.mCurrentRegistrationId == null) {
            // Not registered for push (the request would fail on the missing token): nothing to unlink.
            if (callbackWithParams != null) {
                callbackWithParams.callback("{\"success\":true}");
            }
            return;
        }
        GCMPushRequest gcmPushRequest = new GCMPushRequest(PushController.mCurrentRegistrationId, "") {
            @Override
            protected void interrupted() {
                sendGCMLogoutRequest(callbackWithParams);
            }
        };
        gcmPushRequest.setPriority(Thread.MAX_PRIORITY);
        gcmPushRequest.setCallbackWithParams(callbackWithParams);
        // On the serial executor this request runs one at a time with other tasks on that
        // executor.
        gcmPushRequest.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    public ProfileResponse getLoginData() {
        return mLoginData;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Reads from the current user's preferences; null or invalid stored data fails in login and
     * returns false.
     */
    public boolean restoreLogin() {
        ProfileResponse loginData = MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData();
        boolean restoreSuccess = login(loginData);

        if(restoreSuccess) {
            updateLogin();
        }
        Log.d(TAG, "*** Restore Login: " + restoreSuccess + " ***");
        return restoreSuccess;
    }

    /**
     * A new request is started on each interruption.
     */
    public void updateLogin() {
        new UpdateLoginRequest() {
            @Override
            protected void interrupted() {
                updateLogin();
            }
        }.execute();
    }

    /**
     * Logs out before killAll and before the error screen, so no login state is left for other
     * requests to use.
     */
    public void sessionLost() {
        logout();
        NetworkController.getInstance().killAll();
        goToErrorFragment();
        Log.d(TAG, "*** Session Ultimately Lost ***");
    }

    private void goToErrorFragment() {
        // The null check must come first, because alreadyAtErrorFragment reads the activity's
        // fragment manager without checking for null.
        if (Controller.getInstance().getCurrentActivity() != null && !alreadyAtErrorFragment()) {
            startErrorFragmentOnUiThread();
        }
    }

    private boolean alreadyAtErrorFragment() {
        boolean atErrorFragment = false;
        List<Fragment> fragments = Controller.getInstance().getCurrentActivity().getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragments) {
            // Entries in the fragment list can be null and are skipped; only a visible
            // ErrorFragment counts.
            if(fragment != null && fragment.isVisible() && fragment instanceof ErrorFragment) {
                atErrorFragment = true;
                break;
            }
        }
        return atErrorFragment;
    }

    private void startErrorFragmentOnUiThread() {
        final BasicActivity activity = Controller.getInstance().getCurrentActivity();
        // Reads the activity again and skips a finishing one, because this may run off the UI
        // thread and the transaction must not target a closing activity.
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, new ErrorFragment());
                    ViewController.getInstance().performFragmentTransaction(transaction);
                }
            });
        }
    }

    /**
     * Sends nothing without a push registration id; the convention id is passed as read, even if
     * it is null.
     */
    public void updateSessionIDRelatedFunctions() {
        String regID = MainActivity.getGCMRegID();
        String conventionID = GlobalPreferences.getInstance().getCurrentConventionString();
        if (regID != null) {
            sendGCMRequest(regID, conventionID);
        }
    }

    private void sendGCMRequest(final String regID, final String conventionID) {
        new GCMPushRequest() {
            @Override
            protected void interrupted() {
                sendGCMRequest(regID, conventionID);
            }
        }.execute(regID, conventionID);
    }

    /**
     * Accepts only the exact status strings "success", "200" or "ok". Example: status "200" with a
     * profile and no error passes, while "OK" fails because equals is case-sensitive.
     */
    private boolean checkLoginData(ProfileResponse loginData) {
        return loginData != null && loginData.getProfile() != null && loginData.getError() == null &&
                loginData.getStatus() != null && (loginData.getStatus().equals("success")|| loginData.getStatus().equals("200") || loginData.getStatus().equals("ok"));
    }
}
