package net.caldetra.mea;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.manager.MeaUpdateManager;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check and the app-update notice (MeaUpdateManager.checkAppUpdate compares the versions). */
public class UpdateTest extends AppTestBase {

    @Test
    public void aNewerAppVersionOnTheServerGivesOneUpdateNotice() {
        // 3.2.10 is newer than 3.2.9 (its last part is the larger number)
        checkVersions("3.2.9", "3.2.10");
        List<Notifications> notices = updateNotices();
        assertEquals(1, notices.size());
        assertEquals("3.2.10", notices.get(0).getVersion());
        assertTrue(notices.get(0).getMessage(), notices.get(0).getMessage().contains("3.2.10"));
        assertEquals("https://play.example/store/apps/details?id=net.caldetra.mea", notices.get(0).getLink());
    }

    @Test
    public void anOlderAppVersionOnTheServerGivesNoNotice() {
        checkVersions("3.2.10", "3.2.9");
        assertEquals(0, updateNotices().size());
    }

    /** The app of that version asks the server (which names the other version) for its versions, as the screens do. */
    private void checkVersions(String appVersion, String serverVersion) {
        newProcess();
        BackendStandIn.state().setAppVersion(serverVersion);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = appVersion;
        startApp();
        MeaUpdateManager.getInstance().checkVersions();
        waitFor("the version answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GlobalPreferences.getInstance().getAppVersion().equals(serverVersion);
            }
        });
        run(300);
    }

    /** The notice is shown once per process: a test starts as a new process would. */
    private static void newProcess() {
        try {
            Field shown = MeaUpdateManager.class.getDeclaredField("sUpdateAlertAlreadyShowing");
            shown.setAccessible(true);
            shown.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Notifications> updateNotices() {
        return DatabaseController.getDaoSession().getNotificationsDao().queryBuilder()
                .where(NotificationsDao.Properties.Reference_id.eq("appupdate")).list();
    }
}
