/*
 * Queries conventions and the member's convention profile. Conventions are split into communities
 * and other conventions. The other conventions are further split into upcoming and past by
 * comparing their End value with today's date, formatted by Format.DAY_FORMAT. The stored profile
 * for the current convention is copied to and from a login Profile, with tag lists stored as
 * comma-joined text. Removing a convention scans every DAO of the session for a convention_id
 * property.
 */
package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.ConventionDao;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

public class ConventionQueries extends BaseQueries {

    private static final String TAG = "ConventionQueries";

    private static ConventionQueries sInstance;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static ConventionQueries getInstance() {
        if (sInstance == null) {
            sInstance = new ConventionQueries();
        }
        return sInstance;
    }

    private ConventionQueries() {
        super();
    }

    public List<Convention> getCommunities() {
        return mDaoSession.getConventionDao().queryBuilder()
                .where(ConventionDao.Properties.Community.eq(true))
                .orderAsc(ConventionDao.Properties.Name)
                .list();
    }

    /** Every convention that is no community, by start date. */
    public List<Convention> getConventionList() {
        // An empty id list means no id filter, so all non-community conventions are returned.
        return conventionQuery(new ArrayList<Long>())
                .orderAsc(ConventionDao.Properties.Start)
                .list();
    }

    public List<Convention> getUpcomingConventions() {
        return getUpcomingConventions(new ArrayList<Long>());
    }

    /**
     * Conventions ending today or later (or without an end date), by start date. A non-empty
     * pConventionIds keeps only those conventions.
     */
    public List<Convention> getUpcomingConventions(List<Long> pConventionIds) {
        QueryBuilder<Convention> query = conventionQuery(pConventionIds);
        // End is compared as text with today's formatted day. A NULL End or the literal text
        // "null" both count as no end date, so such conventions are listed as upcoming.
        query.whereOr(ConventionDao.Properties.End.ge(today()),
                ConventionDao.Properties.End.isNull(),
                ConventionDao.Properties.End.eq("null"));
        return query.orderAsc(ConventionDao.Properties.Start).list();
    }

    public List<Convention> getPastConventions() {
        return getPastConventions(new ArrayList<Long>());
    }

    /**
     * Conventions that ended before today, the latest first. A non-empty pConventionIds keeps only
     * those conventions.
     */
    public List<Convention> getPastConventions(List<Long> pConventionIds) {
        QueryBuilder<Convention> query = conventionQuery(pConventionIds);
        // This is the complement of the upcoming query: SQL lt is never true for NULL, and notEq
        // drops the text "null", so a convention without an end date never appears here.
        query.where(ConventionDao.Properties.End.lt(today()), ConventionDao.Properties.End.notEq("null"));
        return query.orderDesc(ConventionDao.Properties.Start).list();
    }

    private QueryBuilder<Convention> conventionQuery(List<Long> pConventionIds) {
        QueryBuilder<Convention> query = mDaoSession.getConventionDao().queryBuilder();
        // A NULL Community counts as a non-community. This OR group is ANDed with any id filter
        // added below.
        query.whereOr(ConventionDao.Properties.Community.eq(false), ConventionDao.Properties.Community.isNull());
        // An empty list adds no id filter rather than returning nothing.
        if (!pConventionIds.isEmpty()) {
            query.where(ConventionDao.Properties.Id.in(pConventionIds));
        }
        return query;
    }

    private String today() {
        return Format.DAY_FORMAT.format(new Date());
    }

    /** The convention profile of the member in the current convention, or null. */
    public ConventionProfile getConventionProfile(String pMemberId) {
        // The convention is matched by the current convention in string form. If several rows
        // match, limit(1) keeps only the first.
        List<ConventionProfile> profiles = mDaoSession.getConventionProfileDao().queryBuilder()
                .where(ConventionProfileDao.Properties.Person_id.eq(pMemberId),
                        ConventionProfileDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .limit(1)
                .list();
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Keeps the convention settings of the profile (chat, e-mail flag, matchmaking tags, rank and
     * score) as the member's convention profile of the current convention.
     */
    public void updateConventionProfileOptionalSettings(Profile pProfile) {
        if (pProfile == null || pProfile.getMemberId() == null) {
            return;
        }
        ConventionProfile conventionProfile = getConventionProfile(pProfile.getMemberId());
        // A new profile gets the current convention as a Long and checkin "0", the same default
        // that the person import uses.
        if (conventionProfile == null) {
            conventionProfile = new ConventionProfile();
            conventionProfile.setPerson_id(pProfile.getMemberId());
            conventionProfile.setConvention_id(mGlobalPrefs.getCurrentConventionLong());
            conventionProfile.setCheckin("0");
        }
        conventionProfile.setChat(pProfile.getChat());
        conventionProfile.setEmailFlag(pProfile.getEmailFlag());
        // The tag lists are stored joined by commas, for example ["a","b"] becomes "a,b".
        conventionProfile.setHasTags(join(pProfile.getHasTags()));
        conventionProfile.setSearchTags(join(pProfile.getSearchTags()));
        conventionProfile.setRank(pProfile.getMemberRank());
        conventionProfile.setScore(pProfile.getMemberPoints());
        mDaoSession.getConventionProfileDao().insertOrReplace(conventionProfile);
    }

    /**
     * Fills the convention settings of the profile from the stored convention profile (used when
     * the profile could not be fetched). Returns the same profile.
     */
    public Profile addConventionProfileToProfile(Profile pProfile) {
        if (pProfile == null || pProfile.getMemberId() == null) {
            return pProfile;
        }
        ConventionProfile conventionProfile = getConventionProfile(pProfile.getMemberId());
        if (conventionProfile != null) {
            // Rank and score are copied only when stored as non-null. Chat, the e-mail flag and
            // the tags are copied only when the profile has a user profile.
            if (conventionProfile.getRank() != null) {
                pProfile.setMemberRank(conventionProfile.getRank());
            }
            if (conventionProfile.getScore() != null) {
                pProfile.setMemberPoints(conventionProfile.getScore());
            }
            if (pProfile.getUserProfile() != null) {
                pProfile.setChat(conventionProfile.getChat());
                pProfile.setEmailFlag(conventionProfile.getEmailFlag());
                // Text "a,b" becomes ["a","b"]; null or empty text becomes an empty list.
                pProfile.setHasTags(split(conventionProfile.getHasTags()));
                pProfile.setSearchTags(split(conventionProfile.getSearchTags()));
            }
        }
        return pProfile;
    }

    /**
     * Deletes the convention and every row of every table that belongs to it.
     */
    public void deleteConventionAndAllRelations(Long pConventionId) {
        if (pConventionId == null) {
            return;
        }
        // Any property named exactly "convention_id" in any DAO removes that table's rows for this
        // convention. detachAll then clears cached entities, because the delete leaves them
        // attached.
        for (AbstractDao<?, ?> dao : mDaoSession.getAllDaos()) {
            for (Property property : dao.getProperties()) {
                if (property.name.equals("convention_id")) {
                    dao.queryBuilder().where(property.eq(pConventionId))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                    dao.detachAll();
                }
            }
        }
        // The convention row itself is deleted last, by its key.
        mDaoSession.getConventionDao().deleteByKey(pConventionId);
        Log.b(TAG, "deleted convention " + pConventionId);
    }

    private static String join(List<String> pList) {
        StringBuilder result = new StringBuilder();
        // No separator is added before the first item, so an empty list gives "".
        for (String current : pList) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(current);
        }
        return result.toString();
    }

    private static List<String> split(String pText) {
        List<String> result = new ArrayList<>();
        if (pText != null && !pText.isEmpty()) {
            result.addAll(Arrays.asList(pText.split(",")));
        }
        return result;
    }
}
