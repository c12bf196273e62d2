/*
 * Lists documents, and the events that have documents, for the current convention, limited to what
 * the user's groups may see. Each method builds raw SQL that left-joins documents to
 * Document_have_UserGroup. It keeps a row when its group id is in getUserGroupsForQueries() or
 * when the document has no group link at all, where the LEFT JOIN leaves NULL. The returned ids
 * are then turned back into entities through queryDeep or load. The private mDaoSession field,
 * taken from DatabaseController, hides the field inherited from BaseQueries inside this class.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;
import net.caldetra.mea.model.greenDao.DocumentHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;

public class DocumentQueries extends BaseQueries{

    private static final String TAG = "DocumentQueries";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DocumentQueries sIntance;
    private DaoSession mDaoSession;

    public static DocumentQueries getInstance() {
        if (sIntance == null) {
            sIntance = new DocumentQueries();
        }
        return sIntance;
    }


    private DocumentQueries() {
        super();
        mDaoSession = DatabaseController.getDaoSession();
    }

    /**
     * DISTINCT is needed because the join yields one row per group link. For example, document 5
     * linked to allowed groups 1 and 2 gives two joined rows but appears once in the result. A
     * document linked only to groups the user lacks has non-null, non-matching group ids on every
     * joined row, so it is dropped. The group list is pasted into the IN clause as text, not bound
     * as a parameter. Results are sorted by name, descending.
     */
    public List<Document> getDocumentsList() {
        List<Document> res = new ArrayList<>();
        String select = "SELECT DISTINCT documents." + DocumentDao.Properties.Id.columnName +
                " FROM documents" +
                " LEFT JOIN Document_have_UserGroup ON documents." + DocumentDao.Properties.Id.columnName + " = Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.Document_id.columnName +
                " WHERE "  +
                "documents." + DocumentDao.Properties.Convention_id.columnName+ " =? AND (" +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries() + ") OR " +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )" +
                " ORDER BY documents." + DocumentDao.Properties.Document_name.columnName + " DESC";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{mGlobalPrefs.getCurrentConventionString()});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // queryDeep loads the document together with its related entities in one joined
                // query. get(0) always finds a row, because the id came from a row with the same
                // convention.
                res.add(mDaoSession.getDocumentDao().queryDeep("WHERE T." + DocumentDao.Properties.Convention_id.columnName + " =? AND T." + DocumentDao.Properties.Id.columnName + " =?",
                        mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0));
            } while (cursor.moveToNext());
        }

        // The cursor is closed even when it had no rows, as long as it is still open.
        if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return res;
    }

    /**
     * The WHERE condition on documents.convention_id turns the LEFT JOIN to documents into an
     * inner join in effect. An event with no documents has NULL there and fails "=?", so only
     * events with at least one visible document in this convention remain.
     */
    public List<Event> getEventsWithDocumentsList() {
        List<Event> res = new ArrayList<>();
        String select = "SELECT DISTINCT events." + EventDao.Properties.Id.columnName +
                " FROM events" +
                " LEFT JOIN documents ON events." + EventDao.Properties.Id.columnName + " = documents." + DocumentDao.Properties.Event_id.columnName +
                " LEFT JOIN Document_have_UserGroup ON documents." + DocumentDao.Properties.Id.columnName + " = Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.Document_id.columnName +
                " WHERE " +
                "documents." + DocumentDao.Properties.Convention_id.columnName + " =? AND (" +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries() + ") OR " +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )" +
                " ORDER BY documents." + DocumentDao.Properties.Document_name.columnName + " DESC";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{mGlobalPrefs.getCurrentConventionString()});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(mDaoSession.getEventDao().load(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return res;
    }

    /**
     * With two columns selected, GROUP BY on the document id collapses the repeated rows from
     * several group links, in the same way DISTINCT does elsewhere. The event id is bound as its
     * decimal string. Sorting here is by name, case-insensitive and ascending, unlike
     * getDocumentsList.
     */
    public List<Document> getDocumentsListByEventId(long eventId) {
        List<Document> res = new ArrayList<>();
        String select = "SELECT documents." + DocumentDao.Properties.Id.columnName + ", documents." + DocumentDao.Properties.Document_name.columnName +
                " FROM documents" +
                " LEFT JOIN Document_have_UserGroup ON documents." + DocumentDao.Properties.Id.columnName + " = Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.Document_id.columnName +
                " WHERE documents." + DocumentDao.Properties.Event_id.columnName + " =? AND " +
                "documents." + DocumentDao.Properties.Convention_id.columnName + " =? AND (" +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries() + ") OR " +
                "Document_have_UserGroup." + DocumentHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL ) GROUP BY " +
                "documents." + DocumentDao.Properties.Id.columnName +
                " ORDER BY documents." + DocumentDao.Properties.Document_name.columnName + " COLLATE NOCASE ASC";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{String.valueOf(eventId), mGlobalPrefs.getCurrentConventionString()});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The id is re-queried with the convention filter, as in getDocumentsList, so
                // get(0) finds the document picked by the raw query.
                res.add(mDaoSession.getDocumentDao().queryDeep("WHERE T." + DocumentDao.Properties.Convention_id.columnName + " =? AND T." + DocumentDao.Properties.Id.columnName + " =?",
                        mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0));
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return res;
    }
}
