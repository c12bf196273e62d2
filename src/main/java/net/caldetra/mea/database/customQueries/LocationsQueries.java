package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.LocationsDao;

public class LocationsQueries extends BaseQueries {

    private static LocationsQueries sInstance;

    public static LocationsQueries getInstance() {
        if (sInstance == null) {
            sInstance = new LocationsQueries();
        }
        return sInstance;
    }

    private LocationsQueries() {
        super();
    }

    /**
     * Takes the visits of the server: the listed locations of the convention count as visited
     * (a visit without a local time gets the time of this sync), the others as not visited,
     * except visits still waiting to be sent. A null list leaves them as they are.
     */
    public void updateMyLocationVisits(List<String> pVisitedIds, String pConventionId) {
        if (pVisitedIds == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        List<Locations> locations = mDaoSession.getLocationsDao().queryBuilder()
                .where(LocationsDao.Properties.Convention_id.eq(pConventionId))
                .list();
        for (Locations location : locations) {
            if (pVisitedIds.contains(String.valueOf(location.getId()))) {
                if (location.getVisited_ts() == null) {
                    location.setVisited_ts(now);
                }
                location.setNeedSync(false);
            } else if (location.getNeedSync() == null || !location.getNeedSync()) {
                location.setVisited_ts(null);
            }
        }
        mDaoSession.getLocationsDao().updateInTx(locations);
    }
}
