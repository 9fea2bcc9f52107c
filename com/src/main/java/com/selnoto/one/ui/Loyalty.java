/*
 * Shows a customer's loyalty options: a grid of enrolment buttons for each available promotion
 * plus cancel and report buttons. show asks the server for the customer's promotions and opens
 * that grid when at least one is available; otherwise it goes straight to the promotion report.
 * Enrolling closes the form only when the server answers with a successful Status, and the report
 * button closes it before showing the report.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.LoyaltyPromotion;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.rest.internal.ui.CustomerRest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

public class Loyalty extends Container {
    private final long customerId;

    private Loyalty(long customerId, List<LoyaltyPromotion> available) {
        SelnotoButton report = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("REPORT").toUpperCase()).setTextPosition(Component.BOTTOM).setIcon("report").addActionListener(ev -> report()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setTextPosition(Component.BOTTOM).addActionListener(ev -> Utilities.close(this)).build();

        for(LoyaltyPromotion promotion : available) {
            // The promotion is captured by the lambda, so each button enrolls its own promotion
            // id.
            SelnotoButton button = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM).setBgColor(0x48c0b9).setText(promotion.getName().toUpperCase()).addActionListener(ev -> enroll(promotion.getId())).build();
            add(button);
        }

        addAll(
            cancel,
            report
        );

        // One column with a row per promotion plus cancel and report: three promotions give a
        // five-row grid.
        setLayout(new GridLayout(available.size() + 2, 1));

        this.customerId = customerId;
    }

    /**
     * Any response other than a successful Status, or an exception, leaves the form open.
     */
    private void enroll(long promotionId) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/enroll/" + promotionId);
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void report() {
        Utilities.close(this);
        showReport(customerId);
    }

    private static void showReport(long customerId) {
        try {
            // The receipt printer's characters per line is sent so the server can format the lines
            // to that width.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/promoReport/" + Configuration.getReceiptPrinterCharsPerLine());

            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                // The returned lines become the only page of a one-page report.
                ArrayList<String> lines = (ArrayList)mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                report.add(lines);
                Report.showReportAuto(ResourceBundle.getInstance().getString("LOYALTY"), report);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void show(long customerId) {
        CustomerRest.Promotions promotions = null;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerId + "/promotions");
            Mappable mappable = response.getMappable();
            if (mappable instanceof CustomerRest.Promotions) {
                promotions = (CustomerRest.Promotions)mappable;
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // A failed request, a missing list or an empty one all fall back to the report.
        if (promotions != null && promotions.available != null && !promotions.available.isEmpty()) {
            new Modal(ResourceBundle.getInstance().getString("LOYALTY"), new Loyalty(customerId, promotions.available)).show();
        } else {
            showReport(customerId);
        }
    }
}
