package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.Attendance.Break;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Time and attendance (MODULE_TIME_ATTENDANCE) as the login screen and the attendance table send
 * it, with the clock-ins and clock-outs going to the store server stand-in.
 */
class AttendanceTest {
    private static final long CORA = CashTestSupport.CASHIER;
    private Store store;

    @BeforeEach
    void cashier() throws Exception {
        store = CashTestSupport.store("MODULE_TIME_ATTENDANCE", "true");
        UiTestSupport.newOrderManager();
        UiTestSupport.login(CORA);
        CashTestSupport.printed();
    }

    @AfterAll
    static void restore() throws Exception {
        CashTestSupport.restore();
    }

    /**
     * Clock in (recorded by the server), a break started and ended from the login screen, and a
     * clock-out that first asks a user who reports tips for them (ClockOutTips) and then records
     * them.
     */
    @Test
    void clockInTakeABreakAndClockOut() throws Exception {
        long now = System.currentTimeMillis();
        Date start = new Date(now - now % 1000);
        Attendance attendance = clockIn(start);
        assertTrue(attendance.getId() > 0);
        assertEquals(start, attendance.getFinalStart());
        assertTrue(bool("/ui/attendance/" + CORA + "/clockIn"));
        assertTrue(bool("/ui/store/isClockedIn/" + CORA));

        assertFalse(bool("/ui/attendance/" + CORA + "/isOnBreak"));
        assertSuccess(get("/ui/attendance/" + CORA + "/break"));
        assertTrue(bool("/ui/attendance/" + CORA + "/isOnBreak"));
        assertSuccess(get("/ui/attendance/" + CORA + "/break"));
        assertFalse(bool("/ui/attendance/" + CORA + "/isOnBreak"));
        List<Break> breaks = new ArrayList<>();
        attendance.getBreaks().forEach(breaks::add);
        assertEquals(1, breaks.size());
        assertNotNull(breaks.get(0).getFinalEnd());

        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        Status prompt = clockOut(clockOut);
        assertTrue(prompt.isError());
        assertEquals("0", ((Map) ((MappableMap) prompt.getStatus()).getMap().get("promptForTips")).get("nonCashTips"));
        assertTrue(bool("/ui/attendance/" + CORA + "/clockIn"));
        Attendance clockedOut = (Attendance) clockOut(tips(clockOut, 700, 100)).getStatus();
        assertNotNull(clockedOut.getFinalEnd());
        assertEquals(700, clockedOut.getCashTips());
        assertEquals(100, clockedOut.getTipOut());
        assertFalse(bool("/ui/attendance/" + CORA + "/clockIn"));
    }

    /**
     * The attendance table lists the day's records; an edit (earlier start, cash tips) is
     * reconciled on the record by the editing user, and print sends the list to the receipt
     * printer.
     */
    @Test
    void attendanceReviewEditsARecordAndPrintsTheDay() throws Exception {
        Attendance attendance = clockIn(new Date());
        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        assertTrue(clockOut(tips(clockOut, 0, 0)).isSuccess());

        com.selnoto.touchscreen.ui.Attendance row = null;
        for (Mappable mappable : UiTestSupport.send("GET", "/ui/attendance", null, null).getMappables()) {
            com.selnoto.touchscreen.ui.Attendance candidate = (com.selnoto.touchscreen.ui.Attendance) mappable;
            row = candidate.getId() == attendance.getId() ? candidate : row;
        }
        assertEquals("Cora Cashier", row.getUserName());
        Date earlier = minutesAgo(30);
        row.setStartTime(earlier);
        row.setCashTips(500);
        List<Mappable> answer = UiTestSupport.send("PUT", "/ui/attendance", row, null).getMappables();

        assertTrue(answer.stream().anyMatch(m -> ((com.selnoto.touchscreen.ui.Attendance) m).getId() == attendance.getId()
                && ((com.selnoto.touchscreen.ui.Attendance) m).getStartTime().equals(earlier)));
        assertEquals(earlier, attendance.getFinalStart());
        assertEquals(CORA, attendance.getStartReconciledBy().getId());
        assertEquals(500, attendance.getCashTips());

        assertEquals(Boolean.TRUE, ((MappableBoolean) get("/ui/attendance/print/all")).getValue());
        String printed = CashTestSupport.printed();
        assertTrue(printed.contains("Cora Cashier") && printed.contains("Tips: 5.00"), printed);
    }

    /**
     * An edit the record refuses (both times changed, the clock-in after the clock-out) is
     * answered with the error, not with the day's list as if it had been saved.
     */
    @Test
    void aRefusedEditIsAnsweredWithTheError() throws Exception {
        Attendance attendance = clockIn(new Date());
        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        assertTrue(clockOut(tips(clockOut, 0, 0)).isSuccess());

        com.selnoto.touchscreen.ui.Attendance row = (com.selnoto.touchscreen.ui.Attendance) UiTestSupport.send("GET", "/ui/attendance", null, null)
                .getMappables().stream().filter(m -> ((com.selnoto.touchscreen.ui.Attendance) m).getId() == attendance.getId()).findFirst().get();
        row.setStartTime(minutesAgo(10));
        row.setEndTime(minutesAgo(20));
        Mappable answer = UiTestSupport.send("PUT", "/ui/attendance", row, null).getMappable();
        assertTrue(answer instanceof Status && ((Status) answer).isError(), String.valueOf(answer));
    }

    /**
     * A row of the attendance table sent as a map, as to another terminal's screen, keeps the id
     * of its user, which the table's clock-out is addressed to.
     */
    @Test
    void anAttendanceRowReadFromItsMapKeepsItsUser() throws Exception {
        Attendance attendance = clockIn(new Date());
        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        assertTrue(clockOut(tips(clockOut, 0, 0)).isSuccess());
        com.selnoto.touchscreen.ui.Attendance row = (com.selnoto.touchscreen.ui.Attendance) UiTestSupport.send("GET", "/ui/attendance", null, null)
                .getMappables().stream().filter(m -> ((com.selnoto.touchscreen.ui.Attendance) m).getId() == attendance.getId()).findFirst().get();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

        assertEquals(CORA, factory.create(com.selnoto.touchscreen.ui.Attendance.class, row.write(factory, false)).getUserId());
    }

    /**
     * Daily-weekly overtime (8 hours a day, 40 a week): with 6 hours worked today and 35 this
     * week, a 6-hour shift crosses the weekly limit, and only the 2 hours left of the day are
     * regular.
     */
    @Test
    void aShiftCrossingTheWeeklyLimitIsRegularOnlyUpToTheDailyRest() {
        assertEquals(200, Attendance.getHours(store, 600, 3500, 600, 0, 800, 4000, -1, null, new Date()));
    }

    private Attendance clockIn(Date date) throws Exception {
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(date);
        get("/ui/user/" + CORA + "/lock");
        try {
            Status status = (Status) UiTestSupport.send("POST", "/ui/attendance/" + CORA + "/clockIn", clockIn, null).getMappable();
            assertTrue(status.isSuccess(), status.getMessage());
            return (Attendance) status.getStatus();
        } finally {
            get("/ui/user/" + CORA + "/unlock");
        }
    }

    private Status clockOut(ClockOut clockOut) throws Exception {
        get("/ui/user/" + CORA + "/lock");
        try {
            return (Status) UiTestSupport.send("POST", "/ui/attendance/" + CORA + "/clockOut", clockOut, null).getMappable();
        } finally {
            get("/ui/user/" + CORA + "/unlock");
        }
    }

    /**
     * What ClockOutTips gives back: the amounts entered, none of them left out.
     */
    private static ClockOut tips(ClockOut clockOut, long cashTips, long tipOut) {
        clockOut.setCashTips(cashTips);
        clockOut.setNonCashTips(0L);
        clockOut.setTipOut(tipOut);
        clockOut.setDeliveryCharges(0L);
        return clockOut;
    }

    private static void assertSuccess(Mappable status) {
        assertTrue(((Status) status).isSuccess(), ((Status) status).getMessage());
    }

    private static boolean bool(String endpoint) throws Exception {
        return ((MappableBoolean) get(endpoint)).getValue();
    }

    private static Mappable get(String endpoint) throws Exception {
        return UiTestSupport.send("GET", endpoint, null, null).getMappable();
    }

    /**
     * A whole minute, as the attendance table edits and compares times.
     */
    private static Date minutesAgo(int minutes) {
        long now = System.currentTimeMillis();
        return new Date(now - now % 60000L - minutes * 60000L);
    }
}
