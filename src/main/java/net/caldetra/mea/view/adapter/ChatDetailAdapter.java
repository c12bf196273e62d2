/*
 * Renders a chat thread with one partner as a list of message bubbles, using one row layout for
 * own messages and another for the partner's. The two layouts are handled as two view types, so
 * recycled rows always match the message they show. The constructor fixes the own id, names and
 * photo once, preferring a locally stored Person over the session profile, while the partner's
 * photo is looked up for every row. addMsg appends to the same list the ArrayAdapter displays and
 * remembers the new index; updateReadStatus later flips the read flag of such a tracked own
 * message, and getView turns that flag into a bubble color. Each row gets a time label, plus a
 * date header when its day differs from the previous row's.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

public class ChatDetailAdapter extends ArrayAdapter<Chat> {

    private static final String TAG = "ChatDetailAdapter";
    private final Context mContext;
    private LayoutInflater mInflater;
    private GlobalPreferences mGlobalPreferences;
    // to save memory
    final static class ViewHolder {
        RoundedImageViewGlide imageView;
        TextView feedText;
        TextView timeText;
        TextView dateText;
    }

    //local saved messages
    private final List<Chat> mMessages;
    //store for own user data
    private Profile me;

    private PersonDao mPersonDao;
    //own id
    private String mMyID;
    //name of partner
    private String mFriendFirstName;
    private String mFriendLastName;
    //own profile photo
    private String mMyPhotoUrl;
    private String mMyFirstName;
    private String mMyLastName;

    private MeaColor mColors = MeaColor.getInstance();

    //positions of own messages not yet read by the partner
    private List<Integer> mAddedMsg = new ArrayList<>();

    //constructor
    public ChatDetailAdapter(final Context context, final List<Chat> values, String friendFirstName, String friendLastName) {
        // The layout id given to super is not used for rows, because getView is overridden and
        // inflates its own layouts. values becomes the ArrayAdapter's backing list, so appends to
        // mMessages change the adapter's count directly.
        super(context, R.layout.item_twitter_even, values);

        //init
        mContext = context;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mPersonDao = DatabaseController.getDaoSession().getPersonDao();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMessages = values;
        // The session must already hold login data with a profile when the adapter is built, since
        // every own-name and own-photo lookup below reads from it.
        me = SessionController.getInstance().getLoginData().getProfile();
        mMyID = me.getMemberId();
        mFriendFirstName = friendFirstName;
        mFriendLastName = friendLastName;

        // Use the session profile if there is no locally saved own person, else the local one
        if(mPersonDao.load(mMyID) == null){

            // The session photo is used only when it is present and differs from the fixed value
            // compared here; in every other case the own photo URL stays null.
            if (me.getPhoto() != null && !me.getPhoto().equals("https://app-cms.example")) {
                mMyPhotoUrl = me.getPhoto();
            } else {
                mMyPhotoUrl = null;
            }

            mMyFirstName = me.getFirstName();
            mMyLastName = me.getLastName();

        } else {
            // A locally stored own Person takes precedence: its photo path and names replace those
            // of the session profile.
            mMyPhotoUrl = mPersonDao.load(mMyID).getFotoPath();
            mMyFirstName = mPersonDao.load(mMyID).getFirstname();
            mMyLastName = mPersonDao.load(mMyID).getLastname();
        }
    }

    /**
     * Returns the partner's stored photo path, or null when the member has no Person row in the
     * local database.
     */
    private String getFriendPhotoUrl(String memberID) {
        Person sPersonPartner = mPersonDao.load(memberID);
        if (sPersonPartner == null) {
            return null;
        }

        return sPersonPartner.getFotoPath();
    }

    /**
     * Appending does not notify the list, so the caller decides when to redraw. Example: with 5
     * messages, the new one lands at index 5 and 5 is tracked as unread.
     */
    public void addMsg(Chat msg) {
        // Add Message, get Position from Message
        mMessages.add(msg);
        // Set Position of new message as unread
        mAddedMsg.add(mMessages.size()-1);
    }

    /**
     * Only messages that went through addMsg are checked, and only own messages whose id equals
     * customMsgId are marked read. The read flag changes in memory; redrawing is left to the
     * caller.
     */
    public void updateReadStatus(long customMsgId) {
        List<Integer> done = new ArrayList<>();

        // Mark the own message with the given id as read by the partner
        for (Integer current: mAddedMsg){
            if (mMessages.get(current).getMessageID() == customMsgId && mMessages.get(current).getFromID().equals(mMyID)) {
                mMessages.get(current).setReadMsg(true);
                done.add(current);
            }
        }
        // Matches are removed after the loop, because removing from mAddedMsg inside the for-each
        // would throw a ConcurrentModificationException.
        mAddedMsg.removeAll(done);
    }

    /**
     * Returns 0 for an own message and 1 for a partner message. The value must stay below
     * getViewTypeCount, which is 2.
     */
    @Override
    public int getItemViewType(int position) {
        //if msg is from me
        return mMessages.get(position).getFromID().equals(mMyID) ? 0 : 1;
    }

    /**
     * Two types make the ListView hand getView only convertViews inflated for the same type, so a
     * recycled ViewHolder always belongs to the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Binds one message. The row is inflated only when nothing is recycled; the avatar, text,
     * time, bubble color and date header are then all set again, because a recycled row still
     * carries the previous message's values.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final Chat currentChatDetail = mMessages.get(position);
        final String currentMemberId = currentChatDetail.getFromID();
        int type = getItemViewType(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            if (type == 0) {
                convertView = mInflater.inflate(R.layout.item_chat_detail_me, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.item_chat_detail_receiver, parent, false);
            }

            viewHolder.imageView = (RoundedImageViewGlide) convertView.findViewById(R.id.icon);
            viewHolder.feedText = (TextView) convertView.findViewById(R.id.feedText);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.feedTimeText);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        displayImage(
                currentMemberId,
                viewHolder.imageView
        );
        viewHolder.feedText.setText(Utils.prepareContent(currentChatDetail.getText()));
        viewHolder.timeText.setTextColor(mColors.getCorporateLinkColor());
        viewHolder.timeText.setText(parseTime(currentChatDetail.getUnix_ts()));

        // Own messages are tinted by read state: unread ones get the placeholder color with normal
        // font color, read ones the link color with contrast text. Partner messages always get the
        // contrast color with normal font color.
        if (type == 0) {
            //if not read msg and own msg, set grey color
            if( !currentChatDetail.getReadMsg() && currentChatDetail.getFromID().equals(mMyID)) {
                viewHolder.feedText.getBackground().setColorFilter(mColors.getInputPlaceholderColor(), PorterDuff.Mode.SRC_ATOP);
                viewHolder.feedText.setTextColor(mColors.getFontColor());
            } else {
                viewHolder.feedText.getBackground().setColorFilter(mColors.getCorporateLinkColor(), PorterDuff.Mode.SRC_ATOP);
                viewHolder.feedText.setTextColor(mColors.getCorporateContrastColor());
            }
        } else {
            viewHolder.feedText.getBackground().setColorFilter(mColors.getCorporateContrastColor(), PorterDuff.Mode.SRC_ATOP);
            viewHolder.feedText.setTextColor(mColors.getFontColor());
        }

        // A date header shows only on the first message of a day. Every other row hides it with
        // GONE, so a recycled row does not keep a stale header.
        if (isFirstMessageInDay(position, currentChatDetail)) {
            viewHolder.dateText.setTextColor(mColors.getCorporateLinkColor());
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText(parseChatDate(currentChatDetail.getUnix_ts()));
        } else {
            viewHolder.dateText.setVisibility(View.GONE);
        }

        return convertView;
    }

    //render profile photo
    private void displayImage(String memberId, RoundedImageViewGlide imageView) {
        // Styles the avatar as a rounded square with a 6-unit corner radius and no visible border.
        // A letter tile built from the matching names is the placeholder while Glide loads the
        // photo. Partner rows always use the partner names given to the constructor, whatever the
        // member id.
        imageView.setBorderColor(mColors.getSeparatorColor());
        imageView.setBorderWidth(0.0f);
        imageView.setOval(false);
        imageView.setCornerRadius(6.0f);

        LetterTileProvider tileProvider = new LetterTileProvider(mContext);
        if (memberId.equals(mMyID)) {
            Glide.with(mContext)
                    .load(mMyPhotoUrl)
                    .placeholder( new BitmapDrawable(mContext.getResources(),
                            tileProvider.getLetterTile(mMyFirstName, mMyLastName)))
                    .dontAnimate()
                    .into(imageView);
        } else {
            Glide.with(mContext)
                    .load(getFriendPhotoUrl(memberId))
                    .placeholder( new BitmapDrawable(mContext.getResources(),
                            tileProvider.getLetterTile(mFriendFirstName, mFriendLastName)))
                    .dontAnimate()
                    .into(imageView);
        }
    }


    /**
     * Row 0 always starts a day. Any later row starts one only when its DATE_FORMAT string differs
     * from the previous row's. Example: messages at 23:50 and 00:10 on consecutive days give
     * different strings, so the second row shows a header.
     */
    private boolean isFirstMessageInDay(int position, Chat currentChatDetail) {
        boolean isFirstMessageInDay = true;
        //the first message always starts a day, later ones only if the day differs from the previous one
        if (position > 0) {
            isFirstMessageInDay = !(parseDate(mMessages.get(position - 1).getUnix_ts()).equals(parseDate(currentChatDetail.getUnix_ts())));
        }
        return isFirstMessageInDay;
    }

    // Parse a unix date to a 'calendar date' ;-). e.g. used to check if two timestamps are on the same day
    private String parseDate(long unixDate) {
        // Rows are grouped by day through equality of these formatted strings, so the day boundary
        // is whatever DATE_FORMAT prints.
        return Format.DATE_FORMAT.format(new Date(unixDate));
    }

  /**
   * Formats the timestamp with ORIGIN_DATE_TIME_FORMAT and parses it back with the "yyyy-MM-dd
   * HH:mm:ss" pattern. It then prints 24-hour style when the preference is "24" and the English
   * time format otherwise. On any exception the raw millisecond number is shown instead.
   */
  private String parseTime(final long date) {
    String time = "";

    try {
        final SimpleDateFormat format = net.caldetra.mea.constants.Format.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        final Date parsedDate = format.parse(Format.ORIGIN_DATE_TIME_FORMAT.format(new Date(date)));

        time = mGlobalPreferences.getTimeFormat().equals("24") ?
                Format.TIME_FORMAT_GER.format(parsedDate) :
                Format.TIME_FORMAT_ENG.format(parsedDate);
    } catch (final Exception pException) {
        Log.e(TAG, "error while parsing time");
        time = String.valueOf(date);
    }

    return time;
  }

    /**
     * Uses the same round trip as parseTime, then prints the German month-day-year pattern when
     * the date preference is "DMY" and the English one otherwise. ret starts as the raw timestamp,
     * so a ParseException leaves that number as the header text.
     */
    private String parseChatDate(long timestamp) {
        String ret = String.valueOf(timestamp);

        try {
            final SimpleDateFormat format = net.caldetra.mea.constants.Format.createSimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            final Date date = format.parse(Format.ORIGIN_DATE_TIME_FORMAT.format(new Date(timestamp)));

            final SimpleDateFormat df = mGlobalPreferences.getDateFormat().equals("DMY") ?
                    Format.createSimpleDateFormat("MMMM d, yyyy", Locale.GERMAN) :
                    Format.createSimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
            ret = df.format(date);
        } catch (ParseException e) {
            Log.w(TAG, "Can not parse timestamp: " + e.getMessage());
        }

        return ret;
    }
}
