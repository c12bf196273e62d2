/*
 * Opens the device calendar's insert screen, filled in with one event's title, room and times,
 * through an app chooser. export joins the day's date with the start and end times, parses them
 * with the pattern "yyyy-MM-dd HH:mm", and sets all five extras on a single static Intent built in
 * the static block. When no end time exists, the entry ends at midnight after the start day.
 */
package net.caldetra.mea.util.exporter;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

public class EventExporter {
    private final static String TAG = EventExporter.class.getSimpleName();
    /**
     * One Intent is shared across all calls and reused. Each call overwrites the same five extras
     * before starting it.
     */
    private static Intent calIntent;

    static {
        calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setData(CalendarContract.Events.CONTENT_URI);

    }

    public static void export(@NonNull Activity activity, @NonNull EventData eventData){
        String date = eventData.mDay.getDay_date();
        // The day's date must be in yyyy-MM-dd form and the times in HH:mm, because the joined
        // string is parsed with that exact pattern.
        String startTime = date + " " + eventData.mStartTime;
        String endTime = null;
        if(Utils.hasContent(eventData.mEndTime)){
            endTime = date + " " + eventData.mEndTime;
        }
        Date start = null, end = null;
        try {
            start = Format.createSimpleDateFormat("yyyy-MM-dd HH:mm").parse(startTime);
            if(endTime != null) {
                end = Format.createSimpleDateFormat("yyyy-MM-dd HH:mm").parse(endTime);
            }
        } catch (ParseException e){
            Log.ee(TAG, "error while parsing timings of event during event export");
        }

        calIntent.putExtra(CalendarContract.Events.TITLE, eventData.mEvent.getName());
        calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventData.mBlock.getRoom());
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        GregorianCalendar calDate = new GregorianCalendar();
        calDate.setTimeZone(TimeZone.getTimeZone(Format.getConventionTimeZone()));
        calDate.setTime(start);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calDate.getTimeInMillis());
        if(end != null){
            calDate.setTime(end);
        } else {
            // With no end time, the end becomes midnight of the next day in the device's default
            // zone, for example a 14:30 start yields 00:00:00 of the following day.
            Calendar now = Calendar.getInstance();
            now.setTime(start);
            now.add(Calendar.DATE, 1); //+1 day (full day)
            now.set(Calendar.HOUR, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            // HOUR_OF_DAY is set last and overrides the AM/PM-relative HOUR, so the result is
            // midnight rather than noon.
            now.set(Calendar.HOUR_OF_DAY, 0);
            calDate.setTime(now.getTime());
        }
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calDate.getTimeInMillis());
        // The chooser title is the localized send label.
        activity.startActivity(Intent.createChooser(calIntent, L.get("generalui//button//btn_send")));
    }
}
