/*
 * Small replacement of PickerView's TimePickerView on Android's own pickers: show() opens a
 * DatePickerDialog when the type asks for year, month or day, then a TimePickerDialog when it asks
 * for hours or minutes, and hands the chosen date to the listener. Seconds keep the value of
 * setDate, since Android's picker has none. Cancelling either dialog reports nothing.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {

    private final TimePickerBuilder builder;
    private final Calendar date = Calendar.getInstance();

    public TimePickerView(TimePickerBuilder builder) {
        this.builder = builder;
    }

    public void setDate(Calendar calendar) {
        // A null calendar throws here, while PickerView shows the current time for a null date.
        date.setTime(calendar.getTime());
    }

    public void show() {
        boolean[] type = builder.type;
        if (type[0] || type[1] || type[2]) {
            DatePickerDialog dialog = new DatePickerDialog(builder.context, (view, year, month, day) -> {
                date.set(year, month, day);
                showTime(view);
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            style(dialog);
        } else {
            showTime(null);
        }
    }

    private void showTime(View dateView) {
        boolean[] type = builder.type;
        if (!type[3] && !type[4]) {
            builder.listener.onTimeSelect(date.getTime(), dateView);
            return;
        }
        TimePickerDialog dialog = new TimePickerDialog(builder.context, (view, hour, minute) -> {
            date.set(Calendar.HOUR_OF_DAY, hour);
            date.set(Calendar.MINUTE, minute);
            builder.listener.onTimeSelect(date.getTime(), view);
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);
        style(dialog);
    }

    /** Shows the dialog with the builder's title and colours. */
    private void style(AlertDialog dialog) {
        TextView title = new TextView(builder.context);
        title.setText(builder.titleText);
        title.setTextColor(builder.titleColor);
        title.setBackgroundColor(builder.titleBgColor);
        dialog.setCustomTitle(title);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(builder.submitColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(builder.cancelColor);
    }
}
