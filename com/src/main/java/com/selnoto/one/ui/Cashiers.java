/*
 * Shows the cashiers assigned to one cash drawer in a sortable table and lets the current user
 * assign or deassign them through the web service. The constructor loads the list once. assign()
 * and deassign() each send one request whose reply is the new list, which fillTable() redraws
 * before the button states are recomputed. updateDeassignButton() also runs on every selection
 * change via selectChanged(), while updateAssignButton() runs only after an assign or deassign.
 * Permission checks use the user that Manager.getUser() returns at each call, except canAssign,
 * which is read once when the panel is built.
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
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.TreeSet;

public class Cashiers extends Container implements Table.SelectListener {
    /**
     * Settings for the two table columns, name first and cash-in time second; they go straight to
     * the Table constructor.
     */
    private final int[] widths = {60, 40};
    private final int[] alignments = {Component.LEFT, Component.LEFT};
    private final Table table;
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Captured once at construction. deassign() uses it to decide whether the assign button may be
     * re-evaluated, so a user without ASSIGN_CASH_DRAWER keeps that button disabled for the life
     * of the panel.
     */
    private final boolean canAssign = Manager.getUser().isGranted("ASSIGN_CASH_DRAWER");
    private final int margin = Utilities.getMargin();
    private final SelnotoButton assignButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("ASSIGN_CASH_DRAWER").toUpperCase())
            .addActionListener(ev -> {
                assign();
            })
            .build();

    private final SelnotoButton deassignButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("DEASSIGN_CASH_DRAWER").toUpperCase())
            .addActionListener(ev -> {
                deassign();
            })
            .build();

    /**
     * Set as the constructor's last step. Only the button handlers and updateAssignButton() read
     * it, and they run after construction.
     */
    private CashDrawer cashDrawer;

    public Cashiers(int width, CashDrawer cashDrawer) {
        super(new BorderLayout());

        Container buttons = new Container(BoxLayout.xCenter());

        Label name = new Label(ResourceBundle.getInstance().getString("SERVER"));
        Label cashIn = new Label(ResourceBundle.getInstance().getString("CASH_IN"));

        Component[] headers = {name, cashIn};

        SelnotoButton cancelButton = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> {
                    Utilities.close(this);
                })
                .build();

        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        name.getAllStyles().setFont(font);
        cashIn.getAllStyles().setFont(font);
        
        name.setEndsWith3Points(true);
        cashIn.setEndsWith3Points(true);

        // Column 1 holds the cash-in label, whose component name fillTable() sets to the epoch
        // milliseconds of the date, and it is sorted with Table.timeSort().
        table = new Table(headers, widths, alignments, width, 0);
        table.setSortingEnabled(true);
        table.setAlternateColors();
        table.setColumnSort(1, Table.timeSort());
        table.setSelectListener(this);

        buttons.addAll(cancelButton, deassignButton, assignButton);
        buttons.getAllStyles().setPaddingTop(margin);
        
        setSameSize(assignButton, deassignButton, cancelButton);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);

        try {
            // Uses the drawer passed as argument. If the reply is not a list, or the request
            // throws, the table stays empty and the failure is only logged.
            RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" + cashDrawer.getId() + "/cashiers");
            Mappable mappable = response.getMappable();
            if ((mappable instanceof MappableList)) {
                MappableList mappableList = (MappableList) mappable;
                ArrayList<com.selnoto.touchscreen.ui.Cashier> cashiers = (ArrayList<com.selnoto.touchscreen.ui.Cashier>) mappableList.getList();
                fillTable(cashiers);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // Deassign starts with the same rule that updateDeassignButton applies after an assign or
        // a selection change.
        updateDeassignButton(table.getSelectedRows());
        
        // Assign starts from the permission alone and is not checked against getAssignableUsers()
        // until an assign or deassign completes.
        assignButton.setEnabled(canAssign);
        // Keeps the result of updateDeassignButton and also requires DEASSIGN_CASH_DRAWER, so with
        // no qualifying row the button stays off whatever the permission.
        deassignButton.setEnabled(deassignButton.isEnabled() && Manager.getUser().isGranted("DEASSIGN_CASH_DRAWER"));
        
        this.cashDrawer = cashDrawer;
    }

    /**
     * Rebuilds every row from the server list; each row carries its Cashier object so later
     * handlers can read the user id back from the selection.
     */
    private void fillTable(ArrayList<com.selnoto.touchscreen.ui.Cashier> cashiers) {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        for (com.selnoto.touchscreen.ui.Cashier cashier : cashiers) {
            Label name = new Label(cashier.getUserName());
            Label cashIn = new Label(formatter.format(cashier.getCashInDate()));

            Component[] components = {name, cashIn};

            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            cashIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            name.getAllStyles().setFont(font);
            cashIn.getAllStyles().setFont(font);

            name.setEndsWith3Points(true);
            cashIn.setEndsWith3Points(true);
            // Stores the cash-in time as epoch milliseconds in the label name, which is also
            // passed as the second RowInfo argument.
            cashIn.setName(Long.toString(cashier.getCashInDate().getTime()));

            rows.add(new Table.RowInfo(components, cashIn.getName(), cashier));
        }

        table.fillTable(rows);
        table.revalidate();

        // Selects the first row when nothing is selected, so after a refresh the deassign check
        // has a row to evaluate; an empty list leaves the selection empty and deassign disabled.
        if(!table.getRows().isEmpty() && table.getSelectedRows().isEmpty()) {
            table.selectRow(table.getRows().get(0), true);
        }
    }

    /**
     * Collects the current store's users who are enabled and not already cashed in to this drawer.
     * The TreeSet orders them by User's natural ordering for the dropdown and drops any that
     * compare equal.
     */
    private ArrayList<User> getAssignableUsers() {
        TreeSet<User> users = new TreeSet<>();

        Store store = Manager.getStore();
        for (com.selnoto.User u : store.getUsers()) {
            if (u.isDisabled()) {
                continue;
            }
            
            if(store.isCashedIn(u, cashDrawer)) {
                continue;
            }

            // The store's users are declared as com.selnoto.User and narrowed here to the
            // touchscreen User type.
            users.add((User) u);
        }

        return new ArrayList<>(users);
    }

    private void assign() {
        User user = null;

        // With ASSIGN_OTHERS_CASH_DRAWER the user picks from the assignable list; otherwise the
        // current user is assigned without any prompt.
        if (Manager.getUser().isGranted("ASSIGN_OTHERS_CASH_DRAWER")) {
            ArrayList<User> assignableUsers = getAssignableUsers();
            // No one left to assign, so return without a request or message.
            if (assignableUsers == null || assignableUsers.isEmpty()) {
                return;
            } else {
                user = (User) Dropdown.pickOne(ResourceBundle.getInstance().getString("USER"), assignableUsers, true);
            }
        } else {
            user = Manager.getUser();
        }

        // A null user, meaning nothing was picked, sends nothing.
        if (user != null) {
            AsyncModal.showProcessing();
            try {
                // The reply is the updated cashier list, so the table and both buttons are
                // refreshed from it; the processing indicator is removed in finally even when the
                // request throws.
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" + cashDrawer.getId() + "/assign/" + user.getId());
                if (response != null) {
                    if (response.getMappable() instanceof MappableList) {
                        ArrayList<com.selnoto.touchscreen.ui.Cashier> cashiers = (ArrayList<com.selnoto.touchscreen.ui.Cashier>) ((MappableList) response.getMappable()).getList();
                        fillTable(cashiers);
                        updateDeassignButton(table.getSelectedRows());
                        updateAssignButton();
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    /**
     * Enabled only when more than one cashier is listed and a row is selected, so the last
     * remaining cashier cannot be deassigned here. The current user's own row needs
     * DEASSIGN_CASH_DRAWER; another user's row also needs DEASSIGN_OTHERS_CASH_DRAWER.
     */
    private void updateDeassignButton(ArrayList<Table.RowInfo> selectedRows) {
        if(table.getRows().size() > 1 && !selectedRows.isEmpty()) {
            Table.RowInfo selectedRow = selectedRows.get(0);
            com.selnoto.touchscreen.ui.Cashier cashier = (com.selnoto.touchscreen.ui.Cashier) selectedRow.getObject();
            User user = Manager.getUser() ;
            boolean canDeassign = user.isGranted("DEASSIGN_CASH_DRAWER");
            boolean canDeassignOthers = user.isGranted("DEASSIGN_OTHERS_CASH_DRAWER");
            deassignButton.setEnabled(canDeassign && (user.getId() == cashier.getUserId() || canDeassignOthers));
        } else {
            deassignButton.setEnabled(false);
        }
    }
    
    /**
     * With ASSIGN_OTHERS_CASH_DRAWER, the button is enabled when at least one store user can still
     * be assigned. Otherwise it is enabled only while the current user is enabled and not yet
     * cashed in to this drawer; for example, after a self-assign that user is cashed in, so the
     * button turns off.
     */
    private void updateAssignButton() {
        if(Manager.getUser().isGranted("ASSIGN_OTHERS_CASH_DRAWER")) {
            ArrayList<User> assignableUsers = getAssignableUsers();
            if (assignableUsers != null && !assignableUsers.isEmpty()) {
                assignButton.setEnabled(true);
            } else {
                assignButton.setEnabled(false);
            } 
        } else {
            if(!Manager.getUser().isDisabled() && !Manager.getStore().isCashedIn(Manager.getUser(), cashDrawer)) {
                assignButton.setEnabled(true);
            } else {
                assignButton.setEnabled(false);
            }
        }
    }

    private void deassign() {
        // Acts on the first selected row only; with no selection nothing happens.
        if (!table.getSelectedRows().isEmpty()) {
            com.selnoto.touchscreen.ui.Cashier cashier = (com.selnoto.touchscreen.ui.Cashier) table.getSelectedRows().get(0).getObject();

            AsyncModal.showProcessing();
            try {
                // Deassigns by the selected cashier's user id, and the reply again replaces the
                // whole list.
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" + cashDrawer.getId() + "/deassign/" + cashier.getUserId());

                if (response != null) {
                    if (response.getMappable() instanceof MappableList) {
                        ArrayList<com.selnoto.touchscreen.ui.Cashier> cashiers = (ArrayList<com.selnoto.touchscreen.ui.Cashier>) ((MappableList) response.getMappable()).getList();
                        fillTable(cashiers);
                        updateDeassignButton(table.getSelectedRows());
                        // Skipped without ASSIGN_CASH_DRAWER, so the assign button stays disabled
                        // as the constructor left it.
                        if (canAssign) {
                            updateAssignButton();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Table callback; only the deassign button depends on the selection.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        updateDeassignButton(selectedRows);
    }

    /**
     * Each call builds a new panel, which loads the cashier list from the server again.
     */
    public static void show(CashDrawer cashDrawer) {
        new Modal(ResourceBundle.getInstance().getString("CASHIERS"),
                new Cashiers(Modal.getContentWidthFromPercentage(.4f), cashDrawer)
        ).show(40, 80);
    }    
}
