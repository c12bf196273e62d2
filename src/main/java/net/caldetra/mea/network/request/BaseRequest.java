/*
 * Runs an HTTP request as an AsyncTask, shows a loading indicator while it runs, and sends the
 * outcome to whichever callback fits it. The constructor registers the request with
 * NetworkManager, reads the session and convention values, and wires RequestHelper interruptions
 * back into this class. onPreExecute shows a full-screen overlay or a status-bar notification and
 * arms an optional timeout; subclasses do the network work in doInBackground after calling super.
 * onPostExecute or onCancelled then hides the indicator and calls validateResult, which picks the
 * timeout, expired-password, lost-session or normal callback path. A static flag lets only one
 * indicator be active across all requests at a time.
 */
package net.caldetra.mea.network.request;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.network.Connection;
import net.caldetra.mea.network.NetworkManager;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.network.RequestSender;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.ErrorFragment;

/**
 * Subclasses fill in PARAMS, PROGRESS and RESULT. Integer results are also read as sentinels: -89
 * is stored on timeout, -69 marks an interruption, and -9999 clears an interruption.
 */
public abstract class BaseRequest<PARAMS, PROGRESS, RESULT> extends AsyncTask<PARAMS, PROGRESS, RESULT> implements Application.ActivityLifecycleCallbacks, Network.ResponseRunnable {

    private static final String TAG = BaseRequest.class.getSimpleName();

    /**
     * Lets the anonymous timeoutRunnable query and cancel this task without qualifying `this`.
     */
    private BaseRequest self;

    /**
     * A request that shows an indicator keeps it up for at least this many milliseconds unless
     * mIgnoreMinTime is set.
     */
    private static final long minRunTime = 1000;

    public enum eReqType {
        GET, POST, PUT, DELETE;
    }

    public enum eIndicator {
        full, notification;
    }

    private ErrorCallback errorCallback;

    // Callbacks //
    private Callback mCallback;

    public interface Callback {
        public void callback();
    }

    protected CallbackWithParams mCallbackWithParams;

    public interface CallbackWithParams {
        public void callback(Object result);
    }

    private CancelCallback mCancelCallback;

    public interface CancelCallback {
        public void onCancelled();
    }

    private CancelCallbackWithResult mCancelCallbackWithResult;

    private interface CancelCallbackWithResult {
        public void onCancelled(Object result);
    }

    public interface ErrorCallback {
        public void onError(int errorCode, String e);
    }

    private TimeoutCallback mTimeoutCallback;

    public interface TimeoutCallback {
        public void onTimeout();
    }

    public interface InterruptionCallback {
        public void interrupted();
    }

    protected Network.ResponseRunnable responseRunnable;
    protected Connection connection;
    /**
     * Captured when the object is created and then replaced by the lifecycle callbacks below. If
     * it is null or destroyed at init, mInvalidSetting suppresses the indicator.
     */
    private MainActivity activity = (MainActivity) Controller.getInstance().getCurrentActivity();
    private View mLoadingIndicatorView = null;
    private eIndicator mLoadingIndicatorType = null;
    private String mLoadingText = "";
    private int mIndicatorColor = Color.LTGRAY;
    /**
     * When true, the callbacks run as soon as the request ends, even if the indicator was visible
     * for less than minRunTime.
     */
    private Boolean mIgnoreMinTime = false;
    private Float mBgAlpha = 0f;
    private long mTimeoutLimit = 0;// in millis
    private boolean forceTimeout = false;
    /**
     * Defaults to 10 / 2 = 5, which equals Thread.NORM_PRIORITY, and is applied to the worker
     * thread in doInBackground.
     */
    private int mPriority = Thread.MAX_PRIORITY / 2;
    private EEventType type;
    private volatile NetworkController.iThreadInterruptionCb mThreadInterruptionCb;
    /**
     * Set by an interruption or by a -69 result. While it is set, the success callbacks and
     * hideLoadingIndicator are skipped, and validateResult clears it at the end.
     */
    private boolean mIsInterrupted = false;
    /**
     * Set by the timeout runnable so that the interruption caused by its own cancel(true) is not
     * reported as an interruption.
     */
    private boolean ignoreInterruption = false;
    private long mStartTime;
    /**
     * Inverted by ignoreActivityState(): false means validateResult still runs when the activity
     * is gone or its state is saved.
     */
    private boolean mIgnoreActivityState = true;
    private boolean isTimeout = false;

    private boolean mInvalidSetting = false;

    /**
     * Static, so it is shared by every request: while any indicator is shown, no other request
     * shows one, and the indicator setters are ignored.
     */
    private static boolean sLoadingIndicatorActive = false;

    private ViewGroup sMainViewGroup;
    private RelativeLayout.LayoutParams sLoadingLayoutParams;

    private boolean errPwExpired = false;

    private RESULT mResult;

    protected RequestHelper mRequestHelper;
    protected RequestSender mRequestSender;

    // Header Information //
    protected String url, sessionId, currentConventionId, authId;
    /**
     * Resource ids used as markers. validateResult compares a result's text with these ids'
     * decimal strings, so a subclass can signal a lost session by returning
     * m401ErrorMessage.toString().
     */
    protected Integer
            m401ErrorMessage = R.string.sessionExpired,
            m409ErrorMessage = R.string.emailTakeExpired,
            m424ErrorMessage = R.string.passwordAlreadyUsed,
            m423PwExpired = R.string.passwordExpired,
            mSessionRecoveryAbort = R.string.sessionRecoveryAborted;


    protected ObjectMapper mObjMapper = new ObjectMapper();

    protected StringBuilder
            response = new StringBuilder(),
            mUrl = new StringBuilder();

    protected String mRequestName = "";

    // Constructor //
    protected BaseRequest(@NonNull eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime, @NonNull Float bgAlpha) {
        this.mLoadingIndicatorType = indicator;
        this.mLoadingText = indicatorText;
        this.mIgnoreMinTime = ignoreMinTime;
        this.mBgAlpha = bgAlpha;
        init();
    }


    private boolean alreadyRunning = false;

    protected BaseRequest() {
        init();
    }

    /**
     * Runs from both constructors. A DownloadTask is always added to the running list, while any
     * other request is added only if NetworkManager does not report it as already running.
     */
    private void init() {
        if (this instanceof NetworkController.DownloadTask) {
            NetworkManager.addRequestToRunning(this);
        } else if (!NetworkManager.isAlreadyRunning(this)) {
            NetworkManager.addRequestToRunning(this);
        }
        self = this;
        this.connection = new Connection();
        mIsInterrupted = false;
        this.url = "https://app-cms.example/conference/api";
        // Null when nobody is logged in, whereas authId below falls back to the device UUID, so it
        // always has a value.
        this.sessionId = SessionController.getInstance().isLoggedIn() ? SessionController.getInstance().getLoginData().getIdentifier() : null;
        this.authId = SessionController.getInstance().isLoggedIn() ? SessionController.getInstance().getLoginData().getIdentifier() : GlobalPreferences.getInstance().getUUID();
        // An empty convention string is stored as null.
        this.currentConventionId = !GlobalPreferences.getInstance().getCurrentConventionString().isEmpty() ? GlobalPreferences.getInstance().getCurrentConventionString() : null;
        // The corporate link colour replaces light grey unless the global version config is -1.
        if (GlobalPreferences.getInstance().getGlobalVersionConfig() != -1) {
            mIndicatorColor = MeaColor.getInstance().getCorporateLinkColor();
        }

        this.mRequestSender = new RequestSender();
        this.mRequestHelper = mRequestSender.getRequestHelper();
        // RequestHelper reports interruptions here. The flag silences the success callbacks, the
        // subclass reacts in interrupted(), and any registered thread callback receives the
        // sender's event type and task params so it can act on the request.
        mRequestHelper.setInterruptionCb(new RequestHelper.iInterruptionCb() {
            @Override
            public void interrupted() {
                Log.w(TAG, "baseRequest interruption triggered");
                if (!ignoreInterruption) {
                    mIsInterrupted = true;
                    BaseRequest.this.interrupted();
                    if (mThreadInterruptionCb != null) {
                        mThreadInterruptionCb.interrupted(mRequestSender.getmEventType(), mRequestSender.getmTaskParams());
                    }
                }
            }
        });
        if (activity != null && !activity.isDestroyed()) {
            if (sMainViewGroup == null) {
                sMainViewGroup = activity.findViewById(R.id.mainView);
            }

            if (sLoadingLayoutParams == null) {
                sLoadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            // Without a live activity there is no view to attach to, so onPreExecute shows no
            // indicator of either kind.
            mInvalidSetting = true;
        }

    }

    protected abstract void interrupted();

    ///////////////////
    /* AsyncTask Overrides */
    ///////////////////
    @Override
    protected void onPreExecute() {
        // An indicator is shown only if a type is set, an activity was present at init, no other
        // request's indicator is active, and the request has not been interrupted.
        if (mLoadingIndicatorType != null && !mInvalidSetting && !sLoadingIndicatorActive && !mIsInterrupted) {
            switch (mLoadingIndicatorType) {
                case full:
                    // The view is inflated and its spinner tinted only once per request. Alpha and
                    // text are reapplied below on every run.
                    if (mLoadingIndicatorView == null) {
                        mLoadingIndicatorView = activity.getLayoutInflater().inflate(R.layout.loading_indicator, null, false);
                        /** bgAlphaLayout is a RelativeLayout with a black background.
                         * Without that, the loadingIndicator has transparent background (which is ugly)
                         * To adjust the alpha, just set the parameter in the calling constructor
                         */
                        if (mBgAlpha != 0f) {
                            mLoadingIndicatorView.findViewById(R.id.bgAlphaLayout).setAlpha(mBgAlpha);
                        }

                        ProgressBar progressBar = mLoadingIndicatorView.findViewById(R.id.loadingProgressCircle);
                        Drawable drawable = progressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    if (mLoadingIndicatorView != null) {
                        if (mBgAlpha != 0f) {
                            mLoadingIndicatorView.findViewById(R.id.bgAlphaLayout).setAlpha(mBgAlpha);
                        }
                        if (mLoadingText != null && !mLoadingText.isEmpty()) {
                            MeaRegularTextView loadingText = mLoadingIndicatorView.findViewById(R.id.loadingText);
                            loadingText.setText(mLoadingText);
                            mLoadingIndicatorView.findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
                        } else {
                            mLoadingIndicatorView.findViewById(R.id.loadingText).setVisibility(View.GONE);
                        }
                        // Attaches the view only if it has no parent and the main view contains no
                        // loadingIndicator view yet. addView must run on the UI thread, so from
                        // any other thread it is posted through runOnUiThread.
                        if (mLoadingIndicatorView.getParent() == null && sMainViewGroup.findViewById(R.id.loadingIndicator) == null) {
                            try {
                                Looper mainLooper = activity.getMainLooper();
                                if (mainLooper.getThread().getId() == Thread.currentThread().getId()) {
                                    sLoadingIndicatorActive = true;
                                    sMainViewGroup.addView(mLoadingIndicatorView, sLoadingLayoutParams);
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sLoadingIndicatorActive = true;
                                            sMainViewGroup.addView(mLoadingIndicatorView, sLoadingLayoutParams);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                case notification:
                    if (activity != null) {
                        // The PendingIntent only satisfies the builder's content intent. The
                        // notification is posted only while the app is in the foreground, and the
                        // flag is set only in that case.
                        PendingIntent notificationIntent = PendingIntent.getActivity(activity, 0, new Intent("dummy intent"), PendingIntent.FLAG_UPDATE_CURRENT);
                        if (Utils.isInForeground(activity)) {
                            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                            Notification notification = new NotificationCompat.Builder(activity)
                                    .setSmallIcon(R.drawable.bar_spinner)
                                    .setContentText(mLoadingText)
                                    .setContentIntent(notificationIntent).build();

                            // The fixed id R.id.statusBarSpinner lets hideLoadingIndicator cancel
                            // exactly this notification.
                            mNotificationManager.notify(R.id.statusBarSpinner, notification);
                            sLoadingIndicatorActive = true;
                        }
                    }
                    break;
                default:
                    // Don't implement other eIndicators //
                    break;
            }
        }

        // A limit of 0 or less means no timeout. Each timed request creates its own executor with
        // AppSettings.maxCores threads, which ends once the scheduled timeout runnable has run.
        if (mTimeoutLimit > 0) {
            ScheduledThreadPoolExecutor sch = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
            sch.schedule(timeoutRunnable, mTimeoutLimit, TimeUnit.MILLISECONDS);
            // shutdown() accepts no new tasks but, under the executor's default policy, still runs
            // the already scheduled delayed task, after which the threads end.
            sch.shutdown();
        }
        // Start of the minRunTime measurement that onPostExecute uses.
        mStartTime = System.currentTimeMillis();
        super.onPreExecute();
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the task is still pending or running. Once it has finished, a late
            // timeout does nothing.
            if (self.getStatus() == AsyncTask.Status.RUNNING || self.getStatus() == AsyncTask.Status.PENDING) {
                ignoreInterruption = true;
                // The -89 result makes onCancelled skip the cancel callbacks and makes
                // validateResult run the timeout callback.
                mResult = (RESULT) new Integer(-89);
                self.cancel(true); /** true is necessary to cancel sleeping threads */
            }
        }
    };

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    @CallSuper
    protected RESULT doInBackground(PARAMS... params) {
        // Subclasses call super first, as ChatDetailRequest does, so that the priority applies to
        // the network work that follows.
        Thread.currentThread().setPriority(mPriority);


        if (forceTimeout) {
            synchronized (this) {
                try {
                    wait(mTimeoutLimit + 500);
                } catch (InterruptedException ignore) {

                }
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        Log.w(TAG, "onCancelled " + this.toString());
        // With no live activity, no UI is touched and no callback is called, but the request is
        // still removed from the running list below.
        if (activity != null && !activity.isDestroyed()) {
            hideLoadingIndicator();

            // Runs the timeout callback when the cancellation came from the timeout runnable,
            // because mResult is then -89.
            validateResult();

            if (mCancelCallback != null) {
                // A cancel caused by the timeout (-89) does not count as a user-visible cancel, so
                // the cancel callback is not called for it.
                if ((mResult == null || !mResult.equals(-89)) && !alreadyRunning) {
                    mCancelCallback.onCancelled();
                }
            }
        }
        super.onCancelled();
        if (!alreadyRunning) {
            NetworkManager.removeRequestFromRunning(this);
        }
    }

    @Override
    protected void onCancelled(RESULT result) {
        Log.w(TAG, "onCancelled " + this.toString() + " | res " + result);
        // The indicator and the result are handled once, by onCancelled(), which the platform's
        // onCancelled(result) below calls.
        if (activity != null && !activity.isDestroyed()) {
            if (mCancelCallbackWithResult != null) {
                if ((mResult == null || !mResult.equals(-89)) && !alreadyRunning) {
                    mCancelCallbackWithResult.onCancelled(result);
                }
            }
        }

        super.onCancelled(result);

        if (!alreadyRunning) {
            NetworkManager.removeRequestFromRunning(this);
        }
    }

    @Override
    @CallSuper
    protected void onPostExecute(RESULT result) {
        mResult = result;
        if (mResult != null && mResult instanceof Integer) {
            // -69 marks the request as interrupted, so validateResult skips the success callbacks.
            // -9999 clears a flag that an earlier interruption set.
            if ((Integer) mResult == -69) {
                mIsInterrupted = true;
            }
            if ((Integer) mResult == -9999) {
                if (mIsInterrupted) {
                    mIsInterrupted = false;
                }
            }
        }

        long now = System.currentTimeMillis();
        long timeOfReq = now - mStartTime;

        if (activity != null && !activity.isDestroyed() && !activity.isActivityStateIsSaved()) {
            // Example: a response after 300 ms with an indicator and mIgnoreMinTime false starts
            // AsyncTimer, which waits the remaining 700 ms before validating. A response after
            // 1200 ms is validated at once.
            if (timeOfReq < minRunTime && (mLoadingIndicatorType != null && !mIgnoreMinTime)) { // Only time task if time is to low
                new AsyncTimer().execute(timeOfReq, result);
            } else {
                /**
                 * Minimum run time reached or not required, so execute callback.
                 */
                validateResult();
            }
        } else if (!mIgnoreActivityState) {
            validateResult();
        }
        hideLoadingIndicator();

        super.onPostExecute(mResult);
        // Removed from the running list on every path, including when validation was deferred to
        // AsyncTimer.
        NetworkManager.removeRequestFromRunning(this);
    }

    private void validateResult() {
        // A lost session is detected either by the result text containing the 401 message resource
        // id or by an Integer result of 401. A recovery abort is detected the same way, using the
        // abort message id or -666.
        boolean sessionLost = (mResult != null && mResult.toString().contains(m401ErrorMessage.toString())) || (mResult != null && mResult instanceof Integer && ((int) mResult == 401));
        boolean userChangedRecoveryAbort = (mResult != null && mResult.toString().contains(mSessionRecoveryAbort.toString())) || (mResult != null && mResult instanceof Integer && ((int) mResult == -666));
        // The checks are ordered: timeout first, then expired password, then lost session (only
        // with a live activity), and only then the normal callbacks, which a recovery abort
        // suppresses.
        if (mResult != null && mResult.equals(-89)) {
            if (ignoreInterruption) {
                ignoreInterruption = false;
            }
            mResult = (RESULT) new Integer(-89); // Return -89 on Timeout //
            if (mTimeoutCallback != null) {
                mTimeoutCallback.onTimeout();
            }

        } else if (errPwExpired) {
            errPwExpired = false;
            pwExpiredReceived();
            // The caller's success callbacks are replaced by navigation to the expired-password
            // screen, and the result becomes the m423PwExpired resource id.
            mResult = (RESULT) m423PwExpired;

        } else if (sessionLost && activity != null && !activity.isDestroyed()) {
            Log.e(TAG, "session Lost - error frag");
            ViewController.getInstance().changeFragment(new ErrorFragment(), false, true);
        } else if (!userChangedRecoveryAbort) {
            if (mCallback != null && !mIsInterrupted) {
                mCallback.callback();
            }

            if (mCallbackWithParams != null && !mIsInterrupted) {
                mCallbackWithParams.callback(mResult);
            }
        }
        // Reset here so that the next run of this request starts uninterrupted.
        mIsInterrupted = false;
    }

    private void hideLoadingIndicator() {
        // Does nothing while interrupted. Otherwise it clears the shared flag after removing the
        // overlay view and cancelling the status-bar notification, whichever of the two is
        // present.
        if (sLoadingIndicatorActive && !mIsInterrupted) { // Prevent onCancelled overkill
            // Prevent Null Exception //
            if (sMainViewGroup != null) {
                if (sMainViewGroup.findViewById(R.id.loadingIndicatorLayout) != null) {
                    sMainViewGroup.removeView(sMainViewGroup.findViewById(R.id.loadingIndicatorLayout));
                    sLoadingIndicatorActive = false;
                }
            }
            if (activity != null) {
                NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel(R.id.statusBarSpinner);
                sLoadingIndicatorActive = false;
            }
        }
    }

    ///////////////////
    /* Public Functions */
    ///////////////////

    public void ignoreActivityState() {
        // Sets the flag to false, which in onPostExecute means validateResult still runs without a
        // usable activity.
        mIgnoreActivityState = false;
    }

    public BaseRequest setCallback(Callback request) {
        mCallback = request;
        return this;
    }

    public BaseRequest setCallbackWithParams(CallbackWithParams request) {
        mCallbackWithParams = request;
        return this;
    }

    public BaseRequest setCancelCallback(CancelCallback cancelCallback) {
        mCancelCallback = cancelCallback;
        return this;
    }

    public BaseRequest setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    /**
     * Like the other indicator setters below, this is ignored while any request's indicator is
     * active, so it must be called before that indicator appears.
     */
    public BaseRequest setIndicatorType(eIndicator indicatorType) {
        if (!sLoadingIndicatorActive) {
            mLoadingIndicatorType = indicatorType;
        }
        return this;
    }

    public BaseRequest setIndicatorText(String indicatorText) {
        mLoadingText = indicatorText;
        return this;
    }

    /**
     * Sets a timeout limit
     * after the intended timeout limit a runnable will cancel the request if it is still running
     *
     * @param timeoutLimitValue long in millis
     * @return BaseRequest
     */
    public BaseRequest setTimeoutLimit(long timeoutLimitValue) {
        // onPreExecute reads the limit once, so it must be set before execute() to take effect.
        if (!forceTimeout) {
            mTimeoutLimit = timeoutLimitValue;
        }

        return this;
    }

    /**
     * Set this boolean, to ignore the min time of the minRunTime var.
     * Defaults to false if this function is not called.
     *
     * @return BaseRequest
     */
    public BaseRequest ignoreMinTime() {
        if (!sLoadingIndicatorActive) {
            mIgnoreMinTime = true;
        }
        return this;
    }

    /**
     * Set this boolean, to NOT ignore the min time of the minRunTime var.
     * Defaults to false if this function is not called.
     *
     * @return BaseRequest
     */
    public BaseRequest useMinTime() {
        if (!sLoadingIndicatorActive) {
            mIgnoreMinTime = false;
        }
        return this;
    }

    public BaseRequest setBgAlpha(float alpha) {
        if (!sLoadingIndicatorActive) {
            mBgAlpha = alpha;
        }
        return this;
    }

    public BaseRequest setIndicatorColor(int color) {
        if (!sLoadingIndicatorActive) {
            mIndicatorColor = color;
        }
        return this;
    }

    public BaseRequest setPriority(int priority) {
        mPriority = priority;
        // Values outside 1..10 fall back to 5. For example, setPriority(0) or setPriority(11) both
        // give NORM_PRIORITY.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            mPriority = Thread.NORM_PRIORITY;
        }
        return this;
    }

    public BaseRequest setType(EEventType type) {
        this.type = type;
        return this;
    }

    public BaseRequest setTimeoutCallback(TimeoutCallback timeoutCallback) {
        this.mTimeoutCallback = timeoutCallback;
        return this;
    }

    /**
     * Currently leaves the request unchanged.
     *
     * @return BaseRequest
     */
    public BaseRequest forceTimeout() {
        return this;
    }

    @Override
    public void onError(int errorCode, String msg, String optional) {
        Log.e(TAG, "onError " + errorCode + ": " + msg);
        // -69 makes the subclass handle an interruption. 4230 sets errPwExpired, which
        // validateResult later turns into the expired-password navigation, and is then also logged
        // by the default branch. The error callback is called for every code, 401 included.
        switch (errorCode) {
            case -69:
                interrupted();
                break;
            case 401:
                break;
            case 4230:
                errPwExpired = true;
            default:
                Log.e(TAG, "unknown error " + errorCode + ": " + msg);
        }

        if (errorCallback != null) {
            errorCallback.onError(errorCode, msg);
        }
    }

    @Override
    public void onSuccess(String response) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // These lifecycle callbacks keep activity pointing at the most recently created, started
        // or resumed activity. Destroying it clears the reference, so the UI steps are skipped.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.activity = null;
    }

    /**
     * Static, so it can be called without a request, and it uses the controller's current activity
     * rather than a captured one. It navigates only when that activity is alive and its state is
     * not saved.
     */
    public static void pwExpiredReceived() {
        final MainActivity activity = (MainActivity) Controller.getInstance().getCurrentActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isActivityStateIsSaved()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String link = "net.caldetra.mea.euronics://";
                    // Without a current convention the link leads to the general profile page.
                    // Otherwise the convention string is placed before the profile path.
                    if (GlobalPreferences.getInstance().getCurrentConventionLong() == null) {
                        link += "profile/pw-expired";
                    } else {
                        link += GlobalPreferences.getInstance().getCurrentConventionString() + "/profile/pw-expired";
                    }
                    ViewController.getInstance().deepLinkNavigation(link);
                }
            });
        }

    }

    /**
     * Stored in a volatile field, so the callback is visible on whichever thread RequestHelper's
     * interruption callback runs on.
     */
    public synchronized void setInterruptionCb(NetworkController.iThreadInterruptionCb callback) {
        mThreadInterruptionCb = callback;
    }

    /**
     * Delays the final hideLoadingIndicator and validateResult until minRunTime has passed since
     * the request started. params[0] is the elapsed time in milliseconds.
     */
    private class AsyncTimer extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            try {
                long timeOfReq = (long) params[0];
                Timer defaultTimer = new Timer();
                TimerTask defaultTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the UI work is posted back
                        // to the activity's UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingIndicator();
                                validateResult();
                            }
                        });

                    }
                };
                // The delay is the remaining part of minRunTime. For example, 1000 - 250 = 750 ms.
                defaultTimer.schedule(defaultTimerTask, minRunTime - timeOfReq);
            } catch (Exception ignore) {

            }

            return null;
        }
    }
}
