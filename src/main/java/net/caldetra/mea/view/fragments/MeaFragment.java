/*
 * Base class for the app's screens: it gives each one the shared controllers and singletons and
 * keeps its title bar wishes in fields. Every title bar setter first forwards to a parent
 * MeaFragment if there is one; otherwise it stores the value and calls titleBarChanged.
 * titleBarChanged redraws only when this fragment has its own dialog bar or is the owner that
 * refreshTitleBar picked, so a screen can set its bar before it is visible and have it drawn
 * later. In dialog mode, onCreate sets a no-title style and onActivityCreated wraps the content
 * below a freshly inflated title bar. The class also places a full-screen progress overlay and
 * remembers list, scroll and recycler positions: they are saved in onPause and onDestroyView and
 * restored when a new view registers itself again.
 */
package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.interfaces.SearchNotifier;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.interfaces.menu.MenuSetupNotifier;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.PiwikTracker;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaLightTextView;

/**
 * Base of every screen. Holds the shared controllers, drives the title bar (title, menu, back,
 * two multipurpose buttons, export, search and the small spinner), the full-screen indicator and
 * the saving of list and scroll positions.
 * <p>
 * Each fragment records its title bar in its own fields. The activity's title bar shows the state
 * of the top screen in R.id.mainView that uses it (see {@link #refreshTitleBar}); a fragment
 * shown as a dialog gets its own title bar above its content, and a child fragment works on the
 * title bar of its parent.
 */
public abstract class MeaFragment extends DialogFragment implements NetworkControllerListener, UserListener, MenuSetupNotifier {
    private static final String TAG = MeaFragment.class.getSimpleName();

    /** The fragment whose state the activity's title bar shows. */
    private static MeaFragment sTitleBarOwner;

    /**
     * Runs at construction time and is null when the current activity is not a MainActivity;
     * onAttach and onCreate replace it once the real host is known.
     */
    protected MainActivity mActivity = currentMainActivity();
    protected MeaColor mColors = MeaColor.getInstance();
    protected DaoSession mDaoSession = DatabaseController.getDaoSession();
    protected NetworkController mNetworkController = NetworkController.getInstance();
    protected PiwikTracker mPiwikTracker = PiwikTracker.getInstance();
    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    protected SessionController mSessionController = SessionController.getInstance();
    protected ViewController mViewController = ViewController.getInstance();

    /**
     * Set through setTitle or setTitleAndIcon, either by this fragment or by a child that forwards
     * to it.
     */
    protected String mTitleName;
    /** False leaves the status bar colour to the fragment itself. */
    protected boolean allowColoringStatusBarByParent = true;

    // title bar state
    private boolean mTitleBarUsed;
    /**
     * Zero means no icon; showImage then clears and hides the icon view.
     */
    private int mTitleIcon;
    private boolean mMenuEnabled;
    private boolean mBackEnabled;
    private String mLeftText;
    /**
     * Zero means no image button. Together with a null mLeftText it hides the left button
     * completely.
     */
    private int mLeftDrawable;
    private View.OnClickListener mLeftListener;
    private String mRightText;
    private int mRightDrawable;
    /**
     * Null means the right text uses the contrast colour like the other buttons. Every
     * right-button setter except the coloured one resets it to null.
     */
    private Integer mRightTextColor;
    private View.OnClickListener mRightListener;
    /**
     * A null value hides the export button and removes its click listener.
     */
    private Runnable mExporter;
    private boolean mSearchEnabled;
    private SearchView.OnQueryTextListener mSearchListener;
    private SearchView.OnCloseListener mSearchCloseListener;
    private SearchNotifier mSearchNotifier;
    private boolean mSmallSpinnerVisible;
    /** The title bar above the content when shown as a dialog. */
    private View mDialogTitleBar;

    // full-screen indicator
    private View mFullIndicator;
    /**
     * Set by showFullIndicator and cleared by hideFullScreenIndicator. Unlike
     * isFullIndicatorVisible, it does not look at the overlay view.
     */
    private boolean mLoadingViewActive;

    // saved positions
    private ListView mSavedListView;
    /**
     * A value of -1 means nothing has been saved yet, so enableSaveListViewPosition does not
     * restore anything.
     */
    private int mListPosition = -1;
    private int mListTop;
    private ScrollView mSavedScrollView;
    /**
     * A value of -1 means no scroll position has been saved yet.
     */
    private int mScrollY = -1;
    private RecyclerView mSavedRecyclerView;
    /**
     * Null until a RecyclerView's layout manager state has been saved once.
     */
    private Parcelable mRecyclerState;

    public MeaFragment() {
    }

    public abstract String getName();

    public abstract void setName(String name);

    /**
     * Returns null both when there is no current activity and when it is another BasicActivity,
     * because instanceof is false for null.
     */
    private static MainActivity currentMainActivity() {
        BasicActivity activity = Controller.getInstance().getCurrentActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    /////////////////////////
    /* Lifecycle */
    /////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host replaces the field; any other context leaves the value taken at
        // construction.
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            mActivity = (MainActivity) getActivity();
        }
        // shown as a dialog: full screen, the title bar comes above the content
        if (getShowsDialog() && getTheme() == 0) {
            // Applied only when no theme has been chosen yet, so a subclass that called setStyle
            // first keeps its own style. It must happen here, before the dialog is built.
            setStyle(STYLE_NO_TITLE, R.style.MeaDialog);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // DialogFragment has put the view into the dialog; put the title bar above it
        View content = getView();
        // The null check on mDialogTitleBar makes the wrapping happen only once per view. The
        // content is taken out of its current parent first, because a view with a parent cannot be
        // added to another ViewGroup.
        if (getShowsDialog() && getDialog() != null && content != null && mDialogTitleBar == null) {
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            LinearLayout wrapper = new LinearLayout(content.getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            mDialogTitleBar = LayoutInflater.from(content.getContext()).inflate(R.layout.title_bar, wrapper, false);
            wrapper.addView(mDialogTitleBar);
            // Height 0 with weight 1 gives the content all the height left below the title bar.
            wrapper.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            getDialog().setContentView(wrapper);
            // State set earlier, for example in onCreateView, could not be drawn while
            // mDialogTitleBar was still null, so it is drawn now.
            setupTitleBar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A subclass sets the flag to false when it colours the status bar itself.
        if (allowColoringStatusBarByParent) {
            coloringStatusBar();
        }
    }

    @Override
    public void onPause() {
        // Saves before super.onPause while the registered views are still laid out.
        savePositions();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        // Positions are saved before the view references are dropped. After this, a new view must
        // be registered again through the enableSave methods to be restored.
        savePositions();
        mSavedListView = null;
        mSavedScrollView = null;
        mSavedRecyclerView = null;
        // Outside dialog mode the overlay lives in the activity's mainView, which outlives this
        // view, so it has to be taken out here.
        hideFullScreenIndicator();
        mDialogTitleBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the static owner so it does not keep pointing at a destroyed fragment. Until
        // refreshTitleBar picks a new owner, no fragment redraws the activity's bar.
        if (sTitleBarOwner == this) {
            sTitleBarOwner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /////////////////////////
    /* Listener defaults */
    /////////////////////////

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // Default only logs; subclasses override it to react to finished network tasks.
        Log.d(TAG, getClass().getSimpleName() + " onNetworkTaskFinished " + type);
    }

    @Override
    public void profileUpdated() {
    }

    @Override
    public void profileGroupsUpdated() {
    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
    }

    @Override
    public void menuIsCreated() {
        Log.d(TAG, "menuIsCreated");
    }

    @Override
    public void menuSetupError() {
        Log.d(TAG, "menuSetupError");
    }

    /**
     * Takes the path of a deep link ("screen[/params]") before the screen is shown. False keeps
     * the screen from being opened.
     */
    public boolean initDeepLinkParams(String params) {
        // Default accepts any parameters, so every screen can be opened from a deep link unless it
        // overrides this.
        return true;
    }

    /////////////////////////
    /* Navigation */
    /////////////////////////

    /**
     * Leaves the screen: a dialog is dismissed, otherwise one step back, and with an empty back
     * stack the activity's default back handling runs.
     */
    protected void handleBackButton() {
        // Order matters: a shown dialog is dismissed first, then the fragment back stack is
        // popped, and only with an empty stack does the activity decide.
        if (getShowsDialog() && getDialog() != null) {
            dismiss();
        } else if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (mActivity != null) {
            mActivity.handleBackButton();
        }
    }

    /** Called by the activity for the back key when no back-button listener is registered. */
    public final void performBackButton() {
        handleBackButton();
    }

    /** The data of the screen is missing: the error screen takes over. */
    protected void errorHandling() {
        Log.e(TAG, "errorHandling " + getClass().getSimpleName());
        // dismissAllowingStateLoss is used because this can run after the activity's state has
        // been saved.
        if (getShowsDialog() && getDialog() != null) {
            dismissAllowingStateLoss();
        }
        // posted, so it also works while a transaction runs
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main looper, so errorHandling returns before the error screen
                // replaces the current one.
                mViewController.changeFragment(new ErrorFragment(), false, false);
            }
        });
    }

    /** The side menu has to be built again for the next convention. */
    protected void resetMenuCreatedFlag() {
        // Only resets when the main menu has been set up; otherwise there is nothing to rebuild.
        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.reset();
        }
    }

    /////////////////////////
    /* Title bar */
    /////////////////////////

    public void setTitle(String title) {
        // A child fragment forwards to its parent, and because the parent does the same, the value
        // ends up with the outermost MeaFragment.
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.setTitle(title);
            return;
        }
        mTitleName = title;
        // Clears any icon set before, so a plain title never keeps an old icon.
        mTitleIcon = 0;
        titleBarChanged();
    }

    public void setTitleAndIcon(String title, int drawableRes) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.setTitleAndIcon(title, drawableRes);
            return;
        }
        mTitleName = title;
        mTitleIcon = drawableRes;
        titleBarChanged();
    }

    public void enableMenuButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableMenuButton();
            return;
        }
        // Like every setter here, it only stores the value; titleBarChanged decides whether it is
        // drawn now or later.
        mMenuEnabled = true;
        titleBarChanged();
    }

    public void disableMenuButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.disableMenuButton();
            return;
        }
        mMenuEnabled = false;
        titleBarChanged();
    }

    public void enableBackButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableBackButton();
            return;
        }
        mBackEnabled = true;
        titleBarChanged();
    }

    public void disableBackButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.disableBackButton();
            return;
        }
        mBackEnabled = false;
        titleBarChanged();
    }

    public void enableLeftMultiPurposeButton(String text, View.OnClickListener listener) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableLeftMultiPurposeButton(text, listener);
            return;
        }
        // Text and image are exclusive: setting text clears the drawable, and the drawable setter
        // below clears the text.
        mLeftText = text;
        mLeftDrawable = 0;
        mLeftListener = listener;
        titleBarChanged();
    }

    public void enableLeftMultiPurposeButton(int drawableRes, View.OnClickListener listener) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableLeftMultiPurposeButton(drawableRes, listener);
            return;
        }
        mLeftText = null;
        mLeftDrawable = drawableRes;
        mLeftListener = listener;
        titleBarChanged();
    }

    public void disableLeftMultiPurposeButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.disableLeftMultiPurposeButton();
            return;
        }
        mLeftText = null;
        mLeftDrawable = 0;
        mLeftListener = null;
        titleBarChanged();
    }

    public void enableRightMultiPurposeButton(String text, View.OnClickListener listener) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableRightMultiPurposeButton(text, listener);
            return;
        }
        mRightText = text;
        mRightDrawable = 0;
        // Resets a colour left over from enableRightMultiPurposeButtonWithTextColor back to the
        // contrast colour.
        mRightTextColor = null;
        mRightListener = listener;
        titleBarChanged();
    }

    public void enableRightMultiPurposeButton(int drawableRes, View.OnClickListener listener) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableRightMultiPurposeButton(drawableRes, listener);
            return;
        }
        mRightText = null;
        mRightDrawable = drawableRes;
        mRightTextColor = null;
        mRightListener = listener;
        titleBarChanged();
    }

    /** A text button in the given colour; the returned view lets the caller change it later. */
    public MeaLightTextView enableRightMultiPurposeButtonWithTextColor(String text, int color, View.OnClickListener listener) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            return parent.enableRightMultiPurposeButtonWithTextColor(text, color, listener);
        }
        mRightText = text;
        mRightDrawable = 0;
        // Autoboxed into the nullable field; setupTitleBar prefers it to the contrast colour.
        mRightTextColor = color;
        mRightListener = listener;
        titleBarChanged();
        // Looks in the screen's own layout first, then in the bar. It returns null if neither has
        // the view, for example before this fragment's bar exists.
        return (MeaLightTextView) titleBarView(R.id.titleBarRightText);
    }

    public void disableRightMultiPurposeButton() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.disableRightMultiPurposeButton();
            return;
        }
        mRightText = null;
        mRightDrawable = 0;
        mRightTextColor = null;
        mRightListener = null;
        titleBarChanged();
    }

    /** Shows the export button; a click runs the exporter. */
    public void enableExport(Runnable exporter) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableExport(exporter);
            return;
        }
        // The runnable is kept until disableExport. A click runs it on the main thread through the
        // button's listener.
        mExporter = exporter;
        titleBarChanged();
    }

    public void disableExport() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.disableExport();
            return;
        }
        mExporter = null;
        titleBarChanged();
    }

    public ImageView getExportView() {
        // May return null when neither the screen layout nor the current title bar contains the
        // export button.
        return (ImageView) titleBarView(R.id.titleBarExportButton);
    }

    /**
     * Shows the search button. It opens the search field (R.id.searchButtonLayout with
     * R.id.search_view, taken from the screen's own layout when it has them); the notifier is
     * told when the search opens and closes.
     */
    public void enableSearchButtonTitlebar(SearchView.OnQueryTextListener listener, SearchView.OnCloseListener closeListener, SearchNotifier notifier) {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.enableSearchButtonTitlebar(listener, closeListener, notifier);
            return;
        }
        // The search button is only shown if a search layout and a SearchView are also found when
        // the bar is drawn (see setupSearch).
        mSearchEnabled = true;
        mSearchListener = listener;
        mSearchCloseListener = closeListener;
        mSearchNotifier = notifier;
        titleBarChanged();
    }

    public void showSmallSpinner() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.showSmallSpinner();
            return;
        }
        mSmallSpinnerVisible = true;
        titleBarChanged();
    }

    public void hideSmallSpinner() {
        MeaFragment parent = parentMeaFragment();
        if (parent != null) {
            parent.hideSmallSpinner();
            return;
        }
        mSmallSpinnerVisible = false;
        titleBarChanged();
    }

    /** Colours the status bar with the dark corporate colour (API 21 and up). */
    public void coloringStatusBar() {
        // setStatusBarColor exists only from API 21 on, and it needs a host activity for its
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(mColors.getCorporateColorDark());
        }
    }

    private MeaFragment parentMeaFragment() {
        // Only the direct parent is checked; forwarding through each level's setters reaches the
        // outermost MeaFragment.
        Fragment parent = getParentFragment();
        return parent instanceof MeaFragment ? (MeaFragment) parent : null;
    }

    private void titleBarChanged() {
        // Marks this fragment as one that uses the title bar, so refreshTitleBar may choose it. It
        // redraws at once only when it has its own dialog bar, or when it is a non-dialog screen
        // that currently owns the activity's bar. For example, a screen behind an overlay that
        // calls setTitle just stores the title until it becomes the owner.
        mTitleBarUsed = true;
        if (mDialogTitleBar != null || (!getShowsDialog() && sTitleBarOwner == this)) {
            setupTitleBar();
        }
    }

    /** The title bar this fragment shows its state in. */
    private View titleBarLayout() {
        // A dialog's own bar comes first. A dialog without a bar yet returns null below, so it
        // never draws into the activity's bar.
        if (mDialogTitleBar != null) {
            return mDialogTitleBar;
        }
        if (getShowsDialog() || mActivity == null) {
            return null;
        }
        return mActivity.findViewById(R.id.titleBarLayout);
    }

    /** A view of the title bar; the screen's own layout is searched first. */
    private View titleBarView(int id) {
        // The screen's own layout is searched first, so a screen that has its own search or export
        // views is used instead of the bar's.
        View view = null;
        if (getView() != null) {
            view = getView().findViewById(id);
        }
        if (view == null && titleBarLayout() != null) {
            view = titleBarLayout().findViewById(id);
        }
        return view;
    }

    /** Shows this fragment's state (and the current colours) in its title bar. */
    public void setupTitleBar() {
        View bar = titleBarLayout();
        // Without a bar nothing is drawn; the state stays in the fields for a later call.
        if (bar == null) {
            return;
        }
        // Colours are read on every call, so calling this again applies changed colours.
        int background = mColors.getCorporateBackgroundColor();
        final int contrast = mColors.getCorporateContrastColor();
        bar.setBackgroundColor(background);

        TextView title = (TextView) bar.findViewById(R.id.titleBarTitle);
        title.setText(mTitleName);
        title.setTextColor(contrast);
        ImageView titleIcon = (ImageView) bar.findViewById(R.id.titleBarIcon);
        showImage(titleIcon, mTitleIcon, contrast);

        TextView menu = (TextView) bar.findViewById(R.id.titleBarMenuButton);
        menu.setTextColor(contrast);
        menu.setVisibility(mMenuEnabled ? View.VISIBLE : View.GONE);
        // A new listener replaces the old one on each redraw. The menu only opens while
        // ViewController allows menu clicks.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewController.isMenuClickEnabled()) {
                    mViewController.openMenu();
                }
            }
        });

        TextView back = (TextView) bar.findViewById(R.id.titleBarBackButton);
        back.setTextColor(contrast);
        back.setVisibility(mBackEnabled ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a screen in the activity goes through the back-button listeners like the key
                if (mDialogTitleBar == null && mActivity != null) {
                    mActivity.onBackPressed();
                } else {
                    // Dialog bars and screens without a MainActivity leave the screen directly.
                    handleBackButton();
                }
            }
        });

        TextView leftText = (TextView) bar.findViewById(R.id.titleBarLeftText);
        ImageView leftImage = (ImageView) bar.findViewById(R.id.titleBarLeftImage);
        leftText.setTextColor(contrast);
        // The left text keeps the contrast colour; showButton then decides between text and image.
        showButton(leftText, leftImage, mLeftText, mLeftDrawable, mLeftListener, contrast);

        TextView rightText = (TextView) bar.findViewById(R.id.titleBarRightText);
        ImageView rightImage = (ImageView) bar.findViewById(R.id.titleBarRightImage);
        // Uses the colour from enableRightMultiPurposeButtonWithTextColor if one was given,
        // otherwise the contrast colour.
        rightText.setTextColor(mRightTextColor != null ? mRightTextColor : contrast);
        showButton(rightText, rightImage, mRightText, mRightDrawable, mRightListener, contrast);

        ImageView export = (ImageView) bar.findViewById(R.id.titleBarExportButton);
        export.setVisibility(mExporter != null ? View.VISIBLE : View.GONE);
        export.getDrawable().setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP);
        // Without an exporter the listener is removed. The click checks again because
        // disableExport may run after the listener was set.
        export.setOnClickListener(mExporter == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExporter != null) {
                    mExporter.run();
                }
            }
        });

        ProgressBar spinner = (ProgressBar) bar.findViewById(R.id.titleBarSpinner);
        spinner.getIndeterminateDrawable().setColorFilter(contrast, PorterDuff.Mode.SRC_ATOP);
        // Only the state flag decides visibility; the spinner is tinted to the contrast colour on
        // every redraw.
        spinner.setVisibility(mSmallSpinnerVisible ? View.VISIBLE : View.GONE);

        // Search is set up last because it may look up views in the screen's layout as well as in
        // the bar.
        setupSearch(bar, contrast);
    }

    /**
     * A resource of 0 clears and hides the image. mutate() gives this view its own drawable state
     * so the tint does not spread to other users of the same resource.
     */
    private void showImage(ImageView image, int drawableRes, int color) {
        if (drawableRes != 0) {
            image.setImageResource(drawableRes);
            image.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Text and image are handled separately: each one shows and gets the listener only when it has
     * content, and loses the listener when hidden.
     */
    private void showButton(TextView textButton, ImageView imageButton, String text, int drawableRes, View.OnClickListener listener, int color) {
        if (text != null) {
            textButton.setText(text);
            textButton.setVisibility(View.VISIBLE);
            textButton.setOnClickListener(listener);
        } else {
            textButton.setVisibility(View.GONE);
            textButton.setOnClickListener(null);
        }
        showImage(imageButton, drawableRes, color);
        imageButton.setOnClickListener(drawableRes != 0 ? listener : null);
    }

    private void setupSearch(View bar, int color) {
        TextView searchButton = (TextView) bar.findViewById(R.id.titleBarSearchButton);
        searchButton.setTextColor(color);
        // Both views are looked up through titleBarView, so the screen's own layout is preferred
        // to the bar.
        final View searchLayout = titleBarView(R.id.searchButtonLayout);
        final SearchView searchView = (SearchView) titleBarView(R.id.search_view);
        // Search is offered only if it was enabled and both views exist. Otherwise only the bar's
        // own search layout is hidden, and a layout in the screen is left as it is.
        if (!mSearchEnabled || searchLayout == null || searchView == null) {
            searchButton.setVisibility(View.GONE);
            if (bar.findViewById(R.id.searchButtonLayout) != null) {
                bar.findViewById(R.id.searchButtonLayout).setVisibility(View.GONE);
            }
            return;
        }
        searchButton.setVisibility(View.VISIBLE);
        // Keeps the field expanded instead of shrinking it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(mSearchListener);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: a visible search closes, and a hidden one opens, takes focus
                // and tells the notifier.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    closeSearch(searchLayout, searchView);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchView.requestFocus();
                    if (mSearchNotifier != null) {
                        mSearchNotifier.searchIsEnabled();
                    }
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                closeSearch(searchLayout, searchView);
                // Returns true only if a close listener exists and returns true, which tells
                // SearchView to skip its default close handling.
                return mSearchCloseListener != null && mSearchCloseListener.onClose();
            }
        });
        View close = titleBarView(R.id.titleBarSearchClose);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSearch(searchLayout, searchView);
                }
            });
        }
    }

    private void closeSearch(View searchLayout, SearchView searchView) {
        // Clears the query before hiding the field, so no old search text stays in it.
        searchView.setQuery("", true);
        searchLayout.setVisibility(View.GONE);
        if (mActivity != null) {
            // Hiding the keyboard needs the activity; without it the keyboard is left as it is.
            Utils.hideKeyboard(searchView, mActivity);
        }
        if (mSearchNotifier != null) {
            mSearchNotifier.searchIsDisabled();
        }
    }

    /**
     * The activity's title bar shows the top screen in R.id.mainView that uses it; screens that
     * never touched the title bar (overlays like the sync screen) leave it to the one below.
     * MainActivity calls this whenever screens change.
     */
    public static void refreshTitleBar(FragmentManager fragmentManager) {
        // Walks the fragment list from the last entry to the first and stops at the first one that
        // qualifies.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Only attached, visible MeaFragments in the main container that still have a view
            // qualify.
            if (fragment instanceof MeaFragment && fragment.getId() == R.id.mainView && fragment.isAdded()
                    && !fragment.isRemoving() && !fragment.isHidden() && fragment.getView() != null) {
                MeaFragment meaFragment = (MeaFragment) fragment;
                // Dialogs are skipped because they have their own bar, and so are screens that
                // never touched the title bar. For example, with a home screen that set its title
                // and a sync overlay above it that did not, the home screen becomes the owner. If
                // nothing qualifies, the previous owner stays.
                if (!meaFragment.getShowsDialog() && meaFragment.mTitleBarUsed) {
                    sTitleBarOwner = meaFragment;
                    meaFragment.setupTitleBar();
                    return;
                }
            }
        }
    }

    /////////////////////////
    /* Indicators */
    /////////////////////////

    /** Covers the screen with a progress circle and the text (may be null). */
    public void showFullIndicator(String text) {
        // Without a container nothing happens, and mLoadingViewActive stays as it was.
        ViewGroup container = indicatorContainer();
        if (container == null) {
            return;
        }
        // Inflated once and reused. Making it clickable stops touches from reaching the views
        // beneath it.
        if (mFullIndicator == null) {
            mFullIndicator = LayoutInflater.from(container.getContext()).inflate(R.layout.mea_full_indicator, container, false);
            mFullIndicator.setClickable(true);
        }
        ProgressBar progress = (ProgressBar) mFullIndicator.findViewById(R.id.fullIndicatorProgress);
        // Colours and text are applied on every call, so a second call can change the message on a
        // shown overlay.
        progress.getIndeterminateDrawable().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        TextView textView = (TextView) mFullIndicator.findViewById(R.id.fullIndicatorText);
        textView.setText(text);
        textView.setTextColor(mColors.getFontColor());
        // Null or empty text hides the text view and leaves only the progress circle.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        // Added only when not already attached, because adding a view that has a parent throws.
        if (mFullIndicator.getParent() == null) {
            container.addView(mFullIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mFullIndicator.setVisibility(View.VISIBLE);
        mLoadingViewActive = true;
    }

    public void hideFullScreenIndicator() {
        // The overlay is taken out of its parent rather than hidden; the view is kept for the next
        // showFullIndicator.
        if (mFullIndicator != null && mFullIndicator.getParent() != null) {
            ((ViewGroup) mFullIndicator.getParent()).removeView(mFullIndicator);
        }
        mLoadingViewActive = false;
    }

    public boolean isFullIndicatorVisible() {
        // True only when the overlay exists, is attached and is visible.
        return mFullIndicator != null && mFullIndicator.getParent() != null && mFullIndicator.getVisibility() == View.VISIBLE;
    }

    public boolean isLoadingViewActive() {
        return mLoadingViewActive;
    }

    private ViewGroup indicatorContainer() {
        // In dialog mode the overlay goes into the parent of this fragment's content view.
        // Otherwise it goes into the activity's mainView, or nowhere if there is no activity.
        if (getShowsDialog() && getView() != null && getView().getParent() instanceof ViewGroup) {
            return (ViewGroup) getView().getParent();
        }
        if (getActivity() != null) {
            return (ViewGroup) getActivity().findViewById(R.id.mainView);
        }
        return null;
    }

    /////////////////////////
    /* Positions */
    /////////////////////////

    /** The list comes back to its position when the screen is shown again. */
    public void enableSaveListViewPosition(final ListView listView) {
        // The view is remembered for the next save. Restoring is posted so it runs after the list
        // has laid out its items, and only when a position was saved before.
        mSavedListView = listView;
        if (mListPosition >= 0) {
            final int position = mListPosition;
            final int top = mListTop;
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(position, top);
                }
            });
        }
    }

    public void enableSaveScrollViewPosition(final ScrollView scrollView) {
        // The position is restored through a post so it runs after layout, and only when mScrollY
        // is not -1.
        mSavedScrollView = scrollView;
        if (mScrollY >= 0) {
            final int scrollY = mScrollY;
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    public void enableSaveRecyclerViewPosition(final RecyclerView recyclerView) {
        mSavedRecyclerView = recyclerView;
        // The saved layout manager state is applied after layout. It is skipped if the
        // RecyclerView has no layout manager by then.
        if (mRecyclerState != null) {
            final Parcelable state = mRecyclerState;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.getLayoutManager() != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(state);
                    }
                }
            });
        }
    }

    private void savePositions() {
        if (mSavedListView != null) {
            mListPosition = mSavedListView.getFirstVisiblePosition();
            View first = mSavedListView.getChildAt(0);
            // The offset is measured from the inner edge of the padding, which is what
            // setSelectionFromTop expects. For example, item 5 at top -30 with padding 10 is saved
            // as position 5, top -40. An empty list saves top 0.
            mListTop = first == null ? 0 : first.getTop() - mSavedListView.getPaddingTop();
        }
        if (mSavedScrollView != null) {
            mScrollY = mSavedScrollView.getScrollY();
        }
        if (mSavedRecyclerView != null && mSavedRecyclerView.getLayoutManager() != null) {
            // Needs a layout manager; without one the previous saved state is kept.
            mRecyclerState = mSavedRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }
}
