/*
 * Draws the results of a finished quiz once, in onCreateView, from the inherited mData. Each
 * result gets a marked question row and, when an answer exists, the user's choice, plus the right
 * option when the choice was wrong. A right/total summary follows. The constructor, onStart and
 * onDismiss are inherited; because mHandOver stays false here, closing this screen reports
 * onModalIsClosed to the listener.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The results of a finished quiz: how many answers were right and, per question, the user's
 * answer and the right one. Title bar, close button and modal listener as on the quiz screen.
 */
public class QuizResultsFragment extends QuizFragment {

    private static final String TAG = QuizResultsFragment.class.getSimpleName();

    public QuizResultsFragment(QuizRequest.QuizDataMapper data, ModalListener modalListener) {
        super(data, modalListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.quiz_results_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        int correctColor = getResources().getColor(R.color.quizCorrect);
        int wrongColor = getResources().getColor(R.color.quizWrong);

        LinearLayout resultContainer = (LinearLayout) layout.findViewById(R.id.quizResultsContainer);
        int correct = 0;
        int count = 0;
        // With no results the summary reads "0 / 0".
        if (mData.getResults() != null) {
            for (QuizRequest.QuizResultDataMapper result : mData.getResults()) {
                count++;
                // A result without an answer counts as wrong but still adds to the total; three
                // results, two right and one unanswered, give "2 / 3".
                boolean right = result.getAnswer() != null && result.getAnswer().isCorrect();
                if (right) {
                    correct++;
                }
                TextView question = new TextView(mActivity);
                question.setText((right ? "\u2713 " : "\u2717 ") + (result.getQuestion() != null ? result.getQuestion().getQuestionName() : ""));
                question.setTextColor(right ? correctColor : wrongColor);
                question.setTextSize(16);
                // The top gap is 12 dp converted to pixels.
                question.setPadding(0, (int) Utils.convertDpToPixel(12), 0, 0);
                resultContainer.addView(question);

                if (result.getAnswer() != null) {
                    TextView answer = new TextView(mActivity);
                    String text = L.get("features//quiz//label//lbl_your_answer") + ": " + nonNull(result.getAnswer().getYourOptionName());
                    if (!right) {
                        text += "\n" + L.get("features//quiz//label//lbl_correct_answer") + ": " + nonNull(result.getAnswer().getCorrectOptionName());
                    }
                    answer.setText(text);
                    answer.setTextColor(mColors.getFontColor());
                    resultContainer.addView(answer);
                }
            }
        }
        TextView summary = (TextView) layout.findViewById(R.id.quizResultsSummary);
        summary.setText(correct + " / " + count);
        summary.setTextColor(mColors.getFontColor());
        return layout;
    }

    /**
     * Missing option names are shown as "-".
     */
    private static String nonNull(String text) {
        return text == null ? "-" : text;
    }
}
