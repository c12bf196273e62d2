package net.caldetra.mea.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.services.TicketService;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

/**
 * Receives deep links of the app's scheme (net.caldetra.mea.euronics://...) and the tap on the
 * lock-screen ticket, and hands the link to ViewController.deepLinkNavigation in the running
 * MainActivity, or starts MainActivity with it. It shows nothing and is never the current activity.
 */
public class CustomSchemeHandler extends Activity {
    private static final String TAG = CustomSchemeHandler.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = null;
        Intent intent = getIntent();
        if (TicketService.ticketAction.equals(intent.getAction())) {
            link = getString(R.string.custom_schema) + "://" + GlobalPreferences.getInstance().getCurrentConventionString() + "/profile/ticket";
        } else if (intent.getData() != null) {
            link = intent.getDataString();
        }
        Log.d(TAG, "link " + link);

        BasicActivity current = Controller.getInstance().getCurrentActivity();
        if (current instanceof MainActivity && !current.isFinishing() && !current.isDestroyed()) {
            if (link != null) {
                ViewController.getInstance().deepLinkNavigation(link);
            }
            Intent toFront = new Intent(this, MainActivity.class);
            toFront.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(toFront);
        } else {
            Intent start = new Intent(this, MainActivity.class);
            start.putExtra(MainActivity.EXTRA_DEEP_LINK, link);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(start);
        }
        finish();
    }
}
