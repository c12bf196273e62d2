package net.caldetra.mea.controll.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Utils;

/**
 * The conference Wi-Fi notice: once per convention, when the convention offers a Wi-Fi and the
 * device is not on Wi-Fi, a popup shows the access data and can open the Wi-Fi selection.
 */
public class MeaConferenceWlanManager {
    private static MeaConferenceWlanManager sInstance;

    public static synchronized MeaConferenceWlanManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaConferenceWlanManager();
        }
        return sInstance;
    }

    private MeaConferenceWlanManager() {
    }

    /** The popup is enabled, the convention names its Wi-Fi and the device is not on Wi-Fi. */
    public boolean checkConditions() {
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        return preferences.getWlanPopUpEnabled() && Utils.hasContent(preferences.getWlanInfo())
                && !MeaConnectionManager.getInstance().isWifiConnected();
    }

    /** Shows the Wi-Fi access data of the convention and marks the popup as shown. */
    public void showWlanPopup(Activity activity, DialogInterface.OnClickListener closeListener, String okText,
                              DialogInterface.OnClickListener okListener, String title,
                              DialogInterface.OnCancelListener cancelListener) {
        GlobalPreferences.getInstance().setWlanPopUpShown(true);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Utils.prepareContent(GlobalPreferences.getInstance().getWlanInfo()))
                .setNegativeButton(L.get("generalui//button//btn_close"), closeListener)
                .setPositiveButton(okText, okListener)
                .setOnCancelListener(cancelListener)
                .show();
    }
}
