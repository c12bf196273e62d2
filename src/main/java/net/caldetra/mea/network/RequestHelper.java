/*
 * Sends the app's HTTP GET, POST and PUT calls through Connection, appends the response or error
 * body to a StringBuilder the caller passes in, and returns the status code. The public deprecated
 * entry points delegate to private variants that take a recovery flag. The GET and POST variants
 * first add the session id as the last path segment of the URL, unless the URL already holds it.
 * When a request returns 401 and recovery has not run yet, sessionRecovery logs in again with the
 * stored credentials, rewrites the session id in the URL or in a session_id parameter, and replays
 * the same request once, using an integer identifier to pick the variant. All requests made
 * through one instance share the sessionId field, the mUserChanged flag and the two registered
 * callbacks.
 */
package net.caldetra.mea.network;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements UserListener and registers itself in the constructor; its three listener callbacks
 * have empty bodies.
 */
public class RequestHelper implements UserListener {

    private static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * Optional listener that every request's onError calls before the error body is read. It is
     * volatile so the callbacks, which read it without locking, see a listener set from another
     * thread. When it is null, errors are only collected into the response.
     */
    private volatile Network.RequestResponseRunnable requestResponseRunnable;
    /**
     * Called by handleInterruption when connect returns -69 and no user change is pending; null
     * turns the notification off.
     */
    private volatile iInterruptionCb sInterruptionCb;

    /**
     * Captured once at construction; used to log in again with the recovered profile and to report
     * sessionLost when recovery fails or throws.
     */
    private SessionController mSessionController = SessionController.getInstance();
    /**
     * Checked by sessionRecovery and handleInterruption, and each clears it when it is set. While
     * it is set, recovery returns -666 instead of a status, and an interruption does not reach
     * sInterruptionCb.
     */
    private boolean mUserChanged = false;

    /**
     * One static Jackson mapper shared by all instances, used only to turn the login reply into a
     * ProfileResponse; a configured ObjectMapper can be shared between threads.
     */
    private static ObjectMapper mMapper = new ObjectMapper();

    /**
     * Session id known to this instance: the logged-in identifier at construction, or empty if
     * nobody was logged in, replaced by the new id after each successful recovery. The request
     * methods' own sessionId parameters shadow it, so only sessionRecovery reads this field, to
     * find the id it must swap inside the URL.
     */
    private String sessionId = SessionController.getInstance().isLoggedIn() ? SessionController.getInstance().getLoginData().getIdentifier() : "";

    /**
     * Registers the instance with MeaUserManager as a UserListener, so the manager holds a
     * reference to it from construction on.
     */
    public RequestHelper(){
        MeaUserManager.getInstance().addUserListener(this);
    }

    /**
     * Callback for the interruption status that connect can return; handleInterruption decides
     * when it fires.
     */
    public interface iInterruptionCb {
        void interrupted();
    }

    /**
     * Replaces any earlier listener. Both setters are synchronized on this instance, while the
     * request callbacks read the volatile field directly.
     */
    public synchronized void setRequestResponseRunnable(Network.RequestResponseRunnable requestResponseRunnable) {
        this.requestResponseRunnable = requestResponseRunnable;
    }

    public synchronized void setInterruptionCb(iInterruptionCb cb) {
        sInterruptionCb = cb;
    }

    @Deprecated
    public int sendRequest(String requestModuleName, StringBuilder response, String sessionId) {
        // The module name is appended to the API base as is, so it needs its own leading slash;
        // "/events" becomes the base followed by /events. makeGetRequest then adds the session id.
        String fullRequestModuleName = "https://conference-cms.example/conference/api" + requestModuleName;
        return makeGetRequest(fullRequestModuleName, response, sessionId);
    }

    @Deprecated
    public int sendPostRequest(String requestModuleName, StringBuilder response, String content, String sessionId) {
        // Prefixes the URL the same way as sendRequest; content goes out as the JSON body of a
        // POST.
        String fullRequestModuleName = "https://conference-cms.example/conference/api" + requestModuleName;
        return makePostRequest(fullRequestModuleName, response, content, sessionId);
    }

    @Deprecated
    public int makeGetRequest(String requestName, final StringBuilder response, String sessionId){
        // Passing false marks that recovery has not run yet, so a 401 gets one login-and-retry
        // attempt.
        return makeGetRequest(requestName, response, sessionId, false);
    }


    @Deprecated
    public int makePostRequest(String requestName, final StringBuilder response, String content, String sessionId){
        return makePostRequest(requestName, response, content, sessionId, false);
    }

    /**
     * Each pair becomes one multipart form-data field; the private overload does the work.
     */
    @Deprecated
    public int makePostRequestWithParams(String requestName, final StringBuilder response, ArrayList<NameValuePair> postParams, String sessionId){
        return makePostRequestWithParams(requestName, response, postParams, sessionId, false);
    }

    @Deprecated
    public int makePostRequestWithJsonObj(String requestName, final StringBuilder response, org.json.JSONObject postParams, String sessionId){
        return makePostRequestWithJsonObj(requestName, response, postParams, sessionId, false);
    }

    @Deprecated
    public int makePostRequestWithJsonAry(String requestName, final StringBuilder response, org.json.JSONArray postParams, String sessionId){
        return makePostRequestWithJsonAry(requestName, response, postParams, sessionId, false);
    }

    /**
     * Unlike GET and POST, the PUT path never adds sessionId to the URL; the id is passed on only
     * so recovery can look for it.
     */
    @Deprecated
    public int makePutRequest(String requestName, final StringBuilder response, ArrayList<NameValuePair> postParams, String sessionId) {
        return makePutRequest(requestName, response, postParams, sessionId, false);
    }

    /**
     * Sends params as a URL-encoded query string in a PUT body and returns the HTTP status, or -1
     * if that body cannot be built. On a first 401 it runs recovery with identifier 2, which may
     * update a session_id pair inside postParams before the retry.
     */
    @Deprecated
    private int makePutRequest(String requestName, final StringBuilder response, ArrayList<NameValuePair> postParams, String sessionId, boolean performedRecovery) {
        // -1 serves as the failure status when encoding fails; UTF-8 is always supported by the
        // platform, so this branch is not expected to run.
        int requestStatus = -1;
        long startTime = System.currentTimeMillis();
        RequestBody params;
        try {
            String query = getQuery(postParams);
            // The query string from getQuery is the whole body, labeled application/text in UTF-8;
            // for example, [(name,a b),(id,7)] gives name=a+b&id=7.
            params = RequestBody.create(MediaType.parse("application/text; charset=utf-8"), query);
        } catch (UnsupportedEncodingException e) {
            return requestStatus;
        }

        // The status code comes from connect, and the callbacks below append the body to response.
        requestStatus = new Connection().url(requestName).setRequestBody(params).put().setResponseRunnable(new Network.RequestResponseRunnable() {
            @Override
            public void onSuccess(InputStream inputStream) {
                try {
                    // readLine drops line terminators, so a body with the lines "a" and "b" is
                    // appended as "ab".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                // The registered listener gets the code, message and error stream before this
                // method reads that stream into response.
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                // A null error stream leaves response unchanged.
                if (errorStream != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).connect();

        // This status from connect is passed to handleInterruption and is then returned unchanged,
        // since it is not 401.
        if(requestStatus == -69) {
            handleInterruption();
        }

        // Only the first 401 triggers recovery; a replayed request carries true and only logs. If
        // recovery throws, the session is declared lost and 401 stays the result.
        if(requestStatus == 401 && !performedRecovery) {
            try {
                requestStatus = sessionRecovery(2, requestName, response, sessionId, postParams);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        // The duration covers the request and any recovery with its retry, because startTime is
        // taken before both.
        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakePutRequest - Request: " + requestName + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    /**
     * GET variant: adds the session id to the URL, reads the body on success, and on a first 401
     * replays the request through recovery with identifier 0.
     */
    @Deprecated
    private int makeGetRequest(String requestName, final StringBuilder response, String sessionId, boolean performedSessionRecover){
        long startTime = System.currentTimeMillis();
        String sessionString = appendSessionId(requestName, sessionId);
        int requestStatus = new Connection().url(sessionString).get().setResponseRunnable(new Network.RequestResponseRunnable() {
            // Unlike the POST and PUT variants, a read error here is not caught; the IOException
            // propagates out of onSuccess to its caller.
            @Override
            public void onSuccess(InputStream inputStream) throws IOException {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String responseLine;
                while ((responseLine = reader.readLine()) != null) {
                    response.append(responseLine);
                }

                inputStream.close();
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                if (errorStream != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).connect();

        if(requestStatus == -69) {
            handleInterruption();
        }

        if(requestStatus == 401 && !performedSessionRecover) {
            try {
                // Recovery gets the URL with the old id already appended, so updateRequest can
                // swap that id for the new one before the replay.
                requestStatus = sessionRecovery(0, sessionString, response, sessionId);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakeGetRequest - Request: " + sessionString + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    @Deprecated
    private int makePostRequestWithJsonObj(String requestName, final StringBuilder response, org.json.JSONObject postParams, String sessionId, boolean performedSessionRecover){
        long startTime = System.currentTimeMillis();
        // The id goes into the URL, not into the JSON body.
        String sessionString = appendSessionId(requestName, sessionId);

        // The body is postParams serialized with toString; a null postParams throws
        // NullPointerException before any request is sent.
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postParams.toString());
        int requestStatus = new Connection().url(sessionString).setRequestBody(params).post().setResponseRunnable(new Network.RequestResponseRunnable() {
            @Override
            public void onSuccess(InputStream inputStream) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                if (errorStream != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).connect();

        if(requestStatus == -69) {
            handleInterruption();
        }

        if(requestStatus == 401 && !performedSessionRecover) {
            try {
                // Overload resolution on JSONObject puts the object into the json slot of the full
                // sessionRecovery, which case 4 replays.
                requestStatus = sessionRecovery(4, sessionString, response, sessionId, postParams);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakePostRequest - Request: " + sessionString + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    /**
     * Same flow as the JSON object variant, but with an array body and recovery identifier 5.
     */
    @Deprecated
    private int makePostRequestWithJsonAry(String requestName, final StringBuilder response, org.json.JSONArray postParams, String sessionId, boolean performedSessionRecover){
        long startTime = System.currentTimeMillis();
        String sessionString = appendSessionId(requestName, sessionId);

        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postParams.toString());
        int requestStatus = new Connection().url(sessionString).setRequestBody(params).post().setResponseRunnable(new Network.RequestResponseRunnable() {
            @Override
            public void onSuccess(InputStream inputStream) {
                // Read failures on both the success and error streams are ignored here without a
                // stack trace, unlike the other variants.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    inputStream.close();
                } catch (IOException ignored){}
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                try {
                    if (errorStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }).connect();

        if(requestStatus == -69) {
            handleInterruption();
        }

        if(requestStatus == 401 && !performedSessionRecover) {
            try {
                // Overload resolution on JSONArray fills the jsonArray slot that case 5 uses.
                requestStatus = sessionRecovery(5, sessionString, response, sessionId, postParams);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakePostRequest - Request: " + sessionString + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    /**
     * Posts content unchanged as a JSON-labeled body; nothing here checks that the string is valid
     * JSON.
     */
    @Deprecated
    private int makePostRequest(String requestName, final StringBuilder response, String content, String sessionId, boolean performedSessionRecover){
        long startTime = System.currentTimeMillis();
        String sessionString = appendSessionId(requestName, sessionId);

        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        int requestStatus = new Connection().url(sessionString).setRequestBody(params).post().setResponseRunnable(new Network.RequestResponseRunnable() {
            @Override
            public void onSuccess(InputStream inputStream) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                if (errorStream != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).connect();

        if(requestStatus == -69) {
            handleInterruption();
        }

        if(requestStatus == 401 && !performedSessionRecover) {
            try {
                // content comes before the session id here, which matches the five-argument
                // overload that ends in two Strings; swapping them would replay the wrong body.
                requestStatus = sessionRecovery(1, sessionString, response, content, sessionId);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakePostRequest - Request: " + sessionString + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    /**
     * Sends postParams as multipart form fields. profileRequest also uses this method for the
     * login, with recovery already marked as done.
     */
    @Deprecated
    private int makePostRequestWithParams(String requestName, final StringBuilder response, ArrayList<NameValuePair> postParams, String sessionId, boolean performedSessionRecover){
        long startTime = System.currentTimeMillis();
        String sessionString = appendSessionId(requestName, sessionId);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Pairs become parts in list order; a null list throws NullPointerException here, before
        // any connection is made.
        for(NameValuePair param : postParams){
            multipartBuilder.addFormDataPart(param.getName(), param.getValue());
        }
        RequestBody params = multipartBuilder.build();

        int requestStatus = new Connection().url(sessionString).setRequestBody(params).post().setResponseRunnable(new Network.RequestResponseRunnable() {
            @Override
            public void onSuccess(InputStream inputStream) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String responseLine;
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message, InputStream errorStream) throws IOException {
                if (requestResponseRunnable != null) {
                    requestResponseRunnable.onError(code, message, errorStream);
                }

                if (errorStream != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        String responseLine;
                        while ((responseLine = reader.readLine()) != null) {
                            response.append(responseLine);
                        }

                        errorStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).connect();

        if(requestStatus == -69) {
            handleInterruption();
        }

        if(requestStatus == 401 && !performedSessionRecover) {
            try {
                // The list goes to the ArrayList overload, so case 3 can replay it after
                // updatePostParams has swapped any session_id pair.
                requestStatus = sessionRecovery(3, sessionString, response, sessionId, postParams);
            } catch (Exception e) {
                mSessionController.sessionLost();
            }
        } else if(requestStatus == 401) {
            Log.e(TAG, "already performed session recovery");
        }

        long requestDuration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "*** MakePostRequest - Request: " + sessionString + " | Status Code: " + requestStatus + " | ElapsedTime: " + requestDuration);

        return requestStatus;
    }

    /**
     * Logs in again and repeats the failed request.
     * Request identifiers: 0 GET, 1 POST string, 2 PUT, 3 POST params, 4 POST JSON object, 5 POST JSON array.
     */
    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String content,
            String oldSessionID,
            ArrayList<NameValuePair> postParams,
            org.json.JSONObject json,
            org.json.JSONArray jsonArray
    ) throws Exception {
        Log.e(TAG, "*** Session recovery attempt ***");

        // Result when no replay happens: recovery is off, the login failed, or the identifier is
        // unknown.
        int requestStatus = 401;

        // A pending user change stops recovery before any login. The flag is cleared and -666 is
        // returned, and the request methods pass that value on to their callers.
        if(mUserChanged) {
            mUserChanged = false;
            return -666;
        }

        boolean doRecover = false;
        MeaUserManager.UserPreferences pref = MeaUserManager.getInstance().getCurrentUserPreferences();

        // Recovery needs both the stay-logged preference and an active login; otherwise the method
        // returns 401 without calling sessionLost.
        if (pref.getStayLogged()
                && SessionController.getInstance().isLoggedIn()
                && !mUserChanged) {
            doRecover = true;
        }

        if(doRecover) {
            // Raises the calling thread to maximum priority before the re-login and replay.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Null means the login did not return 200 or its body did not parse; both cases lead
            // to sessionLost below.
            ProfileResponse responseObject = profileRequest();

            if (responseObject != null) {
                // A false result from login counts as failure; it ends in sessionLost, and the
                // method returns 401.
                boolean loginSuccess = mSessionController.login(responseObject);
                if(!loginSuccess) {
                    Log.e(TAG, "*** Session recovery, re-login failed ***");
                    mSessionController.sessionLost();
                } else {
                    // The new id is read from the current user's preferences once login has
                    // succeeded.
                    String newSessionID = pref.getSessionIdentifier();
                    Log.d(TAG, "*** Session recovery | re-login success ***");
                    // The URL is rewritten by replacing the id held in the sessionId field, or
                    // the oldSessionID argument when the URL does not hold the field's id (a
                    // helper built before the login). Assigning the field right afterwards means
                    // a later recovery on this instance searches for the new id.
                    requestName = updateRequest(requestName, !sessionId.isEmpty() && requestName.contains(sessionId) ? sessionId : oldSessionID, newSessionID);
                    // The list is changed in place, so the caller's list keeps the new session_id
                    // after the call.
                    postParams = updatePostParams(postParams, newSessionID);
                    sessionId = newSessionID;

                    // Each retry passes true as the recovery flag, so a second 401 from the
                    // repeated request is returned to the caller instead of logging in again. The
                    // failed attempt's error text is cleared first, so the response builder holds
                    // only the retried request's body.
                    response.setLength(0);
                    // The identifier picks the variant to replay. Each replay gets the rewritten
                    // URL and the new id, and its status becomes the result of the original
                    // request.
                    switch (requestIdentifier) {
                        case 0:
                            return makeGetRequest(requestName, response, newSessionID, true);
                        case 1:
                            return makePostRequest(requestName, response, content, newSessionID, true);
                        case 2:
                            return makePutRequest(requestName, response, postParams, newSessionID, true);
                        case 3:
                            return makePostRequestWithParams(requestName, response, postParams, newSessionID, true);
                        case 4:
                            return makePostRequestWithJsonObj(requestName, response, json, newSessionID, true);
                        case 5:
                            return makePostRequestWithJsonAry(requestName, response, jsonArray, newSessionID, true);
                        // Any other identifier falls out of the switch and reaches the 401 return.
                        default:
                            break;
                    }
                }
            } else {
                // A failed or unparsable login ends the session, and the method returns 401.
                Log.e(TAG, "*** Session recovery, login request failed ***");
                mSessionController.sessionLost();
            }
        }

        // Reached only when no replay returned. If the flag was set meanwhile, -666 replaces the
        // 401.
        if(mUserChanged) {
            mUserChanged = false;
            return -666;
        }

        return requestStatus;
    }

    /**
     * These convenience overloads fill the unused slots with null. The types of the last arguments
     * decide which slot is filled, so a caller must use the overload that matches its identifier.
     */
    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String oldSessionID
    ) throws Exception {
        return sessionRecovery(requestIdentifier, requestName, response, null, oldSessionID, null, null, null);
    }

    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String content,
            String oldSessionID
    ) throws Exception {
        return sessionRecovery(requestIdentifier, requestName, response, content, oldSessionID, null, null, null);
    }

    /**
     * Shared by PUT (2) and multipart POST (3), which both carry a NameValuePair list.
     */
    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String oldSessionID,
            ArrayList<NameValuePair> postParams
    ) throws Exception {
        return sessionRecovery(requestIdentifier, requestName, response, null, oldSessionID, postParams, null, null);
    }

    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String oldSessionID,
            org.json.JSONObject json
    ) throws Exception {
        return sessionRecovery(requestIdentifier, requestName, response, null, oldSessionID, null, json, null);
    }

    private int sessionRecovery(
            final int requestIdentifier,
            String requestName,
            final StringBuilder response,
            String oldSessionID,
            org.json.JSONArray json
    ) throws Exception {
        return sessionRecovery(requestIdentifier, requestName, response, null, oldSessionID, null, null, json);
    }

    /**
     * Logs in again with the stored email and password and returns the parsed profile, or null on
     * any failure.
     */
    private ProfileResponse profileRequest(){
        ProfileResponse responseObject = null;
        StringBuilder responseLogin = new StringBuilder();
        MeaUserManager.UserPreferences pref = MeaUserManager.getInstance().getCurrentUserPreferences();
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // Credentials come from the current user's preferences at the time of the call and are
        // sent as multipart fields named username and password.
        postParameters.add(new BasicNameValuePair("username", pref.getUserEmail()));
        postParameters.add(new BasicNameValuePair("password", pref.getUserPassword()));

        // A null session id makes appendSessionId leave the login URL untouched. Only status 200
        // counts as success. The login is sent as already recovered, so a 401 on it is returned
        // instead of starting another recovery.
        boolean success = makePostRequestWithParams("https://conference-cms.example/conference/api/me/login", responseLogin, postParameters, null, true) == 200;

        if(success) {
            try {
                // Jackson maps the reply body onto ProfileResponse; any parse error is swallowed
                // and leaves the result null.
                responseObject = mMapper.readValue(responseLogin.toString(), ProfileResponse.class);
            } catch (Exception ignored) {
            }
        }

        return responseObject;
    }

    /**
     * Replaces the value of the first pair named session_id with the new id and returns the same
     * list. Later duplicates are left as they are, and a null list or a list without that name
     * comes back unchanged.
     */
    private ArrayList<NameValuePair> updatePostParams(ArrayList<NameValuePair> postParams, String newSessionID){
        if (postParams != null) {
            for (int IndexForParams = 0; IndexForParams < postParams.size(); IndexForParams++) {
                // Each element is cast to BasicNameValuePair. Any other NameValuePair
                // implementation throws ClassCastException, which the catch in the request method
                // turns into sessionLost.
                BasicNameValuePair currentPair = (BasicNameValuePair) postParams.get(IndexForParams);
                if (currentPair.getName().equals("session_id")) {
                    Log.d(TAG, "*** Session ID in post parameters updated ***");
                    postParams.set(IndexForParams, new BasicNameValuePair("session_id", newSessionID));
                    return postParams;
                }
            }

            return postParams;

        } else {
            return postParams;
        }
    }

    /**
     * Swaps the old id for the new one in the URL and returns the result. A null URL, or a null or
     * empty id on either side, returns the URL unchanged.
     */
    private String updateRequest(String requestName, String oldSessionID, String newSessionID) {
        boolean idUpdatePossible = true;

        if(requestName == null) {
            idUpdatePossible = false;
        }

        if(oldSessionID == null || oldSessionID.equals("")) {
            idUpdatePossible = false;
        }

        if(newSessionID == null || newSessionID.equals("")) {
            idUpdatePossible = false;
        }

        if(idUpdatePossible) {
            // String.replace swaps every occurrence; for example, .../talks/abc with old abc and
            // new xyz gives .../talks/xyz.
            return requestName.replace(oldSessionID, newSessionID);
        } else {
            return requestName;
        }
    }

    /**
     * Adds sessionID as the final path segment unless the URL is null or empty, the id is null or
     * empty, or the URL already contains the id.
     */
    @Deprecated
    private String appendSessionId(String requestName, String sessionID) {
        boolean isAppendPossible = true;

        if(requestName == null || requestName.isEmpty()) {
            isAppendPossible = false;
        }

        // The null checks come before contains, so a null id or URL never reaches that call.
        if(sessionID == null || requestName == null || requestName.contains(sessionID) || sessionID.isEmpty()) {
            isAppendPossible = false;
        }

        if(isAppendPossible) {
            // A slash is added only when it is missing: /events with abc gives /events/abc, and
            // /events/ gives the same result.
            if(!requestName.endsWith("/")) {
                requestName += "/";
            }

            requestName += sessionID;
        }

        return requestName;
    }

    /**
     * Build request string for a PUT request
     */
    private static String getQuery(ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
        // Builds name=value pairs joined by &, with each name and value URL-encoded as UTF-8 form
        // data.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(int i = 0; i < params.size(); i++) {
            // A pair with a null value is written with an empty value; for example,
            // [(a,1),(b,null)] gives a=1&b=.
            if(params.get(i).getName() != null && params.get(i).getValue() != null) {
                // first only decides whether a separator is written, so an empty list yields an
                // empty string.
                if (first) {
                    first = false;
                    result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
                } else {
                    result.append("&");
                    result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
                }
            } else {
                if (first) {
                    first = false;
                    result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode("", "UTF-8"));
                } else {
                    result.append("&");
                    result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode("", "UTF-8"));
                }
            }
        }

        return result.toString();
    }

    /**
     * Notifies sInterruptionCb unless a user change is pending; in that case the flag is cleared
     * instead and nobody is notified.
     */
    private void handleInterruption() {
        if(sInterruptionCb != null && !mUserChanged) {
            sInterruptionCb.interrupted();
        }

        if(mUserChanged) {
            mUserChanged = false;
        }
    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {

    }

    @Override
    public void profileUpdated() {

    }

    @Override
    public void profileGroupsUpdated() {

    }
}
