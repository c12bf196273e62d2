/*
 * Fetches the signed-in user's chat messages for the current convention in the background, stores
 * them in the local chat table and hands the list of chat partners back to the base class as the
 * task result. doInBackground calls sendRequest first, which fills the shared response buffer, and
 * only then calls updateDB, which parses that buffer. So updateDB depends on sendRequest having
 * run. A 200 status yields the partner list, 401 yields m401ErrorMessage, and any other code is
 * returned as a boxed Integer. onPostExecute records the current convention as the last chat pull
 * before the base class sees the result.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.chat.ChatResponse;
import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.ChatDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.fragments.MainMenuFragment;

public abstract class ChatOverviewRequest extends BaseRequest<Void, Void, Object> {

    private static final String TAG = ChatOverviewRequest.class.getSimpleName();

    /**
     * Raw response body, created anew by sendRequest and read by updateDB; null until the first
     * request runs.
     */
    private StringBuilder response = null;


// ------------------------------------------>

    public ChatOverviewRequest() { super(); }
    public ChatOverviewRequest(
            @NonNull eIndicator indicator,
            @NonNull String indicatorText,
            @NonNull Boolean ignoreMinTime,
            @NonNull Float bgAlpha) {
        super(indicator, indicatorText, ignoreMinTime, bgAlpha);
    }

// ------------------------------------------>

    @Override
    protected Object doInBackground(Void... params) {
        super.doInBackground(params);

        int statusCode = sendRequest();
        // Example: 200 returns a list such as ["a","b"], 401 returns m401ErrorMessage, 500 returns
        // Integer 500, and -1 (no login data) is returned as Integer -1.
        return statusCode == 200 ? updateDB() : statusCode == 401 ? m401ErrorMessage : statusCode;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs before super, on success and failure alike, so the pull is recorded even when the
        // request failed.
        GlobalPreferences.getInstance().setLastChatPull(GlobalPreferences.getInstance().getCurrentConventionString());
        super.onPostExecute(result);
    }

// ------------------------------------------>

    private List<String> updateDB() {
        ChatDao mDao = DatabaseController.getDaoSession().getChatDao();

        SessionController.getInstance().getLoginData().getProfile().getMemberId();

        ObjectMapper om = new ObjectMapper();

        List<ChatResponse> chatList = new ArrayList<>();
        List<Chat> importList = new ArrayList<>();
        List<String> chatPartner = new ArrayList<>();

        try {
            // Any parse failure is swallowed, leaving chatList empty, so an empty transaction runs
            // and an empty partner list is returned.
            chatList = om.readValue(
                    response.toString(),
                    new TypeReference<List<ChatResponse>>() {
                    });
        } catch (Exception e) {
        }

        // One partner entry per message, duplicates kept, so the partner list stays parallel to
        // importList.
        for (ChatResponse chatMessage : chatList) {
            chatPartner.add(chatMessage.getPartner());
            importList.add(chatMessage.getChatEntity());
        }
        // Rows whose key already exists are overwritten rather than duplicated.
        mDao.insertOrReplaceInTx(importList);

        // The menu counter is refreshed only when the main menu fragment already exists.
        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.getInstance().updateMenuCounter();
        }

        return chatPartner;
    }

// =============================================>

    private int sendRequest() {

        // A fresh buffer per call keeps a rerun from appending to an earlier body.
        response = new StringBuilder();

        // Stays -1 when there is no login data, so no request is made.
        int result = -1;

        if (SessionController.getInstance().getLoginData() != null) {
            String sessionId = SessionController.getInstance().getLoginData().getIdentifier();

            // URL shape: messages/<sessionId>/<convention>; the session id is also passed as the
            // helper's last argument.
            result = mRequestHelper.makeGetRequest("https://app-cms.example/conference/api/me/messages/" + sessionId + "/" + GlobalPreferences.getInstance().getCurrentConventionString(), response,
                    sessionId);
        }
        Log.d(TAG, response.toString());
        return result;
    }

// ------------------------------------------>




}
