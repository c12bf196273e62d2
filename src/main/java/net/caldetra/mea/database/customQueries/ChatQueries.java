/*
 * Reads chat rows from the session's chat table, always narrowed to the current convention as the
 * preferences give it in string form. Each method builds its own query; no state is shared apart
 * from the DaoSession and preferences taken from BaseQueries when the one instance is built.
 */
package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.caldetra.mea.model.greenDao.Chat;
import net.caldetra.mea.model.greenDao.ChatDao;

public class ChatQueries extends BaseQueries {

    private static ChatQueries sInstance;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static ChatQueries getInstance() {
        if (sInstance == null) {
            sInstance = new ChatQueries();
        }
        return sInstance;
    }

    private ChatQueries() {
        super();
    }

    /**
     * Ids of the messages of the conversation with pPartnerId (in the current convention) that
     * were read on this device.
     */
    public List<Long> getListOfReadMsgFromConversation(String pPartnerId) {
        List<Long> result = new ArrayList<>();
        List<Chat> messages = mDaoSession.getChatDao().queryBuilder()
                .where(ChatDao.Properties.PartnerID.eq(pPartnerId),
                        ChatDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()),
                        ChatDao.Properties.ReadMsg.eq(true))
                .list();
        // Only the message ids are collected, in whatever order the query returns the rows.
        for (Chat message : messages) {
            result.add(message.getMessageID());
        }
        return result;
    }

    /** The conversation with pPartnerId in the current convention, oldest message first. */
    public List<Chat> getConversation(String pPartnerId) {
        return mDaoSession.getChatDao().queryBuilder()
                .where(ChatDao.Properties.PartnerID.eq(pPartnerId),
                        ChatDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .orderAsc(ChatDao.Properties.Unix_ts)
                .list();
    }

    /** The newest message of each conversation in the current convention, newest first. */
    public List<Chat> getNewestMessageOfEachConversation() {
        List<Chat> result = new ArrayList<>();
        Set<String> partners = new HashSet<>();
        // The rows are read newest first, so the first row seen for a partner is that partner's
        // newest message.
        for (Chat message : mDaoSession.getChatDao().queryBuilder()
                .where(ChatDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()))
                .orderDesc(ChatDao.Properties.Unix_ts)
                .list()) {
            // Set.add returns false for a partner already seen. For example, rows A(30), B(20),
            // A(10) give the list A(30), B(20).
            if (partners.add(message.getPartnerID())) {
                result.add(message);
            }
        }
        return result;
    }
}
