/*
 * Posts an email-change token to the backend and returns the confirmed address, or the failure
 * status as text.
 */
package net.caldetra.mea.network.request;

import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokenMailRequest extends BaseRequest {
    private static final String TAG = TokenMailRequest.class.getSimpleName();
    private String newMail;
    private StringBuilder response;

    public TokenMailRequest(){
        response = new StringBuilder();
    }

    @Override
    protected String doInBackground(Object[] params) {
        super.doInBackground();
        String newMail = "";
        String status = "";
        // A missing or empty token returns "internal error" without making a request.
        if(params == null || params.length == 0 || params[0] == null || params[0].toString().isEmpty()){
            return "internal error"; // no token param
        }
        JSONObject object = null;
        String requestURL = "https://conference-backend.example/conference/api/email";
        try {
            object = new JSONObject();
            object.put("token", params[0]);
            object.put("type", "email");
        } catch (JSONException e) {}

        // The integer status code is turned into text so it can be compared and returned as a
        // String.
        status = String.valueOf(new RequestHelper().makePostRequestWithJsonObj(requestURL, response, object, ""));

        Log.w(TAG, "status " + status);
        // On 200 the new address is read from person_email, falling back to "200" if that field is
        // absent. Other codes are returned as text, e.g. "404".
        if(status.equals("200")){
            try {
                JSONObject obj = new JSONObject(response.toString());
                newMail = obj.optString("person_email", status);
            } catch (JSONException e) {}
        }else{
            newMail = status;
        }
        return newMail;
    }
}
