package net.caldetra.mea;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.PositioningFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Entering a beacon convention shows the beacon info; Bluetooth on starts the scan; a beacon in range is tracked and its location visited. */
public class BeaconTest extends ConventionTestBase {
    /**
     * In the uuid:major:minor form that scan splits, here major 1702 and minor 7; BeaconRulesTest
     * stores it as location 1701's beacon id.
     */
    static final String FOYER = "b9407f30-f5f8-466e-aff9-25556b57fe6d:1702:7";

    @Test
    public void beaconInRangeIsTrackedOnceBluetoothIsOn() {
        // Set before entering, so the convention data fetched on entering has beacons on.
        BackendStandIn.state().setFeature("102", "beacons", true);
        login();
        ConventionTest.tap(ConventionTest.conventionList(), 102L);
        waitFor("the dashboard of 102 with the beacon info over it", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.isFragmentActive(DashboardFragment.class)
                        && ViewController.isFragmentActive(PositioningFragment.class);
            }
        });
        assertEquals("102", GlobalPreferences.getInstance().getCurrentConventionString());
        PositioningFragment info = (PositioningFragment) ViewController.getActiveFragmentInstance(PositioningFragment.class);
        assertEquals("Finding your way", ((TextView) info.getView().findViewById(R.id.positioningTitle)).getText().toString());
        info.getView().findViewById(R.id.positioningButton).performClick();
        waitFor("the beacon info closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ViewController.isFragmentActive(PositioningFragment.class);
            }
        });

        // the user switches Bluetooth on
        final Main main = (Main) RuntimeEnvironment.getApplication();
        setBluetooth(BluetoothAdapter.STATE_ON);
        waitFor("the beacon controller scans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isBeaconControllerInit();
            }
        });

        // the foyer beacon comes into range
        scan(FOYER);
        waitFor("the beacon tracking post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BackendStandIn.state().beaconTrackings().isEmpty();
            }
        });
        List<ObjectNode> posts = BackendStandIn.state().beaconTrackings();
        assertEquals(1, posts.size());
        assertEquals("102", posts.get(0).path("convention_id").asText());
        // The logged-in user's person id; without a login the post names the device instead.
        assertEquals("p-101", posts.get(0).path("who").asText());
        assertEquals("enter", posts.get(0).path("tracking_type").asText());
        assertEquals(FOYER, posts.get(0).path("uuid").asText());
        // entering the foyer's region records its visit, sent with VisitRequest
        waitFor("the foyer's visit sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Locations foyer = DatabaseController.getDaoSession().getLocationsDao().load(1701L);
                // needSync is compared with Boolean.FALSE, so a null flag still counts as not yet
                // sent.
                return foyer.getVisited_ts() != null && Boolean.FALSE.equals(foyer.getNeedSync());
            }
        });
    }

    /** What the system does when the adapter changes state: the adapter's state and the broadcast. */
    static void setBluetooth(int state) {
        // The adapter's state changes before the broadcast goes out, so a receiver that asks the
        // adapter while handling it sees the new state. Only STATE_ON leaves the adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** An iBeacon advertisement ("uuid:major:minor") handed to the running LE scan. */
    static void scan(String beacon) {
        String[] parts = beacon.split(":");
        UUID uuid = UUID.fromString(parts[0]);
        // Layout: the nine fixed head bytes at 0..8, the uuid's sixteen bytes at 9..24, major at
        // 25..26, minor at 27..28, and one last byte at 29.
        byte[] record = new byte[30];
        byte[] head = {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 8; i++) {
            // Big-endian: i = 0 shifts by 56 and takes the top byte, so the bytes follow the
            // uuid's hex text. For FOYER, record[9] = 0xb9 and record[10] = 0x40.
            record[9 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            record[17 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        int major = Integer.parseInt(parts[1]);
        int minor = Integer.parseInt(parts[2]);
        // High byte, then low byte, with the cast keeping eight bits. FOYER's major 1702 = 0x06A6
        // gives 0x06 and 0xA6, and its minor 7 gives 0x00 and 0x07.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow's single registered callback is the app's running scan, so this only works
        // once the controller scans. The device address and the signal strength of -60 are fixed.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
    }
}
