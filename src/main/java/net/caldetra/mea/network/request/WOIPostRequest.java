/*
 * Posts a new wall-of-ideas entry for the current convention as form parameters and returns the
 * HTTP status. The URL ends with the caller's session id (login identifier or device UUID) and
 * params[1], and the form carries the text, an optional image and an anonym flag. On status 200
 * the reply may update the ranking profile, and NetworkController is then asked to handle a
 * getWOIPostFeed event for the same id.
 */
package net.caldetra.mea.network.request;

import java.io.IOException;
import java.util.ArrayList;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class WOIPostRequest extends BaseRequest<String, Void, Integer> {
    private static final String TAG = WOIPostRequest.class.getSimpleName();

    @Override
    protected Integer doInBackground(String... params) {
        super.doInBackground(params);
        StringBuilder response = new StringBuilder();

        // params[0] is anonymous [true, false], [1] is the id used in the url, [2] is text, [3] is image (optional)
        boolean anonPost = Utils.stringToBoolean(params[0]);

        SessionController session = SessionController.getInstance();
        String sessionId;

        if (session.isLoggedIn()){
            sessionId = session.getLoginData().getIdentifier();
        }else {
            sessionId = GlobalPreferences.getInstance().getUUID();
        }
        String wallUrl = "https://conference-cms.example/conference/api/wall-of-ideas/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/" + sessionId + "/" + params[1];

        // build request parameters
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("text", params[2]));

        // add image if params length is 4
        if(params.length == 4 && params[3] != null && !params[3].isEmpty())
            postParameters.add(new BasicNameValuePair("image", params[3]));

        // anonym is always sent, as yes or no depending on the parsed first argument.
        if (anonPost){
            postParameters.add(new BasicNameValuePair("anonym", "yes"));
        }else{
            postParameters.add(new BasicNameValuePair("anonym", "no"));
        }

        // start request
        int postStatus = mRequestHelper.makePostRequestWithParams(wallUrl, response, postParameters, sessionId);

        // handle ranking
        if(postStatus == 200) {
            if(SessionController.getInstance().isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled()) {
                try {
                    GamificationController.handleRankingProfile(mObjMapper.readValue(response.toString(), RankingProfileEntity.class).getSelfInstance());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //handle network controller
            NetworkController.getInstance().handleRequest(EEventType.getWOIPostFeed, Long.parseLong(params[1]));
        }

        return postStatus;
    }
}
