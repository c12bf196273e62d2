/*
 * Builds a dialog where the user picks schedule filters: two fixed general rows, one row per
 * category and one row per room, each with a checkmark that toggles on tap. Every selection is
 * kept in mActiveFilter and shown as a chip in the slider container at the top. A counter label
 * and the reset button's opacity follow the number of chips. The header apply button and the
 * accept button both hand mActiveFilter to the callback and dismiss. onCreateView must run before
 * onStart, because onStart and every helper read mLayout and mInflater, and onStart builds all
 * rows before it restores chips for filters passed in from the caller.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.database.customQueries.BlockQueries;
import net.caldetra.mea.interfaces.AgendaFilterCallbacks;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.util.AgendaFilterHelper;
import net.caldetra.mea.util.AgendaFilterHelper.FilterData;
import net.caldetra.mea.util.AgendaFilterHelper.eType;
import net.caldetra.mea.util.L;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.MeaMediumTextView;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

import static net.caldetra.mea.util.AgendaFilterHelper.generateIconAgendaFilterItem;
import static net.caldetra.mea.util.AgendaFilterHelper.isFilterActive;

public class AgendaFilterFragment extends MeaFragment {
    private static final String TAG = "AgendaFilterFragment";
    /**
     * Read only by addCategoryItemToFilter to decide whether categories come prefiltered by the
     * config's cats or unfiltered.
     */
    private ScheduleFragment.ScheduleConfig mScheduleConfig;
    private View mLayout;
    private LayoutInflater mInflater;
    private MeaButton mResetFilterButton;
    /**
     * Glyph shown on every room row and room chip; removeFromSlider matches room chips by this
     * same string, so rows and chips must share it.
     */
    private String mRoomIcon = "\ue9f4";

    /**
     * Current selection, in the order items were tapped; the constructor copies the caller's
     * elements in, and this same list instance is passed to updateFilter.
     */
    private List<FilterData> mActiveFilter = new ArrayList<>();
    /**
     * Set by addCategoryItemToFilter and addRoomItemToFilter, then read in onStart to hide an
     * empty section and its label and dividers.
     */
    private int mCategoryCounter = 0;
    private int mRoomCounter = 0;
    /**
     * Set only when a general item whose name equals the localized live label is checked, and
     * cleared when it is unchecked or on reset; when true, apply calls onLiveFilterActivated
     * before updateFilter.
     */
    boolean isLiveActive = false;

    /**
     * Assigned only by the four-argument constructor; onDismiss calls it without a null check.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    private AgendaFilterCallbacks mCallback;

    public AgendaFilterFragment() {

    }

    /**
     * Takes a copy of activeFilterData's elements so later edits to mActiveFilter change this
     * fragment's list, not the caller's list object.
     */
    public AgendaFilterFragment(AgendaFilterCallbacks pCallback, DialogInterface.OnDismissListener pOnDismissListener, List<FilterData> activeFilterData, ScheduleFragment.ScheduleConfig pScheduleConfig) {
        mCallback = pCallback;
        mOnDismissListener = pOnDismissListener;

        mActiveFilter.clear();
        mActiveFilter.addAll(activeFilterData);

        mScheduleConfig = pScheduleConfig;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflated with attachToRoot false because the returned view is attached by the fragment
        // framework.
        mLayout = mInflater.inflate(R.layout.agenda_filter_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleAndIcon(L.get("features//schedule//label//lbl_filter"), R.drawable.ic_filter);
        // The header buttons repeat the accept button's behavior: apply reports the selection and
        // dismisses, close dismisses without calling the callback.
        disableMenuButton();
        enableRightMultiPurposeButton(L.get("features//schedule//label//lbl_apply"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLiveActive) {
                    mCallback.onLiveFilterActivated();
                }
                mCallback.updateFilter(mActiveFilter);
                dismiss();
            }
        });
        enableLeftMultiPurposeButton(L.get("features//schedule//label//lbl_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mResetFilterButton = (MeaButton) mLayout.findViewById(R.id.resetFilterButton);
        // reset active filter
        LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);
        // Clears chips left from an earlier onStart, since onStart can run more than once and
        // chips are re-added from mActiveFilter below.
        sliderContainer.removeAllViews();

        // build static categories
        LinearLayout generalContainer = (LinearLayout) mLayout.findViewById(R.id.generalContainer);
        generalContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        // Emptied before rebuilding so a repeated onStart does not add the two general rows twice.
        generalContainer.removeAllViews();


        FilterData plannerFilterData = new FilterData("\uea0F", L.get("features//schedule//label//lbl_my_planner"), mColors.getLighterBackgroundColor(), eType.GENERAL);
        FilterData runningFilterData = new FilterData("\uea00", L.get("features//schedule//label//lbl_currently_running"), mColors.getLighterBackgroundColor(), eType.GENERAL);


        // Only the second row is passed isLast true, which the helper receives as the flag for the
        // final row of the group.
        addGeneralItemToFilter(plannerFilterData, false);
        addGeneralItemToFilter(runningFilterData, true);

        //build categories item
        addCategoryItemToFilter();

        //build room items
        addRoomItemToFilter();

        MeaRegularTextView activeCatFilterTextView = (MeaRegularTextView) mLayout.findViewById(R.id.labelActiveFilter);
        // Shows zero first; updateCounter replaces it with the real chip count once any chip
        // exists.
        activeCatFilterTextView.setText(L.get("features//schedule//label//lbl_active_filter") + " (0)");
        activeCatFilterTextView.setTextColor(mColors.getLighterFontColor());

        MeaRegularTextView catFilterTextView = (MeaRegularTextView) mLayout.findViewById(R.id.categoryFilterLabel);
        catFilterTextView.setText(L.get("features//schedule//label//lbl_category"));
        catFilterTextView.setTextColor(mColors.getLighterFontColor());

        // Runs after addCategoryItemToFilter has set the counter, so an empty category query hides
        // the label, the container and both dividers.
        if (mCategoryCounter == 0) {
            catFilterTextView.setVisibility(View.GONE);
            mLayout.findViewById(R.id.categoryContainer).setVisibility(View.GONE);
            mLayout.findViewById(R.id.categoryTopDivider).setVisibility(View.GONE);
            mLayout.findViewById(R.id.categoryBottomDivider).setVisibility(View.GONE);
        }

        MeaRegularTextView roomFilterTextView = (MeaRegularTextView) mLayout.findViewById(R.id.roomFilterLabel);
        roomFilterTextView.setText(L.get("features//schedule//label//lbl_room"));
        roomFilterTextView.setTextColor(mColors.getLighterFontColor());

        if (mRoomCounter == 0) {
            roomFilterTextView.setVisibility(View.GONE);
            mLayout.findViewById(R.id.roomContainer).setVisibility(View.GONE);
            mLayout.findViewById(R.id.roomTopDivider).setVisibility(View.GONE);
            mLayout.findViewById(R.id.roomBottomDivider).setVisibility(View.GONE);
        }

        mResetFilterButton.setText(L.get("features//schedule//label//lbl_reset_filter"));
        mResetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset active filter
                LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);
                // Views are only touched when chips exist, but the live flag and the selection
                // list are reset on every tap.
                if (sliderContainer.getChildCount() > 0) {
                    sliderContainer.removeAllViews();
                    // reset general
                    LinearLayout generalcontainer = (LinearLayout) mLayout.findViewById(R.id.generalContainer);
                    for (int i = 0; i < generalcontainer.getChildCount(); i++) {
                        View currentView = generalcontainer.getChildAt(i);
                        View checkMark = currentView.findViewById(R.id.checkmark);
                        checkMark.setVisibility(View.GONE);
                    }
                    // reset categories
                    LinearLayout catcontainer = (LinearLayout) mLayout.findViewById(R.id.categoryContainer);
                    // Unchecks every row rather than only the selected ones; rows that were
                    // already unchecked just stay hidden.
                    for (int i = 0; i < catcontainer.getChildCount(); i++) {
                        View currentView = catcontainer.getChildAt(i);
                        View checkMark = currentView.findViewById(R.id.checkmark);
                        checkMark.setVisibility(View.GONE);
                    }
                    // reset rooms
                    LinearLayout roomcontainer = (LinearLayout) mLayout.findViewById(R.id.roomContainer);
                    for (int i = 0; i < roomcontainer.getChildCount(); i++) {
                        View currentView = roomcontainer.getChildAt(i);
                        View checkMark = currentView.findViewById(R.id.checkmark);
                        checkMark.setVisibility(View.GONE);
                    }
                    // The slider is already empty here, so the label reads zero and the reset
                    // button drops to half opacity.
                    updateCounter();
                }
                isLiveActive = false;
                mActiveFilter.clear();
            }
        });

        MeaButton acceptFilter = (MeaButton) mLayout.findViewById(R.id.acceptFilterButton);
        acceptFilter.setText(L.get("features//schedule//label//lbl_apply_filter"));
        acceptFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLiveActive) {
                    mCallback.onLiveFilterActivated();
                }
                mCallback.updateFilter(mActiveFilter);
                dismiss();
            }
        });

        // Restores state from the caller: with filters given, one chip is built per entry that
        // isFilterActive confirms; with none, the reset button starts at half opacity.
        if (mActiveFilter.size() == 0) {
            mResetFilterButton.setAlpha(0.5f);
        } else {
            updateCounter();
            for (FilterData current : mActiveFilter) {
                if (isFilterActive(current, mActiveFilter)) {
                    addToActiveSlider(current);
                }
            }
        }

        // Returns true for every key code, so the dialog runs no default key handling; only back
        // leads to dismiss.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return true; // pretend we've processed it
            }
        });
    }

    /**
     * The checkmark's visibility is the toggle state: GONE means unselected, so a tap adds a chip
     * and an entry, otherwise it removes the chip and entry that share this item's icon and name.
     */
    private void addGeneralItemToFilter(final FilterData filterData, boolean isLast) {
        final LinearLayout generalContainer = (LinearLayout) mLayout.findViewById(R.id.generalContainer);
        // The initial checkmark state comes from isFilterActive, so rows passed in as active
        // appear checked before any tap.
        View plannerView = generateIconAgendaFilterItem(filterData, generalContainer, isFilterActive(filterData, mActiveFilter), isLast);
        plannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View checkmark = view.findViewById(R.id.checkmark);
                if (checkmark.getVisibility() == View.GONE) {
                    if(filterData.getName().equals(L.get("features//schedule//label//lbl_live"))) {
                        isLiveActive = true;
                    }
                    checkmark.setVisibility(View.VISIBLE);
                    addToActiveSlider(filterData);
                    mActiveFilter.add(filterData);
                } else {
                    if(filterData.getName().equals(L.get("features//schedule//label//lbl_live"))) {
                        isLiveActive = false;
                    }
                    checkmark.setVisibility(View.GONE);
                    // Removal is by icon and name through removeFromSlider, not by object
                    // identity, so a selection restored from the caller is removed too.
                    removeFromSlider(filterData.getIcon(), filterData.getName());
                }
            }
        });
        generalContainer.addView(plannerView);
    }

    /**
     * Uses the config's category list only when a config exists, it is not planner-only and its
     * cats are set; in every other case all categories are loaded.
     */
    private void addCategoryItemToFilter() {
        final LinearLayout categoryContainer = (LinearLayout) mLayout.findViewById(R.id.categoryContainer);
        categoryContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        categoryContainer.removeAllViews();

        List<BlockCategory> blockCategories;

        if (mScheduleConfig != null && !mScheduleConfig.isPlannerOnly && mScheduleConfig.cats != null) {
            blockCategories = BlockQueries.getInstance().getBlockCategoriesPrefiltered(mScheduleConfig.cats);
        } else {
            blockCategories = BlockQueries.getInstance().getBlockCategories();
        }
        // Stored before the loop so onStart can hide the category section when the query returns
        // an empty list.
        mCategoryCounter = blockCategories.size();
        for (int i = 0; i < mCategoryCounter; i++) {
            final BlockCategory currentCategory = blockCategories.get(i);
            // Category filters have a null icon and take their color from the category;
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            final FilterData filterData = new FilterData(null, currentCategory.getName(), Color.parseColor(currentCategory.getColor()), eType.CATEGORY);
            // Marks the final row; with three categories only index 2 gets true.
            View item = AgendaFilterHelper.generateCircleAgendaFilterItem(filterData, categoryContainer, isFilterActive(filterData, mActiveFilter), i == blockCategories.size() - 1);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View checkmark = view.findViewById(R.id.checkmark);
                    if (checkmark.getVisibility() == View.GONE) {
                        checkmark.setVisibility(View.VISIBLE);
                        addToActiveSlider(filterData);
                        mActiveFilter.add(filterData);
                    } else {
                        checkmark.setVisibility(View.GONE);
                        // Passes a null icon so removeFromSlider takes its branch for chips whose
                        // icon view is hidden, matching on name alone.
                        removeFromSlider(null, currentCategory.getName());
                    }
                }
            });
            categoryContainer.addView(item);
        }
    }

    /**
     * Each room row carries mRoomIcon and the shared lighter background color, so room filters
     * differ from each other only by room name.
     */
    private void addRoomItemToFilter() {
        final LinearLayout roomContainer = (LinearLayout) mLayout.findViewById(R.id.roomContainer);
        roomContainer.setBackgroundColor(mColors.getLighterBackgroundColor());
        roomContainer.removeAllViews();
        List<Block> blockList = BlockQueries.getInstance().getBlockRooms();
        // An empty room list leaves this at zero, and onStart then hides the room section.
        mRoomCounter = blockList.size();
        for (int i = 0; i < mRoomCounter; i++) {
            final Block currentBlock = blockList.get(i);
            final FilterData filterData = new FilterData(mRoomIcon, currentBlock.getRoom(), mColors.getLighterBackgroundColor(), eType.ROOM);
            View item = generateIconAgendaFilterItem(filterData, roomContainer, isFilterActive(filterData, mActiveFilter), i == blockList.size() - 1);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View checkmark = view.findViewById(R.id.checkmark);
                    if (checkmark.getVisibility() == View.GONE) {
                        checkmark.setVisibility(View.VISIBLE);
                        addToActiveSlider(filterData);
                        mActiveFilter.add(filterData);
                    } else {
                        checkmark.setVisibility(View.GONE);
                        removeFromSlider(mRoomIcon, currentBlock.getRoom());
                    }
                }
            });
            roomContainer.addView(item);
        }
    }

    /**
     * Builds one chip for a filter and inserts it at index 0, so the newest selection appears
     * first: selecting A then B leaves B, A in the slider.
     */
    private void addToActiveSlider(final FilterData data) {
        LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);
        final View item = mInflater.inflate(R.layout.item_filter_active, sliderContainer, false);

        LayerDrawable layerDrawable = (LayerDrawable) item.getBackground();
        GradientDrawable gradientDrawableBorder = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.border);
        GradientDrawable gradientDrawableBackground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);

        // Category chips use the category color for both border and fill; general and room chips
        // get the separator color as border over their own background color.
        if (data.getType() == eType.CATEGORY) {
            gradientDrawableBorder.setColor(data.getColor());
        } else {
            gradientDrawableBorder.setColor(mColors.getSeparatorColor());
        }
        gradientDrawableBackground.setColor(data.getColor());

        MeaMediumTextView filterNameTv = (MeaMediumTextView) item.findViewById(R.id.filterName);
        MeaMenuIconTextView filterIcon = (MeaMenuIconTextView) item.findViewById(R.id.filterIcon);
        ImageView closeIcon = (ImageView) item.findViewById(R.id.closeIcon);

        // Only non-category chips make their icon visible; category chips rely on the layout's
        // default, and removeFromSlider's null-icon branch expects that icon view to be GONE.
        if (data.getType() != eType.CATEGORY) {
            filterIcon.setText(data.getIcon());
            filterIcon.setTextColor(mColors.getFontColor());
            filterIcon.setVisibility(View.VISIBLE);

            filterNameTv.setTextColor(mColors.getFontColor());
            // mutate gives this chip its own drawable state, so tinting the close icon here does
            // not change the close icons of other chips.
            closeIcon.getDrawable().mutate().setColorFilter(mColors.getFontColor(), PorterDuff.Mode.SRC_ATOP);

        } else {
            int color = mColors.getCorporateContrastColor();
            filterNameTv.setTextColor(color);
            // Clears any tint on category chips, whose close icon keeps its own colors against the
            // category fill.
            closeIcon.getDrawable().mutate().setColorFilter(null);
        }

        filterNameTv.setText(data.getName());

        item.findViewById(R.id.closeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout container;
                // Picks the group the chip came from, so only that group's rows are searched for
                // the checkmark to clear.
                switch (data.getType()) {
                    case GENERAL:
                        container = (LinearLayout) mLayout.findViewById(R.id.generalContainer);
                        break;
                    case ROOM:
                        container = (LinearLayout) mLayout.findViewById(R.id.roomContainer);
                        break;
                    case CATEGORY:
                        container = (LinearLayout) mLayout.findViewById(R.id.categoryContainer);
                        break;
                    default:
                        container = (LinearLayout) mLayout.findViewById(R.id.generalContainer);
                        break;
                }

                // Matches rows by displayed name and stops at the first hit; two rows with the
                // same name in one group would leave the later one checked.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View currentItem = container.getChildAt(i);
                    MeaRegularTextView tv = (MeaRegularTextView) currentItem.findViewById(R.id.filterName);
                    if (tv.getText().toString().equals(data.getName())) {
                        View checkmark = currentItem.findViewById(R.id.checkmark);
                        checkmark.setVisibility(View.GONE);
                        break;
                    }
                }
                LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);

                // Removes by the captured FilterData object, unlike row taps which remove by icon
                // and name through removeFromSlider.
                mActiveFilter.remove(data);

                sliderContainer.removeView(item);

                updateCounter();
            }
        });

        sliderContainer.addView(item, 0);
        // Called after insertion so the label counts the new chip: with two chips already present
        // it reads (3).
        updateCounter();
    }

    /**
     * Finds the first chip whose icon and name match, removes the first matching entry from
     * mActiveFilter and that chip, then refreshes the counter; with no match only the counter is
     * refreshed.
     */
    private void removeFromSlider(String icon, String name) {
        LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);
        for (int i = 0; i < sliderContainer.getChildCount(); i++) {
            View currentItem = sliderContainer.getChildAt(i);
            MeaMediumTextView tv = (MeaMediumTextView) currentItem.findViewById(R.id.filterName);
            MeaMenuIconTextView iconTv = (MeaMenuIconTextView) currentItem.findViewById(R.id.filterIcon);
            // Non-null icon covers general and room chips: the chip's icon view must be visible
            // and show the same icon text, and the name must match.
            if (icon != null && iconTv.getVisibility() != View.GONE && iconTv.getText().equals(icon) && tv.getText().toString().equals(name)) {
                for (int j = 0; j < mActiveFilter.size(); j++) {
                    FilterData current = mActiveFilter.get(j);
                    if (icon.equals(current.getIcon()) && current.getName().equals(name)) {
                        mActiveFilter.remove(j);
                        break;
                    }
                }
                sliderContainer.removeView(currentItem);
                break;
            }
            // Null icon covers category chips: the icon view must be hidden and only the name is
            // compared.
            if (icon == null && iconTv.getVisibility() == View.GONE && tv.getText().toString().equals(name)) {
                for (int j = 0; j < mActiveFilter.size(); j++) {
                    FilterData current = mActiveFilter.get(j);
                    if (current.getIcon() == null && current.getName().equals(name)) {
                        mActiveFilter.remove(j);
                        break;
                    }
                }
                sliderContainer.removeView(currentItem);
                break;
            }
        }
        updateCounter();
    }

    /**
     * The count is taken from the slider's children, not from mActiveFilter, so the label shows
     * what is on screen.
     */
    private void updateCounter() {
        LinearLayout sliderContainer = (LinearLayout) mLayout.findViewById(R.id.sliderContainer);
        int counter = sliderContainer.getChildCount();
        MeaRegularTextView label = (MeaRegularTextView) mLayout.findViewById(R.id.labelActiveFilter);
        label.setText(L.get("features//schedule//label//lbl_active_filter") + " (" + counter + ")");
        label.setTextColor(mColors.getLighterFontColor());
        // Half opacity marks the reset button as having nothing to clear; it stays clickable
        // either way.
        if (counter == 0) {
            mResetFilterButton.setAlpha(0.5f);
        } else {
            mResetFilterButton.setAlpha(1f);
        }
    }

    @Override
    public void onDestroy() {
        // Empties the same list instance that was passed to updateFilter.
        mActiveFilter.clear();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the outer listener before the base class handles the dismissal.
        mOnDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    @Override
    public String getName() {
        // Returns null and ignores setName, so this fragment keeps no name.
        return null;
    }

    @Override
    public void setName(String mName) {

    }
}
