/*
 * Builds the note form with the person's name in its label, and onStart puts Cancel and Send on
 * the two multi-purpose buttons. Send wraps the note in a LeadRequest and passes it to send. That
 * callback either runs onSaved and closes, or shows a toast and keeps the form open. Both buttons
 * leave through close.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.caldetra.mea.R;
import net.caldetra.mea.model.entity.lead.LeadRequest;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.LeadQuestionsRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The lead form of an exhibitor's staff member for a scanned person: one free-text note, sent with
 * LeadQuestionsRequest as a LeadRequest. The form closes once the server has the lead and the
 * caller's onSaved runs.
 */
public class LeadFragment extends MeaFragment {

    private static final String TAG = LeadFragment.class.getSimpleName();

    private String mName;
    private final String mPersonId;
    private final String mPersonName;
    private final Runnable mOnSaved;
    private EditText mNote;

    /**
     * personId goes into each LeadRequest and personName only into the label. onSaved runs once
     * per successful send, before the form closes.
     */
    public LeadFragment(String personId, String personName, Runnable onSaved) {
        mPersonId = personId;
        mPersonName = personName;
        mOnSaved = onSaved;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.lead_fragment, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        TextView person = (TextView) layout.findViewById(R.id.leadPerson);
        // The localised label is a format string, and Utils.replaceInFormat puts the person's name
        // into it.
        person.setText(Utils.replaceInFormat(L.get("features//scanner//label//lbl_lead_note"), mPersonName));
        person.setTextColor(mColors.getFontColor());
        mNote = (EditText) layout.findViewById(R.id.leadNote);
        mNote.setTextColor(mColors.getFontColor());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get("features//scanner//navigation//nav_title_lead"));
        disableMenuButton();
        disableBackButton();
        enableLeftMultiPurposeButton(L.get("generalui//button//btn_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        enableRightMultiPurposeButton(L.get("generalui//button//btn_send"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new LeadRequest is built on every tap, so each send carries the note as it
                // reads at that moment, under the answer key "note".
                LeadRequest lead = new LeadRequest(mPersonId);
                lead.addAnswer("note", mNote.getText().toString());
                send(lead);
            }
        });
    }

    private void send(final LeadRequest lead) {
        final LeadQuestionsRequest request = new LeadQuestionsRequest() {
            @Override
            protected void interrupted() {
                // An interrupted request is started again with the same lead, through a fresh
                // LeadQuestionsRequest.
                send(lead);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // Only a result whose status is exactly "success" counts. A missing result or any
                // other status shows the connection error toast and leaves the form open with the
                // note still typed.
                if (request.getResult() != null && "success".equals(request.getResult().getStatus())) {
                    mOnSaved.run();
                    close();
                } else {
                    Toast.makeText(mActivity, L.get("generalui//alert//alertmessage//alert_msg_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
        });
        request.execute(lead);
    }

    private void close() {
        // The keyboard is hidden through the note field first, so it does not stay on screen after
        // the fragment goes back.
        Utils.hideKeyboard(mNote, mActivity);
        handleBackButton();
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
