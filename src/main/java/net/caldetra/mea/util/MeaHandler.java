package net.caldetra.mea.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler of the main thread that can be paused: the runnables it gets check isPaused() and
 * skip their work while it is paused.
 */
public class MeaHandler extends Handler {

    private volatile boolean mPaused = false;

    public MeaHandler() {
        super(Looper.getMainLooper());
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
