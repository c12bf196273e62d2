package net.caldetra.mea.database;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.MenuEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the side menu of a convention from the "menu" object of its configuration:
 * <pre>
 * "menu": {"entries": [{"id": 1, "type": "start", "title": "Start", "icon": "/path/on/cms.png"
 *          or null, "link": null, "position": 0}, ...]}
 * </pre>
 * "type" names the screen the entry opens (e.g. start, agenda, myplanner, persons, exhibitors,
 * documents, news, quiz, ticket, chat, notifications, web); "link" carries the URL or the id of
 * the target where the type needs one. The entries replace the stored menu of the convention.
 */
public class MenuData extends DatabaseController {

    private static MenuData sInstance;

    public static MenuData getInstance() {
        if (sInstance == null) {
            sInstance = new MenuData();
        }
        return sInstance;
    }

    private MenuData() {
    }

    /**
     * Returns true when an entry was added, removed or changed, so the menu has to be rebuilt.
     */
    public boolean importMenu(JSONObject pMenuObject, final Long pConventionId) {
        if (pMenuObject == null) {
            return false;
        }
        JSONArray entries = pMenuObject.optJSONArray("entries");
        if (entries == null) {
            return false;
        }
        return insertJSONArray(entries, mDaoSession.getMenuEntryDao(), new ObjectInsert<MenuEntry>() {
            @Override
            public MenuEntry insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                long id = o.getLong("id");
                pNewPKList.add(id);
                return new MenuEntry(id, optString(o, "type"), optString(o, "title"), optString(o, "icon"),
                        optString(o, "link"), optInt(o, "position"), pConventionId);
            }
        }, new Comparable<MenuEntry>() {
            @Override
            public boolean equals(MenuEntry pNewObject, MenuEntry pExistingObject) {
                return same(pNewObject.getType(), pExistingObject.getType())
                        && same(pNewObject.getTitle(), pExistingObject.getTitle())
                        && same(pNewObject.getIcon(), pExistingObject.getIcon())
                        && same(pNewObject.getLink(), pExistingObject.getLink())
                        && same(pNewObject.getPosition(), pExistingObject.getPosition());
            }
        }, pConventionId);
    }

    private static boolean same(Object pA, Object pB) {
        return pA == null ? pB == null : pA.equals(pB);
    }
}
