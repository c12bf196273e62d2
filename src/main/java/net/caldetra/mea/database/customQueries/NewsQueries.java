package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.model.greenDao.NewsHaveUserGroupDao;
import net.caldetra.mea.util.Log;

public class NewsQueries extends BaseQueries {

    private static final String TAG = "NewsQueries";

    private static NewsQueries sInstance;

    public static NewsQueries getInstance() {
        if (sInstance == null) {
            sInstance = new NewsQueries();
        }
        return sInstance;
    }

    private NewsQueries() {
        super();
    }

    /** The stored news, or null when it is not (yet) stored. */
    public News getNewsById(String pNewsId, Long pConventionId) {
        return getNewsById(pNewsId, pConventionId, false);
    }

    /**
     * The stored news; with pCheckAccess null also when the news is restricted to user groups the
     * user is not in.
     */
    public News getNewsById(String pNewsId, Long pConventionId, boolean pCheckAccess) {
        if (pNewsId == null || pConventionId == null) {
            return null;
        }
        List<News> news = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Id.eq(pNewsId), NewsDao.Properties.Convention_id.eq(pConventionId))
                .list();
        if (news.isEmpty()) {
            return null;
        }
        if (pCheckAccess) {
            // same rule as blocks: no group link, or a link to one of the user's groups
            String select = "SELECT COUNT(*), SUM(CASE WHEN " + NewsHaveUserGroupDao.Properties.UserGroup_id.columnName
                    + " IN (" + getUserGroupsForQueries() + ") THEN 1 ELSE 0 END) FROM " + NewsHaveUserGroupDao.TABLENAME
                    + " WHERE " + NewsHaveUserGroupDao.Properties.News_id.columnName + " =?";
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, new String[]{pNewsId});
            try {
                if (cursor.moveToFirst() && cursor.getLong(0) > 0 && cursor.getLong(1) == 0) {
                    Log.d(TAG, "no access to news " + pNewsId);
                    return null;
                }
            } finally {
                cursor.close();
            }
        }
        return news.get(0);
    }

    public List<Long> getAddedNewsFavs() {
        return getChanged(NewsDao.Properties.Favorite, true);
    }

    public List<Long> getRemovedNewsFavs() {
        return getChanged(NewsDao.Properties.Favorite, false);
    }

    /** News read since the last sync. */
    public List<Long> getReadNews() {
        return getChanged(NewsDao.Properties.IsRead, true);
    }

    private List<Long> getChanged(org.greenrobot.greendao.Property pFlag, boolean pValue) {
        List<Long> result = new ArrayList<>();
        List<News> newsList = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        NewsDao.Properties.NeedSync.eq(true),
                        pFlag.eq(pValue))
                .list();
        for (News news : newsList) {
            result.add(news.getId());
        }
        return result;
    }

    /**
     * Takes the news favourites of the server for the convention: the listed news are
     * favourites, all others not. A null list leaves them as they are.
     */
    public void updateMyNewsFavs(List<String> pFavoriteIds, String pConventionId) {
        if (pFavoriteIds == null) {
            return;
        }
        List<News> newsList = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Convention_id.eq(pConventionId))
                .list();
        for (News news : newsList) {
            news.setFavorite(pFavoriteIds.contains(String.valueOf(news.getId())));
            news.setNeedSync(false);
        }
        mDaoSession.getNewsDao().updateInTx(newsList);
    }

    /**
     * Marks the news the server knows as read. News read locally stay read.
     */
    public void markNewsAsRead(List<String> pReadIds, String pConventionId) {
        if (pReadIds == null) {
            return;
        }
        List<News> newsList = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Convention_id.eq(pConventionId))
                .list();
        for (News news : newsList) {
            if (pReadIds.contains(String.valueOf(news.getId()))) {
                news.setIsRead(true);
                news.setNeedSync(false);
            }
        }
        mDaoSession.getNewsDao().updateInTx(newsList);
    }

    /**
     * On the first setup of a member the news published before the setup (unix seconds) count as
     * read, so only later news show as new.
     */
    public void initialNewsReadStatus(String pSetupCompleteTimestamp) {
        if (pSetupCompleteTimestamp == null || pSetupCompleteTimestamp.isEmpty()) {
            return;
        }
        long setupComplete;
        try {
            setupComplete = Long.parseLong(pSetupCompleteTimestamp);
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid setup time stamp " + pSetupCompleteTimestamp);
            return;
        }
        List<News> newsList = mDaoSession.getNewsDao().queryBuilder()
                .where(NewsDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        NewsDao.Properties.Unix_ts.le(setupComplete))
                .list();
        for (News news : newsList) {
            news.setIsRead(true);
        }
        mDaoSession.getNewsDao().updateInTx(newsList);
    }
}
