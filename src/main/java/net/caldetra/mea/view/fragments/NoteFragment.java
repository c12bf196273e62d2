/*
 * Edits the note of the session loaded by id in the constructor, pre-filled with the stored text
 * unless that note is flagged deleted. Cancel only closes the screen. Save stores the note or
 * flags it deleted, starts the user data sync, then closes. `close` works both when the fragment
 * is shown as a dialog and when it sits on the back stack. The two static helpers let other
 * screens share a note as text or flag it deleted without opening this editor.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.NoteDao;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;

/**
 * Writes or edits the user's note on a session. A saved note waits in the database (need sync)
 * until the user data is sent; an emptied note is deleted.
 */
public class NoteFragment extends MeaFragment {

    private static final String TAG = NoteFragment.class.getSimpleName();

    private String mName;
    private final Event mEvent;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private EditText mNoteText;

    public NoteFragment(long eventId) {
        // The load result is null when no session has this id, and then `onStart` goes to error
        // handling instead of setting up the buttons.
        mEvent = mDaoSession.getEventDao().load(eventId);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.note_fragment, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        mNoteText = (EditText) layout.findViewById(R.id.noteText);
        mNoteText.setTextColor(mColors.getFontColor());
        mNoteText.setHint(L.get("features//myplanner//label//lbl_placeholder_note_content"));
        if (mEvent != null) {
            TextView eventName = (TextView) layout.findViewById(R.id.noteEventName);
            eventName.setText(mEvent.getName());
            eventName.setTextColor(mColors.getLighterFontColor());
            Note note = mEvent.getNote();
            // A note flagged deleted stays in the database until it is synced, so its old text
            // must not come back into the editor.
            if (note != null && !Boolean.TRUE.equals(note.getDeleted())) {
                mNoteText.setText(note.getText());
                // Puts the cursor after the last character so the user can keep typing.
                mNoteText.setSelection(mNoteText.getText().length());
            }
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning here leaves Cancel and Save unset, so `save` never runs with a null session.
        if (mEvent == null) {
            errorHandling();
            return;
        }
        setTitle(L.get("features//events//eventdetails//label//lbl_notes"));
        disableMenuButton();
        // With the back button off, Cancel and Save are the only ways out that this screen sets
        // up.
        disableBackButton();
        enableLeftMultiPurposeButton(L.get("generalui//button//btn_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        enableRightMultiPurposeButton(L.get("generalui//button//btn_save"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs first because it reads the text from the editor, and close then hides
                // the keyboard and leaves the screen.
                save();
                close();
            }
        });
    }

    private void save() {
        String text = mNoteText.getText().toString();
        // Text made only of blanks, such as "   ", counts as empty and takes the delete branch. If
        // there is no note, or it is already flagged, nothing is written, but the sync below still
        // runs.
        if (text.trim().isEmpty()) {
            Note note = mEvent.getNote();
            if (note != null && !Boolean.TRUE.equals(note.getDeleted())) {
                deleteNote(mEvent);
            }
        } else {
            NoteDao noteDao = mDaoSession.getNoteDao();
            // Notes are keyed by the session id. A row flagged deleted earlier is loaded here and
            // revived by `setDeleted(false)` instead of being inserted a second time.
            Note note = noteDao.load(mEvent.getId());
            if (note == null) {
                note = new Note(mEvent.getId());
            }
            note.setText(text);
            note.setTime(Format.ORIGIN_DATE_TIME_FORMAT.format(new Date()));
            // Milliseconds divided by 1000 give whole seconds, for example 5999 ms becomes 5.
            note.setModifiedUnixTS(System.currentTimeMillis() / 1000);
            note.setDeleted(false);
            note.setNeedSync(true);
            // Falls back to the current convention from the preferences when the session has no
            // convention id.
            note.setConvention_id(mEvent.getConvention_id() != null ? mEvent.getConvention_id() : mGlobalPreferences.getCurrentConventionLong());
            noteDao.insertOrReplace(note);
            // the session shown by the caller is the same entity; it gets the new note at once
            mEvent.setNote(note);
        }
        // Runs after both branches, including when nothing was written.
        UserDataHelper.syncUserData();
    }

    private void close() {
        Utils.hideKeyboard(mNoteText, mActivity);
        // As a dialog the fragment is dismissed, which also fires `onDismiss`. Otherwise the back
        // stack is popped. When neither applies, nothing happens.
        if (getShowsDialog() && getDialog() != null) {
            dismiss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnDismissListener != null) {
            // The listener is told first, then the dialog is dismissed as usual.
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /** Shares the note (with the session's name and the note's date) as text. */
    public static void shareNote(Event event, String formattedDate, String noteText) {
        Activity activity = Controller.getInstance().getCurrentActivity();
        // With no current activity the share is dropped without any message.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, event.getName());
        // The text is built as the name, a line break, the date, an empty line, then the note, for
        // example "Keynote\n<date>\n\n<note>".
        intent.putExtra(Intent.EXTRA_TEXT, event.getName() + "\n" + formattedDate + "\n\n" + noteText);
        activity.startActivity(Intent.createChooser(intent, L.get("features//events//eventdetails//label//lbl_notes")));
    }

    /**
     * Marks the session's note deleted; the row stays until the user data sync has told the
     * server. The caller starts the sync.
     */
    public static void deleteNote(Event event) {
        Note note = event.getNote();
        // A session without a note is left as it is and nothing is written.
        if (note != null) {
            note.setDeleted(true);
            note.setNeedSync(true);
            note.setModifiedUnixTS(System.currentTimeMillis() / 1000);
            // This is `update`, not insert, so it only changes a row that is already stored.
            DatabaseController.getDaoSession().getNoteDao().update(note);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
