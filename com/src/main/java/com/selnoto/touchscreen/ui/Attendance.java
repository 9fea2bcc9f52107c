/*
 * Builds a map-serialisable copy of a domain attendance record for the UI, working out worked
 * hours, running totals and overtime flags when it is constructed. The constructor reads the
 * store's break setting and the overtime warning threshold, then stores the derived values in the
 * same fields that read and write copy to and from a map. Breaks are carried as a nested list of
 * Break objects, each with its own read and write, so the list round-trips through the same
 * factory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * UI-side snapshot of a com.selnoto.Attendance that can be written to and read from a Map.
 */
public class Attendance extends MappableAdapter {

    /**
     * The value -1 marks a record that has not been saved yet; see isNew.
     */
    protected long id;
    protected long userId;
    protected String remoteId;
    protected String userName;
    protected Date startTime;
    protected Date endTime;
    /**
     * Hundredths of an hour, as computed in the constructor; totalHours is formed by adding
     * running totals to this value directly.
     */
    protected long hours;
    protected long totalHours;
    protected long overtimeHours;
    protected long cashTips;
    protected long nonCashTips;
    protected long tipOut;
    /**
     * When set by the constructor this is exclusive with overtimeWarning: overtime takes
     * precedence if both would apply.
     */
    protected boolean overtime;
    protected boolean overtimeWarning;

    protected ArrayList<Break> breaks = new ArrayList();

    public Attendance() {
    }

    /**
     * Copies the domain fields first; hours, totalHours and overtimeHours are then recomputed
     * below and overwrite the copied values.
     */
    public Attendance(com.selnoto.Attendance attendance) {
        this.id = attendance.getId();
        this.remoteId = attendance.getRemoteId();
        this.userName = attendance.getUser().getName();
        this.userId = attendance.getUser().getId();
        this.startTime = attendance.getFinalStart();
        this.endTime = attendance.getFinalEnd();
        this.hours = attendance.getHours();
        this.totalHours = attendance.getTotalHours();
        this.overtimeHours = attendance.getOvertimeHours();
        this.cashTips = attendance.getCashTips();
        this.nonCashTips = attendance.getNonCashTips();
        this.tipOut = attendance.getTipOut();

        Store store = Manager.getStore();
        Calendar calendar = Calendar.getInstance();
        boolean ignoreBreaks = Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));
        int breaksTotal = attendance.getBreaksTotal();

        // Hours are kept in hundredths (milliseconds / 36000)
        long currentTime = attendance.isClockedIn() ? calendar.getTime().getTime() : attendance.getFinalEnd().getTime();
        // Elapsed time runs to now while the user is clocked in, and otherwise to the final end.
        // Dividing milliseconds by 36000 gives hundredths of an hour, so 90 minutes = 5,400,000 ms
        // -> 150, and subtracting a breaksTotal of 25 leaves 125. When CLOCK_IN_OUT_IGNORE_BREAKS
        // is true, no break time is taken off.
        hours = Math.round((currentTime - attendance.getFinalStart().getTime()) / 36000.0) - (ignoreBreaks ? 0 : breaksTotal);
        // Adds the smaller of the running total and the regular hours, so earlier time counts only
        // up to the regular limit. For example, a running total of 3000 against 4000 regular adds
        // 3000, while a running total of 4500 adds 4000.
        totalHours = hours + (attendance.getRunningTotalHours() <= attendance.getRegularHours() ? attendance.getRunningTotalHours() : attendance.getRegularHours());
        overtimeHours = attendance.getOvertimeHours(attendance.getRunningTotalHours(), attendance.getRunningTotalHours2(), (int)hours);
        // Moves the calendar ahead by the warning threshold in minutes (default 30) so the figures
        // below can project the shift that far forward.
        calendar.add(Calendar.MINUTE, Configuration.getIntegerParam("CLOCK_IN_OUT_OVERTIME_WARNING_THRESHOLD", 30));
        // Only an open shift is projected. A closed one uses its real end, so its projected
        // figures equal the current ones, and a closed shift can be flagged as overtime but never
        // given only a warning.
        long thresholdTime = attendance.isClockedIn() ? calendar.getTime().getTime() : currentTime;

        // Overtime in this shift plus whatever the running total already exceeds the regular hours
        // by; a running total of 4500 against 4000 regular contributes 500 even if this shift adds
        // none.
        long totalOvertimeHours = overtimeHours + (attendance.getRunningTotalHours() > attendance.getRegularHours() ? attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);
        // Uses the same formula as hours, but measured up to the projected time instead of now.
        long hourssAfterThreshold = (int) Math.round((thresholdTime - attendance.getFinalStart().getTime()) / 36000.0) - (ignoreBreaks ? 0 : breaksTotal);
        long overtimeHourssAfterThreshold = attendance.getOvertimeHours(attendance.getRunningTotalHours(), attendance.getRunningTotalHours2(), (int)hourssAfterThreshold);
        long totalOvertimeHoursAfterThreshold = overtimeHourssAfterThreshold + (attendance.getRunningTotalHours() > attendance.getRegularHours() ? attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);

        // Sets overtime if the total is already in overtime, otherwise sets a warning if the
        // projected time would reach overtime; both stay false when neither applies.
        if (totalOvertimeHours > 0) {
            overtime = true;
        } else if (totalOvertimeHoursAfterThreshold > 0) {
            overtimeWarning = true;
        }

        // Each domain break is wrapped in turn, keeping its order.
        for (com.selnoto.Attendance.Break attendanceBreak : attendance.getBreaks()) {
            breaks.add(new Break(attendanceBreak));
        }

    }

    /**
     * Restores every field from the map. A missing breaks key clears the list, which matches write
     * leaving the key out when there are no breaks.
     */
    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        setId(factory.getLong(m, "id"));
        setUserId(factory.getLong(m, "userId"));
        setRemoteId(factory.getString(m, "remoteId"));
        setUserName(factory.getString(m, "userName"));
        setStartTime(factory.getDate(m, "startTime"));
        setEndTime(factory.getDate(m, "endTime"));
        setHours(factory.getLong(m, "hours"));

        setTotalHours(factory.getLong(m, "totalHours"));
        setOvertimeHours(factory.getLong(m, "overtimeHours"));
        setCashTips(factory.getLong(m, "cashTips"));
        setNonCashTips(factory.getLong(m, "nonCashTips"));
        setTipOut(factory.getLong(m, "tipOut"));
        setOvertime(factory.getBoolean(m, "overtime"));
        setOvertimeWarning(factory.getBoolean(m, "overtimeWarning"));

        if (m.get("breaks") != null) {
            breaks.clear();
            // The cast expects a list of maps, the shape that write produces.
            for (Map map : (ArrayList<Map>) m.get("breaks")) {
                Break b = new Break();
                b.read(factory, map);
                breaks.add(b);
            }
        } else {
            breaks.clear();
        }
    }

    /**
     * Writes every scalar field, then nests breaks as a list of maps only when there is at least
     * one break.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);

        factory.put(map, "id", getId());
        factory.put(map, "userId", getUserId());
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "userName", getUserName());
        factory.put(map, "startTime", getStartTime());
        factory.put(map, "endTime", getEndTime());
        factory.put(map, "hours", getHours());
        factory.put(map, "totalHours", getTotalHours());

        factory.put(map, "overtimeHours", getOvertimeHours());
        factory.put(map, "cashTips", getCashTips());
        factory.put(map, "nonCashTips", getNonCashTips());
        factory.put(map, "tipOut", getTipOut());
        factory.put(map, "overtime", isOvertime());
        factory.put(map, "overtimeWarning", isOvertimeWarning());

        if (!breaks.isEmpty()) {
            ArrayList<Map> list = new ArrayList();
            // The list is put into the map before it is filled; entries added afterwards still
            // appear because the same list object is stored.
            map.put("breaks", list);
            for (Break b : breaks) {
                list.add(b.write(factory, forStorage));
            }
        }

        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String username) {
        this.userName = username;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getHours() {
        return hours;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public long getTotalHours() {
        return totalHours;
    }

    public void setTotalHours(long totalHours) {
        this.totalHours = totalHours;
    }

    public long getOvertimeHours() {
        return overtimeHours;
    }

    public void setOvertimeHours(long overtimeHours) {
        this.overtimeHours = overtimeHours;
    }

    public long getCashTips() {
        return cashTips;
    }

    public void setCashTips(long cashTips) {
        this.cashTips = cashTips;
    }

    public long getNonCashTips() {
        return nonCashTips;
    }

    public void setNonCashTips(long nonCashTips) {
        this.nonCashTips = nonCashTips;
    }

    public long getTipOut() {
        return tipOut;
    }

    public void setTipOut(long tipOut) {
        this.tipOut = tipOut;
    }

    public ArrayList<Break> getBreaks() {
        return breaks;
    }

    /**
     * Replaces the list reference itself, so a later read clears and refills the caller's list.
     */
    public void setBreaks(ArrayList<Break> breaks) {
        this.breaks = breaks;
    }

    /**
     * True only for the unsaved marker id -1; the domain copy constructor takes whatever id the
     * record has.
     */
    public boolean isNew() {
        return getId() == -1;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public void setOvertime(boolean overtime) {
        this.overtime = overtime;
    }

    public boolean isOvertimeWarning() {
        return overtimeWarning;
    }

    public void setOvertimeWarning(boolean overtimeWarning) {
        this.overtimeWarning = overtimeWarning;
    }

    /**
     * Holds the start and end of one break, copied from the domain break's final times and
     * round-tripped under the keys startTime and endTime.
     */
    public static class Break extends MappableAdapter {

        protected Date startTime;
        protected Date endTime;

        public Break() {
        }

        public Break(com.selnoto.Attendance.Break attendanceBreak) {
            this.startTime = attendanceBreak.getFinalStart();
            this.endTime = attendanceBreak.getFinalEnd();
        }

        @Override
        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);

            setStartTime(factory.getDate(m, "startTime"));
            setEndTime(factory.getDate(m, "endTime"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map m = super.write(factory, forStorage);

            factory.put(m, "startTime", getStartTime());
            factory.put(m, "endTime", getEndTime());

            return m;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }

}
