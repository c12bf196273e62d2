package net.caldetra.mea.constants;

import net.caldetra.mea.settings.GlobalPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats. The server sends days as "yyyy-MM-dd", times as "HH:mm[:ss]" and
 * timestamps as "yyyy-MM-dd HH:mm:ss", all in the time of the convention, so every format made here
 * works in the convention time zone. The display conversions follow the date format ("DMY" =
 * German, anything else English) and the time format ("24" = 24 hours, anything else am/pm) of the
 * current language (GlobalPreferences).
 */
public class Format {

    /** The conventions take place in central Europe; their times are local times there. */
    private static final String CONVENTION_TIME_ZONE = "Europe/Berlin";

    public enum eDateTimeFormats {
        time,
        date
    }

    /** Stored days: "yyyy-MM-dd" (lexically sortable, compared with Day_date). */
    public static SimpleDateFormat DAY_FORMAT = createSimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /** Parse the stored day for German output. */
    public static SimpleDateFormat DAY_FORMAT_DE = createSimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    /** Parse the stored day for English output; also the English date input of the custom events. */
    public static SimpleDateFormat DAY_FORMAT_EN = createSimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /** Dates as the server sends them. */
    public static SimpleDateFormat ORIGIN_DATE_FORMAT = createSimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /** Timestamps as the server sends them. */
    public static SimpleDateFormat ORIGIN_DATE_TIME_FORMAT = createSimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static SimpleDateFormat DATE_FORMAT_GER = createSimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    public static SimpleDateFormat DATE_FORMAT_ENG = createSimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    public static SimpleDateFormat TIME_FORMAT_GER = createSimpleDateFormat("HH:mm", Locale.GERMAN);
    public static SimpleDateFormat TIME_FORMAT_ENG = createSimpleDateFormat("h:mm a", Locale.ENGLISH);
    /** Display date of the current date format, e.g. the day of a chat message. */
    public static DateFormat DATE_FORMAT = DATE_FORMAT_GER;

    /** Sets DATE_FORMAT to the date format of the current language (called when the localization is set). */
    public static void initialize() {
        DATE_FORMAT = isGermanDate() ? DATE_FORMAT_GER : DATE_FORMAT_ENG;
    }

    private static boolean isGermanDate() {
        return GlobalPreferences.getInstance().getDateFormat().equals("DMY");
    }

    private static boolean is24Hours() {
        return GlobalPreferences.getInstance().getTimeFormat().equals("24");
    }

    public static String getConventionTimeZone() {
        return CONVENTION_TIME_ZONE;
    }

    /** A numeric pattern (digits in ASCII whatever the phone's locale) in the convention time zone. */
    public static SimpleDateFormat createSimpleDateFormat(String pattern) {
        return createSimpleDateFormat(pattern, Locale.ENGLISH);
    }

    public static SimpleDateFormat createSimpleDateFormat(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone(CONVENTION_TIME_ZONE));
        return format;
    }

    /** Now, in the convention time zone. */
    public static Calendar createCalendarInstance() {
        return Calendar.getInstance(TimeZone.getTimeZone(CONVENTION_TIME_ZONE));
    }

    /**
     * A time ("HH:mm" or "HH:mm:ss") or a date ("yyyy-MM-dd") of the server as display text, e.g.
     * "14:05" / "2:05 PM" or "24.12.2024" / "12/24/2024". A value that does not parse comes back as it is.
     */
    public static String convert(String value, eDateTimeFormats kind) {
        if (value == null) {
            return null;
        }
        try {
            if (kind == eDateTimeFormats.time) {
                Date time = createSimpleDateFormat("HH:mm", Locale.ENGLISH).parse(value.trim());
                return is24Hours() ? TIME_FORMAT_GER.format(time) : TIME_FORMAT_ENG.format(time);
            } else {
                Date date = ORIGIN_DATE_FORMAT.parse(value);
                return isGermanDate() ? DATE_FORMAT_GER.format(date) : DATE_FORMAT_ENG.format(date);
            }
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * A date ("yyyy-MM-dd") or timestamp ("yyyy-MM-dd HH:mm:ss") of the server as long display
     * text, e.g. "Montag, 24. Dezember 2024, 14:05" or "Monday, December 24, 2024, 2:05 PM".
     *
     * @param inFormat the format of value; null for the server formats
     * @param withDayName with the name of the weekday
     * @param withTime with the time of day
     * @param withYear with the year
     */
    public static String convert(String value, SimpleDateFormat inFormat, boolean withDayName, boolean withTime, boolean withYear) {
        if (value == null) {
            return null;
        }
        Date date;
        try {
            if (inFormat != null) {
                date = inFormat.parse(value);
            } else if (value.trim().length() > 10) {
                date = ORIGIN_DATE_TIME_FORMAT.parse(value);
            } else {
                date = ORIGIN_DATE_FORMAT.parse(value);
            }
        } catch (ParseException e) {
            return value;
        }
        String pattern;
        Locale locale;
        String time = withTime ? (is24Hours() ? ", HH:mm" : ", h:mm a") : "";
        if (isGermanDate()) {
            locale = Locale.GERMAN;
            pattern = (withDayName ? "EEEE, " : "") + "d. MMMM" + (withYear ? " yyyy" : "")
                    + time;
        } else {
            locale = Locale.ENGLISH;
            pattern = (withDayName ? "EEEE, " : "") + "MMMM d" + (withYear ? ", yyyy" : "")
                    + time;
        }
        return createSimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * A stored day ("yyyy-MM-dd") as the date text of the custom event editor: "dd.MM.yyyy" for
     * "DMY" (read back with DATE_FORMAT_GER), the stored form otherwise (read back with DAY_FORMAT_EN).
     */
    public static String convertDayFormat(String day) {
        try {
            Date date = DAY_FORMAT.parse(day);
            return isGermanDate() ? DATE_FORMAT_GER.format(date) : DAY_FORMAT_EN.format(date);
        } catch (ParseException e) {
            return day;
        }
    }
}
