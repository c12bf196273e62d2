package net.caldetra.mea;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

import org.greenrobot.greendao.AbstractDao;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the backend stand-in runs for each test and the server setting points at it.
 * Robolectric keeps static fields between tests where a device starts a new process, so after each
 * test the app's singletons and its database session are dropped, its static flags cleared and its static
 * queues emptied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    public static final String ANNA = "anna.berger@example.com";
    public static final String ANNA_PASSWORD = "Harbour-2024";
    public static final String BEN = "ben.keller@example.com";
    public static final String BEN_PASSWORD = "Keller-2019";

    protected ActivityController<MainActivity> mController;

    @Before
    public void startBackend() throws Exception {
        System.setProperty(ServerUrl.PROPERTY, BackendStandIn.start());
    }

    @After
    public void stopBackend() throws Exception {
        // A request still running would take the next test's database state after the reset (a query singleton
        // made then keeps no session): it is given time to end first.
        long end = System.currentTimeMillis() + 10000;
        while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        BackendStandIn.stop();
        resetSingletons(new File("target/classes/net/caldetra/mea"), "net.caldetra.mea");
    }

    /** Starts MainActivity and waits until the splash screen has handed on. */
    protected MainActivity startApp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        rebindStaticDaos(new File("target/classes/net/caldetra/mea"), "net.caldetra.mea");
        waitFor("the splash screen hands on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment current = ViewController.getCurrentFragment();
                return current != null && !(current instanceof SplashscreenGlobalFragment);
            }
        });
        return mController.get();
    }

    /** Runs the main looper with its clock following real time until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 180000;
        try {
            while (System.currentTimeMillis() < end) {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                step();
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting: " + what);
    }

    /**
     * Waits until the requests queued on AsyncTask's serial executor (the user-data syncs among them) have run and
     * delivered, and those their callbacks queue: an edit made while a sync's answer is merged can be overwritten.
     */
    protected static void waitForQueuedRequests() {
        for (int round = 0; round < 3; round++) {
            final AtomicBoolean reached = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reached.set(true);
                }
            });
            waitFor("the queued requests", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return reached.get();
                }
            });
            run(300);
        }
    }

    /** Lets the program run for the given time. */
    protected static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    protected static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T currentFragment(Class<T> type) {
        Fragment current = ViewController.getCurrentFragment();
        if (!type.isInstance(current)) {
            fail("expected " + type.getSimpleName() + " but is " + (current == null ? null : current.getClass().getSimpleName()));
        }
        return (T) current;
    }

    /**
     * Classes that fetch DAOs into static fields when first loaded (UserDataHelper, ScheduleHelper) would keep
     * those of the first test's database: they get the DAOs of this start's session.
     */
    private static void rebindStaticDaos(File dir, String pkg) {
        File[] files = dir.listFiles();
        if (files == null || DatabaseController.getDaoSession() == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                rebindStaticDaos(file, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                try {
                    Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, AppTestBase.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && AbstractDao.class.isAssignableFrom(field.getType())) {
                            for (AbstractDao<?, ?> dao : DatabaseController.getDaoSession().getAllDaos()) {
                                if (dao.getClass() == field.getType()) {
                                    field.setAccessible(true);
                                    field.set(null, dao);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // a class that does not load here has no DAOs to rebind
                }
            }
        }
    }

    private static void resetSingletons(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                resetSingletons(file, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> type;
                try {
                    type = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, AppTestBase.class.getClassLoader());
                } catch (Throwable e) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.getType() == type || field.getType() == DaoSession.class) {
                        field.set(null, null);
                    } else if (field.getType() == boolean.class) {
                        // flags of a new process (none of the app's starts true)
                        field.setBoolean(null, false);
                    } else if (field.get(null) instanceof java.util.Collection) {
                        ((java.util.Collection<?>) field.get(null)).clear();
                    } else if (field.get(null) instanceof java.util.Map) {
                        ((java.util.Map<?, ?>) field.get(null)).clear();
                    }
                }
            }
        }
    }
}
