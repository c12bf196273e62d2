/*
 * Application subclass that sets up app-wide services at process start and owns the Bluetooth
 * beacon machinery. onCreate asks Play services to update the security provider, ignoring
 * failures, then initializes the shared Controller and registers the Bluetooth state receiver if
 * one exists. The receiver handles each adapter state change on a new thread. It tears the beacon
 * controller down when Bluetooth turns off and rebuilds it when Bluetooth turns on. A registered
 * flag pairs the register and unregister calls, so the receiver can be released and registered
 * again.
 */
package net.caldetra.mea;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import net.caldetra.mea.controll.BeaconController;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

public class Main extends Application {
    private static final String TAG = "Main";
    //Bluetooth
    private BeaconController mBeaconController;
    /**
     * Set only by initBuetoothReceiverPLACEHOLDER
     */
    private BroadcastReceiver mBluetoothReceiver;
    /**
     * True between a successful registerReceiver and unregisterReceiver.
     */
    private boolean bluetoothReceiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Runs before the controller is initialized; repairable or missing Play services only
            // print a trace, and startup continues.
            ProviderInstaller.installIfNeeded(this.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Start Application");
        // Initialize Controller
        Controller.getInstance().initialize(this);

        // BCR: initialize created the receiver only when beacons are enabled
        if (mBluetoothReceiver != null) {
            this.registerReceiver(mBluetoothReceiver, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothReceiverRegistered = true;
        }
    }

    @Override
    public void onTerminate() {
        // Only unregisters the receiver; the beacon controller is not released here.
        releaseBluetoothReceiver();

        super.onTerminate();
    }


    //Bluetooth

    public BeaconController getBeaconController() {
        return mBeaconController;
    }

    public void initBeaconController(){
        // Replaces a missing controller or one reporting it is not initialized, so repeated calls
        // create no extra instance.
        if (mBeaconController == null || !mBeaconController.isInitialized()) {
            mBeaconController = new BeaconController(this);
        }
    }

    public boolean isBeaconControllerInit() {
        if (mBeaconController == null || !mBeaconController.isInitialized()) {
            return false;
        } else {
            return true;
        }
    }

    public void releaseBeaconController(){
        // Unbinds before disabling, then drops the reference so the next init builds a new
        // controller.
        if (mBeaconController != null){
            mBeaconController.unbind();
            mBeaconController.disable();
            mBeaconController = null;
        }
    }

    public void reInitBeaconController(){
        // Ensure stop Scanning
        if (mBeaconController != null){
            // Only disables, without unbinding; initBeaconController keeps this instance if it
            // still reports initialized.
            mBeaconController.disable();
        }
        // And Re-init
        initBeaconController();
    }


    public void initBluetoothReceiver() {
        // BCR
        if (GlobalPreferences.getInstance().isBeaconEnabled()) {
            mBluetoothReceiver = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    // A fresh thread per broadcast, so controller calls run off the main thread
                    // and may overlap.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Check action just to be on the safe side.
                            boolean blueToothStateChange = intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED);
                            // Any exception, including one from a null action, is swallowed and
                            // the broadcast ignored.
                            try {
                                if (blueToothStateChange) {
                                    // Bluetooth adapter isn't necessarily enabled just yet.
                                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                                        case BluetoothAdapter.STATE_OFF:
                                            if (mBeaconController != null && mBeaconController.isInitialized()) {
                                                releaseBeaconController();
                                            }
                                            break;

                                        case BluetoothAdapter.STATE_TURNING_OFF:
                                            break;

                                        case BluetoothAdapter.STATE_ON:
                                            // refresh beaconCallback
                                            if (mBeaconController == null || !mBeaconController.isInitialized()) {
                                                // A new controller needs both Bluetooth on and the
                                                // user's beacon consent.
                                                if (GlobalPreferences.getInstance().doesUserAllowBeacon()) {
                                                    initBeaconController();
                                                }
                                            }
                                            // Sent on every STATE_ON with the fixed value 13, even
                                            // when no controller was created.
                                            Intent beaconStateChanged = new Intent("net.caldetra.mea.beaconStateChanged");
                                            beaconStateChanged.putExtra("net.caldetra.mea.beaconExtraState", 13);
                                            sendBroadcast(beaconStateChanged);
                                            break;
                                        case BluetoothAdapter.STATE_TURNING_ON:
                                            break;
                                        default:
                                            Log.e(TAG, "BluetoothReceiver Error: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                                            break;
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }).start();




                }
            };

        }

    }

    /**
     * Creates the receiver lazily, then registers it and marks it registered; without beacons
     * there is none to register.
     */
    public void reInitBluetoothReceiver() {

        if (mBluetoothReceiver == null) {
            initBluetoothReceiver();
        }

        if (mBluetoothReceiver != null) {
            this.registerReceiver(mBluetoothReceiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothReceiverRegistered = true;
        }
    }

    public void releaseBluetoothReceiver() {
        if (mBluetoothReceiver != null){
            // The flag is cleared only when unregistering succeeds, so a failed attempt leaves it
            // set.
            if (bluetoothReceiverRegistered) {
                try {
                    this.unregisterReceiver(mBluetoothReceiver);
                    bluetoothReceiverRegistered = false;
                } catch (Exception e) {
                    // In case its not Registered, unregisterd Exception will be thrown
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // load before onCreate.
        MultiDex.install(this);
    }
}
