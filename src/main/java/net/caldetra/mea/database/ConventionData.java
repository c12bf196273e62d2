package net.caldetra.mea.database;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the list of conventions and communities (GET /convention).
 *
 * <p>The body is a JSON array of objects whose keys are the properties of Convention:
 * <pre>
 * [{"id": 12, "name": "...", "feature_image": "/path/on/cms.png" or null, "start": "yyyy-MM-dd",
 *   "end": "yyyy-MM-dd", "city": "...", "country": "...", "community": false}, ...]
 * </pre>
 * "community" true marks a community, false (or missing) a convention. The list replaces the
 * stored one: conventions no longer sent are removed. A missing feature image is stored as the
 * text "null".
 */
public class ConventionData extends DatabaseController {

    private static final String TAG = "ConventionData";

    public void insertConventionData(final String pJsonString) {
        long time = System.currentTimeMillis();
        try {
            JSONArray conventions = new JSONArray(pJsonString);
            insertJSONArray(conventions, mDaoSession.getConventionDao(), new ObjectInsert<Convention>() {
                @Override
                public Convention insert(List<Long> pNewPKList, JSONObject o) throws JSONException {
                    long id = o.getLong("id");
                    pNewPKList.add(id);
                    return new Convention(id, optString(o, "name"), o.optString("feature_image", "null"),
                            optString(o, "start"), optString(o, "end"), o.optString("city"), o.optString("country"),
                            o.optBoolean("community", false));
                }
            }, new Comparable<Convention>() {
                @Override
                public boolean equals(Convention pNewObject, Convention pExistingObject) {
                    return false;
                }
            }, null);
        } catch (JSONException e) {
            Log.e(TAG, "convention data is no JSON array: " + e.getMessage());
        }
        Log.b(TAG, "InsertConventionData ElapsedTime = " + (System.currentTimeMillis() - time));
    }
}
