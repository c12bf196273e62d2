/*
 * Static state ties one menu instance to the rest of the app: sInstance, sMenuCreated and the
 * notifier list, which is guarded by the class lock. setupMenu, resetMenu, updateMenu,
 * updateMenuCounter and showProfileInformation post their work to the main looper, so callers on
 * other threads still get the view work done on the UI thread. Entries are read from the database
 * into mEntries, and showEntries turns each into one row tagged with its MenuEntry. The active
 * highlight and the counters are then applied by walking those rows. View-dependent steps return
 * early while the view is absent, and onStart and onResume catch up once it exists.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.menu.MenuSetupNotifier;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.MenuEntry;
import net.caldetra.mea.model.greenDao.MenuEntryDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.LeaderboardRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaMediumTextView;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

/**
 * The side menu of a convention: the menu entries imported with its configuration (MenuEntry,
 * ordered by position), a counter on the planner entry, the active entry and a header with the
 * logged-in user. One instance at a time (getInstance); it is set up once per convention
 * (setupMenu) and tells its MenuSetupNotifiers when it is ready.
 * <p>
 * An entry opens its screen by its type (start, agenda, myplanner, currentevents, exhibitors,
 * ticket, quiz, chat, and scanner when the convention scans QR codes), any other type through its
 * link as a deep link.
 */
public class MainMenuFragment extends MeaFragment {
    private static final String TAG = MainMenuFragment.class.getSimpleName();

    /**
     * Set by every constructor call, so the newest instance is the one getInstance hands out,
     * whether or not it came from getInstance.
     */
    private static MainMenuFragment sInstance;
    private static boolean sMenuCreated;
    /**
     * Static so notifiers can register before any instance exists; reads and writes go through the
     * synchronized methods below.
     */
    private static final List<MenuSetupNotifier> sMenuNotifiers = new ArrayList<>();

    /**
     * Posts to the main thread's looper, whatever thread the fragment was created on.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<MenuEntry> mEntries = new ArrayList<>();
    private String mName;
    private View mLayout;
    private LinearLayout mEntryContainer;
    private String mActiveEntry;
    /**
     * True from a setupMenu call until its posted work has run, or until reset clears it.
     */
    private boolean mMenuSetupRunning;
    /**
     * Set when the configuration or language changes. The next updateMenu that finds the fragment
     * resumed consumes it, and resetMenu drops it.
     */
    private boolean mUpdateWaiting;

    public MainMenuFragment() {
        sInstance = this;
    }

    /**
     * Synchronized so that two threads asking at once do not both create an instance.
     */
    public static synchronized MainMenuFragment getInstance() {
        if (sInstance == null) {
            sInstance = new MainMenuFragment();
        }
        return sInstance;
    }

    public static boolean isMainMenuFragmentInitialized() {
        return sInstance != null;
    }

    /** True once the menu of the current convention is built. */
    public static boolean checkMenuCreated() {
        return sMenuCreated;
    }

    /** The menu counts as not built, the next setupMenu builds it again. */
    public static void reset() {
        sMenuCreated = false;
        // Clearing the running flag makes isMenuSetupRunning report false at once. A setup already
        // posted still runs and sets both fields again.
        if (sInstance != null) {
            sInstance.mMenuSetupRunning = false;
        }
    }

    public static synchronized void addMenuNotifier(MenuSetupNotifier notifier) {
        // Null and already registered notifiers are ignored, so each notifier is called once per
        // event.
        if (notifier != null && !sMenuNotifiers.contains(notifier)) {
            sMenuNotifiers.add(notifier);
        }
    }

    public static synchronized void removeMenuNotifier(MenuSetupNotifier notifier) {
        sMenuNotifiers.remove(notifier);
    }

    public static synchronized void clearMenuNotifiers() {
        sMenuNotifiers.clear();
    }

    private static synchronized List<MenuSetupNotifier> menuNotifiers() {
        // A copy is returned so notifiers are called without the lock held. A notifier may then
        // add or remove itself during the callback without disturbing the loop.
        return new ArrayList<>(sMenuNotifiers);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.main_menu_fragment, container, false);
        mEntryContainer = (LinearLayout) mLayout.findViewById(R.id.menuEntryContainer);
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Entries may have been loaded while no view existed; showing them here fills the newly
        // created container.
        showEntries();
        updateProfileInformation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up an update that was flagged while the menu was off screen.
        updateMenu();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that posted work arriving after the view is gone finds null and returns
        // instead of touching the old views.
        mEntryContainer = null;
        mLayout = null;
        super.onDestroyView();
    }

    /////////////////////////
    /* Setup */
    /////////////////////////

    public boolean isMenuSetupRunning() {
        return mMenuSetupRunning;
    }

    /**
     * Loads the entries of the current convention and shows them. The notifiers hear
     * menuIsCreated, or menuSetupError when the convention has no menu.
     */
    public void setupMenu() {
        // Set before posting, so isMenuSetupRunning is already true when this call returns,
        // although the loading happens later on the UI thread.
        mMenuSetupRunning = true;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadEntries();
                mMenuSetupRunning = false;
                // A convention without menu entries counts as an error, and so does having no
                // current convention, since loadEntries then leaves the list empty. sMenuCreated
                // is then false and only menuSetupError is sent.
                if (mEntries.isEmpty()) {
                    Log.e(TAG, "no menu entries for convention " + mGlobalPreferences.getCurrentConventionString());
                    sMenuCreated = false;
                    for (MenuSetupNotifier notifier : menuNotifiers()) {
                        notifier.menuSetupError();
                    }
                    return;
                }
                sMenuCreated = true;
                // Rows, highlight, counters and header are refreshed before the notifiers hear
                // menuIsCreated, so a notifier finds a filled menu.
                showEntries();
                updateProfileInformation();
                for (MenuSetupNotifier notifier : menuNotifiers()) {
                    notifier.menuIsCreated();
                }
            }
        });
    }

    /** Drops the entries of the menu (leaving a convention). */
    public void resetMenu() {
        // The waiting flag is dropped at once, before the posted clearing runs, so an update
        // flagged earlier is not carried out on the emptied menu.
        mUpdateWaiting = false;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mEntries.clear();
                mActiveEntry = null;
                showEntries();
            }
        });
    }

    /** The configuration or the language changed: the menu is rebuilt when it is shown next. */
    public void setUpdateWaitingFlag() {
        mUpdateWaiting = true;
    }

    /** Rebuilds a waiting update now if the menu is on screen, else in onResume. */
    public void updateMenu() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // isResumed guards the view work. When the fragment is not resumed the flag stays
                // set, and onResume calls this method again.
                if (mUpdateWaiting && isResumed()) {
                    mUpdateWaiting = false;
                    loadEntries();
                    showEntries();
                    updateProfileInformation();
                }
            }
        });
    }

    private void loadEntries() {
        // The list is cleared first, so with no current convention the menu ends up empty rather
        // than keeping the old entries.
        mEntries.clear();
        Long conventionId = mGlobalPreferences.getCurrentConventionLong();
        if (conventionId == null) {
            return;
        }
        // Only entries of the current convention are loaded, in ascending Position order, which
        // becomes the order of the rows.
        mEntries.addAll(mDaoSession.getMenuEntryDao().queryBuilder()
                .where(MenuEntryDao.Properties.Convention_id.eq(conventionId))
                .orderAsc(MenuEntryDao.Properties.Position)
                .list());
    }

    private void showEntries() {
        if (mEntryContainer == null) {
            return;
        }
        // Rows are rebuilt from scratch each time, so calling this twice never doubles them.
        mEntryContainer.removeAllViews();
        mLayout.setBackgroundColor(mColors.getCorporateColorDark());
        LayoutInflater inflater = LayoutInflater.from(mEntryContainer.getContext());
        for (final MenuEntry entry : mEntries) {
            View row = inflater.inflate(R.layout.item_main_menu, mEntryContainer, false);
            // The entry stored as the tag is what showActiveEntry and updateMenuCounter read back
            // from each row.
            row.setTag(entry);
            MeaMenuIconTextView icon = (MeaMenuIconTextView) row.findViewById(R.id.menuEntryIcon);
            // The icon is the entry's own icon text; when Utils.hasContent rejects it, the icon is
            // left blank.
            icon.setText(Utils.hasContent(entry.getIcon()) ? entry.getIcon() : "");
            icon.setTextColor(mColors.getCorporateContrastColor());
            MeaRegularTextView title = (MeaRegularTextView) row.findViewById(R.id.menuEntryTitle);
            title.setText(entryTitle(entry));
            title.setTextColor(mColors.getCorporateContrastColor());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEntry(entry);
                }
            });
            mEntryContainer.addView(row);
        }
        showActiveEntry();
        updateMenuCounter();
    }

    private String entryTitle(MenuEntry entry) {
        // A null title is shown as empty. A title containing "//", such as "features//x//y", is
        // looked up as a localisation key, and any other text is shown as written.
        String title = entry.getTitle() == null ? "" : entry.getTitle();
        // a localisation key ("features//...") is looked up
        return title.contains("//") ? L.get(title) : title;
    }

    /////////////////////////
    /* Entries */
    /////////////////////////

    private void openEntry(MenuEntry entry) {
        // Taps are ignored, and the menu stays open, while the view controller has menu clicks
        // disabled.
        if (!mViewController.isMenuClickEnabled()) {
            return;
        }
        mViewController.closeMenu();
        // A null type becomes "" because a switch on a null String throws; "" falls to the default
        // case.
        String type = entry.getType() == null ? "" : entry.getType();
        MeaFragment fragment = null;
        switch (type) {
            case "start":
                fragment = new DashboardFragment();
                break;
            case "agenda":
                fragment = new ScheduleFragment();
                break;
            case "myplanner":
                fragment = new MyScheduleFragment();
                break;
            case "currentevents":
                fragment = new CurrentEventsFragment();
                break;
            case "exhibitors":
                fragment = new ExhibitorsFragment(0, false, -1);
                break;
            case "ticket":
                fragment = new TicketFragment();
                break;
            case "quiz":
                fragment = new QuizListFragment();
                break;
            case "chat":
                fragment = new ChatOverviewFragment();
                break;
            case "scanner":
                // The scanner entry opens the scanner only when the convention scans QR codes.
                // Otherwise it is handled like an unknown type and uses its link.
                if (mGlobalPreferences.isScannerTypeQRCode()) {
                    fragment = new ScannerFragment();
                }
                break;
            default:
                break;
        }
        // Order of choice: a known screen first, then the entry's link as a deep link, else only a
        // warning. In both opening cases the highlight is set, keyed by the entry's type.
        if (fragment != null) {
            setActiveStateForEntry(type);
            // the start screen is the root, every other screen returns to it
            mViewController.changeFragment(fragment, !type.equals("start"), true);
        } else if (Utils.hasContent(entry.getLink())) {
            setActiveStateForEntry(type);
            mViewController.deepLinkNavigation(entry.getLink());
        } else {
            // Such a tap has already closed the menu, but it opens nothing and leaves the
            // highlight as it was.
            Log.w(TAG, "menu entry without target: " + type);
        }
    }

    public void resetActiveEntry() {
        mActiveEntry = null;
        showActiveEntry();
    }

    /** Highlights the entry of that type, e.g. "start". */
    public void setActiveStateForEntry(String entryKey) {
        mActiveEntry = entryKey;
        showActiveEntry();
    }

    private void showActiveEntry() {
        if (mEntryContainer == null) {
            return;
        }
        for (int i = 0; i < mEntryContainer.getChildCount(); i++) {
            View row = mEntryContainer.getChildAt(i);
            MenuEntry entry = (MenuEntry) row.getTag();
            // Matching is by type, so every row of the active type is highlighted. Other rows get
            // colour 0, which is fully transparent.
            boolean active = mActiveEntry != null && mActiveEntry.equals(entry.getType());
            row.setBackgroundColor(active ? mColors.getCorporateBackgroundColor() : 0);
        }
    }

    /////////////////////////
    /* Counters and profile */
    /////////////////////////

    /** Counts the planner entries of the convention. */
    public void updateMenuCounter() {
        // Posted, so when showEntries calls this the counters are filled in after the new rows are
        // in the container.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEntryContainer == null) {
                    return;
                }
                Long conventionId = mGlobalPreferences.getCurrentConventionLong();
                for (int i = 0; i < mEntryContainer.getChildCount(); i++) {
                    View row = mEntryContainer.getChildAt(i);
                    MenuEntry entry = (MenuEntry) row.getTag();
                    TextView counter = (TextView) row.findViewById(R.id.menuEntryCounter);
                    // Each row gets its own count. Only a planner row can be above zero, and a row
                    // with zero hides its counter.
                    long count = conventionId == null ? 0 : count(entry.getType(), conventionId);
                    counter.setText(String.valueOf(count));
                    counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private long count(String type, long conventionId) {
        // Example: with 3 blocks marked in the planner and 2 custom events not marked deleted in
        // the convention, the planner counter shows 5.
        if (!"myplanner".equals(type)) {
            return 0;
        }
        return mDaoSession.getBlockDao().queryBuilder()
                .where(BlockDao.Properties.Convention_id.eq(conventionId), BlockDao.Properties.InPlaner.eq(true))
                .count()
                + mDaoSession.getCustomEventDao().queryBuilder()
                .where(CustomEventDao.Properties.Convention_id.eq(conventionId), CustomEventDao.Properties.Deleted.notEq(true))
                .count();
    }

    /**
     * Shows the logged-in user (picture, name, company, and points and rank with ranking on); with
     * ranking on the leaderboard brings the current points and rank.
     */
    public void updateProfileInformation() {
        showProfileInformation();
        // Showing first means the header does not wait for the network. The leaderboard callback
        // then draws it again.
        if (mGlobalPreferences.isRankingEnabled() && mSessionController.isLoggedIn()) {
            sendLeaderboardRequest();
        }
    }

    private void sendLeaderboardRequest() {
        LeaderboardRequest request = new LeaderboardRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
                // An interrupted leaderboard request is sent again from scratch.
                sendLeaderboardRequest();
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                // The callback ignores the request's result and redraws from the session data.
                showProfileInformation();
            }
        });
        request.execute();
    }

    /** Shows the logged-in user as the session has it, e.g. with the points and rank a scored action brought. */
    public void showProfileInformation() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLayout == null) {
                    return;
                }
                View header = mLayout.findViewById(R.id.menuProfileLayout);
                // The header is hidden when there is no login, no login data or no profile in the
                // session.
                if (!mSessionController.isLoggedIn() || mSessionController.getLoginData() == null
                        || mSessionController.getLoginData().getProfile() == null) {
                    header.setVisibility(View.GONE);
                    return;
                }
                Profile profile = mSessionController.getLoginData().getProfile();
                header.setVisibility(View.VISIBLE);
                MeaMediumTextView name = (MeaMediumTextView) mLayout.findViewById(R.id.menuProfileName);
                // A missing first or last name is shown as empty, so when both are missing only
                // the single space remains.
                name.setText((profile.getFirstName() == null ? "" : profile.getFirstName()) + " "
                        + (profile.getLastName() == null ? "" : profile.getLastName()));
                name.setTextColor(mColors.getCorporateContrastColor());
                MeaLightTextView info = (MeaLightTextView) mLayout.findViewById(R.id.menuProfileInfo);
                String text = profile.getCompany();
                if (mGlobalPreferences.isRankingEnabled()) {
                    // Example: with an empty company, 120 points and rank 4, the text is "120", a
                    // space, the localised points label and " · #4". With a company, the figures
                    // go on a second line below it.
                    text += (text.isEmpty() ? "" : "\n") + profile.getMemberPoints() + " "
                            + L.get("features//gamification//label//lbl_points") + " · #" + profile.getMemberRank();
                }
                info.setText(text);
                info.setTextColor(mColors.getCorporateContrastColor());
                RoundedImageViewGlide image = (RoundedImageViewGlide) mLayout.findViewById(R.id.menuProfileImage);
                image.setBorderColor(mColors.getCorporateContrastColor());
                // isAdded is checked because Glide cannot start a load for a fragment that is not
                // attached. Without a photo the image is cleared, so a previous user's picture
                // does not remain.
                if (Utils.hasContent(profile.getPhoto()) && isAdded()) {
                    Glide.with(MainMenuFragment.this).load(profile.getPhoto()).into(image);
                } else {
                    image.setImageDrawable(null);
                }
            }
        });
    }
}
