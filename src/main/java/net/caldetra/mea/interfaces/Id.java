package net.caldetra.mea.interfaces;

/** An entity with a numeric primary key. */
public interface Id {
    long getId();
}
