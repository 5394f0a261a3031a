// Stand-in for awesome-calendar's DateRangeCalendarView: a month grid of days; the first tap
// picks the start date, a later tap the end of the range.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateRangeCalendarView extends LinearLayout {
    private static final int SELECTED = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int IN_RANGE = Color.rgb(0xC5, 0xCA, 0xE9);

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final TextView[] days = new TextView[42];
    private CalendarListener listener;
    private Calendar startDate;
    private Calendar endDate;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    /**
     * The attributes are only passed on to LinearLayout in this stub, unlike the library's view,
     * which reads its custom colors and styles from them; this grid always draws with the fixed
     * SELECTED and IN_RANGE colors.
     */
    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(month);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> {
            month.add(Calendar.MONTH, -1);
            drawMonth();
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> {
            month.add(Calendar.MONTH, 1);
            drawMonth();
        });
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        addView(header);

        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        addView(row(i -> weekdays[Calendar.SUNDAY + i]));
        for (int r = 0; r < 6; r++) {
            final int first = r * 7;
            LinearLayout week = row(i -> "");
            for (int i = 0; i < 7; i++) {
                final TextView day = (TextView) week.getChildAt(i);
                days[first + i] = day;
                day.setOnClickListener(v -> onDayTapped((Calendar) v.getTag()));
            }
            addView(week);
        }
        drawMonth();
    }

    private interface Label {
        String at(int column);
    }

    private LinearLayout row(Label label) {
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < 7; i++) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            cell.setText(label.at(i));
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setSelectedDateRange(Calendar start, Calendar end) {
        startDate = dayOf(start);
        endDate = dayOf(end);
        drawMonth();
    }

    public void resetAllSelectedViews() {
        startDate = null;
        endDate = null;
        drawMonth();
    }

    private void onDayTapped(Calendar day) {
        if (day == null) return;
        if (startDate == null || endDate != null || day.before(startDate)) {
            startDate = dayOf(day);
            endDate = null;
            drawMonth();
            if (listener != null) listener.onFirstDateSelected(startDate);
        } else {
            endDate = dayOf(day);
            drawMonth();
            if (listener != null) listener.onDateRangeSelected(startDate, endDate);
        }
    }

    private void drawMonth() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DAY_OF_MONTH, -(month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        for (TextView cell : days) {
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            cell.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setTag(inMonth ? day.clone() : null);
            cell.setEnabled(inMonth);
            boolean isEnd = sameDay(day, startDate) || sameDay(day, endDate);
            boolean inRange = startDate != null && endDate != null && day.after(startDate) && day.before(endDate);
            cell.setBackgroundColor(!inMonth ? Color.TRANSPARENT : isEnd ? SELECTED : inRange ? IN_RANGE : Color.TRANSPARENT);
            cell.setTextColor(isEnd && inMonth ? Color.WHITE : Color.BLACK);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return b != null && a.getTimeInMillis() == b.getTimeInMillis();
    }

    private static Calendar dayOf(Calendar calendar) {
        if (calendar == null) return null;
        Calendar day = (Calendar) calendar.clone();
        clearTime(day);
        return day;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
