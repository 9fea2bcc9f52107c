/*
 * Keeps a set of date dropdowns in step and turns their selections into a Calendar. Month and day
 * are always present, while year, and hour with minute, exist only when the matching constructor
 * is used. A user change flows from a dropdown's listener through yearChanged or monthChanged,
 * which resize the day list, and then to evokeListener, which passes getCalendar() to the single
 * registered Listener. A change made in code goes through set(), which selects values without
 * invoking listeners and resizes the days itself.
 */
package com.selnoto.one.ui;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthDayYearManager {
    private final MonthDropdown month;
    private final Dropdown day;
    /**
     * Null when the month/day constructor was used; getCalendar and updateDays then use year 0.
     */
    private  Dropdown year = null;
    /**
     * Hour and minute are assigned together, and only by the six-argument constructor, so
     * getCalendar checks just hour before reading both.
     */
    private  Dropdown hour = null;
    private  Dropdown minute = null;
    /**
     * Only one listener is held; setListener replaces it, and null means changes are not reported.
     */
    private Listener listener;

    public interface Listener {
        void calendarChanged(Calendar calendar);
    }

    public MonthDayYearManager(MonthDropdown summaryMonthDropdown, Dropdown summaryDayDropdown, Calendar initialDate) {
        summaryMonthDropdown.setSelectedByString(summaryMonthDropdown.getMonthStr(initialDate.get(Calendar.MONTH)));
        summaryDayDropdown.setSelectedByString(Integer.toString(initialDate.get(Calendar.DAY_OF_MONTH)));

        // Listeners are attached after the initial selections, so those selections never reach
        // monthChanged or evokeListener.
        summaryMonthDropdown.addListener(item -> monthChanged());
        summaryDayDropdown.addListener(item -> evokeListener());

        this.month = summaryMonthDropdown;
        this.day = summaryDayDropdown;

        // Fits the day list to the initial month's length, keeping the initial day unless it
        // exceeds that length.
        updateDays();
    }


    public MonthDayYearManager(MonthDropdown summaryMonthDropdown, Dropdown summaryDayDropdown, Dropdown summaryYearDropdown, Calendar initialDate) {
        summaryYearDropdown.setSelectedByString(Integer.toString(initialDate.get(Calendar.YEAR)));
        summaryMonthDropdown.setSelectedByString(summaryMonthDropdown.getMonthStr(initialDate.get(Calendar.MONTH)));
        summaryDayDropdown.setSelectedByString(Integer.toString(initialDate.get(Calendar.DAY_OF_MONTH)));

        summaryYearDropdown.addListener(item -> yearChanged());
        summaryMonthDropdown.addListener(item -> monthChanged());
        summaryDayDropdown.addListener(item -> evokeListener());

        this.year = summaryYearDropdown;
        this.month = summaryMonthDropdown;
        this.day = summaryDayDropdown;

        // Runs after all three fields are assigned because updateDays reads year, month and day.
        updateDays();
    }

    public MonthDayYearManager(MonthDropdown summaryMonthDropdown, Dropdown summaryDayDropdown, Dropdown summaryYearDropdown, Dropdown summaryHourDropdown, Dropdown summaryMinuteDropdown, Calendar initialDate) {
        // Delegating first wires year, month and day; hour and minute stay null until the end of
        // this constructor.
        this(summaryMonthDropdown, summaryDayDropdown, summaryYearDropdown, initialDate);

        int sumHour = initialDate.get(Calendar.HOUR_OF_DAY);
        int sumMinute = initialDate.get(Calendar.MINUTE);

        // Pads single digits to two before selecting by string, e.g. hour 7 becomes "07" while 13
        // stays "13".
        String hrStr = String.valueOf(sumHour).length() == 1 ? "0" + String.valueOf(sumHour) : String.valueOf(sumHour);
        String minStr = String.valueOf(sumMinute).length() == 1 ? "0" + String.valueOf(sumMinute) : String.valueOf(sumMinute);

        summaryHourDropdown.setSelectedByString(hrStr);
        summaryMinuteDropdown.setSelectedByString(minStr);

        summaryHourDropdown.addListener(item -> evokeListener());
        summaryMinuteDropdown.addListener(item -> evokeListener());

        this.hour = summaryHourDropdown;
        this.minute = summaryMinuteDropdown;

    }
    /**
     * A null argument leaves its dropdown alone, and year, hour and minute are also ignored when
     * this manager has no such dropdown; no Listener is notified.
     */
    public void set(Integer year, Integer month, Integer day, Integer hour, Integer minute) {
        boolean updateDays = false;
        // Year is compared as text, so only a real change marks the day list for resizing.
        if(year != null && this.year != null && !this.year.getSelectedString().equals(Integer.toString(year))){
            this.year.setSelectedByString(Integer.toString(year), false);
            updateDays = true;
        }

        if(month != null  && (this.month.getSelected() == null || !this.month.getSelected().equals(month))){
            this.month.setSelected(month, false);
            updateDays = true;
        }

        // The day is selected before updateDays runs, so it gets clamped to the new month, e.g.
        // moving from January to April with day 31 ends on 30.
        if(day != null)
            this.day.setSelectedByString(Integer.toString(day), false);

        if(hour != null && this.hour != null) {
            String hr = String.valueOf(hour).length() == 1 ? "0" + String.valueOf(hour) : String.valueOf(hour);
            this.hour.setSelectedByString(hr, false);
        }

        if(minute != null  && this.minute != null) {
            String min = String.valueOf(minute).length() == 1 ? "0" + String.valueOf(minute) : String.valueOf(minute);
            this.minute.setSelectedByString(min, false);
        }

        // Resizing runs once, after every value is set, and only when year or month actually
        // changed.
        if(updateDays)
            updateDays();
    }

    /**
     * Starts from the current time but overwrites every field from year down to millisecond, so
     * equal selections give equal times; without a year dropdown the year is 0, and without hour
     * the time is midnight.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if(year != null) {
            calendar.set(Calendar.YEAR, Integer.parseInt(this.year.getSelectedString()));
        } else {
            calendar.set(Calendar.YEAR, 0);
        }
        // MonthDropdown yields 0-based indexes, matching Calendar.MONTH.
        calendar.set(Calendar.MONTH, this.month.getSelected());
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.day.getSelectedString()));

        if(hour != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.hour.getSelectedString()));
            calendar.set(Calendar.MINUTE, Integer.parseInt(this.minute.getSelectedString()));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the day items only when their count differs from the selected month's length.
     */
    private void updateDays() {
        // Without a year dropdown, use the same year as getCalendar()
        int selectedYear = this.year != null ? Integer.parseInt(this.year.getSelectedString()) : 0;
        int daysInMonth = Utilities.getDaysInMonth(month.getSelected(), selectedYear);
        if(day.getSize() != daysInMonth) {
            ArrayList<String> daysStr = new ArrayList<>();
            // Keeps the chosen day where possible, e.g. 31 becomes 30 when the month has 30 days.
            int selected = Math.min(Integer.parseInt(day.getSelectedString()), daysInMonth);
            for(int i = 1; i <= daysInMonth; i++) {
                daysStr.add(String.valueOf(i));
            }
            // Listening is paused around setItems so the rebuild itself is not reported as a day
            // change.
            day.setListening(false);
            day.setItems(daysStr, Integer.toString(selected));
            day.setListening(true);
            day.revalidate();
        }
    }
    /**
     * The listener is notified whether or not the day list was rebuilt.
     */
    private void yearChanged() {
        // February is the only month whose length depends on the year.
        if(month.getSelected() != null && month.getSelected() == Calendar.FEBRUARY) {
            int daysInMonth = Utilities.getDaysInMonth(month.getSelected(), Integer.parseInt(this.year.getSelectedString()));
            if (day.getSize() != daysInMonth) {
                ArrayList<String> daysStr = new ArrayList<>();
                int selected = Math.min(Integer.parseInt(day.getSelectedString()), daysInMonth);
                for (int i = 1; i <= daysInMonth; i++) {
                    daysStr.add(String.valueOf(i));
                }
                day.setListening(false);
                day.setItems(daysStr, Integer.toString(selected));
                day.setListening(true);
            }
        }

        evokeListener();
    }

    /**
     * updateDays runs first so the reported Calendar already holds the clamped day.
     */
    private void monthChanged() {
        updateDays();
        evokeListener();
    }

    private void evokeListener() {
        if(listener != null)
            listener.calendarChanged(getCalendar());
    }
}
