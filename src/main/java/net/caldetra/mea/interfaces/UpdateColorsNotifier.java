package net.caldetra.mea.interfaces;

/** Told when MeaColor has new colours. */
public interface UpdateColorsNotifier {
    void updateColorsOnViews();
}
