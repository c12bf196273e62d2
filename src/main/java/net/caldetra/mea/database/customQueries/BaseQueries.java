package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.UserGroupIsInGroup;
import net.caldetra.mea.model.greenDao.UserGroupIsInGroupDao;
import net.caldetra.mea.settings.GlobalPreferences;

/**
 * Base of the query classes: the session, the preferences and the user-group filter.
 */
public class BaseQueries {

    protected DaoSession mDaoSession;
    protected GlobalPreferences mGlobalPrefs;

    public BaseQueries() {
        mDaoSession = DatabaseController.getDaoSession();
        mGlobalPrefs = GlobalPreferences.getInstance();
    }

    /**
     * The ids of the logged-in user's groups as a comma list for an SQL IN (...): the groups of
     * the profile, its primary group and every group these are in (group_is_in_group). A guest
     * has no group, so "-1" is returned, which matches no group row.
     */
    protected String getUserGroupsForQueries() {
        Set<Long> groups = new LinkedHashSet<>();
        if (SessionController.getInstance().isLoggedIn()) {
            Profile profile = SessionController.getInstance().getLoginData().getProfile();
            if (profile.getGroups() != null) {
                for (String group : profile.getGroups()) {
                    try {
                        groups.add(Long.valueOf(group.trim()));
                    } catch (NumberFormatException e) {
                        // not a group id
                    }
                }
            }
            if (profile.getPrimaryGroup() != 0) {
                groups.add(profile.getPrimaryGroup());
            }
        }

        // add the parents of every group until no new one turns up
        List<Long> open = new ArrayList<>(groups);
        UserGroupIsInGroupDao relationDao = mDaoSession.getUserGroupIsInGroupDao();
        while (!open.isEmpty()) {
            List<UserGroupIsInGroup> relations = relationDao.queryBuilder()
                    .where(UserGroupIsInGroupDao.Properties.Group_id.in(open))
                    .list();
            open = new ArrayList<>();
            for (UserGroupIsInGroup relation : relations) {
                if (relation.getParentGroup_id() != null && groups.add(relation.getParentGroup_id())) {
                    open.add(relation.getParentGroup_id());
                }
            }
        }

        if (groups.isEmpty()) {
            return "-1";
        }
        StringBuilder result = new StringBuilder();
        for (Long group : groups) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(group);
        }
        return result.toString();
    }
}
