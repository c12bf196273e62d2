/*
 * Routes log calls by level: only b and ee reach the Android log, as debug and error; d, w, e and
 * i discard their messages.
 */
package net.caldetra.mea.util;

public class Log {

    public static void d(String TAG, String message) {
    }

    public static void w(String TAG, String message) {
    }

    public static void e(String TAG, String message) {
    }

    public static void i(String TAG, String message) {
    }

    public static void b(String TAG, String message) {
        android.util.Log.d(TAG, message);
    }

    //Ausnahme als errors
    public static void ee(String TAG, String message) {
        android.util.Log.e(TAG, message);
    }
}
