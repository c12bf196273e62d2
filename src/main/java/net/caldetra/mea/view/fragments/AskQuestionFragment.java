/*
 * Shows a form for typing a question about one event, which is loaded by id from the DAO session,
 * and posts the question through the network controller. onStart sets up the title bar with a
 * close button on the left and a send button on the right. initSendBtn rebuilds the send button
 * after every text change, greyed out and inert while the trimmed text is empty. The
 * closeWithChanges flag follows the text and decides whether close asks for confirmation before
 * calling leave. leave hides the keyboard and then either dismisses the hosting dialog, notifying
 * the optional dismiss listener first, or pops the fragment back stack.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class AskQuestionFragment extends MeaFragment implements BackButtonListener {

    private final static String TAG = AskQuestionFragment.class.getSimpleName();
    /**
     * True only while the trimmed question text is non-empty; close reads it to decide whether to
     * warn about unsaved changes.
     */
    private boolean closeWithChanges = false;
    /**
     * Optional; leave calls it with the dialog just before dismissing, and only when the fragment
     * is shown as a dialog.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Null when no event has the given id; onStart then skips all setup and only calls
     * errorHandling.
     */
    private final Event mEvent;
    private MeaCondensedLightEditText mQuestionEditText;

    /**
     * Send button colour while the question is blank: the contrast colour passed through
     * changeColorContrast with 0.75. Field initialisers run after the MeaFragment constructor, so
     * mColors must be usable by then.
     */
    private int inactiveColor = mColors.changeColorContrast(mColors.getCorporateContrastColor(), 0.75f);
    private int activeColor = mColors.getCorporateContrastColor();

    /**
     * Static, so every instance shares the one name stored by setName.
     */
    private static String mName;

    private View mAskQuestionLayout;

    public AskQuestionFragment(long eventId) {
        mEvent = mDaoSession.getEventDao().load(eventId);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mAskQuestionLayout = inflater.inflate(R.layout.ask_a_question, container, false);
        mAskQuestionLayout.setBackgroundColor(mColors.getLighterBackgroundColor());

        // Resizing the window for the soft keyboard keeps the input field visible while the
        // keyboard is open.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mAskQuestionLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mEvent != null) {
            mPiwikTracker.trackScreenView("ask-a-question/" + mEvent.getId(), mEvent.getName(), mActivity.getApplicationContext());
            setTitle(L.get("features//events//eventquestions//navigation//nav_item_title"));
            disableBackButton();
            disableMenuButton();
            enableLeftMultiPurposeButton(R.drawable.close_icon, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    close();
                }
            });

            TextView eventName = (TextView)mAskQuestionLayout.findViewById(R.id.eventName);
            eventName.setText(mEvent.getName());
            eventName.setTextColor(mColors.getLighterFontColor());
            eventName.setTypeface(Typeface.DEFAULT_BOLD);

            mQuestionEditText = (MeaCondensedLightEditText)mAskQuestionLayout.findViewById(R.id.questionEditText);
            mQuestionEditText.setHint(L.get("features//events//eventquestions//label//lbl_question_placeholder"));
            // Clears any draft on each start, so the send button built below starts in its
            // inactive state.
            mQuestionEditText.setText("");
            mQuestionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button and the flag are both derived from the same current text, so they
                    // stay in step.
                    initSendBtn();
                    if(!mQuestionEditText.getText().toString().trim().isEmpty()) {
                        closeWithChanges = true;
                    } else {
                        closeWithChanges = false;
                    }
                }
            });

            // Builds the initial send button, which is inactive because the text was just cleared.
            initSendBtn();

            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks the keyboard to appear so the user can type straight away; leave toggles it
            // away again.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        } else {
            errorHandling();
        }

    }

    private void close() {
        // Example: text of only spaces trims to empty, so the flag is false and the fragment
        // leaves at once; text such as "Why?" shows the continue/cancel dialog, where cancel does
        // nothing and keeps the fragment open.
        if(closeWithChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(L.get("generalui//alert//AlertTitle//alert_title_advice"));
            builder.setMessage(L.get("features//UserProfile//alert//AlertMessage//alert_msg_unsaved_changes"))
                    .setPositiveButton(L.get("generalui//Button//btn_continue"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            leave();
                        }
                    })
                    .setNegativeButton(L.get("generalui//Button//btn_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            leave();
        }
    }

    private void leave() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // A non-null dialog means the fragment runs as a dialog; otherwise it was added through
        // the activity's fragment manager and is removed by popping the back stack.
        if(getDialog() != null) {
            if(onDismissListener != null) onDismissListener.onDismiss(getDialog());
            getDialog().dismiss();
        } else {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private void initSendBtn() {
        int color = activeColor;

        // Active behaviour: posts the raw, untrimmed text with an empty second argument and the
        // event id cast to int, then hides the keyboard and leaves.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNetworkController.handleRequest(EEventType.postQuestion, "",
                        mQuestionEditText.getText().toString(), (int) mEvent.getId());
                Utils.hideKeyboard(v, mActivity);
                leave();
            }
        };
        // Blank text swaps in the inactive colour and a listener that does nothing, so a
        // whitespace-only question is never sent.
        if (mQuestionEditText.getText().toString().trim().isEmpty()) {
            color = inactiveColor;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            };
        }
        // Each call replaces the right title-bar button with the chosen colour and listener.
        MeaLightTextView btn = enableRightMultiPurposeButtonWithTextColor(L.get("generalui//button//btn_send"), color, onClickListener);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
    }


    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public void backButtonPressed() {
        // The back key goes through the same unsaved-changes check as the close button.
        close();
    }

}
