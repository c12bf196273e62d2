package net.caldetra.mea.network;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.database.ConventionData;
import net.caldetra.mea.database.OfflineData;
import net.caldetra.mea.database.PersonData;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.model.RequestMapperObjects.VersionEntity;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the typed requests of NetworkController.DownloadTask on its worker thread. Each call goes
 * through the RequestHelper of this sender (so BaseRequest sees its interruptions), stores what the
 * importers need and returns the text the listeners read: the response body on 200, "-1" failed,
 * "-69" interrupted, "401" session lost, "403Handling" convention gone (NetworkController deletes
 * it: only a result with "Handling" reaches its error handling), or the id of
 * R.string.passwordExpired on 423.
 */
public class RequestSender {

    private static final String TAG = RequestSender.class.getSimpleName();

    private static final String API = "https://app-cms.example/conference/api";

    private RequestHelper mRequestHelper = new RequestHelper();
    private EEventType mEventType;
    private Object[] mTaskParams;
    /**
     * BaseRequest reports interruptions of the RequestHelper calls to the same callback, with
     * {@link #getmEventType()} and {@link #getmTaskParams()}.
     */
    private NetworkController.iThreadInterruptionCb mInterruptionCb;

    public RequestHelper getRequestHelper() {
        return mRequestHelper;
    }

    public EEventType getmEventType() {
        return mEventType;
    }

    /**
     * Declared as Object so that the params arrive as one element of the callback's varargs.
     */
    public Object getmTaskParams() {
        return mTaskParams;
    }

    public void setEventType(EEventType eventType) {
        mEventType = eventType;
    }

    public void setInterruptionCb(NetworkController.iThreadInterruptionCb interruptionCb) {
        mInterruptionCb = interruptionCb;
    }

    public void setTaskParams(Object[] taskParams) {
        mTaskParams = taskParams;
    }

    // Convention data ------------------------------------------>

    /**
     * GET /convention[/{session}], stored by ConventionData. "1" once the list is stored
     * (ConventionFragment then shows it).
     */
    public String getConvention() {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(API + "/convention", response, getSessionId());
        if (status == 200) {
            new ConventionData().insertConventionData(response.toString());
            return "1";
        }
        return toResult(status, response);
    }

    /**
     * GET /configuration[/{convention}][/{session}]. Without a convention it is the global
     * configuration, stored under "".
     */
    public String getConfiguration(Long conventionId) {
        StringBuilder response = new StringBuilder();
        String url = API + "/configuration" + (conventionId != null ? "/" + conventionId : "");
        int status = mRequestHelper.makeGetRequest(url, response, getSessionId());
        if (status == 200) {
            ConfigurationData configurationData = new ConfigurationData();
            configurationData.insertConfiguration(response.toString(), conventionId == null ? "" : String.valueOf(conventionId));
            if (conventionId != null) {
                configurationData.insertDaysFromConfiguration(response.toString(), conventionId);
                configurationData.insertMenuFromConfiguration(response.toString(), conventionId);
                configurationData.insertDashboard(response.toString(), conventionId);
            }
        }
        return toResult(status, response);
    }

    /**
     * GET /offline/{convention}[/{session}], stored by OfflineData.
     */
    public String getOfflineData(Long conventionId) {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(API + "/offline/" + conventionId, response, getSessionId());
        if (status == 200) {
            new OfflineData().insertOfflineData(response.toString(), conventionId);
        }
        return toResult(status, response);
    }

    /**
     * GET /native-persons/{convention}[/{session}][/{timestamp of the last person sync}], stored by
     * PersonData.
     */
    public String getPersons(Long conventionId) {
        StringBuilder response = new StringBuilder();
        String sessionId = getSessionId();
        String url = API + "/native-persons/" + conventionId;
        if (sessionId != null) {
            url += "/" + sessionId;
        }
        String timestamp = new PersonQueries().getTimestampOfLastSyncPersonList(conventionId);
        if (!timestamp.isEmpty()) {
            url += "/" + timestamp;
        }
        int status = mRequestHelper.makeGetRequest(url, response, sessionId);
        if (status == 200) {
            new PersonData().insertPersons(response.toString(), sessionId != null, conventionId);
        }
        return toResult(status, response);
    }

    /**
     * GET /version[/{convention}][/{session}]. On failure the entity carries the status as its
     * error code (-1 means ok).
     */
    public VersionEntity getVersions(Long conventionId) {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(versionUrl(conventionId), response, getSessionId());
        VersionEntity.eVersionsType type = conventionId != null ? VersionEntity.eVersionsType.eConvention : VersionEntity.eVersionsType.eGlobal;
        if (status == 200) {
            try {
                JSONObject resJson = new JSONObject(response.toString());
                JSONObject appVersion = resJson.getJSONObject("app");
                return new VersionEntity(
                        type,
                        resJson.optInt("version_persons", -1),
                        resJson.optInt("version_offline", -1),
                        resJson.optInt("version_config", -1),
                        appVersion.optString("android_version", ""),
                        appVersion.optString("android_link", ""),
                        optTimestamp(resJson, "chat_unix_ts"),
                        optTimestamp(resJson, "user_data_unix_ts"));
            } catch (Exception e) {
                Log.e(TAG, "version response not readable " + e);
                status = -1;
            }
        }
        // -1 is the ok code, so a failure without a status (-1) is given as 0.
        VersionEntity failed = new VersionEntity(type, -1, -1, -1, "", "", null, null);
        failed.setErrorCode(status == -1 ? 0 : status);
        return failed;
    }

    /**
     * A timestamp is null when its key is absent, JSON null, empty or the text "null".
     */
    private static Long optTimestamp(JSONObject json, String key) {
        String value = json.optString(key, "");
        return json.isNull(key) || value.isEmpty() || value.equals("null") ? null : json.optLong(key);
    }

    /**
     * One number of the version response, e.g. "version_config", as decimal text (-1 if missing).
     */
    public String getVersion(String key, Long conventionId) {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(versionUrl(conventionId), response, getSessionId());
        if (status == 200) {
            try {
                return String.valueOf(new JSONObject(response.toString()).optInt(key, -1));
            } catch (Exception e) {
                return "-1";
            }
        }
        return toResult(status, response);
    }

    /**
     * The offline data version, stored at once (it follows the offline data in the queue): a sync
     * screen that opens before the result is handed on counts the event data as done.
     */
    public String getDataVersion(Long conventionId) {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(versionUrl(conventionId), response, getSessionId());
        if (status != 200) {
            return toResult(status, response);
        }
        int version;
        try {
            version = new JSONObject(response.toString()).optInt("version_offline", -1);
        } catch (Exception e) {
            return "-1";
        }
        GlobalPreferences.getInstance().setVersionOffline(version, String.valueOf(conventionId));
        // A sync screen that opened after the import's last progress and before this version knew
        // of neither: it would wait for the event data for ever.
        MeaFragment current = ViewController.getCurrentFragment();
        if (current instanceof SyncConventionDataFragment) {
            ((SyncConventionDataFragment) current).updateEventDataProgress(100);
        }
        return String.valueOf(version);
    }

    /**
     * GET /weather/{convention}, the body as sent.
     */
    public String getWeather(Long conventionId) {
        StringBuilder response = new StringBuilder();
        int status = mRequestHelper.makeGetRequest(API + "/weather/" + conventionId, response, null);
        return toResult(status, response);
    }

    // Files ------------------------------------------>

    /**
     * Saves the document to rootDir/CachedDocuments/{hashCode of the url}.pdf, where
     * CachedPdfFragment looks for it, and returns the url, or "-1".
     */
    public String downloadSingleDocument(String url, NetworkController.iCancel cancelCallback, AsyncTask task) {
        File dir = new File(AppSettings.rootDir + "/CachedDocuments/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = AppSettings.rootDir + "/CachedDocuments/" + url.hashCode() + ".pdf";
        boolean success = ImageLoader.downloadAndSaveFile(url, path, cancelCallback, task);
        if (!success) {
            new File(path).delete();
        }
        return success ? url : "-1";
    }

    /**
     * Saves the splash image and, without a current convention, the start screen image to
     * rootDir/GenericContent/{hashCode of the url}. Returns the number of failed downloads.
     */
    public String downloadConfigurationPictures(Long conventionId) {
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        if (!prefs.getSplashscreenImage().equals("null")) {
            urls.add(prefs.getSplashscreenImage());
            files.add("" + prefs.getSplashscreenImage().hashCode());
        }
        if (!prefs.getStartscreenImage().equals("null") && prefs.getCurrentConventionString().isEmpty()) {
            urls.add(prefs.getStartscreenImage());
            files.add("" + prefs.getStartscreenImage().hashCode());
        }
        File dir = new File(AppSettings.rootDir + "/GenericContent");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        int failed = ImageLoader.downloadPictures(AppSettings.rootDir + "/GenericContent",
                urls.toArray(new String[urls.size()]), files.toArray(new String[files.size()]));
        Log.d(TAG, "Configuration Pictures Failed: " + failed + " (convention " + conventionId + ")");
        return String.valueOf(failed);
    }

    // User actions ------------------------------------------>

    /**
     * GET /wall-of-ideas/{convention}/{session or uuid}/{wall}: the feed as sent.
     */
    public String getWOIPostFeed(Long wallId, Long conventionId) {
        StringBuilder response = new StringBuilder();
        String url = API + "/wall-of-ideas/" + conventionId + "/" + getAuthId() + "/" + wallId;
        int status = mRequestHelper.makeGetRequest(url, response, getSessionId());
        return toResult(status, response);
    }

    /**
     * GET /votings/{convention}/{session or uuid}/{voting}, stored by OfflineData as SurveyRequest
     * does.
     */
    public String getEventSurvey(Long votingId, Long conventionId) {
        StringBuilder response = new StringBuilder();
        String url = API + "/votings/" + conventionId + "/" + getAuthId() + "/" + votingId;
        int status = mRequestHelper.makeGetRequest(url, response, getSessionId());
        if (status == 200) {
            try {
                JSONObject survey = new JSONObject(response.toString());
                new OfflineData().insertSurveyDataFromRequest(survey.getJSONArray("votings"),
                        survey.getJSONArray("voting_questions"), survey.getJSONArray("voting_options"));
            } catch (JSONException e) {
                Log.e(TAG, "survey " + votingId + " not readable");
                return "-1";
            }
        }
        return toResult(status, response);
    }

    /**
     * POST /question/{convention}/{session or uuid}, form title, question, event_id. A question
     * the server already has (409) gives "409QuestionHandling".
     */
    public String postQuestion(String title, String question, Integer eventId, Long conventionId) {
        StringBuilder response = new StringBuilder();
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("title", title));
        postParameters.add(new BasicNameValuePair("question", question));
        postParameters.add(new BasicNameValuePair("event_id", String.valueOf(eventId)));
        String url = API + "/question/" + conventionId + "/" + getAuthId();
        int status = mRequestHelper.makePostRequestWithParams(url, response, postParameters, getSessionId());
        if (status == 409) {
            return "409QuestionHandling";
        }
        return toResult(status, response);
    }

    /**
     * POST /rating/{convention}/{session or uuid}, form event_id, er_rating.
     */
    public String postRating(Integer eventId, Integer rating, Long conventionId) {
        StringBuilder response = new StringBuilder();
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("event_id", String.valueOf(eventId)));
        postParameters.add(new BasicNameValuePair("er_rating", String.valueOf(rating)));
        String url = API + "/rating/" + conventionId + "/" + getAuthId();
        int status = mRequestHelper.makePostRequestWithParams(url, response, postParameters, getSessionId());
        return toResult(status, response);
    }

    /**
     * POST /email with JSON {"token", "type"}. The body on 200, otherwise the status followed by
     * "TokenHandling", which NetworkController hands to the listeners.
     */
    public String validateToken(String token, String type) {
        StringBuilder response = new StringBuilder();
        JSONObject content = new JSONObject();
        try {
            content.put("token", token);
            content.put("type", type);
        } catch (Exception e) {
            return "-1";
        }
        int status = mRequestHelper.makePostRequestWithJsonObj(API + "/email", response, content, null);
        if (status == 200) {
            return response.toString();
        }
        return status == -69 ? "-69" : status + "TokenHandling";
    }

    // ------------------------------------------>

    private String versionUrl(Long conventionId) {
        return API + "/version" + (conventionId != null ? "/" + conventionId : "");
    }

    /**
     * The identifier when logged in, otherwise null (the segment is left out).
     */
    private String getSessionId() {
        return SessionController.getInstance().isLoggedIn() ? SessionController.getInstance().getLoginData().getIdentifier() : null;
    }

    /**
     * The identifier when logged in, otherwise the device uuid.
     */
    private String getAuthId() {
        String sessionId = getSessionId();
        return sessionId != null ? sessionId : GlobalPreferences.getInstance().getUUID();
    }

    private String toResult(int status, StringBuilder response) {
        switch (status) {
            case 200:
                return response.toString();
            case -69:
                return "-69";
            case 401:
                return "401";
            case 403:
                return "403Handling";
            case 423:
                return String.valueOf(R.string.passwordExpired);
            default:
                Log.e(TAG, mEventType + " failed with " + status);
                return "-1";
        }
    }
}
