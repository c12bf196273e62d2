package net.caldetra.mea.interfaces;

/** Outcome of a password change request. */
public interface ResetPasswordNotifier {
    void noConnection();

    void resetPasswordSuccess();

    void resetPasswordFailure(int status);
}
