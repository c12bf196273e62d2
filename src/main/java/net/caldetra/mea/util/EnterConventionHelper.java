/*
 * Drives entering a convention: it records the convention as current in preferences and then
 * either goes straight to the user part when the convention's configuration was synced before, or
 * registers itself as a network listener and requests the configuration and its version. Results
 * arrive in onNetworkTaskFinished. A configuration success chains the offline data, offline
 * version and member requests and marks entries in three completion maps (config, data, user).
 * Once every config entry is true, afterConfigSync stores the synced flag and either refreshes
 * profile and chat or redirects to the dashboard. Profile and chat results come back through
 * profileHandler and a request callback, and a "-1" result aborts everything, clears the current
 * convention, returns to the overview and reports failure through the optional
 * EnteringConventionCallback.
 */
package net.caldetra.mea.util;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ChatQueries;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.google.GCMPushRequest;
import net.caldetra.mea.interfaces.EnteringConventionCallback;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.network.request.SyncChatRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.CoventionIdComperator;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

/**
 * Implements NetworkControllerListener so the NetworkController can deliver request results here;
 * each constructor starts one entering attempt at once, and the fields below hold its progress.
 */
public class EnterConventionHelper implements NetworkControllerListener {
    private static final String TAG = EnterConventionHelper.class.getSimpleName();

    private NetworkController mNetworkController = NetworkController.getInstance();
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    private ViewController mViewController = ViewController.getInstance();

    //contains the state of completed sync requests
    private HashMap<SyncStates.config, Boolean> configSyncState = new HashMap<>();
    /**
     * Filled only by initDataSyncState in sync(); until then updateDataSyncState drops every
     * update, because it requires the key to be present.
     */
    private HashMap<SyncStates.data, Boolean> dataSyncState = new HashMap<>();
    /**
     * When syncUser runs without sync() having initialized this map, it stays empty, updates are
     * dropped and isUserSyncComplete returns true for the empty map.
     */
    private HashMap<SyncStates.user, Boolean> userSyncState = new HashMap<>();

    //self reference used to register and remove this helper as network listener
    private NetworkControllerListener networkControllerListener = null;

    /**
     * Set by either enterConvention overload; profileHandler uses it to look up the persisted
     * config-sync flag.
     */
    private Long mConventionID;
    /**
     * Fragment current when entering started; handleSyncErrors re-reads it from ViewController
     * before hiding its indicators.
     */
    private MeaFragment mFragment;

    /**
     * Overlay added when the configuration result succeeds and removed by removeSyncFragment on
     * error; it stays null if a SyncConventionDataFragment was already current at that point.
     */
    private SyncConventionDataFragment syncConventionDataFragment;

    /**
     * Enters by id with no callback; enterConvention(long) itself stores the id as the current
     * convention when it differs.
     */
    public EnterConventionHelper(long conventionID) {
        enterConvention(conventionID);
    }

    /**
     * The callback is stored before enterConvention runs, because the not-logged-in path through
     * afterConfigSync can report completion synchronously inside the constructor.
     */
    public EnterConventionHelper(long conventionID, EnteringConventionCallback callback) {
        // The null check must come first: comparing a null Long with the primitive id would unbox
        // it and throw a NullPointerException.
        if (GlobalPreferences.getInstance().getCurrentConventionLong() == null || GlobalPreferences.getInstance().getCurrentConventionLong() != conventionID) {
            GlobalPreferences.getInstance().setCurrentConvention(String.valueOf(conventionID));
        }
        this.enterCallback = callback;
        enterConvention(conventionID);
    }

    /**
     * A callback set here after construction misses any result that was already reported
     * synchronously during the constructor, such as the dashboard redirect in afterConfigSync.
     */
    public void setEnterCallback(EnteringConventionCallback callback) {
        enterCallback = callback;
    }

    /**
     * Picks the convention from the locally stored conventions and communities instead of taking
     * an id.
     */
    public EnterConventionHelper(MeaFragment fragment) {
        enterConvention(fragment);
    }

    /**
     * Optional; informListeners does nothing while it is null.
     */
    private EnteringConventionCallback enterCallback;

    /**
     * Proceeds only when exactly one convention or community is stored. With a single entry the
     * sort leaves the list as it is, and get(size - 1) is get(0), its only element. With zero or
     * several entries, the overview fragment is shown and no request is made.
     */
    private void enterConvention(MeaFragment mFragment) {
        // Set before branching so that the removeNetworkListener call below and sync() receive
        // this instance rather than null.
        networkControllerListener = this;
        List<Convention> convList = new ArrayList<>();
        convList.addAll(ConventionQueries.getInstance().getConventionList());
        convList.addAll(ConventionQueries.getInstance().getCommunities());

        if (convList.size() == 1) {

            //sort conventions by id
            java.util.Collections.sort(convList, new CoventionIdComperator());

            //choose the last convention of the sorted list
            mConventionID = convList.get(convList.size() - 1).getId();

            this.mFragment = mFragment;
            // Persisted before the config-sync check below, which is keyed by this id as a string.
            mGlobalPreferences.setCurrentConvention(String.valueOf(mConventionID));



            //check if convention was synced before, otherwise sync it
            if (mGlobalPreferences.isConventionConfigSync(String.valueOf(mConventionID))) {
                L.resetLocalization();
                //OK, now check if user is logged in, if so, refresh / reload profile data
                if(SessionController.getInstance().isLoggedIn()){
                    // The configuration is already present, so only profile and chat are
                    // refreshed; profileHandler then redirects to the dashboard because the config
                    // flag is set.
                    syncUser();
                } else {
                    //User is not logged in
                    //redirect to the dashboard
                    mViewController.clearBackStack();
                    // Clearing the back stack before the change stops the user from going back to
                    // the overview; the listener is removed because no further sync results are
                    // expected here.
                    mNetworkController.removeNetworkListener(networkControllerListener);
                    mViewController.changeFragment(new DashboardFragment(), false, false);
                    informListeners(true);
                }
            } else {
                Log.e(TAG, "enterConvention fragment add " + networkControllerListener);
                initConfigSyncState();
                sync();
            }
        } else {
            //there is not exactly one convention, so show the overview
            mViewController.changeFragment(new ConventionOverviewFragment(), false, false);
        }
    }

    private void profileSync() {
        SetupRequest profileRequest = new SetupRequest(String.valueOf(mConventionID), EProfileViewType.convention, null, false, true) {

            @Override
            protected void interrupted() {
                profileSync();
            }
        };
        profileRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                Log.e(TAG, "profile callback " + params);
            }
        });
    }

    /**
     * Id-based entry: a previously synced config skips every config request and continues at
     * afterConfigSync, otherwise the full sync runs.
     */
    private void enterConvention(long conventionID) {
        // if currentConvention is not set or not the same as wanted, set it to conventionID
        if (GlobalPreferences.getInstance().getCurrentConventionLong() == null || GlobalPreferences.getInstance().getCurrentConventionLong() != conventionID) {
            GlobalPreferences.getInstance().setCurrentConvention(String.valueOf(conventionID));
        }

        mConventionID = conventionID;
        mFragment = ViewController.getCurrentFragment();

        //check if convention was synced before, if so proceed, otherwise sync it
        if (mGlobalPreferences.isConventionConfigSync(String.valueOf(mConventionID))) {
            afterConfigSync();
        } else {
            sync();
        }
    }

    /**
     * Starts the full sync: it registers as a listener, shows the loading screen, resets all three
     * maps to false and sends the configuration and config-version requests, whose results come
     * back through onNetworkTaskFinished.
     */
    private void sync() {
        Log.e(TAG, "sync");
        // Keeps an existing reference; handleSyncErrors sets it to null, so a later sync creates
        // it again.
        if (networkControllerListener == null) {
            networkControllerListener = this;
        }
        NetworkController.getInstance().addNetworkListener(networkControllerListener);
        ViewController.showLoadingScreen(null);

        //init the sync state map
        initConfigSyncState();
        initDataSyncState();
        initUserSyncState();

        //register device for push notifications if available
        if (PushController.mCurrentRegistrationId != null) {
            sendGCMRequest(PushController.mCurrentRegistrationId, GlobalPreferences.getInstance().getCurrentConventionString());
        }

        NetworkController.getInstance().handleRequest(EEventType.getConfiguration);
        NetworkController.getInstance().handleRequest(EEventType.getConfigVersion);

        // Without a session there is nothing to fetch for the user, so both user entries are
        // marked done now; afterUserSync is not called, and the getConfiguration branch instead
        // checks isUserSyncComplete to set up the menu.
        if (!SessionController.getInstance().isLoggedIn()) {
            //user is not logged in
            //so update userSyncState
            updateUserSyncState(SyncStates.user.profile, true);
            updateUserSyncState(SyncStates.user.chat, true);
            //and postpone calling afterUserSync()
        } else {
            syncUser();
        }
    }

    /**
     * called only if user is logged in to sync the user stuff
     */
    private void syncUser() {
        // Profile and chat requests run in parallel on the thread pool and each marks its own user
        // entry when it completes.
        sendProfileRequest(SessionController.getInstance().getLoginData().getProfile());
        sendChatOverviewRequest();
    }

    /**
     * On interruption the same request is sent again with the same arguments through this method,
     * repeating as often as it is interrupted.
     */
    private void sendGCMRequest(String regId, String conventionID) {

        GCMPushRequest gcmPushRequest = new GCMPushRequest() {
            @Override
            protected void interrupted() {
                sendGCMRequest(regId, conventionID);
            }
        };
        // THREAD_POOL_EXECUTOR lets this run alongside the profile and chat requests instead of
        // queueing on AsyncTask's default serial executor.
        gcmPushRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId, conventionID);
    }

    /**
     * Receives the SetupRequest result; only message code 1 is handled. The no-argument Handler
     * constructor binds it to the looper of the thread that creates the helper.
     */
    private Handler profileHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: //TODO: HARDCODED VALUE
                    // after fetching the profile, go to the dashboard if the convention config is already synced
                    if (mGlobalPreferences.isConventionConfigSync(String.valueOf(mConventionID))) {
                        //delete the back stack so you cannot go back to overview
                        mViewController.clearBackStack();
                        //OK, redirect to dashboard
                        mNetworkController.removeNetworkListener(networkControllerListener);
                        mViewController.changeFragment(new DashboardFragment(), false, false);
                        informListeners(true);
                    } else {
                        // Config not yet synced: only the profile entry is marked done, and the
                        // redirect is left to afterConfigSync.
                        updateUserSyncState(SyncStates.user.profile, true);
                        if (isUserSyncComplete()) {
                            afterUserSync();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * The profile is copied into a final local so that the anonymous subclass can send it again on
     * interruption.
     */
    private void sendProfileRequest(Profile userProfile) {

        final Profile innerUserProfile = userProfile;

        // Uses the current convention string from preferences; both enterConvention overloads set
        // it to mConventionID beforehand.
        SetupRequest profileRequest = new SetupRequest(mGlobalPreferences.getCurrentConventionString(), EProfileViewType.convention, profileHandler, false, true) {

            @Override
            protected void interrupted() {
                sendProfileRequest(innerUserProfile);
            }
        };

        profileRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userProfile);
    }


    private void sendChatOverviewRequest() {
        ChatOverviewRequest chatOverviewRequest = new ChatOverviewRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
                sendChatOverviewRequest();
            }
        };


        chatOverviewRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {

                // Only a List result counts as success; any other value leaves the chat entry
                // false, so this callback does not reach afterUserSync.
                if (params != null && params instanceof List) {
                    //OK, now the chat overview sync is complete, info update state and maybe call afterUserSync()
                    updateUserSyncState(SyncStates.user.chat, true);
                    if (isUserSyncComplete()) {
                        afterUserSync();
                    }

                    //NECESSARY because of DB Migration
                    if (mGlobalPreferences.needChatSyncMig()) {
                        // get readMessageIds to sync the readstate
                        List<Long> readMsgIds = new ArrayList<>();
                        // Each element is cast to a String conversation id, and the locally read
                        // message ids of every listed conversation are collected for
                        // syncChatMsgAfterMig.
                        for (String id : (List<String>) params) {
                            List<Long> tmpVal = ChatQueries.getInstance().getListOfReadMsgFromConversation(id);
                            readMsgIds.addAll(tmpVal);
                        }

                        syncChatMsgAfterMig(readMsgIds);
                    }

                    //!!!NOTE: The next steps are triggered by afterUserSync() after
                    // all the sync requests (in here: chat and profile)

                }
            }
        });

        chatOverviewRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sync the chat messages after migration
     *
     * @param readMsgIds the local read messages
     */
    private void syncChatMsgAfterMig(final List<Long> readMsgIds) {
        // Resends the same id list on interruption by recursion, like the other requests here.
        SyncChatRequest convRequest = new SyncChatRequest() {
            @Override
            protected void interrupted() {
                syncChatMsgAfterMig(readMsgIds);
            }
        };

        convRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                Log.w(TAG, "params " + params);
            }
        });
        convRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, readMsgIds);
    }

    /**
     * Reads the first data element as the result string and dispatches on the event type; success
     * results are ignored once the current convention string is empty, for example after
     * handleSyncErrors.
     */
    @Override
    public void onNetworkTaskFinished(EEventType eventType, Object... data) {
        String result = "";
        // Missing or non-String data leaves result as the empty string, which is neither null nor
        // "-1" and so reaches the success branch.
        try {
            result = (String) data[0];
        } catch (Exception e) {
            // do nothing
        }
        Log.w(TAG, "onNetworkTaskFinished " + eventType + " | " + result);

        if (result == null) {
            Log.e(TAG, "!" + eventType + " finished with null");
        } else if (!result.equals(String.valueOf(-69)) && result.equals("-1")
                && !eventType.equals(EEventType.downloadConfigurationPictures)) {
            // Reached when the result is "-1" for any event except downloadConfigurationPictures;
            // a "-1" picture result falls past all three branches and is ignored.
            Log.e(TAG, "!!! handleSyncErrors !!!");
            handleSyncErrors();
        } else if (!result.equals("-1") && !mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            Log.w(TAG, "synced " + eventType + " | " + result);

            switch (eventType) {

                // Configuration has arrived: colors are refreshed, a sync overlay is added unless
                // one is already current, and the offline data, offline version and member
                // requests are chained from here.
                case getConfiguration:
                    MeaColor.getInstance().updateAll();
                    L.resetLocalization();
                    // Prevents stacking a second overlay when the current fragment is already a
                    // SyncConventionDataFragment.
                    if (ViewController.getCurrentFragment() == null || !(ViewController.getCurrentFragment() instanceof SyncConventionDataFragment)) {
                        syncConventionDataFragment = new SyncConventionDataFragment(100, 0, 0);
                        Log.e(TAG, "new SyncFrag " + syncConventionDataFragment);
                        FragmentManager fm = Controller.getInstance().getCurrentActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.mainView, syncConventionDataFragment, SyncConventionDataFragment.class.getName());

                        ViewController.getInstance().performFragmentTransaction(ft);
                        // Pending transactions are executed at once so the overlay is in place
                        // before the loading screen is hidden.
                        ViewController.getInstance().executePendingTransactions();
                        ViewController.hideLoadingScreen();
                    }

                    updateConfigSyncState(SyncStates.config.config, true);
                    NetworkController.getInstance().handleRequest(EEventType.getOfflineData);
                    NetworkController.getInstance().handleRequest(EEventType.getOfflineDataVersion);
                    NetworkController.getInstance().handleRequest(EEventType.getMembers);

                    // Sets up the main menu early when the user part is already done, for example
                    // when no one is logged in, unless the menu is already initialized or its
                    // setup is running.
                    if (isUserSyncComplete() && !MainMenuFragment.isMainMenuFragmentInitialized()) {
                        if (!MainMenuFragment.getInstance().isMenuSetupRunning()) {
                            Log.e(TAG, "setup menu");
                            MainMenuFragment.getInstance().setupMenu();
                        } else {
                            Log.e(TAG, "menu setup already running");
                        }
                    }

                    if (isConfigSyncComplete()) {
                        afterConfigSync();
                    }
                    break;
                case getConfigVersion:
                    // Integer.valueOf parses the version from the result string, and it is stored
                    // under the current convention.
                    mGlobalPreferences.setVersionConfig(Integer.valueOf(result), mGlobalPreferences.getCurrentConventionString());
                    updateConfigSyncState(SyncStates.config.configVersion, true);
                    if (isConfigSyncComplete()) {
                        afterConfigSync();
                    }
                    break;

                case getOfflineDataVersion:
                    GlobalPreferences.getInstance().setVersionOffline(Integer.valueOf(result), mGlobalPreferences.getCurrentConventionString());
                    updateDataSyncState(SyncStates.data.dataVersion, true);
                    if (isDataSyncComplete()) {
                        afterDataSync();
                    }
                    break;

                case getOfflineData:
                    updateDataSyncState(SyncStates.data.data, true);
                    if (isDataSyncComplete()) {
                        afterDataSync();
                    }
                    break;

                case getMembers:
                    updateDataSyncState(SyncStates.data.person, true);
                    if (isDataSyncComplete()) {
                        afterDataSync();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Aborts entering: hides the current fragment's indicators and kills all network tasks. If a
     * convention is current, it also clears that convention, returns to the overview, reports
     * failure and shows an error alert.
     */
    private void handleSyncErrors() {
        mFragment = ViewController.getCurrentFragment();
        if (mFragment != null && mFragment.isLoadingViewActive()) {
            mFragment.hideFullScreenIndicator();
        }
        if (mFragment != null) {
            mFragment.hideSmallSpinner();
        }

        mNetworkController.killAll();

        // With the current convention already empty, only indicators and tasks are cleaned up and
        // the callback is not informed.
        if (!mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            //something went wrong
            // so reset the current convention
            GlobalPreferences.getInstance().clearConventionHistory();
            mGlobalPreferences.setCurrentConvention("");
            MeaColor.getInstance().updateAll();
            L.resetLocalization();

            mNetworkController.removeNetworkListener(networkControllerListener);
            // Set to null so that a later sync() registers a fresh reference.
            networkControllerListener = null;
            mViewController.changeFragment(new ConventionOverviewFragment(), false, false);

            //remove the sync fragment
            removeSyncFragment();
            informListeners(false);
            // Title, message and button text are looked up by key; the button only dismisses the
            // dialog, and the current activity must be a MainActivity for the cast.
            Utils.alert(L.get("generalui//alert//alerttitle//alert_title_error"), L.get("features//appconfig//label//lbl_placeholder_fail"), L.get("generalui//button//btn_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, (MainActivity) Controller.getInstance().getCurrentActivity());
        }
    }

    /**
     * Constant-less enum used as a namespace; each nested enum supplies the keys of one state map.
     */
    enum SyncStates {
        /**
         * The lone semicolon ends the empty constant list, which Java requires before an enum body
         * can declare nested types.
         */
        ;

        enum config {
            config,
            configVersion
        }

        enum data {
            data,
            person,
            dataVersion
        }

        enum user {
            profile,
            chat
        }
    }

    private void initConfigSyncState() {
        configSyncState.put(SyncStates.config.config, false);
        configSyncState.put(SyncStates.config.configVersion, false);
    }

    /**
     * Only flips an existing false entry: a key missing from the map is ignored and a true entry
     * is never reset, so duplicate results change nothing.
     */
    private void updateConfigSyncState(SyncStates.config type, Boolean state) {
        if (configSyncState.containsKey(type)) {
            if (!configSyncState.get(type)) {
                configSyncState.put(type, state);
            }
        }
    }

    private void initDataSyncState() {
        dataSyncState.put(SyncStates.data.data, false);
        dataSyncState.put(SyncStates.data.dataVersion, false);
        dataSyncState.put(SyncStates.data.person, false);
    }

    /**
     * Same rule as updateConfigSyncState, applied to the data map.
     */
    private void updateDataSyncState(SyncStates.data type, Boolean state) {
        if (dataSyncState.containsKey(type)) {
            if (!dataSyncState.get(type)) {
                dataSyncState.put(type, state);
            }
        }
    }

    private void initUserSyncState() {
        userSyncState.put(SyncStates.user.profile, false);
        userSyncState.put(SyncStates.user.chat, false);
    }

    /**
     * Same rule for the user map, so marking profile or chat before initUserSyncState has no
     * effect.
     */
    private void updateUserSyncState(SyncStates.user type, Boolean state) {
        if (userSyncState.containsKey(type)) {
            if (!userSyncState.get(type)) {
                userSyncState.put(type, state);
            }
        }
    }

    /**
     * An empty map counts as complete. Each value is unboxed by the == comparison, and only true
     * or false are ever stored.
     */
    private boolean isConfigSyncComplete() {
        for (Boolean b : configSyncState.values()) {
            if (b == false) {
                return false;
            }
        }
        return true;
    }

    private boolean isDataSyncComplete() {
        for (Boolean b : dataSyncState.values()) {
            if (b == false) {
                return false;
            }
        }
        return true;
    }

    private boolean isUserSyncComplete() {
        for (Boolean b : userSyncState.values()) {
            if (b == false) {
                return false;
            }
        }
        return true;
    }


    /**
     * Persists the config-synced flag for the current convention, so the next entry skips the
     * config requests, then continues with the user sync or, without a session, the dashboard
     * redirect.
     */
    private void afterConfigSync() {
        Log.d(TAG, "redirect to dash");
        mGlobalPreferences.setConventionConfigSync(true, mGlobalPreferences.getCurrentConventionString());

        //if the user is logged in, update profile and chats
        if(SessionController.getInstance().isLoggedIn()){
            syncUser();
        } else {
            mViewController.clearBackStack();
            mNetworkController.removeNetworkListener(networkControllerListener);
            mViewController.changeFragment(new DashboardFragment(), false, false);
            informListeners(true);
        }
    }

    private void afterDataSync() {
    }

    /**
     * Sets up the main menu only when config is also complete and no menu exists or is being set
     * up; otherwise the getConfiguration branch is the other place that can start it.
     */
    private void afterUserSync() {
        Log.e(TAG, "afterUserSync");
        if (isConfigSyncComplete() && !MainMenuFragment.isMainMenuFragmentInitialized() && !MainMenuFragment.getInstance().isMenuSetupRunning() && !MainMenuFragment.checkMenuCreated()) {
            Log.w(TAG, "!!! setup menu");
            MainMenuFragment.getInstance().setupMenu();
        } else {
            Log.e(TAG, "cannot setup menu");
        }
    }

    /**
     * The removal goes through Utils.runInUiThread and applies only if a
     * SyncConventionDataFragment is still current at that moment.
     */
    private void removeSyncFragment() {
        Log.e(TAG, "removeSyncFragment");
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (ViewController.getCurrentFragment() != null && ViewController.getCurrentFragment() instanceof SyncConventionDataFragment) {
                    FragmentManager fm = Controller.getInstance().getCurrentActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(syncConventionDataFragment);
                    ViewController.getInstance().performFragmentTransaction(ft);
                    ViewController.getInstance().executePendingTransactions();
                }
            }
        });
    }

    /**
     * Reports the outcome to the optional callback: true after a dashboard redirect, false from
     * handleSyncErrors.
     */
    private void informListeners(boolean success) {
        if (enterCallback != null) {
            if (success) {
                enterCallback.enteringComplete();
            } else {
                enterCallback.enteringFailed();
            }
        }
    }

}
