/*
 * Tracks BaseRequest instances that are currently running and the classes of interrupted ones, in
 * static lists that are locked on themselves. Recording an interrupted class starts a scheduled
 * task. Each tick, that task takes the first recorded class, creates a new instance through its
 * public no-argument constructor, calls execute and removes the class. The ConventionState and
 * UserListener callbacks have empty bodies.
 */
package net.caldetra.mea.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.caldetra.mea.interfaces.ConventionListener;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;

public class NetworkManager implements ConventionListener.ConventionState, UserListener {
    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * The executor is replaced each time initInterruptionHandler runs. volatile makes the newest
     * reference visible to the polling task.
     */
    private static volatile ScheduledExecutorService interruptionHandler = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
    /**
     * The list allows duplicates, and the other methods lock on this object itself.
     */
    private static volatile List<BaseRequest> runningRequests = new ArrayList<>();
    private static volatile List<Class> interruptedRequest = new ArrayList<>();

    public static void addRequestToRunning(BaseRequest req) {
        synchronized (runningRequests) {
            runningRequests.add(req);
        }
    }

    public static void removeRequestFromRunning(BaseRequest req) {
        synchronized (runningRequests) {
            // remove(Object) drops only the first equal element, so a request added twice stays
            // listed once.
            if(runningRequests.contains(req)) {
                runningRequests.remove(req);
            }
        }
    }

    public static boolean isAlreadyRunning(BaseRequest req) {
        synchronized (runningRequests) {
            return runningRequests.contains(req);
        }
    }

    /**
     * Despite the name, this records the class. Classes that are not BaseRequest subtypes are only
     * logged. A class already queued is not added twice. The size check always passes after the
     * add, so every accepted call restarts the handler.
     */
    public static void isInterrupted(Class clazz) {
        if (BaseRequest.class.isAssignableFrom(clazz)) {
            synchronized (interruptedRequest) {
                if (!interruptedRequest.contains(clazz)) {
                    interruptedRequest.add(clazz);
                }
                if (interruptedRequest.size() > 0) {
                    initInterruptionHandler();
                }
            }
        } else {
            Log.e(TAG, "not from BaseRequest");
        }
    }

    /**
     * This returns the live list and locks on NetworkManager.class, not on the list. Callers that
     * iterate must synchronize on the list themselves.
     */
    public static synchronized List<BaseRequest> getRunningRequests() {
        return runningRequests;
    }

    @Override
    public void onConventionStateChanged(@Nullable Long oldConvId, @Nullable Long newConvId) {
    }

    @Override
    public void profileUpdated() {

    }

    @Override
    public void profileGroupsUpdated() {

    }

    @Override
    public void userHasChanged(@NonNull String oldUsername, @NonNull String newUsername) {

    }

    private static void initInterruptionHandler() {
        // run() is called directly, so shutdown and rescheduling happen on the caller's thread
        // while it still holds the interruptedRequest lock taken in isInterrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the previous handler stops, so only one polls the list
                interruptionHandler.shutdown();
                interruptionHandler = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
                // re-executes one interrupted request per run
                interruptionHandler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run");
                        synchronized (interruptedRequest) {
                            if(interruptedRequest.size() == 0) interruptionHandler.shutdown();
                            Iterator<Class> j = interruptedRequest.iterator();
                            if (j.hasNext()) {
                                Class clazz = j.next();
                                try {
                                    Constructor<?> constructor = clazz.getConstructor();
                                    Object recreatedObject = constructor.newInstance();
                                    if (recreatedObject instanceof BaseRequest) {
                                        Log.e(TAG, "re-execute");
                                        ((BaseRequest) recreatedObject).execute();
                                    }
                                } catch (NoSuchMethodException e) {
                                    // Reflection failures are only printed. The class is still
                                    // removed afterwards, so it is not retried.
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InstantiationException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                // The class is removed through the iterator while the lock is
                                // held, so the next tick sees the next queued class.
                                j.remove();
                            }
                        }
                    }
                }, 5, 10, TimeUnit.MILLISECONDS);
            }
        }).run();
    }
}
