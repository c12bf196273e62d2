/*
 * Fetches version information from the server and turns the JSON reply into a VersionEntity.
 * doInBackground first runs the superclass step, extends the inherited url with a /version path
 * and optional convention and session segments, then issues a GET through the inherited
 * connection. The success callback parses the reply into the versionResponse field, while errors
 * are logged and passed to the superclass onError. doInBackground itself returns null, so the
 * parsed result reaches callers only through that field.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.model.RequestMapperObjects.VersionEntity;
import net.caldetra.mea.util.Log;

import org.json.JSONObject;

public abstract class VersionRequest extends BaseRequest {
    private final static String TAG = VersionRequest.class.getSimpleName();
    private VersionEntity versionResponse = null;

    public VersionRequest() {
        // Default form: notification indicator, no text, ignoreMinTime true and a final argument
        // of 0f, where the other constructor passes 0.5f.
        super(eIndicator.notification, "", true, 0f);
    }

    public VersionRequest(@NonNull eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime) {
        super(indicator, indicatorText, ignoreMinTime, 0.5f);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        super.doInBackground(objects);

        // Segments are appended in a fixed order, so with both ids set a base url of B yields
        // B/version/{conventionId}/{sessionId}, and a null id drops its segment. The url field is
        // reassigned, so each run appends to whatever value it holds at that point.
        this.url = this.url + "/version";
        if(currentConventionId != null){
            this.url = url + "/" + currentConventionId;
        }
        if(sessionId != null){
            this.url = url + "/" + sessionId;
        }

        connection.url(this.url);
        connection.get().setResponseRunnable(new Network.ResponseRunnable(){
            @Override
            public void onSuccess(String response) {
                try {
                    // The body is parsed twice: once for the nested app object, which must exist
                    // or getJSONObject throws and the catch below leaves versionResponse
                    // unchanged, and once for the top-level fields.
                    JSONObject appVersion = new JSONObject(response.toString()).getJSONObject("app");
                    JSONObject resJson = new JSONObject(response.toString());
                    // Missing integer versions become -1 and missing app strings become empty; the
                    // type is eConvention only when a convention id was set. Each timestamp is
                    // null unless its key is present, not JSON null, and its string form is
                    // neither empty nor the text null; otherwise optLong reads it.
                    versionResponse = new VersionEntity(
                        currentConventionId != null? VersionEntity.eVersionsType.eConvention : VersionEntity.eVersionsType.eGlobal,
                        resJson.optInt("version_persons", -1),
                        resJson.optInt("version_offline", -1),
                        resJson.optInt("version_config", -1),
                        appVersion.optString("android_version", ""),
                        appVersion.optString("android_link", ""),
                        resJson.has("chat_unix_ts") && !resJson.isNull("chat_unix_ts") && !resJson.optString("chat_unix_ts").isEmpty() && !resJson.optString("chat_unix_ts").equals("null")?
                                resJson.optLong("chat_unix_ts") : null,
                        resJson.has("user_data_unix_ts") && !resJson.isNull("user_data_unix_ts") && !resJson.optString("user_data_unix_ts").isEmpty() && !resJson.optString("user_data_unix_ts").equals("null") ?
                                resJson.optLong("user_data_unix_ts") : null
                    );
                } catch(Exception ignore) {
                }
            }
            @Override
            public void onError(int errorCode, String msg, String optional) {
                Log.e(TAG, "onError " + errorCode + ": " + msg + " " + optional);
                VersionRequest.super.onError(errorCode, msg, optional);
            }
        }).connect();

        return null;
    }
}
