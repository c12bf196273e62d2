package net.caldetra.mea.interfaces;

/** Outcome of entering a convention (EnterConventionHelper). */
public interface EnteringConventionCallback {
    void enteringComplete();

    void enteringFailed();
}
