package net.caldetra.mea.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.DashboardItemsDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the dashboard tiles of a convention from "dashboard"."rows" of its configuration. Each
 * row is an array of one or two tile objects:
 * <pre>
 * "rows": [[{"type": "header", "title": "...", "image": "/path/on/cms.png", "link": null}],
 *          [{"type": "agenda", "title": "Agenda"}, {"type": "html", "title": "...", "link": "https://..."}]]
 * </pre>
 * Tile types: header, notification, exhibitor, person, custom_2x1 (full width); custom, gallery,
 * sponsors, agenda, voting, html, qrcode, empty (half width, left and right slot). A tile gets
 * sort = 2 * row + slot, so a left/right pair shares one frame. The whole tile object is kept in
 * DashboardItems.json for keys a tile type reads beyond type, title, image and link. The tiles
 * replace the stored dashboard of the convention.
 */
public class DashboardData extends DatabaseController {

    private static DashboardData sInstance;

    public static DashboardData getInstance() {
        if (sInstance == null) {
            sInstance = new DashboardData();
        }
        return sInstance;
    }

    private DashboardData() {
    }

    public void importDashboard(JSONArray pRows, Long pConventionId) {
        if (pRows == null) {
            return;
        }
        List<DashboardItems> items = new ArrayList<>();
        for (int row = 0; row < pRows.length(); row++) {
            JSONArray tiles = pRows.optJSONArray(row);
            if (tiles == null) {
                continue;
            }
            for (int slot = 0; slot < tiles.length() && slot < 2; slot++) {
                JSONObject tile = tiles.optJSONObject(slot);
                if (tile == null) {
                    continue;
                }
                items.add(new DashboardItems(null, tile.optString("type", "empty"), 2 * row + slot,
                        optString(tile, "title"), optString(tile, "image"), optString(tile, "link"),
                        tile.toString(), pConventionId));
            }
        }
        replaceRows(mDaoSession.getDashboardItemsDao(), DashboardItemsDao.Properties.Convention_id, pConventionId, items);
    }
}
