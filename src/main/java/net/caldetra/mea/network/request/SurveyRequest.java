/*
 * Fetches one voting for the current convention, optionally tied to an event, and imports its data
 * into the local database. The caller passes the voting id and, optionally, an event id. The
 * session is the login identifier, or the device UUID when logged out. A 200 response is parsed
 * and handed to OfflineData, and a 400 deletes the voting and its event links locally. The status
 * code is returned, or -1 when no id is given.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.database.OfflineData;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.EventsHaveVotingsDao;
import net.caldetra.mea.model.greenDao.SurveyDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SurveyRequest extends BaseRequest<Long, Void, Integer> {
    private static String TAG = SurveyRequest.class.getSimpleName();

    public SurveyRequest(@NonNull eIndicator indicatorSettings, @NonNull String indicatorText, @NonNull Boolean ignoreIndicatorMinTime) {
        // The fixed 0.5 is passed to BaseRequest as the indicator alpha.
        super(indicatorSettings, indicatorText, ignoreIndicatorMinTime, Float.valueOf(0.5f));
    }

    @Override
    protected Integer doInBackground(Long... params) {
        super.doInBackground(params);
        int statusCode = -1;
        // Without a non-null first id, no request is made and -1 is returned.
        if (params.length != 0 && params[0] != null) {
            long voteId = params[0];

            long votingToEventId = -1;
            // An event id is read only when exactly two params are given. For example, (42, 7)
            // requests .../votings/<convention>/<session>/42/7, while a single 42 ends the URL at
            // /42.
            if (params.length == 2) {
                votingToEventId = params[1];
            }
            String requestURL;
            String sessionId = "";

            requestURL = "https://conference-backend.example/conference/api/votings/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/";

            if (SessionController.getInstance().isLoggedIn()) {
                sessionId = SessionController.getInstance().getLoginData().getIdentifier();
            } else {
                sessionId = GlobalPreferences.getInstance().getUUID();
            }

            requestURL += sessionId;

            requestURL += "/" + voteId;

            if (votingToEventId != -1) {
                requestURL += "/" + votingToEventId;
            }

            StringBuilder res = new StringBuilder();

            statusCode = mRequestHelper.makeGetRequest(requestURL, res, sessionId);
            if (statusCode == 200) {
                try {
                    // using offline data class to import survey related data
                    JSONObject jObject = new JSONObject(res.toString());

                    JSONArray votings = null;
                    boolean alreadySent = false;

                    // votings, voting_questions and voting_options are required. A missing array
                    // throws a JSONException, which is printed and skips the import.
                    votings = jObject.getJSONArray("votings");
                    // A missing participation field counts as allowed. Any other value marks the
                    // survey as already sent, which is only logged here.
                    String paricipationFlag = jObject.optString("participation", "allowed");

                    if (!paricipationFlag.equals("allowed")) {
                        alreadySent = true;
                    } else {
                        alreadySent = false;
                    }

                    JSONArray votingQuestions = jObject.getJSONArray("voting_questions");
                    JSONArray votingOptions = jObject.getJSONArray("voting_options");
                    Log.e(TAG, "already sent: " + alreadySent);
                    OfflineData offlineData = new OfflineData();
                    offlineData.insertSurveyDataFromRequest(votings, votingQuestions, votingOptions);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // On 400 the voting row and every event link to it are deleted locally, so the survey
            // drops out of the app.
            if (statusCode == 400) {
                DaoSession daoSession = DatabaseController.getDaoSession();
                daoSession.getSurveyDao().queryBuilder().where(SurveyDao.Properties.Id.eq(voteId)).buildDelete().executeDeleteWithoutDetachingEntities();
                daoSession.getEventsHaveVotingsDao().queryBuilder().where(EventsHaveVotingsDao.Properties.SurveyId.eq(voteId)).buildDelete().executeDeleteWithoutDetachingEntities();
            }
        }
        return statusCode;
    }

    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);
    }
}
