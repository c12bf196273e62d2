package net.caldetra.mea;

import android.webkit.WebView;
import android.widget.EditText;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: a page opened by an app link ".../web/page/auth/{name}/{url}" inside the app. Only a page on the
 * white list of the configuration (here "https://www.caldetra.example") gets the user's session; any other
 * page, and every page of a guest, gets the device id.
 */
public class WebPagesTest extends AppTestBase {
    private static final String LISTED = "https://www.caldetra.example";

    @Test
    public void whiteListedPageOpensInTheAppWithTheSession() throws Exception {
        login();
        openAuthLink("Venue", LISTED);
        assertEquals("Venue", currentFragment(WebViewFragment.class).getName());
        assertEquals(LISTED + "?session=" + SessionController.getInstance().getLoginData().getIdentifier(), loadedUrl());
    }

    @Test
    public void pageOffTheWhiteListGetsTheDeviceIdNotTheSession() throws Exception {
        login();
        openAuthLink("Partner", "https://www.partner.example/offer?lang=en");
        assertEquals("https://www.partner.example/offer?lang=en&session=" + GlobalPreferences.getInstance().getUUID(), loadedUrl());
    }

    @Test
    public void guestGetsTheDeviceIdEvenOnAWhiteListedPage() throws Exception {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        run(500);
        openAuthLink("Venue", LISTED);
        assertEquals(LISTED + "?session=" + GlobalPreferences.getInstance().getUUID(), loadedUrl());
    }

    private void login() {
        startApp();
        LoginFragment login = currentFragment(LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.loginEmail)).setText(ANNA);
        ((EditText) login.getView().findViewById(R.id.loginPassword)).setText(ANNA_PASSWORD);
        login.getView().findViewById(R.id.loginButton).performClick();
        waitFor("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionController.getInstance().isLoggedIn() && !(ViewController.getCurrentFragment() instanceof LoginFragment);
            }
        });
    }

    /** What a tap on such an app link does (LinkToWebView, menu, dashboard and push hand it to the ViewController). */
    private static void openAuthLink(String name, String url) throws Exception {
        ViewController.getInstance().deepLinkNavigation(ViewController.DEEP_LINK_SCHEME + "://web/page/auth/"
                + URLEncoder.encode(name, "UTF-8") + "/" + URLEncoder.encode(url, "UTF-8"));
        ExhibitorsTest.waitForScreen(WebViewFragment.class);
    }

    private static String loadedUrl() {
        return shadowOf((WebView) currentFragment(WebViewFragment.class).getView().findViewById(R.id.meaWebView)).getLastLoadedUrl();
    }
}
