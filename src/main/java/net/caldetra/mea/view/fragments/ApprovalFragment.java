/*
 * Screen that shows the convention's approval text with accept and decline buttons, coloured from
 * the shared colour scheme. Either button stores the choice in the global preferences and then
 * dismisses, so the dismiss listener passed in can already read the stored choice. On start it
 * hides the menu and back buttons and tells the modal listener, once, that the modal is ready. On
 * dismissal it calls the dismiss listener and then reports the modal closed.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The approval the convention asks for before its content is shown. Accepting is stored; the
 * dismiss listener decides what follows (a declined approval leaves the convention).
 */
public class ApprovalFragment extends MeaFragment {

    private static final String TAG = ApprovalFragment.class.getSimpleName();

    private String mName;
    private final DialogInterface.OnDismissListener mOnDismissListener;
    private final ModalListener mModalListener;
    /**
     * Limits onModalIsReady to one call per instance, because onStart runs again each time the
     * fragment restarts.
     */
    private boolean mModalReady;

    public ApprovalFragment(DialogInterface.OnDismissListener onDismissListener, ModalListener modalListener) {
        mOnDismissListener = onDismissListener;
        mModalListener = modalListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.approval_fragment, container, false);
        // Colours are read from mColors each time the view is created, so a changed scheme shows
        // whenever the view is rebuilt.
        layout.setBackgroundColor(mColors.getBackgroundColor());

        TextView text = (TextView) layout.findViewById(R.id.approvalText);
        text.setText(Utils.prepareContent(mGlobalPreferences.getApproval()));
        text.setTextColor(mColors.getFontColor());

        Button accept = (Button) layout.findViewById(R.id.approvalAcceptButton);
        // Button labels are looked up by key through L.get each time the view is built.
        accept.setText(L.get("features//approval//button//btn_accept"));
        accept.setTextColor(mColors.getCorporateContrastColor());
        accept.setBackgroundColor(mColors.getCorporateBackgroundColor());
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGlobalPreferences.setApprovalAccepted(true);
                dismiss();
            }
        });

        Button decline = (Button) layout.findViewById(R.id.approvalDeclineButton);
        decline.setText(L.get("features//approval//button//btn_decline"));
        decline.setTextColor(mColors.getCorporateLinkColor());
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining writes false explicitly, which overwrites an earlier acceptance.
                mGlobalPreferences.setApprovalAccepted(false);
                dismiss();
            }
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get("features//approval//navigation//nav_item_title"));
        disableMenuButton();
        disableBackButton();
        if (!mModalReady && mModalListener != null) {
            mModalReady = true;
            mModalListener.onModalIsReady();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The outer dismiss listener runs before onModalIsClosed and before the superclass
        // handling; either listener may be null and is then skipped.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        if (mModalListener != null) {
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
