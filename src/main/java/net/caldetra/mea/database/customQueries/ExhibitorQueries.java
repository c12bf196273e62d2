package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorDao;

public class ExhibitorQueries extends BaseQueries {

    private static ExhibitorQueries sInstance;

    public static ExhibitorQueries getsInstance() {
        if (sInstance == null) {
            sInstance = new ExhibitorQueries();
        }
        return sInstance;
    }

    private ExhibitorQueries() {
        super();
    }

    /** Exhibitors of the current convention made favourites since the last sync. */
    public List<Long> getAddedExhibitorFavs() {
        return getChangedFavs(true);
    }

    /** Exhibitors of the current convention removed from the favourites since the last sync. */
    public List<Long> getRemovedExhibitorFavs() {
        return getChangedFavs(false);
    }

    private List<Long> getChangedFavs(boolean pFavorite) {
        List<Long> result = new ArrayList<>();
        List<Exhibitor> exhibitors = mDaoSession.getExhibitorDao().queryBuilder()
                .where(ExhibitorDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        ExhibitorDao.Properties.NeedSync.eq(true),
                        ExhibitorDao.Properties.Favorite.eq(pFavorite))
                .list();
        for (Exhibitor exhibitor : exhibitors) {
            result.add(exhibitor.getId());
        }
        return result;
    }

    /**
     * Takes the favourites of the server: the listed exhibitors of the convention are favourites,
     * all others not. A null list leaves them as they are.
     */
    public void updateMyExhibitor(List<String> pFavoriteIds, String pConventionId) {
        if (pFavoriteIds == null) {
            return;
        }
        List<Exhibitor> exhibitors = mDaoSession.getExhibitorDao().queryBuilder()
                .where(ExhibitorDao.Properties.Convention_id.eq(pConventionId))
                .list();
        for (Exhibitor exhibitor : exhibitors) {
            exhibitor.setFavorite(pFavoriteIds.contains(String.valueOf(exhibitor.getId())));
            exhibitor.setNeedSync(false);
        }
        mDaoSession.getExhibitorDao().updateInTx(exhibitors);
    }
}
