/*
 * Looks up the days of the convention currently chosen in global preferences, through one instance
 * that is created lazily. Each query that involves the date first rebuilds today's date text with
 * Format.DAY_FORMAT. It then compares that text with the stored day date, either through the DAO
 * query builder or through raw SQL whose id column is returned as is or loaded through the DAO.
 * The three date queries catch exceptions, log them and return null or an empty list. getDay and
 * dayExists let errors reach the caller.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.util.Log;

public class DayQueries extends BaseQueries {

    private static final String TAG = "DayQueries";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DayQueries sInstance;

    private DayDao mDayDao;
    /**
     * Taken again by each query, so a process that lives past midnight compares against the new
     * date.
     */
    private String mToday;

    public static DayQueries getInstance() {
        if (sInstance == null){
            sInstance = new DayQueries();
        }
        return sInstance;
    }

    /**
     * The date set here is only a starting value, because every date query overwrites mToday
     * before using it.
     */
    private DayQueries() {
        super();
        mDayDao = mDaoSession.getDayDao();
        Date today = new Date();
        mToday = Format.DAY_FORMAT.format(today);
    }

    /**
     * Matches today's date text and the current convention, and returns null when no row matches
     * or when the query throws. limit(1) keeps greenDAO's unique() from failing when several rows
     * share the date.
     */
    public Day getCurrentDay(){
        Day currentDay = null;
        mToday = Format.DAY_FORMAT.format(new Date());
        try {
            currentDay = mDayDao.queryBuilder()
                    .where(DayDao.Properties.Day_date.eq(mToday),
                            DayDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                    .limit(1)
                    .unique();
        } catch (Exception e) {
            Log.e(TAG, "error while select current day from db");
        }
        return currentDay;
    }

    /**
     * Returns null when the id exists but belongs to another convention, so a day from a different
     * convention is never returned.
     */
    public Day getDay(long dayId) {
        return mDayDao.queryBuilder()
                .where(DayDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        DayDao.Properties.Id.eq((dayId)))
                .build()
                .unique();
    }

    /**
     * Includes today through ">=", and orders by the stored date text. Both the comparison and the
     * ordering follow calendar order only as far as DAY_FORMAT's text sorts that way.
     */
    public List<Day> getCurrentAndFollowingDays(){
        List<Day> result = new ArrayList<>();
        mToday = Format.DAY_FORMAT.format(new Date());
        String[] args = {mGlobalPrefs.getCurrentConventionString(), mToday};

        String selCFD = "SELECT " + DayDao.Properties.Id.columnName + "," + DayDao.Properties.Day_date.columnName + " FROM days WHERE " + DayDao.Properties.Convention_id.columnName + " =? AND " + DayDao.Properties.Day_date.columnName + " >= ? ORDER BY " + DayDao.Properties.Day_date.columnName;
        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(selCFD, args);

            if ((cursor != null)) {
                if (cursor.moveToFirst()) {
                    do {
                        // Only column 0, the id, is read; each row costs one more DAO load to
                        // build the full Day.
                        result.add(mDayDao.load(cursor.getLong(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while select current and following days from db");
        }
        return result;
    }

    /**
     * Uses ">" so today is left out, and returns ids only. With no ORDER BY, the order is whatever
     * SQLite returns.
     */
    public List<Long> getFollowingDays(){
        List<Long> result = new ArrayList<>();
        mToday = Format.DAY_FORMAT.format(new Date());
        String[] args = {mGlobalPrefs.getCurrentConventionString(), mToday};

        String selCFD = "SELECT " + DayDao.Properties.Id.columnName + " FROM days WHERE " + DayDao.Properties.Convention_id.columnName + " =? AND " + DayDao.Properties.Day_date.columnName + " > ? ";
        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(selCFD, args);

            if ((cursor != null)) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while select current and following days from db");
        }
        return result;
    }

    /**
     * True only when the id exists within the current convention.
     */
    public boolean dayExists(long dayId) {
        return mDayDao.queryBuilder()
                .where(DayDao.Properties.Id.eq(dayId),
                        DayDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .unique() != null;
    }
}
