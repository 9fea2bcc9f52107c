/*
 * Shows a modal that prints the checked-out order for selected seats. The constructor gathers the
 * distinct seats from the order's selections, sorts them numerically and lays out an ALL toggle
 * followed by one toggle per seat in a two-row grid. The toggles keep ALL selected exactly when no
 * seat button is selected. print optionally asks for a printer, sends either every seat or the
 * chosen seats to the server, and closes the modal when the server returns the updated order.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrintBySeats extends Container {
    private final int m = Utilities.getMargin();
    /**
     * Distinct seat numbers as strings, in numeric order, taken from the checked-out order.
     */
    private final ArrayList<String> seats = new ArrayList();
    /**
     * One toggle per entry in seats, in the same order. print reads these buttons to learn which
     * seats were chosen.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList();
    private final SelnotoButton allButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("ALL").toUpperCase())
            .setFontSize(Configuration.getLargeFontSize())
            .setToggle()
            .build();
    private final SelnotoButton printButton;

    /**
     * Private; the modal is built only through show().
     */
    private PrintBySeats() {
        super(new BorderLayout());

        printButton = SelnotoButton.Builder.print()
                .setText("          " + ResourceBundle.getInstance().getString("PRINT").toUpperCase() + "          ")
                .addActionListener((ev) -> print())
                .build();
        // seats is still empty here, so this grid is built with a single column and is given its
        // real layout once the seats are known.
        Container buttonGrid = new Container(new GridLayout(2, (int)Math.ceil((double)(seats.size() + 1) / 2.0F)));
        Container buttonBar = new Container(BoxLayout.xCenter());

        SelnotoButton cancelButton = SelnotoButton.Builder.cancel()
                .setText("          " + ResourceBundle.getInstance().getString("CANCEL").toUpperCase() + "          ")
                .build();

        // Seats are compared as integers, so "10" sorts after "9" rather than before "2". Each
        // seat string must therefore parse as an integer.
        Comparator<String> comparator = (s1, s2) -> {
            return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
        };

        for (Selection selection : FormManager.getCheckedOutOrder().getSelections()) {
            // Selections without a seat and percentage selections are skipped, and each seat is
            // added once.
            if (selection.getSeat() != null && !selection.getType().equals("com.selnoto.touchscreen.PercentageSelection") && !this.seats.contains(selection.getSeat().toString())) {
                this.seats.add(selection.getSeat().toString());
            }
        }

        Collections.sort(this.seats, comparator);
        // The ALL button takes one cell, so there are ceil((n+1)/2) columns: 5 seats give 3
        // columns across 2 rows, and 4 seats also give 3.
        buttonGrid.setLayout(new GridLayout(2, (int)Math.ceil((double)(seats.size() + 1) / 2.0F)));
        this.allButton.getAllStyles().setMargin(this.m / 2, this.m / 2, this.m / 2, this.m / 2);
        // Choosing ALL clears every seat toggle and forces ALL itself to stay selected.
        this.allButton.addActionListener((ev) -> {
            for (SelnotoButton b : this.buttons) {
                b.setSelected(false);
            }

            this.allButton.setSelected(true);
        });
        this.allButton.setSelected(true);
        buttonGrid.add(this.allButton);
        buttonGrid.getAllStyles().setBgColor(16777215);
        buttonGrid.getAllStyles().setBgTransparency(255);

        for (String seat : this.seats) {
            // single-digit seats are shown zero-padded
            String string = seat.length() > 1 ? seat : "0" + seat;
            // After any seat toggle, ALL is selected only when no seat button remains selected.
            SelnotoButton button = (new SelnotoButton.Builder()).setText("     " + string + "     ").setFontSize(Configuration.getLargeFontSize()).setBgColor(561351).setToggle().addActionListener((ev) -> {
                boolean isSelected = false;

                for (SelnotoButton b : this.buttons) {
                    if (b.isSelected()) {
                        isSelected = true;
                        break;
                    }
                }

                this.allButton.setSelected(!isSelected);
            }).build();
            button.getAllStyles().setMargin(this.m / 2, this.m / 2, this.m / 2, this.m / 2);
            this.buttons.add(button);
            buttonGrid.add(button);
        }

        cancelButton.addActionListener((ev) -> {
            Utilities.close(cancelButton);
        });
        cancelButton.getAllStyles().setMarginRight(this.m / 2);
        this.printButton.getAllStyles().setMarginLeft(this.m / 2);
        buttonBar.getAllStyles().setMarginTop(this.m * 2);
        buttonGrid.getAllStyles().setMarginTop(this.m * 2);
        buttonBar.addAll(printButton, cancelButton);
        this.add("Center", buttonGrid);
        this.add("South", buttonBar);
    }

    /**
     * Builds the print request for the checked-out order. If the server prompts for a printer and
     * the user picks none, nothing is sent.
     */
    private void print() {
        OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), FormManager.getCheckedOutOrder().getRemoteId());

        try {
            boolean process = true;
            if (orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), orderPrint.getPromptForPrinter());
                if (printer != null) {
                    orderPrint.setPrinterConnType(printer.getConnType());
                    orderPrint.setPrinterUrl(printer.getConnURL());
                } else {
                    process = false;
                }
            }

            if (process) {
                if (this.allButton.isSelected()) {
                    // With ALL selected, every seat of the order is sent.
                    orderPrint.setSeats(this.seats);
                } else {
                    ArrayList<String> strings = new ArrayList();

                    for (SelnotoButton button : this.buttons) {
                        if (button.isSelected()) {
                            // Recovers the seat from the padded label by stripping spaces and one
                            // leading zero: "     05     " becomes "5" and "12" stays "12". A seat
                            // of "0", shown as "00", comes back as "0".
                            String string = StringUtils.replace(button.getText(), " ", "");
                            if (string.length() > 1 && string.startsWith("0")) {
                                strings.add(string.substring(1));
                            } else {
                                strings.add(string);
                            }
                        }
                    }

                    orderPrint.setSeats(strings);
                }

                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/printBySeat", new Mappable[]{orderPrint});
                Mappable mappable = response.getMappable();
                Utilities.handleStatus(response);
                // The modal closes only when the response carries an Order, which replaces the
                // current order. handleStatus above runs first on every response.
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order) mappable);
                    Utilities.close(this.printButton);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

    }

    /**
     * The title joins the localized PRINT and BY_SEATS strings.
     */
    public static void show() {
        String title = ResourceBundle.getInstance().getString("PRINT") + " " + ResourceBundle.getInstance().getString("BY_SEATS");
        (new Modal(title, new PrintBySeats())).show();
    }
}
