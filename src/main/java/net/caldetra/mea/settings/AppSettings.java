package net.caldetra.mea.settings;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

/** Values of the device and the app's storage, set once at the start (initialize). */
public class AppSettings {
    /** Threads of the schedulers that retry and clean up. */
    public static int maxCores = Runtime.getRuntime().availableProcessors();
    /** Root of the app's files (CashedPictures, CachedDocuments, GenericContent). */
    public static File rootDir;
    /** Screen size in pixels and the display density (1.0 = mdpi ... 4.0 = xxxhdpi). */
    public static int screenWidth;
    public static int screenHeight;
    public static float density = 1.0f;

    public static void initialize(Context context) {
        rootDir = context.getFilesDir();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }
}
