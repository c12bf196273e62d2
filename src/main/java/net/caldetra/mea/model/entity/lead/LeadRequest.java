package net.caldetra.mea.model.entity.lead;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A lead the user records for a scanned person: the person and the answers to the lead questions
 * (question id to answer text), sent as JSON by LeadQuestionsRequest:
 * {"person_id", "answers": {"<question id>": "<answer>", ...}}.
 */
public class LeadRequest {

    @JsonProperty("person_id")
    private String personId;

    @JsonProperty("answers")
    private Map<String, String> answers = new LinkedHashMap<>();

    public LeadRequest() {
    }

    public LeadRequest(String personId) {
        this.personId = personId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public Map<String, String> getAnswers() {
        return answers;
    }

    public void setAnswers(Map<String, String> answers) {
        this.answers = answers;
    }

    public void addAnswer(String questionId, String answer) {
        answers.put(questionId, answer);
    }
}
