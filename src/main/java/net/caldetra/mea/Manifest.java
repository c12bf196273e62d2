/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package net.caldetra.mea;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.caldetra.mea.euronics.permission.C2D_MESSAGE";
    }
}
