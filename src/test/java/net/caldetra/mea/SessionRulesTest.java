/*
 * Unit tests for the rules beneath the session: date and time formatting uses the formats stored
 * for the current convention, enum lookup by name, convention settings falling back to global
 * ones, and per-user preferences when the current user switches. GlobalPreferences and
 * MeaUserManager are singletons, so each test first selects the convention or user it needs and
 * only then asserts. A setter's second argument names the convention it writes to, and an empty id
 * means the global values. A getter reads whatever convention is current at that moment.
 */
package net.caldetra.mea;

import android.support.annotation.NonNull;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the session: formats, enum names, per-convention settings, per-user preferences. */
public class SessionRulesTest extends AppTestBase {

    @Test
    public void datesAndTimesFollowTheFormatsOfTheCurrentConventionAndKeepWhatTheyCannotRead() {
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        // Both format sets are stored before any convention is selected, so the later switches
        // alone decide which set applies.
        prefs.setDateFormat("DMY", "");
        prefs.setTimeFormat("24", "");
        prefs.setDateFormat("MDY", "101");
        prefs.setTimeFormat("12", "101");

        // The empty id selects the global formats: DMY turns 2024-12-24 into 24.12.2024, and the
        // 24-hour clock keeps 14:05.
        prefs.setCurrentConvention("");
        assertEquals("24.12.2024", Format.convert("2024-12-24", Format.eDateTimeFormats.date));
        assertEquals("14:05", Format.convert("14:05", Format.eDateTimeFormats.time));
        // With all three flags true, the expected text adds the weekday and the time to the full
        // date.
        assertEquals("Dienstag, 24. Dezember 2024, 14:05", Format.convert("2024-12-24 14:05:00", null, true, true, true));

        // Switching to 101 changes the output without storing any format again.
        prefs.setCurrentConvention("101");
        assertEquals("12/24/2024", Format.convert("2024-12-24", Format.eDateTimeFormats.date));
        // In 12-hour form, 14:05 becomes 2:05 PM.
        assertEquals("2:05 PM", Format.convert("14:05", Format.eDateTimeFormats.time));
        // With all three flags false, only the month and the day remain.
        assertEquals("December 24", Format.convert("2024-12-24", null, false, false, false));

        // Text that is not a date comes back unchanged instead of failing.
        assertEquals("soon", Format.convert("soon", Format.eDateTimeFormats.date));
        assertNull(Format.convert(null, Format.eDateTimeFormats.time));
    }

    @Test
    public void enumNamesAreReadWhateverTheirCaseAndUnknownNamesGiveNull() {
        assertEquals(NotificationConst.eNotificationType.NEWS, Utils.getEnumFromString(NotificationConst.eNotificationType.class, "news"));
        // Both the spaces and the mixed case of " Chat " must be ignored for CHAT to match.
        assertEquals(NotificationConst.eNotificationType.CHAT, Utils.getEnumFromString(NotificationConst.eNotificationType.class, " Chat "));
        // A name that is no constant gives null, and so does null itself.
        assertNull(Utils.getEnumFromString(NotificationConst.eNotificationType.class, "general"));
        assertNull(Utils.getEnumFromString(NotificationConst.eNotificationType.class, null));
    }

    @Test
    public void conventionSettingsBelongToTheirConventionAndFallBackToTheGlobalOnes() {
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        prefs.setCurrentConvention("");
        // Login is enabled while the global scope is current, so it becomes the global value.
        prefs.setLoginEnabled(true);
        prefs.setCurrentConvention("101");
        // This false is stored for 101 only.
        prefs.setLoginEnabled(false);
        prefs.setApprovalEnabled(true, "101");

        assertFalse(prefs.getLoginEnabled());
        assertTrue(prefs.getApprovalEnabled());
        prefs.setCurrentConvention("100");
        // nothing stored for 100: the global value
        assertTrue(prefs.getLoginEnabled());
        // Approval was set for 101 alone, so 100 gets the global value, which was never set.
        assertFalse(prefs.getApprovalEnabled());
        prefs.setCurrentConvention("");
        // The false stored for 101 has left the global value untouched.
        assertTrue(prefs.getLoginEnabled());
    }

    @Test
    public void eachUserKeepsItsOwnPreferencesAndListenersHearOfASwitch() {
        // Each switch is recorded as old>new.
        final List<String> changes = new ArrayList<>();
        MeaUserManager users = MeaUserManager.getInstance();
        users.addUserListener(new UserListener() {
            @Override
            public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
                changes.add(oldUser + ">" + newUser);
            }

            @Override
            public void profileUpdated() {
            }

            @Override
            public void profileGroupsUpdated() {
            }
        });
        // This is the first user, so the old id is empty and the entry reads ">p-1".
        users.checkAndSetUser("p-1");
        users.getCurrentUserPreferences().setUserEmail(ANNA);
        users.getCurrentUserPreferences().setStayLogged(true);
        // Setting the user who is already current must fire no event, because the expected list
        // has no "p-1>p-1".
        users.checkAndSetUser("p-1");
        // standardUser starts with its own fresh preferences: an empty email and stayLogged false.
        users.checkAndSetUser("standardUser");
        assertEquals("", users.getCurrentUserPreferences().getUserEmail());
        assertFalse(users.getCurrentUserPreferences().getStayLogged());
        // Switching back must restore what was stored for p-1.
        users.checkAndSetUser("p-1");
        assertEquals(ANNA, users.getCurrentUserPreferences().getUserEmail());
        assertTrue(users.getCurrentUserPreferences().getStayLogged());
        assertEquals("p-1", users.getCurrentUserId());
        // There are exactly three switches, in order.
        assertEquals("[>p-1, p-1>standardUser, standardUser>p-1]", changes.toString());
    }
}
