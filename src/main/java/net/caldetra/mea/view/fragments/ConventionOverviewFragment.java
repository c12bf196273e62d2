/*
 * Builds a pager of convention lists with up to two tabs and sets the toolbar buttons to match the
 * current convention and login state. onStart decides the tabs: tab code 0 (community) when
 * communities exist and no convention is chosen, tab code 1 (convention) when conventions exist or
 * nothing else was added. It hands that list to ConventionPagerAdapter, which turns each code into
 * a page and a title, and shows the tab bar only when both tabs are present. Listeners registered
 * in onCreateView are removed in onDestroy, and a user change reruns the toolbar setup.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.interfaces.UpdateColorsNotifier;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;

public class ConventionOverviewFragment extends MeaFragment implements UserListener, BackButtonListener, UpdateColorsNotifier, NetworkControllerListener {
    private static String TAG = ConventionOverviewFragment.class.getSimpleName();
    private View mLayout;
    private int mCurrentSelection = 0;
    private List<Integer> mTabbedNavigation = new ArrayList<>();
    /**
     * Tracks whether each of the two config events has reported success; onStart resets both to
     * false.
     */
    private HashMap<EEventType, Boolean> mConventionConfigSyncStatus = new HashMap<>(2);
    /**
     * Stays "all" unless the constructor or a deep link supplies ids; it is handed to the
     * convention tab's fragment.
     */
    private String mConventionIds = "all";

    public ConventionOverviewFragment(){}
    public ConventionOverviewFragment(String conventionIds){
        // Null, the literal text "null" and an empty string all leave the default "all" in place.
        if(conventionIds != null && !conventionIds.equals("null") && !conventionIds.isEmpty()){
            mConventionIds = conventionIds;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.convention_overview_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        // These four registrations are undone one for one in onDestroy.
        MeaColor.getInstance().addUpdateColorsNotifier(this);
        mActivity.setBackButtonListener(this);
        mNetworkController.addNetworkListener(this);
        MeaUserManager.getInstance().addUserListener(this);
        mColors.updateMainColors();

        return mLayout;
    }

    @Override public void onStart() {
        super.onStart();
        initConventionConfigSyncStatus();
        // For a logged-in user the login data is read, its setup-complete time set to the current
        // milliseconds, and the whole object written back.
        if (mSessionController.isLoggedIn()) {
            ProfileResponse profile = MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData();
            profile.getProfile().setSetupCompleteUnixTS(System.currentTimeMillis());
            MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(profile);
        }

        // onStart runs each time the fragment starts again, so the list is rebuilt from scratch;
        // without clearing, tab codes would pile up.
        mTabbedNavigation.clear();
        List<Convention> communityList = ConventionQueries.getInstance().getCommunities();
        List<Convention> conventionList = ConventionQueries.getInstance().getConventionList();
        // Example: 3 communities, 5 conventions and no chosen convention give [0, 1]; with a
        // chosen convention they give [1]; with 0 communities and 0 conventions they still give
        // [1].
        if(communityList.size() > 0
                && GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            mTabbedNavigation.add(0);
        }
        // Entry 1 is the convention tab. It appears when conventions exist, or as the only tab
        // when there is no community tab.
        if(mTabbedNavigation.isEmpty() || conventionList.size() > 0){
            mTabbedNavigation.add(1);
        }

        ViewPager conventionPager = (ViewPager) mLayout.findViewById(R.id.conventionViewPager);
        // The adapter keeps this same list object, so its page count and titles follow the tab
        // codes built above.
        final ConventionPagerAdapter adapter = new ConventionPagerAdapter(getChildFragmentManager(), mTabbedNavigation, mConventionIds);
        conventionPager.setAdapter(adapter);
        final SmartTabLayout conventionTabBar = (SmartTabLayout) mLayout.findViewById(R.id.viewpagertabConvention);
        // Page 0's title becomes the title whenever the tab bar stays hidden; with two tabs the
        // page listener replaces it on selection.
        mTitleName = adapter.getPageTitle(0).toString();
        // Code 0 is only added when communities exist, so this branch is the [0, 1] case; the
        // slide-out menu is turned off while both tabs are shown.
        if(communityList.size() > 0 && mTabbedNavigation.size() > 1){
            mViewController.setSlideOutMenuEnabled(false);
            conventionTabBar.setBackgroundColor(mColors.getLighterBackgroundColor());
            conventionTabBar.setDistributeEvenly(true);

            conventionTabBar.setViewPager(conventionPager);
            conventionTabBar.setDividerColors(mColors.getSeparatorColor());
            conventionTabBar.setSelectedIndicatorColors(mColors.getCorporateBackgroundColor());
            conventionTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override public void onPageSelected(int position) {
                    changeTextColor(conventionTabBar, position);
                    mCurrentSelection = position;
                    setTitle(adapter.getPageTitle(position).toString());
                }

                @Override public void onPageScrollStateChanged(int state) {

                }
            });
            // Colors tab 0 first, then clicks the tab saved in mCurrentSelection to move the pager
            // there, then recolors for that tab; the field keeps its value across restarts of this
            // instance.
            changeTextColor(conventionTabBar, 0);
            conventionTabBar.getTabAt(mCurrentSelection).callOnClick();
            changeTextColor(conventionTabBar, mCurrentSelection);
        }else{
            conventionTabBar.setVisibility(View.GONE);
        }


        setTitle(mTitleName);
        initOnClickListener();
    }

    /**
     * With no convention chosen the menu button is hidden, the left button is profile (logged in
     * and login enabled) or back, and the right button opens the imprint; with a convention chosen
     * only the menu button is enabled.
     */
    private void initOnClickListener(){
        if(GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            disableMenuButton();
            if (SessionController.getInstance().isLoggedIn() && mGlobalPreferences.getLoginEnabled()) {
                enableProfileButton();
            } else {
                View.OnClickListener backButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ends the no-login session, then replaces this screen with the splash
                        // screen when the back stack is empty, or pops the back stack otherwise.
                        SessionController.getInstance().stopNoLoginSession();
                        if (getFragmentManager().getBackStackEntryCount() == 0) {
                            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                };
                enableLeftMultiPurposeButton(R.drawable.back_icon, backButtonListener);
            }
            View.OnClickListener imprintButtonListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mViewController.changeFragment(new ImprintFragment(false), true, true, false);
                }
            };
            enableRightMultiPurposeButton(R.drawable.imprint, imprintButtonListener);
        }else{
            enableMenuButton();
        }
    }

    /**
     * A tap swaps in a do-nothing listener, adds the profile screen, and restores the real
     * listener after 2000 ms, so further taps in that window add nothing.
     */
    public void enableProfileButton() {
        enableLeftMultiPurposeButton(R.drawable.profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableProfileButton();
                mViewController.addFragment(new ProfileControllerFragment(EProfileViewType.profile_global), true, true, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableProfileButton();
                    }
                }, 2000);
            }
        });
    }

    public void disableProfileButton() {
        enableLeftMultiPurposeButton(R.drawable.profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override public void profileUpdated() {

    }

    @Override public void profileGroupsUpdated() {

    }

    /**
     * Login state decides the left toolbar button, so a user switch rebuilds the buttons.
     */
    @Override public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
        initOnClickListener();
    }


    @Override
    public void backButtonPressed() {
        // Without a login and with an empty back stack the splash screen replaces this one;
        // otherwise the fragment unregisters itself before passing the press to the activity's
        // back handling.
        if (getFragmentManager().getBackStackEntryCount() == 0 && ! SessionController.getInstance().isLoggedIn()) {
            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
        } else {
            mActivity.removeBackButtonListener(this);
            mActivity.onBackPressed();
        }
    }

    @Override public void updateColorsOnViews() {

    }

    @Override
    public void onDestroy() {
        mActivity.removeBackButtonListener(this);
        MeaColor.getInstance().removeUpdateColorsNotifier(this);
        MeaUserManager.getInstance().removeUserListener(this);
        mNetworkController.removeNetworkListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Resets both tracked config events to not yet done.
     */
    private void initConventionConfigSyncStatus() {
        mConventionConfigSyncStatus.put(EEventType.getConfiguration, false);
        mConventionConfigSyncStatus.put(EEventType.getConfigVersion, false);
    }

    /**
     * Only the two tracked types are changed, and an entry already true is never overwritten.
     * Example: getConfiguration false then true gives true; a later false leaves it true.
     */
    private void updateConventionConfigSyncStatus(EEventType type, Boolean status) {
        if (mConventionConfigSyncStatus.containsKey(type)) {
            if (!mConventionConfigSyncStatus.get(type)) {
                mConventionConfigSyncStatus.put(type, status);
            }
        }
    }

    /**
     * Returns false at the first unfinished entry. When both are true it records the config sync
     * for the current convention and resets the map, so the next call returns false until both
     * report again.
     */
    private boolean isConventionConfigSyncComplete() {
        for (Boolean current : mConventionConfigSyncStatus.values()
                ) {
            if (!current) {
                return false;
            }
        }
        //when everything is synced, then set sync true.
        //reset initConventionConfigSyncStatus
        mGlobalPreferences.setConventionConfigSync(true, mGlobalPreferences.getCurrentConventionString());
        initConventionConfigSyncStatus();
        return true;
    }

    private void afterConventionDataSync() {
        Log.e(TAG, "ignore redirect");
    }

    private void redirect() {
        hideFullScreenIndicator();
        mColors.updateAll();
        Log.e(TAG, "redirect");
        mViewController.changeFragment(new DashboardFragment(), false, false);
    }

    /**
     * Hides the loading indicators, submits a fragment removal transaction and stops all network
     * tasks; only when a convention is chosen does it also clear that choice and show an error
     * alert.
     */
    private void handleSyncErrors(EEventType syncType) {
        Log.e(TAG, "handleSyncErrors");
        if (isLoadingViewActive()) {
            hideFullScreenIndicator();
        }
        hideSmallSpinner();

        FragmentTransaction syncApp = Controller.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction();
        syncApp.remove(new SyncConventionDataFragment());
        mViewController.performFragmentTransaction(syncApp);
        mNetworkController.killAll();

        if (!mGlobalPreferences.getCurrentConventionString().isEmpty()) {
            mGlobalPreferences.setCurrentConvention("");
            // The layout stops taking clicks while the alert is open; the OK handler turns clicks
            // back on.
            mLayout.setClickable(false);
            String message = L.get("features//appconfig//label//lbl_placeholder_fail");
            Utils.alert(L.get("generalui//alert//alerttitle//alert_title_error"), message, L.get("generalui//button//btn_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mLayout.setClickable(true);
                    dialog.dismiss();
                }
            }, mActivity);
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        super.onNetworkTaskFinished(type, data);
        // The task type is logged only while the activity exists and is not destroyed.
        if (mActivity != null && !mActivity.isDestroyed()) {
            Log.d(TAG, "onNetworkTaskFinished " + type.toString());
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String mName) {
        this.mTitleName = mName;
    }

    /**
     * Example: "conventions/12-15" splits to ["conventions", "12-15"], so the ids become "12,15";
     * text without "/" or with nothing after the first "/" keeps the current ids.
     */
    @Override
    public boolean initDeepLinkParams(String params) {
        if(params.contains("/")){
            String[] paramsArray = params.split("/");
            if(paramsArray.length > 1){
                mConventionIds = paramsArray[1].replace("-", ",");
            }
        }
        return super.initDeepLinkParams(params);
    }

    /**
     * Expects the tab layout's first child to be a LinearLayout whose children are all TextViews;
     * the selected tab gets the font color, every other one a copy changed by factor 0.25.
     */
    private void changeTextColor(SmartTabLayout tabStrip, int position){
        LinearLayout view = (LinearLayout) tabStrip.getChildAt(0);
        for(int i=0;i< view.getChildCount(); i++){
            TextView textView = (TextView) view.getChildAt(i);
            if(i == position) {
                textView.setTextColor(mColors.getFontColor());
            }else{
                textView.setTextColor(mColors.changeColorSaturation(mColors.getFontColor(), 0.25f));
            }
        }
    }

    /**
     * Maps each page position to the tab code at that index in the shared list.
     */
    public static class ConventionPagerAdapter extends FragmentPagerAdapter {
        private List<Integer> mTabbedNavigation = new ArrayList<>();
        private String mConventionIds;

        public ConventionPagerAdapter(FragmentManager fm, List<Integer> tabbedNavigation, String conventionIds) {
            super(fm);
            this.mTabbedNavigation = tabbedNavigation;
            this.mConventionIds = conventionIds;
        }

        @Override
        public int getCount() {
            return mTabbedNavigation.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Code 1 gets a fragment built with the convention ids; any other code gets one built
            // without them. For [0, 1], position 0 is the unfiltered page and position 1 the
            // filtered one.
            if(mTabbedNavigation.get(position) == 1){
                return new ConventionFragment(mConventionIds);
            }else{
                return new ConventionFragment();
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            String string;
            // Only code 0 gives the community label; code 1 and every other value give the
            // convention label.
            switch (mTabbedNavigation.get(position)){
                case 0:
                    string = L.get("generalui//label//lbl_community");
                    break;
                case 1:
                    string = L.get("generalui//label//lbl_convention");
                    break;

                default:
                    string = L.get("generalui//label//lbl_convention");
                    break;
                }
            return string;
        }
    }

}
