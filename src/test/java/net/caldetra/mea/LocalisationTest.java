/*
 * Checks that the convention's screens show localised texts rather than raw keys, and that
 * importing a localisation and then switching its language change both the texts and the time
 * format. The first test walks from the convention list through the profile setup dialog, the
 * dashboard, the menu and four menu screens. After each step, collect walks the view tree and adds
 * every visible text or hint that matches RAW_KEY to one shared list. The list is asserted empty
 * only at the end, so one run reports every screen that shows keys. The second test calls L
 * directly with a two-language JSON and reads the results back from L and GlobalPreferences.
 */
package net.caldetra.mea;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.ExhibitorsFragment;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;
import net.caldetra.mea.view.fragments.TicketFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every screen shows the texts of the localisation (L), none a raw key; times follow its format (Format). */
public class LocalisationTest extends ConventionTestBase {
    /** A localisation key as L.get gives it back when the text is missing, e.g. "features//agenda//label//lbl_x". */
    private static final Pattern RAW_KEY = Pattern.compile("(?i)[a-z_]+(//[a-z0-9_]+)+");

    @Test
    public void theScreensOfTheConventionShowLocalisedTexts() {
        // Entries from all screens gather here instead of failing at the first one, so the final
        // assertion names every screen with its keys.
        List<String> raw = new ArrayList<>();
        login();
        // This is the list shown right after the login, before any convention is entered.
        rawKeys("convention list", raw);
        loginAndEnterFromList();
        // Entering from the list brings up the profile setup dialog, and rawKeys scans that
        // dialog's window as well for this screen name.
        rawKeys("convention profile setup", raw);
        DashboardTest.completeConventionSetup();
        rawKeys("dashboard", raw);
        assertEquals("Dashboard", ((TextView) mController.get().findViewById(R.id.titleBarTitle)).getText().toString());
        // the agenda tile's clock in the 24-hour format of the language (time_format "24")
        TextView agendaTile = DashboardTest.withText(currentFragment(DashboardFragment.class).getView().findViewById(R.id.tilesContainer), "Agenda");
        // The clock sits next to the label under the same parent, so searching from the parent
        // finds this tile's tileText and not another tile's.
        TextView clock = (TextView) ((View) agendaTile.getParent()).findViewById(R.id.tileText);
        // The pattern accepts, for example, "09:05" or "17:30" but not a 12-hour "9:05 AM". The
        // shown text is the failure message.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d\\d:\\d\\d"));

        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        // Gives the menu time to draw before it is scanned.
        run(300);
        rawKeys("menu", raw);
        // The two arrays run in parallel: the menu row types[i] opens screens[i]. A new screen
        // needs an entry in both arrays at the same index.
        String[] types = {"agenda", "myplanner", "exhibitors", "ticket"};
        Class<?>[] screens = {ScheduleFragment.class, MyScheduleFragment.class, ExhibitorsFragment.class, TicketFragment.class};
        for (int i = 0; i < types.length; i++) {
            DashboardTest.menuRow(types[i]).performClick();
            DashboardTest.waitForScreen(screens[i]);
            // The extra second covers content that is filled in after the screen first appears.
            run(1000);
            rawKeys(types[i], raw);
        }
        // Comparing with an empty list, rather than checking isEmpty, makes a failure print every
        // collected "screen: key" entry.
        assertEquals("texts shown as their keys", new ArrayList<String>(), raw);
    }

    @Test
    public void aConventionsImportAndAChosenLanguageReachItsTextsAfterAGlobalLookup() throws Exception {
        loginWithCurrentConvention();
        JSONObject localization = new JSONObject("{\"EN\": {\"is_default\": true, \"time_format\": \"12\","
                + " \"language_contents\": {\"features\": {\"sample\": \"Sample\"}}},"
                + " \"DE\": {\"is_default\": false, \"time_format\": \"24\","
                + " \"language_contents\": {\"features\": {\"sample\": \"Beispiel\"}}}}");
        // a text of the global localization, then the convention's import
        L.getGlobal("features//sample");
        // EN is marked is_default, so after the import its text "Sample" and its time_format "12"
        // apply, even though a global text was fetched first.
        L.set(localization, true, CONVENTION);
        assertEquals("Sample", L.get("features//sample"));
        assertEquals("12", GlobalPreferences.getInstance().getTimeFormat());
        // the global texts parsed again keep the convention's format
        L.resetGlobalLocalization();
        L.getGlobal("features//sample");
        assertEquals("12", GlobalPreferences.getInstance().getTimeFormat());
        // the user picks German
        L.changeLanguage("DE", CONVENTION);
        // After the switch, the texts, the current language and the time format all come from the
        // DE entry: "Beispiel", "DE" and "24".
        assertEquals("Beispiel", L.get("features//sample"));
        assertEquals("DE", GlobalPreferences.getInstance().getCurrentLanguage());
        assertEquals("24", GlobalPreferences.getInstance().getTimeFormat());
    }

    /** What loginAndEnter does after the login: a tap on 101, then its dashboard with the data. */
    private void loginAndEnterFromList() {
        // The list row is found by the convention's numeric id, so CONVENTION is parsed as a long.
        ConventionTest.tap(ConventionTest.conventionList(), Long.parseLong(CONVENTION));
        // The wait needs both the dashboard and a finished sync of the convention, so the screens
        // that follow are scanned with their data loaded.
        waitFor("the dashboard of 101", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof DashboardFragment
                        && GlobalPreferences.getInstance().isConventionSync(CONVENTION);
            }
        });
    }

    /** The shown texts of the activity that are keys, with the screen's name. */
    private void rawKeys(String screen, List<String> raw) {
        // The scan starts at the decor view so that the title bar and the menu, which lie outside
        // the fragment's view, are scanned too.
        collect(mController.get().getWindow().getDecorView(), screen, raw);
        // Only this screen name triggers the second scan. The view of the setup fragment comes
        // from DashboardTest.waitForSetup.
        if (screen.equals("convention profile setup")) {
            // a dialog: its own window
            collect(DashboardTest.waitForSetup().getView(), screen, raw);
        }
    }

    /**
     * Walks the tree depth first. A view that is INVISIBLE or GONE is skipped together with all of
     * its children, since none of them is shown.
     */
    private static void collect(View view, String screen, List<String> raw) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // A missing hint becomes "", which never matches RAW_KEY because the pattern needs at
            // least one letter or underscore and one "//" part.
            String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            for (String shown : new String[]{text, hint}) {
                // matches() needs the whole trimmed text to be a key. So " features//agenda//lbl "
                // counts, but a sentence that merely contains "//" does not.
                if (RAW_KEY.matcher(shown.trim()).matches()) {
                    // An entry reads, for example, "menu: features//x//y".
                    raw.add(screen + ": " + shown);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), screen, raw);
            }
        }
    }
}
