package net.caldetra.mea.interfaces;

/** State of the title bar search. */
public interface SearchNotifier {
    void searchIsEnabled();

    void searchIsDisabled();
}
