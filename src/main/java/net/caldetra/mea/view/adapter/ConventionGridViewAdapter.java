/*
 * Fills a grid with convention or community tiles read from the local database, and a tap on a
 * tile enters that convention. The constructor fixes the mode and an optional id filter, then
 * loads data through refreshData. refreshData can be called again later to switch between upcoming
 * and past conventions, and past conventions get a greyscale image. getView binds the name, image,
 * dates and location into a recycled ViewHolder and attaches the tap handler. A tap stores the
 * convention id in global preferences, runs a profile sync first when the preferences ask for one,
 * and only then starts EnterConventionHelper.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.profile.InternalUserSync;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.ConventionFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class ConventionGridViewAdapter extends BaseAdapter {

    private static final String TAG = "ConventionGridAdapter";

    /**
     * The inflated layout must contain every view id that getView looks up, or the ViewHolder
     * fields stay null.
     */
    private int mLayoutResourceId;
    private GlobalPreferences mGlobalPreferences;
    private MeaColor mColors;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private Resources mResources;
    private List<Convention> mConventionList;
    private DaoSession mDaoSession;
    private ConventionFragment mConventionFragment;
    /**
     * Overwritten for every row in getView and read only within that same call.
     */
    private String mStartDate;
    private String mEndDate;
    private FragmentManager mFragmentManager;
    /**
     * Set only in the constructor, so one adapter never switches between community and convention
     * rows.
     */
    private boolean mIsCommunity;
    /**
     * Written by refreshData and read by every getView call, so all rows of one data load share
     * the same grey state.
     */
    private boolean isGrey;
    /**
     * Stays empty when conventionIds is "all"; otherwise holds the ids passed on to the convention
     * queries.
     */
    private List<Long> mSelectedConventions = new ArrayList<>();

    // view holder pattern
    static class ViewHolder {

        ImageView conventionBgImage;
        ImageView conventionBgImageBlack;
        MeaRegularTextView conventionName;
        MeaRegularTextView conventionStartTime;
        LinearLayout conventionContentWrapper;
        LinearLayout conventionContent;
        MeaRegularTextView conventionEndTime;
        MeaRegularTextView conventionCity;
        MeaRegularTextView conventionCountry;
        MeaLightTextView conventionPeriod;
        ImageView calendarIcon;
        ImageView locationIcon;
        LinearLayout listEntry;
        LinearLayout conventionWrapper;
    }

    public ConventionGridViewAdapter(Activity activity,
                                     int layResId,
                                     ConventionFragment conventionFragment,
                                     boolean isCommunity,
                                     String conventionIds) {
        Log.b(TAG, "ConventionListAdapter Constructor");

        this.mLayoutResourceId = layResId;
        this.mGlobalPreferences = GlobalPreferences.getInstance();
        this.mActivity = activity;
        this.mColors = MeaColor.getInstance();
        this.mInflater = mActivity.getLayoutInflater();
        this.mResources = mActivity.getResources();
        this.mDaoSession = DatabaseController.getDaoSession();
        this.mConventionFragment = conventionFragment;
        this.mIsCommunity = isCommunity;

        // conventionIds is either "all" or a JSON array of numbers; for example "[3,7]" gives [3,
        // 7]. A malformed string adds nothing, and an element that is not a number stops the loop
        // while keeping the ids read before it.
        if (!conventionIds.equals("all")) {
            this.mSelectedConventions = new ArrayList<>();
            try {
                JSONArray convention = new JSONArray(conventionIds);
                for (int i = 0; i < convention.length(); i++) {
                    mSelectedConventions.add(convention.getLong(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The first load shows upcoming conventions, or communities in community mode.
        refreshData(false);
    }

    /**
     * In community mode isPastConvention and the id filter are ignored. Otherwise past conventions
     * are loaded and marked grey, or upcoming ones are loaded in normal color.
     * notifyDataSetChanged then makes the grid rebind its visible tiles.
     */
    public void refreshData(boolean isPastConvention) {
        Log.b(TAG, "refreshData");
        if (this.mIsCommunity) {
            mConventionList = ConventionQueries.getInstance().getCommunities();
            isGrey = false;
        } else if (isPastConvention) {
            this.mConventionList = ConventionQueries.getInstance().getPastConventions(mSelectedConventions);
            isGrey = true;
        } else {
            this.mConventionList = ConventionQueries.getInstance().getUpcomingConventions(mSelectedConventions);
            isGrey = false;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty grid is reported while no list has been assigned.
        if (mConventionList != null) {
            return mConventionList.size();
        } else return 0;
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
     * Binds one tile. Every optional view is shown or hidden explicitly, because a recycled tile
     * keeps the visibility and filters of the tile it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Convention currentConvention = mConventionList.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mColors.getLighterBackgroundColor());

            viewHolder = new ViewHolder();
            viewHolder.conventionBgImage = (ImageView) convertView.findViewById(R.id.conventionBgImage);
            viewHolder.conventionBgImageBlack = (ImageView) convertView.findViewById(R.id.conventionBgImageBlack);
            viewHolder.conventionName = (MeaRegularTextView) convertView.findViewById(R.id.conventionName);
            viewHolder.conventionContentWrapper = (LinearLayout) convertView.findViewById(R.id.conventionContentWrapper);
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

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.listEntry.setBackgroundResource(R.drawable.shadow_item);

        // Saturation 0 turns the background image greyscale for past conventions. The else branch
        // clears the filter so a tile recycled after a switch to upcoming regains its color.
        if (isGrey) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            viewHolder.conventionBgImage.setColorFilter(filter);
        } else {
            viewHolder.conventionBgImage.clearColorFilter();
        }

        // A feature image holding the text "null" counts as no image, and the event placeholder is
        // used for it. Any other value is appended to the fixed base address and loaded.
        if (!currentConvention.getFeature_image().equals("null")) {
            Glide.with(convertView.getContext())
                    .load("https://app-cms.example" + currentConvention.getFeature_image())
                    .placeholder(R.drawable.event_placeholder)
                    .into(viewHolder.conventionBgImage);
        } else {
            Glide.with(convertView.getContext())
                    .load("null")
                    .placeholder(R.drawable.event_placeholder)
                    .into(viewHolder.conventionBgImage);
        }

        // Only convention tiles show dates and location; community tiles hide that whole area.
        if (!mIsCommunity) {
            mStartDate = currentConvention.getStart();
            mEndDate = currentConvention.getEnd();

            // When start equals end, only the end date is shown, as a one-day event. Otherwise
            // both dates appear.
            if (mStartDate.equals(mEndDate)) {
                viewHolder.conventionStartTime.setVisibility(View.GONE);
            } else {
                viewHolder.conventionStartTime.setVisibility(View.VISIBLE);
                viewHolder.conventionStartTime.setText(net.caldetra.mea.constants.Format.convert(mStartDate, null, false, false, true));
                viewHolder.conventionStartTime.setTextColor(mColors.getLighterFontColor());
            }
            viewHolder.conventionEndTime.setText(net.caldetra.mea.constants.Format.convert(mEndDate, null, false, false, true));
            viewHolder.conventionEndTime.setTextColor(mColors.getLighterFontColor());
            viewHolder.conventionContentWrapper.setBackgroundResource(R.drawable.rounded_corner_bottom);
            viewHolder.conventionContentWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.conventionBgImageBlack.setBackgroundResource(R.drawable.rounded_corner_top);
            viewHolder.conventionPeriod.setTextColor(mColors.getCorporateBackgroundColor());
            viewHolder.conventionPeriod.setBackgroundColor(mColors.getLighterBackgroundColor());
            viewHolder.calendarIcon.setColorFilter(mColors.getLighterFontColor());

            // The location icon is shown when at least one of city or country is present. A field
            // counts as missing when it is empty or holds the text "null".
            boolean locationIsSet = false;
            if (!currentConvention.getCity().equals("null") && !currentConvention.getCity().isEmpty()) {
                viewHolder.conventionCity.setVisibility(View.VISIBLE);
                viewHolder.conventionCity.setText(currentConvention.getCity());
                viewHolder.conventionCity.setTextColor(mColors.getLighterFontColor());
                locationIsSet = true;
            } else {
                viewHolder.conventionCity.setVisibility(View.GONE);
            }

            if (!currentConvention.getCountry().equals("null") && !currentConvention.getCountry().isEmpty()) {
                viewHolder.conventionCountry.setVisibility(View.VISIBLE);
                viewHolder.conventionCountry.setText(currentConvention.getCountry());
                viewHolder.conventionCountry.setTextColor(mColors.getLighterFontColor());
                locationIsSet = true;
            } else {
                viewHolder.conventionCountry.setVisibility(View.GONE);
            }

            if (locationIsSet) {
                viewHolder.locationIcon.setVisibility(View.VISIBLE);
                viewHolder.locationIcon.setColorFilter(mColors.getLighterFontColor());
            } else {
                viewHolder.locationIcon.setVisibility(View.GONE);
            }
        } else {
            // No visibility is restored on this path, which holds because community mode never
            // changes for the adapter's lifetime.
            viewHolder.conventionPeriod.setVisibility(View.GONE);
            viewHolder.conventionWrapper.findViewById(R.id.conventionContentWrapper).setVisibility(View.GONE);
        }

        viewHolder.conventionName.setText(currentConvention.getName());

        // A new listener is attached on every bind, so it captures the convention of the current
        // position and not one left over from a recycled tile.
        viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set current convention Id before syncing
                mGlobalPreferences.setCurrentConvention(String.valueOf(currentConvention.getId()));

                // When preferences request a profile sync, a loading screen is shown and the sync
                // must succeed before entering. Otherwise the convention is entered at once.
                if (mGlobalPreferences.needProfileDbSync()) {
                    ViewController.showLoadingScreen(null);
                    InternalUserSync.syncProfileWithDb(new InternalUserSync.InternalUserSyncCb() {
                        @Override
                        public void success() {
                            mGlobalPreferences.setNeedProfileDBSync(false);
                            enteringConvention();
                        }

                        @Override
                        public void failed() {
                            // On a failed sync the request flag stays set, so the next tap tries
                            // again. The loading screen is hidden and the stored current
                            // convention is cleared.
                            mGlobalPreferences.setNeedProfileDBSync(true);
                            Log.e(TAG, "!-----------");
                            ViewController.hideLoadingScreen();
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
     * Marks user data for syncing, then builds EnterConventionHelper from the stored current
     * convention id. The helper instance is not kept.
     */
    private void enteringConvention() {
        GlobalPreferences.getInstance().setUserDataSync();
        new EnterConventionHelper(GlobalPreferences.getInstance().getCurrentConventionLong());
    }
}
