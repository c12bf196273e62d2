package net.caldetra.mea.model.entity.survey;

/**
 * The user's answer to one voting question, as VotingRequest sends it: the chosen option (id and
 * name, null for none), the typed text of an "input" question, and the session it was given for.
 */
public class Answer {

    private final long mQuestionID;
    private final Long mId;
    private final String mName;
    private final String mAnswer;
    private final long mEventID;

    /**
     * @param questionID the question
     * @param id         the chosen option, null when none was chosen
     * @param name       the chosen option's text, null when none was chosen
     * @param answer     the typed text of an "input" question, otherwise null
     * @param eventID    the session the voting belongs to, -1 for none
     */
    public Answer(long questionID, Long id, String name, String answer, long eventID) {
        mQuestionID = questionID;
        mId = id;
        mName = name;
        mAnswer = answer;
        mEventID = eventID;
    }

    public long getQuestionID() {
        return mQuestionID;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public long getEventID() {
        return mEventID;
    }
}
