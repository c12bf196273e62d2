/*
 * Sends a PUT to a wall-of-ideas entry for the current convention and returns its HTTP status. The
 * path is built from the convention, the caller's session id (login identifier or device UUID) and
 * the first argument, and the second argument travels as the post form field. On status 200 for a
 * logged-in user with ranking enabled, the reply is read as a ranking profile and passed to
 * GamificationController.
 */
package net.caldetra.mea.network.request;

import java.io.IOException;
import java.util.ArrayList;

import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.settings.GlobalPreferences;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class WOILikeRequest extends BaseRequest<String, Void, Integer> {
    private static final String TAG = WOILikeRequest.class.getSimpleName();

    @Override
    protected Integer doInBackground(String... params) {
        super.doInBackground(params);

        SessionController session = SessionController.getInstance();
        String sessionId;

        if (session.isLoggedIn()){
            sessionId = session.getLoginData().getIdentifier();
        }else {
            sessionId = GlobalPreferences.getInstance().getUUID();
        }
        // At least two arguments are required: params[0] ends the path and params[1] is read
        // below.
        String wallUrl = "https://conference-cms.example/conference/api/wall-of-ideas/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/" + sessionId + "/" + params[0];

        // build request parameters
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("post", params[1]));

        // start request
        int putStatus = mRequestHelper.makePutRequest(wallUrl, response, postParameters, "");

        // handle ranking
        if(putStatus == 200 && SessionController.getInstance().isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled()) {
            try {
                GamificationController.handleRankingProfile(mObjMapper.readValue(response.toString(), RankingProfileEntity.class).getSelfInstance());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return putStatus;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Only delegates to the superclass.
        super.onPostExecute(integer);
    }
}
