/*
 * Loads the chat messages exchanged with one partner in the current convention and stores them in
 * the local database. doInBackground sends a GET request and turns its status into "200" or the
 * lost-session marker. onPostExecute then parses the response and stores the messages before
 * BaseRequest runs its indicator and callback handling. Once stored, the main menu counter is
 * refreshed if the main menu fragment exists.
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

public abstract class ChatDetailRequest extends BaseRequest<String, Void, String> {

    private static final String TAG = ChatDetailRequest.class.getSimpleName();

    private StringBuilder
            response;

    public ChatDetailRequest(@NonNull eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime, @NonNull Float bgAlpha) {
        super(indicator, indicatorText, ignoreMinTime, bgAlpha);
    }

    @Override
    protected String doInBackground(String... contacts) {
        super.doInBackground(contacts);

        int errorCode = sendRequest(contacts[0]);

        return errorCode == 401 ? m401ErrorMessage.toString() : "200";
    }

    @Override
    protected void onPostExecute(String errorCode) {
        if (errorCode != null && errorCode.equals("200")) {
            // Runs on the UI thread before super, so the messages are stored before the caller's
            // callbacks fire.
            updateDB();
        }
        super.onPostExecute(errorCode);
    }

    private void updateDB() {
        ChatDao chatDao = DatabaseController.getDaoSession().getChatDao();

        ObjectMapper om = new ObjectMapper();
        List<ChatResponse> chatList = new ArrayList<>();

        try {
            // Expects a JSON array of chat objects. If parsing fails, the error is logged, the
            // list stays empty and nothing is written.
            chatList = om.readValue(response.toString(), new TypeReference<List<ChatResponse>>() {
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to map chat messages from response: " + e.getMessage());
        }

        List<Chat> msgList = new ArrayList<>();

        for (ChatResponse chatMessage : chatList) {
            msgList.add(chatMessage.getChatEntity());
        }

        // Write Chat to database - replaces if already exists //
        chatDao.insertOrReplaceInTx(msgList);

        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            MainMenuFragment.getInstance().updateMenuCounter();
        }
    }

    private int sendRequest(String partnerID) {
        int resp = -1;

        String sessionId = SessionController.getInstance().getLoginData().getIdentifier();
        response = new StringBuilder();

        // The path is built from the logged-in identifier, the current convention string and the
        // partner id. makeGetRequest fills the response builder, and its int result is the status
        // that doInBackground checks.
        resp = mRequestHelper.makeGetRequest("https://app-cms.example/conference/api/me/messages/" + sessionId + "/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/" + partnerID, response, sessionId);
        Log.d(TAG, response.toString());

        return resp;
    }
}
