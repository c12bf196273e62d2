package net.caldetra.mea;

import net.caldetra.mea.util.L;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: Main, Controller.initialize, MainActivity, the splash screen with the global configuration, then the login. */
public class StartTest extends AppTestBase {
    @Test
    public void startLoadsTheGlobalConfigurationAndHandsOnToTheLogin() {
        startApp();
        currentFragment(LoginFragment.class);
        assertEquals("Room", L.get("features//events//eventdetails//label//lbl_room"));
    }
}
