/*
 * Posts an email address to the password endpoint, reports the outcome through a
 * ForgotPasswordResultNotifier and parses the body into a Response. doInBackground checks
 * connectivity first and only then calls sendRequest, which fills the mResponse buffer that is
 * parsed afterwards. The notifier is called from doInBackground, not from onPostExecute.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.interfaces.ForgotPasswordResultNotifier;
import net.caldetra.mea.model.entity.register.Response;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class ForgotPasswordRequest extends BaseRequest<String, Void, Response> {

    private static final String TAG = ForgotPasswordRequest.class.getSimpleName();

    private ObjectMapper mMapper = new ObjectMapper();

    private StringBuilder mResponse;

    /**
     * May be null; every notifier call is guarded.
     */
    private ForgotPasswordResultNotifier mNotifier;


// ------------------------------------------>

    public ForgotPasswordRequest(ForgotPasswordResultNotifier notifier) {
        super();
        mNotifier = notifier;
    }

// ------------------------------------------>


    @Override
    protected Response doInBackground(String... params) {
        super.doInBackground(params);

        Response response = null;

        // With no connection, the notifier gets a localized message, no request is sent and null
        // is returned.
        if (!MeaConnectionManager.getInstance().isNetworkConnected()) {
            if (mNotifier != null) {
                mNotifier.noConnection(L.get("generalui//alert//alertmessage//alert_msg_no_connectivity"));
            }
        } else {
            // params[0] is the email address.
            int status = sendRequest(params[0]);

            if (status == 200) {
                if (mNotifier != null) {
                    // resetSuccess fires before parsing, so it is sent even when the body does not
                    // parse and null is returned.
                    mNotifier.resetSuccess();
                }
                response = null;
                try {
                    // A parse failure is swallowed and leaves response null.
                    response = mMapper.readValue(mResponse.toString(), Response.class);
                } catch (Exception ignore) {}
            } else {
                if (mNotifier != null) {
                    // The raw status is passed on, for example 404 or -1.
                    mNotifier.resetFailed(status);
                }
            }
        }

        return response;
    }


// =============================================>

    private int sendRequest(String email) {
        mResponse = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        postParameters.add(new BasicNameValuePair("email", email));

        int status = mRequestHelper.makePostRequestWithParams(
                "https://app-cms.example/conference/api/password",
                mResponse, postParameters, null);

        // The body is logged only for a 200 status.
        if (status == 200) {
            Log.d(TAG, mResponse.toString());
        }
        return status;
    }



}
