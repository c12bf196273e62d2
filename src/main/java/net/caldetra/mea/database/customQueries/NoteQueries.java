package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.model.greenDao.NoteDao;
import net.caldetra.mea.network.request.UserDataRequest;
import net.caldetra.mea.util.Log;

public class NoteQueries extends BaseQueries {

    private static final String TAG = "NoteQueries";

    private static NoteQueries sInstance;

    public static NoteQueries getInstance() {
        if (sInstance == null) {
            sInstance = new NoteQueries();
        }
        return sInstance;
    }

    private NoteQueries() {
        super();
    }

    /** Notes of the current convention written or changed since the last sync. */
    public List<Note> getAddedNotes() {
        return getChangedNotes(false);
    }

    /** Notes of the current convention deleted since the last sync. */
    public List<Note> getRemovedNotes() {
        return getChangedNotes(true);
    }

    private List<Note> getChangedNotes(boolean pDeleted) {
        return mDaoSession.getNoteDao().queryBuilder()
                .where(NoteDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        NoteDao.Properties.NeedSync.eq(true),
                        NoteDao.Properties.Deleted.eq(pDeleted))
                .list();
    }

    /**
     * Takes the notes of the server for the convention. A note changed here since is kept when it
     * is newer than the server's; stored notes the server no longer has are removed unless they
     * wait to be sent. A null list leaves the notes as they are.
     */
    public void updateMyNotes(List<UserDataRequest.NoteData> pNotes, String pConventionId) {
        if (pNotes == null) {
            return;
        }
        NoteDao noteDao = mDaoSession.getNoteDao();
        Long conventionId = Long.valueOf(pConventionId);
        List<Long> serverEventIds = new ArrayList<>();
        List<Note> changed = new ArrayList<>();

        for (UserDataRequest.NoteData current : pNotes) {
            long eventId;
            try {
                eventId = Long.parseLong(current.getEvent_id());
            } catch (NumberFormatException e) {
                Log.e(TAG, "note without event id");
                continue;
            }
            serverEventIds.add(eventId);
            Note note = noteDao.load(eventId);
            if (note != null && note.getNeedSync() != null && note.getNeedSync()
                    && note.getModifiedUnixTS() != null
                    && (current.getModifiedUnixTS() == null || note.getModifiedUnixTS() > current.getModifiedUnixTS())) {
                // the local change is newer
                continue;
            }
            if (note == null) {
                note = new Note(eventId);
            }
            note.setText(current.getText());
            note.setTime(current.getModified());
            note.setModifiedUnixTS(current.getModifiedUnixTS());
            note.setDeleted(false);
            note.setNeedSync(false);
            note.setConvention_id(conventionId);
            changed.add(note);
        }
        noteDao.insertOrReplaceInTx(changed);

        List<Note> stored = noteDao.queryBuilder()
                .where(NoteDao.Properties.Convention_id.eq(pConventionId))
                .list();
        List<Note> removed = new ArrayList<>();
        for (Note note : stored) {
            boolean pending = note.getNeedSync() != null && note.getNeedSync();
            if (!serverEventIds.contains(note.getEvent_id()) && !pending) {
                removed.add(note);
            }
        }
        noteDao.deleteInTx(removed);
    }
}
