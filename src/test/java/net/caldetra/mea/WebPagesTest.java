/*
 * Tests of in-app web pages opened through ViewController.deepLinkNavigation. Each test waits for
 * WebViewFragment and then inspects the Robolectric shadow of its web view. The last loaded URL
 * shows which session value was appended, the web view's client is called directly for resource
 * interception and page loads, and the back button is checked against the page history. followLink
 * stands in for a tap on a link in the page. login fills the login form, while the guest test uses
 * the no-login button.
 */
package net.caldetra.mea;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page opened by an app link ".../web/page/auth/{name}/{url}" inside the app. Only a page on the
 * white list of the configuration (here "https://www.caldetra.example") gets the user's session; any other
 * page, and every page of a guest, gets the device id.
 */
public class WebPagesTest extends AppTestBase {
    /**
     * The white-listed page; its URL has no query, so the session is appended after "?".
     */
    private static final String LISTED = "https://www.caldetra.example";

    @Test
    public void whiteListedPageOpensInTheAppWithTheSession() throws Exception {
        login();
        openAuthLink("Venue", LISTED);
        assertEquals("Venue", currentFragment(WebViewFragment.class).getName());
        // The fragment keeps the name from the link, and the page gets the logged-in user's
        // session identifier.
        assertEquals(LISTED + "?session=" + SessionController.getInstance().getLoginData().getIdentifier(), loadedUrl());
    }

    @Test
    public void pageOffTheWhiteListGetsTheDeviceIdNotTheSession() throws Exception {
        login();
        openAuthLink("Partner", "https://www.partner.example/offer?lang=en");
        // The target already has the query "lang=en", so the session is added with "&".
        assertEquals("https://www.partner.example/offer?lang=en&session=" + GlobalPreferences.getInstance().getUUID(), loadedUrl());
    }

    @Test
    public void guestGetsTheDeviceIdEvenOnAWhiteListedPage() throws Exception {
        startApp();
        // The no-login button enters the app as a guest.
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        run(500);
        openAuthLink("Venue", LISTED);
        assertEquals(LISTED + "?session=" + GlobalPreferences.getInstance().getUUID(), loadedUrl());
    }

    @Test
    public void pageResourcesGoThroughTheAppWithTheirCharsetAndInlineDataIsLeftToTheWebView() throws Exception {
        login();
        openAuthLink("Venue", LISTED);
        WebView web = webView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a resource sent as "application/json; charset=utf-8"
        WebResourceResponse json = client.shouldInterceptRequest(web, request(System.getProperty(ServerUrl.PROPERTY) + "/conference/api/configuration", "GET"));
        // The content type "application/json; charset=utf-8" is split into the mime type and the
        // encoding.
        assertEquals("application/json", json.getMimeType());
        assertEquals("utf-8", json.getEncoding());
        // an inline image of the page (data scheme), and a form the page sends
        assertNull(client.shouldInterceptRequest(web, request("data:image/png;base64,iVBORw0KGgo=", "GET")));
        // Only GET is intercepted; a POST gives null, so the web view sends the form itself.
        assertNull(client.shouldInterceptRequest(web, request(System.getProperty(ServerUrl.PROPERTY) + "/conference/api/configuration", "POST")));
    }

    @Test
    public void backGoesBackWithinThePageAlsoAfterAnotherScreenWasOpenedOverIt() throws Exception {
        login();
        openAuthLink("Venue", LISTED);
        final WebViewFragment venue = currentFragment(WebViewFragment.class);
        // The first loaded URL, with the session, is the page that back must return to.
        String start = loadedUrl();
        followLink(LISTED + "/program");
        mController.get().onBackPressed();
        run(300);
        assertEquals(venue, currentFragment(WebViewFragment.class));
        // Back went one step back in the page's history instead of closing the fragment.
        assertEquals(start, webView().getOriginalUrl());

        // a link followed, a web address opened over the page, and back to it: back still goes back in the page
        followLink(LISTED + "/program");
        // A plain https address given to deepLinkNavigation opens a second WebViewFragment over
        // the venue page.
        ViewController.getInstance().deepLinkNavigation("https://www.partner.example/offer");
        waitFor("the partner page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof WebViewFragment && ViewController.getCurrentFragment() != venue;
            }
        });
        // This back closes the partner page; the venue fragment then gets a new view, which is
        // awaited.
        mController.get().onBackPressed();
        waitFor("the venue page again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() == venue && venue.getView() != null;
            }
        });
        run(300);
        // The recreated web view needs its client again, or the next back and page loads would
        // bypass the app.
        assertNotNull("the page's client", shadowOf(webView()).getWebViewClient());
        // The history pushed before the partner page was opened must still allow a back step
        // within the page.
        mController.get().onBackPressed();
        run(300);
        assertEquals(venue, currentFragment(WebViewFragment.class));
        assertEquals(start, webView().getOriginalUrl());
    }

    @Test
    public void pageRestoredAfterTheActivityWasRecreatedFinishesLoading() throws Exception {
        login();
        openAuthLink("Venue", LISTED);
        // Recreating the activity makes the page be restored in a new activity, which is awaited
        // before the checks.
        mController.recreate();
        ExhibitorsTest.waitForScreen(WebViewFragment.class);
        run(300);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        assertNotNull("the page's client", client);
        // The shadow web view loads nothing, so the page finish is signalled to the client by
        // hand.
        client.onPageFinished(webView(), loadedUrl());
        run(300);
        // The title bar spinner must be hidden once the restored page has finished loading.
        assertEquals(View.GONE, mController.get().findViewById(R.id.titleBarSpinner).getVisibility());
    }

    /** A tap on a link in the page: the web view asks the client, then loads it and keeps both pages in its history. */
    private static void followLink(String url) {
        WebView web = webView();
        String left = web.getOriginalUrl();
        // A client that returns true handles the link itself, and nothing is loaded. Otherwise the
        // page loads with the client's start and finish callbacks, and both the left page and the
        // new one are pushed, so the back list holds both.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(left);
            shadowOf(web).pushEntryToHistory(url);
        }
        run(300);
    }

    /** A request the web view makes for a resource of the page (API 21 and up). */
    private static WebResourceRequest request(final String url, final String method) {
        // A minimal sub-resource request: not for the main frame, no redirect, no gesture and no
        // headers; only the URL and the method vary.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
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
                // The login counts as done only when the session exists and the login screen has
                // been left.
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
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static WebView webView() {
        return (WebView) currentFragment(WebViewFragment.class).getView().findViewById(R.id.meaWebView);
    }
}
