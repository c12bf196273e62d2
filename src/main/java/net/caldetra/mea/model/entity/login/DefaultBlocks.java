/*
 * Maps one block entry of a JSON payload with Jackson: each private field is bound to a fixed JSON
 * key and exposed through a plain getter and setter. The public constants spell out the same key
 * strings. All ids and times stay strings, with no parsing or validation.
 */
package net.caldetra.mea.model.entity.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Keys not mapped below are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultBlocks implements Serializable {

    /**
     * Serialized instances read back only while this value matches the class.
     */
    private static final long serialVersionUID = 3L;
    public static final String BLOCK_ID = "block_id";
    public static final String BLOCK_ROOM = "block_room";
    public static final String BLOCK_START = "block_start";
    public static final String BLOCK_END = "block_end";
    public static final String BLOCK_PARENT = "block_parent_id";
    public static final String DAY_ID = "day_id";
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_NAME = "event_name";
    public static final String BLOCK_ROOM_LINK = "block_room_link";
    /**
     * The key is "groups" with no block prefix, matching the annotation on block_groups.
     */
    public static final String BLOCK_GROUPS = "groups";



    @JsonProperty("block_id")
    private String block_id;

    /**
     * List of Group objects; null when the input has no "groups" key.
     */
    @JsonProperty("groups")
    private List<Group> block_groups;

    @JsonProperty("block_room")
    private String block_room;

    @JsonProperty("block_start")
    private String block_start;

    @JsonProperty("block_room_link")
    private String block_room_link;

    @JsonProperty("block_end")
    private String block_end;

    @JsonProperty("block_parent_id")
    private String block_parent_id;

    @JsonProperty("day_id")
    private String day_id;

    @JsonProperty("event_id")
    private String event_id;

    @JsonProperty("event_name")
    private String event_name;


    public void setBlock_room_link(String block_room_link) { this.block_room_link = block_room_link; }
    public String getBlock_room_link() {
        return block_room_link;
    }

    public void setBlockId(String blockId) { this.block_id = blockId; }
    public String getBlockId() {
        return block_id;
    }

    public void setBlockGroups(List<Group> blockgroups) {this.block_groups = blockgroups;}
    public List<Group> getBlockGroups() { return block_groups; }

    public void setBlockRoom(String blockRoom) { this.block_room = blockRoom; }
    public String getBlockRoom() {
        return block_room;
    }

    public void setBlockStart(String blockStart) {
        this.block_start = blockStart;
    }
    public String getBlockStart() {
        return block_start;
    }

    public void setBlockEnd(String blockEnd) {
        this.block_end = blockEnd;
    }
    public String getBlockEnd() {
        return block_end;
    }

    public void setBlockParentId(String blockParentId) { this.block_parent_id = blockParentId; }
    public String getBlockParentId() {
        return block_parent_id;
    }

    public void setDayId(String day_id) {
        this.day_id = day_id;
    }
    public String getDayId() {
        return day_id;
    }

    public void setEventId(String eventId) { this.event_id = eventId;}
    public String getEventId() {
        return event_id;
    }

    public void setEventName(String eventName) {
        this.event_name = eventName;
    }
    public String getEventName() {
        return event_name;
    }

}
