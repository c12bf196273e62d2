/*
 * Holds a user's profile as mapped from JSON by Jackson and is Serializable so it can be passed
 * around whole. The public setters for the three timestamp fields multiply incoming seconds by
 * 1000 to get milliseconds, while the InnerSync setters store the value unchanged. The getters
 * return whatever was stored last. getLead reports whether an exhibitor id has been set.
 */
package net.caldetra.mea.model.entity.login;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import net.caldetra.mea.util.Log;

/**
 * JSON keys with no matching property are skipped, so extra server fields do not make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = UserProfile.class.getSimpleName();

    public static final String HAS_TAGS = "has_tags";
    public static final String SEARCH_TAGS = "search_tags";
    public static final String BLOCKS = "blocks";
    public static final String MEMBER_CHAT = "person_chat";
    public static final String MEMBER_EMAIL_FLAG = "person_email_flag";
    public static final String EXHIBITOR_ID = "exhibitor_id";
    public static final String PERSON_UNIX_TS = "person_unix_ts";
    public static final String PERSON_SETUP_COMPLETE_UNIX_TS = "setup_complete_unix_ts";
    public static final String PERSON_LAST_CHECKIN_UNIX_TS = "last_checkin_unix_ts";
    public static final String PERSON_TICKET = "person_ticket";

    /**
     * Stores milliseconds when set through setPersonUnixTS; stays null when no value was given.
     */
    @JsonProperty("person_unix_ts")
    @Nullable
    private Long personUnixTS = null;

    @JsonProperty("person_ticket")
    private String personTicket;

    @JsonProperty("setup_complete_unix_ts")
    @Nullable
    private Long setupCompleteUnixTS = null;

    @JsonProperty("last_checkin_unix_ts")
    @Nullable
    private Long lastCheckinUnixTS = null;

    /**
     * Writes an error-level log entry on every call, even though this is a plain assignment.
     */
    public void setPersonTicket(String personTicket){
        Log.e(TAG, "set person ticket un user profile");
        this.personTicket = personTicket;
    }

    public String getPersonTicket(){
        return personTicket;
    }

    /**
     * Converts seconds to milliseconds, e.g. 1500000000 becomes 1500000000000; a null argument
     * clears the field instead of throwing.
     */
    public void setSetupCompleteUnixTS(@Nullable Long setupCompleteUnixTS) {
        if (setupCompleteUnixTS != null) {
            this.setupCompleteUnixTS = setupCompleteUnixTS * 1000;
        } else {
            this.setupCompleteUnixTS = null;
        }
    }

    /**
     * Stores the value without scaling, so callers must already pass milliseconds; passing seconds
     * here leaves the field 1000 times smaller than setSetupCompleteUnixTS would.
     */
    public void setSetupCompleteUnixTSInnerSync(@Nullable Long setupCompleteUnixTS) {
        this.setupCompleteUnixTS = setupCompleteUnixTS;
    }

    /**
     * Same seconds-to-milliseconds scaling as setSetupCompleteUnixTS, with null clearing the
     * field.
     */
    public void setLastCheckinUnixTS(@Nullable Long lastCheckinUnixTS) {
        if (lastCheckinUnixTS != null) {
            this.lastCheckinUnixTS = lastCheckinUnixTS * 1000;
        } else {
            this.lastCheckinUnixTS = null;
        }
    }

    /**
     * Unscaled counterpart of setLastCheckinUnixTS; expects milliseconds.
     */
    public void setLastCheckinUnixTSInnerSync(@Nullable Long lastCheckinUnixTS){
        this.lastCheckinUnixTS = lastCheckinUnixTS;
    }

    public void setPersonUnixTS(@Nullable Long personUnixTS) {
        if (personUnixTS != null) {
            this.personUnixTS = personUnixTS * 1000;
        } else {
            this.personUnixTS = null;
        }
    }

    /**
     * Unscaled counterpart of setPersonUnixTS; expects milliseconds.
     */
    public void setPersonUnixTsInnerSync(@Nullable Long personUnixTS) {
        this.personUnixTS = personUnixTS;
    }

    @Nullable
    public Long getLastCheckinUnixTS() {
        return lastCheckinUnixTS;
    }

    @Nullable
    public Long getSetupCompleteUnixTS() {
        return setupCompleteUnixTS;
    }

    @Nullable
    public Long getPersonUnixTS() {
        return personUnixTS;
    }

    @JsonProperty(MEMBER_CHAT)
    private String chat;

    @JsonProperty(MEMBER_EMAIL_FLAG)
    private String emailFlag;

    @JsonProperty(SEARCH_TAGS)
    private List<String> searchTags;

    @JsonProperty(HAS_TAGS)
    private List<String> hasTags;

    @JsonProperty(BLOCKS)
    private List<DefaultBlocks> blocks;

    /**
     * Exhibitor id; only its presence matters to getLead.
     */
    @JsonProperty(EXHIBITOR_ID)
    private String exhibitor;


    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getEmailFlag() {
        return emailFlag;
    }

    public void setEmailFlag(String emailFlag) {
        this.emailFlag = emailFlag;
    }

    public List<String> getSearchTags() {
        return searchTags;
    }

    public void setSearchTags(List<String> searchTags) {
        this.searchTags = searchTags;
    }

    public List<String> getHasTags() {
        return hasTags;
    }

    public void setHasTags(List<String> hasTags) {
        this.hasTags = hasTags;
    }

    public List<DefaultBlocks> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<DefaultBlocks> blocks) {
        this.blocks = blocks;
    }

    /**
     * Returns true for any non-null exhibitor id and false otherwise; the id value itself is not
     * examined.
     */
    public boolean getLead() {

        if (this.exhibitor != null)
            return true;
        else
            return false;
    }

    /**
     * Sets the exhibitor id that getLead tests, so passing null makes getLead return false.
     */
    public void setLead(String exhibitor_id){
        this.exhibitor = exhibitor_id;
    }

    @Override
    @Deprecated

    public String toString() {
        // Includes only chat, email flag and the two tag lists; timestamps, ticket, blocks and
        // exhibitor are left out.
        return "chat=" + chat + ", emailFlag=" + emailFlag
            + ", searchTags=" + searchTags + ", hasTags=" + hasTags;

    }
}
