/*
 * A horizontal row of dropdowns for month, day and year, with an optional hour:minute part, for
 * picking a date. setDate formats each field of a Date as text and selects the matching dropdown
 * entry. getDate parses the selections back into numbers. If every shown field still equals the
 * Date last given to setDate, getDate returns that same instance, which keeps its seconds.
 * Otherwise it builds a new Date with seconds set to zero.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;

import java.util.Calendar;
import java.util.Date;

public class TimeDateSelector extends Container {

    private Dropdown month = Dropdown.getMonth();
    private Dropdown day = Dropdown.getDay();
    private Dropdown year;
    private Dropdown hour = Dropdown.getHours();
    private Dropdown minute = Dropdown.getMinutes();
    /**
     * The same pattern both formats month names in setDate and parses them in getMonthInt, so the
     * two stay consistent.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    private Date date;
    private boolean includeTime = true;

    public TimeDateSelector(int yearStart, int yearEnd, boolean includeTime) {
        super(BoxLayout.x());
        year = Dropdown.getNumber(yearStart, yearEnd);
        addAll(month,day,year);
        // A single-year range hides the year dropdown, but its value is still set and read.
        year.setHidden(yearStart == yearEnd);
        if(includeTime) {
            Label hyphen = new Label(" - ");
            Label colon = new Label(":");
            hyphen.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
            colon.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
            hyphen.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            colon.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            addAll(hyphen, hour, colon, minute);
        }
        // Saved after the components are added. Both setDate and getDate check it to skip the hour
        // and minute dropdowns.
        this.includeTime = includeTime;
    }

    public TimeDateSelector(Date date, int yearStart, int yearEnd, boolean includeTime) {
        this(yearStart, yearEnd, includeTime);
        setDate(date);
    }


    public void setDate(Date date) {
        month.setSelectedByString(getMonthStr(date));
        // Dropdowns are matched by text, so each pattern's output must equal an entry's text. For
        // example, "d" gives "5" for the fifth day, and "HH" gives 24-hour values.
        day.setSelectedByString(new SimpleDateFormat("d").format(date));
        year.setSelectedByString(new SimpleDateFormat("yyyy").format(date));
        if(includeTime) {
            hour.setSelectedByString(new SimpleDateFormat("HH").format(date));
            minute.setSelectedByString(new SimpleDateFormat("mm").format(date));
        }
        // Kept so getDate can return it unchanged when the user alters nothing.
        this.date = date;
    }

    private String getMonthStr(Date date) {
        return monthFormat.format(date);
    }

    /**
     * The Calendar month is base 0
     */
    private int getMonthInt(String month){
        // If parsing fails, the error is logged and 0 is returned, so getDate falls back to
        // January.
        int monthInt = 0;
        try{
            Calendar cal = Calendar.getInstance();
            cal.setTime(monthFormat.parse(month));
            // Only the month field of the parsed date is used.
            monthInt = cal.get(Calendar.MONTH);
        } catch (Exception e){
            Log.e(e);
        }
        return monthInt;
    }

    public Date getDate() {
        Date date = null;
        // The calendar starts at the current time, and the lines below overwrite the chosen
        // fields.
        Calendar calendar = Calendar.getInstance();
        int y = Integer.parseInt(year.getSelectedString());
        int m = getMonthInt(month.getSelectedString());
        int d = Integer.parseInt(day.getSelectedString());
        // Without the time part, hour and minute are 0, so the result is midnight of the chosen
        // day.
        int mn = includeTime ? Integer.parseInt(minute.getSelectedString()) : 0;
        int h = includeTime ? Integer.parseInt(hour.getSelectedString()) : 0;
        // Example: setDate(10:30:45) followed by getDate with no changes returns the original
        // 10:30:45. Changing the minute to 31 gives a new Date at 10:31:00.
        if(this.date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.date);
            if(y == cal.get(Calendar.YEAR) &&
                    m == cal.get(Calendar.MONTH) &&
                    d == cal.get(Calendar.DAY_OF_MONTH) &&
                    mn == cal.get(Calendar.MINUTE) &&
                    h == cal.get(Calendar.HOUR_OF_DAY)) {
                date = this.date;
            }
        }
        if(date == null) {
            calendar.set(Calendar.YEAR, y);
            calendar.set(Calendar.MONTH, m);
            calendar.set(Calendar.DAY_OF_MONTH, d);
            calendar.set(Calendar.HOUR_OF_DAY, h);
            calendar.set(Calendar.MINUTE, mn);
            calendar.set(Calendar.SECOND, 0);
            date = calendar.getTime();
        }
        return date;
    }
}
