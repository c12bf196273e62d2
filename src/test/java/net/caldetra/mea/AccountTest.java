/*
 * Runs the account flows of the login form end to end: password reset, setting a password with the
 * mailed token, registration and token confirmation. The form tests find views in the current
 * LoginFragment, type into them, tap the send button and block until the form's message view
 * becomes visible, then compare its text. Each token a flow needs is read from
 * BackendStandIn.state() instead of from a mail. Two tests run the requests directly and wait on a
 * callback instead of on the form.
 */
package net.caldetra.mea;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ForgotPasswordRequest;
import net.caldetra.mea.network.request.TokenMailRequest;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Forgot password, a new password with the token of the e-mail, registration, e-mail token. */
public class AccountTest extends AppTestBase {

    /**
     * Root view of the login form. Each form test sets it after startApp; until then, tap, type
     * and the send helper fail with a NullPointerException.
     */
    private View mForm;

    private void tap(int id) {
        mForm.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) mForm.findViewById(id)).setText(text);
    }

    /** Taps the form's button and waits for the message it answers with. */
    private String sendAndWaitForMessage() {
        // Hiding the message first means the wait below only sees the answer to this tap. A
        // message still visible from an earlier send would end the wait at once and return stale
        // text.
        final TextView message = (TextView) mForm.findViewById(R.id.loginMessage);
        message.setVisibility(View.GONE);
        tap(R.id.loginButton);
        waitFor("the answer of the form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getVisibility() == View.VISIBLE;
            }
        });
        return message.getText().toString();
    }

    private void setPasswordWithToken(String token, String password) {
        // The token field only shows once the form has switched to setting a password, so this
        // checks that the previous answer moved the form on.
        assertEquals(View.VISIBLE, mForm.findViewById(R.id.loginToken).getVisibility());
        type(R.id.loginToken, token);
        type(R.id.loginPassword, password);
        type(R.id.loginPasswordConfirm, password);
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheTokenOfTheMail() {
        MainActivity activity = startApp();
        mForm = currentFragment(LoginFragment.class).getView();
        tap(R.id.loginForgotButton);
        type(R.id.loginEmail, ANNA);
        assertEquals("We sent you an e-mail with a token to set a new password.", sendAndWaitForMessage());
        // The token comes from the backend's record for this address, the same token the e-mail
        // would carry.
        String token = BackendStandIn.state().lastToken(ANNA);
        assertNotNull(token);

        setPasswordWithToken(token, "Seaside-Walk-9");
        assertEquals("Your password has been set. Please log in.", sendAndWaitForMessage());

        SessionTest.logIn(activity, ANNA, "Seaside-Walk-9");
        assertTrue(SessionController.getInstance().isLoggedIn());
    }

    @Test
    public void forgottenPasswordRequestWithoutNotifierEndsNormally() {
        startApp();
        final AtomicBoolean done = new AtomicBoolean();
        // Built with null and with an empty interrupted(). The test checks that the request still
        // completes and calls its callback.
        ForgotPasswordRequest request = new ForgotPasswordRequest(null) {
            @Override
            protected void interrupted() {
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                done.set(true);
            }
        });
        request.execute(ANNA);
        waitFor("the reset request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // The stored token shows the backend received the reset, and isCancelled() being false
        // shows the request ran to its end.
        assertNotNull(BackendStandIn.state().lastToken(ANNA));
        assertFalse(request.isCancelled());
    }

    @Test
    public void refusedNewPasswordsShowTheServersReason() {
        startApp();
        mForm = currentFragment(LoginFragment.class).getView();
        tap(R.id.loginForgotButton);
        type(R.id.loginEmail, ANNA);
        sendAndWaitForMessage();
        String token = BackendStandIn.state().lastToken(ANNA);

        // The first two attempts use the issued token and are refused for the server's stated
        // reasons. The last uses another token and gets the form's general failure text.
        setPasswordWithToken(token, ANNA_PASSWORD);
        assertEquals("Already used pw", sendAndWaitForMessage());
        setPasswordWithToken(token, "qwertzuiop");
        assertEquals("Pw not allowed", sendAndWaitForMessage());
        setPasswordWithToken("0000", "Seaside-Walk-9");
        assertEquals("The password could not be set.", sendAndWaitForMessage());
    }

    @Test
    public void registrationSendsATokenThatConfirmsTheMailAndSetsTheFirstPassword() {
        MainActivity activity = startApp();
        String email = "carl.new@example.com";
        mForm = currentFragment(LoginFragment.class).getView();
        tap(R.id.loginRegisterButton);
        type(R.id.loginEmail, email);
        assertEquals("We sent you an e-mail with a token to set your password.", sendAndWaitForMessage());
        final String token = BackendStandIn.state().lastToken(email);
        assertNotNull(token);

        // the e-mail token names the address it was sent to
        final AtomicReference<Object> confirmed = new AtomicReference<>();
        // The callback receives the result object, which for this token must equal the registered
        // address.
        TokenMailRequest request = new TokenMailRequest() {
            @Override
            protected void interrupted() {
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                confirmed.set(result);
            }
        });
        request.execute(token);
        waitFor("the token confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirmed.get() != null;
            }
        });
        assertEquals(email, confirmed.get());

        setPasswordWithToken(token, "First-Steps-3");
        assertEquals("Your password has been set. Please log in.", sendAndWaitForMessage());
        SessionTest.logIn(activity, email, "First-Steps-3");
        assertEquals(email, SessionController.getInstance().getLoginData().getProfile().getEmail());
        // After the first login, the app leaves the login form and shows
        // ConventionOverviewFragment.
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }
}
