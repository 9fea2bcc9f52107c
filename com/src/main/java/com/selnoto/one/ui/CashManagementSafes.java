/*
 * Fetches the safes screen's buttons from the launching button's URL and shows them in a ButtonBar
 * inside a 95 by 95 modal. Each press dispatches on the button's action string. Here CASH_DRAWERS
 * and USERS open the management views, not the report views that the reports menu opens. SAFES
 * opens another instance of this view.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagementSafes extends Container {
    private final ButtonBar buttonBar = new ButtonBar();
    private final String url;

    private CashManagementSafes(Button b) {
        url = b.getRequestEventMessage().getUrl();
        setLayout(new BorderLayout());
        this.add(BorderLayout.CENTER, buttonBar);
        getButtons();
    }

    private void getButtons() {
        try {
            // Buttons are collected first and handed to the ButtonBar in one call, so an exception
            // before setButtons leaves the bar empty; it is only logged.
            ResponseEventMessage rsp = FormManager.WSSERVICE.getRequest(url);
            List<Mappable> list = rsp.getMappables();
            ArrayList<SelnotoButton> rows = new ArrayList<>();
            int fontSize = Configuration.getSystemButtonFontSize();
            for(Mappable b : list) {
                SelnotoButton ob = new SelnotoButton((Button)b, fontSize);
                ob.addActionListener(ev -> processButton(ob));
                ob.setBgColor(0x0890C7);
                ob.setSource(b);
                rows.add(ob);
            }
            buttonBar.setButtons(rows);
            revalidate();
        } catch(Exception e) {
            Log.e(e);
        }
    }

    private void processButton(SelnotoButton ob) {
        Button b = (Button) ob.getSource();
        if(b.getAction().equals("SAFES")) {
            // Opens a new modal for this same view using the pressed button's URL.
            show(b);
        } else
        if(b.getAction().equals("CASH_DRAWERS")) {
            CashManagementCashDrawers.show(b);
        } else
        if(b.getAction().equals("USERS")) {
            CashManagementUsers.show(b);
        } else
        if(b.getAction().equals("TIP_POOLING")) {
            CashManagementTipPooling.show(b);
        } else
        if(b.getAction().equals("REPORTS")) {
            CashManagementReports.show(b);
        }
    }

    public static void show(Button b) {
        // The view, and with it the blocking request in its constructor, is built inside the
        // callSerially callback; the indicator is disposed after show returns.
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            new Modal(b.getLabel(), new CashManagementSafes(b)).show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }
}
