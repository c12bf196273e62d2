/*
 * Reads dashboard tiles from the local greenDAO session, using the database session and global
 * preferences set up by BaseQueries; one shared instance serves all callers.
 */
package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.DashboardItemsDao;

public class DashboardQueries extends BaseQueries {

    private static DashboardQueries sInstance;

    /**
     * Creates the instance on its first call and returns that same object afterwards.
     */
    public static DashboardQueries getInstance() {
        if (sInstance == null) {
            sInstance = new DashboardQueries();
        }
        return sInstance;
    }

    private DashboardQueries() {
        super();
    }

    /** The tiles of the current convention in sort order. */
    public List<DashboardItems> getDashboard() {
        return mDaoSession.getDashboardItemsDao().queryBuilder()
                .where(DashboardItemsDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .orderAsc(DashboardItemsDao.Properties.Sort)
                .list();
    }
}
