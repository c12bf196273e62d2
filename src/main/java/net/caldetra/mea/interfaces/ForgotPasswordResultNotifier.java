package net.caldetra.mea.interfaces;

/** Outcome of a forgot password request. */
public interface ForgotPasswordResultNotifier {
    void noConnection(String message);

    void resetSuccess();

    void resetFailed(int status);
}
