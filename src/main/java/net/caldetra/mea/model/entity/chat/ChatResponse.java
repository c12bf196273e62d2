package net.caldetra.mea.model.entity.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.settings.GlobalPreferences;

/**
 * One chat message as the message lists of the server send it:
 * {"message_id", "from_id", "to_id", "partner_id" (the other member of the conversation),
 * "text", "unix_ts" (milliseconds), "read", "convention_id"}. Keys the class does not map are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatResponse {

    @JsonProperty("message_id")
    private long messageId;

    @JsonProperty("from_id")
    private String fromId;

    @JsonProperty("to_id")
    private String toId;

    @JsonProperty("partner_id")
    private String partner;

    @JsonProperty("text")
    private String text;

    @JsonProperty("unix_ts")
    private Long unixTs;

    @JsonProperty("read")
    private boolean read;

    /**
     * Null when the reply names none; the message then belongs to the current convention, whose
     * messages were requested.
     */
    @JsonProperty("convention_id")
    private Long conventionId;

    public long getMessageId() {
        return messageId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getToId() {
        return toId;
    }

    /**
     * The member id of the other person in the conversation.
     */
    public String getPartner() {
        return partner;
    }

    public String getText() {
        return text;
    }

    public Long getUnixTs() {
        return unixTs;
    }

    public boolean isRead() {
        return read;
    }

    public Long getConventionId() {
        return conventionId;
    }

    /**
     * The message as a database row; the message id is the key, so a message pulled again
     * replaces its row.
     */
    public Chat getChatEntity() {
        return new Chat(messageId, fromId, toId, partner, text, unixTs, read,
                conventionId != null ? conventionId : GlobalPreferences.getInstance().getCurrentConventionLong());
    }
}
