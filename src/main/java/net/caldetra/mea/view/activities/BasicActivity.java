package net.caldetra.mea.view.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities (the ones Controller tracks as current). Knows whether the activity
 * has saved its state, after which no fragment transaction may be committed.
 */
public abstract class BasicActivity extends AppCompatActivity {
    private boolean mActivityStateIsSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityStateIsSaved = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityStateIsSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityStateIsSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mActivityStateIsSaved = true;
        super.onSaveInstanceState(outState);
    }

    /** True between onSaveInstanceState and the next start. */
    public boolean isActivityStateIsSaved() {
        return mActivityStateIsSaved;
    }
}
