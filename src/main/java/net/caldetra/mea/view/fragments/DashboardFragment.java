/*
 * Serves as the start screen for the currently selected convention and decides in onStart, from
 * global preferences, whether the convention is already synced, still needs its configuration data
 * imported, or must be abandoned for the convention list. During an import it keeps one completion
 * flag per request type in mConventionSyncStatus, which onNetworkTaskFinished sets. Once every
 * flag is true, or once the sync modal closes, afterConventionDataSync marks the convention synced
 * and opens whichever profile setup or approval modals conventionSetupState still marks as
 * pending. Those modals' dismiss listeners clear their entries, and when none are left
 * onConventionStateSetupComplete restores network listening, the Bluetooth receiver, the menu and
 * the one-time notices. updateView rebuilds the tile grid from dashboard rows in the database,
 * pairing consecutive sort values into two-slot frames.
 */
package net.caldetra.mea.view.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.Main;
import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NotificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.manager.MeaConferenceWlanManager;
import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.controll.manager.MeaUpdateManager;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ChatQueries;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.database.customQueries.DashboardQueries;
import net.caldetra.mea.database.customQueries.NewsQueries;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.database.customQueries.TicketQueries;
import net.caldetra.mea.interfaces.INotification;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.interfaces.UpdateColorsNotifier;
import net.caldetra.mea.interfaces.menu.MenuSetupNotifier;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.network.request.NotificationRequest;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.network.request.SyncChatRequest;
import net.caldetra.mea.services.TicketService;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.ScheduleHelper;
import net.caldetra.mea.util.TileCreator;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;

/**
 * Listener registrations made in onCreateView and onStart (colors, notification view, modals,
 * network, menu) are undone in onDestroyView or onPause, so each start registers again.
 */
public class DashboardFragment extends MeaFragment implements ModalListener, MenuSetupNotifier, UpdateColorsNotifier, INotification.INotificationView {

    private final static String TAG = DashboardFragment.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    /**
     * Source of the dashboard rows that updateView turns into tiles.
     */
    private DashboardQueries mDashboardQueries = DashboardQueries.getInstance();
    private View mDashboardLayout;
    private long mConvDataReqStartTime;
    /**
     * Completion flag per import request type; an empty map counts as complete in
     * isConventionConfigSyncComplete, because its loop finds no false entry.
     */
    private HashMap<EEventType, Boolean> mConventionSyncStatus = new HashMap<>(3);
    /**
     * True means the step is still pending; onCreate always writes both keys, so
     * checkConventionSetupState does not throw after onCreate.
     */
    private HashMap<ConventionSetupState, Boolean> conventionSetupState = new HashMap<> ();
    private TileCreator mTileCreator;
    /**
     * Default planner entries are added only when this flag and mProfileDataUpdateDone are both
     * true, in either the handler or onNetworkTaskFinished.
     */
    private boolean mDataImportDone = false;
    private boolean mProfileDataUpdateDone = false;
    /**
     * Guards setupMenu so that it only acts while the menu is not yet known to be set up; onPause
     * clears it and onResume recomputes it from MainMenuFragment.
     */
    private boolean mIsMenuSetup = false;
    /**
     * Set when the members request succeeds, so onConventionStateSetupComplete refreshes
     * matchmaking only after member data has arrived.
     */
    private boolean mUpdateMatchmaking = false;
    private LinearLayout mTileContainer;
    private Snackbar mSnackbar;
    private MeaUpdateManager mMeaUpdateManager;
    private ModalListener mApprovalModalListener;
    private ModalListener mModalListenerSync;
    /**
     * The sync modal added in onStart; goToConventionList removes it if it is still held.
     */
    private MeaFragment mSyncFragment = null;
    /**
     * While true, network callbacks and isConventionStateSetupComplete skip the completion steps,
     * leaving them to the sync modal's close listener.
     */
    private boolean mSyncFragmentOpen = false;
    private MeaConferenceWlanManager mProvidedWlan;
    /**
     * Passed to SetupRequest; message 1 reports a finished profile update and message 2 a failed
     * one.
     */
    Handler myHandler;

    private DialogInterface.OnDismissListener mOnDismissListenerApproval;
    private DialogInterface.OnDismissListener mOnDismissListenerSetup;

    /**
     * Set when a result contains "pw-expired"; cleared by resetInPwExpirationFlag and
     * goToConventionList.
     */
    private boolean isInPwExpirationHandling = false;

    /**
     * Tile row height from the screen width: half the width divided by 1.231, e.g. a width of 1080
     * gives 540 / 1.231 ≈ 438.7, truncated to 438.
     */
    private int mTileHeight = (int) (AppSettings.screenWidth / 2 / 1.231);

    /**
     * Frame and slot carry over between loop iterations in updateView, so the right-hand tile
     * lands in the frame opened for the left-hand one.
     */
    private LinearLayout mFrame;
    private LinearLayout mTileSlot;
    /**
     * Tap-blocking layer shown under the sync modal; onConventionStateSetupComplete removes it.
     */
    private RelativeLayout overlay;

    private boolean notificationViewActive = false;

    /**
     * Keys of conventionSetupState, one per modal that may have to be completed before the
     * dashboard is usable.
     */
    private enum ConventionSetupState {
        needApproval,
        needUserSetup
    }


    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String mName) {

    }

    /**
     * Runs before any view exists and only fills conventionSetupState and the profile handler; the
     * network work starts in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!mGlobalPreferences.isConventionSync(mGlobalPreferences.getCurrentConventionString())) {
        }

        // Puts up the loading screen before onCreateView and onStart run.
        ViewController.showLoadingScreen(null);

        // setup state management and handle convention config setup is set in global preferences
        if (mGlobalPreferences.getApprovalEnabled() && !mGlobalPreferences.wasApprovalAccepted()) {
            conventionSetupState.put(ConventionSetupState.needApproval, true);
        } else {
            conventionSetupState.put(ConventionSetupState.needApproval, false);
        }

        // User setup is pending only when logged in, the profile has no convention setup
        // timestamp, and matchmaking or chat is enabled; e.g. logged in, no timestamp and chat on
        // gives true.
        if (SessionController.getInstance().isLoggedIn() && SessionController.getInstance().getLoginData().getProfile().getConventionSetupCompleteUnixTS() == null && (mGlobalPreferences.getMatchmakingEnabled() || mGlobalPreferences.getChatEnabled())) {
            conventionSetupState.put(ConventionSetupState.needUserSetup, true);
        } else {
            conventionSetupState.put(ConventionSetupState.needUserSetup, false);
            // With neither matchmaking nor chat enabled there is nothing to set up, so a logged-in
            // profile is stamped with the current time in milliseconds.
            if (!mGlobalPreferences.getMatchmakingEnabled() && !mGlobalPreferences.getChatEnabled() && SessionController.getInstance().isLoggedIn()) {
                SessionController.getInstance().getLoginData().getProfile().setSetupCompleteUnixTS(System.currentTimeMillis());
            }
        }

        // handler to manage received profile data
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The what codes are 1 for a finished profile update and 2 for a failed one; any
                // other code only reaches super.handleMessage.
                switch (msg.what) {
                    case 1:    // profile data update done
                        mProfileDataUpdateDone = true;
                        if (mDataImportDone) {      //daten sind fertig importiert -> add default to planner
                            ScheduleHelper.addDefaultToMyPlanner(SessionController.getInstance().getLoginData());
                        }
                        // The main menu shows profile data, so it is refreshed only when ranking
                        // is on and the menu fragment already exists.
                        if (mGlobalPreferences.isRankingEnabled() && MainMenuFragment.isMainMenuFragmentInitialized()) {
                            MainMenuFragment.getInstance().updateProfileInformation();
                        }
                        break;

                    case 2:
                        // On failure a synced convention falls back to the convention profile
                        // stored locally and merges it into the session profile; an unsynced one
                        // sends the user back to the convention list.
                        if (mGlobalPreferences.isConventionSync(mGlobalPreferences.getCurrentConventionString())) {
                            Log.e(TAG, "Error while sync Profile - load Dao Profile");
                            ConventionQueries conventionQueries = ConventionQueries.getInstance();
                            Profile userProfile = mSessionController.getLoginData().getProfile();
                            mSessionController.getLoginData().setProfile(conventionQueries.addConventionProfileToProfile(userProfile));
                        } else {
                            goToConventionList();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Inflates the layout, hands the tile container to TileCreator, and registers for color and
     * notification view updates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        mDashboardLayout = mLayoutInflater.inflate(R.layout.dashboard_fragment, container, false);
        mTileContainer = (LinearLayout) mDashboardLayout.findViewById(R.id.tilesContainer);
        mDashboardLayout.setBackgroundColor(mColors.getDashboardBackgroundColor());
        mTileCreator = new TileCreator(mLayoutInflater, mTileContainer, mActivity);

        // init providedWlan if prefs enabled
        if (mGlobalPreferences.getWlanPopUpEnabled()) {
            mProvidedWlan = MeaConferenceWlanManager.getInstance();
        }
        // The status bar color is set by this fragment itself, in the modal listeners and in
        // updateColorsOnViews.
        allowColoringStatusBarByParent = false;
        mColors.addUpdateColorsNotifier(this);
        mColors.updateAll();
        NotificationController.getInstance().addNotificationViewListener(this);
        return mDashboardLayout;
    }


    /**
     * Builds the modal listeners on every start, then takes one of three paths: synced convention,
     * configuration synced but data not yet imported, or neither, which leads to the convention
     * list.
     */
    @Override
    public void onStart() {
        Log.w(TAG, "onStart " + this);
        super.onStart();
        // The menu notifier is registered only if the menu fragment exists; otherwise
        // menuIsCreated is reached through onConventionStateSetupComplete calling setupMenu.
        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.addMenuNotifier(this);
        }
        mPiwikTracker.trackScreenView("dashboard", null, mActivity.getApplicationContext());
        setTitle(L.get("features//dashboard//navigation//nav_item_title"));
        // Indefinite sync message, recreated on each start; it is dismissed in onPause,
        // resetInPwExpirationFlag, onConventionStateSetupComplete, or once the menu exists and no
        // network tasks are running.
        mSnackbar = Snackbar.make(mDashboardLayout, R.string.sync_data, Snackbar.LENGTH_INDEFINITE);
        mMeaUpdateManager = MeaUpdateManager.getInstance();
        mViewController.addModalListener(this);
        mNetworkController.addNetworkListener(this);
        // Keeps the scroll position of the tile list across view rebuilds.
        enableSaveScrollViewPosition((ScrollView) mDashboardLayout.findViewById(R.id.dashboardScrollView));

        if (MainMenuFragment.isMainMenuFragmentInitialized() && MainMenuFragment.checkMenuCreated()) {
            mIsMenuSetup = true;
        }

        // on modal is ready listener -> set statusbar color after closing approval modal
        mApprovalModalListener = new ModalListener() {
            @Override
            public void onModalIsReady() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = mActivity.getWindow();
                    window.setStatusBarColor(mColors.getCorporateColorDark());
                }
            }

            @Override
            public void onModalIsClosed() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                }
            }
        };

        // On sync fragment modal close listener
        mModalListenerSync = new ModalListener() {
            @Override
            public void onModalIsReady() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = mActivity.getWindow();
                    window.setStatusBarColor(mColors.getCorporateColorDark());
                }
                // While the sync modal is open, the completion steps are held back until it
                // closes.
                mSyncFragmentOpen = true;
            }

            @Override
            public void onModalIsClosed() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                }
                // The flag is cleared before afterConventionDataSync, so the dismiss listeners of
                // any modals it opens can reach onConventionStateSetupComplete through
                // isConventionStateSetupComplete.
                mSyncFragmentOpen = false;
                afterConventionDataSync();
            }
        };

        // on dismiss listener after approval -> open next setup step
        mOnDismissListenerApproval = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Acceptance is read again when the dialog is dismissed; if it was not accepted,
                // or approval is turned off, the user goes back to the convention list.
                if (GlobalPreferences.getInstance().getApprovalEnabled() && GlobalPreferences.getInstance().wasApprovalAccepted()) {
                    updateConventionSetupState(ConventionSetupState.needApproval, false);
                    // if all needed profile setup steps are completed
                    if (isConventionStateSetupComplete()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                        }
                    }
                } else {
                    goToConventionList();
                }
            }
        };

        // on dismiss listener after profile setup -> open next required setup step
        mOnDismissListenerSetup = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A missing setup timestamp after dismissal means setup was not finished, which
                // leads back to the convention list instead of clearing needUserSetup.
                if (mSessionController.getLoginData().getProfile().getConventionSetupCompleteUnixTS() != null) {
                    updateConventionSetupState(ConventionSetupState.needUserSetup, false);
                    SessionController.getInstance().login(mSessionController.getLoginData());       //profil hat sich geändert deswegen refresh
                    if (isConventionStateSetupComplete()) {     //if all needed profile setup steps are completed
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                        }
                    }
                } else {
                    goToConventionList();
                }
            }
        };

        // Restores the login when a session identifier is stored but no login data is held in
        // memory, e.g. after the process was recreated.
        if (!MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier().equals("") && SessionController.getInstance().getLoginData() == null) {
            mSessionController.restoreLogin();
        }

        // check if the current loaded convention is already sync
        if (mGlobalPreferences.isConventionSync(mGlobalPreferences.getCurrentConventionString())) {

            // Already synced, so the menu button is usable at once.
            enableMenuButton();

            // set active menu item to start
            MainMenuFragment.getInstance().resetActiveEntry();
            // Marks the start entry as the active menu item after clearing the previous one.
            MainMenuFragment.getInstance().setActiveStateForEntry("start");

            // only check the conventionOfflineData on conventionSync
            updateConventionConfigSyncStatus(EEventType.getOfflineData, true);
            // These calls only change entries that exist and are false, so on a map not filled by
            // initConventionSyncStatus they leave it unchanged.
            updateConventionConfigSyncStatus(EEventType.getOfflineDataVersion, false);

            // Even if the convention is set sync check if the timestamp exists - if not get member data
            if (!new PersonQueries().ConventionTimestampExists(mGlobalPreferences.getCurrentConventionLong())) {
                // The members flag starts false when no member timestamp is stored for the
                // convention, so the members result below is needed to complete.
                updateConventionConfigSyncStatus(EEventType.getMembers, false);
            } else {
                updateConventionConfigSyncStatus(EEventType.getMembers, true);
            }

            // Shown while the background refresh runs; the network callbacks dismiss it once the
            // menu exists.
            mSnackbar.show();
            // When versions may be checked, the import counts as unfinished until getOfflineData
            // returns; otherwise existing data is treated as imported.
            if (mGlobalPreferences.canCheckVersions()) {
                mMeaUpdateManager.checkVersions();
                mDataImportDone = false;
            } else {
                mDataImportDone = true;
            }

            // The members request is issued on every start of a synced convention; its result
            // arrives in onNetworkTaskFinished as getMembers.
            mNetworkController.handleRequest(EEventType.getMembers);

            // The slide-out menu stays disabled until menuIsCreated enables it again.
            if (!MainMenuFragment.isMainMenuFragmentInitialized() || !MainMenuFragment.checkMenuCreated()) {
                mIsMenuSetup = false;
                mViewController.setSlideOutMenuEnabled(false);

            }
            // check if approval is enabled
            if (mGlobalPreferences.getApprovalEnabled() && !mGlobalPreferences.wasApprovalAccepted()) {
                // open approval fragment
                mNetworkController.removeNetworkListener(this);
                // The network listener was removed just before this, so results are ignored while
                // approval is pending; onConventionStateSetupComplete adds it back.
                mViewController.addFragment(new ApprovalFragment(mOnDismissListenerApproval, mApprovalModalListener), false, true, true);
            }

            // state setup and convention config sync needed
        } else if(mGlobalPreferences.isConventionConfigSync(mGlobalPreferences.getCurrentConventionString())) {
            // Configuration is present but data is not imported; the menu stays off until the
            // import and setup steps finish.
            disableMenuButton();
            mViewController.setSlideOutMenuEnabled(false);
            // All three request types start as false, so the results of all three must arrive
            // before isConventionConfigSyncComplete returns true.
            initConventionSyncStatus();
            mConvDataReqStartTime = System.currentTimeMillis();
            mDataImportDone = false;

            showSmallSpinner();
            // Prevents a second sync modal when onStart runs again while one is still open.
            if (!mSyncFragmentOpen) {
                // open control fragment that shows all import steps
                Log.w(TAG, "add new SyncConventionDataFragment");
                mSyncFragment = new SyncConventionDataFragment(100, 0, 0);

                // create the transaction that adds the sync fragment
                FragmentTransaction transaction = Controller.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainView, mSyncFragment, SyncConventionDataFragment.class.getName());
                ((SyncConventionDataFragment) mSyncFragment).setCloseListener(mModalListenerSync);

                // Full-size translucent black layer whose empty click listener takes every tap, so
                // tiles beneath cannot be used during the import.
                overlay = new RelativeLayout(mDashboardLayout.getContext());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                overlay.setTag("DashboardOverlay");
                overlay.setLayoutParams(lp);
                overlay.setBackgroundColor(Color.parseColor("#40000000"));
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing here
                    }
                });
                ((LinearLayout)mDashboardLayout).addView(overlay);

                // The transaction is performed after the overlay is added, so the modal appears
                // above it.
                mViewController.performFragmentTransaction(transaction);
            }
        } else {
            // Neither the data nor the configuration of the current convention is synced, so the
            // user goes back to the convention list.
            goToConventionList();
        }
        // Runs on every path, including after goToConventionList, so the dashboard reflects
        // whatever rows the database currently holds.
        updateView();
    }

    /**
     * Clears the tile container and stops tile runnables before any check, so a detached fragment
     * ends with an empty container and no running timers.
     */
    public void updateView() {
        Log.d(TAG, "updateView");
        mDashboardLayout.setBackgroundColor(mColors.getDashboardBackgroundColor());
        //remove all views from tileContainer
        mTileContainer.removeAllViews();
        // kill all runnables from dynamic tiles e.g. timer tiles to update time
        mTileCreator.killAllRunnables();

        //check if fragment is not detached
        if (getView() == null || mActivity.isDestroyed()) {
            // The fragment is detached or the activity is gone, so no tiles are built.
            return;
        }

        // Rows are used in the order returned; pairing depends on neighbouring rows having
        // consecutive sort values.
        List<DashboardItems> dashboardItems = mDashboardQueries.getDashboard();
        DashboardItems currentItem;

        // traverse the tile list from database
        for (int i = 0; i < dashboardItems.size(); i++) {
            // Header, exhibitor, person, notification and custom_2x1 rows are full width and skip
            // the frame logic; all other types go into a half-width slot.
            currentItem = dashboardItems.get(i);

            // add tile to the left or right slot of the frame
            if (!"header".equals(currentItem.getType()) && !"exhibitor".equals(currentItem.getType()) && !"person".equals(currentItem.getType()) && !"notification".equals(currentItem.getType()) && !"custom_2x1".equals(currentItem.getType())) {

                // An even sort followed by a row whose sort is exactly one higher opens a new
                // frame and takes its left slot; e.g. sorts 4 then 5 make 4 the left tile.
                if ((currentItem.getSort() % 2 == 0) && (i < dashboardItems.size() - 1) && ((currentItem.getSort() + 1) == dashboardItems.get(i + 1).getSort())) {
                    mFrame = (LinearLayout) mLayoutInflater.inflate(R.layout.dashboard_2_tiles_frame, (ViewGroup) mDashboardLayout, false);
                    mFrame.getLayoutParams().height = mTileHeight;
                    mTileSlot = (LinearLayout) mFrame.findViewById(R.id.leftTile);

                }
                else if (i != 0 && (currentItem.getSort() - 1) == (dashboardItems.get(i - 1).getSort())) {
                    // A row whose sort is one above the previous row's sort takes the right slot
                    // of the current frame, e.g. 5 after 4; otherwise mTileSlot keeps its earlier
                    // value.
                    mTileSlot = (LinearLayout) mFrame.findViewById(R.id.rightTile);
                }
            }

            // Full-width types go straight into the container, half-width types into the slot
            // chosen above, and "empty" or unknown types add no view.
            switch (currentItem.getType()) {
                case "header":
                    mTileContainer.addView(mTileCreator.createHeaderTile(currentItem));
                    break;
                case "notification":
                    mTileContainer.addView(mTileCreator.createNotificationTile(currentItem));
                    break;
                case "exhibitor":
                case "person":
                    mTileContainer.addView(mTileCreator.createSliderTile(currentItem));
                    break;
                case "custom":
                    mTileSlot.addView(mTileCreator.createCustomTile(currentItem));
                    break;

                case "custom_2x1":
                    mTileContainer.addView(mTileCreator.createCustomTile(currentItem));
                    break;
                case "gallery":
                    mTileSlot.addView(mTileCreator.createGalleryTile(currentItem));
                    break;

                case "sponsors":
                    mTileSlot.addView(mTileCreator.createSponsorTile(currentItem));
                    break;

                case "agenda":
                    mTileSlot.addView(mTileCreator.createScheduleTile(currentItem));
                    break;

                case "voting":
                    mTileSlot.addView(mTileCreator.createVotingTile(currentItem));
                    break;

                case "html":
                    mTileSlot.addView(mTileCreator.createHtmlTile(currentItem));
                    break;

                case "qrcode":
                    mTileSlot.addView(mTileCreator.createQRCodeTile(currentItem));
                    break;

                case "empty":
                default:
                    break;
            }

            // add frame (container for individual tiles) to the tile container (dynamic container not the list)
            if (!"header".equals(currentItem.getType()) && !"exhibitor".equals(currentItem.getType()) && !"person".equals(currentItem.getType()) && !"notification".equals(currentItem.getType()) && !"custom_2x1".equals(currentItem.getType()) && (currentItem.getSort() % 2 != 0)) {
                // The frame is added after its odd-sorted row, i.e. once the right-hand tile is in
                // place; for sorts 4 and 5 this happens at 5.
                mTileContainer.addView(mFrame);
            }
        }
    }

    /**
     * Starts the menu setup if it is neither created nor running, or handles an existing menu and
     * applies a pending dashboard refresh; a setup already in progress is left to finish.
     */
    private void setupMenu() {
        if (!mIsMenuSetup) {
            if (!MainMenuFragment.checkMenuCreated() && !MainMenuFragment.getInstance().isMenuSetupRunning()) {
                MainMenuFragment.getInstance().setupMenu();
            } else if (MainMenuFragment.checkMenuCreated()) {
                mIsMenuSetup = true;
                menuIsCreated();
                if (mGlobalPreferences.getDashboardNeedsUpdate()) {
                    updateView();
                    mGlobalPreferences.setDashboardNeedsUpdate(false,mGlobalPreferences.getCurrentConventionString());
                }
            }
            // Whatever branch ran, the spinner is hidden and the flag set, so further calls do
            // nothing until onPause clears it.
            hideSmallSpinner();
            mIsMenuSetup = true;
        }
    }


    /**
     * Shows the positioning info once per install, only when beacons are enabled and the device
     * has a Bluetooth adapter; the shown flag is saved before the fragment opens.
     */
    private void showBeaconPopUps() {
        // bluetooth beacon popup info
        if (GlobalPreferences.getInstance().isBeaconEnabled()) {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                if (!GlobalPreferences.getInstance().isBeaconInfoShowed()) {
                    mGlobalPreferences.setBeaconInfoShowed(true);
                    mViewController.addFragment(new PositioningFragment(), false, false, false);
                }
            }
        }
    }

    // re-initialize the beacon controller if it is not initialized
    private void reInitBeaconController() {
        // Reaches the beacon controller through the application object; the check keeps an
        // existing controller from being re-initialized.
        if (!((Main) Controller.getInstance().getCurrentApplication()).isBeaconControllerInit()) {
            ((Main) Controller.getInstance().getCurrentApplication()).reInitBeaconController();
        }
    }

    /**
     * Public reset for the password-expiry state, also dismissing the sync message if it is shown.
     */
    public void resetInPwExpirationFlag() {
        isInPwExpirationHandling = false;
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Removes the sync modal if present, clears the current convention selection, history and
     * localization, and flags the profile database for sync before showing the convention
     * overview.
     */
    private void goToConventionList() {
        if(mSyncFragment != null) {
            Controller.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().remove(mSyncFragment).commit();
            mSyncFragment = null;
        }

        isInPwExpirationHandling = false;
        mGlobalPreferences.setNeedProfileDBSync(true);
        resetMenuCreatedFlag();
        mGlobalPreferences.clearConventionHistory();
        mGlobalPreferences.setCurrentConvention("");
        L.resetLocalization();
        mViewController.changeFragment(new ConventionOverviewFragment(), false, false);
    }

    private void showWlanNotice() {
        // check and open provided wlan popup if conditions are fulfilled (provided wlan is enabled) dialog
        if (mProvidedWlan != null && mProvidedWlan.checkConditions() && !mGlobalPreferences.getWlanPopUpShown()) {
                // Shown only when the WLAN manager exists (the popup preference was on in
                // onCreateView), its conditions hold, and the popup was not shown before; the
                // second button opens the system network selector.
                mProvidedWlan.showWlanPopup(mActivity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing - just close dialog
                            }
                        },
                        L.get("generalui//button//btn_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MeaConnectionManager.getInstance().openWifiNetworkSelector();  // navigate user to network selector
                            }
                        }, L.get(""),
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // do nothing
                            }
                        }
                );
            }
    }

    /**
     * Undoes the registrations made in onCreateView and onStart, stops tile runnables and unblocks
     * notifications before the view goes.
     */
    @Override
    public void onDestroyView() {
        mColors.removeUpdateColorsNotifier(this);
        mViewController.removeModalListener(this);
        mTileCreator.killAllRunnables();
        NotificationController.getInstance().unblockAllNotifications();
        NotificationController.getInstance().removeNotificationViewListener(this);
        MainMenuFragment.removeMenuNotifier(this);
        super.onDestroyView();
    }

    /**
     * Pauses tile runnables and network listening; clearing mIsMenuSetup makes the next setupMenu
     * call check the menu state again.
     */
    @Override
    public void onPause() {
        Log.w(TAG, "onPause " + this);
        hideSmallSpinner();
        mTileCreator.pauseAllRunnables();
        mNetworkController.removeNetworkListener(this);
        mIsMenuSetup = false;
        mSnackbar.dismiss();
        super.onPause();
    }

    /**
     * Resumes tile runnables and takes the menu state from MainMenuFragment, since the menu may
     * have been created while paused.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mTileCreator.resumeAllRunnables();
        mIsMenuSetup = MainMenuFragment.isMainMenuFragmentInitialized() && MainMenuFragment.checkMenuCreated();

    }

    /**
     * Resets the three import flags to false; the same three keys are read by
     * isConventionConfigSyncComplete.
     */
    private void initConventionSyncStatus() {
        mConventionSyncStatus.put(EEventType.getOfflineDataVersion, false);
        mConventionSyncStatus.put(EEventType.getOfflineData, false);
        mConventionSyncStatus.put(EEventType.getMembers, false);
    }

    /**
     * Runs the completion steps first, then resets the import flags and marks the convention
     * synced, and opens the pending modals, profile setup before approval.
     */
    private void afterConventionDataSync() {
        onConventionStateSetupComplete();
        initConventionSyncStatus();
        mGlobalPreferences.setConventionSync(true,mGlobalPreferences.getCurrentConventionString());
        // Both modals stop network listening while open; executePendingTransactions adds each one
        // at once instead of on a later frame.
        if (checkConventionSetupState(ConventionSetupState.needUserSetup)) {
            mNetworkController.removeNetworkListener(this);
            //open profile fragment
            mViewController.addFragment(new ProfileControllerFragment(EProfileViewType.convention, mOnDismissListenerSetup), false, true, true);
            mViewController.executePendingTransactions();
        }
        if (checkConventionSetupState(ConventionSetupState.needApproval)) {
            //open approval fragment
            mNetworkController.removeNetworkListener(this);
            mViewController.addFragment(new ApprovalFragment(mOnDismissListenerApproval, mApprovalModalListener), false, true, true);
            mViewController.executePendingTransactions();
        }
    }

    /**
     * Tile timers are paused while any modal covers the dashboard; onModalIsClosed rebuilds the
     * tiles, which recreates them.
     */
    @Override
    public void onModalIsReady() {
        mTileCreator.pauseAllRunnables();
    }

    @Override
    public void onModalIsClosed() {
        updateView();
        if (!isConventionStateSetupComplete()) {
        }
    }

    /**
     * The update is posted with runOnUiThread, so window and title bar changes run on the UI
     * thread whichever thread calls the notifier.
     */
    @Override
    public void updateColorsOnViews() {
        if (mActivity != null && !mActivity.isDestroyed()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                    }
                    setupTitleBar();
                }
            });
        }
    }

    // check if all user setup steps are completed
    private boolean isConventionStateSetupComplete() {

        // Any step still marked true means setup is incomplete, and no completion work is done.
        for( Boolean current : conventionSetupState.values()){
            if(current) return false;
        }
        // Checking has a side effect: when all steps are done and the sync modal is closed, the
        // completion steps run here.
        if (!mSyncFragmentOpen) {
            onConventionStateSetupComplete();
        }
        return true;
    }

    /**
     * Can run more than once per start, from afterConventionDataSync and from
     * isConventionStateSetupComplete, so its steps are written to be repeated.
     */
    private void onConventionStateSetupComplete() {
        Log.w(TAG, "onConventionStateSetupComplete");

        //in any case add listener
        mNetworkController.addNetworkListener(this);

        // the Bluetooth receiver follows the entered convention's beacon setting
        ((Main) Controller.getInstance().getCurrentApplication()).releaseBluetoothReceiver();
        ((Main) Controller.getInstance().getCurrentApplication()).reInitBluetoothReceiver();
        // The beacon controller is re-initialized only below Android 6.0 (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            reInitBeaconController();
        }

        // An existing menu is handled directly; otherwise setupMenu builds it, and menuIsCreated
        // follows through the menu notifier.
        if (MainMenuFragment.isMainMenuFragmentInitialized() && MainMenuFragment.checkMenuCreated()) {
            mIsMenuSetup = true;
            menuIsCreated();
        } else {
            mIsMenuSetup = false;
            setupMenu();
        }

        // The beacon info is offered before the overlay is removed from the layout.
        showBeaconPopUps();
        ((LinearLayout)mDashboardLayout).removeView(overlay);

        // the ticket on the lock screen while the convention runs (logged in, not checked in yet)
        if (new TicketQueries().shouldDisplayTicketOnLockScreen()) {
            // Starts the ticket service only when the ticket query says it should appear on the
            // lock screen.
            mActivity.startService(new Intent(mActivity, TicketService.class));
        }

        // Matchmaking data is refreshed only after a members result in this fragment instance.
        if (mUpdateMatchmaking) {
            new PersonQueries().updateMatchmaking();
        }
        showWlanNotice();

        // Setup is finished, so the sync message is dismissed even if network tasks are still
        // running.
        mSnackbar.dismiss();
    }

    /**
     * Throws if the state was never stored; onCreate stores both keys, so this only fails if it is
     * called before onCreate.
     */
    private boolean checkConventionSetupState(ConventionSetupState setupState) {
        if(!conventionSetupState.containsKey(setupState)) throw new IllegalStateException("checkConventionSetupState");
        return (conventionSetupState.get(setupState));
    }

    /**
     * Only an entry that is currently true is overwritten, so a finished step is never set back to
     * pending; e.g. needApproval true with done false becomes false.
     */
    private void updateConventionSetupState(ConventionSetupState setupState, boolean done) {
        if (conventionSetupState.containsKey(setupState) && conventionSetupState.get(setupState)) {
            conventionSetupState.put(setupState, done);
        }
    }

    /**
     * Mirrors updateConventionSetupState for import flags: only existing false entries change, and
     * a type not in the map is ignored.
     */
    private void updateConventionConfigSyncStatus(EEventType type, Boolean status) {
        if (mConventionSyncStatus.containsKey(type) && !mConventionSyncStatus.get(type)) {
            mConventionSyncStatus.put(type, status);
        }
    }

    /**
     * Returning true also saves the convention as synced, so callers need not store it themselves.
     */
    private boolean isConventionConfigSyncComplete() {
        for (Boolean current : mConventionSyncStatus.values()) {
            if (!current) {
                Log.d(TAG, "isConventionConfigSyncComplete: return false");
                return false;
            }
        }
        mGlobalPreferences.setConventionSync(true,mGlobalPreferences.getCurrentConventionString());
        Log.d(TAG, "isConventionConfigSyncComplete: return true");
        return true;
    }

    private void getConventionSpecificProfileData() {

        mSessionController.getLoginData().getProfile();

        mProfileDataUpdateDone = false;
    }

    /**
     * Stops all running network tasks; the selection is reset and an alert shown only when a
     * convention is selected and not yet synced, so an error on a synced convention leaves the
     * dashboard as it is.
     */
    private void handleSyncError(EEventType type){

        if(isLoadingViewActive()){
            hideFullScreenIndicator();
        }
        hideSmallSpinner();
        mNetworkController.killAll();
        if (!mGlobalPreferences.getCurrentConventionString().isEmpty() && !mGlobalPreferences.isConventionSync(mGlobalPreferences.getCurrentConventionString())) {

            // Clears the selected convention and reloads colors and localization before the alert
            // is shown.
            mGlobalPreferences.clearConventionHistory();
            mGlobalPreferences.setCurrentConvention("");
            resetMenuCreatedFlag();
            mColors.updateAll();
            L.resetLocalization();

            switch (type) {
                case getConfiguration: {
                    break;
                }
                default:
                    break;
            }
            // Pressing OK dismisses the alert and replaces the dashboard with the convention
            // overview.
            Utils.alert(L.get("generalui//alert//alerttitle//alert_title_error"), L.get("features//appconfig//label//lbl_placeholder_fail"), L.get("generalui//button//btn_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mViewController.changeFragment(new ConventionOverviewFragment(), false, false);
                }
            }, mActivity);
        }
    }

    /**
     * Runs only for a logged-in user after offline data arrives, and clears the news sync flag for
     * the current convention afterwards.
     */
    private void checkNewsStatus() {

        if (mSessionController.isLoggedIn()) {
            Log.w(TAG, "checkNewsStatus");
            Profile activeProfile = mSessionController.getLoginData().getProfile();
            String setupCompleteTimestamp = activeProfile.getSetupCompleteTimestamp();
            // Initial read states are derived from the profile's setup timestamp.
            NewsQueries.getInstance().initialNewsReadStatus(setupCompleteTimestamp);
            UserDataHelper.syncUserData();
            // set needNewsSync to false
            mGlobalPreferences.setNeedNewsSync(mGlobalPreferences.getCurrentConventionString(), false);
        }
    }

    /**
     * data[0] carries the result string; "-1" is treated as an error for every type except
     * downloadConfigurationPictures, and "-69" skips the switch but still reaches the checks
     * below.
     */
    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        if (mActivity != null && !mActivity.isDestroyed()) {

            // The cast assumes the first argument is a String; a null result skips all handling.
            String result = (String) data[0];
            Log.d(TAG, "onNetworkTaskFinished result " + result + " for " + type);
            if (result != null) {
                // The flag is set before error handling, so a password-expired result is recorded
                // even when it also counts as a failure.
                if (result.contains("pw-expired")) {
                    isInPwExpirationHandling = true;
                }

                // E.g. "-1" for getMembers goes to handleSyncError; "-1" for
                // downloadConfigurationPictures matches neither branch and only reaches the final
                // checks.
                if (result.equals("-1") && !type.equals(EEventType.downloadConfigurationPictures)) {
                    handleSyncError(type);
                } else if (!result.equals("-1") && !result.equals(String.valueOf(-69))) {
                    // Each import type marks its flag; whichever arrives last completes the
                    // import, and afterConventionDataSync is deferred while the sync modal is
                    // open.
                    switch (type) {
                        case getOfflineDataVersion:
                            updateConventionConfigSyncStatus(type, true);
                            if (isConventionConfigSyncComplete()) {
                                if (!mSyncFragmentOpen) {
                                    afterConventionDataSync();
                                }
                            }
                            break;
                        case getOfflineData:
                            // Offline data is imported, which together with the profile update
                            // allows the default planner entries.
                            mDataImportDone = true;
                            updateConventionConfigSyncStatus(type, true);
                            checkNewsStatus();
                            if (isConventionConfigSyncComplete()) {
                                if (!mSyncFragmentOpen) {
                                    afterConventionDataSync();
                                }
                            }
                            break;
                        case getMembers:
                            updateConventionConfigSyncStatus(type, true);
                            mUpdateMatchmaking = true;
                            if (isConventionConfigSyncComplete()) {
                                // For a synced convention with a member timestamp and no logged-in
                                // user, the tiles are rebuilt because they may depend on the
                                // member data.
                                if (mGlobalPreferences.isConventionSync(mGlobalPreferences.getCurrentConventionString())) {
                                    if (new PersonQueries().ConventionTimestampExists(mGlobalPreferences.getCurrentConventionLong()) && !SessionController.getInstance().isLoggedIn()) {
                                        updateView();
                                    }
                                }
                                if (!mSyncFragmentOpen) {
                                    afterConventionDataSync();
                                }
                            }
                            break;
                        // Configuration results are handled by the base class first; the tiles are
                        // rebuilt only when no user is logged in.
                        case getConfiguration:
                            super.onNetworkTaskFinished(type, data);
                            // handle convention update
                            if (!SessionController.getInstance().isLoggedIn()) {
                                updateView();
                            }
                            break;

                        default:
                            break;
                    }
                }
                //only jump when all network tasks are finished and data are imported
                if (mNetworkController.getNumberOfRunningNetworksTasks() == 0) {
                    // Default planner entries are added only when no network tasks are running and
                    // both the data import and the profile update are done.
                    if (mDataImportDone && mProfileDataUpdateDone) {   // daten import and profil update muss zuerst beendet werden
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            ScheduleHelper.addDefaultToMyPlanner(SessionController.getInstance().getLoginData());
                        }
                    }

                    // non pending network task state, check if menu setup is done and hide the progress bar at the toolbar
                    if (MainMenuFragment.checkMenuCreated() && mSnackbar.isShown()) {
                        hideSmallSpinner();
                        mSnackbar.dismiss();
                    }
                }

                // check if menu setup is done and hide the progress bar at the toolbar
                if (MainMenuFragment.checkMenuCreated() && mSnackbar.isShown()) {
                    hideSmallSpinner();
                    mSnackbar.dismiss();
                }
            }
        }
    }

    /**
     * Rebuilds the tiles, enables the menu button and slide-out menu, and, when chat may be
     * pulled, requests chat overview and notifications, post before get.
     */
    @Override
    public void menuIsCreated() {
        Log.d(TAG, "--- menuIsCreated ---");
        updateView();
        enableMenuButton();
        ViewController.getInstance().setSlideOutMenuEnabled(true);
        if (mGlobalPreferences.canPullChat()) {
            sendChatOverviewRequest();
            sendNotificationRequest(NotificationRequest.eActionType.post);
            sendNotificationRequest(NotificationRequest.eActionType.get);
        }
        mIsMenuSetup = true;
        super.menuIsCreated();
    }

    @Override
    public void menuSetupError() {
        super.menuSetupError();
        Log.e(TAG, "menu setup -error");
    }

    /**
     * The interrupted override sends the same profile again, so an interrupted request is retried
     * with the same handler and arguments.
     */
    private void sendProfileRequest(final Profile userProfile) {
        new SetupRequest(mGlobalPreferences.getCurrentConventionString(), EProfileViewType.convention, myHandler,false,true) {
            @Override
            protected void interrupted() {
                sendProfileRequest(userProfile);
            }
        }.execute(userProfile);
    }

    /**
     * Requests the chat overview with an interrupted override that repeats the request.
     */
    private void sendChatOverviewRequest() {
        ChatOverviewRequest chatOverviewRequest = new ChatOverviewRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
                sendChatOverviewRequest();
            }
        };
        // set callback with result
        chatOverviewRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                // When chat migration is pending, the read message ids of every conversation id in
                // the result are gathered and sent in one sync request.
                if(params != null && params instanceof List){
                    if (mGlobalPreferences.needChatSyncMig()) {
                        List<Long> readMsgIds = new ArrayList<Long>();
                        for (String id : (List<String>)params){
                           readMsgIds.addAll(ChatQueries.getInstance().getListOfReadMsgFromConversation(id));
                        }
                        // send the read message ids to the server
                        syncChatMsgAfterMig(readMsgIds);
                    }
                }
            }
        });
        // The result is delivered through the callback set above.
        chatOverviewRequest.execute();
    }

    /**
     * The interrupted override repeats the request with the same action type.
     */
    private void sendNotificationRequest(NotificationRequest.eActionType etype) {
        // Send get_notifications and post_notifications request (eActionType.get, eActionType.post)
        NotificationRequest request = new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
            @Override
            protected void interrupted() {
                sendNotificationRequest(etype);
            }
        };
        request.execute(etype);
    }


    /**
     * Rebuilds the tiles on the UI thread when a notification view opens.
     */
    @Override
    public void onNotificationOpened(NotificationConst.NotificationViewType viewType) {
        notificationViewActive = true;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });

    }

    @Override
    public void onNotificationClosed(NotificationConst.NotificationViewType viewType) {
        notificationViewActive = false;
    }

    @Override
    public void onNotificationViewAlreadyInUse(NotificationConst.NotificationViewType viewType) {

    }

    /**
     * The interrupted override sends the same id list again.
     */
    private void syncChatMsgAfterMig(List<Long> readMsgIds) {
        new SyncChatRequest() {
            @Override
            protected void interrupted() {
                syncChatMsgAfterMig(readMsgIds);
            }
        }.execute(readMsgIds);
    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
    }
}
