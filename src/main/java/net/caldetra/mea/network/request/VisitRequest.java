/*
 * Uploads the visit timestamps of locations that are marked for sync in the current convention,
 * and clears that mark once the server accepts them. doInBackground reads the pending rows from
 * the local database, turns each into a JSON object, posts the array through mRequestHelper, and
 * on status 200 writes the rows back with NeedSync false. For a logged-in user with ranking
 * enabled, the reply is also parsed as a ranking profile and handed to GamificationController. The
 * result is the HTTP status, or -1 when nothing was pending and no request was made.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.GamificationController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.RequestMapperObjects.RankingProfileEntity;
import net.caldetra.mea.model.greenDao.Locations;
import net.caldetra.mea.model.greenDao.LocationsDao;
import net.caldetra.mea.settings.GlobalPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VisitRequest extends BaseRequest<Void, Void, Integer> {
	private static String TAG = VisitRequest.class.getSimpleName();

	public VisitRequest(@NonNull BaseRequest.eIndicator indicator, @NonNull String indicatorText, @NonNull Boolean ignoreMinTime) {
		super(indicator, indicatorText, ignoreMinTime, 0.5f);
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		super.doInBackground(voids);

		int statusCode = -1;
		// get all locations
		List<Locations> locationsList = DatabaseController.getDaoSession().getLocationsDao().queryBuilder()
				.where(
						LocationsDao.Properties.NeedSync.eq(true),
						LocationsDao.Properties.Visited_ts.isNotNull(),
						LocationsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString())
				).list();

		if(locationsList.size() > 0) {
			// url to request and send data
			String url = "https://conference-cms.example/conference/api/location-visit/" + GlobalPreferences.getInstance().getCurrentConventionString() + "/";
			// The path ends with the login identifier when logged in, otherwise with the device
			// UUID; the same value is passed as the last argument of the POST.
			String sessionId;
			if (SessionController.getInstance().isLoggedIn()) {
				sessionId = SessionController.getInstance().getLoginData().getIdentifier();
			} else {
				sessionId = GlobalPreferences.getInstance().getUUID();
			}
			url += sessionId;

			// create json dataset
			JSONArray postParameters = new JSONArray();
			for(Locations current : locationsList){
				try {
					// location_id , timestamp (unix)
					JSONObject read = new JSONObject();
					// Each entry pairs the row id with its visit timestamp; an entry whose put
					// throws is printed and left out of the array.
					read.put("location_id", current.getId());
					read.put("timestamp", current.getVisited_ts());
					postParameters.put(read);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// make request
			StringBuilder response = new StringBuilder();
			statusCode = mRequestHelper.makePostRequestWithJsonAry(url, response, postParameters, sessionId);

			if(statusCode == 200) {
				try {
					// Flags are cleared in memory first and then saved in one updateInTx call, so
					// the write happens before the ranking parse and a failing parse does not undo
					// the synced state.
					for(Locations current : locationsList) {
						current.setNeedSync(false);
					}

					// update locations
					DatabaseController.getDaoSession().getLocationsDao().updateInTx(locationsList);

					// ranking
					if(SessionController.getInstance().isLoggedIn() && GlobalPreferences.getInstance().isRankingEnabled()) {
						GamificationController.handleRankingProfile(mObjMapper.readValue(response.toString(), RankingProfileEntity.class).getSelfInstance());
					}
				} catch (IOException ignore) {}
			}
		}

        return statusCode;
	}
}
