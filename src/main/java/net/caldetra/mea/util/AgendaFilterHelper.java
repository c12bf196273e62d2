/*
 * Builds the rows of the agenda filter lists and tests whether a filter is selected. FilterData
 * holds the icon, name, color and type of one filter. The two builders inflate a row with the
 * current activity's inflater, showing either an icon glyph or a tinted circle. Each row shows a
 * checkmark when active and a divider unless it is the last row. isFilterActive compares a filter
 * against a selection list.
 */
package net.caldetra.mea.util;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.view.customViews.MeaIconImageView;
import net.caldetra.mea.view.customViews.MeaMenuIconTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class AgendaFilterHelper {

    public enum eType {
        GENERAL, ROOM, CATEGORY;
    }

    /**
     * Its fields are never changed after construction, and whether a filter counts as selected is
     * decided by isFilterActive, not by equals.
     */
    public static class FilterData {
        private String mIcon;
        private String mName;
        private int mColor;
        private eType mType;

        public FilterData(String icon, String name, int color, eType type) {
            mIcon = icon;
            mName = name;
            mColor = color;
            mType = type;
        }

        public String getIcon() {
            return mIcon;
        }
        public String getName() {
            return mName;
        }

        public int getColor() {
            return mColor;
        }

        public eType getType() {
            return mType;
        }
    }

    public static View generateIconAgendaFilterItem(FilterData data, ViewGroup generalContainer, boolean isActive, boolean isLast) {
        // Needs a current activity in Controller. The row is inflated with the container only for
        // layout params and is not attached, so the caller must add it.
        View item = Controller.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_filter_icon, generalContainer, false);
        ((MeaRegularTextView)item.findViewById(R.id.filterName)).setText(data.getName());
        ((MeaMenuIconTextView)item.findViewById(R.id.icon)).setText(data.getIcon());
        ((MeaMenuIconTextView)item.findViewById(R.id.icon)).setTextColor(MeaColor.getInstance().getFontColor());
        MeaIconImageView checkmark = (MeaIconImageView) item.findViewById(R.id.checkmark);
        if(isActive) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so an inactive row keeps no empty space for the
            // checkmark.
            checkmark.setVisibility(View.GONE);
        }

        // The last row drops its divider so the list ends without a trailing line.
        if (isLast) {
            item.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return item;
    }

    public static View generateCircleAgendaFilterItem(FilterData data, ViewGroup categoryContainer, boolean isActive, boolean isLast) {
        //Create the filter item
        View item = Controller.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_filter, categoryContainer, false);
        // SRC_ATOP tints only the opaque pixels of the circle background with the filter's color,
        // so the circle keeps its shape.
        item.findViewById(R.id.circle).getBackground().setColorFilter(data.getColor(), PorterDuff.Mode.SRC_ATOP);
        ((MeaRegularTextView)item.findViewById(R.id.filterName)).setText(data.getName());
        MeaIconImageView checkmark = (MeaIconImageView) item.findViewById(R.id.checkmark);
        if(isActive) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }

        if (isLast) {
            item.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return item;
    }

    /**
     * Checks whether the list contains a filter with the same icon, name and color as the given one.
     */
    public static boolean isFilterActive(FilterData data, List<FilterData> filterList) {
        boolean result = false;

        // Linear scan that stops at the first match, and an empty list gives false. Type is not
        // compared, and each listed filter must have a non-null name. Example: both icons null,
        // both names "Hall A" and the same color gives true, while icon null against "x" gives
        // false.
        for(FilterData current : filterList) {
            //Check icon because this is in some filter null
            if(((current.getIcon() == null && data.getIcon() == null) ||
                    (current.getIcon() != null && data.getIcon() != null && current.getIcon().equals(data.getIcon()))) &&
                    current.getName().equals(data.getName()) &&
                    current.getColor() == data.getColor()) {
                result = true;
                break;
            }
        }
        return result;
    }
}
