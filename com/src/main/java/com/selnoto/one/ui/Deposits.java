/*
 * Shows the deposits menu with four actions: activate, add balance, get balance and transfer.
 * Activate and add each open a DepositForm and post the returned Deposit to the order service. On
 * success the menu closes and the app moves on to the order screen or back to this menu. Transfer
 * runs two DepositForm dialogs in turn, source then target, and posts the source deposit to the
 * target customer. Get balance looks up a customer and shows the server's lines as a report.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class Deposits extends Container {
    public Deposits() {
        super(BoxLayout.y());
        
        SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);
        SelnotoButton activate = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("ACTIVATE").toUpperCase()).setIcon("open").addActionListener(ev -> activate()).build();
        SelnotoButton add = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("ADD_BALANCE").toUpperCase()).setIcon("plus").addActionListener(ev -> addBalance()).build();
        SelnotoButton get = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("GET_BALANCE").toUpperCase()).setIcon("ok").addActionListener(ev -> getBalance()).build();
        SelnotoButton transfer = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("TRANSFER_BALANCE").toUpperCase()).setIcon("move").addActionListener(ev -> transfer()).build();
        addAll(activate, add, get, transfer);
    }

    private void activate() {
        addDeposit(DepositForm.show(ResourceBundle.getInstance().getString("ACTIVATE"), new DepositForm(DepositForm.ACTIVATE)));
    }

    private void addBalance() {
        addDeposit(DepositForm.show(ResourceBundle.getInstance().getString("ADD_BALANCE")));
    }
    
    /**
     * A null deposit means the form was cancelled, and nothing is sent. The posted deposit's id is
     * taken from the last selection's refId in the returned order, and its balance is shown only
     * if the store parameter DEPOSIT_SHOW_BALANCE parses as true.
     */
    private void addDeposit(Deposit deposit) {
        if (deposit != null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/deposit", new Mappable[] {deposit});
                Mappable mappable = response.getMappable();
                if (mappable instanceof Order) {
                    Order order = (Order) mappable;
                    // Read before FormManager.setOrder, so it tells whether an order was already
                    // checked out when the deposit was added.
                    boolean inOrder = FormManager.getCheckedOutOrder() != null;
                    Long depositId = order.getSelections().get(order.getSelections().size() - 1).getRefId();
                    boolean showBalance = depositId != null && Boolean.parseBoolean(Manager.getStore().getParam("DEPOSIT_SHOW_BALANCE"));
                    FormManager.setOrder(order);
                    Utilities.close(this);
                    // Inside an existing order the deposits menu is reopened after the balance
                    // report. Otherwise the order screen is shown first.
                    if (inOrder) {
                        if (showBalance) {
                            getBalance(depositId);
                        }
                        show();
                    } else {
                        FormManager.orderScreen();
                        if (showBalance) {
                            getBalance(depositId);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Asks for the balance of a deposit by its id and shows the returned list of strings as a
     * report with one block.
     */
    private void getBalance(long depositId) {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("http://localhost/rest/internal/ui/customer/balance/" + depositId);
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                ArrayList<String> lines = (ArrayList) mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                report.add(lines);
                Report.showReportAuto(ResourceBundle.getInstance().getString("GET_BALANCE"), report);
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    /**
     * Same balance report as above, but for a customer picked in the search dialog; nothing
     * happens if the search returns no customer.
     */
    private void getBalance() {
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
        if (customerInfo.getCustomer() != null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/customer/" + customerInfo.getCustomer().getId() + "/balance");
                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableList) {
                    MappableList mappableList = (MappableList) mappable;
                    ArrayList<String> lines = (ArrayList) mappableList.getList();
                    ArrayList<ArrayList<String>> report = new ArrayList<>();
                    report.add(lines);
                    Report.showReportAuto(ResourceBundle.getInstance().getString("GET_BALANCE"), report);
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * The first form, in NORMAL mode, gives the source customer and amount. The second, in
     * TRANSFER_TO mode, gives only the target customer. Cancelling either dialog ends the transfer
     * without a request. The source deposit is sent as the body of the target's transfer call.
     */
    private void transfer() {
        Deposit transferFrom = DepositForm.show(ResourceBundle.getInstance().getString("TRANSFER_FROM"));
        if (transferFrom != null) {
            Deposit transferTo = DepositForm.show(ResourceBundle.getInstance().getString("TRANSFER_TO"), new DepositForm(DepositForm.TRANSFER_TO));
            if (transferTo != null) {
                AsyncModal.showProcessing();
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/customer/" + transferTo.getCustomerId() + "/transfer", new Mappable[] {transferFrom});
                    response.getMappable();
                } catch (Exception ex) {
                    Log.e(ex);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

    public static void show() {
        (new Modal(ResourceBundle.getInstance().getString("MAIN_MENU_DEPOSITS"), new Deposits())).show();
    }
}
