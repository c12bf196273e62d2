/*
 * Posts a chat text to one partner in the current convention and turns the reply into a message
 * id. doInBackground reads params as text, partner id and a numeric message id. It calls
 * sendRequest, which fills the response field that onPostExecute parses later. The background
 * result is the HTTP status as a string, or the 401 message text. onPostExecute hands the base
 * class either the id from the reply or -1.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class PostChatMessage extends BaseRequest<String, Void, String> {

    private static final String TAG = PostChatMessage.class.getSimpleName();
    private long mMsgId;
    private StringBuilder response;

    public PostChatMessage(@NonNull eIndicator indicator, @NonNull String indicatorText,
                           @NonNull Boolean ignoreMinTime, @NonNull Float bgAlpha) {
        super(indicator, indicatorText, ignoreMinTime, bgAlpha);
    }

    @Override
    protected String doInBackground(String... params) {
        super.doInBackground(params);
        // params[2] must parse as a long; any other text throws NumberFormatException before the
        // request is sent.
        mMsgId = Long.parseLong(params[2]);
        int res = sendRequest(params[0], params[1]);

        // A 401 yields the message text instead of a number, so onPostExecute sees something other
        // than "200" and reports -1.
        return res == 401 ? m401ErrorMessage.toString() : String.valueOf(res);
    }

    private int sendRequest(String message, String partnerID) {

        // Stays -1 when there is no profile or identifier, and then no request is made.
        int responseCode = -1;
        ProfileResponse currentProfile = SessionController.getInstance().getLoginData();
        if (currentProfile != null && currentProfile.getIdentifier() != null) {
            String sessionIdOrUUID = currentProfile.getIdentifier();

            // A fresh builder for each send; onPostExecute reads this same field after the
            // background step.
            response = new StringBuilder();

            ArrayList<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("text", message));

            String requestUrl = "https://events-backend.example/conference/api/me/messages/" + sessionIdOrUUID + "/" +
                    GlobalPreferences.getInstance().getCurrentConventionString() + "/" + partnerID;

            responseCode = mRequestHelper.makePostRequestWithParams(requestUrl, response, postParameters, sessionIdOrUUID);
        }


        Log.d(TAG, "response " + response);

        return responseCode;
    }


    @Override
    protected void onPostExecute(String res) {
        // Only the exact string "200" leads to parsing, e.g. a reply {"id":"57"} yields 57. A
        // parse failure or any other result gives -1.
        if (res.equals("200")) {
            try {
                mMsgId = Long.valueOf(new JSONObject(response.toString()).getString("id"));
            } catch (Exception e) {
                Log.e(TAG, "error while parsing json from postChat response");
                mMsgId = -1;
            }
        } else {
            mMsgId = -1;
        }


        super.onPostExecute(String.valueOf(mMsgId));
    }
}
