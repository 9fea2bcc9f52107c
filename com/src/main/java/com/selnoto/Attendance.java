/*
 * Models one user's shift at a store: clock-in and clock-out times, manager reconciliations and
 * forced starts, tips and sales amounts, breaks, and the pay-period hour figures derived from
 * them. read() merges a remote map into the object only when the map's lastUpdated is newer, and
 * write() turns the object back into a map, nesting each Break's own map. The setters raise the
 * shared updated flag when they change a value, and reconciled times, when present, take
 * precedence over the raw ones through getFinalStart and getFinalEnd. calculatePayPeriod walks a
 * sorted set of shifts, fills missing overtime settings from store parameters, stores running
 * totals on each shift and splits its hours into regular, overtime and extra overtime, which the
 * wage methods then price. Hours throughout are hundredths of an hour, computed as milliseconds
 * divided by 36000.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.security.Role;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

public class Attendance extends RemoteSerializableAdapter {

    protected User user = null;
    protected Store store = null;
    /**
     * The raw clock-in and clock-out times are set at most once, by setStart and setEnd.
     * Corrections go into the reconciled fields, which getFinalStart and getFinalEnd use in place
     * of the raw times.
     */
    protected Date startTime = null;
    protected User startForcedBy = null;
    protected String startForcedReason = null;
    protected User startReconciledBy = null;
    protected Date startReconciledTime = null;
    protected String startReconciledNote = null;
    protected Date endTime = null;
    protected User endReconciledBy = null;
    protected Date endReconciledTime = null;
    protected String endReconciledNote = null;
    /**
     * Money amounts are whole long values. In the static getWages methods, tipCredit is subtracted
     * from whichever hourly rate applies before that rate is multiplied by the hours.
     */
    protected long cashTips = 0;
    protected long nonCashTips = 0;
    protected long deliveryCharges = 0;
    protected long tipOut = 0;
    protected long hourlyWages = 0;
    protected long tipCredit = 0;
    protected long grossSales = 0;
    protected long tax = 0;
    protected Role role = null;
    protected Date payPeriodStart = null;
    protected Date payPeriodEnd = null;
    /**
     * Overtime settings. A value of -1, or an empty mode, means not yet set, and
     * calculatePayPeriod then fills it from store parameters. Hour thresholds are hundredths of an
     * hour (40 hours is 4000). Rates are percentages of the hourly wage, so 150 pays 1.5 times.
     */
    protected String overtimeMode = "";
    protected int regularHours = -1;
    protected int overtimeRate = -1;
    protected int regularHours2 = -1;
    protected int overtimeRate2 = -1;
    protected int extraOvertimeHoursThreshold = -1;
    protected int extraOvertimeRate = -1;
    protected int consecutiveDaysOvertime = -1;
    protected int consecutiveDaysOvertimeHours = -1;
    protected int consecutiveDaysOvertimeRate = -1;
    protected int consecutiveDaysOvertimeRate2 = -1;
    /**
     * Results written by calculatePayPeriod, all in hundredths of an hour. They hold this shift's
     * split into regular, overtime and extra overtime, plus the running totals of earlier shifts
     * in the same pay period, captured before this shift's own hours are added.
     */
    protected int hours = 0;
    protected int overtimeHours = 0;
    protected int extraOvertimeHours = 0;
    protected int totalHours = 0;
    protected int runningTotalHours = 0;
    protected int totalHours2 = 0;
    protected int runningTotalHours2 = 0;
    protected int totalBreaks = 0;
    protected int runningTotalBreaks = 0;
    /**
     * Holds the sum of hours times hourlyWages for the earlier shifts, and the period-wide
     * weighted average rate. getWages prices overtime with that average whenever it is non-zero.
     */
    protected long runningTotalHoursTimesWages = 0;
    /**
     * Count of consecutive worked days before this shift's day, as tallied by calculatePayPeriod.
     * It is -1 when no day with hours had been counted yet.
     */
    protected int runningConsecutiveDays = 0;
    protected long weightedAverageHourlyWages = 0;
    /**
     * Holds the start of the first shift with hours on the last counted day before this shift's
     * day. getHours and getOvertimeHours compare it with this shift's final start to detect a
     * consecutive next day.
     */
    protected Date previousShiftFinalStart = null;

    /**
     * Breaks are ordered by Break.compareTo, that is by start time. Break.equals treats two breaks
     * with the same start as one, so a start time identifies a break within the set. Several
     * methods lock on this set while reading or changing it.
     */
    protected final TreeSet<Break> breaks = new TreeSet<Break>();


    protected Attendance() {
    }

    /**
     * Copies the user's hourly wage. For a tip-credit user it also takes the store's TIP_CREDIT
     * parameter, using 0 when that parameter is missing or empty. Both store and user are read
     * here, so neither may be null.
     */
    public Attendance(Store store, User user) {

        this.user = user;
        this.store = store;

        setHourlyWages(user.getHourlyWages());
        if (user.isTipCredit()) {
            String tc = store.getParam("TIP_CREDIT");
            setTipCredit(tc == null || tc.isEmpty() ? 0 : Long.parseLong(tc));
        }
    }

    /**
     * Merges a map into this shift only when the map's lastUpdated is newer than the one already
     * held; otherwise it only picks up a missing end time. All values go through the setters, so a
     * field whose value does not change leaves the updated flag alone.
     */
    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {

        super.read(factory, map);

        // lastUpdated is read from the map directly or, when only elapsed is present, derived from
        // it. With neither key it stays 0, which is not newer than a held value of 0 or more.
        long lastUpdated = 0;
        if (map.get("lastUpdated") == null) {
            if (map.get("elapsed") != null) {
                lastUpdated = RemoteSerializableAdapter.getLastUpdatedFromElapsed(factory.getLong(map, "elapsed"));
            }
        } else {
            lastUpdated = factory.getLong(map, "lastUpdated");
        }

        // If the last updated on this object is newer than what we previously received
        if (lastUpdated > getLastUpdated()) {

            if (getLastUpdated() != 0) {
                // Don't show on initial load, only subsequent updates
                Log.p(
                    "setAttendance " +
                    "(ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " +
                    getUser().getName() +
                    (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
                    (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")")
                );
            }

            // References are resolved through the factory by id together with the map's @url. A
            // newer map therefore replaces user and store on every merge.
            user = factory.get(User.class, factory.getLong(map, "user"), factory.getString(map, "@url"));
            store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));

            startTime = factory.getDate(map, "startTime");

            if (map.get("role") != null) {
                setRole(factory.get(Role.class, factory.getLong(map, "role"), factory.getString(map, "@url")));
            }

            // lastUpdated is stored before the remaining fields. An exception thrown further down
            // therefore leaves it set, and the same map will not count as newer on a later read.
            setLastUpdated(lastUpdated);

            // A forcing user is fetched only when its id differs from the current one.
            // setStartForcedBy ignores null, so a map without startForcedBy leaves any existing
            // forcing user in place. A null or empty reason likewise keeps the old reason.
            Long startForcedBy = map.get("startForcedBy") == null ? null : factory.getLong(map, "startForcedBy");
            String startForcedReason = (String) map.get("startForcedReason");
            if (startForcedBy == null) {
                setStartForcedBy(null);
            } else {
                if (
                        getStartForcedBy() == null
                        || getStartForcedBy().getId() != startForcedBy
                ) {
                    setStartForcedBy(factory.get(User.class, startForcedBy, factory.getString(map, "@url")));
                }
            }

            if (startForcedReason != null && !startForcedReason.isEmpty()) {
                setStartForcedReason(startForcedReason);
            }

            // These amounts are overwritten from the map. tipCredit is overwritten only when the
            // map carries it; otherwise the value derived from the store parameter stays.
            setCashTips(factory.getLong(map, "cashTips"));
            setNonCashTips(factory.getLong(map, "nonCashTips"));
            setTipOut(factory.getLong(map, "tipOut"));
            setDeliveryCharges(factory.getLong(map, "deliveryCharges"));
            setHourlyWages(factory.getLong(map, "hourlyWages"));
            if (map.get("tipCredit") != null) {
                setTipCredit(factory.getLong(map, "tipCredit"));
            }
            setGrossSales(factory.getLong(map, "grossSales"));
            setTax(factory.getLong(map, "tax"));

            // With all four reconciliation keys present, both ends are set together, because
            // setStartEndReconciled checks the new start only against the new end. Setting them
            // one by one would check the new start against the old end. For example, with an old
            // reconciled shift of 09:00 to 17:00 and new times of 18:00 to 22:00,
            // setStartReconciled would throw because 17:00 is before 18:00.
            if (
                    map.get("startReconciledTime") != null &&
                    map.get("startReconciledBy") != null &&
                    map.get("endReconciledTime") != null &&
                    map.get("endReconciledBy") != null
            ) {
                User startReconciledBy = factory.get(User.class, factory.getLong(map, "startReconciledBy"), factory.getString(map, "@url"));
                User endReconciledBy = factory.get(User.class, factory.getLong(map, "endReconciledBy"), factory.getString(map, "@url"));
                // If the factory cannot resolve either user, the update is skipped. A rejected
                // pair of times is logged, and the earlier reconciliation is kept.
                if (startReconciledBy != null && endReconciledBy != null) {
                    try {
                        setStartEndReconciled(
                                factory.getDate(map, "startReconciledTime"),
                                startReconciledBy,
                                (String) map.get("startReconciledNote"),
                                factory.getDate(map, "endReconciledTime"),
                                endReconciledBy,
                                (String) map.get("endReconciledNote")
                        );
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } else {
                // Otherwise each side is applied on its own. That happens only when its time and
                // user id are both present and the id is not -1.
                Long startReconciledBy = map.get("startReconciledBy") == null ? null : factory.getLong(map, "startReconciledBy");
                Long endReconciledBy = map.get("endReconciledBy") == null ? null : factory.getLong(map, "endReconciledBy");
                if (
                        map.get("startReconciledTime") != null &&
                        startReconciledBy != null &&
                        startReconciledBy != -1
                ) {
                    User startReconciledByUser = factory.get(User.class, startReconciledBy, factory.getString(map, "@url"));
                    if (startReconciledByUser != null) {
                        try {
                            setStartReconciled(
                                    factory.getDate(map, "startReconciledTime"),
                                    startReconciledByUser,
                                    (String) map.get("startReconciledNote")
                            );
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
                if (
                        map.get("endReconciledTime") != null &&
                        endReconciledBy != null &&
                        endReconciledBy != -1
                ) {
                    User endReconciledByUser = factory.get(User.class, endReconciledBy, factory.getString(map, "@url"));
                    if (endReconciledByUser != null) {
                        try {
                            setEndReconciled(
                                    factory.getDate(map, "endReconciledTime"),
                                    endReconciledByUser,
                                    (String) map.get("endReconciledNote")
                            );
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }

            // The raw end is taken only while none is recorded. If setEnd throws, for example
            // because the end is before the final start, the map's end is not applied and nothing
            // is logged.
            if (getEnd() == null) {
                try {
                    setEnd(factory.getDate(map, "endTime"));
                } catch (Exception e) {
                }
            }

            // Each incoming break is matched to a held one by start time. An unmatched break is
            // added with all its values. A matched break receives only the non-null values that
            // differ, since the Break setters ignore null.
            if (map.get("breaks") != null) {
                ArrayList<Map> list = (ArrayList<Map>) map.get("breaks");
                for (Map breakMap : list) {

                    Break b = getBreak(factory.getDate(breakMap, "startTime"));
                    User reconciledBy = null;
                    if (breakMap.get("reconciledBy") != null) {
                        reconciledBy = factory.get(User.class, factory.getLong(breakMap, "reconciledBy"), factory.getString(map, "@url"));
                    }

                    if (b == null) {
                        add(
                                reconciledBy,
                                factory.getDate(breakMap, "startTime"),
                                factory.getDate(breakMap, "endTime"),
                                factory.getDate(breakMap, "startReconciledTime"),
                                factory.getDate(breakMap, "endReconciledTime")
                        );
                    } else {
                        b.setEnd(factory.getDate(breakMap, "endTime"));
                        b.setEndReconciled(factory.getDate(breakMap, "endReconciledTime"));
                        b.setStartReconciled(factory.getDate(breakMap, "startReconciledTime"));
                        b.setReconciledBy(reconciledBy);
                    }
                }
            }

            // Pay-period settings and results are copied as they were calculated when the map was
            // built. The date setters ignore a null date.
            setPayPeriodStart(factory.getDate(map, "payPeriodStart"));
            setPayPeriodEnd(factory.getDate(map, "payPeriodEnd"));

            setOvertimeMode((String) map.get("overtimeMode"));
            setRegularHours(factory.getInteger(map, "regularHours"));
            setOvertimeRate(factory.getInteger(map, "overtimeRate"));
            setRegularHours2(factory.getInteger(map, "regularHours2"));
            setOvertimeRate2(factory.getInteger(map, "overtimeRate2"));
            setExtraOvertimeHoursThreshold(factory.getInteger(map, "extraOvertimeHoursThreshold"));
            setExtraOvertimeRate(factory.getInteger(map, "extraOvertimeRate"));
            setConsecutiveDaysOvertime(factory.getInteger(map, "consecutiveDaysOvertime"));
            setConsecutiveDaysOvertimeHours(factory.getInteger(map, "consecutiveDaysOvertimeHours"));
            setConsecutiveDaysOvertimeRate(factory.getInteger(map, "consecutiveDaysOvertimeRate"));
            setConsecutiveDaysOvertimeRate2(factory.getInteger(map, "consecutiveDaysOvertimeRate2"));
            setHours(factory.getInteger(map, "hours"));
            setOvertimeHours(factory.getInteger(map, "overtimeHours"));
            setExtraOvertimeHours(factory.getInteger(map, "extraOvertimeHours"));
            setTotalHours(factory.getInteger(map, "totalHours"));
            setRunningTotalHours(factory.getInteger(map, "runningTotalHours"));
            setTotalHours2(factory.getInteger(map, "totalHours2"));
            setRunningTotalHours2(factory.getInteger(map, "runningTotalHours2"));
            setTotalBreaks(factory.getInteger(map, "totalBreaks"));
            setRunningTotalBreaks(factory.getInteger(map, "runningTotalBreaks"));
            setRunningTotalHoursTimesWages(factory.getInteger(map, "runningTotalHoursTimesWages"));
            setRunningConsecutiveDays(factory.getInteger(map, "runningConsecutiveDays"));
            setWeightedAverageHourlyWages(factory.getInteger(map, "weightedAverageHourlyWages"));
            setPreviousShiftFinalStart(factory.getDate(map, "previousShiftFinalStart"));

            Log.p(
                "setAttendance " +
                "(ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " +
                getUser().getName() +
                (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
                (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")")
            );

        } else {
            // Nothing newer from the map, only pick up a missing end time
            if (getEnd() == null) {
                // The shift is logged before and after, so the newly taken end shows in the log.
                // An end that setEnd rejects is ignored.
                try {
                    Log.p(
                        "setAttendance " +
                        "(ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " +
                        getUser().getName() +
                        (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
                        (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")")
                    );
                    setEnd(factory.getDate(map, "endTime"));
                    Log.p(
                        "setAttendance " +
                        "(ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " +
                        getUser().getName() +
                        (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
                        (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")")
                    );

                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public Map write(final MappingFactory factory, final boolean forStorage) {

        Map map = super.write(factory, forStorage);
        if (forStorage) {
            factory.put(map, "lastUpdated", getLastUpdated());
        }
        factory.put(map, "updated", isUpdated());
        factory.put(map, "@wasUpdated", !isNew() && isUpdated());
        factory.put(map, "elapsed", getElapsed());
        factory.put(map, "user", getUser().getId());
        factory.put(map, "store", getStore().getId());
        factory.put(map, "startTime", getStart());
        if (getStartForcedBy() != null) {
            factory.put(map, "startForcedBy", getStartForcedBy().getId());
            factory.put(map, "startForcedReason", getStartForcedReason());
        }
        if (getStartReconciledBy() != null) {
            factory.put(map, "startReconciledBy", getStartReconciledBy().getId());
            factory.put(map, "startReconciledTime", getStartReconciled());
            factory.put(map, "startReconciledNote", getStartReconciledNote());
        }
        factory.put(map, "endTime", getEnd());
        if (getEndReconciledBy() != null) {
            factory.put(map, "endReconciledBy", getEndReconciledBy().getId());
            factory.put(map, "endReconciledTime", getEndReconciled());
            factory.put(map, "endReconciledNote", getEndReconciledNote());
        }
        factory.put(map, "cashTips", getCashTips());
        factory.put(map, "nonCashTips", getNonCashTips());
        factory.put(map, "deliveryCharges", getDeliveryCharges());
        factory.put(map, "tipOut", getTipOut());
        factory.put(map, "hourlyWages", getHourlyWages());
        factory.put(map, "tipCredit", getTipCredit());
        factory.put(map, "grossSales", getGrossSales());
        factory.put(map, "tax", getTax());
        if (getRole() != null && getRole().getId() != -1) {
            factory.put(map, "role", getRole().getId());
        }
        factory.put(map, "payPeriodStart", getPayPeriodStart());
        factory.put(map, "payPeriodEnd", getPayPeriodEnd());
        factory.put(map, "overtimeMode", getOvertimeMode());
        factory.put(map, "regularHours", getRegularHours());
        factory.put(map, "overtimeRate", getOvertimeRate());
        factory.put(map, "regularHours2", getRegularHours2());
        factory.put(map, "overtimeRate2", getOvertimeRate2());
        factory.put(map, "extraOvertimeHoursThreshold", getExtraOvertimeHoursThreshold());
        factory.put(map, "extraOvertimeRate", getExtraOvertimeRate());
        factory.put(map, "consecutiveDaysOvertime", getConsecutiveDaysOvertime());
        factory.put(map, "consecutiveDaysOvertimeHours", getConsecutiveDaysOvertimeHours());
        factory.put(map, "consecutiveDaysOvertimeRate", getConsecutiveDaysOvertimeRate());
        factory.put(map, "consecutiveDaysOvertimeRate2", getConsecutiveDaysOvertimeRate2());
        factory.put(map, "hours", getHours());
        factory.put(map, "overtimeHours", getOvertimeHours());
        factory.put(map, "extraOvertimeHours", getExtraOvertimeHours());
        factory.put(map, "totalHours", getTotalHours());
        factory.put(map, "runningTotalHours", getRunningTotalHours());
        factory.put(map, "totalHours2", getTotalHours2());
        factory.put(map, "runningTotalHours2", getRunningTotalHours2());
        factory.put(map, "totalBreaks", getTotalBreaks());
        factory.put(map, "runningTotalBreaks", getRunningTotalBreaks());
        factory.put(map, "runningTotalHoursTimesWages", getRunningTotalHoursTimesWages());
        factory.put(map, "runningConsecutiveDays", getRunningConsecutiveDays());
        factory.put(map, "weightedAverageHourlyWages", getWeightedAverageHourlyWages());
        factory.put(map, "previousShiftFinalStart", getPreviousShiftFinalStart());

        if (getBreakCount() > 0) {
            ArrayList list = new ArrayList<Map>();
            map.put("breaks", list);
            for (final Break b : getBreaks()) {
                list.add(b.write(factory, forStorage));
            }
        }

        return map;
    }

    /**
     * Orders shifts by user name ignoring case, then by final start, then by final end, with an
     * open shift placed after a closed one that has the same start. hashCode breaks remaining
     * ties, since a TreeSet treats a result of 0 as a duplicate. Equal objects give 0, and a
     * non-Attendance throws ClassCastException. Both shifts need a final start. calculatePayPeriod
     * relies on this order for its running totals.
     */
    @Override
    public int compareTo(Object o) {
        int result = 0;
        if (o instanceof Attendance) {
            if (!this.equals(o)) {

                result = getUser().getName().toUpperCase().compareTo(
                        ((Attendance) o).getUser().getName().toUpperCase()
                );
                if (result == 0) {
                    if(getFinalStart().getTime() < ((Attendance) o).getFinalStart().getTime()) {
                        result = -1;
                    } else if(getFinalStart().getTime() > ((Attendance) o).getFinalStart().getTime()) {
                        result = 1;
                    } else {
                        if (getFinalEnd() == null && ((Attendance) o).getFinalEnd() == null) {
                            result = 0;
                        } else if (((Attendance) o).getFinalEnd() == null || (getFinalEnd() != null && getFinalEnd().getTime() < ((Attendance) o).getFinalEnd().getTime())) {
                            result = -1;
                        } else if (getFinalEnd() == null || getFinalEnd().getTime() > ((Attendance) o).getFinalEnd().getTime()) {
                            result = 1;
                        }
                    }
                    if (result == 0) {
                        result = hashCode() < o.hashCode() ? -1 : (hashCode() == o.hashCode() ? 0 : 1);
                    }
                }
            }
        } else {
            throw new ClassCastException();
        }
        return result;
    }

    /**
     * The shift counts as open while it has neither a raw nor a reconciled end.
     */
    public boolean isClockedIn() {
        return getFinalEnd() == null;
    }

    public User getUser() {
        return user;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Accepts a start only once and only when it is non-null; later calls do nothing. Unless a
     * reconciled start exists, a start after the final end throws. For example, a 17:05 start
     * against a 17:00 end is rejected.
     */
    public void setStart(Date startTime) throws Exception {
        if (this.startTime == null && startTime != null) {
            if (startReconciledTime == null && getFinalEnd() != null && getFinalEnd().getTime() < DateUtils.stripMillis(startTime).getTime()) {
                throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
            }
            this.startTime = DateUtils.stripMillis(startTime);
            updated = true;
        }
    }

    /**
     * Follows the same rule as setStart and also records who forced the start and why. Nothing
     * happens when there is no forcing user or when a start already exists.
     */
    public void setStart(Date startTime, User forcedBy, String reason) throws Exception {
        if (forcedBy != null && this.startTime == null) {
            if (startReconciledTime == null && getFinalEnd() != null && getFinalEnd().getTime() < DateUtils.stripMillis(startTime).getTime()) {
                throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
            }
            this.startTime = DateUtils.stripMillis(startTime);
            updated = true;
            startForcedBy = forcedBy;
            startForcedReason = reason;
        }
    }

    public Date getStart() {
        return startTime;
    }

    /**
     * The reconciled start takes precedence over the clocked one. Ordering, pay-period membership
     * and the hour calculations all read this value and need it to be non-null.
     */
    public Date getFinalStart() {
        return startReconciledTime == null ? startTime : startReconciledTime;
    }

    public User getStartForcedBy() {
        return startForcedBy;
    }

    /**
     * Ignores null, so a forcing user can be replaced but never cleared through this setter.
     */
    public void setStartForcedBy(User startForcedBy) {
        if (
                startForcedBy != null
                &&
                (
                        this.startForcedBy == null ||
                        !this.startForcedBy.equals(startForcedBy)
                )
        ) {
            this.startForcedBy = startForcedBy;
            updated = true;
        }
    }

    public String getStartForcedReason() {
        return startForcedReason;
    }

    public void setStartForcedReason(String startForcedReason) {
        if (
                startForcedReason != null
                && (
                    this.startForcedReason == null ||
                    !this.startForcedReason.equals(startForcedReason)
                )
        ) {
            this.startForcedReason = startForcedReason;
            updated = true;
        }
    }

    /**
     * Records the clock-out once. Unless a reconciled end exists, an end before the final start
     * throws. A final start must already exist, because its time is read here.
     */
    public void setEnd(Date endTime) throws Exception {
        if (this.endTime == null && endTime != null) {
            if (endReconciledTime == null && DateUtils.stripMillis(endTime).getTime() < getFinalStart().getTime()) {
                throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));
            }
            this.endTime = DateUtils.stripMillis(endTime);
            updated = true;
        }
    }

    /**
     * Requires a reconciling user and throws without one. A time later than the final end is
     * rejected. Time, user and note are replaced together only when a non-null time or note
     * differs from the stored one. A null time with a new note therefore clears the reconciled
     * start, and getFinalStart falls back to the raw start.
     */
    public void setStartReconciled(Date time, User reconciledBy, String note) throws Exception {
        if (reconciledBy != null) {
            Date value = time == null ? null : DateUtils.stripMillis(time);
            if (value != null && getFinalEnd() != null) {
                if (getFinalEnd().getTime() < value.getTime()) {
                    throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
                }
            }
            if (
                    (this.startReconciledTime == null && value != null) ||
                    (this.startReconciledTime != null && value != null && !this.startReconciledTime.equals(value)) ||
                    (this.startReconciledNote == null && note != null) ||
                    (this.startReconciledNote != null && note != null && !this.startReconciledNote.equals(note))
            ) {
                this.startReconciledTime = value;
                this.startReconciledBy = reconciledBy;
                this.startReconciledNote = note;
                updated = true;
            }
        } else {
            throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));
        }
    }

    /**
     * Mirrors setStartReconciled for the end. A time before the final start is rejected, and the
     * three values change together under the same non-null difference rule.
     */
    public void setEndReconciled(Date time, User reconciledBy, String note) throws Exception {
        if (reconciledBy != null) {
            Date value = time == null ? null : DateUtils.stripMillis(time);
            if (value != null && value.getTime() < getFinalStart().getTime()) {
                throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));
            }
            if (
                    (this.endReconciledTime == null && value != null) ||
                    (this.endReconciledTime != null && value != null && !this.endReconciledTime.equals(value)) ||
                    (this.endReconciledNote == null && note != null) ||
                    (this.endReconciledNote != null && note != null && !this.endReconciledNote.equals(note))
            ) {
                this.endReconciledTime = value;
                this.endReconciledBy = reconciledBy;
                this.endReconciledNote = note;
                updated = true;
            }
        } else {
            throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));
        }
    }

    /**
     * Sets both reconciled ends in one step and validates the new end only against the new start,
     * so a shift can be moved past its old bounds. All four of start, end and both users are
     * required; otherwise it throws. Each side is replaced when it had no time or note, or when
     * either differs. Notes are stored through StringUtils.getNonNullValue.
     */
    public void setStartEndReconciled(
            Date start,
            User startReconciledBy,
            String startNote,
            Date end,
            User endReconciledBy,
            String endNote
    ) throws Exception {
        if (start != null && startReconciledBy != null && end != null && endReconciledBy != null) {
            Date startValue = DateUtils.stripMillis(start);
            Date endValue = DateUtils.stripMillis(end);
            if (endValue.getTime() < startValue.getTime()) {
                throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
            }
            if (
                    this.startReconciledTime == null ||
                    (this.startReconciledTime != null && !this.startReconciledTime.equals(startValue)) ||
                    this.startReconciledNote == null ||
                    (this.startReconciledNote != null && !this.startReconciledNote.equals(startNote))
            ) {
                this.startReconciledTime = startValue;
                this.startReconciledBy = startReconciledBy;
                this.startReconciledNote = StringUtils.getNonNullValue(startNote);
                updated = true;
            }
            if (
                    this.endReconciledTime == null ||
                    (this.endReconciledTime != null && !this.endReconciledTime.equals(endValue)) ||
                    this.endReconciledNote == null ||
                    (this.endReconciledNote != null && !this.endReconciledNote.equals(endNote))
            ) {
                this.endReconciledTime = endValue;
                this.endReconciledBy = endReconciledBy;
                this.endReconciledNote = StringUtils.getNonNullValue(endNote);
                updated = true;
            }
        } else {
            throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_START_TIME_MUST_HAVE_USER"));
        }
    }

    /**
     * Like the other plain setters, this one flags updated only on an actual change. Rereading an
     * unchanged value therefore does not mark the record as changed.
     */
    public void setCashTips(long cashTips) {
        if (this.cashTips != cashTips) {
            this.cashTips = cashTips;
            updated = true;
        }
    }

    public long getCashTips() {
        return cashTips;
    }

    public void setNonCashTips(long nonCashTips) {
        if (this.nonCashTips != nonCashTips) {
            this.nonCashTips = nonCashTips;
            updated = true;
        }
    }

    public long getNonCashTips() {
        return nonCashTips;
    }

    public void setDeliveryCharges(long deliveryCharges) {
        if (this.deliveryCharges != deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
            updated = true;
        }
    }

    public long getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setTipOut(long tipOut) {
        if (this.tipOut != tipOut) {
            this.tipOut = tipOut;
            updated = true;
        }
    }

    public long getTipOut() {
        return tipOut;
    }

    public Date getEnd() {
        return endTime;
    }

    public Date getFinalEnd() {
        return endReconciledTime == null ? (endTime == null ? null : endTime) : endReconciledTime;
    }

    public Date getStartReconciled() {
        return startReconciledTime;
    }

    /**
     * Unlike the three-argument form, this setter does not check the time against the end, does
     * not call stripMillis and does not record who reconciled. A null argument is ignored.
     */
    public void setStartReconciled(Date startReconciledTime) {
        if (
                startReconciledTime != null
                && (
                        this.startReconciledTime == null ||
                        !this.startReconciledTime.equals(startReconciledTime)
                )
        ) {
            this.startReconciledTime = startReconciledTime;
            updated = true;
        }
    }

    public User getStartReconciledBy() {
        return startReconciledBy;
    }

    public void setStartReconciledBy(User startReconciledBy) {
        if (
                startReconciledBy != null
                        && (
                        this.startReconciledBy == null ||
                                !this.startReconciledBy.equals(startReconciledBy)
                )
        ) {
            this.startReconciledBy = startReconciledBy;
            updated = true;
        }
    }

    public String getStartReconciledNote() {
        return startReconciledNote;
    }

    public Date getEndReconciled() {
        return endReconciledTime;
    }

    /**
     * Unlike the three-argument form, this setter skips the check against the start and stores the
     * time as given. A null argument is ignored.
     */
    public void setEndReconciled(Date endReconciledTime) {
        if (
                endReconciledTime != null
                && (
                        this.endReconciledTime == null ||
                        !this.endReconciledTime.equals(endReconciledTime)
                )
        ) {
            this.endReconciledTime = endReconciledTime;
            updated = true;
        }
    }

    public User getEndReconciledBy() {
        return endReconciledBy;
    }

    public void setEndReconciledBy(User endReconciledBy) {
        if (
                endReconciledBy != null
                && (
                    this.endReconciledBy == null ||
                    !this.endReconciledBy.equals(endReconciledBy)
                )
        ) {
            this.endReconciledBy = endReconciledBy;
            updated = true;
        }
    }

    public String getEndReconciledNote() {
        return endReconciledNote;
    }

    public void setEndReconciledNote(String endReconciledNote) {
        if (
                endReconciledNote != null
                        && (
                        this.endReconciledNote == null ||
                                !this.endReconciledNote.equals(endReconciledNote)
                )
        ) {
            this.endReconciledNote = endReconciledNote;
            updated = true;
        }
    }

    public void setHourlyWages(long hourlyWages) {
        if (this.hourlyWages != hourlyWages) {
            this.hourlyWages = hourlyWages;
            updated = true;
        }
    }

    /**
     * A role wage of -1 leaves the current hourly wage unchanged.
     */
    public void setHourlyWages(Role role) {
        if (role.getHourlyWages() != -1) {
            setHourlyWages(role.getHourlyWages());
        }
    }

    public long getHourlyWages() {
        return hourlyWages;
    }

    public void setTipCredit(long tipCredit) {
        if (this.tipCredit != tipCredit) {
            this.tipCredit = tipCredit;
            updated = true;
        }
    }

    public long getTipCredit() {
        return tipCredit;
    }

    public void setGrossSales(long grossSales) {
        if (this.grossSales != grossSales) {
            this.grossSales = grossSales;
            updated = true;
        }
    }

    public long getGrossSales() {
        return grossSales;
    }

    public void setTax(long tax) {
        if (this.tax != tax) {
            this.tax = tax;
            updated = true;
        }
    }

    public long getTax() {
        return tax;
    }

    public Role getRole() {
        return role;
    }

    /**
     * On a real change of role, tip credit is recomputed. A tip-credit role takes the store's
     * TIP_CREDIT parameter (0 if missing or empty); any other role gets 0. A null role is ignored,
     * and store must be set.
     */
    public void setRole(Role role) {
        if (role != null && (this.role == null || !this.role.equals(role))) {
            this.role = role;
            updated = true;
            if (role.isTipCredit()) {
                String tc = store.getParam("TIP_CREDIT");
                setTipCredit(tc == null || tc.isEmpty() ? 0 : Long.parseLong(tc));
            } else {
                setTipCredit(0);
            }
        }
    }

    public int getBreakCount() {
        return breaks.size();
    }

    /**
     * Sums each break's duration after rounding it to hundredths. A 15 minute break is 900000 ms,
     * which divided by 36000 gives 25. Open breaks add 0 because their duration is 0. Rounding
     * happens per break, so the total can differ slightly from rounding the summed milliseconds
     * once.
     */
    public int getBreaksTotal() {
        int total = 0;
        for (final Break b : breaks) {
            // Hundredths of an hour
            total += (int) Math.round(b.getDuration() / 36000.0);
        }
        return total;
    }

    public boolean contains(final Break b) {
        return breaks.contains(b);
    }

    public Iterable<Break> getBreaks() {
        return breaks;
    }

    /**
     * Replaces the whole set. A non-empty set is cleared and flagged, then each break is added and
     * re-parented to this shift.
     */
    protected void setBreaks(final Iterable<Break> breaks) {
        if (!this.breaks.isEmpty()) {
            this.breaks.clear();
            updated = true;
        }
        for (final Break b : breaks) {
            add(b);
        }
    }

    /**
     * The break is added only if no break with the same start is held. On success it is
     * re-parented to this shift.
     */
    protected void add(final Break b) {
        if (breaks.add(b)) {
            b.parent = this;
            updated = true;
        }
    }

    /**
     * Searches linearly by raw start time, not the reconciled one, under the set's lock. Returns
     * null when no break matches.
     */
    public Break getBreak(final Date startTime) {
        synchronized(breaks) {
            Break b = null;
            for(final Break current : breaks) {
                if(current.getStart().equals(startTime)) {
                    b = current;
                    break;
                }
            }
            return b;
        }
    }

    public boolean isOnBreak() {
        return getCurrentBreak() != null;
    }

    /**
     * Returns the first break in start order that has neither a raw nor a reconciled end, or null.
     * isOnBreak is built on this result.
     */
    public Break getCurrentBreak() {
        synchronized(breaks) {
            Break b = null;
            for(final Break current : breaks) {
                if(current.getFinalEnd() == null) {
                    b = current;
                    break;
                }
            }
            return b;
        }
    }

    /**
     * True when the final start lies in the closed range from start to end, with both bounds
     * included. It is false if either bound is null. Only the start is tested, so a shift crossing
     * the period end belongs entirely to the period it began in.
     */
    public boolean belongsToPayPeriod(final Date start, final Date end) {
        return
            start != null && end != null && (
                (
                        getFinalStart().equals(start) ||
                        getFinalStart().getTime() > start.getTime()
                ) && (
                        getFinalStart().equals(end) ||
                        getFinalStart().getTime() < end.getTime()
                )
            )
        ;
    }

    /**
     * Uses now as the end of an open shift. When a shift's end is not before its start, the two OR
     * tests reduce to this: the shift ends at or after start and begins at or before end. That is
     * an inclusive overlap test.
     */
    public boolean fallsWithin(final Date start, final Date end, final Date now) {
        boolean fallsWithin = false;
        if (
                start != null && end != null && now != null &&
                (
                        getFinalStart().getTime() >= start.getTime() ||
                        (getFinalEnd() == null ? now : getFinalEnd()).getTime() >= start.getTime()
                ) &&
                (
                        getFinalStart().getTime() <= end.getTime() ||
                        (getFinalEnd() == null ? now : getFinalEnd()).getTime() <= end.getTime()
                )
        ) {
            fallsWithin = true;
        }
        return fallsWithin;
    }

    public int getContainedHours(final Date start, final Date end, final Date now) {
        return getContainedHours(getFinalStart(), getFinalEnd(), start, end, now);
    }

    /**
     * Returns the overlap between the window start..end and the shift, in rounded hundredths of an
     * hour, using now as the end of an open shift. It returns 0 when start, end or now is null, or
     * when there is no overlap. Example: a shift of 09:00 to 17:00 and a window of 12:00 to 18:00
     * take the start-in-range branch with the end past the shift, giving 5 hours, 500. finalStart
     * must be non-null.
     */
    public static int getContainedHours(final Date finalStart, final Date finalEnd, final Date start, final Date end, final Date now) {
        int hours = 0;
        if (start != null && end != null && now != null) {
            Date fe = finalEnd == null ? now : finalEnd;
            if (start.getTime() >= finalStart.getTime()) {
                // Start is in range
                if (end.getTime() <= fe.getTime()) {
                    // End is contained
                    hours = Math.round((end.getTime() - start.getTime()) / 10f / 60 / 60);
                } else if (start.getTime() < fe.getTime() && end.getTime() > fe.getTime()) {
                    // End is greater than finalEnd
                    hours = Math.round((fe.getTime() - start.getTime()) / 10f / 60 / 60);
                }
            } else {
                // Start is out of range
                if (end.getTime() > finalStart.getTime() && end.getTime() <= fe.getTime()) {
                    // End is in the range
                    hours = Math.round((end.getTime() - finalStart.getTime()) / 10f / 60 / 60);
                } else if (end.getTime() > fe.getTime()) {
                    // End is greater than finalEnd
                    hours = Math.round((fe.getTime() - finalStart.getTime()) / 10f / 60 / 60);
                }
            }
        }
        return hours;

    }

    public int getRunningTotalHoursUpUntil(final Date date) {
        return getRunningTotalHoursUpUntil(runningTotalHours, getFinalStart(), date);
    }

    public int getRunningTotalHours2UpUntil(final Date date) {
        return getRunningTotalHoursUpUntil(runningTotalHours2, getFinalStart(), date);
    }

    /**
     * Adds the part of this shift worked before date to the stored running total, so a window that
     * begins mid-shift sees the hours already worked. Example: running total 3000, final start
     * 09:00 and date 11:30 give 3000 + 250 = 3250. A date at or before the start adds nothing.
     */
    public static int getRunningTotalHoursUpUntil(final int runningTotalHours, final Date finalStart, final Date date) {
        int hours = runningTotalHours;
        if (date != null && date.getTime() > finalStart.getTime()) {
            hours += Math.round((date.getTime() - finalStart.getTime()) / 10f / 60 / 60);
        }
        return hours;
    }

    /**
     * Regular hours for the part of this shift inside the window, using the running totals as they
     * stood at the window start.
     */
    public int getHours(final Date start, final Date end, final Date now) {
        return getHours(getRunningTotalHoursUpUntil(start), getRunningTotalHours2UpUntil(start), getContainedHours(start, end, now));
    }

    /**
     * Supplies this shift's stored settings and consecutive-day data to the static rule.
     */
    public int getHours(final int runningTotalHours, final int runningTotalHours2, final int currentHours) {
        return getHours(
            store,
            runningTotalHours,
            runningTotalHours2,
            currentHours,
            getRunningConsecutiveDays(),
            getRegularHours(),
            getRegularHours2(),
            getConsecutiveDaysOvertime(),
            getPreviousShiftFinalStart(),
            getFinalStart()
        );
    }

    /**
     * Regular hours of the current part, with the rules checked in this order. On a
     * consecutive-day overtime day nothing is regular. If either threshold was already reached
     * nothing is. If adding crosses regularHours2, the part up to it counts, capped at what
     * remains of regularHours. If adding crosses regularHours, the part up to it counts. Otherwise all of it
     * counts. Example: regularHours 4000, running 3800, current 825 gives 200.
     */
    public static int getHours(
            final Store store,
            final int runningTotalHours,
            final int runningTotalHours2,
            final int currentHours,
            final int runningConsecutiveDays,
            final int regularHours,
            final int regularHours2,
            final int consecutiveDaysOvertime,
            final Date previousShiftFinalStart,
            final Date finalStart
    ) {
        int hours = currentHours;
        // A consecutive-day overtime day requires four things: the rule is enabled, a previous
        // counted day exists, this shift starts on the next calendar day in the store's time zone,
        // and the streak including today reaches the limit. Example: a limit of 7 with
        // runningConsecutiveDays 6 qualifies, since 6 + 1 >= 7.
        if (
                consecutiveDaysOvertime != -1 &&
                previousShiftFinalStart != null &&
                DateUtils.isNextDay(store.getTimeZone(), previousShiftFinalStart, finalStart) &&
                runningConsecutiveDays + 1 >= consecutiveDaysOvertime
        ) {
            hours = 0;
        } else if (
                (regularHours != -1 && runningTotalHours >= regularHours) ||
                (regularHours2 != -1 && runningTotalHours2 >= regularHours2)
        ) {
            hours = 0;
        } else if (
                regularHours2 != -1 && runningTotalHours2 + currentHours > regularHours2
        ) {
            // Example: regularHours2 800, runningTotalHours2 600 and current 400 give 200, unless
            // regularHours minus runningTotalHours is smaller.
            hours = regularHours2 - runningTotalHours2;
            if (hours > regularHours - runningTotalHours) {
                hours = regularHours - runningTotalHours;
            }
        } else if (
                regularHours != -1 && runningTotalHours + currentHours > regularHours
        ) {
            hours = regularHours - runningTotalHours;
        }
        return hours;
    }

    /**
     * Window form: takes the running totals at the window start plus the hours contained in the
     * window.
     */
    public int getOvertimeHours(final Date start, final Date end, final Date now) {
        return getOvertimeHours(getRunningTotalHoursUpUntil(start), getRunningTotalHours2UpUntil(start), getContainedHours(start, end, now));
    }

    public int getOvertimeHours(final int runningTotalHours, final int runningTotalHours2, final int currentHours) {
        return getOvertimeHours(
            store,
            runningTotalHours,
            runningTotalHours2,
            currentHours,
            getRunningConsecutiveDays(),
            getRegularHours(),
            getRegularHours2(),
            getExtraOvertimeHoursThreshold(),
            getConsecutiveDaysOvertime(),
            getConsecutiveDaysOvertimeHours(),
            getPreviousShiftFinalStart(),
            getFinalStart()
        );
    }

    /**
     * Returns the overtime hours of the current part; whatever remains after regular and overtime
     * becomes extra overtime. On a consecutive-day overtime day, using the same test as getHours,
     * overtime runs up to consecutiveDaysOvertimeHours of running total. Otherwise, when the part
     * crosses regularHours or regularHours2, overtime runs from the regular limit up to
     * extraOvertimeHoursThreshold. With no crossing, overtime is 0 and all hours stay regular.
     */
    public static int getOvertimeHours(
            final Store store,
            final int runningTotalHours,
            final int runningTotalHours2,
            final int currentHours,
            final int runningConsecutiveDays,
            final int regularHours,
            final int regularHours2,
            final int extraOvertimeHoursThreshold,
            final int consecutiveDaysOvertime,
            final int consecutiveDaysOvertimeHours,
            final Date previousShiftFinalStart,
            final Date finalStart
    ) {
        int overtimeHours = 0;
        if (
                consecutiveDaysOvertime != -1 &&
                previousShiftFinalStart != null &&
                DateUtils.isNextDay(store.getTimeZone(), previousShiftFinalStart, finalStart) &&
                runningConsecutiveDays + 1 >= consecutiveDaysOvertime
        ) {
            // Example: consecutiveDaysOvertimeHours 800, running 600 and current 500 give overtime
            // 200. Regular hours are 0 on such a day, so the other 300 become extra overtime.
            if (runningTotalHours >= consecutiveDaysOvertimeHours) {
                overtimeHours = 0;
            } else if (runningTotalHours + currentHours > consecutiveDaysOvertimeHours) {
                overtimeHours = consecutiveDaysOvertimeHours - runningTotalHours;
            } else {
                overtimeHours = currentHours;
            }
        } else if (
                (runningTotalHours + currentHours > regularHours) ||
                ((regularHours2 != -1) && (runningTotalHours2 + currentHours > regularHours2))
        ) {
            // Already past regularHours, all current hours are overtime unless they pass the extra
            // threshold. Example: regular 4000, threshold 6000, running 5500 and current 1000 give
            // 500 overtime and 500 extra.
            if (runningTotalHours >= regularHours) {
                if (extraOvertimeHoursThreshold != -1 && (runningTotalHours + currentHours) > extraOvertimeHoursThreshold) {
                    if (runningTotalHours > extraOvertimeHoursThreshold) {
                        overtimeHours = 0;
                    } else {
                        overtimeHours = extraOvertimeHoursThreshold - runningTotalHours;
                    }
                } else {
                    overtimeHours = currentHours;
                }
            } else if (regularHours2 != -1 && runningTotalHours2 >= regularHours2) {
                if ((extraOvertimeHoursThreshold != -1) && ((runningTotalHours2 + currentHours - regularHours2) > extraOvertimeHoursThreshold)) {
                    if ((runningTotalHours2 - regularHours2) > extraOvertimeHoursThreshold) {
                        overtimeHours = 0;
                    } else {
                        overtimeHours = extraOvertimeHoursThreshold - (runningTotalHours2 - regularHours2);
                    }
                } else {
                    overtimeHours = currentHours;
                }
            } else if ((extraOvertimeHoursThreshold != -1) && (runningTotalHours + currentHours) > extraOvertimeHoursThreshold) {
                overtimeHours = extraOvertimeHoursThreshold - runningTotalHours - getHours(
                    store,
                    runningTotalHours,
                    runningTotalHours2,
                    currentHours,
                    runningConsecutiveDays,
                    regularHours,
                    regularHours2,
                    consecutiveDaysOvertime,
                    previousShiftFinalStart,
                    finalStart
                );
            } else {
                // Otherwise everything beyond the regular share is overtime. Example: regular
                // 4000, running 3800 and current 825 give 825 - 200 = 625.
                overtimeHours = currentHours - getHours(
                    store,
                    runningTotalHours,
                    runningTotalHours2,
                    currentHours,
                    runningConsecutiveDays,
                    regularHours,
                    regularHours2,
                    consecutiveDaysOvertime,
                    previousShiftFinalStart,
                    finalStart
                );
            }
        }
        return overtimeHours;

    }

    /**
     * Window form: takes the running totals at the window start plus the hours contained in the
     * window.
     */
    public int getExtraOvertimeHours(final Date start, final Date end, final Date now) {
        return getExtraOvertimeHours(getRunningTotalHoursUpUntil(start), getRunningTotalHours2UpUntil(start), getContainedHours(start, end, now));
    }

    /**
     * Extra overtime is defined as the remainder, so regular, overtime and extra always add up to
     * currentHours.
     */
    public int getExtraOvertimeHours(final int runningTotalHours, final int runningTotalHours2, final int currentHours) {
        return currentHours - getHours(runningTotalHours, runningTotalHours2, currentHours) - getOvertimeHours(runningTotalHours, runningTotalHours2, currentHours);
    }

    public static int getExtraOvertimeHours(
            final Store store,
            final int runningTotalHours,
            final int runningTotalHours2,
            final int currentHours,
            final int runningConsecutiveDays,
            final int regularHours,
            final int regularHours2,
            final int extraOvertimeHoursThreshold,
            final int consecutiveDaysOvertime,
            final int consecutiveDaysOvertimeHours,
            final Date previousShiftFinalStart,
            final Date finalStart
    ) {
        return
            currentHours - getHours(
                store,
                runningTotalHours,
                runningTotalHours2,
                currentHours,
                runningConsecutiveDays,
                regularHours,
                regularHours2,
                consecutiveDaysOvertime,
                previousShiftFinalStart,
                finalStart
            ) - getOvertimeHours(
                store,
                runningTotalHours,
                runningTotalHours2,
                currentHours,
                runningConsecutiveDays,
                regularHours,
                regularHours2,
                extraOvertimeHoursThreshold,
                consecutiveDaysOvertime,
                consecutiveDaysOvertimeHours,
                previousShiftFinalStart,
                finalStart
            )
        ;
    }

    /**
     * Example: 800 hundredths at 1500 plus 200 at 2000 give 1600000 over 1000, which is 1600. With
     * zero hours the division is 0 over 0, which is NaN, and Math.round turns NaN into 0.
     */
    public static long getWeightedAverageHourlyWages(long totalHoursTimesWages, int totalHours) {
        return Math.round((double)totalHoursTimesWages / (double)totalHours);
    }

    /**
     * Because extra overtime is the remainder of the other two parts, the sum returned equals
     * getContainedHours for the same window.
     */
    public int getTotalHours(final Date start, final Date end, final Date now) {
        int runningTotalHours = getRunningTotalHoursUpUntil(start);
        int runningTotalHours2 = getRunningTotalHours2UpUntil(start);
        int currentHours = getContainedHours(start, end, now);
        int hours = getHours(runningTotalHours, runningTotalHours2, currentHours);
        int overtime = getOvertimeHours(runningTotalHours, runningTotalHours2, currentHours);
        int extraOvertime = getExtraOvertimeHours(runningTotalHours, runningTotalHours2, currentHours);
        return getTotalHours(hours, overtime, extraOvertime);
    }

    public static int getTotalHours(final int hours, final int overtimeHours) {
        return hours + overtimeHours;
    }

    public static int getTotalHours(final int hours, final int overtimeHours, final int extraOvertimeHours) {
        return hours + overtimeHours + extraOvertimeHours;
    }

    /**
     * Prices the part of the shift inside the window at this shift's wage, tip credit and rates,
     * and at the stored weighted average.
     */
    public long getWages(final Date start, final Date end, final Date now) {
        return
            getWages(
                getHourlyWages(),
                getWeightedAverageHourlyWages(),
                getTipCredit(),
                getHours(start, end, now),
                getOvertimeHours(start, end, now),
                getOvertimeRate(),
                getExtraOvertimeHours(start, end, now),
                getExtraOvertimeRate()
            )
        ;
    }

    /**
     * Hours are hundredths, hence the division by 100. Example: wage 1500, tip credit 300 and
     * hours 250 give (1500 - 300) * 250 / 100 = 3000.
     */
    public static long getWages(long hourlyWages, long tipCredit, final int hours) {
        return Math.round((hourlyWages - tipCredit) * hours / 100d);
    }

    /**
     * The wage is scaled by the percent rate and rounded before tip credit is taken off. Example:
     * 1500 at rate 150 is 2250; (2250 - 300) over 500 hundredths gives 9750.
     */
    public static long getOvertimeWages(long hourlyWages, long tipCredit, final int overtimeHours, final int overtimeRate) {
        return getWages(Math.round(hourlyWages * overtimeRate / 100d), tipCredit, overtimeHours);
    }

    /**
     * Regular hours use the shift's own wage. Overtime and extra overtime use the weighted average
     * when it is non-zero, otherwise the own wage. Example: wage 1500, no average, no tip credit,
     * 4000 regular hours and 500 overtime hours at 150 give 60000 + 11250 = 71250. With 0 extra
     * hours the extra part adds 0, even when its rate is -1.
     */
    public static long getWages(
            final long hourlyWages,
            final long weightedAverageHourlyWages,
            final long tipCredit,
            final int hours,
            final int overtimeHours,
            final int overtimeRate,
            final int extraOvertimeHours,
            final int extraOvertimeRate
    ) {
        return
            getWages(hourlyWages, tipCredit, hours) +
            getOvertimeWages(
                weightedAverageHourlyWages == 0 ? hourlyWages : weightedAverageHourlyWages,
                tipCredit,
                overtimeHours,
                overtimeRate
            ) + getOvertimeWages(
                weightedAverageHourlyWages == 0 ? hourlyWages : weightedAverageHourlyWages,
                tipCredit,
                extraOvertimeHours,
                extraOvertimeRate
            )
        ;
    }

    /**
     * Returns the break with the latest start, or null when there are none. It need not be the
     * open break.
     */
    public Break getLastestBreak() {
        synchronized (breaks) {
            return breaks.isEmpty() ? null : breaks.last();
        }
    }

    /**
     * Returns the final end of the latest-starting break. It is null when there are no breaks or
     * when that break is still open.
     */
    public Date getLastestBreakEnd() {
        synchronized (breaks) {
            return breaks.isEmpty() ? null : breaks.last().getFinalEnd();
        }
    }

    /**
     * Returns the break with the earliest start, or null when there are none.
     */
    public Break getEarliestBreak() {
        synchronized(breaks) {
            return breaks.isEmpty() ? null : breaks.first();
        }
    }

    public Date getEarliestBreakStart() {
        synchronized (breaks) {
            return breaks.isEmpty() ? null : breaks.first().getFinalStart();
        }
    }

    /**
     * Builds a break parented to this shift and adds it unless one with the same start is held. A
     * held break keeps its values; read() updates those separately through getBreak.
     */
    public void add(
        User reconciledBy,
        Date startTime,
        Date endTime,
        Date startReconciledTime,
        Date endReconciledTime
    ) {
        synchronized(breaks) {
            Break b = new Break(this, reconciledBy, startTime, endTime, startReconciledTime, endReconciledTime);
            if (!breaks.contains(b)) {
                breaks.add(b);
                updated = true;
            }
        }
    }

    /**
     * Opens a break at startTime. It is ignored if a break with that start already exists.
     */
    public void add(final Date startTime) {
        synchronized(breaks) {
            Break b = new Break(this, null, startTime, null, null, null);
            if (!breaks.contains(b)) {
                breaks.add(b);
                updated = true;
            }
        }
    }

    public void add(final Date startTime, final Date endTime) {
        synchronized(breaks) {
            Break b = new Break(this, null, startTime, endTime, null, null);
            if (!breaks.contains(b)) {
                breaks.add(b);
                updated = true;
            }
        }
    }

    /**
     * Flags updated only when the break was actually held and removed.
     */
    public boolean remove(final Break b) {
        synchronized(breaks) {
            if (breaks.remove(b)) {
                updated = true;
                return true;
            } else {
                return false;
            }
        }
    }

    public Date getPayPeriodStart() {
        return payPeriodStart;
    }

    /**
     * A null date is ignored. The date is stored through stripMillis, and updated is flagged only
     * when it differs from the held one.
     */
    public void setPayPeriodStart(Date payPeriodStart) {
        if (payPeriodStart != null) {
            payPeriodStart = DateUtils.stripMillis(payPeriodStart);
            if (this.payPeriodStart == null || !this.payPeriodStart.equals(payPeriodStart)) {
                this.payPeriodStart = payPeriodStart;
                updated = true;
            }
        }
    }

    public Date getPayPeriodEnd() {
        return payPeriodEnd;
    }

    public void setPayPeriodEnd(Date payPeriodEnd) {
        if (payPeriodEnd != null) {
            payPeriodEnd = DateUtils.stripMillis(payPeriodEnd);
            if (this.payPeriodEnd == null || !this.payPeriodEnd.equals(payPeriodEnd)) {
                this.payPeriodEnd = payPeriodEnd;
                updated = true;
            }
        }
    }

    public void setOvertimeMode(String overtimeMode) {
        if (!this.overtimeMode.equals(overtimeMode)) {
            this.overtimeMode = overtimeMode;
            updated = true;
        }
    }
    public String getOvertimeMode() {
        return overtimeMode;
    }

    public void setRegularHours(int regularHours) {
        if (this.regularHours != regularHours) {
            this.regularHours = regularHours;
            updated = true;
        }
    }
    public int getRegularHours() {
        return regularHours;
    }

    public void setRegularHours2(int regularHours2) {
        if (this.regularHours2 != regularHours2) {
            this.regularHours2 = regularHours2;
            updated = true;
        }
    }
    public int getRegularHours2() {
        return regularHours2;
    }

    public void setHours(int hours) {
        if (this.hours != hours) {
            this.hours = hours;
            updated = true;
        }
    }

    public int getHours() {
        return hours;
    }

    public void setOvertimeHours(int overtimeHours) {
        if (this.overtimeHours != overtimeHours) {
            this.overtimeHours = overtimeHours;
            updated = true;
        }
    }

    public int getOvertimeHours() {
        return overtimeHours;
    }

    public void setExtraOvertimeHours(int extraOvertimeHours) {
        if (this.extraOvertimeHours != extraOvertimeHours) {
            this.extraOvertimeHours = extraOvertimeHours;
            updated = true;
        }
    }

    public int getExtraOvertimeHours() {
        return extraOvertimeHours;
    }

    public void setOvertimeRate(int overtimeRate) {
        if (this.overtimeRate != overtimeRate) {
            this.overtimeRate = overtimeRate;
            updated = true;
        }
    }
    public int getOvertimeRate() {
        return overtimeRate;
    }

    public void setOvertimeRate2(int overtimeRate2) {
        if (this.overtimeRate2 != overtimeRate2) {
            this.overtimeRate2 = overtimeRate2;
            updated = true;
        }
    }
    public int getOvertimeRate2() {
        return overtimeRate2;
    }

    public void setExtraOvertimeHoursThreshold(int extraOvertimeHoursThreshold) {
        if (this.extraOvertimeHoursThreshold != extraOvertimeHoursThreshold) {
            this.extraOvertimeHoursThreshold = extraOvertimeHoursThreshold;
            updated = true;
        }
    }
    public int getExtraOvertimeHoursThreshold() {
        return extraOvertimeHoursThreshold;
    }

    public void setConsecutiveDaysOvertimeRate(int consecutiveDaysOvertimeRate) {
        if (this.consecutiveDaysOvertimeRate != consecutiveDaysOvertimeRate) {
            this.consecutiveDaysOvertimeRate = consecutiveDaysOvertimeRate;
            updated = true;
        }
    }

    public int getConsecutiveDaysOvertimeRate() {
        return consecutiveDaysOvertimeRate;
    }

    public void setConsecutiveDaysOvertime(int consecutiveDaysOvertime) {
        if (this.consecutiveDaysOvertime != consecutiveDaysOvertime) {
            this.consecutiveDaysOvertime = consecutiveDaysOvertime;
            updated = true;
        }
    }

    public int getConsecutiveDaysOvertime() {
        return consecutiveDaysOvertime;
    }

    public void setConsecutiveDaysOvertimeHours(int consecutiveDaysOvertimeHours) {
        if (this.consecutiveDaysOvertimeHours != consecutiveDaysOvertimeHours) {
            this.consecutiveDaysOvertimeHours = consecutiveDaysOvertimeHours;
            updated = true;
        }
    }

    public int getConsecutiveDaysOvertimeHours() {
        return consecutiveDaysOvertimeHours;
    }

    public void setConsecutiveDaysOvertimeRate2(int consecutiveDaysOvertimeRate2) {
        if (this.consecutiveDaysOvertimeRate2 != consecutiveDaysOvertimeRate2) {
            this.consecutiveDaysOvertimeRate2 = consecutiveDaysOvertimeRate2;
            updated = true;
        }
    }

    public int getConsecutiveDaysOvertimeRate2() {
        return consecutiveDaysOvertimeRate2;
    }

    public void setRunningConsecutiveDays(int runningConsecutiveDays) {
        if (this.runningConsecutiveDays != runningConsecutiveDays) {
            this.runningConsecutiveDays = runningConsecutiveDays;
            updated = true;
        }
    }

    public int getRunningConsecutiveDays() {
        return runningConsecutiveDays;
    }

    public void setWeightedAverageHourlyWages(long weightedAverageHourlyWages) {
        if (this.weightedAverageHourlyWages != weightedAverageHourlyWages) {
            this.weightedAverageHourlyWages = weightedAverageHourlyWages;
            updated = true;
        }
    }
    public long getWeightedAverageHourlyWages() {
        return weightedAverageHourlyWages;
    }

    public void setExtraOvertimeRate(int extraOvertimeRate) {
        if (this.extraOvertimeRate != extraOvertimeRate) {
            this.extraOvertimeRate = extraOvertimeRate;
            updated = true;
        }
    }
    public int getExtraOvertimeRate() {
        return extraOvertimeRate;
    }

    public void setTotalHours(int totalHours) {
        if (this.totalHours != totalHours) {
            this.totalHours = totalHours;
            updated = true;
        }
    }
    public int getTotalHours() {
        return totalHours;
    }

    public void setTotalHours2(int totalHours2) {
        if (this.totalHours2 != totalHours2) {
            this.totalHours2 = totalHours2;
            updated = true;
        }
    }
    public int getTotalHours2() {
        return totalHours2;
    }

    public void setRunningTotalHours(int runningTotalHours) {
        if (this.runningTotalHours != runningTotalHours) {
            this.runningTotalHours = runningTotalHours;
            updated = true;
        }
    }
    public int getRunningTotalHours() {
        return runningTotalHours;
    }

    public void setRunningTotalHours2(int runningTotalHours2) {
        if (this.runningTotalHours2 != runningTotalHours2) {
            this.runningTotalHours2 = runningTotalHours2;
            updated = true;
        }
    }
    public int getRunningTotalHours2() {
        return runningTotalHours2;
    }

    public void setRunningTotalHoursTimesWages(long runningTotalHoursTimesWages) {
        if (this.runningTotalHoursTimesWages != runningTotalHoursTimesWages) {
            this.runningTotalHoursTimesWages = runningTotalHoursTimesWages;
            updated = true;
        }
    }
    public long getRunningTotalHoursTimesWages() {
        return runningTotalHoursTimesWages;
    }

    public void setTotalBreaks(int totalBreaks) {
        if (this.totalBreaks != totalBreaks) {
            this.totalBreaks = totalBreaks;
            updated = true;
        }
    }
    public int getTotalBreaks() {
        return totalBreaks;
    }

    public void setRunningTotalBreaks(int runningTotalBreaks) {
        if (this.runningTotalBreaks != runningTotalBreaks) {
            this.runningTotalBreaks = runningTotalBreaks;
            updated = true;
        }
    }
    public int getRunningTotalBreaks() {
        return runningTotalBreaks;
    }

    public Date getPreviousShiftFinalStart() {
        return previousShiftFinalStart;
    }

    public void setPreviousShiftFinalStart(Date previousShiftFinalStart) {
        if (previousShiftFinalStart != null) {
            previousShiftFinalStart = DateUtils.stripMillis(previousShiftFinalStart);
            if (this.previousShiftFinalStart == null || !this.previousShiftFinalStart.equals(previousShiftFinalStart)) {
                this.previousShiftFinalStart = previousShiftFinalStart;
                updated = true;
            }
        }
    }

    /**
     * Recomputes pay-period figures for each shift in the set whose final start lies in the
     * period, visiting them in the set's order; the running totals assume that order. Missing
     * settings are filled from store parameters. Each shift then gets its worked hours, running
     * totals, and its split into regular, overtime and extra. A second pass stores the period's
     * weighted average wage on the same shifts. Totals carry across every shift of the set that
     * falls in the period.
     */
    public static void calculatePayPeriod(
            final Store store,
            final TreeSet<Attendance> attendances,
            final Date payPeriodStart,
            final Date payPeriodEnd
    ) {

        int totalHours = 0;
        int totalHours2 = 0;
        int totalBreaks = 0;
        // When CLOCK_IN_OUT_IGNORE_BREAKS is true, breaks stay inside the paid hours. Any other
        // value, including a missing parameter, makes breaks get deducted.
        boolean ignoreBreaks = Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));
        // lastClockIn is the final start of the first shift with hours on the latest counted day.
        // lastAttendance is the previous shift handled in this period.
        Date lastClockIn = null;
        Attendance lastAttendance = null;
        int consecutiveDayCount = 0;
        long totalHoursTimesWages = 0;
        long weightedAvgHr = 0;
        int grandTotalHours = 0;

        for (Attendance attendance : attendances) {

            if (attendance.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) {

                attendance.setPayPeriodStart(payPeriodStart);
                attendance.setPayPeriodEnd(payPeriodEnd);

                // Settings already on a shift win; only -1, or an empty mode, takes the store
                // parameter. Hour thresholds are given in whole hours and scaled by 100. Without
                // REGULAR_HOURS the limit is 4000, and without OVERTIME_RATE the rate is 100. The
                // other settings stay -1, which disables regularHours2, the extra threshold and
                // the consecutive-day rule in the hour calculations.
                if (attendance.getOvertimeMode().equals("")) {
                    attendance.setOvertimeMode(store.getParam("OVERTIME_MODE") == null ? "" : store.getParam("OVERTIME_MODE"));
                }
                if (attendance.getRegularHours() == -1) {
                    attendance.setRegularHours(store.getParam("REGULAR_HOURS") == null ? (40 * 100) : (Integer.parseInt(store.getParam("REGULAR_HOURS")) * 100));
                }
                if (attendance.getOvertimeRate() == -1) {
                    attendance.setOvertimeRate(store.getParam("OVERTIME_RATE") == null ? 100 : Integer.parseInt(store.getParam("OVERTIME_RATE")));
                }
                if (attendance.getRegularHours2() == -1) {
                    attendance.setRegularHours2(store.getParam("REGULAR_HOURS_2") == null ? -1 : (Integer.parseInt(store.getParam("REGULAR_HOURS_2")) * 100));
                }
                if (attendance.getOvertimeRate2() == -1) {
                    attendance.setOvertimeRate2(store.getParam("OVERTIME_RATE_2") == null ? -1 : Integer.parseInt(store.getParam("OVERTIME_RATE_2")));
                }
                if (attendance.getExtraOvertimeHoursThreshold() == -1) {
                    attendance.setExtraOvertimeHoursThreshold(store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD") == null ? -1 : (Integer.parseInt(store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD")) * 100));
                }
                if (attendance.getExtraOvertimeRate() == -1) {
                    attendance.setExtraOvertimeRate(store.getParam("EXTRA_OVERTIME_RATE") == null ? -1 : Integer.parseInt(store.getParam("EXTRA_OVERTIME_RATE")));
                }
                if (attendance.getConsecutiveDaysOvertime() == -1) {
                    attendance.setConsecutiveDaysOvertime(store.getParam("CONSECUTIVE_DAYS_OVERTIME") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME")));
                }
                if (attendance.getConsecutiveDaysOvertimeHours() == -1) {
                    attendance.setConsecutiveDaysOvertimeHours(store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS") == null ? -1 : (Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS")) * 100));
                }
                if (attendance.getConsecutiveDaysOvertimeRate() == -1) {
                    attendance.setConsecutiveDaysOvertimeRate(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE")));
                }
                if (attendance.getConsecutiveDaysOvertimeRate2() == -1) {
                    attendance.setConsecutiveDaysOvertimeRate2(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2")));
                }

                // In DW mode, running hours and breaks restart at the first shift and at each
                // shift on a new day, so regularHours acts as a daily limit. totalHours2 and the
                // grand total are not reset.
                if (
                        attendance.getOvertimeMode().equals("DW") &&
                        (
                                lastClockIn == null ||
                                !DateUtils.isSameDay(
                                        store.getTimeZone(),
                                        lastClockIn,
                                        attendance.getFinalStart()
                                )
                        )
                ) {
                    totalHours = 0;
                    totalBreaks = 0;
                }

                // A shift's break hundredths count toward the break totals even when breaks are
                // not deducted from its hours.
                int breaks = attendance.getBreaksTotal();
                attendance.setTotalBreaks(breaks);
                totalBreaks += breaks;

                // Hundredths of an hour
                int hours = attendance.getFinalEnd() == null ? 0 : (int) Math.round((attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime()) / 36000.0);
                // An open shift counts 0 hours. Example: 09:00 to 17:30 is 30600000 ms, or 850
                // hundredths; deducting a 25 break leaves 825. The result is clamped at 0.
                if (!ignoreBreaks) {
                    hours -= breaks;
                    if (hours < 0) {
                        hours = 0;
                    }
                }
                // A later shift on the same day inherits the previous-day start of the shift
                // before it, so shifts sharing a day look back to the same earlier day. Otherwise
                // the last counted clock-in is used, which at this point has not yet been updated
                // for this shift.
                if (
                        lastAttendance != null &&
                        DateUtils.isSameDay(
                            store.getTimeZone(),
                            lastAttendance.getFinalStart(),
                            attendance.getFinalStart()
                        )
                ) {
                    attendance.setPreviousShiftFinalStart(
                        lastAttendance.getPreviousShiftFinalStart()
                    );
                } else {
                    attendance.setPreviousShiftFinalStart(lastClockIn);
                }
                // Only shifts with hours advance the streak. The first shift or a next-day shift
                // extends it and moves lastClockIn. A same-day shift leaves both alone. A gap
                // restarts the count at 1. Example: work Monday and Tuesday, skip Wednesday, work
                // Thursday, and the counts are 1, 2, then 1.
                if (hours > 0) {
                    if (
                            lastClockIn == null ||
                            DateUtils.isNextDay(store.getTimeZone(), lastClockIn, attendance.getFinalStart())
                    ) {
                        consecutiveDayCount++;
                        lastClockIn = attendance.getFinalStart();
                    } else if (!DateUtils.isSameDay(
                            store.getTimeZone(),
                            lastClockIn,
                            attendance.getFinalStart()
                    )) {
                        consecutiveDayCount = 1;
                        lastClockIn = attendance.getFinalStart();
                    }
                }
                // The running totals stored here exclude this shift. runningConsecutiveDays
                // excludes today, hence the minus one.
                attendance.setRunningTotalHours(totalHours);
                attendance.setRunningTotalHours2(totalHours2);
                attendance.setRunningTotalBreaks(totalBreaks);
                attendance.setRunningConsecutiveDays(consecutiveDayCount - 1);
                attendance.setHours(
                    attendance.getHours(
                        totalHours,
                        totalHours2,
                        hours
                    )
                );
                attendance.setOvertimeHours(
                    attendance.getOvertimeHours(
                        totalHours,
                        totalHours2,
                        hours
                    )
                );
                // Extra overtime is the remainder of this shift's hours after regular and
                // overtime.
                attendance.setExtraOvertimeHours(
                    hours - attendance.getHours() - attendance.getOvertimeHours()
                );
                // Stored before this shift's own hours-times-wage product is added, like the other
                // running totals.
                attendance.setRunningTotalHoursTimesWages(totalHoursTimesWages);

                // totalHours2 grows only by regular hours, so regularHours2 is compared with
                // accumulated regular time. The wage product and grand total use all hours, which
                // gives the weighted average.
                totalHours += hours;
                totalHours2 += attendance.getHours();
                totalHoursTimesWages += hours * attendance.getHourlyWages();
                grandTotalHours += hours;

                attendance.setTotalHours(
                    getTotalHours(
                        attendance.getHours(),
                        attendance.getOvertimeHours(),
                        attendance.getExtraOvertimeHours()
                    )
                );
                lastAttendance = attendance;
            }
        }

        // Computed after the loop, so every shift in the period gets the same rate, including the
        // ones handled earlier.
        weightedAvgHr = getWeightedAverageHourlyWages(totalHoursTimesWages, grandTotalHours);

        for (Attendance attendance : attendances) {
            if (attendance.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) {
                attendance.setWeightedAverageHourlyWages(weightedAvgHr);
            }
        }
    }

    /**
     * One break inside a shift, with raw and reconciled start and end; reconciled values, when
     * set, win in getFinalStart and getFinalEnd. parent links back to the shift so that setter
     * changes flag the shift as updated. The shift's set orders and identifies breaks by start
     * time.
     */
    public static class Break extends MappableAdapter implements Comparable {

        protected User reconciledBy;
        protected Date startTime;
        protected Date endTime;
        protected Date startReconciledTime;
        protected Date endReconciledTime;
        protected Attendance parent;

        /**
         * Null times stay null, and the others are stored through stripMillis. The constructor
         * does not add the break to the shift's set.
         */
        public Break(
                final Attendance attendance,
                final User reconciledBy,
                final Date startTime,
                final Date endTime,
                final Date startReconciledTime,
                final Date endReconciledTime
        ) {
            this.reconciledBy = reconciledBy;
            this.startTime = startTime == null ? null : DateUtils.stripMillis(startTime);
            this.endTime = endTime == null ? null : DateUtils.stripMillis(endTime);
            this.startReconciledTime = startReconciledTime == null ? null : DateUtils.stripMillis(startReconciledTime);
            this.endReconciledTime = endReconciledTime == null ? null : DateUtils.stripMillis(endReconciledTime);
            parent = attendance;
        }

        /**
         * Applies the map through the setters, which ignore null values, so keys missing from the
         * map keep the existing values.
         */
        @Override
        public void read(final MappingFactory factory, final Map map) throws Exception {
            super.read(factory, map);
            if (map.get("reconciledBy") != null) {
                setReconciledBy(factory.get(User.class, factory.getLong(map, "reconciledBy"), factory.getString(map, "@url")));
            }
            setStart(factory.getDate(map, "startTime"));
            setEnd(factory.getDate(map, "endTime"));
            setStartReconciled(factory.getDate(map, "startReconciledTime"));
            setEndReconciled(factory.getDate(map, "endReconciledTime"));
        }

        /**
         * reconciledBy is written only when set. All four times are written even when they are
         * null.
         */
        @Override
        public Map write(final MappingFactory factory, final boolean forStorage) {
            Map map = super.write(factory, forStorage);
            if (getReconciledBy() != null) {
                factory.put(map, "reconciledBy", getReconciledBy().getId());
            }
            factory.put(map, "startTime", getStart());
            factory.put(map, "endTime", getEnd());
            factory.put(map, "startReconciledTime", getStartReconciled());
            factory.put(map, "endReconciledTime", getEndReconciled());
            return map;
        }

        public User getReconciledBy() {
            return reconciledBy;
        }

        public void setReconciledBy(User reconciledBy) {
            if ((this.reconciledBy == null && reconciledBy != null) || (this.reconciledBy != null && reconciledBy != null && !this.reconciledBy.equals(reconciledBy))) {
                this.reconciledBy = reconciledBy;
                if (parent != null) {
                    parent.updated = true;
                }
            }
        }

        public Date getStart() {
            return startTime;
        }

        /**
         * Ignores null and equal values. A change marks the parent shift as updated when there is
         * a parent.
         */
        public void setStart(Date startTime) {
            Date s = startTime == null ? null : DateUtils.stripMillis(startTime);
            if ((this.startTime == null && s != null) || (this.startTime != null && s != null && !this.startTime.equals(s))) {
                this.startTime = s;
                if (parent != null) {
                    parent.updated = true;
                }
            }
        }

        public Date getFinalStart() {
            return startReconciledTime == null ? startTime : startReconciledTime;
        }

        public Date getEnd() {
            return endTime;
        }

        public void setEnd(Date endTime) {
            Date e = endTime == null ? null : DateUtils.stripMillis(endTime);
            if ((this.endTime == null && e != null) || (this.endTime != null && e != null && !this.endTime.equals(e))) {
                this.endTime = e;
                if (parent != null) {
                    parent.updated = true;
                }
            }
        }

        public Date getFinalEnd() {
            return endReconciledTime == null ? (endTime == null ? null : endTime) : endReconciledTime;
        }

        public Date getStartReconciled() {
            return startReconciledTime;
        }

        public void setStartReconciled(Date startReconciledTime) {
            Date s = startReconciledTime == null ? null : DateUtils.stripMillis(startReconciledTime);
            if ((this.startReconciledTime == null && s != null) || (this.startReconciledTime != null && s != null && !this.startReconciledTime.equals(s))) {
                this.startReconciledTime = s;
                if (parent != null) {
                    parent.updated = true;
                }
            }
        }

        public Date getEndReconciled() {
            return endReconciledTime;
        }

        public void setEndReconciled(Date endReconciledTime) {
            Date e = endReconciledTime == null ? null : DateUtils.stripMillis(endReconciledTime);
            if ((this.endReconciledTime == null && e != null) || (this.endReconciledTime != null && e != null && !this.endReconciledTime.equals(e))) {
                this.endReconciledTime = e;
                parent.updated = true;
            }
        }

        /**
         * Two breaks are equal when both have a start and the starts are the same instant. End and
         * reconciled times are ignored. This is what limits the shift's set to one break per start
         * time.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || (!getClass().isInstance(o) && !o.getClass().isInstance(this))) {
                return false;
            }
            if (startTime != null && ((Break) o).startTime != null && startTime.equals(((Break) o).startTime)) {
                return true;
            }
            return false;
        }

        /**
         * Orders breaks by raw start time. Equal breaks give 0, and a non-Break throws
         * ClassCastException. Both breaks need a non-null start.
         */
        @Override
        public int compareTo(Object o) {
            int result = 0;
            if (o instanceof Break) {
                if (!this.equals(o)) {

                    if(getStart().getTime() < ((Break) o).getStart().getTime()) {
                        result = -1;
                    } else if(getStart().getTime() > ((Break) o).getStart().getTime()) {
                        result = 1;
                    } else {
                        if (getEnd() == null || (((Break) o).getEnd() != null && getEnd().getTime() < ((Break) o).getEnd().getTime())) {
                            result = -1;
                        } else if (((Break) o).getEnd() == null || getEnd().getTime() > ((Break) o).getEnd().getTime()) {
                            result = 1;
                        }
                    }
                    if (result == 0) {
                        result = hashCode() < o.hashCode() ? -1 : (hashCode() == o.hashCode() ? 0 : 1);
                    }
                }
            } else {
                throw new ClassCastException();
            }
            return result;
        }

        /**
         * Returns the milliseconds from final start to final end, or 0 while the break has no end.
         * getBreaksTotal converts this into hundredths of an hour.
         */
        public long getDuration() {
            long duration = 0;
            if (endTime != null || endReconciledTime != null) {
                duration = (endReconciledTime == null ? endTime.getTime() : endReconciledTime.getTime()) - (startReconciledTime == null ? startTime.getTime() : startReconciledTime.getTime());
            }
            return duration;
        }

        /**
         * Checks that the proposed range newStart..newEnd overlaps no other break of the parent.
         * Breaks with zero duration, including open ones, are skipped. Bounds are inclusive, so a
         * break from 12:00 to 12:30 rejects a new one starting at 12:30. Requires a parent and
         * non-null arguments.
         */
        public boolean validate(Date newStart, Date newEnd) {
            boolean valid = true;
            for (final Break current : parent.breaks) {
                if (current.getDuration() == 0) {
                    continue;
                }
                Date s = current.getStartReconciled() == null ? current.getStart() : current.getStartReconciled();
                Date e = current.getEndReconciled() == null ? current.getEnd() : current.getEndReconciled();
                if (current != this && s.getTime() <= newEnd.getTime() && e.getTime() >= newStart.getTime()) {
                    valid = false;
                    break;
                }
            }
            return valid;
        }
    }
}
