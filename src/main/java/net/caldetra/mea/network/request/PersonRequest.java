/*
 * Builds a persons-list URL for one convention and fetches it through the inherited connection,
 * storing the reply locally through PersonData. Path segments are appended to the inherited url
 * after the base background step, in the fixed order native-persons, convention, session,
 * last-sync timestamp. The method returns null at once, and the outcome is carried by the response
 * callback, which either inserts the persons or forwards the error to the base class.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import net.caldetra.mea.database.PersonData;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.util.Log;

public abstract class PersonRequest extends BaseRequest {

    private static final String TAG = PersonRequest.class.getSimpleName();

    public PersonRequest() {
        super();
    }

    /**
     * The Long id is kept as its decimal string, e.g. 42L becomes "42", the same form the String
     * constructor stores.
     */
    public PersonRequest(@NonNull Long convention) {
        super();
        this.currentConventionId = String.valueOf(convention);
    }

    public PersonRequest(@NonNull String convention) {
        super();
        this.currentConventionId = convention;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);
        url += "/native-persons";

        // Example: convention "7", session "s1" and timestamp "T" give url +
        // "/native-persons/7/s1/T".
        if (currentConventionId != null)
            url += "/" + currentConventionId;

        if (sessionId != null)
            url += "/" + sessionId;


        PersonQueries queries = new PersonQueries();
        String timestamp = queries.getTimestampOfLastSyncPersonList(Long.valueOf(currentConventionId));

        // An empty stored timestamp adds no segment, so the URL ends after the convention or
        // session part.
        if (!timestamp.isEmpty()) {
            url += "/" + timestamp;
        }

        connection.get()
                .url(url)
                .setResponseRunnable(new Network.ResponseRunnable() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "onSuccess " + response);
                        PersonData data = new PersonData();
                        // The second argument tells insertPersons whether this list was fetched
                        // for a session.
                        data.insertPersons(response, sessionId != null, Long.valueOf(currentConventionId));
                    }

                    @Override
                    public void onError(int errorCode, String msg, String optional) {
                        Log.e(TAG, "onError " + errorCode + ": " + msg);
                        // PersonRequest.super reaches the enclosing class's superclass onError
                        // from inside the anonymous runnable.
                        PersonRequest.super.onError(errorCode, msg, optional);
                    }
                }).connect();

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
