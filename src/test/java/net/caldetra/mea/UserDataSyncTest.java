/*
 * Tests of the user data sync against BackendStandIn. loginWithOfflineData logs in, downloads the
 * offline data of convention 101 and waits for block 10101. Tests then either make local changes
 * through UserDataHelper and read the server's copy with serverData, or write the server's copy
 * with post and merge it with syncUserData. Two tests end the server sessions first, so the
 * request must log in again and be repeated. The last test stores a survey fetched through
 * NetworkController.
 */
package net.caldetra.mea;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.database.customQueries.EventRatingQueries;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.UserDataRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.view.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user data sync and its rules: planner and rating changes sent by UserDataHelper, a user-data reply merged (also after a re-login on a 401); the survey task. */
public class UserDataSyncTest extends ConventionTestBase {

    /** Anna logged in, 101 current and its offline data stored (what the entry downloads). */
    private void loginWithOfflineData() {
        // Block 10101 in the database is the sign that the offline data has been stored, since the
        // request runs asynchronously.
        loginWithCurrentConvention();
        NetworkController.getInstance().handleRequest(EEventType.getOfflineData);
        waitFor("the offline data of 101", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return block(10101L) != null;
            }
        });
    }

    private static Block block(long id) {
        return DatabaseController.getDaoSession().getBlockDao().load(id);
    }

    /**
     * Reads the server's stored user data for the current convention and session id, and returns
     * its "data" object; it needs a logged-in session.
     */
    private static JSONObject serverData() throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        return new JSONObject(StandInCalls.get("/conference/api/user-data/" + CONVENTION + "/" + sid)).getJSONObject("data");
    }

    @Test
    public void plannerAddAndRatingReachTheServerUnderTheirOwnKeys() throws Exception {
        loginWithOfflineData();
        // The rating is stored locally before the planner change, so it is still pending when the
        // sync triggered by addToSchedule runs.
        new EventRatingQueries().createUserEventRating(101002L, 4);
        // one request carries the planner change and the pending rating
        UserDataHelper.addToSchedule(block(10101L));
        waitFor("the sync is stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Either sign shows that the sync has happened; run(1000) afterwards lets the rest
                // of the reply be handled before the checks.
                return serverData().getJSONArray("ratings").length() > 0 || !block(10101L).getNeedPlannerSync();
            }
        });
        run(1000);
        JSONObject data = serverData();
        // Block ids reach the server as strings, not numbers.
        assertEquals("[\"10101\"]", data.getJSONArray("blocks").toString());
        JSONArray ratings = data.getJSONArray("ratings");
        assertEquals(1, ratings.length());
        assertEquals(101002L, ratings.getJSONObject(0).getLong("event_id"));
        assertEquals(4, ratings.getJSONObject(0).getInt("er_rating"));
        // The block stays in the planner locally after the sync.
        assertTrue(block(10101L).getInPlaner());
    }

    @Test
    public void replyOfAnotherDeviceIsMergedIntoTheDatabase() throws Exception {
        loginWithOfflineData();
        // another device of Anna's: planner entry added and the keynote removed, note and rating
        post("{\"blocks\":[{\"block_id\":\"10106\",\"action\":\"add\"},{\"block_id\":\"10101\",\"action\":\"remove\"}],"
                + "\"notes\":[{\"event_id\":101006,\"modified_unix_ts\":1700000000,\"text\":\"Ask about grants\",\"action\":\"add\"}],"
                + "\"ratings\":[{\"event_id\":101006,\"er_rating\":5}]}");
        // Fetches the server data posted above and merges it into the local database.
        UserDataHelper.syncUserData();
        // the ratings are merged last
        waitFor("the planner entry and rating of the other device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return block(10106L).getInPlaner() && new EventRatingQueries().getUserEventRating(101006L) != null;
            }
        });
        // The note is keyed by its event id, 101006.
        Note note = DatabaseController.getDaoSession().getNoteDao().load(101006L);
        assertEquals("Ask about grants", note.getText());
        // A note that came from the server is not marked for upload again.
        assertFalse(note.getNeedSync());
        EventRating rating = new EventRatingQueries().getUserEventRating(101006L);
        assertEquals(5, (int) rating.getRate());
        // The "remove" action for 10101 took the keynote out of the local planner.
        assertFalse(block(10101L).getInPlaner());
    }

    @Test
    public void replyAfterARecoveredSessionIsMerged() throws Exception {
        loginWithOfflineData();
        post("{\"ratings\":[{\"event_id\":101006,\"er_rating\":5}]}");
        // the session ends on the server: the sync's 401 logs in again and repeats the request
        BackendStandIn.state().expireSessions();
        // This sync gets a 401; the wait below only passes if the re-login repeats the request and
        // the reply is merged.
        UserDataHelper.syncUserData();
        waitFor("the rating merged after the re-login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new EventRatingQueries().getUserEventRating(101006L) != null;
            }
        });
        assertEquals(5, (int) new EventRatingQueries().getUserEventRating(101006L).getRate());
    }

    @Test
    public void requestBuiltBeforeTheLoginIsRepeatedWithTheNewSession() {
        MainActivity activity = startApp();
        // built while nobody is logged in, run after the login when the session has ended
        UserDataRequest request = new UserDataRequest(BaseRequest.eIndicator.notification, "", true) {
            @Override
            protected void interrupted() {
            }
        };
        SessionTest.logIn(activity, ANNA, ANNA_PASSWORD);
        GlobalPreferences.getInstance().setCurrentConvention(CONVENTION);
        BackendStandIn.state().expireSessions();
        // The callback may run on another thread than the waiting test, so the result is held in
        // an AtomicReference.
        final AtomicReference<Object> status = new AtomicReference<>();
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                status.set(result);
            }
        });
        request.execute(new UserDataRequest.ParamsContainer(null, BaseRequest.eReqType.GET));
        waitFor("the user data of the repeated request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.get() != null;
            }
        });
        // The callback result is compared with the Integer 200, so the repeated request must
        // report the HTTP status of its final answer.
        assertEquals(200, status.get());
    }

    @Test
    public void eventSurveyTaskStoresTheVoting() {
        loginWithCurrentConvention();
        // The survey id 1011 is passed as the request's argument, and the survey is stored under
        // that same key.
        NetworkController.getInstance().handleRequest(EEventType.getEventSurvey, 1011L);
        waitFor("voting 1011 stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseController.getDaoSession().getSurveyDao().load(1011L) != null;
            }
        });
        assertEquals("Rate the keynote", DatabaseController.getDaoSession().getSurveyDao().load(1011L).getName());
    }

    /**
     * Writes user data straight to the server, bypassing the app, as another device of the same
     * user would. It uses the current session id, so it must be called after login. Any status
     * other than 200 fails the test.
     */
    private static void post(String json) throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(ServerUrl.PROPERTY)
                + "/conference/api/user-data/" + CONVENTION + "/" + sid).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
