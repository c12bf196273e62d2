/*
 * Shows a full-screen sync modal that tracks three parts of a convention download: app structure,
 * event data and person data. Each part has a circular progress bar that is replaced by a
 * checkmark at 100. Callers push progress through the three public update methods, which post
 * their view changes to the UI thread and set the matching finished flag. Once all three flags are
 * true, enableClosing hides the spinner, runs a roughly three-second countdown, notifies the
 * ModalListener and removes the fragment. While the fragment exists, the push queue is paused
 * (onCreate to onDestroy) and the slide-out menu is disabled (onStart to onDestroy).
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.CircularProgressBar;
import net.caldetra.mea.view.customViews.MeaMediumTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

/**
 * Modal fragment whose lifecycle callbacks and update methods share the progress values and
 * finished flags below. Closing happens through a fragment transaction on the current activity's
 * support fragment manager.
 */
public class SyncConventionDataFragment extends MeaFragment {
    private static final String TAG = SyncConventionDataFragment.class.getSimpleName();

    /**
     * Inflated root view. It stays null before onCreateView and after onDestroy, and every update
     * method checks it so that progress arriving outside that window is ignored.
     */
    private View mLayout;
    /**
     * Reference passed to the remove transaction. It is set in onStart and in
     * closeSyncConventionModal, and the countdown's onFinish checks it so a destroyed fragment is
     * not removed again.
     */
    private Fragment mFragment;
    private ModalListener mModalListener;
    /**
     * Initial percentages for each part, read by onStart when it first draws the bars; onStart
     * raises them to 100 when the stored state shows a part is done.
     */
    private int mAppProgress = 0;

    private int mEventProgress = 0;
    private int mPersonProgress = 0;
    /**
     * One flag per part; enableClosing starts the countdown only when all three are true. They are
     * set by onStart from stored state or by an update method receiving 100 or more.
     */
    private boolean appProgressFinished = false;
    private boolean eventProgressFinished = false;
    private boolean personProgressFinished = false;

    public SyncConventionDataFragment(){
        //empty constructor
    }

    /**
     * Seeds the three bars with values that onStart shows unless stored state marks a part as
     * complete, in which case that part is forced to 100.
     */
    public SyncConventionDataFragment(int appProgress, int eventProgress, int personProgress){
        this.mAppProgress = appProgress;
        this.mEventProgress = eventProgress;
        this.mPersonProgress = personProgress;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Paired with resumePendingQueue in onDestroy, so queued push handling waits until this
        // modal has gone.
        PushController.pausePendingQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering an empty click listener makes the root view clickable, so taps on the modal
        // are absorbed here instead of reaching the views underneath it.
        Log.d(TAG, "onCreateView");
        //inflate layout
        mLayout = inflater.inflate(R.layout.sync_conventiondata_layout, container, false);

        //consume clicks on the layout
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //suppress onclick action
            }
        });

        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // All work below needs the inflated layout. If onStart runs without one, the modal closes
        // at once.
        Log.e(TAG, "onStart " + this);

        if (mLayout != null) {
            //checks if there is a selected convention
            if(GlobalPreferences.getInstance().getCurrentConventionLong() == null){
                // With no convention selected there is nothing to sync, so the modal removes
                // itself before any view is set up.
                closeSyncConventionModal();
            } else {

                //app structure already synced
                if(GlobalPreferences.getInstance().isConventionConfigSync(GlobalPreferences.getInstance().getCurrentConventionString())){
                    // Each of the three checks below can mark one part complete on its own, so a
                    // partially synced convention opens with only the remaining bars still moving.
                    mAppProgress = 100;
                    appProgressFinished = true;
                }

                // Person data counts as done when a timestamp for the current convention exists in
                // the person table.
                if (new PersonQueries().ConventionTimestampExists(GlobalPreferences.getInstance().getCurrentConventionLong())) {
                    mPersonProgress = 100;
                    personProgressFinished = true;
                }

                // Any stored offline version other than -1 marks event data as done.
                if(GlobalPreferences.getInstance().getVersionOffline() != -1){
                    mEventProgress = 100;
                    eventProgressFinished = true;
                }

                //convention already synced
                if(GlobalPreferences.getInstance().isConventionSync(GlobalPreferences.getInstance().getCurrentConventionString())){
                    // A convention flagged as fully synced overrides the individual checks and
                    // completes all three parts. When every flag ends up true, the update calls
                    // below trigger enableClosing and the countdown starts without any external
                    // progress.
                    mPersonProgress = 100;
                    mAppProgress = 100;
                    mEventProgress = 100;
                    appProgressFinished = true;
                    personProgressFinished = true;
                    eventProgressFinished = true;
                }

                //get views of top part
                RelativeLayout topLayout = (RelativeLayout) mLayout.findViewById(R.id.topLayout);
                final MeaRegularTextView syncLabel = (MeaRegularTextView) mLayout.findViewById(R.id.syncLabel);
                final ProgressBar progressBar = (ProgressBar) mLayout.findViewById(R.id.syncProgressCircle);
                final MeaRegularTextView pleaseWaitLabel = (MeaRegularTextView) mLayout.findViewById(R.id.pleaseWaitLabel);

                //set colors top part
                syncLabel.setTextColor(mColors.getCorporateLinkColor());
                syncLabel.setTypeface(Typeface.DEFAULT_BOLD);
                syncLabel.setText(L.get("generalui//label//lbl_sync"));
                pleaseWaitLabel.setTextColor(mColors.getCorporateLinkColor());
                pleaseWaitLabel.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                pleaseWaitLabel.setText(L.get("generalui//label//lbl_please_wait"));
                // Tints the indeterminate spinner; enableClosing hides this spinner once all parts
                // finish.
                progressBar.getIndeterminateDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);

                //get views of bottom part
                RelativeLayout bottomLayout = (RelativeLayout) mLayout.findViewById(R.id.bottomLayout);
                final MeaMediumTextView appStructureLabel = (MeaMediumTextView) mLayout.findViewById(R.id.appStructureLabel);
                final CircularProgressBar appStructureProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.appStructureProgressBar);
                final MeaRegularTextView appStructureProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.appStructureProgressLabel);
                final ImageView appStructureCheckmark = (ImageView) mLayout.findViewById(R.id.appStructureCheckmark);
                final MeaMediumTextView eventLabel = (MeaMediumTextView) mLayout.findViewById(R.id.eventLabel);
                final CircularProgressBar eventProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.eventProgressBar);
                final MeaRegularTextView eventProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.eventProgressLabel);
                final ImageView eventCheckmark = (ImageView) mLayout.findViewById(R.id.eventCheckmark);
                final MeaMediumTextView personLabel = (MeaMediumTextView) mLayout.findViewById(R.id.personLabel);
                final CircularProgressBar personProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.personProgressBar);
                final MeaRegularTextView personProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.personProgressLabel);
                final ImageView personCheckmark = (ImageView) mLayout.findViewById(R.id.personCheckmark);

                //set colors bottom part
                bottomLayout.setBackgroundColor(mColors.getCorporateBackgroundColor());
                appStructureLabel.setText(L.get("generalui//label//lbl_app_structure"));
                appStructureLabel.setTextColor(mColors.getCorporateContrastColor());
                appStructureProgressBar.setProgressbarColor(mColors.getCorporateContrastColor());
                appStructureProgressLabel.setTextColor(mColors.getCorporateContrastColor());
                appStructureCheckmark.setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                // Draws the seeded value. A value of 100 or more here already swaps in the
                // checkmark and calls enableClosing.
                updateAppStructureProgress(mAppProgress);
                eventLabel.setText(L.get("generalui//label//lbl_event_data"));
                eventLabel.setTextColor(mColors.getCorporateContrastColor());
                eventProgressBar.setProgressbarColor(mColors.getCorporateContrastColor());
                eventProgressLabel.setTextColor(mColors.getCorporateContrastColor());
                eventCheckmark.setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                updateEventDataProgress(mEventProgress);
                personLabel.setText(L.get("generalui//label//lbl_person_data"));
                personLabel.setTextColor(mColors.getCorporateContrastColor());
                personProgressBar.setProgressbarColor(mColors.getCorporateContrastColor());
                personProgressLabel.setTextColor(mColors.getCorporateContrastColor());
                personCheckmark.setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
                updatePersonDataProgress(mPersonProgress);

                //disable slideout menu
                ViewController.getInstance().setSlideOutMenuEnabled(false);

                //set reference for closing fragment
                mFragment = this;

                //set height of layouts
                topLayout.getLayoutParams().height = (int) (AppSettings.screenHeight * 0.4);
                bottomLayout.getLayoutParams().height = (int) (AppSettings.screenHeight * 0.6);

                //center clouds on the border between top and bottom part
                ImageView clouds = (ImageView) mLayout.findViewById(R.id.cloudsImageView);
                // The clouds image sits so that its vertical centre lies on the boundary at 40% of
                // the screen height. On tablets the drawable's intrinsic height is used as is.
                int topMargin;
                if(Utils.isTablet(Controller.getInstance().getCurrentActivity())){
                    topMargin = (int) (AppSettings.screenHeight * 0.4 - (clouds.getDrawable().getIntrinsicHeight() / 2));
                    ((RelativeLayout.LayoutParams) clouds.getLayoutParams()).topMargin = topMargin;
                } else {
                    // On phones the drawable is treated as scaled to the screen width, so its
                    // displayed height is width times intrinsic height divided by intrinsic width,
                    // computed in integer arithmetic. Example: screen 1080x1920 and drawable
                    // 540x200 give 1080*200/540 = 400, half is 200, and the margin is 768 - 200 =
                    // 568.
                    topMargin = (int) (AppSettings.screenHeight * 0.4 - ((AppSettings.screenWidth * clouds.getDrawable().getIntrinsicHeight() / clouds.getDrawable().getIntrinsicWidth()) / 2));
                    ((RelativeLayout.LayoutParams) clouds.getLayoutParams()).topMargin = topMargin;
                }
            }
        } else {
            closeSyncConventionModal();
        }
    }

    /**
     * Stores the listener and immediately calls onModalIsReady on it, so the listener must be
     * non-null; passing null throws a NullPointerException.
     */
    public void setCloseListener(ModalListener modalListener){
        this.mModalListener = modalListener;

        //notify modal is ready to show
        mModalListener.onModalIsReady();
    }

    /**
     * Can be called from any thread: the views are looked up here and changed inside a runnable on
     * the UI thread. Unlike the other two parts, the bar and label receive the value exactly as
     * passed, including values above 100.
     */
    public void updateAppStructureProgress(final int progress){
        if (mLayout != null) {
            final CircularProgressBar appStructureProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.appStructureProgressBar);
            final MeaRegularTextView appStructureProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.appStructureProgressLabel);
            final ImageView appStructureCheckmark = (ImageView) mLayout.findViewById(R.id.appStructureCheckmark);

            Utils.runInUiThread(new Runnable() {
                public void run() {
                    //update appstructure
                    appStructureProgressBar.setProgress(progress);
                    appStructureProgressLabel.setText(String.valueOf(progress));

                    // The finished flag is set inside the UI runnable, so enableClosing always
                    // sees the flags as updated on the UI thread.
                    if (progress >= 100) {
                        //set checkmark on finish
                        appStructureProgressLabel.setVisibility(View.GONE);
                        appStructureCheckmark.setVisibility(View.VISIBLE);

                        //enable closing
                        appProgressFinished = true;
                        enableClosing();
                    }
                }
            });
        }
    }

    /**
     * Same flow as the app structure update, except that values of 100 or more are drawn as
     * exactly 100 and the numeric label is left unchanged before it is hidden.
     */
    public void updateEventDataProgress(final int progress){
        if (mLayout != null) {
            final CircularProgressBar eventProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.eventProgressBar);
            final MeaRegularTextView eventProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.eventProgressLabel);
            final ImageView eventCheckmark = (ImageView) mLayout.findViewById(R.id.eventCheckmark);

            Utils.runInUiThread(new Runnable() {
                public void run() {
                    if (progress >= 100) {
                        //set checkmark on finish
                        eventProgressBar.setProgress(100);
                        eventProgressLabel.setVisibility(View.GONE);
                        eventCheckmark.setVisibility(View.VISIBLE);

                        //enable closing
                        eventProgressFinished = true;
                        enableClosing();
                    } else {
                        eventProgressBar.setProgress(progress);
                        eventProgressLabel.setText(String.valueOf(progress));
                    }
                }
            });
        }
    }

    /**
     * Person counterpart of updateEventDataProgress, with the same clamping to 100 and the same
     * finish handling.
     */
    public void updatePersonDataProgress(final int progress){
        if (mLayout != null) {
            final CircularProgressBar personProgressBar = (CircularProgressBar) mLayout.findViewById(R.id.personProgressBar);
            final MeaRegularTextView personProgressLabel = (MeaRegularTextView) mLayout.findViewById(R.id.personProgressLabel);
            final ImageView personCheckmark = (ImageView) mLayout.findViewById(R.id.personCheckmark);

            Utils.runInUiThread(new Runnable() {
                public void run() {
                    if (progress >= 100) {
                        //set checkmark on finish
                        personProgressBar.setProgress(100);
                        personProgressLabel.setVisibility(View.GONE);
                        personCheckmark.setVisibility(View.VISIBLE);

                        //enable closing
                        personProgressFinished = true;
                        enableClosing();
                    } else {
                        personProgressBar.setProgress(progress);
                        personProgressLabel.setText(String.valueOf(progress));
                    }
                }
            });
        }
    }

    /**
     * Only the first call made after all three flags are set starts the countdown.
     */
    private void enableClosing(){
        //only enable timeout if all parts are done
        if(mLayout != null && appProgressFinished && eventProgressFinished && personProgressFinished){
            // Views are looked up here so that the runnable and the timer closures can reach them
            // after this method returns.
            final MeaRegularTextView syncLabel = (MeaRegularTextView) mLayout.findViewById(R.id.syncLabel);
            final MeaRegularTextView pleaseWaitLabel = (MeaRegularTextView) mLayout.findViewById(R.id.pleaseWaitLabel);
            final ProgressBar progressBar = (ProgressBar) mLayout.findViewById(R.id.syncProgressCircle);

            Controller.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each part that finishes calls enableClosing, so several runnables can be
                    // posted. The spinner's visibility works as a one-shot latch: the first
                    // runnable hides it and starts the timer, and later ones return early.
                    if (progressBar.getVisibility() == View.GONE) return;
                    progressBar.setVisibility(View.GONE);

                    //start countdown
                    new CountDownTimer(3100, 1000) {

                        // A 3100 ms timer with 1000 ms ticks. The extra 100 ms lets the first tick
                        // round to a full second.
                        public void onTick(long millisUntilFinished) {
                            syncLabel.setText(L.get("generalui//label//lbl_sync_complete"));
                            // Rounds the remaining milliseconds to whole seconds for the redirect
                            // text; for example, 2100 ms left gives 2.1, which rounds to 2.
                            int secs = Math.round(millisUntilFinished / 1000f);
                            pleaseWaitLabel.setText(L.get("generalui//label//lbl_redirect") + secs);
                        }

                        public void onFinish() {
                            // mFragment is null after onDestroy, so a timer that outlives the
                            // fragment does nothing when it finishes.
                            if (mFragment != null) {
                                //notify modal is closed
                                if (mModalListener != null) {
                                    mModalListener.onModalIsClosed();
                                }

                                Log.e(TAG, "remove sync fragment");
                                //let's close this fragment
                                ViewController.getInstance().performFragmentTransaction(Controller.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().remove(mFragment));
                            }
                        }
                    }.start();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Clears all state so that a reused instance starts again from zero progress with no
        // finished flags.
        Log.e(TAG, "onDestroy " + this);

        //let's enable the slideoutmenu
        ViewController.getInstance().setSlideOutMenuEnabled(true);

        //empty objects
        mLayout = null;
        // Nulling mFragment also stops a countdown that is still running from removing the
        // fragment later.
        mFragment = null;
        mModalListener = null;
        mPersonProgress = 0;
        mAppProgress = 0;
        mEventProgress = 0;
        appProgressFinished = false;
        personProgressFinished = false;
        eventProgressFinished = false;

        //call super
        super.onDestroy();
        // Runs after super.onDestroy, so paused push work resumes only once the fragment has been
        // torn down.
        PushController.resumePendingQueue();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        //close if the convention is already synced or none is selected
        if(GlobalPreferences.getInstance().isConventionSync(GlobalPreferences.getInstance().getCurrentConventionString()) ||
                GlobalPreferences.getInstance().getCurrentConventionLong() == null){
            // Checked on every resume, so a sync that completed, or a convention that was cleared
            // while the fragment was in the background, closes the modal when it returns.
            closeSyncConventionModal();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    //close modal
    private void closeSyncConventionModal() {
        Log.e(TAG, "closeSyncConventionModal");
        // This method can run before onStart has set mFragment, for example from onResume or when
        // the layout is missing, so the reference is set here before the remove transaction uses
        // it.
        mFragment = this;

        //notify modal is closed
        if(mModalListener != null){
            mModalListener.onModalIsClosed();
        }

        //lets close this
        ViewController.getInstance().performFragmentTransaction(Controller.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().remove(mFragment));
    }
}
