package net.caldetra.mea;

import net.caldetra.mea.stub.BackendStandIn;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** The screens the app tracks reach the tracking endpoint at the tracker's dispatch interval (20 s). */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void loginScreenViewReachesTheTrackingEndpoint() {
        startApp();
        // the login screen tracked itself on start; the tracker sends its queue every 20 s
        waitFor("a hit at the tracking endpoint", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendStandIn.state().analyticsHitCount() > 0;
            }
        });
        List<String> hits = BackendStandIn.state().analyticsHits();
        String hit = hits.get(0);
        // the site id of the global configuration, the screen, the visit variables
        assertTrue(hit, hit.contains("idsite=1"));
        assertTrue(hit, hit.contains("login"));
        assertTrue(hit, hit.contains("Platform"));
    }
}
