/*
 * Fetches convention data with a GET to url + "/convention", adding "/" + sessionId when a session
 * exists, and stores the body through ConventionData on success. Errors go to the base class's
 * onError. The task returns null, so results arrive only through the callback.
 */
package net.caldetra.mea.network.request;

import net.caldetra.mea.database.ConventionData;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.util.Log;

public abstract class ConventionRequest extends BaseRequest {

    private static final String TAG = ConventionRequest.class.getSimpleName();

    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);

        // The path has no convention id segment, unlike the configuration and offline requests;
        // only the session id is appended.
        url = url + "/convention";
        if (sessionId != null) {
            url = url + "/" + sessionId;
        }

        connection.get()
                .url(url)
                .setResponseRunnable(new Network.ResponseRunnable() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e(TAG, "onSuccess " + response);
                        // A new ConventionData handles each response body.
                        new ConventionData().insertConventionData(response);
                    }

                    @Override
                    public void onError(int errorCode, String msg, String optional) {
                        Log.e(TAG, "onError " + errorCode + ": " + msg);
                        ConventionRequest.super.onError(errorCode, msg, optional);
                    }
                })
                .connect();

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
