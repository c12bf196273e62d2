/*
 * Shows either conventions or communities in a list view, using data from local queries. In
 * convention mode, refreshData puts upcoming conventions first and past ones after them, and
 * records where the past ones begin. getView uses that index to show an upcoming or past heading
 * and to grey out the images of past entries. In community mode the list holds communities, and
 * each row shows only its name and image. Tapping a row stores that convention as current, retries
 * a pending profile sync if one is flagged, and then resets the main menu and starts entering the
 * convention.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.profile.InternalUserSync;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.ConventionFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class ConventionListAdapter extends BaseAdapter {

    private final static String TAG = "ConventionListAdapter";

    private Activity mActivity;
    private List<Convention> mConventionList;
    private GlobalPreferences mGlobalPreferences;
    private int mLayoutResourceId;
    private LayoutInflater mInflater;
    private ConventionFragment mConventionFragment;
    private boolean mIsCommunity;
    /**
     * Greyscale filter, built in the constructor, that is applied to the images of past
     * conventions.
     */
    private ColorMatrixColorFilter mFilter;
    /**
     * Start and end dates of the row that getView bound most recently; every bind overwrites them.
     */
    private String mStartDate;
    private String mEndDate;
    /**
     * Holds whichever position getView bound last, which is not a selected or clicked row.
     */
    private int mCurrentPos;
    /**
     * True when there are no upcoming conventions, so the past heading sits on row 0 with no
     * separator above it.
     */
    private boolean mNoDivider = false;
    private MeaColor mColors;
    /**
     * Index of the first past convention, which equals the number of upcoming ones; 0 means the
     * list starts with past conventions.
     */
    private int mPastDividerPosition = 0;
    private String mUpcomingEventLabel = "";
    private String mPastEventLabel = "";
    /**
     * Ids that restrict the convention queries; the list stays empty when the constructor receives
     * "all".
     */
    private List<Long> mSelectedConventions = new ArrayList<>();

    public ConventionListAdapter(Activity activity, int layResId, ConventionFragment conventionFragment, boolean isCommunity, String conventionIds) {
        Log.b(TAG, "ConventionListAdapter Constructor");

        mLayoutResourceId = layResId;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        mConventionFragment = conventionFragment;
        mIsCommunity = isCommunity;
        // conventionIds is either the text "all" or a JSON array of numeric ids such as [12, 40].
        // If the text is not an array, the list stays empty. If a later element fails, the ids
        // read before it are kept.
        if (!conventionIds.equals("all")) {
            mSelectedConventions = new ArrayList<>();
            try {
                JSONArray convention = new JSONArray(conventionIds);
                for (int i = 0; i < convention.length(); i++) {
                    mSelectedConventions.add(convention.getLong(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 removes all colour, which gives the greyscale filter.
        matrix.setSaturation(0);

        mFilter = new ColorMatrixColorFilter(matrix);

        // Loads the data here, so getCount is valid as soon as the adapter exists.
        refreshData();
    }


    /**
     * Reloads the data and notifies the view. Example: with 3 upcoming and 2 past conventions, the
     * list holds the 3 upcoming then the 2 past, mPastDividerPosition is 3, and both labels are
     * plural. With 0 upcoming and 1 past, mPastDividerPosition is 0, mNoDivider is true, and the
     * past label is singular.
     */
    public void refreshData() {
        Log.b(TAG, "refreshData");
        if (mIsCommunity) {
            mConventionList = ConventionQueries.getInstance().getCommunities();
        } else {
            mConventionList = ConventionQueries.getInstance().getUpcomingConventions(mSelectedConventions);
            mPastDividerPosition = mConventionList.size();
            if (mPastDividerPosition == 0) {
                // With nothing upcoming, the past list becomes the whole list, so the heading on
                // row 0 needs no separator.
                mConventionList = ConventionQueries.getInstance().getPastConventions(mSelectedConventions);
                mNoDivider = true;
            } else {
                mNoDivider = false;
                // Past conventions are appended to the list returned for upcoming ones, so they
                // start at index mPastDividerPosition.
                mConventionList.addAll(ConventionQueries.getInstance().getPastConventions(mSelectedConventions));
            }

            // The plural label is used only for more than one upcoming convention; a count of 0 or
            // 1 gets the singular.
            if (mPastDividerPosition > 1) {
                mUpcomingEventLabel = L.get("features//multievent//label//lbl_upcoming_events");
            } else {
                mUpcomingEventLabel = L.get("features//multievent//label//lbl_upcoming_event");
            }

            // The past count is the total size minus the upcoming count.
            if ((mConventionList.size() - mPastDividerPosition) > 1) {
                mPastEventLabel = L.get("features//multievent//label//lbl_past_events");
            } else {
                mPastEventLabel = L.get("features//multievent//label//lbl_past_event");
            }

        }

        notifyDataSetChanged();
    }

    private void setCurrentPos(int pos) {
        mCurrentPos = pos;
    }

    public int getCurrentPos() {
        return mCurrentPos;
    }

    @Override
    public int getCount() {
        return mConventionList != null ? mConventionList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row and reuses convertView through its ViewHolder. Each piece of row state
     * (visibility, colour filter, heading and separator) is set in every branch, because a
     * recycled view keeps whatever the previous row left on it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        setCurrentPos(position);
        final Convention currentConvention = mConventionList.get(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            // The background colours do not depend on the row, so they are set only when the view
            // is inflated.
            convertView = mInflater.inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mColors.getLighterBackgroundColor());

            viewHolder = new ViewHolder();
            viewHolder.conventionBgImage = (ImageView) convertView.findViewById(R.id.conventionBgImage);
            viewHolder.conventionName = (MeaRegularTextView) convertView.findViewById(R.id.conventionName);
            viewHolder.conventionContent = (LinearLayout) convertView.findViewById(R.id.conventionContent);
            viewHolder.calendarIcon = (ImageView) convertView.findViewById(R.id.calendarIcon);
            viewHolder.conventionStartTime = (MeaRegularTextView) convertView.findViewById(R.id.conventionStartTime);
            viewHolder.conventionEndTime = (MeaRegularTextView) convertView.findViewById(R.id.conventionEndTime);
            viewHolder.locationIcon = (ImageView) convertView.findViewById(R.id.locationIcon);
            viewHolder.conventionCity = (MeaRegularTextView) convertView.findViewById(R.id.conventionCity);
            viewHolder.conventionCountry = (MeaRegularTextView) convertView.findViewById(R.id.conventionCountry);
            viewHolder.listEntry = (LinearLayout) convertView.findViewById(R.id.conventionListEntry);
            viewHolder.conventionWrapper = (LinearLayout) convertView.findViewById(R.id.conventionWrapper);
            viewHolder.conventionPeriod = (MeaLightTextView) convertView.findViewById(R.id.conventionPeriod);
            viewHolder.conventionDivider = convertView.findViewById(R.id.conventionDivider);

            convertView.findViewById(R.id.conventionContentWrapper).setBackgroundColor(mColors.getLighterBackgroundColor());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Calendar currentTime = Format.createCalendarInstance();

        // The comparison point is the current time minus one day, so a convention that ends today
        // still counts as upcoming. Its end parses to midnight today, and midnight today is after
        // this time yesterday.
        currentTime.set(Calendar.DATE,  Format.createCalendarInstance().get(Calendar.DATE) - 1);

        DateFormat format = Format.createSimpleDateFormat("yyyy-MM-dd");

        // The end time stays at now when the end is missing, the text "null", or unparsable. Now
        // is after the comparison point, so such a row is treated as upcoming.
        Calendar endTime = Format.createCalendarInstance();

        try {
            if (currentConvention.getEnd() != null && !currentConvention.getEnd().equals("null")) {
                endTime.setTime(format.parse(currentConvention.getEnd()));
            }
        } catch (ParseException e) { }

        // The text "null" marks a missing feature image. Both branches start a Glide load into the
        // same view, so the request left by a recycled row is replaced.
        if (!currentConvention.getFeature_image().equals("null")) {
            Glide.with(convertView.getContext()).load("https://cms.example" + currentConvention.getFeature_image()).placeholder(R.drawable.event_placeholder).dontAnimate().into(viewHolder.conventionBgImage);
        } else {
            Glide.with(convertView.getContext()).load("null").placeholder(R.drawable.event_placeholder).dontAnimate().into(viewHolder.conventionBgImage);
        }

        if (!mIsCommunity) {

            // A heading appears on row 0 and on the first past row. The label comes from the row's
            // own end time, not from its position. With mPastDividerPosition 3, row 0 normally
            // shows the upcoming label, and row 3 shows the past label with a separator above it.
            if (position == 0 || position == mPastDividerPosition) {
                viewHolder.conventionPeriod.setVisibility(View.VISIBLE);
                viewHolder.conventionBgImage.setColorFilter(null);

                if (endTime.after(currentTime)) {
                    viewHolder.conventionDivider.setVisibility(View.GONE);
                    viewHolder.conventionPeriod.setText(mUpcomingEventLabel);
                } else {
                    // When mNoDivider is set, the past heading is at the top of the list, where a
                    // separator would have nothing above it.
                    if (mNoDivider) {
                        viewHolder.conventionDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.conventionDivider.setVisibility(View.VISIBLE);
                        viewHolder.conventionDivider.setBackgroundColor(mColors.getSeparatorColor());
                    }
                    viewHolder.conventionPeriod.setText(mPastEventLabel);
                    viewHolder.conventionBgImage.setColorFilter(mFilter);
                }
            } else {
                viewHolder.conventionPeriod.setVisibility(View.GONE);
                viewHolder.conventionDivider.setVisibility(View.GONE);
                // Rows without a heading are greyed by position alone: any index at or beyond
                // mPastDividerPosition belongs to a past convention.
                if (position < mPastDividerPosition) {
                    viewHolder.conventionBgImage.setColorFilter(null);
                } else {
                    viewHolder.conventionBgImage.setColorFilter(mFilter);
                }
            }

            mStartDate = currentConvention.getStart();
            mEndDate = currentConvention.getEnd();

            // For a one-day convention only the end date is shown. The check compares the raw
            // text, so both dates must be written identically.
            if (mStartDate.equals(mEndDate)) {
                viewHolder.conventionStartTime.setVisibility(View.GONE);
            } else {
                viewHolder.conventionStartTime.setText(Format.convert(mStartDate, null, false, false, true));
                viewHolder.conventionStartTime.setTextColor(mColors.getLighterFontColor());
                viewHolder.conventionStartTime.setVisibility(View.VISIBLE);
            }

            viewHolder.conventionEndTime.setText(Format.convert(mEndDate, null, false, false, true));

            viewHolder.conventionEndTime.setTextColor(mColors.getLighterFontColor());
            viewHolder.conventionPeriod.setTextColor( mColors.getCorporateBackgroundColor());

            viewHolder.calendarIcon.setColorFilter(mColors.getLighterFontColor());

            // The location icon is shown when at least one of city or country is shown.
            boolean locationIsSet = false;

            // Both the text "null" and an empty string count as a missing city; the country check
            // below works the same way.
            if (!currentConvention.getCity().equals("null") && !currentConvention.getCity().isEmpty()) {
                viewHolder.conventionCity.setText(currentConvention.getCity());
                viewHolder.conventionCity.setTextColor(mColors.getLighterFontColor());
                viewHolder.conventionCity.setVisibility(View.VISIBLE);
                locationIsSet = true;
            } else {
                viewHolder.conventionCity.setVisibility(View.GONE);
            }

            if (!currentConvention.getCountry().equals("null") && !currentConvention.getCountry().isEmpty()) {
                viewHolder.conventionCountry.setText(currentConvention.getCountry());
                viewHolder.conventionCountry.setTextColor(mColors.getLighterFontColor());
                viewHolder.conventionCountry.setVisibility(View.VISIBLE);
                locationIsSet = true;
            } else {
                viewHolder.conventionCountry.setVisibility(View.GONE);
            }

            if (locationIsSet) {
                viewHolder.locationIcon.setColorFilter(mColors.getLighterFontColor());
                viewHolder.locationIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.locationIcon.setVisibility(View.GONE);
            }
        } else {
            // mIsCommunity is fixed at construction, so the content wrapper hidden here never has
            // to be shown again on a recycled row.
            viewHolder.conventionDivider.setVisibility(View.VISIBLE);
            viewHolder.conventionDivider.setBackgroundColor(mColors.getSeparatorColor());
            viewHolder.conventionPeriod.setVisibility(View.GONE);
            viewHolder.conventionWrapper.findViewById(R.id.conventionContentWrapper).setVisibility(View.GONE);
        }

        viewHolder.conventionName.setText(currentConvention.getName());

        // A new listener is set on every bind so that it captures this row's convention.
        viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The convention is stored before any sync because enteringConvention reads it
                // back through getCurrentConventionLong.
                mGlobalPreferences.setCurrentConvention(String.valueOf(currentConvention.getId()));

                // if new Convention is set and profile DB Sync wasn't successfull, retry to sync
                if (mGlobalPreferences.needProfileDbSync()) {
                    // This method hides the loading screen only on failure; the success path does
                    // not hide it here.
                    ViewController.showLoadingScreen(null);
                    InternalUserSync.syncProfileWithDb(new InternalUserSync.InternalUserSyncCb() {
                        @Override
                        public void success() {
                            mGlobalPreferences.setNeedProfileDBSync(false);
                            enteringConvention();
                        }

                        @Override
                        public void failed() {
                            mGlobalPreferences.setNeedProfileDBSync(true);
                            ViewController.hideLoadingScreen();
                            // On failure the current convention is cleared again, which undoes the
                            // selection made above.
                            mGlobalPreferences.setCurrentConvention("");
                        }
                    });
                } else {
                    enteringConvention();
                }
            }
        });
        return convertView;
    }

    /**
     * Clears the menu notifiers. If the main menu already exists, it flags a profile sync and
     * resets the menu. It then marks user data for sync and passes the stored convention id to
     * EnterConventionHelper. The helper instance is not kept, so its constructor is what starts
     * entering the convention.
     */
    private void enteringConvention() {
        // clear menu notifiers
        MainMenuFragment.clearMenuNotifiers();

        // reset menu, only when it got already initialized
        if(MainMenuFragment.isMainMenuFragmentInitialized()){
            GlobalPreferences.getInstance().setNeedProfileDBSync(true);
            MainMenuFragment.getInstance().resetMenu();
            MainMenuFragment.reset();
        }
        GlobalPreferences.getInstance().setUserDataSync();
        new EnterConventionHelper(GlobalPreferences.getInstance().getCurrentConventionLong());
    }

    /**
     * Holds the row's sub-views, which are looked up once at inflation and stored in the row's
     * tag.
     */
    static class ViewHolder {
        LinearLayout listEntry;
        ImageView conventionBgImage;
        MeaRegularTextView conventionName;
        LinearLayout conventionContent;
        ImageView calendarIcon;
        MeaRegularTextView conventionStartTime;
        MeaRegularTextView conventionEndTime;
        ImageView locationIcon;
        MeaRegularTextView conventionCity;
        MeaRegularTextView conventionCountry;
        LinearLayout conventionWrapper;
        MeaLightTextView conventionPeriod;
        View conventionDivider;
    }
}
