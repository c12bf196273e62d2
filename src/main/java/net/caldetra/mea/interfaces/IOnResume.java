package net.caldetra.mea.interfaces;

/** Asks the owner to run its onResume work again. */
public interface IOnResume {
    void callOnResume();
}
