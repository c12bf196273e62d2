/*
 * Queues network requests and runs each through a background DownloadTask from one shared
 * controller instance. handleRequest appends an event type and its arguments to a pending list.
 * generateTask takes the head of that list and starts a task, or an image download. When a task
 * ends, networkTaskFinished drops it from the running map, passes the result to registered
 * listeners and calls generateTask again, so queued requests drain in order. Interrupted tasks
 * come back through mInterruptionCb, and error results from onPostExecute reach handleError, which
 * can wipe the current convention and return to the convention overview.
 */
package net.caldetra.mea.controll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.manager.MeaUpdateManager;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.image.ImageRequest;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.RequestMapperObjects.VersionEntity;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.MeaFragment;

/**
 * Implements NetworkControllerListener so it can pass results on to its own listeners, and
 * UserListener so a user switch can be recorded.
 */
public class NetworkController implements NetworkControllerListener, UserListener {

    private static final String TAG = NetworkController.class.getSimpleName();
    /**
     * Created lazily by getInstance; every caller shares this one queue and running map.
     */
    private static NetworkController sInstance = null;
    /**
     * Set by userHasChanged and read by the next interruption callback, which then discards the
     * interrupted work instead of requeueing it and resets the flag.
     */
    private boolean mUserChanged = false;
    private SessionController mSessionController = SessionController.getInstance();
    /**
     * Holds tasks that were interrupted while the same type was already waiting in the pending
     * list; they move back to pending only once the pending list is empty.
     */
    private List<Pair<EEventType, Object[]>> mInterruptedTaskList = new ArrayList<>();
    /**
     * Requests not yet started, in arrival order; generateTask always takes index 0, and
     * handleRequest does not add a type that is already waiting.
     */
    private List<Pair<EEventType, Object[]>> mPendingTaskList = new ArrayList<>();
    /**
     * Holds one entry per event type, since put replaces an older task of the same type. Entries
     * are removed in networkTaskFinished, the interruption callback, killTask and killAll.
     */
    private HashMap<EEventType, AsyncTask<Object, Void, String>> mRunningNetworkTasks = new HashMap<>();

    /**
     * Receivers of onNetworkTaskFinished; addNetworkListener keeps nulls and duplicates out.
     */
    private List<NetworkControllerListener> mNetworkListener = new ArrayList<>();
    /**
     * Written on the background thread by a getVersions task and handed to listeners in place of
     * the marker string "Version".
     */
    private VersionEntity mVersionResponse;
    /**
     * Target path of the most recent document download. It is held on the controller, so all
     * DownloadTask instances share it, and the onCancelled methods delete the file it names.
     */
    private String filePath;

    private NetworkController() {
        // Registering here lets userHasChanged set mUserChanged for every later interruption.
        MeaUserManager.getInstance().addUserListener(this);
    }

    public static NetworkController getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkController();
        }
        return sInstance;
    }

    public void handleRequest(EEventType type, Object... data) {
        // The duplicate check only looks at the pending list, so a request whose type is running
        // is still queued. generateTask then starts the head of the list, which need not be this
        // entry: pending [getMembers] plus getWeather gives [getMembers, getWeather], and
        // getMembers starts first.
        Log.b(TAG, "Request: " + type.toString());
        if (isTaskAlreadyPending(type)) {
            Log.w(TAG, "skip! already pending");
        } else {
            mPendingTaskList.add(new Pair<>(type, data));
            generateTask();
        }
    }

    private void generateTask() {

        // Starts at most one request per call. The next start comes from networkTaskFinished or
        // the interruption callback, which both call back here.
        if (mPendingTaskList.size() > 0) {
            EEventType type = null;
            Object[] data = null;

            // The loop runs at most once: it removes the first entry and breaks. A null entry is
            // still consumed and leaves type null, so nothing starts.
            Iterator<Pair<EEventType, Object[]>> pendingListIterator = mPendingTaskList.iterator();
            while (pendingListIterator.hasNext()) {
                Pair<EEventType, Object[]> pendingTask = pendingListIterator.next();
                if (pendingTask != null) {
                    type = pendingTask.first;
                    data = pendingTask.second;
                }
                pendingListIterator.remove();
                break;
            }

            // A type that is already running is dropped here rather than put back, because its
            // entry was removed above.
            if (isTaskAlreadyRunning(type)) {
                Log.w(TAG, "skip! already running");
            } else {

                if (type != null) {
                    DownloadTask downloadTask;
                    // Each DownloadTask is stored under its type before execute, so
                    // isTaskAlreadyRunning and killTask can find it. Types not listed, such as
                    // getAppVersion and downloadConfigurationPictures, fall to default and are
                    // consumed without starting anything.
                    switch (type) {
                        case getMembers:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();

                            break;
                        case getVersions:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            // Version checks get the highest thread priority through setPriority,
                            // which DownloadTask inherits from BaseRequest.
                            downloadTask.setPriority(Thread.MAX_PRIORITY);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();

                            break;
                        case getOfflineData:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            // Offline data reports its progress through the notification
                            // indicator.
                            downloadTask.setIndicatorType(BaseRequest.eIndicator.notification);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();

                            break;
                        case getConvention:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();

                            break;

                        case getConfiguration:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();

                            break;
                        case getWeather:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();
                            break;
                        case downloadSingleDocument:
                            // Types that need arguments start nothing when data is null. The
                            // elements passed to execute must match the casts in doInBackground:
                            // one for documents, surveys and feeds.
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                downloadTask.execute(data[0]);
                            }
                            break;
                        case downloadSingleImage:
                            if (data != null) {
                                // Images bypass DownloadTask and the running map, so
                                // isTaskAlreadyRunning never sees them; only
                                // ImageRequest.cancelAll in killAll stops them.
                                ImageRequest.startDownload((String) data[0]);
                            }
                            break;
                        case getEventSurvey:
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                downloadTask.execute(data[0]);
                            }
                            break;
                        case getWOIPostFeed:
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                downloadTask.execute(data[0]);
                            }
                            break;
                        case postQuestion:
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                // doInBackground casts these to String, String and Integer in that
                                // order.
                                downloadTask.execute(data[0], data[1], data[2]);
                            }
                            break;
                        case postRating:
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                // doInBackground casts both values to Integer.
                                downloadTask.execute(data[0], data[1]);
                            }
                            break;
                        case validateToken:
                            if (data != null) {
                                downloadTask = new DownloadTask(type, mInterruptionCb);
                                mRunningNetworkTasks.put(type, downloadTask);
                                downloadTask.execute(data[0], data[1]);
                            }
                            break;
                        case globalConfig:
                        case getConfigVersion:
                        case getOfflineDataVersion:
                            downloadTask = new DownloadTask(type, mInterruptionCb);
                            mRunningNetworkTasks.put(type, downloadTask);
                            downloadTask.execute();
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // add interrupted tasks
            if (mInterruptedTaskList.size() > 0) {
                Log.d(TAG, "Pending List is empty - get all remaining interrupted exception");
                // Interrupted requests are retried only when nothing else waits; the recursive
                // call then starts the first of them.
                mPendingTaskList.addAll(mInterruptedTaskList);
                mInterruptedTaskList.clear();
                this.generateTask();
            }
        }
    }

    public void killAll() {
        Log.e(TAG, "killAll");
        // Queued requests are dropped, but mInterruptedTaskList is kept, so those requests return
        // the next time generateTask finds the pending list empty.
        mPendingTaskList.clear();

        Iterator<Map.Entry<EEventType, AsyncTask<Object, Void, String>>> iterator = mRunningNetworkTasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            AsyncTask curTask = iterator.next().getValue();
            // cancel(true) also interrupts the worker thread if the task is already running.
            curTask.cancel(true);
        }
        mRunningNetworkTasks.clear();
        ImageRequest.cancelAll();
    }

    public boolean isTaskAlreadyRunning(EEventType task) {
        // True only when a task is mapped for the type and its status is RUNNING. A null type, or
        // a mapped task that is still PENDING or already FINISHED, counts as not running.
        return !(task == null || mRunningNetworkTasks.get(task) == null) && mRunningNetworkTasks.get(task).getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isTaskAlreadyPending(EEventType task) {

        // Compares types only and ignores arguments, so two document downloads for different files
        // count as the same pending request.
        for (Pair<EEventType, Object[]> current : mPendingTaskList) {
            if (current.first.equals(task)) {
                return true;
            }
        }
        return false;
    }

    public interface PasswordExpiredListener {
        void onPasswordExpired();
    }

    /**
     * Returns the live map, not a copy, so callers who change it change the controller's
     * bookkeeping.
     */
    public HashMap<EEventType, AsyncTask<Object, Void, String>> getRunningNetworkTasks() {
        return mRunningNetworkTasks;
    }

    public int getNumberOfRunningNetworksTasks() {
        return mRunningNetworkTasks.size();
    }

    /**
     * Kill a specific running task
     *
     * @param task
     * @return true if a task was found and killed
     */
    public boolean killTask(EEventType task) {
        // Removes the entry at once, so a new task of that type can start without waiting for
        // onCancelled.
        boolean killed = false;
        if (mRunningNetworkTasks.containsKey(task)) {
            mRunningNetworkTasks.get(task).cancel(true);
            mRunningNetworkTasks.remove(task);
            killed = true;
        }

        return killed;
    }

    public VersionEntity getVersionResponse() {
        return mVersionResponse;
    }

    @Override
    public void profileUpdated() {

    }

    @Override
    public void profileGroupsUpdated() {

    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
        // Only sets the flag; the effect comes at the next interrupted task.
        mUserChanged = true;
    }

    /**
     * Passed to the request sender during a document download so it can cancel the task that owns
     * it.
     */
    public interface iCancel {
        void cancelTask(AsyncTask task);
    }

    /**
     * Called from the request layer when a task thread is interrupted; data[0] carries the task's
     * own parameter array.
     */
    public interface iThreadInterruptionCb {
        void interrupted(EEventType type,
                         Object... data);
    }

    /**
     * Without a user change, an interrupted getWeather that is not pending is appended to pending.
     * If getWeather is already pending, the interrupted copy goes to mInterruptedTaskList instead.
     * After a user change, the interrupted list is cleared and this task is dropped.
     */
    private iThreadInterruptionCb mInterruptionCb = new iThreadInterruptionCb() {
        @Override
        public void interrupted(EEventType type, Object... data) {
            Log.w(TAG, "iThreadInterruptionCb triggered " + type);
            Object[] param = null;
            if (data != null && data.length > 0) {
                param = (Object[]) data[0]; // the task params arrive wrapped in the varargs array, so unwrap them as an Object-array
            }

            // Removing the entry first lets the generateTask call below start this type again.
            mRunningNetworkTasks.remove(type);

            // clear interrupted task list, so this method start to save interrupted tasks again
            if (mUserChanged) {
                mInterruptedTaskList.clear();
            }

            // Re-adds the task to pending only when its type is absent and no user change
            // happened; when the type is already pending and the user is unchanged, the task waits
            // in the interrupted list.
            if (!alreadyInPending(type) || mUserChanged) {
                if (!mUserChanged) {
                    mPendingTaskList.add(new Pair<>(type, param));
                }
            } else {
                mInterruptedTaskList.add(new Pair<>(type, param));
            }
            // One interruption consumes the flag, whichever branch ran.
            mUserChanged = false;

            generateTask();
        }
    };

    /**
     * Same test as isTaskAlreadyPending, used by the interruption callback.
     */
    private boolean alreadyInPending(EEventType type) {

        for (Pair<EEventType, Object[]> current : mPendingTaskList) {
            if (current.first.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs one request type on a background thread through mRequestSender, which comes from
     * BaseRequest. It reports back to the outer controller from onPostExecute or onCancelled.
     */
    public final class DownloadTask extends BaseRequest<Object, Void, String> {
        private final String TAG = DownloadTask.class.getSimpleName();
        private EEventType mCurrentAction;
        private iThreadInterruptionCb mInterruptionCb;
        private Object[] params;
        private String response;
        /**
         * Read once when the task object is built in generateTask, not when the request runs.
         */
        private Long mCurrentConventionId = GlobalPreferences.getInstance().getCurrentConventionLong();
        private boolean pwExpirationTriggered = false;


        /**
         * Used only for the follow-up picture download, which gets no interruption callback and no
         * entry in the running map.
         */
        public DownloadTask(EEventType type) {
            mCurrentAction = type;
            mRequestSender.setEventType(type);
            // "-1" is the result when no request call assigns response, and networkTaskFinished
            // starts no follow-up for it.
            response = "-1";
        }

        public DownloadTask(EEventType type, iThreadInterruptionCb interruptionCb) {
            mInterruptionCb = interruptionCb;
            mCurrentAction = type;
            mRequestSender.setEventType(mCurrentAction);
            // The callback is given both to the sender and to BaseRequest, so an interruption in
            // either reaches mInterruptionCb.
            mRequestSender.setInterruptionCb(mInterruptionCb);
            super.setInterruptionCb(interruptionCb);
            response = "-1";
        }

        @Override
        protected void interrupted() {
            Log.w(TAG, "interrupted");
            // An interrupted request returns "-69" as its result string.
            response = String.valueOf(-69);
        }

        @Override
        protected String doInBackground(Object... params) {
            // BaseRequest's doInBackground runs before the request is chosen.
            super.doInBackground(params);
            // start request
            if (params.length > 0) {
                // Params are forwarded only when present, so parameterless requests do not replace
                // the sender's task params.
                mRequestSender.setTaskParams(params);
            }
            long start = System.currentTimeMillis();

            // Lets the sender cancel this task mid-download; the isCancelled check avoids
            // cancelling twice.
            iCancel cancelCallback = new iCancel() {
                @Override
                public void cancelTask(AsyncTask task) {
                    if (!task.isCancelled()) {
                        task.cancel(true);
                    }
                }
            };


            try {
                // Holds this task's own monitor while the request call runs.
                synchronized (this) {
                    switch (mCurrentAction) {

                        case getMembers:
                            response = mRequestSender.getPersons(mCurrentConventionId);
                            break;
                        case getVersions:
                            // The entity is stored on the controller, and the marker "Version" is
                            // returned because the task's result type is String;
                            // networkTaskFinished swaps it back.
                            mVersionResponse = mRequestSender.getVersions(mCurrentConventionId);
                            response = "Version";
                            break;
                        case getOfflineData:
                            response = mRequestSender.getOfflineData(mCurrentConventionId);
                            break;
                        case getConvention:
                            response = mRequestSender.getConvention();
                            break;
                        case getConfiguration:
                            response = mRequestSender.getConfiguration(mCurrentConventionId);
                            break;
                        case getWeather:
                            response = mRequestSender.getWeather(mCurrentConventionId);
                            break;
                        case downloadSingleDocument:
                            // The path uses the hash of the document argument: an argument with
                            // hashCode 12345 gives rootDir/CachedDocuments/12345.pdf, the file the
                            // onCancelled methods delete.
                            filePath = AppSettings.rootDir + "/CachedDocuments/" + params[0].hashCode() + ".pdf";
                            response = mRequestSender.downloadSingleDocument((String) params[0], cancelCallback, this);
                            break;
                        case getEventSurvey:
                            response = mRequestSender.getEventSurvey((Long) params[0], mCurrentConventionId);
                            break;
                        case getWOIPostFeed:
                            response = mRequestSender.getWOIPostFeed((Long) params[0], mCurrentConventionId);
                            break;
                        case postQuestion:
                            response = mRequestSender.postQuestion((String) params[0], (String) params[1], (Integer) params[2], mCurrentConventionId);
                            break;
                        case postRating:
                            response = mRequestSender.postRating((Integer) params[0], (Integer) params[1], mCurrentConventionId);
                            break;
                        case validateToken:
                            response = mRequestSender.validateToken((String) params[0], (String) params[1]);
                            break;
                        case globalConfig:
                            // Same call as getConfiguration, but with a null convention id.
                            response = mRequestSender.getConfiguration(null);
                            break;
                        case getConfigVersion:
                            response = mRequestSender.getVersion("version_config", mCurrentConventionId);
                            break;
                        case getOfflineDataVersion:
                            response = mRequestSender.getDataVersion(mCurrentConventionId);
                            break;
                        case getAppVersion:
                            response = mRequestSender.getVersion("version_app", mCurrentConventionId);
                            break;
                        case downloadConfigurationPictures:
                            response = mRequestSender.downloadConfigurationPictures(mCurrentConventionId);
                            break;
                        default:
                            Log.e(TAG, "undefined " + mCurrentAction);
                            break;
                    }
                }
            } catch (Exception e) {
            }

            Log.d(TAG, mCurrentAction + " ElapsedTime = " + (System.currentTimeMillis() - start)
                    + " - Response " + response);
            return response;
        }

        @Override
        protected void onCancelled(String result) {
            // Deletes a partly written document, then calls networkTaskFinished so the map entry
            // goes, listeners see the result and the next queued request starts.
            Log.d(TAG, "onCancelled " + mCurrentAction + " Result: " + result);
            switch (mCurrentAction) {
                case downloadSingleDocument:
                    if (filePath != null && !filePath.isEmpty()) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    break;
            }

            networkTaskFinished(mCurrentAction, result);
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            // Unlike the overload above, this one only deletes the document and does not call
            // networkTaskFinished.
            Log.d(TAG, "onCancelled " + mCurrentAction);
            switch (mCurrentAction) {
                case downloadSingleDocument:
                    if (filePath != null && !filePath.isEmpty()) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    break;
            }

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // BaseRequest's onPostExecute runs before the result is classified.
            Log.d(TAG, "onPostExecute " + result);
            super.onPostExecute(result);

            //TODO: do not check string but rather objects
            if (result.equals(m423PwExpired.toString())) {
                // Set when the result equals the string form of m423PwExpired, inherited from
                // BaseRequest.
                pwExpirationTriggered = true;
            }

            MainActivity activity = (MainActivity) Controller.getInstance().getCurrentActivity();
            // With no live MainActivity the method returns before networkTaskFinished, so this
            // task's map entry stays and it does not start the next request.
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            // Success path: a result without "Handling", or any result with "Token", provided the
            // password has not expired. "409QuestionHandling" goes to the error branch, while a
            // plain response body takes this one.
            if ((!result.contains("Handling") || result.contains("Token")) && !pwExpirationTriggered) {
                {
                    if (mCurrentAction.equals(EEventType.getOfflineDataVersion)) {
                        Log.e(TAG, "currentAction if offline version " + result);
                        int offlineVersion;
                        try {
                            // "17" stores 17, and any non-numeric result stores -1 for the current
                            // convention.
                            offlineVersion = Integer.parseInt(result);
                        } catch (NumberFormatException e) {
                            offlineVersion = -1;
                        }
                        GlobalPreferences.getInstance().setVersionOffline(offlineVersion, GlobalPreferences.getInstance().getCurrentConventionString());
                    }

                    networkTaskFinished(mCurrentAction, result);
                    mCurrentAction = null;
                }
            } else {
                if (pwExpirationTriggered) {
                    // Listeners receive "pw-expired" instead of the raw result.
                    networkTaskFinished(mCurrentAction, "pw-expired");
                    mCurrentAction = null;
                    pwExpirationTriggered = false;
                } else {
                    // clear fragment listener
                    if (!mNetworkListener.isEmpty() && !mRunningNetworkTasks.isEmpty()) {
                        // Listeners are cleared and all work is killed only when both lists are
                        // non-empty. handleError runs either way, and this path does not call
                        // networkTaskFinished.
                        mNetworkListener.clear();
                        killAll();
                    }

                    // The flags come from substrings: a result containing "403" wipes the
                    // convention, and one containing "409QuestionHandling" shows the
                    // duplicate-question dialog.
                    handleError(result.contains("403"), result.contains("409QuestionHandling"));
                    mCurrentAction = null;
                }
            }
        }

    }

    public void networkTaskFinished(EEventType currentAction, String result) {
        Log.d(TAG, "networkTaskFinished " + currentAction + " result " + result);

        // Removing the entry before notifying lets a listener request the same type again right
        // away.
        mRunningNetworkTasks.remove(currentAction);
        // The conditional swaps the "Version" marker for the stored VersionEntity, so listeners
        // get the object; every other result is passed as its string.
        onNetworkTaskFinished(currentAction, result != null && result.equals("Version") ? mVersionResponse : result);

        // A 401 ends the session, except for the config and offline-data version checks, where
        // listeners alone receive it.
        if (result != null && result.equals("401") && (currentAction != EEventType.getConfigVersion && currentAction != EEventType.getOfflineDataVersion)) {
            mSessionController.sessionLost();
        } else if (result != null && !result.equals("-1")) {
            switch (currentAction) {
                case getConfiguration:
                    new DownloadTask(EEventType.downloadConfigurationPictures).execute();
                    break;
            }
        }
        Log.d(TAG, "networkTaskFinished - generate next task");

        // Chains the queue, so each finished task pulls the next pending request.
        generateTask();
    }

    /*
     * LISTENER **************************************************************************************
     */
    public void clearNetworkListenerList() {
        Log.d(TAG, "*** CLEAR NETWORKLISTENER LIST ***");
        // Until listeners register again, results reach no one.
        mNetworkListener.clear();
    }

    public void addNetworkListener(NetworkControllerListener l) {
        // Null is ignored, and a listener already present is not added twice.
        if (l == null) {
            return;
        }

        if (!mNetworkListener.contains(l)) {
            mNetworkListener.add(l);
        }

    }

    public void removeNetworkListener(NetworkControllerListener l) {
        if (l == null) {
            return;
        }

        if (mNetworkListener.contains(l)) {
            mNetworkListener.remove(l);
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // An indexed loop over the live list.
        for (int i = 0; i < mNetworkListener.size(); i++) {
            NetworkControllerListener currentListener = mNetworkListener.get(i);

            // A VersionEntity result goes only to MeaUpdateManager; every other result goes to any
            // non-null listener.
            boolean notify = (currentListener != null && data != null && !(data[0] instanceof VersionEntity))
                    || (currentListener != null && currentListener instanceof MeaUpdateManager && data != null && data[0] != null && data[0] instanceof VersionEntity);

            // Fragments not attached to an activity are skipped even when the first test passed.
            if (currentListener instanceof MeaFragment && !((MeaFragment) currentListener).isAdded()) {
                notify = false;
            }

            if (notify) {
                currentListener.onNetworkTaskFinished(type, data);
            }
        }
    }

    /**
     * Handles a 403 or a 409 question error returned by the server.
     */
    private void handleError(Boolean is403, Boolean is409QuestionHandling) {
        // TODO: handle follow up errors

        if (is403) {
            // A 403 shows a toast and deletes the current convention with all its relations, then
            // continues to the reset below.
            Log.e(TAG, "DELETE by 403");
            Toast.makeText(Controller.getInstance().getCurrentActivity(),
                    Controller.getInstance().getCurrentActivity().getResources().getString(R.string.errorConvention),
                    Toast.LENGTH_LONG).show();

            // delete convention and all its relations

            ConventionQueries conventionQueries = ConventionQueries.getInstance();
            // The convention id is read here, before setCurrentConvention("") further down clears
            // it.
            conventionQueries.deleteConventionAndAllRelations(GlobalPreferences.getInstance().getCurrentConventionLong());

            //TODO: Delete all PDFs
        } else if (is409QuestionHandling) {
            // The question conflict shows an advice dialog and returns, so none of the reset below
            // runs.
            Log.e(TAG, "409 Error");
            AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance().getCurrentActivity());
            builder.setTitle(L.get("GeneralUI//Alert//AlertTitle//alert_title_advice"))
                    .setMessage(L.get("Features//Events//EventDetails//Label//msg_question_already_in_system"))
                    .setPositiveButton(L.get("GeneralUI//button//btn_ok"), new DialogInterface.OnClickListener() {
                        // The OK button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
            return;
        }

        // A 403, or a result with neither flag such as "500Handling", reaches this reset: menu,
        // localization, convention settings and colors are returned to defaults.
        ViewController.getInstance().closeMenu();

        // delete language and reset to default
        L.resetLocalization();

        // delete settings
        GlobalPreferences.getInstance().clearConventionHistory();
        // The current convention is cleared last, after the 403 deletion has already used its id.
        GlobalPreferences.getInstance().setCurrentConvention("");

        // reset colors
        MeaColor.getInstance().updateAll();

        // goto startup

        CountDownTimer transitionTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                MainActivity activity = (MainActivity) Controller.getInstance().getCurrentActivity();
                // The activity is checked again because it may have gone away during the
                // one-second delay.
                if (activity != null && !activity.isDestroyed()) {
                    FragmentTransaction transaction = activity.getSupportFragmentManager()
                            .beginTransaction().replace(R.id.mainView, new ConventionOverviewFragment());
                    ViewController.getInstance().performFragmentTransaction(transaction);
                }
            }
        }.start();
    }
}
