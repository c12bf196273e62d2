/*
 * Renders one schedule day as a scrollable list with four row kinds: an "add own appointment" row
 * for a null entry, top-level sessions, sub-sessions and separators, chosen per position by
 * getItemViewType. mEventDataList is the shared source of rows, and it is replaced wholesale by
 * the Filter's publishResults during a text search or by notifyDataSetChanged(List) when filter
 * chips change, each followed by a full refresh. A search first snapshots the current rows into
 * mCachedList, queries matches through SearchBlockAsyncTask, and stores the query in
 * mSearchString, which onBindViewHolder then uses for highlights and per-day headers; a blank
 * query restores the snapshot and empties the cache. scheduleConfig and mCurrentDay are read by
 * filtering, reloading and binding, so a subclass has to set them before any of these run.
 */
package net.caldetra.mea.view.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.interfaces.IOnResume;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockCategoryDao;
import net.caldetra.mea.model.greenDao.BlockHaveBlockCategory;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.AgendaFilterHelper;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaDivider;
import net.caldetra.mea.view.customViews.MeaLinearLayout;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

public abstract class EventListAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Tag for the log line written when notifyDataSetChanged(List) finishes.
     */
    private static final String TAG = EventListAdapterBase.class.getSimpleName();
    /**
     * Read by getDateFormated to choose between the "DMY" layout and the month-first layout of
     * search day headers.
     */
    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    protected int mLayoutResourceId;
    protected MeaColor mColors = MeaColor.getInstance();
    /**
     * Last search query, set in performFiltering. Starting empty matters: every name contains the
     * empty string, so the highlight branches in onBindViewHolder run even when no search is
     * active.
     */
    protected String mSearchString = "";
    /**
     * Rows currently shown; a null entry marks the "add own appointment" row. Every binding reads
     * neighbours from it by position, so it must not change between notifying and binding.
     */
    protected List<EventData> mEventDataList;
    /**
     * Whether the first row shows the day-selector padding; SearchBlockAsyncTask turns it off for
     * a non-blank query and back on when the query is cleared.
     */
    protected boolean mDayPadding = false;
    protected FragmentManager mFragmentManager;
    /**
     * Day whose rows are loaded from the database, also handed to the fragment that creates a new
     * appointment.
     */
    protected Day mCurrentDay = null;
    /**
     * Supplies isAppointmentAvailable, isPlannerOnly and the category id list that filtering,
     * reloading and getCurrentlyDisplayingEventList depend on.
     */
    protected ScheduleFragment.ScheduleConfig scheduleConfig;
    private IOnResume mNotifier;

    /**
     * Active filter entries, rebuilt from scratch on each notifyDataSetChanged(List);
     * getFilterList returns this same list object, so callers see later rebuilds.
     */
    private List<AgendaFilterHelper.FilterData> mFilterList = new ArrayList<>();
    /**
     * Snapshot of the rows from before a search began, so clearing the query can restore them
     * without a new query; empty means no snapshot has been taken yet.
     */
    private List<EventData> mCachedList = new ArrayList<>();

    /**
     * Localized "from" label run through Utils.replaceInFormat with an empty argument, trimmed,
     * then followed by a newline so that a start time without an end time sits on the line below
     * the label.
     */
    protected String mTimeFrom = Utils.replaceInFormat(L.get("features//events//label//lbl_time_from"),"").trim() + "\n";

    /**
     * View type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    private static final int MY_PLANNER = 0;
    private static final int SESSION = 1;
    private static final int SUB_SESSION = 2;
    private static final int SEPARATOR = 3;

    public void setOnResumeNotifier(IOnResume onResumeNotifier) {
        this.mNotifier = onResumeNotifier;
    }

    public void setDayPadding(boolean padding){
        mDayPadding = padding;
    }

    /**
     * Picks the row kind from the entry at this position. A null entry is the planner row. A
     * session needs both a missing parent id (null, the literal string "null", or empty) and event
     * type "event"; otherwise type "separator" gives a separator and anything else a sub-session.
     * For example, parent id "12" with type "event" is a sub-session, a missing parent with type
     * "separator" is a separator, and a missing parent with any other type falls through to
     * sub-session. The null test on the parent id comes first so that equals and isEmpty are never
     * called on null.
     */
    @Override
    public int getItemViewType(int position) {
        if(mEventDataList.get(position) == null){
            return MY_PLANNER;
        }
        return ((mEventDataList.get(position).mBlock.getParent_id() == null || mEventDataList.get(position).mBlock.getParent_id().equals("null") || mEventDataList.get(position).mBlock.getParent_id().isEmpty()) && mEventDataList.get(position).mEvent.getType().equals("event")) ? SESSION : (mEventDataList.get(position).mEvent.getType().equals("separator") ? SEPARATOR : SUB_SESSION);
    }

    /**
     * Inflates the layout that matches the view type and wraps it in the holder class that
     * onBindViewHolder casts it back to; a type outside the four codes leaves the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case MY_PLANNER: {
                View myPlannerItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_my_planner, parent, false);
                holder = new MyPlannerViewHolder(myPlannerItemView);
                break;
            }

            case SESSION: {
                View sessionItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
                holder = new SessionViewHolder(sessionItemView);
                break;
            }
            case SUB_SESSION: {
                View subSessionItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_subsession, parent, false);
                holder = new SubSessionViewHolder(subSessionItemView);
                break;
            }
            case SEPARATOR: {
                View separatorItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_separator, parent, false);
                holder = new SeparatorViewHolder(separatorItemView);
                break;
            }
        }

        return holder;
    }

    /**
     * Binds one row by repeating getItemViewType and casting the holder to the matching class.
     * Holders are recycled across positions, so every branch sets visibility, colors, text,
     * listeners and the bottom margin on both sides of each condition, which keeps state from an
     * earlier row from showing through.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Null for the planner row; that branch never dereferences it, and every other branch
        // does.
        final EventData currentEventData = mEventDataList.get(position);

        switch(getItemViewType(position)){
            case MY_PLANNER:{
                MyPlannerViewHolder myPlannerHolder = (MyPlannerViewHolder) holder;

                // The padding above the planner row is shown only on phones; on tablets it stays
                // hidden even when day padding is on.
                if(mDayPadding && !Utils.isTablet(Controller.getInstance().getCurrentActivity())){
                    myPlannerHolder.dayPadding.setVisibility(View.VISIBLE);
                    myPlannerHolder.dayPadding.setBackgroundColor(mColors.getBackgroundColor());
                } else {
                    myPlannerHolder.dayPadding.setVisibility(View.GONE);
                }

                myPlannerHolder.eventListEntry.setBackgroundColor(mColors.getLighterBackgroundColor());
                myPlannerHolder.addMyPlanerIcon.setTextColor(mColors.getCorporateLinkColor());
                myPlannerHolder.addMyPlanerCross.setTextColor(mColors.getCorporateLinkColor());
                myPlannerHolder.addMyPlanerCross.setTypeface(Typeface.DEFAULT_BOLD);

                myPlannerHolder.addMyPlanerText.setText(L.get("features//schedule//label//lbl_create_own_appointment"));
                myPlannerHolder.addMyPlanerText.setTypeface(Typeface.DEFAULT_BOLD);
                myPlannerHolder.addMyPlanerText.setTextColor(mColors.getCorporateLinkColor());

                // Tapping the planner row opens an empty appointment form for the day being shown.
                myPlannerHolder.eventListEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        CustomScheduleFragment fragment = new CustomScheduleFragment(mCurrentDay);
                        fragment.setComingFromList(true);
                        ViewController.getInstance().changeFragment(fragment,true,true,false);

                    }
                });
                break;
            }
            case SESSION:{
                // The in-planner flag is written back onto the shared data object on every bind,
                // so it follows later changes to the block and event flags. Custom events always
                // count as in the planner; other events need both the block and the event marked.
                if(currentEventData.mIsCustomEvent || (currentEventData.mBlock.getInPlaner() && currentEventData.mEvent.getIsInPlanner())){
                    currentEventData.mIsInPlaner = true;
                } else {
                    currentEventData.mIsInPlaner = false;
                }

                SessionViewHolder viewHolder = (SessionViewHolder) holder;

                // Only the first row carries the day-selector padding, and only while day padding
                // is on; searching turns it off.
                if(position == 0 && mDayPadding){
                    viewHolder.eventListEntry.findViewById(R.id.daySelectionPadding).setVisibility(View.VISIBLE);
                    viewHolder.eventListEntry.findViewById(R.id.daySelectionPadding).setBackgroundColor(mColors.getBackgroundColor());
                } else {
                    viewHolder.eventListEntry.findViewById(R.id.daySelectionPadding).setVisibility(View.GONE);
                }

                if(mSearchString != null && !mSearchString.isEmpty()){
                    //If we are at the first item or the day changed wrt to the previous item we show the day of search result
                    //Possible improvement: Extra viewholder so we dont bind this hee anymore
                    if(position == 0 || (mEventDataList.get(position - 1) != null &&  !currentEventData.mDay.getDay_date().equals(mEventDataList.get(position - 1).mDay.getDay_date()))){
                        viewHolder.searchLabelDate.setVisibility(View.VISIBLE);
                        viewHolder.searchLabelDate.setText(getDateFormated(currentEventData.mDay.getDay_date()));
                        viewHolder.searchLabelDate.setBackgroundColor(mColors.getCorporateBackgroundColor());
                        viewHolder.searchLabelDate.setTextColor(mColors.getCorporateContrastColor());
                    } else {
                        viewHolder.searchLabelDate.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.searchLabelDate.setVisibility(View.GONE);
                }

                // Planner rows get the corporate background color at 15% alpha and have the
                // layout's color change disabled; other rows re-enable it and use the lighter
                // background, so a recycled holder never keeps the tint of its last row.
                if(currentEventData.mIsInPlaner){
                    viewHolder.eventListEntry.disableColorChange();
                    viewHolder.eventListEntry.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(),0.15F));
                } else {
                    viewHolder.eventListEntry.enableColorChange();
                    viewHolder.eventListEntry.setBackgroundColor(mColors.getLighterBackgroundColor());
                }

                // Without an end time, the divider and end time are hidden and the start time is
                // prefixed with the "from" label and a line break.
                if(!Utils.hasContent(currentEventData.mEndTime)) {
                    viewHolder.timeDivider.setVisibility(View.GONE);
                    viewHolder.endTime.setVisibility(View.GONE);

                    viewHolder.startTime.setText(mTimeFrom + Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    viewHolder.startTime.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else {

                    viewHolder.startTime.setVisibility(View.VISIBLE);
                    viewHolder.startTime.setText(Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    viewHolder.startTime.setTextColor(mColors.getFontColor());
                    viewHolder.startTime.setTypeface(Typeface.DEFAULT_BOLD);

                    viewHolder.timeDivider.setVisibility(View.VISIBLE);
                    viewHolder.timeDivider.setBackgroundColor(mColors.getFontColor());

                    viewHolder.endTime.setVisibility(View.VISIBLE);
                    viewHolder.endTime.setTextColor(mColors.getFontColor());
                    viewHolder.endTime.setText(Format.convert(currentEventData.mEndTime, Format.eDateTimeFormats.time));
                    viewHolder.endTime.setTypeface(Typeface.DEFAULT_BOLD);
                }

                // The "live" badge depends on the device clock at bind time, so it refreshes only
                // when this row is bound again.
                if(isEventCurrentlyRunning(currentEventData)){
                    viewHolder.running.setVisibility(View.VISIBLE);
                    viewHolder.running.setText(L.get("features//schedule//label//lbl_live"));
                    viewHolder.running.setTypeface(Typeface.DEFAULT_BOLD);
                    viewHolder.running.setTextColor(mColors.getCorporateContrastColor());
                    // mutate() gives this view its own copy of the badge drawable, so tinting it
                    // does not recolor other views that share that drawable.
                    viewHolder.running.getBackground().mutate().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    viewHolder.running.setVisibility(View.GONE);
                }

                viewHolder.title.setTextColor(mColors.getFontColor());
                viewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.title.setText(Utils.prepareContent(currentEventData.mEvent.getName()));

                // Case-insensitive match; the span starts where the query first occurs in the
                // prepared name and covers the query's length. For query "key" on "Keynote" the
                // span covers characters 0 to 3.
                if(currentEventData.mEvent.getName().toLowerCase().contains(mSearchString.toLowerCase()) ){
                    CharSequence name = Utils.prepareContent(currentEventData.mEvent.getName());
                    Spannable sb = new SpannableString(name);
                    sb.setSpan(new BackgroundColorSpan(mColors.changeAlpha(mColors.getCorporateLinkColor(),0.15F)), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()) + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewHolder.title.setText(sb);
                }

                viewHolder.speakers.setTextColor(mColors.getFontColor());

                // Speakers, highlighted like the title, take priority; a custom event without
                // speakers shows its own description instead, and a row with neither hides the
                // line.
                if (Utils.hasContent(currentEventData.mSpeakers)) {
                    viewHolder.speakers.setVisibility(View.VISIBLE);
                    viewHolder.speakers.setText(Utils.prepareContent(currentEventData.mSpeakers));

                    if(currentEventData.mSpeakers.toLowerCase().contains(mSearchString.toLowerCase()) ){
                        CharSequence name = Utils.prepareContent(currentEventData.mSpeakers);
                        Spannable sb = new SpannableString(name);
                        sb.setSpan(new BackgroundColorSpan(mColors.changeAlpha(mColors.getCorporateLinkColor(),0.15F)), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()) + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        viewHolder.speakers.setText(sb);
                    }
                } else if (currentEventData.mIsCustomEvent && !currentEventData.mCustomEvent.getDescription().isEmpty()) {
                    viewHolder.speakers.setVisibility(View.VISIBLE);
                    viewHolder.speakers.setText(currentEventData.mCustomEvent.getDescription());
                } else {
                    viewHolder.speakers.setVisibility(View.GONE);
                }

                // A room shows in the lighter font color; a custom event without a room shows the
                // "own appointment" label in the link color with a different icon glyph.
                if (Utils.hasContent(currentEventData.mRoom)) {
                    viewHolder.roomLayout.setVisibility(View.VISIBLE);

                    viewHolder.room.setText(currentEventData.mRoom);
                    viewHolder.room.setTextColor(mColors.getLighterFontColor());
                    viewHolder.roomIcon.setTextColor(mColors.getLighterFontColor());
                    viewHolder.roomIcon.setText("\uE9F4");
                } else if(currentEventData.mIsCustomEvent) {
                    viewHolder.roomLayout.setVisibility(View.VISIBLE);

                    viewHolder.room.setText(L.get("Features//Schedule//Label//lbl_own_appointment"));
                    viewHolder.room.setTextColor(mColors.getCorporateLinkColor());
                    viewHolder.roomIcon.setTextColor(mColors.getCorporateLinkColor());
                    viewHolder.roomIcon.setText("\uEA0F");
                } else {
                    viewHolder.roomLayout.setVisibility(View.GONE);
                }

                if (!currentEventData.mIsInPlaner) {
                    viewHolder.eventListEntry.enableColorChange();
                }

                // Custom events open the appointment editor with the custom event's id and its
                // day; all other sessions hide the soft keyboard, which a search field may have
                // open, and then open the event details for the event and block ids with the
                // current schedule config.
                if (currentEventData.mIsCustomEvent) {
                    viewHolder.eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScheduleFragment fragment = new CustomScheduleFragment(currentEventData.mCustomEvent.getId(), currentEventData.mDay);
                            fragment.setComingFromList(true);
                            ViewController.getInstance().changeFragment(fragment,true,false);
                        }
                    });
                } else {
                    viewHolder.eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.hideKeyboard(v,Controller.getInstance().getCurrentActivity());
                            EventDetailsFragment eventDetailFragment = new EventDetailsFragment(currentEventData.mEvent.getId(), currentEventData.mBlock.getId());
                            eventDetailFragment.setScheduleConfig(scheduleConfig);
                            // Hook that subclasses may override to flag the details fragment
                            // differently.
                            setComingFromListAttribute(eventDetailFragment);
                            ViewController.getInstance().changeFragment(eventDetailFragment,true,true);
                        }
                    });
                }

                LinearLayout categoryContainer = (LinearLayout) viewHolder.eventListEntry.findViewById(R.id.categoryLayout);
                // Category views are created in code at each bind, so the container is emptied
                // first; without this a recycled row would pile up strips from every row it had
                // shown before.
                categoryContainer.removeAllViews();

                // Custom events have no block categories and take the count of zero, which draws
                // the 1dp divider below in place of colored strips.
                int catSize = currentEventData.mIsCustomEvent ? 0 : currentEventData.mBlock.getHaveBlockCategory().size();
                if(catSize > 0){
                    categoryContainer.setVisibility(View.VISIBLE);
                    // Each category adds one equal-weight strip in that category's parsed color,
                    // so three categories split the container into thirds.
                    for (int i = 0; i < catSize; i++) {
                        BlockHaveBlockCategory cat = currentEventData.mBlock.getHaveBlockCategory().get(i);
                        View categoryTag = new View(Controller.getInstance().getCurrentActivity());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1;
                        categoryTag.setLayoutParams(lp);
                        categoryTag.setBackgroundColor(Color.parseColor(cat.getBlockCategory().getColor()));
                        categoryContainer.addView(categoryTag);
                    }
                }else if (catSize == 0){
                    MeaDivider divider = new MeaDivider(Controller.getInstance().getCurrentActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(1), ViewGroup.LayoutParams.MATCH_PARENT);
                    divider.setLayoutParams(lp);
                    categoryContainer.addView(divider);
                }

                // The last row gets a 110dp bottom margin so it can scroll clear of whatever sits
                // over the list's bottom; every other row resets the margin to 0 because holders
                // are reused.
                if(mEventDataList.size()-1 == position){
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = (int) Utils.convertDpToPixel(110);
                } else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = 0;
                }

                break;
            }
            case SUB_SESSION:{

                // Same in-planner rule as for sessions, written back onto the data object.
                if(currentEventData.mIsCustomEvent || (currentEventData.mBlock.getInPlaner() && currentEventData.mEvent.getIsInPlanner())){
                    currentEventData.mIsInPlaner = true;
                } else {
                    currentEventData.mIsInPlaner = false;
                }

                SubSessionViewHolder subViewHolder = (SubSessionViewHolder) holder;

                // Unlike sessions, sub-session rows always keep color change enabled at the end of
                // binding, whatever their planner state.
                if(currentEventData.mIsInPlaner){
                    subViewHolder.eventListEntry.setBackgroundColor(mColors.changeAlpha(mColors.getCorporateBackgroundColor(),0.15F));
                } else {
                    subViewHolder.eventListEntry.setBackgroundColor(mColors.getLighterBackgroundColor());
                }

                // Time layout follows the session rules but never sets a bold typeface.
                if(!Utils.hasContent(currentEventData.mEndTime)) {
                    subViewHolder.timeDivider.setVisibility(View.GONE);
                    subViewHolder.endTime.setVisibility(View.GONE);

                    subViewHolder.startTime.setText(mTimeFrom + Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                }
                else {
                    subViewHolder.startTime.setVisibility(View.VISIBLE);
                    subViewHolder.startTime.setText(Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    subViewHolder.startTime.setTextColor(mColors.getFontColor());

                    subViewHolder.timeDivider.setVisibility(View.VISIBLE);
                    subViewHolder.timeDivider.setBackgroundColor(mColors.getFontColor());

                    subViewHolder.endTime.setVisibility(View.VISIBLE);
                    subViewHolder.endTime.setTextColor(mColors.getFontColor());
                    subViewHolder.endTime.setText(Format.convert(currentEventData.mEndTime, Format.eDateTimeFormats.time));
                }

                if(isEventCurrentlyRunning(currentEventData)){
                    subViewHolder.running.setVisibility(View.VISIBLE);
                    subViewHolder.running.setText(L.get("features//schedule//label//lbl_live"));
                    subViewHolder.running.setTypeface(Typeface.DEFAULT_BOLD);
                    subViewHolder.running.setTextColor(mColors.getCorporateContrastColor());
                    subViewHolder.running.getBackground().mutate().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    subViewHolder.running.setVisibility(View.GONE);
                }

                // The title is highlighted with the same first-match span as the session title.
                subViewHolder.title.setText(Utils.prepareContent(currentEventData.mEvent.getName()));
                subViewHolder.title.setTextColor(mColors.getFontColor());

                if(currentEventData.mEvent.getName().toLowerCase().contains(mSearchString.toLowerCase()) ){
                    CharSequence name = Utils.prepareContent(currentEventData.mEvent.getName());
                    Spannable sb = new SpannableString(name);
                    sb.setSpan(new BackgroundColorSpan(mColors.changeAlpha(mColors.getCorporateLinkColor(),0.15F)), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()) + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    subViewHolder.title.setText(sb);
                }

                // Sub-sessions show speakers or nothing; a custom event's description is not used
                // here.
                if (Utils.hasContent(currentEventData.mSpeakers)) {
                    subViewHolder.speakers.setVisibility(View.VISIBLE);
                    subViewHolder.speakers.setText(Utils.prepareContent(currentEventData.mSpeakers));
                    subViewHolder.speakers.setTextColor(mColors.getFontColor());

                    if(currentEventData.mSpeakers.toLowerCase().contains(mSearchString.toLowerCase()) ){
                        CharSequence name = Utils.prepareContent(currentEventData.mSpeakers);
                        Spannable sb = new SpannableString(name);
                        sb.setSpan(new BackgroundColorSpan(mColors.changeAlpha(mColors.getCorporateLinkColor(),0.15F)), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()) + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        subViewHolder.speakers.setText(sb);
                    }
                } else {
                    subViewHolder.speakers.setVisibility(View.GONE);
                }

                // A room is shown when present; there is no fallback label for custom events in
                // this row kind.
                if (Utils.hasContent(currentEventData.mRoom)) {
                    subViewHolder.roomLayout.setVisibility(View.VISIBLE);

                    subViewHolder.room.setText(currentEventData.mRoom);
                    subViewHolder.room.setTextColor(mColors.getLighterFontColor());
                    subViewHolder.roomIcon.setTextColor(mColors.getLighterFontColor());
                } else {
                    subViewHolder.roomLayout.setVisibility(View.GONE);
                }

                subViewHolder.eventListEntry.enableColorChange();

                // The custom branch passes the event id from mEvent, and the details branch passes
                // no schedule config, unlike the session row.
                if (currentEventData.mIsCustomEvent) {
                    subViewHolder.eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomScheduleFragment fragment = new CustomScheduleFragment(currentEventData.mEvent.getId(), currentEventData.mDay);
                            fragment.setComingFromList(true);
                            ViewController.getInstance().changeFragment(fragment,true,false);
                        }
                    });
                } else {
                    subViewHolder.eventListEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.hideKeyboard(v,Controller.getInstance().getCurrentActivity());
                            EventDetailsFragment eventDetailFragment = new EventDetailsFragment(currentEventData.mEvent.getId(), currentEventData.mBlock.getId());
                            setComingFromListAttribute(eventDetailFragment);
                            ViewController.getInstance().changeFragment(eventDetailFragment,true,true);
                        }
                    });
                }

                // Same last-row margin rule as sessions.
                if(mEventDataList.size()-1 == position){
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) subViewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = (int) Utils.convertDpToPixel(110);
                } else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) subViewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = 0;
                }

                break;
            }
            case SEPARATOR:{
                // Separator rows carry a date header and an optional time range, and they cannot
                // be tapped.
                SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;

                if(mSearchString != null && !mSearchString.isEmpty()){
                    //If we are at the first item or the day changed wrt to the previous item we show the day of search result
                    //Possible improvement: Extra viewholder so we dont bind this hee anymore
                    if(position != 0 && (mEventDataList.get(position - 1) == null || currentEventData.mDay.getDay_date().equals(mEventDataList.get(position - 1).mDay.getDay_date()))){
                        // On the same day as the previous row, or under the planner row (null) as
                        // for sessions, no header is shown and the separator is padded 14dp top
                        // and bottom. When a header is shown, the top padding is dropped and it
                        // sits directly under the header.
                        separatorViewHolder.searchLabelDate.setVisibility(View.GONE);
                        separatorViewHolder.eventListEntry.setPadding(0, (int) Utils.convertDpToPixel(14),0, (int) Utils.convertDpToPixel(14));
                    } else {
                        separatorViewHolder.searchLabelDate.setVisibility(View.VISIBLE);
                        separatorViewHolder.searchLabelDate.setText(getDateFormated(currentEventData.mDay.getDay_date()));
                        separatorViewHolder.searchLabelDate.setBackgroundColor(mColors.getCorporateBackgroundColor());
                        separatorViewHolder.searchLabelDate.setTextColor(mColors.getCorporateContrastColor());
                        separatorViewHolder.eventListEntry.setPadding(0, 0,0, (int) Utils.convertDpToPixel(14));
                    }
                } else {
                    // Outside a search the header is hidden and the padding set during the last
                    // search is left as it is.
                    separatorViewHolder.searchLabelDate.setVisibility(View.GONE);
                }

                // With showTime set, the time reads "start - end", or the trimmed "from" label, a
                // space and the start when there is no end.
                if(currentEventData.mEvent.getShowTime()){
                    separatorViewHolder.time.setVisibility(View.VISIBLE);
                    if(Utils.hasContent(currentEventData.mEndTime)){
                        separatorViewHolder.time.setText(Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time) + " - " + Format.convert(currentEventData.mEndTime, Format.eDateTimeFormats.time));
                    } else {
                        separatorViewHolder.time.setText(Utils.replaceInFormat(L.get("features//events//label//lbl_time_from"),"").trim() + " " + Format.convert(currentEventData.mStartTime, Format.eDateTimeFormats.time));
                    }
                    separatorViewHolder.time.setTypeface(Typeface.DEFAULT_BOLD);
                    separatorViewHolder.time.setTextColor(mColors.getLighterFontColor());
                } else {
                    separatorViewHolder.time.setVisibility(View.GONE);
                }

                separatorViewHolder.name.setText(Utils.prepareContent(currentEventData.mEvent.getName()));
                separatorViewHolder.name.setTypeface(Typeface.DEFAULT_BOLD);
                separatorViewHolder.name.setTextColor(mColors.getLighterFontColor());

                // Separator names are highlighted with the same first-match span as session
                // titles.
                if(currentEventData.mEvent.getName().toLowerCase().contains(mSearchString.toLowerCase()) ){
                    CharSequence name = Utils.prepareContent(currentEventData.mEvent.getName());
                    Spannable sb = new SpannableString(name);
                    sb.setSpan(new BackgroundColorSpan(mColors.changeAlpha(mColors.getCorporateLinkColor(),0.15F)), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()), name.toString().toLowerCase().indexOf(mSearchString.toLowerCase()) + mSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    separatorViewHolder.name.setText(sb);
                }

                // Clears any listener so that tapping a separator does nothing.
                separatorViewHolder.eventListEntry.setOnClickListener(null);

                // Same last-row margin rule as the other row kinds.
                if(mEventDataList.size()-1 == position){
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) separatorViewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = (int) Utils.convertDpToPixel(110);
                } else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) separatorViewHolder.eventListEntry.getLayoutParams();
                    params.bottomMargin = 0;
                }

                break;
            }
        }
    }

    /**
     * When appointments are available, index 0 holds the planner row, so it is skipped; the result
     * is a subList view backed by mEventDataList, not a copy.
     */
    public List<EventData> getCurrentlyDisplayingEventList() {
        return scheduleConfig.isAppointmentAvailable ? mEventDataList.subList(1,mEventDataList.size()) : mEventDataList;
    }

    /**
     * Returns the live filter list object, not a copy.
     */
    public List<AgendaFilterHelper.FilterData> getFilterList(){
        return this.mFilterList;
    }

    @Override
    public int getItemCount() {
        return mEventDataList.size();
    }

    /**
     * Marks the details fragment as opened from the list; subclasses can override it.
     */
    protected void setComingFromListAttribute(EventDetailsFragment eventDetailFragment) {
        eventDetailFragment.setComingFromListTrue();
    }

    /**
     * A new Filter is built on each call, but the snapshot, the query and the rows all live in
     * adapter fields, so every Filter object shares them. performFiltering runs on the Filter's
     * worker thread and publishResults on the UI thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results;

                List<EventData> resultList = new ArrayList<>();

                // Snapshot is taken only when none exists: the rows on screen, or, if the list is
                // still empty, a fresh query for the current day. Later keystrokes reuse it until
                // the query is cleared.
                if(mCachedList.isEmpty()){
                    if(mEventDataList.size() != 0){
                        mCachedList.addAll(mEventDataList);
                    } else {
                        mCachedList.addAll(BlockQueries.getInstance().getEventDataByDay(mCurrentDay,scheduleConfig.isAppointmentAvailable));
                    }
                }

                try {
                    // The task runs on the serial executor and get() blocks this worker thread
                    // until it finishes, so the results are ready before the method returns. Any
                    // failure is only printed, which leaves the result empty.
                    resultList.addAll(new SearchBlockAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,constraint.toString()).get());
                } catch (Exception e){
                    e.printStackTrace();
                }

                results = new FilterResults();
                results.values = resultList;

                // Stored before returning, so the rebind that publishResults triggers already
                // highlights with the new query.
                mSearchString = String.valueOf(constraint);

                // A blank query empties the snapshot only after its rows were copied into
                // resultList above, so the restored rows survive. For example, typing "ab" on a
                // 20-row day caches those 20 rows and shows the matches; clearing the query
                // returns the 20 cached rows and empties the cache for the next search.
                if(constraint.toString().trim().length() == 0){
                    mCachedList.clear();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the row list outright and refreshes every row, because the row kinds
                // and date headers depend on neighbouring rows.
                mEventDataList = (List<EventData>) results.values;

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Rebuilds the filter set and reloads the day. The caller's entries are copied first.
     * Planner-only mode adds a general "my planner" entry. When the config restricts categories,
     * one category entry per configured category is added unless the caller already supplied a
     * category entry. Rows are then queried by these filters, or by day alone if none remain.
     * Example: no caller filters, planner-only off and categories [3, 5] give two category
     * entries, so the filtered query runs with its category flag true.
     */
    public void notifyDataSetChanged(List<AgendaFilterHelper.FilterData> filterData) {

        mFilterList.clear();
        mFilterList.addAll(filterData);

        if(scheduleConfig.isPlannerOnly){
            mFilterList.add(new AgendaFilterHelper.FilterData("\uEA0F", L.get("features//schedule//label//lbl_my_planner"),mColors.getLighterBackgroundColor(), AgendaFilterHelper.eType.GENERAL));
        }

        if (scheduleConfig.cats != null && scheduleConfig.cats.size() > 0) {
            // Loads the configured categories by id, deduplicated, to get their names and colors
            // for the filter entries.
            List<BlockCategory> blockCategories = DatabaseController.getDaoSession().getBlockCategoryDao().queryBuilder().where(BlockCategoryDao.Properties.Id.in(scheduleConfig.cats)).distinct().list();

            if(mFilterList.size() > 0){
                boolean hasCatFilter = false;

                // Only the caller's entries are checked; the "my planner" entry added above has
                // the general type and could never match.
                for(AgendaFilterHelper.FilterData current : filterData){
                    if(current.getType().equals(AgendaFilterHelper.eType.CATEGORY)){
                        hasCatFilter = true;
                    }
                }

                if(!hasCatFilter){

                    for(BlockCategory currentCategory : blockCategories){
                        mFilterList.add(new AgendaFilterHelper.FilterData(null, currentCategory.getName(), Color.parseColor(currentCategory.getColor()), AgendaFilterHelper.eType.CATEGORY));
                    }
                }
            } else {
                for(BlockCategory currentCategory : blockCategories){
                    mFilterList.add(new AgendaFilterHelper.FilterData(null, currentCategory.getName(), Color.parseColor(currentCategory.getColor()), AgendaFilterHelper.eType.CATEGORY));
                }
            }
        }

        if(mFilterList.size() > 0){
            // The last argument tells the query whether the schedule config restricts categories.
            mEventDataList = BlockQueries.getInstance().getEventDataByFilter(mFilterList,mCurrentDay,scheduleConfig.isAppointmentAvailable, scheduleConfig.cats != null  && scheduleConfig.cats.size() > 0 ? true : false);
        } else {
            mEventDataList = BlockQueries.getInstance().getEventDataByDay(mCurrentDay, scheduleConfig.isAppointmentAvailable);
        }

        // Full refresh, because the whole row list was replaced.
        notifyDataSetChanged();

        Log.e(TAG,"notifyDataSetChanged finished");
    }

    /**
     * Builds a day header from a stored day string. "DMY" gives German names and "weekday, d.
     * month" with an unpadded day; any other setting gives English names and "weekday, month dd"
     * with a two-digit day, so day 7 prints as "07". The input pattern is chosen to match,
     * Format.DAY_FORMAT_DE or Format.DAY_FORMAT_EN. A parse failure is only printed.
     */
    public String getDateFormated(String date) {

        String dateFormatTarget = mGlobalPreferences.getDateFormat();

        SimpleDateFormat inFormat;
        SimpleDateFormat outFormatDayNumber;
        SimpleDateFormat outFormatMonthName;
        SimpleDateFormat outFormatDayName;

        if (dateFormatTarget.equals("DMY")) {
            inFormat = Format.DAY_FORMAT_DE; // parses the stored day string
            outFormatDayNumber = Format.createSimpleDateFormat("d", Locale.GERMAN); // day of month
            outFormatMonthName = Format.createSimpleDateFormat("MMMM", Locale.GERMAN); // full month name
            outFormatDayName = Format.createSimpleDateFormat("EEEE", Locale.GERMAN); // full weekday name
        } else {
            inFormat = Format.DAY_FORMAT_EN; // parses the stored day string
            outFormatDayNumber = Format.createSimpleDateFormat("dd", Locale.ENGLISH); // day of month
            outFormatMonthName = Format.createSimpleDateFormat("MMMM", Locale.ENGLISH); // full month name
            outFormatDayName = Format.createSimpleDateFormat("EEEE", Locale.ENGLISH); // full weekday name
        }

        Date wholeDate = null;

        try {
            wholeDate = inFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String monthName = outFormatMonthName.format(wholeDate);
        String dayName = outFormatDayName.format(wholeDate);
        String dayNumber = outFormatDayNumber.format(wholeDate);

        if (dateFormatTarget.equals("DMY")) {
            return dayName + ", " + dayNumber + ". " + monthName;
        } else {
            return dayName + ", " + monthName + " " + dayNumber;
        }
    }

    /**
     * True only when the block is on today's date and the current minute lies strictly between its
     * start and end. Start, end and now are all parsed from "HH:mm" strings, so they compare by
     * time of day alone, and now is cut to the minute: for a 10:00 start, at 10:00:45 the current
     * time is 10:00, which is not after the start, so the row turns live at 10:01. A block with no
     * end is compared against the string "24:00". It reads the block's own start and end, not the
     * display times, and any parse error leaves the result false.
     */
    public static boolean isEventCurrentlyRunning(EventData currentEventData){
        boolean eventIsRunning = false;

        Date date = new Date();

        // Today's date is formatted the same way as the stored day date so the two can be compared
        // as strings.
        String today = Format.DAY_FORMAT.format(date);

        if(currentEventData.mDay.getDay_date().equals(today)){

            SimpleDateFormat sdf = Format.createSimpleDateFormat("HH:mm");

            String time = sdf.format(new Date ());

            try {
                SimpleDateFormat dateFormatter = Format.createSimpleDateFormat("HH:mm");

                Date startTime = dateFormatter.parse(currentEventData.mBlock.getStart());
                Date actualTime = dateFormatter.parse(time);
                Date endTime;

                String end = currentEventData.mBlock.getEnd();

                if(!Utils.hasContent(end)){
                    endTime = dateFormatter.parse("24:00");
                } else {
                    endTime = dateFormatter.parse(end);
                }

                if(startTime.before(actualTime) && endTime.after(actualTime)){
                    eventIsRunning = true;
                }

            } catch (Exception e){

            }
        }

        return eventIsRunning;
    }

    /**
     * Holds the views of an item_event_separator row, which onBindViewHolder fills in its
     * separator branch.
     */
    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        MeaRegularTextView time;
        MeaRegularTextView name;
        MeaLinearLayout eventListEntry;
        TextView searchLabelDate;

        public SeparatorViewHolder(View view) {
            super(view);
            searchLabelDate = (TextView) view.findViewById(R.id.searchLabelDate);
            time = (MeaRegularTextView) view.findViewById(R.id.separatorTime);
            name = (MeaRegularTextView) view.findViewById(R.id.separatorName);
            eventListEntry = (MeaLinearLayout) view.findViewById(R.id.eventListEntryLayout);
        }
    }

    /**
     * Holds the views of an item_event_subsession row, which onBindViewHolder fills in its
     * sub-session branch.
     */
    class SubSessionViewHolder extends RecyclerView.ViewHolder {

        MeaRegularTextView startTime;
        MeaRegularTextView endTime;
        View timeDivider;
        MeaMenuIconTextView reminderIcon;
        MeaMenuIconTextView roomIcon;
        MeaRegularTextView title;
        MeaRegularTextView running;
        MeaRegularTextView speakers;
        MeaRegularTextView room;
        LinearLayout roomLayout;

        MeaLinearLayout eventListEntry;

        public SubSessionViewHolder(View view) {
            super(view);
            startTime = (MeaRegularTextView) view.findViewById(R.id.startTime);
            timeDivider = view.findViewById(R.id.timeDivider);
            endTime = (MeaRegularTextView) view.findViewById(R.id.endTime);
            reminderIcon = (MeaMenuIconTextView) view.findViewById(R.id.reminderIcon);
            title = (MeaRegularTextView) view.findViewById(R.id.eventTitle);
            running = (MeaRegularTextView) view.findViewById(R.id.currentlyRunning);
            speakers = (MeaRegularTextView) view.findViewById(R.id.eventSpeaker);
            roomLayout = (LinearLayout) view.findViewById(R.id.roomLayout);
            roomIcon = (MeaMenuIconTextView) view.findViewById(R.id.roomIcon);
            room = (MeaRegularTextView) view.findViewById(R.id.eventRoom);
            eventListEntry = (MeaLinearLayout) view.findViewById(R.id.eventListEntryLayout);
        }
    }

    // Holds the views of an item_event row
    class SessionViewHolder extends RecyclerView.ViewHolder {

        MeaRegularTextView startTime;
        MeaRegularTextView endTime;
        MeaRegularTextView running;
        View timeDivider;
        MeaMenuIconTextView reminderIcon;
        MeaMenuIconTextView roomIcon;
        MeaRegularTextView title;
        MeaRegularTextView speakers;
        MeaRegularTextView room;
        /**
         * The session branch finds the category container again through findViewById on the row
         * layout instead of reading this field.
         */
        LinearLayout categoryLayout;
        LinearLayout roomLayout;
        TextView searchLabelDate;
        MeaLinearLayout eventListEntry;

        public SessionViewHolder(View view) {
            super(view);

            searchLabelDate = (TextView) view.findViewById(R.id.searchLabelDate);
            startTime = (MeaRegularTextView) view.findViewById(R.id.startTime);
            timeDivider = view.findViewById(R.id.timeDivider);
            endTime = (MeaRegularTextView) view.findViewById(R.id.endTime);
            running = (MeaRegularTextView) view.findViewById(R.id.currentlyRunning);
            reminderIcon = (MeaMenuIconTextView) view.findViewById(R.id.reminderIcon);
            categoryLayout = (LinearLayout) view.findViewById(R.id.categoryLayout);
            title = (MeaRegularTextView) view.findViewById(R.id.eventTitle);
            speakers = (MeaRegularTextView) view.findViewById(R.id.eventSpeaker);
            roomLayout = (LinearLayout) view.findViewById(R.id.roomLayout);
            roomIcon = (MeaMenuIconTextView) view.findViewById(R.id.roomIcon);
            room = (MeaRegularTextView) view.findViewById(R.id.eventRoom);
            eventListEntry = (MeaLinearLayout) view.findViewById(R.id.eventListEntryLayout);
        }
    }

    /**
     * Holds the views of the item_add_my_planner row shown for a null entry.
     */
    class MyPlannerViewHolder extends RecyclerView.ViewHolder {

        MeaMenuIconTextView addMyPlanerIcon;
        MeaRegularTextView addMyPlanerText;
        MeaRegularTextView addMyPlanerCross;
        RelativeLayout eventListEntry;
        View dayPadding;

        public MyPlannerViewHolder(View view) {
            super(view);

            addMyPlanerIcon = (MeaMenuIconTextView) view.findViewById(R.id.addMyPlannerIcon);
            addMyPlanerText =  (MeaRegularTextView) view.findViewById(R.id.addMyPlanner);
            addMyPlanerCross = (MeaRegularTextView) view.findViewById(R.id.addMyPlannerCross);
            eventListEntry = (RelativeLayout) view.findViewById(R.id.eventListEntryLayout);
            dayPadding = view.findViewById(R.id.daySelectionPadding);
        }
    }

    /**
     * Does the search work for performFiltering, which blocks on its result. A non-blank query
     * turns day padding off and searches blocks by text, restricted by the config's categories and
     * planner-only flag. A blank query turns day padding back on and returns the snapshot list
     * itself; performFiltering copies its contents before emptying it.
     */
    private class SearchBlockAsyncTask extends AsyncTask<String,Void,List<EventData>>{


        @Override
        protected List<EventData> doInBackground(String... strings) {
            List<EventData> events;

            if(strings[0].trim().length() != 0){
                setDayPadding(false);
                events = BlockQueries.getInstance().getBlocksBySearch(strings[0], scheduleConfig.cats, scheduleConfig.isPlannerOnly);
            } else {
                setDayPadding(true);
                events = mCachedList;
            }
            return events;
        }
    }
}
