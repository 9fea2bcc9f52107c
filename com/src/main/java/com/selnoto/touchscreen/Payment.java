/*
 * Prints payment receipts, opens cash drawers and carries out the work after a payment is taken.
 * postProcessPayment is the entry point. For a future order it first creates and bills a deposit
 * order. It then records the payment on the working order or on an order the manager already
 * holds, under the order's write lock. After that it fires activity events, moves tips through
 * petty cash, collects Print jobs and may auto-close the order. A further approval found in
 * TerminalClient host data is processed as a new payment by recursion. Every payment write passes
 * through writePayment, which rethrows failures.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.terminal.ingenico.iconnect.TerminalClient;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.rest.internal.ui.PaymentRest;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Adds touchscreen printing and post-processing to the shared payment model; SettableId lets ids
 * be assigned from outside, with -1 filtered by setId.
 */
public class Payment extends com.selnoto.Payment implements SettableId {

    /**
     * Reachable only from subclasses and the package; the payment starts with no order.
     */
    protected Payment() {
    }

    /**
     * Assigns the order field directly, so unlike setOrder no write listener is registered on the
     * serializer.
     */
    public Payment(CustomerOrder order) {
        this.order = order;
    }
    
    /**
     * -1 means no id and is ignored, so setId(42) followed by setId(-1) leaves the id at 42.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }

    /**
     * Keeps the serializer's listener registration in step with the order field: the previous
     * order's listener is removed before the new order's is added.
     */
    @Override
    public void setOrder(com.selnoto.CustomerOrder order) {
        
        if (this.order != null) {
            getSerializer(Factory.getInstance()).removeWriteListener(this.order);
        }

        getSerializer(Factory.getInstance()).addWriteListener(order);            
        this.order = order;
    }
    
    @Override
    public String toString() {
        return "";
    }

    /**
     * Equality is reference identity, so two payments with identical fields remain distinct.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    public String getPaymentName(String locale) {
        String paymentName;
        int t = getType();
        // Types below -1 take the store's label, plus ": name" when a name is set; for example
        // label 'House' with name 'Ann' gives 'House: Ann', and with an empty name just 'House'.
        if (t < -1) {
            paymentName = getLabel(Manager.getStore(), t, locale) +
                    (getName() == null || getName().length() == 0? "": ": " + getName());
        }      
        else 
            switch(t) {
                case PAYMENT_CREDIT:
                case PAYMENT_EXT_CREDIT:
                case PAYMENT_CREDIT_AUTH_ONLY:    
                    String cc = null;
                    if (t == PAYMENT_CREDIT)
                        cc = "CC: ";
                    else if (t == PAYMENT_EXT_CREDIT)
                        cc = "X CC: ";
                    else if (t == PAYMENT_CREDIT_AUTH_ONLY)
                        cc = "TAB: ";
                    // A number that already contains '*' counts as masked and is shown as is; an
                    // unmasked number goes through getLast4Digits; a null number adds nothing
                    // after the prefix.
                    cc += (number == null || number.contains("*")? number == null? "": number: getLast4Digits());
                    // A name leads the text when present, for example 'Ann-CC: ' followed by the
                    // number part.
                    if (getName() == null || getName().length() == 0) {
                        paymentName = cc;
                    } else {
                        paymentName = getName() + "-" + cc;
                    }
                    break;
                case PAYMENT_DEBIT:
                case PAYMENT_EXT_DEBIT:    
                    // Debit follows the same number rule as credit, with 'X DB: ' for external
                    // debit and 'DB: ' otherwise.
                    String db = (t == PAYMENT_EXT_DEBIT? "X DB: ": "DB: ") + (number == null || number.contains("*")? number == null? "": number: getLast4Digits()); 
                    if (getName() == null || getName().length() == 0) {
                        paymentName = db;
                    } else {
                        paymentName = getName() + "-" + db;
                    }
                    break;     
                // Unlisted types, including -1, yield an empty name; the default sitting
                // mid-switch does not change which case matches.
                default:
                    paymentName = "";
                    break;
                case PAYMENT_CASH:
                case PAYMENT_GIFT:
                case PAYMENT_COUPON:
                case PAYMENT_CHECK:
                case PAYMENT_BILL:
                case PAYMENT_EXT_GIFT:
                case PAYMENT_ROOM_CHARGE:
                case PAYMENT_OTHER:
                case PAYMENT_ONLINE_CREDIT:
                case PAYMENT_PLAY_CARD:
                    if (getName() == null || getName().length() == 0) {
                        paymentName = getLabel(Manager.getStore(), t, locale).toUpperCase();
                    } else {
                        paymentName  = getLabel(Manager.getStore(), t, locale).toUpperCase() + ": " + getName();
                    }       
                    break;
                    
                // A name wins over the approval: name 'Ann' gives 'LABEL: Ann'; no name but
                // approval 'A1' gives 'LABEL: A1'; with neither, only the upper-cased label
                // remains.
                case PAYMENT_NOSHER:
                    paymentName = getLabel(Manager.getStore(), t, locale).toUpperCase() + (getName() == null || getName().length() == 0? 
                            getApproval() == null || getApproval().length() == 0? "": ": " + getApproval(): ": " + getName());
                    break;
    }
    return paymentName;
}

    /**
     * Returns false only when MINIMUM_AMOUNT_MERCHANT_COPY exceeds subtotal plus surcharge; with a
     * minimum of 500, an amount of 300 + 100 = 400 skips the copy. Without the parameter the
     * threshold is -1, so any non-negative amount prints. A non-numeric value makes Long.parseLong
     * throw NumberFormatException.
     */
    public boolean printMerchantCopy(Store store) {
        boolean merchantCopy = true;
        long minimumAmountMerchantCopy = store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY") == null? -1
                : Long.parseLong(store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY"));
        if (getSubTotal() + getSurcharge() < minimumAmountMerchantCopy) {
            merchantCopy = false;
        }

        return merchantCopy;
    }
    
    /**
     * Maps a menu choice to copy flags, then reprints with reprint set and no drawer opening. An
     * option outside 0 to 3 leaves both flags false without cancelling, so the full print runs but
     * returns an empty Status.
     */
    public Status print(Store store, Terminal terminal, User user, int option) {
        Status status = new Status();
        boolean printMerchant = false;
        boolean printCustomer = false;
        boolean cancel = false;
        switch(option) {
            case 0://Customer copy only
                printMerchant = false;
                printCustomer = true;
                break;
            case 1://Merchant copy only
                printMerchant = true;
                printCustomer = false;
                break;
            case 2://Both Merchant and Customer Copy
                printMerchant = true;
                printCustomer = true;
                break;
            case 3://Cancel            
                printMerchant = false;
                printCustomer = false;
                cancel = true;
                break;
        }  

        if (!cancel) {
            status = print(store, terminal, user, printMerchant, printCustomer, false, true);
        }
        return status;
        
    }
    
    /**
     * Takes the printer override from the payment's own stored values and removes them afterwards,
     * so an override set with setValue applies to one print call only. Both values must be present
     * for it to take effect.
     */
    public Status print(Store store, Terminal terminal, User user, boolean merchantCopy, boolean customerCopy, boolean openDrawerIfNeeded,
            boolean reprint) {
        
        Status status = print(store, terminal, user, merchantCopy, customerCopy, openDrawerIfNeeded, reprint, 
                getValue("printerConnType"), getValue("printerUrl"));
        
        removeValue("printerConnType");
        removeValue("printerUrl");
        
        return status;
    } 

    
    /**
     * Works in three stages. It decides whether the drawer should open. When the drawer URL is
     * '-1' it opens the drawer through the payment terminal or a native drawer. It then connects
     * to the receipt printer for the copies and any remaining drawer command. A print failure sets
     * the error flag and message; a drawer failure sets only a message.
     */
    public Status print(Store store, Terminal terminal, User user, boolean merchantCopy, boolean customerCopy, 
            boolean /*becomes modifiable*/ openDrawerIfNeeded, boolean reprint, 
            /*Optional override of the terminal printer connection, used if provided*/
            String printerConnType, String printerUrl) {
        
        Status status = new Status();
        ResourceBundle resource = Selnoto.getResourceBundle();
        
        // A missing parameter parses as false, so the cash in/out module counts as off.
        boolean cashInOutModule = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
       
        //"Override" by payment that requires the cash drawer to open unconditionally
        //Disabled if the argument is false
        openDrawerIfNeeded = openDrawerIfNeeded && (store.openDrawer(getType()) && (!cashInOutModule || getCashDrawer() != null) ||
                Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER_OPEN_FOR_EACH_PAYMENT"));
        if (merchantCopy || customerCopy || openDrawerIfNeeded ) {
            String drawerUrl = null;
            // The drawer URL is resolved only when a drawer is in use. Otherwise
            // openDrawerIfNeeded can stay true with drawerUrl null, which still opens the printer
            // connection but sends no open command.
            if (openDrawerIfNeeded && (cashInOutModule || Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER"))) {
                boolean checkNoSalePermForOpenDrawer = Boolean.parseBoolean(store.getParam("CHECK_NO_SALE_PERMISSION"));
                if (checkNoSalePermForOpenDrawer && !user.isGranted("NO_SALE")) {
                    //The drawer is not opened when the user is not granted no sale
                } else {
                    if (getCashDrawer() != null) {
                        com.selnoto.Terminal.TerminalCashDrawer tc = terminal.getTerminalCashDrawer(getCashDrawer());
                        // Only '-1' or a one-character URL is accepted. The single character is
                        // later handed to EpsonT88.openDrawer, and anything longer leaves
                        // drawerUrl null.
                        if (tc != null && tc.getUrl() != null &&
                            (tc.getUrl().equals("-1") || tc.getUrl().length() == 1)) {
                            drawerUrl = tc.getUrl();
                        } 
                    } else {
                        // With no drawer assigned, '0' is used, and that character is what
                        // EpsonT88.openDrawer receives.
                        drawerUrl = "0";
                    }
                }
            }
            // '-1' sends the open command away from the receipt printer. It goes to the payment
            // terminal when its client supports opening the drawer, and otherwise to the native
            // cash drawer looked up at runtime.
            if (openDrawerIfNeeded && drawerUrl != null && drawerUrl.equals("-1")) {
                if (terminal.getPaymentTerminal() != null && Manager.getTerminalClient(
                        Manager.getStore(), terminal.getPaymentTerminal()).supportsOpenDrawer()) {
                    try {
                        status = Manager.getTerminalClient(Manager.getStore(), 
                                terminal.getPaymentTerminal()).openDrawer();
                        // The terminal's status keeps its message but never counts as an error, so
                        // a drawer failure does not mark the print as failed.
                        status.setError(false); //Ignore errors if any.
                    } catch (Exception e) {
                        Log.e(e);
                        status.setMessage(resource.getString("OPEN_DRAWER_ERROR"));
                    }
                } else {                
                    com.selnoto.one.pax.CashDrawer cashDrawer = NativeLookup.create(com.selnoto.one.pax.CashDrawer.class);
                    // Where the native implementation is unavailable, isSupported is false and
                    // nothing happens, not even a message.
                    if (cashDrawer.isSupported()) {
                        if (!cashDrawer.openDrawer()) {
                            status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                        }
                    }
                }
                // Clearing the flag keeps the printer from also receiving a drawer command; if no
                // copies were requested, the printer connection below is skipped entirely.
                openDrawerIfNeeded = false;
            }            
            if (merchantCopy || customerCopy || openDrawerIfNeeded) {
                PrinterConnection conn = new PrinterConnection();
                try {
                    if (printerConnType != null && printerUrl != null) { //Optional to override the printer connection for the terminal
                        conn.connect(printerConnType, printerUrl);
                    } else {
                        conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    }
                    OutputStream out = conn.getOutputStream();
                    com.selnoto.device.Printer printer = conn.getPrinter();
                    printer.escape(out, '@');        
                    printer.escape(out, '@');
                    // Only the EpsonT88 printer class receives the drawer command; other printers
                    // print the receipts without it.
                    if ((printer instanceof EpsonT88) && openDrawerIfNeeded && drawerUrl != null) {
                        ((EpsonT88)printer).openDrawer(out, drawerUrl.charAt(0));
                    }
                    // The merchant copy is printed before the customer copy on the same
                    // connection; the boolean after the trailing-lines count tells
                    // Receipt.printPayment which copy to format.
                    if (merchantCopy) {
                        Receipt.printPayment(printer, out, store, this, Configuration.getReceiptPrinterCharsPerLine(),
                            Configuration.getReceiptPrinterTrailingBlankLines(), true, reprint);
                    }
                    if (customerCopy) {
                        Receipt.printPayment(printer, out, store, this, Configuration.getReceiptPrinterCharsPerLine(),
                            Configuration.getReceiptPrinterTrailingBlankLines(), false, reprint);
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("PRINT_RECEIPT_ERROR"));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } 
        } 
            
        return status;
    } 
    
    /**
     * Voids p through PaymentRest. On success it returns the tip and gratuity through petty cash,
     * fires VOID_PAYMENT and sends an alert. Any exception is logged and yields false, so true
     * means the void and every later step completed.
     */
    private static boolean cancelCurrentPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, 
            Payment p, CustomerOrder order) {
        
        boolean cancelled = false;
        try {
            if (PaymentRest.cancel(store, terminal, p, new Status(), 
                    requestEventMessage.getForcedByUser(store), order.getId())) {            
                    
                if (p.getTip() + p.getGratuity() > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) &&
                        Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                    // The sum is passed positive here, whereas the post-processing paths negate it
                    // for non-refund orders; a tip of 150 plus a gratuity of 50 passes 200.
                    long amount = p.getTip() + p.getGratuity(); 
                    CashDrawer cashDrawer = (CashDrawer)p.getCashDrawer();
                    // Without an assigned drawer the store chooses one and returns it, and that
                    // drawer is the one opened below; a null return skips the opening.
                    if (cashDrawer == null) {
                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                    } else {
                        store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                    }

                    if (cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                        cashDrawer.openDrawer(terminal);
                    }
                }
                
                Manager.fireActivity(new ActivityEvent(ActivityEvent.VOID_PAYMENT, p));
                AlertManager.sendPaymentVoided(store, p);
                cancelled = true;
                
            }            
        } catch (Exception e) {
            Log.e(e);
        } 
        
        return cancelled;
    }
    
    /**
     * Public entry after a payment is taken. The steps run in order. First it takes a pending
     * approval from the terminal host data. For future orders it creates and bills a deposit. It
     * then records the payment on the order, inside or already sent. Last, it handles the pending
     * approval as a new payment by recursion. It returns the Print jobs collected across all
     * steps, and errors are reported in status.
     */
    public static List<Print> postProcessPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, 
            Payment p, OrderBackupManager orderBackupManager, boolean insideOrder, int splitTotal, int split,  int orderDetailView, Status status) {
        CustomerOrder order = (CustomerOrder) p.getOrder();        
        List<Print> print = new ArrayList<>();
        // process decides whether the payment is recorded on the order once the deposit step has
        // finished.
        boolean process = true;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        String hostData = null;
        
        // For TerminalClient payments the host data may hold a further approval. It is taken now
        // and cleared on p, so it is not extracted twice.
        if (p.getPaymentTerminal() != null && 
                p.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) &&
                p.getHostData() != null && !p.getHostData().isEmpty()) {            
            TerminalClient tc = (TerminalClient) Manager.getTerminalClient(store, (PaymentTerminal) p.getPaymentTerminal());
            hostData = tc.getNextApproval(p.getHostData());
            p.setHostData(null);
        }
        
        // Future orders, except bill payments, need a deposit order first; if the deposit cannot
        // be created, the current payment is voided instead of recorded.
        if (order.isFutureOrder() && p.getType() != PAYMENT_BILL) {
            //Start by creating the deposit. If it failed abort
            ResourceBundle resource = Selnoto.getResourceBundle();
            CustomerOrder depositOrder = Manager.newOrder(terminal, user);
            OrderBackupManager depositOrderBackupManager = new OrderBackupManager();
            try {
                depositOrder.setName(resource.getString("DEPOSIT"));
                depositOrder.setName((Customer) order.getCustomer(), order.getCustomer() == null? null: order.getCustomer().getName());
                depositOrder.setCustomer(order.getCustomer());
                depositOrder.setSeats(0);
                depositOrder.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                depositOrderBackupManager.setOrder(depositOrder);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, depositOrder));
                // The deposit amount is the payment total minus the surcharge; a total of 1250
                // with a surcharge of 50 gives a deposit of 1200.
                DepositSelection selection = CustomerOrder.addDeposit(store, terminal, user, depositOrder, 
                        order.getCustomer().getId(), order.getCustomer().getName(), p.getTotal() - p.getSurcharge(), 
                                order.getRemoteId(), status);
                // Retries up to three more times, one second apart, only while the failure is a
                // SocketTimeoutException. The status is cleared before each try, so only the last
                // attempt's result remains, for at most four attempts in total.
                for (int i = 0; i < 3 && status.isError() && 
                        status.getException() != null && 
                        status.getException().getClass().getName().equals("java.net.SocketTimeoutException") ; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.e(ex);
                    }
                    status.setError(false);                
                    status.setMessage(null);
                    status.setException(null);
                    selection = CustomerOrder.addDeposit(store, terminal, user, depositOrder, 
                        order.getCustomer().getId(), order.getCustomer().getName(), p.getTotal() - p.getSurcharge(), 
                                order.getRemoteId(), status);
                }
                
                // A null selection means the deposit could not be created; the else branch below
                // handles that case by voiding the payment.
                if (selection != null) { 
                    if (OrderRest.addSelection(store, depositOrder, selection, true, /*sendFirst*/true, status)) {
                        // The lock is keyed by the deposit order's remote id and is released in
                        // the finally block below, even when writing or billing fails.
                        orderSafe.lockWriteLock(depositOrder.getRemoteId());
                        try {
                            depositOrder = CustomerOrder.writeOrder(store, terminal, user, depositOrder, depositOrderBackupManager, 
                                    false /*closingOrder*/, true, true /*fireActivity*/);
                            depositOrderBackupManager.setOrder(depositOrder);
                            
                            //Now bill the deposit.
                            long gratuity = p.getGratuity();
                            // Tip and gratuity move into the subtotal so the deposit payment
                            // carries the whole amount. A subtotal of 1000 with a tip of 150 and a
                            // gratuity of 50 becomes a subtotal of 1200 with no tip or gratuity,
                            // and the bill below takes the 200 back out.
                            long tip = p.getTip();
                            p.setGratuity(0);
                            p.setTip(0);
                            p.setSubTotal(p.getSubTotal() + gratuity + tip);//Include gratuity and tip in the sub total                    
                            // Records p on the deposit order through the private overload with
                            // forceCloseOrder set, so a deposit order the manager holds is closed
                            // at once.
                            postProcessPayment(requestEventMessage, store, terminal, user, depositOrder, p, orderBackupManager, 
                                    true /*forceCloseOrder*/, orderDetailView, status);

                            // Billing to the customer account happens only when the store has a
                            // URL for PAYMENT_BILL; without one, p is left as it is and recorded
                            // on the future order below.
                            String url = PaymentClient.getPaymentTypeUrl(store, PAYMENT_BILL);
                            if (url != null && url.length() > 0) {
                                CustomerClient customerClient = new CustomerClient();
                                Hashtable config = new Hashtable();
                                // Processing the manager's queue first and then re-reading the
                                // order makes the bill go against the manager's current copy of
                                // the future order.
                                Manager.getOrderManager().process(true);
                                if (Manager.getOrderManager().contains(order.getRemoteId())) {
                                    order = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId());
                                }
                                
                                // TERMINAL_ID comes from the payment's own terminal, not from the
                                // terminal argument.
                                config.put("TERMINAL_ID", Long.toString(p.getTerminal().getId()));
                                try {
                                    Payment bill = Manager.getOrderManager().newPayment(order);
                                    // The bill starts as a copy of p's properties. It then gets
                                    // back the split-out tip and gratuity, has no card type,
                                    // payment terminal or cash drawer, and takes the customer's
                                    // name.
                                    Manager.getOrderManager().copyPaymentProperties(bill, p, false);
                                    bill.setGratuity(gratuity);
                                    bill.setTip(tip);
                                    bill.setSubTotal(bill.getSubTotal() - gratuity - tip);//Take away the gratuity and tip from the amount to be billed
                                    bill.setType(PAYMENT_BILL); 
                                    bill.setCardType(0); //No card is swiped for this transaction
                                    bill.paymentTerminal = null;
                                    bill.cashDrawer = null;
                                    bill.setName(order.getCustomer().getName());

                                     // The sale request is described by this table of string
                                     // values; ids that are not yet known are sent as -1.
                                     config.put("STORE_ID", Long.toString(store.getId()));
                                     config.put("CUSTOMER_ID", Long.toString(order.getCustomer().getId()));
                                     config.put("ORDER_ID", Long.toString(order.getId()));
                                     config.put("PAYMENT_NAME", bill.getName());
                                     config.put("PAYROLL_TIP", Boolean.valueOf(bill.isPayrollTip()).toString());
                                     config.put("GRATUITY", Long.toString(bill.getGratuity()));
                                     config.put("SURCHARGE", Long.toString(bill.getSurcharge()));
                                     config.put("MANAGER_ID", "-1");
                                     config.put("PAYMENT_ID", "-1");
                                     config.put("PAYMENT_REMOTE_ID", bill.getRemoteId());
                                     config.put("CREATED_BY", Long.toString(user.getId()));
                                     config.put("VOID_BY", "-1");

                                    Status s = customerClient.sale(url, config, store, bill);
                                    // Same retry rule as for the deposit: up to three extra
                                    // attempts, one second apart, while the sale times out with
                                    // SocketTimeoutException.
                                    for (int i = 0; i < 3 && s.isError() && 
                                            s.getException() != null && s.getException().getClass().getName().equals("java.net.SocketTimeoutException"); i++) {
                                        Thread.sleep(1000);
                                        s = customerClient.sale(url, config, store, bill);
                                    }
                                    
                                    // Card holder data is cleared whether the sale succeeded or
                                    // not.
                                    bill.clearCardHolderData();
                                    if (s.isSuccess()) {
                                        //Success
                                        //If the bill got billed we allow for the payment to be processed, but otherwise abort.
                                        if (bill.isApproved()) {
                                             // Replacing p makes the future order below record the
                                             // approved bill, not the card payment that paid the
                                             // deposit.
                                             p = bill;
                                        } else {
                                            process = false;
                                        }
                                        
                                        // The response message is always shown on a decline, and
                                        // on an approval unless DO_NOT_SHOW_APPROVAL is set; a
                                        // returned balance is appended as a formatted amount.
                                        if (!bill.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                                            status.setMessage(bill.getResponseMsg() + (bill.getBalance() == null? "": 
                                                "\n\n" + resource.getString("BALANCE") + ": " + 
                                                    Formatter.formatAmount(bill.getBalance().longValue())));
                                        }                              
                                    } else {
                                        // A timeout that outlasts the retries gets the BILL_FAILED
                                        // message and keeps the exception; any other failure
                                        // passes on the client's own message. Both stop further
                                        // processing.
                                        if (s.getException() != null && s.getException().getClass().getName().equals("java.net.SocketTimeoutException")) {
                                            status.setError(true);
                                            status.setMessage(ResourceBundle.getInstance().getString("BILL_FAILED"));
                                            status.setException(s.getException());
                                            process = false;
                                        } else {
                                            status.setError(true);
                                            status.setMessage(s.getMessage());
                                            process = false;
                                        }                                       
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                                    process = false;
                                }
                            }
                            orderBackupManager.release();
                        } catch (Exception e) {
                            Log.e(e);
                            status.setError(true);
                            // If the deposit order is still new, the write never completed, so a
                            // dedicated message replaces the exception text.
                            status.setMessage(depositOrder != null && depositOrder.isNew()? 
                                    Selnoto.getResourceBundle().getString("BILL_PAYMENT_NEW_ORDER"): e.getMessage());
                            process = false;
                        } finally {
                            orderSafe.unlockWriteLock(depositOrder.getRemoteId());
                        }
                    } else {
                        //Failure prevents the deposit to take place
                    }
                } else {
                    //Cancel the current payment if possible
                    if (cancelCurrentPayment(requestEventMessage, store, terminal, user, p, order)) {
                        status.setMessage(ResourceBundle.getInstance().getString("DEPOSIT_FAILED"));
                        process = false;
                    } else {
                        status.setMessage(ResourceBundle.getInstance().getString("DEPOSIT_FAILED_VOID_FAILED"));
                    }
                    // Both outcomes leave the status as an error, but only a successful void stops
                    // processing; a payment that could not be voided is still recorded on the
                    // order.
                    status.setError(true);
                }    
            } finally {
                // The deposit backup manager is released on every way out of the deposit step,
                // including failures before any selection exists.
                depositOrderBackupManager.release();
            }
        }
        
        // process is false only when the deposit or bill step failed or the payment was voided;
        // insideOrder chooses between the working-order path and the sent-order path.
        if (process) {
            if (insideOrder) {
                print.addAll(postProcessPaymentInsideOrder(requestEventMessage, store, terminal, user, order, p, 
                        orderBackupManager, splitTotal, split, orderDetailView, status));
            } else {
                print.addAll(postProcessPayment(requestEventMessage, store, terminal, user, order, p, 
                        orderBackupManager, false /*forceCloseOrder*/, orderDetailView, status));
            }  
        }
        
        // A pending approval becomes a fresh payment that copies amounts, type, creator, terminal,
        // payment terminal, drawer and seat from p. The terminal client completes it, and it is
        // then post-processed by recursion, which repeats the host-data check on the new payment.
        if (p.getPaymentTerminal() != null && 
                p.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) &&
                hostData != null && !hostData.isEmpty()) {
            TerminalClient tc = (TerminalClient) Manager.getTerminalClient(store, (PaymentTerminal) p.getPaymentTerminal());
            Payment payment = Manager.getOrderManager().newPayment(order);
            String seat = p.getValue("seat");
            payment.setSubTotal(p.getSubTotal());
            payment.setSurcharge(p.getSurcharge());
            payment.setGratuity(p.getGratuity());
            payment.setTip(p.getTip());
            payment.setType(p.getType());
            payment.setPayrollTip(p.isPayrollTip());
            payment.setCreatedBy(p.getCreatedBy());
            payment.setTerminal(p.getTerminal());
            payment.setPaymentTerminal(p.getPaymentTerminal());
            payment.setCashDrawer(p.getCashDrawer());
            if (seat != null && !seat.isEmpty()) {
                payment.setValue("seat", seat);
            }
            tc.processPayment(store, hostData, payment, null);
            print.addAll(postProcessPayment(requestEventMessage, store, terminal, user, payment, 
                        orderBackupManager, insideOrder, splitTotal, split, orderDetailView, status));
        }
        
        return print;
    }
    
    /**
     * Used when the payment is taken on the working order. Under the order's write lock it records
     * the payment, renames the order for named pre-auths and room charges, and fires events.
     * Outside the lock it handles petty cash, printing, the SacoaRest cart commit and the
     * cash-back message. Finally it auto-closes the order and puts the next screen into status.
     */
    private static List<Print> postProcessPaymentInsideOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, 
        CustomerOrder order, Payment p, OrderBackupManager orderBackupManager, int splitTotal, int split, int orderDetailView, Status status) {
        boolean printedPayment = false;
        // wasSent is taken before anything changes and decides whether the payment is written,
        // whether an order print is added and whether the order must be sent before closing.
        boolean wasSent = Manager.getOrderManager().contains(order.getRemoteId());
        List<Print> print = new ArrayList<Print>();
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();            
        orderSafe.lockWriteLock(order.getRemoteId());
        try {  
            boolean creditAuthOnly = p.getType() == PAYMENT_CREDIT_AUTH_ONLY;
            // For an order the manager already holds, the payment is written and p is re-read from
            // the returned order, so later steps use the stored instance; an unsent order only
            // gets the payment added locally.
            if (wasSent) {
                order = Manager.getOrderManager().setOrder(writePayment(p, true));
                p = (Payment) order.getPayment(p.getRemoteId());
                orderBackupManager.setOrder(order);
            } else {
                order.add(p);
            }

            // A named auth-only or room-charge payment names the order; with an area location the
            // name is appended, so 'Table 5' and 'Ann' give 'Table 5-Ann'. Only a sent order is
            // written back here.
            if ((creditAuthOnly || p.getType() == PAYMENT_ROOM_CHARGE) && p.getName() != null && p.getName().trim().length() > 0) {//Name on preauth: Rename order           
                if (order.getAreaLocation() == null) {
                    order.setName(p.getName());
                } else {
                    order.setName(order.getName() + "-" + p.getName());
                }                    
                if (wasSent) {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, 
                            false /*closingOrder*/, true, true /*fireActivity*/));
                    orderBackupManager.setOrder(order);
                }                                                   
            }
            Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, p));
            if (p.getTip() != 0) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, p));
            }
            if (p.getGratuity() != 0) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, p));
            }                
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        if (p.getTip() + p.getGratuity() > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) &&
                Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                    long amount = p.getTip() + p.getGratuity();
                    // The amount is negated for every order type except refunds: a tip of 150 plus
                    // a gratuity of 50 gives -200 on a sale and +200 on a refund.
                    if (p.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                        amount = -amount;
                    }
                    CashDrawer cashDrawer = (CashDrawer)p.getCashDrawer();
                    if (cashDrawer == null) {
                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                    } else {
                        store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                    }
                    if (cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                        cashDrawer.openDrawer(terminal);
                    }
                }

        Display.displayPayment(store, p);
        // A payment receipt is queued only for kinds printed here. External credit and debit,
        // external gift, room charge and auth-only payments are skipped, as is any payment whose
        // terminal can print for itself.
        if (!Configuration.isExtCredit(store, p.getType()) && !Configuration.isExtDebit(p.getType()) && 
                p.getType() != PAYMENT_EXT_GIFT && p.getType() != PAYMENT_ROOM_CHARGE && 
                p.getType() != PAYMENT_CREDIT_AUTH_ONLY &&
                (p.getPaymentTerminal() == null || !p.getPaymentTerminal().supportsPrint())) {//Don't print external cards/private labels, the client prints to receipt
            print.add(new PaymentPrint(store, terminal, p, true));
            printedPayment = true;
        }

        // An already sent quick-sale order also gets an order print, unless the payment is cash,
        // the payment receipt already carries the order details, or the store turns off the
        // customer receipt.
        if (wasSent && order.isQuickSale() && p.getType() != PAYMENT_CASH && 
            !(printedPayment && Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) && 
            !Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
            print.add(new OrderPrint(store, terminal, order));
        }

        try {
            // A successful cart commit resends the working order and replaces the local reference;
            // failures are only logged, so the payment stays recorded.
            if (SacoaRest.commitCart(store, terminal, order, status)) {
                order = Manager.sendWorkingOrder();
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // The cash-back message is set before the close step and changes only the message, never
        // the error flag.
        cashBackInfo(p, status);

        // Auto-close runs only when no earlier step set an error; an order that has not been sent
        // is sent first so that it can be closed.
        if (status.isSuccess() && order.autoClose(store)) {
            if (!wasSent) {
                order = Manager.sendWorkingOrder();
            }
            
            if (order.isQuickSale()) {
                // After a successful quick-sale close, the next screen is chosen in this order. A
                // kiosk shows the order, LOGOUT_AFTER_SEND logs out, and QS_ONE_ORDER_AT_A_TIME
                // goes home. Otherwise a new quick sale starts, and a drive-thru order stays
                // drive-thru. A failed close shows the order again.
                if (CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, 
                        orderBackupManager, orderDetailView, status)) {
                    if (Manager.getTerminal().isKiosk()) {
                        status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                    } else {
                        if (user.isGranted("LOGOUT_AFTER_SEND")) {
                            Application.generateLogout(status);
                        } else {
                            if (Boolean.parseBoolean(store.getParam("QS_ONE_ORDER_AT_A_TIME"))) {
                                Application.generateMap(status).put("home", true);
                            } else {
                                if (order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                    Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU); 
                                } else {
                                    Application.generateNextQS(status, Configuration.getQSOrderType()); 
                                }                                
                            }
                        }
                    } 
                } else {
                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                }
            } else {
                // Other orders only log out after a successful close when the user has
                // LOGOUT_AFTER_SEND; otherwise no status is set.
                if (CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, 
                        orderBackupManager, orderDetailView, status)) {
                            if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                Application.generateLogout(status);
                            }
                } else {
                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                }
            }            
        } else {
            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
        }
        
        return print;
    }
    
    /**
     * Records a payment outside the working-order screen, under the order's write lock. Only an
     * order the manager already holds is written, gets an order print and may be closed. An unsent
     * order gets just the rename, the events, petty cash and the payment receipt. forceCloseOrder
     * closes a sent order whatever autoClose says.
     */
    private static List<Print> postProcessPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, 
            CustomerOrder order, Payment p, OrderBackupManager orderBackupManager, boolean forceCloseOrder, 
            int orderDetailView, Status status) {
        
        boolean printedPayment = false;
        List<Print> print = new ArrayList<Print>();
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(order.getRemoteId());
        try {  
            boolean creditAuthOnly = p.getType() == PAYMENT_CREDIT_AUTH_ONLY;
            boolean releaseOrderBackupManager = false;
            // wasSent is fixed before writing and gates the write, the order print and the close
            // below.
            final boolean wasSent = Manager.getOrderManager().contains(order.getRemoteId());
            try {
                if (wasSent) {                
                    // A caller may pass no backup manager; a temporary one is then created and
                    // marked for release in the finally block.
                    if (orderBackupManager == null) {
                        orderBackupManager = new OrderBackupManager();
                        releaseOrderBackupManager = true;
                    }
                    // The payment is cloned for the stored order, written, then re-read from the
                    // written order, so later steps act on the stored instance rather than the
                    // caller's p.
                    p = Manager.getOrderManager().clonePayment(order, p);
                    order = writePayment(p, false);                
                    p = (Payment) order.getPayment(p.getRemoteId());                
                    orderBackupManager.setOrder(order);
                } 
                
                if ((creditAuthOnly || p.getType() == PAYMENT_ROOM_CHARGE) && p.getName() != null && 
                        p.getName().trim().length() > 0) {//Name on preauth: Rename order               
                    if (order.getAreaLocation() == null) {
                        order.setName(p.getName());
                    } else {
                        order.setName(order.getName() + "-" + p.getName());
                    }                    
                    if (wasSent) {
                        CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false /*closingOrder*/, true, 
                            true /*fireActivity*/);
                    }                                                   
                } 

                Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, p));



                if (p.getTip() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, p));
                }
                if (p.getGratuity() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, p));
                }
                
                if (p.getTip() + p.getGratuity() > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) &&
                        Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                    long amount = p.getTip() + p.getGratuity();
                    // Same sign rule as the inside-order path: negative for every order type
                    // except refunds.
                    if (p.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                        amount = -amount;
                    }
                    CashDrawer cashDrawer = (CashDrawer)p.getCashDrawer();
                    if (cashDrawer == null) {
                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                    } else {
                        store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                    }
                    if (cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                        cashDrawer.openDrawer(terminal);
                    }
                }

                if (!Configuration.isExtCredit(store, p.getType()) && !Configuration.isExtDebit(p.getType()) && 
                        p.getType() != PAYMENT_EXT_GIFT && p.getType() != PAYMENT_ROOM_CHARGE && 
                        p.getType() != PAYMENT_CREDIT_AUTH_ONLY &&
                        (p.getPaymentTerminal() == null || !p.getPaymentTerminal().supportsPrint())) {//Don't print external cards/private labels, the client prints to receipt
                    print.add(new PaymentPrint(store, terminal, p, true));
                    printedPayment = true;
                }
                if (wasSent) {
                    if (order.isQuickSale() && p.getType() != PAYMENT_CASH && 
                        !(printedPayment && Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) && 
                        !Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
                        print.add(new OrderPrint(store, terminal, order));
                    }
                    
                    if (forceCloseOrder || order.autoClose(store)) {
                        CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, 
                                order, orderBackupManager, orderDetailView, status);
                    }
                }
            } finally { 
                if (releaseOrderBackupManager) {
                    orderBackupManager.release();
                }
            }
        } finally { 
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        
        return print; 
    }
    
    public static void postProcessPaymentLater(Store store, Terminal terminal, User user, Payment p) {
    }
    
    /**
     * Builds the confirmation message for change given or for a cash refund, reading the manager's
     * current order rather than p's order. Tendered is total plus change, so a total of 1800 with
     * change of 200 shows 2000. Nothing is set for change on a refund order, or when there is no
     * change and it is not a cash refund.
     */
    public static void cashBackInfo(Payment p, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Configuration.getLargeFontSize();
        Configuration.getSystemButtonFontSize(); 
        long cashTendered = p.getTotal() + p.getChange();   
        CustomerOrder order = Manager.getOrderManager().getOrder();
        if (p.getChange() > 0) {
            if (order.getType() != CustomerOrder.TYPE_REFUND) {
                // The current balance plus this payment's subtotal and gratuity gives what was due
                // before it; a balance of 0 after paying 1700 plus 100 gratuity gives 1800.
                long previousAmountDue = getPreviousAmountDue(p);
                long change = p.getChange();
                // When the order suggests a gratuity, p's gratuity is shown too, which makes five
                // positional values instead of four; their order must match the resource string's
                // placeholders.
                if (order.getGratuitySuggested() != 0) {
                    String[] params = new String[5];//Static array. Addressed by position
                    params[0] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(cashTendered);
                    params[1] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previousAmountDue);
                    params[2] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(p.getTotal());
                    params[3] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(p.getGratuity());
                    params[4] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(change);
                    status.setMessage(resource.getString("CASH_BACK_GRATUITY_CONFIRM", params));                    
                } else {
                    String[] params = new String[4];//Static array. Addressed by position  
                    params[0] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(cashTendered);
                    params[1] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previousAmountDue);
                    params[2] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(p.getTotal());
                    params[3] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(change);
                    status.setMessage(resource.getString("CASH_BACK_CONFIRM", params));
                }
            }                    
        } else if (order.getType() == CustomerOrder.TYPE_REFUND && p.getType() == PAYMENT_CASH) {
            String[] params = new String[1];//Static array. Addressed by position    
            params[0] = resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(p.getTotal());
            status.setMessage(resource.getString("REFUND_CASH_BACK_CONFIRM", params));
        }
    }

    /**
     * The balance due is read after the payment has been applied, so adding back the payment's
     * subtotal and gratuity gives the amount owed before it; surcharge and tip are not added back.
     */
    public static long getPreviousAmountDue(Payment p) {
        CustomerOrder order = Manager.getOrderManager().getOrder();
        return order.getBalanceDue() + p.getSubTotal() + p.getGratuity();
    }

    public static CustomerOrder writePayment(Payment payment, boolean insideOrder){
        return writePayment(payment, insideOrder, true);
    }

    /**
     * Wraps a single payment in a Vector so every overload ends in the same order manager call.
     */
    public static CustomerOrder writePayment(Payment payment, boolean insideOrder, boolean fireEvent){
        Vector payments = new Vector();
        payments.addElement(payment);
        return writePayment(payments, insideOrder, fireEvent);
    }

    public static CustomerOrder writePayment(Vector payments, boolean insideOrder){
        return writePayment(payments, insideOrder, true);
    }

    /**
     * Every overload ends here; the third argument to the order manager is always true, and only
     * insideOrder and fireEvent vary.
     */
    public static CustomerOrder writePayment(Vector payments, boolean insideOrder, boolean fireEvent) {
        CustomerOrder result = null;
        try {
            // A failed write is logged and thrown on, so no caller goes on with a null order.
            result = Manager.getOrderManager().writePayment(payments, insideOrder, true, fireEvent);
        } catch (Exception ex) {
            Log.e(ex);
            throw new RuntimeException(ex);
        }
        return result;
    }
    
    /**
     * Creates a cash payment with change = tendered - (subTotal + gratuity); tendered 2000 with
     * subtotal 1700 and gratuity 100 gives change of 200, and tendering less gives negative
     * change. With the cash in/out module on and no drawer given, the terminal must be allowed to
     * handle cash. An error is copied into status and null is returned. Success without a
     * CashDrawer leaves the payment without a drawer.
     */
    public static Payment populateCashPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CashDrawer cashDrawer, 
                                User user, CustomerOrder order, long subTotal, long gratuity, long tendered, Status status)
                                throws Exception {
        Payment p = Manager.getOrderManager().newPayment(order);
        p.setSubTotal(subTotal);
        p.setGratuity(gratuity);
        p.setChange(tendered - (subTotal + gratuity));
        p.setType(PAYMENT_CASH);
        p.setCreatedBy(user);
        p.setTerminal(terminal);
        if (cashDrawer != null) {
            p.setCashDrawer(cashDrawer);
        } else if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && 
                (Payment.isStoredInCashDrawer(store, p.getType()) || p.getChange() != 0)) {
                Status s = store.allowCashHandlingOnTerminal(requestEventMessage, user, terminal);
                if (s.isSuccess() && s.getStatus() instanceof CashDrawer) {
                    p.setCashDrawer((CashDrawer)s.getStatus());
                } else if (s.isError()) {
                    status.setError(true);
                    status.setCode(s.getCode());
                    status.setException(s.getException());
                    status.setMessage(s.getMessage());
                    status.setStatus(s.getStatus());
                    p.release();//p is discarded
                    p = null;
                }
            }
        return p;  
    }

    /**
     * Keeps the last four characters and passes them, with '*' and the full length, to
     * Formatter.lpad. Numbers of four characters or fewer, such as '1234', come back unchanged,
     * and a null number throws NullPointerException.
     */
    public static String maskNumber(String number) {
        int length = number.length();
        if (length > 4) {
            number = Formatter.lpad(number.substring(length - 4), '*', length);
        }
        return number;
    }

}
