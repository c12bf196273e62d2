package net.caldetra.mea;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. It starts the backend stand-in, points the server
 * setting at it, creates Main and MainActivity and lets the program go from its first screen on, as
 * the main looper and the app's background work run. Each screen it reaches is written to
 * target/screens/ as a PNG and a text file of the visible texts.
 * Run: mvn -B test -Dtest=AppStart [-Dstart.links=net.caldetra.mea.euronics://101/agenda,...]
 * Deep links are handed to CustomSchemeHandler, as the system would, once the first screens are done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");
    private int mShots;
    private String mLastScreen = "";

    @Before
    public void startBackend() throws Exception {
        System.setProperty(ServerUrl.PROPERTY, BackendStandIn.start());
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
    }

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(controller, 30000);
        String links = System.getProperty("start.links", "");
        for (String link : links.split(",")) {
            if (link.trim().isEmpty()) {
                continue;
            }
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
            CustomSchemeHandler handler = Robolectric.buildActivity(CustomSchemeHandler.class, view).setup().get();
            Intent next = shadowOf(handler).getNextStartedActivity();
            if (next != null && next.hasExtra(MainActivity.EXTRA_DEEP_LINK)) {
                controller.newIntent(next);
            }
            run(controller, 15000);
        }
    }

    /** Lets the program run for the given time, writing each new screen it shows. */
    private void run(ActivityController<MainActivity> controller, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Fragment current = ViewController.getCurrentFragment();
            String screen = current == null ? "none" : current.getClass().getSimpleName();
            if (!screen.equals(mLastScreen)) {
                mLastScreen = screen;
                shoot(controller.get(), String.format("%02d_%s", ++mShots, screen));
            }
            step();
        }
    }

    /** The main looper's clock follows the real time, so delayed work runs as on a device. */
    private static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void shoot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(SCREENS, name + ".txt"), "UTF-8")) {
            writeTexts(root, texts);
        }
    }

    private static void writeTexts(View view, PrintWriter texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
