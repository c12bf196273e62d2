package net.caldetra.mea;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.MenuEntry;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ProfileControllerFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The dashboard tiles and the side menu with its counter open their screens; the convention's profile settings are saved to it. */
public class DashboardTest extends ConventionTestBase {

    @Test
    public void aTileAndAMenuEntryOpenTheirScreensAndTheMenuCountsThePlanner() {
        loginAndEnter();
        completeConventionSetup();

        // the agenda tile of the seed's second row
        View agendaTile = clickable(withText(currentFragment(DashboardFragment.class).getView().findViewById(R.id.tilesContainer), "Agenda"));
        agendaTile.performClick();
        waitForScreen(ScheduleFragment.class);

        // the side menu: opened with the title bar's menu button, Anna's planned keynote counted
        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        run(300);
        assertEquals("1", ((TextView) menuRow("myplanner").findViewById(R.id.menuEntryCounter)).getText().toString());
        assertEquals(View.VISIBLE, menuRow("myplanner").findViewById(R.id.menuEntryCounter).getVisibility());
        menuRow("myplanner").performClick();
        waitForScreen(MyScheduleFragment.class);
    }

    /** The convention's profile settings are saved to it while the convention list builds its global profile request. */
    @Test
    public void conventionSettingsGoToTheirConventionWhileAnotherProfileRequestIsBuilt() throws Exception {
        loginAndEnter();
        Profile settings = new Profile();
        settings.setChat("no");
        final AtomicBoolean saved = new AtomicBoolean();
        SetupRequest save = new SetupRequest(CONVENTION, EProfileViewType.convention, null, false, false) {
            @Override
            protected void interrupted() {
            }
        };
        save.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                saved.set(true);
            }
        });
        // ConventionFragment's request, which names no convention
        new SetupRequest("", EProfileViewType.profile_global, null, false, true) {
            @Override
            protected void interrupted() {
            }
        };
        save.execute(settings);
        waitFor("the settings saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.get();
            }
        });
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        JSONObject profile = new JSONObject(StandInCalls.get("/conference/api/me/profile/" + sid + "/" + CONVENTION));
        assertEquals("no", profile.getJSONObject("profile").getString("person_chat"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Anna's profile setup for the convention opens on top of the dashboard after entering: saved as
     * shown, it closes and the dashboard stays (with the convention).
     */
    static void completeConventionSetup() {
        waitForSetup().getView().findViewById(R.id.profileSaveButton).performClick();
        waitFor("the setup closed on the dashboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getActiveFragmentInstance(ProfileControllerFragment.class) == null
                        && ViewController.getCurrentFragment() instanceof DashboardFragment;
            }
        });
        // the syncs the setup starts are merged before the next change
        waitForQueuedRequests();
        assertTrue("still the dashboard", ViewController.getCurrentFragment() instanceof DashboardFragment);
        assertEquals(CONVENTION, GlobalPreferences.getInstance().getCurrentConventionString());
        assertNotNull(SessionController.getInstance().getLoginData().getProfile().getConventionSetupCompleteUnixTS());
    }

    /** The convention profile setup once it shows. */
    static ProfileControllerFragment waitForSetup() {
        waitFor("the convention profile setup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment setup = ViewController.getActiveFragmentInstance(ProfileControllerFragment.class);
                return setup != null && setup.getView() != null;
            }
        });
        return (ProfileControllerFragment) ViewController.getActiveFragmentInstance(ProfileControllerFragment.class);
    }

    static void waitForScreen(final Class<?> type) {
        waitFor(type.getSimpleName() + " (now " + ViewController.getCurrentFragment() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(ViewController.getCurrentFragment());
            }
        });
    }

    /** The menu row of the entry of that type. */
    static View menuRow(String type) {
        ViewGroup entries = (ViewGroup) MainMenuFragment.getInstance().getView().findViewById(R.id.menuEntryContainer);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (type.equals(((MenuEntry) entries.getChildAt(i).getTag()).getType())) {
                return entries.getChildAt(i);
            }
        }
        throw new AssertionError("no menu entry " + type);
    }

    /** The first TextView below the view that shows the text. */
    static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view instanceof LinearLayout && view.getId() == R.id.tilesContainer) {
            throw new AssertionError("no tile " + text);
        }
        return null;
    }

    /** The view itself or the nearest parent that reacts to a tap. */
    static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
