/*
 * Builds a scrolling detail page for one agenda entry (an event inside a time block): date, time
 * and live badge, room, categories, planner and note actions, buttons for questions, surveys, idea
 * walls and quizzes, description, files, notes, rating, speakers and subsessions. The constructor
 * loads the event, block and linked votings, walls and quizzes from the DAO session, and onStart
 * then runs the add... builders in a fixed order that fill views of the single layout held in
 * mLayout. On phones the description, files and notes share one tab strip; on tablets each section
 * is moved into one of two columns by addLeftOrRight, which balances running column heights. Note
 * edits and deletions go through updateNoteViews, which rebuilds the affected sections, and quiz
 * retries run through the shared notification controller's positive button.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.blogc.android.views.ExpandableTextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.NotificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.database.customQueries.DocumentQueries;
import net.caldetra.mea.database.customQueries.EventRatingQueries;
import net.caldetra.mea.database.customQueries.QuizQueries;
import net.caldetra.mea.interfaces.INotification;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.EventsHaveQuiz;
import net.caldetra.mea.model.greenDao.EventsHaveQuizDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.EventsHaveVotingsDao;
import net.caldetra.mea.model.greenDao.EventsHaveWalls;
import net.caldetra.mea.model.greenDao.EventsHaveWallsDao;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.network.request.SurveyRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.LinkToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.SpeakerComparator;
import net.caldetra.mea.util.exporter.EventExporter;
import net.caldetra.mea.view.adapter.EventListAdapterBase;
import net.caldetra.mea.view.customViews.FlowLayout;
import net.caldetra.mea.view.customViews.MeaLinearLayout;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularExpandableTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

/**
 * Listens to the network controller to refresh the event after a rating post or a configuration
 * load, and to the notification controller's buttons to retry or drop a pending quiz request.
 */
public class EventDetailsFragment extends MeaFragment implements NetworkControllerListener, INotification.INotificationButton {

    /**
     * Created in onStart and handed to the question dialog, so closing that dialog runs
     * removeOverlay, which puts the network listener back and restores the back button and status
     * bar.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Handed to every NoteFragment this page opens; besides removing the dim overlay it calls
     * updateNoteViews so a saved or deleted note shows without leaving the page.
     */
    private DialogInterface.OnDismissListener noteDismissListener;
    /**
     * The big-mode notification controller; this fragment is registered as its button listener
     * from onCreateView to onDestroyView, except while a quiz modal is open, when the quiz's
     * ModalListener takes it off and later puts it back.
     */
    private NotificationController mNotificationController;

    private static final String TAG = "EventDetailsFragment";
    private View mLayout;

    /**
     * Voting links for the event; the list size decides whether the survey button shows, whether
     * its counter badge shows, and whether a tap opens the single survey directly or the chooser
     * row.
     */
    private List<EventsHaveVotings> mListEventsHaveVotings = new ArrayList<>();
    /**
     * Idea wall links; used by the wall button exactly like the voting list, with one entry
     * opening the wall at once and several opening the chooser.
     */
    private List<EventsHaveWalls> mListEventsHaveWalls = new ArrayList<>();
    /**
     * Quizzes resolved from the event's quiz links; stays the empty list when the event has none,
     * which hides the quiz button.
     */
    private List<Quiz> mListEventsHaveQuiz = new ArrayList<>();

    /**
     * Pending quiz for retry: -1 means nothing to retry; set to the quiz id when the device is
     * offline or the request times out, and reset to -1 by any response or by the notification's
     * negative button.
     */
    private long mQuizID = -1;
    private Event mEvent;
    private Block mBlock;
    /**
     * Default config used by the category click handler when setScheduleConfig was never called;
     * only its appointment and export flags are copied.
     */
    private ScheduleFragment.ScheduleConfig scheduleConfig = new ScheduleFragment.ScheduleConfig();
    /**
     * Text of the last tab label the user chose on phones; addTabNavigation compares it with the
     * label texts after a rebuild to reopen the same tab, and empty means no tab was chosen yet.
     */
    private String mActiveTab = "";
    private final int mAskQuestionId = R.id.askQuestionButton;
    private final int mVotingButtonId = R.id.votingButton;
    private final int mWoiButtonId = R.id.woiButton;
    private final int mQuizButtonId = R.id.quizButton;
    /**
     * Kept separately from mEvent because the voting, question, rating and save-state code use the
     * raw id.
     */
    private long mEventID;

    /**
     * View id of the interaction button last confirmed by a single tap; addInteractionDetail
     * switches on it to decide which list fills the chooser row.
     */
    private int mClickedDetail = 0;
    /**
     * Start offset of the last visible button's fade-out, written by
     * createInteractionFadeOutAnimation and read in onAnimationEnd to find the animation that
     * hides the interaction bar.
     */
    private int mMaxOffset = 0;

    /**
     * Measured height of the event title; the scroll listener swaps the toolbar title when the
     * scroll passes half of it, and while it is 0 any scroll above 0 counts as past the title.
     */
    private int mTitleHeight = 0;

    /**
     * Running heights of the tablet's left and right columns, summed by addLeftOrRight as it
     * places sections; both are reset to 0 before a tablet build so placement starts from empty
     * columns.
     */
    private int mLeftHeight = 0;
    private int mRightHeight = 0;
    /**
     * The dimming layer added by addOverlay while a note dialog is open; removeOverlay removes the
     * view this field holds.
     */
    private RelativeLayout overlay;
    /**
     * False while the page sets the rating bar itself (from onStart until onResume, and inside
     * updateNoteViews), so the bar's change listener ignores those calls and posts only user
     * ratings.
     */
    private boolean validStateForRatingListenerToWork = true;


    public EventDetailsFragment() {
    }

    /**
     * The only constructor that loads data. onStart and every add method dereference mEvent and
     * mBlock, which the empty constructor leaves null; a fragment recreated through it gets them
     * back in onActivityCreated. Votings and walls are kept in their stored position order.
     */
    public EventDetailsFragment(long eventID, long blockID) {

        mEventID = eventID;
        mEvent = mDaoSession.getEventDao().load(eventID);
        mBlock = mDaoSession.getBlockDao().load(blockID);

        // Both link lists are read once here; they are not re-queried when the page rebuilds,
        // except the voting list after a 400 survey response.
        mListEventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().queryBuilder().where(EventsHaveVotingsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveVotingsDao.Properties.Voting_position).list();
        mListEventsHaveWalls = mDaoSession.getEventsHaveWallsDao().queryBuilder().where(EventsHaveWallsDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveWallsDao.Properties.Position).list();

        // The quiz links supply only quiz ids, which QuizQueries resolves into Quiz rows; with no
        // links the list keeps its empty field value and the quiz button stays hidden.
        List<EventsHaveQuiz> quizList = mDaoSession.getEventsHaveQuizDao().queryBuilder().where(EventsHaveQuizDao.Properties.Event_id.eq(mEventID)).orderAsc(EventsHaveQuizDao.Properties.Position).list();
        if (quizList.size() > 0) {
            List<Long> quizIds = new ArrayList<>();
            for (EventsHaveQuiz current : quizList) {
                quizIds.add(current.getQuiz_id());
            }
            mListEventsHaveQuiz = QuizQueries.getInstance().getQuizList(quizIds);
        }
    }

    /**
     * Read only by the category click handler; without it the schedule's defaults apply.
     */
    public void setScheduleConfig(ScheduleFragment.ScheduleConfig scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mLayout = inflater.inflate(R.layout.event_detail_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getLighterBackgroundColor());
        // Registered here and removed in onDestroyView, so retry buttons reach this page only
        // while its view exists.
        mNotificationController = NotificationController.getBigModeInstance();
        mNotificationController.addNotificationButtonListener(this);

        return mLayout;
    }

    @Override
    public void onResume() {
        // onResume follows onStart, so by this point the rating bar has its initial value and
        // later changes come from the user.
        validStateForRatingListenerToWork = true;
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turned off before the builders run, because addFeedback calls setRating, which would
        // otherwise trigger the change listener and post a rating.
        validStateForRatingListenerToWork = false;
        onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeOverlay();
            }
        };
        noteDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeOverlay();
                updateNoteViews();
            }
        };
        // basic setup of fragment (give title name and disable menu button)
        setTitle("Agenda Detail");
        enableBackButton();
        disableMenuButton();
        enableRightMultiPurposeButton("", null);
        // Export is offered only when the preference allows it; the EventData passed to the
        // exporter is built from the block's day, the block, the event and the planner flag, with
        // no search term.
        if (mGlobalPreferences.isAgendaExportEnabled()) {
            enableExport(new Runnable() {
                @Override
                public void run() {
                    EventExporter.export(mActivity, new EventData(mBlock.getDay(), mBlock, mEvent, mBlock.getInPlaner()) {
                        @Override
                        public String initSearchTerm() {
                            return null;
                        }
                    });
                }
            });
        }
        // onStart can run again when the user returns to this page, so the column heights are
        // zeroed before the tablet sections are placed again.
        if (Utils.isTablet(mActivity)) {
            mLeftHeight = 0;
            mRightHeight = 0;
        }

        // Order matters: addInteractionBar must run before addTabNavigation, which reads the
        // interaction background's visibility to decide on noInteractionDivider, and on tablets
        // the sections reach addLeftOrRight in this order, which shapes how they are split between
        // columns.
        addGeneralInformation();
        addActionBar();
        addInteractionBar();
        if(!Utils.isTablet(mActivity)) {
            addTabNavigation();
        } else {
            mLayout.findViewById(R.id.columnLayout).setBackgroundColor(mColors.getBackgroundColor());
            addViewFromTabNavigationOnTablet();
        }
        addFeedback();
        addSpeaker();
        addSubsessions();
        mLayout.findViewById(R.id.scrollBottomPlaceholder).setBackgroundColor(mColors.getBackgroundColor());
        ScheduleFragment.setBackFromEventDetailsTrue(mBlock.getDay());

        // The network listener is removed in onPause and while an overlay is shown, and added
        // again here and in removeOverlay.
        mNetworkController.addNetworkListener(this);

        ScrollView scrollView = (ScrollView) mLayout.findViewById(R.id.eventDetailScrollView);
        // Switches the toolbar title between the page name and the event name as the title row
        // scrolls out of view; isEventName keeps the current state so setTitle runs only when the
        // threshold is crossed.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            private boolean isEventName = false;

            @Override
            public void onScrollChanged() {
                int scroll = scrollView.getScrollY();
                // Worked example with a title height of 120: a scroll of 61 shows the event name,
                // a scroll of 59 brings back the page name, and a scroll of exactly 60 matches
                // neither branch and keeps the current title.
                if (scroll > mTitleHeight / 2 && !isEventName) {
                    setTitle(mEvent.getName());
                    isEventName = !isEventName;
                } else if (scroll < mTitleHeight / 2 && isEventName) {
                    setTitle("Agenda Detail");
                    isEventName = !isEventName;
                }
            }
        });
    }

    /**
     * Fills the header rows: title, date, time with live badge, room and categories; rows with
     * nothing to show are hidden together with their phone dividers, and on tablets the shared
     * divider goes when both room and category rows are gone.
     */
    private void addGeneralInformation() {
        // Add the Title of Event
        MeaRegularTextView eventTitle =  (MeaRegularTextView) mLayout.findViewById(R.id.eventTitle);
        eventTitle.setText(mBlock.getEvent().getName());

        // A block already in the planner gets the title tinted with the corporate color at 15 %
        // alpha, the same tint the planner button applies when the user adds it.
        if (mBlock.getInPlaner()) {
            eventTitle.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
        }


        // The height is known only after layout, so it is captured from the view's layout callback
        // for the scroll threshold in onStart.
        eventTitle.setOnLayoutListener(new MeaRegularTextView.OnLayoutListener() {
            @Override
            public void onLayouted(TextView view) {
                mTitleHeight = view.getHeight();
            }
        });

        // Add Date of Event
        MeaMenuIconTextView dateIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.dateIcon);
        MeaRegularTextView dateLabel = (MeaRegularTextView) mLayout.findViewById(R.id.dateLabel);
        MeaRegularTextView dateText = (MeaRegularTextView) mLayout.findViewById(R.id.dateText);
        dateIcon.setTextColor(mColors.getFontColor());
        dateLabel.setText(L.get("features//events//eventdetails//label//lbl_date"));
        dateLabel.setTextColor(mColors.getFontColor());
        dateText.setTextColor(mColors.getFontColor());

        SimpleDateFormat inFormat;
        SimpleDateFormat outFormatFull;

        // The date preference chooses both the pattern for parsing the stored day string and the
        // output pattern; "DMY" uses German names and any other value English, with d printing the
        // day unpadded and dd padding it to two digits.
        String dateFormatTarget = mGlobalPreferences.getDateFormat();
        if (dateFormatTarget.equals("DMY")) {
            inFormat = Format.DAY_FORMAT_DE;
            outFormatFull = Format.createSimpleDateFormat("EEEE, d.MMMM yyyy", Locale.GERMAN);
        } else {
            inFormat =  Format.DAY_FORMAT_EN;
            outFormatFull = Format.createSimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.ENGLISH);
        }

        // If the stored day string cannot be parsed, only the stack trace is printed and the date
        // text keeps whatever the layout held.
        try {
            Date wholeDate = inFormat.parse(mBlock.getDay().getDay_date());
            dateText.setText(outFormatFull.format(wholeDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Add time of event (with or without enddate)
        MeaMenuIconTextView timeIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.timeIcon);
        MeaRegularTextView timeLabel = (MeaRegularTextView) mLayout.findViewById(R.id.timeLabel);
        MeaRegularTextView timeText = (MeaRegularTextView) mLayout.findViewById(R.id.timeText);
        timeIcon.setTextColor(mColors.getFontColor());
        timeLabel.setText(L.get("features//events//eventdetails//label//lbl_time"));
        timeLabel.setTextColor(mColors.getFontColor());
        timeText.setTextColor(mColors.getFontColor());

        String time = "";
        // With an end time the row reads "start - end"; without one, the localized "from" template
        // gets the start time put in place of its %@ marker.
        if (Utils.hasContent(mBlock.getEnd())) {
            String startTime = Format.convert(mBlock.getStart(), Format.eDateTimeFormats.time);
            String endTime = Format.convert(mBlock.getEnd(), Format.eDateTimeFormats.time);

            time += startTime;
            time += " - ";
            time += endTime;

            // The live badge is only considered when the block's day string equals today's date in
            // the same DAY_FORMAT.
            String today = Format.DAY_FORMAT.format(new Date());

            if (mBlock.getDay().getDay_date().equals(today)) {
                try {
                    // Start, end and the current time are all parsed with the same HH:mm pattern,
                    // so they share one base day and compare by minutes alone; for a 09:00 to
                    // 10:00 block, 09:00 itself is not live, 09:01 is, and 10:00 is not.
                    SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm");
                    Date st = dateFormatter.parse(mBlock.getStart());
                    Date actualTime = dateFormatter.parse(Format.createSimpleDateFormat("HH:mm").format(new Date()));
                    Date et = dateFormatter.parse(mBlock.getEnd());

                    if (st.before(actualTime) && et.after(actualTime)) {
                        MeaRegularTextView running = (MeaRegularTextView) mLayout.findViewById(R.id.currentlyRunning);
                        running.setText(L.get("features//schedule//label//lbl_live"));
                        running.setTypeface(Typeface.DEFAULT_BOLD);
                        running.setTextColor(mColors.getCorporateContrastColor());
                        running.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        running.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {

                }
            }
        } else {
            time += L.get("features//events//label//lbl_time_from").replace("%@", Format.convert(mBlock.getStart(), Format.eDateTimeFormats.time));
        }

        timeText.setText(time);

        // Add location of Event if it's not empty
        if (!mBlock.getRoom().isEmpty()) {
            MeaMenuIconTextView roomIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.roomIcon);
            MeaRegularTextView roomLabel = (MeaRegularTextView) mLayout.findViewById(R.id.roomLabel);
            MeaRegularTextView roomText = (MeaRegularTextView) mLayout.findViewById(R.id.roomText);
            MeaMenuIconTextView roomArrow = (MeaMenuIconTextView) mLayout.findViewById(R.id.roomArrow);
            roomIcon.setTextColor(mColors.getFontColor());
            roomLabel.setText(L.get("features//events//eventdetails//label//lbl_room"));
            roomLabel.setTextColor(mColors.getFontColor());
            roomText.setTextColor(mColors.getCorporateLinkColor());
            roomText.setText(mBlock.getRoom());
            roomArrow.setTextColor(mColors.getCorporateLinkColor());
            if (Utils.hasContent(mBlock.getRoomLink())) {
                mLayout.findViewById(R.id.roomLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewController.getInstance().deepLinkNavigation(mBlock.getRoomLink());
                    }
                });
            } else {
                roomArrow.setVisibility(View.GONE);
                roomText.setTextColor(mColors.getFontColor());
            }
        } else {
            mLayout.findViewById(R.id.roomLayout).setVisibility(View.GONE);
            // The separate room divider exists only in the phone layout, so it is hidden only when
            // not on a tablet.
            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.roomDivider).setVisibility(View.GONE);
            }
        }

        // Add categories of Event if event has any
        int catSize = mBlock.getHaveBlockCategory().size();
        if (catSize > 0) {
            MeaMenuIconTextView categoryIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.categoryIcon);
            MeaRegularTextView categoryLabel = (MeaRegularTextView) mLayout.findViewById(R.id.categoryLabel);
            FlowLayout container = (FlowLayout) mLayout.findViewById(R.id.categoryContainer);
            // Cleared first because onStart can run again for the same view, and the chips would
            // otherwise be added twice.
            container.removeAllViews();
            categoryIcon.setTextColor(mColors.getFontColor());
            categoryLabel.setText(L.get("features//events//eventdetails//label//lbl_category"));
            categoryLabel.setTextColor(mColors.getFontColor());

            for (int i = 0; i < catSize; i++) {
                final BlockHaveBlockCategory cat =  mBlock.getHaveBlockCategory().get(i);
                View item = mActivity.getLayoutInflater().inflate(R.layout.item_event_detail_category, container, false);
                View circle = item.findViewById(R.id.circle);
                MeaRegularTextView catName = (MeaRegularTextView) item.findViewById(R.id.categoryName);
                MeaMenuIconTextView catArrow = (MeaMenuIconTextView) item.findViewById(R.id.categoryArrow);
                circle.getBackground().setColorFilter(Color.parseColor(cat.getBlockCategory().getColor()), PorterDuff.Mode.SRC_ATOP);
                catName.setText(cat.getBlockCategory().getName());
                catName.setTextColor(mColors.getCorporateLinkColor());
                catArrow.setTextColor(mColors.getCorporateLinkColor());
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<Long> catId = new ArrayList<>();
                        catId.add(cat.getBlockCategory_id());
                        Bundle args = new Bundle();
                        args.putBoolean(ScheduleFragment.ARGS, true);
                        ScheduleFragment fragment = new ScheduleFragment();
                        fragment.setArguments(args);
                        // Opens the schedule filtered to this one category and copies the
                        // appointment and export flags from scheduleConfig (the schedule's
                        // defaults unless setScheduleConfig gave one).
                        fragment.setScheduleConfig(new ScheduleFragment.ScheduleConfig(
                                scheduleConfig.isAppointmentAvailable,
                                scheduleConfig.isExportable,
                                true,
                                false,
                                null,
                                catId
                        ));
                        mViewController.changeFragment(fragment, true, true,
                                false);
                    }
                });
                container.addView(item);
            }
        } else if (catSize == 0){
            mLayout.findViewById(R.id.categoryLayout).setVisibility(View.GONE);
            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.categoryDivider).setVisibility(View.GONE);
            }
        }

        // On tablets one shared divider sits under the room and category rows, and it is hidden
        // only when both of them are gone.
        if (Utils.isTablet(mActivity) && mBlock.getRoom().isEmpty() && catSize == 0) {
            mLayout.findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the planner toggle and the note button and hides the whole action bar with its top
     * divider when both are hidden; updateNoteViews calls it again, so every label, icon and
     * listener here is set afresh on each call.
     */
    private void addActionBar(){
        // Add MyPlaner Button to fragment
        RelativeLayout myPlannerLayout = (RelativeLayout) mLayout.findViewById(R.id.myPlanerLayout);
        // The event's planner flag decides whether the planner action is offered at all.
        if (mEvent.getPlanner()) {
            MeaMenuIconTextView planerIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.myPlanerIcon);
            final MeaRegularTextView planerLabel = (MeaRegularTextView) mLayout.findViewById(R.id.myPlanerLabel);
            planerIcon.setTextColor(mColors.getCorporateLinkColor());
            if (mBlock.getInPlaner()) {
                planerLabel.setText(L.get("features//events//eventdetails//button//btn_to_planner_active"));
            } else {
                planerLabel.setText(L.get("features//events//eventdetails//button//btn_to_planner_inactive"));
            }
            planerLabel.setTextColor(mColors.getCorporateLinkColor());

            // MyPlaner onClick Listener
            final MeaRegularTextView eventTitle =  (MeaRegularTextView) mLayout.findViewById(R.id.eventTitle);
            myPlannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The planner state is read through UserDataHelper at click time, so repeated
                    // taps toggle correctly; adding tints the title and removing resets it to the
                    // lighter background the page root uses.
                    if (!UserDataHelper.isInPlaner(mBlock)) {
                        UserDataHelper.addToSchedule(mBlock);
                        Toast.makeText(mActivity, L.get("Features//MyPlanner//Message//msg_added"), Toast.LENGTH_SHORT).show();
                        eventTitle.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(), 0.15f));
                        planerLabel.setText(L.get("features//events//eventdetails//button//btn_to_planner_active"));
                    } else {
                        UserDataHelper.removeFromSchedule(mBlock);
                        Toast.makeText(mActivity, L.get("Features//MyPlanner//Message//msg_removed"), Toast.LENGTH_SHORT).show();
                        eventTitle.setBackgroundColor(mColors.getLighterBackgroundColor());
                        planerLabel.setText(L.get("features//events//eventdetails//button//btn_to_planner_inactive"));
                    }
                }
            });
        } else {
            myPlannerLayout.setVisibility(View.GONE);
        }

        LinearLayout noticeLayout = (LinearLayout) mLayout.findViewById(R.id.noticeLayout);
        MeaMenuIconTextView noticeIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.noticeIcon);
        MeaMenuIconTextView editNoticeIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.editNoticeIcon);
        MeaRegularTextView noticeLabel =  (MeaRegularTextView) mLayout.findViewById(R.id.noticeLabel);
        noticeLabel.setText(L.get("features//events//eventdetails//button//btn_add_note"));
        noticeIcon.setTextColor(mColors.getCorporateLinkColor());
        editNoticeIcon.setTextColor(mColors.getCorporateLinkColor());
        noticeLabel.setTextColor(mColors.getCorporateLinkColor());
        // An existing note that is not flagged deleted switches the button to "edit" with the edit
        // icon; otherwise it offers "add" with the plain note icon.
        if ((mEvent.getNote() != null && !mEvent.getNote().getDeleted())) {
            noticeLabel.setText(L.get("features//events//eventdetails//button//btn_edit_note"));
            editNoticeIcon.setVisibility(View.VISIBLE);
            noticeIcon.setVisibility(View.GONE);
        } else {
            editNoticeIcon.setVisibility(View.GONE);
            noticeIcon.setVisibility(View.VISIBLE);
        }
        // The note dialog opens on top of this page after addOverlay dims it; noteDismissListener
        // later removes the overlay and rebuilds the note views.
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOverlay();
                NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                noteFragment.setOnDismissListener(noteDismissListener);
                mViewController.addFragment(noteFragment, true, true, true);
            }
        });

        // The event's notes flag hides the note button whatever note exists.
        if (!mEvent.getNotes()) {
            noticeLayout.setVisibility(View.GONE);
        } else {
            noticeLayout.setVisibility(View.VISIBLE);
        }

        if (noticeLayout.getVisibility() == View.GONE && myPlannerLayout.getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.eventActionBarLayout).setVisibility(View.GONE);
            mLayout.findViewById(R.id.actionBarTopDivider).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the round buttons for asking a question, surveys, idea walls and quizzes only when
     * each has something behind it, and hides the shared background when all four are gone.
     */
    private void addInteractionBar() {
        mLayout.findViewById(R.id.interactionBackground).setBackgroundColor(mColors.getBackgroundColor());
        RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
        // The question button depends only on the event's question flag and never shows a counter,
        // so no counter view is passed.
        if (mBlock.getEvent().getQuestion()){
            MeaMenuIconTextView askQuestionIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.askQuestionIcon);
            MeaRegularTextView askQuestionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.askQuestionLabel);
            colorRoundActionButton(askQuestionButton, askQuestionIcon, askQuestionLabel, null, L.get("features//events//eventdetails//button//btn_ask_question"), 0);
        } else {
            askQuestionButton.setVisibility(View.GONE);
        }

        RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
        if (mListEventsHaveVotings.size() > 0) {
            MeaMenuIconTextView votingIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.votingIcon);
            MeaRegularTextView votingLabel =  (MeaRegularTextView) mLayout.findViewById(R.id.votingLabel);
            MeaRegularTextView votingCounter = (MeaRegularTextView) mLayout.findViewById(R.id.votingCounter);
            colorRoundActionButton(votingButton, votingIcon, votingLabel, votingCounter, L.get("features//events//eventdetails//button//btn_survey"), mListEventsHaveVotings.size());
        } else {
            votingButton.setVisibility(View.GONE);
        }

        RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
        if (mListEventsHaveWalls.size() > 0) {
            MeaMenuIconTextView woiIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.woiIcon);
            MeaRegularTextView woiLabel = (MeaRegularTextView) mLayout.findViewById(R.id.woiLabel);
            MeaRegularTextView woiCounter = (MeaRegularTextView) mLayout.findViewById(R.id.woiCounter);
            colorRoundActionButton(woiButton, woiIcon, woiLabel, woiCounter, L.get("features//events//eventdetails//button//btn_woi"), mListEventsHaveWalls.size());
        } else {
            woiButton.setVisibility(View.GONE);
        }

        RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);
        if (mListEventsHaveQuiz.size() > 0) {
            MeaMenuIconTextView quizIcon = (MeaMenuIconTextView) mLayout.findViewById(R.id.quizIcon);
            MeaRegularTextView quizLabel = (MeaRegularTextView) mLayout.findViewById(R.id.quizLabel);
            MeaRegularTextView quizCounter = (MeaRegularTextView) mLayout.findViewById(R.id.quizCounter);
            colorRoundActionButton(quizButton, quizIcon, quizLabel, quizCounter, L.get("features//events//eventdetails//button//btn_quiz"), mListEventsHaveQuiz.size());
        } else {
            quizButton.setVisibility(View.GONE);
        }

        // addTabNavigation relies on this hidden background to decide whether to show
        // noInteractionDivider instead.
        if (askQuestionButton.getVisibility() == View.GONE &&
                votingButton.getVisibility() == View.GONE &&
                woiButton.getVisibility() == View.GONE &&
                quizButton.getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.interactionBackground).setVisibility(View.GONE);
        }


    }

    /**
     * Tints the three named layers of the icon's layer-list background, sets label text and color,
     * shows a counter badge when useful, and installs the press animation and tap dispatch; the
     * casts assume the icon and counter backgrounds are LayerDrawables holding those layer ids.
     */
    private void colorRoundActionButton(final RelativeLayout layout, MeaMenuIconTextView icon, MeaRegularTextView label,
                                        MeaRegularTextView counterView, String text, int counter) {
        LayerDrawable layerDrawable = (LayerDrawable) icon.getBackground();
        GradientDrawable cooperateBackground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.cooperateBackground);
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);
        GradientDrawable innerCooperateBackground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.innerCooperateBackground);

        cooperateBackground.setColor(mColors.getCorporateBackgroundColor());
        innerCooperateBackground.setColor(mColors.getCorporateBackgroundColor());
        background.setColor(mColors.getBackgroundColor());

        icon.setTextColor(mColors.getCorporateContrastColor());
        label.setTextColor(mColors.getLighterFontColor());
        label.setText(text);
        // The badge appears only above one item, because a single item opens directly; a count of
        // 3 shows "3", while a count of 1 leaves the badge as the layout defines it.
        if (counter > 1 && counterView != null) {
            counterView.setVisibility(View.VISIBLE);
            counterView.setText(String.valueOf(counter));
            counterView.setTextColor(mColors.getCorporateContrastColor());
            LayerDrawable layerDrawable2 = (LayerDrawable) counterView.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable2.findDrawableByLayerId(R.id.cooperateBackground);
            GradientDrawable gradientDrawable2 = (GradientDrawable) layerDrawable2.findDrawableByLayerId(R.id.contrastBackground);
            gradientDrawable.setColor(mColors.getBackgroundColor());
            gradientDrawable2.setColor(mColors.getCorporateBackgroundColor());
        }

        // The pivot is relative to the button itself, so it shrinks to 80 % around its own
        // centre. fillAfter holds the pressed size until animationBig runs.
        final ScaleAnimation animationSmall = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        animationSmall.setDuration(100);
        animationSmall.setFillAfter(true);
        final ScaleAnimation animationBig = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        animationBig.setDuration(100);
        animationBig.setFillAfter(true);

        // EVENT CLICK LISTENER FOR BUTTONS
        final GestureDetector gestureDetector = new GestureDetector(mActivity, new EventDetailsFragment.SingleTapConfirm());
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent){
                // On a confirmed tap the button grows back here, because the ACTION_UP that ends
                // the tap takes this branch and not the else branch below.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // Stored before any action so addInteractionDetail, which runs when the
                    // fade-out ends, knows which list to show.
                    mClickedDetail = view.getId();
                    view.startAnimation(animationBig);
                    switch (view.getId()) {
                        case R.id.askQuestionButton:
                            AskQuestionFragment askQuestionFragment = new AskQuestionFragment(mEventID);
                            askQuestionFragment.setOnDismissListener(onDismissListener);
                            mViewController.addFragment(askQuestionFragment, true, true, false);
                            break;

                        case R.id.votingButton:

                            // One voting goes straight to the survey request; with several, the
                            // buttons fade out and addInteractionDetail builds the chooser row
                            // once the first fade ends.
                            if (mListEventsHaveVotings.size() == 1) {
                                sendSurveyRequest(mListEventsHaveVotings.get(0).getSurveyId(), mListEventsHaveVotings.get(0));
                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;

                        case R.id.woiButton:
                            if (mListEventsHaveWalls.size() == 1) {
                                Bundle bundle = new Bundle();
                                // The wall is opened by passing its id under woi_id and the value
                                // 1 under woi_nav as fragment arguments, the same way the chooser
                                // rows do it.
                                bundle.putLong("woi_id", mListEventsHaveWalls.get(0).getWallOfIdea_id());
                                bundle.putInt("woi_nav", 1);
                                WOIFragment wallOfIdeasFragment = new WOIFragment();
                                wallOfIdeasFragment.setArguments(bundle);
                                mViewController.changeFragment(wallOfIdeasFragment, true, true,
                                        false);
                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;

                        case R.id.quizButton:
                            // A single quiz is requested at once; several go through the chooser
                            // row like votings and walls.
                            if (mListEventsHaveQuiz.size() == 1) {

                                sendQuizRequest(mListEventsHaveQuiz.get(0).getId());

                            } else {
                                createInteractionFadeOutAnimation();
                            }
                            break;
                    }
                } else {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.startAnimation(animationSmall);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.startAnimation(animationBig);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            view.startAnimation(animationBig);
                            break;
                    }
                }
                // Returning true consumes every touch, so the layout's own click handling never
                // runs and all button actions come from this listener.
                return true;
            }
        });
    }

    /**
     * Fades out each visible interaction button in turn, starting each 100 ms after the previous
     * one; for example with the question button hidden and the other three shown, the offsets are
     * 0, 100 and 200.
     */
    private void createInteractionFadeOutAnimation() {
        RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
        RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
        RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
        RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);

        int offset = 0;
        if (askQuestionButton.getVisibility() == View.VISIBLE) {
            askQuestionButton.startAnimation(getAnimationWithOffset(offset));
            offset += 100;
        }
        if (votingButton.getVisibility() == View.VISIBLE) {
            votingButton.startAnimation(getAnimationWithOffset(offset));
            offset += 100;
        }
        if (woiButton.getVisibility() == View.VISIBLE) {
            woiButton.startAnimation(getAnimationWithOffset(offset));
            offset += 100;
        }
        if (quizButton.getVisibility() == View.VISIBLE) {
            quizButton.startAnimation(getAnimationWithOffset(offset));
            offset += 100;
        }

        // onAnimationEnd compares each button's offset with this value, the offset of the last
        // visible button, to decide which animation hides the interaction bar. It is set before
        // any of the 100 ms animations can end.
        mMaxOffset = offset - 100;
    }

    /**
     * Builds one button's fade-out: a 150 pixel upward slide and an alpha drop to 0, both 100 ms
     * long and delayed by offset; the set shares its interpolator with its children, which lets
     * the close handler reverse the whole set by swapping the interpolator.
     */
    private AnimationSet getAnimationWithOffset(final int offset) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation  translateAnimation = new TranslateAnimation(0, 0, 0, -150);
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        translateAnimation.setStartOffset(offset);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setStartOffset(offset);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        // The interpolator type tells a forward run from a reversed one: forward runs build the
        // chooser and hide the bar, reversed runs, started by the close icon, hide the chooser.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The first button to start, offset 0, also ends first, so the chooser row is
                // built as soon as the first button has faded.
                if (!(animation.getInterpolator() instanceof Utils.ReverseInterpolator) && offset == 0) {
                    addInteractionDetail();
                }
                // Only the last visible button, whose offset equals mMaxOffset, hides the bar;
                // INVISIBLE keeps the bar's space in the layout.
                if (!(animation.getInterpolator() instanceof Utils.ReverseInterpolator) && offset == mMaxOffset) {
                    mLayout.findViewById(R.id.interactionBar).setVisibility(View.INVISIBLE);
                }
                // Each reversed button's end sets the chooser to GONE; when several buttons
                // reverse, the repeated call changes nothing.
                if (animation.getInterpolator() instanceof Utils.ReverseInterpolator) {
                    mLayout.findViewById(R.id.interactionDetail).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animationSet;
    }

    /**
     * Fills the horizontal chooser row with one entry per voting, wall or quiz, depending on which
     * button was tapped, and wires the close icon that plays the button animations backwards and
     * restores the bar.
     */
    private void addInteractionDetail() {
        MeaMenuIconTextView close = (MeaMenuIconTextView) mLayout.findViewById(R.id.closeIcon);
        HorizontalScrollView detailLayout = (HorizontalScrollView) mLayout.findViewById(R.id.interactionDetail);
        final LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.detailItemContainer);
        // Cleared first, so opening the chooser again does not append a second set of entries.
        container.removeAllViews();
        detailLayout.setVisibility(View.VISIBLE);



        // The question button never starts the fade-out, so mClickedDetail reaches this switch
        // only with the voting, wall or quiz id.
        switch (mClickedDetail) {
            case R.id.votingButton:
                for (final EventsHaveVotings current : mListEventsHaveVotings) {
                    View item = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, container, false);
                    MeaMenuIconTextView icon = (MeaMenuIconTextView) item.findViewById(R.id.detailIcon);
                    MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.detailName);
                    MeaRegularTextView enter = (MeaRegularTextView) item.findViewById(R.id.openLabel);
                    item.setBackgroundColor(mColors.getLighterBackgroundColor());
                    icon.setText("\uea7a");
                    icon.setTextColor(mColors.getCorporateLinkColor());
                    String titleText = current.getEvent_voting_name();
                    // The title line is hidden when the link has no name, and the action label is
                    // hidden when its translation is empty.
                    if (titleText != null && !titleText.isEmpty()) {
                        name.setTypeface(null, Typeface.BOLD);
                        name.setText(titleText);
                        name.setTextColor(mColors.getFontColor());
                        name.setVisibility(View.VISIBLE);
                    } else {
                        name.setVisibility(View.GONE);
                    }
                    String textButton = L.get("features//events//eventdetails//label//lbl_participate");
                    if (!textButton.isEmpty()) {
                        enter.setTypeface(null, Typeface.BOLD);
                        enter.setText(textButton);
                        enter.setTextColor(mColors.getCorporateLinkColor());
                        enter.setVisibility(View.VISIBLE);
                    } else {
                        enter.setVisibility(View.GONE);
                    }
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Goes through the same survey request as the single-voting path, so
                            // time-window checks and error messages apply here too.
                            sendSurveyRequest(current.getSurveyId(), current);
                        }
                    });

                    container.addView(item);
                }
                break;
            case R.id.woiButton:
                for (final EventsHaveWalls current : mListEventsHaveWalls) {
                    View item = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, container, false);
                    MeaMenuIconTextView icon = (MeaMenuIconTextView) item.findViewById(R.id.detailIcon);
                    MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.detailName);
                    MeaRegularTextView enter = (MeaRegularTextView) item.findViewById(R.id.openLabel);
                    item.setBackgroundColor(mColors.getLighterBackgroundColor());
                    icon.setText("\uea3e");
                    icon.setTextColor(mColors.getCorporateLinkColor());
                    String titleText = current.getName();
                    if (titleText != null && !titleText.isEmpty()) {
                        name.setTypeface(null, Typeface.BOLD);
                        name.setText(titleText);
                        name.setTextColor(mColors.getFontColor());
                        name.setVisibility(View.VISIBLE);
                    } else {
                        name.setVisibility(View.GONE);
                    }

                    String textButton = L.get("features//events//eventdetails//label//lbl_open");
                    if (!textButton.isEmpty()) {
                        enter.setTypeface(null, Typeface.BOLD);
                        enter.setText(textButton);
                        enter.setTextColor(mColors.getCorporateLinkColor());
                        enter.setVisibility(View.VISIBLE);
                    } else {
                        enter.setVisibility(View.GONE);
                    }
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the wall with the same woi_id and woi_nav arguments as the
                            // single-wall path.
                            Bundle bundle = new Bundle();

                            bundle.putLong("woi_id", current.getWallOfIdea_id());
                            bundle.putInt("woi_nav", 1);
                            WOIFragment wallOfIdeasFragment = new WOIFragment();
                            wallOfIdeasFragment.setArguments(bundle);
                            mViewController.changeFragment(wallOfIdeasFragment, true, true,
                                    false);
                        }
                    });
                    container.addView(item);
                }
                break;

            case R.id.quizButton:
                for (final Quiz current : mListEventsHaveQuiz) {
                    View item = mActivity.getLayoutInflater().inflate(R.layout.event_detail_iteraction_item, container, false);
                    MeaMenuIconTextView icon = (MeaMenuIconTextView) item.findViewById(R.id.detailIcon);
                    MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.detailName);
                    MeaRegularTextView enter = (MeaRegularTextView) item.findViewById(R.id.openLabel);
                    item.setBackgroundColor(mColors.getLighterBackgroundColor());
                    icon.setText("\ueb88");
                    icon.setTextColor(mColors.getCorporateLinkColor());
                    String titleText = current.getName();
                    if (titleText != null && !titleText.isEmpty()) {
                        name.setTypeface(null, Typeface.BOLD);
                        name.setText(titleText);
                        name.setTextColor(mColors.getFontColor());
                        name.setVisibility(View.VISIBLE);
                    } else {
                        name.setVisibility(View.GONE);
                    }
                    String textButton = L.get("features//events//eventdetails//label//lbl_participate");
                    if (!textButton.isEmpty()) {
                        enter.setTypeface(null, Typeface.BOLD);
                        enter.setText(textButton);
                        enter.setTextColor(mColors.getCorporateLinkColor());
                        enter.setVisibility(View.VISIBLE);
                    } else {
                        enter.setVisibility(View.GONE);
                    }
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Goes through sendQuizRequest, so the offline check and retry
                            // notification apply to chooser taps as well.
                            sendQuizRequest(current.getId());
                        }
                    });
                    container.addView(item);
                }
                break;
        }

        close.setTextColor(mColors.getCorporateLinkColor());
        close.setVisibility(View.VISIBLE);
        // Each button that still holds its fade-out (kept by fillAfter) gets a ReverseInterpolator
        // and is restarted, so it slides back in with the same stagger; the reversed runs' ends
        // hide the chooser row.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout askQuestionButton = (RelativeLayout) mLayout.findViewById(R.id.askQuestionButton);
                RelativeLayout votingButton = (RelativeLayout) mLayout.findViewById(R.id.votingButton);
                RelativeLayout woiButton = (RelativeLayout) mLayout.findViewById(R.id.woiButton);
                RelativeLayout quizButton = (RelativeLayout) mLayout.findViewById(R.id.quizButton);

                if (askQuestionButton.getAnimation() != null) {
                    Animation animation = askQuestionButton.getAnimation();
                    animation.setInterpolator(new Utils.ReverseInterpolator());
                    askQuestionButton.clearAnimation();
                    askQuestionButton.startAnimation(animation);
                }

                if (votingButton.getAnimation() != null) {
                    Animation animation = votingButton.getAnimation();
                    animation.setInterpolator(new Utils.ReverseInterpolator());
                    votingButton.clearAnimation();
                    votingButton.startAnimation(animation);
                }

                if (woiButton.getAnimation() != null) {
                    Animation animation = woiButton.getAnimation();
                    animation.setInterpolator(new Utils.ReverseInterpolator());
                    woiButton.clearAnimation();
                    woiButton.startAnimation(animation);
                }

                if (quizButton.getAnimation() != null) {
                    Animation animation = quizButton.getAnimation();
                    animation.setInterpolator(new Utils.ReverseInterpolator());
                    quizButton.clearAnimation();
                    quizButton.startAnimation(animation);
                }

                // The view here is the close icon itself, hidden until the chooser opens again.
                view.setVisibility(View.GONE);
                mLayout.findViewById(R.id.interactionBar).setVisibility(View.VISIBLE);
                container.removeAllViews();
            }
        });
    }

    /**
     * Requests the survey and opens it only if the time of the tap lies inside the survey's start
     * and end times; currentTime is captured before the request, so network delay does not shift
     * the check.
     */
    private void sendSurveyRequest(final long eventSurveyId, final EventsHaveVotings currentEHVSurvey) {
        final Date currentTime = new Date();
        final SimpleDateFormat dateFormat;
        String dateFormatTarget = mGlobalPreferences.getDateFormat();
        String timeFormatTarget = mGlobalPreferences.getTimeFormat();
        // The preferences pick the date and time pattern used only in the error messages, for
        // example "d.M.yyyy HH:mm" for DMY with 24-hour time.
        if (dateFormatTarget.equals("DMY")) {
            if (timeFormatTarget.equals("24")) {
                dateFormat = Format.createSimpleDateFormat("d.M.yyyy HH:mm", Locale.GERMAN);
            } else {
                dateFormat = Format.createSimpleDateFormat("d.M.yyyy h:mm a", Locale.GERMAN);
            }
        } else {
            if(timeFormatTarget.equals("24")) {
                dateFormat = Format.createSimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
            } else {
                dateFormat = Format.createSimpleDateFormat("MM/dd/yyyy h:mm a", Locale.ENGLISH);
            }
        }

        // When the request reports an interruption it sends the same survey request again with the
        // same arguments.
        SurveyRequest request = new SurveyRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
                sendSurveyRequest(eventSurveyId, currentEHVSurvey);
            }
        };

        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                // Only an Integer status code is handled; any other callback value is ignored.
                if (params instanceof Integer) {
                    int statuscode = (int) params;

                    switch (statuscode) {
                        case 200:
                            // The link and its survey are reloaded from the database before their
                            // times are read.
                            currentEHVSurvey.refresh();
                            currentEHVSurvey.getSurvey().refresh();
                            boolean before = false;
                            boolean after = false;
                            boolean acces = true;
                            String errMsg = "";
                            Date startTime = null;
                            // Start and end are epoch milliseconds; a null value means no bound on
                            // that side.
                            if (currentEHVSurvey.getSurvey().getStart_time() != null) {
                                startTime = new Date(currentEHVSurvey.getSurvey().getStart_time());
                            }
                            Date endTime = null;
                            if (currentEHVSurvey.getSurvey().getEnd_time() != null) {
                                endTime = new Date(currentEHVSurvey.getSurvey().getEnd_time());
                            }

                            // Worked example with a 10:00 start and 11:00 end: a tap at 09:30 has
                            // before true and after false, so the "between" message names both
                            // times; a tap at 11:30 has after true and shows "expired"; a tap at
                            // 10:30 opens the survey.
                            if (startTime != null) {
                                before = currentTime.before(startTime);
                                if (before) {
                                    errMsg = L.get("features//survey//message//msg_survey_from");
                                    errMsg = errMsg.replace("%@", dateFormat.format(startTime));
                                    acces = false;
                                }
                            }
                            if (endTime != null) {
                                after = currentTime.after(endTime);
                                if (!after && before) {
                                    errMsg = L.get("features//survey//message//msg_survey_between");
                                    // The "between" template holds two %@ markers: replaceFirst
                                    // puts the start time in the first and replace puts the end
                                    // time in the one left.
                                    errMsg = errMsg.replaceFirst("%@", dateFormat.format(startTime));
                                    errMsg = errMsg.replace("%@", dateFormat.format(endTime));
                                    acces = false;
                                }
                                if (after) {
                                    errMsg = L.get("features//survey//message//msg_survey_expired");
                                    acces = false;
                                }
                            }

                            if (acces) {
                                // The survey opens by the voting link's id, not the survey id sent
                                // in the request.
                                mViewController.changeFragment(new SurveyFragment(currentEHVSurvey.getId(), ""), true, true);
                            } else {
                                Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 400:
                            Toast.makeText(mActivity,"400 - Voting not found", Toast.LENGTH_LONG).show();
                            // After a 400 the event's voting links are read again, so later taps
                            // use the reloaded list.
                            mListEventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().queryBuilder().where(EventsHaveVotingsDao.Properties.Event_id.eq(mEventID)).list();
                            break;
                        case 409:
                            Toast.makeText(mActivity, L.get("features//survey//message//lbl_survey_already_done"), Toast.LENGTH_LONG).show();
                            break;
                    }

                }
            }
        });

        // Sent with both the survey id and the event id from the link.
        request.execute(eventSurveyId, currentEHVSurvey.getEvent_id());
    }

    /**
     * Requests one quiz and shows it, or its results when it is finished; when offline or on a
     * timeout it stores the id in mQuizID and shows a system notification whose retry button calls
     * onPositiveButtonPressed, which sends the same request again.
     */
    private void sendQuizRequest(final long quizId) {
        // When the request reports an interruption it sends the same quiz request again.
        QuizRequest request = new QuizRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
                sendQuizRequest(quizId);
            }
        };

        request.setTimeoutCallback(new BaseRequest.TimeoutCallback() {
            @Override
            public void onTimeout() {
                mQuizID = quizId;
                mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM)
                        .setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice"))
                        .setMessage(L.get("generalui//alert//AlertMessage//alert_msg_internet_error"))
                        .setPositiveButtonText(L.get("generalui//button//btn_retry"));
                mNotificationController.show();
            }
        });

        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                // Any response clears the pending retry, even one that is not a quiz mapper and is
                // otherwise ignored.
                mQuizID = -1L;
                if (params instanceof QuizRequest.QuizDataMapper) {
                    QuizRequest.QuizDataMapper response = (QuizRequest.QuizDataMapper) params;

                    // While the quiz modal is open this page stops listening to notification
                    // buttons so the quiz's own notifications cannot trigger a retry here, and the
                    // slide-out menu is disabled; on close both are restored and menu clicks are
                    // enabled again.
                    final ModalListener quizModal = new ModalListener() {
                        @Override
                        public void onModalIsReady() {
                            mNotificationController.removeNotificationButtonListener(EventDetailsFragment.this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = mActivity.getWindow();
                                window.setStatusBarColor(mColors.getCorporateColorDark());
                            }
                            ViewController.getInstance().setSlideOutMenuEnabled(false);
                            ViewController.getInstance().onModalIsReady();
                        }

                        @Override
                        public void onModalIsClosed() {
                            mNotificationController.addNotificationButtonListener(EventDetailsFragment.this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mActivity.getWindow().setStatusBarColor(mColors.getCorporateColorDark());
                            }
                            ViewController.getInstance().setSlideOutMenuEnabled(true);
                            ViewController.getInstance().setMenuClickEnabled(true);
                            ViewController.getInstance().onModalIsClosed();
                        }
                    };

                    // A quiz that is not finished opens for answering, and a finished one opens
                    // its results, both added on top of this page with the same modal listener.
                    if (!response.isFinished()) {
                        QuizFragment quizFragment = new QuizFragment(response, quizModal);
                        ViewController.getInstance().addFragment(quizFragment, true, true, true);
                    } else if (response.isFinished()) {
                        QuizResultsFragment quizResultsFragment = new QuizResultsFragment(response, quizModal);
                        ViewController.getInstance().addFragment(quizResultsFragment, true, true, true);
                    }
                }
            }
        });

        // getActiveNetworkInfo returns null when no network is active, which counts as offline and
        // leads to the retry notification without sending anything.
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting());
        if (isConnected) {
            request.execute(quizId);
        } else {
            mQuizID = quizId;
            mNotificationController.setType(NotificationConst.eNotificationType.SYSTEM)
                    .setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice"))
                    .setMessage(L.get("generalui//alert//AlertMessage//alert_msg_internet_error"))
                    .setPositiveButtonText(L.get("generalui//button//btn_retry"));
            mNotificationController.show();
        }
    }

    /**
     * Builds the phone tab strip for description, files and notes, showing only tabs that have
     * content; each tab's click shows its own panel, hides the other two, swaps text colors and
     * tab backgrounds, and records the label text in mActiveTab.
     */
    private void addTabNavigation(){
        final MeaRegularTextView descriptionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.descriptionLabel);
        final MeaRegularExpandableTextView description =  (MeaRegularExpandableTextView) mLayout.findViewById(R.id.descriptionValue);
        final RelativeLayout descriptionDetail = (RelativeLayout) mLayout.findViewById(R.id.descriptionDetail);

        // Documents are queried on every build, so the files tab reflects the database at that
        // time.
        final List<Document> documents = DocumentQueries.getInstance().getDocumentsListByEventId(mEvent.getId());
        final MeaRegularTextView filesLabel = (MeaRegularTextView) mLayout.findViewById(R.id.filesLabel);
        final LinearLayout fileContainer = (LinearLayout) mLayout.findViewById(R.id.filesContainer);

        final MeaRegularTextView noticesLabel= (MeaRegularTextView) mLayout.findViewById(R.id.noticesLabel);
        final LinearLayout notesContainer = (LinearLayout) mLayout.findViewById(R.id.notesContainer);

        boolean isDescActive = (!mBlock.getEvent().getDesc().isEmpty()) ? true : false;
        boolean isFilesActive = (documents.size() > 0) ? true : false;

        // Two shared layer drawables are tinted once here: the active tab shape in the separator
        // and lighter background colors, the inactive one in the separator and normal background
        // colors.
        LayerDrawable activeShape = (LayerDrawable) getResources().getDrawable(R.drawable.tab_active);
        ((GradientDrawable)activeShape.findDrawableByLayerId(R.id.mm_tab_active_1)).setColor(mColors.getSeparatorColor());
        ((GradientDrawable)activeShape.findDrawableByLayerId(R.id.mm_tab_active_2)).setColor(mColors.getLighterBackgroundColor());

        LayerDrawable inactiveShape = (LayerDrawable) getResources().getDrawable(R.drawable.tab_inactive);
        ((GradientDrawable)inactiveShape.findDrawableByLayerId(R.id.mm_tab_inactive_1)).setColor(mColors.getSeparatorColor());
        ((GradientDrawable)inactiveShape.findDrawableByLayerId(R.id.mm_tab_inactive_2)).setColor(mColors.getBackgroundColor());

        if (isDescActive) {
            descriptionLabel.setText(L.get("features//events//eventdetails//label//lbl_description"));
            descriptionLabel.setTextColor(mColors.getFontColor());
            descriptionLabel.disableColorChange();
            descriptionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    descriptionDetail.setVisibility(View.VISIBLE);
                    fileContainer.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.GONE);
                    descriptionLabel.setTextColor(mColors.getFontColor());
                    filesLabel.setTextColor(mColors.getLighterFontColor());
                    noticesLabel.setTextColor(mColors.getLighterFontColor());
                    // setBackground exists only from API 16 (Jelly Bean); older devices use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(activeShape);
                        filesLabel.setBackground(inactiveShape);
                        noticesLabel.setBackground(inactiveShape);
                    } else {
                        descriptionLabel.setBackgroundDrawable(activeShape);
                        filesLabel.setBackgroundDrawable(inactiveShape);
                        noticesLabel.setBackgroundDrawable(inactiveShape);
                    }
                    mActiveTab = (String) descriptionLabel.getText();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                descriptionLabel.setBackground(activeShape);
            } else {
                descriptionLabel.setBackgroundDrawable(activeShape);
            }


            final ImageView arrow = (ImageView) mLayout.findViewById(R.id.moreArrow);
            final MeaRegularTextView moreTv = (MeaRegularTextView) mLayout.findViewById(R.id.moreTV);
            description.setText(Utils.prepareContent(mBlock.getEvent().getDesc()));
            description.setLinkTextColor(mColors.getCorporateLinkColor());
            // Links in the description are routed through LinkToWebView, which is given strings
            // naming the event id and the current convention.
            description.setMovementMethod(new LinkToWebView(getFragmentManager(), "Event: " + mEvent.getId(), "ConventionId: " + mGlobalPreferences.getCurrentConventionString()));
            // After the first layout, a description shorter than 8 lines hides the more control
            // and gets a 16 dp bottom margin instead; a 12-line text keeps the control. The
            // listener removes itself, so this check runs once per build.
            description.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (description.getLineCount() < 8){
                        mLayout.findViewById(R.id.moreLayout).setVisibility(View.GONE);
                        ((RelativeLayout.LayoutParams) description.getLayoutParams()).bottomMargin = (int) net.caldetra.mea.util.Utils.convertDpToPixel(16);
                    }
                    v.removeOnLayoutChangeListener(this);

                }
            });
            arrow.getDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            moreTv.setTextColor(mColors.getCorporateLinkColor());
            moreTv.setText(L.get("features//persons//persondetail//button//btn_more"));
            // Wires the more/less control that expands and collapses the description.
            createDropdownAnimation();
        } else {
            descriptionLabel.setVisibility(View.GONE);
            descriptionDetail.setVisibility(View.GONE);
        }

        // Cleared before filling, so a rebuild from updateNoteViews does not duplicate the file
        // rows.
        fileContainer.removeAllViews();
        if (isFilesActive) {
            // The files label template gets the document count in place of %@, for example 3 when
            // the event has three documents.
            filesLabel.setText(L.get("features//events//eventdetails//label//lbl_files").replace("%@", String.valueOf(documents.size())));
            filesLabel.setTextColor(mColors.getLighterFontColor());
            filesLabel.setBackgroundColor(mColors.getBackgroundColor());
            filesLabel.disableColorChange();
            filesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    descriptionDetail.setVisibility(View.GONE);
                    fileContainer.setVisibility(View.VISIBLE);
                    notesContainer.setVisibility(View.GONE);
                    descriptionLabel.setTextColor(mColors.getLighterFontColor());
                    filesLabel.setTextColor(mColors.getFontColor());
                    noticesLabel.setTextColor(mColors.getLighterFontColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(inactiveShape);
                        filesLabel.setBackground(activeShape);
                        noticesLabel.setBackground(inactiveShape);
                    } else {
                        descriptionLabel.setBackgroundDrawable(inactiveShape);
                        filesLabel.setBackgroundDrawable(activeShape);
                        noticesLabel.setBackgroundDrawable(inactiveShape);
                    }
                    mActiveTab = (String) filesLabel.getText();
                }
            });

            for (int i = 0; i < documents.size(); i++) {
                final Document current =  documents.get(i);
                View item = mActivity.getLayoutInflater().inflate(R.layout.event_detail_file, fileContainer, false);
                MeaMenuIconTextView icon = (MeaMenuIconTextView) item.findViewById(R.id.fileIcon);
                MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.fileName);
                MeaRegularTextView details = (MeaRegularTextView) item.findViewById(R.id.fileDetails);

                icon.setText("\ue99d");
                icon.setTextColor(mColors.getCorporateLinkColor());
                name.setTextColor(mColors.getFontColor());
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setText(current.getDocument_name());

                details.setTextColor(mColors.getFontColor());
                // Sizes use decimal units: 450000 bytes gives 0.45 MB, which is below 1 and shows
                // as 450 KB, while 2345678 bytes shows as 2.3 MB; the stored timestamp is in
                // seconds and is multiplied by 1000 for Date.
                float fileSizeInMB = (float) current.getDocument_size() / 1000 / 1000;
                if (fileSizeInMB < 1) {
                    int fileSizeInKB = Math.round((float) current.getDocument_size() / 1000);
                    details.setText(fileSizeInKB + " KB" + " - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000)), Format.eDateTimeFormats.date));
                } else {
                    details.setText(String.format("%.1f", fileSizeInMB) + " MB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000)), Format.eDateTimeFormats.date));
                }

                // The last row drops its divider so the list ends without a trailing line.
                if (i == documents.size() - 1) {
                    item.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each file opens in the cached PDF viewer by its document id.
                        mViewController.changeFragment(new CachedPdfFragment(current.getId()), true, true, false);
                    }
                });
                fileContainer.addView(item);
            }

            // The files tab starts with the active shape only when there is no description tab in
            // front of it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if(isDescActive) {
                    filesLabel.setBackground(inactiveShape);
                } else {
                    filesLabel.setBackground(activeShape);
                }
            } else {
                if(isDescActive) {
                    filesLabel.setBackgroundDrawable(inactiveShape);
                } else {
                    filesLabel.setBackgroundDrawable(activeShape);
                }
            }
        } else {
            filesLabel.setVisibility(View.GONE);
            fileContainer.setVisibility(View.GONE);
        }

        // The event's notes flag removes the notes tab and its panel entirely.
        if (!mEvent.getNotes()) {
            noticesLabel.setVisibility(View.GONE);
            notesContainer.setVisibility(View.GONE);
        } else {
            noticesLabel.setText(L.get("features//events//eventdetails//label//lbl_notes"));
            noticesLabel.setTextColor(mColors.getLighterFontColor());
            noticesLabel.setBackgroundColor(mColors.getBackgroundColor());
            noticesLabel.disableColorChange();
            noticesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesContainer.setVisibility(View.VISIBLE);
                    descriptionDetail.setVisibility(View.GONE);
                    fileContainer.setVisibility(View.GONE);
                    descriptionLabel.setTextColor(mColors.getLighterFontColor());
                    filesLabel.setTextColor(mColors.getLighterFontColor());
                    noticesLabel.setTextColor(mColors.getFontColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        descriptionLabel.setBackground(inactiveShape);
                        filesLabel.setBackground(inactiveShape);
                        noticesLabel.setBackground(activeShape);
                    } else {
                        descriptionLabel.setBackgroundDrawable(inactiveShape);
                        filesLabel.setBackgroundDrawable(inactiveShape);
                        noticesLabel.setBackgroundDrawable(activeShape);
                    }
                    mActiveTab = (String) noticesLabel.getText();
                }
            });

            // The notes tab starts active only when neither a description nor files tab exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if(!isDescActive && !isFilesActive) {
                    noticesLabel.setBackground(activeShape);
                } else {
                    noticesLabel.setBackground(inactiveShape);
                }
            } else {
                if(!isDescActive && !isFilesActive) {
                    noticesLabel.setBackgroundDrawable(activeShape);
                } else {
                    noticesLabel.setBackgroundDrawable(inactiveShape);
                }
            }


            // A live note shows the event name, a formatted date, edit, share and delete icons and
            // the note text; otherwise only the row that creates a note is shown.
            if ((mEvent.getNote() != null && !mEvent.getNote().getDeleted())) {
                final Note note = mEvent.getNote();
                mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.noteCreateLayout).setVisibility(View.GONE);
                TextView eventName = (TextView) notesContainer.findViewById(R.id.eventName);
                eventName.setText(mEvent.getName());
                eventName.setTextColor(mColors.getLighterFontColor());
                eventName.setTypeface(Typeface.DEFAULT_BOLD);

                TextView noteDateView = (TextView) notesContainer.findViewById(R.id.noteDate);
                String noteDate;
                try {
                    // The note time is parsed with ORIGIN_DATE_TIME_FORMAT and reformatted per the
                    // date preference; if parsing fails, the exception message is shown in place
                    // of the date.
                    if (GlobalPreferences.getInstance().getDateFormat().equals("DMY")) {
                        noteDate = Format.createSimpleDateFormat("EEEE, d. MMMM yyyy, HH:mm", Locale.GERMAN).format((Format.ORIGIN_DATE_TIME_FORMAT).parse(note.getTime()));
                    } else {
                        noteDate = Format.createSimpleDateFormat("EEEE, MMMM d. yyyy, h:mm a", Locale.ENGLISH).format((Format.ORIGIN_DATE_TIME_FORMAT).parse(note.getTime()));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    noteDate = e.getMessage();
                }
                final String date = noteDate;
                noteDateView.setText(date);
                noteDateView.setTextColor(mColors.getLighterFontColor());

                MeaMenuIconTextView editIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.editNote);
                MeaMenuIconTextView shareIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.shareNote);
                MeaMenuIconTextView deleteIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.deleteNote);

                editIcon.setTextColor(mColors.getCorporateLinkColor());
                shareIcon.setTextColor(mColors.getCorporateLinkColor());
                deleteIcon.setTextColor(mColors.getCorporateLinkColor());

                shareIcon.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                editIcon.setVisibility(View.VISIBLE);

                // Onclick listeners of note operations
                editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addOverlay();
                        NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                        noteFragment.setOnDismissListener(noteDismissListener);
                        mViewController.addFragment(noteFragment, true, true, true);
                    }
                });

                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing passes the event, the formatted date string shown on screen and
                        // the raw note text.
                        NoteFragment.shareNote(mEvent, date, note.getText());
                    }
                });

                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting asks for confirmation in the current activity; continuing
                        // deletes the note, syncs user data and rebuilds the note views, while
                        // cancel does nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance().getCurrentActivity());
                        builder.setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice"));
                        builder.setMessage(L.get("generalui//alert//alertmessage//alert_msg_confirm_delete"))
                                .setPositiveButton(L.get("generalui//Button//btn_continue"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        NoteFragment.deleteNote(mEvent);
                                        UserDataHelper.syncUserData();
                                        updateNoteViews();
                                    }
                                })
                                .setNegativeButton(L.get("generalui//Button//btn_cancel"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.create().show();
                    }
                });

                MeaRegularTextView content = (MeaRegularTextView) mLayout.findViewById(R.id.noteContent);
                content.setText(Utils.prepareContent(note.getText()));
                content.setTextColor(mColors.getFontColor());
                content.setVisibility(View.VISIBLE);

                mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.VISIBLE);
            } else {
                mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.GONE);
                mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.GONE);
                mLayout.findViewById(R.id.noteContent).setVisibility(View.GONE);

                RelativeLayout layout = (RelativeLayout) mLayout.findViewById(R.id.noteCreateLayout);
                MeaMenuIconTextView icon = (MeaMenuIconTextView) mLayout.findViewById(R.id.noteCreateIcon);
                MeaRegularTextView label = (MeaRegularTextView) mLayout.findViewById(R.id.noteCreateLabel);
                icon.setTextColor(mColors.getCorporateLinkColor());
                label.setTextColor(mColors.getLighterFontColor());
                label.setText(L.get("features//events//eventdetails//button//btn_add_note"));
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addOverlay();
                        NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                        noteFragment.setOnDismissListener(noteDismissListener);
                        mViewController.addFragment(noteFragment, true, true, true);
                    }
                });
            }

            // When notes are the only tab, its click handler runs at once to open its panel and
            // mark it active.
            if (!(isDescActive) && !(isFilesActive)) {
                noticesLabel.callOnClick();
            }
        }

        // With no description and no notes tab, the files tab is opened the same way.
        if (!isDescActive && !mEvent.getNotes() && isFilesActive) {
            filesLabel.callOnClick();
        }

        // Only valid because addInteractionBar ran earlier in onStart and set the interaction
        // background's visibility.
        if (mLayout.findViewById(R.id.interactionBackground).getVisibility() == View.GONE) {
            mLayout.findViewById(R.id.noInteractionDivider).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.noInteractionDivider).setBackgroundColor(mColors.getBackgroundColor());
        }

        // After a rebuild the previously chosen tab is reopened by matching label texts; a stored
        // text that matches neither the description nor the notes label reopens the files tab.
        if (!mActiveTab.isEmpty()) {
            if (mActiveTab.equals(descriptionLabel.getText())) {
                descriptionLabel.callOnClick();
            } else if (mActiveTab.equals(noticesLabel.getText())) {
                noticesLabel.callOnClick();
            } else {
                filesLabel.callOnClick();
            }
        }
    }

    /**
     * Wires the more/less control under the description: each tap rotates the arrow by 180 degrees
     * one way or the other, and the rotation's listener toggles the ExpandableTextView, scrolls to
     * the tab strip and switches the label between more and less.
     */
    private void createDropdownAnimation() {

        final ScrollView scrollView = (ScrollView) mLayout.findViewById(R.id.eventDetailScrollView);
        scrollView.setSmoothScrollingEnabled(true);
        final ExpandableTextView descTv = (ExpandableTextView)mLayout.findViewById(R.id.descriptionValue);
        // The overshoot interpolator gives the expand and collapse of the description a slight
        // bounce past its end size.
        descTv.setInterpolator(new OvershootInterpolator());
        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        final AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        RotateAnimation mArrowOpening = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        RotateAnimation mArrowClosing = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mArrowOpening.setFillAfter(true);
        mArrowClosing.setFillAfter(true);
        mArrowOpening.setDuration(300);
        mArrowClosing.setDuration(300);

        // Opening toggles the text as the arrow starts turning, then scrolls and changes the label
        // to less once the turn ends.
        mArrowOpening.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                descTv.toggle();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollView.smoothScrollTo(0, (int) mLayout.findViewById(R.id.tabNavigationLayout).getY());
                ((MeaRegularTextView)mLayout.findViewById(R.id.moreTV)).setText(L.get("features//persons//persondetail//button//btn_less"));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Closing does all three steps as the arrow starts turning back: it collapses the text,
        // scrolls to the tab strip and restores the more label.
        mArrowClosing.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                descTv.toggle();
                scrollView.smoothScrollTo(0, (int) mLayout.findViewById(R.id.tabNavigationLayout).getY());
                ((MeaRegularTextView)mLayout.findViewById(R.id.moreTV)).setText(L.get("features//persons//persondetail//button//btn_more"));
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mLayout.findViewById(R.id.moreLayout).setOnClickListener(new View.OnClickListener() {
            // Expansion state lives in the listener, so each build starts collapsed.
            boolean descExpanded = false;
            @Override
            public void onClick(View v) {
                if(descExpanded ){
                    descExpanded = false;
                    mLayout.findViewById(R.id.moreArrow).startAnimation(mArrowClosing);
                } else {
                    descExpanded = true;
                    mLayout.findViewById(R.id.moreArrow).startAnimation(mArrowOpening);
                }
            }
        });
    }

    @Override
    public void onPositiveButtonPressed() {
        // Retries the quiz stored by the timeout or offline path, if one is pending.
        if (mQuizID != -1) {
            sendQuizRequest(mQuizID);
        }
    }

    @Override
    public void onNegativeButtonPressed() {
        // Dismissing the notification drops the pending quiz, so a later retry press does nothing.
        mQuizID = -1L;
    }

    /**
     * Shows the rating bar when the event allows ratings: a logged-in user's stored rating, or the
     * event's local user rating otherwise, sets the starting stars and text, and user changes are
     * posted and saved; on tablets the section then goes into a column.
     */
    private void addFeedback(){
            if(mBlock.getEvent().getEventrating()){
                float rating;
                if (SessionController.getInstance().isLoggedIn()) {
                    EventRatingQueries ratingQueries = new EventRatingQueries();
                    EventRating eventRating = ratingQueries.getUserEventRating(mBlock.getEvent_id());
                    // A logged-in user with no stored rating starts at 0, which shows the
                    // invitation text instead of the rating text.
                    if (eventRating == null ) {
                        rating = 0.0f;
                    } else {
                        rating = eventRating.getRate();
                    }
                } else {
                    rating = mBlock.getEvent().getUserRating();
                }
            final float rate = rating;
            MeaRegularTextView feedbackLabel = (MeaRegularTextView) mLayout.findViewById(R.id.feedbackLabel);
            RatingBar ratingBar = (RatingBar) mLayout.findViewById(R.id.eventRatingBar);
            final MeaRegularTextView ratingText = (MeaRegularTextView) mLayout.findViewById(R.id.ratingBarText);

            feedbackLabel.setText(L.get("features//events//eventdetails//label//lbl_feedback"));
            feedbackLabel.setTextColor(mColors.getLighterFontColor());
            feedbackLabel.setBackgroundColor(mColors.getBackgroundColor());
            // The three layers of the bar's progress drawable are all tinted with the link color.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(0).setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            // The bar first takes the event's local rating and is then overwritten with the user's
            // rating when that is non-zero; these calls fire the change listener, which the state
            // flag keeps from posting.
            ratingBar.setRating(mBlock.getEvent().getUserRating());
            ratingText.setTextColor(mColors.getLighterFontColor());
            if (rate == 0.0f) {
                ratingText.setText(L.get("features//events//eventdetails//label//lbl_feedback_text"));
            } else {
                // The text shows the rating truncated to whole stars, so 3.5 reads as 3.
                ratingText.setText(L.get("features//events//eventdetails//label//lbl_feedback_rating").replace("%@", String.valueOf((int) rating)));
                ratingBar.setRating(rate);
            }

            // mOldRating starts at the loaded rating, so a listener call with the same value is
            // ignored as well as calls made while the flag is off.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                float mOldRating = rate;

                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    if (mOldRating != v && validStateForRatingListenerToWork) { //Rating Changed
                        mOldRating = v;
                        // The rating is sent as an int, truncating half stars: a change to 4.5
                        // posts 4, stores 4 for a logged-in user and shows 4.
                        mNetworkController.handleRequest(EEventType.postRating, (int) mEvent.getId(), (int) mOldRating);

                        // Without a login the rating is kept on the event entity; with one it is
                        // saved as the user's event rating and user data is synced.
                        if(!SessionController.getInstance().isLoggedIn()) {
                            mBlock.getEvent().setUserRating(mOldRating);
                        } else {
                            EventRatingQueries ratingQueries = new EventRatingQueries();
                            ratingQueries.createUserEventRating(mEventID, (int) mOldRating);
                            UserDataHelper.syncUserData();
                        }

                        ratingText.setText(L.get("features//events//eventdetails//label//lbl_feedback_rating").replace("%@", String.valueOf((int) mOldRating)));
                        Toast.makeText(mActivity, L.get("features//events//eventdetails//label//msg_rate_success"), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // On tablets the feedback block is shown and handed to addLeftOrRight to be placed in
            // a column.
            if(Utils.isTablet(mActivity)){
                RelativeLayout feedBackDetail = (RelativeLayout) mLayout.findViewById(R.id.feedbackDetail);
                mLayout.findViewById(R.id.feedbackDetail).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.feedbackLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(feedBackDetail);
            }
        } else {
            mLayout.findViewById(R.id.feedbackLabel).setVisibility(View.GONE);
            mLayout.findViewById(R.id.feedbackLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Lists the event's speakers in SpeakerComparator order, each with a photo loaded by Glide
     * over a 60 dp letter tile built from the first and last name, a name with optional title, and
     * company details; each row opens the speaker's person page.
     */
    private void addSpeaker() {
        final LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.speakerLayout);
        MeaRegularTextView speakerLabel = (MeaRegularTextView) mLayout.findViewById(R.id.speakerLabel);
        speakerLabel.setTextColor(mColors.getLighterFontColor());
        speakerLabel.setBackgroundColor(mColors.getBackgroundColor());

        List<EventsHaveSpeakers> ehsList = mBlock.getEvent().getEventsHaveSpeakersList();
        SpeakerComparator speakerComp = new SpeakerComparator();
        // The list from the event is sorted in place before rows are built, so row order follows
        // the comparator.
        Collections.sort(ehsList, speakerComp);
        container.removeAllViews();

        if (ehsList.size() > 0) {
        // One speaker gets the singular label, any larger number the plural.
        if (ehsList.size() == 1) {
            speakerLabel.setText(L.get("features//events//eventdetails//label//lbl_speaker"));
        } else {
            speakerLabel.setText(L.get("features//events//eventdetails//label//lbl_speakers"));
        }

            for (int i = 0; i < ehsList.size(); i++) {
                final Person speaker = ehsList.get(i).getPerson();
                View item = mActivity.getLayoutInflater().inflate(R.layout.item_speaker_event, container, false);
                RoundedImageViewGlide image = (RoundedImageViewGlide) item.findViewById(R.id.image);
                MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.name);
                MeaRegularTextView organization = (MeaRegularTextView) item.findViewById(R.id.organization);
                MeaRegularTextView position = (MeaRegularTextView) item.findViewById(R.id.position);

                LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
                tileProvider.changeDimension((int)Utils.convertDpToPixel(60), (int)Utils.convertDpToPixel(60));
                Bitmap letterTile = tileProvider.getLetterTile(speaker.getFirstname(), speaker.getLastname());
                Glide.with(mActivity).load(speaker.getThumbnailPath()).placeholder(new BitmapDrawable(mActivity.getResources(), letterTile)).dontAnimate().into(image);

                String speakerName = "";
                // A non-empty title is put before the name, so a title of Dr. gives "Dr. first
                // last".
                if(!speaker.getTitle().isEmpty()){
                    speakerName += speaker.getTitle() + " ";
                }
                speakerName += speaker.getFirstname() + " " + speaker.getLastname();
                name.setText(speakerName);
                name.setTextColor(mColors.getFontColor());
                name.setTypeface(Typeface.DEFAULT_BOLD);

                // The company row is hidden only when both company and position are empty; if one
                // is set, both texts are filled in and the empty one shows nothing.
                if (speaker.getCompany().isEmpty() && speaker.getCompanyPosition().isEmpty()){
                    item.findViewById(R.id.companyContainer).setVisibility(View.GONE);
                } else {
                    organization.setText(speaker.getCompany());
                    organization.setTextColor(mColors.getFontColor());
                    position.setText(speaker.getCompanyPosition());
                    position.setTextColor(mColors.getLighterFontColor());
                }

                // The last speaker row drops its divider.
                if (i == mBlock.getEvent().getEventsHaveSpeakersList().size()-1) {
                    item.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewController.changeFragment(new PersonsDetailsFragment(speaker.getID()), true, true, false);
                    }
                });
                container.addView(item);
            }
            if (Utils.isTablet(mActivity)) {
                RelativeLayout speakerDetail = (RelativeLayout) mLayout.findViewById(R.id.speakerDetail);
                speakerDetail.setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.speakerLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(speakerDetail);
            }
        } else {
            container.setVisibility(View.GONE);
            mLayout.findViewById(R.id.speakerLabel).setVisibility(View.GONE);
            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.speakerDivider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists the block's child blocks as schedule rows; each child is wrapped in EventData to get
     * its start and end, speakers and room, a custom event opens the custom schedule page, and any
     * other opens a new detail page for that child.
     */
    private void addSubsessions() {
        final LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.subsessionLayout);
        MeaRegularTextView subsessionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.subsessionLabel);
        subsessionLabel.setText(L.get("features//events//eventdetails//label//lbl_subsession"));
        subsessionLabel.setTextColor(mColors.getLighterFontColor());
        subsessionLabel.setBackgroundColor(mColors.getBackgroundColor());

        List<Block> childs = BlockQueries.getInstance().getAllChildsForBlockId(mBlock.getId());
        container.removeAllViews();
        if (childs.size() > 0) {
            for (int i = 0; i < childs.size(); i++) {
                Block current = childs.get(i);
                final EventData currentEventData = new EventData(current.getDay(), current, current.getEvent(), current.getInPlaner()) {
                    @Override
                    public String initSearchTerm() {
                        return null;
                    }
                };

                View item = mActivity.getLayoutInflater().inflate(R.layout.item_event_subsession, container, false);

                MeaRegularTextView startTime = (MeaRegularTextView) item.findViewById(R.id.startTime);
                View timeDivider = item.findViewById(R.id.timeDivider);
                MeaRegularTextView endTime = (MeaRegularTextView) item.findViewById(R.id.endTime);
                MeaMenuIconTextView reminder = (MeaMenuIconTextView) item.findViewById(R.id.reminderIcon);
                MeaRegularTextView running = (MeaRegularTextView) item.findViewById(R.id.currentlyRunning);
                MeaRegularTextView title = (MeaRegularTextView) item.findViewById(R.id.eventTitle);
                MeaRegularTextView speakers = (MeaRegularTextView) item.findViewById(R.id.eventSpeaker);
                LinearLayout roomLayout = (LinearLayout) item.findViewById(R.id.roomLayout);
                MeaMenuIconTextView roomIcon = (MeaMenuIconTextView) item.findViewById(R.id.roomIcon);
                MeaRegularTextView room = (MeaRegularTextView) item.findViewById(R.id.eventRoom);
                MeaLinearLayout eventListEntry = (MeaLinearLayout) item.findViewById(R.id.eventListEntryLayout);

                // A child without an end time shows the "from" label, with its placeholder removed
                // and trimmed, above the start time on a new line, and hides the divider and end
                // time.
                if (!Utils.hasContent(currentEventData.mBlock.getEnd())) {
                    timeDivider.setVisibility(View.GONE);
                    endTime.setVisibility(View.GONE);
                    startTime.setText(Utils.replaceInFormat(L.get("features//events//label//lbl_time_from"), "").trim() + "\n"+ Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                } else {
                    startTime.setVisibility(View.VISIBLE);
                    startTime.setText(Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    startTime.setTextColor(mColors.getFontColor());
                    timeDivider.setVisibility(View.VISIBLE);
                    timeDivider.setBackgroundColor(mColors.getFontColor());
                    endTime.setVisibility(View.VISIBLE);
                    endTime.setTextColor(mColors.getFontColor());
                    endTime.setText(Format.convert(currentEventData.mEndTime, Format.eDateTimeFormats.time));
                }

                // The live badge uses the same running check as the schedule list; mutate() keeps
                // the recolored badge background from changing other views that share the same
                // drawable state.
                if (EventListAdapterBase.isEventCurrentlyRunning(currentEventData))
                {
                    running.setVisibility(View.VISIBLE);
                    running.setText(L.get("features//schedule//label//lbl_live"));
                    running.setTypeface(Typeface.DEFAULT_BOLD);
                    running.setTextColor(mColors.getCorporateContrastColor());
                    running.getBackground().mutate().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    running.setVisibility(View.GONE);
                }



                title.setText(currentEventData.mEvent.getName());
                title.setTextColor(mColors.getFontColor());

                if (Utils.hasContent(currentEventData.mSpeakers)) {
                    speakers.setVisibility(View.VISIBLE);
                    speakers.setText(currentEventData.mSpeakers);
                    speakers.setTextColor(mColors.getFontColor());
                } else {
                    speakers.setVisibility(View.GONE);
                }

                if(Utils.hasContent(currentEventData.mRoom)){
                    roomLayout.setVisibility(View.VISIBLE);
                    room.setText(currentEventData.mRoom);
                    room.setTextColor(mColors.getLighterFontColor());
                    roomIcon.setTextColor(mColors.getLighterFontColor());
                } else {
                    roomLayout.setVisibility(View.GONE);
                }

                eventListEntry.enableColorChange();

                // Custom events open CustomScheduleFragment for the event and day; other children
                // open an EventDetailsFragment built with the child's event and block ids, after
                // hiding the keyboard.
                if (currentEventData.mIsCustomEvent) {
                    eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScheduleFragment fragment = new CustomScheduleFragment(currentEventData.mEvent.getId(), currentEventData.mDay);
                            fragment.setComingFromList(true);
                            ViewController.getInstance().changeFragment(fragment, true, false);
                        }
                    });
                } else {
                    eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.hideKeyboard(v, mActivity);
                            EventDetailsFragment eventDetailFragment = new EventDetailsFragment(currentEventData.mEvent.getId(), currentEventData.mBlock.getId());
                            ViewController.getInstance().changeFragment(eventDetailFragment, true, true);
                        }
                    });
                }

                // The last subsession row drops its divider.
                if (i == childs.size() - 1) {
                    item.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                container.addView(item);
            }
            if (Utils.isTablet(mActivity)) {
                RelativeLayout subsessionDetail = (RelativeLayout) mLayout.findViewById(R.id.subsessionDetail);
                subsessionDetail.setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.subsessionLayout).setBackgroundColor(mColors.getLighterBackgroundColor());
                addLeftOrRight(subsessionDetail);
            }
        } else {
            container.setVisibility(View.GONE);
            mLayout.findViewById(R.id.subsessionLabel).setVisibility(View.GONE);
            if (!Utils.isTablet(mActivity)) {
                mLayout.findViewById(R.id.subsessionDivider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tablet version of the description, files and notes sections: no tabs, each section is shown
     * on its own and handed to addLeftOrRight to go into a column.
     */
    private void addViewFromTabNavigationOnTablet() {
        final MeaRegularTextView descriptionLabel = (MeaRegularTextView) mLayout.findViewById(R.id.descriptionLabel);
        final MeaRegularTextView description =  (MeaRegularTextView) mLayout.findViewById(R.id.descriptionValue);
        final RelativeLayout descriptionDetail = (RelativeLayout) mLayout.findViewById(R.id.descriptionDetail);


        final List<Document> documents = DocumentQueries.getInstance().getDocumentsListByEventId(mEvent.getId());
        final MeaRegularTextView filesLabel = (MeaRegularTextView) mLayout.findViewById(R.id.filesLabel);
        final LinearLayout fileContainer = (LinearLayout) mLayout.findViewById(R.id.filesContainer);
        final RelativeLayout filesDetail = (RelativeLayout) mLayout.findViewById(R.id.filesDetail);

        final LinearLayout notesContainer = (LinearLayout) mLayout.findViewById(R.id.notesContainer);

        // The description is trimmed first here, so text made only of whitespace counts as no
        // description and the section stays hidden.
        boolean isDescActive = (!mBlock.getEvent().getDesc().trim().isEmpty()) ? true : false;
        boolean isFilesActive = (documents.size() > 0) ? true : false;


        if (isDescActive) {
            descriptionLabel.setText(L.get("features//events//eventdetails//label//lbl_description"));
            descriptionLabel.setTextColor(mColors.getLighterFontColor());
            description.setText(Utils.prepareContent(mBlock.getEvent().getDesc()));
            description.setBackgroundColor(mColors.getLighterBackgroundColor());
            description.setLinkTextColor(mColors.getCorporateLinkColor());
            description.setMovementMethod(new LinkToWebView(getFragmentManager(), "Event: " + mEvent.getId(), "ConventionId: " + mGlobalPreferences.getCurrentConventionString()));
            descriptionDetail.setVisibility(View.VISIBLE);
            addLeftOrRight(descriptionDetail);
        }

        if(isFilesActive) {
            filesLabel.setText(L.get("features//events//eventdetails//label//lbl_files").replace("%@", String.valueOf(documents.size())));
            filesLabel.setTextColor(mColors.getLighterFontColor());
            filesLabel.setBackgroundColor(mColors.getBackgroundColor());
            fileContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
            fileContainer.removeAllViews();

            for (int i = 0; i < documents.size(); i++) {
                final Document current =  documents.get(i);
                View item = mActivity.getLayoutInflater().inflate(R.layout.event_detail_file, fileContainer, false);
                MeaMenuIconTextView icon = (MeaMenuIconTextView) item.findViewById(R.id.fileIcon);
                MeaRegularTextView name = (MeaRegularTextView) item.findViewById(R.id.fileName);
                MeaRegularTextView details = (MeaRegularTextView) item.findViewById(R.id.fileDetails);

                icon.setText("\ue99d");
                icon.setTextColor(mColors.getCorporateLinkColor());
                name.setTextColor(mColors.getFontColor());
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setText(current.getDocument_name());
                details.setTextColor(mColors.getFontColor());

                // File sizes and dates are formatted the same way as on the phone tabs: bytes
                // divided by 1000 twice, KB below 1 MB and one decimal MB above, timestamps in
                // seconds times 1000.
                float fileSizeInMB = (float) current.getDocument_size()  / 1000 / 1000;
                if (fileSizeInMB < 1) {
                    int fileSizeInKB = Math.round((float) current.getDocument_size() / 1000);
                    details.setText(fileSizeInKB  + " KB" + " - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000)), Format.eDateTimeFormats.date));
                } else {
                    details.setText(String.format("%.1f", fileSizeInMB) + " MB - " + Format.convert(Format.ORIGIN_DATE_FORMAT.format(new Date(current.getDocument_ts() * 1000)), Format.eDateTimeFormats.date));
                }

                if (i == documents.size() -1) {
                    item.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewController.changeFragment(new CachedPdfFragment(current.getId()), true, true, false);
                    }
                });
                fileContainer.addView(item);
            }
            filesDetail.setVisibility(View.VISIBLE);
            addLeftOrRight(filesDetail);
        }

        final RelativeLayout layout = (RelativeLayout) mLayout.findViewById(R.id.noteCreateLayout);
        MeaRegularTextView noticesLabel= (MeaRegularTextView) mLayout.findViewById(R.id.noticesLabel);

        if (!mEvent.getNotes()) {
            notesContainer.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            if (!Utils.isTablet(mActivity)) {
                noticesLabel.setVisibility(View.GONE);
            }
        } else {
            if (!Utils.isTablet(mActivity)) {
                noticesLabel.setVisibility(View.VISIBLE);
            }
            notesContainer.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
        notesContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        // On tablets the notes section gets its own header label, since there is no tab label
        // above it.
        if (Utils.isTablet(mActivity)) {
            MeaRegularTextView header = (MeaRegularTextView) mLayout.findViewById(R.id.noteLabel);
            header.setText(L.get("features//events//eventdetails//label//lbl_notes"));
            header.setTextColor(mColors.getLighterFontColor());
            header.setBackgroundColor(mColors.getBackgroundColor());
        }

        // The note block mirrors the phone version: a live note shows name, date, actions and
        // text, and otherwise only the create row is shown.
        if ((mEvent.getNote() != null && !mEvent.getNote().getDeleted())) {
            mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.noteCreateLayout).setVisibility(View.GONE);
            final Note note = mEvent.getNote();
            TextView eventName = (TextView) notesContainer.findViewById(R.id.eventName);
            eventName.setText(mEvent.getName());
            eventName.setTextColor(mColors.getLighterFontColor());
            eventName.setTypeface(Typeface.DEFAULT_BOLD);

            TextView noteDateView = (TextView) notesContainer.findViewById(R.id.noteDate);
            String noteDate;
            try {
                // The note time is parsed with ORIGIN_DATE_TIME_FORMAT and formatted per the date
                // preference; on a parse failure the exception message is shown as the date.
                if(GlobalPreferences.getInstance().getDateFormat().equals("DMY")) {
                    noteDate = Format.createSimpleDateFormat("EEEE, d. MMMM yyyy, HH:mm", Locale.GERMAN).format((Format.ORIGIN_DATE_TIME_FORMAT).parse(note.getTime()));
                } else {
                    noteDate = Format.createSimpleDateFormat("EEEE, MMMM d. yyyy, h:mm a", Locale.ENGLISH).format((Format.ORIGIN_DATE_TIME_FORMAT).parse(note.getTime()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                noteDate = e.getMessage();
            }
            final String date = noteDate;
            noteDateView.setText(date);
            noteDateView.setTextColor(mColors.getLighterFontColor());

            MeaMenuIconTextView editIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.editNote);
            MeaMenuIconTextView shareIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.shareNote);
            MeaMenuIconTextView deleteIcon = (MeaMenuIconTextView) notesContainer.findViewById(R.id.deleteNote);

            shareIcon.setTextColor(mColors.getCorporateLinkColor());
            shareIcon.setVisibility(View.VISIBLE);
            deleteIcon.setTextColor(mColors.getCorporateLinkColor());
            deleteIcon.setVisibility(View.VISIBLE);
            editIcon.setTextColor(mColors.getCorporateLinkColor());
            editIcon.setVisibility(View.VISIBLE);
            // Onclick listeners of note operations
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addOverlay();
                    NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                    noteFragment.setOnDismissListener(noteDismissListener);
                    mViewController.addFragment(noteFragment, true, true, true);
                }
            });
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteFragment.shareNote(mEvent, date, note.getText());
                }
            });
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion asks for confirmation in the current activity and, on continue,
                    // deletes, syncs and rebuilds the note views.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Controller.getInstance().getCurrentActivity());
                    builder.setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice"));
                    builder.setMessage(L.get("generalui//alert//alertmessage//alert_msg_confirm_delete"))
                            .setPositiveButton(L.get("generalui//Button//btn_continue"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    NoteFragment.deleteNote(mEvent);
                                    UserDataHelper.syncUserData();
                                    updateNoteViews();
                                }
                            })
                            .setNegativeButton(L.get("generalui//Button//btn_cancel"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.create().show();
                }
            });

            MeaRegularTextView content = (MeaRegularTextView) mLayout.findViewById(R.id.noteContent);
            content.setText(Utils.prepareContent(note.getText()));
            content.setTextColor(mColors.getFontColor());
            content.setVisibility(View.VISIBLE);

            mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.VISIBLE);
        } else {
            mLayout.findViewById(R.id.noteContentDivider).setVisibility(View.GONE);
            mLayout.findViewById(R.id.noteContent).setVisibility(View.GONE);
            mLayout.findViewById(R.id.eventInfoLayout).setVisibility(View.GONE);

            layout.setVisibility(View.VISIBLE);
            MeaMenuIconTextView icon = (MeaMenuIconTextView) mLayout.findViewById(R.id.noteCreateIcon);
            MeaRegularTextView label = (MeaRegularTextView) mLayout.findViewById(R.id.noteCreateLabel);
            icon.setTextColor(mColors.getCorporateLinkColor());
            label.setTextColor(mColors.getLighterFontColor());
            label.setText(L.get("features//events//eventdetails//button//btn_add_note"));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addOverlay();
                    NoteFragment noteFragment = new NoteFragment(mEvent.getId());
                    noteFragment.setOnDismissListener(noteDismissListener);
                    mViewController.addFragment(noteFragment, true, true, true);
                }
            });
        }
        // The notes container is placed in every case; when it is GONE its height is 0, so it adds
        // nothing to the column totals.
        addLeftOrRight(notesContainer);
    }

    /**
     * Moves a section into the left or right tablet column once layout has run, so the section's
     * real height is known and can be added to that column's running total.
     */
    private void addLeftOrRight(final View view){
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener detaches once the view has a non-zero height, or at once for a
                // view that is GONE and never gets one. While a shown view measures 0 the listener
                // stays attached, and the move runs again on the next layout pass.
                if(view.getViewTreeObserver().isAlive()) {
                    if(view.getHeight() > 0 || view.getVisibility() == View.GONE) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }

                // Placement rule: while the left column is empty a section goes left; after that a
                // section goes right when the left total is at least the right total, and left
                // otherwise.
                LinearLayout leftContainer = (LinearLayout) mLayout.findViewById(R.id.leftContainer);
                LinearLayout rightContainer = (LinearLayout) mLayout.findViewById(R.id.rightContainer);
                // Worked example: sections of 400, 200, 300 and 150 pixels end up with totals left
                // 400, then right 200, then right 500, then left 550.
                if(mLeftHeight != 0 && mLeftHeight >= mRightHeight) {
                    mRightHeight += view.getHeight();
                    ((ViewGroup)view.getParent()).removeView(view);
                    rightContainer.addView(view);
                } else {
                    mLeftHeight += view.getHeight();
                    ((ViewGroup)view.getParent()).removeView(view);
                    leftContainer.addView(view);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Balanced with addNotificationButtonListener in onCreateView.
        mNotificationController.removeNotificationButtonListener(this);
        super.onDestroyView();
    }

    /**
     * The ids are saved only when a block was loaded; onActivityCreated reads them back when the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mBlock != null) {
            outState.putLong("eventID", mEventID);
            outState.putLong("blockID", mBlock.getId());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the event after recreation through the empty constructor, before onStart builds
        // the page from it.
        if (savedInstanceState != null && mEvent == null) {
            // A temporary fragment is built with the loading constructor so its queries run again,
            // and its loaded fields are copied into this instance.
            EventDetailsFragment loaded = new EventDetailsFragment(savedInstanceState.getLong("eventID"), savedInstanceState.getLong("blockID"));
            mEventID = loaded.mEventID;
            mEvent = loaded.mEvent;
            mBlock = loaded.mBlock;
            mListEventsHaveVotings = loaded.mListEventsHaveVotings;
            mListEventsHaveWalls = loaded.mListEventsHaveWalls;
            mListEventsHaveQuiz = loaded.mListEventsHaveQuiz;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addNetworkListener in onStart, so no network results arrive while the page
        // is paused.
        mNetworkController.removeNetworkListener(this);
    }

    /**
     * Ignores results once the activity is gone; data[0] is read as a String result, and a result
     * that is neither null nor "-1" counts as success.
     */
    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        Log.e(TAG, "onNetworkTaskFinished");
        super.onNetworkTaskFinished(type, data);

        if (mActivity == null || mActivity.isDestroyed()) {
            return;
        }

        String result = (String) data[0];
        if (type.equals(EEventType.postRating) && result != null && !result.equals("-1")) {
            // A successful rating post writes the event entity back through its DAO update.
            mBlock.getEvent().update();
        }

        // After a configuration load the back button is shown and the menu button disabled again.
        if (type.equals(EEventType.getConfiguration) && result != null && !result.equals("-1")){
            enableBackButton();
            disableMenuButton();
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String mName) {

    }

    public  void setComingFromListTrue(){

    }

    public void setComingFromMySchedule(){}

    /**
     * Reports true from onSingleTapUp only, so the gesture detector confirms a single tap while
     * every other gesture stays unhandled.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Covers the page with a translucent full-size layer while a note dialog is open; its empty
     * click listener takes taps so the page below cannot be used, and network results are held off
     * until removeOverlay. The root view must be a LinearLayout for the casts here.
     */
    private void addOverlay() {
        mNetworkController.removeNetworkListener(this);
        overlay = new RelativeLayout(mLayout.getContext());
        RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setTag("EventDetailOverlay");
        overlay.setLayoutParams(overlayLp);
        overlay.setBackgroundColor(Color.parseColor("#40000000"));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ((LinearLayout)mLayout).addView(overlay);
    }

    /**
     * Undoes addOverlay: the network listener is added again, the overlay view is removed, and the
     * back button and status bar color are restored after the dialog.
     */
    private void removeOverlay() {
        mNetworkController.addNetworkListener(this);
        ((LinearLayout)mLayout).removeView(overlay);
        enableBackButton();
        coloringStatusBar();
    }

    /**
     * Rebuilds the sections that depend on the note after the note dialog closes or a note is
     * deleted; the rating flag is off during the rebuild so addFeedback's setRating calls do not
     * post a rating.
     */
    private void updateNoteViews() {
        validStateForRatingListenerToWork = false;
        // The export icon is tinted with the contrast color again during the rebuild.
        getExportView().getDrawable().setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
        // The event and its note are reloaded from the database so the new or deleted note is
        // seen.
        mEvent.refresh();
        if (mEvent.getNote() != null) {
            mEvent.getNote().refresh();
        }
        addActionBar();
        // Phones rebuild only the tabs; tablets reset the column heights and rebuild every column
        // section, so addLeftOrRight places all of them afresh.
        if (!Utils.isTablet(mActivity)) {
            addTabNavigation();
        } else {
            mLeftHeight = 0;
            mRightHeight = 0;
            mLayout.findViewById(R.id.columnLayout).setBackgroundColor(mColors.getBackgroundColor());
            addViewFromTabNavigationOnTablet();
            addFeedback();
            addSpeaker();
            addSubsessions();
        }
        validStateForRatingListenerToWork = true;
    }
}
