/*
 * Shows and extends one wall of posts. onCreate reads the wall id and navigation mode from the
 * arguments. onStart sets the title, registers for network results and asks for the feed.
 * onNetworkTaskFinished parses the feed JSON with parseFeed and hands the posts to WOIAdapter,
 * which also does the sorting chosen by the two buttons. A post goes out through sendPost; after a
 * 200 the spinner stays until the reloaded feed arrives in onNetworkTaskFinished.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.model.dataStructures.WOIPostData;
import net.caldetra.mea.model.greenDao.EventsHaveWalls;
import net.caldetra.mea.model.greenDao.EventsHaveWallsDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.WOIPostRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.WOIAdapter;

/**
 * The wall of ideas: the posts of one wall (newest or most liked first), liking them and writing
 * a new one, by name or anonymously. Arguments: "woi_id" the wall, "woi_nav" 1 when opened from a
 * session (back button), otherwise from the menu.
 */
public class WOIFragment extends MeaFragment {

    private static final String TAG = WOIFragment.class.getSimpleName();
    /**
     * Passed as-is to the adapter's sortBy, and compared in showSort to colour the active button.
     */
    private static final int SORT_TIME = 0, SORT_LIKES = 1;

    private String mName;
    /**
     * -1 when the arguments lack "woi_id", which onStart treats as an error; without any arguments
     * it keeps the field default 0.
     */
    private long mWallId;
    private int mNavigation;
    /**
     * A field, so the chosen order survives a rebuilt view and showSort reapplies it.
     */
    private int mSort = SORT_TIME;
    private View mLayout;
    private WOIAdapter mAdapter;
    private EditText mPostText;
    private CheckBox mAnonymous;

    public WOIFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWallId = getArguments().getLong("woi_id", -1);
            mNavigation = getArguments().getInt("woi_nav", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + mWallId);
        mLayout = inflater.inflate(R.layout.woi_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());

        ListView listView = (ListView) mLayout.findViewById(R.id.woiList);
        listView.setDivider(new android.graphics.drawable.ColorDrawable(mColors.getSeparatorColor()));
        listView.setDividerHeight(1);
        // The adapter gets the wall id and the activity's fragment manager in addition to the row
        // layout.
        mAdapter = new WOIAdapter(mActivity, R.layout.item_woi_post, mActivity.getSupportFragmentManager(), mWallId);
        listView.setAdapter(mAdapter);
        enableSaveListViewPosition(listView);

        mLayout.findViewById(R.id.woiSortTimeButton).setOnClickListener(sortListener(SORT_TIME));
        mLayout.findViewById(R.id.woiSortLikesButton).setOnClickListener(sortListener(SORT_LIKES));
        ((Button) mLayout.findViewById(R.id.woiSortTimeButton)).setText(L.get("features//wallofidea//button//btn_sort_time"));
        ((Button) mLayout.findViewById(R.id.woiSortLikesButton)).setText(L.get("features//wallofidea//button//btn_sort_likes"));
        showSort();

        mPostText = (EditText) mLayout.findViewById(R.id.woiPostText);
        mPostText.setHint(L.get("features//wallofidea//label//lbl_post_placeholder"));
        mPostText.setTextColor(mColors.getFontColor());
        mAnonymous = (CheckBox) mLayout.findViewById(R.id.woiAnonymousCheckBox);
        mAnonymous.setText(L.get("features//wallofidea//label//lbl_post_anonymous"));
        mAnonymous.setTextColor(mColors.getFontColor());
        Button post = (Button) mLayout.findViewById(R.id.woiPostButton);
        post.setText(L.get("generalui//button//btn_send"));
        post.setTextColor(mColors.getCorporateContrastColor());
        post.setBackgroundColor(mColors.getCorporateBackgroundColor());
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank text sends nothing; otherwise the button stays disabled until the request
                // callback enables it again, preventing double posts.
                String text = mPostText.getText().toString().trim();
                if (!text.isEmpty()) {
                    Utils.hideKeyboard(v, mActivity);
                    v.setEnabled(false);
                    // The anonymous flag travels as the string "true" or "false".
                    sendPost(String.valueOf(mAnonymous.isChecked()), text);
                }
            }
        });
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing wall id stops the screen before any title, listener or request is set up.
        if (mWallId < 0) {
            errorHandling();
            return;
        }
        String title = L.get("features//wallofidea//navigation//nav_item_title");
        // The first session link of the wall that has a name supplies the title; otherwise the
        // generic wall title is used.
        List<EventsHaveWalls> walls = mDaoSession.getEventsHaveWallsDao().queryBuilder()
                .where(EventsHaveWallsDao.Properties.WallOfIdea_id.eq(mWallId)).limit(1).list();
        if (!walls.isEmpty() && Utils.hasContent(walls.get(0).getName())) {
            title = walls.get(0).getName();
        }
        setTitle(title);
        mPiwikTracker.trackScreenView("wall-of-ideas/" + mWallId, title, mActivity.getApplicationContext());
        // Opened from a session (1) shows the back button; any other value treats the wall as a
        // menu entry.
        if (mNavigation == 1) {
            disableMenuButton();
            enableBackButton();
        } else {
            disableBackButton();
            enableMenuButton();
        }
        // Registered here and removed in onStop, so a feed result arriving while stopped is not
        // delivered to this fragment.
        mNetworkController.addNetworkListener(this);
        loadFeed();
    }

    @Override
    public void onStop() {
        mNetworkController.removeNetworkListener(this);
        // The feed may arrive after the stop, when this fragment no longer listens, so the spinner
        // is hidden here instead.
        hideSmallSpinner();
        super.onStop();
    }

    private void loadFeed() {
        showSmallSpinner();
        // The answer comes back asynchronously through onNetworkTaskFinished as a JSON string.
        mNetworkController.handleRequest(EEventType.getWOIPostFeed, mWallId);
    }

    private View.OnClickListener sortListener(final int sort) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter re-sorts the loaded posts; no new request is made.
                mSort = sort;
                mAdapter.sortBy(sort);
                showSort();
            }
        };
    }

    /** The active sorting in the link colour. */
    private void showSort() {
        ((Button) mLayout.findViewById(R.id.woiSortTimeButton)).setTextColor(mSort == SORT_TIME ? mColors.getCorporateLinkColor() : mColors.getLighterFontColor());
        ((Button) mLayout.findViewById(R.id.woiSortLikesButton)).setTextColor(mSort == SORT_LIKES ? mColors.getCorporateLinkColor() : mColors.getLighterFontColor());
    }

    /** The request loads the feed again when the post went through. */
    private void sendPost(final String anonymous, final String text) {
        WOIPostRequest request = new WOIPostRequest() {
            @Override
            protected void interrupted() {
                sendPost(anonymous, text);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // The callback can outlive the view; it then does nothing.
                if (mLayout == null) {
                    return;
                }
                mLayout.findViewById(R.id.woiPostButton).setEnabled(true);
                if (result instanceof Integer && (Integer) result == 200) {
                    mPostText.setText("");
                    mAnonymous.setChecked(false);
                    // The spinner is hidden again when the reloaded feed arrives.
                    showSmallSpinner();
                } else {
                    Toast.makeText(mActivity, L.get("generalui//alert//alertmessage//alert_msg_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The request arguments are, in order, the anonymous flag, the wall id and the text.
        request.execute(anonymous, String.valueOf(mWallId), text);
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // Only feed results with a string payload are handled; other network events pass through
        // untouched.
        if (type != EEventType.getWOIPostFeed || data == null || data.length == 0 || !(data[0] instanceof String)) {
            return;
        }
        hideSmallSpinner();
        List<WOIPostData> posts = parseFeed((String) data[0]);
        // A rejected feed (another wall or unparsable) leaves the list as it was, while the
        // spinner is still hidden.
        if (posts != null && mAdapter != null) {
            mAdapter.refreshData(posts);
            TextView empty = (TextView) mLayout.findViewById(R.id.woiEmpty);
            empty.setText(L.get("features//wallofidea//label//lbl_no_posts"));
            empty.setTextColor(mColors.getLighterFontColor());
            // The empty label is shown only when a valid feed has zero posts.
            empty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * {"wall_id", "posts":[{"post_id", "wall_id", "likes", "likable", "text", "image",
     * "image_thumb", "unix_ts", "time_text", "person_id", "person_firstname", "person_lastname",
     * "person_title", "person_thumbnail", "person_photo"}]}; null for another wall or no feed.
     */
    private List<WOIPostData> parseFeed(String feed) {
        try {
            JSONObject root = new JSONObject(feed);
            // A feed without "wall_id" is accepted as this wall's; one for wall 7 while wall 9 is
            // shown returns null.
            if (root.optLong("wall_id", mWallId) != mWallId) {
                return null;
            }
            JSONArray posts = root.optJSONArray("posts");
            List<WOIPostData> result = new ArrayList<>();
            // A missing "posts" array gives an empty list, so the empty label appears.
            for (int i = 0; posts != null && i < posts.length(); i++) {
                // An element that is not an object throws JSONException, and the whole feed is
                // rejected.
                JSONObject post = posts.getJSONObject(i);
                result.add(new WOIPostData(
                        post.optLong("wall_id", mWallId),
                        post.optLong("post_id"),
                        post.optInt("likes"),
                        post.optBoolean("likable"),
                        post.optString("text"),
                        post.optString("image"),
                        post.optString("image_thumb"),
                        post.optLong("unix_ts"),
                        post.optString("time_text"),
                        post.optString("person_id", ""),
                        post.optString("person_firstname", ""),
                        post.optString("person_lastname", ""),
                        post.optString("person_title", ""),
                        post.optString("person_thumbnail"),
                        post.optString("person_photo")));
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "no wall feed: " + feed);
            return null;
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
