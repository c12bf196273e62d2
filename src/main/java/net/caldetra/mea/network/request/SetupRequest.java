/*
 * Reads or saves a user's global or convention profile on the backend, and turns the HTTP result
 * into a ProfileResponse plus progress messages to an optional Handler. setup() picks form
 * parameters by profile type and by GET or POST mode, fills mResponse through the inherited
 * request helper, and returns the status code that doInBackground then branches on. On success the
 * parsed profile is passed to SessionController.login, and the stored convention settings and main
 * menu are refreshed. Planner blocks may also be added. The Handler gets 0 at start, then 1 on
 * success, 2 on failure, or 3 with a text for errors the user must see.
 */
package net.caldetra.mea.network.request;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.interfaces.UserListener;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.ScheduleHelper;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only params[0] of the Profile varargs is read. The result is null for 424, for internal errors,
 * and for empty or unparseable bodies.
 */
public abstract class SetupRequest extends BaseRequest<Profile, Void, ProfileResponse> implements UserListener {

    // ################ base request stuff #######################
    private static final String TAG = SetupRequest.class.getSimpleName();

    // ################ member stuff #######################
    private String sConventionId;

    // ################ util stuff e.g. ObjectMapper etc... #######################
    private ObjectMapper mMapper = new ObjectMapper();

    // ################ other stuff #######################
    private EProfileViewType mProfileType;
    /**
     * Optional UI handler. Every send is guarded by a null check, so a null handler just means no
     * progress or error messages are sent.
     */
    private Handler mHandler;
    /**
     * When false, a non-null photo is left out of the global parameters, so an image that did not
     * change is not uploaded again.
     */
    private boolean mProfileImageChanged;
    /**
     * Chooses GET (read) over POST (save) in setup(). For the convention and profile_global types
     * it also selects how doInBackground wraps the response.
     */
    private boolean mIsGetRequest;

    /**
     * Response body buffer. setup() creates a new one on each call and doInBackground reads it
     * afterwards; it is null until setup() has run.
     */
    private StringBuilder mResponse;

    /**
     * conventionId may be null or empty. A save then goes to the profile URL without a convention
     * segment, and the convention steps after success are skipped.
     */
    public SetupRequest(String conventionId, EProfileViewType profileType, @Nullable Handler handler, boolean newProfileImageChosen, boolean isGetRequest){
        this.mProfileType = profileType;
        this.sConventionId = conventionId;
        this.mHandler = handler;
        this.mProfileImageChanged = newProfileImageChosen;
        this.mIsGetRequest = isGetRequest;
        // Registering here lets userHasChanged cancel this request while it is queued or running.
        MeaUserManager.getInstance().addUserListener(this);
    }

    @Override
    public void profileUpdated() {

    }

    @Override
    public void profileGroupsUpdated() {

    }

    @Override
    public void userHasChanged(@NonNull String oldUser, @NonNull String newUser) {
        // A switch of logged-in user cancels this request, passing false, so the profile call made
        // for the previous user is abandoned.
        cancel(false);
    }


    @Override
    protected void onPreExecute() {
        // User data is synced before the profile call only when all three hold: the user is logged
        // in, a sync is pending, and the current convention is marked for sync.
        if (SessionController.getInstance().isLoggedIn() && GlobalPreferences.getInstance().needUserDataSync() && GlobalPreferences.getInstance().isConventionSync(GlobalPreferences.getInstance().getCurrentConventionString())) {
            Log.w(TAG, "start user data sync before profile connection");
            UserDataHelper.syncUserData();
        }
        super.onPreExecute();
    }

    @Override
    protected ProfileResponse doInBackground(Profile... params) {
        super.doInBackground(params);

        ProfileResponse responseModel = null;

        if (mHandler != null) {
            mHandler.sendEmptyMessage(0); // progress dialog start
        }

        // setup() also fills mResponse, which every branch below reads.
        int statusCode = setup(params[0]);

        // Non-negative codes are server responses. Negative codes are internal request errors and
        // are handled by the else branch.
        if (statusCode > -1){

            // A 424 body carries a JSON message field that is mapped to a localized text. For
            // example, {"message":"password already used"} sends what=3 with the
            // already-used-password label, and any other message sends the text "ErrorCallback".
            // The model stays null.
            if (statusCode == 424) {
                if (mHandler != null) {
                    Log.e(TAG, "mResponse.toString():" + mResponse.toString());
                    mHandler.sendEmptyMessage(3);
                    Message msg = new Message();
                    msg.what = 3;
                        try {
                            JSONObject jObject = new JSONObject(mResponse.toString());
                            switch (jObject.optString("message")) {
                                case "not dictionary attack safe":
                                    msg.obj = L.get("generalui//label//lbl_pw_not_allowed");
                                    break;
                                case "password already used":
                                    msg.obj = L.get("generalui//label//lbl_already_used_pw");
                                break;
                                default:
                                    msg.obj = "ErrorCallback";
                                    break;
                            }
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            // If the body is not JSON, no text message follows; only the earlier
                            // empty what=3 has been sent.
                            e.printStackTrace();
                        }

                }
            } else if (statusCode == 401) {
                // On 401 the body is still parsed into a model, and its error is set to the
                // inherited 401 message. A parse failure leaves the model null and is only logged.
                try {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(2); // progress dialog end
                    }
                    responseModel = mMapper.readValue(mResponse.toString(), ProfileResponse.class);
                    responseModel.setError(m401ErrorMessage.toString());
                } catch (Exception e) {
                    Log.e(TAG, "401 during user setup connection");
                }
            } else if (statusCode == 409) {
                // On 409 the user is first told the email already exists. Then the body is parsed
                // and its error is set to the inherited 409 message.
                try {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(3); // progress dialog end
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = L.get("Features//UserProfile//Alert//AlertMessage//alert_msg_email_already_exists");
                        mHandler.sendMessage(msg);

                    }
                    responseModel = mMapper.readValue(mResponse.toString(), ProfileResponse.class);
                    responseModel.setError(m409ErrorMessage.toString());
                } catch (Exception e) {
                    Log.e(TAG, "409 during user setup connection");
                }
            } else {
                try {
                    // An empty body on any other non-negative code gives a null result and message
                    // 2.
                    if (mResponse == null || mResponse.toString().isEmpty()) {
                        responseModel = null;
                        Log.e(TAG, mProfileType.toString() + " failure");
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(2); // progress dialog end
                        }
                    } else {
                        // A convention GET returns the bare profile object, so it is wrapped into
                        // the ProfileResponse shape. For example, a body {...} becomes
                        // {"status":"success","identifier":"<id>","profile":{...}}.
                        if (mProfileType.equals(EProfileViewType.convention) && mIsGetRequest) {
                            responseModel = mMapper.readValue("{\"status\":\"success\",\"identifier\": \"" + SessionController.getInstance().getLoginData().getIdentifier() + "\" ,\"profile\":" + mResponse.toString() + "}", ProfileResponse.class);
                        } else if (mProfileType.equals(EProfileViewType.profile_global) && mIsGetRequest) {
                            // This empties only the first "profile" key of the body, so values
                            // naming a profile stay, and then wraps the rest like the convention
                            // GET.
                            String temp = mResponse.toString().replaceFirst("\"profile\"", "\"\"");
                            responseModel = mMapper.readValue("{\"status\":\"success\",\"identifier\": \"" + SessionController.getInstance().getLoginData().getIdentifier() + "\" ,\"profile\":" + temp + "}", ProfileResponse.class);
                        } else if (mProfileType.equals(EProfileViewType.convention) || mProfileType.equals(EProfileViewType.profile_convention)) { // user succesfully edit his convention data

                            // Saves of convention or profile_convention data come back as a full
                            // ProfileResponse, so the body is parsed as it is. The remaining types
                            // are parsed the same way.
                            responseModel = mMapper.readValue(mResponse.toString(), ProfileResponse.class);

                        } else {
                            responseModel = mMapper.readValue(mResponse.toString(), ProfileResponse.class);
                        }
                        // A body without a status falls back to the HTTP code. For example, 200
                        // becomes "200", which the next check accepts as success.
                        if (responseModel.getStatus() == null || responseModel.getStatus().isEmpty()) {
                            responseModel.setStatus(String.valueOf(statusCode));
                        }

                        // Success is any of "success", "200" or "ok". Any other status ends with
                        // message 2, and the parsed model is still returned.
                        if ((responseModel.getStatus().equals("success")) || (responseModel.getStatus().equals("200")) || responseModel.getStatus().equals("ok")) {
                            Log.d(TAG, mProfileType.toString() + " success");

                            // For every type except global, a returned email that differs from the
                            // stored login email shows a toast on the UI thread. This runs before
                            // login() replaces the stored data, so the comparison is made against
                            // the previous email.
                            if(!mProfileType.equals(EProfileViewType.global) && !responseModel.getProfile().getEmail().equals(SessionController.getInstance().getLoginData().getProfile().getEmail())){
                                    Controller.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Controller.getInstance().getCurrentActivity(), L.get("features//userprofile//label//lbl_email_change_info"), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            // GET profile || CHANGE PASSWORD ||  ChAnGe UserProfileImage || Save GLOBAL profile
                            SessionController.getInstance().login(responseModel);

                            // A convention id that is null, blank or the text "null" skips the
                            // convention steps. Otherwise the stored convention profile settings
                            // are updated, and the main menu is refreshed only once it exists and
                            // its menu has been built.
                            if (sConventionId != null && !(sConventionId.trim().isEmpty()) && !sConventionId.equals("null")) {
                                ConventionQueries.getInstance().updateConventionProfileOptionalSettings(responseModel.getProfile());
                                if(MainMenuFragment.isMainMenuFragmentInitialized() && MainMenuFragment.checkMenuCreated()) {
                                    MainMenuFragment.getInstance().updateProfileInformation();
                                }
                            }

                            // Planner blocks are added only when this convention is marked for
                            // sync and the profile has a non-empty block list.
                            if (sConventionId != null && !(sConventionId.trim().isEmpty()) && !sConventionId.equals("null")) { // profile setup with convention

                                if (GlobalPreferences.getInstance().isConventionSync(sConventionId)) {
                                    // calendar service
                                    if(responseModel.getProfile().getBlocks() != null){
                                        if(!responseModel.getProfile().getBlocks().isEmpty()){
                                            ScheduleHelper.addDefaultToMyPlanner(responseModel);
                                        }
                                    }
                                }
                            }

                            // Message 1 is sent last, after the login, database and planner
                            // updates, so the UI reacts to the final state.
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(1); // progress dialog end
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(2); // progress dialog end
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the success path ends with message 2. This includes a parse
                    // error or a response without a profile. The method returns whatever model was
                    // assigned before the throw.
                    Log.e(TAG, "Error during user setup connection");
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(2); // progress dialog end
                    }
                }
            }
        }else {
            // Negative codes other than -69 send message 2. For -69 no message is sent. The result
            // stays null in both cases.
            if(statusCode != -69 && statusCode != 424 && statusCode != 423){ // internal request error
                if(mHandler != null){
                    mHandler.sendEmptyMessage(2); // progress end
                }
            }
        }

        return responseModel;
    }

    /**
     * Builds the parameters and URL, performs the request and returns its status code. The session
     * segment is "/<identifier>" when logged in and empty otherwise.
     */
    private int setup(Profile up){
        String sessionId = "";
        if (SessionController.getInstance().isLoggedIn()){
            sessionId = "/" + SessionController.getInstance().getLoginData().getIdentifier();
        }

        // A new buffer on each call keeps an earlier body from showing up in this response.
        mResponse = new StringBuilder();

        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        // A convention GET sends no parameters. profile_global posts the global fields, and
        // profile_convention posts those plus the convention flags.
        switch (mProfileType){
            case global:
                postParameters = getGlobalParams(up);
                break;
            case convention:
                if (!mIsGetRequest) {
                    postParameters = getConventionParams(up);
                }
                break;
            case profile_global:
                postParameters = getProfileParams(up);
                break;
            case profile_convention:
                postParameters = getProfileParams(up);
                postParameters.addAll(getConventionParams(up));
                break;
            default:
                break;
        }

        String requestUrl;

        Log.d(TAG, "Start profile/setup connection");

        // A POST appends the constructor's convention id when it is non-empty, e.g.
        // .../me/profile/<identifier>/<conventionId>. A GET uses the current convention from
        // preferences instead, or no convention segment if that is empty.
        if (!mIsGetRequest) {
            if (sConventionId != null && !sConventionId.isEmpty()) {
                // profile edit relating

                requestUrl = "https://conference-backend.example/conference/api/me/profile" + sessionId + "/" + sConventionId;

                return mRequestHelper.makePostRequestWithParams(requestUrl, mResponse, postParameters, "");
            } else {
                requestUrl = "https://conference-backend.example/conference/api/me/profile" + sessionId;

                return mRequestHelper.makePostRequestWithParams(requestUrl, mResponse, postParameters, "");
            }
        } else {
            if (GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()) {
                requestUrl = "https://conference-backend.example/conference/api/me/profile" + sessionId;
            } else {
                requestUrl = "https://conference-backend.example/conference/api/me/profile" + sessionId + "/" + GlobalPreferences.getInstance().getCurrentConventionString();
            }
            // sessionId is passed with its leading slash, or as an empty string when logged out.
            return mRequestHelper.makeGetRequest(requestUrl, mResponse, sessionId);
        }
    }

    /**
     * Only non-null fields are added, so any null field is simply left out of the request.
     */
    private ArrayList<NameValuePair> getGlobalParams(Profile up){
        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        if(up.getPassword() != null) {
            postParameters.add(new BasicNameValuePair("password", up.getPassword()));
            // The confirmation is sent whenever a password is sent, even if the confirmation
            // itself is null.
            postParameters.add(new BasicNameValuePair("password_confirm", up.getPasswordConfirm()));
        }

        if (up.getPhoto() != null && mProfileImageChanged){
            postParameters.add(new BasicNameValuePair("person_photo", up.getPhoto()));
        }

        if (up.getLastName() != null){
            postParameters.add(new BasicNameValuePair("person_lastname", up.getLastName()));
        }
        if (up.getFirstName() != null){
            postParameters.add(new BasicNameValuePair("person_firstname", up.getFirstName()));
        }
        if (up.getCompany() != null){
            postParameters.add(new BasicNameValuePair("person_company", up.getCompany()));
        }
        if (up.getPositionCompany() != null){
            postParameters.add(new BasicNameValuePair("person_position", up.getPositionCompany()));
        }

        if (up.getEmail() != null){
            if(mProfileType == EProfileViewType.global && up.getEmail().contains(";")) {
                String[] tokenMail = up.getEmail().split(";", -1);
                postParameters.add(new BasicNameValuePair("person_email", tokenMail[0]));
                postParameters.add(new BasicNameValuePair("token", tokenMail[1]));
            }else {
                postParameters.add(new BasicNameValuePair("person_email", up.getEmail()));
            }
        }


        if (up.getMemberCity() != null){
            postParameters.add(new BasicNameValuePair("person_city", up.getMemberCity()));
        }
        if (up.getTitle() != null){
            postParameters.add(new BasicNameValuePair("person_title", up.getTitle()));
        }
        if (up.getMemberDesc() != null){
            postParameters.add(new BasicNameValuePair("person_desc", up.getMemberDesc()));
        }
        return postParameters;
    }

    /**
     * Each flag is sent only when its feature is enabled in preferences. Tags are sent only as a
     * pair, and only when both lists are non-empty.
     */
    private ArrayList<NameValuePair> getConventionParams(Profile up){
        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        if (GlobalPreferences.getInstance().getUserProfileEmailEnabled()) {
            postParameters.add(new BasicNameValuePair("person_email_flag", up.getEmailFlag()));
        }
        if (GlobalPreferences.getInstance().getChatEnabled()) {
            postParameters.add(new BasicNameValuePair("person_chat", up.getChat()));
        }
        if (GlobalPreferences.getInstance().getMatchmakingEnabled() && up.getHasTags() != null && up.getSearchTags() != null) {
            if (!up.getHasTags().isEmpty() && !up.getSearchTags().isEmpty()) {
                postParameters.add(new BasicNameValuePair("has_tags", Utils.listToString(up.getHasTags())));
                postParameters.add(new BasicNameValuePair("search_tags", Utils.listToString(up.getSearchTags())));
            }
        }
        return postParameters;
    }

    /**
     * Holds the same entries as getGlobalParams, copied into a new list to which
     * profile_convention appends its convention parameters.
     */
    private ArrayList<NameValuePair> getProfileParams(Profile up){
        ArrayList<NameValuePair> postParameters = new ArrayList<>();

        postParameters.addAll(getGlobalParams(up));

        return postParameters;
    }
}
