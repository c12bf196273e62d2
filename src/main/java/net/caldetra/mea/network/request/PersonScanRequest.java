package net.caldetra.mea.network.request;

import java.io.IOException;

import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.settings.GlobalPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonScanRequest extends BaseRequest<String, Void, Integer> {

    private static final String TAG = PersonScanRequest.class.getSimpleName();

    /**
     * sends the {@code PersonScanRequest} in background
     *
     * @param params String array with first entry preferable not null or length not smaller 0
     * @return statusCode - {@code Integer} - negative values indicate the error code
     */
    @Override
    protected Integer doInBackground(String... params) {
        int statusCode;
        // A missing or empty scanned-person value returns -89 before the base setup runs or any
        // URL is built.
        if (params == null || params.length <= 0 || params[0] == null || params[0].isEmpty()) {
            return -89;
        }

        super.doInBackground(params);

        // A logged-in user is identified by the login identifier, otherwise by the device UUID.
        // The same value ends the URL and is passed to the request helper.
        String sessionIdOrUUID;
        if (SessionController.getInstance().isLoggedIn()) {
            sessionIdOrUUID = SessionController.getInstance().getLoginData().getIdentifier();
        } else {
            sessionIdOrUUID = GlobalPreferences.getInstance().getUUID();
        }

        // build request-url
        mUrl.append("https://events-backend.example/conference/api")
                .append("/personscan")
                .append("/")
                .append(GlobalPreferences.getInstance().getCurrentConventionString())
                .append("/");
        // Resulting URL: ".../personscan/<convention>/<identifier>".
        mUrl.append(sessionIdOrUUID);

        JSONObject postParameters = new JSONObject();
        try {
            postParameters.put("scanned_person", params[0]);
        } catch (JSONException e) {
            // A failure while building the JSON body also returns -89.
            return -89;
        }

        // send request
        statusCode = mRequestHelper.makePostRequestWithJsonObj(mUrl.toString(), this.response, postParameters, sessionIdOrUUID);

        // in case of success we need to parse response and build the scanned person
        // in case it is a logged in user with current_position and wins.
        if (statusCode == 200
                && SessionController.getInstance().isLoggedIn()) {
            // The ranking profile is parsed only for a logged-in user with status 200. A parse
            // failure is ignored and the status is still returned.
            try {
                RankingProfileEntity rankingProfile = mObjMapper.readValue(this.response.toString(), RankingProfileEntity.class);
                GamificationController.handleRankingProfile(rankingProfile.getSelfInstance());
            } catch (IOException ignored) {
            }
        }

        // Either the HTTP status from the helper or -89.
        return statusCode;
    }

}
