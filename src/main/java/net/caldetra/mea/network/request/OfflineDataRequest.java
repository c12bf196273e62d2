/*
 * Downloads the offline data package for a convention and stores it through OfflineData.
 * doInBackground builds the URL from "/offline" plus the convention and session ids when set, and
 * issues a GET. The success callback stores the body under the numeric convention id, and errors
 * go to the base class's onError. The task returns null, so results arrive only through the
 * callback.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import net.caldetra.mea.database.OfflineData;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.util.Log;

public abstract class OfflineDataRequest extends BaseRequest {

    private static final String TAG = OfflineDataRequest.class.getSimpleName();

// ------------------------------------------>

    public OfflineDataRequest() { super(); }
    public OfflineDataRequest(@NonNull Long convention) {
        // A Long id is kept as its decimal string, for example 42 becomes "42".
        currentConventionId = String.valueOf(convention);
    }

    public OfflineDataRequest(@NonNull String convention) {
        currentConventionId = convention;
    }

// ------------------------------------------>

    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);

        // Example: convention "42" and session "abc" give url + "/offline/42/abc"; a null segment
        // is skipped.
        url = url + "/offline";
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
                        // Needs a numeric currentConventionId, since Long.valueOf throws
                        // NumberFormatException for null or non-numeric text.
                        new OfflineData().insertOfflineData(response, Long.valueOf(currentConventionId));
                    }

                    @Override
                    public void onError(int errorCode, String msg, String optional) {
                        Log.e(TAG, "onError " + errorCode + ": " + msg);
                        // The qualified super reaches BaseRequest's onError from inside the
                        // anonymous callback.
                        OfflineDataRequest.super.onError(errorCode, msg, optional);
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
