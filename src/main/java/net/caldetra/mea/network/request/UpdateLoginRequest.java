/*
 * Fetches the current user's profile from the server and uses it to log the user in again. The
 * constructor captures the current user preferences. `doInBackground` calls `sendLoginRequest`,
 * which does a GET and appends the body to `mResponse`. If that succeeds, `doInBackground` wraps
 * the body in a login-response envelope, maps it to a `ProfileResponse` and passes it to
 * `SessionController.login`. The task's result is `false` whenever the request, the mapping or the
 * login fails.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class UpdateLoginRequest extends BaseRequest<Void, Void, Boolean> {

    private static final String TAG = UpdateLoginRequest.class.getSimpleName();

    /**
     * Filled by `sendLoginRequest` and read by `doInBackground`; nothing here clears it, so it
     * holds whatever has been appended to it on this instance.
     */
    private StringBuilder mResponse = new StringBuilder();

    private ObjectMapper mMapper =  new ObjectMapper();

    private ProfileResponse mProfileResponse = null;

    private MeaUserManager.UserPreferences mUserPreferences;


    public UpdateLoginRequest(){
        // Preferences are read once, at construction, so the session identifier used later is the
        // one current when the request was created.
        mUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();
    }

    @Override
    protected void onPreExecute() {
        Log.e(TAG,"onPreExecute");
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        super.doInBackground(params);
        boolean tempVal = sendLoginRequest(mUserPreferences.getSessionIdentifier());
        if(tempVal){
            // Reset so that a mapping exception or a failed login leaves the result `false`, even
            // though the HTTP request succeeded.
            tempVal = false;
            try {
                // Wraps the raw profile body in a login-response envelope. Every "profile" key in
                // the body becomes "userprofile" before mapping; values are left as they are.
                mProfileResponse = mMapper.readValue("{\"status\":\"success\",\"identifier\": \""+ SessionController.getInstance().getLoginData().getIdentifier()+"\" ,\"profile\":"+mResponse.toString().replace("\"profile\"","\"userprofile\"")+"}", ProfileResponse.class);
                // The envelope was built with the login data's identifier; it is overwritten here
                // with the session identifier from the preferences that was used for the request.
                mProfileResponse.setIdentifier(mUserPreferences.getSessionIdentifier());
                Log.d(TAG,"*** Update Login - attempt to login with updated profile response ***");
                tempVal = SessionController.getInstance().login(mProfileResponse);
            } catch (Exception e) {
            }
        }
        return tempVal;
    }


    /**
     * Builds the profile URL from the session id plus an optional convention segment. For example,
     * session "abc" and convention "c1" give ".../me/profile/abc/c1"; an empty convention string
     * leaves the URL at ".../me/profile/abc".
     */
    private boolean sendLoginRequest(String sessionId) {
        Log.d(TAG, "sendLoginRequest");
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("session_id", sessionId));
        String url = "https://cms.example/conference/api/me/profile/" + sessionId;
        if(!GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            url += "/"+GlobalPreferences.getInstance().getCurrentConventionString();
        }
        // Success needs both status 200 and a non-empty body, so a 200 with no content counts as a
        // failure.
        if(mRequestHelper.makeGetRequest(url,mResponse,sessionId) == 200 && mResponse.length() != 0){
            return true;
        }else{
            return false;
        }
    }

}
