package net.caldetra.mea;

import android.graphics.Color;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Main, Controller.initialize, MainActivity, the splash screen with the global configuration, then the login. */
public class StartTest extends AppTestBase {
    @Test
    public void startLoadsTheGlobalConfigurationAndHandsOnToTheLogin() {
        startApp();
        currentFragment(LoginFragment.class);
        assertEquals("Room", L.get("features//events//eventdetails//label//lbl_room"));
    }

    @Test
    public void configurationsWithoutSomeKeysAreStillImported() {
        startApp();
        ConfigurationData data = new ConfigurationData();
        // a color missing: the others are stored, the missing one keeps its fallback
        data.insertConfiguration("{\"colors\":{\"corporate_background\":\"#123456\"}}", "");
        assertEquals(Color.parseColor("#123456"), MeaColor.getInstance().getCorporateBackgroundColor());
        assertEquals(Color.parseColor("#222222"), MeaColor.getInstance().getFontColor());
        // a splash screen with its image alone
        data.insertConfiguration("{\"splashscreen\":{\"image\":\"/splash.png\",\"position\":\"center\"}}", "");
        assertEquals("https://cms.example/splash.png", GlobalPreferences.getInstance().getSplashscreenImage());
        // a global configuration with a ticket
        data.insertConfiguration("{\"ticket\":{\"checkin_identifier\":\"person_id\"}}", "");
        // a convention configuration without a dashboard, or without its appearance
        data.insertDashboard("{}", 101L);
        data.insertDashboard("{\"dashboard\":{\"rows\":[]}}", 101L);
    }

    @Test
    public void theMainScreenReturnedToIsCurrentAgainUntilItIsDestroyed() {
        startApp();
        // a second main screen opened over it and closed again
        mController.pause().stop();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        mController.restart().resume();
        assertSame(mController.get(), Controller.getInstance().getCurrentActivity());
        mController.pause().stop().destroy();
        assertNull(Controller.getInstance().getCurrentActivity());
    }
}
