package net.caldetra.mea.controll;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import net.caldetra.mea.Main;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.google.GCMIntentService;
import net.caldetra.mea.google.GCMPushRequest;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.ActivityCallback;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.PiwikTracker;
import net.caldetra.mea.view.activities.BasicActivity;

/**
 * Central singleton: sets the app up at the start and knows the application, the current activity
 * and the app version.
 */
public class Controller {
    private static final String TAG = Controller.class.getSimpleName();
    /** Sender id of the push registration (the same one GCMIntentService is built with). */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static Controller sInstance;
    private Application mApplication;
    private BasicActivity mCurrentActivity;

    public static synchronized Controller getInstance() {
        if (sInstance == null) {
            sInstance = new Controller();
        }
        return sInstance;
    }

    private Controller() {
    }

    /**
     * Called once from Main.onCreate: settings, database, localisation, activity tracking, push,
     * analytics and the Bluetooth receiver of the beacons.
     */
    public void initialize(Application application) {
        mApplication = application;
        AppSettings.initialize(application);
        DatabaseController.initialize(application);
        L.initialize();
        Format.initialize();
        application.registerActivityLifecycleCallbacks(new ActivityCallback());
        GCMIntentService.init();
        PushController.registerPushReceiver(application);
        registerPush();
        PiwikTracker.getInstance();
        if (application instanceof Main) {
            // Main registers this receiver right after initialize; beacon scanning follows Bluetooth on/off
            ((Main) application).initBluetoothReceiver();
        }
        Log.d(TAG, "initialized, version " + getFullVersion());
    }

    /**
     * Asks GCM for a registration id when there is none; a known id that the server does not have
     * yet is sent again (GCMIntentService.onRegistered sends a new one).
     */
    private void registerPush() {
        String regId = GCMRegistrar.getRegistrationId(mApplication);
        if (regId.isEmpty()) {
            GCMRegistrar.register(mApplication, GCM_SENDER_ID);
            return;
        }
        PushController.mCurrentRegistrationId = regId;
        if (!GCMRegistrar.isRegisteredOnServer(mApplication)) {
            sendPushRegistration(regId, GlobalPreferences.getInstance().getCurrentConventionString());
        }
    }

    private void sendPushRegistration(final String regId, final String conventionId) {
        new GCMPushRequest(regId, conventionId) {
            @Override
            protected void interrupted() {
                sendPushRegistration(regId, conventionId);
            }
        }.execute();
    }

    /** The version name of the manifest, e.g. "2.4.1". */
    public String getFullVersion() {
        try {
            return mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The first two parts of the version name, e.g. "2.4" of "2.4.1" (sent as X-VERSION). */
    public String getMajorAppVersion() {
        String[] parts = getFullVersion().split("\\.");
        return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
    }

    public BasicActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** Only the app's own activities become current; null clears it. */
    public void setCurrentActivity(Activity activity) {
        if (activity == null || activity instanceof BasicActivity) {
            mCurrentActivity = (BasicActivity) activity;
        }
    }

    public Application getCurrentApplication() {
        return mApplication;
    }
}
