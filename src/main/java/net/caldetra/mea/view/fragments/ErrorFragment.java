/*
 * Shows an error screen and, after a fixed delay, moves on to a screen chosen by the session
 * state. The constructor flag, restored from the arguments in onCreateView, asks for a return to
 * the convention overview. onResume works out whether a logged-in user goes to the dashboard,
 * resets localization and the current convention for a convention error or a no-login session,
 * shows a toast and starts a one-shot timer, which onPause cancels. When the timer finishes, it
 * opens the convention overview, the login or the dashboard.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

public class ErrorFragment extends MeaFragment {

    private static final String TAG = "ErrorFragment";
    /**
     * Delay in milliseconds (2.5 s), passed as both the length and the tick interval, so the timer
     * acts as a single delay and only onFinish matters.
     */
    private static final long REDIRECT_TO_START_TIME = 2500;

    private String mName;
    private CountDownTimer mTransitionTimer;

    /**
     * mRedirectToStartPage is set in onResume when a session is logged in and no convention error
     * was flagged.
     */
    private boolean mRedirectToConventionPage, mRedirectToStartPage;

    public ErrorFragment() {
        mRedirectToConventionPage = false;
        mRedirectToStartPage = false;
    }

    public ErrorFragment(boolean redirectConvention) {
        mRedirectToConventionPage = redirectConvention;
        mRedirectToStartPage = false;
        // kept for a fragment the system recreates through the no-argument constructor
        Bundle args = new Bundle();
        args.putBoolean("redirectConvention", redirectConvention);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Arguments take precedence over the field, so the flag survives recreation through the
        // no-argument constructor.
        if (getArguments() != null) {
            mRedirectToConventionPage = getArguments().getBoolean("redirectConvention");
        }
        final View layout = inflater.inflate(R.layout.error_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());

        // Created here but started in onResume, so onCreateView must run first.
        mTransitionTimer = new CountDownTimer(REDIRECT_TO_START_TIME, REDIRECT_TO_START_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                // The convention flag is checked first, so it wins even over a valid session.
                if (mRedirectToConventionPage) {
                    mGlobalPreferences.clearConventionHistory();
                    mGlobalPreferences.setCurrentConvention("");

                    mViewController.changeFragment(new ConventionOverviewFragment(), false, false);
                } else if (!mRedirectToStartPage) {
                    // no valid session: clear the convention and return to the login
                    mGlobalPreferences.clearConventionHistory();
                    mGlobalPreferences.setCurrentConvention("");

                    mViewController.changeFragment(new LoginFragment(), false, false);
                } else {
                    // user has a valid session, so we redirect to the dashboard
                    mViewController.changeFragment(new DashboardFragment(), false, false);
                }
            }
        };

        return layout;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mViewController.closeMenu();
        disableBackButton();
        disableRightMultiPurposeButton();
        disableLeftMultiPurposeButton();
        disableMenuButton();

        // Are we in a convention and logged in?
        if (SessionController.getInstance().isLoggedIn() && !mRedirectToConventionPage) {
            mRedirectToStartPage = true;
        } else if (mRedirectToConventionPage || SessionController.getInstance().isNoLoginSession()) {
            L.resetLocalization();
            GlobalPreferences.getInstance().setCurrentConvention("");
        }

        // Started on every resume and cancelled in onPause, so coming back restarts the full 2.5 s
        // delay.
        mTransitionTimer.start();

        if (mRedirectToConventionPage) {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.errorConvention), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mTransitionTimer.cancel();
        super.onPause();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
