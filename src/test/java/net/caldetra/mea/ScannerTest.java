package net.caldetra.mea;

import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.LeadFragment;
import net.caldetra.mea.view.fragments.ScannerFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** The scanner scores a person scan once and a location visit; an exhibitor's staff member records a lead. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest extends ConventionTestBase {

    @Test
    public void personScanScoresOnceAndALocationVisitScores() throws Exception {
        loginAndEnter();
        int points = SessionController.getInstance().getLoginData().getProfile().getMemberPoints();
        ScannerFragment scanner = openScanner();

        // the camera opens with the screen; a scan brings the convention's scan multiplier (4)
        scan(scanner, "p-202", "Jonas Weber scanned\n" + (points + 4) + " points");
        // the same person again scores nothing: the visit after it brings one point only
        scanner.getView().findViewById(R.id.scannerButton).performClick();
        AppStart.camera(mController.get(), "p-202");
        scanAgain(scanner, "1601", "Hall A visited\n" + (points + 5) + " points");
        // the visit is sent: nothing waits to be sent again
        assertEquals(0, DatabaseController.getDaoSession().getLocationsDao().queryBuilder()
                .where(LocationsDao.Properties.NeedSync.eq(true)).count());
        scanAgain(scanner, "nobody", "This code is not known.");
    }

    @Test
    public void exhibitorStaffSendsALeadForAScannedPerson() throws Exception {
        loginAndEnter("jonas.weber@weberlog.example", "Logistics-1011");
        ScannerFragment scanner = openScanner();
        // Jonas' 5 points of the seed and 4 for the scan
        scan(scanner, "p-101", "Anna Berger scanned\n9 points");

        LeadFragment lead = SessionDetailsTest.waitForDialog(LeadFragment.class);
        assertEquals("Note on Anna Berger", ((TextView) lead.getView().findViewById(R.id.leadPerson)).getText().toString());
        ((EditText) lead.getView().findViewById(R.id.leadNote)).setText("Call back in January");
        SessionDetailsTest.dialogView(lead, R.id.titleBarRightText).performClick();
        waitForResult(scanner, "The lead has been saved.");
        List<JsonNode> leads = BackendStandIn.state().leads();
        assertEquals(1, leads.size());
        assertEquals("p-202", leads.get(0).path("person_id").asText());
        assertEquals("p-101", leads.get(0).path("lead").path("person_id").asText());
        assertEquals("Call back in January", leads.get(0).path("lead").path("answers").path("note").asText());
    }

    private ScannerFragment openScanner() {
        ExhibitorsTest.openMenuEntry("scanner");
        ExhibitorsTest.waitForScreen(ScannerFragment.class);
        return currentFragment(ScannerFragment.class);
    }

    /** A tap on Scan, then as scan. */
    private void scanAgain(ScannerFragment scanner, String code, String expected) throws Exception {
        scanner.getView().findViewById(R.id.scannerButton).performClick();
        scan(scanner, code, expected);
    }

    /** The camera app returns a picture of the code; the scanner shows the expected result. */
    private void scan(ScannerFragment scanner, String code, String expected) throws Exception {
        AppStart.camera(mController.get(), code);
        waitForResult(scanner, expected);
    }

    private static void waitForResult(final ScannerFragment scanner, final String expected) {
        final TextView result = (TextView) scanner.getView().findViewById(R.id.scannerResult);
        waitFor("the scanner shows " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.getText().toString().equals(expected);
            }
        });
    }
}
