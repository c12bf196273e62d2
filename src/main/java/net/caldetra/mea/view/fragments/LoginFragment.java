/*
 * Switches one form between four modes (login, forgotPassword, setPassword, register) by showing
 * and hiding fields in showMode. send checks the fields of the current mode before starting that
 * mode's request. Requests report back in two ways: their own callbacks, which hide the wait
 * indicator, and the notifier methods of the three interfaces. The notifier methods arrive off the
 * UI thread, so they reach the views through Utils.runInUiThread. A login passes through
 * loginSuccess, which opens the session, and then through the request callback, which stores the
 * credentials and picks the next screen using mPasswordExpired. mMode is the shared state read by
 * send, showMode and handleBackButton.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.interfaces.ForgotPasswordResultNotifier;
import net.caldetra.mea.interfaces.LoginRequestResultNotifier;
import net.caldetra.mea.interfaces.ResetPasswordNotifier;
import net.caldetra.mea.model.entity.login.ProfileResponse;
import net.caldetra.mea.model.entity.register.User;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ForgotPasswordRequest;
import net.caldetra.mea.network.request.LoginRequest;
import net.caldetra.mea.network.request.PasswordRequest;
import net.caldetra.mea.network.request.RegistrationRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * The start of a session: log in with e-mail and password, ask for a password reset, set a new
 * password with the token of the e-mail, register, or go on without login. An expired password
 * leads to the profile setup, where a new one is set.
 */
public class LoginFragment extends MeaFragment implements LoginRequestResultNotifier, ForgotPasswordResultNotifier, ResetPasswordNotifier {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /** What the form is used for. */
    private enum eMode {
        login, forgotPassword, setPassword, register
    }

    private String mName;
    private View mLayout;
    private EditText mEmail, mToken, mPassword, mPasswordConfirm;
    private TextView mMessage;
    /**
     * Kept while the fragment lives, so onStart shows the form again in the mode it was left in; a
     * new fragment starts in login.
     */
    private eMode mMode = eMode.login;
    /** Set by onExpiredPassword, which the login request reports just before loginSuccess. */
    private boolean mPasswordExpired;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.login_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        mEmail = (EditText) mLayout.findViewById(R.id.loginEmail);
        mToken = (EditText) mLayout.findViewById(R.id.loginToken);
        mPassword = (EditText) mLayout.findViewById(R.id.loginPassword);
        mPasswordConfirm = (EditText) mLayout.findViewById(R.id.loginPasswordConfirm);
        mMessage = (TextView) mLayout.findViewById(R.id.loginMessage);

        mEmail.setHint(L.get("features//login//label//lbl_email"));
        mToken.setHint(L.get("features//login//label//lbl_token"));
        mPassword.setHint(L.get("features//login//label//lbl_password"));
        mPasswordConfirm.setHint(L.get("features//login//label//lbl_password_confirm"));

        // The main button serves all four modes with one listener, because send reads mMode at tap
        // time.
        mLayout.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v, mActivity);
                send();
            }
        });
        // These three links only switch the form; nothing is sent until the main button is tapped.
        mLayout.findViewById(R.id.loginForgotButton).setOnClickListener(modeListener(eMode.forgotPassword));
        mLayout.findViewById(R.id.loginTokenButton).setOnClickListener(modeListener(eMode.setPassword));
        mLayout.findViewById(R.id.loginRegisterButton).setOnClickListener(modeListener(eMode.register));
        mLayout.findViewById(R.id.loginNoLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going on without login starts a no-login session and replaces this screen with
                // the convention overview.
                mSessionController.startNoLoginSession();
                mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
            }
        });
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("login", "Login", mActivity.getApplicationContext());
        mViewController.closeMenu();
        // The side menu is closed and cannot be slid open while the login screen is shown.
        mViewController.setSlideOutMenuEnabled(false);
        disableMenuButton();
        disableLeftMultiPurposeButton();
        disableRightMultiPurposeButton();
        showMode(mMode);
    }

    private View.OnClickListener modeListener(final eMode mode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching mode clears any message left from the previous mode first, since
                // showMode leaves the message as it is.
                showMessage(null);
                showMode(mode);
            }
        };
    }

    /** Shows the fields, texts and links of the mode. */
    private void showMode(eMode mode) {
        mMode = mode;
        boolean login = mode == eMode.login;
        // Visible fields per mode: login shows e-mail and password; forgotPassword and register
        // show only e-mail; setPassword shows token, password and confirmation but not e-mail.
        mToken.setVisibility(mode == eMode.setPassword ? View.VISIBLE : View.GONE);
        mPassword.setVisibility(login || mode == eMode.setPassword ? View.VISIBLE : View.GONE);
        mPasswordConfirm.setVisibility(mode == eMode.setPassword ? View.VISIBLE : View.GONE);
        mEmail.setVisibility(mode == eMode.setPassword ? View.GONE : View.VISIBLE);
        // Both password fields are emptied on every mode switch, so a password typed in one mode
        // is never sent by another. The token and e-mail fields keep their text.
        mPassword.setText("");
        mPasswordConfirm.setText("");

        String title;
        String action;
        switch (mode) {
            case forgotPassword:
                title = L.get("features//login//navigation//nav_title_forgot_password");
                action = L.get("generalui//button//btn_send");
                break;
            case setPassword:
                title = L.get("features//login//navigation//nav_title_set_password");
                action = L.get("generalui//button//btn_save");
                break;
            case register:
                title = L.get("features//login//navigation//nav_title_register");
                action = L.get("features//login//button//btn_register");
                break;
            // default covers login, the only mode not listed.
            default:
                title = L.get("features//login//navigation//nav_item_title");
                action = L.get("features//login//button//btn_login");
                break;
        }
        // The same title goes into the top bar and into the headline above the fields.
        setTitle(title);
        ((TextView) mLayout.findViewById(R.id.loginHeadline)).setText(title);
        ((TextView) mLayout.findViewById(R.id.loginHeadline)).setTextColor(mColors.getFontColor());
        Button actionButton = (Button) mLayout.findViewById(R.id.loginButton);
        actionButton.setText(action);
        actionButton.setTextColor(mColors.getStartscreenButtonTextColor());
        actionButton.setBackgroundColor(mColors.getStartscreenButtonColor());

        // The links show only in login mode, and three of them also depend on the configuration.
        // Forgot password needs recovery enabled, register needs registration enabled, and
        // no-login needs login not to be required. The set-password link shows in login mode
        // without a further condition.
        showLink(R.id.loginForgotButton, login && mGlobalPreferences.getRecoverPWEnabled(), L.get("features//login//button//btn_forgot_password"));
        showLink(R.id.loginTokenButton, login, L.get("features//login//button//btn_set_password"));
        showLink(R.id.loginRegisterButton, login && mGlobalPreferences.getRegisterEnabled(), L.get("features//login//button//btn_register"));
        showLink(R.id.loginNoLoginButton, login && !mGlobalPreferences.getLoginRequiredEnabled(), L.get("features//login//button//btn_no_login"));

        // The back button appears only in a sub-form, where handleBackButton returns to the login
        // form.
        if (login) {
            disableBackButton();
        } else {
            enableBackButton();
        }
    }

    private void showLink(int id, boolean visible, String text) {
        Button link = (Button) mLayout.findViewById(id);
        link.setText(text);
        link.setTextColor(mColors.getStartscreenLinkButtonColor());
        link.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A text under the fields; null hides it. */
    private void showMessage(final String message) {
        // Notifier methods call this off the UI thread, so the change is posted. The null check
        // covers a call made before onCreateView has bound the view.
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMessage == null) {
                    return;
                }
                mMessage.setText(message);
                mMessage.setTextColor(mColors.getFontColor());
                mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** The action of the current mode. */
    private void send() {
        // The e-mail is trimmed, but passwords are taken exactly as typed, so spaces in a password
        // count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        switch (mMode) {
            case login:
                // An empty field shows the fill-fields message and sends nothing. The wait
                // indicator appears only once a request actually starts.
                if (email.isEmpty() || password.isEmpty()) {
                    showMessage(L.get("features//login//message//msg_fill_fields"));
                    return;
                }
                showMessage(null);
                showFullIndicator(L.get("generalui//label//lbl_please_wait"));
                sendLoginRequest(email, password);
                break;
            case forgotPassword:
                if (email.isEmpty()) {
                    showMessage(L.get("features//login//message//msg_fill_fields"));
                    return;
                }
                showFullIndicator(L.get("generalui//label//lbl_please_wait"));
                sendForgotPasswordRequest(email);
                break;
            case setPassword:
                String token = mToken.getText().toString().trim();
                String confirm = mPasswordConfirm.getText().toString();
                // The token is trimmed too. All three fields must be filled before the two
                // passwords are compared. So "abc" against "abd" gives the differ message, while
                // an empty confirmation gives the fill-fields message.
                if (token.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
                    showMessage(L.get("features//login//message//msg_fill_fields"));
                    return;
                }
                if (!password.equals(confirm)) {
                    showMessage(L.get("features//login//message//msg_passwords_differ"));
                    return;
                }
                showFullIndicator(L.get("generalui//label//lbl_please_wait"));
                sendPasswordRequest(token, password, confirm);
                break;
            case register:
                if (email.isEmpty()) {
                    showMessage(L.get("features//login//message//msg_fill_fields"));
                    return;
                }
                showFullIndicator(L.get("generalui//label//lbl_please_wait"));
                sendRegistrationRequest(email);
                break;
        }
    }

    /////////////////////////
    /* Requests */
    /////////////////////////

    private void sendLoginRequest(final String email, final String password) {
        // Cleared before each attempt, so an expired-password report from an earlier login cannot
        // send this one to the profile setup.
        mPasswordExpired = false;
        LoginRequest request = new LoginRequest(this) {
            @Override
            protected void interrupted() {
                // On interruption the whole login starts again with the same e-mail and password,
                // and the flag is cleared again.
                sendLoginRequest(email, password);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // The indicator is hidden for every result. Failures reach the user through the
                // notifier methods, not here.
                hideFullScreenIndicator();
                // the notifier got the outcome; a login that went through goes on from here
                if (result instanceof ProfileResponse && mSessionController.isLoggedIn()) {
                    // Reached only when the result is a profile and the session counts as logged
                    // in, which requires that loginSuccess had the session accept the response.
                    // The e-mail and password are then stored with stay-logged on.
                    MeaUserManager.UserPreferences prefs = MeaUserManager.getInstance().getCurrentUserPreferences();
                    prefs.setUserEmail(email);
                    prefs.setUserPassword(password);
                    prefs.setStayLogged(true);
                    // mPasswordExpired was set by onExpiredPassword during this same request,
                    // since each attempt clears it first.
                    if (mPasswordExpired) {
                        mViewController.changeFragment(new ProfileControllerFragment(EProfileViewType.global), false, true, true);
                    } else {
                        mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
                    }
                }
            }
        });
        request.execute(email, password);
    }

    private void sendForgotPasswordRequest(final String email) {
        ForgotPasswordRequest request = new ForgotPasswordRequest(this) {
            @Override
            protected void interrupted() {
                sendForgotPasswordRequest(email);
            }
        };
        // Only the indicator is handled here; the outcome arrives through the notifier methods.
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                hideFullScreenIndicator();
            }
        });
        request.execute(email);
    }

    private void sendPasswordRequest(final String token, final String password, final String confirm) {
        PasswordRequest request = new PasswordRequest(this) {
            @Override
            protected void interrupted() {
                sendPasswordRequest(token, password, confirm);
            }
        };
        // As with the reset request, the outcome of setting the password arrives through the
        // notifier methods.
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                hideFullScreenIndicator();
            }
        });
        request.execute(token, password, confirm);
    }

    private void sendRegistrationRequest(final String email) {
        // Unlike the other three requests, the registration request gets no notifier, so its
        // callback judges the result itself.
        RegistrationRequest request = new RegistrationRequest() {
            @Override
            protected void interrupted() {
                sendRegistrationRequest(email);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                hideFullScreenIndicator();
                // Only an Integer result equal to 200 counts as sent. Any other value, including a
                // result that is not an Integer, shows the failure message.
                if (result instanceof Integer && (Integer) result == 200) {
                    // the e-mail brings the token to set the first password with
                    showMode(eMode.setPassword);
                    // The message is set after showMode, which does not clear it, so it stays
                    // visible on the set-password form.
                    showMessage(L.get("features//login//message//msg_register_sent"));
                } else {
                    showMessage(L.get("features//login//message//msg_register_failed"));
                }
            }
        });
        request.execute(new User(email));
    }

    /////////////////////////
    /* Notifiers (called off the UI thread) */
    /////////////////////////

    @Override
    public void noConnection(String message) {
        // The indicator is hidden through the UI thread because notifiers run off it. The message
        // shown is the text the request passes in.
        hideIndicatorOnUiThread();
        showMessage(message);
    }

    @Override
    public void onExpiredPassword() {
        // Only records the state; the login request's callback reads it to choose the next screen.
        mPasswordExpired = true;
    }

    @Override
    public void loginSuccess(final ProfileResponse response) {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // login decides whether the response opens a session. When it refuses, the user
                // sees the failed message, and the request callback leaves the screen as it is.
                if (!mSessionController.login(response)) {
                    showMessage(L.get("features//login//message//msg_login_failed"));
                }
            }
        });
    }

    @Override
    public void loginFailed(int status) {
        Log.e(TAG, "login failed " + status);
        showMessage(L.get("features//login//message//msg_login_failed"));
    }

    @Override
    public void resetSuccess() {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // After a reset request the form goes straight to set-password mode, where the
                // token from the e-mail is entered.
                showMode(eMode.setPassword);
                showMessage(L.get("features//login//message//msg_reset_sent"));
            }
        });
    }

    @Override
    public void resetFailed(int status) {
        Log.e(TAG, "reset failed " + status);
        showMessage(L.get("features//login//message//msg_reset_failed"));
    }

    @Override
    public void noConnection() {
        hideIndicatorOnUiThread();
        showMessage(L.get("generalui//alert//alertmessage//alert_msg_no_connectivity"));
    }

    @Override
    public void resetPasswordSuccess() {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                showMode(eMode.login);
                showMessage(L.get("features//login//message//msg_password_set"));
            }
        });
    }

    @Override
    public void resetPasswordFailure(int status) {
        Log.e(TAG, "new password failed " + status);
        // Two statuses get their own message: 4241 shows the already-used password text and 4242
        // the not-allowed password text. Any other status shows the general failure text. The mode
        // and the typed fields stay as they were, so another password can be tried.
        switch (status) {
            case 4241:
                showMessage(L.get("generalui//label//lbl_already_used_pw"));
                break;
            case 4242:
                showMessage(L.get("generalui//label//lbl_pw_not_allowed"));
                break;
            default:
                showMessage(L.get("features//login//message//msg_password_failed"));
                break;
        }
    }

    private void hideIndicatorOnUiThread() {
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                hideFullScreenIndicator();
            }
        });
    }

    /** Back leaves a sub-form for the login form. */
    @Override
    protected void handleBackButton() {
        // In a sub-form, back clears the message and returns to the login form instead of leaving
        // the screen. Only from login mode does back reach the default handling.
        if (mMode != eMode.login) {
            showMessage(null);
            showMode(eMode.login);
        } else {
            super.handleBackButton();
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
