package net.caldetra.mea.controll;

import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.fragments.MainMenuFragment;

/**
 * Takes the rank and score the server sends after a scored action (visit, vote, like, post,
 * scan) into the profile of the logged-in user, its stored convention profile and the menu.
 */
public class GamificationController {

    public static void handleRankingProfile(RankingProfileEntity ranking) {
        SessionController session = SessionController.getInstance();
        if (ranking == null || !session.isLoggedIn()) {
            return;
        }
        ProfileResponse loginData = session.getLoginData();
        Profile profile = loginData.getProfile();
        if (ranking.getScore() != null) {
            profile.setMemberPoints(ranking.getScore());
        }
        if (ranking.getRank() != null) {
            profile.setMemberRank(ranking.getRank());
        }

        ConventionQueries.getInstance().updateConventionProfileOptionalSettings(profile);
        MeaUserManager.getInstance().getCurrentUserPreferences().setLoginData(loginData);
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainMenuFragment.isMainMenuFragmentInitialized()) {
                    MainMenuFragment.getInstance().showProfileInformation();
                }
            }
        });
    }
}
