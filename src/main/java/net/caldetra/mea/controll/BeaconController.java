package net.caldetra.mea.controll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.caldetra.mea.Main;
import net.caldetra.mea.model.entity.beacon.BeaconTracking;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.TrackingRequest;
import net.caldetra.mea.network.request.VisitRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * Scans Bluetooth LE for the iBeacons of the current convention's locations (Locations.beacon:
 * "uuid" or "uuid:major:minor") and reports entering and leaving their regions through
 * TrackingRequest. A region counts as left when its beacon was not seen for EXIT_AFTER_MS.
 * Entering a location's region records the visit of that location (visit, as the scanner does).
 */
public class BeaconController {
    private static final String TAG = BeaconController.class.getSimpleName();
    public static final String TRACKING_ENTER = "enter";
    public static final String TRACKING_EXIT = "exit";
    private static final long EXIT_AFTER_MS = 30000;
    private static final long EXIT_CHECK_MS = 10000;

    private final Main mApplication;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Region id (lower case) -> the beacon text as the convention names it. */
    private final Map<String, String> mConventionBeacons = new HashMap<>();
    /** Beacon text -> last time it was seen, for the regions the device is in. */
    private final Map<String, Long> mRegionsInside = new HashMap<>();
    private boolean mInitialized;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String beacon = findConventionBeacon(scanRecord);
            if (beacon != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        beaconSeen(beacon);
                    }
                });
            }
        }
    };

    private final Runnable mExitCheck = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, Long>> it = mRegionsInside.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> region = it.next();
                if (now - region.getValue() >= EXIT_AFTER_MS) {
                    it.remove();
                    sendTracking(TRACKING_EXIT, region.getKey());
                }
            }
            mHandler.postDelayed(this, EXIT_CHECK_MS);
        }
    };

    /** Starts scanning when Bluetooth is on, beacons are enabled and allowed and the convention has beacons. */
    public BeaconController(Main application) {
        mApplication = application;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        if (mAdapter == null || !mAdapter.isEnabled() || !preferences.isBeaconEnabled() || !preferences.doesUserAllowBeacon()) {
            return;
        }
        for (Locations location : DatabaseController.getDaoSession().getLocationsDao().queryBuilder()
                .where(LocationsDao.Properties.Convention_id.eq(preferences.getCurrentConventionLong())).list()) {
            if (Utils.hasContent(location.getBeacon())) {
                mConventionBeacons.put(location.getBeacon().toLowerCase(Locale.US), location.getBeacon());
            }
        }
        if (mConventionBeacons.isEmpty()) {
            return;
        }
        mInitialized = mAdapter.startLeScan(mScanCallback);
        if (mInitialized) {
            mHandler.postDelayed(mExitCheck, EXIT_CHECK_MS);
        }
        Log.d(TAG, "beacon scan " + (mInitialized ? "started for " + mConventionBeacons.size() + " beacons" : "not started"));
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** Forgets the regions and stops watching for their exits. */
    public void unbind() {
        mHandler.removeCallbacks(mExitCheck);
        mRegionsInside.clear();
    }

    /** Stops scanning. */
    public void disable() {
        if (mInitialized && mAdapter != null) {
            mAdapter.stopLeScan(mScanCallback);
        }
        mHandler.removeCallbacks(mExitCheck);
        mInitialized = false;
    }

    private void beaconSeen(String beacon) {
        boolean entered = !mRegionsInside.containsKey(beacon);
        mRegionsInside.put(beacon, System.currentTimeMillis());
        if (entered) {
            sendTracking(TRACKING_ENTER, beacon);
            Locations location = DatabaseController.getDaoSession().getLocationsDao().queryBuilder()
                    .where(LocationsDao.Properties.Beacon.eq(beacon),
                            LocationsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionLong()))
                    .limit(1).unique();
            if (location != null) {
                visit(location, null);
            }
        }
    }

    /**
     * Records the user's visit of the location (Visited_ts, NeedSync) and sends the waiting visits
     * with VisitRequest; callback (may be null) gets its status.
     */
    public static void visit(Locations location, BaseRequest.CallbackWithParams callback) {
        location.setVisited_ts(System.currentTimeMillis() / 1000L);
        location.setNeedSync(true);
        DatabaseController.getDaoSession().getLocationsDao().update(location);
        sendVisits(callback);
    }

    private static void sendVisits(final BaseRequest.CallbackWithParams callback) {
        VisitRequest request = new VisitRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
                sendVisits(callback);
            }
        };
        request.setCallbackWithParams(callback);
        request.execute();
    }

    private void sendTracking(final String type, final String beacon) {
        Log.d(TAG, type + " " + beacon);
        new TrackingRequest(mApplication) {
            @Override
            protected void interrupted() {
                sendTracking(type, beacon);
            }
        }.execute(new BeaconTracking(type, beacon));
    }

    /** The convention's beacon text of an iBeacon advertisement, null for any other advertisement. */
    private String findConventionBeacon(byte[] record) {
        int i = 0;
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int length = record[i] & 0xff;
            int type = record[i + 1] & 0xff;
            // manufacturer data of Apple (0x004C) with the iBeacon prefix 0x02 0x15
            if (type == 0xff && length >= 26 && i + 26 < record.length && (record[i + 2] & 0xff) == 0x4c
                    && record[i + 3] == 0 && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    if (b == 4 || b == 6 || b == 8 || b == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02x", record[i + 6 + b] & 0xff));
                }
                int major = ((record[i + 22] & 0xff) << 8) | (record[i + 23] & 0xff);
                int minor = ((record[i + 24] & 0xff) << 8) | (record[i + 25] & 0xff);
                String full = mConventionBeacons.get(uuid + ":" + major + ":" + minor);
                return full != null ? full : mConventionBeacons.get(uuid.toString());
            }
            i += length + 1;
        }
        return null;
    }
}
