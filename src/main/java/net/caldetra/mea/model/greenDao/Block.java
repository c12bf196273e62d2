package net.caldetra.mea.model.greenDao;

import java.util.List;

import net.caldetra.mea.interfaces.Id;

import org.greenrobot.greendao.DaoException;

/**
 * greenDAO entity. Related Event, Day, Convention and the join lists are loaded lazily through the
 * attached DaoSession.
 */
public class Block implements Id {

    private long id;
    private String start;
    private String end;
    private String room;
    private Boolean inPlaner;
    private Boolean needPlannerSync;
    private String parent_id;
    private String roomLink;
    private Long Event_id;
    private Event event;
    private Long Day_id;
    private Day day;
    private Long convention_id;
    private Convention convention;
    private List<BlockHaveUserGroup> haveUserGroup;
    private List<BlockHaveBlockCategory> haveBlockCategory;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BlockDao myDao;

    /**
     * Foreign key the cached event was loaded for. Null means nothing has been resolved yet.
     */
    private transient Long event__resolvedKey;

    private transient Long day__resolvedKey;

    private transient Long convention__resolvedKey;

    public Block(long id, String start, String end, String room,
            Boolean inPlaner, Boolean needPlannerSync, String parent_id,
            String roomLink, Long Event_id, Long Day_id, Long convention_id) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.room = room;
        this.inPlaner = inPlaner;
        this.needPlannerSync = needPlannerSync;
        this.parent_id = parent_id;
        this.roomLink = roomLink;
        this.Event_id = Event_id;
        this.Day_id = Day_id;
        this.convention_id = convention_id;
    }

    /**
     * Leaves every field null and the id 0. The entity is detached until a session is set.
     */
    public Block() {
    }

    public Block(long id) {
        this.id = id;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, so later DAO calls throw.
        myDao = daoSession != null ? daoSession.getBlockDao() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public Boolean getInPlaner() {
        return inPlaner;
    }

    public void setInPlaner(Boolean inPlaner) {
        this.inPlaner = inPlaner;
    }

    public Boolean getNeedPlannerSync() {
        return needPlannerSync;
    }

    public void setNeedPlannerSync(Boolean needPlannerSync) {
        this.needPlannerSync = needPlannerSync;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getRoomLink() {
        return roomLink;
    }

    public void setRoomLink(String roomLink) {
        this.roomLink = roomLink;
    }

    public Long getEvent_id() {
        return Event_id;
    }

    public void setEvent_id(Long Event_id) {
        this.Event_id = Event_id;
    }

    public Long getDay_id() {
        return Day_id;
    }

    public void setDay_id(Long Day_id) {
        this.Day_id = Day_id;
    }

    public Long getConvention_id() {
        return convention_id;
    }

    public void setConvention_id(Long convention_id) {
        this.convention_id = convention_id;
    }

    /** To-one relationship, resolved on first access. */
    public Event getEvent() {
        Long __key = this.Event_id;
        // Reloads when the foreign key changed since the last load, so setEvent_id invalidates the
        // cached Event. A null key also leaves the resolved key null, so every call repeats the
        // lookup.
        if (event__resolvedKey == null || !event__resolvedKey.equals(__key)) {
            __throwIfDetached();
            EventDao targetDao = daoSession.getEventDao();
            Event eventNew = targetDao.load(__key);
            // The query runs outside the lock. Only the object/key pair is written under it, so
            // the two never disagree.
            synchronized (this) {
                event = eventNew;
                event__resolvedKey = __key;
            }
        }
        return event;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setEvent(Event event) {
        synchronized (this) {
            this.event = event;
            // Keeps the object, the foreign key and the resolved key in step, so the next getEvent
            // does no query. Null clears the foreign key.
            Event_id = event == null ? null : Long.valueOf(event.getId());
            event__resolvedKey = Event_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Day getDay() {
        Long __key = this.Day_id;
        // Same cache rule as getEvent, keyed on Day_id.
        if (day__resolvedKey == null || !day__resolvedKey.equals(__key)) {
            __throwIfDetached();
            DayDao targetDao = daoSession.getDayDao();
            Day dayNew = targetDao.load(__key);
            synchronized (this) {
                day = dayNew;
                day__resolvedKey = __key;
            }
        }
        return day;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setDay(Day day) {
        synchronized (this) {
            this.day = day;
            Day_id = day == null ? null : Long.valueOf(day.getId());
            day__resolvedKey = Day_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Convention getConvention() {
        Long __key = this.convention_id;
        // Same cache rule as getEvent, keyed on convention_id.
        if (convention__resolvedKey == null
                || !convention__resolvedKey.equals(__key)) {
            __throwIfDetached();
            ConventionDao targetDao = daoSession.getConventionDao();
            Convention conventionNew = targetDao.load(__key);
            synchronized (this) {
                convention = conventionNew;
                convention__resolvedKey = __key;
            }
        }
        return convention;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setConvention(Convention convention) {
        synchronized (this) {
            this.convention = convention;
            convention_id = convention == null ? null : Long.valueOf(convention.getId());
            convention__resolvedKey = convention_id;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BlockHaveUserGroup> getHaveUserGroup() {
        // Queries by this block's id once and caches the list until reset.
        if (haveUserGroup == null) {
            __throwIfDetached();
            BlockHaveUserGroupDao targetDao = daoSession.getBlockHaveUserGroupDao();
            List<BlockHaveUserGroup> haveUserGroupNew = targetDao
                    ._queryBlock_HaveUserGroup(id);
            synchronized (this) {
                // Rechecked under the lock: when two threads load at once, the first assigned list
                // is kept and the other result is dropped.
                if (haveUserGroup == null) {
                    haveUserGroup = haveUserGroupNew;
                }
            }
        }
        return haveUserGroup;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetHaveUserGroup() {
        // The next getHaveUserGroup runs a fresh query.
        haveUserGroup = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BlockHaveBlockCategory> getHaveBlockCategory() {
        if (haveBlockCategory == null) {
            __throwIfDetached();
            BlockHaveBlockCategoryDao targetDao = daoSession
                    .getBlockHaveBlockCategoryDao();
            List<BlockHaveBlockCategory> haveBlockCategoryNew = targetDao
                    ._queryBlock_HaveBlockCategory(id);
            synchronized (this) {
                // Same double check as haveUserGroup.
                if (haveBlockCategory == null) {
                    haveBlockCategory = haveBlockCategoryNew;
                }
            }
        }
        return haveBlockCategory;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetHaveBlockCategory() {
        // The next getHaveBlockCategory runs a fresh query.
        haveBlockCategory = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    /**
     * myDao is set only by __setDaoSession with a non-null session. Until then, lazy getters,
     * delete, update and refresh throw DaoException.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }
}
