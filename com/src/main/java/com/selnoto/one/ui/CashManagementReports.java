/*
 * Lists the cash-management buttons returned for the launching button's request, stacked
 * vertically in a modal, and routes each press by its action string to the safes, cash drawer
 * report, user report, tip pooling or reports view. The buttons are fetched with a blocking
 * sendMessageAndWait while the view is constructed, which show runs inside a callSerially
 * callback.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagementReports extends Container {

    private final UIRequestEventMessage request;

    private CashManagementReports(Button b) {
        super(BoxLayout.y());
        request = b.getRequestEventMessage();
        getButtons();
    }

    private void getButtons() {
        try {
            // Blocking request. Each returned mappable is cast to Button; any exception, a failed
            // cast included, is logged and keeps only the buttons added before it.
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            List<Mappable> list = response.getMappables();
            ArrayList<SelnotoButton> rows = new ArrayList<>();
            int fontSize = Configuration.getSystemButtonFontSize();
            for(Mappable m : list) {
                SelnotoButton ob = new SelnotoButton((Button)m, fontSize);
                ob.setTextPosition(Component.BOTTOM);
                ob.addActionListener(ev -> processButton(ob));
                ob.setBgColor(0x0890C7);
                ob.setSource(m);
                add(ob);
            }
            revalidate();
        } catch(Exception e) {
            Log.e(e);
        }
    }

    private void processButton(SelnotoButton ob) {
        // The source set in getButtons is the server's Button, and its action picks the view. An
        // unmatched action does nothing, and REPORTS opens another instance of this view.
        Button b = (Button) ob.getSource();
        if(b.getAction().equals("SAFES")) {
            CashManagementSafes.show(b);
        } else
        if(b.getAction().equals("CASH_DRAWERS")) {
            CashManagementCashDrawersReports.show(b);
        } else
        if(b.getAction().equals("USERS")) {
            CashManagementUsersReports.show(b);
        } else
        if(b.getAction().equals("TIP_POOLING")) {
            CashManagementTipPooling.show(b);
        } else
        if(b.getAction().equals("REPORTS")) {
            show(b);
        }
    }

    public static void show(Button b) {
        // The indicator is shown before the callback and disposed inside it after the modal's show
        // call returns.
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            new Modal(b.getLabel(), new CashManagementReports(b)).show();
            AsyncModal.disposeProcessing();
        });
    }
}
