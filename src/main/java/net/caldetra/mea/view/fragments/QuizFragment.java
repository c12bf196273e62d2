/*
 * Runs a quiz one question at a time, starting from the question data passed in. showQuestion
 * builds one button per option. A tap disables the buttons and sendAnswer asks the server.
 * showAnswer colours the buttons and reveals the next button, whose tap makes loadQuestion fetch
 * new data into mData. That data is then shown, or, once finished, handed to a
 * QuizResultsFragment. The modal listener hears onModalIsReady once per instance from onStart, and
 * onModalIsClosed on dismissal unless the quiz was handed over to the results screen.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

/**
 * One question of a quiz at a time: the user picks an option, the server tells whether it was
 * right, and the next question follows. After the last one the results are shown.
 */
public class QuizFragment extends MeaFragment {

    private static final String TAG = QuizFragment.class.getSimpleName();

    private String mName;
    /**
     * Protected so QuizResultsFragment can read the results; each successful loadQuestion reply
     * replaces it.
     */
    protected QuizRequest.QuizDataMapper mData;
    private final ModalListener mModalListener;
    /**
     * onStart runs again after each stop and start, so this keeps onModalIsReady to one call per
     * instance.
     */
    private boolean mModalReady;
    /** The results screen takes over the modal, so closing this one does not end it. */
    private boolean mHandOver;
    private View mLayout;
    /**
     * Rebuilt by showQuestion for each question; showAnswer finds the right and the chosen option
     * through the button tags.
     */
    private final List<Button> mOptionButtons = new ArrayList<>();

    public QuizFragment(QuizRequest.QuizDataMapper data, ModalListener modalListener) {
        mData = data;
        mModalListener = modalListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.quiz_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        Button next = (Button) mLayout.findViewById(R.id.quizNextButton);
        next.setText(L.get("features//quiz//label//lbl_continue"));
        next.setTextColor(mColors.getCorporateContrastColor());
        next.setBackgroundColor(mColors.getCorporateBackgroundColor());
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another request; showQuestion or the
                // failure path enables it again.
                v.setEnabled(false);
                loadQuestion();
            }
        });
        showQuestion();
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title comes from the locally stored quiz, with the generic quiz label when the id is
        // not found.
        Quiz quiz = mDaoSession.getQuizDao().load(mData.getQuizId());
        setTitle(quiz != null ? quiz.getName() : L.get("features//events//eventdetails//button//btn_quiz"));
        disableMenuButton();
        disableBackButton();
        enableLeftMultiPurposeButton(L.get("generalui//button//btn_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (!mModalReady && mModalListener != null) {
            mModalReady = true;
            mModalListener.onModalIsReady();
        }
    }

    /** Shows the question of mData with one button per option. */
    private void showQuestion() {
        TextView position = (TextView) mLayout.findViewById(R.id.quizPosition);
        // E.g. "<label> 2 / 5" for the second of five questions.
        position.setText(L.get("features//quiz//label//lbl_questions") + " " + mData.getCurrentPosition() + " / " + mData.getMaxPosition());
        position.setTextColor(mColors.getLighterFontColor());
        TextView question = (TextView) mLayout.findViewById(R.id.quizQuestion);
        question.setText(mData.getQuestion() != null ? mData.getQuestion().getQuestionName() : "");
        question.setTextColor(mColors.getFontColor());
        // Feedback and the next button stay hidden until an answer has been checked.
        mLayout.findViewById(R.id.quizFeedback).setVisibility(View.GONE);
        mLayout.findViewById(R.id.quizNextButton).setVisibility(View.GONE);
        mLayout.findViewById(R.id.quizNextButton).setEnabled(true);

        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.quizOptionContainer);
        container.removeAllViews();
        mOptionButtons.clear();
        // Without options or a question no buttons are added, and the next button stays hidden.
        if (mData.getOptions() == null || mData.getQuestion() == null) {
            return;
        }
        for (final QuizRequest.OptionsDataMapper option : mData.getOptions()) {
            Button button = new Button(mActivity);
            button.setText(option.getOptionName());
            // The option id kept as a tag is what showAnswer compares with the correct and the
            // chosen id.
            button.setTag(option.getOptionId());
            button.setAllCaps(false);
            button.setTextColor(mColors.getFontColor());
            button.setBackgroundColor(mColors.getLighterBackgroundColor());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, not dp.
            params.topMargin = 12;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All options are disabled at once so only one answer per question is sent;
                    // they are enabled again only when the request fails.
                    setOptionsEnabled(false);
                    sendAnswer(mData.getQuestion().getQuestionId(), option.getOptionId());
                }
            });
            mOptionButtons.add(button);
            container.addView(button, params);
        }
    }

    private void setOptionsEnabled(boolean enabled) {
        for (Button button : mOptionButtons) {
            button.setEnabled(enabled);
        }
    }

    private void sendAnswer(final long questionId, final String optionId) {
        // On interruption the same question and option are sent again with a new request.
        QuizRequest request = new QuizRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
                sendAnswer(questionId, optionId);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // Any other result, null included, counts as a failure: the options are enabled
                // again for another try and a toast is shown.
                if (result instanceof QuizRequest.QuestionResultDataMapper) {
                    showAnswer(optionId, (QuizRequest.QuestionResultDataMapper) result);
                } else {
                    setOptionsEnabled(true);
                    Toast.makeText(mActivity, L.get("generalui//alert//alertmessage//alert_msg_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
        });
        request.execute(mData.getQuizId(), questionId, optionId);
    }

    /** Marks the right option green and a wrong choice red. */
    private void showAnswer(String chosenOptionId, QuizRequest.QuestionResultDataMapper result) {
        int correctColor = getResources().getColor(R.color.quizCorrect);
        int wrongColor = getResources().getColor(R.color.quizWrong);
        for (Button button : mOptionButtons) {
            Object optionId = button.getTag();
            // The correct option is tested first, so a correct choice is shown green; a wrong
            // choice is red, and the other options keep their colours.
            if (optionId != null && optionId.equals(result.getCorrectOptionId())) {
                button.setBackgroundColor(correctColor);
                button.setTextColor(0xFFFFFFFF);
            } else if (optionId != null && optionId.equals(chosenOptionId)) {
                button.setBackgroundColor(wrongColor);
                button.setTextColor(0xFFFFFFFF);
            }
        }
        TextView feedback = (TextView) mLayout.findViewById(R.id.quizFeedback);
        feedback.setText(result.isCorrect() ? L.get("features//quiz//label//lbl_answer_correct") : L.get("features//quiz//label//lbl_answer_wrong"));
        feedback.setTextColor(result.isCorrect() ? correctColor : wrongColor);
        feedback.setVisibility(View.VISIBLE);
        mLayout.findViewById(R.id.quizNextButton).setVisibility(View.VISIBLE);
    }

    /** The next question, or the results once the quiz is finished. */
    private void loadQuestion() {
        QuizRequest request = new QuizRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
                loadQuestion();
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // On failure mData is unchanged, so another tap on the next button asks for the
                // same data again.
                if (!(result instanceof QuizRequest.QuizDataMapper)) {
                    mLayout.findViewById(R.id.quizNextButton).setEnabled(true);
                    Toast.makeText(mActivity, L.get("generalui//alert//alertmessage//alert_msg_internet_error"), Toast.LENGTH_LONG).show();
                    return;
                }
                mData = (QuizRequest.QuizDataMapper) result;
                if (mData.isFinished()) {
                    // Set before dismiss so onDismiss does not report the modal as closed. The
                    // results screen is a new instance, so it calls onModalIsReady from its own
                    // onStart and reports the close itself.
                    mHandOver = true;
                    dismiss();
                    mViewController.addFragment(new QuizResultsFragment(mData, mModalListener), true, true, true);
                } else {
                    showQuestion();
                }
            }
        });
        request.execute(mData.getQuizId());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a close that does not hand over to the results tells the listener.
        if (!mHandOver && mModalListener != null) {
            mModalListener.onModalIsClosed();
        }
        super.onDismiss(dialog);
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
