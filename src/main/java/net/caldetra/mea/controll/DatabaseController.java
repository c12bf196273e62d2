package net.caldetra.mea.controll;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the one SQLite database of the app and its greenDAO session. The importers of the
 * database package extend it to share the session, the preferences and insertJSONArray.
 */
public class DatabaseController {

    private static final String TAG = "DatabaseController";
    private static final String DB_NAME = "mea-db";

    private static DaoSession sDaoSession;

    protected DaoSession mDaoSession = getDaoSession();
    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();

    /**
     * Builds one entity from one JSON object of an imported array. The primary key of the entity
     * is added to pNewPKList.
     */
    public interface ObjectInsert<T> {
        T insert(List<Long> pNewPKList, JSONObject pDataObject) throws JSONException;
    }

    /**
     * Tells whether an imported entity carries the same content as the stored one with its key.
     */
    public interface Comparable<T> {
        boolean equals(T pNewObject, T pExistingObject);
    }

    /**
     * Opens the database once; later calls keep the open session.
     */
    public static synchronized void initialize(Context pContext) {
        if (sDaoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(pContext.getApplicationContext(), DB_NAME);
            Database db = helper.getWritableDb();
            sDaoSession = new DaoMaster(db).newSession();
        }
    }

    public static DaoSession getDaoSession() {
        return sDaoSession;
    }

    /** The value of pKey, or null when it is missing or JSON null. */
    protected static String optString(JSONObject pObject, String pKey) {
        return pObject.isNull(pKey) ? null : pObject.optString(pKey);
    }

    protected static Long optLong(JSONObject pObject, String pKey) {
        return pObject.isNull(pKey) ? null : pObject.optLong(pKey);
    }

    protected static Integer optInt(JSONObject pObject, String pKey) {
        return pObject.isNull(pKey) ? null : pObject.optInt(pKey);
    }

    protected static Boolean optBoolean(JSONObject pObject, String pKey) {
        return pObject.isNull(pKey) ? null : pObject.optBoolean(pKey);
    }

    /**
     * Replaces all rows of a link table that belong to the convention (or all rows when
     * pConventionProperty is null) with pObjects.
     */
    protected <T> void replaceRows(AbstractDao<T, Long> pDao, Property pConventionProperty, Long pConventionId, List<T> pObjects) {
        if (pConventionProperty != null) {
            pDao.queryBuilder().where(pConventionProperty.eq(pConventionId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } else {
            pDao.deleteAll();
        }
        pDao.detachAll();
        pDao.insertInTx(pObjects);
    }

    /**
     * Stores every object of pArray through pInsert and removes the rows of the convention (all
     * rows when the table has no convention column or pConventionId is null) whose key is no
     * longer sent. Returns true when a row was added, removed or differs according to
     * pComparable.
     */
    protected <T> boolean insertJSONArray(JSONArray pArray, AbstractDao<T, Long> pDao, ObjectInsert<T> pInsert,
                                          Comparable<T> pComparable, Long pConventionId) {
        boolean changed = false;
        List<Long> newPKList = new ArrayList<>();
        List<T> newObjects = new ArrayList<>();
        List<Long> newObjectKeys = new ArrayList<>();

        for (int i = 0; i < pArray.length(); i++) {
            JSONObject dataObject = pArray.optJSONObject(i);
            if (dataObject == null) {
                continue;
            }
            try {
                int keyCount = newPKList.size();
                T object = pInsert.insert(newPKList, dataObject);
                if (object != null) {
                    newObjects.add(object);
                    newObjectKeys.add(newPKList.size() > keyCount ? newPKList.get(newPKList.size() - 1) : null);
                }
            } catch (JSONException e) {
                Log.e(TAG, "skipped invalid " + pDao.getTablename() + " entry: " + e.getMessage());
            }
        }

        // keys stored for this convention before the import
        Property conventionProperty = null;
        for (Property property : pDao.getProperties()) {
            if (property.name.equalsIgnoreCase("convention_id")) {
                conventionProperty = property;
            }
        }
        String select = "SELECT " + pDao.getPkProperty().columnName + " FROM \"" + pDao.getTablename() + "\"";
        String[] args = null;
        if (conventionProperty != null && pConventionId != null) {
            select += " WHERE " + conventionProperty.columnName + " =?";
            args = new String[]{String.valueOf(pConventionId)};
        }
        Set<Long> existingKeys = new HashSet<>();
        Cursor cursor = pDao.getDatabase().rawQuery(select, args);
        try {
            while (cursor.moveToNext()) {
                existingKeys.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        for (int i = 0; i < newObjects.size(); i++) {
            Long key = newObjectKeys.get(i);
            T existing = key != null && existingKeys.contains(key) ? pDao.load(key) : null;
            if (existing == null || !pComparable.equals(newObjects.get(i), existing)) {
                changed = true;
            }
        }

        List<Long> removedKeys = new ArrayList<>();
        for (Long key : existingKeys) {
            if (!newPKList.contains(key)) {
                removedKeys.add(key);
            }
        }
        if (!removedKeys.isEmpty()) {
            pDao.deleteByKeyInTx(removedKeys);
            changed = true;
        }

        if (!newObjects.isEmpty()) {
            pDao.insertOrReplaceInTx(newObjects);
        }
        return changed;
    }
}
