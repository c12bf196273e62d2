package net.caldetra.mea.model.entity.survey;

/**
 * A stored voting question as the voting screens and VotingRequest read it.
 */
public class Question {

    private final net.caldetra.mea.model.greenDao.Question mQuestion;

    public Question(net.caldetra.mea.model.greenDao.Question question) {
        mQuestion = question;
    }

    public long getId() {
        return mQuestion.getId();
    }

    public String getName() {
        return mQuestion.getName();
    }

    /**
     * "single", "multiple" or "input".
     */
    public String getType() {
        return mQuestion.getType();
    }

    /**
     * The voting the question belongs to, -1 when it names none.
     */
    public long getParentID() {
        return mQuestion.getParent_id() != null ? mQuestion.getParent_id() : -1;
    }
}
