package net.caldetra.mea;

import android.widget.TextView;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The ranking: the side menu's header takes the points and rank the leaderboard brings (the scans: ScannerTest). */
public class RankingTest extends ConventionTestBase {

    @Test
    public void theMenuHeaderShowsTheLeaderboardsPointsAndRank() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        // what the app last knew, before the server's ranking changed
        Profile profile = SessionController.getInstance().getLoginData().getProfile();
        profile.setMemberPoints(7);
        profile.setMemberRank(1);

        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        MainMenuFragment.getInstance().updateProfileInformation();
        final TextView header = (TextView) MainMenuFragment.getInstance().getView().findViewById(R.id.menuProfileInfo);
        waitFor("the leaderboard's points and rank (now " + header.getText() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.getText().toString().equals("Berger Consulting\n0 points · #3");
            }
        });
    }
}
