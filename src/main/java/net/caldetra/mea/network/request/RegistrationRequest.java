/*
 * Registers a user by posting only the email address to the registration endpoint. The result is
 * reduced to 200 for success and -1 for every other outcome.
 */
package net.caldetra.mea.network.request;

import java.util.ArrayList;

import net.caldetra.mea.model.entity.register.User;
import net.caldetra.mea.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class RegistrationRequest extends BaseRequest<User, Void, Integer> {

    private static final String TAG = RegistrationRequest.class.getSimpleName();
    /**
     * Package-private; it holds the body of the last reply.
     */
    StringBuilder response;
    private User user;

    @Override
    protected Integer doInBackground(User... params) {
        super.doInBackground(params);

        int responseCode = -1;
        // Only the first User is used; any further params are ignored.
        user = params[0];
        response = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        postParameters.add(new BasicNameValuePair("person_email", user.getEmail()));

        String requestUrl = "https://events-backend.example/conference/api/me/register";

        // The null last argument sends the request without a session identifier.
        int res = mRequestHelper.makePostRequestWithParams(requestUrl, response, postParameters, null);

        // Any other status, e.g. 400 or 500, leaves responseCode at -1, so callers cannot tell
        // failures apart.
        if (res == 200) {
            responseCode = 200;
            Log.d(TAG, response.toString());
        }

        return responseCode;
    }

}
