package net.caldetra.mea.constants;

/** App wide switches. */
public class Const {
    /** Public key pinning of the server connections (PinningOkHttpClient). */
    public static boolean enablePinning = false;
}
