/*
 * Describes when something applies: an inclusive date range, an inclusive daily time window and a
 * set of allowed weekdays, and isValid tests a moment against all three. Setters store dates with
 * the time reset by DateUtils.resetTime and daily times moved onto the calendar day of instant
 * zero, so each part compares only what it is meant to. read accepts dates as Date objects or as
 * strings in dateFormatter's pattern and weekdays as a seven-character 0/1 string starting with
 * Sunday; write stores that string through getDaysOfWeek.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Schedule extends SerializableAdapter implements DeleteVetoListener {
    
    /**
     * Only the first 23 characters of a stored date are parsed with this pattern, which is exactly
     * its length.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    protected Date startDate = new Date(0l);
    protected Date endDate = new Date(0l);
    protected Date startDailyTime = new Date(0l);
    protected Date endDailyTime = new Date(0l);
    /**
     * Indexed by the SUNDAY to SATURDAY constants below, which differ from Calendar's values; all
     * false by default, so a new schedule is valid on no day.
     */
    protected boolean[] daysOfWeek = new boolean[] {
        false, false, false, false, false, false, false
    };

    private static final int SUNDAY = 0;
    private static final int MONDAY = 1;
    private static final int TUESDAY = 2;
    private static final int WEDNESDAY = 3;
    private static final int THURSDAY = 4;
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;    

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        // A missing or unparseable date gives null, which the setters ignore, keeping the previous
        // value.
        setStartDate(getDate(data, "startDate"));
        setEndDate(getDate(data, "endDate"));
        setStartDailyTime(getDate(data, "startDailyTime"));
        setEndDailyTime(getDate(data, "endDailyTime"));
        setDaysOfWeek((String)data.get("daysOfWeek"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map data = super.write(factory, forStorage);
        factory.put(data, "startDate", getStartDate());
        factory.put(data, "endDate", getEndDate());
        factory.put(data, "startDailyTime", getStartDailyTime());
        factory.put(data, "endDailyTime", getEndDailyTime());
        factory.put(data, "daysOfWeek", getDaysOfWeek());        
        return data;
    }
            
    private Date getDate(Map data, String key) {
        Object obj = data.get(key);
        Date d = null;
        if (obj != null) {
            if (obj instanceof String) {
                if (!((String)obj).isEmpty()) {
                    String date = (String)obj;
                    try {
                        // A string shorter than 23 characters makes substring throw; the exception
                        // is logged and null returned.
                        d = dateFormatter.parse(date.substring(0, 23));
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } else if (obj instanceof Date){
                d = (Date)obj;
            }
        }
        return d;
    }
    
    public void setStartDate(Date startDate) {
        if (startDate != null) {
            this.startDate = getValidDate(startDate);
            updated = true;
        }
    }
    
    public void setEndDate(Date endDate) {
        if (endDate != null) {
            this.endDate = getValidDate(endDate);
            updated = true;
        }
    }
    
    public void setStartDailyTime(Date startDailyTime) {
        if (startDailyTime != null) {
            this.startDailyTime = getValidTime(startDailyTime);
            updated = true;
        }
    }
    
    public void setEndDailyTime(Date endDailyTime) {
        if (endDailyTime != null) {
            this.endDailyTime = getValidTime(endDailyTime);
            updated = true;
        }
    }
    
    public void setSunday(boolean value) {
        daysOfWeek[SUNDAY] = value;
        updated = true;
    }
    
    public void setMonday(boolean value) {
        daysOfWeek[MONDAY] = value;
        updated = true;
    }

    public void setTuesday(boolean value) {
        daysOfWeek[TUESDAY] = value;
        updated = true;
    }

    public void setWednesday(boolean value) {
        daysOfWeek[WEDNESDAY] = value;
        updated = true;
    }

    public void setThursday(boolean value) {
        daysOfWeek[THURSDAY] = value;
        updated = true;
    }

    public void setFriday(boolean value) {
        daysOfWeek[FRIDAY] = value;
        updated = true;
    }
    
    public void setSaturday(boolean value) {
        daysOfWeek[SATURDAY] = value;
        updated = true;
    }

    public void setDaysOfWeek(String daysOfWeekStr) {
        final String daysOfWeekModel = "0000000";
        if (daysOfWeekStr == null) {
            daysOfWeekStr = daysOfWeekModel;
        } else {
            // lpad is called with '0' and length 7, then cut to the first seven characters so each
            // day index below exists.
            daysOfWeekStr = Formatter.lpad(daysOfWeekStr, '0', daysOfWeekModel.length()).
                substring(0, daysOfWeekModel.length());
        }
        // Only the character "1" turns a day on; any other character turns it off, e.g. "1000001"
        // allows Sunday and Saturday only.
        setSunday(new Boolean("1".equals(daysOfWeekStr.substring(0, 1))));
        setMonday(new Boolean("1".equals(daysOfWeekStr.substring(1, 2))));
        setTuesday(new Boolean("1".equals(daysOfWeekStr.substring(2, 3))));
        setWednesday(new Boolean("1".equals(daysOfWeekStr.substring(3, 4))));
        setThursday(new Boolean("1".equals(daysOfWeekStr.substring(4, 5))));
        setFriday(new Boolean("1".equals(daysOfWeekStr.substring(5, 6))));
        setSaturday(new Boolean("1".equals(daysOfWeekStr.substring(6, 7))));
        updated = true;
    }
    
    @JsonIgnore
    public void setDaysOfWeek(boolean[] daysOfWeek) {
        // Copied so later changes to the caller's array do not alter the schedule.
        this.daysOfWeek = daysOfWeek.clone();
        updated = true;
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDailyTime() {
        return startDailyTime;
    }
    
    public Date getEndDailyTime() {
        return endDailyTime;
    }
    
    public boolean getSunday() {
        return daysOfWeek[SUNDAY];
    }
    
    public boolean getMonday() {
        return daysOfWeek[MONDAY];
    }
    
    public boolean getTuesday() {
        return daysOfWeek[TUESDAY];
    }
    
    public boolean getWednesday() {
        return daysOfWeek[WEDNESDAY];
    }
    
    public boolean getThursday() {
        return daysOfWeek[THURSDAY];
    }
    
    public boolean getFriday() {
        return daysOfWeek[FRIDAY];
    }
    
    public boolean getSaturday() {
        return daysOfWeek[SATURDAY];
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        if (name != null && name.length() > 0) {
            return name;
        } else {
            // Without a name, the start and end dates are shown through Date.toString.
            return startDate.toString() + " - " + endDate.toString();
        }
    }

    public String getDaysOfWeek() {
        // Builds the seven-character form that setDaysOfWeek(String) reads, Sunday first.
        return (getSunday() ? "1" : "0") + 
            (getMonday() ? "1" : "0") + 
            (getTuesday() ? "1" : "0") + 
            (getWednesday() ? "1" : "0") + 
            (getThursday() ? "1" : "0") + 
            (getFriday() ? "1" : "0") + 
            (getSaturday() ? "1" : "0");
    }
        
    public boolean isValid(Date date) {
        boolean valid = false;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Maps Calendar's weekday values onto this class's day flags; the range checks run
            // only if the day is allowed.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    valid = getSunday();
                    break;
                case Calendar.MONDAY:
                    valid = getMonday();
                    break;
                case Calendar.TUESDAY:
                    valid = getTuesday();
                    break;
                case Calendar.WEDNESDAY:
                    valid = getWednesday();
                    break;
                case Calendar.THURSDAY:
                    valid = getThursday();
                    break;
                case Calendar.FRIDAY:
                    valid = getFriday();
                    break;
                case Calendar.SATURDAY:
                    valid = getSaturday();
                    break;
            }
            if (valid) {
                Date dateOnly = getValidDate(date);
                Date timeOnly = getValidTime(date);
                valid = false;
                // All four bounds are inclusive, e.g. with a window of 09:00:00 to 17:00:00,
                // 17:00:00 passes and 17:00:30 fails, since times keep whole seconds.
                if (((startDate.getTime() < dateOnly.getTime()) || startDate.equals(dateOnly)) &&
                    ((endDate.getTime() > dateOnly.getTime()) || endDate.equals(dateOnly)) &&
                    ((startDailyTime.getTime() < timeOnly.getTime()) || startDailyTime.equals(timeOnly)) &&
                    ((endDailyTime.getTime() > timeOnly.getTime()) || endDailyTime.equals(timeOnly))) {
                    valid = true;
                }
            }                
        }
        return valid;
    }

    public boolean isValid() {
        return isValid(new Date());
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        
    }

    @Override
    public void deleted(EventObject event) {
        super.deleted(event);
    }        
    
    private Date getValidDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateUtils.resetTime(calendar);
        return calendar.getTime();
    }
    
    /**
     * Copies hour, minute and second onto the local calendar day holding instant zero, so only the
     * time of day differs between results; milliseconds come from instant zero.
     */
    private Date getValidTime(Date date) {
        Calendar d = Calendar.getInstance(), calendar = Calendar.getInstance();
        d.setTime(date);
        calendar.setTime(new Date(0l));
        calendar.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, d.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, d.get(Calendar.SECOND));
        return calendar.getTime();
    }
}
