package net.caldetra.mea;

import android.widget.FrameLayout;
import android.widget.TextView;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.ChatDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.ChatDetailRequest;
import net.caldetra.mea.network.request.ChatOverviewRequest;
import net.caldetra.mea.network.request.PostChatMessage;
import net.caldetra.mea.network.request.SyncChatRequest;
import net.caldetra.mea.view.adapter.ChatDetailAdapter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 30: chat overview, sending a message, the thread with its adapter, the read state. */
public class ChatTest extends ConventionTestBase {

    @Test
    public void overviewSendThreadAndReadState() {
        loginWithCurrentConvention();
        ChatDao chats = DatabaseController.getDaoSession().getChatDao();

        // overview: one conversation (with Clara), its latest message stored
        assertEquals(Collections.singletonList("p-201"), call(new ChatOverviewRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
            }
        }, new Void[0]));
        assertEquals(1, chats.count());

        String id = (String) call(new PostChatMessage(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"See you at the lounge", "p-201", "-1"});
        assertTrue("the server's id, not the local one: " + id, Long.parseLong(id) > 0);

        assertEquals("200", call(new ChatDetailRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"p-201"}));
        List<Chat> thread = chats.queryBuilder().where(ChatDao.Properties.PartnerID.eq("p-201")).orderAsc(ChatDao.Properties.Unix_ts).list();
        assertEquals(3, thread.size());
        assertEquals("See you at the lounge", thread.get(2).getText());
        assertFalse("Clara's message is unread", thread.get(0).getReadMsg());

        ChatDetailAdapter adapter = new ChatDetailAdapter(Controller.getInstance().getCurrentActivity(), thread, "Clara", "Hoffmann");
        FrameLayout parent = new FrameLayout(Controller.getInstance().getCurrentActivity());
        assertEquals("Clara's message on the partner side", 1, adapter.getItemViewType(0));
        assertEquals("own message on own side", 0, adapter.getItemViewType(2));
        assertEquals("See you at the lounge", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.feedText)).getText().toString());

        // reading the thread: the server marks Clara's message read, the next pull brings that state
        assertEquals(200, call(new SyncChatRequest() {
            @Override
            protected void interrupted() {
            }
        }, new Object[]{"p-201"}));
        call(new ChatDetailRequest(BaseRequest.eIndicator.notification, "", true, 0f) {
            @Override
            protected void interrupted() {
            }
        }, new String[]{"p-201"});
        DatabaseController.getDaoSession().clear();
        assertTrue(chats.load(thread.get(0).getMessageID()).getReadMsg());
    }
}
