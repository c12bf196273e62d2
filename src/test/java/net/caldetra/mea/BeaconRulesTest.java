package net.caldetra.mea;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.controll.BeaconController;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The beacon rules: Bluetooth off/on in Main's receiver, which advertisements BeaconController reports. */
public class BeaconRulesTest extends AppTestBase {
    /**
     * Beacon id of the second location: a uuid with no major or minor. The last test scans it with
     * major 4 and minor 2 and still expects a post for it.
     */
    private static final String UUID_ONLY = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** Convention 102 current with beacons on and its locations stored, the receiver registered as the dashboard does it. */
    private Main beaconConvention() {
        startApp();
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        preferences.setCurrentConvention("102");
        preferences.setBeaconEnabled(true, "102");
        // insertOrReplace writes by key, so rows 1701 and 1702 end up with exactly these values
        // even if the started app had stored them already.
        DatabaseController.getDaoSession().getLocationsDao().insertOrReplace(new Locations(1701, "Foyer", "", BeaconTest.FOYER, null, false, 102L));
        DatabaseController.getDaoSession().getLocationsDao().insertOrReplace(new Locations(1702, "Hall B", "", UUID_ONLY, null, false, 102L));
        Main main = (Main) RuntimeEnvironment.getApplication();
        // Registered last, once the convention and its locations are in place, so the Bluetooth
        // broadcasts the tests send reach the receiver.
        main.reInitBluetoothReceiver();
        return main;
    }

    private static void waitForScan(final Main main) {
        waitFor("the beacon controller scans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isBeaconControllerInit();
            }
        });
    }

    @Test
    public void bluetoothOffReleasesTheRunningController() {
        final Main main = beaconConvention();
        BeaconTest.setBluetooth(BluetoothAdapter.STATE_ON);
        waitForScan(main);
        // Kept before switching off, because afterwards Main no longer hands out this instance and
        // the test still checks that it was shut down.
        BeaconController controller = main.getBeaconController();

        BeaconTest.setBluetooth(BluetoothAdapter.STATE_OFF);
        waitFor("the controller released", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getBeaconController() == null;
            }
        });
        assertFalse(controller.isInitialized());
        // No LE scan callback left on the shadow adapter means the running scan was stopped as
        // well.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOnCreatesNoControllerWhenTheUserDisallowsBeacons() {
        Main main = beaconConvention();
        // Written straight into the preference file. commit returns once the value is stored, so
        // it is in place before Bluetooth is switched on.
        main.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit().putBoolean("user_allows_beacon", false).commit();
        // Starts at -1 so a received broadcast can be told apart from none, since a missing extra
        // reads as 0.
        final int[] announced = {-1};
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = intent.getIntExtra("net.caldetra.mea.beaconExtraState", 0);
            }
        }, new IntentFilter("net.caldetra.mea.beaconStateChanged"));

        BeaconTest.setBluetooth(BluetoothAdapter.STATE_ON);
        waitFor("the beacon state announced", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on the announcement, because with beacons disallowed no controller ever
                // appears to wait for.
                return announced[0] != -1;
            }
        });
        // the state change is still announced, but nothing scans
        assertNull(main.getBeaconController());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void onlyTheConventionsBeaconsAreReportedOncePerEntering() {
        Main main = beaconConvention();
        BeaconTest.setBluetooth(BluetoothAdapter.STATE_ON);
        waitForScan(main);

        BeaconTest.scan(BeaconTest.FOYER);
        // The foyer is scanned twice in a row, and the second sighting must not yield a second
        // post.
        BeaconTest.scan(BeaconTest.FOYER);
        // the foyer's uuid with another minor, and a beacon of convention 101: not this convention's
        BeaconTest.scan("b9407f30-f5f8-466e-aff9-25556b57fe6d:1702:8");
        BeaconTest.scan("f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:1");
        // a location named by its uuid alone takes any major and minor
        BeaconTest.scan(UUID_ONLY + ":4:2");
        waitFor("two tracking posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendStandIn.state().beaconTrackings().size() >= 2;
            }
        });
        // After the two expected posts, a further second of running gives a duplicate or a wrongly
        // matched beacon time to be posted before the exact count is checked.
        run(1000);

        List<ObjectNode> posts = BackendStandIn.state().beaconTrackings();
        assertEquals(2, posts.size());
        Set<String> reported = new HashSet<>();
        for (ObjectNode post : posts) {
            // A set, because the order of the posts is not fixed. Each post carries the location's
            // stored beacon id, so the uuid-only location reports UUID_ONLY and not the scanned
            // :4:2 form.
            reported.add(post.path("uuid").asText());
            assertEquals("enter", post.path("tracking_type").asText());
            assertEquals("102", post.path("convention_id").asText());
            // without login the device is tracked by its id
            assertEquals("guest:" + GlobalPreferences.getInstance().getUUID(), post.path("who").asText());
        }
        assertEquals(new HashSet<>(Arrays.asList(BeaconTest.FOYER, UUID_ONLY)), reported);
    }
}
