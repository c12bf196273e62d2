/*
 * Holds login data for a person, bound to JSON keys by Jackson, plus a nested UserProfile read
 * from the "profile" key. Many accessors delegate to that UserProfile: getters fall back to "no",
 * false, an empty list or null when it is absent, while setters throw NullPointerException.
 * Timestamps have two setter forms: the plain ones multiply the value by 1000, the InnerSync ones
 * store it as given. needGlobalSetup reads this object's setup timestamp and needConventionSetup
 * the one held by UserProfile.
 */
package net.caldetra.mea.model.entity.login;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to save the login data
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {

    /**
     * JSON key strings; four of them are used directly in the annotations below, the rest repeat
     * literals that must stay in step with the annotations.
     */
    public static final String SUCCESS = "success";
    public static final String MEMBER_ID = "person_id";
    public static final String MEMBER_LASTNAME = "person_lastname";
    public static final String MEMBER_FIRSTNAME = "person_firstname";
    public static final String MEMBER_COMPANY = "person_company";
    public static final String MEMBER_POSITION_COMPANY = "person_position";
    public static final String MEMBER_TITLE = "person_title";
    public static final String MEMBER_EMAIL = "person_email";
    public static final String MEMBER_PHOTO = "person_photo";
    public static final String MEMBER_THUMBNAIL = "person_thumbnail";
    public static final String MEMBER_RANK = "person_rank";
    public static final String MEMBER_POINTS = "person_score";
    public static final String MEMBER_DESC = "person_desc";
    public static final String MEMBER_CITY = "person_city";
    public static final String PERSON_TICKET = "person_ticket";
    public static final String PRIMARY_GROUP = "primary_group";
    public static final String GROUPS = "groups";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_CONFIRM = "password_confirm";
    public static final String PERSON_UNIX_TS = "person_unix_ts";
    public static final String PERSON_SETUP_COMPLETE_UNIX_TS = "setup_complete_unix_ts";


    private static final long serialVersionUID = 2L;

    @JsonProperty("person_id")
    private String personId;

    @JsonProperty("person_lastname")
    private String lastName;

    @JsonProperty("person_firstname")
    private String firstName;

    @JsonProperty("person_email")
    private String email;

    @JsonProperty("person_company")
    private String company;

    @JsonProperty("person_title")
    private String title;

    @JsonProperty("person_position")
    private String positionCompany;

    @JsonProperty("person_photo")
    private String photo;

    @JsonProperty("person_thumbnail")
    private String thumbnail;

    /**
     * Rank and score are primitives, so they read 0 when the key is missing.
     */
    @JsonProperty("person_rank")
    private int rank;

    @JsonProperty("person_score")
    private int points;

    @JsonProperty("person_city")
    private String city;

    @JsonProperty("person_desc")
    private String desc;

    @JsonProperty("person_ticket")
    private String personTicket;

    /**
     * Also a primitive, 0 when absent.
     */
    @JsonProperty(PRIMARY_GROUP)
    private long primaryGroup;

    /**
     * Group entries as strings; null when the key is missing.
     */
    @JsonProperty(GROUPS)
    private List<String> groups;

    /**
     * Password and its confirmation are bound like any other field; toString leaves them out.
     */
    @JsonProperty("password")
    private String password;

    @JsonProperty("password_confirm")
    private String passwordConfirm;

    /**
     * Null means not set; the plain setter stores the value times 1000.
     */
    @JsonProperty(PERSON_UNIX_TS)
    private Long personUnixTS = null;

    /**
     * Null here makes needGlobalSetup return true.
     */
    @JsonProperty(PERSON_SETUP_COMPLETE_UNIX_TS)
    private Long setupCompleteUnixTS = null;

    /**
     * Starts as an empty UserProfile so delegating calls work; it becomes null only if the JSON
     * gives null for "profile" or setUserProfile(null) is called.
     */
    @JsonProperty("profile")
    private UserProfile userProfile = new UserProfile();

    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Throws when there is no UserProfile, but stores the ticket in this object's own field.
     */
    public void setPersonTicket(String personTicket) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        this.personTicket = personTicket;
    }

    /**
     * Returns the UserProfile's ticket when one exists; this object's field is read only when
     * UserProfile is null.
     */
    public String getPersonTicket() {
        return getUserProfile() == null ? personTicket : getUserProfile().getPersonTicket();
    }

    /**
     * Forwards to UserProfile's plain setter; throws NullPointerException when there is none.
     */
    public void setConventionSetupCompleteUnixTS(@Nullable Long conventionSetupCompleteUnixTS) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        this.getUserProfile().setSetupCompleteUnixTS(conventionSetupCompleteUnixTS);
    }

    /**
     * Forwards to UserProfile's InnerSync setter instead.
     */
    public void setConventionSetupCompleteUnixTSInnerSync(@Nullable Long conventionSetupCompleteUnixTS) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        this.getUserProfile().setSetupCompleteUnixTSInnerSync(conventionSetupCompleteUnixTS);
    }

    /**
     * Multiplies by 1000, so 5 becomes 5000; null clears the field; a value above Long.MAX_VALUE /
     * 1000 wraps silently.
     */
    public void setSetupCompleteUnixTS(@Nullable Long setupCompleteUnixTS) {
        if (setupCompleteUnixTS != null) {
            this.setupCompleteUnixTS = setupCompleteUnixTS * 1000L;
        } else {
            this.setupCompleteUnixTS = null;
        }
    }

    /**
     * Stores the value exactly as given, with no scaling.
     */
    public void setSetupCompleteUnixTSInnerSync(@Nullable Long setupCompleteUnixTS) {
        this.setupCompleteUnixTS = setupCompleteUnixTS;
    }

    public void setPersonUnixTS(@Nullable Long personUnixTS) {
        if (personUnixTS != null) {
            this.personUnixTS = personUnixTS * 1000L;
        } else {
            this.personUnixTS = null;
        }
    }

    /**
     * Stores the value unscaled and mirrors it into UserProfile when one exists; the plain setter
     * above does not touch UserProfile.
     */
    public void setPersonUnixTSInnerSync(@Nullable Long personUnixTS) {
        this.personUnixTS = personUnixTS;
        if (userProfile != null) {
            userProfile.setPersonUnixTsInnerSync(this.personUnixTS);
        }
    }

    /**
     * Null when there is no UserProfile.
     */
    @Nullable
    public Long getLastCheckinUnixTS() {
        if (userProfile != null) {
            return userProfile.getLastCheckinUnixTS();
        }
        return null;
    }

    /**
     * Passes the value unscaled through UserProfile's InnerSync setter.
     */
    public void setLastCheckinUnixTS(@Nullable Long lastCheckinUnixTS) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        this.getUserProfile().setLastCheckinUnixTSInnerSync(lastCheckinUnixTS);
    }

    /**
     * Timestamp from UserProfile; getSetupCompleteUnixTS below returns this object's own field
     * instead.
     */
    @Nullable
    public Long getConventionSetupCompleteUnixTS() {
        return userProfile != null ? userProfile.getSetupCompleteUnixTS() : null;
    }

    @Nullable
    public Long getSetupCompleteUnixTS() {
        return setupCompleteUnixTS;
    }

    @Nullable
    public Long getConventionPersonUnixTS() {
        return userProfile != null ? userProfile.getPersonUnixTS() : null;
    }

    @Nullable
    public Long getPersonUnixTS() {
        return personUnixTS;
    }

    public String getMemberDesc() { return desc; }
    public void setMemberDesc(String desc) { this.desc = desc; }

    public String getMemberId() {
        return personId;
    }
    public void setMemberId(String memeberId) {
        this.personId = memeberId;
    }

    /**
     * Title, company and position return "" for null; the other string getters can return null.
     */
    public String getTitle() { return title != null ? title: ""; }
    public void setTitle(String title) { this.title = title; }

    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getCompany() { return company != null ? company : "";}
    public void setCompany(String company) { this.company = company; }

    public String getPositionCompany() { return positionCompany != null ? positionCompany : ""; }
    public void setPositionCompany(String positionCompany) { this.positionCompany = positionCompany; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getPasswordConfirm() { return passwordConfirm; }
    public void setPasswordConfirm(String passwordConfirm) { this.passwordConfirm = passwordConfirm; }

    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }

    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public List<String> getGroups() { return groups; }
    public void setGroups(List<String> groups) { this.groups = groups; }





    public long getPrimaryGroup() { return primaryGroup; }
    public void setPrimaryGroup(long primaryGroup) { this.primaryGroup = primaryGroup; }



    public int getMemberRank() { return rank; }
    public void setMemberRank(int rank) { this.rank = rank; }

    public int getMemberPoints() { return points; }
    public void setMemberPoints(int points) { this.points = points; }

    public String getMemberCity() { return city; }
    public void setMemberCity(String city) { this.city = city; }

    /**
     * Returns "no" when there is no UserProfile or it holds no chat value.
     */
    public String getChat() { return getUserProfile() != null ? (getUserProfile().getChat() == null ? "no" : getUserProfile().getChat()) : "no"; }

    public void setChat(String chat) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setChat(chat);
    }

    public String getEmailFlag() { return getUserProfile() != null ? (getUserProfile().getEmailFlag() == null ? "no" : getUserProfile().getEmailFlag()) : "no"; }

    public void setEmailFlag(String email) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setEmailFlag(email);
    }

    /**
     * A missing list yields a new empty list, so adding to the result does not change the profile.
     */
    public List<String> getHasTags() {
        return getUserProfile() != null && (getUserProfile().getHasTags() != null) ? getUserProfile().getHasTags() : new ArrayList<>();
    }

    public List<String> getSearchTags() {
        return getUserProfile() != null && (getUserProfile().getSearchTags() != null) ? getUserProfile().getSearchTags() : new ArrayList<>();
    }

    public void setSearchTags(List<String> searchTags) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setSearchTags(searchTags);
    }

    public void setHasTags(List<String> hasTags) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setHasTags(hasTags);
    }

    /**
     * Same empty-list fallback as the tag getters.
     */
    public List<DefaultBlocks> getBlocks() {
        return getUserProfile() != null && (getUserProfile().getBlocks() != null) ? getUserProfile().getBlocks() : new ArrayList<>();
    }

    public void setBlocks(List<DefaultBlocks> blocks) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setBlocks(blocks);
    }

    /**
     * False when there is no UserProfile.
     */
    public boolean getLead() {
        return getUserProfile() != null && getUserProfile().getLead();
    }

    /**
     * Takes a string while getLead returns a boolean.
     */
    public void setLead(String exhibitor) {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        getUserProfile().setLead(exhibitor);
    }

    /**
     * Throws when there is no UserProfile; returns null when the timestamp is unset, otherwise its
     * decimal digits.
     */
    public String getSetupCompleteTimestamp() {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        return getUserProfile().getSetupCompleteUnixTS() == null ? null : getUserProfile().getSetupCompleteUnixTS().toString();
    }


    @Nullable
    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * True while this object's setup timestamp is null.
     */
    public boolean needGlobalSetup() {
        return setupCompleteUnixTS == null;
    }

    /**
     * Throws when there is no UserProfile; true while its setup timestamp is null.
     */
    public boolean needConventionSetup() {
        if (getUserProfile() == null) {
            throw new NullPointerException("UserProfile is null");
        }
        return getUserProfile().getSetupCompleteUnixTS() == null;
    }


    /**
     * Lists identity, contact and company fields plus userProfile's own string; password, ticket,
     * groups, rank and timestamps are left out.
     */
    @Deprecated
    @Override
    public String toString() {
        return "Profile [personId=" + personId + ", lastName=" + lastName
                + ", title=" + title + ", firstName=" + firstName + ", email=" + email
                + ", company=" + company + ", position=" + positionCompany + ", photo=" + photo + ", "
                + userProfile + "]";
    }
}
