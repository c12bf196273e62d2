package net.caldetra.mea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MeaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. It starts the backend stand-in, points the server
 * setting at it, creates Main and MainActivity and lets the program go from its first screen on, as
 * the main looper and the app's background work run. Each screen it reaches is written to
 * target/screens/ as a PNG and a text file of the visible texts, and again with the side menu open over
 * it and with each toast it shows.
 * Run: mvn -B test -Dtest=AppStart [-Dstart.steps="step;step;..."]
 * Once the first screens are done, the steps play a user, as the host hands on touches, typing and links:
 * "name=text" types into the field with that id, "#name" taps the view with that id, "back" presses back,
 * a link of the app's scheme goes to CustomSchemeHandler as the system would, "qr:TEXT" answers the
 * app's pending camera request with a picture of TEXT's QR code as the camera app would (the screen
 * is written again after it), any other step taps the shown view with that text. Each waits up to 180 s for its view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");
    private int mShots;
    private String mLastScreen = "";
    private Bitmap mFrame;
    private int mToasts;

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
        mFrame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(controller, 30000);
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                play(controller, step.trim());
                run(controller, 3000);
            }
        }
    }

    /** Plays one step of the user. */
    private void play(ActivityController<MainActivity> controller, String step) throws Exception {
        if (step.startsWith(ViewController.DEEP_LINK_SCHEME + "://")) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(step));
            CustomSchemeHandler handler = Robolectric.buildActivity(CustomSchemeHandler.class, view).setup().get();
            Intent next = shadowOf(handler).getNextStartedActivity();
            if (next != null && next.hasExtra(MainActivity.EXTRA_DEEP_LINK)) {
                controller.newIntent(next);
            }
            return;
        }
        if (step.startsWith("qr:")) {
            camera(controller.get(), step.substring(3));
            // back from the camera, the screen shows again once the program has read the picture
            run(controller, 2000);
            mLastScreen = "";
            return;
        }
        if (step.equals("back")) {
            controller.get().onBackPressed();
            return;
        }
        String field = step.contains("=") ? step.substring(0, step.indexOf('=')) : null;
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            View root = window(controller.get());
            View target = field != null ? find(root, "#" + field, null) : find(root, step, null);
            if (target instanceof TextView && field != null) {
                ((TextView) target).setText(step.substring(field.length() + 1));
                return;
            } else if (target != null && field == null) {
                tap(root, target);
                return;
            }
            run(controller, 100);
        }
        System.err.println("start: not shown: " + step);
    }

    /**
     * The camera app: answers the activity's pending MediaStore.ACTION_IMAGE_CAPTURE request with a
     * picture (a Bitmap in the "data" extra, as a camera app returns it) of the text's QR code.
     */
    static void camera(Activity activity, String text) throws Exception {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        if (request == null) {
            System.err.println("start: not shown: qr:" + text);
            return;
        }
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** The shown dialog's window, else the activity's. */
    private static View window(MainActivity activity) {
        View dialog = dialogWindow();
        return dialog != null ? dialog : screen(activity);
    }

    /** The window of the dialog shown, null when there is none. */
    private static View dialogWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The activity's window, laid out at the screen size. */
    private static View screen(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** The last shown view (the one drawn on top) across the screen with the id "#name" or with the text; else the given one. */
    private static View find(View view, String what, View found) {
        if (!view.isShown()) {
            return found;
        }
        boolean byId = what.startsWith("#") && view.getId() > 0x00ffffff
                && view.getResources().getResourceEntryName(view.getId()).equals(what.substring(1));
        boolean byText = view instanceof TextView && ((TextView) view).getText().toString().replaceAll("\\s+", " ").trim().equals(what);
        if (byId || byText) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (at[0] >= 0 && at[0] < view.getRootView().getWidth()) {
                found = view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = find(((ViewGroup) view).getChildAt(i), what, found);
            }
        }
        return found;
    }

    /** A finger on the middle of the view, scrolled into sight first. */
    private static void tap(View root, View target) {
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        root.layout(0, 0, root.getWidth(), root.getHeight());
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the program run for the given time, drawing its frames and writing each new screen it shows. */
    private void run(ActivityController<MainActivity> controller, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            View root = screen(controller.get());
            View top = dialogWindow();
            Canvas canvas = new Canvas(mFrame);
            root.draw(canvas);
            if (top != null) {
                // a dialog: centred over the screen, as its window is
                canvas.translate((720 - top.getWidth()) / 2f, (1280 - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            // the screen is the visible fragment added last (dialogs come after the screen below them)
            String screen = "none";
            for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MeaFragment && !(fragment instanceof MainMenuFragment) && fragment.isVisible()) {
                    screen = fragment.getClass().getSimpleName();
                }
            }
            if (((DrawerLayout) controller.get().findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START)) {
                // the side menu open over the screen
                screen += "_menu";
            }
            TextView toast = toast(root);
            if (toast != null) {
                // near the bottom of the screen, over everything
                canvas = new Canvas(mFrame);
                canvas.translate((720 - toast.getWidth()) / 2f, 1280 - 160 - toast.getHeight());
                toast.draw(canvas);
            }
            if (!screen.equals(mLastScreen) || toast != null) {
                mLastScreen = screen;
                shoot(root, top, toast, String.format("%02d_%s%s", ++mShots, screen, toast != null ? "_toast" : ""));
            }
            step();
        }
    }

    /** A toast shown since the last frame, as the system draws it (a text toast has no view of the app), else null. */
    private TextView toast(View root) {
        if (ShadowToast.shownToastCount() == mToasts) {
            return null;
        }
        mToasts = ShadowToast.shownToastCount();
        TextView text = new TextView(root.getContext());
        text.setText(ShadowToast.getTextOfLatestToast());
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xE0333333);
        text.setPadding(32, 24, 32, 24);
        text.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        return text;
    }

    /** The main looper's clock follows the real time, so delayed work runs as on a device. */
    private static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void shoot(View root, View top, TextView toast, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            mFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(SCREENS, name + ".txt"), "UTF-8")) {
            writeTexts(root, texts);
            if (top != null) {
                writeTexts(top, texts);
            }
            if (toast != null) {
                texts.println(toast.getText());
            }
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
