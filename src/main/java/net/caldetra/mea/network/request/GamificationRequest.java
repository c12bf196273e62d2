/*
 * Posts the user's score for the current convention and copies the returned points and rank into
 * the session's profile. doInBackground sends only when logged in and sets reqNotifications if the
 * server flags a gamification notification. onPostExecute runs after it and reads that flag to
 * start a NotificationRequest. The flag is the state shared between the two phases.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Deprecated
public abstract class GamificationRequest extends BaseRequest<String, Void, Integer> {

    private static final String TAG = GamificationRequest.class.getSimpleName();

    private SessionController mSession;

    /**
     * Set only in doInBackground and read in onPostExecute; after the constructor it is only ever
     * set to true.
     */
    private boolean reqNotifications;


// ------------------------------------------>

    public GamificationRequest() {
        super();

        mSession = SessionController.getInstance();
        reqNotifications = false;
    }

// ------------------------------------------>

    @Override
    protected Integer doInBackground(String... params) {
        super.doInBackground(params);

        // Stays 0 when not logged in, which no HTTP status uses.
        int postStatus = 0;

        if (mSession.isLoggedIn()) {
            StringBuilder response = new StringBuilder();

            String gamificationURL = "https://app-cms.example/conference/api/me/profile";

            ArrayList<NameValuePair> postParameters = new ArrayList<>();

            // params[0] is the score, sent as text.
            postParameters.add(new BasicNameValuePair("person_score", params[0]));

            // The last argument is the login identifier and the convention joined by "/".
            postStatus = mRequestHelper.makePostRequestWithParams(gamificationURL, response, postParameters,
                    mSession.getLoginData().getIdentifier() + "/" + GlobalPreferences.getInstance().getCurrentConventionString());

            if (postStatus == 200) {
                try {
                    ProfileResponse profileResponse = new ObjectMapper().readValue(response.toString(), ProfileResponse.class);
                    Profile profileWithPoints = profileResponse.getProfile();
                    Profile currentProfile = mSession.getLoginData().getProfile();
                    // Only points and rank are copied; every other profile field is left as it
                    // was.
                    int newPoints = profileWithPoints.getMemberPoints();
                    int newRank = profileWithPoints.getMemberRank();
                    currentProfile.setMemberPoints(newPoints);
                    currentProfile.setMemberRank(newRank);
                    // Any parse failure or missing profile is swallowed, leaving the profile
                    // untouched and the flag false.
                    if (profileResponse.getGamification_notification()) {
                        reqNotifications = true;
                    }
                } catch (Exception ignore) {}
            }
        }

        return postStatus;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);


        if (reqNotifications) {
            // Runs only when the server asked for it during this task's doInBackground.
            sendNotificationRequest();
        }
    }


// =============================================>

    private void sendNotificationRequest() {
        Log.d(TAG, "received first score - send notification connection");
        // Uses the notification indicator with empty text and false for ignoreMinTime.
        NotificationRequest request = new NotificationRequest(eIndicator.notification, "", false) {
            @Override
            protected void interrupted() {
                // An interruption builds and executes a brand-new request, and nothing counts the
                // attempts.
                GamificationRequest.this.sendNotificationRequest();
            }
        };
        request.execute(NotificationRequest.eActionType.get);
    }



}
