/*
 * Wraps an existing value view, label view and click area into a time field without being a view
 * itself. A click on the area opens a 24-hour TimePickerDialog seeded from the value view's
 * current text. A chosen time is written back as zero-padded HH:mm and passed to the listener.
 * setText never notifies the listener.
 */
package net.caldetra.mea.view.customViews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time field: a tap on the area opens a time picker; the chosen time ("HH:mm") is shown in the
 * value view and handed to the listener. An empty value shows the hint.
 */
public class TimeEdit {
    private final Context mContext;
    private final TextView mValueView;
    private final TextView mLabelView;
    private TimeEditListener mListener;

    public interface TimeEditListener {
        void onTimeSelected(String time);
    }

    public TimeEdit(Context context, TextView valueView, TextView labelView, RelativeLayout clickArea) {
        mContext = context;
        mValueView = valueView;
        mLabelView = labelView;
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker();
            }
        });
    }

    public void setTimeEditListener(TimeEditListener listener) {
        mListener = listener;
    }

    public void setTextColor(int color) {
        mValueView.setTextColor(color);
        mLabelView.setTextColor(color);
    }

    public void setHintTextColor(int color) {
        mValueView.setHintTextColor(color);
    }

    public void setHint(String hint) {
        mValueView.setHint(hint);
    }

    /** Shows the time; null or "null" leaves the field empty (the hint shows). */
    public void setText(String time) {
        mValueView.setText(time == null || time.equals("null") ? "" : time);
    }

    private void showPicker() {
        int hour = 12;
        int minute = 0;
        String current = mValueView.getText().toString();
        // Empty text splits into a single part, so the picker starts at 12:00; "09:30" gives hour
        // 9 and minute 30.
        String[] parts = current.split(":");
        if (parts.length >= 2) {
            try {
                hour = Integer.parseInt(parts[0].trim());
                // Only the first two characters of the minute part are read, so "30 min" still
                // yields 30, while "9:5" throws and falls back to the default.
                minute = Integer.parseInt(parts[1].trim().substring(0, 2));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                // Both values are reset because the hour may already be parsed when the minute
                // fails, so "10:x" opens at 12:00, not 10:00.
                hour = 12;
                minute = 0;
            }
        }
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // Locale.ENGLISH keeps ASCII digits whatever the device locale is, so the string
                // always looks like "07:05".
                String time = String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minuteOfHour);
                mValueView.setText(time);
                if (mListener != null) {
                    mListener.onTimeSelected(time);
                }
            }
        }, hour, minute, true).show();
    }
}
