/*
 * Posts a username and password to the login endpoint, parses the body into a ProfileResponse and
 * reports the outcome through an optional LoginRequestResultNotifier. doInBackground checks
 * connectivity first and only then calls login, which fills the shared response buffer that is
 * parsed afterwards. The parsed profile is the task result.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.interfaces.LoginRequestResultNotifier;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class LoginRequest extends BaseRequest<String, Void, ProfileResponse> {

    private static final String TAG = LoginRequest.class.getSimpleName();

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * May be null; every notifier call is guarded.
     */
    private LoginRequestResultNotifier mNotifier;


    private StringBuilder response;

// ------------------------------------------>

    public LoginRequest() { super(); }
    public LoginRequest(LoginRequestResultNotifier notifier) {
        super();
        mNotifier = notifier;
    }


// ------------------------------------------>


    @Override
    protected ProfileResponse doInBackground(String... params) {
        super.doInBackground(params);

        ProfileResponse ret = null;

        // With no connection, the notifier gets a localized message, nothing is sent and null is
        // returned.
        if (!MeaConnectionManager.getInstance().isNetworkConnected()) {
            if (mNotifier != null) {
                mNotifier.noConnection(L.get("generalui//alert//alertmessage//alert_msg_no_connectivity"));
            }
        } else {
            // params[0] is the email and params[1] the password; fewer than two arguments throws.
            int status = login(params[0], params[1]);

            if (status == 200) {
                ret = null;
                try {
                    ret = mapper.readValue(response.toString(), ProfileResponse.class);
                    if (mNotifier != null) {
                        // For an expired password, onExpiredPassword fires first and loginSuccess
                        // still follows.
                        if (ret.isPasswordExpired()) {
                            mNotifier.onExpiredPassword();
                        }
                        mNotifier.loginSuccess(ret);
                    }
                } catch (Exception e) {
                    // A body that maps to no profile fails the login.
                    if (mNotifier != null && ret == null) {
                        // A body of "null" parses to null, so isPasswordExpired throws and
                        // loginFailed is sent; if a notifier callback throws after parsing, ret is
                        // already set, so no failure is reported and the profile is returned.
                        mNotifier.loginFailed(status);
                    }
                }
            } else if (mNotifier != null && status != -69) {
                // Any other non-200 status except -69 is logged and reported; -69 returns null
                // without a report.
                Log.e(TAG, "status: " + status);
                mNotifier.loginFailed(status);
            }
        }

        // Null unless the status was 200 and the body parsed.
        return ret;
    }


// =============================================>

    private int login(String email, String password) {

        // A fresh buffer per call keeps a rerun from appending to an earlier body.
        response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        postParameters.add(new BasicNameValuePair("username", email));
        postParameters.add(new BasicNameValuePair("password", password));

        return mRequestHelper.makePostRequestWithParams(
                "https://app-cms.example/conference/api/me/login",
                response, postParameters, null);
    }


}
