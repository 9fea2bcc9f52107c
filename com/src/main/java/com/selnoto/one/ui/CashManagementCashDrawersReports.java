/*
 * Shows the cashed-out drawer sessions fetched from the launching button's URL in a sortable
 * five-column table inside a 95 by 95 modal, and lets the user open a summary or detailed report
 * for the selected session. The constructor builds the headers and buttons with both report
 * buttons disabled. initComponent then loads the rows and, when rows exist and none is selected,
 * selects the first and enables both report buttons. Each report action posts the selected row's
 * attached CashInOut to a server view and passes the returned strings to Report.showReport, under
 * the shared processing indicator, with failures only logged.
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
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CashManagementCashDrawersReports extends Container {

    /**
     * One width per column, twenty each, in header order: server, cash drawer, cash in, cash out,
     * amount.
     */
    private final int[] widths = { 20, 20, 20, 20, 20 };
    /**
     * Only the amount column, the last, is right-aligned.
     */
    private final int[] alignments = { Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.RIGHT };

    /**
     * Taken from the launching button's request in the constructor and read by getCashDrawers.
     */
    private final String url;
    private final Table table;

    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
    private final int m = Utilities.getMargin();

    private final SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .setMargin(m, 0, 0, m / 2)
            .addActionListener(ev-> Utilities.close(this))
            .build();

    private final SelnotoButton report =  new SelnotoButton.Builder()
            .setMargin(m, 0, m / 2, m / 2)
            .setBgColor(0x0890C7)
            .setFontColor(0xffffff)
            .setText(ResourceBundle.getInstance().getString("REPORT").toUpperCase())
            .addActionListener(ev-> report())
            .build();

    private final SelnotoButton detailedReport = new SelnotoButton.Builder()
            .setMargin(m, 0, m / 2, 0)
            .setBgColor(0x0890C7)
            .setFontColor(0xffffff)
            .setText(ResourceBundle.getInstance().getString("DETAILED_REPORT").toUpperCase())
            .addActionListener(ev-> detailedReport())
            .build();

    private CashManagementCashDrawersReports(int width, Button b) {
        super(new BorderLayout());

        Label s = new Label(ResourceBundle.getInstance().getString("SERVER"));
        Label cd = new Label(ResourceBundle.getInstance().getString("CASH_DRAWER"));
        Label ci = new Label(ResourceBundle.getInstance().getString("CASH_IN"));
        Label co = new Label(ResourceBundle.getInstance().getString("CASH_OUT"));
        Label amount = new Label(ResourceBundle.getInstance().getString("AMOUNT"));
        Component[] headers = { s, cd, ci,  co, amount};
        s.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cd.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        ci.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        co.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        s.getAllStyles().setFont(font);
        cd.getAllStyles().setFont(font);
        ci.getAllStyles().setFont(font);
        co.getAllStyles().setFont(font);
        amount.getAllStyles().setFont(font);
        table = new Table(headers, widths, alignments, width, 0);
        url = b.getRequestEventMessage().getUrl();
        table.setAlternateColors();
        table.setSortingEnabled(true);
        // Columns 2 and 3 hold the formatted cash-in and cash-out times, so they get a time sort
        // rather than the default order; getCashDrawers keeps each time's raw milliseconds in the
        // label name.
        table.setColumnSort(2, Table.timeSort());
        table.setColumnSort(3, Table.timeSort());
        // Both report actions read the first selected row, so they stay disabled until
        // initComponent has selected one.
        detailedReport.setEnabled(false);
        report.setEnabled(false);
        setSameWidth(cancel, report, detailedReport);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, report, detailedReport));
    }

    @Override
    protected void initComponent() {
        super.initComponent();

        // Blocking load on each initialization; with an empty result no row is selected and both
        // report buttons stay disabled.
        getCashDrawers();
        if(!table.getRows().isEmpty() && table.getSelectedRows().isEmpty()) {
            table.setRowSelected(table.getRows().get(0), true, true);
            detailedReport.setEnabled(true);
            report.setEnabled(true);
        }
    }

    private void getCashDrawers() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        // The indicator is disposed in finally, so it closes even when the request or the row
        // building throws.
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage rsp = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = rsp.getMappable();
            // A list response becomes rows; a Status that is an error closes the view; any other
            // response leaves the row list empty.
            if(mappable instanceof MappableList) {
                List<com.selnoto.touchscreen.CashInOut> list = ((MappableList) rsp.getMappable()).getList();
                // Rows are ordered by cash-in time, earliest first. A null date throws here or in
                // the loop; the exception is logged and the rows collected until then are still
                // filled.
                Collections.sort(list, (a,b)-> Long.compare(a.getCashInDate().getTime(), b.getCashInDate().getTime()));
                for(com.selnoto.touchscreen.CashInOut cashInOut : list) {
                    Label s = new Label(cashInOut.getUser().getName());
                    Label cd = new Label(cashInOut.getCashDrawer().getName());
                    Label ci = new Label(formatter.format(cashInOut.getCashInDate()));
                    Label co = new Label(formatter.format(cashInOut.getCashOutDate()));
                    Label amount = new Label(Formatter.formatCurrency(cashInOut.getCashOutAmount()));
                    Component[] components = {s, cd, ci, co, amount};
                    s.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    cd.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    ci.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    co.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    s.getAllStyles().setFont(font);
                    cd.getAllStyles().setFont(font);
                    ci.getAllStyles().setFont(font);
                    co.getAllStyles().setFont(font);
                    amount.getAllStyles().setFont(font);
                    // The shown text in MMM dd yyyy form does not sort chronologically as a
                    // string, so the raw milliseconds ride along in the label name.
                    ci.setName(Long.toString(cashInOut.getCashInDate().getTime()));
                    co.setName(Long.toString(cashInOut.getCashOutDate().getTime()));
                    // The row id joins the drawer id and the cash-in milliseconds, e.g. drawer 4
                    // with 90000 gives "4 - 90000". The CashInOut is attached as the row object
                    // that report and detailedReport read back.
                    Table.RowInfo row = new Table.RowInfo(components, String.valueOf(cashInOut.getCashDrawer().getId() + " - " + cashInOut.getCashInDate().getTime()), cashInOut);
                    rows.add(row);
                }
            } else if(mappable instanceof Status) {
                Status status = (Status) mappable;
                if(status.isError()) {
                    // Execution continues after the close, so the empty row list is still filled
                    // into the table below.
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        // Runs after finally on every path, so the table is always refilled, and is left empty
        // when the request failed.
        table.fillTable(rows);
        table.revalidate();
    }

    private void report() {
        // Relies on a selected row; only the first one is reported even if more are selected.
        Table.RowInfo row = table.getSelectedRows().get(0);
        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) row.getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashedOutView", new Mappable[]{cashInOut});
            Mappable mappable = responseEventMessage.getMappable();
            if(mappable instanceof MappableList) {
                // The returned list is taken as strings and wrapped as the only element of the
                // outer list that Report.showReport expects. A response that is not a list shows
                // nothing.
                ArrayList<String> data = (ArrayList) ((MappableList) responseEventMessage.getMappable()).getList();
                ArrayList<ArrayList<String>> list = new ArrayList<>();
                list.add(data);
                Report.showReport(ResourceBundle.getInstance().getString("CASH_DRAWERS"), list);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void detailedReport() {
        // Same flow as report, but posts to the detailed view endpoint and uses the same title.
        Table.RowInfo row = table.getSelectedRows().get(0);
        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) row.getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashedOutDetailedView", new Mappable[]{cashInOut});
            Mappable mappable = responseEventMessage.getMappable();
            if(mappable instanceof MappableList) {
                ArrayList<String> data = (ArrayList) ((MappableList) responseEventMessage.getMappable()).getList();
                ArrayList<ArrayList<String>> list = new ArrayList<>();
                list.add(data);
                Report.showReport(ResourceBundle.getInstance().getString("CASH_DRAWERS"), list);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    public static void show(Button b) {
        // The launching button supplies both the modal title and the data URL; the table gets 95%
        // of the modal's content width.
        new Modal(b.getLabel(), new CashManagementCashDrawersReports(Modal.getContentWidthFromPercentage(0.95f), b)).show(95, 95);
    }
}
