package net.caldetra.mea.view.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.greenDao.Day;

/**
 * Lets the user pick one of the given convention days; the chosen day is written, in the
 * display format, into the date view.
 */
public class DateDialog {
    private final Context mContext;
    private final List<Day> mDays;
    private final TextView mDateView;

    public DateDialog(Context context, List<Day> days, TextView dateView) {
        mContext = context;
        mDays = days;
        mDateView = dateView;
    }

    /** False when there is no day to choose. */
    public boolean enabled() {
        return mDays != null && !mDays.isEmpty();
    }

    public void show() {
        if (!enabled()) {
            return;
        }
        final String[] labels = new String[mDays.size()];
        for (int i = 0; i < mDays.size(); i++) {
            labels[i] = Format.convertDayFormat(mDays.get(i).getDay_date());
        }
        new AlertDialog.Builder(mContext)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDateView.setText(labels[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
