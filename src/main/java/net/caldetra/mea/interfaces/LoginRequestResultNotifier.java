/*
 * Callbacks through which a login request reports how it ended to the code waiting on it.
 */
package net.caldetra.mea.interfaces;

import net.caldetra.mea.model.entity.login.ProfileResponse;

/** Outcome of a login request. */
public interface LoginRequestResultNotifier {
    void noConnection(String message);

    void onExpiredPassword();

    /**
     * Receives the parsed login reply, which carries the session identifier and the profile.
     */
    void loginSuccess(ProfileResponse response);

    void loginFailed(int status);
}
