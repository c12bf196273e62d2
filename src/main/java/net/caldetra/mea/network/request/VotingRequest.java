/*
 * Sends a set of survey answers for the current convention as one JSON voting payload and returns
 * the HTTP status. doInBackground passes the first argument list to send, which shares its outcome
 * through the mResponse and mStatusCode fields rather than its return value, then logs the reply.
 * send builds one entry per answer, looking up each answer's question in the local database to
 * choose the entry's shape and to take the survey id. It then wraps the entries with the user
 * token, event id and voting id and posts them. A successful post by a logged-in user with ranking
 * enabled also updates the ranking profile from the reply.
 */
package net.caldetra.mea.network.request;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.model.entity.survey.Answer;
import net.caldetra.mea.model.entity.survey.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VotingRequest extends BaseRequest<ArrayList<Answer>, Void, Integer> {
    private static final String TAG = VotingRequest.class.getSimpleName();

    private static final String sVotingId = "voting_id";
    private static final String sInput = "input";
    private static final String sEventId = "event_id";
    private static final String sQuestionId = "question_id";
    private static final String sAnswer = "answer";
    private static final String sUserToken = "user_token";
    private static final String sVoting = "voting";

    /**
     * Participation mode; the value once suppresses the event id in the payload. It must be
     * non-null, as send calls equals on it.
     */
    private String mParticipation;
    private StringBuilder mResponse;
    private Question mQuestions;
    private Integer mStatusCode;
    private JSONObject mParams;
    private Context mContext;

    /**
     * No superclass arguments are passed here, so the superclass's no-argument constructor runs.
     */
    public VotingRequest(Context context, String participation){
        mContext = context;
        mParticipation = participation;
    }

    @Override
    protected Integer doInBackground(ArrayList<Answer>... params) {
        super.doInBackground(params);

        send(params[0]);

        Log.d(TAG, "response: " + mResponse.toString());
        return mStatusCode;
    }

    private int send(ArrayList<Answer> answers){
        mResponse = new StringBuilder();
        mParams = new JSONObject();

        // Reset on every call so a status from an earlier send never carries over.
        mStatusCode = 0;
        JSONObject jObj;
        JSONArray postParameters = new JSONArray();
        long event_id = -1;
        long survey_id = -1;
        String token;
        // The token is the login identifier when logged in, else the device UUID; it goes into the
        // payload and is also passed to the POST helper.
        if (!SessionController.getInstance().isLoggedIn()){
            token = GlobalPreferences.getInstance().getUUID();
        }else {
            token = SessionController.getInstance().getLoginData().getIdentifier();
        }


        try {

            for(int i = 0; i < answers.size(); i++){

                jObj = new JSONObject();

                jObj.put(sQuestionId, String.valueOf(answers.get(i).getQuestionID()));
                // The question is matched by the answer's question id and the current convention;
                // its type decides the entry shape for answers with an id, and its parent id
                // supplies the survey id.
                mQuestions = new Question(
                        DatabaseController.getDaoSession()
                                .getQuestionDao()
                                .queryBuilder()
                                .where(
                                        QuestionDao.Properties.Id.eq(answers.get(i).getQuestionID()),
                                        QuestionDao.Properties.Convention_id.eq(
                                                GlobalPreferences.getInstance().getCurrentConventionString()
                                        )
                                )
                                .unique()
                );
                // Entry shapes: no id and no name gives only a null answer; no id with a name
                // sends the name as answer and a null input; an id on an input-type question,
                // compared case-insensitively, sends the id as answer and the answer text as
                // input; any other id sends the id with a null input.
                if (answers.get(i).getId() == null){
                    if (answers.get(i).getName() == null){

                        jObj.put(sAnswer, JSONObject.NULL);

                    }else {

                        jObj.put(sInput, JSONObject.NULL);
                        jObj.put(sAnswer, String.valueOf(answers.get(i).getName()));
                    }
                }else {
                    if (mQuestions.getType().toLowerCase().equals("input")){
                        jObj.put(sAnswer, String.valueOf(answers.get(i).getId())); //answer id
                        jObj.put(sInput, String.valueOf(answers.get(i).getAnswer())); //input
                    }else {

                        jObj.put(sInput, JSONObject.NULL);
                        jObj.put(sAnswer, String.valueOf(answers.get(i).getId())); //answer id

                    }
                }

                // -1 marks an unset id, so the first question whose parent id is not -1 fixes the
                // survey id; for example parent ids 7 then 9 give 7.
                if (survey_id == -1) {
                    survey_id = mQuestions.getParentID();
                }

                // The event id likewise comes from the first answer whose event id is not -1, and
                // is never read when participation is once.
                if (event_id == -1 && !mParticipation.equals("once")) {
                    event_id = answers.get(i).getEventID();
                }
                postParameters.put(jObj);
            }
            mParams.put(sUserToken, token);
            // event_id is sent as JSON null when no answer supplied one or participation is once,
            // otherwise as the number.
            if (event_id == -1 || mParticipation.equals("once")) {
                mParams.put(sEventId, JSONObject.NULL);
            }else {
                mParams.put(sEventId, event_id);
            }
            mParams.put(sVoting, postParameters);
            mParams.put(sVotingId, survey_id);

        }catch (Exception e){
            // An incomplete payload is not posted; the status stays 0.
            return mStatusCode;
        }
        String url = "https://conference-cms.example/conference/api/votings/" + GlobalPreferences.getInstance().getCurrentConventionString();

        // The reply body is written into mResponse, which doInBackground later logs.
        mStatusCode = mRequestHelper.makePostRequestWithJsonObj(url, mResponse, mParams, token);

        // handle ranking
        if (mStatusCode == 200 && SessionController.getInstance().isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled()) {
            try {
                GamificationController.handleRankingProfile(mObjMapper.readValue(mResponse.toString(), RankingProfileEntity.class).getSelfInstance());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mStatusCode;
    }
}
