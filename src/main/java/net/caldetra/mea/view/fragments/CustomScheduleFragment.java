/*
 * Shows a form for creating or editing a personal schedule appointment (a CustomEvent) tied to a
 * Day, and stores it through the greenDao CustomEventDao. The constructor picks the mode: given a
 * Day it starts in CREATE, and given an event id it loads the stored event and starts in EDIT.
 * onStart wires the time pickers, date dialog, text fields and buttons, then fills the fields once
 * through defaultInputFields or initInputFields, guarded by mFieldInitialized. Create, Save and
 * confirmed Delete each write the event, call UserDataHelper.syncUserData and pop the back stack,
 * while checkButtonClickable gates the active button on the title and the date dialog.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.database.customQueries.DayQueries;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.view.customViews.DateDialog;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.TimeEdit;

public class CustomScheduleFragment extends MeaFragment {

    //region variables
    private static String mName;
    private static final String TAG = CustomScheduleFragment.class.getSimpleName();

    /**
     * Set by the two argument constructors; onStart reads it to decide whether Create or the
     * Save/Delete pair is shown and which fill routine runs.
     */
    private Mode mCurrentMode;

    /**
     * Loaded event in EDIT mode and null in CREATE mode, which confirmLeaveClicked relies on to
     * let a new appointment's form close without validation.
     */
    private CustomEvent mCurrentEvent;
    /**
     * Day the event belongs to; updateEvent replaces it with the available day whose formatted
     * date matches the date text, and defaultInputFields may move it to the first available day.
     */
    private Day mSelectedDay;

    private DateDialog mDateDialog;

    private TimeEdit mTimeEditStart;
    private TimeEdit mTimeEditEnd;

    private TextView mEditDate;
    private EditText mEditTitle;
    private EditText mEditNote;

    /**
     * Initialised while the instance is constructed from the session field inherited from
     * MeaFragment, so that session must already exist at that point.
     */
    private final CustomEventDao mDao = mDaoSession.getCustomEventDao();
    /**
     * mFieldInitialized stops onStart from refilling the fields, so the user's input survives a
     * stop and start; mComingFromList is set through setComingFromList.
     */
    private boolean mComingFromList = false, mFieldInitialized = false;

    private View mCustomScheduleLayout;
    private MeaButton mCreateButton;
    private MeaButton mSaveButton;
    /**
     * Updated by the start TimeEdit listener or a fill routine and copied unchanged into the event
     * by updateEvent.
     */
    private String selectedStartTime = "NA";
    /**
     * Null means the appointment has no end time, in which case validInputs skips the start/end
     * order check.
     */
    private String selectedEndTime = null;
    /**
     * Day date in the form stored on Day, shown through Format.convertDayFormat and compared as a
     * string with today in defaultInputFields.
     */
    private String mDefaultDate;
    //endregion

    public enum Mode
    {
        CREATE, EDIT
    }

    public CustomScheduleFragment() {
    }

    /**
     * Create Mode
     * Creates new custom Event (myschedule)
     */
    public CustomScheduleFragment(Day selectedDay){
        mCurrentMode = Mode.CREATE;
        mSelectedDay = selectedDay;
        // Default date comes from the given day; defaultInputFields may still replace it when it
        // is not later than today.
        mDefaultDate = mSelectedDay.getDay_date();
    }

    /**
     * Edit Mode
     * Edits currently selected custom event (myschedule)
     */
    public CustomScheduleFragment(long eventID, Day selectedDay) {
        mCurrentMode = Mode.EDIT;
        mCurrentEvent = mDaoSession.getCustomEventDao().load(eventID);
        // The displayed date comes from the event's own stored day, loaded by its day id, not from
        // the selectedDay argument.
        mDefaultDate = mDaoSession.getDayDao().loadDeep(mCurrentEvent.getDayId()).getDay_date();
        // remove seconds from the stored times
        mCurrentEvent.setStart(removeSeconds(mCurrentEvent.getStart()));
        // End is optional, so it is trimmed only when set; for example 14:30:00 becomes 14:30
        // while a null end stays null.
        if (mCurrentEvent.getEnd() != null) {
            mCurrentEvent.setEnd(removeSeconds(mCurrentEvent.getEnd()));
        }
        mSelectedDay = selectedDay;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView");
        mCustomScheduleLayout = inflater.inflate(R.layout.custom_schedule, container, false);
        mCustomScheduleLayout.setBackgroundColor(mColors.getBackgroundColor());

        // Skipped when no day is set, which only the no-argument constructor allows.
        if (mSelectedDay != null) {
            ScheduleFragment.setBackFromEventDetailsTrue(mSelectedDay);
        }

        return mCustomScheduleLayout;
    }

    @Override
    public void onResume() {
        disableMenuButton();
        // ADJUST_PAN pans the window so the focused field stays visible above the soft keyboard
        // without resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Re-enables the menu button that onResume and onStart disabled while this form was shown.
        enableMenuButton();
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "OnStart");

        // CREATE title; the EDIT branch further down overwrites it.
        setTitle(L.get("features//myplanner//navigation//nav_title_new_appointment"));

        // Holds the Save and Delete buttons; the EDIT branch makes it visible.
        final View editButtons = mCustomScheduleLayout.findViewById(R.id.editButtons);

        mTimeEditStart = new TimeEdit(mActivity,
                ((TextView) mCustomScheduleLayout.findViewById(R.id.editStart)),
                (TextView) mCustomScheduleLayout.findViewById(R.id.startTextView),
                (RelativeLayout) mCustomScheduleLayout.findViewById(R.id.editStartLayout));
        mTimeEditStart.setTextColor(mColors.getFontColor());
        // Keeps the latest picked start time for updateEvent.
        mTimeEditStart.setTimeEditListener(new TimeEdit.TimeEditListener() {
            @Override
            public void onTimeSelected(String time) {
                selectedStartTime = time;
            }
        });

        mTimeEditEnd = new TimeEdit(mActivity,
                ((TextView) mCustomScheduleLayout.findViewById(R.id.editEnd)),
                (TextView) mCustomScheduleLayout.findViewById(R.id.endTextView),
                (RelativeLayout) mCustomScheduleLayout.findViewById(R.id.editEndLayout));
        mTimeEditEnd.setTextColor(mColors.getFontColor());
        mTimeEditEnd.setHintTextColor(mColors.getFontColor());
        // The hint stands in while no end time is chosen; until the listener fires,
        // selectedEndTime stays null, or the stored end in EDIT mode.
        mTimeEditEnd.setHint(L.get("features//myplanner//label//lbl_without_endtime"));
        mTimeEditEnd.setTimeEditListener(new TimeEdit.TimeEditListener() {
            @Override
            public void onTimeSelected(String time) {
                selectedEndTime = time;
            }
        });

        //Date
        mEditDate = (TextView) mCustomScheduleLayout.findViewById(R.id.editDate);
        mEditDate.setTextColor(mColors.getFontColor());

        //Header
        TextView headerText = (TextView) mCustomScheduleLayout.findViewById(R.id.headerText);
        headerText.setText(L.get("features//myplanner//label//lbl_create_appointment"));
        headerText.setTextColor(mColors.getFontColor());

        //Create
        mCreateButton = (MeaButton) mCustomScheduleLayout.findViewById(R.id.addEventButton);
        mCreateButton.setText(L.get("features//myplanner//button//btn_create"));
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh event from the form; only if validInputs passes is it marked
                // temporary, inserted, synced, the form closed and the menu counter refreshed.
                CustomEvent newEvent = updateEvent(new CustomEvent());

                if (validInputs(newEvent)) {
                    newEvent.setIsTemp(true);
                    mDao.insert(newEvent);
                    UserDataHelper.syncUserData();

                    mActivity.getSupportFragmentManager().popBackStack();
                    MainMenuFragment.getInstance().updateMenuCounter();
                }
            }
        });

        //Save
        mSaveButton = (MeaButton) editButtons.findViewById(R.id.saveButton);
        mSaveButton.setText(L.get("generalui//button//btn_save"));
        mSaveButton.setTextColor(mColors.getBackgroundColor());
        mSaveButton.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Overwrites the loaded event with the form values, then insertOrReplace writes it
                // over the stored row with the same key.
                mCurrentEvent = updateEvent(mCurrentEvent);

                if (validInputs(mCurrentEvent)) {
                    mDao.insertOrReplace(mCurrentEvent);
                    UserDataHelper.syncUserData();

                    mActivity.getSupportFragmentManager().popBackStack();
                }

            }
        });

        //Delete
        MeaButton deleteButton = (MeaButton) editButtons.findViewById(R.id.deleteButton);
        deleteButton.setText(L.get("generalui//button//btn_delete"));
        deleteButton.setTextColor(mColors.getBackgroundColor());
        deleteButton.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
        // Delete goes through a confirmation dialog in deleteClick rather than acting immediately.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteClick();
            }
        });


        //Day
        RelativeLayout editDayLayout = (RelativeLayout) mCustomScheduleLayout.findViewById(R.id.editDayLayout);
        editDayLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        editDayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDateDialog is assigned further down in this same onStart, before any click can
                // reach this listener.
                mDateDialog.show();
            }
        });

        // Only current and following days can be picked; with none, Create is disabled and dimmed
        // to half opacity.
        List<Day> days = DayQueries.getInstance().getCurrentAndFollowingDays();
        if (days.size() == 0) {
            mCreateButton.setEnabled(false);
            mCreateButton.setAlpha(0.5f);
        } else {
            mCreateButton.setEnabled(true);
            mCreateButton.setAlpha(1f);
        }

        // Set up days-adapter for date dialog
        mDateDialog = new DateDialog(mActivity, days, mEditDate);

        //Title
        mEditTitle = (EditText) mCustomScheduleLayout.findViewById(R.id.editTitle);
        // The hint is wrapped in <i> and rendered through Html.fromHtml so the placeholder shows
        // in italics.
        String editTitleText = "<i>" + L.get("features//myplanner//label//lbl_placeholder_title") + "</i>";
        mEditTitle.setHint(Html.fromHtml(editTitleText));

        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Rechecks on every title change, so clearing the title makes the active button
                // unclickable at once.
                checkButtonClickable();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                return;
            }
        });

        //Note
        mEditNote = (EditText) mCustomScheduleLayout.findViewById(R.id.editNote);
        String editNoteText = "<i>" + L.get("features//myplanner//label//lbl_placeholder_note_content") + "</i>";
        mEditNote.setHint(Html.fromHtml(editNoteText));

        TextView dayTextView = (TextView) mCustomScheduleLayout.findViewById(R.id.dayTextView);
        dayTextView.setTextColor(mColors.getCorporateLinkColor());
        dayTextView.setText(L.get("features//myplanner//label//lbl_day"));

        TextView startTextView = (TextView) mCustomScheduleLayout.findViewById(R.id.startTextView);
        startTextView.setTextColor(mColors.getCorporateLinkColor());
        startTextView.setText(L.get("features//myplanner//label//lbl_start_time"));

        TextView endTextView = (TextView) mCustomScheduleLayout.findViewById(R.id.endTextView);
        endTextView.setTextColor(mColors.getCorporateLinkColor());
        endTextView.setText(L.get("features//myplanner//label//lbl_end_time"));

        View textInputsLayout = mCustomScheduleLayout.findViewById(R.id.textInputsLayout);
        textInputsLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));

        View dateWrapper = mCustomScheduleLayout.findViewById(R.id.dateWrapper);
        dateWrapper.setBackgroundColor(getContext().getResources().getColor(R.color.white));

        if (mCurrentMode.equals(Mode.CREATE)) {

            enableLeftMultiPurposeButton(L.get("generalui//button//btn_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops the form first, then hides the keyboard through this layout's window
                    // token so it does not stay open over the previous screen.
                    mActivity.getSupportFragmentManager().popBackStack();

                    // Hide Keyboard
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCustomScheduleLayout.getWindowToken(), 0);
                }
            });

            // Filled only once per instance, so returning to this fragment keeps what the user
            // typed.
            if (!mFieldInitialized) {
                defaultInputFields();
            }

        } else {
            setTitle(L.get("features//myplanner//navigation//nav_title_appointment_details"));
            enableBackButton();
            mCreateButton.setVisibility(View.GONE);
            editButtons.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);

            // Same once-only guard for the stored event's values.
            if (!mFieldInitialized) {
                initInputFields();
            }
        }

        if (mComingFromList) {
            MyScheduleFragment.setBackFromEventDetailsTrue(mSelectedDay);
        }

        disableMenuButton();
        // Runs after the fields are filled so the button state matches the initial title.
        checkButtonClickable();

        super.onStart();
    }

    @Override
    public String getName() {
        // mName is static, so every instance of this fragment shares the one value set through
        // setName.
        return mName;
    }


    @Override
    public void setName(String name) {
        mName = name;
    }

    // region setter
    public void setComingFromList(boolean comingFromList) {
        mComingFromList = comingFromList;
    }
    //endregion

    private void checkButtonClickable() {
        TextView button = mCreateButton;
        if (mCurrentMode == Mode.EDIT) {
            button = mSaveButton;
        }

        boolean clickable = true;
        if (mEditTitle.getText().toString().trim().equals("")) {
            clickable = false;
        }
        if (!mDateDialog.enabled()) {
            clickable = false;
        }

        button.setClickable(clickable);
        if (clickable) {
            button.getBackground().setAlpha(255);
        } else {
            button.getBackground().setAlpha(100);
        }
    }

    /**
     * After confirmation the event is kept but flagged as deleted, not temporary and needing sync,
     * with a fresh timestamp, then updated in place rather than removed from the table.
     */
    private void deleteClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(L.get("generalui//alert//alerttitle//alert_title_advice"));
        builder.setPositiveButton(L.get("generalui//button//btn_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unix time in seconds as text: milliseconds divided by 1000, for example 1234567
                // ms gives "1234".
                mCurrentEvent.setModifiedUnixTs(String.valueOf(System.currentTimeMillis() / 1000));
                mCurrentEvent.setDeleted(true);
                mCurrentEvent.setIsTemp(false);
                mCurrentEvent.setNeedSync(true);
                mDao.update(mCurrentEvent);
                UserDataHelper.syncUserData();

                mActivity.getSupportFragmentManager().popBackStack();
                MainMenuFragment.getInstance().updateMenuCounter();
            }
        });

        builder.setNegativeButton(L.get("generalui//button//btn_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        builder.setMessage(L.get("features//myplanner//alert//alertmessage//alert_msg_delete"));
        builder.create().show();
    }

    /**
     * Asks before leaving. OK leaves a new appointment's form, or an edited one whose times pass
     * validInputs; Back keeps the form open.
     */
    @Override
    protected void handleBackButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(L.get("generalui//alert//alerttitle//alert_title_advice"));
        builder.setPositiveButton(L.get("generalui//button//btn_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaving is decided in confirmLeaveClicked, which may still keep the form open.
                confirmLeaveClicked();
            }
        });
        //cancel
        builder.setNegativeButton(L.get("generalui//button//btn_back"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.setMessage(L.get("features//myplanner//alert//alertmessage//alert_msg_confirm"));
        builder.show();
    }

    private void confirmLeaveClicked() {
        // validInputs reads the event object's times, which hold the form's times only after Save
        // has run updateEvent; on failure it shows an error toast and the form stays.
        if (mCurrentEvent == null || validInputs(mCurrentEvent)) {
            super.handleBackButton();
        }
    }

    /**
     * Copies the form into the given event and marks it for sync. Day and date come from the day
     * picked in the date dialog (the text in mEditDate), else from mSelectedDay.
     */
    private CustomEvent updateEvent(CustomEvent event) {
        // Keeps the last available day whose formatted date equals the date text; if none matches,
        // mSelectedDay stays as it was and supplies the day id and date below.
        for (Day day : DayQueries.getInstance().getCurrentAndFollowingDays()) {
            if (Format.convertDayFormat(day.getDay_date()).equals(mEditDate.getText().toString())) {
                mSelectedDay = day;
            }
        }
        event.setDayId(mSelectedDay.getId());
        event.setTitle(mEditTitle.getText().toString());
        event.setDescription(mEditNote.getText().toString());
        event.setDate(mSelectedDay.getDay_date());
        event.setStart(selectedStartTime);
        event.setEnd(selectedEndTime);
        // Ties the event to the convention currently stored in the global preferences.
        event.setConvention_id(mGlobalPreferences.getCurrentConventionLong());
        event.setDeleted(false);
        // needSync and a fresh seconds timestamp are set on every create or save, for
        // UserDataHelper.syncUserData to pick up.
        event.setNeedSync(true);
        event.setModifiedUnixTs(String.valueOf(System.currentTimeMillis() / 1000));

        return event;
    }

    /**
     * Only rejects an end time earlier than the start, and only when an end time exists. Both are
     * parsed as HH:mm; equal times pass. Example: start 14:30 and end 09:00 give end before start,
     * so an error toast is shown and false is returned.
     */
    private boolean validInputs(CustomEvent event) {
        boolean valid = true;
        if (event.getEnd() != null) {
            DateFormat format = Format.createSimpleDateFormat("HH:mm");

            Calendar startTime = Format.createCalendarInstance();
            Calendar endTime = Format.createCalendarInstance();

            try {
                startTime.setTime(format.parse(event.getStart()));
                endTime.setTime(format.parse(event.getEnd()));
            } catch (ParseException e) {
                // unparsable times are ignored
            }
            if (endTime.before(startTime)) {
                Toast.makeText(mActivity, L.get("generalui//alert//alerttitle//alert_title_error"), Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Copies the stored event into the fields and the selected times. Its times were already
     * trimmed to HH:mm by the edit constructor.
     */
    private void initInputFields() {
        mEditTitle.setText(mCurrentEvent.getTitle());
        mEditNote.setText(mCurrentEvent.getDescription());
        mTimeEditStart.setText(mCurrentEvent.getStart());
        mTimeEditEnd.setText(mCurrentEvent.getEnd());
        selectedStartTime = mCurrentEvent.getStart();
        selectedEndTime = mCurrentEvent.getEnd();
        // Shows the event's own day, loaded in the edit constructor, in display form.
        mEditDate.setText(Format.convertDayFormat(mDefaultDate));
        mEditDate.setTextColor(mColors.getFontColor());

        mFieldInitialized = true;
    }

    /**
     * Parses a displayed date with the German or English day format, chosen by the DMY preference,
     * and reformats it with DAY_FORMAT; if parsing fails, the current date is formatted instead.
     */
    private String convertInputFormat(String dateString) {
        Date date = new Date(); // initializing date w/ something

        try {
            if (mGlobalPreferences.getDateFormat().equals("DMY")) {
                date = Format.DATE_FORMAT_GER.parse(dateString);
            } else {
                date =  Format.DAY_FORMAT_EN.parse(dateString);
            }
        } catch (ParseException e) {
        }
        return Format.DAY_FORMAT.format(date);
    }


    /**
     * Prefills CREATE mode. The start time is now, formatted by the date-order and 12/24-hour
     * preferences: "24" gives a pattern like 14:05, anything else a pattern like 2:05 PM, with the
     * locale's AM/PM marker.
     */
    private void defaultInputFields() {
        Date now = new Date();

        SimpleDateFormat hourFormat;
        if (mGlobalPreferences.getDateFormat().equals("DMY")) {
            if (mGlobalPreferences.getTimeFormat().equals("24")) {
                hourFormat = Format.createSimpleDateFormat("HH:mm", Locale.GERMAN);
            } else {
                hourFormat = Format.createSimpleDateFormat("h:mm a", Locale.GERMAN);
            }
        } else {
            if (mGlobalPreferences.getTimeFormat().equals("24")) {
                hourFormat = Format.createSimpleDateFormat("HH:mm", Locale.ENGLISH);
            } else {
                hourFormat = Format.createSimpleDateFormat("h:mm a", Locale.ENGLISH);
            }
        }

        mTimeEditStart.setText(hourFormat.format(now));
        selectedStartTime = hourFormat.format(now);

        String today = Format.DAY_FORMAT.format(now);
        // Compared as strings with today's DAY_FORMAT text. A later date keeps the given day;
        // today or an earlier day is replaced by the first current-or-following day, and with no
        // such day the date text is left unset.
        if (mDefaultDate.compareTo(today) > 0) {
            mEditDate.setText(Format.convertDayFormat(mDefaultDate));
        } else {
            List<Day> daysList = DayQueries.getInstance().getCurrentAndFollowingDays();
            if (!daysList.isEmpty()) {
                Day available = daysList.get(0);
                mDefaultDate = available.getDay_date();
                mSelectedDay = available;
                mEditDate.setText(Format.convertDayFormat(mDefaultDate));
            }
        }

        mFieldInitialized = true;
    }

    /**
     * Removes the seconds from a time of the form HH:mm:ss
     */
    private String removeSeconds(String originalTime) {
        int timeLength = originalTime.length();
        final int TIME_STANDARD_LENGTH = 8;
        final int TIME_SECONDS_LENGTH = 3;

        if (!originalTime.equals("null") && timeLength == TIME_STANDARD_LENGTH) {
            originalTime = originalTime.substring(0, timeLength - TIME_SECONDS_LENGTH);
        }
        return originalTime;
    }

}
