/*
 * Lists one row per conversation in a two-line ArrayAdapter backed by mChats, showing the
 * partner's name and the newest message text. On start it shows what ChatQueries already holds,
 * then runs ChatOverviewRequest and, if the fragment is still attached, refreshes from the
 * database when the request returns. Tapping a row replaces this screen with ChatDetailFragment
 * for that row's partner id. An interrupted request is sent again.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.database.customQueries.ChatQueries;
import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;

/**
 * The conversations of the user in the convention (menu entry "chat", the chat push's link): one
 * row per partner with the newest stored message, refreshed with ChatOverviewRequest; a tap opens
 * the thread.
 */
public class ChatOverviewFragment extends MeaFragment {

    private static final String TAG = ChatOverviewFragment.class.getSimpleName();

    private String mName;
    /**
     * showChats refills this list in place; the adapter wraps the same list, so positions in the
     * click handler index it directly.
     */
    private final List<Chat> mChats = new ArrayList<>();
    private ArrayAdapter<Chat> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        ListView listView = (ListView) inflater.inflate(R.layout.chat_overview_fragment, container, false);
        listView.setBackgroundColor(mColors.getBackgroundColor());
        mAdapter = new ArrayAdapter<Chat>(mActivity, android.R.layout.simple_list_item_2, android.R.id.text1, mChats) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with the Chat's toString(); both lines are overwritten
                // right after, so that text is never shown.
                View row = super.getView(position, convertView, parent);
                Chat chat = getItem(position);
                // The partner is loaded from the database on every bind; when no Person is stored,
                // the raw partner id is shown as the name.
                Person partner = mDaoSession.getPersonDao().load(chat.getPartnerID());
                TextView name = (TextView) row.findViewById(android.R.id.text1);
                name.setText(partner == null ? chat.getPartnerID() : PersonsDetailsFragment.fullName(partner));
                name.setTextColor(mColors.getFontColor());
                TextView message = (TextView) row.findViewById(android.R.id.text2);
                message.setText(chat.getText());
                message.setTextColor(mColors.getLighterFontColor());
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the thread of the tapped row's partner; ChatDetailFragment loads that
                // person itself.
                mViewController.changeFragment(new ChatDetailFragment(mChats.get(position).getPartnerID()), true, true);
            }
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("chat", null, mActivity.getApplicationContext());
        setTitle(L.get("features//chat//navigation//nav_item_title"));
        // This is a top-level screen: back is disabled and the menu button is enabled, the reverse
        // of the chat thread.
        disableBackButton();
        enableMenuButton();
        // Cached data comes first, so the list is filled before the request finishes.
        showChats();
        sendChatOverviewRequest();
    }

    private void showChats() {
        mChats.clear();
        mChats.addAll(ChatQueries.getInstance().getNewestMessageOfEachConversation());
        mAdapter.notifyDataSetChanged();
    }

    private void sendChatOverviewRequest() {
        ChatOverviewRequest request = new ChatOverviewRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
                // A retry recreates the request with the same settings and sends it again.
                sendChatOverviewRequest();
            }
        };
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                // Guards against a response that arrives after the fragment was removed.
                if (isAdded()) {
                    showChats();
                }
            }
        });
        request.execute();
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
