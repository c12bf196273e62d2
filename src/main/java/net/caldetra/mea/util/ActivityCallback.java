package net.caldetra.mea.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.MainMenuFragment;

/**
 * Registers each newly created or resumed activity as Controller's current activity and, when the current
 * MainActivity is destroyed, drops the menu and network state bound to it.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityCallback.class.getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.e(TAG, "created " + activity);
        Controller.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "started " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.e(TAG, "resumed " + activity);
        // The activity the user returns to is current again, so its destroy finds itself here.
        Controller.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.e(TAG, "destroy " + activity);
        // Only the current activity triggers cleanup. Destroying an older MainActivity after a
        // newer one has become current leaves the state untouched.
        if(activity instanceof MainActivity && activity == Controller.getInstance().getCurrentActivity()) {
            //when we have a MainActivity and the activity we are currently get destroyed we must make sure
            //we clear everything that is bound to the currently generated menu and so on
            Controller.getInstance().setCurrentActivity(null);
            // Notifiers and network listeners are cleared before the early returns below, so they
            // are dropped even when no menu was built.
            MainMenuFragment.clearMenuNotifiers();
            NetworkController.getInstance().clearNetworkListenerList();

            //No menu was initialized so we have nothing to reset
            if(!MainMenuFragment.isMainMenuFragmentInitialized()) {
                return;
            }

            //in case there is no current selected convention at the moment return
            if(GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()) {
                return;
            }

            //reset instance flags to re-generate the menu and refresh items
            MainMenuFragment.getInstance().resetMenu();
            MainMenuFragment.reset();
        }
    }
}
