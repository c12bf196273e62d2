/*
 * Holds one wall post as plain public fields: post and wall ids, text, image links, time in
 * seconds and as text, like count and likable flag, and the author's id, names, title and
 * pictures.
 */
package net.caldetra.mea.model.dataStructures;

/**
 * Data Object for the Wall of Inspiration
 */

public class WOIPostData {

    public long mPostId;
    public long mWallId;
    public String mMemberId;
    public String mPostText;
    public String mPostImage;
    public long mTimeInS;
    public String mTimeText;
    public String mPostImageThumb;
    public String mFirstName;
    public String mLastName;
    public String mTitle;
    public String mPictureThumb;
    public String mPicture;
    public int mLikes;
    public boolean mLikable;

    /**
     * Copies each argument into its field with no checks; wallId comes before postId in the
     * parameter list.
     */
    public WOIPostData(long wallId, long postId, int likes, boolean likable, String postText, String postImage, String postImageThumb,
                       long timeInS, String timeText, String memeberId, String firstName, String lastName,
                       String title, String pictureThumb, String picture) {
       mWallId = wallId;
       mPostId = postId;
        mLikes = likes;
        mLikable = likable;
       mPostText = postText;
       mPostImage = postImage;
       mPostImageThumb = postImageThumb;
       mTimeInS = timeInS;
       mTimeText = timeText;
       mMemberId = memeberId;
       mFirstName = firstName;
       mLastName = lastName;
       mTitle = title;
       mPictureThumb = pictureThumb;
       mPicture = picture;
    }
}
