/*
 * Shows staff attendance records in a sortable, multi-select table with tabs that narrow the rows
 * to all records, those still clocked in, or those on an open break. Each tab change sets the
 * filter field and refetches the full list from /ui/attendance. fillTable then applies the filter
 * on the client, building one row per matching record. Cell clicks decide which action buttons are
 * enabled, and the clock-out and edit actions send changes for the selected rows to the server.
 * The filter field is the shared state: it selects rows in fillTable and picks the path segment
 * that print sends.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Attendance;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttendanceTable extends Container implements Table.CellListener {
    
    /**
     * The print path sends the server's name for the filter ("all", "clockedIn", "breaks"), taken
     * by these values as an index.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_CLOCKED_IN = 1;
    private static final int FILTER_BREAKS = 2;
    private final SelnotoTab tabs = new SelnotoTab();
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final int m = Utilities.getMargin();
    private final Table table;
    private final SelnotoButton clockOutButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("CLOCK_OUT").toUpperCase()).addActionListener(event->clockOut()).build();
    private final SelnotoButton editButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("EDIT").toUpperCase()).addActionListener(event->edit()).build();
    /**
     * One width and one alignment per header column, in header order; the widths sum to 100, and
     * the three tip columns are right aligned.
     */
    private final int[] widths = new int[]{20, 15, 15, 9, 10, 10, 7, 7, 7};
    private final int[] alignments = new int[]{Table.LEFT, Table.LEFT, Table.LEFT, Table.LEFT, Table.LEFT, Table.LEFT, Table.RIGHT, Table.RIGHT, Table.RIGHT};
    /**
     * Starts on clocked-in; only the tab callbacks change it afterwards.
     */
    private int filter = FILTER_CLOCKED_IN;
    
    public AttendanceTable(int width) {
        this(width, false);
    }
    
    public AttendanceTable(int width, boolean isClockOut) {
        super(new BorderLayout());
        Container bottomButtons = new Container(BoxLayout.xCenter());
        Label server = new Label(ResourceBundle.getInstance().getString("SERVER"));
        Label clockIn = new Label(ResourceBundle.getInstance().getString("CLOCK_IN"));
        Label clockOut = new Label(ResourceBundle.getInstance().getString("CLOCK_OUT"));
        Label hours = new Label(ResourceBundle.getInstance().getString("HOURS"));
        Label totalHours = new Label(ResourceBundle.getInstance().getString("TOTAL_HOURS"));
        Label overtimeHours = new Label(ResourceBundle.getInstance().getString("OVERTIME_HOURS"));
        Label cashTips = new Label(ResourceBundle.getInstance().getString("CASH_TIPS"));
        Label nonCashTips = new Label(ResourceBundle.getInstance().getString("NON_CASH_TIPS"));
        Label tipOut = new Label(ResourceBundle.getInstance().getString("TIP_OUT"));
        Component []headerComponents = new Component[] {server, clockIn, clockOut, hours, totalHours, overtimeHours, cashTips, nonCashTips, tipOut};
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel().addActionListener(event->Utilities.close(this)).build();
        new SelnotoButton.Builder();
        SelnotoButton printButton = SelnotoButton.Builder.print().addActionListener(ev->print()).build();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();

        server.getAllStyles().setFont(font);
        clockIn.getAllStyles().setFont(font);
        clockOut.getAllStyles().setFont(font);
        
        hours.getAllStyles().setFont(font);
        totalHours.getAllStyles().setFont(font);
        overtimeHours.getAllStyles().setFont(font);
        cashTips.getAllStyles().setFont(font);
        nonCashTips.getAllStyles().setFont(font);
        tipOut.getAllStyles().setFont(font);
        
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clockIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clockOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        hours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        overtimeHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nonCashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        server.setEndsWith3Points(true);
        clockIn.setEndsWith3Points(true);
        clockOut.setEndsWith3Points(true);
        
        hours.setEndsWith3Points(true);
        totalHours.setEndsWith3Points(true);
        overtimeHours.setEndsWith3Points(true);
        cashTips.setEndsWith3Points(true);
        nonCashTips.setEndsWith3Points(true);
        tipOut.setEndsWith3Points(true);
        
        // The table gets the header labels with the widths and alignments above. It is
        // multi-select only and has this class as its cell listener, so every click lands in
        // onCellClicked.
        table = new Table(headerComponents, widths, alignments, width, 0);
        table.setMultiselectOnly(true);
        table.setCellListener(this);
        table.setSortingEnabled(true);
        // Columns 1 and 2 are the clock-in and clock-out times. They sort as times, because their
        // "MMM dd yyyy" text does not sort chronologically as a string.
        table.setColumnSort(1, Table.timeSort());
        table.setColumnSort(2, Table.timeSort());
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        
        tabs.setName("ATTENDANCE_TABS");
        // In clock-out mode the All tab is left out, so the tab indexes shift down by one.
        if (!isClockOut) {
            tabs.add(ResourceBundle.getInstance().getString("ALL").toUpperCase(), ()->setAll());
        }
        tabs.add(ResourceBundle.getInstance().getString("CLOCKED_IN").toUpperCase(), ()->setClockedIn());
        tabs.add(ResourceBundle.getInstance().getString("BREAK").toUpperCase(), ()->setBreak());
        tabs.setFontColor(Utilities.FONT_COLOR);
        // In clock-out mode, index 0 is the Clocked In tab, since All was not added; otherwise
        // index 1 is Clocked In. Either way the Clocked In tab is selected, matching the filter's
        // default.
        tabs.setSelected(isClockOut ? FILTER_ALL : FILTER_CLOCKED_IN);
        
        // Both actions need a selection, so they start disabled until onCellClicked enables them.
        clockOutButton.setEnabled(false);
        editButton.setEnabled(false);
        
        bottomButtons.getAllStyles().setMarginTop(m);
        bottomButtons.add(scrollUp);
        // Only users granted RECONCILE_SCHEDULE get the clock-out and edit buttons on screen. For
        // others the buttons still exist and are toggled but are never added.
        if (Manager.getUser().isGranted("RECONCILE_SCHEDULE")) {
            bottomButtons.addAll(clockOutButton, editButton);
        }
        bottomButtons.addAll(printButton, cancelButton, scrollDown);
        
        add(BorderLayout.NORTH, tabs);
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, bottomButtons);
        // The first load runs here, with filter still at its clocked-in default.
        fillTable();
    }
    
    /**
     * Each tab callback sets the filter and turns edit off because the rows are about to be
     * rebuilt. It then refetches the whole list; the server is queried every time, and the
     * filtering happens in fillTable(ArrayList).
     */
    private void setAll() {
        filter = FILTER_ALL;
        editButton.setEnabled(false);
        fillTable();
    }
    
    private void setClockedIn() {
        filter = FILTER_CLOCKED_IN;
        editButton.setEnabled(false);
        fillTable();
    }
    
    private void setBreak() {
        filter = FILTER_BREAKS;
        editButton.setEnabled(false);
        fillTable();
    }
    
    private void fillTable() {
        try {
            RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/attendance");
            Mappable mappable = response.getMappable();
            // Only a reply whose first mappable is an Attendance refreshes the table. An empty or
            // other reply, or an exception, leaves the current rows in place.
            if (mappable instanceof Attendance) {
                ArrayList<Attendance> attendances = new ArrayList(response.getMappables());
                fillTable(attendances);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Builds nine styled labels per record, in header column order, keeps only the records that
     * pass the current filter, and hands all rows to the table at once.
     */
    private void fillTable(ArrayList<Attendance> attendances) {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
        for (Attendance attendance : attendances) {
            Label server = new Label(attendance.getUserName());
            // A missing start or end time shows as an empty cell.
            Label clockIn = new Label(attendance.getStartTime() != null ? formatter.format(attendance.getStartTime()) : "");
            Label clockOut = new Label(attendance.getEndTime() != null ? formatter.format(attendance.getEndTime()) : "");
            Label hours = new Label(Formatter.formatCurrency(attendance.getHours()));
            Label totalHours = new Label(Formatter.formatCurrency(attendance.getTotalHours()));
            Label overtimeHours = new Label(Formatter.formatCurrency(attendance.getOvertimeHours()));
            Label cashTips = new Label(Formatter.formatCurrency(attendance.getCashTips()));
            Label nonCashTips = new Label(Formatter.formatCurrency(attendance.getNonCashTips()));
            Label tipOut = new Label(Formatter.formatCurrency(attendance.getTipOut()));
            Component [] components = {server, clockIn, clockOut, hours, totalHours, overtimeHours, cashTips, nonCashTips, tipOut};
            
            server.getAllStyles().setFont(font);
            clockIn.getAllStyles().setFont(font);
            clockOut.getAllStyles().setFont(font);

            hours.getAllStyles().setFont(font);
            totalHours.getAllStyles().setFont(font);
            overtimeHours.getAllStyles().setFont(font);
            cashTips.getAllStyles().setFont(font);
            nonCashTips.getAllStyles().setFont(font);
            tipOut.getAllStyles().setFont(font);
            
            server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            clockIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            clockOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            hours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            overtimeHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            cashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            nonCashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            server.setEndsWith3Points(true);
            clockIn.setEndsWith3Points(true);
            clockOut.setEndsWith3Points(true);
            
            hours.setEndsWith3Points(true);
            totalHours.setEndsWith3Points(true);
            overtimeHours.setEndsWith3Points(true);
            cashTips.setEndsWith3Points(true);
            nonCashTips.setEndsWith3Points(true);
            tipOut.setEndsWith3Points(true);
            
            // The label name keeps the exact time as epoch milliseconds next to the formatted
            // text; a cell without a time gets no name.
            if (attendance.getStartTime() != null) {
                clockIn.setName(Long.toString(attendance.getStartTime().getTime()));
            }
            if (attendance.getEndTime() != null) {
                clockOut.setName(Long.toString(attendance.getEndTime().getTime()));
            }

            // The All tab keeps every record. Overtime rows get a light red unselected background,
            // and, failing that, overtime-warning rows get a light yellow one.
            if (filter == FILTER_ALL) {
                Table.RowInfo row = new Table.RowInfo(components, String.valueOf(attendance.getId()), attendance);
                if (attendance.isOvertime()) {
                    row.setUnselectedBgColor(0xffb3b3);
                } else if (attendance.isOvertimeWarning()) {
                    row.setUnselectedBgColor(0xffffcc);
                }
                rows.add(row);
            } else if (filter == FILTER_CLOCKED_IN && attendance.getStartTime() != null  && attendance.getEndTime() == null) {
                Table.RowInfo row = new Table.RowInfo(components, String.valueOf(attendance.getId()), attendance);
                if (attendance.isOvertime()) {
                    row.setUnselectedBgColor(0xffb3b3);
                } else if (attendance.isOvertimeWarning()) {
                    row.setUnselectedBgColor(0xffffcc);
                }
                rows.add(row);
            } else if (filter == FILTER_BREAKS && attendance.getBreaks().size() > 0 && attendance.getBreaks().get(attendance.getBreaks().size() - 1).getEndTime() == null){
                rows.add(new Table.RowInfo(components, String.valueOf(attendance.getId()), attendance));
            }
        }
        // All rows are replaced in one call, then revalidate lays out the new content.
        table.fillTable(rows); 
        table.revalidate();
    }
    
    /**
     * Enables clock-out when at least one selected record has no end time. With several rows the
     * loop returns on the first open one; with one row, its end time decides; with no selection,
     * the button is disabled. Example: a closed record followed by an open one first disables the
     * button, then enables it and returns.
     */
    private void toggleClockOut() {
        ArrayList<Attendance> attendances = new ArrayList<>();
        for(Table.RowInfo row : table.getSelectedRows()) {
            attendances.add((Attendance)row.getObject());
        }
        
         if (table.getSelectedRows().size() > 1) {
            for (Attendance attendance: attendances) {
                if (attendance.getEndTime() == null) {
                    clockOutButton.setEnabled(true);
                    return;
                } else {
                     clockOutButton.setEnabled(false);
                }
            }
        } else if (table.getSelectedRows().size() == 1) {
            Attendance attendance = (Attendance)table.getSelectedRows().get(0).getObject();
            if (attendance.getEndTime() == null) {
                clockOutButton.setEnabled(true);
            } else {
                 clockOutButton.setEnabled(false);
            }
         } else {
             clockOutButton.setEnabled(false);
         }
    }
    
    /**
     * Edit works on a single record, so it is on only when exactly one row is selected.
     */
    private void toggleEdit() {
        if (table.getSelectedRows().size() == 1) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
        }
    }
    
    /**
     * Posts one clock-out to /ui/attendance/{userId}/clockOut and returns true only for a
     * successful Status. A failed Status whose detail map holds promptForTips opens a tips dialog
     * seeded with the server's deliveryCharges and nonCashTips. The edited payload is then posted
     * by a recursive call whose result becomes this one, repeating for as long as the server keeps
     * asking.
     */
    private boolean clockOut(ClockOut clockOut, Attendance attendance) {
        boolean success = false;
        try {
            RequestEventMessage response = FormManager.WSSERVICE.postRequest("/ui/attendance/" + attendance.getUserId() + "/clockOut", new Mappable [] {clockOut});
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {                
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    success = true;
                } else {
                    mappable = status.getStatus();
                    if (mappable instanceof MappableMap) {
                        MappableMap mappableMap = (MappableMap)mappable;
                        Map map = mappableMap.getMap();
                        if (map.get("promptForTips") != null) {
                            HashMap<String, String> promptForTips = (HashMap<String, String>)map.get("promptForTips");
                            // Both values arrive as strings and are parsed as longs; a missing or
                            // non-numeric value throws, which is logged and leaves the result
                            // false.
                            clockOut.setDeliveryCharges(Long.parseLong(promptForTips.get("deliveryCharges")));
                            clockOut.setNonCashTips(Long.parseLong(promptForTips.get("nonCashTips")));
                            success = clockOut(ClockOutTips.show(attendance.getUserName(), clockOut), attendance);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return success;
    }
    
    /**
     * Clocks out every selected row, including already closed ones, behind a processing indicator,
     * then closes this view and reports the results by name.
     */
    private void clockOut() {
        if (!table.getSelectedRows().isEmpty()) {
            HashMap <Attendance, Boolean> successMap = new HashMap<>();
            AsyncModal.showProcessing();
            try {                
                for (Table.RowInfo row : table.getSelectedRows()) {
                    Attendance attendance = (Attendance)row.getObject();
                    ClockOut payload = new ClockOut();
                    // Each payload carries the current time and the row's own cash tips, non-cash
                    // tips and tip-out.
                    payload.setDate(new Date());
                    payload.setCashTips(attendance.getCashTips());
                    payload.setNonCashTips(attendance.getNonCashTips());
                    payload.setTipOut(attendance.getTipOut());
                    successMap.put(attendance, clockOut(payload, attendance));
                }
            } finally {
                AsyncModal.disposeProcessing();
                Utilities.close(this);
                
                String successList = "";
                String failureList = "";
                
                // Names are joined with ", " in HashMap iteration order, not selection order.
                // Example: if records A and C succeed and B fails, the success list holds A and C
                // in either order and the failure list holds only B.
                for (Map.Entry<Attendance, Boolean> entry : successMap.entrySet()) {
                    String name = entry.getKey().getUserName();
                    
                    if(entry.getValue()) 
                    {
                        if (!successList.isEmpty()) {
                            successList += ", ";
                        }
                        successList += name;
                    } 
                    else 
                    {
                        if (!failureList.isEmpty()) {
                            failureList += ", ";
                        }
                        failureList += name;
                    }
                }
                
                // Failures are announced before successes; each non-empty list gets its own
                // notification, and an empty list gets none.
                if (!failureList.isEmpty()) {
                    String [] params = new String[] {failureList};
                    String msg = ResourceBundle.getInstance().getString("CLOCK_OUT_FAILURE_LIST", params);
                    new Notification(ResourceBundle.getInstance().getString("ATTENDANCE"), msg).show();
                }
                
                if (!successList.isEmpty()) {
                    String [] params = new String[] {successList};
                    String msg = ResourceBundle.getInstance().getString("CLOCK_OUT_SUCCESS_LIST", params);
                    new Notification(ResourceBundle.getInstance().getString("ATTENDANCE"), msg).show();
                }
            }
        }
    }
    
    /**
     * Edits the first selected record; edit is enabled only when exactly one row is selected. A
     * null from the editor skips the update. Otherwise the record is PUT to /ui/attendance and the
     * table is refilled from the list in the reply, still through the current filter, without a
     * separate fetch.
     */
    private void edit() {
        if (!table.getSelectedRows().isEmpty()) {
            Attendance attendance = (Attendance)table.getSelectedRows().get(0).getObject();
            attendance = AttendanceEdit.show(attendance);
            if (attendance != null) {
                try {
                    RequestEventMessage response = FormManager.WSSERVICE.putRequest("/ui/attendance", attendance);
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Attendance) {
                        ArrayList<Attendance> attendances = new ArrayList(response.getMappables());
                        fillTable(attendances);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    /**
     * Asks the server to print the current view. The filter value indexes the name array, so the
     * constants must stay 0, 1 and 2 in that order.
     */
    private void print() {
        try {
            FormManager.WSSERVICE.getRequest("/ui/attendance/print/" + new String[] {"all", "clockedIn", "breaks"}[filter]);
        } catch (Exception e) {
            Log.e(e);
        }        
    }
    
    /**
     * Every click re-evaluates both buttons from the table's whole current selection, not just the
     * clicked row.
     */
    @Override
    public void onCellClicked(Table.RowInfo row, int columnNum,  ArrayList<Table.RowInfo> prevSelected) {
        toggleClockOut();
        toggleEdit();
    }
    
    /**
     * Builds the table at 95 percent of the modal content width and shows it in a modal sized 95
     * by 95.
     */
    public static void show(boolean isClockOut) {
        AttendanceTable attendanceTable = new AttendanceTable(Modal.getContentWidthFromPercentage(0.95f), isClockOut);
        Modal modal = new Modal(ResourceBundle.getInstance().getString("ATTENDANCE"), attendanceTable);
        modal.show(95, 95);
    }
    
    /**
     * The default entry point keeps the All tab.
     */
    public static void show() {
        show(false);
    }
}
