package net.caldetra.mea.model.entity.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The login reply: {"status", "identifier" (the session id), "profile"} plus the flags below. The
 * profile requests wrap a bare profile into the same envelope. Keys the class does not map are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * "success", "ok" or "200" count as success (SessionController).
     */
    @JsonProperty("status")
    private String status;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("profile")
    private Profile profile;

    /**
     * Null unless the request failed; a login with an error is refused.
     */
    @JsonProperty("error")
    private String error;

    /**
     * Set by the server when the password has to be changed.
     */
    @JsonProperty("password_expired")
    private boolean passwordExpired;

    /**
     * Set when the score change brought new in-app notifications.
     */
    @JsonProperty("gamification_notification")
    private boolean gamification_notification;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public boolean getGamification_notification() {
        return gamification_notification;
    }

    public void setGamification_notification(boolean gamification_notification) {
        this.gamification_notification = gamification_notification;
    }
}
