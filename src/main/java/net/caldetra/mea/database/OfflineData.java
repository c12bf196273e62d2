/*
 * Turns a convention's offline JSON into greenDAO rows, and also stores a configuration's user
 * groups and the votings of a survey request. insertOfflineData parses one object and walks its
 * tables in a fixed order, reporting progress to the sync screen between groups of tables. Most
 * entity tables go through the inherited insertJSONArray with an ObjectInsert that builds each row
 * and records its id in pNewPKList. Link tables are instead built into lists and handed to
 * replaceRows, scoped by the Convention_id property and the convention id. Entities that hold user
 * state are loaded by id first, so only their server fields are overwritten. Votings share one
 * helper that either empties the convention's sent voting tables first or only adds and overwrites
 * rows.
 */
package net.caldetra.mea.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategoryDao;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroup;
import net.caldetra.mea.model.greenDao.BlockHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentHaveUserGroup;
import net.caldetra.mea.model.greenDao.DocumentHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveQuiz;
import net.caldetra.mea.model.greenDao.EventsHaveQuizDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.EventsHaveWalls;
import net.caldetra.mea.model.greenDao.EventsHaveWallsDao;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorHaveDocument;
import net.caldetra.mea.model.greenDao.ExhibitorHaveDocumentDao;
import net.caldetra.mea.model.greenDao.ExhibitorHaveEvent;
import net.caldetra.mea.model.greenDao.ExhibitorHaveEventDao;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroups;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroupsDao;
import net.caldetra.mea.model.greenDao.GoodsGroups;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsHaveUserGroup;
import net.caldetra.mea.model.greenDao.NewsHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.QuizHaveUserGroup;
import net.caldetra.mea.model.greenDao.QuizHaveUserGroupDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.greenDao.UserGroup;
import net.caldetra.mea.model.greenDao.UserGroupIsInGroup;
import net.caldetra.mea.model.greenDao.VotingOption;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the offline data of a convention (GET /offline/{conv}), the user groups of a
 * configuration and the votings of a survey request.
 *
 * <p>Offline data is one JSON object; every key holds an array of objects whose keys are the
 * property names of the entity (net.caldetra.mea.model.greenDao). A missing array leaves that
 * table as it is; a sent array replaces the rows of the convention (rows whose id is no longer
 * sent are removed). convention_id is never sent, the importer sets it. Ids are numbers, except
 * person ids, which are strings. Booleans are JSON true/false.
 * <pre>
 * "events":           id, name, desc, type ("event"|"separator"), showTime, planner, notes,
 *                     question, eventrating (feature flags of the session), hasDetail ("1"|"0")
 * "blocks":           id, start, end ("HH:mm:ss"), room, roomLink, parent_id (decimal text of the
 *                     parent block id, or null for a top-level block), Event_id, Day_id (a day
 *                     of the configuration's "days")
 * "block_categories": id, name, color ("#rrggbb"), position
 * "block_have_block_category": Block_id, BlockCategory_id
 * "block_have_user_group":     Block_id, UserGroup_id (block only visible to these groups)
 * "events_have_speakers":      event_id, speaker_id (person id, string), position
 * "documents":        id, document_name, document_file (URL), document_size (bytes),
 *                     document_ts (unix seconds), event_id (or null)
 * "document_have_user_group":  document_id, userGroup_id
 * "quiz":             id, name, desciption, image, questionCounter, questionGamificationPoints,
 *                     timer (seconds), starttime, endtime (unix seconds, 0 = none), visibility
 *                     (0 all, 1 guests, 2/3 logged-in users), position
 * "quiz_have_user_group":      quiz_id, userGroup_id
 * "events_have_quiz":          event_id, quiz_id, position
 * "votings", "voting_questions", "voting_options", "events_have_votings": as in
 *                     insertSurveyDataFromRequest
 * "events_have_walls":         event_id, wallOfIdea_id, name, position
 * "exhibitors":       id, name, picturelink, description, goods, deeplink_label, deeplink,
 *                     address, longitude, latitude (decimal text), weblink
 * "goods_groups":     id, name
 * "exhibitor_have_goods_groups": exhibitor_id, goodsGroups_id
 * "exhibitor_have_document":     exhibitor_id, document_id
 * "exhibitor_have_event":        exhibitor_id, event_id
 * "news":             id, title, text, thumbnailPath, imagePath, link, unix_ts (seconds)
 * "news_have_user_group":      news_id, userGroup_id (news only for these groups)
 * "locations":        id, name, description, beacon (beacon region id)
 * </pre>
 * The user's own state (planner, ratings, favourites, read news, quiz answers, visits) is kept
 * across imports.
 */
public class OfflineData extends DatabaseController {

    private static final String TAG = "OfflineData";

    /** The offline import does not report changes, so stored rows never count as equal. */
    private static final Comparable NOT_COMPARED = new Comparable() {
        @Override
        public boolean equals(Object pNewObject, Object pExistingObject) {
            // A single raw instance serves every entity type, so both parameters are plain Object.
            // Returning false for every pair means no insertJSONArray call in this class ever
            // matches a stored row as equal to a new one.
            return false;
        }
    };

    /**
     * pConventionId is stamped on every row built below, including link rows, because the body
     * itself carries no convention.
     */
    public void insertOfflineData(final String pJsonString, final Long pConventionId) {
        // The start time is taken before parsing, so the elapsed time is logged even when parsing
        // fails.
        long time = System.currentTimeMillis();
        try {
            // Only this constructor can throw JSONException inside the try, since none of the
            // private helpers below declares it. A body that is not a JSON object therefore skips
            // every table and leaves the stored data as it was.
            JSONObject root = new JSONObject(pJsonString);

            // optJSONArray gives null for a missing key or a value that is no array. Every helper
            // called here treats null as "leave this table alone" and returns, skips the block or
            // builds an empty list.
            insertEvents(root.optJSONArray("events"), pConventionId);
            // The percentages are fixed steps, not measured work: 15 after events, 40 after the
            // block tables, 55 after documents and quizzes, 70 after votings and walls, and 85
            // after the exhibitor tables.
            updateProgress(15);
            insertBlocks(root.optJSONArray("blocks"), pConventionId);
            insertBlockCategories(root.optJSONArray("block_categories"), pConventionId);
            // Gets the whole root object because it reads three separate link arrays.
            insertBlockLinks(root, pConventionId);
            updateProgress(40);
            insertDocuments(root.optJSONArray("documents"), pConventionId);
            insertQuizzes(root, pConventionId);
            updateProgress(55);
            // pReplace true makes the helper empty each sent voting table for this convention
            // before writing, and events_have_votings is imported too. The request path passes
            // null for that array and false instead.
            insertSurveyData(root.optJSONArray("votings"), root.optJSONArray("voting_questions"),
                    root.optJSONArray("voting_options"), root.optJSONArray("events_have_votings"), pConventionId, true);
            insertWalls(root.optJSONArray("events_have_walls"), pConventionId);
            updateProgress(70);
            insertExhibitors(root, pConventionId);
            updateProgress(85);
            insertNews(root.optJSONArray("news"), pConventionId);
            // News group links are built inline rather than in insertNews. Like every link table
            // here, the rows carry a null id and are handed to replaceRows with the Convention_id
            // property and value that scope them.
            JSONArray newsGroups = root.optJSONArray("news_have_user_group");
            if (newsGroups != null) {
                List<NewsHaveUserGroup> rows = new ArrayList<>();
                for (JSONObject o : objects(newsGroups)) {
                    rows.add(new NewsHaveUserGroup(null, optLong(o, "news_id"), optLong(o, "userGroup_id"), pConventionId));
                }
                replaceRows(mDaoSession.getNewsHaveUserGroupDao(), NewsHaveUserGroupDao.Properties.Convention_id, pConventionId, rows);
            }
            insertLocations(root.optJSONArray("locations"), pConventionId);
        } catch (JSONException e) {
            Log.e(TAG, "offline data is no JSON object: " + e.getMessage());
        }
        // Reached after a parse failure as well, so the sync screen still receives 100 at the end.
        updateProgress(100);
        Log.b(TAG, "InsertOfflineData ElapsedTime = " + (System.currentTimeMillis() - time));
    }

    /**
     * Stores the user groups of a configuration.
     * <pre>
     * groups:            [{"id": 3, "name": "Speakers"}, ...]
     * group_is_in_group: [{"group_id": 4, "parentGroup_id": 3}, ...]  members of group 4 also
     *                    belong to group 3 (and to its parents)
     * </pre>
     * Both lists replace the stored ones.
     */
    public void insertGroupFromConfig(JSONArray pGroups, JSONArray pGroupIsInGroup) {
        // User groups are built without a convention id, and the scope argument is null, unlike
        // the convention tables in this class.
        insertJSONArray(pGroups, mDaoSession.getUserGroupDao(), new ObjectInsert<UserGroup>() {
            @Override
            public UserGroup insert(List<Long> pNewPKList, JSONObject pDataObject) throws JSONException {
                long id = pDataObject.getLong("id");
                pNewPKList.add(id);
                return new UserGroup(id, optString(pDataObject, "name"));
            }
        }, NOT_COMPARED, null);

        List<UserGroupIsInGroup> relations = new ArrayList<>();
        // pGroupIsInGroup must not be null, because its length is read without a check. Each
        // object element becomes one relation; for [{"group_id": 4, "parentGroup_id": 3}] the
        // single row links group 4 to parent 3.
        for (int i = 0; i < pGroupIsInGroup.length(); i++) {
            JSONObject relation = pGroupIsInGroup.optJSONObject(i);
            if (relation != null) {
                relations.add(new UserGroupIsInGroup(null, optLong(relation, "group_id"), optLong(relation, "parentGroup_id")));
            }
        }
        // The relation rows have no convention column, so replaceRows gets neither a property nor
        // a value to scope them.
        replaceRows(mDaoSession.getUserGroupIsInGroupDao(), null, null, relations);
    }

    /**
     * Stores the votings sent for one survey request. The rows are added or replaced; nothing is
     * removed.
     * <pre>
     * votings:          [{"id", "name", "start_time", "end_time"}]  times in milliseconds, null
     *                   for open
     * voting_questions: [{"id", "parent_id" (voting id), "name", "type" ("single"|"multiple"|
     *                   "input"), "position"}]
     * voting_options:   [{"id", "question_id", "name", "position"}]
     * </pre>
     * In offline data there is also "events_have_votings": [{"id", "event_id", "surveyId",
     * "event_voting_name", "voting_position"}].
     */
    public void insertSurveyDataFromRequest(JSONArray pVotings, JSONArray pQuestions, JSONArray pOptions) {
        // Request votings go to the current convention taken from global preferences. With no
        // events_have_votings and pReplace false, rows are only added or overwritten by primary
        // key.
        insertSurveyData(pVotings, pQuestions, pOptions, null, mGlobalPreferences.getCurrentConventionLong(), false);
    }

    private void insertSurveyData(JSONArray pVotings, JSONArray pQuestions, JSONArray pOptions,
                                  JSONArray pEventsHaveVotings, final Long pConventionId, boolean pReplace) {
        // All three lists are built before any database write. objects() turns a missing array
        // into an empty list, so a request that sends only votings writes only surveys.
        List<Survey> surveys = new ArrayList<>();
        for (JSONObject o : objects(pVotings)) {
            // The row ids here come from JSONObject.optLong, which yields 0 for a missing or
            // unparsable id, rather than from getLong, which throws.
            surveys.add(new Survey(o.optLong("id"), optString(o, "name"), optLong(o, "start_time"),
                    optLong(o, "end_time"), pConventionId));
        }
        List<Question> questions = new ArrayList<>();
        for (JSONObject o : objects(pQuestions)) {
            // parent_id ties a question to its voting, and question_id below ties an option to its
            // question. The importer keeps both as sent and does not check that the target row
            // exists.
            questions.add(new Question(o.optLong("id"), optLong(o, "parent_id"), optString(o, "name"),
                    optString(o, "type"), optInt(o, "position"), pConventionId));
        }
        List<VotingOption> options = new ArrayList<>();
        for (JSONObject o : objects(pOptions)) {
            options.add(new VotingOption(o.optLong("id"), optLong(o, "question_id"), optString(o, "name"),
                    optInt(o, "position"), pConventionId));
        }

        // Only the tables whose array was sent are emptied. An offline body that has votings but
        // no voting_options therefore keeps the stored options.
        if (pReplace) {
            // a full import removes the votings of the convention that are no longer sent
            if (pVotings != null) {
                // The delete is filtered by Convention_id, so votings of other conventions stay
                // stored.
                mDaoSession.getSurveyDao().queryBuilder()
                        .where(net.caldetra.mea.model.greenDao.SurveyDao.Properties.Convention_id.eq(pConventionId))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                // The bulk delete runs directly in SQL and bypasses greenDAO's identity scope.
                // detachAll then drops the cached entities, so a later load cannot hand back a
                // deleted survey.
                mDaoSession.getSurveyDao().detachAll();
            }
            if (pQuestions != null) {
                mDaoSession.getQuestionDao().queryBuilder()
                        .where(net.caldetra.mea.model.greenDao.QuestionDao.Properties.Convention_id.eq(pConventionId))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                mDaoSession.getQuestionDao().detachAll();
            }
            if (pOptions != null) {
                mDaoSession.getVotingOptionDao().queryBuilder()
                        .where(net.caldetra.mea.model.greenDao.VotingOptionDao.Properties.Convention_id.eq(pConventionId))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                mDaoSession.getVotingOptionDao().detachAll();
            }
        }
        // Each list is written in its own transaction, and a row with the same primary key is
        // overwritten. With pReplace false this is the only write, so votings that were not sent
        // stay stored.
        mDaoSession.getSurveyDao().insertOrReplaceInTx(surveys);
        mDaoSession.getQuestionDao().insertOrReplaceInTx(questions);
        mDaoSession.getVotingOptionDao().insertOrReplaceInTx(options);

        // Only the offline path passes this array. Its rows are keyed by their own id and scoped
        // by pConventionId, unlike the other link tables, which use replaceRows.
        if (pEventsHaveVotings != null) {
            insertJSONArray(pEventsHaveVotings, mDaoSession.getEventsHaveVotingsDao(), new ObjectInsert<EventsHaveVotings>() {
                @Override
                public EventsHaveVotings insert(List<Long> pNewPKList, JSONObject pDataObject) throws JSONException {
                    long id = pDataObject.getLong("id");
                    pNewPKList.add(id);
                    return new EventsHaveVotings(id, optLong(pDataObject, "event_id"), optLong(pDataObject, "surveyId"),
                            optString(pDataObject, "event_voting_name"), optInt(pDataObject, "voting_position"), pConventionId);
                }
            }, NOT_COMPARED, pConventionId);
        }
    }

    private void insertEvents(JSONArray pEvents, final Long pConventionId) {
        if (pEvents == null) {
            return;
        }
        insertJSONArray(pEvents, mDaoSession.getEventDao(), new ObjectInsert<Event>() {
            @Override
            public Event insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                // the stored event keeps the user's planner flag and rating
                Event event = mDaoSession.getEventDao().load(id);
                if (event == null) {
                    // These defaults apply only to an event first seen in this import: outside the
                    // planner and rated 0. A loaded event is returned with its stored values for
                    // these two fields.
                    event = new Event(id);
                    event.setIsInPlanner(false);
                    event.setUserRating(0f);
                }
                event.setName(optString(o, "name"));
                event.setDesc(optString(o, "desc"));
                event.setType(optString(o, "type"));
                // JSONObject.optBoolean gives false for a missing flag, so an absent feature flag
                // switches that feature off for the session.
                event.setShowTime(o.optBoolean("showTime"));
                event.setPlanner(o.optBoolean("planner"));
                event.setNotes(o.optBoolean("notes"));
                event.setQuestion(o.optBoolean("question"));
                event.setEventrating(o.optBoolean("eventrating"));
                // hasDetail stays text ("1" or "0") rather than being turned into a boolean.
                event.setHasDetail(optString(o, "hasDetail"));
                event.setConvention_id(pConventionId);
                return event;
            }
        }, NOT_COMPARED, pConventionId);
    }

    private void insertBlocks(JSONArray pBlocks, final Long pConventionId) {
        if (pBlocks == null) {
            return;
        }
        insertJSONArray(pBlocks, mDaoSession.getBlockDao(), new ObjectInsert<Block>() {
            @Override
            public Block insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                // the stored block keeps the user's planner state
                Block block = mDaoSession.getBlockDao().load(id);
                if (block == null) {
                    block = new Block(id);
                    // A new block starts neither in the planner nor waiting for a planner sync. A
                    // loaded block keeps both flags as stored.
                    block.setInPlaner(false);
                    block.setNeedPlannerSync(false);
                }
                block.setStart(optString(o, "start"));
                block.setEnd(optString(o, "end"));
                block.setRoom(optString(o, "room"));
                block.setRoomLink(optString(o, "roomLink"));
                // The parent block id is kept as the text sent, for example "57" for a block
                // nested under block 57.
                block.setParent_id(optString(o, "parent_id"));
                // The keys Event_id and Day_id are capitalised in the body, unlike most other
                // reference keys, and must be read with this exact spelling.
                block.setEvent_id(optLong(o, "Event_id"));
                block.setDay_id(optLong(o, "Day_id"));
                block.setConvention_id(pConventionId);
                return block;
            }
        }, NOT_COMPARED, pConventionId);
    }

    private void insertBlockCategories(JSONArray pCategories, final Long pConventionId) {
        if (pCategories == null) {
            return;
        }
        insertJSONArray(pCategories, mDaoSession.getBlockCategoryDao(), new ObjectInsert<BlockCategory>() {
            @Override
            public BlockCategory insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                // Categories hold no user state, so each one is built fresh from the body rather
                // than loaded first.
                return new BlockCategory(id, optString(o, "name"), optString(o, "color"), optInt(o, "position"), pConventionId);
            }
        }, NOT_COMPARED, pConventionId);
    }

    /**
     * The three link arrays are handled independently. A missing one leaves its table as stored
     * while the others are still replaced.
     */
    private void insertBlockLinks(JSONObject pRoot, Long pConventionId) {
        JSONArray categories = pRoot.optJSONArray("block_have_block_category");
        if (categories != null) {
            List<BlockHaveBlockCategory> rows = new ArrayList<>();
            for (JSONObject o : objects(categories)) {
                rows.add(new BlockHaveBlockCategory(null, optLong(o, "Block_id"), optLong(o, "BlockCategory_id"), pConventionId));
            }
            replaceRows(mDaoSession.getBlockHaveBlockCategoryDao(), BlockHaveBlockCategoryDao.Properties.Convention_id, pConventionId, rows);
        }
        JSONArray groups = pRoot.optJSONArray("block_have_user_group");
        if (groups != null) {
            List<BlockHaveUserGroup> rows = new ArrayList<>();
            for (JSONObject o : objects(groups)) {
                rows.add(new BlockHaveUserGroup(null, optLong(o, "Block_id"), optLong(o, "UserGroup_id"), pConventionId));
            }
            replaceRows(mDaoSession.getBlockHaveUserGroupDao(), BlockHaveUserGroupDao.Properties.Convention_id, pConventionId, rows);
        }
        JSONArray speakers = pRoot.optJSONArray("events_have_speakers");
        if (speakers != null) {
            List<EventsHaveSpeakers> rows = new ArrayList<>();
            for (JSONObject o : objects(speakers)) {
                // Speaker ids are person ids and stay strings. This constructor takes the
                // convention id before position, unlike the other link rows.
                rows.add(new EventsHaveSpeakers(null, optLong(o, "event_id"), optString(o, "speaker_id"), pConventionId, optInt(o, "position")));
            }
            replaceRows(mDaoSession.getEventsHaveSpeakersDao(), EventsHaveSpeakersDao.Properties.Convention_id, pConventionId, rows);
        }
    }

    private void insertDocuments(JSONArray pDocuments, final Long pConventionId) {
        if (pDocuments != null) {
            insertJSONArray(pDocuments, mDaoSession.getDocumentDao(), new ObjectInsert<Document>() {
                @Override
                public Document insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                    long id = o.getLong("id");
                    pNewPKList.add(id);
                    // Size and timestamp use JSONObject.optLong, so a missing value is stored as
                    // 0. The event link goes through the inherited helper instead.
                    return new Document(id, optString(o, "document_name"), optString(o, "document_file"),
                            o.optLong("document_size"), o.optLong("document_ts"), optLong(o, "event_id"), pConventionId);
                }
            }, NOT_COMPARED, pConventionId);
        }
    }

    /**
     * Besides the quizzes, this also imports their group and event links and the document group
     * links.
     */
    private void insertQuizzes(JSONObject pRoot, final Long pConventionId) {
        JSONArray quizzes = pRoot.optJSONArray("quiz");
        if (quizzes != null) {
            insertJSONArray(quizzes, mDaoSession.getQuizDao(), new ObjectInsert<Quiz>() {
                @Override
                public Quiz insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                    long id = o.getLong("id");
                    pNewPKList.add(id);
                    // the stored quiz keeps the user's answers
                    Quiz quiz = mDaoSession.getQuizDao().load(id);
                    if (quiz == null) {
                        quiz = new Quiz(id);
                        // A quiz first seen here starts with empty user data and not finished. A
                        // loaded quiz keeps both.
                        quiz.setUserdata("");
                        quiz.setFinished(false);
                    }
                    quiz.setName(optString(o, "name"));
                    quiz.setDesciption(optString(o, "desciption"));
                    quiz.setImage(optString(o, "image"));
                    // JSONObject.optInt and optLong give 0 for missing counters and times. A
                    // starttime or endtime of 0 stands for no limit.
                    quiz.setQuestionCounter(o.optInt("questionCounter"));
                    quiz.setQuestionGamificationPoints(o.optInt("questionGamificationPoints"));
                    quiz.setTimer(o.optInt("timer"));
                    quiz.setStarttime(o.optLong("starttime"));
                    quiz.setEndtime(o.optLong("endtime"));
                    // Visibility is stored as the raw number (0 all, 1 guests, 2 or 3 logged-in
                    // users) and is not checked here.
                    quiz.setVisibility(o.optInt("visibility"));
                    quiz.setPosition(optInt(o, "position"));
                    quiz.setConvention_id(pConventionId);
                    return quiz;
                }
            }, NOT_COMPARED, pConventionId);
        }
        JSONArray groups = pRoot.optJSONArray("quiz_have_user_group");
        if (groups != null) {
            List<QuizHaveUserGroup> rows = new ArrayList<>();
            for (JSONObject o : objects(groups)) {
                rows.add(new QuizHaveUserGroup(null, optLong(o, "quiz_id"), optLong(o, "userGroup_id"), pConventionId));
            }
            replaceRows(mDaoSession.getQuizHaveUserGroupDao(), QuizHaveUserGroupDao.Properties.Convention_id, pConventionId, rows);
        }
        JSONArray events = pRoot.optJSONArray("events_have_quiz");
        if (events != null) {
            List<EventsHaveQuiz> rows = new ArrayList<>();
            for (JSONObject o : objects(events)) {
                rows.add(new EventsHaveQuiz(null, optLong(o, "event_id"), optLong(o, "quiz_id"), optInt(o, "position"), pConventionId));
            }
            replaceRows(mDaoSession.getEventsHaveQuizDao(), EventsHaveQuizDao.Properties.Convention_id, pConventionId, rows);
        }
        // Document group links are imported in this helper, after the documents themselves have
        // been written.
        JSONArray documentGroups = pRoot.optJSONArray("document_have_user_group");
        if (documentGroups != null) {
            List<DocumentHaveUserGroup> rows = new ArrayList<>();
            for (JSONObject o : objects(documentGroups)) {
                rows.add(new DocumentHaveUserGroup(null, optLong(o, "document_id"), optLong(o, "userGroup_id"), pConventionId));
            }
            replaceRows(mDaoSession.getDocumentHaveUserGroupDao(), DocumentHaveUserGroupDao.Properties.Convention_id, pConventionId, rows);
        }
    }

    /**
     * Walls are stored only as event links that carry their own name and position. No separate
     * wall entity is written here.
     */
    private void insertWalls(JSONArray pWalls, Long pConventionId) {
        if (pWalls != null) {
            List<EventsHaveWalls> rows = new ArrayList<>();
            for (JSONObject o : objects(pWalls)) {
                rows.add(new EventsHaveWalls(null, optLong(o, "event_id"), optLong(o, "wallOfIdea_id"), optString(o, "name"),
                        optInt(o, "position"), pConventionId));
            }
            replaceRows(mDaoSession.getEventsHaveWallsDao(), EventsHaveWallsDao.Properties.Convention_id, pConventionId, rows);
        }
    }

    private void insertExhibitors(JSONObject pRoot, final Long pConventionId) {
        JSONArray exhibitors = pRoot.optJSONArray("exhibitors");
        if (exhibitors != null) {
            insertJSONArray(exhibitors, mDaoSession.getExhibitorDao(), new ObjectInsert<Exhibitor>() {
                @Override
                public Exhibitor insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                    long id = o.getLong("id");
                    pNewPKList.add(id);
                    // the stored exhibitor keeps the user's favourite
                    Exhibitor exhibitor = mDaoSession.getExhibitorDao().load(id);
                    if (exhibitor == null) {
                        exhibitor = new Exhibitor(id);
                        exhibitor.setFavorite(false);
                        exhibitor.setNeedSync(false);
                    }
                    exhibitor.setName(optString(o, "name"));
                    // These fields use JSONObject.optString directly, which gives "" for a missing
                    // key, while name goes through the inherited helper.
                    exhibitor.setPicturelink(o.optString("picturelink"));
                    exhibitor.setDescription(o.optString("description"));
                    exhibitor.setGoods(o.optString("goods"));
                    exhibitor.setDeeplink_label(o.optString("deeplink_label"));
                    exhibitor.setDeeplink(o.optString("deeplink"));
                    exhibitor.setAddress(o.optString("address"));
                    // Coordinates are stored as the decimal text sent, for example "8.6821", and
                    // are not parsed.
                    exhibitor.setLongitude(o.optString("longitude"));
                    exhibitor.setLatitude(o.optString("latitude"));
                    exhibitor.setWeblink(o.optString("weblink"));
                    exhibitor.setConvention_id(pConventionId);
                    return exhibitor;
                }
            }, NOT_COMPARED, pConventionId);
        }
        JSONArray goodsGroups = pRoot.optJSONArray("goods_groups");
        if (goodsGroups != null) {
            insertJSONArray(goodsGroups, mDaoSession.getGoodsGroupsDao(), new ObjectInsert<GoodsGroups>() {
                @Override
                public GoodsGroups insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                    long id = o.getLong("id");
                    pNewPKList.add(id);
                    return new GoodsGroups(id, optString(o, "name"), pConventionId);
                }
            }, NOT_COMPARED, pConventionId);
        }
        // Each of the three exhibitor link arrays is replaced on its own, so sending only
        // exhibitor_have_event leaves the goods and document links as stored.
        JSONArray haveGoodsGroups = pRoot.optJSONArray("exhibitor_have_goods_groups");
        if (haveGoodsGroups != null) {
            List<ExhibitorHaveGoodsGroups> rows = new ArrayList<>();
            for (JSONObject o : objects(haveGoodsGroups)) {
                rows.add(new ExhibitorHaveGoodsGroups(null, optLong(o, "exhibitor_id"), optLong(o, "goodsGroups_id"), pConventionId));
            }
            replaceRows(mDaoSession.getExhibitorHaveGoodsGroupsDao(), ExhibitorHaveGoodsGroupsDao.Properties.Convention_id, pConventionId, rows);
        }
        JSONArray haveDocuments = pRoot.optJSONArray("exhibitor_have_document");
        if (haveDocuments != null) {
            List<ExhibitorHaveDocument> rows = new ArrayList<>();
            for (JSONObject o : objects(haveDocuments)) {
                rows.add(new ExhibitorHaveDocument(null, optLong(o, "exhibitor_id"), optLong(o, "document_id"), pConventionId));
            }
            replaceRows(mDaoSession.getExhibitorHaveDocumentDao(), ExhibitorHaveDocumentDao.Properties.Convention_id, pConventionId, rows);
        }
        JSONArray haveEvents = pRoot.optJSONArray("exhibitor_have_event");
        if (haveEvents != null) {
            List<ExhibitorHaveEvent> rows = new ArrayList<>();
            for (JSONObject o : objects(haveEvents)) {
                rows.add(new ExhibitorHaveEvent(null, optLong(o, "exhibitor_id"), optLong(o, "event_id"), pConventionId));
            }
            replaceRows(mDaoSession.getExhibitorHaveEventDao(), ExhibitorHaveEventDao.Properties.Convention_id, pConventionId, rows);
        }
    }

    private void insertNews(JSONArray pNews, final Long pConventionId) {
        if (pNews == null) {
            return;
        }
        insertJSONArray(pNews, mDaoSession.getNewsDao(), new ObjectInsert<News>() {
            @Override
            public News insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                // the stored news keeps the user's favourite and read state
                News news = mDaoSession.getNewsDao().load(id);
                if (news == null) {
                    news = new News(id);
                    // News first seen here is not a favourite, unread and not waiting for a sync.
                    // Loaded news keeps all three.
                    news.setFavorite(false);
                    news.setIsRead(false);
                    news.setNeedSync(false);
                }
                news.setTitle(optString(o, "title"));
                news.setText(optString(o, "text"));
                news.setThumbnailPath(optString(o, "thumbnailPath"));
                news.setImagePath(optString(o, "imagePath"));
                news.setLink(optString(o, "link"));
                // unix_ts is kept in seconds, as sent, and is not converted.
                news.setUnix_ts(optLong(o, "unix_ts"));
                news.setConvention_id(pConventionId);
                return news;
            }
        }, NOT_COMPARED, pConventionId);
    }

    private void insertLocations(JSONArray pLocations, final Long pConventionId) {
        if (pLocations == null) {
            return;
        }
        insertJSONArray(pLocations, mDaoSession.getLocationsDao(), new ObjectInsert<Locations>() {
            @Override
            public Locations insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                // the stored location keeps the user's visit
                Locations location = mDaoSession.getLocationsDao().load(id);
                if (location == null) {
                    location = new Locations(id);
                    // A new location has no pending visit sync. The beacon field stores the region
                    // id as text.
                    location.setNeedSync(false);
                }
                location.setName(optString(o, "name"));
                location.setDescription(optString(o, "description"));
                location.setBeacon(optString(o, "beacon"));
                location.setConvention_id(pConventionId);
                return location;
            }
        }, NOT_COMPARED, pConventionId);
    }

    /** The JSON objects of an array; none for a missing array. */
    private static List<JSONObject> objects(JSONArray pArray) {
        // For [{"id": 1}, 5, null] the result holds only the one object, because elements that are
        // no objects are skipped. A null array gives an empty list, so callers can loop without
        // checking for null.
        List<JSONObject> result = new ArrayList<>();
        if (pArray != null) {
            for (int i = 0; i < pArray.length(); i++) {
                JSONObject object = pArray.optJSONObject(i);
                if (object != null) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    private void updateProgress(int pProgress) {
        // Progress goes to the screen only while the current fragment is the convention sync
        // screen. Otherwise the value is dropped.
        MeaFragment currentFragment = ViewController.getCurrentFragment();
        if (currentFragment instanceof SyncConventionDataFragment) {
            ((SyncConventionDataFragment) currentFragment).updateEventDataProgress(pProgress);
        }
    }
}
