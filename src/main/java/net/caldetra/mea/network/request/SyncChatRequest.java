/*
 * Posts the chat partners to sync for the logged-in user in the current convention. The input is
 * either one partner id or a whole list of them. A 200 reply also clears a pending chat-sync
 * migration flag.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.util.List;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncChatRequest extends BaseRequest<Object, Void, Integer> {
    private static final String TAG = SyncChatRequest.class.getSimpleName();

    public SyncChatRequest(){
        // The request name is the runtime class name, so each subclass reports its own name.
        mRequestName = this.getClass().getName();
    }

    public SyncChatRequest(@NonNull eIndicator indicatorSettings, @NonNull String indicatorText, @NonNull Boolean ignoreIndicatorMinTime, @NonNull Float indicatorAlpha) {
        super(indicatorSettings, indicatorText, ignoreIndicatorMinTime, indicatorAlpha);
        mRequestName = this.getClass().getName();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        super.doInBackground(params);

        // check params
        if(params == null || params.length <= 0 || params[0] == null || !SessionController.getInstance().isLoggedIn()){
            // A null result means no request was sent, because the param is missing or the user is
            // not logged in.
            return null;
        }

        // only a non empty partner id string or a non empty list is accepted
        if(!(params[0] instanceof String && !((String)params[0]).isEmpty() && !params[0].equals("null")) && !(params[0] instanceof List && ((List)params[0]).size() > 0)){
            return null;
        }

        boolean sendArray = params[0] instanceof List;

        StringBuilder res = new StringBuilder();

        String requestURL = "https://conference-backend.example/conference/api/me/syncchat/" + SessionController.getInstance().getLoginData().getIdentifier() + "/" + GlobalPreferences.getInstance().getCurrentConventionString();

        if(sendArray){
            // A list is posted as a JSON array of its elements. A single id is instead wrapped as
            // {"partner_id": id}.
            JSONArray object = new JSONArray((List<?>)params[0]);
            if(object.length() <= 0){
                return null;
            }
            return mRequestHelper.makePostRequestWithJsonAry(requestURL, res, object, "");
        }else{
            JSONObject object = new JSONObject();

            try {
                object.put("partner_id", params[0]);
            } catch (JSONException e) {
                Log.e(TAG, "error while generating post param");
                return null;
            }
            return mRequestHelper.makePostRequestWithJsonObj(requestURL, res, object, "");
        }
    }

    @Override
    protected void onPostExecute(Integer s) {
        if(s != null && s == 200){
            // The migration flag is reset only after a 200, so a failed sync leaves it pending.
            if(GlobalPreferences.getInstance().needChatSyncMig()){
                GlobalPreferences.getInstance().resetChatSyncMig();
            }
        }
        super.onPostExecute(s);
    }
}
