/*
 * Keeps locally cached server data current by asking for a version summary and then starting only
 * the downloads whose version numbers or timestamps are ahead of the values stored in
 * GlobalPreferences. checkVersions registers the shared instance with NetworkController and
 * requests getVersions. The reply arrives in onNetworkTaskFinished, which stores the new values,
 * hands offline-data, configuration and convention requests to NetworkController, starts chat and
 * user-data syncs, and runs the app-update check and the notification fetch. Results of the
 * download requests come back through the same callback and are passed to every registered
 * UpdateListener. Boolean flags, cleared by request callbacks, gate the chat and notification
 * requests.
 */
package net.caldetra.mea.controll.manager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.NotificationQueries;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.RequestMapperObjects.VersionEntity;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.network.request.ConfigurationRequest;
import net.caldetra.mea.network.request.ConventionRequest;
import net.caldetra.mea.network.request.NotificationRequest;
import net.caldetra.mea.network.request.OfflineDataRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.ProfileControllerFragment;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

/**
 * Manages Updates for
 * - conversation
 * - configuration
 * - offlinedata
 */
public class MeaUpdateManager implements NetworkControllerListener {

	private static final String TAG = MeaUpdateManager.class.getSimpleName();

	/**
	 * Single shared instance, created lazily by either getInstance overload; this is the reference
	 * registered with and removed from NetworkController.
	 */
	private static MeaUpdateManager sInstance;
	/**
	 * Static, so the app-update notification is raised at most once per process: checkAppUpdate
	 * sets it when it finds a newer version, and this class never clears it.
	 */
	private static boolean sUpdateAlertAlreadyShowing = false;
	/**
	 * Static, so the set is shared by every caller; each updateStarted and updateFinished goes to
	 * all members, and null entries are skipped.
	 */
	private static Set<UpdateListener> mUpdateListeners = new HashSet<>();
	private static Set<EEventType> mRunningUpdates = new HashSet<>();

	private NetworkController mNetworkController;
	private GlobalPreferences mGlobalPrefs;

	/**
	 * Set when a chat sync starts from a version reply and cleared by the ChatOverviewRequest's
	 * completion or cancel callback; while set, a newer chat timestamp neither starts another
	 * request nor gets stored.
	 */
	private boolean mChatUpdateRunning = false;
	private boolean mNotificationUpdateRunning = false;

	/**
	 * Follow-up downloads collected for one version reply; cleared at the start of each reply and
	 * sent in insertion order: offline data, configuration, convention.
	 */
	private List<EEventType> mVersionUpdates = new ArrayList<>();

	private MeaUpdateManager() {
		mNetworkController = NetworkController.getInstance();
		mGlobalPrefs = GlobalPreferences.getInstance();
	}

	/**
	 * The listener is registered only when this constructor runs, i.e. when
	 * getInstance(UpdateListener) creates the instance; later calls with a listener return the
	 * existing instance without adding it, so addListener is needed then.
	 */
	private MeaUpdateManager(UpdateListener updateListener) {
		mNetworkController = NetworkController.getInstance();
		mGlobalPrefs = GlobalPreferences.getInstance();
		if (updateListener != null) {
			mUpdateListeners.add(updateListener);
		}
	}

	public static MeaUpdateManager getInstance() {
		if (sInstance == null) {
			sInstance = new MeaUpdateManager();
		}
		return sInstance;
	}

	public static MeaUpdateManager getInstance(UpdateListener updateListener) {
		if (sInstance == null) {
			sInstance = new MeaUpdateManager(updateListener);
		}
		return sInstance;
	}

	/**
	 * Registers as network listener before handing off the request so the VersionEntity reply can
	 * reach onNetworkTaskFinished; the last-check time is stored when the request is sent, not
	 * when the reply arrives.
	 */
	public void checkVersions() {
		Log.d(TAG, "checkVersions");
		mNetworkController.addNetworkListener(sInstance);
		mNetworkController.handleRequest(EEventType.getVersions);
		mGlobalPrefs.setLastVersionCheck();
		// Inform all UpdateListeners
		for (UpdateListener listener : mUpdateListeners) {
			if (listener != null) {
				listener.updateStarted(EEventType.getVersions);
			}
		}
	}

	/**
	 * This listener gets always finished update-info (getVersions is different!).
	 *
	 * @param eRequestType {@link EEventType}.
	 * @param objects      Json-String or VersionEntity
	 */
	@Override
	public void onNetworkTaskFinished(EEventType eRequestType, Object... objects) {

		// handle version
		if (eRequestType.ordinal() == EEventType.getVersions.ordinal() && objects[0] instanceof VersionEntity) {
			mVersionUpdates.clear();
			VersionEntity versionResponse = (VersionEntity) objects[0];
			// An error code of -1 is the only value that lets the reply be processed; any other
			// code leaves every stored version, flag and the listener registration as they were.
			if (versionResponse.getErrorCode() == -1) {
				Log.d(TAG, "versionResponse.getType() " + versionResponse.getType());
				// eConvention has no break, so a convention-type reply runs its own checks and
				// then falls through to the global checks; an eGlobal reply runs only the global
				// checks.
				switch (versionResponse.getType()) {
					case eConvention:
						// Refetched only when the server number is strictly greater; e.g. stored 4
						// and server 5 stores 5 and queues getOfflineData, while 5 against 5
						// queues nothing.
						if (mGlobalPrefs.getVersionOffline() < versionResponse.getOfflineDataVersion()) {
							Log.d(TAG, "Offline Version changed to: " + versionResponse.getOfflineDataVersion());
							mGlobalPrefs.setVersionOffline(versionResponse.getOfflineDataVersion(), mGlobalPrefs.getCurrentConventionString());
							mVersionUpdates.add(EEventType.getOfflineData);
						}

						Long oldChatUnixTS = GlobalPreferences.getInstance().getChatTimestamp();
						Long newChatTimestamp = versionResponse.getChatUnixTS();
						// A sync is needed when the server sends a timestamp and none is stored or
						// the stored one is older; e.g. stored 1000, server 1200 syncs, while a
						// null server value never does.
						if ((oldChatUnixTS == null && newChatTimestamp != null) ||
								(oldChatUnixTS != null && newChatTimestamp != null && oldChatUnixTS < newChatTimestamp)) {
							if (!mChatUpdateRunning) {
								Log.d(TAG, "need chat sync");
								mChatUpdateRunning = true;
								// Both values are saved before the request is sent, so a later
								// reply with the same timestamp does not trigger another sync even
								// if this one fails.
								GlobalPreferences.getInstance().setChatTimestamp(newChatTimestamp, GlobalPreferences.getInstance().getCurrentConventionString());
								GlobalPreferences.getInstance().setLastChatPull(GlobalPreferences.getInstance().getCurrentConventionString(), newChatTimestamp);
								sendConversationRequest();
							}
						}

						Long oldUserDataTS = GlobalPreferences.getInstance().getUserDataTimestamp();
						Long newUserDataTS = versionResponse.getUserDataUnixTS();
						// Same newer-timestamp rule as chat, plus a pending-sync flag from
						// preferences; this path does not store the new timestamp itself.
						if ((oldUserDataTS == null && newUserDataTS != null) ||
								(oldUserDataTS != null && newUserDataTS != null && oldUserDataTS < newUserDataTS) ||
								GlobalPreferences.getInstance().needUserDataSync()) {
							Log.d(TAG, "need user-data sync");
							UserDataHelper.syncUserData();
						}

					case eGlobal:
						if (mGlobalPrefs.getVersionConfig() < versionResponse.getConfigurationVersion()) {
							Log.d(TAG, "Config Version changed to: " + versionResponse.getConfigurationVersion());
							mGlobalPrefs.setVersionConfig(versionResponse.getConfigurationVersion(),
									mGlobalPrefs.getCurrentConventionString());
							mVersionUpdates.add(EEventType.getConfiguration);

							// Used below: getConvention is queued only when a convention is
							// selected, the global splash screen is not active, and the profile
							// screen is absent or not showing its global view.
							ProfileControllerFragment profileFragment = (ProfileControllerFragment) ViewController.getActiveFragmentInstance(ProfileControllerFragment.class);

							// reload convention
							boolean forceReloadConvention = GlobalPreferences.getInstance().getCurrentConventionLong() != null
									&& !ViewController.isFragmentActive(SplashscreenGlobalFragment.class)
									&& (profileFragment == null || profileFragment.getCurrentView() != EProfileViewType.global);

							if (forceReloadConvention) {
								mVersionUpdates.add(EEventType.getConvention);
							}
						}
						// Stored on every processed reply, even when unchanged; a new update
						// notification later reads the link back from preferences.
						mGlobalPrefs.setAppVersion(versionResponse.getAppVersion());
						// remember app-link for later use (Prefs)
						mGlobalPrefs.setAppLink(versionResponse.getAppLink());
						// update in foreground
						checkAppUpdate(versionResponse.getAppVersion());
						break;
					default:
						break;
				}
				// Stops listening before the queued follow-ups are handed to NetworkController.
				mNetworkController.removeNetworkListener(sInstance);
				if (!mVersionUpdates.isEmpty()) {
					for (EEventType current : mVersionUpdates) {
						NetworkController.getInstance().handleRequest(current);
					}
				}

				// update notifications
				if (!mNotificationUpdateRunning) {
					// Runs after every processed version reply, whichever versions changed.
					sendNotificationRequest();
				}
			}
		}
		else {
			// A missing, null or non-String first argument leaves the result empty instead of
			// failing, since every exception here is swallowed.
			String result = "";

			try {
				if (objects[0] != null) {
					result = (String) objects[0];
				}
			}
			catch (Exception e) {
				// do nothing
			}

			// maintain runningUpdates
			if (eRequestType.ordinal() == EEventType.getConvention.ordinal() ||
					eRequestType.ordinal() == EEventType.getConfiguration.ordinal() ||
					eRequestType.ordinal() == EEventType.getOfflineData.ordinal() ||
					eRequestType.ordinal() == EEventType.getAppV.ordinal()) {
				// Only these four download types are reported to listeners; any other type,
				// getVersions included, passes through with no effect.
				mRunningUpdates.remove(eRequestType);
				if (eRequestType.ordinal() == EEventType.getOfflineData.ordinal()) {
					// Offline data affects the menu badge counts, so the counter is refreshed when
					// a convention is selected and the menu fragment exists.
					if (!mGlobalPrefs.getCurrentConventionString().isEmpty()) {
						if (MainMenuFragment.isMainMenuFragmentInitialized()) {
							MainMenuFragment.getInstance().updateMenuCounter();
						}
					}
				}

				mNetworkController.removeNetworkListener(sInstance);
				for (UpdateListener listener : mUpdateListeners) {
					if (listener != null) {
						listener.updateFinished(eRequestType, result);
					}
				}
			}
		}
	}

	private void sendOfflineDataRequest() {
		Log.e(TAG, "sendOfflineDataRequest");
		new OfflineDataRequest() {
			@Override
			protected void interrupted() {
				sendNotificationRequest();
			}
		}.execute();
	}

	/**
	 * Resends itself on interruption, with no retry limit in this class.
	 */
	private void sendConfigurationRequest() {
		Log.e(TAG, "sendConfigurationRequest");
		new ConfigurationRequest() {
			@Override
			protected void interrupted() {
				sendConfigurationRequest();
			}
		}.execute();
	}

	private void sendConventionRequest() {
		new ConventionRequest() {
			@Override
			protected void interrupted() {
				sendConversationRequest();
			}
		}.execute();
	}

	/**
	 * Builds a get request whose callbacks clear the notification flag, but sends it only when no
	 * local notifications await upload; otherwise the post sync runs and this request is dropped.
	 * An interruption reruns the whole method, so pending uploads are checked again first.
	 */
	private void sendNotificationRequest() {
		NotificationRequest notificationRequest = new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
			@Override
			protected void interrupted() {
				sendNotificationRequest();
			}
		};
		notificationRequest.setCallback(new BaseRequest.Callback() {
			@Override
			public void callback() {
				mNotificationUpdateRunning = false;
			}
		});
		notificationRequest.setCancelCallback(new BaseRequest.CancelCallback() {
			@Override
			public void onCancelled() {
				mNotificationUpdateRunning = false;
			}
		});
		if (NotificationQueries.getInstance().getNeedSyncNotifications().size() > 0) {
			sendNotificationSync();
		}
		else {
			if (!mNotificationUpdateRunning) {
				notificationRequest.execute(NotificationRequest.eActionType.get);
			}
		}
	}

	/**
	 * Posts locally changed notifications; an interruption retries the post, and completion or
	 * cancellation clears the notification flag.
	 */
	private void sendNotificationSync() {
		NotificationRequest notificationRequest = new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
			@Override
			protected void interrupted() {
				sendNotificationSync();
			}
		};
		notificationRequest.setCallback(new BaseRequest.Callback() {
			@Override
			public void callback() {
				mNotificationUpdateRunning = false;
			}
		});
		notificationRequest.setCancelCallback(new BaseRequest.CancelCallback() {
			@Override
			public void onCancelled() {
				mNotificationUpdateRunning = false;
			}
		});
		notificationRequest.execute(NotificationRequest.eActionType.post);
	}

	/**
	 * Both completion and cancellation clear mChatUpdateRunning so a later newer chat timestamp
	 * can start a sync; an interruption resends the request.
	 */
	private void sendConversationRequest() {
		ChatOverviewRequest conversationReq = new ChatOverviewRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
			@Override
			protected void interrupted() {
				sendConversationRequest();
			}
		};
		conversationReq.setCallback(new BaseRequest.Callback() {
			@Override
			public void callback() {
				mChatUpdateRunning = false;
			}
		});
		conversationReq.setCancelCallback(new BaseRequest.CancelCallback() {
			@Override
			public void onCancelled() {
				mChatUpdateRunning = false;
			}
		});
		conversationReq.execute();
	}

	/**
	 * An empty old value counts as older than anything; with an old value present, an empty new
	 * value or a parse failure counts as not newer, e.g. old empty gives true, old set and new
	 * empty gives false.
	 */
	@Deprecated
	private boolean isTimeStampNewer(String oldTimeStamp, String newTimeStamp) {
		// without an old timestamp every new one counts as newer
		boolean result = true;
		if (Utils.hasContent(oldTimeStamp)) {
			result = false;
			if (Utils.hasContent(oldTimeStamp) && Utils.hasContent(newTimeStamp)) {
				try {
					long oldTs = Format.ORIGIN_DATE_TIME_FORMAT.parse(oldTimeStamp).getTime();
					long newTs = Format.ORIGIN_DATE_TIME_FORMAT.parse(newTimeStamp).getTime();
					result = newTs > oldTs;
				}
				catch (ParseException e) {
					// ignore it
				}
			}
		}
		return result;
	}

	public void removeListener(UpdateListener updateListener) {
		if (mUpdateListeners.contains(updateListener)) {
			mUpdateListeners.remove(updateListener);
		}
	}

	/**
	 * Null is rejected; the set ignores duplicates.
	 */
	public void addListener(UpdateListener updateListener) {
		if (updateListener != null) {
			mUpdateListeners.add(updateListener);
		}
	}

	/**
	 * Compares the server app version with the running build; null, empty and the literal "null"
	 * are ignored, and a higher server version stores or refreshes a system notification and
	 * queues it for push.
	 */
	public static void checkAppUpdate(String result) {
		if (!sUpdateAlertAlreadyShowing) {
			if (result != null && !result.isEmpty()) {
				if (!result.equals("null")) {
					String appVersion = Controller.getInstance().getFullVersion();
					String appNewVersion = result;
					String originNewAppVersionFormat = result;

					boolean update = false;

					// convert to parseable versions
					appNewVersion = appNewVersion.replaceFirst("\\.", "");
					// Only the first dot is removed from each side, turning a version into a
					// decimal, e.g. 3.2.1 becomes 32.1 and 3.3 becomes 33.
					appVersion = appVersion.replaceFirst("\\.", "");

					// Pads the shorter string with a dot and zeros after it (32.9 -> 32.09 against
					// 32.10) so both have the same length before parsing as floats.
					while (appNewVersion.length() > appVersion.length()) {
						if (!appVersion.contains(".")) {
							appVersion += ".";
						}
						appVersion = appVersion.replaceFirst("\\.", ".0");
					}

					// Mirror loop for a shorter server version; e.g. 33 against 32.1 gets a dot,
					// then a zero, giving 33.0, which parses above 32.1 and triggers the update.
					while (appNewVersion.length() < appVersion.length()) {
						if (!appNewVersion.contains(".")) {
							appNewVersion += ".";
						}
						appNewVersion = appNewVersion.replaceFirst("\\.", ".0");
					}

					float newV;
					float oldV;

					newV = -1F;
					oldV = -1F;

					// try to parse
					try {
						newV = Float.parseFloat(appNewVersion);
						oldV = Float.parseFloat(appVersion);
					}
					catch (Exception e) {
						// something wrong with the version parsing or format
					}

					// -1 marks a failed parse; if either side failed, no update is reported.
					if (newV != -1 && oldV != -1) {
						if (newV > oldV) {
							update = true;
						}
					}

					if (update) {
						sUpdateAlertAlreadyShowing = true;
						// The original, unnormalised version string fills the %@ placeholder of
						// the localised message.
						String ver = L.get("features//appupdater//alert//alertmessage//alert_msg_new_version").replaceFirst("\\%@", result);

						// insert Notifications to Database & refresh menuCounter
						NotificationsDao notificationsDao = DatabaseController.getDaoSession().getNotificationsDao();

						// if there's already a updateNotification (same version) then replace it otherwise create a new Notification
						List<Notifications> updateNotificationList = notificationsDao.queryBuilder().where(NotificationsDao.Properties.Version.eq(originNewAppVersionFormat)).list();

						// Existing entries are matched by that original version string; the first
						// match keeps its stored message and link, and only its timestamp and
						// title are refreshed.
						Notifications updateNotification;
						if (updateNotificationList.size() > 0) {
							updateNotification = updateNotificationList.get(0);
						}
						else {
							// A new entry gets ids of -1 and reference "appupdate", with the link
							// stored earlier from the version reply.
							updateNotification = new Notifications();
							// Set Notification for the App Update
							updateNotification.setNotification_id(-1L);
							updateNotification.setReference_id("appupdate");
							updateNotification.setConvention_id(-1L);
							updateNotification.setMessage(ver);
							updateNotification.setLink(GlobalPreferences.getInstance().getAppLink());
							updateNotification.setDeleted(false);
							updateNotification.setJson(null);
							updateNotification.setType(NotificationConst.eNotificationType.SYSTEM.name());
							updateNotification.setVersion(originNewAppVersionFormat);
						}
						// Stored in seconds, e.g. 12345 ms becomes 12.
						updateNotification.setUnix_ts(System.currentTimeMillis() / 1000L);
						updateNotification.setTitle(L.get("features//appupdater//alert//alerttitle//alert_title_new_version"));

						// insert new or freshen up update-notification
						notificationsDao.insertOrReplace(updateNotification);

						// send notification
						PushController.addToPending(updateNotification, true, false);

						// update menuCounter
						if (MainMenuFragment.isMainMenuFragmentInitialized()) {
							MainMenuFragment.getInstance().updateMenuCounter();
						}
					}
				}
			}
		}
	}

	/**
	 * updateStarted fires only for getVersions from checkVersions; updateFinished fires for the
	 * four download types with the String payload or an empty string.
	 */
	public interface UpdateListener {
		void updateFinished(EEventType eRequestType, String result);
		void updateStarted(EEventType eRequestType);
	}
}
