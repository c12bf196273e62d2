package net.caldetra.mea;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.util.L;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Job 1: Main, Controller.initialize, MainActivity, the splash screen with the global configuration, then the login. */
public class StartTest extends AppTestBase {
    @Test
    public void startLoadsTheGlobalConfigurationAndHandsOnToTheLogin() {
        startApp();
        currentFragment(LoginFragment.class);
        assertEquals("Room", L.get("features//events//eventdetails//label//lbl_room"));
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
