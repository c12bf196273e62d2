/*
 * Fetches the ranking for the current convention and writes each person's rank and score into the
 * stored ConventionProfile rows and into the signed-in member's profile. The URL ends with the
 * login identifier when logged in, otherwise with the device UUID. Database changes happen only on
 * a 200 status and are saved in one batch. The HTTP status is always the result.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LeaderboardRequest extends BaseRequest<Void, Void, Integer> {

    private static String TAG = LeaderboardRequest.class.getSimpleName();

// ------------------------------------------>

    public LeaderboardRequest(
            @NonNull eIndicator indicator,
            @NonNull String indicatorText,
            @NonNull Boolean ignoreMinTime) {
        // The background alpha is fixed at 0.5.
        super(indicator, indicatorText, ignoreMinTime, 0.5F);
    }

// ------------------------------------------>

    @Override
    protected Integer doInBackground(Void... params) {
        super.doInBackground(params);

        // Start time for the elapsed-time log line.
        long start = System.currentTimeMillis();

        String url =  "https://app-cms.example/conference/api/ranking/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/";

        String sessionId;
        if(SessionController.getInstance().isLoggedIn()) {
            sessionId = SessionController.getInstance().getLoginData().getIdentifier();
        }else {
            // Users who are not logged in are identified by the device UUID.
            sessionId = GlobalPreferences.getInstance().getUUID();
        }
        url += sessionId;

        StringBuilder response = new StringBuilder();
        // The same id is passed again as the helper's last argument.
        int statusCode = mRequestHelper.makeGetRequest(url, response, sessionId);

        ConventionProfileDao conventionProfileDao = DatabaseController.getDaoSession().getConventionProfileDao();

        if (statusCode == 200) {
            try {
                JSONArray modelArray = new JSONArray(response.toString());

                List<ConventionProfile> updateList = new ArrayList<>();
                for (int i = 0; i < modelArray.length(); i++) {
                    JSONObject model = modelArray.getJSONObject(i);
                    // Missing fields fall back to defaults:
                    // {"person_id":"7","profile":{"person_rank":3}} gives id "7", rank 3 and score
                    // 0; a missing person_id becomes "0".
                    String id = model.optString("person_id", "0");
                    JSONObject profile = model.optJSONObject("profile");
                    int rank = profile != null ? profile.optInt("person_rank", 0) : 0;
                    int score = profile != null ? profile.optInt("person_score", 0) : 0;

                    // Get Model from Database
                    ConventionProfile cProfile = conventionProfileDao
                            .queryBuilder()
                            .where(ConventionProfileDao.Properties.Person_id.eq(id),
                                    ConventionProfileDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()))
                            .unique();
                    // Update Rank and score
                    if (cProfile != null) {
                        // Only profiles already stored for this convention are updated; unique()
                        // expects at most one match for the id and convention.
                        cProfile.setRank(rank);
                        cProfile.setScore(score);
                        updateList.add(cProfile);
                    }


                    // update signed in profile if logged in
                    if (SessionController.getInstance().isLoggedIn() &&
                            SessionController.getInstance().getLoginData().getProfile().getMemberId().equals(id)) {

                        // The signed-in member's values change even when no local row matched.
                        SessionController.getInstance().getLoginData().getProfile().setMemberPoints(score);
                        SessionController.getInstance().getLoginData().getProfile().setMemberRank(rank);
                    }
                }

                // update new model of database
                if (updateList.size() > 0) {
                    // updateInTx only rewrites existing rows, and the batch is skipped when
                    // nothing matched.
                    conventionProfileDao.updateInTx(updateList);
                }

                Log.d(TAG,"InsertRanking ElapsedTime = " + (System.currentTimeMillis() - start) + " | Updated: " + updateList.size());
            } catch (JSONException e) {
                // A JSON error stops the loop before updateInTx, so no row changes are saved,
                // while session profile changes made earlier remain.
                e.printStackTrace();
            }

        }

        // The status is returned even when parsing failed.
        return statusCode;
    }
}
