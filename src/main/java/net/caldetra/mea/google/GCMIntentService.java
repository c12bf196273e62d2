/*
 * Receives GCM push messages, drops repeats of a message id within MIN_INTERVAL and appends the
 * rest as PushData to the static pendingPushList. Each append posts pushRunnable, which starts a
 * worker thread running handlePush. handlePush handles one push per run under pipeBlocked and
 * resolves referenced news locally. It then shows a system notification if the screen is locked or
 * the app is in the background, or broadcasts IntentDefinitions.Push.ACTION otherwise. Pushes
 * whose news is missing go to blockedPushList and start an offline data request, after which
 * resolvable ones are requeued. A cleaner executor prunes receivedMsg.
 */
package net.caldetra.mea.google;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.WorkerThread;

import com.google.android.gcm.GCMBaseIntentService;
import com.torverex.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.IntentDefinitions;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.controll.manager.MeaSystemNotificationManager;
import net.caldetra.mea.database.customQueries.NewsQueries;
import net.caldetra.mea.database.customQueries.NotificationQueries;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.dataStructures.PushData;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.OfflineDataRequest;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaHandler;
import net.caldetra.mea.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService implements NetworkControllerListener {

	/**
	 * The PUSH_EXTRAS keys name the intent extras holding the message text and the data JSON. TYPE
	 * and MESSAGE_ID are read from that JSON, and TYPE and CONVENTION_ID also name extras of the
	 * outgoing broadcast.
	 */
	public final static String PUSH_EXTRAS_MESSAGE = "message";
	public final static String PUSH_EXTRAS_DATA = "data";
	public final static String TYPE = "type";
	public final static String MESSAGE_ID = "message_id";
	public final static String CONVENTION_ID = "convention_id";
	private static final String TAG = GCMIntentService.class.getSimpleName();

	/**
	 * Set by each accepted message and used by handlePush for the screen and foreground checks,
	 * notifications and broadcasts, so a push needs onMessage to have stored it first.
	 */
	public static volatile Context context;
	/**
	 * Static but replaced by every constructor call, so the most recent instance's handler and
	 * runnable serve all queued pushes.
	 */
	private static MeaHandler pushHandler;
	private static Runnable pushRunnable;
	/**
	 * True while handlePush is working on a push; a second worker thread arriving meanwhile
	 * returns at once and is covered by the repost at the end of handlePush.
	 */
	private static volatile boolean pipeBlocked;
	/**
	 * Created only by init and cleared by deInit; while null, onMessage skips the cleaner restart.
	 */
	private static Handler handler;
	private static Runnable runnable;
	/**
	 * Also serves as the lock under which both pendingPushList and blockedPushList are changed.
	 */
	private static volatile LinkedList<PushData> pendingPushList = new LinkedList<>();
	private static volatile LinkedList<PushData> blockedPushList = new LinkedList<>();
	/**
	 * Message id mapped to the millisecond time it was last accepted; the cleaner removes entries
	 * at least MIN_INTERVAL old.
	 */
	private static volatile HashMap<String, Long> receivedMsg = new HashMap<>();
	private static volatile ScheduledExecutorService cleaner = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
	/**
	 * Keeps a second offline request from being scheduled until the callback, the cancel callback
	 * or onNetworkTaskFinished clears it.
	 */
	private static volatile boolean syncingOffline = false;
	/**
	 * Limits the missing-extras report to one until the handler's runnable clears the flag.
	 */
	private static volatile boolean alreadyCreatedSentry = false;

	/**
	 * In milliseconds: a message id seen again 2500 ms after its last acceptance is dropped, while
	 * one seen after 3000 ms is handled again.
	 */
	public static final int MIN_INTERVAL = 3000;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		pipeBlocked = false;
		pushHandler = new MeaHandler();
		// Starts a worker only when pushHandler is not paused; a push posted while paused stays in
		// pendingPushList until a later post finds the handler running.
		pushRunnable = new Runnable() {
			@Override
			public void run() {
				if(!pushHandler.isPaused()){
					Thread msgReceiver = new Thread(new Runnable() {
						@Override
						public void run() {
							handlePush();
						}
					});
					msgReceiver.setPriority(Thread.MAX_PRIORITY);
					msgReceiver.start();
				}
			}
		};
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		if(cleaner == null){
			initCleaner();
		}
		if(cleaner != null && !cleaner.isShutdown()){
			cleaner.shutdownNow();
		}
		if(handler != null && runnable != null){
			// sendEmptyMessage returns true when the message was queued; only then is the earlier
			// delayed restart removed, leaving the one posted at the end as the only pending
			// restart.
			if(handler.sendEmptyMessage(1)){
				handler.removeCallbacks(runnable);
			}
		}
		if(intent.getExtras() == null && !alreadyCreatedSentry){
			alreadyCreatedSentry = true;
			Log.e(TAG, "GCM: NULL on intent Extras - no push payload");
			String extras = "\nExtras " + intent.getExtras();
			Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder();
			builder.setMessage("GCM: NULL on intent Extras - no push payload" + extras);
			builder.setLevel(Sentry.SentryEventLevel.FATAL);
			Sentry.captureEvent(builder);

		}else if(intent.getExtras()!=null){
			String message = intent.getExtras().getString(PUSH_EXTRAS_MESSAGE);
			String dataString = intent.getExtras().getString(PUSH_EXTRAS_DATA);

			JSONObject dataObj;
			try {
				// Malformed data or a missing message_id throws JSONException, which drops the
				// push without logging.
				dataObj = new JSONObject(dataString);
				// ignore a push that was already handled within MIN_INTERVAL
				if (receivedMsg.get(dataObj.getString(MESSAGE_ID)) == null || (System.currentTimeMillis() - receivedMsg.get(dataObj.getString(MESSAGE_ID))) >= MIN_INTERVAL) {
					// Records the acceptance time that the MIN_INTERVAL check and the cleaner
					// compare against.
					receivedMsg.put(dataObj.getString(MESSAGE_ID), System.currentTimeMillis());

					this.context = context;

					final JSONObject json = dataObj;
					// setType maps the JSON type to NEWS, CHAT or PUSH. Any other type that
					// matches an enum constant sets inValidPush, as does a type for which
					// getEnumFromString returns null.
					PushData pushData = new PushData(dataObj, message, dataString) {
						@Override
						public void setType() {
							String type = json.optString(TYPE);
							// "general" is an alias: it becomes "push" and then "PUSH" after
							// upper-casing.
							if (type != null && type.equals("general")) {
								type = "push";
							}
							NotificationConst.eNotificationType et = Utils.getEnumFromString(NotificationConst.eNotificationType.class, type.toUpperCase());
							if (et == null) {
								inValidPush = true;
								return;
							}
							switch (et) {
								case NEWS:
									mType = NotificationConst.eNotificationType.NEWS;
									break;
								case CHAT:
									mType = NotificationConst.eNotificationType.CHAT;
									break;
								case PUSH:
									mType = NotificationConst.eNotificationType.PUSH;
									break;
								default:
									inValidPush = true;
									break;
							}
						}
					};
					if (!pushData.inValidPush) {
						synchronized (pendingPushList) {
							// Adding at index size appends to the tail, so pushes are handled in
							// arrival order.
							pendingPushList.add(pendingPushList.size(), pushData);
						}
						pushHandler.post(pushRunnable);

					} else {
						Log.w(TAG, "received invalid push");
					}
				}
			} catch (JSONException e) {
			}
		}
        // Restarts the cleaner one second after this message, through the runnable created in
        // init.
        if(handler != null && runnable != null){
            handler.postDelayed(runnable, 1000);
        }
	}

	@WorkerThread
	private synchronized void handlePush(){
		if(pendingPushList.isEmpty() || pipeBlocked){
			return;
		}
		pipeBlocked = true;
		Log.d(TAG, "handlePush");
		PushData pushObj = null;
		synchronized (pendingPushList) {
			Iterator<PushData> pendingIterator = pendingPushList.iterator();
			while (pendingIterator.hasNext()) {
				pushObj = pendingIterator.next();
				// A null result means the referenced news is not stored yet, so the push is parked
				// on blockedPushList and an offline sync for its convention is requested.
				PushData updatedPushObj = needSync(pushObj);
				pendingIterator.remove();
				if(updatedPushObj == null){
					Log.w(TAG, "needSync "  + pushObj.mReferenceId);
					if(!blockedPushList.contains(pushObj)){
						blockedPushList.add(blockedPushList.size(), pushObj);
					}
					if(blockedPushList.size() > 0){
						sync(pushObj.mConventionId);
					}
					pushObj = null;
				}else{
					// A null result means the news exists but fails the restricted lookup, so the
					// push is dropped.
					if(checkRestrictions(updatedPushObj) == null){
						Log.w(TAG, "restricted no access " + pushObj.mReferenceId);
						pushObj = null;
					}else{
						pushObj = updatedPushObj;
					}
				}
				if (pushObj != null) {
					// Each push that passed both checks is stored as a temporary notification
					// before it is shown or broadcast.
					NotificationQueries.getInstance().insertTempNotification(pushObj);
				}
				break;
			}
		}
		
		if (pushObj != null) {
			if(Utils.isScreenLocked(context) || !Utils.isInForeground(context)){
				switch (pushObj.mType){
					case NEWS:
						MeaSystemNotificationManager.displayNewsNotification(pushObj.mReferenceId, pushObj.mConventionId, pushObj.mTitle, context);
						break;
					case CHAT:
						MeaSystemNotificationManager.displayChatNotification(pushObj.mNotificationId, pushObj.mConventionId, pushObj.mMessage, pushObj.mOriginMsg, pushObj.mExtraPushDataJson, context);
						break;
					default:
						MeaSystemNotificationManager.displayNotification(pushObj.mReferenceId, pushObj.mConventionId, pushObj.mMessage, context);
						break;
				}
			}else{
				Intent broadcast = new Intent(IntentDefinitions.Push.ACTION);
				// Chat pushes are identified by their notification id and all others by their
				// reference id.
				if(pushObj.mType.equals(NotificationConst.eNotificationType.CHAT)){
					broadcast.putExtra("push_id", pushObj.mNotificationId);
				}else{
					broadcast.putExtra("push_id", pushObj.mReferenceId);
				}
				broadcast.putExtra(CONVENTION_ID, pushObj.mConventionId);
				broadcast.putExtra(TYPE, pushObj.mType.name());
				context.sendBroadcast(broadcast);
			}
		}

		// Clears the flag before reposting, so the next worker thread can take the following
		// pending push; the queue drains one push per thread.
		pipeBlocked = false;
		
		if(!pendingPushList.isEmpty()){
			pushHandler.post(pushRunnable);
		}
	}

	/**
	 * Stops and drops the cleaner and cancels any pending restart; after this, onMessage no longer
	 * schedules restarts because handler is null.
	 */
	public static synchronized void deInit(){
		if(cleaner != null){
			cleaner.shutdownNow();
			cleaner = null;
		}
		if(handler != null && runnable != null){
			handler.removeCallbacks(runnable);
		}
		handler = null;
		runnable = null;
		
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so init has to run on a thread that has
	 * one. The runnable both clears the report flag and restarts the cleaner.
	 */
	public static synchronized void init() {
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				alreadyCreatedSentry = false;
				initCleaner();
			}
		};
		initCleaner();
	}

	private static void initCleaner() {
		// Each call creates a new executor whose task first runs after 5 seconds and then every 10
		// seconds.
		cleaner = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
		cleaner.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if(receivedMsg != null && receivedMsg.size() > 0){
					Log.d(TAG, "---- clean received msg holder-----");

					final long now = System.currentTimeMillis();
					Thread cleanup = new Thread(new Runnable() {
						@Override
						public void run() {
							// Compares against the time taken before this thread started: with now
							// at 10000, an entry stored at 6000 is removed and one stored at 8000
							// is kept.
							List<String> toDelete = new ArrayList<>();
							for (Map.Entry<String, Long> current : receivedMsg.entrySet()) {
								if ((now - current.getValue()) >= MIN_INTERVAL) {
									toDelete.add(current.getKey());
								}
							}

							for (String current : toDelete) {
								receivedMsg.remove(current);
							}
						}
					});
					cleanup.setPriority(Thread.MAX_PRIORITY);
					cleanup.start();
				}
			}
		}, 5, 10, TimeUnit.SECONDS);
	}
	
	/**
	 * Only NEWS pushes are checked, and all other types pass through unchanged. A news item found
	 * by the lookup with true as third argument copies its title, text and thumbnail path into the
	 * push; null drops it.
	 */
	private PushData checkRestrictions(PushData pushObj){
		switch (pushObj.mType) {
			case NEWS:
				News news = NewsQueries.getInstance().getNewsById(pushObj.mReferenceId, pushObj.mConventionId, true);
				if(news == null){
					pushObj = null;
				}else{
					pushObj.mTitle = news.getTitle();
					pushObj.mMessage = news.getText();
					pushObj.mImagePath = news.getThumbnailPath();
				}
				break;
		}
		 
		return pushObj;
	}
    
	/**
	 * Same as checkRestrictions but with the two-argument news lookup. Null tells handlePush and
	 * onNetworkTaskFinished that the news is not stored locally yet.
	 */
	private PushData needSync (PushData pushObj){
		switch (pushObj.mType) {
			case NEWS:
				News news = NewsQueries.getInstance().getNewsById(pushObj.mReferenceId, pushObj.mConventionId);
				if(news == null){
					pushObj = null;
				}else{
					pushObj.mTitle = news.getTitle();
					pushObj.mMessage = news.getText();
					pushObj.mImagePath = news.getThumbnailPath();
				}
				break;
		}
		 
		return pushObj;
	}
	
	private void sync(final Long conventionId){

		// The flag lets only one request be scheduled, one second later on a new executor. Pushes
		// from other conventions arriving during that time get no request of their own.
		if(!syncingOffline){
			syncingOffline = true;
			ScheduledThreadPoolExecutor scheduledOfflineSync = new ScheduledThreadPoolExecutor(AppSettings.maxCores);
			scheduledOfflineSync.schedule(new Runnable() {
				@Override
				public void run() {
					sendOfflineDataReq(conventionId);
				}
			}, 1, TimeUnit.SECONDS);
		}


	}

	private void sendOfflineDataReq(final Long conventionId){
		Log.d(TAG, "sendOfflineDataReq for convention " + conventionId);
		OfflineDataRequest request = new OfflineDataRequest(conventionId) {
			@Override
			protected void interrupted() {
				// On interruption the request is sent again for the same convention.
				sendOfflineDataReq(conventionId);
			}
		};
		request.setIndicatorType(BaseRequest.eIndicator.notification);
		request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
			@Override
			public void callback(Object params) {
				syncingOffline = false;
				onNetworkTaskFinished(EEventType.getOfflineData, params);
			}
		});
		request.setCancelCallback(new BaseRequest.CancelCallback() {
			@Override
			public void onCancelled() {
				syncingOffline = false;
			}
		});
		request.ignoreActivityState();

		request.execute();
	}

	@Override
	public void onNetworkTaskFinished(EEventType task, Object... params) {
		Log.d(TAG, "onNetworkTaskFinished " + task);
		switch (task){
			case getOfflineData:
				List<PushData> deleteSyncList = new ArrayList<>();
				// Both lists are changed under the lock handlePush holds on pendingPushList.
				synchronized (pendingPushList) {
					for(int i=0; i < blockedPushList.size(); i++){
						PushData pushObj = blockedPushList.get(i);
						PushData updatedPushObj = needSync(pushObj);
						if(updatedPushObj != null){
							deleteSyncList.add(pushObj);
							updatedPushObj = checkRestrictions(updatedPushObj);
							if(updatedPushObj != null && !pendingPushList.contains(updatedPushObj)){
								pendingPushList.add(pendingPushList.size(), updatedPushObj);
							}
						}
					}

					// Removal happens after the indexed loop so that the indices stay valid while
					// it runs.
					for(PushData current: deleteSyncList){
						blockedPushList.remove(current);
					}
				}
				// The listener is removed when nothing is blocked, or when no further offline data
				// task is pending or running.
				if(blockedPushList.size() == 0 || (!NetworkController.getInstance().isTaskAlreadyPending(EEventType.getOfflineData) &&
						!NetworkController.getInstance().isTaskAlreadyRunning(EEventType.getOfflineData))){
					NetworkController.getInstance().removeNetworkListener(this);
				}
				syncingOffline = false;
				// Starts handling any requeued pushes.
				if(!pendingPushList.isEmpty()){
					pushHandler.post(pushRunnable);
				}
				break;
			default:
				break;
		}
	}

	private void sendPushRegId(final String registrationId){
		// Stores the id in PushController and sends it with the current convention; an interrupted
		// send retries with the same id.
		PushController.mCurrentRegistrationId = registrationId;
		new GCMPushRequest(){
			@Override
			protected void interrupted(){
				sendPushRegId(registrationId);
			}
		}.execute(registrationId, GlobalPreferences.getInstance().getCurrentConventionString());
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.w(TAG, "*** GCM: Device Registered - Registration Id: " + registrationId + " ***");
		sendPushRegId(registrationId);
	}

	/**
	 * Method called on device unregister
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "*** GCM: Device Unregistered - Registration Id: " + registrationId + " ***");
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.w(TAG, "*** GCM: Received Deleted Push Notification ***");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "*** GCM: Received Push Message Error: " + errorId + " ***");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
        Log.w(TAG, "*** GCM: Received Push Message Recoverable Error: "+ errorId + " ***");
        return super.onRecoverableError(context, errorId);
	}

	private void debugOutput(JSONObject dataObj){
		// debug output is disabled in this build
	}

}
