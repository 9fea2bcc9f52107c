/*
 * Shows a dialog listing users fetched from the URL carried by the launching button, and lets the
 * operator preview or perform a cash-out for selected users. The constructor builds a one-column
 * sortable table and a button bar, then loads the rows at once. selectChanged enables View for
 * exactly one selected row and Cash Out for one or more. A cash-out posts a request per user and
 * answers the server's prompts (open-order or tip confirmation, cash drawer, safe) by setting a
 * field on the same request object and resending it. The user list is reloaded after each attempt,
 * and the dialog closes once no rows remain.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CashManagementUsers extends Container implements Table.SelectListener {

    /**
     * One entry per column; the table has a single name column, so both arrays hold one value.
     */
    private final int[] widths = {100};
    private final int[] alignments = {Component.LEFT};

    private final String url;
    private final Table table;
    /**
     * Shared by the header label and every row label so they render alike.
     */
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final ButtonBar buttonBar = new ButtonBar<>();

    private final int m = Utilities.getMargin();
    
    private final SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
    private final SelnotoButton view = new SelnotoButton.Builder().setMargin(m, m, 0, 0).setBgColor(0x0890C7).setFontColor(0xFFFFFF).setText(ResourceBundle.getInstance().getString("VIEW").toUpperCase()).setIcon("view").addActionListener(ev -> view()).build();
    private final SelnotoButton cashOut = new SelnotoButton.Builder().setMargin(m, m, 0, 0).setBgColor(0x48C0B9).setFontColor(0xFFFFFF).setText(ResourceBundle.getInstance().getString("CASH_OUT").toUpperCase()).setIcon("cash-mxn").addActionListener(ev -> cashOut()).build();
    
    /**
     * The constructor hands this to the table as its select listener and to the cancel lambda
     * before it finishes, hence the suppression; width is the content width computed by show.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    private CashManagementUsers(int width, Button button) {

        super(new BorderLayout());

        Label user = new Label(ResourceBundle.getInstance().getString("USERS"));
        Component[] headers = {user};
        user.getAllStyles().setFont(font);
        user.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        table = new Table(headers, widths, alignments, width, 0);
        // getUsers reads url, so it must be assigned before the load at the end of the
        // constructor.
        url = button.getRequestEventMessage().getUrl();
      
        buttonBar.setButtons(cancel, view, cashOut);
        
        // No row is selected yet, so both actions start disabled until selectChanged turns them
        // on.
        view.setEnabled(false);
        cashOut.setEnabled(false);

        table.setSortingEnabled(true);
        table.setDefaultSort(0, true);
        table.setSelectListener(this);
        table.setMultiselectOnly(true);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttonBar);
        
        getUsers();
        
    }
    
    /**
     * Rebuilds the whole table from a fresh GET. Each row is keyed by the user id as a string and
     * carries the User object that view and cashOut read back. On any exception the error is
     * logged and the table is still filled with the rows built so far, possibly none, which clears
     * it.
     */
    private void getUsers() {
        
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        
        try {
           
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(url);
            // A null response or a non-list payload leaves rows empty, so the table is emptied
            // rather than left stale.
            if(response != null && response.getMappables() instanceof List) {
                
                List<Mappable> users = response.getMappables();
                for(Mappable mappable : users) {
                    // Assumes every returned mappable is a User; a failed cast ends the loop and
                    // falls to the catch.
                    User user = (User) mappable;
                    Label name = new Label(user.getName());
                    Component[] components = {name};   
                    name.getAllStyles().setFont(font);
                    name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    rows.add(new Table.RowInfo(components, String.valueOf(user.getId()), user));
                }
                
            }
            
        } catch (Exception e) {
            Log.e(e);
        }
        
        table.fillTable(rows);
        table.revalidate();
                
    }

    /**
     * Runs the requests inside invokeAndBlock so the processing indicator keeps painting. Each
     * report is pushed back to the UI thread with callSeriallyAndWait, so reports open one at a
     * time in selection order. The button allows one row, but the loop handles any count. The
     * finally block removes the indicator even if the block throws.
     */
    private void view() {

        AsyncModal.showProcessing();

        try {

            Display.getInstance().invokeAndBlock(() -> {

                try {

                    for (Table.RowInfo row : table.getSelectedRows()) {
                    
                        User user = (User) row.getObject();                    
                        CashOutUser cashOutUser = new CashOutUser();
                        cashOutUser.setUser(user.getId());
                        ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashOutView", Configuration.getSocketReadTimeout(), new Mappable[]{cashOutUser});
                        // Responses that are not a MappableList are skipped with no message.
                        if (response != null && response.getMappable() instanceof MappableList) {
                            
                            // The returned text lines become the single page of the report.
                            ArrayList<String> lines = (ArrayList<String>) ((MappableList) response.getMappable()).getList();
                            ArrayList<ArrayList<String>> report = new ArrayList<>();
                            report.add(lines);
                            Display.getInstance().callSeriallyAndWait(() -> Report.showReport(user.getName(), report));                            
                            
                        }
                        
                    }
                
                } catch (Exception e) {
                    Log.e(e);
                }
                
            });

        } finally {
            AsyncModal.disposeProcessing();
        }
        
    }

    /**
     * Iterates a copy of the selection because each cash-out reloads the table through getUsers,
     * and the snapshot keeps the loop independent of that.
     */
    private void cashOut() {

        for (Table.RowInfo row : new ArrayList<>(table.getSelectedRows())) {
                    
            User user = (User) row.getObject();
            CashOutUser cashOutUser = new CashOutUser();
            cashOutUser.setUser(user.getId());
            cashOutUser.setCashBreakDown(new TreeMap<>());
            cashOut(cashOutUser, user.getName());                    
                    
        }

        // If the reload after the last cash-out left no users, the dialog closes itself.
        if(table.getRows().isEmpty()) {
            Utilities.close(this);
        }
        
    }

    /**
     * Posts one cash-out attempt. When the reply is a Status that succeeded or carries a payload,
     * the payload map is read for prompts. Each answered prompt sets a flag or id on the same
     * cashOutUser and calls this method again, so one request gathers answers over several rounds.
     * Every level shows and removes its own processing indicator.
     */
    @SuppressWarnings("unchecked")
    private void cashOut(CashOutUser cashOutUser, String userName) {

        AsyncModal.showProcessing();

        try {

            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashOut", Configuration.getSocketReadTimeout(), new Mappable[]{cashOutUser});
            if(response != null && response.getMappable() instanceof Status) {

                Status status = (Status) response.getMappable();          
                // A failed Status with no payload does nothing, not even a reload.
                if(status.isSuccess() || status.getStatus() != null) {

                    if(status.getStatus() != null && status.getStatus() instanceof MappableMap) {

                        Map map = ((MappableMap) status.getStatus()).getMap();
                        String yesNo = (String) map.get("promptYesNo");
                        ArrayList<Map> cashDrawers = (ArrayList<Map>) map.get("promptForCashDrawer");
                        // Reads the same map again; equivalent to
                        // map.get("promptServerZeroedOrdersReport").
                        ArrayList<String> zeroedOrders = (ArrayList<String>) ((MappableMap) status.getStatus()).getMap().get("promptServerZeroedOrdersReport");
                        
                        // Declining a yes/no prompt ends the chain without resending; an unknown
                        // prompt value is ignored.
                        if (yesNo != null) {
                            if (yesNo.equals("confirmedOpenOrders")) {
                                if (Options.yesNo(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + userName, status.getMessage())) {
                                    cashOutUser.setConfirmedOpenOrders(true);
                                    cashOut(cashOutUser, userName);
                                }
                            } else if (yesNo.equals("ignoreUnadjustedTips")) {
                                if (Options.yesNo(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + userName, status.getMessage())) {
                                    cashOutUser.setIgnoreUnadjustedTips(true);
                                    cashOut(cashOutUser, userName);
                                }
                            }
                        }                       
                        // The drawer choice is offered only when there is no yes/no prompt. The
                        // callback parses the chosen entry's "id" string to a long and resends
                        // from inside the callback.
                        if (yesNo == null && cashDrawers != null && !cashDrawers.isEmpty()) {
                            
                            Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + userName, ResourceBundle.getInstance().getString("CASH_DRAWER"), item -> {
                                cashOutUser.setCashDrawer(Long.parseLong((String) ((Map) item).get("id")));
                                cashOut(cashOutUser, userName);
                            }, cashDrawers);
                            
                        }

                        // Checked on its own, not as an alternative to the prompts above. A null
                        // pick, for example a cancelled dropdown, stops without resending.
                        if(map.get("promptForSafe") != null) {
                            
                            ArrayList<Safe> safes = (ArrayList<Safe>) map.get("promptForSafe");
                            SerializableAdapter safe = Dropdown.pickOne(ResourceBundle.getInstance().getString("SAFES"), safes);
                            if(safe != null) {
                                cashOutUser.setSafe(safe.getId());
                                cashOut(cashOutUser, userName);
                            }
                            
                        }
                        
                        // The zeroed-orders report opens after any resend made in this call has
                        // returned.
                        if (zeroedOrders != null) {
                         
                            ArrayList<ArrayList<String>> r = new ArrayList<>();
                            r.add(zeroedOrders);
                            
                            Report.showReport(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + userName, r);                         
                            
                        }
                        
                    }

                    // Runs at every recursion level, so the list is refreshed once per round.
                    getUsers();
                    
                }
                
            } else {
                getUsers();
            }
            
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        
    }    
    
    /**
     * For example, two selected rows give View off and Cash Out on; zero rows turn both off.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        
        view.setEnabled(rows.size() == 1);
        cashOut.setEnabled(rows.size() > 0);

    }

    /**
     * The indicator is shown first and the dialog is built inside callSerially, so it can paint
     * before the constructor's network load. It is removed once Modal.show returns.
     */
    public static void show(Button button) {
        
        AsyncModal.showProcessing();
                
        Display.getInstance().callSerially(() -> {
            
            new Modal(button.getLabel(), new CashManagementUsers(Modal.getContentWidthFromPercentage(0.95F), button)).show(50, true);
            AsyncModal.disposeProcessing();
            
        });
        
    }
    
}
