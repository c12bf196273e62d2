/*
 * Builds an HTML summary of a list of planner events, grouped under day headers, and hands it to a
 * mail app through a chooser. prepareEmailContent walks the list in order and adds a day header
 * whenever the day id changes. For each event it writes the title, then categories and speakers
 * for events that are not custom, then date, time, room and separators. It then adds an optional
 * branding footer and calls sendMail. The small static helpers return String.format patterns built
 * from localized labels.
 */
package net.caldetra.mea.util.exporter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

public class ScheduleExporter {
    private final static String TAG = ScheduleExporter.class.getSimpleName();
    /**
     * Used only to start the mail chooser.
     */
    private Activity mActivity;

    public ScheduleExporter(Activity activity) {
        mActivity = activity;
    }

    private static String getEventTitleFormat(){
        return "<style=\"font-size:0.75rem;\">%s</style>";
    }

    /**
     * Both variants hold two placeholders, so callers always pass two arguments. With an end time
     * the result reads "Time: 10:00 - 11:00". Without one it reads "Time: <from label> 10:00",
     * with the second placeholder filled by an empty string.
     */
    private static String getEventTimeFormat(boolean endtime){
        String format = "<br>" + L.get("features//schedule//label//lbl_export_time") + ": ";
        if(!endtime){
            format += L.get("features//myplanner//mail//lbl_email_from") + " ";
        }
        format += "%s";
        if(endtime){
            format += " - %s";
        } else {
            format += "%s";
        }
        return format;
    }

    private static String getEventLocationFormat(){
        return "<br>" + L.get("features//schedule//label//lbl_export_room") + ": %s";
    }

    /**
     * A size above one picks the plural label; zero or one picks the singular label.
     */
    private static String getSpeakerFormat(int size){
        return size > 1 ? "<br>" + L.get("features//schedule//label//lbl_export_speakers") + ": %s" :
                "<br>" + L.get("features//schedule//label//lbl_export_speaker") + ": %s";
    }

    private static String getCategoriesFormat(int size){
        return size > 1 ? "<br>" + L.get("features//schedule//label//lbl_export_categories") + ": %s" :
                "<br>" + L.get("features//schedule//label//lbl_export_category") + ": %s";
    }

    public String prepareEmailContent(List<EventData> eventList){
        StringBuilder messages = new StringBuilder();
        String message;
        Long lastDayId = null;
        final String eventSeparator = "______________________________";
        for(int i = 0; i < eventList.size(); i++){
            message = "";
            EventData current =  eventList.get(i);

            // A header is written for the first event and whenever the day differs from the
            // previous event's. The list must therefore be ordered by day, or the same day gets a
            // header more than once.
            if(lastDayId == null || !(current.mDay.getId() == lastDayId)){
                lastDayId = current.mDay.getId();
                message += eventSeparator + "<br><br>";
                message += String.format("%s", Format.convertDayFormat(current.mDay.getDay_date()));
                message += "<br>" + eventSeparator + "<br><br>";
            }

            // This decides both the time pattern and whether the second time argument is a
            // formatted end time or an empty string.
            boolean endTimeSet = Utils.hasContent(current.mEndTime);

            message += String.format(getEventTitleFormat(), current.mEvent.getName());

            // Custom events skip categories and speakers here, and skip the room further down.
            if(!current.mIsCustomEvent) {
                if (Utils.hasContent(current.blockCategoriesString)){
                    message += String.format(getCategoriesFormat(current.blockCategories.size()), current.blockCategoriesString);
                }

                if (Utils.hasContent(current.speakerStringExport)){
                    message += String.format(getSpeakerFormat(current.speakerListSize), current.speakerStringExport);
                }
            }
            message += "<br>";


            message += "<br>" + L.get("features//schedule//label//lbl_export_date") + ": " + String.format("%s", Format.convertDayFormat(current.mDay.getDay_date()));
            message += String.format(getEventTimeFormat(endTimeSet), Format.convert(current.mStartTime, Format.eDateTimeFormats.time), endTimeSet ? Format.convert(current.mEndTime, Format.eDateTimeFormats.time) : "");

            if(!current.mIsCustomEvent) {
                if (Utils.hasContent(current.mRoom)) {
                    message += String.format(getEventLocationFormat(), current.mRoom);
                }
            }
            message += "<br>";
            // If the next event is on the same day, a separator line follows. If the next event is
            // on a new day, only a break is added, because that day's header supplies its own
            // separator. After the last event, two breaks are added.
            if(i + 1 < eventList.size() && eventList.get(i + 1).mDay.getId() == lastDayId){
                message += eventSeparator;
                message += "<br><br>";
            } else if(i + 1 < eventList.size() && eventList.get(i + 1).mDay.getId() != lastDayId){
                message += "<br>";
            } else if(i == eventList.size() - 1){
                message += "<br><br>";
            }
            messages.append(message);
        }
        // The footer is added only when the branding preference is on.
        if(GlobalPreferences.getInstance().getBrandingMeaFooter()){
            messages.append(L.get("features//mail//label//lbl_email_default_mea_footer") + "<br>");
        }

        sendMail(messages.toString());
        // Always returns an empty string; the built content reaches the user only through
        // sendMail.
        return "";
    }

    private void sendMail(String content){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, L.get("features//myplanner//mail//lbl_email_subject"));
        // The HTML string is converted to styled text, so the tags become formatting in the mail
        // body.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        try {
            mActivity.startActivity(Intent.createChooser(emailIntent, L.get("generalui//button//btn_send")));
        } catch (ActivityNotFoundException ex) {
            Log.d(TAG, "There is no email client installed.");
        }
    }
}
