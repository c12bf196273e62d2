package net.caldetra.mea.interfaces;

/** Receives the hardware/title bar back button while registered at the activity. */
public interface BackButtonListener {
    void backButtonPressed();
}
