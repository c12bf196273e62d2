package net.caldetra.mea.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.caldetra.mea.constants.Format;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for texts, screen sizes, dialogs and the state of the app.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Prepared texts by item id, with the source they were made from (see prepareContent(String, Long)).
     */
    private static final Map<Long, String> sPreparedSources = new HashMap<>();
    private static final Map<Long, CharSequence> sPreparedContent = new HashMap<>();

    /**
     * The enum constant named by string (trimmed, upper case), or null when there is none.
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> c, String string) {
        if (c != null && string != null) {
            try {
                return Enum.valueOf(c, string.trim().toUpperCase());
            } catch (IllegalArgumentException ignore) {
            }
        }
        return null;
    }

    /**
     * True while the keyguard is shown.
     */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * True when the app's process is the foreground process.
     */
    public static boolean isInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for null, blank text and the text "null" the server sends for a missing value.
     */
    public static boolean hasContent(String value) {
        return value != null && !value.trim().isEmpty() && !value.trim().equals("null");
    }

    /**
     * The Android version, e.g. "9".
     */
    public static String getOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        name = name.trim();
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Shows a dialog with one button; runs on the UI thread whatever thread calls it.
     */
    public static void alert(final String title, final String message, final String buttonText,
                             final DialogInterface.OnClickListener listener, final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "no activity for alert " + title);
            return;
        }
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText, listener)
                        .show();
            }
        });
    }

    /**
     * Runs the runnable on the main thread: at once when called there, otherwise posted.
     */
    public static void runInUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * True on screens at least 600 dp wide in their smallest dimension, the same bound as the
     * layout-sw600dp resources.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * Density independent pixels as device pixels.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Text of the server (plain with line breaks, or simple HTML) as styled text, without the
     * trailing line breaks of the HTML conversion. Null and "null" give an empty text.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence prepareContent(String content) {
        if (content == null || content.equals("null")) {
            return "";
        }
        String html = content.replace("\r\n", "\n").replace("\n", "<br>");
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
        int end = spanned.length();
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return spanned.subSequence(0, end);
    }

    /**
     * prepareContent for the text of an item (exhibitor, wall post) that lists show again and
     * again: the result is kept per id and made anew only when the text changed.
     */
    public static CharSequence prepareContent(String content, Long id) {
        if (id == null) {
            return prepareContent(content);
        }
        synchronized (sPreparedContent) {
            String source = content == null ? "" : content;
            if (source.equals(sPreparedSources.get(id)) && sPreparedContent.containsKey(id)) {
                return sPreparedContent.get(id);
            }
            CharSequence prepared = prepareContent(content);
            sPreparedSources.put(id, source);
            sPreparedContent.put(id, prepared);
            return prepared;
        }
    }

    /**
     * The text in bold, as HTML for prepareContent.
     */
    public static String strong(String text) {
        return "<b>" + (text == null ? "" : text) + "</b>";
    }

    /**
     * Fills the "%@" placeholders of a localized text with the arguments, in order.
     */
    public static String replaceInFormat(String format, String... args) {
        if (format == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (String arg : args) {
            int index = format.indexOf("%@", start);
            if (index < 0) {
                break;
            }
            result.append(format, start, index).append(arg == null ? "" : arg);
            start = index + 2;
        }
        result.append(format.substring(start));
        return result.toString();
    }

    public static void hideKeyboard(View view, Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = view != null ? view : activity.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows a short message with an icon in the middle of the screen for the given time.
     *
     * @param fade whether the popup fades in and out
     */
    public static void showPopupWithIcon(final Activity activity, final String text, final int drawableRes,
                                         final long millis, final boolean fade) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                int padding = (int) convertDpToPixel(16);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.CENTER);
                content.setPadding(padding, padding, padding, padding);
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.argb(204, 0, 0, 0));
                background.setCornerRadius(convertDpToPixel(8));
                content.setBackground(background);

                ImageView icon = new ImageView(activity);
                icon.setImageResource(drawableRes);
                content.addView(icon, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView label = new TextView(activity);
                label.setText(text);
                label.setTextColor(Color.WHITE);
                label.setGravity(Gravity.CENTER);
                label.setPadding(0, padding / 2, 0, 0);
                content.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final PopupWindow popup = new PopupWindow(content,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                popup.setTouchable(false);
                if (fade) {
                    popup.setAnimationStyle(android.R.style.Animation_Toast);
                }
                View anchor = activity.getWindow().getDecorView();
                if (anchor.getWindowToken() == null) {
                    return;
                }
                popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popup.isShowing() && !activity.isFinishing()) {
                            popup.dismiss();
                        }
                    }
                }, millis);
            }
        });
    }

    /**
     * A point in time (unix seconds as text) for a label: only the time when it is today,
     * otherwise the date without year and the time.
     *
     * @param leadingSpace whether the result starts with a space, to follow a label
     */
    public static String changeTimeformatForToday(String unixSeconds, boolean leadingSpace) {
        String result;
        try {
            Date date = new Date(Long.parseLong(unixSeconds.trim()) * 1000L);
            String day = Format.DAY_FORMAT.format(date);
            String timestamp = Format.ORIGIN_DATE_TIME_FORMAT.format(date);
            if (day.equals(Format.DAY_FORMAT.format(new Date()))) {
                result = Format.convert(timestamp.substring(11, 16), Format.eDateTimeFormats.time);
            } else {
                result = Format.convert(timestamp, null, false, true, false);
            }
        } catch (NumberFormatException | NullPointerException e) {
            result = unixSeconds;
        }
        return leadingSpace ? " " + result : result;
    }

    /**
     * The entries joined by commas, as the profile form fields take lists.
     */
    public static String listToString(List<String> list) {
        return list == null ? "" : TextUtils.join(",", list);
    }

    /**
     * "true", "yes" and "1" (any case) are true, everything else false.
     */
    public static boolean stringToBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("1");
    }

    /**
     * Runs an animation backwards.
     */
    public static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return Math.abs(input - 1f);
        }
    }
}
