package net.caldetra.mea.interfaces;

import net.caldetra.mea.constants.EEventType;

/** Told by NetworkController when a request has finished. */
public interface NetworkControllerListener {
    void onNetworkTaskFinished(EEventType type, Object... data);
}
