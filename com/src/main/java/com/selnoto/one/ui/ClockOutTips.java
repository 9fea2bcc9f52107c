/*
 * Shows a modal form where a clocking-out user enters cash tips and a tip-out, next to read-only
 * non-cash tips and delivery charges taken from the given ClockOut. Each tip-out edit goes through
 * a listener that reverts it when it exceeds total tips, or when it exceeds a store-configured
 * percentage of total tips without authorization by a user granted EXCEED_TIP_OUT_PERCENTAGE. show
 * builds the form, opens it in a Modal, then asks getClockOut for the result. OK sets the
 * submitted flag and closes, and Cancel only closes, so the result is null unless OK was pressed.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

public class ClockOutTips extends Container {

    private SelnotoInput cashTipsInput;
    private SelnotoInput nonCashTipsInput;
    private SelnotoInput tipOutInput;
    private SelnotoInput deliveryChargeInput;
    private ClockOut clockOut;
    /**
     * Set only by OK; while it is false getClockOut returns null, which is how show reports a
     * cancelled form.
     */
    private boolean submitted;

    private ClockOutTips(String userName, ClockOut clockOut) {
        super(new BorderLayout());
        // Cash tips and tip-out start at zero and stay editable; the two AMOUNT inputs are filled
        // from the ClockOut below and then disabled.
        this.cashTipsInput = new SelnotoInput(ResourceBundle.getInstance().getString("CASH_TIPS"), 0L);
        this.nonCashTipsInput = new SelnotoInput(SelnotoInput.AMOUNT);
        this.tipOutInput = new SelnotoInput(ResourceBundle.getInstance().getString("TIP_OUT"), 0L);
        this.deliveryChargeInput = new SelnotoInput(SelnotoInput.AMOUNT);
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> ok()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
        // Five rows of two cells: the user name with an empty cell, then one label/input pair per
        // amount, matching the add order below.
        TableLayout layout = new TableLayout(5, 2);
        Container buttons = BoxLayout.encloseXCenter(cancel, ok);
        Container table = new Container(layout);
        Font font = Utilities.font(Configuration.getFontSize());
        Label name = new Label(userName);
        Label clkOutLabel = new Label(ResourceBundle.getInstance().getString("CLOCK_OUT") + ": ");
        Label cashTipsLabel = new Label(ResourceBundle.getInstance().getString("CASH_TIPS") + ": ");
        Label nonCashTipsLabel = new Label(ResourceBundle.getInstance().getString("NON_CASH_TIPS") + ": ");
        Label tipOutLabel = new Label(ResourceBundle.getInstance().getString("TIP_OUT") + ": ");
        Label deliveryChargeLabel = new Label(ResourceBundle.getInstance().getString("DELIVERY_CHARGE") + ": ");
        setSameSize(ok, cancel);
        layout.setGrowHorizontally(true);
        name.getAllStyles().setFont(font);
        clkOutLabel.getAllStyles().setFont(font);
        cashTipsLabel.getAllStyles().setFont(font);
        nonCashTipsLabel.getAllStyles().setFont(font);
        tipOutLabel.getAllStyles().setFont(font);
        deliveryChargeLabel.getAllStyles().setFont(font);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clkOutLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashTipsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nonCashTipsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipOutLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        deliveryChargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nonCashTipsInput.setAmount(clockOut.getNonCashTips());
        deliveryChargeInput.setAmount(clockOut.getDeliveryCharges());

        nonCashTipsInput.setEnabled(false);
        deliveryChargeInput.setEnabled(false);

        // Runs on each tip-out edit with the previous and new text; rejecting an edit means
        // writing oldText back into the input.
        this.tipOutInput.setListener((oldText, newText) -> {
            long newTips = Formatter.parseAmount(newText);
            // Total tips are the typed cash tips plus the ClockOut's non-cash tips; a tip-out
            // above that total is rejected whatever the user's permissions.
            if (this.cashTipsInput.getAmount() + clockOut.getNonCashTips()< newTips) {
                tipOutInput.setText(oldText);
                new Notification(ResourceBundle.getInstance().getString("TIPS"),
                        ResourceBundle.getInstance().getString("TIP_OUT_MORE_THAN_TOTAL_TIPS")).show();
            } else {
                // A value of 0, which is also the default when the parameter is unset, turns the
                // percentage check off.
                int allowedTipOutPercentage = Configuration.getIntegerParam(Manager.getStore(),
                        "TIP_OUT_PERCENTAGE_VALIDATION", 0);
                if (allowedTipOutPercentage > 0) {
                    // Rounded to the nearest whole amount unit: cash 2000 plus non-cash 3000 at
                    // 10% gives 500, so a tip-out of 600 triggers the check while 500 passes.
                    long maxTipOutExpected = Math.round(((this.cashTipsInput.getAmount() +
                            clockOut.getNonCashTips()) * allowedTipOutPercentage) / 100.0);
                    if (newTips > maxTipOutExpected) {
                        String[] params = new String[] {
                                ResourceBundle.getInstance().getString("CURRENCY_SYMBOL") + newText,
                                allowedTipOutPercentage + "%"};
                        new Notification(ResourceBundle.getInstance().getString("TIPS"),
                                ResourceBundle.getInstance().getString("EXCEEDED_TIP_OUT_PERCENTAGE", params)).show();
                        // The edit is kept only if someone authenticates and their user holds
                        // EXCEED_TIP_OUT_PERCENTAGE; a null result or a missing grant reverts it.
                        AuthUser authUser = AuthKeypad.authenticate();
                        if (authUser == null || !authUser.getUser().isGranted("EXCEED_TIP_OUT_PERCENTAGE")) {
                            this.tipOutInput.setText(oldText);
                        }
                    }
                }
            }
        });

        table.add(name).add("").
            add(cashTipsLabel).
            add(cashTipsInput).
            add(nonCashTipsLabel).
            add(nonCashTipsInput).
            add(tipOutLabel).
            add(tipOutInput).
            add(deliveryChargeLabel).
            add(deliveryChargeInput);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);
        // Kept for getClockOut; the listener above captures the constructor parameter directly.
        this.clockOut = clockOut;
    }


    private void ok() {
        submitted = true;
        Utilities.close(this);
    }

    /**
     * Writes the entered cash tips and tip-out into the same ClockOut that was passed in,
     * overwriting each field when it is null or differs, and returns that instance; non-cash tips
     * and delivery charges are left as they were.
     */
    private ClockOut getClockOut() {
        ClockOut result = null;
        if (submitted) {
            long cashTips = cashTipsInput.getAmount();
            long tipOut = tipOutInput.getAmount();
            boolean changed = false;
            if (clockOut.getCashTips() == null || cashTips != clockOut.getCashTips()) {
                changed = true;
                clockOut.setCashTips(cashTips);
            }
            if (clockOut.getTipOut() == null || tipOut != clockOut.getTipOut()) {
                changed = true;
                clockOut.setTipOut(tipOut);
            }
            result = clockOut;
        }
        return result;
    }

    /**
     * Returns the updated ClockOut, or null when the form was closed without OK, read through
     * getClockOut after the Modal's show call returns.
     */
    public static ClockOut show(String userName, ClockOut clockOut) {
        ClockOutTips clockOutTips = new ClockOutTips(userName, clockOut);
        new Modal(ResourceBundle.getInstance().getString("TIPS"), clockOutTips).show();
        return clockOutTips.getClockOut();
    }

}
