package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The start screen: loads the global configuration (colours, texts, start and splash images)
 * and the convention list from the server, shows the splash image in the corporate colours and then goes on: with a
 * stored login (restored) or a session without login to the current convention's dashboard or
 * the convention list, with login disabled into a session without login, otherwise to the login.
 * A deep link the app was started with is opened afterwards.
 */
public class SplashscreenGlobalFragment extends MeaFragment {
    private static final String TAG = SplashscreenGlobalFragment.class.getSimpleName();
    private String mName;
    private View mLayout;
    private boolean mRedirected;

    public SplashscreenGlobalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.splashscreen_global_fragment, container, false);
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("");
        disableMenuButton();
        disableBackButton();
        disableLeftMultiPurposeButton();
        disableRightMultiPurposeButton();
        mViewController.setSlideOutMenuEnabled(false);
        mPiwikTracker.trackScreenView("splashscreen", null, mActivity.getApplicationContext());
        showSplash();

        if (!mRedirected) {
            mNetworkController.addNetworkListener(this);
            mNetworkController.handleRequest(EEventType.globalConfig);
        }
    }

    @Override
    public void onStop() {
        mNetworkController.removeNetworkListener(this);
        super.onStop();
    }

    /** The splash image (if the configuration has one) on the corporate colour. */
    private void showSplash() {
        mLayout.setBackgroundColor(mColors.getCorporateBackgroundColor());
        ProgressBar progress = (ProgressBar) mLayout.findViewById(R.id.splashProgress);
        progress.getIndeterminateDrawable().setColorFilter(mColors.getCorporateContrastColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
        ImageView image = (ImageView) mLayout.findViewById(R.id.splashImage);
        String splashImage = mGlobalPreferences.getSplashscreenImage();
        if (Utils.hasContent(splashImage)) {
            Glide.with(this).load(splashImage).into(image);
        } else {
            image.setImageDrawable(null);
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        super.onNetworkTaskFinished(type, data);
        if (mRedirected || mActivity == null || mActivity.isDestroyed()) {
            return;
        }
        String result = data != null && data.length > 0 && data[0] instanceof String ? (String) data[0] : "-1";
        if (type == EEventType.getConvention && !result.equals("-69")) {
            // the convention list is stored (or stays as it was when offline)
            redirect();
            return;
        }
        if (type != EEventType.globalConfig) {
            return;
        }
        if (result.equals("-69")) {
            // interrupted, the request is sent again
            return;
        }
        if (result.equals("-1") && mGlobalPreferences.getGlobalVersionConfig() == -1) {
            // nothing stored to start with: try again
            Utils.alert(L.get("generalui//alert//alerttitle//alert_title_error"),
                    L.get("generalui//alert//AlertMessage//alert_msg_internet_error"),
                    L.get("generalui//button//btn_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mNetworkController.handleRequest(EEventType.globalConfig);
                        }
                    }, mActivity);
            return;
        }
        // new colours and images of the configuration
        mColors.updateAll();
        if (isAdded() && mLayout != null) {
            showSplash();
        }
        // the convention list, then on
        mNetworkController.handleRequest(EEventType.getConvention);
    }

    private void redirect() {
        if (mRedirected || !isAdded()) {
            return;
        }
        mRedirected = true;
        mNetworkController.removeNetworkListener(this);

        boolean hasStoredLogin = !mSessionController.isLoggedIn()
                && MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData() != null;
        if (hasStoredLogin) {
            mSessionController.restoreLogin();
        }

        MeaFragment next;
        if (mSessionController.isLoggedIn() || mSessionController.isNoLoginSession()) {
            next = nextAfterSession();
        } else if (!mGlobalPreferences.getLoginEnabled()) {
            mSessionController.startNoLoginSession();
            next = nextAfterSession();
        } else {
            next = new LoginFragment();
        }
        Log.d(TAG, "redirect to " + next.getClass().getSimpleName());
        mViewController.changeFragment(next, false, true, true);

        String deepLink = mActivity.consumePendingDeepLink();
        if (deepLink != null) {
            mViewController.deepLinkNavigation(deepLink);
        }
    }

    /** The dashboard of the current convention, the convention list without one. */
    private MeaFragment nextAfterSession() {
        if (mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            return new ConventionOverviewFragment();
        }
        return new DashboardFragment();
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
