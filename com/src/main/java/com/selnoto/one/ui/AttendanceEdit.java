/*
 * Edits one attendance record in a modal: the clock-in time always, and when the record has an end
 * time also the clock-out time, cash tips and tip-out, with non-cash tips shown read-only. show()
 * builds the form, shows it in a Modal and then asks getAttendance() for the result. ok() checks
 * the times against the record's breaks and only then marks the edit submitted and closes.
 * getAttendance() copies changed values into the same Attendance object and returns it, or returns
 * null when nothing was submitted or changed.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Attendance;
import com.selnoto.util.ResourceBundle;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("rawtypes")
public class AttendanceEdit extends Container {

    /**
     * The selectable years span a 100-year window, 50 before and 50 after the current year.
     */
    private TimeDateSelector clkInSelector = new TimeDateSelector(Calendar.getInstance().get(Calendar.YEAR) - 50, Calendar.getInstance().get(Calendar.YEAR) + 50, true);
    private TimeDateSelector clkOutSelector;
    private Attendance attendance;
    private SelnotoInput cashTipsInput;
    private SelnotoInput nonCashTipsInput;
    private SelnotoInput tipOutInput;
    private boolean clockOut;
    /**
     * Set only by ok() once validation passes; getAttendance() returns null while it is false.
     */
    private boolean submitted;

    private AttendanceEdit(Attendance attendance) {
        super(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> ok()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
        // Name and clock-in fill 4 cells, which is 2 rows of 2; a record with an end time adds 8
        // cells for clock-out and the three tip rows, giving 12 cells, which is 6 rows.
        TableLayout layout = new TableLayout(attendance.getEndTime() != null ? 6 : 2, 2);
        Container buttons = BoxLayout.encloseXCenter(cancel, ok);
        Container table = new Container(layout);
        Font font = Utilities.font(Configuration.getFontSize());
        Label name = new Label(attendance.getUserName());
        Label clkInLabel = new Label(ResourceBundle.getInstance().getString("CLOCK_IN") + ": ");
        // clockOut decides which optional inputs exist; when it is false, clkOutSelector and the
        // tip inputs stay null.
        clockOut = attendance.getEndTime() != null;
        setSameSize(ok, cancel);
        layout.setGrowHorizontally(true);

        name.getAllStyles().setFont(font);
        clkInLabel.getAllStyles().setFont(font);

        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clkInLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        clkInSelector.setDate(attendance.getStartTime());

        table.add(name).add("").add(clkInLabel).add(clkInSelector);
        if (clockOut) {
            Label clkOutLabel = new Label(ResourceBundle.getInstance().getString("CLOCK_OUT") + ": ");
            Label cashTipsLabel = new Label(ResourceBundle.getInstance().getString("CASH_TIPS") + ": ");
            Label nonCashTipsLabel = new Label(ResourceBundle.getInstance().getString("NON_CASH_TIPS") + ": ");
            Label tipOutLabel = new Label(ResourceBundle.getInstance().getString("TIP_OUT") + ": ");
            clkOutLabel.getAllStyles().setFont(font);
            cashTipsLabel.getAllStyles().setFont(font);
            nonCashTipsLabel.getAllStyles().setFont(font);
            tipOutLabel.getAllStyles().setFont(font);
            clkOutLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            cashTipsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            nonCashTipsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipOutLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            clkOutSelector = new TimeDateSelector(attendance.getEndTime(), Calendar.getInstance().get(Calendar.YEAR) - 50, Calendar.getInstance().get(Calendar.YEAR) + 50, true);
            cashTipsInput = new SelnotoInput(ResourceBundle.getInstance().getString("CASH_TIPS"), attendance.getCashTips());
            // Non-cash tips are shown disabled and are never written back.
            nonCashTipsInput = new SelnotoInput("", attendance.getNonCashTips());
            tipOutInput = new SelnotoInput(ResourceBundle.getInstance().getString("TIP_OUT"), attendance.getTipOut());
            nonCashTipsInput.setEnabled(false);
            table.add(clkOutLabel).add(clkOutSelector).add(cashTipsLabel).add(cashTipsInput).add(nonCashTipsLabel).add(nonCashTipsInput).add(tipOutLabel).add(tipOutInput);
        }

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);

        this.attendance = attendance;

    }

    /**
     * Clock-in must be strictly before clock-out, so equal times are rejected; without a clock-out
     * only the break checks apply. After that, any break that starts before clock-in or ends after
     * clock-out blocks submission with a message, while a break that starts exactly at clock-in is
     * allowed.
     */
    private void ok() {
        long clkInTime = clkInSelector.getDate().getTime();
        long clkOutTime = clockOut ? clkOutSelector.getDate().getTime() : 0;
        if (!clockOut || clkInTime < clkOutTime) {
            boolean brkBeforeClkIn = false;
            boolean brkAfterClkOut = false;

            // The loop stops at the first offending break, so only one message appears: if break 1
            // ends after clock-out and break 2 starts before clock-in, the clock-out message is
            // shown.
            for (Attendance.Break b : attendance.getBreaks()) {
                Date brkStart = b.getStartTime();
                Date brkEnd = b.getEndTime();
                if (brkStart != null) {
                    long brkStartTime = b.getStartTime().getTime();
                    if (brkStartTime < clkInTime) {
                        brkBeforeClkIn = true;
                        break;
                    }
                }
                if (brkEnd != null) {
                    long brkEndTime = b.getEndTime().getTime();
                    // The clockOut guard is needed because clkOutTime is 0 when there is no
                    // clock-out, and every break end would exceed it.
                    if (clockOut && brkEndTime > clkOutTime) {
                        brkAfterClkOut = true;
                        break;
                    }
                }
            }

            if (brkBeforeClkIn) {
                new Notification(ResourceBundle.getInstance().getString("MESSAGE"), ResourceBundle.getInstance().getString("CLOCK_IN_NEEDS_TO_BE_BEFORE_EARLIEST_BREAK_START")).show();
            } else {
                if (brkAfterClkOut) {
                    new Notification(ResourceBundle.getInstance().getString("MESSAGE"), ResourceBundle.getInstance().getString("CLOCK_OUT_NEEDS_TO_BE_AFTER_LATEST_BREAK_END")).show();
                } else {
                    submitted = true;
                    Utilities.close(this);
                }

            }
        } else {
            new Notification(ResourceBundle.getInstance().getString("MESSAGE"), ResourceBundle.getInstance().getString("CLOCK_IN_NEEDS_TO_BE_BEFORE_CLOCK_OUT")).show();
        }
    }

    /**
     * Compares values by milliseconds and writes changed fields straight into the original
     * Attendance, returning that same object when anything differs and null otherwise. Only
     * clock-in, clock-out, cash tips and tip-out are compared.
     */
    private Attendance getAttendance() {
        Attendance attendance = null;
        if (submitted) {
            Date startTime = clkInSelector.getDate();
            boolean changed = false;
            if (startTime.getTime() != this.attendance.getStartTime().getTime()) {
                changed = true;
                this.attendance.setStartTime(startTime);
            }
            if (clockOut) {
                Date endTime = clkOutSelector.getDate();
                long cashTips = cashTipsInput.getAmount();
                long tipOut = tipOutInput.getAmount();

                // getEndTime() is non-null here because clockOut was derived from it.
                if (endTime.getTime() != this.attendance.getEndTime().getTime()) {
                    changed = true;
                    this.attendance.setEndTime(endTime);
                }

                if (cashTips != this.attendance.getCashTips()) {
                    changed = true;
                    this.attendance.setCashTips(cashTips);
                }

                if (tipOut != this.attendance.getTipOut()) {
                    changed = true;
                    this.attendance.setTipOut(tipOut);
                }
            }
            if (changed) {
                attendance = this.attendance;
            }
        }
        return attendance;
    }

    /**
     * The result is read as soon as Modal.show() returns; it is non-null only if ok() has already
     * succeeded by then and some value changed.
     */
    public static Attendance show(Attendance attendance) {
        AttendanceEdit attendanceEdit = new AttendanceEdit(attendance);
        new Modal(ResourceBundle.getInstance().getString("EDIT"), attendanceEdit).show();
        return attendanceEdit.getAttendance();

    }
}
