/*
 * Shows one chat thread and lets the user add to it. The partner id given at construction drives
 * everything: the partner is loaded once for the names and the title, and showMessages refills the
 * shared message list from ChatQueries for that id. On each start the stored thread shows first;
 * then SyncChatRequest runs, and its callback starts ChatDetailRequest, whose callback reloads the
 * list. Sending appends a new Chat to the adapter at once and posts it; only a successful post
 * writes it to the database. Each request's interrupted() sends the same request again.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.database.customQueries.ChatQueries;
import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatDetailRequest;
import net.caldetra.mea.network.request.PostChatMessage;
import net.caldetra.mea.network.request.SyncChatRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.ChatDetailAdapter;

/**
 * The conversation with one partner (chat list, person details): the stored messages in
 * ChatDetailAdapter. Opening it marks the partner's messages read (SyncChatRequest) and pulls the
 * thread again (ChatDetailRequest); a typed message shows at once and is sent with PostChatMessage,
 * then stored under the id the server gives it.
 */
public class ChatDetailFragment extends MeaFragment {

    private static final String TAG = ChatDetailFragment.class.getSimpleName();

    private String mName;
    private final String mPartnerId;
    private final Person mPartner;
    /**
     * A single list shared with the adapter: showMessages refills it in place, so the adapter sees
     * the change after notifyDataSetChanged.
     */
    private final List<Chat> mMessages = new ArrayList<>();
    private ChatDetailAdapter mAdapter;
    private View mLayout;

    public ChatDetailFragment(String partnerId) {
        mPartnerId = partnerId;
        // This is null if the person is not stored; the adapter then gets empty names and the
        // title falls back to the generic chat title.
        mPartner = mDaoSession.getPersonDao().load(partnerId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.chat_detail_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        mAdapter = new ChatDetailAdapter(mActivity, mMessages,
                mPartner == null ? "" : mPartner.getFirstname(), mPartner == null ? "" : mPartner.getLastname());
        ((ListView) mLayout.findViewById(R.id.chatDetailListView)).setAdapter(mAdapter);
        ((EditText) mLayout.findViewById(R.id.chatInput)).setHint(L.get("features//chat//label//lbl_placeholder"));
        Button send = (Button) mLayout.findViewById(R.id.chatSendButton);
        send.setText(L.get("features//chat//button//btn_send"));
        send.setTextColor(mColors.getCorporateLinkColor());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("chat/" + mPartnerId, null, mActivity.getApplicationContext());
        setTitle(mPartner == null ? L.get("features//chat//navigation//nav_item_title") : PersonsDetailsFragment.fullName(mPartner));
        disableMenuButton();
        enableBackButton();
        // Stored messages are shown before the network round trip, so the screen is not empty
        // while the requests run.
        showMessages();
        sendSyncChatRequest();
    }

    private void showMessages() {
        mMessages.clear();
        mMessages.addAll(ChatQueries.getInstance().getConversation(mPartnerId));
        mAdapter.notifyDataSetChanged();
    }

    private void sendMessage() {
        EditText input = (EditText) mLayout.findViewById(R.id.chatInput);
        String text = input.getText().toString().trim();
        // Blank or whitespace-only input is ignored, and the field is left as it is.
        if (text.isEmpty()) {
            return;
        }
        // The field is cleared before the post is sent, so from here on the text exists only in
        // the Chat object.
        input.setText("");
        long now = System.currentTimeMillis();
        Chat message = new Chat(now, mSessionController.getLoginData().getProfile().getMemberId(), mPartnerId, mPartnerId,
                text, now, false, mGlobalPreferences.getCurrentConventionLong());
        mAdapter.addMsg(message);
        mAdapter.notifyDataSetChanged();
        // Posting starts after the message is on screen, so the user sees it without waiting for
        // the server.
        sendPostChatMessage(message);
    }

    private void sendPostChatMessage(final Chat message) {
        PostChatMessage request = new PostChatMessage(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
                // A retry builds the request again with the same Chat object, so the same text and
                // message id are posted again.
                sendPostChatMessage(message);
            }
        };
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object result) {
                // stored under the server's id; an unsent message stays on screen only
                if (!"-1".equals(result)) {
                    // The server's id replaces the provisional one before insertOrReplace, so the
                    // stored row carries the server's id.
                    message.setMessageID(Long.parseLong((String) result));
                    mDaoSession.getChatDao().insertOrReplace(message);
                }
            }
        });
        // The message id the Chat holds at this point travels as the third argument, alongside the
        // text and the partner id.
        request.execute(message.getText(), mPartnerId, String.valueOf(message.getMessageID()));
    }

    private void sendSyncChatRequest() {
        SyncChatRequest request = new SyncChatRequest() {
            @Override
            protected void interrupted() {
                sendSyncChatRequest();
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                // The calls are chained rather than parallel: the thread is fetched only after the
                // sync request has finished.
                sendChatDetailRequest();
            }
        });
        request.execute(mPartnerId);
    }

    private void sendChatDetailRequest() {
        ChatDetailRequest request = new ChatDetailRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
                sendChatDetailRequest();
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                // The response can arrive after the user has left; isAdded() keeps a detached
                // fragment from reloading its list.
                if (isAdded()) {
                    showMessages();
                }
            }
        });
        request.execute(mPartnerId);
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
