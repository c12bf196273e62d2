/*
 * Stores and reads the logged-in member's event ratings for the current convention, and replaces
 * them with data from a sync. Login state is read once, when an instance is built. The methods
 * tied to the current member throw IllegalStateException if nobody was logged in at that moment,
 * so an instance made before login keeps refusing. The overloads that take personId and
 * conventionId directly skip that check. Ratings set locally are flagged needSync so
 * getUserEventRatingsForSync can collect them, and updateUserEventRatingsFromSync deletes the
 * member's ratings for the convention and then writes the synced ones.
 */
package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.EventRatingDao;
import net.caldetra.mea.network.request.UserDataRequest;

public class EventRatingQueries extends BaseQueries {

    private static final String TAG = EventRatingQueries.class.getSimpleName();

    /**
     * A snapshot taken in the constructor; a later login or logout does not change it.
     */
    private final boolean isLoggedIn;
    private EventRatingDao eventRatingDao;

    public EventRatingQueries() {
        super();
        isLoggedIn = SessionController.getInstance().isLoggedIn();
        this.eventRatingDao = mDaoSession.getEventRatingDao();
    }

    /**
     * Reuses the member's existing rating row for this event, so insertOrReplace overwrites it by
     * its id instead of adding a second row. For example, rating event 10 with 3 and then with 5
     * leaves one row with rate 5 and needSync true. Returns the row id.
     */
    public long createUserEventRating(long eventId, int rating) {
        if (!isLoggedIn) {
            throw new IllegalStateException("createUserEventRating - No user is logged in");
        }

        EventRating eventRating = getUserEventRating(eventId);
        if (eventRating == null) {
            eventRating = new EventRating();
        }

        eventRating.setConvention_id(mGlobalPrefs.getCurrentConventionLong());
        eventRating.setUserId(SessionController.getInstance().getLoginData().getProfile().getMemberId());
        eventRating.setRate(rating);
        eventRating.setEventId(eventId);
        eventRating.setNeedSync(true);

        return eventRatingDao.insertOrReplace(eventRating);
    }

    /**
     * Filters by id only, with no member or convention condition.
     */
    public EventRating getUserEventRatingById(long eventRatingId) {
        return eventRatingDao.queryBuilder()
                                .where(EventRatingDao.Properties.Id.eq(eventRatingId))
                                .unique();
    }

    public EventRating getUserEventRating(long eventId) {
        if (!isLoggedIn) {
            throw new IllegalStateException("getUserEventRating - No user is logged in");
        }

        return getUserEventRating(SessionController.getInstance().getLoginData().getProfile().getMemberId(), eventId, mGlobalPrefs.getCurrentConventionString());
    }

    /**
     * Looks up the single rating for this member, event and convention. The result is null when
     * none exists.
     */
    public EventRating getUserEventRating(final String personId, final long eventId, final String conventionId) {
            return eventRatingDao.queryBuilder()
                                .where(EventRatingDao.Properties.Convention_id.eq(conventionId),
                                        EventRatingDao.Properties.EventId.eq(eventId),
                                        EventRatingDao.Properties.UserId.eq(personId))
                                .unique();
    }

    public List<EventRating> getUserEventRatingsForSync() {
        if (!isLoggedIn) {
            throw new IllegalStateException("getUserEventRatingsForSync - No user is logged in");
        }

        return getUserEventRatingsForSync(SessionController.getInstance().getLoginData().getProfile().getMemberId(), mGlobalPrefs.getCurrentConventionString());
    }

    /**
     * Collects only the rows flagged needSync for this member and convention.
     */
    public List<EventRating> getUserEventRatingsForSync(final String personId, final String conventionId) {
        return eventRatingDao.queryBuilder()
                        .where(EventRatingDao.Properties.UserId.eq(personId),
                                EventRatingDao.Properties.Convention_id.eq(conventionId),
                                EventRatingDao.Properties.NeedSync.eq(true))
                        .list();
    }

    /**
     * Reads the userRating stored on the event row itself, not on any EventRating row.
     */
    public float getEventRatingOfGuest(final long eventId, final String conventionId) {
        return mDaoSession.getEventDao().queryBuilder()
                                .where(EventDao.Properties.Id.eq(eventId),
                                        EventDao.Properties.Convention_id.eq(conventionId))
                                .unique().getUserRating();
    }

    /**
     * resetUserEventRatings runs before the list is checked, so an empty sync list still clears
     * every local rating of the member for this convention. The call also throws before anything
     * is written when nobody was logged in. Each EventRatingData is added to a List<EventRating>,
     * which means it is an EventRating, and all of them are written in one transaction.
     */
    public void updateUserEventRatingsFromSync(final List<UserDataRequest.EventRatingData> eventRatingData) {
        resetUserEventRatings();
        if (!eventRatingData.isEmpty()) {
            List<EventRating> eventRatingList = new ArrayList<>();
            for (UserDataRequest.EventRatingData current : eventRatingData) {
                eventRatingList.add(current);
            }
            eventRatingDao.insertOrReplaceInTx(eventRatingList);
        }
    }

    /**
     * Deletes the rows with a single SQL delete, without detaching entities from the DAO's
     * identity scope.
     */
    public void resetUserEventRatings() {
        if (!isLoggedIn) {
            throw new IllegalStateException("resetUserEventRatings - No user is logged in");
        }

        eventRatingDao.queryBuilder()
                        .where(EventRatingDao.Properties.UserId.eq(SessionController.getInstance().getLoginData().getProfile().getMemberId()),
                                EventRatingDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();
    }
}
