/*
 * Drives a camera-to-result loop. The camera is opened once on first creation and again from the
 * button. onActivityResult turns the returned thumbnail into text with readQrCode and passes it to
 * scanned. scanned tries the text as a location of the current convention, then as a person id.
 * Both paths end in showScore, which writes into mResult, the one status view shared by all
 * callbacks. A successful person scan may then push a LeadFragment, whose save callback writes to
 * the same view.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.BeaconController;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.PersonScanRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The scanner: asks the camera for a picture and reads the QR code in it. The id of one of the
 * convention's locations records its visit; any other code is a person id sent as a person scan.
 * The screen then shows the user's points, or the error. An exhibitor's staff member (lead on)
 * gets the lead form (LeadFragment) for the scanned person.
 */
public class ScannerFragment extends MeaFragment {

    private static final String TAG = ScannerFragment.class.getSimpleName();
    /**
     * Tags the camera request so onActivityResult can tell its answer from other activity results.
     */
    private static final int REQUEST_PICTURE = 1;

    private String mName;
    /**
     * Set in onCreateView; every result, error and lead message is shown here, so the callbacks
     * below must run after the view exists.
     */
    private TextView mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state exists only when the fragment is recreated, so the camera is not opened a
        // second time on recreation.
        if (savedInstanceState == null) {
            askCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.scanner_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        TextView info = (TextView) layout.findViewById(R.id.scannerInfo);
        info.setText(mGlobalPreferences.getScannerInfoText());
        info.setTextColor(mColors.getFontColor());
        Button scan = (Button) layout.findViewById(R.id.scannerButton);
        scan.setText(L.get("features//scanner//button//btn_scan"));
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askCamera();
            }
        });
        mResult = (TextView) layout.findViewById(R.id.scannerResult);
        mResult.setTextColor(mColors.getFontColor());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get("features//scanner//navigation//nav_title"));
        disableBackButton();
        enableMenuButton();
    }

    private void askCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
    }

    /** The camera's picture (a thumbnail in the "data" extra). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picture, a foreign request code or a result without extras changes nothing,
        // so the previous message stays on screen.
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        String code = readQrCode((Bitmap) data.getExtras().get("data"));
        if (code == null) {
            mResult.setText(L.get("features//scanner//message//msg_no_code"));
        } else {
            scanned(code);
        }
    }

    /** The text of the QR code in the picture, null when there is none. */
    private static String readQrCode(Bitmap picture) {
        if (picture == null) {
            return null;
        }
        // getPixels fills one ARGB int per pixel, row by row with a stride of the width; a 160x120
        // thumbnail needs 19200 ints.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            // The pixels are reduced to luminance, binarised by local thresholds and decoded as a
            // QR code; any ReaderException (nothing found, bad checksum or format) means no code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            Log.w(TAG, "no QR code in the picture");
            return null;
        }
    }

    private void scanned(String code) {
        // The location table is queried only when locations are scannable; the text must match
        // both a location id and the current convention, otherwise location stays null and the
        // person path is tried.
        final Locations location = !mGlobalPreferences.isScannerObjectLocations() ? null : mDaoSession.getLocationsDao().queryBuilder()
                .where(LocationsDao.Properties.Id.eq(code),
                        LocationsDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionLong())).unique();
        if (location != null) {
            BeaconController.visit(location, new BaseRequest.CallbackWithParams() {
                @Override
                public void callback(Object result) {
                    // The visit callback's result is used as an HTTP-like status (200, 404,
                    // others); the label gets the location's name filled in.
                    showScore((Integer) result, Utils.replaceInFormat(L.get("features//scanner//label//lbl_visited"), location.getName()));
                }
            });
            return;
        }
        if (mGlobalPreferences.isScannerObjectPersons()) {
            scanPerson(code);
        } else {
            // Neither a known location nor a person scan applies, so the code is rejected without
            // any request.
            mResult.setText(L.get("features//scanner//message//msg_unknown_code"));
        }
    }

    private void scanPerson(final String personId) {
        // When the request is interrupted, a fresh request for the same id is built and sent, with
        // the same callback logic.
        PersonScanRequest request = new PersonScanRequest() {
            @Override
            protected void interrupted() {
                scanPerson(personId);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                Person person = mDaoSession.getPersonDao().load(personId);
                // The local person table supplies a display name; an unknown person is shown by
                // the scanned id itself.
                String name = person == null ? personId : person.getFirstname() + " " + person.getLastname();
                showScore((Integer) result, Utils.replaceInFormat(L.get("features//scanner//label//lbl_scanned"), name));
                // The lead form opens only if all four hold: the scan returned 200, leads are
                // enabled globally, a user is logged in and that user's profile carries the lead
                // flag.
                if ((Integer) result == 200 && mGlobalPreferences.getLead() && mSessionController.isLoggedIn()
                        && mSessionController.getLoginData().getProfile().getLead()) {
                    // The Runnable is called by LeadFragment; it reports the saved lead in this
                    // fragment's result view.
                    mViewController.addFragment(new LeadFragment(personId, name, new Runnable() {
                        @Override
                        public void run() {
                            mResult.setText(L.get("features//scanner//message//msg_lead_saved"));
                        }
                    }), true, true, true);
                }
            }
        });
        request.execute(personId);
    }

    /** What was scanned and the user's points after it; for a code the server does not know (404) that error. */
    private void showScore(int status, String scanned) {
        // With status 200 and a login, the label is followed by the profile's points, e.g. the
        // visited label, a line break, then "120" and the points word; without a login only the
        // label is shown.
        if (status == 404) {
            mResult.setText(L.get("features//scanner//message//msg_unknown_code"));
        } else if (status != 200) {
            mResult.setText(L.get("generalui//alert//alertmessage//alert_msg_internet_error"));
        } else if (mSessionController.isLoggedIn()) {
            mResult.setText(scanned + "\n" + mSessionController.getLoginData().getProfile().getMemberPoints() + " "
                    + L.get("features//gamification//label//lbl_points"));
        } else {
            mResult.setText(scanned);
        }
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
