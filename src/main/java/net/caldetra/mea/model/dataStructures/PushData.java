package net.caldetra.mea.model.dataStructures;

import net.caldetra.mea.constants.NotificationConst;

import org.json.JSONObject;

/**
 * One received push. The payload's "data" JSON names the convention, the referenced item (a news
 * id) and the notification; the subclass decides the type in setType(), which runs at the end of
 * the constructor and sets mType or inValidPush.
 */
public abstract class PushData {

    public static final String REFERENCE_ID = "reference_id";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String CONVENTION_ID = "convention_id";
    public static final String TITLE = "title";

    public NotificationConst.eNotificationType mType;
    public boolean inValidPush = false;
    /**
     * The referenced item, e.g. the news id; null when the push names none.
     */
    public String mReferenceId;
    public Long mNotificationId;
    /**
     * Null for a push without a convention.
     */
    public Long mConventionId;
    public String mTitle;
    public String mMessage;
    public String mImagePath;
    /**
     * The message text as received.
     */
    public String mOriginMsg;
    /**
     * The whole "data" JSON as received.
     */
    public String mExtraPushDataJson;

    public PushData(JSONObject data, String message, String rawData) {
        mReferenceId = readString(data, REFERENCE_ID);
        String notificationId = readString(data, NOTIFICATION_ID);
        String conventionId = readString(data, CONVENTION_ID);
        try {
            mNotificationId = notificationId != null ? Long.valueOf(notificationId) : null;
        } catch (NumberFormatException e) {
            mNotificationId = null;
        }
        try {
            mConventionId = conventionId != null ? Long.valueOf(conventionId) : null;
        } catch (NumberFormatException e) {
            mConventionId = null;
        }
        mTitle = readString(data, TITLE);
        mMessage = message;
        mOriginMsg = message;
        mExtraPushDataJson = rawData;

        setType();
    }

    /**
     * Sets mType, or inValidPush for a type the app does not show.
     */
    public abstract void setType();

    /**
     * The value as text; null when the key is missing, JSON null, empty or the text "null".
     */
    private static String readString(JSONObject data, String key) {
        if (data == null || !data.has(key) || data.isNull(key)) {
            return null;
        }
        String value = data.optString(key);
        return value.isEmpty() || value.equals("null") ? null : value;
    }
}
