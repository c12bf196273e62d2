/*
 * Downloads the configuration for a convention and stores it through ConfigurationData.
 * doInBackground extends the base url with "/configuration", then the convention id and the
 * session id when each is set, and issues a GET. The success handler stores the body, and errors
 * go to the base class's onError. The task itself returns null, so results arrive only through the
 * callback.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.util.Log;

public abstract class ConfigRequest extends BaseRequest {


    private static final String TAG = ConfigRequest.class.getSimpleName();

// ------------------------------------------>

    public ConfigRequest() { super(); }
    public ConfigRequest(@NonNull Long convention) {
        // A Long id is kept as its decimal string, for example 42 becomes "42".
        currentConventionId = String.valueOf(convention);
    }

    public ConfigRequest(@NonNull String convention) {
        currentConventionId = convention;
    }

// ------------------------------------------>

    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);

        // Example: with convention "42" and session "abc" the URL becomes url +
        // "/configuration/42/abc"; a null segment is simply skipped.
        url = url + "/configuration";
        if (currentConventionId != null) {
            url = url + "/" + currentConventionId;
        }
        if (sessionId != null) {
            url = url + "/" + sessionId;
        }

        connection.get()
                .url(url)
                .setResponseRunnable(new Network.ResponseRunnable() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "onSuccess " + response);
                        // The body is keyed by currentConventionId as is, which may be null when
                        // no convention was given.
                        new ConfigurationData().insertConfiguration(response, currentConventionId);
                    }

                    @Override
                    public void onError(int errorCode, String msg, String optional) {
                        Log.e(TAG, "onError " + errorCode + ": " + msg);
                        // The qualified super reaches BaseRequest's onError from inside the
                        // anonymous callback, bypassing any override in a subclass of this class.
                        ConfigRequest.super.onError(errorCode, msg, optional);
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
