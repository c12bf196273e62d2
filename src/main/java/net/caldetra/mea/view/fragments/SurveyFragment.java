/*
 * Builds a voting form at runtime and sends it. The constructor resolves the Survey, either
 * through a session link or directly. Each onStart rebuilds the question views from the local
 * database and records them in mInputs. The send button reads mInputs through collectAnswers and
 * posts the list with sendVotingRequest, guarded by mSending. A success or an "already voted"
 * answer pops the fragment. Any other answer keeps it open for another try.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.model.entity.survey.Answer;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.greenDao.VotingOption;
import net.caldetra.mea.model.greenDao.VotingOptionDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.VotingRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * A voting of a session (stored by SurveyRequest): its questions with their options, one choice
 * ("single"), several ("multiple") or a text ("input"); the answers go out with VotingRequest.
 */
public class SurveyFragment extends MeaFragment {

    private static final String TAG = SurveyFragment.class.getSimpleName();

    private String mName;
    /** Null for a voting opened without a session (dashboard tile). */
    private final EventsHaveVotings mEventsHaveVotings;
    /**
     * Null when neither a link nor a voting exists for the id; onStart then hands over to
     * errorHandling and builds nothing.
     */
    private final Survey mSurvey;
    /** Passed to VotingRequest: "once" votes for the voting, not for the session. */
    private final String mParticipation;
    private View mLayout;
    /**
     * Set when the button sends and cleared only in the request callback, so further taps are
     * ignored while a request, including its resends, is running.
     */
    private boolean mSending;
    /** The inputs of each question, read when the answers are sent. */
    private final List<QuestionInput> mInputs = new ArrayList<>();

    /**
     * The inputs of one question; buttons and options correspond by index, and text is set only
     * for "input" questions, which have no buttons.
     */
    private static class QuestionInput {
        Question question;
        List<VotingOption> options;
        List<CompoundButton> buttons = new ArrayList<>();
        EditText text;
    }

    /**
     * @param id the link of a voting to a session (EventsHaveVotings); without such a link, the
     *           voting itself
     */
    public SurveyFragment(long id, String participation) {
        // The id is first looked up as a session link; only if none exists is it taken as a voting
        // id. For example, 12 with no link number 12 loads Survey 12.
        mEventsHaveVotings = mDaoSession.getEventsHaveVotingsDao().load(id);
        mSurvey = mEventsHaveVotings != null ? mEventsHaveVotings.getSurvey() : mDaoSession.getSurveyDao().load(id);
        mParticipation = participation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.survey_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        enableSaveScrollViewPosition((ScrollView) mLayout.findViewById(R.id.surveyScrollView));
        Button send = (Button) mLayout.findViewById(R.id.surveySendButton);
        send.setText(L.get("generalui//button//btn_send"));
        send.setTextColor(mColors.getCorporateContrastColor());
        send.setBackgroundColor(mColors.getCorporateBackgroundColor());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden even when a send is already running, so the tap is not
                // lost visually.
                Utils.hideKeyboard(v, mActivity);
                if (!mSending) {
                    mSending = true;
                    sendVotingRequest(collectAnswers());
                }
            }
        });
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        Survey survey = mSurvey;
        if (survey == null) {
            errorHandling();
            return;
        }
        // A session may give the voting its own name, which wins over the survey's name when it is
        // not empty.
        String name = mEventsHaveVotings != null && Utils.hasContent(mEventsHaveVotings.getEvent_voting_name()) ? mEventsHaveVotings.getEvent_voting_name() : survey.getName();
        mPiwikTracker.trackScreenView("voting/" + survey.getId(), name, mActivity.getApplicationContext());
        setTitle(L.get("features//events//eventdetails//button//btn_survey"));
        disableMenuButton();
        enableBackButton();
        TextView nameView = (TextView) mLayout.findViewById(R.id.surveyName);
        nameView.setText(name);
        nameView.setTextColor(mColors.getFontColor());
        // The form is rebuilt on every start, so choices made before the fragment was stopped are
        // not restored.
        showQuestions(survey);
    }

    private void showQuestions(Survey survey) {
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.surveyQuestionContainer);
        container.removeAllViews();
        mInputs.clear();
        // The questions belong to this survey and to the current convention, in their stored
        // order.
        List<Question> questions = mDaoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.Parent_id.eq(survey.getId()),
                        QuestionDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()))
                .orderAsc(QuestionDao.Properties.Position)
                .list();
        for (Question question : questions) {
            QuestionInput input = new QuestionInput();
            input.question = question;
            // The options are read in position order, which is also the order of the buttons
            // created below; collectAnswers relies on that index match.
            input.options = mDaoSession.getVotingOptionDao().queryBuilder()
                    .where(VotingOptionDao.Properties.Question_id.eq(question.getId()))
                    .orderAsc(VotingOptionDao.Properties.Position)
                    .list();

            TextView label = new TextView(mActivity);
            label.setText(question.getName());
            label.setTextColor(mColors.getFontColor());
            label.setTextSize(16);
            label.setPadding(0, (int) Utils.convertDpToPixel(16), 0, (int) Utils.convertDpToPixel(4));
            container.addView(label);

            // A missing type counts as "single", and any type other than "input" or "multiple"
            // also ends in the radio group branch; the comparison ignores case.
            String type = question.getType() == null ? "single" : question.getType().toLowerCase();
            if (type.equals("input")) {
                input.text = new EditText(mActivity);
                input.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                input.text.setTextColor(mColors.getFontColor());
                container.addView(input.text);
            } else if (type.equals("multiple")) {
                for (VotingOption option : input.options) {
                    CheckBox checkBox = new CheckBox(mActivity);
                    checkBox.setText(option.getName());
                    checkBox.setTextColor(mColors.getFontColor());
                    input.buttons.add(checkBox);
                    container.addView(checkBox);
                }
            } else {
                // The RadioGroup allows one checked button at a time; each button gets its own
                // generated id so the group can tell them apart.
                RadioGroup group = new RadioGroup(mActivity);
                for (VotingOption option : input.options) {
                    RadioButton radioButton = new RadioButton(mActivity);
                    radioButton.setId(Utils.generateViewId());
                    radioButton.setText(option.getName());
                    radioButton.setTextColor(mColors.getFontColor());
                    input.buttons.add(radioButton);
                    group.addView(radioButton);
                }
                container.addView(group);
            }
            mInputs.add(input);
        }
    }

    /** One answer per chosen option; a question left open is sent without an answer. */
    private ArrayList<Answer> collectAnswers() {
        // An event id of -1 is sent when the voting has no session link, or its link has no event.
        long eventId = mEventsHaveVotings != null && mEventsHaveVotings.getEvent_id() != null ? mEventsHaveVotings.getEvent_id() : -1;
        ArrayList<Answer> answers = new ArrayList<>();
        for (QuestionInput input : mInputs) {
            long questionId = input.question.getId();
            // An empty text gives an empty answer. A text on a question with options is sent with
            // the first option's id and name. Without options the text takes the place of an
            // option name.
            if (input.text != null) {
                String text = input.text.getText().toString().trim();
                if (text.isEmpty()) {
                    answers.add(new Answer(questionId, null, null, null, eventId));
                } else if (!input.options.isEmpty()) {
                    VotingOption option = input.options.get(0);
                    answers.add(new Answer(questionId, option.getId(), option.getName(), text, eventId));
                } else {
                    answers.add(new Answer(questionId, null, text, null, eventId));
                }
                continue;
            }
            boolean answered = false;
            // Each checked button adds one answer, so a multiple choice with options A, B and C
            // and checks on A and C yields two answers for that question.
            for (int i = 0; i < input.buttons.size(); i++) {
                if (input.buttons.get(i).isChecked()) {
                    VotingOption option = input.options.get(i);
                    answers.add(new Answer(questionId, option.getId(), option.getName(), null, eventId));
                    answered = true;
                }
            }
            // A question with nothing checked still appears once, with all answer fields null.
            if (!answered) {
                answers.add(new Answer(questionId, null, null, null, eventId));
            }
        }
        return answers;
    }

    private void sendVotingRequest(final ArrayList<Answer> answers) {
        showSmallSpinner();
        // A missing participation is sent as an empty string.
        VotingRequest request = new VotingRequest(mActivity, mParticipation == null ? "" : mParticipation) {
            @Override
            protected void interrupted() {
                // The same collected answers are resent, so edits made after the first tap are not
                // included.
                sendVotingRequest(answers);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                hideSmallSpinner();
                mSending = false;
                // A non-integer result counts as -1 and falls into the error message.
                int status = result instanceof Integer ? (Integer) result : -1;
                switch (status) {
                    case 200:
                        Toast.makeText(mActivity, L.get("features//survey//message//msg_survey_sent"), Toast.LENGTH_LONG).show();
                        leave();
                        break;
                    // 409 is taken as a vote already given, so the form closes just as after a
                    // success.
                    case 409:
                        Toast.makeText(mActivity, L.get("features//survey//message//lbl_survey_already_done"), Toast.LENGTH_LONG).show();
                        leave();
                        break;
                    default:
                        Toast.makeText(mActivity, L.get("generalui//alert//alertmessage//alert_msg_internet_error"), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
        request.execute(answers);
    }

    private void leave() {
        // The callback may arrive after the fragment has been removed; popping is then skipped.
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
