/*
 * Shows a wall of posts in a list, one row per post with author picture, name, time, text, an
 * optional image and a like counter. refreshData takes a new feed, sortBy orders it by time or by
 * likes in place, and getView binds each row through a cached ViewHolder. Tapping the author area
 * opens the person's details, tapping the image opens it full size, and tapping the like area
 * sends a like request. A like is counted at once and rolled back if the server does not answer
 * 200.
 */
package net.caldetra.mea.view.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.manager.MeaConnectionManager;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.dataStructures.WOIPostData;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.WOILikeRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.WOIPostLikeComparator;
import net.caldetra.mea.util.comparators.WOIPostTimeComparator;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;
import net.caldetra.mea.view.fragments.PersonsDetailsFragment;
import net.caldetra.mea.view.fragments.PictureFragment;

public class WOIAdapter extends BaseAdapter {

    private MainActivity mActivity;
    private int mLayoutResourceId;
    private List<WOIPostData> mWOIPosts;
    private FragmentManager mFragmentManager;
    private long mWallId;
    /**
     * Localized label shown as the author name when a post has neither first nor last name.
     */
    private String mAnonymous;
    /**
     * Current user's id, captured once at construction and compared with each post's member id to
     * spot the user's own posts.
     */
    private String mOwnMemberId;
    private MeaConnectionManager mConnection;
    /**
     * 0 sorts by time, 1 by likes; any other value keeps the list's order.
     */
    private int mSortBy;
    private GamificationController mGFController;
    private MeaColor mColors;
    /**
     * Image area height shared by all rows, measured once from the first laid-out row; 0 means not
     * yet measured.
     */
    private int mHeight = 0;


    public WOIAdapter(MainActivity activity, int layoutResourceId, FragmentManager fragmentManager, long wallId) {
        super();
        mActivity = activity;
        mLayoutResourceId = layoutResourceId;
        mFragmentManager = fragmentManager;
        mWallId = wallId;
        mWOIPosts = new ArrayList<>();
        mAnonymous = L.get("features//wallofidea//label//lbl_anonymous");
        mOwnMemberId = MeaUserManager.getInstance().getCurrentUserId();
        mConnection = MeaConnectionManager.getInstance();
        // Starts with time order so the first refreshData sorts by time.
        mSortBy = 0;
        mColors = MeaColor.getInstance();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the in-place sort below also reorders
     * that list.
     */
    public void refreshData(List<WOIPostData> currentPostFeed) {
        mWOIPosts = currentPostFeed;
        sortBy(mSortBy);
        notifyDataSetChanged();
    }

    public void sortBy(int sort) {
        mSortBy = sort;
        switch (mSortBy) {
            case 0:
                // Collections.sort is stable, so posts the comparator ranks equal keep their feed
                // order.
                Collections.sort(mWOIPosts, new WOIPostTimeComparator());
                break;
            case 1:
                Collections.sort(mWOIPosts, new WOIPostLikeComparator());
                break;
            default:
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final WOIPostData currentPost = mWOIPosts.get(position);

        final boolean isAnonymous;
        // A post counts as anonymous only when both name parts lack content; one present part is
        // enough to show a name.
        if (!Utils.hasContent(currentPost.mFirstName) && !Utils.hasContent(currentPost.mLastName)) {
            isAnonymous = true;
        } else {
            isAnonymous = false;
        }

        final boolean isOwnPost;
        if (currentPost.mMemberId.equals(mOwnMemberId)) {
            isOwnPost = true;
        } else {
            isOwnPost = false;
        }

        final boolean isLikeAllowed;
        // Own posts can never be liked, whatever mLikable says.
        if (!isOwnPost && currentPost.mLikable) {
            isLikeAllowed = true;
        } else {
            isLikeAllowed = false;
        }

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);

            holder.picture = (RoundedImageViewGlide) convertView.findViewById(R.id.personIcon);
            holder.title = (MeaLightTextView) convertView.findViewById(R.id.titleTextView);
            holder.name = (MeaLightTextView) convertView.findViewById(R.id.nameTextView);
            holder.time = (MeaLightTextView) convertView.findViewById(R.id.timeTextView);
            holder.post = (MeaLightTextView) convertView.findViewById(R.id.postTextView);
            holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.postImageLayout);
            holder.image = (ImageView) convertView.findViewById(R.id.postImage);
            holder.imageProgressBar = (ProgressBar) convertView.findViewById(R.id.postImageProgressBar);
            holder.likeContent = (LinearLayout) convertView.findViewById(R.id.likeContent);
            holder.likeIcon = (ImageView) convertView.findViewById(R.id.likeIcon);
            holder.counter = (MeaLightTextView) convertView.findViewById(R.id.counterTextView);
            holder.content = (LinearLayout) convertView.findViewById(R.id.personLayout);

            // Dividers are not kept in the holder, so they are colored only once, when the row is
            // inflated; the null checks let layouts without them work.
            View leftDivider = convertView.findViewById(R.id.leftDivider);
            if (leftDivider != null) {
                leftDivider.setBackgroundColor(mColors.getSeparatorColor());
            }

            View rightDivider = convertView.findViewById(R.id.rightDivider);
            if (rightDivider != null) {
                rightDivider.setBackgroundColor(mColors.getSeparatorColor());
            }

            holder.picture.setBorderColor(mColors.getSeparatorColor());
            holder.likeIcon.setColorFilter(mColors.getCorporateLinkColor());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image area's width is known only after layout, so the first bound row waits for its
        // pre-draw pass and sets the height to two thirds of its width (900 px wide gives 600 px).
        // Later rows reuse that value directly.
        if (mHeight == 0) {
            final ViewHolder thisHolder = holder;
            holder.imageLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Remove after the first run so it doesn't fire forever
                    thisHolder.imageLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Integer math: multiplying before dividing keeps precision, e.g. 1000 * 2 / 3
                    // = 666.
                    mHeight = thisHolder.imageLayout.getWidth() * 2 / 3;
                    thisHolder.imageLayout.getLayoutParams().height = mHeight;

                    return true;
                }
            });
        } else {
            holder.imageLayout.getLayoutParams().height = mHeight;
        }

        // Loads into the avatar before the real request below; Glide lets only the newest request
        // per target deliver, so the later load supersedes this one.
        Glide.with(convertView.getContext())
                .load("null")
                .into(holder.picture);

        if (!isAnonymous) {
            Glide.with(convertView.getContext())
                    .load(Utils.hasContent(currentPost.mPictureThumb) ? "https://content.example" + currentPost.mPictureThumb : "")
                    .placeholder(new BitmapDrawable(mActivity.getResources(), new LetterTileProvider(mActivity).getLetterTile(currentPost.mFirstName, currentPost.mLastName)))
                    .dontAnimate()
                    .into(holder.picture);
        } else {
            Glide.with(convertView.getContext())
                    .load("null")
                    .placeholder(R.drawable.woi_anonymous)
                    .dontAnimate()
                    .into(holder.picture);
        }

        String title = currentPost.mTitle;
        // Own posts never show a title, even when one is set.
        if (Utils.hasContent(title) && !isOwnPost) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(title);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        holder.name.setText(Utils.prepareContent(Utils.strong(isAnonymous ? mAnonymous : currentPost.mFirstName + " " + currentPost.mLastName)));
        // Only named posts by other users get the link color, matching that only they open a
        // details page on tap.
        holder.name.setTextColor(!isAnonymous && !isOwnPost ? mColors.getCorporateLinkColor() : mColors.getFontColor());

        holder.time.setText(currentPost.mTimeText);
        holder.counter.setText(String.valueOf(currentPost.mLikes));

        // The text is also checked against the literal string "null", treated the same as missing
        // text.
        if (currentPost.mPostText != null && !currentPost.mPostText.equals("null") && !currentPost.mPostText.isEmpty()) {
            holder.post.setVisibility(View.VISIBLE);
            holder.post.setText(Utils.prepareContent(Utils.strong(currentPost.mPostText), Long.valueOf(currentPost.mPostId)));
        } else {
            holder.post.setVisibility(View.GONE);
        }

        if (currentPost.mPostImage != null && !currentPost.mPostImage.isEmpty() && !currentPost.mPostImage.equals("null")) {
            holder.imageProgressBar.setVisibility(View.VISIBLE);
            holder.imageProgressBar.getIndeterminateDrawable().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
            // INVISIBLE keeps the image's space in the layout while the spinner shows. Both are
            // switched only when the thumbnail is ready or has failed to load.
            holder.image.setVisibility(View.INVISIBLE);

            final ViewHolder thisHolder = holder;
            String thumb = "https://content.example" + currentPost.mPostImageThumb;

            Glide.with(mActivity)
                    .load(thumb)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            thisHolder.imageProgressBar.setVisibility(View.GONE);
                            thisHolder.image.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            thisHolder.imageProgressBar.setVisibility(View.GONE);
                            thisHolder.image.setVisibility(View.VISIBLE);

                            return false;
                        }
                    })
                    .into(holder.image);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full image path, not the thumbnail, replacing the main view and
                    // adding the step to the back stack so Back returns to the list.
                    PictureFragment fragment = new PictureFragment("https://content.example" + currentPost.mPostImage, String.valueOf(Utils.prepareContent(currentPost.mPostText)));
                    mFragmentManager.beginTransaction()
                            .replace(R.id.mainView, fragment)
                            .addToBackStack("PICTURE").commit();
                }
            });

            holder.imageLayout.setVisibility(View.VISIBLE);

        } else {
            holder.imageLayout.setVisibility(View.GONE);
        }

        // The listener is set on every row so a recycled row never keeps a listener for an earlier
        // post; anonymous posts then do nothing on tap.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnonymous) {
                    mFragmentManager.beginTransaction()
                            .replace(R.id.mainView, new PersonsDetailsFragment(currentPost.mMemberId))
                            .addToBackStack("person_DETAIL").commit();
                }
            }
        });

        holder.likeContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeClick(currentPost, isLikeAllowed);
            }
        });

        // Own posts show a half-transparent like area; their icon stays on the to-like image even
        // though tapping it does nothing.
        ViewCompat.setAlpha(holder.likeContent, isOwnPost ? 0.5f : 1.0f);
        // The liked icon appears only for another user's post that is no longer likable.
        holder.likeIcon.setImageResource(isLikeAllowed || isOwnPost ? R.drawable.to_like : R.drawable.liked);

        return convertView;
    }

    @Override
    public int getCount() {
        return (mWOIPosts != null) ? mWOIPosts.size() : 0;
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
     * Does nothing when offline or when the like is not allowed. Otherwise it sends the request,
     * shows a popup for 1500 ms, and updates the post before the server answers: a post at 4 likes
     * shows 5 and can't be liked again.
     */
    private void likeClick(WOIPostData currentPost, boolean isLikeAllowed) {
        boolean canSendLike = mConnection.isNetworkConnected() && isLikeAllowed;

        if (canSendLike) {
            sendWOILikeRequest(String.valueOf(mWallId), currentPost);
            Utils.showPopupWithIcon(mActivity, L.get("features//wallofidea//label//lbl_like"), R.drawable.liked_popup, 1500L, true);
            currentPost.mLikable = false;
            currentPost.mLikes++;
            notifyDataSetChanged();
        }
    }

    /**
     * The optimistic change made in likeClick is undone here only on a non-200 response, so 5 goes
     * back to 4 and the post becomes likable again. An interrupted request is resent with the same
     * wall and post id, which leaves the count untouched since only likeClick raises it.
     */
    private void sendWOILikeRequest(final String wallId, final WOIPostData currentPost) {
        WOILikeRequest likeRequest = new WOILikeRequest() {
            @Override
            protected void interrupted() {
                sendWOILikeRequest(wallId, currentPost);
            }
        };
        likeRequest.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object params) {
                // The callback's params is cast to Integer, so it must carry the response code.
                int responseCode = (Integer) params;
                // Roll back the optimistic like when the server rejects it
                if (responseCode != 200) {
                    currentPost.mLikable = true;
                    currentPost.mLikes--;
                    notifyDataSetChanged();
                }
            }
        });
        likeRequest.execute(wallId, String.valueOf(currentPost.mPostId));
    }

    /**
     * Holds the row's views, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        RoundedImageViewGlide picture;
        MeaLightTextView title;
        MeaLightTextView name;
        MeaLightTextView time;
        MeaLightTextView post;
        RelativeLayout imageLayout;
        ImageView image;
        ProgressBar imageProgressBar;
        LinearLayout likeContent;
        ImageView likeIcon;
        MeaLightTextView counter;
        LinearLayout content;
    }
}
