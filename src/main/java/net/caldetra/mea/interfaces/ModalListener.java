package net.caldetra.mea.interfaces;

/** State of a modal screen. */
public interface ModalListener {
    void onModalIsReady();

    void onModalIsClosed();
}
