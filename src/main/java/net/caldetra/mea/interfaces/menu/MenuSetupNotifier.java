package net.caldetra.mea.interfaces.menu;

/** Outcome of the side menu setup. */
public interface MenuSetupNotifier {
    void menuIsCreated();

    void menuSetupError();
}
