/*
 * Talks to the quiz endpoint in one of two modes chosen by the number of params: one param fetches
 * a quiz question, three params post an answer. Both modes build the URL from the convention
 * string, the caller's session identifier or device UUID, and the quiz id. A successful reply is
 * mapped by Jackson into the nested Serializable mapper classes. Because the result type is
 * Object, a caller gets a QuizDataMapper, a QuestionResultDataMapper, null after a parse failure,
 * or an Integer status code, and must tell them apart by type.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for getting the quiz data and posting quizAnswers
 */
public abstract class QuizRequest extends BaseRequest<Object, Void, Object> {

    private static String TAG = QuizRequest.class.getSimpleName();

    /**
     * The base class gets a fixed background alpha of 0.5.
     */
    public QuizRequest(@NonNull eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime) {
        super(indicator, indicatorText, ignoreMinTime, .5f);

    }


    @Override
    protected Object doInBackground(Object... params) {
        super.doInBackground(params);

        // Returned unchanged when params has neither one nor three entries.
        int responseCode = -1;
        StringBuilder response = null;
        // build url depending on whether we have an sessionID or a UUID
        String requestUrl = "https://events-backend.example/conference/api"
                + "/quiz/"
                + GlobalPreferences.getInstance().getCurrentConventionString()
                + "/";
        String sessionIdOrUUID;
        // Logged-in users are identified by their profile identifier and others by the stored
        // UUID. The same value goes into the URL and into each request-helper call.
        if (SessionController.getInstance().isLoggedIn()) {
            sessionIdOrUUID = SessionController.getInstance().getLoginData().getIdentifier();
        } else {
            sessionIdOrUUID = GlobalPreferences.getInstance().getUUID();
        }
        // Example: convention "12" and identifier "abc" give ".../quiz/12/abc".
        requestUrl += sessionIdOrUUID;

        // depending on params length, either get the question or send the answer
        if (params.length == 1) {
            // just get Question from server
            // param[0] is the quizId, which is needed
            long quizID = (long) params[0];
            // params[0] must be a Long object, since the cast unboxes it; an Integer throws
            // ClassCastException. Quiz 5 gives ".../quiz/12/abc/5".
            requestUrl += "/" + quizID;
            response = new StringBuilder();
            responseCode = mRequestHelper.makeGetRequest(requestUrl, response, sessionIdOrUUID);
            if (responseCode == 200) {
                // in case of success return the quiz question
                QuizDataMapper result = null;
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown JSON fields are skipped because each mapper class is marked
                    // ignoreUnknown.
                    result = mapper.readValue(response.toString(),
                            new TypeReference<QuizDataMapper>() {
                            });

                    // The quiz id is not read from the reply, so it is copied in from the request.
                    result.setQuizId(quizID);
                } catch (IOException e) {
                    // no need to do anything here, the requesting object will get the null and be able to act accordingly
                }
                // A parse failure leaves result null, so the caller gets null rather than the
                // status code.
                return result;
            }
        } else if (params.length == 3) {
            // params[0] is the quiz id and params[1] the question id, both as Long objects.
            // params[2] is the chosen option and may be null.
            long quizId = (long) params[0];
            long questionId = (long) params[1];

            requestUrl += "/" + quizId;

            JSONObject postParameters = new JSONObject();
            try {
                // A null option is sent as JSON null, so the key is still present, e.g.
                // {"option_id":null,"question_id":9}.
                if (params[2] != null) {
                    postParameters.put("option_id", params[2]);
                } else {
                    postParameters.put("option_id", JSONObject.NULL);
                }

                postParameters.put("question_id", questionId);
            } catch (JSONException e) {
                // The exception is only printed, and the request is still sent with whatever
                // fields were put.
                e.printStackTrace();
            }
            response = new StringBuilder();
            responseCode = mRequestHelper.makePostRequestWithJsonObj(requestUrl, response, postParameters, sessionIdOrUUID);
            // in case of success, parse answer and return it
            if (responseCode == 200) {
                QuestionResultDataMapper questionResultDataMapper = null;
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    questionResultDataMapper = mapper.readValue(response.toString(), new TypeReference<QuestionResultDataMapper>() {
                    });
                } catch (IOException e) {
                    // no need to do anything here, the requesting object will get the null and be able to act accordingly
                }
                return questionResultDataMapper;
            }
        } else {
            // Falls through and returns -1 as an Integer.
            Log.e(TAG, "Not enough params - need (int) quiz_id, (eReqType) connection type");
        }

        // Reached on a non-200 status, which is returned boxed, e.g. 404.
        return responseCode;
    }


    /**
     * Represents the data of a quiz and implements {@link Serializable}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuizDataMapper implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized forms readable while the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Not bound to a JSON name; doInBackground sets it after parsing.
         */
        private long quizId;

        @JsonProperty("question")
        private QuestionDataMapper question;

        @JsonProperty("options")
        private List<OptionsDataMapper> options;

        /**
         * As a primitive, this stays 0 when the key is absent from the reply, and so does
         * max_position.
         */
        @JsonProperty("current_position")
        private int currentPosition;

        @JsonProperty("max_position")
        private int maxPosition;

        /**
         * Stays false when the key is absent.
         */
        @JsonProperty("finished")
        private boolean finished;

        /**
         * Null when the reply has no results key, so callers must check before iterating.
         */
        @JsonProperty("results")
        private List<QuizResultDataMapper> results;


        /**
         * The no-argument constructor lets Jackson create the instance before it sets the
         * annotated fields.
         */
        public QuizDataMapper() {
        }

        public long getQuizId() {
            return quizId;
        }

        public void setQuizId(long quizId) {
            this.quizId = quizId;
        }

        public QuestionDataMapper getQuestion() {
            return question;
        }

        public void setQuestion(QuestionDataMapper question) {
            this.question = question;
        }

        public List<OptionsDataMapper> getOptions() {
            return options;
        }

        public void setOptions(List<OptionsDataMapper> options) {
            this.options = options;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public int getMaxPosition() {
            return maxPosition;
        }

        public void setMaxPosition(int maxPosition) {
            this.maxPosition = maxPosition;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public List<QuizResultDataMapper> getResults() {
            return results;
        }

        public void setResults(List<QuizResultDataMapper> results) {
            this.results = results;
        }
    }

    /**
     * Represents the data of a question from a quiz and implements {@link Serializable}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionDataMapper implements Serializable {
        private static final long serialVersionUID = 0L;

        /**
         * Parsed as a long, while option ids below are kept as strings.
         */
        @JsonProperty("question_id")
        private long questionId;
        @JsonProperty("question_name")
        private String questionName;

        public QuestionDataMapper() {

        }

        public long getQuestionId() {
            return questionId;
        }

        public void setQuestionId(long questionId) {
            this.questionId = questionId;
        }

        public String getQuestionName() {
            return questionName;
        }

        public void setQuestionName(String questionName) {
            this.questionName = questionName;
        }
    }

    /**
     * Represents the data of a option for one of the {@link QuestionDataMapper} and implements {@link Serializable}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OptionsDataMapper implements Serializable {
        private static final long serialVersionUID = 0L;

        /**
         * Kept as text even though the answer request sends option_id exactly as the caller passed
         * it.
         */
        @JsonProperty("option_id")
        private String optionId;
        @JsonProperty("option_name")
        private String optionName;

        public OptionsDataMapper() {

        }

        public String getOptionId() {
            return optionId;
        }

        public void setOptionId(String optionId) {
            this.optionId = optionId;
        }

        public String getOptionName() {
            return optionName;
        }

        public void setOptionName(String optionName) {
            this.optionName = optionName;
        }
    }

    /**
     * Pairs a question with the answer recorded for it in a quiz's results list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuizResultDataMapper implements Serializable {
        private static final long serialVersionUID = 0L;

        @JsonProperty("question")
        private QuestionDataMapper question;

        @JsonProperty("answer")
        private QuizResultOptionDataMapper answer;

        public QuestionDataMapper getQuestion() {
            return question;
        }

        public void setQuestion(QuestionDataMapper question) {
            this.question = question;
        }

        public QuizResultOptionDataMapper getAnswer() {
            return answer;
        }

        public void setAnswer(QuizResultOptionDataMapper answer) {
            this.answer = answer;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuizResultOptionDataMapper implements Serializable {
        /**
         * Stays false when the key is absent, so a missing flag reads as incorrect.
         */
        @JsonProperty("correct")
        private boolean correct;
        @JsonProperty("your_option_id")
        private String yourOptionId;
        @JsonProperty("your_option_name")
        private String yourOptionName;
        @JsonProperty("correct_option_id")
        private String correctOptionId;
        @JsonProperty("correct_option_name")
        private String correctOptionName;

        public QuizResultOptionDataMapper() {

        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public String getYourOptionId() {
            return yourOptionId;
        }

        public void setYourOptionId(String yourOptionId) {
            this.yourOptionId = yourOptionId;
        }

        public String getYourOptionName() {
            return yourOptionName;
        }

        public void setYourOptionName(String yourOptionName) {
            this.yourOptionName = yourOptionName;
        }

        public String getCorrectOptionId() {
            return correctOptionId;
        }

        public void setCorrectOptionId(String correctOptionId) {
            this.correctOptionId = correctOptionId;
        }

        public String getCorrectOptionName() {
            return correctOptionName;
        }

        public void setCorrectOptionName(String correctOptionName) {
            this.correctOptionName = correctOptionName;
        }
    }

    /**
     * Represents the result data after answering a question and implements {@link Serializable}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionResultDataMapper implements Serializable {
        /**
         * A fixed serialVersionUID, as in the other mappers.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Stored exactly as the server sends it; this class does not check its values.
         */
        @JsonProperty("status")
        private String status;

        /**
         * Stays false when absent from the reply.
         */
        @JsonProperty("correct")
        private boolean correct;

        @JsonProperty("your_option_id")
        private String yourOptionId;

        @JsonProperty("correct_option_id")
        private String correctOptionId;

        public QuestionResultDataMapper() {

        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public String getYourOptionId() {
            return yourOptionId;
        }

        public void setYourOptionId(String yourOptionId) {
            this.yourOptionId = yourOptionId;
        }

        public String getCorrectOptionId() {
            return correctOptionId;
        }

        public void setCorrectOptionId(String correctOptionId) {
            this.correctOptionId = correctOptionId;
        }
    }
}
