/*
 * Builds one notifications URL from fields inherited from BaseRequest, then either pushes locally
 * changed rows or pulls the server's list into the greenDAO Notifications table. The push path
 * reads rows flagged for sync through NotificationQueries and serializes their id, deleted and
 * read states. It clears their flags only after a 200 reply. The pull path parses the reply and
 * hands it to store, which upserts each notification and then refreshes the main menu counter if
 * that fragment exists. The returned Integer is the HTTP status, or -1 when JSON could not be
 * built or parsed.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.util.List;

import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.customQueries.NotificationQueries;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app notifications of the current user (or device) in the current convention, or global ones
 * without a convention. get: GET /notifications[/{convention}]/{session or uuid}, stored by
 * notification id. post: sends the locally changed ones (read and deleted state) to the same url
 * and clears their sync flag. The result is the status.
 */
public abstract class NotificationRequest extends BaseRequest<NotificationRequest.eActionType, Void, Integer> {

    private static final String TAG = NotificationRequest.class.getSimpleName();

    /**
     * Only params[0] is read, and any value other than post takes the get path.
     */
    public enum eActionType {
        get, post
    }

// ------------------------------------------>

    public NotificationRequest(@NonNull eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime) {
        super(indicator, indicatorText, ignoreMinTime, 0f);
    }

// ------------------------------------------>

    @Override
    protected Integer doInBackground(eActionType... params) {
        // Runs the base class's own doInBackground before any inherited field such as url, authId
        // or sessionId is read below.
        super.doInBackground(params);

        String requestUrl = url + "/notifications/" + (currentConventionId != null ? currentConventionId + "/" : "") + authId;
        StringBuilder response = new StringBuilder();
        int status;

        if (params[0] == eActionType.post) {
            // This list is kept for after the reply, so exactly the rows that were sent get their
            // flag cleared.
            List<Notifications> changed = NotificationQueries.getInstance().getNeedSyncNotifications();
            JSONArray content = new JSONArray();
            try {
                for (Notifications notification : changed) {
                    JSONObject current = new JSONObject();
                    current.put("notification_id", notification.getNotification_id());
                    // Boolean.TRUE.equals turns a null flag into false instead of failing on
                    // unboxing.
                    current.put("deleted", Boolean.TRUE.equals(notification.getDeleted()));
                    current.put("read", Boolean.TRUE.equals(notification.getIsRead()));
                    content.put(current);
                }
            } catch (JSONException e) {
                // A failure while building the JSON aborts before any request is sent and leaves
                // every sync flag set.
                return -1;
            }
            status = mRequestHelper.makePostRequestWithJsonAry(requestUrl, response, content, sessionId);
            // On any other status nothing changes locally, so the same rows are sent again on the
            // next post.
            if (status == 200) {
                for (Notifications notification : changed) {
                    notification.setNeedSync(false);
                }
                DatabaseController.getDaoSession().getNotificationsDao().updateInTx(changed);
            }
        } else {
            status = mRequestHelper.makeGetRequest(requestUrl, response, sessionId);
            if (status == 200) {
                try {
                    store(new JSONArray(response.toString()));
                } catch (JSONException e) {
                    Log.e(TAG, "notifications not readable " + e);
                    // The -1 tells the caller that a 200 reply could not be read. Rows stored
                    // before the bad element stay stored.
                    return -1;
                }
            }
        }

        return status;
    }

    /**
     * Rows are matched by notification id. A read or deleted state not yet sent stays as it is.
     */
    private void store(JSONArray notifications) throws JSONException {
        NotificationsDao dao = DatabaseController.getDaoSession().getNotificationsDao();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject current = notifications.getJSONObject(i);
            long notificationId = current.getLong("notification_id");

            List<Notifications> stored = dao.queryBuilder()
                    .where(NotificationsDao.Properties.Notification_id.eq(notificationId)).list();
            // Reusing the found row keeps its primary key, so insertOrReplace overwrites it
            // instead of adding a duplicate. Only the first match is used.
            Notifications notification = stored.isEmpty() ? new Notifications() : stored.get(0);

            notification.setNotification_id(notificationId);
            notification.setReference_id(current.optString("reference_id", ""));
            notification.setConvention_id(current.optLong("convention_id", -1L));
            notification.setTitle(current.optString("title", ""));
            notification.setMessage(current.optString("message", ""));
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            notification.setLink(current.isNull("link") ? null : current.optString("link"));
            notification.setJson(current.isNull("json") ? null : current.opt("json").toString());
            notification.setType(current.optString("type", NotificationConst.eNotificationType.PUSH.name()));
            notification.setVersion(current.isNull("version") ? null : current.optString("version"));
            // Without a server time, the arrival time in unix seconds is used. For example, 5999
            // ms since the epoch truncates to 5 s.
            notification.setUnix_ts(current.optLong("unix_ts", System.currentTimeMillis() / 1000L));
            // New rows have needSync null, which counts as not pending, so they take the server's
            // read and deleted states.
            if (!Boolean.TRUE.equals(notification.getNeedSync())) {
                notification.setDeleted(current.optBoolean("deleted", false));
                notification.setIsRead(current.optBoolean("read", false));
                notification.setNeedSync(false);
            }
            dao.insertOrReplace(notification);
        }

        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.getInstance().updateMenuCounter();
        }
    }
}
