/*
 * Tests run under Robolectric with native graphics for the convention ticket. The first test finds
 * the TicketService start intent recorded after login and entry, and runs that service itself. It
 * locks the keyguard and waits for the ticket notification, then checks its text and decodes the
 * cached QR code PNG. It unlocks and waits for the notification to go, then replays the
 * notification's tap intent through CustomSchemeHandler and checks the TicketFragment fields. The
 * second test sets a check-in timestamp and checks the date shown in either the German or the
 * English format.
 */
package net.caldetra.mea;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.services.TicketService;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.fragments.TicketFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ticket service started on entering the convention, the lock-screen ticket with its QR code, its tap opening the ticket screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketTest extends ConventionTestBase {
    /**
     * Id under which the test looks up the ticket notification; the waits below only succeed if
     * the service posts under this same id.
     */
    private static final int TICKET_NOTIFICATION = 123456789;

    @Test
    public void lockScreenTicketShowsTheQrCodeAndOpensTheTicketScreen() throws Exception {
        loginAndEnter();
        Context app = RuntimeEnvironment.getApplication();
        Intent start = null;
        // Robolectric only records started services and does not run them, so the matching intent
        // is taken here and the service is built by hand below; if the service was started more
        // than once, the last matching start wins.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TicketService.class.getName())) {
                start = intent;
            }
        }
        assertNotNull("the dashboard starts the ticket service", start);
        // Create, then a start command with flags 0 and start id 1, as the system would do for the
        // first start.
        Robolectric.buildService(TicketService.class, start).create().startCommand(0, 1);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The ticket is expected only on the lock screen, so the keyguard is locked before the
        // wait.
        shadowOf(keyguard).setKeyguardLocked(true);
        waitFor("the ticket on the lock screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(TICKET_NOTIFICATION) != null;
            }
        });
        Notification ticket = shadowOf(notifications).getNotification(TICKET_NOTIFICATION);
        assertEquals("TICKET-101-0001", ticket.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentView must be set, because the QR code is shown in a custom notification layout.
        assertNotNull("the QR code view", ticket.contentView);
        // the convention checks in by person id, so the QR code holds Anna's member id
        assertEquals("p-101", decodeQr(new File(AppSettings.rootDir, "CashedPictures/qrcode_p-101")));

        // Unlocking must remove the ticket; the Notification object kept in `ticket` still holds
        // its tap intent for the next step.
        shadowOf(keyguard).setKeyguardLocked(false);
        waitFor("the ticket removed after unlocking", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(TICKET_NOTIFICATION) == null;
            }
        });

        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would deliver.
        Intent tap = shadowOf(ticket.contentIntent).getSavedIntent();
        // Creating the handler activity with that intent stands in for the tap; the screen change
        // is awaited rather than checked at once.
        Robolectric.buildActivity(CustomSchemeHandler.class, tap).create();
        waitFor("the ticket screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof TicketFragment;
            }
        });
        TicketFragment screen = currentFragment(TicketFragment.class);
        // The ticket screen must show the same id as the notification text, together with the
        // user's full name.
        assertEquals("TICKET-101-0001", ((TextView) screen.getView().findViewById(R.id.ticketId)).getText().toString());
        assertEquals("Anna Berger", ((TextView) screen.getView().findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void ticketScreenShowsTheRecordedCheckInTime() {
        loginAndEnter();
        // checked in on 14 Nov 2023 (seconds, as the server sends it)
        SessionController.getInstance().getLoginData().getProfile().getUserProfile().setLastCheckinUnixTS(1700000000L);
        TicketFragment screen = new TicketFragment();
        // The timestamp is set before the fragment is shown, and run(500) then lets the fragment
        // transaction and its view creation finish.
        ViewController.getInstance().changeFragment(screen, true, false);
        run(500);
        String shown = ((TextView) screen.getView().findViewById(R.id.checkInDate)).getText().toString();
        // The server value is in seconds, while Date takes milliseconds: 1700000000 × 1000 =
        // 1700000000000.
        Date checkIn = new Date(1700000000000L);
        // Either locale's date and time formats, joined by ", ", pass; the shown text is the
        // failure message.
        assertTrue(shown, shown.equals(Format.DATE_FORMAT_GER.format(checkIn) + ", " + Format.TIME_FORMAT_GER.format(checkIn))
                || shown.equals(Format.DATE_FORMAT_ENG.format(checkIn) + ", " + Format.TIME_FORMAT_ENG.format(checkIn)));
    }

    /**
     * Reads the PNG and copies its ARGB pixels row by row, with a stride of the width, so that
     * 300×300 gives 90000 ints. ZXing then reads the QR code through a luminance source and a
     * hybrid binarizer. decode throws when no code is found, so a missing or unreadable code fails
     * the test.
     */
    private static String decodeQr(File png) throws Exception {
        assertTrue("QR code cached at " + png, png.exists());
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
