package net.caldetra.mea.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

/**
 * The app's only screen activity: the title bar, the screens in R.id.mainView and the side menu
 * (MainMenuFragment in a drawer). It starts with the splash screen and routes the back key to the
 * registered back-button listeners or the current screen.
 */
public class MainActivity extends BasicActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /** A deep link to open once the start is done (set by CustomSchemeHandler). */
    public static final String EXTRA_DEEP_LINK = "deepLink";

    private final List<BackButtonListener> mBackButtonListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DrawerLayout mDrawer;
    private String mPendingDeepLink;

    private final Runnable mRefreshTitleBar = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed()) {
                MeaFragment.refreshTitleBar(getSupportFragmentManager());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        ViewController.getInstance().setMenuDrawer(mDrawer);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshTitleBar();
            }
        });
        // the title bar follows the screens in R.id.mainView
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                refreshTitleBar();
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                refreshTitleBar();
            }
        }, false);

        mPendingDeepLink = getIntent().getStringExtra(EXTRA_DEEP_LINK);
        if (savedInstanceState == null) {
            MainMenuFragment menu = MainMenuFragment.getInstance();
            // a menu still held by an earlier activity is not moved, this activity gets its own
            if (menu.isAdded() || menu.getActivity() != null) {
                menu = new MainMenuFragment();
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.menuView, menu)
                    .replace(R.id.mainView, new SplashscreenGlobalFragment(), SplashscreenGlobalFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String link = intent.getStringExtra(EXTRA_DEEP_LINK);
        if (link != null) {
            Controller.getInstance().setCurrentActivity(this);
            // while the start screen runs, it opens the link when it is done
            if (ViewController.isFragmentActive(SplashscreenGlobalFragment.class)) {
                mPendingDeepLink = link;
            } else {
                ViewController.getInstance().deepLinkNavigation(link);
            }
        }
    }

    /** The deep link the app was started with, once; null when there is none. */
    public String consumePendingDeepLink() {
        String link = mPendingDeepLink;
        mPendingDeepLink = null;
        return link;
    }

    private void refreshTitleBar() {
        mHandler.removeCallbacks(mRefreshTitleBar);
        mHandler.post(mRefreshTitleBar);
    }

    /////////////////////////
    /* Back button */
    /////////////////////////

    /** The listener added last gets the back key (and the title bar's back button). */
    public void setBackButtonListener(BackButtonListener listener) {
        if (listener != null && !mBackButtonListeners.contains(listener)) {
            mBackButtonListeners.add(listener);
        }
    }

    public void removeBackButtonListener(BackButtonListener listener) {
        mBackButtonListeners.remove(listener);
    }

    /**
     * An open menu is closed; otherwise the last back-button listener or, without one, the
     * current screen handles the key.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            ViewController.getInstance().closeMenu();
            return;
        }
        if (!mBackButtonListeners.isEmpty()) {
            mBackButtonListeners.get(mBackButtonListeners.size() - 1).backButtonPressed();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainView);
        if (current instanceof MeaFragment) {
            ((MeaFragment) current).performBackButton();
        } else {
            handleBackButton();
        }
    }

    /** The default back step: pops the back stack, with an empty one the app is left. */
    public void handleBackButton() {
        Log.d(TAG, "handleBackButton");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRefreshTitleBar);
        mBackButtonListeners.clear();
        super.onDestroy();
    }

    /////////////////////////
    /* Push */
    /////////////////////////

    /** The push registration id, null while the device is not registered. */
    public static String getGCMRegID() {
        if (PushController.mCurrentRegistrationId != null && !PushController.mCurrentRegistrationId.isEmpty()) {
            return PushController.mCurrentRegistrationId;
        }
        Context context = Controller.getInstance().getCurrentApplication();
        if (context == null) {
            return null;
        }
        String regId = GCMRegistrar.getRegistrationId(context);
        return regId.isEmpty() ? null : regId;
    }
}
