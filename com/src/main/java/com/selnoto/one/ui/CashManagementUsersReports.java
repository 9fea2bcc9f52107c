/*
 * Lists users who have been cashed out, fetched from the launching button's URL, in a sortable
 * three-column table (server, cash-out time, net cash due). It then shows a summary or detailed
 * report for the selected entry. Rows load in initComponent rather than the constructor, and the
 * first row is then preselected, which enables both report buttons. Net due is computed with two
 * store parameters read when the dialog is built. Both report actions post the selected CashInOut
 * and show the returned text lines as a one-page report.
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
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CashManagementUsersReports extends Container {

    private final String url;
    private final Table table;
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Gives an abbreviated month name, day and year, then 24-hour time with seconds.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
    
    private final int m = Utilities.getMargin();
    
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().setMargin(m, 0, 0, m / 2).addActionListener(ev -> Utilities.close(this)).build();
    private SelnotoButton report = new SelnotoButton.Builder().setMargin(m, 0, m / 2, m / 2).setBgColor(0x0890C7).setFontColor(0xFFFFFF).setText(ResourceBundle.getInstance().getString("REPORT").toUpperCase()).addActionListener(ev -> report()).build();
    private SelnotoButton detailedReport = new SelnotoButton.Builder().setMargin(m, 0, m / 2, 0).setBgColor(0x0890C7).setFontColor(0xFFFFFF).setText(ResourceBundle.getInstance().getString("DETAILED_REPORT").toUpperCase()).addActionListener(ev -> detailedReport()).build();
    /**
     * Boolean.parseBoolean returns false for null or any text other than "true" (ignoring case),
     * so a missing parameter means false.
     */
    private boolean payOutNonCashTips = Boolean.parseBoolean(Manager.getStore().getParam("PAY_OUT_NON_CASH_TIPS"));
    private boolean payOutDeliveryCharges = Boolean.parseBoolean(Manager.getStore().getParam("PAY_OUT_DELIVERY_CHARGES"));
    
    /**
     * The widths add up to 100 across the three columns; the currency column is right-aligned.
     */
    private final int[] widths = {40, 30, 30};
    private final int[] alignments = {Component.LEFT, Component.LEFT, Component.RIGHT};
    
    @SuppressWarnings("LeakingThisInConstructor")
    private CashManagementUsersReports(int width, Button button) {
        
        super(new BorderLayout());

        Label server = new Label(ResourceBundle.getInstance().getString("SERVER"));
        Label cashOut = new Label(ResourceBundle.getInstance().getString("CASH_OUT"));
        Label netDue = new Label(ResourceBundle.getInstance().getString("NET_CASH_DUE"));
        Component[] headers = {server, cashOut, netDue};
        
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        netDue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        server.getAllStyles().setFont(font);
        cashOut.getAllStyles().setFont(font);
        netDue.getAllStyles().setFont(font);
        
        table = new Table(headers, widths, alignments, width, 0);
        url = button.getRequestEventMessage().getUrl();

        table.setAlternateColors();
        table.setSortingEnabled(true);
        
        // Only initComponent enables these, and only when it preselects a row; no select listener
        // is set on this table.
        detailedReport.setEnabled(false);
        report.setEnabled(false);
        
        setSameWidth(report, detailedReport, cancel);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, report, detailedReport));
        
    }
    
    /**
     * The fetch runs here, when the container is initialized inside the modal. The first row of
     * the table's row list is preselected only if rows exist and nothing is selected yet, so a
     * second initialization keeps the user's choice.
     */
    @Override
    protected void initComponent() {

        super.initComponent();
        
        getCashedOutUsers();
        
        if(!table.getRows().isEmpty() && table.getSelectedRows().isEmpty()) {
            
            table.setRowSelected(table.getRows().get(0), true, true);
            detailedReport.setEnabled(true);
            report.setEnabled(true);
            
        }
        
    }
    
    /**
     * A Status reply that is an error closes the dialog. Any exception, including a null response
     * on the next lines, is logged and also closes it. In both cases the table is still filled
     * with whatever rows were built, often none.
     */
    private void getCashedOutUsers() {
        
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        AsyncModal.showProcessing();
        
        try {
          
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                
                List<com.selnoto.touchscreen.CashInOut> cashedOutUsers = ((MappableList)response.getMappable()).getList();
                // Sorts ascending by cash-out time, earliest first, before rows are built.
                Collections.sort(cashedOutUsers, (a, b) -> Long.compare(a.getCashOutDate().getTime(), b.getCashOutDate().getTime()));
                for(com.selnoto.touchscreen.CashInOut cashInOut : cashedOutUsers) {
                    
                    Label server = new Label(cashInOut.getUser().getName());
                    Label cashOut = new Label(formatter.format(cashInOut.getCashOutDate()));
                    // The net due depends on the two store flags read when the dialog was created.
                    Label netDue = new Label(Formatter.formatCurrency(cashInOut.getCashDue(payOutNonCashTips, payOutDeliveryCharges)));
                    Component[] components = {server, cashOut, netDue};
                    server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    cashOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    netDue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    server.getAllStyles().setFont(font);
                    cashOut.getAllStyles().setFont(font);
                    netDue.getAllStyles().setFont(font);
                    // The key joins the user id with the cash-out date text, so a user cashed out
                    // more than once gets a distinct key per entry.
                    rows.add(new Table.RowInfo(components, String.valueOf(cashInOut.getUser().getId() + " - " + cashInOut.getCashOutDate().toString()), cashInOut));
                    
                }
                
            } else if(mappable instanceof Status) {
                
                Status status = (Status) mappable;
                if(status.isError()) {
                    Utilities.close(this);
                }
                
            }
            
        } catch (Exception e) {
            Log.e(e);
            Utilities.close(this);
        } finally {
            AsyncModal.disposeProcessing();
        }
  
        table.fillTable(rows);
        table.revalidate();
                
    }
    
    /**
     * Reads the first selected row, which initComponent guarantees whenever the button is enabled.
     * Unlike the cash-out requests in the users dialog, this post passes no read timeout.
     */
    private void report() {
        
        Table.RowInfo row = table.getSelectedRows().get(0);
        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) row.getObject();
        AsyncModal.showProcessing();
        
        try {
        
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashedOutView", new Mappable[]{cashInOut});
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                // The returned lines form the single page shown under the cash-drawers title.
                ArrayList<String> lines = (ArrayList<String>)((MappableList)response.getMappable()).getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                report.add(lines);
                Report.showReport(ResourceBundle.getInstance().getString("CASH_DRAWERS"), report);             
            }            
            
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
            
    }
    
    /**
     * Same flow as report but against the detailed endpoint, with the same title.
     */
    private void detailedReport() {
        
        Table.RowInfo row = table.getSelectedRows().get(0);
        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) row.getObject();        
        AsyncModal.showProcessing();
        
        try {
        
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashedOutDetailedView", new Mappable[]{cashInOut});
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                ArrayList<String> lines = (ArrayList<String>)((MappableList)response.getMappable()).getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                report.add(lines);
                Report.showReport(ResourceBundle.getInstance().getString("CASH_DRAWERS"), report);             
            }            
            
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
            
    }
    
    /**
     * Built and shown directly with no deferral; the network load happens later in initComponent
     * under its own processing indicator.
     */
    public static void show(Button button) {
      
        new Modal(button.getLabel(), new CashManagementUsersReports(Modal.getContentWidthFromPercentage(0.95F), button)).show(95, 95);        
        
    }
    
}
