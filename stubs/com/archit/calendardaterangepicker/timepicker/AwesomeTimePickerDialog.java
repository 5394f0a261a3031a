// Stand-in for awesome-calendar's AwesomeTimePickerDialog: hour and minute NumberPickers in a dialog.
package com.archit.calendardaterangepicker.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class AwesomeTimePickerDialog {
    private final Context context;
    private final String title;
    private final TimePickerCallback callback;

    public interface TimePickerCallback {
        void onTimeSelected(int hours, int mins);

        void onCancel();
    }

    public AwesomeTimePickerDialog(Context context, String title, TimePickerCallback callback) {
        this.context = context;
        this.title = title;
        this.callback = callback;
    }

    public void showDialog() {
        Calendar now = Calendar.getInstance();
        NumberPicker hours = picker(23, now.get(Calendar.HOUR_OF_DAY));
        NumberPicker minutes = picker(59, now.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hours);
        layout.addView(minutes);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        callback.onTimeSelected(hours.getValue(), minutes.getValue()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(v -> String.format("%02d", v));
        return picker;
    }
}
