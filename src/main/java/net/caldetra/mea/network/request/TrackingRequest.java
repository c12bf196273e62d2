/*
 * Reports one beacon tracking event for the current convention to the backend. It returns the
 * response body, or the inherited 401 message on a 401. The session token is the login identifier
 * when logged in and the device UUID otherwise, and it is sent both in the URL and as the token
 * parameter.
 */
package net.caldetra.mea.network.request;

import android.content.Context;

import java.util.ArrayList;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.beacon.BeaconTracking;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class TrackingRequest extends BaseRequest<BeaconTracking, Void, String> {
    private static final String TAG = TrackingRequest.class.getSimpleName();
    private Context mContext;
    private StringBuilder response;

    public TrackingRequest(Context context){
        mContext = context;
    }

    @Override
    protected String doInBackground(BeaconTracking... params) {
        super.doInBackground(params);
        // Only params[0] is sent. When no convention is set, sendRequest returns -5 without a
        // request, and the empty body is returned.
        if(sendRequest(params[0]) == 401) {
            return m401ErrorMessage.toString();
        }else{
            return response.toString();
        }
    }

    private int sendRequest(BeaconTracking trackingModel){
        int result;
        // The buffer is reset before the convention check, so doInBackground always has one to
        // read, even after a -5.
        response = new StringBuilder();

        // first check if current convention is set
        if(GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            return -5;
        }

        String sessionId = "";

        if (!SessionController.getInstance().isLoggedIn()){
            sessionId = GlobalPreferences.getInstance().getUUID();
        }else{
            sessionId = SessionController.getInstance().getLoginData().getIdentifier();
        }

        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("tracking_type", trackingModel.getTrackingType()));
        postParameters.add(new BasicNameValuePair("uuid", trackingModel.getRegionID()));
        postParameters.add(new BasicNameValuePair("token", sessionId));

        String request = "https://conference-backend.example/conference/api/beacon-tracking/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/" + sessionId;

        // the session token is masked in the logs
        Log.d(TAG, "request: " + request.substring(0, request.lastIndexOf('/') + 1) + "***");
        Log.d(TAG, "request params: " + trackingModel.getTrackingType() + ", uuid: " + trackingModel.getRegionID());

        result = mRequestHelper.makePostRequestWithParams(request, response, postParameters, null); // post

        Log.d(TAG, "response - " + response.toString());
        Log.d(TAG, "result - " + result);
        return result;
    }
}
