/*
 * Registers a push token with a fixed push server on a background thread and records the outcome
 * with GCMRegistrar. The token and convention id come from the constructor when both are set;
 * otherwise they come from the first two task arguments. register posts them, and sends the
 * current user's session identifier with the request when it is not empty. onPostExecute then
 * reads the inherited response text to mark the device as registered, or to unregister it.
 */
package net.caldetra.mea.google;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

abstract public class GCMPushRequest extends BaseRequest<String, Void, String> {
    private static final String TAG = GCMPushRequest.class.getSimpleName();

    private String pushRegId = null;
    private String convId = null;

    public GCMPushRequest() {
    }

    public GCMPushRequest(String regId, String convId) {
        this.convId = convId;
        this.pushRegId = regId;
    }

    @Override
    protected String doInBackground(String... params) {
        super.doInBackground(params);

        // Constructor values are used only when both are non-null; otherwise params needs at least
        // two entries, or params[1] throws.
        if (pushRegId != null && convId != null) {
            register(pushRegId, convId);
        } else {
            register(params[0], params[1]);
        }

        Log.d(TAG, "*** GCM: Push Request - Response: " + response + " ***");
        return response.toString();
    }

    /**
     * Returns 0 on HTTP 200 and -1 otherwise. doInBackground ignores this value, so success is
     * judged later from the response text.
     */
    private int register(final String token, String convention) {
        int i = 0;

        String sessionIdentifier = MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("token", token));
        postParameters.add(new BasicNameValuePair("device", "android"));
        postParameters.add(new BasicNameValuePair("environment", "production"));
        // An empty convention leaves out convention_id. A null convention throws here.
        if (!convention.equals("")) {
            postParameters.add(new BasicNameValuePair("convention_id", convention));
        }

        String reqUrl = "https://push-cms.example/conference/api/push";

        // A non-empty session identifier is passed with the request; otherwise null is passed
        // instead.
        if (!sessionIdentifier.equals("")) {
            if (mRequestHelper.makePostRequestWithParams(reqUrl, response, postParameters, sessionIdentifier) == 200) {
                Log.d(TAG, "*** GCM: Push Request - Registration With Session ID Succeeded, Convnetion ID: " + convention + " ***");
            } else {
                Log.d(TAG, "*** GCM: Push Request - Registration With Session ID Failed ***");
                i = -1;
            }
        } else {
            if (mRequestHelper.makePostRequestWithParams(reqUrl, response, postParameters, null) == 200) {
                Log.d(TAG, "*** GCM: Push Request - Registration Without Session ID Succeeded ***");
            } else {
                Log.d(TAG, "*** GCM: Push Request - Registration Without Session ID Failed ***");
                i = -1;
            }
        }
        return i;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Without a current activity, the registration state is left unchanged.
        if (Controller.getInstance().getCurrentActivity() != null) {
            // Only this exact text counts as success. For example, {"success": true} with a space
            // fails the check and unregisters the device.
            if (s.equals("{\"success\":true}")) {
                GCMRegistrar.setRegisteredOnServer(Controller.getInstance().getCurrentActivity(), true);
            } else {
                GCMRegistrar.setRegisteredOnServer(Controller.getInstance().getCurrentActivity(), false);
                GCMRegistrar.unregister(Controller.getInstance().getCurrentActivity());
            }
        }
    }
}
