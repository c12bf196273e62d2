/*
 * Builds and runs SQL against the greenDAO SQLite tables for schedule blocks, block categories,
 * rooms, custom events and planner flags. Queries are scoped to the convention held in the global
 * preferences and, for blocks, to the user's groups. Most block lookups run a raw SELECT that
 * returns only block ids, often assembled by getBlockSQL, and then load each id as a full entity
 * through the block DAO. The agenda builders split results into top-level blocks and sub-sessions,
 * sort both by start time and place each sub-session right after its parent. Further methods list
 * pending sync changes and write server data back into custom events and planner flags.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockCategoryDao;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategoryDao;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.network.request.UserDataRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.AgendaFilterHelper;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;

import org.greenrobot.greendao.query.QueryBuilder;

public class BlockQueries extends BaseQueries {

    private static final String TAG = "BlockQueries";

    /**
     * Created on the first getInstance call and returned to every later caller, so all callers
     * share one mBlockDao.
     */
    private static BlockQueries sInstance;

    /**
     * Inner join fragment handed to getBlockSQL by the day-scoped queries so their WHERE text can
     * test the day id. It begins with a space because getBlockSQL pastes joins straight after its
     * own FROM clause.
     */
    private String mDayJoin = " INNER JOIN days ON blocks." + BlockDao.Properties.Day_id.columnName + " = days." + DayDao.Properties.Id.columnName;
    /**
     * Taken once when the instance is built, so mDaoSession must already hold a session at the
     * first getInstance call; field initializers run after the superclass constructor.
     */
    private BlockDao mBlockDao = mDaoSession.getBlockDao();
    
    // Singleton
    public static BlockQueries getInstance() {
        // The first call builds the object; later calls return the same one.
        if(sInstance == null)
            sInstance = new BlockQueries();
        return sInstance;
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private BlockQueries() {
    }

    /**
     * Returns a SELECT DISTINCT over block ids that left-joins Block_have_UserGroup. It keeps only
     * blocks of the current convention whose group row matches one of the user's groups, or that
     * have no group row at all. The joins text is appended verbatim after the FROM clause, the
     * where text is ANDed on, and the order text follows ORDER BY; empty strings skip the last
     * two. Callers append GROUP BY to their where text, which works because nothing but ORDER BY
     * is added after it. For example getBlockById passes a single id equality with one placeholder
     * and empty joins and order.
     */
    private String getBlockSQL(String joins, String where, String order) {
        String statement = "SELECT DISTINCT blocks." + BlockDao.Properties.Id.columnName
                + " FROM blocks LEFT OUTER JOIN Block_have_UserGroup ON blocks." + BlockDao.Properties.Id.columnName
                + " = Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.Block_id.columnName;

        // Appended with no separator, so every joins fragment must start with a space.
        statement += joins;

        // The convention id is written into the text rather than bound, and callers' args arrays
        // line up, in order, with the placeholders in their own fragments. DISTINCT reduces a
        // block that matches several of the user's group rows to a single id.
        statement += " WHERE blocks." + BlockDao.Properties.Convention_id.columnName + " =" + GlobalPreferences.getInstance().getCurrentConventionString()
                + " AND (Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries()
                + ") OR Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )";

        // An empty where leaves only the convention and user-group conditions.
        if(!where.isEmpty())
            statement += " AND " + where;

        if(!order.isEmpty())
            statement += " ORDER BY " + order;

        return statement;

    }

    /**
     * Builds the unfiltered agenda for one day. Top-level blocks and the day's custom events form
     * the parent list, and that day's sub-sessions form the child list. Both lists are sorted by
     * EventStartTimeComparator and merged so each parent is followed by its children in start
     * order. For instance a parent with id 12 is followed by every child whose Parent_id text is
     * "12". A child whose parent is not in the parent list does not appear in the result.
     */
    public List<EventData> getEventDataByDay(Day day, boolean appointmentEnabled) {
        List<EventData> result = new ArrayList<>();
        List<EventData> parentList = new ArrayList<>();

        for (Block current : BlockQueries.getInstance().getBlocksByDayId(day.getId())) {
            // Planner state here comes from UserDataHelper, whereas the filtered and search paths
            // read the block's stored InPlaner value.
            boolean isInPlaner = UserDataHelper.isInPlaner(current);
            // The anonymous subclass supplies initSearchTerm; agenda entries carry no search term,
            // so it returns null.
            EventData event = new EventData(day, current, current.getEvent(), isInPlaner) {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            };
            parentList.add(event);
        }
        //adding custom events
        for (CustomEvent current : getCustomEventsForDay(null, day.getId())) {
            EventData eventData = new EventData(day, current) {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            };
            parentList.add(eventData);
        }

        List<EventData> childList = new ArrayList<>();

        for (Block child : BlockQueries.getInstance().getAllChildsForDayId(day.getId())) {
            boolean isInPlaner = UserDataHelper.isInPlaner(child);
            EventData event = new EventData(day, child, child.getEvent(), isInPlaner) {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            };
            childList.add(event);
        }

        if(parentList.size() != 0)
            Collections.sort(parentList, new EventStartTimeComparator());

        if(childList.size() != 0)
            Collections.sort(childList, new EventStartTimeComparator());

        // When appointmentEnabled is set the result starts with a null entry ahead of all events,
        // so consumers must accept null at index 0.
        if(appointmentEnabled) {
            result.add(null);
        }

        // Nesting scans the whole child list for every parent; because childList is already
        // sorted, children land after their parent in start-time order.
        for (EventData currentParent : parentList) {
            result.add(currentParent);
            for (EventData currentChild : childList) {
                // Parent_id is stored as text, so the parent's numeric id is turned into a string
                // before comparing.
                if(currentChild.mBlock.getParent_id().equals(String.valueOf(currentParent.mBlock.getId()))) {
                    result.add(currentChild);
                }
            }
        }
        return result;
    }

    /**
     * Returns every sub-session on the given day for the current convention, unsorted. The
     * condition Parent_id != 'null' drops SQL NULL parents, because a comparison with NULL is
     * never true. It also drops parents stored as the text "null", leaving only blocks that name a
     * real parent. Arguments follow the placeholder order: the "null" text first, then the day id.
     */
    public List<Block> getAllChildsForDayId(long dayId){
        ArrayList<Block> result = new ArrayList<>();
        String[] args = new String[]{"null", String.valueOf(dayId)};
        String dayParentWhere =  "blocks." + BlockDao.Properties.Parent_id.columnName + " !=? AND days."+ DayDao.Properties.Id.columnName + " =?";
        String select = getBlockSQL(mDayJoin, dayParentWhere, "");

        try {
            // Any exception, including one from an id that no longer loads, ends the loop, and the
            // blocks collected so far are returned.
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    // queryDeep aliases the block table as T and loads related entities in the
                    // same query; get(0) assumes the id found above exists for the current
                    // convention.
                    Block block = mBlockDao.queryDeep("WHERE T." + BlockDao.Properties.Convention_id.columnName
                            + " =? AND T."+ BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id");
        }
        return result;
    }
    
    /**
     * Returns the visible sub-sessions of one parent block, ordered ascending by the stored start
     * column. The list keeps the cursor's order because ids are loaded one by one as they are
     * read.
     */
    public List<Block> getAllChildsForBlockId(long blockId) {
        ArrayList<Block> result = new ArrayList<>();
        String[] args = new String[]{ String.valueOf(blockId)};
        String dayParentWhere =  "blocks." + BlockDao.Properties.Parent_id.columnName + " =?";
        String select = getBlockSQL("", dayParentWhere, "blocks."+BlockDao.Properties.Start.columnName+" ASC ");

        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = mBlockDao.queryDeep("WHERE T." + BlockDao.Properties.Convention_id.columnName
                            + " =? AND T."+ BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id");
        }

        return result;
    }
    
    /**
     * Returns the visible top-level blocks of one day, counting a Parent_id that is SQL NULL or
     * the text "null" as no parent. No order is applied; getEventDataByDay sorts afterwards.
     */
    public List<Block> getBlocksByDayId(long dayId) {
        ArrayList<Block> result = new ArrayList<>();
        String[] args = new String[]{ "null", String.valueOf(dayId)};
        String dayWhere =  "(blocks." + BlockDao.Properties.Parent_id.columnName + " IS NULL OR blocks." + BlockDao.Properties.Parent_id.columnName + " =? ) AND days."+DayDao.Properties.Id.columnName + " =?";

        String select = getBlockSQL(mDayJoin, dayWhere, "");


        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = mBlockDao.queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id");
        }
        return result;
    }

    /**
     * Returns the visible blocks whose event lists the given speaker. The three arguments fill, in
     * order, the block convention, the speaker id and the speaker row's convention. Although
     * events_have_speakers is left-joined, the WHERE tests on its columns reject rows where it is
     * missing, so only blocks with a matching speaker row come back. DISTINCT collapses the
     * duplicate rows produced by several user-group rows.
     */
    public List<Block> getBlocksForSpeaker(String speakerId) {
        ArrayList<Block> result = new ArrayList<>();
        String[] args = new String[]{
                mGlobalPrefs.getCurrentConventionString(),
                speakerId,
                mGlobalPrefs.getCurrentConventionString()
        };

        String select = "SELECT DISTINCT blocks." + BlockDao.Properties.Id.columnName
                + " FROM blocks"
                + " LEFT JOIN events"
                + " ON blocks." + BlockDao.Properties.Event_id.columnName
                + " = events." + EventDao.Properties.Id.columnName

                + " LEFT JOIN Block_have_UserGroup"
                + " ON blocks." + BlockDao.Properties.Id.columnName
                + " = Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.Block_id.columnName

                + " LEFT JOIN events_have_speakers"
                + " ON events." + EventDao.Properties.Id.columnName
                + " = events_have_speakers." + EventsHaveSpeakersDao.Properties.Event_id.columnName

                + " WHERE blocks." + BlockDao.Properties.Convention_id.columnName
                + " =? AND events_have_speakers." + EventsHaveSpeakersDao.Properties.Speaker_id.columnName
                + " =? AND events_have_speakers." + EventsHaveSpeakersDao.Properties.Convention_id.columnName
                + " =?"

                + " AND (Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries();

        // Closes the IN list and adds the branch for blocks without any user-group row.
        select += ") OR Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )";


        try {

            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = mBlockDao.queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by speaker id");
        }
        return result;
    }


    /**
     * Returns the categories linked to at least one visible top-level block of the current
     * convention, ordered by their Position column. The WHERE tests on blocks columns drop
     * categories with no linked block, even though the joins are LEFT joins. The arguments are the
     * convention id and the "null" text matched against Parent_id.
     */
    public List<BlockCategory> getBlockCategories() {
        ArrayList<BlockCategory> result = new ArrayList<>();
        String[] args = new String[]{
                mGlobalPrefs.getCurrentConventionString(),
                "null"
        };

        String select = "SELECT DISTINCT BLOCK_CATEGORY." + BlockCategoryDao.Properties.Id.columnName
                + " FROM BLOCK_CATEGORY"
                + " LEFT JOIN Block_have_BlockCategory"
                + " ON BLOCK_CATEGORY." + BlockCategoryDao.Properties.Id.columnName
                + " = Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.BlockCategory_id.columnName
                + " LEFT JOIN blocks"
                + " ON Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.Block_id.columnName
                + " = blocks." + BlockDao.Properties.Id.columnName

                + " LEFT JOIN Block_have_UserGroup"
                + " ON blocks." + BlockDao.Properties.Id.columnName
                + " = Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.Block_id.columnName

                + " WHERE blocks." + BlockDao.Properties.Convention_id.columnName
                + " =? AND (blocks." + BlockDao.Properties.Parent_id.columnName
                + " IS NULL OR blocks." + BlockDao.Properties.Parent_id.columnName + " =? )"

                + " AND (Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries();

        select += ") OR Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )";

        select += " ORDER BY BLOCK_CATEGORY."+BlockCategoryDao.Properties.Position.columnName + " ASC";
        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    // The size check lets a category id that does not load for the current
                    // convention be skipped instead of ending the whole scan.
                    List<BlockCategory> blockCategoryList = DatabaseController.getDaoSession().getBlockCategoryDao().queryDeep("WHERE T." + BlockCategoryDao.Properties.Convention_id.columnName
                            + " =? AND T." + BlockCategoryDao.Properties.Id.columnName + " =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0)));
                    if(blockCategoryList.size() > 0)
                        result.add(blockCategoryList.get(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id" );
        }
        return result;
    }

    /**
     * Same selection as getBlockCategories, but limited to the given category ids. The ids are
     * joined into a comma list, so [3, 7] becomes "3,7". catIds must hold at least one id: an
     * empty list leaves an empty string, and substring(0, -1) throws before any query runs.
     */
    public List<BlockCategory> getBlockCategoriesPrefiltered(List<Long> catIds) {
        ArrayList<BlockCategory> result = new ArrayList<>();
        String[] args = new String[]{
                mGlobalPrefs.getCurrentConventionString(),
                "null"
        };
        String categories = "";
        for (Long id : catIds) {
            categories += id + ",";
        }
        categories = categories.substring(0, categories.length()-1);

        String select = "SELECT DISTINCT BLOCK_CATEGORY." + BlockCategoryDao.Properties.Id.columnName
                + " FROM BLOCK_CATEGORY"
                + " LEFT JOIN Block_have_BlockCategory"
                + " ON BLOCK_CATEGORY." + BlockCategoryDao.Properties.Id.columnName
                + " = Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.BlockCategory_id.columnName
                + " LEFT JOIN blocks"
                + " ON Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.Block_id.columnName
                + " = blocks." + BlockDao.Properties.Id.columnName

                + " LEFT JOIN Block_have_UserGroup"
                + " ON blocks." + BlockDao.Properties.Id.columnName
                + " = Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.Block_id.columnName

                + " WHERE blocks." + BlockDao.Properties.Convention_id.columnName
                + " =? AND (blocks." + BlockDao.Properties.Parent_id.columnName
                + " IS NULL OR blocks." + BlockDao.Properties.Parent_id.columnName + " =? )"

                + " AND BLOCK_CATEGORY."+BlockCategoryDao.Properties.Id.columnName+" IN ("+categories+")"
                + " AND (Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IN (" + getUserGroupsForQueries();

        select += ") OR Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName + " IS NULL )";

        // Ordered by category name, while getBlockCategories orders by Position.
        select += " ORDER BY BLOCK_CATEGORY."+BlockCategoryDao.Properties.Name.columnName + " ASC";
        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    // No size check here: an id that does not load makes get(0) throw, which ends
                    // the scan and returns the categories found so far.
                    BlockCategory blockCategory = DatabaseController.getDaoSession().getBlockCategoryDao().queryDeep("WHERE T." + BlockCategoryDao.Properties.Convention_id.columnName
                            + " =? AND T." + BlockCategoryDao.Properties.Id.columnName + " =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(blockCategory);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id" );
        }
        return result;
    }

    /**
     * Returns one visible top-level block per distinct room name, ordered by room. Rooms that are
     * NULL, empty or the text "null" are skipped. The three arguments are, in order, the "null"
     * text for Parent_id, the "null" text for Room and the empty string for Room.
     */
    public List<Block> getBlockRooms() {
        ArrayList<Block> result = new ArrayList<>();
        String[] args = new String[]{"null", "null", ""};
        String roomWhere =  "(blocks."+BlockDao.Properties.Parent_id.columnName + " IS NULL OR blocks." + BlockDao.Properties.Parent_id.columnName + " =? ) AND (blocks." + BlockDao.Properties.Room.columnName + " IS NOT NULL AND blocks." + BlockDao.Properties.Room.columnName + " !=? AND blocks." + BlockDao.Properties.Room.columnName + " !=?)";
        // GROUP BY is carried in the where text so that getBlockSQL puts ORDER BY after it. With
        // one block id chosen per group, each room yields a single block.
        roomWhere += " GROUP BY blocks."+BlockDao.Properties.Room.columnName;

        String select = getBlockSQL("", roomWhere, "blocks." + BlockDao.Properties.Room.columnName + " ASC");

        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = DatabaseController.getDaoSession().getBlockDao().queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);


                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error while selecting blocks by day-id and category-id" );
        }
        return result;
    }

    /**
     * Kinds of dashboard schedule tile; getBlocksForDashboard uses the kind to pick which blocks
     * to load.
     */
    public enum eScheduleTileType {current, myPlaner, block, category};

    /**
     * Loads candidate blocks for a dashboard tile, sorts them with BlockOrderComparator, then
     * keeps those matching a time rule. The current type always uses rule "current" and the block
     * type always uses "current+following"; the other types use the rule passed in. An unknown
     * rule logs and returns the sorted list unfiltered. Switching on a null String throws
     * NullPointerException, so category and myPlaner callers must pass a non-null rule. blockId
     * and categoryId are read only by the type that uses them.
     */
    public List<Block> getBlocksForDashboard(eScheduleTileType type, String rule, long blockId, long categoryId) {

        DayQueries dayQueries = DayQueries.getInstance();

        List<Block> resultList = new ArrayList<>();
        List<Block> blocks = new ArrayList<>();
        // Block times and the current time are all parsed with this one pattern, so only the time
        // of day is compared; the calendar day is checked separately through day ids.
        SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm:ss");


        // The current time is formatted here and parsed back later, so it carries the same date
        // part as the parsed block times.
        String time = Format.createSimpleDateFormat("HH:mm:ss").format(new Date());
        //Blocks loading
        switch (type) {
            case block:
                // getBlockById can return null, leaving a one-element list that holds null. A list
                // of one is never passed to the comparator, and the filters below log and skip
                // null entries.
                blocks.add(BlockQueries.getInstance().getBlockById(blockId));
                break;
            case current:
                // Every block of the current day, parents and sub-sessions; the "current" rule
                // then narrows them by time.
                blocks.addAll(BlockQueries.getInstance().getCurrentBlocks());
                rule = "current";
                break;
            case category:
                blocks.addAll(BlockQueries.getInstance().getBlocksByCategoryId(categoryId));
                break;
            case myPlaner:
                blocks.addAll(BlockQueries.getInstance().getMyPlaner());
                break;
            default:
                Log.e(TAG, "Dashboard: no type specified");
                break;
        }

        // Sort blocks for every type
        Collections.sort(blocks, new BlockOrderComparator());
        Block currentBlock;
        Date startTime;
        Date endTime = null;

        //Filter Blocks
        Day currentDay = DayQueries.getInstance().getCurrentDay();
        // A single-block tile shows that block as long as it is still running or upcoming.
        if(type == eScheduleTileType.block)
            rule = "current+following";
        // The cases share variables declared in earlier cases, since a switch block is one scope.
        switch (rule) {
            // Keeps blocks of the current day whose start is strictly before now and whose end is
            // strictly after now; a missing end counts as 24:00:00. For example, a block from
            // 10:00:00 to 11:00:00 is kept at 10:30:00 but dropped at exactly 10:00:00. With no
            // current day nothing is kept, and a parse error drops just that block.
            case "current":
                Iterator<Block> iterator = blocks.iterator();
                Date actualTime;
                while(iterator.hasNext()) {
                    currentBlock = iterator.next();
                    try {
                        if(currentBlock != null) {
                            String end = currentBlock.getEnd();
                            if(!Utils.hasContent(end)) {
                                endTime = dateFormatter.parse("24:00:00");
                            } else {
                                endTime = dateFormatter.parse(end);

                            }
                            startTime = dateFormatter.parse(currentBlock.getStart());
                            actualTime = dateFormatter.parse(time);
                            if(actualTime.after(startTime) && actualTime.before(endTime) && currentDay != null && currentBlock.getDay().getId() == currentDay.getId()) {
                                resultList.add(currentBlock);
                            }
                        } else {
                            Log.e(TAG, "current block is null");
                        }
                    } catch (Exception e) {

                    }
                }
                blocks = resultList; //Cant use addAll cuz it needs to be sorted
                break;
            // Keeps the next starting slot among blocks that start later today or lie on a
            // following day. The first accepted block fixes the start time, and later blocks are
            // kept only with that same start time. Because the list is sorted by day and start,
            // the first accepted block is the earliest upcoming one. For example, at 10:30 with
            // today's starts at 09:00, 11:00, 11:00 and 12:00, the two 11:00 blocks are kept.
            case "next":
                Date firstStartTime = null;
                Date actualTime2 = null;
                Iterator<Block> iterator2 = blocks.iterator();
                while(iterator2.hasNext()){
                    currentBlock = iterator2.next();
                    try {
                        if(currentBlock != null) {
                            startTime = dateFormatter.parse(currentBlock.getStart());
                            actualTime2 = dateFormatter.parse(time);
                            //Take blocks starting later today or on a following day, as long as they share the first matching start time
                            if(((currentDay != null && currentDay.getId() == currentBlock.getDay().getId() && actualTime2.before(startTime)) || dayQueries.getFollowingDays().contains(currentBlock.getDay().getId())) && (resultList.isEmpty() || firstStartTime == null || startTime.equals(firstStartTime))) {
                                // Set again on every accepted block; after the first match the
                                // value does not change, since later matches share it.
                                firstStartTime = dateFormatter.parse(currentBlock.getStart());
                                resultList.add(currentBlock);
                            }
                        } else {
                            Log.e(TAG, "current block is null");
                        }
                    } catch (Exception e) {

                    }
                }
                blocks = resultList; //Cant use addAll cuz it needs to be sorted
                break;
            // Keeps blocks of the current day that have not ended yet, with a missing end counted
            // as 24:00:00, and every block on a following day. For the block tile the loop stops
            // at the first kept block.
            case "current+following":
                Date actualTime1;
                // iterator was declared in the "current" case. It is in scope here but must be
                // assigned anew, because that case's assignment does not run when this case is
                // chosen.
                iterator = blocks.iterator();
                while(iterator.hasNext()) {
                    currentBlock = iterator.next();
                    try {
                        if(currentBlock != null) {
                            String end = currentBlock.getEnd();
                            if(!Utils.hasContent(end)) {
                                endTime = dateFormatter.parse("24:00:00");
                            } else {
                                endTime = dateFormatter.parse(end);

                            }
                            actualTime1 = dateFormatter.parse(time);

                            // Here the following-day test uses getDay_id, while the "next" case
                            // uses getDay().getId().
                            if((currentDay != null && currentBlock.getDay().getId() == currentDay.getId() && actualTime1.before(endTime)) || (dayQueries.getFollowingDays().contains(currentBlock.getDay_id()))) {
                                resultList.add(currentBlock);
                                if(type == eScheduleTileType.block) {
                                    // This break leaves the while loop, not the switch, so the
                                    // code after the loop still runs.
                                    break;
                                }
                            }

                        } else {
                            Log.e(TAG, "current block is null");
                        }
                    } catch (Exception e) {

                    }
                }
                blocks = resultList; //Cant use addAll cuz it needs to be sorted
                break;
            default:
                Log.e(TAG, "default");
                break;
        }

        // For the three known rules this is the filtered list; otherwise it is the sorted
        // candidates.
        return blocks;

    }

    /**
     * Returns visible blocks, parents and sub-sessions, linked to the given category. Only blocks
     * whose day's date is on or after today, as formatted by Format.DAY_FORMAT, are kept; the
     * comparison runs on the stored date values in SQL. Errors are swallowed and yield the blocks
     * found so far.
     */
    public List<Block> getBlocksByCategoryId(long categoryId) {

        List<Block> result = new ArrayList<>();
        // The order matches the placeholders: today's date, the link row's convention, then the
        // category id.
        String[] args = {Format.DAY_FORMAT.format(new Date()), mGlobalPrefs.getCurrentConventionString(), String.valueOf(categoryId)};
        // Inner joins, so blocks without a category link or a day row never match.
        String dayAndCatJoin = " JOIN Block_have_BlockCategory ON blocks."+BlockDao.Properties.Id.columnName
                + " = Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.Block_id.columnName
                + " JOIN days ON blocks."+BlockDao.Properties.Day_id.columnName
                + " = days." + DayDao.Properties.Id.columnName;
        String dayAndCatWhere = "days."+DayDao.Properties.Day_date.columnName + " >= ?" + " AND Block_have_BlockCategory."+BlockHaveBlockCategoryDao.Properties.Convention_id.columnName+" =? AND Block_have_BlockCategory."+BlockHaveBlockCategoryDao.Properties.BlockCategory_id.columnName + " =?";
        String select = getBlockSQL(dayAndCatJoin, dayAndCatWhere, "");


        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = mBlockDao.queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Concatenates the filtered agenda of each day in dayList order. Appointment placeholders are
     * never added, so the list contains no null entries.
     */
    public List<EventData> getExportList(List<AgendaFilterHelper.FilterData> filterList, List<Day> dayList, boolean isCatPreFiltered) {
        List<EventData> res = new ArrayList<>();
        for (Day currentDay : dayList) {
            res.addAll(getEventDataByFilter(filterList, currentDay, false, isCatPreFiltered));
        }
        return res;
    }

    /**
     * Builds one day's filtered agenda. getFilteredBlocks is called once for top-level blocks and
     * once for sub-sessions with the same filters. Custom events are added unless categories were
     * pre-filtered, and the lists are sorted and nested as in getEventDataByDay. With the planner
     * filter on, a planner sub-session whose parent was filtered out brings that parent back. For
     * example, if a child with Parent_id "40" passes and block 40 does not, block 40 is loaded and
     * added as a parent.
     */
    public List<EventData> getEventDataByFilter(List<AgendaFilterHelper.FilterData> filterList, Day day, boolean appointmentEnabled, boolean isCatPreFiltered) {
        List<EventData> result = new ArrayList<>();
        List<EventData> parentList = getFilteredBlocks(filterList, day.getId(), false);

        List<EventData> childList = getFilteredBlocks(filterList, day.getId(), true);


        if(!isCatPreFiltered) {
            //adding custom events
            for (CustomEvent current : getCustomEventsForDay(filterList, day.getId())) {
                EventData eventData = new EventData(day, current) {
                    @Override
                    public String initSearchTerm() {
                        return null;
                    }
                };
                parentList.add(eventData);
            }
        }

        if(appointmentEnabled) {
            result.add(null);
        }

        //adding empty blocks for myPlanner results
        boolean myPlaner = false;
        for (AgendaFilterHelper.FilterData data : filterList) {
            // The planner filter is recognized by its localized label text from L, the same
            // comparison getFilteredBlocks uses.
            if(data.getType().equals(AgendaFilterHelper.eType.GENERAL) && data.getName().equals(L.get("features//schedule//label//lbl_my_planner"))) {
                myPlaner = true;
                break;
            }
        }
        if(myPlaner) {
            List<String> parentIds = new ArrayList<>();
            for (EventData currentParent : parentList) {
                parentIds.add(String.valueOf(currentParent.mBlock.getId()));
            }
            for (EventData current : childList) {
                if(!parentIds.contains(current.mBlock.getParent_id())) {
                    // Parent_id must parse as a long and name an existing block row. The load here
                    // is shallow, and the entry takes the parent's stored InPlaner value.
                    Block missing = mBlockDao.load(Long.valueOf(current.mBlock.getParent_id()));
                    parentList.add(new EventData(missing.getDay(), missing, missing.getEvent(), missing.getInPlaner()) {
                        @Override
                        public String initSearchTerm() {
                            return null;
                        }
                    });
                    // Recording the loaded parent stops a second child of the same parent from
                    // loading and adding it again.
                    parentIds.add(String.valueOf(missing.getId()));
                }
            }
        }

        Collections.sort(parentList, new EventStartTimeComparator());
        Collections.sort(childList, new EventStartTimeComparator());

        for (EventData currentParent : parentList) {
            result.add(currentParent);
            for (EventData currentChild : childList) {
                if(currentChild.mBlock.getParent_id().equals(String.valueOf(currentParent.mBlock.getId()))) {
                    result.add(currentChild);
                }
            }
        }

        return result;
    }

    /**
     * Turns the filter list into SQL and returns the matching blocks of one day as agenda entries,
     * either top-level blocks or sub-sessions. CATEGORY names and ROOM names become quoted IN
     * lists. GENERAL entries switch on the planner and currently-running checks, which run in Java
     * after the query. When both checks are on they combine as either-or: a running block is kept
     * even if not in the planner, and a planner block is kept even if not running. Rows that fail
     * to load or parse are skipped.
     */
    private List<EventData> getFilteredBlocks(List<AgendaFilterHelper.FilterData> filterList, long day_id, boolean subSessions) {
        String categories = "";
        String rooms = "";
        boolean myPlanner = false;
        boolean running = false;


        for (AgendaFilterHelper.FilterData data : filterList) {
            switch (data.getType()) {
                case CATEGORY:
                    // Single quotes are doubled for the SQL literal, so O'Neil becomes 'O''Neil';
                    // the trailing comma is removed after the loop.
                    categories += "'" + String.valueOf(data.getName()).replace("'", "''") + "',";
                    break;
                case ROOM:
                    rooms += "'" + String.valueOf(data.getName()).replace("'", "''") + "',";
                    break;
                case GENERAL:
                    if(data.getName().equals(L.get("features//schedule//label//lbl_my_planner"))) {
                        myPlanner = true;
                    }
                    if(data.getName().equals(L.get("features//schedule//label//lbl_reminder"))) {
                        // reminders are not filtered here
                    }
                    if(data.getName().equals(L.get("features//schedule//label//lbl_currently_running"))) {
                        running = true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Trailing commas are stripped only from non-empty lists, and an empty filter type adds no
        // IN clause at all.
        if(!categories.isEmpty())
            categories = categories.substring(0, categories.length()-1);

        if(!rooms.isEmpty())
            rooms = rooms.substring(0, rooms.length()-1);

        List<EventData> result = new ArrayList<>();
        // Day id first, then the "null" text used by either Parent_id condition.
        String[] args = {String.valueOf(day_id), "null"};

        // Inner joins on events and days, so only blocks with an event row and a day row are
        // returned.
        String filterJoins = " JOIN events ON blocks."+BlockDao.Properties.Event_id.columnName
                + " = events." + EventDao.Properties.Id.columnName
                + " JOIN days ON blocks."+BlockDao.Properties.Day_id.columnName
                + " = days." + DayDao.Properties.Id.columnName;

        // The category tables are joined only when filtering by category name, so unfiltered
        // queries are not multiplied by category links.
        if(!categories.isEmpty()) {
            filterJoins += " JOIN Block_have_BlockCategory ON blocks."+BlockDao.Properties.Id.columnName
                    + " = Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.Block_id.columnName
                    + " JOIN BLOCK_CATEGORY ON Block_have_BlockCategory."+BlockHaveBlockCategoryDao.Properties.BlockCategory_id.columnName
                    + " = BLOCK_CATEGORY."+BlockCategoryDao.Properties.Id.columnName;
        }

        String filterWhere = "days." + DayDao.Properties.Id.columnName + " =? ";

        if(subSessions) {
            // For sub-sessions, both SQL NULL and the text "null" fail the != 'null' test.
            filterWhere += " AND blocks."+BlockDao.Properties.Parent_id.columnName+" !=? ";
        }else {
            filterWhere += " AND (blocks."+BlockDao.Properties.Parent_id.columnName+" IS NULL OR blocks."+BlockDao.Properties.Parent_id.columnName+" =? )";
        }

        if(!rooms.isEmpty())
            filterWhere += " AND blocks."+ BlockDao.Properties.Room.columnName + " IN ("+rooms+")";

        if(!categories.isEmpty())
            filterWhere += " AND BLOCK_CATEGORY."+BlockCategoryDao.Properties.Name.columnName+" IN ("+categories+")";

        // GROUP BY collapses the rows produced by several category links into one per block. It
        // sits in the where text so getBlockSQL's empty order adds nothing after it.
        filterWhere += " GROUP BY blocks."+BlockDao.Properties.Id.columnName;

        String select = getBlockSQL(filterJoins, filterWhere, "");


        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    // loadDeep pulls in the related day and event used to build the entry.
                    Block currentBlock = mDaoSession.getBlockDao().loadDeep(cursor.getLong(0));
                    if(running) {
                        try {
                            // Minute precision here, unlike the dashboard's seconds. Boundary
                            // minutes count as running because only after() is tested: a block
                            // from 10:00 to 11:00 is kept at 11:00 but not at 11:01.
                            String time = Format.createSimpleDateFormat("HH:mm").format(new Date());
                            SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm");
                            Date startTime = dateFormatter.parse(currentBlock.getStart());
                            Date actualTime = dateFormatter.parse(time);
                            Date endTime;
                            String end = currentBlock.getEnd();
                            if(!Utils.hasContent(end)) {
                                // A block without an end is treated as running until 24:00.
                                endTime = dateFormatter.parse("24:00");
                            } else {
                                endTime = dateFormatter.parse(end);
                            }
                            // A block not running now is dropped, unless the planner filter is
                            // also on and the block is in the planner.
                            if(startTime.after(actualTime) || actualTime.after(endTime)) {
                                if(!myPlanner) { //We need to check if it is because of the filter or planner if it doesent belong to the planner
                                    continue;
                                } else {
                                    if(!UserDataHelper.isInPlaner(currentBlock)) {
                                        continue;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // continue inside the do-while jumps to the cursor.moveToNext() test,
                            // so an unparsable time drops only this block.
                            continue;
                        }
                    }
                    if(!running && myPlanner) { //If myPlanner is filtered and the other filters passed check then the user data helper if a block is in the planner
                        if(!UserDataHelper.isInPlaner(currentBlock)) {
                            continue;
                        }
                    }

                    // Uses the InPlaner value stored on the block.
                    EventData eventData = new EventData(currentBlock.getDay(), currentBlock, currentBlock.getEvent(), currentBlock.getInPlaner()) {
                        @Override
                        public String initSearchTerm() {
                            return null;
                        }
                    };
                    result.add(eventData);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Searches events, speakers and custom events of the current convention and returns entries
     * nested parent, then children. The term is split on single spaces and each word becomes a
     * LIKE pattern, so "data sci" gives %data% and %sci%, and a field matches only when it
     * contains every word. A non-empty catIds limits blocks to those categories, and isPlaner
     * limits them to planner blocks. Sub-sessions whose parent did not match bring the parent in
     * as an entry without a search term.
     */
    public List<EventData> getBlocksBySearch(String searchTerm, List<Long> catIds, boolean isPlaner) {
        List<EventData> result = new ArrayList<>();

        String[] searchterms = searchTerm.split(" ");
        String[] searchTerms = new String[searchterms.length];
        for (int i = 0; i < searchterms.length; i++) {
            // quotes are doubled because the terms are put into SQL string literals
            searchTerms[i] = "%" + searchterms[i].replace("'", "''") + "%";
        }

        // The convention fills the first placeholder and the "null" text fills the Parent_id
        // placeholder, for both the parent and the sub-session statement.
        String[] args = {mGlobalPrefs.getCurrentConventionString(), "null"};

        String categories = "";
        if(catIds != null && catIds.size() > 0) {
            for (Long id : catIds) {
                categories += id + ",";
            }
            categories = categories.substring(0, categories.length()-1);
        }

        List<EventData> parentList = new ArrayList<>();
        List<String> parentIds = new ArrayList<>();

        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(getSearchBlocksSQLStatement(false, categories, isPlaner, searchTerms), args);

            if (cursor.moveToFirst()) {
                do {
                    // Ids of matched parents, kept as text so children can be checked against them
                    // by Parent_id.
                    parentIds.add(String.valueOf(cursor.getLong(0)));
                    // SELECT * returns the blocks columns first, so these indexes read the blocks
                    // table's own columns by position; a change in that table's column order
                    // changes what they read. Boolean.valueOf is true only for the text "true", in
                    // any case.
                    EventData eventData = new EventData(
                            mDaoSession.getDayDao().load(cursor.getLong(9)),
                            mDaoSession.getBlockDao().loadDeep(cursor.getLong(0)),
                            mDaoSession.getEventDao().loadDeep(cursor.getLong(8)),
                            Boolean.valueOf(cursor.getString(4))) {
                        @Override
                        public String initSearchTerm() {
                            // Search results report the query text through initSearchTerm, unlike
                            // the agenda listings, which return null.
                            return searchTerm;
                        }
                    };
                    parentList.add(eventData);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }

        //adding custom events

        for (CustomEvent current : getCustomEventsBySearch(searchTerms)) {
            EventData eventData = new EventData(mDaoSession.getDayDao().load(current.getDayId()), current) {
                @Override
                public String initSearchTerm() {
                    return null;
                }
            };
            parentList.add(eventData);
        }

        List<EventData> childList = new ArrayList<>();

        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(getSearchBlocksSQLStatement(true, categories, isPlaner, searchTerms), args);

            if (cursor.moveToFirst()) {
                do {
                    EventData eventData = new EventData(
                            mDaoSession.getDayDao().load(cursor.getLong(9)),
                            mDaoSession.getBlockDao().loadDeep(cursor.getLong(0)),
                            mDaoSession.getEventDao().loadDeep(cursor.getLong(8)),
                            Boolean.valueOf(cursor.getString(4))) {
                        @Override
                        public String initSearchTerm() {
                            return searchTerm;
                        }
                    };
                    childList.add(eventData);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }


        for (EventData current : childList) {//check for missing parent
            if(!parentIds.contains(current.mBlock.getParent_id())) {
                // As in getEventDataByFilter, Parent_id must parse as a long and name an existing
                // block row.
                Block missing = mBlockDao.load(Long.valueOf(current.mBlock.getParent_id()));
                parentList.add(new EventData(missing.getDay(), missing, missing.getEvent(), missing.getInPlaner()) {
                    @Override
                    public String initSearchTerm() {
                        return null;
                    }
                });
                parentIds.add(String.valueOf(missing.getId()));
            }
        }

        // Sorting happens after the missing parents are added, so they take their place by start
        // time.
        Collections.sort(parentList, new EventStartTimeComparator());
        Collections.sort(childList, new EventStartTimeComparator());

        for (EventData currentParent : parentList) {
            result.add(currentParent);
            for (EventData currentChild : childList) {
                if(currentChild.mBlock.getParent_id().equals(String.valueOf(currentParent.mBlock.getId()))) {
                    result.add(currentChild);
                }
            }
        }

        return result;
    }

    /**
     * Assembles the search SELECT. Events and days are inner-joined, and the category tables only
     * when catIds is non-empty. Speakers and persons are left-joined, so events without speakers
     * can still match on name or description. The text condition is four OR-joined groups for
     * event name, event description, speaker last name and first name, each requiring every term;
     * AND binds tighter than OR, so the groups need no inner parentheses. The terms are written in
     * as literals, so their quotes must already be doubled.
     */
    private String getSearchBlocksSQLStatement(boolean subSessions, String catIds, boolean isPlaner, String[] searchTerms) {
        String select = "SELECT DISTINCT * FROM blocks";

        select += " JOIN events"
                + " ON blocks." + BlockDao.Properties.Event_id.columnName
                + " = events." + EventDao.Properties.Id.columnName

                + " JOIN days"
                + " ON blocks." + BlockDao.Properties.Day_id.columnName
                + " = days." + DayDao.Properties.Id.columnName;

        if(!catIds.isEmpty()) {
            select += " JOIN Block_have_BlockCategory ON blocks."+BlockDao.Properties.Id.columnName
                    + " = Block_have_BlockCategory." + BlockHaveBlockCategoryDao.Properties.Block_id.columnName
                    + " JOIN BLOCK_CATEGORY ON Block_have_BlockCategory."+BlockHaveBlockCategoryDao.Properties.BlockCategory_id.columnName
                    + " = BLOCK_CATEGORY."+BlockCategoryDao.Properties.Id.columnName;
        }

        select += " LEFT OUTER JOIN events_have_speakers"
                + " ON events." + EventDao.Properties.Id.columnName
                + " = events_have_speakers." + EventsHaveSpeakersDao.Properties.Event_id.columnName

                + " LEFT OUTER JOIN person"
                + " ON events_have_speakers." + EventsHaveSpeakersDao.Properties.Speaker_id.columnName
                + " = person." + PersonDao.Properties.ID.columnName

                + " LEFT OUTER JOIN Block_have_UserGroup"
                + " ON blocks." + BlockDao.Properties.Id.columnName
                + " = Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.Block_id.columnName;

        // Blocks in one of the user's groups and blocks without a user-group row; the planner and
        // category conditions added below hold for both.
        select += " WHERE blocks."+BlockDao.Properties.Convention_id.columnName
                +" =? AND ( Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName
                + " IN (" + getUserGroupsForQueries() + ")"
                //including blocks without usergroup
                + " OR Block_have_UserGroup." + BlockHaveUserGroupDao.Properties.UserGroup_id.columnName
                + " IS NULL )";

        // The planner flag is written in as the literal 1, adding no placeholder.
        if(isPlaner) {
            select += " AND blocks." + BlockDao.Properties.InPlaner.columnName+ " =1";
        }

        if(!catIds.isEmpty()) {
            // catIds is the comma list built by getBlocksBySearch.
            select += " AND BLOCK_CATEGORY."+BlockCategoryDao.Properties.Id.columnName+" IN ("+catIds+")";
        }

        select += " AND (";

        for (int i = 0; i < searchTerms.length; i++) {
            select += "events." + EventDao.Properties.Name.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }
        select += " OR ";

        for (int i = 0; i < searchTerms.length; i++) {
            select += "events." + EventDao.Properties.Desc.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }

        select += " OR ";
        for (int i = 0; i < searchTerms.length; i++) {
            select += "person." + PersonDao.Properties.Lastname.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }

        select += " OR ";
        for (int i = 0; i < searchTerms.length; i++) {
            select += "person." + PersonDao.Properties.Firstname.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }
        select+=")";


        // Added after the text condition so this placeholder comes last, matching the "null" value
        // at the end of the args array.
        if(subSessions) {
            select += " AND blocks."+BlockDao.Properties.Parent_id.columnName+" !=? ";
        } else {
            select += " AND (blocks." + BlockDao.Properties.Parent_id.columnName + " IS NULL OR blocks." + BlockDao.Properties.Parent_id.columnName + " =? )";
        }

        select += " GROUP BY blocks."+ BlockDao.Properties.Id.columnName;

        return select;
    }

    /**
     * Returns the block with this id, or null when it does not exist, belongs to another
     * convention, is hidden by the user-group rule, or any error occurs. DISTINCT on the id leaves
     * at most one row, so the loop runs at most once.
     */
    public Block getBlockById(long blockId) {
        Block result = null;

        String[] args = new String[]{ String.valueOf(blockId) };
        String queryString = "blocks."+BlockDao.Properties.Id.columnName+" =?";
        String statement = getBlockSQL("", queryString, "");

        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(statement, args);

            if (cursor.moveToFirst()) {
                do {
                    result = mBlockDao.queryDeep("WHERE T." + BlockDao.Properties.Convention_id.columnName
                            + " =? AND T."+ BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns all visible blocks, parents and sub-sessions, of the current day for the current
     * convention, with no time check; the dashboard applies that. With no current day the id stays
     * -1 and the query asks for a day id of -1.
     */
    public List<Block> getCurrentBlocks() {
        long id = -1;

        List<Block> result = new ArrayList<>();
        Day day = DayQueries.getInstance().getCurrentDay();
        if(day != null)
            id = day.getId();
        String[] args = new String[]{ mGlobalPrefs.getCurrentConventionString(), String.valueOf(id)};

        String join = " JOIN days ON blocks."+BlockDao.Properties.Day_id.columnName + " = days."+DayDao.Properties.Id.columnName;

        String where = "days."+DayDao.Properties.Convention_id.columnName + " =? AND days."+DayDao.Properties.Id.columnName+" =?";
        
        String statement = getBlockSQL(join, where, "");
        
        try {
            Cursor cursor = mDaoSession.getDatabase().rawQuery(statement, args);

            if (cursor.moveToFirst()) {
                do {
                    result.add(mBlockDao.queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName+" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the visible blocks of the current convention whose InPlaner column equals 1,
     * unsorted.
     */
    public List<Block> getMyPlaner() {
        List<Block> result = new ArrayList<>();
        String[] args = new String[] { "1"};
        String where = "blocks." + BlockDao.Properties.InPlaner.columnName+" =?";

        String select = getBlockSQL("", where, "");


        try {

            Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);

            if (cursor.moveToFirst()) {
                do {
                    Block block = mBlockDao.queryDeep("WHERE T."+ BlockDao.Properties.Convention_id.columnName + " =? AND T."+BlockDao.Properties.Id.columnName +" =?", mGlobalPrefs.getCurrentConventionString(), String.valueOf(cursor.getLong(0))).get(0);
                    result.add(block);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the non-deleted custom events of one day in the current convention. Any CATEGORY or
     * ROOM filter makes the result empty, although the query still runs. The currently-running
     * filter applies only when the planner filter is absent; with both, every event is kept. It
     * keeps only events whose start is not after now and whose end is not before now, with a
     * missing end counting as 24:00. A null or empty filter list keeps everything.
     */
    public List<CustomEvent> getCustomEventsForDay(List<AgendaFilterHelper.FilterData> filterList, long dayId) {
        // Four values for four placeholders: deleted flag 0, the day id, the convention, and
        // deleted flag 0 again for the second Deleted test.
        String[] args = {
                "0",
                String.valueOf(dayId),
                mGlobalPrefs.getCurrentConventionString(),
                "0" };
        boolean onlyRunning = false;
        boolean onlyMyPlanner = false;
        boolean isCatRoomFiltered = false; //hiding custom events for filtered schedule view...

        if(filterList != null && filterList.size() > 0) {
            for (AgendaFilterHelper.FilterData data : filterList) {
                if(data.getType().equals(AgendaFilterHelper.eType.CATEGORY) || data.getType().equals(AgendaFilterHelper.eType.ROOM)) {
                    isCatRoomFiltered = true;
                    // Stopping at the first category or room entry is enough, since that alone
                    // hides every custom event; flags from later entries stay unset but are not
                    // needed.
                    break;
                }
                if(data.getType().equals(AgendaFilterHelper.eType.GENERAL) && data.getName().equals(L.get("features//schedule//label//lbl_currently_running"))) {
                    onlyRunning = true;
                }
                if(data.getType().equals(AgendaFilterHelper.eType.GENERAL) && data.getName().equals(L.get("features//schedule//label//lbl_my_planner"))) {
                    onlyMyPlanner = true;
                }
            }
        }

        ArrayList<CustomEvent> res = new ArrayList<>();
        String select = "SELECT " + CustomEventDao.Properties.Id.columnName + " FROM CUSTOM_EVENT WHERE "
                + CustomEventDao.Properties.Deleted.columnName + " =? AND "
                + CustomEventDao.Properties.DayId.columnName + " =?";

        select += " AND " + CustomEventDao.Properties.Convention_id.columnName + " =? AND "
                + CustomEventDao.Properties.Deleted.columnName + "=?";


        // Not wrapped in try, so a query error propagates to the caller.
        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if(!isCatRoomFiltered) { //hiding custom events for filtered schedule view...
                    CustomEvent current = mDaoSession.getCustomEventDao().load(cursor.getLong(0));
                    if (onlyRunning && !onlyMyPlanner) {
                        try {
                            String time = Format.createSimpleDateFormat("HH:mm").format(new Date());
                            SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm");
                            Date startTime = dateFormatter.parse(current.getStart());
                            Date actualTime = dateFormatter.parse(time);
                            Date endTime;
                            String end = current.getEnd();
                            if (!Utils.hasContent(end)) {
                                endTime = dateFormatter.parse("24:00");
                            } else {
                                endTime = dateFormatter.parse(end);
                            }
                            if (startTime.after(actualTime)) {
                                // continue in a do-while evaluates the moveToNext() condition, so
                                // the loop advances to the next row.
                                continue;
                            }
                            if (actualTime.after(endTime)) {
                                continue;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    res.add(current);
                }
            } while (cursor.moveToNext());
        }

        // The cursor is closed once all rows are read.
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return res;
    }

    /**
     * Returns non-deleted custom events of the current convention whose title contains every
     * pattern or whose description contains every pattern. The patterns are used as SQL literals,
     * so they must arrive with % wrappers and doubled quotes, as getBlocksBySearch prepares them.
     */
    public List<CustomEvent> getCustomEventsBySearch(String[] searchTerms) {

        String[] args = {
                "0",
                mGlobalPrefs.getCurrentConventionString()};
        ArrayList<CustomEvent> res = new ArrayList<>();
        String select = "SELECT " + CustomEventDao.Properties.Id.columnName + " FROM CUSTOM_EVENT WHERE "
                + CustomEventDao.Properties.Deleted.columnName + " =?";

        select += " AND " + CustomEventDao.Properties.Convention_id.columnName + " =? AND (";

        for (int i = 0; i < searchTerms.length; i++) {
            select += "CUSTOM_EVENT." + CustomEventDao.Properties.Title.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }
        select += " OR ";

        for (int i = 0; i < searchTerms.length; i++) {
            select += "CUSTOM_EVENT." + CustomEventDao.Properties.Description.columnName + " LIKE '" + searchTerms[i] + "'";
            if (i != (searchTerms.length - 1)) {
                select += " AND ";
            }
        }
        select += ")";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(mDaoSession.getCustomEventDao().load(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns custom events of the current convention that are not deleted and are flagged
     * NeedSync. The convention column name comes from BlockDao, so CUSTOM_EVENT must have a column
     * of that same name.
     */
    public List<CustomEvent> getCustomEvents() {
        String[] args = {
                "0",
                "1",
                mGlobalPrefs.getCurrentConventionString() };
        ArrayList<CustomEvent> res = new ArrayList<>();
        String select = "SELECT "
                + CustomEventDao.Properties.Id.columnName
                + " FROM CUSTOM_EVENT WHERE "
                + CustomEventDao.Properties.Deleted.columnName
                + " =? AND "
                + CustomEventDao.Properties.NeedSync.columnName
                + " =? ";

        select += " AND " + BlockDao.Properties.Convention_id.columnName + " =?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(mDaoSession.getCustomEventDao().load(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns every custom event of the current convention flagged Deleted, regardless of
     * NeedSync.
     */
    public List<CustomEvent> getDeletedCustomEvents() {
        String[] args = {
                "1",
                mGlobalPrefs.getCurrentConventionString()
        };
        ArrayList<CustomEvent> res = new ArrayList<>();
        String select = "SELECT "
                + CustomEventDao.Properties.Id.columnName
                + " FROM CUSTOM_EVENT WHERE "
                + CustomEventDao.Properties.Deleted.columnName
                + " =?";

        select += " AND " + BlockDao.Properties.Convention_id.columnName + " =?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(mDaoSession.getCustomEventDao().load(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns ids of current-convention blocks that are in the planner and still flagged
     * NeedPlannerSync.
     */
    public List<Long> getAddedMyPlanerBlocks() {
        String[] args = {
                "1",
                "1",
                mGlobalPrefs.getCurrentConventionString() };
        ArrayList<Long> res = new ArrayList<>();
        String select = "SELECT "
                + BlockDao.Properties.Id.columnName
                + " FROM blocks WHERE "
                + BlockDao.Properties.InPlaner.columnName
                + " =? AND "
                + BlockDao.Properties.NeedPlannerSync.columnName
                + " =?";

        select += " AND " + BlockDao.Properties.Convention_id.columnName + " =?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns ids of current-convention blocks that are out of the planner but still flagged
     * NeedPlannerSync, the counterpart of getAddedMyPlanerBlocks.
     */
    public List<Long> getRemovedMyPlanerBlocks() {
        String[] args = {
                "0",
                "1",
                mGlobalPrefs.getCurrentConventionString() };
        ArrayList<Long> res = new ArrayList<>();
        String select = "SELECT "
                + BlockDao.Properties.Id.columnName
                + " FROM blocks WHERE "
                + BlockDao.Properties.InPlaner.columnName
                + " =? AND "
                + BlockDao.Properties.NeedPlannerSync.columnName
                + " =? AND "
                + BlockDao.Properties.Convention_id.columnName
                + " =?";

        Cursor cursor = mDaoSession.getDatabase().rawQuery(select, args);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                res.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return res;
    }

    /**
     * Replaces stored custom events with the server's appointments. Because the three conditions
     * are ORed, the delete first removes every row of conventionId, plus every Deleted or IsTemp
     * row of any convention. Each appointment then becomes a custom event with its id, text,
     * times, day and convention, and with Deleted, IsTemp and NeedSync cleared. All of them are
     * written in one transaction by insertOrReplaceInTx. A null or empty list leaves the table
     * with only the rows the delete kept.
     */
    public void updateCustomEvents(List<UserDataRequest.AppointmentData> updateList, String conventionId) {

        CustomEventDao customEventDao = mDaoSession.getCustomEventDao();
        QueryBuilder<CustomEvent> deleteQuery = customEventDao.queryBuilder();

        // Without detaching, entities already cached by the DAO remain in its identity scope, so
        // the load below can still hand back such an object; it is then overwritten field by
        // field.
        deleteQuery.whereOr(CustomEventDao.Properties.Convention_id.eq(conventionId), CustomEventDao.Properties.Deleted.eq(1), CustomEventDao.Properties.IsTemp.eq(1)).buildDelete().executeDeleteWithoutDetachingEntities();

        if(updateList != null && !updateList.isEmpty()) {
            List<CustomEvent> importList = new ArrayList<>();
            for (UserDataRequest.AppointmentData current : updateList) {

                //update and import
                CustomEvent customEvent = customEventDao.load(current.getAppointment_id());
                if(customEvent == null) {
                    customEvent = new CustomEvent();
                }
                customEvent.setId(current.getAppointment_id());
                customEvent.setDeleted(false);
                customEvent.setTitle(current.getTitle());
                customEvent.setDescription(current.getText());
                try {
                    if (!GlobalPreferences.getInstance().getTimeFormat().equals("24")) {
                        Date startDate = Format.TIME_FORMAT_GER.parse(current.getStart());
                        customEvent.setStart(Format.TIME_FORMAT_ENG.format(startDate));
                        if (current.getEnd() != null) {
                            Date endDate = Format.TIME_FORMAT_GER.parse(current.getEnd());
                            customEvent.setEnd(Format.TIME_FORMAT_ENG.format(endDate));
                        }
                    }
                } catch (Exception e) {
                    customEvent.setStart(current.getStart());
                    customEvent.setEnd(current.getEnd()==null ? "" : current.getEnd());
                }
                customEvent.setStart(current.getStart());
                customEvent.setEnd(current.getEnd());
                // The appointment's day id must refer to a stored day; that day's date is copied
                // onto the event.
                customEvent.setDate(DayQueries.getInstance().getDay(current.getDay_id()).getDay_date());
                customEvent.setModifiedUnixTs(String.valueOf(current.getModified_unix_ts()));
                customEvent.setDayId(current.getDay_id());
                // conventionId must be numeric text.
                customEvent.setConvention_id(Long.valueOf(conventionId));
                customEvent.setIsTemp(false);
                // NeedSync false keeps imported events out of getCustomEvents.
                customEvent.setNeedSync(false);

                importList.add(customEvent);
            }
            customEventDao.insertOrReplaceInTx(importList);
        }
    }

    /**
     * Sets the planner from a server list of block ids. It first clears InPlaner and
     * NeedPlannerSync on all blocks of the preferences' current convention. It then marks each
     * listed block found in conventionId as in the planner and synced, and flags that block's
     * event too. Ids with no matching block are ignored. Events and blocks are each written in one
     * update transaction, and only when their list is not empty.
     */
    public void updateMyPlanner(List<String> updateList, String conventionId) {
        resetMyPlannerBlocks();
        if(updateList != null && !updateList.isEmpty()) {
            BlockDao blockDao = mDaoSession.getBlockDao();
            List<Block> updateListBlocks = new ArrayList<>();
            List<Event> updateListEvents = new ArrayList<>();
            for (String current : updateList) {
                // unique() returns null when nothing matches and throws when more than one row
                // matches the id and convention.
                Block updateBlock = blockDao.queryBuilder().where(BlockDao.Properties.Id.eq(current), BlockDao.Properties.Convention_id.eq(conventionId)).unique();
                if(updateBlock!=null) {
                    updateBlock.setNeedPlannerSync(false);
                    updateBlock.setInPlaner(true);
                    Event event = updateBlock.getEvent();
                    if(event != null) {
                        event.setIsInPlanner(true);
                        updateListEvents.add(event);
                    }
                    updateListBlocks.add(updateBlock);
                }
            }
            if(!updateListEvents.isEmpty()) {
                mDaoSession.getEventDao().updateInTx(updateListEvents);
            }
            if(!updateListBlocks.isEmpty()) {
                mDaoSession.getBlockDao().updateInTx(updateListBlocks);
            }
        }
    }

    /**
     * Clears InPlaner and NeedPlannerSync on every block of the current convention. rawQuery only
     * prepares the statement; stepping the cursor with moveToFirst is what makes SQLite run the
     * UPDATE. The cursor calls below are therefore needed, even though no rows come back.
     */
    public void resetMyPlannerBlocks() {
        String update = "UPDATE blocks SET "
                + BlockDao.Properties.InPlaner.columnName
                + "=?,"
                + BlockDao.Properties.NeedPlannerSync.columnName
                + "=?"
                + " WHERE "
                + BlockDao.Properties.Convention_id.columnName
                + "=?";
        Cursor cursor = mDaoSession.getDatabase().rawQuery(update, new String[] {"0", "0", mGlobalPrefs.getCurrentConventionString()});
        if(cursor != null && cursor.moveToFirst()) {
            while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    /**
     * Same as resetMyPlannerBlocks but for every convention, since the UPDATE has no WHERE clause.
     */
    public void resetAllMyPlannerBlocks() {
        String update = "UPDATE blocks SET "
                + BlockDao.Properties.InPlaner.columnName
                + "=?,"
                + BlockDao.Properties.NeedPlannerSync.columnName
                + "=?";
        Cursor cursor = mDaoSession.getDatabase().rawQuery(update, new String[] {"0", "0"});
        if(cursor != null && cursor.moveToFirst()) {
            while (cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Orders blocks by day date, then start text, then end text when both blocks have an end, then
     * event name and finally room, the last two ignoring case. For example, two blocks on one day
     * both starting at "10:00:00", one ending "11:00:00" and one with no end, skip the end step
     * and are ordered by event name. Each block must have whatever value a step it reaches reads;
     * a null day, start, event name or room there throws NullPointerException.
     */
    private class BlockOrderComparator implements Comparator<Block> {

        @Override
        public int compare(Block block, Block other) {

            boolean dayCheck = block.getDay().getDay_date().compareTo(other.getDay().getDay_date()) == 0;

            if(!dayCheck) {
                return block.getDay().getDay_date().compareTo(other.getDay().getDay_date());
            }

            boolean startCheck = block.getStart().compareTo(other.getStart()) == 0;

            if(!startCheck) {
                return block.getStart().compareTo(other.getStart());
            }

            boolean endCheck = Utils.hasContent(block.getEnd()) && Utils.hasContent(other.getEnd());

            // end times are only compared when both blocks have one
            if(endCheck && block.getEnd().compareTo(other.getEnd()) != 0) {
                return block.getEnd().compareTo(other.getEnd());
            }

            boolean nameCheck = block.getEvent().getName().compareToIgnoreCase(other.getEvent().getName()) == 0;

            if(!nameCheck) {
                return block.getEvent().getName().compareToIgnoreCase(other.getEvent().getName());
            }

            return block.getRoom().compareToIgnoreCase(other.getRoom());

        }
    }


}
