package net.caldetra.mea.network.request;

import java.util.ArrayList;

import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.interfaces.ResetPasswordNotifier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code PasswordRequest} class provides the functionality to send a reset-password-PUT-request
 *
 * @see BaseRequest
 */
public abstract class PasswordRequest extends BaseRequest<String, Void, Void> {

    /**
     * Form keys of the PUT body; the server reads the reset token, the new password and its
     * confirmation under these names.
     */
    private static final String TOKEN = "token",
            PASSWORD = "password",
            PASSWORD_CONFIRMED = "password_confirm";
    /**
     * This {@code ResetPasswordNotifier} is used as callback for success/ failure.
     *
     * @see net.caldetra.mea.interfaces.ResetPasswordNotifier
     */
    private ResetPasswordNotifier mNotifier;
    /**
     * Filled by makePutRequest and parsed as JSON only when the result is neither 200 nor -69.
     */
    private StringBuilder mResponse;

    /**
     * Constructor for {@code PasswordRequest}
     *
     * @param notifier {@code ResetPasswordNotifier} - used to notify caller of this request
     */
    public PasswordRequest(ResetPasswordNotifier notifier) {
        mNotifier = notifier;
        mResponse = new StringBuilder();
    }

    @Override
    protected Void doInBackground(String... params) {
        super.doInBackground(params);

        // check internet connection
        MeaConnectionManager connManager = MeaConnectionManager.getInstance();
        if (!connManager.isNetworkConnected()) {
            if (mNotifier != null) {
                mNotifier.noConnection();
            }
            return null;
        }

        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // params must hold at least three entries, in this order: token, password, confirmation.
        // Fewer entries throw ArrayIndexOutOfBoundsException.
        postParameters.add(new BasicNameValuePair(TOKEN, params[0]));
        postParameters.add(new BasicNameValuePair(PASSWORD, params[1]));
        postParameters.add(new BasicNameValuePair(PASSWORD_CONFIRMED, params[2]));

        String requestUrl = "https://events-backend.example/conference/api/password";
        int res = mRequestHelper.makePutRequest(requestUrl, mResponse, postParameters, null);

        if (res == 200) {
            mNotifier.resetPasswordSuccess();
        } else if (res != -69) {
            try {
                // kind of error handling
                // store error and get error-message
                String mess = new JSONObject(mResponse.toString()).optString("message");
                int errorCode;
                // Two known server messages map to 4241 and 4242. Any other message, including a
                // missing one (optString gives ""), maps to 424.
                switch (mess) {
                    case "password already used":
                        errorCode = 0;
                        break;
                    case "not dictionary attack safe":
                        errorCode = 1;
                        break;
                    default:
                        errorCode = -1;
                        break;
                }

                // take error-code and local specific enum-constant (lowerLayer => upperLayer), so we have
                // all errormessages on one, explainable place
                switch (errorCode) {
                    case 0:
                        res = 4241;
                        break;
                    case 1:
                        res = 4242;
                        break;
                    default:
                        res = 424;
                        break;
                }

            } catch (JSONException e1) {
                // If the body is not JSON, res keeps the raw status code that is passed to the
                // failure callback.
                e1.printStackTrace();
            }
            mNotifier.resetPasswordFailure(res);
        }
        return null;
    }
}
