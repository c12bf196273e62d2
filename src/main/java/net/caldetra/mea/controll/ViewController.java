package net.caldetra.mea.controll;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.ChatOverviewFragment;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.ProfileControllerFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;
import net.caldetra.mea.view.fragments.TicketFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

/**
 * Switches the screens (fragments) in R.id.mainView of the current activity, keeps the back
 * stack, the side menu state, the loading screen, the modal listeners and resolves deep links.
 */
public class ViewController {
    private static final String TAG = ViewController.class.getSimpleName();
    /** Scheme of the app's deep links (R.string.custom_schema). */
    public static final String DEEP_LINK_SCHEME = "net.caldetra.mea.euronics";
    private static ViewController sInstance;
    private static View sLoadingView;

    private final List<ModalListener> mModalListeners = new ArrayList<>();
    private DrawerLayout mMenuDrawer;
    private boolean mSlideOutMenuEnabled = true;
    private boolean mMenuClickEnabled = true;

    public static synchronized ViewController getInstance() {
        if (sInstance == null) {
            sInstance = new ViewController();
        }
        return sInstance;
    }

    private ViewController() {
    }

    /////////////////////////
    /* Fragment changes */
    /////////////////////////

    public void changeFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        changeFragment(fragment, addToBackStack, animate, false);
    }

    /**
     * Replaces the screen in R.id.mainView.
     * @param addToBackStack the back button returns to the screen before
     * @param animate fade the screens
     * @param clearBackStack drop the back stack first (a new start, e.g. after logout)
     */
    public void changeFragment(final Fragment fragment, final boolean addToBackStack, final boolean animate, final boolean clearBackStack) {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = fragmentManager();
                if (fm == null) {
                    return;
                }
                closeMenu();
                if (clearBackStack) {
                    clearBackStack();
                }
                FragmentTransaction transaction = beginTransaction(fm, animate);
                String tag = fragment.getClass().getName();
                transaction.replace(R.id.mainView, fragment, tag);
                if (addToBackStack) {
                    transaction.addToBackStack(tag);
                }
                performFragmentTransaction(transaction);
            }
        });
    }

    /**
     * Puts a screen over the current one.
     * @param addToBackStack the back button removes it again
     * @param animate fade it in
     * @param asDialog show it as a dialog instead of inside R.id.mainView
     */
    public void addFragment(final Fragment fragment, final boolean addToBackStack, final boolean animate, final boolean asDialog) {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = fragmentManager();
                if (fm == null) {
                    return;
                }
                closeMenu();
                String tag = fragment.getClass().getName();
                FragmentTransaction transaction = beginTransaction(fm, animate);
                if (addToBackStack) {
                    transaction.addToBackStack(tag);
                }
                if (asDialog && fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(transaction, tag);
                } else {
                    transaction.add(R.id.mainView, fragment, tag);
                    performFragmentTransaction(transaction);
                }
            }
        });
    }

    private static FragmentTransaction beginTransaction(FragmentManager fm, boolean animate) {
        FragmentTransaction transaction = fm.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return transaction;
    }

    /** Commits the transaction, allowing state loss once the activity has saved its state. */
    public void performFragmentTransaction(final FragmentTransaction transaction) {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = fragmentManager();
                if (fm != null && fm.isStateSaved()) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            }
        });
    }

    public void executePendingTransactions() {
        FragmentManager fm = fragmentManager();
        if (fm != null && onUiThread()) {
            try {
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                // called from a fragment callback while the manager runs transactions: the
                // pending ones are run right after the current one
                Log.d(TAG, "transactions run after the current one");
            }
        }
    }

    public void clearBackStack() {
        FragmentManager fm = fragmentManager();
        if (fm == null || fm.getBackStackEntryCount() == 0) {
            return;
        }
        if (fm.isStateSaved() || !onUiThread()) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** The screen shown in R.id.mainView, null when there is none. */
    public static MeaFragment getCurrentFragment() {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return null;
        }
        Fragment fragment = fm.findFragmentById(R.id.mainView);
        return fragment instanceof MeaFragment ? (MeaFragment) fragment : null;
    }

    /** The added fragment of that class (as screen or dialog), null when there is none. */
    public static Fragment getActiveFragmentInstance(Class<?> fragmentClass) {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return null;
        }
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragmentClass.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return fragment;
            }
        }
        return null;
    }

    public static boolean isFragmentActive(Class<?> fragmentClass) {
        return getActiveFragmentInstance(fragmentClass) != null;
    }

    private static FragmentManager fragmentManager() {
        BasicActivity activity = Controller.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity.getSupportFragmentManager();
    }

    /////////////////////////
    /* Side menu */
    /////////////////////////

    /** MainActivity hands over the drawer that holds the side menu. */
    public void setMenuDrawer(DrawerLayout drawer) {
        mMenuDrawer = drawer;
        setSlideOutMenuEnabled(mSlideOutMenuEnabled);
    }

    public void closeMenu() {
        if (mMenuDrawer != null) {
            mMenuDrawer.closeDrawers();
        }
    }

    public void openMenu() {
        if (mMenuDrawer != null && mSlideOutMenuEnabled && mMenuClickEnabled) {
            mMenuDrawer.openDrawer(android.view.Gravity.START);
        }
    }

    /** Whether the side menu can be swiped open; a disabled menu is closed. */
    public void setSlideOutMenuEnabled(boolean enabled) {
        mSlideOutMenuEnabled = enabled;
        if (mMenuDrawer != null) {
            mMenuDrawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /** Whether the menu button of the title bar opens the menu. */
    public void setMenuClickEnabled(boolean enabled) {
        mMenuClickEnabled = enabled;
    }

    public boolean isMenuClickEnabled() {
        return mMenuClickEnabled;
    }

    /////////////////////////
    /* Modal screens */
    /////////////////////////

    public synchronized void addModalListener(ModalListener listener) {
        if (listener != null && !mModalListeners.contains(listener)) {
            mModalListeners.add(listener);
        }
    }

    public synchronized void removeModalListener(ModalListener listener) {
        mModalListeners.remove(listener);
    }

    /** A modal screen opened: every registered listener is told. */
    public void onModalIsReady() {
        for (ModalListener listener : modalListeners()) {
            listener.onModalIsReady();
        }
    }

    public void onModalIsClosed() {
        for (ModalListener listener : modalListeners()) {
            listener.onModalIsClosed();
        }
    }

    private synchronized List<ModalListener> modalListeners() {
        return new ArrayList<>(mModalListeners);
    }

    /////////////////////////
    /* Loading screen */
    /////////////////////////

    /** Covers R.id.mainView with the loading indicator; text may be null. */
    public static void showLoadingScreen(final String text) {
        final BasicActivity activity = Controller.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup mainView = (ViewGroup) activity.findViewById(R.id.mainView);
                if (mainView == null) {
                    return;
                }
                if (sLoadingView == null || sLoadingView.getContext() != activity) {
                    sLoadingView = activity.getLayoutInflater().inflate(R.layout.loading_indicator, mainView, false);
                    sLoadingView.setClickable(true);
                }
                TextView loadingText = (TextView) sLoadingView.findViewById(R.id.loadingText);
                loadingText.setText(text);
                loadingText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
                if (sLoadingView.getParent() == null) {
                    mainView.addView(sLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    public static void hideLoadingScreen() {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (sLoadingView != null && sLoadingView.getParent() != null) {
                    ((ViewGroup) sLoadingView.getParent()).removeView(sLoadingView);
                }
            }
        });
    }

    /////////////////////////
    /* Deep links */
    /////////////////////////

    /**
     * Opens the screen of a link "[scheme://][conventionId/]screen[/params]"; the screen gets
     * "screen[/params]" through initDeepLinkParams. A link into another convention than the
     * current one opens the convention list with that convention. Screens: conventions[/[id-id]],
     * agenda[/dayId], web/page/(auth|open)/name/url (url encoded), profile/ticket,
     * profile/pw-expired, chat; news/id and notifications open the dashboard. Web addresses (http, https) open in the app's web view.
     */
    public void deepLinkNavigation(String link) {
        if (link == null) {
            return;
        }
        if (link.startsWith("http://") || link.startsWith("https://")) {
            changeFragment(new WebViewFragment(link, true), true, true);
            return;
        }
        String path = link.contains("://") ? link.substring(link.indexOf("://") + 3) : link;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String current = GlobalPreferences.getInstance().getCurrentConventionString();
        int slash = path.indexOf('/');
        String first = slash < 0 ? path : path.substring(0, slash);
        if (first.matches("\\d+")) {
            path = first.equals(current) ? path.substring(first.length()).replaceFirst("^/", "") : "conventions/[" + first + "]";
        }
        Log.d(TAG, "deep link " + link + " -> " + path);

        MeaFragment fragment = null;
        boolean inConvention = true;
        boolean addToBackStack = true;
        switch (path.split("/")[0]) {
            case "conventions":
                fragment = new ConventionOverviewFragment();
                inConvention = false;
                addToBackStack = false;
                break;
            case "agenda":
                fragment = new ScheduleFragment();
                break;
            case "chat":
                fragment = new ChatOverviewFragment();
                break;
            case "news":
            case "notifications":
                fragment = new DashboardFragment();
                addToBackStack = false;
                break;
            case "web":
                fragment = new WebViewFragment();
                inConvention = false;
                break;
            case "profile":
                if (path.equals("profile/ticket")) {
                    fragment = new TicketFragment();
                } else if (path.equals("profile/pw-expired")) {
                    fragment = new ProfileControllerFragment(EProfileViewType.global);
                    inConvention = false;
                    addToBackStack = false;
                }
                break;
            case "email":
                // email/TOKEN: the link of the mail that confirms a new address
                fragment = new ProfileControllerFragment(EProfileViewType.profile_global);
                inConvention = false;
                break;
            default:
                break;
        }
        if (fragment == null || (inConvention && current.isEmpty())) {
            Log.w(TAG, "deep link not resolved: " + link);
            return;
        }
        if (fragment.initDeepLinkParams(path)) {
            changeFragment(fragment, addToBackStack, true);
        }
    }

    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
