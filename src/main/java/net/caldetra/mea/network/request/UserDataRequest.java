/*
 * Synchronises the logged-in user's personal data for the current convention with the server. The
 * caller passes a `ParamsContainer`: GET only fetches, while POST turns each `ParamsDataContainer`
 * into a tagged JSON array and sends all of them in one body. On status 200 the response is mapped
 * to `UserDataMapper`, and each list in its `SyncData` is handed to the matching query class to
 * update local storage; the server timestamp is stored last. The task returns the HTTP status, -1
 * or -100, and `onPostExecute` then resets the sync flag and refreshes the main menu counter. The
 * nested static classes are the input containers and the Jackson mapping types for the response.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.database.customQueries.EventRatingQueries;
import net.caldetra.mea.database.customQueries.ExhibitorQueries;
import net.caldetra.mea.database.customQueries.LocationsQueries;
import net.caldetra.mea.database.customQueries.NewsQueries;
import net.caldetra.mea.database.customQueries.NoteQueries;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.database.customQueries.QuizQueries;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer result is the HTTP status code of the request, or one of the negative codes set in
 * `doInBackground`.
 */
public abstract class UserDataRequest extends BaseRequest<UserDataRequest.ParamsContainer, Void, Integer> {

	private static final String TAG = UserDataRequest.class.getSimpleName();

    /**
     * Chooses the JSON tag and the shape of each entry built for a `ParamsDataContainer` in a
     * POST; every value has its own case in the payload switch.
     */
    public enum eDataType{
        appointments,blocks,person,exhibitor,news,notes,readNews,rating
    }

    /**
     * `toString()` yields "add" or "remove", which is written as the entry's "action".
     * Appointments instead translate remove to "delete", and ratings and read news ignore the
     * action.
     */
    public enum eActionType{
        add,remove
    }

	/**
	 * User id given to `EventRatingData` instances created while nobody is logged in.
	 */
	private final static String GUEST = "mea-guest";

	public UserDataRequest(@NonNull eIndicator indicator,@NonNull String indicatorText,@NonNull Boolean ignoreMinTime) {
		super(indicator,indicatorText,ignoreMinTime,0.5f);
	}

	@Override
	protected Integer doInBackground(@NonNull ParamsContainer... params) {
        super.doInBackground(params);
		// -1 is the result for a missing container, no login, no selected convention or a POST
		// with a null list.
		Integer returnVal = -1;

        // Checked first, so callers can tell offline (-100) apart from the other failures (-1).
        if (!MeaConnectionManager.getInstance().isNetworkConnected()){
            returnVal = -100;
            Log.e(TAG,"no inet for you");
            return returnVal;
        }else {


            // The URL needs the convention string and the request needs the login identifier, so
            // without either no request is sent.
            if ((params.length == 0 || (params.length > 0 && params[0] == null)) || !SessionController.getInstance().isLoggedIn() || GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()) {
                return returnVal;
            }


            // Stays -1 if the request type is neither GET nor POST (the default branch), in which
            // case nothing is mapped and -1 is returned.
            int statusCode = -1;
            // One endpoint per convention; for example, convention "c1" gives
            // ".../api/user-data/c1" for both GET and POST.
            String url = "https://cms.example/conference/api/user-data/" + GlobalPreferences.getInstance().getCurrentConventionString();
            StringBuilder result = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();

            switch (params[0].getRequestType()) {
                default:

                    break;
                case GET:
                    // GET sends no payload; the server's current user data arrives in `result` and
                    // is merged below, just like a POST response.
                    statusCode = mRequestHelper.makeGetRequest(url, result, SessionController.getInstance().getLoginData().getIdentifier());
                    break;
                case POST:
                    // A null list ends the task with -1 and no request. An empty list passes this
                    // check and posts an empty JSON object.
                    if (params[0].getParams() == null) {
                        return -1;
                    }
                    // Collects one array per container under its tag. Because `JSONObject.put`
                    // replaces an existing key, a second container with the same data type
                    // overwrites the first one's array.
                    JSONObject tempObj = new JSONObject();
                    // kept across iterations: a data type without its own tag reuses the previous one
                    String jsonTag = "";

                    // Each container gets a fresh array. Map keys are entities or ids and map
                    // values are actions, and since the map is a `HashMap` the order of entries in
                    // the array is not defined.
                    for (ParamsDataContainer current : params[0].getParams()) {
                        JSONArray jsonData = new JSONArray();
                        JSONObject currentObj = null;
                        try {
                            switch (current.getDataType()) {
                                case notes:
                                    jsonTag = "notes";
                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        // Keys for notes must be `Note` instances. Any other type
                                        // throws `ClassCastException`, which the `JSONException`
                                        // catch below does not handle.
                                        Note tempNote = (Note) currentObject.getKey();
                                        currentObj.put("event_id", tempNote.getEvent_id());
                                        currentObj.put("modified_unix_ts", tempNote.getModifiedUnixTS());
                                        currentObj.put("text", tempNote.getText());
                                        currentObj.put("action", currentObject.getValue().toString());
                                        jsonData.put(currentObj);
                                    }
                                    break;
                                case blocks:
                                    jsonTag = "blocks";
                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        // For blocks, persons, exhibitors and news the key's
                                        // `toString()` is sent as the id, so the key may be an id
                                        // object or a string.
                                        currentObj.put("block_id", currentObject.getKey().toString());
                                        currentObj.put("action", currentObject.getValue().toString());
                                        jsonData.put(currentObj);
                                    }
                                    break;
                                case person:
                                    jsonTag = "person_favorites";
                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        currentObj.put("person_id", currentObject.getKey().toString());
                                        currentObj.put("action", currentObject.getValue().toString());
                                        jsonData.put(currentObj);
                                    }
                                    break;
                                case exhibitor:
                                    jsonTag = "exhibitor_favorites";
                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        currentObj.put("exhibitor_id", currentObject.getKey().toString());
                                        currentObj.put("action", currentObject.getValue().toString());
                                        jsonData.put(currentObj);
                                    }
                                    break;
                                case news:
                                    jsonTag = "news_favorites";
                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        currentObj.put("news_id", currentObject.getKey().toString());
                                        currentObj.put("action", currentObject.getValue().toString());
                                        jsonData.put(currentObj);
                                    }
                                    break;
                                case appointments:
                                    Log.w(TAG, "appointments");
                                    int deletion = 0;
                                    int insertion = 0;
                                    jsonTag = eDataType.appointments.name();

                                    for (Map.Entry<Object, eActionType> currentObject : current.getData().entrySet()) {
                                        currentObj = new JSONObject();
                                        CustomEvent customEvent = (CustomEvent) currentObject.getKey();
                                        boolean isTemp = customEvent.getIsTemp();
                                        // Derives the server action. Remove becomes "delete";
                                        // otherwise a temporary event (not yet known to the
                                        // server) becomes "add" and an existing one "update". For
                                        // example, an existing event queued with add is sent as
                                        // "update" with its appointment_id.
                                        String action = currentObject.getValue().toString().equals("remove") ? "delete" : isTemp ? "add" : "update";
                                        currentObj.put("action", action);
                                        currentObj.put("modified_unix_ts", customEvent.getModifiedUnixTs());

                                        // Temporary events have no server id, so only existing
                                        // events carry "appointment_id".
                                        if(!isTemp) {
                                            currentObj.put("appointment_id", customEvent.getId());
                                        }

                                        // deletion
                                        if(currentObject.getValue().toString().equals("remove")){
                                            // A deletion carries only the action, the timestamp
                                            // and, for non-temporary events, the id; the content
                                            // fields below are skipped by the `continue`.
                                            jsonData.put(currentObj);
                                            deletion++;
                                            continue;
                                        }else{
                                            // insert
                                            insertion++;
                                            currentObj.put("day_id", customEvent.getDayId());
                                            currentObj.put("start", customEvent.getStart());
                                            // `JSONObject.NULL` keeps the "end" key present with a
                                            // JSON null, whereas putting a plain null into an
                                            // org.json object would remove the key.
                                            currentObj.put("end", customEvent.getEnd() == null ? JSONObject.NULL : customEvent.getEnd());
                                            currentObj.put("title", customEvent.getTitle());
                                            currentObj.put("text", customEvent.getDescription());
                                            jsonData.put(currentObj);
                                        }
                                    }
                                    // The counters only feed these log lines; they do not affect
                                    // the payload.
                                    Log.e(TAG,"appointments to delete " + deletion);
                                    Log.e(TAG,"appointments to sync " + insertion);
                                    break;
                                case rating:
                                    jsonTag = "ratings";
                                    // Keys must be `EventRating` instances. The action value is
                                    // not sent, so every entry is posted as a current rating.
                                    for (Map.Entry<Object, eActionType> currentEntry : current.getData().entrySet()) {
                                        JSONObject jsonObject = new JSONObject();
                                        EventRating eventRating = (EventRating) currentEntry.getKey();
                                        jsonObject.put("event_id", eventRating.getEventId());
                                        jsonObject.put("er_rating", eventRating.getRate());
                                        jsonData.put(jsonObject);
                                    }
                                    break;

                                case readNews:
                                    jsonTag = "read_news";
                                    // Only the keys are used: each key is appended to the array as
                                    // it is, and the action value is ignored.
                                    for (Object currentObject : current.getData().keySet()) {
                                        JSONArray readNewsArray = new JSONArray();
                                        readNewsArray.put(currentObject);
                                        jsonData.put(currentObject);
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "error while creating json payload");
                        }

                        try {
                            tempObj.put(jsonTag, jsonData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // All data types go out in one POST body, authenticated with the same login
                    // identifier as the GET.
                    statusCode = mRequestHelper.makePostRequestWithJsonObj(url, result, tempObj, SessionController.getInstance().getLoginData().getIdentifier());
                    break;
            }

            Log.d(TAG, "UserDataReq - " + statusCode + " | " + result);
            // Only a 200 response is merged into local data; any other status is only returned to
            // the caller.
            if (statusCode == 200) {
                // map the received json and merge it into the local data
                try {
                    // Any exception, in the mapping or in one of the query updates, skips every
                    // later update and the timestamp, so the stored timestamp is only advanced
                    // after all updates ran.
                    UserDataMapper map = mapper.readValue(result.toString(), new TypeReference<UserDataMapper>() {
                    });

                    // The ranking profile is applied only when the response contains one and
                    // ranking is enabled in the preferences.
                    if (map.getRankingProfileEntity() != null && GlobalPreferences.getInstance().isRankingEnabled()) {
                        GamificationController.handleRankingProfile(map.getRankingProfileEntity());
                    }

                    // Most lists are merged together with the response's convention id. Persons,
                    // quiz data and event ratings are passed without it.
                    BlockQueries.getInstance().updateMyPlanner(map.getSyncData().getBlocks(), map.getConvention_id());
                    BlockQueries.getInstance().updateCustomEvents(map.getSyncData().getAppointments(), map.getConvention_id());
                    ExhibitorQueries.getsInstance().updateMyExhibitor(map.getSyncData().getExhibitors(), map.getConvention_id());
                    NewsQueries.getInstance().updateMyNewsFavs(map.getSyncData().getNews(), map.getConvention_id());
                    NewsQueries.getInstance().markNewsAsRead(map.getSyncData().getReadNews(), map.getConvention_id());
                    new PersonQueries().updateMyPersonFavs(map.getSyncData().getPersons());
                    NoteQueries.getInstance().updateMyNotes(map.getSyncData().getNotes(), map.getConvention_id());
                    LocationsQueries.getInstance().updateMyLocationVisits(map.getSyncData().getLocationVisits(), map.getConvention_id());
                    QuizQueries.getInstance().updateQuizUserdata(map.getSyncData().getQuiz());
                    new EventRatingQueries().updateUserEventRatingsFromSync(map.getSyncData().getEventRatings());

                    // Stored last, so it marks the server state that all the updates above were
                    // taken from.
                    GlobalPreferences.getInstance().setUserDataTimestamp(map.getUnixTS(), map.getConvention_id());
                } catch (Exception e) {
                    Log.e(TAG, "error while extracting the received json payload");

                }
            }
            // Callers get the raw status, for example 200, a server error code, or -1 from the
            // default branch.
            returnVal = statusCode;
        }
		return returnVal;
	}



	@Override
	protected void onPostExecute(Integer result) {
        Log.d(TAG,"onPostExecute");
		super.onPostExecute(result);
        GlobalPreferences.getInstance().resetUserDataSync();
        if(MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.getInstance().updateMenuCounter();
        }
	}

	//Mapper

    public static class ParamsContainer{
        private List<ParamsDataContainer> mDataMap;
        private BaseRequest.eReqType mReqType;

        public ParamsContainer(@Nullable List<ParamsDataContainer> paramsMap, @NonNull BaseRequest.eReqType reqType){
            mDataMap = paramsMap;
            mReqType = reqType;
        }

        public List<ParamsDataContainer> getParams(){
            return mDataMap;
        }

        public BaseRequest.eReqType getRequestType(){
            return mReqType;
        }
    }

    /**
     * Pairs one data type with a map from entity or id to action. The expected key type depends on
     * the data type, as the POST branch shows.
     */
    public static class ParamsDataContainer{
        private eDataType mDataType;
        private HashMap<Object,eActionType> mData;

        public ParamsDataContainer(eDataType dataType,HashMap<Object,eActionType> data){
            mDataType = dataType;
            mData = data;
        }

        public eDataType getDataType(){
            return mDataType;
        }

        public HashMap<Object,eActionType> getData(){
            return mData;
        }
    }

    /**
     * Unknown JSON fields are ignored, so extra fields in the server response do not make the
     * mapping fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserDataMapper implements Serializable {

        private static final long serialVersionUID = 0L;

        @JsonProperty("person_id")
        private String person_id;

        @JsonProperty("data")
        private SyncData data;

        @JsonProperty("convention_id")
        private String convention_id;

        /**
         * Nullable; the value is passed as it is to `setUserDataTimestamp`.
         */
        @Nullable
        @JsonProperty("unix_ts")
        private Long unixTS;

        @JsonProperty("timestamp")
        @Deprecated
        private String timestamp;

        /**
         * The response's "profile" object, handed to `GamificationController` when ranking is
         * enabled.
         */
        @JsonProperty("profile")
        private RankingProfileEntity rankingProfileEntity;

        public void setRankingProfileEntity(RankingProfileEntity rankingProfileEntity) {
            this.rankingProfileEntity = rankingProfileEntity;
        }

        public RankingProfileEntity getRankingProfileEntity(){
            return rankingProfileEntity;
        }

        /**
         * Both branches store the argument, so a null from the server is kept as null.
         */
        public void setUnixTS(@Nullable Long unixTS) {
            if (unixTS != null) {
                this.unixTS = unixTS;
            } else {
                this.unixTS = unixTS;
            }
        }

        @Nullable
        public Long getUnixTS() {
            return unixTS;
        }

        @Deprecated
        public void setTimestamp(String timestamp){this.timestamp = timestamp;}
        @Deprecated
        public String getTimestamp(){
            return timestamp;
        }


        public void setPerson_id(String person_id) {
            this.person_id = person_id;
        }

        public String getPerson_id() {
            return person_id;
        }

        public void setConvention_id(String convention_id) {
            this.convention_id = convention_id;
        }

        public String getConvention_id() {
            return convention_id;
        }

        public void setSyncData(SyncData data) {
            this.data = data;
        }

        public SyncData getSyncData() {
            return data;
        }

    }

    /**
     * The JSON keys match the tags used in the POST payload, except "quiz" and "location_visits",
     * which are only received.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SyncData implements Serializable {

        private static final long serialVersionUID = 0L;

        @JsonProperty("appointments")
        private List<AppointmentData> appointments;

        @JsonProperty("blocks")
        private List<String> blocks;

        @JsonProperty("person_favorites")
        private List<String> persons;

        @JsonProperty("quiz")
        private List<QuizData> quiz;


        @JsonProperty("news_favorites")
        private List<String> news;

        @JsonProperty("read_news")
        private List<String> readNews;


        @JsonProperty("notes")
        private List<NoteData> notes;

        @JsonProperty("exhibitor_favorites")
        private List<String> exhibitors;

        @JsonProperty("location_visits")
        private List<String> locationVisits;

        @JsonProperty("ratings")
        private List<EventRatingData> eventRatings;

        public List<AppointmentData> getAppointments() {
            return appointments;
        }

        public void setAppointments(List<AppointmentData> appointments) {
            this.appointments = appointments;
        }

        public void setReadNews(List<String> readNews) {
            this.readNews = readNews;
        }

        public List<String> getReadNews() {
            return readNews;
        }

        public void setBlocks(List<String> blocks) {
            this.blocks = blocks;
        }

        public List<String> getBlocks() {
            return blocks;
        }

        public void setExhibitors(List<String> exhibitors) {
            this.exhibitors = exhibitors;
        }

        public List<String> getExhibitors() {
            return exhibitors;
        }

        public void setNews(List<String> news) {
            this.news = news;
        }

        public List<String> getNews() {
            return news;
        }

        public void setPersons(List<String> persons) {
            this.persons = persons;
        }

        public List<String> getPersons() {
            return persons;
        }

        public void setNotes(List<NoteData> notes) {
            this.notes = notes;
        }

        public List<NoteData> getNotes() {
            return notes;
        }

        public List<String> getLocationVisits() {
            return locationVisits;
        }

        public void setLocationVisits(List<String> locationVisits) {
            this.locationVisits = locationVisits;
        }

        public List<QuizData> getQuiz() {
            return quiz;
        }

        public void setQuiz(List<QuizData> quiz) {
            this.quiz = quiz;
        }

        public List<EventRatingData> getEventRatings() {
            return eventRatings;
        }

        public void setEventRatings(List<EventRatingData> eventRatings) {
            this.eventRatings = eventRatings;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NoteData implements Serializable {

        private static final long serialVersionUID = 0L;

        @JsonProperty("event_id")
        private String event_id;

        /**
         * "modified" is mapped as text, while "modified_unix_ts" is the nullable numeric form of
         * the note's change time.
         */
        @JsonProperty("modified")
        private String modified;

        @JsonProperty("modified_unix_ts")
        @Nullable
        private Long modifiedUnixTS;

        @JsonProperty("text")
        private String text;

        public void setModifiedUnixTS(@Nullable Long modifiedUnixTS) {
            if (modifiedUnixTS == null) {
                this.modifiedUnixTS = null;
            } else {
                this.modifiedUnixTS = modifiedUnixTS;
            }
        }

        @Nullable
        public Long getModifiedUnixTS() {
            return modifiedUnixTS;
        }

        public void setEvent_id(String event_id) {
            this.event_id = event_id;
        }

        public String getEvent_id() {
            return event_id;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public String getModified() {
            return modified;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }


    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuizData implements Serializable {

        private static final long serialVersionUID = 0L;

        @JsonProperty("quiz_id")
        private long quiz_id;

        @JsonProperty("finished")
        private boolean finished;

        /**
         * Results are mapped with the type used by `QuizRequest` and passed together with the quiz
         * to `QuizQueries` during the merge.
         */
        @JsonProperty("results")
        private List<QuizRequest.QuizResultDataMapper> results;

        public void setQuiz_id(long quiz_id){this.quiz_id = quiz_id;}

        public long getQuiz_id(){return quiz_id;}

        public boolean getFinished(){return finished;}

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setResults(List<QuizRequest.QuizResultDataMapper> result){this.results = result;}

        public List<QuizRequest.QuizResultDataMapper> getResults(){return results;}

    }

    /**
     * Extends `EventRating`, so mapped ratings can be handed straight to `EventRatingQueries`.
     * Each Jackson setter also writes the matching field of the parent entity.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventRatingData extends EventRating implements Serializable {
        private static final long serialVersionUID = 0L;

        @JsonProperty("event_id")
        private long event_id;

        @JsonProperty("er_rating")
        private int er_rating;

        /**
         * Evaluated on every construction, before the constructor body runs: it holds the
         * logged-in member's id, or `GUEST` when nobody is logged in.
         */
        private String personId = SessionController.getInstance().isLoggedIn() ? SessionController.getInstance().getLoginData().getProfile().getMemberId() : GUEST;

        /**
         * Ratings from the server are tagged with the current user and the current convention, and
         * are marked as not needing sync.
         */
        public EventRatingData(){
            setUserId(personId);
            setConvention_id(GlobalPreferences.getInstance().getCurrentConventionLong());
            setNeedSync(false);
        }

        public void setConventionId (long convention_id){
            super.setConvention_id(convention_id);
        }

        public void setPersonId(String userId){
            this.personId = userId;
            super.setUserId(userId);
        }

        /**
         * Mirrors the JSON rating into the parent's rate field so the stored entity carries it.
         */
        public void setEr_rating(int er_rating){
            this.er_rating = er_rating;
            super.setRate(er_rating);
        }

        /**
         * Mirrors the JSON event id into the parent's event id field.
         */
        public void setEvent_id(long eventId){
            this.event_id = eventId;
            super.setEventId(eventId);
        }
    }

    /**
     * Received appointments, merged by `BlockQueries.updateCustomEvents`. The class has no
     * setters; Jackson fills the annotated private fields directly.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppointmentData implements Serializable {

        private static final long serialVersionUID = 0L;

        @JsonProperty("appointment_id")
        private long appointment_id;

        @JsonProperty("day_id")
        private long day_id;

        @JsonProperty("text")
        private String text;

        @JsonProperty("title")
        private String title;

        @JsonProperty("start")
        private String start;

        @JsonProperty("end")
        private String end;

        @JsonProperty("modified")
        private String modified;

        /**
         * Mapped as text here, although the POST payload sends the appointment timestamp from
         * `getModifiedUnixTs()`.
         */
        @JsonProperty("modified_unix_ts")
        private String modified_unix_ts;

        public long getAppointment_id() {
            return appointment_id;
        }

        public long getDay_id (){
            return day_id;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public String getModified() {
            return modified;
        }

        public String getModified_unix_ts() {
            return modified_unix_ts;
        }


    }

}
