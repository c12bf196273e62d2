/*
 * Lists the current convention's exhibitors sorted by name, optionally limited to one goods group
 * or to favourites, through a BaseAdapter over mExhibitors. Every start and every favourite change
 * runs loadExhibitors, which rebuilds the greenDAO query, refills the list, applies the one-time
 * start position and shows or hides the empty label. When the favourites feature is enabled in the
 * global preferences, a title bar button switches favourites-only mode and each row gets a star
 * toggle; when it is disabled, both are hidden and favourites-only is forced off. Tapping a row
 * opens ExhibitorDetailsFragment for that exhibitor's id.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorDao;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroups;
import net.caldetra.mea.model.greenDao.ExhibitorHaveGoodsGroupsDao;
import net.caldetra.mea.model.greenDao.GoodsGroups;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.UserDataHelper;

/**
 * The exhibitors of the convention by name, all or those of one goods group; with the favourites
 * feature a star marks and toggles favourites and the title bar shows only the favourites.
 */
public class ExhibitorsFragment extends MeaFragment {

    private static final String TAG = ExhibitorsFragment.class.getSimpleName();

    private String mName;
    /** 0 = all exhibitors. */
    private final long mGoodsGroupId;
    private boolean mFavoritesOnly;
    /** The row to show first, -1 = none. */
    private int mPosition;
    private final List<Exhibitor> mExhibitors = new ArrayList<>();
    private ExhibitorAdapter mAdapter;
    private View mLayout;

    public ExhibitorsFragment(long goodsGroupId, boolean favoritesOnly, int position) {
        // Every later check is mGoodsGroupId > 0, so a negative id also lists all exhibitors.
        mGoodsGroupId = goodsGroupId;
        mFavoritesOnly = favoritesOnly;
        mPosition = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.exhibitors_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        ListView listView = (ListView) mLayout.findViewById(R.id.exhibitorsList);
        mAdapter = new ExhibitorAdapter(inflater);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mViewController.changeFragment(new ExhibitorDetailsFragment(mExhibitors.get(position).getId()), true, true);
            }
        });
        enableSaveListViewPosition(listView);
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = L.get("features//exhibitors//navigation//nav_item_title");
        // A goods group list is a sub-screen, with back enabled and the menu hidden; if the group
        // is not found, the default title stays. Group 5 is tracked as "exhibitors/5", and all
        // exhibitors as "exhibitors".
        if (mGoodsGroupId > 0) {
            GoodsGroups goodsGroup = mDaoSession.getGoodsGroupsDao().load(mGoodsGroupId);
            if (goodsGroup != null) {
                title = goodsGroup.getName();
            }
            disableMenuButton();
            enableBackButton();
        } else {
            disableBackButton();
            enableMenuButton();
        }
        setTitle(title);
        mPiwikTracker.trackScreenView("exhibitors" + (mGoodsGroupId > 0 ? "/" + mGoodsGroupId : ""), title, mActivity.getApplicationContext());
        showFavoritesButton();
        loadExhibitors();
    }

    /** The title bar button switches between all exhibitors and the favourites. */
    private void showFavoritesButton() {
        if (!mGlobalPreferences.getExhibitorsListFavEnabled()) {
            // Forcing false here means that a fragment created as favourites-only still lists
            // everyone when the feature is off.
            mFavoritesOnly = false;
            disableRightMultiPurposeButton();
            return;
        }
        // A filled star while favourites are shown, an outline star otherwise.
        enableRightMultiPurposeButton(mFavoritesOnly ? "\u2605" : "\u2606", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavoritesOnly = !mFavoritesOnly;
                // Calling itself again swaps the star glyph and the listener to match the new mode
                // before the list reloads.
                showFavoritesButton();
                loadExhibitors();
            }
        });
    }

    private void loadExhibitors() {
        QueryBuilder<Exhibitor> queryBuilder = mDaoSession.getExhibitorDao().queryBuilder()
                .where(ExhibitorDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()));
        if (mFavoritesOnly) {
            queryBuilder.where(ExhibitorDao.Properties.Favorite.eq(true));
        }
        if (mGoodsGroupId > 0) {
            // The join through ExhibitorHaveGoodsGroups keeps only exhibitors linked to this
            // group; together with the favourite filter, both conditions must hold.
            queryBuilder.join(ExhibitorDao.Properties.Id, ExhibitorHaveGoodsGroups.class, ExhibitorHaveGoodsGroupsDao.Properties.Exhibitor_id)
                    .where(ExhibitorHaveGoodsGroupsDao.Properties.GoodsGroups_id.eq(mGoodsGroupId));
        }
        // T is the alias greenDAO gives the exhibitor table
        queryBuilder.orderRaw("lower(T." + ExhibitorDao.Properties.Name.columnName + ")");
        // The list is replaced in place once the query has run; ordering by lower(name) makes the
        // sort case-insensitive, so "alpha" comes before "Beta", which SQLite's default binary
        // order would reverse.
        mExhibitors.clear();
        mExhibitors.addAll(queryBuilder.list());
        mAdapter.notifyDataSetChanged();
        // The start position applies only on the first load and only if it is in range, so a
        // position of 7 with 5 exhibitors is ignored; resetting to -1 keeps later reloads, such as
        // a star toggle, from jumping back.
        if (mPosition >= 0 && mPosition < mExhibitors.size()) {
            ((ListView) mLayout.findViewById(R.id.exhibitorsList)).setSelection(mPosition);
        }
        mPosition = -1;

        TextView empty = (TextView) mLayout.findViewById(R.id.exhibitorsEmpty);
        empty.setText(L.get("features//exhibitors//label//lbl_no_exhibitors"));
        empty.setTextColor(mColors.getLighterFontColor());
        // The empty label appears whenever the current filters match nothing, for example
        // favourites-only with no favourites.
        empty.setVisibility(mExhibitors.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ExhibitorAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        ExhibitorAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mExhibitors.size();
        }

        @Override
        public Object getItem(int position) {
            return mExhibitors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are exhibitor ids, so the id handed to item click listeners is the
            // exhibitor's id.
            return mExhibitors.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: every branch below sets the text, the visibility and the
            // listener, so nothing from a previous exhibitor remains.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_exhibitor_list, parent, false);
            }
            final Exhibitor exhibitor = mExhibitors.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.exhibitorRowName);
            name.setText(exhibitor.getName());
            name.setTextColor(mColors.getFontColor());
            TextView fav = (TextView) convertView.findViewById(R.id.exhibitorRowFav);
            if (mGlobalPreferences.getExhibitorsListFavEnabled()) {
                // A null favourite flag counts as not favourite.
                final boolean favorite = Boolean.TRUE.equals(exhibitor.getFavorite());
                fav.setVisibility(View.VISIBLE);
                fav.setText(favorite ? "\u2605" : "\u2606");
                fav.setTextColor(mColors.getCorporateLinkColor());
                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // favorite was captured when the row was bound; the reload that follows
                        // rebinds every row with the new state, and in favourites-only mode an
                        // exhibitor that loses its star drops out of the list.
                        if (favorite) {
                            UserDataHelper.removeExhibitorFromFav(exhibitor);
                        } else {
                            UserDataHelper.addExhibitorToFav(exhibitor);
                        }
                        loadExhibitors();
                    }
                });
            } else {
                fav.setVisibility(View.GONE);
                // A recycled row may still carry a star listener from an earlier bind; clearing it
                // keeps the hidden star from reacting to clicks.
                fav.setOnClickListener(null);
            }
            return convertView;
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
