/*
 * Turns either a stored Day, Block and Event or a user-created CustomEvent into one display record
 * for timetable and planner lists, with times, room, category text and speaker text ready to show.
 * Every constructor first asks the subclass for a search term through initSearchTerm, and a
 * case-insensitive match in the event name or in a speaker's first or last name is wrapped in <b>
 * tags. The custom-event constructor fabricates an Event and a Block so callers can read both
 * kinds through the same fields.
 */
package net.caldetra.mea.model.dataStructures;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.SpeakerComparator;

/**
 * Data Object from the Eventdata for the Timetable and Planer
 */

public abstract class EventData {
    private static final String TAG = EventData.class.getSimpleName();

    public Day mDay;
    public Block mBlock;
    public Event mEvent;
    /**
     * One entry per category link of the block, in link order; an entry can be null when a link
     * has no category.
     */
    public List<BlockCategory> blockCategories = new ArrayList<>();
    public String blockCategoriesString;
    public String mStartTime;
    public String mEndTime;
    /**
     * Abbreviated speaker list, each entry as optional title, first initial, period and last name,
     * joined with ", ".
     */
    public String mSpeakers;
    public String speakerStringExport;
    /**
     * Number of speaker links, counted before links without a person are skipped, so it can exceed
     * the number of names shown.
     */
    public int speakerListSize;
    public String mRoom;
    public boolean mIsInPlaner;
    public boolean mIsCustomEvent;
    public CustomEvent mCustomEvent;
    public String mSearchTerm = null;

    /**
     * An 8-character time such as "09:30:00" loses its last 3 characters, giving "09:30".
     */
    private static final int TIME_SECONDS_LENGTH = 3;
    private static final int TIME_STANDARD_LENGTH = 8;


    /**
     * Sets only the search term; every other field keeps its default until a subclass fills it.
     */
    public EventData() {
        mSearchTerm = initSearchTerm();
    }

    public EventData(Day day, Block block, Event event, boolean isInPlaner) {
        StringBuilder sbSpeakers = new StringBuilder();
        StringBuilder speakerExportBuilder = new StringBuilder();
        mIsCustomEvent = false;

        mDay = day;
        mBlock = block;
        mEvent = event;

        String eventNameLower = mEvent.getName().toLowerCase();
        mSearchTerm = initSearchTerm();

        // Both sides are lowercased, so "talk" matches "Keynote Talk"; the bold tags are written
        // into the caller's Event object itself.
        if (mSearchTerm != null && eventNameLower.contains(mSearchTerm.toLowerCase())) {
            mEvent.setName("<b>" +mEvent.getName() + "</b>");
        }

        for (BlockHaveBlockCategory current : mBlock.getHaveBlockCategory()) {
            blockCategories.add(current.getBlockCategory());
        }

        StringBuilder catBuilder = new StringBuilder();
        for (int i = 0; i < blockCategories.size(); i++) {
            if (blockCategories.get(i) != null) {
                catBuilder.append(blockCategories.get(i).getName());
                if (i != blockCategories.size() - 1) {
                    catBuilder.append(", ");
                }
            }
        }
        blockCategoriesString = catBuilder.toString();

        mIsInPlaner = isInPlaner;
        mStartTime = mBlock.getStart();
        mEndTime = mBlock.getEnd();
        mRoom = mBlock.getRoom();

        if (mStartTime != null) {
            mStartTime = removeSeconds(mStartTime);
        }
        if (mEndTime != null) {
            mEndTime = removeSeconds(mEndTime);
        }

        // Drops the cached speaker-link list so the getter below reloads it rather than returning
        // an earlier copy.
        mEvent.resetEventsHaveSpeakersList();

        List<Person> speakersList = new ArrayList<>();
        List<EventsHaveSpeakers> ehsList = mEvent.getEventsHaveSpeakersList();
        final int ehsListSize = ehsList.size();
        SpeakerComparator speakerComp = new SpeakerComparator();
        // Sorts the links in place with SpeakerComparator; that order fixes the order of names in
        // both speaker strings.
        Collections.sort(ehsList, speakerComp);
        speakerListSize = ehsListSize;

        //Get all speakers from ehs list
        for (int i = 0; i < ehsListSize; i++) {
            speakersList.add(ehsList.get(i).getPerson());
        }

        for (int i = 0; i < ehsListSize; i++) {
            // Links without a person add nothing to either string.
            if (speakersList.get(i) != null) {

                String title = speakersList.get(i).getTitle();
                String firstName = speakersList.get(i).getFirstname();
                String lastName = speakersList.get(i).getLastname();
                // Title, first and last name must be non-null, and the first name non-empty, or
                // the lowercasing, isEmpty or substring calls throw.
                String firstNameLower = firstName.toLowerCase();
                String lastNameLower = lastName.toLowerCase();
                boolean hit = false;

                if (mSearchTerm != null) {
                    if ( firstNameLower.contains(mSearchTerm.toLowerCase()) || lastNameLower.contains(mSearchTerm.toLowerCase()) ) {
                        hit = true;
                    }
                }

                if (hit) {
                    // highlight search hit
                    if (!title.isEmpty()) {
                        sbSpeakers.append(title + " ");
                        speakerExportBuilder.append(title + " ");
                    }

                    // With title "Dr", first name "Anna", last name "Berg" and a hit, this gives
                    // "Dr <b>A. Berg</b>" and "Dr <b>Anna Berg</b>"; the title stays outside the
                    // bold tags.
                    sbSpeakers.append("<b>");
                    sbSpeakers.append(firstName.substring(0, 1));
                    sbSpeakers.append(". ");
                    sbSpeakers.append(lastName);
                    sbSpeakers.append("</b>");
                    speakerExportBuilder.append("<b>");
                    speakerExportBuilder.append(firstName);
                    speakerExportBuilder.append(" ");
                    speakerExportBuilder.append(lastName);
                    speakerExportBuilder.append("</b>");
                } else {
                    // Without a hit the same data gives "Dr A. Berg" and "Dr Anna Berg".
                    if (!title.isEmpty()) {
                        sbSpeakers.append(title + " ");
                        speakerExportBuilder.append(title + " ");
                    }

                    sbSpeakers.append(firstName.substring(0, 1));
                    sbSpeakers.append(". ");
                    sbSpeakers.append(lastName);
                    speakerExportBuilder.append(firstName);
                    speakerExportBuilder.append(" ");
                    speakerExportBuilder.append(lastName);
                }

                if (i != ehsListSize - 1) {
                    sbSpeakers.append(", ");
                    speakerExportBuilder.append(", ");
                }
            }
        }

        mSpeakers = sbSpeakers.toString();
        speakerStringExport = speakerExportBuilder.toString();
    }

    public EventData(Day day, CustomEvent customEvent) {

        mDay = day;
        mCustomEvent = customEvent;

        mIsInPlaner = true;
        mIsCustomEvent = true;

        mStartTime = customEvent.getStart();
        mEndTime = customEvent.getEnd();

        mSearchTerm = initSearchTerm();

        // Unless the time-format preference is "24", both times are parsed with
        // Format.TIME_FORMAT_GER and rewritten as HH:mm:ss; on a parse error the stack trace is
        // printed and the strings keep their input values.
        if(!GlobalPreferences.getInstance().getTimeFormat().equals("24")){
            try {
                mStartTime = Format.createSimpleDateFormat("HH:mm:ss").format(Format.TIME_FORMAT_GER.parse(mStartTime));
                if(mEndTime != null){
                    mEndTime = Format.createSimpleDateFormat("HH:mm:ss").format(Format.TIME_FORMAT_GER.parse(mEndTime));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Cuts at the first "AM" or "PM" marker, so "09:30 AM" becomes "09:30 " with its trailing
        // space kept; the start time must not be null here.
        if (mStartTime.contains("AM")) {
            mStartTime = mStartTime.substring(0, mStartTime.indexOf("AM"));
        }
        if (mStartTime.contains("PM")) {
            mStartTime = mStartTime.substring(0, mStartTime.indexOf("PM"));
        }
        if (mEndTime != null) {
            if (mEndTime.contains("AM")) {

                mEndTime = mEndTime.substring(0, mEndTime.indexOf("AM"));
            }
            if (mEndTime.contains("PM")) {
                mEndTime = mEndTime.substring(0, mEndTime.indexOf("PM"));
            }
        }

        //create mock data thats needed for timetable and planner
        mEvent = new Event();
        // The fabricated Event takes convention id, title and description from the custom event
        // and gets type "event".
        mEvent.setConvention_id(customEvent.getConvention_id());
        mEvent.setName(customEvent.getTitle());
        mEvent.setDesc(customEvent.getDescription());
        mEvent.setIsInPlanner(true);
        mEvent.setType("event");

        // The fabricated Block has an empty room and the times prepared above; unlike the block
        // constructor, removeSeconds is not applied.
        mBlock = new Block();
        mBlock.setRoom("");
        mBlock.setInPlaner(true);
        mBlock.setStart(mStartTime);
        mBlock.setEnd(mEndTime);

        mRoom = "";

        // set into bold if searchterm is hit
        String eventNameLower = mEvent.getName().toLowerCase();

        // Highlights only the fabricated Event's name, so the CustomEvent's own title stays
        // unchanged.
        if (mSearchTerm != null && eventNameLower.contains(mSearchTerm.toLowerCase())) {
            mEvent.setName("<b>" +mEvent.getName() + "</b>");
        }
    }

    /**
     * Only a string of exactly 8 characters is shortened; "9:30:00" (7 characters) or "09:30" come
     * back unchanged.
     */
    private String removeSeconds(String originalTime) {
        int timeLength = originalTime.length();
        if (!originalTime.equals("null") && (timeLength == TIME_STANDARD_LENGTH)) {
            return originalTime.substring(0, timeLength - TIME_SECONDS_LENGTH);
        } else {
            return originalTime;
        }
    }

    /**
     * Returns the term to highlight, or null for none; it runs during superclass construction, so
     * subclass field initializers have not run yet.
     */
    public abstract String initSearchTerm();
}
