package net.caldetra.mea.model.entity.register;

/**
 * A person who registers with an e-mail address (RegistrationRequest).
 */
public class User {

    private String mEmail;

    public User(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }
}
