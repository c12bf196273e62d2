package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.PersonListSync;

public class PersonQueries extends BaseQueries {

    public PersonQueries() {
        super();
    }

    /** Persons made favourites since the last sync. */
    public List<String> getAddedPersonFavs() {
        return getChangedFavs(true);
    }

    /** Persons removed from the favourites since the last sync. */
    public List<String> getRemovedPersonFavs() {
        return getChangedFavs(false);
    }

    private List<String> getChangedFavs(boolean pFavorite) {
        List<String> result = new ArrayList<>();
        List<Person> persons = mDaoSession.getPersonDao().queryBuilder()
                .where(PersonDao.Properties.NeedSync.eq(true), PersonDao.Properties.Favorite.eq(pFavorite))
                .list();
        for (Person person : persons) {
            result.add(person.getID());
        }
        return result;
    }

    /**
     * Takes the person favourites of the server: the listed persons are favourites, all others
     * not. A null list leaves them as they are.
     */
    public void updateMyPersonFavs(List<String> pFavoriteIds) {
        if (pFavoriteIds == null) {
            return;
        }
        List<Person> changed = new ArrayList<>();
        for (Person person : mDaoSession.getPersonDao().loadAll()) {
            boolean favorite = pFavoriteIds.contains(person.getID());
            if (person.getFavorite() == null || person.getFavorite() != favorite
                    || person.getNeedSync() == null || person.getNeedSync()) {
                person.setFavorite(favorite);
                person.setNeedSync(false);
                changed.add(person);
            }
        }
        mDaoSession.getPersonDao().updateInTx(changed);
    }

    /** The time stamp of the last person list of the convention, "" when there is none. */
    public String getTimestampOfLastSyncPersonList(Long pConventionId) {
        PersonListSync sync = pConventionId == null ? null : mDaoSession.getPersonListSyncDao().load(pConventionId);
        return sync == null || sync.getUnix_ts() == null ? "" : sync.getUnix_ts();
    }

    /** True when a person list of the convention has been stored. */
    public boolean ConventionTimestampExists(Long pConventionId) {
        return pConventionId != null && mDaoSession.getPersonListSyncDao().load(pConventionId) != null;
    }

    /**
     * Scores every member of the current convention for the logged-in user: the number of the
     * user's search tags the member has.
     */
    public void updateMatchmaking() {
        if (!SessionController.getInstance().isLoggedIn()) {
            return;
        }
        Profile profile = SessionController.getInstance().getLoginData().getProfile();
        List<String> searchTags = profile.getSearchTags();
        List<ConventionProfile> profiles = mDaoSession.getConventionProfileDao().queryBuilder()
                .where(ConventionProfileDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .list();
        for (ConventionProfile current : profiles) {
            int score = 0;
            if (current.getHasTags() != null && !current.getHasTags().isEmpty()
                    && !current.getPerson_id().equals(profile.getMemberId())) {
                List<String> hasTags = Arrays.asList(current.getHasTags().split(","));
                for (String tag : searchTags) {
                    if (hasTags.contains(tag)) {
                        score++;
                    }
                }
            }
            current.setMatchScore(score);
        }
        mDaoSession.getConventionProfileDao().updateInTx(profiles);
    }
}
