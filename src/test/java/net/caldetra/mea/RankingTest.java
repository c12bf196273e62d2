package net.caldetra.mea;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.network.request.GamificationRequest;
import net.caldetra.mea.network.request.LeaderboardRequest;
import net.caldetra.mea.network.request.PersonScanRequest;
import net.caldetra.mea.network.request.VisitRequest;
import net.caldetra.mea.network.request.BaseRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 32: a person scan and a new location visit score, the leaderboard ranks, the (old) client score is taken over. */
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
        // the same scan again scores nothing
        call(new PersonScanRequest() {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"p-201"});
        assertEquals(4, profile.getMemberPoints());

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

    @Test
    public void aNewLocationVisitIsSentOnceAndScores() {
        loginAndEnter();
        Profile profile = SessionController.getInstance().getLoginData().getProfile();
        int points = profile.getMemberPoints();
        // a visit of Hall A recorded on the device, waiting to be sent (no app code starts VisitRequest yet)
        LocationsDao dao = DatabaseController.getDaoSession().getLocationsDao();
        Locations hall = dao.load(1601L);
        hall.setVisited_ts(System.currentTimeMillis() / 1000L);
        hall.setNeedSync(true);
        dao.update(hall);

        assertEquals(200, call(new VisitRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
            }
        }, new Void[0]));
        assertEquals(points + 1, profile.getMemberPoints());
        assertEquals(0, dao.queryBuilder().where(LocationsDao.Properties.NeedSync.eq(true)).count());
        // nothing left to send: no request, no point
        assertEquals(-1, call(new VisitRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
            }
        }, new Void[0]));
        assertEquals(points + 1, profile.getMemberPoints());
    }
}
