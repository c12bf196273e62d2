package net.caldetra.mea;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.network.request.GamificationRequest;
import net.caldetra.mea.network.request.LeaderboardRequest;
import net.caldetra.mea.network.request.PersonScanRequest;
import net.caldetra.mea.network.request.BaseRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 32: a scan scores and the leaderboard ranks, the (old) client score is taken over (the scanner itself: ScannerTest). */
public class RankingTest extends ConventionTestBase {

    @Test
    public void scanLeaderboardAndScoreReachTheProfile() {
        loginWithCurrentConvention();
        Profile profile = SessionController.getInstance().getLoginData().getProfile();

        // scanning Clara: 4 points (the convention's "scan" multiplier) and a rank among the scorers
        assertEquals(200, call(new PersonScanRequest() {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"p-201"}));
        assertEquals(4, profile.getMemberPoints());
        int rank = profile.getMemberRank();
        assertTrue(rank > 0);

        profile.setMemberRank(0);
        assertEquals(200, call(new LeaderboardRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
            }
        }, new Void[0]));
        assertEquals(rank, profile.getMemberRank());

        assertEquals(200, call(new GamificationRequest() {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"10"}));
        assertEquals(10, profile.getMemberPoints());
    }
}
