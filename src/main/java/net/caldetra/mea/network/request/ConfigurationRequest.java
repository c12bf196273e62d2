/*
 * Downloads the configuration for a convention and, on success, stores it along with the days,
 * menu and dashboard derived from the same body. doInBackground builds the URL from
 * "/configuration" plus the optional convention and session ids, issues a GET and returns null, so
 * results arrive only through the callback. Errors go to the base class's onError.
 * downloadConfigurationPictures is a separate entry point: it reads the splash and start-screen
 * image URLs from GlobalPreferences and downloads them into the GenericContent folder. It does not
 * use the request result.
 */
package net.caldetra.mea.network.request;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

public abstract class ConfigurationRequest extends BaseRequest {

    private static final String TAG = ConfigurationRequest.class.getSimpleName();

    /**
     * One instance is shared by all four inserts in the success callback.
     */
    private ConfigurationData configurationData = new ConfigurationData();

// ------------------------------------------>

    public ConfigurationRequest() { super(); }
    public ConfigurationRequest(@NonNull Long convention) {
        currentConventionId = String.valueOf(convention);
    }

    public ConfigurationRequest(@NonNull String convention) {
        currentConventionId = convention;
    }

// ------------------------------------------>

    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);

        url = url + "/configuration";
        if (currentConventionId != null) {
            url = url + "/" + currentConventionId;
        }
        if (sessionId != null) {
            url = url + "/" + sessionId;
        }

        // The URL is set on the connection before get() starts the request chain.
        connection.url(url);
        connection.get()
                .setResponseRunnable(new Network.ResponseRunnable() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e(TAG, "onSuccess " + response);
                        // A missing convention id is stored under the empty string key "" rather
                        // than null.
                        configurationData.insertConfiguration(response, (currentConventionId == null ? "" : currentConventionId));
                        // The day, menu and dashboard inserts need a numeric convention id, since
                        // Long.valueOf throws NumberFormatException for text such as "abc".
                        if(currentConventionId != null) {
                            configurationData.insertDaysFromConfiguration(response, Long.valueOf(currentConventionId));
                            configurationData.insertMenuFromConfiguration(response, Long.valueOf(currentConventionId));
                            configurationData.insertDashboard(response, Long.valueOf(currentConventionId));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg, String optional) {
                        Log.e(TAG, "onError " + errorCode + ": " + msg);
                        ConfigurationRequest.super.onError(errorCode, msg, optional);
                    }
                })
                .connect();

        return null;
    }



    /**
     * Returns the failure count as a string, for example "0" when every image downloaded, or "0"
     * when none were configured.
     */
    public String downloadConfigurationPictures() {
        // download images from config
        Log.d(TAG, "Download Configuration Pictures");
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        // The literal string "null" marks an unset image URL here, so only a real URL is queued.
        if (!GlobalPreferences.getInstance().getSplashscreenImage().equals("null")) {
            urls.add(GlobalPreferences.getInstance().getSplashscreenImage());
            // The file name is the URL's hashCode in decimal, so one URL always maps to the same
            // file; a negative hash gives a name starting with "-".
            files.add("" + GlobalPreferences.getInstance().getSplashscreenImage().hashCode());
        }
        //If startscreen shows convention logo:
        if(!GlobalPreferences.getInstance().getStartscreenImage().equals("null") && GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            // The start-screen image is queued only when no convention is selected, that is, the
            // convention string is empty.
            urls.add(GlobalPreferences.getInstance().getStartscreenImage());
            files.add("" + GlobalPreferences.getInstance().getStartscreenImage().hashCode());
        }
        // urlPaths[i] is saved as filesArray[i]; both arrays are empty when neither image is set.
        String[] filesArray = files.toArray(new String[files.size()]);
        String[] urlPaths = urls.toArray(new String[urls.size()]);


        // The int from downloadPictures is logged as the number of failed downloads.
        String downloadsFailed = Integer.toString(ImageLoader.downloadPictures(AppSettings.rootDir + "/GenericContent", urlPaths, filesArray));
        Log.d(TAG, "Configuration Pictures Failed: " + downloadsFailed);
        return downloadsFailed;
    }

// ------------------------------------------>

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }


}
