package net.caldetra.mea;

import net.caldetra.mea.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void onlyBAndEeReachLogcat() {
        ShadowLog.clear();
        Log.d("T", "debug");
        Log.e("T", "error");
        Log.b("T", "shown");
        Log.ee("T", "failure");
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
        assertEquals("shown", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals("failure", ShadowLog.getLogsForTag("T").get(1).msg);
    }
}
