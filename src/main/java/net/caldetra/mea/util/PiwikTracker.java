/*
 * Sends screen views to a Piwik server through one shared, lazily created instance. trackScreen
 * reads the server URL and site id from GlobalPreferences on each call, and rebuilds the tracker
 * through initTracker whenever they differ from the pair last used. It then prefixes the screen
 * path with the current convention id and attaches the convention name. If that convention is
 * missing from the database, it deletes the convention's data and returns to the convention
 * overview. trackScreenView is a deprecated entry point that mainly lets a caller supply the
 * Context before delegating to trackScreen.
 */
package net.caldetra.mea.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.torverex.sentry.Sentry;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.CustomVariables;
import org.piwik.sdk.extra.TrackHelper;

public class PiwikTracker {
	// log tag
	private static final String TAG = PiwikTracker.class.getSimpleName();

	// context
	private Context context;

	// instance
	private static PiwikTracker sInstance;

	// piwik tracker variables
	private TrackHelper mTrackHelper;
	private Tracker mPiwikTracker;
	private String mPiwikServer;
	private int mPiwikID;

	/**
	 * screen names static
	 */
	public static final String SPLASHSCREEN = "splashscreen";
	public static final String GLOBALE_SETUP = "global-setup";
	public static final String CONVENTION_SETUP = "convention-setup";
	public static final String LOGIN = "login";
	public static final String REGISTER = "register";
	public static final String IMPRINT = "imprint";
	public static final String DASHBOARD = "dashboard";
	public static final String BRANDING = "menu-branding";
	public static final String NEWS = "news";
	public static final String NEWS_DETAIL = "news-detail";
	public static final String MY_PLANNER = "my-planner-list";
    public static final String CURRENT_SESSIONS = "current-sessions";
	public static final String AGENDA = "agenda";
	public static final String CHAT = "chat";
	public static final String CHAT_DETAIL = "chat-detail";
	public static final String EXHIBITORS = "exhibitors";
	public static final String EXHIBITOR_DETAIL = "exhibitor-detail";
	public static final String MAP = "map";
	public static final String TWITTER_WALL = "twitter-wall";
	public static final String DOCUMENTS = "documents";
	public static final String DOCUMENT_DETAIL = "document-detail";
	public static final String PICTURES = "pictures";
	public static final String PICTURE_DETAIL = "picture-detail";
	public static final String NOMINEES = "nominees";
	public static final String NOMINEES_DETAIL = "nominees-detail";
	public static final String CONVENTION_STARTPAGE = "convention-startpage";
	public static final String CUSTOM_PAGE = "custom-page";
	public static final String CONVENTION_LIST = "convention-list";
	public static final String GOODS_GROUPS = "goods-groups";
	public static final String WEBVIEW = "web-view";
	public static final String POI = "poi";
	public static final String WOI = "wall-of-ideas";
	public static final String WOI_POST = "wall-of-ideas-post";
	public static final String PERSONS = "persons";
	public static final String PERSON_DETAIL = "person-detail";
	public static final String ASK_A_QUESTION = "ask-a-question";
	public static final String LEAD_SURVEY = "lead-survey";
	public static final String VIDEO = "video";
	public static final String NOTES = "notes";
	public static final String NOTE_DETAIL = "note-detail";
	public static final String TICKET_VIEW = "ticket-view";
	public static final String WEATHER = "weather";
	public static final String PROFILE = "profile";
	public static final String EVENT_DETAIL = "event-detail";
	public static final String FORGOT_PASSWORD = "forgot-password";
	public static final String RESET_PASSWORD = "set-password";
	public static final String SPONSORS = "sponsors";

	public static final String NOTIFICATION_CENTER = "notification-center";
	public static final String VOTING = "voting";
	public static final String PRODUCTS = "product-list";
	public static final String QR_CODE = "qr-code";
	public static final String APPROVAL = "approval";
	public static final String SCANNER = "scanner";
	public static final String QUIZ = "quiz";


	/**
	 * get instance of PiwikTracker
	 * @return instance
	 */
	public static PiwikTracker getInstance() {
		if(sInstance == null) {
			sInstance = new PiwikTracker();
		}
		return sInstance;
	}

	/**
	 * private constructor
	 */
	private PiwikTracker() {

	}

	/**
	 * Initialization of the tracker
	 * @param context context
	 * @param server piwik server
	 * @param id piwik webseite id
	 */
	private synchronized void initTracker(Context context, String server, int id) {
		Log.e(TAG, "init Piwik Tracker");

		// The server and id are stored so trackScreen can tell when the preferences point
		// elsewhere and the tracker must be rebuilt.
		mPiwikServer = server;
		mPiwikID = id;
		this.context = context;

		Piwik.usingTlsModification = true;

		Piwik piwik = Piwik.getInstance(context);

		mPiwikTracker = piwik.newTracker(new TrackerConfig(
				mPiwikServer, mPiwikID, "MeaTracker"));
		// mTrackHelper and context must both be set before addCustomVars runs, since it reads the
		// package info through context and hands the variables to mTrackHelper.
		mTrackHelper = TrackHelper.track();
        addCustomVars();
		mPiwikTracker.setDispatchInterval(20000);
	}

	/**
	 *
	 * @param screenPath the path (view name) of the tracked screen
	 * @param customVar aditional custom variable, null if no variable available
	 */
	public synchronized void trackScreen(String screenPath, @Nullable String customVar) {
		// get current convention id
		GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
		String conventionID = globalPreferences.getCurrentConventionString();
		String id = screenPath;
        String conventionName = null;
        String detailName = null;
		// get piwik server url
		String server = GlobalPreferences.getInstance().getPiwikServer();
		// -1 marks a missing site id. A non-numeric stored id makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		int piwikId = -1;
		if(!GlobalPreferences.getInstance().getPiwikId().isEmpty())
			piwikId = Integer.parseInt(GlobalPreferences.getInstance()
				.getPiwikId());

		// This passes the stored context, or the application's until initTracker has run once with
		// one supplied by trackScreenView.
		if (mPiwikTracker == null || !server.equals(mPiwikServer) || piwikId != mPiwikID || mTrackHelper == null) {
			// A new tracker is built only when both a server and an id are configured; otherwise
			// the old tracker, or none, is left in place.
			if (!server.isEmpty() && piwikId != -1)
				initTracker(context != null ? context : Controller.getInstance().getCurrentApplication(), server, piwikId);
		}

		// The check is repeated after the possible init so that a tracker built for another server
		// or id is never used. For example, if the server changed but the id is now empty, no init
		// happens, mPiwikServer no longer matches, and only the warning is logged.
		if (mPiwikTracker != null && server.equals(mPiwikServer) && piwikId == mPiwikID && mTrackHelper != null) {
            // add id of the convention
            if (conventionID != null && !conventionID.isEmpty() && !conventionID.equals("null")) {
                // For example, convention "42" and screen "agenda" give the screen id "42/agenda".
                id = conventionID + "/" + screenPath;
                // get current convention
                DaoSession daoSession = DatabaseController.getDaoSession();
                Convention convention = daoSession.getConventionDao()
                        .load(globalPreferences.getCurrentConventionLong());
                if (convention != null) {
                    conventionName = convention.getName();
                    // Only the first segment of the screen path is used: convention "Expo" with
                    // "exhibitor-detail/7" gives "Expo/exhibitor-detail". A customVar of "Booth A"
                    // then makes it "Expo/exhibitor-detail/Booth A", except when the path equals
                    // WEBVIEW exactly.
                    detailName = conventionName + "/" + screenPath.split("/")[0];
                    // add custom var
                    if (customVar != null && !screenPath.equals(WEBVIEW)) {
                        detailName += "/" + customVar;
                    }
                } else {

                    // The current convention id points to no stored convention. The code records
                    // this event, deletes the convention's data, requests a profile sync and
                    // clears the menu. It then empties the current convention before resetting the
                    // localization, so the next L.get rebuilds with no convention selected.
                    Sentry.captureEvent(new Sentry.SentryEventBuilder()
                            .setMessage("Piwik - no convention - delete convention and all relations")
                            .setLevel(Sentry.SentryEventLevel.INFO));
                    
                    // error, because the convention not in ConventionDatabase
                    ConventionQueries.getInstance()
                            .deleteConventionAndAllRelations(globalPreferences.getCurrentConventionLong());
                    globalPreferences.setNeedProfileDBSync(true);
                    MainMenuFragment.clearMenuNotifiers();
                    
                    if(MainMenuFragment.isMainMenuFragmentInitialized()) {
                        MainMenuFragment.getInstance().resetMenu();
                        MainMenuFragment.reset();
                    }
                    globalPreferences.setCurrentConvention("");
                    
                    L.resetLocalization();
                    
                    ViewController.getInstance().changeFragment(new ConventionOverviewFragment(), false, false);

                    // This uses the context most recently stored by initTracker, which has run by
                    // this point because mPiwikTracker is set.
                    Toast.makeText(context, "Sync-Error", Toast.LENGTH_SHORT).show();
                }
            }

            // The screen is still tracked after the missing-convention cleanup, under the
            // convention-prefixed id but without a name or title.
            TrackHelper.Screen trackScreen = mTrackHelper.screen(id);

			if (conventionName != null)
				trackScreen.variable(1, "Convention-Name", conventionName);
			if (customVar != null)
				trackScreen.variable(2, "Detail-Name", customVar);

			// A title is set only when a convention was loaded, so screens outside a convention
			// are sent with their id alone.
			TrackMe trackMe = null;
			if (detailName != null)
				trackMe = trackScreen.title(detailName).build();
			else
				trackMe = trackScreen.build();
			if (trackMe != null)
				mPiwikTracker.track(trackMe);
			if (trackMe == null)
				Log.e(TAG, "trackMe is null");
		} else {
			Log.w(TAG,"!!! tracker not init");
		}
	}

	/**
	 * adds custom variables
	 * <br>
	 * <ul>Variables:
	 * <li>Platform</li>
	 * <li>OS Version</li>
	 * <li>App version</li>
	 * <li>Device</li>
	 * </ul>
	 */
    private void addCustomVars() {
        try {
            CustomVariables customVariables = new CustomVariables();

            // These visit variables occupy slots 1 to 4 and are attached once, when the tracker is
            // built.
            customVariables.put(1, "Platform", "Android");

            // OS-Version
            customVariables.put(2, "OS version",	Utils.getOS());

            // App version
            customVariables.put(3, "App version",
                    String.valueOf(context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionName));
            // Device
            customVariables.put(4, "Device", Utils.getDeviceName());
            mTrackHelper.visitVariables(customVariables);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike trackScreen, this passes the caller's Context to initTracker. trackScreen then
     * re-reads the preferences and repeats the server and id match itself.
     */
    @Deprecated
	public synchronized void trackScreenView(String screenPath,
                                             @Nullable String customVariable, Context context) {

		String server = GlobalPreferences.getInstance().getPiwikServer();
		int piwikId = -1;
		if(!GlobalPreferences.getInstance().getPiwikId().isEmpty())
			piwikId = Integer.parseInt(GlobalPreferences.getInstance()
				.getPiwikId());

		if (mPiwikTracker == null || !server.equals(mPiwikServer) || piwikId != mPiwikID || mTrackHelper == null) {
			if (!server.isEmpty() && piwikId != -1)
				initTracker(context, server, piwikId);
		}

		if (mPiwikTracker != null && mTrackHelper != null)
			trackScreen(screenPath, customVariable);
	}
}
