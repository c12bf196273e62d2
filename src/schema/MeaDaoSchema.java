/*
 * Builds the greenDAO model of the app's local SQLite database in memory, then hands it to
 * DaoGenerator, which writes the Java sources. Each addEntity call becomes a table, and the
 * add*Property calls become its columns in call order. addToOne and addToMany add lazily loaded
 * links that join on a given Property, so the Property objects kept in locals tie each foreign-key
 * column to its relation. A relation can only name an entity whose local already exists, so the
 * to-many links from Event and Day come after Block is created. Nothing is written until the whole
 * schema is built, at the end of main.
 */
import java.io.File;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Index;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * greenDAO schema of the app (package net.caldetra.mea.model.greenDao). Run at build time by the
 * generate-sources step of pom.xml: args[0] is the output folder of the generated entities, DAOs,
 * DaoMaster and DaoSession. Block is written by hand (model/greenDao/Block.java), so only its DAO
 * is generated; its property order is the order of the Block constructor.
 *
 * Table names that raw SQL in the query classes spells out are set with setDbName. Booleans are
 * stored as INTEGER 0/1, ids of server objects are the server ids.
 */
public class MeaDaoSchema {

    /**
     * Java package of every generated class. The Colors custom type is also looked up in it, so
     * ConventionIdConverter has to live in this same package.
     */
    private static final String PACKAGE = "net.caldetra.mea.model.greenDao";

    public static void main(String[] args) throws Exception {
        // The 1 becomes the schema version of the generated DaoMaster. An existing database is
        // only treated as upgraded when this number rises, so tables already on a device are not
        // rebuilt when columns here change under the same number.
        Schema schema = new Schema(1, PACKAGE);

        // ---- conventions and agenda ----
        Entity convention = schema.addEntity("Convention");
        // notNull on the key gives a primitive long id, so a Convention row must be given its id
        // before insert. Day, Block and BlockCategory point to this key through their
        // convention_id columns.
        convention.addLongProperty("id").primaryKey().notNull();
        convention.addStringProperty("name");
        // Path of the feature image, or the text "null" for none.
        convention.addStringProperty("feature_image");
        // "yyyy-MM-dd"
        convention.addStringProperty("start");
        // Same text format as start. Because the year comes first, sorting these strings as text
        // also sorts them by date.
        convention.addStringProperty("end");
        convention.addStringProperty("city");
        convention.addStringProperty("country");
        // true for a community, false or null for a convention
        convention.addBooleanProperty("community");

        Entity day = schema.addEntity("Day");
        // setDbName changes only the table name. The columns still get the generated upper-case
        // names, such as DAY_DATE and CONVENTION_ID.
        day.setDbName("days");
        day.addLongProperty("id").primaryKey().notNull();
        // "yyyy-MM-dd", compared as text
        day.addStringProperty("day_date");
        // addToOne takes the Property itself, not the builder that add*Property returns, hence
        // getProperty(). The local is kept so the relation joins on exactly this column.
        Property dayConvention = day.addLongProperty("convention_id").getProperty();
        // Day.getConvention() loads the Convention whose id equals convention_id on first use and
        // caches it by that key. The Day must be attached to a DaoSession (loaded or inserted
        // through its DAO) before the link is followed.
        day.addToOne(convention, dayConvention, "convention");

        Entity note = schema.addEntity("Note");
        // One note per event.
        note.addLongProperty("event_id").primaryKey().notNull();
        note.addStringProperty("text");
        // Format.ORIGIN_DATE_TIME_FORMAT
        note.addStringProperty("time");
        note.addLongProperty("modifiedUnixTS");
        note.addBooleanProperty("deleted");
        note.addBooleanProperty("needSync");
        note.addLongProperty("convention_id");
        // An active Note carries its DaoSession, so a loaded note can call update(), refresh() and
        // delete() on itself. A note made with new must first go through NoteDao.
        note.setActive(true);

        Entity event = schema.addEntity("Event");
        event.setDbName("events");
        // Kept as a Property because it is both the table key and the join column of the note link
        // below.
        Property eventId = event.addLongProperty("id").primaryKey().notNull().getProperty();
        event.addStringProperty("name");
        // desc is an SQL keyword. greenDAO quotes its column names in the statements it generates,
        // but raw SQL that names the DESC column has to quote it as well.
        event.addStringProperty("desc");
        // "event" or "separator"
        event.addStringProperty("type");
        event.addBooleanProperty("isInPlanner");
        // Not notNull, so the generated field is a Float object and a missing rating (null) stays
        // distinct from 0.
        event.addFloatProperty("userRating");
        event.addBooleanProperty("showTime");
        // feature flags of the session
        event.addBooleanProperty("planner");
        event.addBooleanProperty("notes");
        event.addBooleanProperty("question");
        event.addBooleanProperty("eventrating");
        event.addStringProperty("hasDetail");
        // A plain column with no relation. Queries can filter on it, but Event gets no
        // getConvention().
        event.addLongProperty("convention_id");
        // The note row of this event has the event id as its key.
        event.addToOne(note, eventId, "note");

        Entity block = schema.addEntity("Block");
        block.setDbName("blocks");
        // Hand-written entity: only the DAO is generated.
        block.setSkipGeneration(true);
        Property blockId = block.addLongProperty("id").primaryKey().notNull().getProperty();
        block.addStringProperty("start");
        block.addStringProperty("end");
        block.addStringProperty("room");
        block.addBooleanProperty("inPlaner");
        block.addBooleanProperty("needPlannerSync");
        // decimal text of the parent block id; NULL or "null" for top-level blocks
        block.addStringProperty("parent_id");
        block.addStringProperty("roomLink");
        // These three Property objects back the to-one links below and are reused for the to-many
        // lists on Event and Day. Both sides therefore join on the same columns.
        Property blockEvent = block.addLongProperty("Event_id").getProperty();
        Property blockDay = block.addLongProperty("Day_id").getProperty();
        Property blockConvention = block.addLongProperty("convention_id").getProperty();
        // Each to-one link is resolved lazily and cached together with the key it was loaded for.
        // After Event_id changes, the next getEvent() loads the event again.
        block.addToOne(event, blockEvent, "event");
        block.addToOne(day, blockDay, "day");
        block.addToOne(convention, blockConvention, "convention");
        // Active while generation is skipped, so the generated BlockDao attaches each loaded Block
        // to the session through methods such as __setDaoSession. The hand-written class must
        // provide them.
        block.setActive(true);

        // On first call, Event.getBlockList() queries the blocks whose Event_id equals the event's
        // id and keeps that list. resetBlockList() drops it, so blocks changed elsewhere are seen
        // on the next call.
        event.addToMany(block, blockEvent, "blockList");
        // The same link for days, through Day_id. A block therefore appears both in its event's
        // list and in its day's list.
        day.addToMany(block, blockDay, "blockList");

        Entity blockCategory = schema.addEntity("BlockCategory");
        // default table name BLOCK_CATEGORY is used in raw SQL
        blockCategory.addLongProperty("id").primaryKey().notNull();
        blockCategory.addStringProperty("name");
        // "#rrggbb"
        blockCategory.addStringProperty("color");
        blockCategory.addIntProperty("position");
        Property blockCategoryConvention = blockCategory.addLongProperty("convention_id").getProperty();
        blockCategory.addToOne(convention, blockCategoryConvention, "convention");

        Entity blockHaveBlockCategory = schema.addEntity("BlockHaveBlockCategory");
        blockHaveBlockCategory.setDbName("Block_have_BlockCategory");
        // addIdProperty adds a nullable Long key in column _id. A row inserted with a null id is
        // given a new rowid by SQLite.
        blockHaveBlockCategory.addIdProperty();
        Property bhbcBlock = blockHaveBlockCategory.addLongProperty("Block_id").getProperty();
        Property bhbcCategory = blockHaveBlockCategory.addLongProperty("BlockCategory_id").getProperty();
        blockHaveBlockCategory.addLongProperty("convention_id");
        // A block's categories are reached in two steps. Block.getHaveBlockCategory() returns the
        // link rows whose Block_id equals the block id, and each row's getBlockCategory() loads
        // the category by BlockCategory_id.
        blockHaveBlockCategory.addToOne(blockCategory, bhbcCategory, "blockCategory");
        // The list is declared on block. The link row itself has no to-one back to Block.
        block.addToMany(blockHaveBlockCategory, bhbcBlock, "haveBlockCategory");

        Entity blockHaveUserGroup = schema.addEntity("BlockHaveUserGroup");
        blockHaveUserGroup.setDbName("Block_have_UserGroup");
        blockHaveUserGroup.addIdProperty();
        Property bhugBlock = blockHaveUserGroup.addLongProperty("Block_id").getProperty();
        // UserGroup_id is only a value: no link to UserGroup is generated, so reaching the group
        // takes a separate lookup by this id.
        blockHaveUserGroup.addLongProperty("UserGroup_id");
        blockHaveUserGroup.addLongProperty("convention_id");
        block.addToMany(blockHaveUserGroup, bhugBlock, "haveUserGroup");

        // The autoincrement on the key below makes SQLite never reuse the id of a deleted row. In
        // the tables without it, a freed highest id can be handed out again.
        Entity customEvent = schema.addEntity("CustomEvent");
        // default table name CUSTOM_EVENT is used in raw SQL
        customEvent.addIdProperty().autoincrement();
        customEvent.addStringProperty("title");
        customEvent.addStringProperty("description");
        // "HH:mm"
        customEvent.addStringProperty("start");
        customEvent.addStringProperty("end");
        // the day_date of its day
        customEvent.addStringProperty("date");
        // dayId refers to days.id by value only; no relation is generated for it.
        customEvent.addLongProperty("dayId");
        customEvent.addBooleanProperty("deleted");
        customEvent.addBooleanProperty("needSync");
        customEvent.addBooleanProperty("isTemp");
        // same column name as blocks.CONVENTION_ID (BlockQueries uses it for both tables)
        customEvent.addLongProperty("convention_id");
        customEvent.addStringProperty("modifiedUnixTs");

        // ---- persons ----
        Entity person = schema.addEntity("Person");
        person.setDbName("person");
        // A String key named ID, and it stays nullable because it has no notNull.
        // ConventionProfile.person_id and EventsHaveSpeakers.speaker_id hold this same text.
        person.addStringProperty("ID").primaryKey();
        person.addStringProperty("title");
        person.addStringProperty("firstname");
        person.addStringProperty("lastname");
        person.addStringProperty("company");
        person.addStringProperty("companyPosition");
        person.addStringProperty("email");
        person.addStringProperty("city");
        person.addStringProperty("desc");
        person.addStringProperty("thumbnailPath");
        person.addStringProperty("fotoPath");
        person.addBooleanProperty("favorite");
        person.addBooleanProperty("needSync");

        Entity conventionProfile = schema.addEntity("ConventionProfile");
        conventionProfile.addIdProperty();
        // Text, to match the String key of Person. The to-one link below loads the person by this
        // value.
        Property cpPerson = conventionProfile.addStringProperty("person_id").getProperty();
        conventionProfile.addLongProperty("convention_id");
        conventionProfile.addLongProperty("exhibitor_id");
        // "1" checked in, "0" not
        conventionProfile.addStringProperty("checkin");
        conventionProfile.addIntProperty("rank");
        conventionProfile.addIntProperty("score");
        // convention settings of the member: "yes"/"no"
        conventionProfile.addStringProperty("chat");
        conventionProfile.addStringProperty("emailFlag");
        // matchmaking tags, comma separated
        conventionProfile.addStringProperty("hasTags");
        // Same comma-separated form as hasTags. If the current user searches a,b,c and this person
        // has b,c,d, the matchScore below is 2.
        conventionProfile.addStringProperty("searchTags");
        // number of the current user's search tags this person has
        conventionProfile.addIntProperty("matchScore");
        conventionProfile.addToOne(person, cpPerson, "person");

        // time stamp of the last person list per convention (sent back to fetch only changes)
        Entity personListSync = schema.addEntity("PersonListSync");
        // Keyed by convention, so each convention has at most one sync row. A newer time stamp
        // replaces the row that has the same convention_id rather than adding one.
        personListSync.addLongProperty("convention_id").primaryKey().notNull();
        personListSync.addStringProperty("unix_ts");

        Entity eventsHaveSpeakers = schema.addEntity("EventsHaveSpeakers");
        eventsHaveSpeakers.setDbName("events_have_speakers");
        eventsHaveSpeakers.addIdProperty();
        Property ehsEvent = eventsHaveSpeakers.addLongProperty("event_id").getProperty();
        Property ehsSpeaker = eventsHaveSpeakers.addStringProperty("speaker_id").getProperty();
        eventsHaveSpeakers.addLongProperty("convention_id");
        eventsHaveSpeakers.addIntProperty("position");
        // Joins on the Person.ID text. If no person row has that id, getPerson() returns null.
        eventsHaveSpeakers.addToOne(person, ehsSpeaker, "person");
        // Event.getEventsHaveSpeakersList() returns the link rows by event_id. The persons come
        // from each row's getPerson().
        event.addToMany(eventsHaveSpeakers, ehsEvent, "eventsHaveSpeakersList");

        // ---- user groups ----
        Entity userGroup = schema.addEntity("UserGroup");
        userGroup.addLongProperty("id").primaryKey().notNull();
        userGroup.addStringProperty("name");

        // group_id is a member of parentGroup_id: whoever is in group_id is in parentGroup_id too
        Entity userGroupIsInGroup = schema.addEntity("UserGroupIsInGroup");
        userGroupIsInGroup.addIdProperty();
        userGroupIsInGroup.addLongProperty("group_id");
        userGroupIsInGroup.addLongProperty("parentGroup_id");

        // ---- documents ----
        Entity document = schema.addEntity("Document");
        document.setDbName("documents");
        document.addLongProperty("id").primaryKey().notNull();
        document.addStringProperty("document_name");
        // URL of the file
        document.addStringProperty("document_file");
        // bytes
        document.addLongProperty("document_size");
        // unix seconds
        document.addLongProperty("document_ts");
        Property documentEvent = document.addLongProperty("event_id").getProperty();
        document.addLongProperty("convention_id");
        // The link runs only from Document to Event. Event has no document list, so an event's
        // documents are found by querying event_id.
        document.addToOne(event, documentEvent, "event");

        Entity documentHaveUserGroup = schema.addEntity("DocumentHaveUserGroup");
        documentHaveUserGroup.setDbName("Document_have_UserGroup");
        documentHaveUserGroup.addIdProperty();
        // No relations here: document_id and userGroup_id are plain values that are matched by
        // query.
        documentHaveUserGroup.addLongProperty("document_id");
        documentHaveUserGroup.addLongProperty("userGroup_id");
        documentHaveUserGroup.addLongProperty("convention_id");

        // ---- quiz, votings, walls ----
        Entity quiz = schema.addEntity("Quiz");
        quiz.setDbName("quiz");
        quiz.addLongProperty("id").primaryKey().notNull();
        quiz.addStringProperty("name");
        quiz.addStringProperty("desciption");
        quiz.addStringProperty("image");
        // answers of the user as "true,false,..."
        quiz.addStringProperty("userdata");
        quiz.addIntProperty("questionCounter");
        quiz.addIntProperty("questionGamificationPoints");
        // seconds per question
        quiz.addIntProperty("timer");
        // unix seconds, 0 for none
        quiz.addLongProperty("starttime");
        quiz.addLongProperty("endtime");
        quiz.addBooleanProperty("finished");
        // 0 all, 1 guests, 2 and 3 logged-in users
        quiz.addIntProperty("visibility");
        quiz.addIntProperty("position");
        quiz.addLongProperty("convention_id");

        Entity quizHaveUserGroup = schema.addEntity("QuizHaveUserGroup");
        quizHaveUserGroup.setDbName("Quiz_have_UserGroup");
        quizHaveUserGroup.addIdProperty();
        quizHaveUserGroup.addLongProperty("quiz_id");
        quizHaveUserGroup.addLongProperty("userGroup_id");
        quizHaveUserGroup.addLongProperty("convention_id");

        // No setDbName, so the table takes the generated name EVENTS_HAVE_QUIZ.
        Entity eventsHaveQuiz = schema.addEntity("EventsHaveQuiz");
        eventsHaveQuiz.addIdProperty();
        eventsHaveQuiz.addLongProperty("event_id");
        eventsHaveQuiz.addLongProperty("quiz_id");
        eventsHaveQuiz.addIntProperty("position");
        eventsHaveQuiz.addLongProperty("convention_id");

        Entity survey = schema.addEntity("Survey");
        survey.addLongProperty("id").primaryKey().notNull();
        survey.addStringProperty("name");
        // milliseconds, null for open
        survey.addLongProperty("start_time");
        survey.addLongProperty("end_time");
        survey.addLongProperty("convention_id");
        // Active like Note. EventsHaveVotings.getSurvey() loads a survey by its surveyId.
        survey.setActive(true);

        Entity question = schema.addEntity("Question");
        question.addLongProperty("id").primaryKey().notNull();
        // the survey (voting) it belongs to
        question.addLongProperty("parent_id");
        question.addStringProperty("name");
        // "single", "multiple" or "input"
        question.addStringProperty("type");
        question.addIntProperty("position");
        question.addLongProperty("convention_id");

        Entity votingOption = schema.addEntity("VotingOption");
        votingOption.addLongProperty("id").primaryKey().notNull();
        votingOption.addLongProperty("question_id");
        votingOption.addStringProperty("name");
        votingOption.addIntProperty("position");
        votingOption.addLongProperty("convention_id");

        Entity eventsHaveVotings = schema.addEntity("EventsHaveVotings");
        eventsHaveVotings.addIdProperty();
        eventsHaveVotings.addLongProperty("event_id");
        // Kept as a Property for the to-one link below. The event_id next to it stays a plain
        // column.
        Property ehvSurvey = eventsHaveVotings.addLongProperty("surveyId").getProperty();
        eventsHaveVotings.addStringProperty("event_voting_name");
        eventsHaveVotings.addIntProperty("voting_position");
        eventsHaveVotings.addLongProperty("convention_id");
        eventsHaveVotings.addToOne(survey, ehvSurvey, "survey");

        Entity eventsHaveWalls = schema.addEntity("EventsHaveWalls");
        eventsHaveWalls.addIdProperty();
        eventsHaveWalls.addLongProperty("event_id");
        eventsHaveWalls.addLongProperty("wallOfIdea_id");
        eventsHaveWalls.addStringProperty("name");
        eventsHaveWalls.addIntProperty("position");
        eventsHaveWalls.addLongProperty("convention_id");

        Entity eventRating = schema.addEntity("EventRating");
        eventRating.addIdProperty();
        eventRating.addLongProperty("eventId");
        eventRating.addStringProperty("userId");
        eventRating.addIntProperty("rate");
        eventRating.addBooleanProperty("needSync");
        eventRating.addLongProperty("convention_id");

        // ---- exhibitors ----
        Entity exhibitor = schema.addEntity("Exhibitor");
        exhibitor.addLongProperty("id").primaryKey().notNull();
        exhibitor.addStringProperty("name");
        exhibitor.addStringProperty("picturelink");
        exhibitor.addStringProperty("description");
        exhibitor.addStringProperty("goods");
        exhibitor.addStringProperty("deeplink_label");
        exhibitor.addStringProperty("deeplink");
        exhibitor.addStringProperty("address");
        // longitude and latitude are stored as TEXT, so SQL compares and sorts them as characters:
        // "10.5" sorts before "9.1".
        exhibitor.addStringProperty("longitude");
        exhibitor.addStringProperty("latitude");
        exhibitor.addStringProperty("weblink");
        exhibitor.addBooleanProperty("favorite");
        exhibitor.addBooleanProperty("needSync");
        exhibitor.addLongProperty("convention_id");

        Entity goodsGroups = schema.addEntity("GoodsGroups");
        goodsGroups.addLongProperty("id").primaryKey().notNull();
        goodsGroups.addStringProperty("name");
        goodsGroups.addLongProperty("convention_id");

        // join tables have no NAME column: their joins are ordered by lower(NAME)
        Entity exhibitorHaveGoodsGroups = schema.addEntity("ExhibitorHaveGoodsGroups");
        exhibitorHaveGoodsGroups.addIdProperty();
        exhibitorHaveGoodsGroups.addLongProperty("exhibitor_id");
        exhibitorHaveGoodsGroups.addLongProperty("goodsGroups_id");
        exhibitorHaveGoodsGroups.addLongProperty("convention_id");

        Entity exhibitorHaveDocument = schema.addEntity("ExhibitorHaveDocument");
        exhibitorHaveDocument.addIdProperty();
        exhibitorHaveDocument.addLongProperty("exhibitor_id");
        exhibitorHaveDocument.addLongProperty("document_id");
        exhibitorHaveDocument.addLongProperty("convention_id");

        Entity exhibitorHaveEvent = schema.addEntity("ExhibitorHaveEvent");
        exhibitorHaveEvent.addIdProperty();
        exhibitorHaveEvent.addLongProperty("exhibitor_id");
        exhibitorHaveEvent.addLongProperty("event_id");
        exhibitorHaveEvent.addLongProperty("convention_id");

        // ---- news, notifications, chat, locations ----
        Entity news = schema.addEntity("News");
        news.addLongProperty("id").primaryKey().notNull();
        news.addStringProperty("title");
        news.addStringProperty("text");
        news.addStringProperty("thumbnailPath");
        news.addStringProperty("imagePath");
        news.addStringProperty("link");
        // unix seconds of publication
        news.addLongProperty("unix_ts");
        news.addBooleanProperty("favorite");
        news.addBooleanProperty("isRead");
        news.addBooleanProperty("needSync");
        news.addLongProperty("convention_id");

        Entity newsHaveUserGroup = schema.addEntity("NewsHaveUserGroup");
        newsHaveUserGroup.addIdProperty();
        newsHaveUserGroup.addLongProperty("news_id");
        newsHaveUserGroup.addLongProperty("userGroup_id");
        newsHaveUserGroup.addLongProperty("convention_id");

        Entity notifications = schema.addEntity("Notifications");
        notifications.addIdProperty();
        // The server's notification id has its own column. The table key is the local _id from
        // addIdProperty.
        notifications.addLongProperty("notification_id");
        notifications.addStringProperty("reference_id");
        notifications.addLongProperty("convention_id");
        notifications.addStringProperty("title");
        notifications.addStringProperty("message");
        notifications.addStringProperty("link");
        notifications.addStringProperty("json");
        // NotificationConst.eNotificationType name
        notifications.addStringProperty("type");
        notifications.addStringProperty("version");
        notifications.addBooleanProperty("deleted");
        // unix seconds
        notifications.addLongProperty("unix_ts");
        notifications.addBooleanProperty("isRead");
        notifications.addBooleanProperty("needSync");

        Entity chat = schema.addEntity("Chat");
        // Keyed by the server's message id, so insertOrReplace of a message that is already stored
        // overwrites that row instead of adding a new one.
        chat.addLongProperty("messageID").primaryKey().notNull();
        chat.addStringProperty("fromID");
        chat.addStringProperty("toID");
        // the other member of the conversation
        chat.addStringProperty("partnerID");
        chat.addStringProperty("text");
        // milliseconds
        chat.addLongProperty("unix_ts");
        // The unix_ts above is in milliseconds, while News and Notifications use seconds:
        // 1500000000000 here equals 1500000000 there.
        chat.addBooleanProperty("readMsg");
        chat.addLongProperty("convention_id");

        Entity locations = schema.addEntity("Locations");
        locations.addLongProperty("id").primaryKey().notNull();
        locations.addStringProperty("name");
        locations.addStringProperty("description");
        // beacon region id
        locations.addStringProperty("beacon");
        // unix seconds of the user's visit, null if not visited
        locations.addLongProperty("visited_ts");
        locations.addBooleanProperty("needSync");
        locations.addLongProperty("convention_id");

        // ---- configuration ----
        Entity colors = schema.addEntity("Colors");
        // Rows carry an _id key, but the unique pair (name, convention_id) below is what keeps
        // them apart.
        colors.addIdProperty();
        Property colorName = colors.addStringProperty("name").getProperty();
        colors.addIntProperty("color");
        // null for the global configuration; stored as -1 so that the unique index replaces rows
        Property colorConvention = colors.addLongProperty("convention_id").notNull()
                .customType("java.lang.Long", PACKAGE + ".ConventionIdConverter").getProperty();
        // SQLite lets any number of rows share NULL in a unique index. The index only prevents
        // duplicates because convention_id is NOT NULL, so the converter has to store some value
        // for the Java null of the global entry, and a second (name, global) row then collides
        // with the first.
        Index colorIndex = new Index();
        colorIndex.addProperty(colorName);
        colorIndex.addProperty(colorConvention);
        // makeUnique makes the generated DaoMaster create this index as UNIQUE. A plain insert of
        // an existing pair then fails with a constraint error, while insertOrReplace replaces the
        // old row.
        colorIndex.makeUnique();
        colors.addIndex(colorIndex);

        Entity ticket = schema.addEntity("Ticket");
        ticket.addIdProperty();
        ticket.addLongProperty("convention_id");
        ticket.addStringProperty("checkInIdentifier");
        ticket.addBooleanProperty("lockSceenDisplay");
        // milliseconds
        ticket.addLongProperty("start");
        ticket.addLongProperty("end");

        Entity whiteListEntry = schema.addEntity("WhiteListEntry");
        whiteListEntry.addIdProperty();
        whiteListEntry.addStringProperty("url");

        Entity menuEntry = schema.addEntity("MenuEntry");
        menuEntry.addLongProperty("id").primaryKey().notNull();
        // screen the entry opens, e.g. "start", "agenda", "news", "web"
        menuEntry.addStringProperty("type");
        menuEntry.addStringProperty("title");
        menuEntry.addStringProperty("icon");
        // URL or id of the target, depending on type
        menuEntry.addStringProperty("link");
        menuEntry.addIntProperty("position");
        menuEntry.addLongProperty("convention_id");

        Entity dashboardItems = schema.addEntity("DashboardItems");
        dashboardItems.addIdProperty();
        // Tiles are ordered by sort. The right tile of row 3 has 2 * 3 + 1 = 7 and follows the
        // left tile at 6; the row is sort / 2 and the slot is sort % 2.
        dashboardItems.addStringProperty("type");
        // 2 * row + slot (0 left, 1 right)
        dashboardItems.addIntProperty("sort");
        dashboardItems.addStringProperty("title");
        dashboardItems.addStringProperty("image");
        dashboardItems.addStringProperty("link");
        // the whole tile object as sent by the server
        dashboardItems.addStringProperty("json");
        dashboardItems.addLongProperty("convention_id");

        // args[0] must be given. Without it, main ends with an ArrayIndexOutOfBoundsException
        // after the schema is built and before any file is written.
        File out = new File(args[0]);
        // mkdirs also creates missing parent folders. Its result is ignored, so an existing folder
        // is fine, and a folder that cannot be created only shows up when the generator writes.
        out.mkdirs();
        // Writes into subfolders of out that follow PACKAGE (net/caldetra/mea/model/greenDao). For
        // Block, only BlockDao is written.
        new DaoGenerator().generateAll(schema, out.getPath());
    }
}
