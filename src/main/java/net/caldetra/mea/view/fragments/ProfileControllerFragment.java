/*
 * Builds a profile screen whose sections depend on the view type fixed at construction, fills it
 * from the session's login data, and sends edits as setup requests whose progress comes back as
 * messages on mHandler. onStart does one of two things: it confirms a pending e-mail token, or,
 * for the two profile types, it issues a GET. Both routes and the save button go through
 * sendSetupRequest. The mSaving flag is set just before every POST and tells the handler whether a
 * success means fillFields or onSaved. mNewPassword and mToken carry state from the request into
 * onSaved, which stores them in the user preferences and then closes, moves on or refreshes,
 * depending on the view type.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.network.request.TokenMailRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The user's profile, loaded and saved through SetupRequest.
 * <ul>
 * <li>global: the setup after a login with an expired password (name and the new password);
 * then on to the convention list.</li>
 * <li>profile_global: view and edit the global profile, change the password, log out.</li>
 * <li>convention: the settings of the user in the current convention (chat, e-mail, tags).</li>
 * <li>profile_convention: both.</li>
 * </ul>
 * The link email/TOKEN of the confirmation mail opens profile_global and saves the address of the
 * token with it ("address;token"), which makes it the account's address.
 */
public class ProfileControllerFragment extends MeaFragment {

    private static final String TAG = ProfileControllerFragment.class.getSimpleName();

    private String mName;
    /**
     * Fixed per instance; it decides which sections are visible, which fields save() sends, the
     * type sendSetupRequest uses and what onSaved does after a success.
     */
    private final EProfileViewType mCurrentView;
    /**
     * Stays null with the one-argument constructor; onDismiss forwards to it before the superclass
     * runs.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;
    private View mLayout;
    private EditText mFirstName, mLastName, mTitle, mCompany, mPosition, mCity, mEmail, mDesc, mPassword, mPasswordConfirm, mHasTags, mSearchTags;
    private CheckBox mChat, mEmailFlag;
    private TextView mMessage;
    /** True while a POST runs: its success ends the setup, a GET's success fills the fields. */
    private boolean mSaving;
    /**
     * Set by every save that includes the global section, to the typed password or to null when
     * none was typed; onSaved copies it into the user preferences and clears it.
     */
    private String mNewPassword;
    /** The token of the e-mail link, until the address it confirms is saved. */
    private String mToken;

    /**
     * Messages of SetupRequest: 0 start, 1 success, 2 failure, 3 (twice, the second with a text
     * or "ErrorCallback") a refused change.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showFullIndicator(L.get("generalui//label//lbl_please_wait"));
                    break;
                case 1:
                    hideFullScreenIndicator();
                    // mSaving is cleared before onSaved runs, so a later GET success refreshes the
                    // fields instead of repeating the save handling.
                    if (mSaving) {
                        mSaving = false;
                        onSaved();
                    } else {
                        fillFields();
                    }
                    break;
                case 2:
                    hideFullScreenIndicator();
                    // The text depends on mSaving, so the flag is read here and cleared only
                    // afterwards.
                    showMessage(L.get(mSaving ? "features//userprofile//message//msg_save_failed" : "features//userprofile//message//msg_load_failed"));
                    mSaving = false;
                    break;
                case 3:
                    hideFullScreenIndicator();
                    mSaving = false;
                    // A string other than "ErrorCallback" is shown as it is. "ErrorCallback" or
                    // any other non-null object gets the generic save-failed text. A null obj only
                    // hides the indicator and clears mSaving, so the first of the two messages
                    // shows nothing.
                    if (msg.obj instanceof String && !msg.obj.equals("ErrorCallback")) {
                        showMessage((String) msg.obj);
                    } else if (msg.obj != null) {
                        showMessage(L.get("features//userprofile//message//msg_save_failed"));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ProfileControllerFragment(EProfileViewType viewType) {
        mCurrentView = viewType;
    }

    public ProfileControllerFragment(EProfileViewType viewType, DialogInterface.OnDismissListener onDismissListener) {
        mCurrentView = viewType;
        mOnDismissListener = onDismissListener;
    }

    public EProfileViewType getCurrentView() {
        return mCurrentView;
    }

    @Override
    public boolean initDeepLinkParams(String params) {
        // profile/pw-expired opens this screen too; only email/TOKEN carries a token
        if (params.startsWith("email/")) {
            // Everything after the prefix is the token, e.g. "email/T1" gives "T1"; onStart acts
            // on it once the fragment starts and the session is logged in.
            mToken = params.substring("email/".length());
        }
        // Returns true for any params, so every deep link to this screen is accepted.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + mCurrentView);
        mLayout = inflater.inflate(R.layout.profile_controller_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        mFirstName = field(R.id.profileFirstName, "features//userprofile//label//lbl_firstname");
        mLastName = field(R.id.profileLastName, "features//userprofile//label//lbl_lastname");
        mTitle = field(R.id.profileTitle, "features//userprofile//label//lbl_title");
        mCompany = field(R.id.profileCompany, "features//userprofile//label//lbl_company");
        mPosition = field(R.id.profilePosition, "features//userprofile//label//lbl_position");
        mCity = field(R.id.profileCity, "features//userprofile//label//lbl_city");
        mEmail = field(R.id.profileEmail, "features//userprofile//label//lbl_email");
        mDesc = field(R.id.profileDesc, "features//userprofile//label//lbl_description");
        mPassword = field(R.id.profilePassword, "features//userprofile//label//lbl_new_password");
        mPasswordConfirm = field(R.id.profilePasswordConfirm, "features//userprofile//label//lbl_new_password_confirm");
        mHasTags = field(R.id.profileHasTags, "features//userprofile//label//lbl_has_tags");
        mSearchTags = field(R.id.profileSearchTags, "features//userprofile//label//lbl_search_tags");
        mChat = (CheckBox) mLayout.findViewById(R.id.profileChat);
        mChat.setText(L.get("features//userprofile//label//lbl_chat"));
        mChat.setTextColor(mColors.getFontColor());
        mEmailFlag = (CheckBox) mLayout.findViewById(R.id.profileEmailFlag);
        mEmailFlag.setText(L.get("features//userprofile//label//lbl_show_email"));
        mEmailFlag.setTextColor(mColors.getFontColor());
        mMessage = (TextView) mLayout.findViewById(R.id.profileMessage);
        mMessage.setTextColor(mColors.getFontColor());

        // global shows only the name/password section, convention only the convention section, and
        // profile_convention all three; the details section and the logout button appear only for
        // the two profile_ types.
        boolean global = mCurrentView != EProfileViewType.convention;
        boolean convention = mCurrentView == EProfileViewType.convention || mCurrentView == EProfileViewType.profile_convention;
        boolean profile = mCurrentView == EProfileViewType.profile_global || mCurrentView == EProfileViewType.profile_convention;
        mLayout.findViewById(R.id.profileGlobalLayout).setVisibility(global ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.profileDetailsLayout).setVisibility(profile ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.profileConventionLayout).setVisibility(convention ? View.VISIBLE : View.GONE);
        // The chat, e-mail flag and tag fields are also hidden when their features are off in the
        // global preferences, whatever the view type.
        mChat.setVisibility(mGlobalPreferences.getChatEnabled() ? View.VISIBLE : View.GONE);
        mEmailFlag.setVisibility(mGlobalPreferences.getUserProfileEmailEnabled() ? View.VISIBLE : View.GONE);
        int tags = mGlobalPreferences.getMatchmakingEnabled() ? View.VISIBLE : View.GONE;
        mHasTags.setVisibility(tags);
        mSearchTags.setVisibility(tags);

        TextView info = (TextView) mLayout.findViewById(R.id.profileInfoText);
        info.setTextColor(mColors.getFontColor());
        // The global view always gets the expired-password text; the convention view gets the
        // setup info text only when one is configured; profile views leave the info view as the
        // layout defines it.
        if (mCurrentView == EProfileViewType.global) {
            info.setText(L.get("features//userprofile//message//msg_password_expired"));
            info.setVisibility(View.VISIBLE);
        } else if (!profile && Utils.hasContent(mGlobalPreferences.getSetupInfotext())) {
            info.setText(mGlobalPreferences.getSetupInfotext());
            info.setVisibility(View.VISIBLE);
        }

        Button save = (Button) mLayout.findViewById(R.id.profileSaveButton);
        save.setText(L.get("generalui//button//btn_save"));
        save.setTextColor(mColors.getCorporateContrastColor());
        save.setBackgroundColor(mColors.getCorporateBackgroundColor());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v, mActivity);
                save();
            }
        });

        Button logout = (Button) mLayout.findViewById(R.id.profileLogoutButton);
        logout.setText(L.get("features//userprofile//button//btn_logout"));
        logout.setTextColor(mColors.getCorporateLinkColor());
        logout.setVisibility(profile ? View.VISIBLE : View.GONE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closed first: the redirect clears the back stack this screen is on
                close();
                mSessionController.logoutAndRedirect();
            }
        });

        // Filled at once from the current login data; a GET started in onStart may refill it later
        // through the handler.
        fillFields();
        return mLayout;
    }

    /**
     * Only valid after mLayout has been inflated, since it looks the view up there.
     */
    private EditText field(int id, String hintKey) {
        EditText editText = (EditText) mLayout.findViewById(id);
        editText.setHint(L.get(hintKey));
        editText.setTextColor(mColors.getFontColor());
        return editText;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen name includes the view type, e.g. "profile/profile_global".
        mPiwikTracker.trackScreenView("profile/" + mCurrentView, null, mActivity.getApplicationContext());
        setTitle(L.get("features//userprofile//navigation//nav_item_title"));
        disableMenuButton();
        disableBackButton();
        // A close button is offered only when shown as a dialog; the back button is disabled in
        // every mode.
        if (getShowsDialog()) {
            enableLeftMultiPurposeButton(L.get("generalui//button//btn_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        // the profiles are shown as the server has them now
        if (mSessionController.isLoggedIn() && mToken != null) {
            // A pending token takes precedence: the confirmation runs instead of the GET, and its
            // save ends in onSaved. When the session is not logged in, nothing is loaded and the
            // token stays pending.
            confirmEmail(mToken);
        } else if (mSessionController.isLoggedIn() && (mCurrentView == EProfileViewType.profile_global || mCurrentView == EProfileViewType.profile_convention)) {
            // An empty Profile with the current convention id asks for the stored profile;
            // sendSetupRequest turns this into a convention read for profile_convention.
            sendSetupRequest(new Profile(), mGlobalPreferences.getCurrentConventionString(), true);
        }
    }

    /** Shows the profile of the login data. */
    private void fillFields() {
        // A handler success can arrive before the view exists or after logout; then nothing is
        // filled.
        if (!mSessionController.isLoggedIn() || mLayout == null) {
            return;
        }
        Profile profile = mSessionController.getLoginData().getProfile();
        mFirstName.setText(profile.getFirstName());
        mLastName.setText(profile.getLastName());
        mTitle.setText(profile.getTitle());
        mCompany.setText(profile.getCompany());
        mPosition.setText(profile.getPositionCompany());
        mCity.setText(profile.getMemberCity());
        mEmail.setText(profile.getEmail());
        mDesc.setText(profile.getMemberDesc());
        // A box is checked only for exactly "yes"; null or any other value leaves it unchecked,
        // matching the "yes"/"no" that save() sends.
        mChat.setChecked("yes".equals(profile.getChat()));
        mEmailFlag.setChecked("yes".equals(profile.getEmailFlag()));
        // The tag lists are shown as text; save() reads them back by splitting on commas.
        mHasTags.setText(Utils.listToString(profile.getHasTags()));
        mSearchTags.setText(Utils.listToString(profile.getSearchTags()));
    }

    private void showMessage(String message) {
        mMessage.setText(message);
        // Passing null hides the line; save() does this to clear the result of the previous
        // attempt.
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /** Sends the shown values of the view type. */
    private void save() {
        // Without a session the button does nothing and shows no message.
        if (!mSessionController.isLoggedIn()) {
            return;
        }
        showMessage(null);
        Profile profile = new Profile();
        // Stays empty unless convention settings are sent, so a save of the global section alone
        // carries no convention id.
        String conventionId = "";
        if (mCurrentView != EProfileViewType.convention) {
            profile.setFirstName(mFirstName.getText().toString().trim());
            profile.setLastName(mLastName.getText().toString().trim());
            // The global view sends only the names and the password; the two profile types also
            // send the details.
            if (mCurrentView != EProfileViewType.global) {
                profile.setTitle(mTitle.getText().toString().trim());
                profile.setCompany(mCompany.getText().toString().trim());
                profile.setPositionCompany(mPosition.getText().toString().trim());
                profile.setMemberCity(mCity.getText().toString().trim());
                profile.setEmail(mEmail.getText().toString().trim());
                profile.setMemberDesc(mDesc.getText().toString().trim());
            }
            // Unlike the other fields, the passwords are not trimmed, so surrounding spaces are
            // part of them.
            String password = mPassword.getText().toString();
            String confirm = mPasswordConfirm.getText().toString();
            // the setup after the login is there to set the expired password
            if (!password.isEmpty() || !confirm.isEmpty() || mCurrentView == EProfileViewType.global) {
                // In the global view a password is required. Example: password "a" with an empty
                // confirmation, or both empty in the global view, shows the mismatch text and
                // returns before anything is sent, with mSaving left unchanged.
                if (password.isEmpty() || !password.equals(confirm)) {
                    showMessage(L.get("features//login//message//msg_passwords_differ"));
                    return;
                }
                profile.setPassword(password);
                profile.setPasswordConfirm(confirm);
            }
            mNewPassword = password.isEmpty() ? null : password;
        }
        // Convention settings go with the current convention id. The checkboxes become "yes"/"no",
        // the same strings fillFields tests for.
        if (mCurrentView == EProfileViewType.convention || mCurrentView == EProfileViewType.profile_convention) {
            conventionId = mGlobalPreferences.getCurrentConventionString();
            profile.setChat(mChat.isChecked() ? "yes" : "no");
            profile.setEmailFlag(mEmailFlag.isChecked() ? "yes" : "no");
            profile.setHasTags(tags(mHasTags));
            profile.setSearchTags(tags(mSearchTags));
        }
        // Set before sending, so that the handler treats the coming success or failure as
        // belonging to this save.
        mSaving = true;
        sendSetupRequest(profile, conventionId, false);
    }

    /**
     * Splits on commas, trims each piece and drops empty ones; "a, b,,c " gives [a, b, c], and an
     * empty field gives an empty list.
     */
    private List<String> tags(EditText editText) {
        List<String> tags = new ArrayList<>();
        for (String tag : editText.getText().toString().split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    /**
     * A POST saves the profile, a GET loads it; both log in with the answer. A GET reads the bare
     * profile as the global profile or, with the convention settings, as the convention profile.
     */
    private void sendSetupRequest(final Profile profile, final String conventionId, final boolean isGet) {
        // A GET in profile_convention is sent as convention so the convention settings are read.
        // Any other request made while a token is pending is sent as global. Everything else uses
        // the view's own type.
        EProfileViewType type = mCurrentView;
        if (isGet && mCurrentView == EProfileViewType.profile_convention) {
            type = EProfileViewType.convention;
        } else if (mToken != null) {
            // SetupRequest sends an address with its token ("address;token") only for this type
            type = EProfileViewType.global;
        }
        // On interruption the same profile, convention id and direction are sent again with a new
        // request.
        new SetupRequest(conventionId, type, mHandler, false, isGet) {
            @Override
            protected void interrupted() {
                sendSetupRequest(profile, conventionId, isGet);
            }
        }.execute(profile);
    }

    /** Checks the token of the e-mail link and saves the address it was mailed to. */
    private void confirmEmail(final String token) {
        // On interruption the same token is checked again with a new request.
        TokenMailRequest request = new TokenMailRequest() {
            @Override
            protected void interrupted() {
                confirmEmail(token);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // the address, else the status code as text
                if (String.valueOf(result).contains("@")) {
                    Profile profile = new Profile();
                    // The address and the token are joined with ";", the form the class comment
                    // describes.
                    profile.setEmail(result + ";" + token);
                    // mSaving makes the handler's success run onSaved. The empty convention id and
                    // the still-set mToken make sendSetupRequest send this as a global save.
                    mSaving = true;
                    sendSetupRequest(profile, "", false);
                } else {
                    // With the token dropped, later saves use the view's own type; no profile GET
                    // is started here.
                    mToken = null;
                    showMessage(L.get("features//userprofile//message//msg_email_token_unknown"));
                }
            }
        });
        request.execute(token);
    }

    /** The server took the changes. */
    private void onSaved() {
        if (mNewPassword != null) {
            // a lost session is recovered with the new password
            MeaUserManager.getInstance().getCurrentUserPreferences().setUserPassword(mNewPassword);
            mNewPassword = null;
        }
        // The stored address is read from the login data after the request, not from the e-mail
        // field.
        if (mToken != null) {
            // and with the confirmed address
            MeaUserManager.getInstance().getCurrentUserPreferences().setUserEmail(mSessionController.getLoginData().getProfile().getEmail());
            mToken = null;
        }
        // The password fields are emptied after every successful save, so the next save sends no
        // password unless one is typed again.
        mPassword.setText("");
        mPasswordConfirm.setText("");
        // Global continues to the convention overview, or closes when shown as a dialog.
        // Convention is dismissed. Both profile types stay open and show the saved state.
        switch (mCurrentView) {
            case global:
                if (getShowsDialog()) {
                    dismiss();
                } else {
                    mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
                }
                break;
            case convention:
                dismiss();
                break;
            default:
                fillFields();
                showMessage(L.get("features//userprofile//message//msg_saved"));
                break;
        }
    }

    private void close() {
        Utils.hideKeyboard(mLayout, mActivity);
        // Dismisses only when shown as a dialog whose dialog exists; otherwise it behaves like the
        // back button.
        if (getShowsDialog() && getDialog() != null) {
            dismiss();
        } else {
            handleBackButton();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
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
