/*
 * Serves the touchscreen's payment requests. handleRequest reads one URL token and passes POST
 * requests to handlers for sale, auth and refund, adjusting, voiding, gift card activation,
 * loading, transfer and balance, tip-adjust order lookup, and amount checks. Each handler reads
 * its body as a NewPaymentInfo, PaymentInfo or TipAdjustInfo and replies with a Status, either
 * alone or in a list with prints or the next split request. A payment reaches its processor
 * through a TerminalClient session on a standalone payment terminal, through a POST to the
 * terminal that owns a shared payment terminal, or through a client call to the host URL set for
 * the payment type. Handlers that touch the current order hold the order manager's order lock,
 * take the per-order write lock from ObjectSafe for writes, and copy each written order into the
 * backup manager.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.ui.Order;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.touchscreen.ui.TipAdjustInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All members are static and the class has no fields. Calls share state only through Manager: the
 * order manager's current order and its locks, the backup manager, the current user and terminal,
 * and the configured payment handlers. A handler that changes the order therefore has to follow
 * the same lock order as the others: order lock first, then the per-order write lock inside it.
 */
public class PaymentRest {

    /**
     * Returns null for an unknown token or a non-POST request; every action here needs POST.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        // Stays null when the tokenizer is already empty, so an empty path after the payment
        // prefix returns null just like an unknown action.
        UIResponseEventMessage responseEventMessage = null;
        // hasMoreElements guards nextToken, which would otherwise throw NoSuchElementException on
        // an empty tokenizer. Only one token is consumed, so any later path segments are left
        // unread and have no effect on which handler runs.
        if (urlTokenizer.hasMoreElements()) { 
            String token = urlTokenizer.nextToken();
            // A switch on a String matches with equals, so tokens are case-sensitive. "Sale" or
            // "SALE" match no case, and the method returns null.
            switch (token) {
            // sale, auth and refund share process; the request's payment and order type, not the
            // token, decide the action.
            case "sale" :
                // Every case tests isPost first, so a GET to a known action falls out of the
                // switch with null and no handler runs.
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = process(requestEventMessage, store, terminal);
                } 
                break;
            case "auth" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = process(requestEventMessage, store, terminal);
                } 
                break;
            // adjust works on a payment that already exists on the current order, found by the
            // remote id in a PaymentInfo body, unlike the three tokens above, which create a new
            // payment.
            case "adjust" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = adjust(requestEventMessage, store, terminal);
                } 
                break;
            case "refund" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = process(requestEventMessage, store, terminal);
                } 
                break;
            // The three-argument cancel passes true for checkPermission and goes straight to the
            // four-argument overload that builds the permission list.
            case "cancel" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = cancel(requestEventMessage, store, terminal);
                } 
                break;
            // activate, addBalance and transfer all require the ADD_BALANCE_GIFT_CARD permission
            // inside their handlers. For a positive amount, activate reuses addBalance with its
            // flag set to true.
            case "activate" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = activate(requestEventMessage, store, terminal);
                } 
                break;
            // The false flag makes addBalance load value onto an existing card instead of
            // activating it.
            case "addBalance" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = addBalance(requestEventMessage, store, terminal, false);
                } 
                break;
            // balance has no permission check. getBalance builds a zero-amount payment of the
            // requested type and writes nothing to the current order.
            case "balance" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = getBalance(requestEventMessage, store, terminal);
                } 
                break;
            // transfer moves gift card value from a source card to the card in the request. It
            // needs a source number or source card data, or it returns Invalid request.
            case "transfer" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = transfer(requestEventMessage, store, terminal);
                } 
                break;
            // tips replies with a list of order remote ids, not payments, chosen by the first
            // filter set in the TipAdjustInfo body.
            case "tips" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = getPaymentTips(requestEventMessage, store, terminal);
                } 
                break;
            // verify checks proposed subtotal, gratuity and tip for an existing payment and
            // returns a corrected PaymentInfo. Apart from maybe opening a cash drawer, it changes
            // nothing on the payment.
            case "verify" :
                if (requestEventMessage.isPost()) { 
                    responseEventMessage = verify(requestEventMessage, store, terminal);
                } 
                break;
            }
        }
        return responseEventMessage;
    }
    
    /**
     * Handles sale, auth and refund. The NewPaymentInfo is checked against the current order, the
     * cash-drawer limit is checked, and a payment is created and charged through the payment
     * terminal or the host URL for its type. The payment is then posted with postProcessPayment or
     * released. The reply is a list holding the next split request when parts remain, then the
     * status, then any prints.
     */
    protected static UIResponseEventMessage process(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        // The current user becomes CREATED_BY for bill charges and VOID_BY for play card charges,
        // and is passed to postProcessPayment and writeOrder.
        User user = Manager.getUser();
        // forcedBy is the user who forced this request, resolved from the message for this store.
        // It is null when nobody forced it, and the bill branch then sends -1 as MANAGER_ID.
        User forcedBy = requestEventMessage.getForcedByUser(store);
        // isKiosk is read once from the terminal argument. It controls only the kiosk bill flow.
        // The NOSHER force check further down asks Manager.getTerminal() instead.
        boolean isKiosk = terminal.isKiosk();
        // kioskOrderBill stays null except in the kiosk bill flow. There it holds a clone of the
        // order taken before check-in, which is made current again after the payment is posted.
        CustomerOrder kioskOrderBill = null;
        
        // The resource bundle supplies every localized label used in the approval, partial
        // approval, balance and error messages built below.
        ResourceBundle resource = Selnoto.getResourceBundle();
        // Any body other than a NewPaymentInfo gets an Invalid request error status rather than an
        // exception.
        if (requestEventMessage.getMappable() instanceof NewPaymentInfo) {        
            NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
            // status is assigned on both branches inside the first locked section, so it is never
            // null when tested after the unlock.
            Status status = null;
            // verifiedOrder remembers the exact object that was verified. The second locked
            // section compares against it to decide whether verification has to run again.
            CustomerOrder verifiedOrder = null;
                        
            // The order lock is held only while the payment is verified against the current order.
            // It is released before the cash-drawer check and taken again below for the charge
            // itself, so the working order can change between the two sections.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null) {
                    // verifyPayment checks the request against this order and the customer id
                    // carried in the request. Its status, success or error, is what the rest of
                    // the method builds on.
                    status = newPaymentInfo.verifyPayment(requestEventMessage, store, terminal, order, newPaymentInfo.getCustomer());
                    verifiedOrder = order;
                } else {
                    // With no current order the status is an error with no message, and it is sent
                    // back without a payment being created.
                    status = new Status(); 
                    status.setError(true);
                }
            } finally { 
                // Unlocking in finally releases the lock even when verifyPayment throws. The
                // exception then leaves process with the lock free.
                Manager.getOrderManager().getOrderLock().unlock();
            }
                
            // A failed verification skips both the drawer check and the charge and lands in the
            // else near the end, which returns the verification status alone.
            if (status.isSuccess()) {
                // The cash-drawer limit is checked only when this thread does not already hold the
                // order lock, so a caller that re-entered with the lock held skips the check. When
                // isLimitReached returns true it has filled in status, and that status goes back
                // with no payment created.
                if (newPaymentInfo.getCashDrawer() != null && !Manager.getOrderManager().getOrderLock().isHeldByCurrentThread() && newPaymentInfo.getCashDrawer().isLimitReached(store, true, status)) {
                    // This reply carries only the status filled in by isLimitReached. The list
                    // used on the normal path is not built, and no payment exists yet.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    // The lock taken here covers the charge, the write and building the reply. The
                    // finally at the end of this section releases it, on the early return after
                    // re-verification as well.
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order = Manager.getOrderManager().getOrder();            
                        // This is an identity test, not equals. Any replacement of the current
                        // order object since the first section, even one for the same order,
                        // causes a fresh verification.
                        if (order != verifiedOrder) {
                            // If the current order disappeared between the two sections, an error
                            // status with no message is built and returned below.
                            if (order == null) {
                                status = new Status();
                                status.setError(true);
                            } else {
                                // The second verification uses the same request and customer id.
                                // Only its result matters from here on, because status is
                                // replaced.
                                status = newPaymentInfo.verifyPayment(requestEventMessage, store, terminal, order, newPaymentInfo.getCustomer());
                            }
                            if (!status.isSuccess()) {
                                // The return runs inside the try, so the finally below still
                                // releases the order lock on this early exit. No payment has been
                                // created yet.
                                return Application.generateResponseMessage(requestEventMessage, status);
                            }
                        }
                        // newPayment creates the payment for this order. From here the payment is
                        // posted when write stays true and released when write is false.
                        Payment payment = Manager.getOrderManager().newPayment(order);
                        // print collects the print objects returned by postProcessPayment. It
                        // stays empty when nothing is written, and the reply then carries only the
                        // status.
                        List<Print> print = new ArrayList<Print>();
                        // The refund flag comes from the order type -9, not from the URL token.
                        // "sale", "auth" and "refund" all land here, and the order type plus the
                        // payment type decide which client call is made.
                        boolean refund = order.getType() == CustomerOrder.TYPE_REFUND;
                        // creditAuthOnly follows the requested payment type. It picks authorize
                        // over sale, maps the host URL to the credit URL, and triggers the ZIP
                        // check for manual entries.
                        boolean creditAuthOnly = newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY;
                        // write decides at the end whether the payment goes through
                        // postProcessPayment or is released. Every failure and every prompt below
                        // sets it to false.
                        boolean write = true;
                        // postProcessPayment starts true and is tested together with write before
                        // posting.
                        boolean postProcessPayment = true;
                        
                        // Pricing is switched before populatePayment, with true for a cash
                        // payment, so the payment is filled from the order after the switch.
                        order.switchPricingNewPayment(store, newPaymentInfo.getType() == Payment.PAYMENT_CASH);
                        // populatePayment fills payment from the request for this store, terminal
                        // and user. The amounts captured from payment just below are the ones this
                        // call produced.
                        newPaymentInfo.populatePayment(store, terminal, user, payment);
                        
                        // When this terminal's payment terminal supports the requested type, the
                        // charge goes through a TerminalClient session. Otherwise it goes to the
                        // host URL configured for the type.
                        if (terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType())) {
                            // The client is found from this terminal's payment terminal. A null
                            // client skips the charge and fails the payment with a fixed English
                            // message.
                            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                            if (tc != null) {
                                // The requested amounts are captured before the terminal call
                                // because the terminal may approve something different. Example:
                                // 5000 asked plus 150 surcharge, but 3000 plus 90 approved; 3090 <
                                // 5150, so the partial-approval message is built.
                                long origSubTotal = payment.getSubTotal();
                                // The surcharge, gratuity and tip are captured too, so the
                                // approval branches below can tell a reduced approval from one
                                // where only tip or gratuity changed.
                                long origSurcharge = payment.getSurcharge();
                                long origGratuity = payment.getGratuity();
                                long origTip = payment.getTip();
                                // The payment records which payment terminal took it. adjust and
                                // cancel later use that record to route their calls to the same
                                // device or its owning terminal.
                                payment.setPaymentTerminal(terminal.getPaymentTerminal());
                                // TAX is handed to the terminal client as a payment value for this
                                // call only. It is removed below after an approval, a decline or a
                                // caught exception alike.
                                payment.setValue("TAX", Long.toString(payment.getTax()));
                                try {
                                    // When startSession returns false, no charge call is made and
                                    // neither write nor status is changed in this block. TAX is
                                    // still removed below.
                                    if (tc.startSession(store, Manager.getTerminal())) {
                                        boolean approved = false;
                                        try {
                                            // The checks run in this order: refund order,
                                            // auth-only type, forced entry, plain sale. A forced
                                            // entry on a refund order is therefore sent as a
                                            // refund.
                                            if (refund) {
                                                // Every terminal call gets a new Contact and passes
                                                // Manager.getTerminal(), not the terminal argument,
                                                // as the terminal for the session.
                                                approved = tc.refund(store, Manager.getTerminal(), payment, new Contact());
                                            } else if (creditAuthOnly) {
                                                approved = tc.authorize(store, Manager.getTerminal(), payment, new Contact());
                                            } else if (newPaymentInfo.isForce()) {
                                                approved = tc.force(store, Manager.getTerminal(), payment, new Contact());
                                            } else {
                                                approved = tc.sale(store, Manager.getTerminal(), payment, new Contact());
                                            }
                                        } finally {
                                            // endSession runs in finally, so the session is closed
                                            // even when the charge call throws. The exception then
                                            // reaches the catch below and fails the payment.
                                            tc.endSession(store, Manager.getTerminal());
                                        }
                                        // The client's return value and the payment's own approval
                                        // must both hold; either one alone is treated as a
                                        // decline, and its response message is shown.
                                        if (approved && payment.isApproved()) {
                                            // The partial test compares subtotal plus surcharge
                                            // only. A lower tip or gratuity with full subtotal and
                                            // surcharge falls to the last else and shows a normal
                                            // approval.
                                            if (payment.getSubTotal() + payment.getSurcharge() < origSubTotal + origSurcharge) {
                                                // The store parameter is read as a boolean string.
                                                // Anything other than true, including null, hides
                                                // the gratuity line in the partial approval message.
                                                boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                                // The approved amount shown is subtotal plus change.
                                                // The surcharge line appears only when the surcharge
                                                // is positive, and gratuity only with the module on,
                                                // followed by the tip.
                                                status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n" : "") + ((gratuityModule 
                                                      ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()))); 
                                            } else if (payment.getSubTotal() == origSubTotal && 
                                                       payment.getSurcharge() == origSurcharge &&
                                                       payment.getGratuity() == origGratuity && 
                                                       payment.getTip() == origTip) {
                                                // When every amount matches the request, a message
                                                // is set only if the request asked for
                                                // isShowPayment. Otherwise status stays successful
                                                // with no message, and the client shows nothing.
                                                if (newPaymentInfo.isShowPayment()) {
                                                    status.setMessage(resource.getString("APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n\n" : "") + resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())); 
                                                }
                                            } else {
                                                // Reached when subtotal plus surcharge were not
                                                // reduced but some amount still differs. Example:
                                                // tip 0 asked and 200 entered at the device, so the
                                                // approval message always lists the new amounts.
                                                status.setMessage(resource.getString("APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + "\n\n" : "") + resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + "\n" + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())); 
                                            }
                                        } else {
                                            // A decline stops the write, so the payment is
                                            // released at the end and the device's response text
                                            // is shown.
                                            write = false;
                                            status.setError(true);
                                            status.setMessage(payment.getResponseMsg());
                                        }
                                    } 
                                } catch (Exception e) {
                                    // The exception is logged, and its text and the exception
                                    // itself go on status. The payment is released because write
                                    // is false.
                                    Log.e(e);
                                    write = false;
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                                payment.removeValue("TAX"); 
                            } else {
                                // Without a client the charge is never attempted. The payment is
                                // released, and the fixed message is not taken from the resource
                                // bundle.
                                write = false;
                                status.setError(true);
                                status.setMessage("No TerminalClient available.");
                            }
                        } else {
                            // Any exception in the host branch, including one from
                            // getPaymentTypeUrl or a client constructor, reaches the catch at its
                            // end and fails the payment with the exception's text.
                            try {
                                // Auth-only requests (type 10) use the URL configured for type 2.
                                String url = PaymentClient.getPaymentTypeUrl(store, creditAuthOnly ? Payment.PAYMENT_CREDIT : newPaymentInfo.getType());
                                // A null or empty URL takes the else at the end of this branch,
                                // which fails only card types and records other types with no host
                                // call.
                                if (url != null && url.length() > 0) {
                                    // Type 7 goes through CustomerClient; every other type goes
                                    // through PaymentClient.
                                    PaymentClient paymentClient = payment.getType() == Payment.PAYMENT_BILL ? new CustomerClient() : new PaymentClient();
                                    // config carries extra fields for the host call. TERMINAL_ID
                                    // is added for every type, and the branches below add
                                    // type-specific keys.
                                    Map<String, String> config = new HashMap<String, String>();                                    
                                    // TERMINAL_ID is the id of the terminal recorded on the
                                    // payment, written as a decimal string.
                                    config.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                                    try {
                                        // A manual credit or auth-only entry needs a ZIP when
                                        // AVS_ZIP_ONLY_SUPPORT is on. Without one, a prompt status
                                        // replaces the current status and nothing is charged, so
                                        // the client can resend with the ZIP filled in.
                                        if (newPaymentInfo.isManualEntry() && (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || creditAuthOnly) && Boolean.parseBoolean(store.getParam("AVS_ZIP_ONLY_SUPPORT"))) {
                                            // A ZIP given with the request is used directly.
                                            // Otherwise the client is sent a prompt and the
                                            // request must come back with it filled in.
                                            if (newPaymentInfo.getAvsZipOnly() != null) {
                                                payment.setZipCode(newPaymentInfo.getAvsZipOnly());
                                            } else {
                                                // generatePromptFor returns a status that names the
                                                // prompt the client should show. It replaces the
                                                // verified status, so the reply is the prompt, not
                                                // an error.
                                                status = Application.generatePromptFor("promptForAvsZipOnly", true);
                                                write = false;
                                            }
                                        }                                         
                                        // The following branches are chosen by payment type and
                                        // force flag, and only one of them runs. A forced BILL,
                                        // PLAY_CARD or listed room charge payment never reaches
                                        // the approval-code check.
                                        if (payment.getType() == Payment.PAYMENT_BILL) {
                                            try {
                                                // A kiosk order the order manager does not yet hold
                                                // is first copied into kioskOrderBill. It is then
                                                // checked in and out so the manager holds it, and
                                                // the payment is re-pointed at the reloaded order.
                                                // The copy is put back as the current order after
                                                // the payment is posted.
                                                if (isKiosk && !Manager.getOrderManager().contains(order.getRemoteId())) { 
                                                    // The clone is taken before check-in and check-out
                                                    // replace the current order, so the kiosk's own copy
                                                    // survives to be restored after posting.
                                                    kioskOrderBill = Manager.getOrderManager().cloneOrder(order);
                                                    OrderRest.checkIn(requestEventMessage, store, terminal, order.getRemoteId(), isKiosk, true);
                                                    OrderRest.checkOut(requestEventMessage, store, terminal, order.getRemoteId());
                                                    // After check-out, the manager's current order is
                                                    // the reloaded one, and the local order variable is
                                                    // moved to it for the rest of the method.
                                                    order = Manager.getOrderManager().getOrder(); 
                                                    payment.setOrder(order);
                                                }
                                                // A new order is processed before ORDER_ID is read
                                                // below, so the id sent to the host comes from the
                                                // order the manager holds under that remote id.
                                                if (order.isNew()) {
                                                    // process(true) runs on the order manager, not on
                                                    // this order object, so whatever the manager holds
                                                    // as current is processed.
                                                    Manager.getOrderManager().process(true);
                                                }
                                                // These keys go to CustomerClient with the bill
                                                // charge. CUSTOMER_ID is the customer id from the
                                                // request, and STORE_ID is the store's numeric id.
                                                config.put("STORE_ID", Long.toString(store.getId()));
                                                config.put("CUSTOMER_ID", Long.toString(newPaymentInfo.getCustomer()));
                                                // The cast assumes the manager holds an order under
                                                // this remote id. A null lookup throws, and the
                                                // catch below turns it into SERVER_COMM_ERROR with
                                                // write false.
                                                config.put("ORDER_ID", Long.toString(((CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId())).getId()));
                                                config.put("PAYMENT_NAME", payment.getName());
                                                // Booleans are sent as the strings true or false,
                                                // through Boolean.valueOf and toString.
                                                config.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                                                config.put("GRATUITY", Long.toString(payment.getGratuity()));
                                                // GRATUITY and SURCHARGE are the amounts
                                                // populatePayment put on the payment, written as
                                                // whole numbers in the same units the payment
                                                // stores.
                                                config.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                                                // -1 is sent where there is no forcing manager, no
                                                // stored payment id yet and no voiding user.
                                                config.put("MANAGER_ID", Long.toString(forcedBy == null ? -1 : forcedBy.getId()));  
                                                config.put("PAYMENT_ID", "-1");
                                                // PAYMENT_REMOTE_ID is the locally generated remote
                                                // id, the only identifier the new payment has at
                                                // this point, since PAYMENT_ID is sent as -1.
                                                config.put("PAYMENT_REMOTE_ID", payment.getRemoteId()); 
                                                config.put("CREATED_BY", Long.toString(user.getId()));
                                                config.put("VOID_BY", "-1");
                                            } catch (Exception e) {
                                                Log.e(e);
                                                status.setError(true);
                                                // A failure while preparing the bill shows as a
                                                // generic server error, and the exception text is
                                                // only logged. write false means the host is never
                                                // called.
                                                status.setMessage(resource.getString("SERVER_COMM_ERROR"));
                                                write = false;
                                            }
                                        } else if (payment.getType() == Payment.PAYMENT_PLAY_CARD) {
                                            // For type 15, the payment's creator is sent as
                                            // created-by and the current user as void-by, each
                                            // with a name, together with the terminal name.
                                            config.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                            // The play card host gets names as well as ids for
                                            // both users, taken from the payment's creator and the
                                            // current user.
                                            config.put("CREATED_BY_USER_NAME", payment.getCreatedBy().getName());
                                            config.put("VOID_BY", Long.toString(user.getId()));
                                            config.put("VOID_BY_USER_NAME", user.getName());
                                            // TERMINAL_NAME is the name of the terminal recorded
                                            // on the payment, not of the request terminal.
                                            config.put("TERMINAL_NAME", payment.getTerminal().getName());
                                        } else if (payment.getType() == Payment.PAYMENT_ROOM_CHARGE && (Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.frontdeskanywhere.PaymentHandler || 
                                                                                Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler || 
                                                                                Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.magpie.PaymentHandler || 
                                                                                Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.webrezpro.PaymentHandler)) { 
                                            // Only the four room-charge handlers listed above get
                                            // order context. ORDER_ID is added only for an order
                                            // that is no longer new.
                                            config.put("AREA", payment.getOrder().getArea() == null ? "" : payment.getOrder().getArea().getName());
                                            // ORDER_TYPE is the label of the order's type in the
                                            // store's locale, not its numeric type.
                                            config.put("ORDER_TYPE", CustomerOrder.getLabel(payment.getOrder().getType(), store.getLocale()));
                                            config.put("ORDER_NAME", payment.getOrder().getName());
                                            if (!payment.getOrder().isNew()) {
                                                config.put("ORDER_ID", Long.toString(payment.getOrder().getId()));
                                            }
                                            // ORDER_REMOTE_ID is always sent, so a new order that
                                            // has no stored ORDER_ID can still be identified by
                                            // the host.
                                            config.put("ORDER_REMOTE_ID", payment.getOrder().getRemoteId());
                                            config.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                            config.put("GRATUITY", Long.toString(payment.getGratuity()));
                                            // GROUPS is sent only when ROOM_CHARGE_SEND_GROUPS is
                                            // true. Its value comes from PaymentClient, built from
                                            // the order's details grouped by parent group.
                                            if (Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS"))) {
                                                config.put("GROUPS", PaymentClient.getOrderDetailsByParentGroup(store, (CustomerOrder) payment.getOrder()));
                                            }
                                            // With no folio given, the host is asked for folios.
                                            // More than one, or any result when
                                            // ROOM_NUMBER_CONFIRM_FOLIO is true, returns a
                                            // promptForFolio status. Exactly one is used directly
                                            // as the reference number. A null result skips the
                                            // charge and leaves status as folioInfo set it.
                                            if (newPaymentInfo.getFolio() == null) {
                                                // folioInfo receives the live status and may change
                                                // it. The keys of the map it returns are used as
                                                // folio references.
                                                Map folios = paymentClient.folioInfo(url, config, store, payment, status);
                                                // Example: two folios always prompt. One folio
                                                // prompts only when ROOM_NUMBER_CONFIRM_FOLIO is
                                                // true and is otherwise used directly. Zero folios
                                                // with confirmation on still prompt.
                                                if (folios != null && (folios.size() > 1 || Boolean.parseBoolean(store.getParam("ROOM_NUMBER_CONFIRM_FOLIO")))) {
                                                    // The prompt carries the folio map itself, so the
                                                    // client can offer the choices and send back one as
                                                    // the request's folio.
                                                    status = Application.generatePromptFor("promptForFolio", folios);
                                                    write = false;
                                                } else if (folios != null && folios.size() == 1) {
                                                    // With exactly one entry, the iterator's first key
                                                    // is that folio, and it becomes the payment's
                                                    // reference number for the charge.
                                                    payment.setReferenceNumber((String) folios.keySet().iterator().next());                                                        
                                                } else {
                                                    // An empty map without confirmation also ends here.
                                                    // The charge is skipped, and status is left as
                                                    // folioInfo set it.
                                                    write = false;
                                                }
                                            } else {
                                                // A folio sent back after a promptForFolio reply is
                                                // used directly with no host lookup. Split parts
                                                // after the first have it cleared, so they are asked
                                                // again.
                                                payment.setReferenceNumber(newPaymentInfo.getFolio());
                                            }
                                        } else if (newPaymentInfo.isForce()) {
                                            // A forced payment needs an approval code. Without
                                            // one, the client is prompted and nothing is charged.
                                            if (newPaymentInfo.getApproval() == null) {
                                                // A forced entry without an approval code returns a
                                                // prompt status, and the payment is released at the
                                                // end.
                                                status = Application.generatePromptFor("promptForApproval", true);
                                                write = false;
                                            } else {
                                                // The approval code from the request is set on the
                                                // payment before the host call below.
                                                payment.setApproval(newPaymentInfo.getApproval());
                                            }                                                
                                        }
                                        // write can already be false here from a ZIP, folio or
                                        // approval prompt, or from a bill-preparation failure; in
                                        // that case no charge is attempted.
                                        if (write) {
                                            if (refund) {
                                                // Each client call returns a new status that
                                                // replaces the verified one, so any earlier message
                                                // is dropped and the host's outcome drives the rest.
                                                status = paymentClient.refund(url, config, store, payment);
                                            } else if (creditAuthOnly) {
                                                status = paymentClient.authorize(url, config, store, payment);
                                            } else {
                                                status = paymentClient.sale(url, config, store, payment);
                                            }
                                            // After the host call, the number kept on the payment
                                            // is masked and card holder data is cleared, approved
                                            // or not. The masked number comes from the card data
                                            // when present; otherwise the stored number is masked
                                            // for types 2, 10 and 4.
                                            if (newPaymentInfo.getPaymentCardData() != null) {
                                                // When card data came with the request, its masked
                                                // number is stored on the payment in place of
                                                // whatever number the payment held.
                                                payment.setNumber(newPaymentInfo.getPaymentCardData().getMaskedNumber());
                                            } else if (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || payment.getType() == Payment.PAYMENT_GIFT) {
                                                // Types not listed here with no card data keep their
                                                // number unchanged.
                                                payment.setNumber(Payment.maskNumber(payment.getNumber()));
                                            }
                                            // clearCardHolderData runs only when the client call
                                            // returned normally. If the call throws, control goes
                                            // straight to the catch below and these lines are
                                            // skipped.
                                            payment.clearCardHolderData();    
                                            if (status.isSuccess()) {
                                                // A successful client status with an unapproved
                                                // payment still stops the write, so a declined
                                                // charge is released, not posted.
                                                if (!payment.isApproved()) {
                                                    write = false;
                                                }
                                                // On a decline the host's response text is always
                                                // shown. On an approval it is shown unless
                                                // DO_NOT_SHOW_APPROVAL is true. A balance is
                                                // appended only when the host returned one.
                                                if (!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                                                    status.setError(!payment.isApproved());
                                                    // Example: response text Approved and balance 2500
                                                    // give Approved, a blank line, then the BALANCE
                                                    // label and 2500 formatted as an amount.
                                                    status.setMessage(payment.getResponseMsg() + (payment.getBalance() == null ? "" : "\n\n" + resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue())));
                                                }
                                            } else {
                                                // A failed client status keeps the client's own
                                                // message. Setting write false only keeps the
                                                // payment from being posted.
                                                write = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(e);
                                        write = false;
                                        status.setError(true);
                                        // The localized PAYMENT_ERROR text replaces the exception
                                        // text for the user, while the exception itself is
                                        // attached to status and logged.
                                        status.setMessage(resource.getString("PAYMENT_ERROR"));
                                        status.setException(e);
                                        // The failure email is sent only for credit or auth-only
                                        // payments when PROCESS_CC_PAYMENT_FAILED_EMAIL is true.
                                        // Resolving the host is best effort: a lookup failure is
                                        // logged and the IP is reported as N/A.
                                        if (Boolean.parseBoolean(store.getParam("PROCESS_CC_PAYMENT_FAILED_EMAIL")) &&
                                            (payment.getType() == Payment.PAYMENT_CREDIT || creditAuthOnly)) {                                                                                                                    
                                            String ipAddress = null;
                                            Log.p("******************************");
                                            Log.p("Process Payment Failure: URL=" + url);
                                            try {
                                                // The URL is parsed and the host resolved only to
                                                // report its address in the log and the email.
                                                // Nothing here affects the payment result.
                                                URL u = new URL(url);
                                                InetAddress inetAddress = InetAddress.getByName(u.getHost());
                                                ipAddress = inetAddress.getHostAddress();
                                                Log.p("IP=" + ipAddress + ", Port=" + u.getPort());
                                            } catch (Exception ex) {
                                                Log.e(ex);
                                            }
                                            Log.p("******************************");
                                            // The email goes from the configured system address to
                                            // the exception address. The subject names the store,
                                            // terminal and terminal id, and the body names the URL
                                            // and IP.
                                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Payment failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress), Configuration.getSystemEmail());                                                
                                        }
                                    }
                                } else {
                                    // With no URL configured, types 2, 10 and 4 fail. Type 16
                                    // records the approval it was given, and a forced entry on a
                                    // non-kiosk terminal gets the reference "FORCE". Any other
                                    // type is written with no host call.
                                    if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || newPaymentInfo.getType() == Payment.PAYMENT_GIFT) {
                                        // These card types cannot be recorded without a host. The
                                        // payment is released, and the message names the type
                                        // through its label.
                                        write = false;
                                        status.setError(true);
                                        status.setMessage("URL required for payment type: " + Payment.getLabel(store, newPaymentInfo.getType()));
                                    } else if (newPaymentInfo.getType() == Payment.PAYMENT_NOSHER) {
                                        // The request's approval code is copied as it is,
                                        // including null.
                                        payment.setApproval(newPaymentInfo.getApproval());
                                        // The kiosk test uses Manager.getTerminal(), not the
                                        // terminal argument passed to process.
                                        if (!Manager.getTerminal().isKiosk() && newPaymentInfo.isForce()) {
                                            payment.setReferenceNumber("FORCE");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // This outer catch keeps the raw exception text. The inner catch
                                // around the client calls uses the localized PAYMENT_ERROR
                                // instead.
                                write = false;
                                status.setError(true);
                                status.setMessage(e.getMessage());
                                status.setException(e);
                            }
                        }
                        // Writes are made under the per-order write lock of orderSafe, taken
                        // inside the order lock held since the second lock() above.
                        if (write) { 
                            // orderSafe is fetched once, so the same object is used to lock and
                            // unlock.
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            // The write lock is keyed by the order's remote id and is taken while
                            // the order lock is already held.
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                // When the manager does not hold the order, only a future order is
                                // first sent as the working order, and the payment follows it. A
                                // held order is rewritten only when it has a rounding selection or
                                // the backup manager reports it changed.
                                if (!Manager.getOrderManager().contains(order.getRemoteId())) {
                                    if (order.isFutureOrder()) {
                                        // sendWorkingOrder returns the order that is then used.
                                        // The payment is re-pointed to it, so posting is done
                                        // against that order.
                                        order = Manager.sendWorkingOrder();
                                        payment.setOrder(order);
                                    }
                                } else if (order.hasRoundingSelection() || 
                                           Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true)) {
                                    // writeOrder stores the order through the backup manager. The
                                    // manager's current order becomes the returned copy, and the
                                    // backup is set to match.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);
                                }
                                if (postProcessPayment) {
                                    // A missing split or split total is passed as 1.
                                    print.addAll(Payment.postProcessPayment(requestEventMessage, store, terminal, user, payment, Manager.getOrderBackupManager(), true, newPaymentInfo.getSplitTotal() == null ? 1 : newPaymentInfo.getSplitTotal(), newPaymentInfo.getSplit() == null ? 1 : newPaymentInfo.getSplit(), Order.getView(), status));
                                    // For the kiosk bill flow, the kept copy becomes the current
                                    // order again. The backup is replaced by a clone with every
                                    // selection released and removed, and the order is then merged
                                    // and written. It is re-read after each step because each may
                                    // replace the current order.
                                    if (kioskOrderBill != null) {
                                        // setOrder returns the order that is now current, and the
                                        // local variable is moved to it for the steps that follow.
                                        order = Manager.getOrderManager().setOrder(kioskOrderBill);
                                        CustomerOrder emptyOrder = Manager.getOrderManager().cloneOrder(order);
                                        // Each selection in the clone is released before the
                                        // clone's selection list is cleared, leaving an order with
                                        // no lines.
                                        for(MainSelection s : emptyOrder.getSelections()) {
                                            s.release();
                                        }
                                        emptyOrder.removeAllSelections();
                                        // The empty clone becomes the backup, so the order
                                        // restored above compares against an empty order.
                                        Manager.getOrderBackupManager().setOrder(emptyOrder);
                                        // The clone is released right after it is handed to the
                                        // backup manager.
                                        emptyOrder.release();
                                        // Merging is keyed by the restored order's remote id, and
                                        // the current order is re-read afterwards because the
                                        // merge may replace it.
                                        Manager.mergeCurrentOrderIfNeeded(order.getRemoteId());
                                        order = Manager.getOrderManager().getOrder(); 
                                        // writeOrder receives the shared status, so a write error
                                        // from it shows in the reply.
                                        OrderRest.writeOrder(requestEventMessage, store, terminal, order.getRemoteId(), status);
                                        order = Manager.getOrderManager().getOrder(); 
                                        // A kiosk order that auto-closes after payment is closed
                                        // here, and the refreshed order is returned in status.
                                        if (order.autoClose(store)) {
                                            // processCloseOrder receives the same status, and the
                                            // UI Order set just below replaces whatever payload it
                                            // put there.
                                            CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), Order.getView(), status);                                            
                                        }
                                        // The UI Order is built from the manager's order under
                                        // this remote id, which reflects any close done just
                                        // above.
                                        status.setStatus(new com.selnoto.touchscreen.ui.Order(store, (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId()), Manager.getOrderBackupManager()));
                                    }
                                }
                            } finally { 
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                        } else {
                            // A payment that was not written is released here instead of being
                            // posted.
                            payment.release();
                        }
                        // Entries are typed as Mappable, so the next request, the status and the
                        // prints can share one reply list.
                        List<com.selnoto.db.Mappable> list = new ArrayList<com.selnoto.db.Mappable>();
                        // When a split payment succeeds with parts left, the request object goes
                        // back with split lowered by one and folio cleared, so the next part
                        // starts from it and is asked for a folio again. Example: split 3 of 3
                        // returns split 2. The list order is next request (if any), then status,
                        // then prints.
                        if (status.isSuccess() && newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit() > 1) {
                            // The split counts down towards 1. A part with split 1 is the last,
                            // and no next request is added for it.
                            newPaymentInfo.setSplit(newPaymentInfo.getSplit() - 1);
                            // Clearing the folio makes the next part ask the host for folios again
                            // instead of reusing this part's choice.
                            newPaymentInfo.setFolio(null);
                            list.add(newPaymentInfo);
                        }
                        // The status always follows the optional next request, so the client can
                        // find it in the same position either way.
                        list.add(status);
                        if (print != null) {
                            list.addAll(print);
                        }
                        // The list form of generateResponseMessage puts every entry in the reply
                        // in list order.
                        responseEventMessage =  Application.generateResponseMessage(requestEventMessage, list);
                    } finally { 
                        // This unlock pairs with the lock taken before the charge section. It runs
                        // on the normal path, the early return and any exception.
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            } else {
                // A failed first verification returns its status alone. No payment was created,
                // and the second lock was never taken.
                responseEventMessage =  Application.generateResponseMessage(requestEventMessage, status);
            }
        } else {
            // generateErrorStatus builds an error status carrying the fixed English text.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Changes the subtotal, gratuity or tip of an existing payment on the current order. The
     * change goes through the payment terminal the payment was taken on, through the terminal that
     * owns that payment terminal, through the payment host, or is applied locally for types that
     * have no host.
     */
    private static UIResponseEventMessage adjust(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        // This stays null only until one of the three reply branches at the end assigns it.
        UIResponseEventMessage responseEventMessage = null;
        // The current user is passed to the petty-cash moves when tip and gratuity go through a
        // cash drawer.
        User user = Manager.getUser();
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (requestEventMessage.getMappable() instanceof PaymentInfo) {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            // paymentPrint is set only when an auth-only payment is finalised as credit and its
            // payment terminal does not print.
            PaymentPrint paymentPrint = null;
            // status starts successful with no message, so a request that changes nothing returns
            // a plain success without any terminal or host call.
            Status status = new Status();    
            // The payment is read, adjusted and written under the order lock, and the finally at
            // the end releases it.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                // The payment is looked up on the current order by the remote id in the request. A
                // missing order or payment throws, and the outer catch reports VOID_ERROR.
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId()); 
                long subTotal = paymentInfo.getSubTotal();
                // The surcharge is recalculated from the new subtotal only when the payment
                // already carries one; a payment without a surcharge stays at 0. The recalculated
                // value is sent only for type 10; other types keep their current surcharge.
                long surcharge = payment.getSurcharge() == 0 ? 0 : Payment.calculateSurcharge(store, subTotal);
                // Gratuity and tip are taken as given. Unlike the subtotal, 0 here is a real
                // value, so asking for tip 0 on a tipped payment counts as a change.
                long gratuity = paymentInfo.getGratuity();
                long tip = paymentInfo.getTip();
                // A void payment, or a request that changes nothing, returns a plain success. A
                // subtotal of 0 means the subtotal is left as it is. A nonzero subtotal counts as
                // a change when it differs, and always for type 10, so an auth-only payment can be
                // finalised at the same amount.
                if (!payment.isVoid() && (subTotal != 0 && (payment.getSubTotal() != subTotal || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) || payment.getGratuity() != gratuity || payment.getTip() != tip)) {
                    boolean tipAdjust = false;
                    // tipAdjust only selects between the TIP_ADJUST_ERROR and ADJUST_ERROR message
                    // keys.
                    if (payment.getGratuity() != gratuity || payment.getTip() != tip) { 
                        // tipAdjust is set when either gratuity or tip differs, even when the
                        // subtotal changes as well.
                        tipAdjust = true;
                    }
                    try {
                        // The original amounts are captured before any call, so the petty-cash
                        // difference and the incremental-auth test compare against the amounts
                        // before the adjust.
                        long origSubTotal = payment.getSubTotal();
                        long origSurcharge = payment.getSurcharge();
                        long origGratuity = payment.getGratuity();
                        long origTip = payment.getTip();
                        // write becomes false on any decline or missing route. The payment is then
                        // not written, no activity fires, and no petty-cash move is made.
                        boolean write = true;
                        if (payment.getPaymentTerminal() != null) {
                            // A single Contact is passed to the terminal's adjust call.
                            Contact contact = new Contact();
                            // The client belongs to the payment terminal recorded on the payment,
                            // which may differ from this terminal's payment terminal.
                            TerminalClient tc = Manager.getTerminalClient(store, payment.getPaymentTerminal());
                            if (tc != null) {
                                // INCREMENTAL_AUTH is set for the terminal call and removed again
                                // when a type 10 payment is written with incremental auth.
                                if (paymentInfo.isIncrementalAuth()) {
                                    // The flag is stored as a payment value, so the terminal call
                                    // can read it from the payment it receives.
                                    payment.setValue("INCREMENTAL_AUTH", "true");
                                }                    
                                // Standalone means this terminal drives the device through its own
                                // session. Otherwise the adjust is forwarded to the device's
                                // owning terminal.
                                if (payment.getPaymentTerminal().isStandalone()) {
                                    try {
                                        // The session is opened for the terminal recorded on the
                                        // payment, not for the request terminal.
                                        if (tc.startSession(store, payment.getTerminal())) {
                                            try {
                                                // The terminal gets the new subtotal, the
                                                // recalculated surcharge for auth-only or the
                                                // current surcharge otherwise, the existing change,
                                                // and the new gratuity and tip. The outcome is
                                                // written onto payment.
                                                boolean approved = tc.adjust(store, payment.getTerminal(), payment, contact, subTotal, payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : payment.getSurcharge(), payment .getChange(), gratuity, tip);
                                                // A false return with a "0" code is turned into "1",
                                                // so the response-code check below does not read a
                                                // refused adjust as approved.
                                                if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                                    payment.setResponseCode("1");
                                                }
                                            } finally {
                                                // endSession runs even if adjust throws. The catch
                                                // below then marks the payment with code 1.
                                                tc.endSession(store, payment.getTerminal());
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(e);
                                        // An exception becomes response code 1 with the exception
                                        // text, so the code test below fails the adjust and shows
                                        // that text.
                                        payment.setResponseCode("1");
                                        payment.setResponseMsg(e.getMessage());
                                    }
                                } else {
                                    // A payment terminal that is not standalone belongs to another
                                    // terminal. A stripped copy of the payment is posted to that
                                    // terminal's /paymentTerminal/{id}/adjust and this thread
                                    // waits for the reply. Only a reply with code "0" copies the
                                    // approved amounts back.
                                    Terminal destinationTerminal = store.getTerminal((PaymentTerminal) payment.getPaymentTerminal());
                                    if (destinationTerminal != null) {
                                        // The copy carries type, reference, remote id, the new
                                        // amounts, change and JSON data. Card, order and user
                                        // fields are not set here.
                                        Payment p = new Payment(null); 
                                        p.setType(payment.getType());
                                        p.setReferenceNumber(payment.getReferenceNumber());
                                        p.setRemoteId(payment.getRemoteId());
                                        p.setSubTotal(subTotal);
                                        p.setSurcharge(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : payment.getSurcharge());
                                        p.setGratuity(gratuity);
                                        p.setTip(tip);
                                        p.setChange(payment.getChange());
                                        p.setJsonData(payment.getJsonData());        
                                        // The owning terminal's base URL is built from its network
                                        // name, and the payment terminal id and action are added
                                        // to the path.
                                        String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
                                        RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + payment.getPaymentTerminal().getId() + "/adjust", p);
                                        // Source id and host address identify this terminal to the
                                        // receiving terminal.
                                        request.setSourceId(terminal.getId());
                                        request.setHostAddress(terminal.getNetworkName());
                                        request.setDate(new Date());
                                        // The request gets PAYMENT_TRANSACTION_TIMEOUT (30000 ms
                                        // if unset) only when it carries no timeout of its own.
                                        if (request.getTimeout() == 0) {
                                            request.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                                        }
                                        // sendMessageAndWait blocks this thread until the reply or
                                        // the timeout, while the order lock is still held.
                                        ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
                                        if (response != null && response.getMappable() instanceof Payment) {
                                            p = (Payment) response.getMappable();
                                            if (p.getResponseCode() != null && p.getResponseCode().equals("0")) {
                                                // On approval, the code, reference, approval and all
                                                // amounts are copied back. JSON data from the reply
                                                // is not copied on this path.
                                                payment.setResponseCode(p.getResponseCode()); 
                                                payment.setReferenceNumber(p.getReferenceNumber()); 
                                                payment.setApproval(p.getApproval());     
                                                payment.setSubTotal(p.getSubTotal());
                                                payment.setSurcharge(p.getSurcharge());
                                                payment.setChange(p.getChange());
                                                payment.setGratuity(p.getGratuity());
                                                payment.setTip(p.getTip());  
                                            } else {
                                                // A missing code in the reply is stored as 1, so it
                                                // counts as a decline, and the reply's message is
                                                // shown.
                                                payment.setResponseCode(p.getResponseCode() == null ? "1" : p.getResponseCode());
                                                payment.setResponseMsg(p.getResponseMsg());
                                            }
                                        } else {
                                            // No reply, or a reply without a Payment, counts as a
                                            // failed adjust with a fixed English message.
                                            payment.setResponseCode("1");
                                            payment.setResponseMsg("Unable to adjust.");
                                        }
                                    } else {
                                        payment.setResponseCode("1");
                                        // The message names the terminal recorded on the payment.
                                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                                    }
                                }
                            } else {
                                // Without a client for the recorded payment terminal, the adjust
                                // fails with code 1.
                                payment.setResponseCode("1");
                                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                            }
                            // Any approved part lower than requested counts as a partial approval.
                            // Example: tip 500 asked, 300 approved. The message lists the approved
                            // amounts, and gratuity is listed only with MODULE_GRATUITY.
                            if (payment.getResponseCode().equals("0")) {
                                // The approved amounts are compared with the requested ones. Equal
                                // or higher values leave status with no message, so a full
                                // approval returns a plain success.
                                if (payment.getSubTotal() < subTotal || payment.getSurcharge() < surcharge || payment.getGratuity() < gratuity || payment.getTip() < tip) {
                                    boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                    // Unlike process, this message shows the subtotal without
                                    // change and keeps the surcharge, gratuity and tip on one line
                                    // separated by spaces.
                                    status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal()) + "\n\n" + (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") + ((gratuityModule 
                                      ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()))); 
                                }
                            } else {
                                write = false;
                                status.setError(true);
                                // The response text from the device or the owning terminal becomes
                                // the error message.
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            // With no payment terminal, the host for the payment type is used.
                            // Type 10 again uses the type 2 URL.
                            String url = PaymentClient.getPaymentTypeUrl(store, payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? Payment.PAYMENT_CREDIT : payment.getType());
                            // A null or empty URL takes the else below, which either fails for
                            // card and bill types or applies the amounts locally.
                            if (url != null && url.length() > 0) {
                                // Bill payments adjust through CustomerClient, and every other
                                // type through PaymentClient.
                                PaymentClient paymentClient = payment.getType() == Payment.PAYMENT_BILL ? new CustomerClient() : new PaymentClient();
                                // Hashtable rejects null keys and values. A null payment name for
                                // a bill throws here, and the catch reports an adjust error.
                                Hashtable config = new Hashtable();
                                config.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                                if (payment.getType() == Payment.PAYMENT_BILL) {
                                    config.put("STORE_ID", Long.toString(store.getId()));
                                    config.put("CUSTOMER_ID", "-1");
                                    // ORDER_ID is the current order's stored id, and PAYMENT_ID is
                                    // the existing payment's stored id. process sends -1 for
                                    // PAYMENT_ID because no stored id exists there yet.
                                    config.put("ORDER_ID", Long.toString(order.getId()));
                                    config.put("PAYMENT_NAME", payment.getName());
                                    config.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                                    config.put("GRATUITY", Long.toString(payment.getGratuity()));
                                    config.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                                    config.put("MANAGER_ID", "-1");
                                    config.put("PAYMENT_ID", Long.toString(payment.getId()));
                                    config.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                                    // CREATED_BY names the payment's creator, while VOID_BY and
                                    // MANAGER_ID are always -1 for an adjust.
                                    config.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                                    config.put("VOID_BY", "-1");
                                }
                                // The host call gets the same amounts as the terminal call. It
                                // writes its result onto payment, and the returned status says
                                // whether the call itself worked.
                                status = paymentClient.adjust(url, config, store, payment, subTotal, payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? surcharge : payment.getSurcharge(), payment.getChange(), gratuity, tip);
                                // For a decline, type 10 reports FINALIZE_ERROR and other types
                                // report the adjust error key, each followed by the host's message
                                // when it has one.
                                if (status.isError() || !payment.isApproved()) {
                                    write = false;
                                    // Auth-only payments report FINALIZE_ERROR because raising the
                                    // subtotal here completes the authorization.
                                    if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                        write = false;
                                        status.setError(true);
                                        status.setMessage(resource.getString("FINALIZE_ERROR") + (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 ? "\n" + payment.getResponseMsg() : ""));
                                    } else {
                                        write = false;
                                        status.setError(true);
                                        // The host's message is appended on a new line only when
                                        // it is non-empty.
                                        status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 ? "\n" + payment.getResponseMsg() : ""));
                                    }
                                }
                            } else {
                                // With no URL, real credit and types 4 and 7 fail. Any other type
                                // has the new amounts applied locally with no host call.
                                if (Configuration.isRealCredit(store, payment.getType())) {
                                    // isRealCredit decides the credit case and is tested before
                                    // GIFT and BILL, so a type matching both reports the credit
                                    // URL message.
                                    write = false;
                                    status.setError(true);
                                    status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("CREDIT_URL_MISSING"));
                                } else if (payment.getType() == Payment.PAYMENT_GIFT) {
                                    write = false;
                                    status.setError(true);
                                    status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("GIFT_URL_MISSING"));
                                } else if (payment.getType() == Payment.PAYMENT_BILL) {
                                    write = false;
                                    status.setError(true);
                                    status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR") + " " + resource.getString("BILL_URL_MISSING"));
                                } else {
                                    // Types with no host take the amounts directly. The surcharge
                                    // written here is the recalculated one, or 0 when the payment
                                    // had none.
                                    payment.setSubTotal(subTotal);
                                    payment.setSurcharge(surcharge);
                                    payment.setGratuity(gratuity);
                                    payment.setTip(tip);
                                }
                            }
                        }
                        // Everything below runs only for an approved or local adjust. A declined
                        // one returns its status with no write.
                        if (write) {
                            // When tips and gratuity go through petty cash, only the difference is
                            // moved. Its sign is flipped except on refund orders (-9). Example:
                            // tip 200 raised to 500 on a sale gives 300, sent as -300. With no
                            // drawer on the payment, the store picks one.
                            if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                                long amount = payment.getTip() + payment.getGratuity() - (origTip + origGratuity);
                                if (amount != 0) {
                                    if (payment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                                        amount = -amount;
                                    }
                                    // The payment's own drawer takes the amount when it has one.
                                    // Otherwise the store chooses a drawer and returns it, or
                                    // null.
                                    CashDrawer cashDrawer = (CashDrawer) payment.getCashDrawer();
                                    if (cashDrawer == null) {
                                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                                    } else {
                                        store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                                    }
                                    // The drawer opens only when one was found and
                                    // TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER is true.
                                    if (cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                                        cashDrawer.openDrawer(terminal);
                                    }
                                }
                            }
                            // Card entry mode is set to 1 when a type 2 or 10 payment's subtotal
                            // plus surcharge went up and the credit handler supports incremental
                            // auth.
                            if ((payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && Manager.getCreditPaymentHandler() != null && Manager.getCreditPaymentHandler().supportsIncrementalAuth() && payment.getSubTotal() + payment.getSurcharge() > origSubTotal + origSurcharge) {
                                // Example: auth-only 5000 with surcharge 150 finalised at 6000
                                // with surcharge 180 gives 6180 > 5150, so the entry mode becomes
                                // manual when the handler supports incremental auth.
                                payment.setCardEntryMode(Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL);
                            }                        
                            // A type 10 payment finalised without incremental auth becomes type 2
                            // and fires activity 20. A receipt is built here when its payment
                            // terminal does not print one itself.
                            if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                // An incremental auth keeps the payment auth-only and only clears
                                // the flag that was set for the call.
                                if (paymentInfo.isIncrementalAuth()) {
                                    payment.removeValue("INCREMENTAL_AUTH");
                                } else {
                                    payment.setType(Payment.PAYMENT_CREDIT);
                                    // ADD_PAYMENT fires after the type change, so listeners see a
                                    // credit payment.
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, payment));
                                    if (payment.getPaymentTerminal() == null || !payment.getPaymentTerminal().supportsPrint()) {
                                        // The last argument is false here, while cancel passes
                                        // true.
                                        paymentPrint = new PaymentPrint(store, terminal, payment, false);
                                    }
                                }
                            }
                            // Tip and gratuity activities fire whenever the written amount is
                            // nonzero, not only when it changed.
                            if (payment.getTip() != 0) {
                                // Activities fire before the payment is written, with the payment
                                // object as it will be written.
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, payment));
                            }
                            if (payment.getGratuity() != 0) {
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, payment));
                            }
                            // writePayment returns the updated order, which then replaces both the
                            // current order and the backup.
                            order = Manager.getOrderManager().setOrder(Payment.writePayment(payment, true));
                            Manager.getOrderBackupManager().setOrder(order);
                            // On success the reply's payload is the UI Order view of the written
                            // order and backup.
                            status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } catch (Exception ex) {
                        status.setError(true);
                        // Any exception during the adjust reports the tip or general adjust error,
                        // chosen by tipAdjust. The exception is logged, not attached.
                        status.setMessage(resource.getString(tipAdjust ? "TIP_ADJUST_ERROR" : "ADJUST_ERROR"));
                        Log.e(ex);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                // This outer catch covers failures before or around the adjust, such as a missing
                // order or payment, and reports VOID_ERROR.
                status.setMessage(resource.getString("VOID_ERROR"));
            } finally { 
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // A receipt exists only when an auth-only payment was finalised as credit on a
            // terminal that does not print. Otherwise the status is sent alone.
            if (paymentPrint != null) {
                List<com.selnoto.db.Mappable> list = new ArrayList<com.selnoto.db.Mappable>();
                list.add(status);
                list.add(paymentPrint);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Kept for the REST route. It always passes checkPermission as true.
     */
    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        return cancel(requestEventMessage, store, terminal, true);
    }
    
    /**
     * The payment's remote id must name a payment on the current order. The void runs only after
     * the permission check passes, because the && stops cancel from running otherwise.
     */
    protected static UIResponseEventMessage cancel(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean checkPermission) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        // forcedBy, when present, is recorded as the voider instead of the current user and is
        // passed to the static cancel.
        User forcedBy = requestEventMessage.getForcedByUser(store);
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (requestEventMessage.getMappable() instanceof PaymentInfo) {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            PaymentPrint paymentPrint = null;
            // status starts successful. isGranted fills it with the refusal when the permission
            // check fails.
            Status status = new Status();
            // The payment is voided and written under the order lock, which is released in the
            // finally at the end.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // A missing order or payment throws here, and the catch reports VOID_ERROR.
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId()); 
                int type = payment.getType();
                // The permission list always holds VOID plus one entry for the payment type; a
                // type not listed adds nothing.
                ArrayList<String> securityObjs = new ArrayList<String>();
                // VOID is always listed, and one type-specific permission is added for the types
                // below.
                securityObjs.add("VOID");
                if (type == Payment.PAYMENT_BILL) {
                    securityObjs.add("VOID_BILL");
                } else if (type == Payment.PAYMENT_CASH) {
                    securityObjs.add("VOID_CASH");
                } else if (type == Payment.PAYMENT_CHECK) {
                    securityObjs.add("VOID_CHECK");
                } else if (type == Payment.PAYMENT_COUPON) {
                    securityObjs.add("VOID_COUPON");
                } else if (type == Payment.PAYMENT_CREDIT) {
                    securityObjs.add("VOID_CREDIT");
                } else if (type == Payment.PAYMENT_EXT_CREDIT) {
                    securityObjs.add("VOID_EXT_CREDIT");
                } else if (type == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    securityObjs.add("VOID_CREDIT_AUTH_ONLY");
                } else if (type == Payment.PAYMENT_DEBIT) {
                    securityObjs.add("VOID_DEBIT");
                } else if (type == Payment.PAYMENT_EXT_DEBIT) {
                    securityObjs.add("VOID_EXT_DEBIT");
                } else if (type == Payment.PAYMENT_GIFT) {
                    securityObjs.add("VOID_GIFT");
                } else if (type == Payment.PAYMENT_EXT_GIFT) {
                    securityObjs.add("VOID_EXT_GIFT");
                } else if (type == Payment.PAYMENT_ROOM_CHARGE) {
                    securityObjs.add("VOID_ROOM_CHARGE");
                } else if (type == Payment.PAYMENT_ONLINE_CREDIT) {
                    securityObjs.add("VOID_ONLINE_CREDIT");
                } else if (type == Payment.PAYMENT_PLAY_CARD) {
                    securityObjs.add("VOID_PLAY_CARD");
                } else if (type == Payment.PAYMENT_NOSHER) {
                    securityObjs.add("VOID_NOSHER");
                } else if (type == Payment.PAYMENT_OTHER) {
                    securityObjs.add("VOID_OTHER");
                }
                // The static cancel gets the current order's stored id for the bill host. When it
                // returns false, its status is sent back and nothing is written.
                if (requestEventMessage.isGranted(store, securityObjs, status) && cancel(store, terminal, payment, status, forcedBy, order.getId())) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    // The remote id is captured once, so the same key locks and unlocks even when
                    // order is replaced inside.
                    String orderRemoteId = order.getRemoteId();
                    orderSafe.lockWriteLock(orderRemoteId);
                    try {
                        // The void is written under the order's write lock. For a sent order the
                        // payment is then re-read from the returned order, so the steps below use
                        // the stored copy; an unsent order only has the payment voided locally.
                        payment.setVoidBy(forcedBy == null ? user : forcedBy);
                        if (Manager.getOrderManager().contains(orderRemoteId)) {
                            // writePayment returns the updated order, which becomes the current
                            // order. The payment is re-read from it before the backup is updated.
                            order = Manager.getOrderManager().setOrder(Payment.writePayment(payment, true));                    
                            payment = (Payment) order.getPayment(payment.getRemoteId());
                            Manager.getOrderBackupManager().setOrder(order);
                        }
                    } finally { 
                        orderSafe.unlockWriteLock(orderRemoteId);
                    }
                    // On a void the whole tip plus gratuity goes back through petty cash. Its sign
                    // is flipped only on refund orders (-9). Example: tip 300 on a sale gives
                    // +300.
                    if (payment.getTip() + payment.getGratuity() > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                        // Example: tip 300 and gratuity 200 on a sale give 500 returned through
                        // petty cash. On a refund order it is -500.
                        long amount = payment.getTip() + payment.getGratuity();                    
                        if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                            amount = -amount;
                        }                        
                        // The payment's drawer takes the amount when it has one. Otherwise the
                        // store picks a drawer and returns it for the open check below.
                        CashDrawer cashDrawer = (CashDrawer) payment.getCashDrawer();
                        if (cashDrawer == null) {
                            cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                        } else {
                            store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, amount);
                        }
                        if (cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                            cashDrawer.openDrawer(terminal);
                        }
                    }
                    // displayPayment is called after the write, with the payment re-read from the
                    // stored order when the order was sent.
                    Display.displayPayment(store, payment);
                    // A void receipt is built except for external credit or debit, types 11, 12
                    // and 10, or when the payment terminal prints its own.
                    if (!(Configuration.isExtCredit(store, payment.getType()) || Configuration.isExtDebit(payment.getType())) && 
                        payment.getType() != Payment.PAYMENT_EXT_GIFT && 
                        payment.getType() != Payment.PAYMENT_ROOM_CHARGE && 
                        payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && 
                        (payment.getPaymentTerminal() == null || !payment.getPaymentTerminal().supportsPrint())) {
                        paymentPrint = new PaymentPrint(store, terminal, payment, true);
                    }
                    // VOID_PAYMENT fires and the void alert is sent after the write and the
                    // petty-cash move, once for each successful void.
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.VOID_PAYMENT, payment));
                    AlertManager.sendPaymentVoided(store, payment);
                    // The reply's payload is the UI Order view of the order after the void.
                    status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                // Any exception in the void, including a missing payment, reports VOID_ERROR. The
                // exception is logged but not attached.
                status.setMessage(resource.getString("VOID_ERROR"));
            } finally { 
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // A receipt is returned with the status only when one was built above.
            if (paymentPrint != null) {
                List<com.selnoto.db.Mappable> list = new ArrayList<com.selnoto.db.Mappable>();
                list.add(status);
                list.add(paymentPrint);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Voids payment through its payment terminal, its owning terminal, the host or a processor
     * API. Returns true, with voidBy set to the forcing user or else the current user, when the
     * void should be written. Nothing is written to the order here.
     */
    public static boolean cancel(Store store, Terminal terminal, Payment payment, Status status, User forcedBy, long orderId) throws Exception {
        // The current user is the voider when no forcing user is given.
        User user = Manager.getUser();
        ResourceBundle resource = Selnoto.getResourceBundle();
        // One Contact is shared by the terminal's cancel call.
        Contact contact = new Contact();
        // write starts true. A type with no terminal, no URL and none of the listed failure cases
        // is therefore voided locally with no external call.
        boolean write = true;
        // The payment terminal recorded on the payment decides the route, not this terminal's own
        // payment terminal.
        if (payment.getPaymentTerminal() != null) {
            TerminalClient tc = Manager.getTerminalClient(store, payment.getPaymentTerminal());
            if (tc != null) {
                if (payment.getPaymentTerminal().isStandalone()) {
                    try {
                        if (tc.startSession(store, payment.getTerminal())) {
                            try {
                                // tc.cancel writes its result code and message onto payment. The
                                // return value is checked only to correct a misleading 0 code.
                                boolean approved = tc.cancel(store, payment.getTerminal(), payment, contact);
                                // A false return with a "0" code is turned into "1", so the code
                                // check below does not read a refused void as approved.
                                if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                    payment.setResponseCode("1");
                                }
                            } finally {
                                // endSession runs even if cancel throws. The catch then sets code
                                // 1 with the exception text.
                                tc.endSession(store, payment.getTerminal());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        // An exception fails the void, and its text becomes the response message.
                        payment.setResponseCode("1");
                        payment.setResponseMsg(e.getMessage());
                    }
                } else {
                    // The void is forwarded to the terminal that owns a non-standalone payment
                    // terminal. Only a "0" reply copies the reply's amounts and data back.
                    Terminal destinationTerminal = store.getTerminal((PaymentTerminal) payment.getPaymentTerminal());
                    if (destinationTerminal != null) {
                        // The copy sent for a void carries the stored amounts, not new ones,
                        // together with type, reference, remote id and JSON data.
                        Payment p = new Payment(null);
                        p.setType(payment.getType());
                        p.setReferenceNumber(payment.getReferenceNumber());
                        p.setRemoteId(payment.getRemoteId());
                        p.setSubTotal(payment.getSubTotal());
                        p.setSurcharge(payment.getSurcharge());
                        p.setGratuity(payment.getGratuity());
                        p.setTip(payment.getTip());
                        p.setChange(payment.getChange());
                        p.setJsonData(payment.getJsonData());        
                        String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
                        // The void goes to the cancel action for this payment terminal id on the
                        // owning terminal.
                        RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + payment.getPaymentTerminal().getId() + "/cancel", p);
                        request.setSourceId(terminal.getId());
                        request.setHostAddress(terminal.getNetworkName());
                        request.setDate(new Date());
                        if (request.getTimeout() == 0) {
                            // A request with no timeout of its own waits up to
                            // PAYMENT_TRANSACTION_TIMEOUT, or 30000 ms when that parameter is
                            // unset.
                            request.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
                        if (response != null && response.getMappable() instanceof Payment) {
                            p = (Payment) response.getMappable();
                            if (p.getResponseCode() != null && p.getResponseCode().equals("0")) {
                                payment.setResponseCode(p.getResponseCode());
                                payment.setReferenceNumber(p.getReferenceNumber());
                                payment.setApproval(p.getApproval());
                                payment.setSubTotal(p.getSubTotal());
                                payment.setSurcharge(p.getSurcharge());
                                payment.setChange(p.getChange());
                                payment.setGratuity(p.getGratuity());
                                payment.setTip(p.getTip());
                                // Unlike the adjust path, the reply's JSON data replaces the
                                // payment's.
                                payment.setJsonData(p.getJsonData());
                            } else {
                                payment.setResponseCode(p.getResponseCode() == null ? "1" : p.getResponseCode());
                                payment.setResponseMsg(p.getResponseMsg());
                            }
                        } else {
                            payment.setResponseCode("1");
                            // No reply, or a reply without a Payment, fails the void with a fixed
                            // English message.
                            payment.setResponseMsg("Unable to void.");
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                    }
                }
            } else {
                payment.setResponseCode("1");
                // Without a client for the recorded payment terminal, the void fails with code 1.
                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
            }
            // Any response code other than "0" fails the void and keeps it from being written.
            if (!payment.getResponseCode().equals("0")) {
                status.setError(true);
                status.setMessage(payment.getResponseMsg());
                write = false;
            }
        } else {
            // Auth-only payments are voided at the credit URL. Other types use their own URL.
            String url = PaymentClient.getPaymentTypeUrl(store, payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? Payment.PAYMENT_CREDIT : payment.getType());
            if (url != null && url.length() > 0) {
                // Bills void through CustomerClient, and everything else through PaymentClient.
                PaymentClient paymentClient = payment.getType() == Payment.PAYMENT_BILL ? new CustomerClient() : new PaymentClient();
                Map<String, String> config = new HashMap<String, String>();
                config.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                if (payment.getType() == Payment.PAYMENT_BILL) {
                    config.put("STORE_ID", Long.toString(store.getId()));
                    config.put("CUSTOMER_ID", "-1");
                    // ORDER_ID comes from the caller, because this static method has no order of
                    // its own.
                    config.put("ORDER_ID", Long.toString(orderId));
                    config.put("PAYMENT_NAME", payment.getName());
                    config.put("PAYROLL_TIP", Boolean.valueOf(payment.isPayrollTip()).toString());
                    config.put("GRATUITY", Long.toString(payment.getGratuity()));
                    config.put("SURCHARGE", Long.toString(payment.getSurcharge()));
                    config.put("MANAGER_ID", "-1");
                    // PAYMENT_ID is the payment's stored id, unlike a new charge, which sends -1.
                    config.put("PAYMENT_ID", Long.toString(payment.getId()));
                    config.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                    config.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                    // VOID_BY names the forcing user when there is one, otherwise the current
                    // user.
                    config.put("VOID_BY", Long.toString(forcedBy == null ? user.getId() : forcedBy.getId()));
                } else if (payment.getType() == Payment.PAYMENT_PLAY_CARD) {
                    // The play card host gets names and ids for both the creator and the voider,
                    // where the voider is the forcing user or else the current user.
                    config.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
                    config.put("CREATED_BY_USER_NAME", payment.getCreatedBy().getName());
                    config.put("VOID_BY", Long.toString(forcedBy == null ? user.getId() : forcedBy.getId()));
                    config.put("VOID_BY_USER_NAME", forcedBy == null ? user.getName() : forcedBy.getName());
                    config.put("TERMINAL_NAME", payment.getTerminal().getName());
                } else if (payment.getType() == Payment.PAYMENT_ROOM_CHARGE && (Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler || Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.magpie.PaymentHandler)) {
                    // For the agora and magpie room-charge handlers, the payment's remote id, name
                    // and gratuity are sent.
                    config.put("PAYMENT_REMOTE_ID", payment.getRemoteId());
                    config.put("PAYMENT_NAME", payment.getName());
                    config.put("GRATUITY", Long.toString(payment.getGratuity()));
                } else if (payment.getType() == Payment.PAYMENT_ROOM_CHARGE && Manager.getRoomChargePaymentHandler() instanceof com.selnoto.host.agora.PaymentHandler) {
                    // Only the payment name is added in this case.
                    config.put("PAYMENT_NAME", payment.getName());
                }
                // The client's result is kept in s. The caller's status changes only on failure,
                // so a successful void adds no message.
                Status s = paymentClient.cancel(url, config, store, payment);
                if (s.isError() || !payment.isApproved()) {
                    write = false;
                    status.setError(true);
                    // A failed void shows the payment's response text, not the message in s.
                    status.setMessage(payment.getResponseMsg());
                }
            } else {
                // Without a URL, real credit, GIFT and BILL fail. ONLINE_CREDIT goes to the
                // configured processor, and any other type is voided locally.
                if (Configuration.isRealCredit(store, payment.getType())) {
                    write = false;
                    status.setError(true);
                    status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("CREDIT_URL_MISSING"));
                } else if (payment.getType() == Payment.PAYMENT_GIFT) {
                    write = false;
                    status.setError(true);
                    status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("GIFT_URL_MISSING"));
                } else if (payment.getType() == Payment.PAYMENT_BILL) {
                    write = false;
                    status.setError(true);
                    status.setMessage(resource.getString("VOID_ERROR") + " " + resource.getString("BILL_URL_MISSING"));
                } else if (payment.getType() == Payment.PAYMENT_ONLINE_CREDIT && 
                           store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR") != null &&
                           store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR").equals("AUTHORIZE.NET")) {
                    // The Authorize.Net helper reports only through status and never throws. An
                    // error it sets stops the write.
                    cancelAuthorizeNetPayment(store, payment, status);
                    if (status.isError()) {
                        write = false;                                    
                    }
                } else if (payment.getType() == Payment.PAYMENT_ONLINE_CREDIT && 
                           store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR") != null &&
                           store.getParam("ONLINE_ORDERS_PAYMENT_PROCESSOR").equals("STRIPE")) {
                    // The Stripe helper works the same way. An already refunded charge leaves
                    // status successful, so the void is still written.
                    cancelStripePayment(store, payment, status);
                    if (status.isError()) {
                        write = false;                                    
                    }
                }
            }
        }
        if (write) {
            // voidBy is set only when the void succeeded. The caller writes the payment.
            payment.setVoidBy(forcedBy == null ? user : forcedBy);
        }
        return write;
    }

    /**
     * Activation with an amount goes through addBalance, which adds a selection to the order. A
     * zero or negative amount activates the card with no order line.
     */
    private static UIResponseEventMessage activate(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        Status status = new Status();
        // activate needs the same permission as addBalance and transfer. On refusal, the status
        // filled by isGranted is returned.
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
                // A positive amount hands the whole request to addBalance with activate true.
                // addBalance checks the permission again.
                if (newPaymentInfo.getSubTotal() > 0) {
                    responseEventMessage = addBalance(requestEventMessage, store, terminal, true);
                } else {
                    // The current order is read without the order lock and is used only to choose
                    // the ZIP marker.
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    if (order != null) {
                        // The ZIP field carries "R" on refund orders (-9) and "P" otherwise; it is
                        // set only when there is a current order.
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            // The marker goes through the ZIP field, which addGiftCardBalance
                            // copies onto the scratch payment.
                            newPaymentInfo.setAvsZipOnly("R");
                        } else {
                            newPaymentInfo.setAvsZipOnly("P");
                        }
                    }
                    // The overload without a selection only activates the card, and nothing is
                    // added to any order.
                    status = addGiftCardBalance(store, terminal, user, newPaymentInfo, true);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }
    
    /**
     * Adds value to a gift card and puts a matching gift selection on an order. A working order is
     * used when there is one; otherwise a new gift order is created. activate selects activation
     * instead of adding balance.
     */
    private static UIResponseEventMessage addBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean activate) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        // insideOrder records whether a working order existed, so a failed load discards only a
        // gift order created here.
        boolean insideOrder = false;
        Status status = new Status();
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
                // A zero or negative amount is an invalid request here. Activation with no amount
                // goes through activate instead.
                if (newPaymentInfo.getSubTotal() > 0) {
                    // The lock covers choosing the order, loading the card and writing the order,
                    // and is released in the finally.
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        insideOrder = Manager.getOrderManager().hasWorkingOrder();
                        CustomerOrder order;
                        if (insideOrder) {
                            order = Manager.getOrderManager().getOrder();
                        } else {
                            // A new gift order has no seats, takes TAX_OVERRIDE from the store,
                            // and is announced with activity 4 before the card is charged.
                            order = Manager.newOrder();
                            // The new order is named with the localized gift menu label, the same
                            // text the selection uses.
                            order.setName(resource.getString("MAIN_MENU_GIFT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            // setOrder makes the new order current and returns the order that is
                            // kept. The backup is set to it next.
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);                        
                            // NEW_ORDER fires before the card is charged, so it fires even when
                            // the load fails and the order is discarded.
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, order));
                        }
                        // The selection is created for the order but is not part of it until
                        // addSelection runs after a successful load.
                        GiftCardSelection selection = new GiftCardSelection(order);
                        // initSelection prepares the selection through the order manager before it
                        // is named and priced.
                        Manager.getOrderManager().initSelection(selection, true);
                        selection.setName(resource.getString("MAIN_MENU_GIFT"));
                        // Price and cash price both start at the requested amount and are replaced
                        // by the approved subtotal when the load succeeds.
                        selection.setPrice(newPaymentInfo.getSubTotal());
                        selection.setPriceCash(newPaymentInfo.getSubTotal());
                        // The selection is marked as ordered by the current user.
                        selection.setOrderedBy(user);
                        // The card is loaded before the selection joins the order, so a failed
                        // load leaves the order without it.
                        status = addGiftCardBalance(store, terminal, user, newPaymentInfo, selection, activate);
                        // Only a successful load adds the selection and writes the order.
                        // Otherwise the load status is returned.
                        if (status.isSuccess()) {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            // addSelection adds the priced selection to the order and reports into
                            // the shared status.
                            OrderRest.addSelection(store, order, selection, true, true, status);
                            // The printer manager is run after the selection is added and before
                            // the order is written.
                            Manager.runPrinterManager();
                            // The printer manager runs before the write lock is taken, and the
                            // order is then written and backed up under that lock.
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try { 
                                // insideOrder is passed as writeOrder's last argument, so it
                                // differs between an existing working order and a gift order
                                // created here.
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, insideOrder));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally { 
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            // Success replies with the UI Order view, not the load status, so the
                            // balance message is not part of this reply.
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                        } else {
                            // A gift order created here is released and cleared when loading
                            // fails.
                            if (!insideOrder) {
                                // The new gift order is released, and the current order is
                                // cleared, leaving no working order after a failed load.
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } finally { 
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }        
        return responseEventMessage;        
    }
        
    /**
     * Used by activate when there is no order line to fill.
     */
    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPaymentInfo, boolean activate) throws Exception {
        return addGiftCardBalance(store, terminal, user, newPaymentInfo, null, activate);
    }
    
    /**
     * Loads or activates a gift card with a temporary type 4 payment that is released before
     * returning. selection may be null. When given, it takes the host's reference, the card number
     * and the approved subtotal.
     */
    private static Status addGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPaymentInfo, GiftCardSelection selection, boolean activate) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        // A scratch payment is built only for this call and is released at the end, never written
        // to an order here.
        Payment payment = new Payment(null);
        Status status  = new Status();
        payment.setSubTotal(newPaymentInfo.getSubTotal());
        // Surcharge, gratuity and tip are zero, so the subtotal is the only amount on a card load.
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        payment.setType(Payment.PAYMENT_GIFT);
        // number is the card being loaded or activated, as given in the request.
        payment.setNumber(newPaymentInfo.getNumber());
        // Card data from the request is set on the payment through the internal PaymentRest
        // helper.
        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, newPaymentInfo.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        // The ZIP field carries the R or P marker from activate, or whatever the request held for
        // a plain load.
        payment.setZipCode(newPaymentInfo.getAvsZipOnly());
        // A fresh remote id is generated on this terminal for the scratch payment.
        payment.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
        // Gift loads use this terminal's payment terminal when it supports GIFT. Otherwise they
        // use the gift host URL.
        if (terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) { 
                if (terminal.getPaymentTerminal().isStandalone()) {
                    try {
                        // When startSession returns false, no call is made and status stays
                        // successful with no message.
                        if (tc.startSession(store, Manager.getTerminal())) {
                            try {
                                boolean approved;
                                // activate picks the device's activation call, and a load uses
                                // addBalance.
                                if (activate) {
                                    approved = tc.activate(store, Manager.getTerminal(), payment, new Contact());
                                } else {
                                    approved = tc.addBalance(store, Manager.getTerminal(), payment, new Contact());
                                }
                                // A false return with a "0" code is turned into "1", so the
                                // approval check below does not read a refused load as approved.
                                if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                    payment.setResponseCode("1");
                                }
                            } finally {
                                tc.endSession(store, Manager.getTerminal());
                            }
                            if (payment.isApproved()) {
                                // The balance is unboxed with longValue. A null balance on an
                                // approved load throws, and the catch below reports that
                                // exception's text.
                                status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                // The device's response text is the error message on a decline.
                                status.setMessage(payment.getResponseMsg());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(e.getMessage());
                        status.setException(e);
                    }
                } else {
                    // The owning terminal is found from this terminal's payment terminal.
                    Terminal destinationTerminal = store.getTerminal((PaymentTerminal) terminal.getPaymentTerminal());
                    if (destinationTerminal != null) {
                        String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
                        // The forwarded request posts the scratch payment to the owning terminal's
                        // addBalance action for this payment terminal id.
                        RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/addBalance", payment);
                        request.setSourceId(terminal.getId());
                        request.setHostAddress(terminal.getNetworkName());
                        request.setDate(new Date());
                        if (request.getTimeout() == 0) {
                            request.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
                        if (response != null && response.getMappable() instanceof Payment) {
                            // The reply's Payment replaces the local one. The reference and
                            // subtotal given to the selection therefore come from the owning
                            // terminal.
                            payment = (Payment) response.getMappable();                            
                            if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                // Only the string 0 counts as approval here. The balance in the
                                // reply is unboxed and formatted.
                                status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            // Code 1 and a fixed message are set on the local payment, and the
                            // message also becomes the status text.
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Unable to add balance.");
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }
                }
            } else {
                status.setError(true);
                // Without a client the load fails with a fixed English message.
                status.setMessage("No TerminalClient available.");
            }
        } else {
            // A URL lookup failure sets an error and continues, and a null URL skips the host
            // call.
            String url = null;
            // A URL lookup error sets an error status. url stays null, so the host block is
            // skipped and the error is returned.
            try {
                url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
            if (url != null && url.length() > 0) {
                GiftClient giftClient = new GiftClient();
                // config is sent empty, so gift calls carry no extra fields.
                Map<String, String> config = new HashMap<String, String>();
                try {
                    if (activate) {
                        // The client's status replaces the one built above, including any earlier
                        // message.
                        status = giftClient.activate(url, config, store, payment);
                    } else {
                        status = giftClient.addBalance(url, config, store, payment);
                    }
                    if (status.isSuccess()) {
                        // A successful call with an unapproved payment becomes an error. The host
                        // text is set as its message below.
                        if (!payment.isApproved()) {
                            status.setError(true);
                        } else {
                            String host = store.getParam("PAYMENT_GIFT_HOST");
                            // With the MYSINGLELINK gift host, the host's response text is also
                            // printed on the receipt printer.
                            if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && host != null && host.equals("MYSINGLELINK")) {
                                ArrayList<String> lines = new ArrayList<String>();
                                lines.add(payment.getResponseMsg());                                
                                // print sends the line to the receipt printer. A printer failure
                                // throws to the catch below, which reports PAYMENT_ERROR and
                                // queues the failure email.
                                print(store, lines);
                            }
                        }
                        // The host text is shown on a decline, on an approval unless
                        // DO_NOT_SHOW_APPROVAL is true, and always for adding balance through the
                        // spaysys handler.
                        if (!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL")) || (!activate && Manager.getGiftPaymentHandler() instanceof com.selnoto.host.spaysys.PaymentHandler)) {
                            // Example: an approval with DO_NOT_SHOW_APPROVAL true keeps status
                            // with no message, unless it is a load through the spaysys handler.
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        status.setError(true);
                        // A message the client already set is kept; the host text is used only
                        // when there is none.
                        if (status.getMessage() == null) {
                            status.setMessage(payment.getResponseMsg());                            
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    // The localized PAYMENT_ERROR replaces the exception text, and the exception
                    // is only logged.
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    String ipAddress = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    try {
                        // The URL is parsed and resolved only to report the host's address. A
                        // lookup failure is logged, and N/A is reported.
                        URL u = new URL(url);
                        InetAddress inetAddress = InetAddress.getByName(u.getHost());
                        ipAddress = inetAddress.getHostAddress();
                        Log.p("IP=" + ipAddress + ", Port=" + u.getPort());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    Log.p("******************************");                            
                    // Unlike process, this email passes no sender address. The terminal part of
                    // the subject is left out when terminal is null.
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress));                                                
                }
            }
        }
        // Selection fields change only on success and only when a selection was given.
        if (status.isSuccess() && selection != null && payment != null) {
            selection.setReferenceNumber(payment.getReferenceNumber());
            // The card number from the request becomes the selection's description.
            selection.setDescription(newPaymentInfo.getNumber());
            // The selection is priced at the subtotal on the payment after the host call, which
            // may differ from the amount asked.
            selection.setPrice(payment.getSubTotal());
            // Example: 5000 asked and 4000 approved prices the selection at 4000 for both the
            // normal and the cash price.
            selection.setPriceCash(payment.getSubTotal());
        }
        if (payment != null) {
            // The scratch payment, or the payment from the forwarded reply, is released before
            // returning.
            payment.release();
        }
        return status;
    }

    /**
     * Moves the balance from the card given as the source to the card in number, using a
     * zero-amount type 4 payment that is released before returning.
     */
    private static Status transferGiftCardBalance(Store store, Terminal terminal, User user, NewPaymentInfo newPaymentInfo) throws Exception {
        // Moves gift card value using a zero-amount scratch payment whose number is the
        // destination card.
        ResourceBundle resource = Selnoto.getResourceBundle();
        Payment payment = new Payment(null);
        Status status  = new Status();
        // The subtotal is zero. The amount moved is decided by the device or host, and the reply's
        // balance is shown.
        payment.setSubTotal(0);
        payment.setSurcharge(0);
        payment.setGratuity(0);
        payment.setTip(0);
        payment.setType(Payment.PAYMENT_GIFT);
        // number is the destination card. The source comes from NumberFrom or PaymentCardDataFrom
        // in the request.
        payment.setNumber(newPaymentInfo.getNumber());
        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, newPaymentInfo.getPaymentCardData());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        // A fresh remote id is generated on this terminal for the scratch payment.
        payment.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
        if (terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) { 
                if (terminal.getPaymentTerminal().isStandalone()) {
                    try {
                        if (tc.startSession(store, Manager.getTerminal())) {
                            try {
                                // The device's transferBalance gets the payment without a Contact.
                                boolean approved = tc.transferBalance(store, Manager.getTerminal(), payment);
                                // A false return with a 0 code is changed to 1, so the approval
                                // test below sees the refusal.
                                if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                    payment.setResponseCode("1");
                                }
                            } finally {
                                tc.endSession(store, Manager.getTerminal());
                            }
                            if (payment.isApproved()) {
                                // The balance shown is the one the device left on the payment
                                // after the transfer.
                                status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(e.getMessage());
                        status.setException(e);
                    }
                } else {
                    Terminal destinationTerminal = store.getTerminal((PaymentTerminal) terminal.getPaymentTerminal());
                    if (destinationTerminal != null) {
                        String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
                        // Forwarded transfers post to the owning terminal's transfer action for
                        // this payment terminal id.
                        RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/transfer", payment);
                        request.setSourceId(terminal.getId());
                        request.setHostAddress(terminal.getNetworkName());
                        request.setDate(new Date());
                        if (request.getTimeout() == 0) {
                            request.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                        }
                        ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
                        if (response != null && response.getMappable() instanceof Payment) {
                            // The reply's Payment replaces the local one and is the one released
                            // at the end.
                            payment = (Payment) response.getMappable();                            
                            if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            payment.setResponseCode("1");
                            // No reply, or one without a Payment, fails with a fixed English
                            // message.
                            payment.setResponseMsg("Unable to transfer.");
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        payment.setResponseCode("1");
                        payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }
                }
            } else {
                status.setError(true);
                status.setMessage("No TerminalClient available.");
            }
        } else {
            String url = null;
            try {
                // A lookup error sets an error status and skips the host call, because url stays
                // null.
                url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
            if (url != null && url.length() > 0) {
                GiftClient giftClient = new GiftClient();
                Map<String, String> config = new HashMap<String, String>();
                try {
                    // When only a source number is given, source card data is built from it with
                    // the Security public key and stored back on the request.
                    if (newPaymentInfo.getPaymentCardDataFrom() == null && newPaymentInfo.getNumberFrom() != null) {
                        // Source card data is built only when the request has a number but no card
                        // data. Data given directly is used as it is.
                        PaymentCardData paymentCardDataFrom = new PaymentCardData();
                        // The source number is set together with the public key from Security.
                        paymentCardDataFrom.setNumber(Security.getInstance().getPublicKey(), newPaymentInfo.getNumberFrom());
                        newPaymentInfo.setPaymentCardDataFrom(paymentCardDataFrom);
                    }                    
                    // The client gets the destination payment and the source card data. It writes
                    // its outcome onto the payment and returns a status.
                    status = giftClient.transferBalance(url, config, store, payment, newPaymentInfo.getPaymentCardDataFrom());
                    // The host text always becomes the message. The approval flag decides the
                    // error only when the client call itself succeeded.
                    status.setMessage(payment.getResponseMsg());
                    if (status.isSuccess()) { 
                        status.setError(!payment.isApproved());
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    // A thrown exception shows the localized PAYMENT_ERROR, and the failure email
                    // below names the URL and IP.
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    String ipAddress = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    try {
                        URL u = new URL(url);
                        InetAddress inetAddress = InetAddress.getByName(u.getHost());
                        ipAddress = inetAddress.getHostAddress();
                        Log.p("IP=" + ipAddress + ", Port=" + u.getPort());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    Log.p("******************************");                            
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress));                                                
                }
            }
        }
        // The scratch payment, or the forwarded reply's payment, is released before returning.
        if (payment != null) {
            payment.release();
        }
        return status;
    }
    
    /**
     * Checks a card balance with a zero-amount payment of the requested type.
     */
    private static UIResponseEventMessage getBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (requestEventMessage.getMappable() instanceof NewPaymentInfo) {
            NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
            // A zero-amount payment of the requested type is built, so any type the device or host
            // supports can be checked.
            Payment payment = new Payment(null);
            Status status  = new Status();
            payment.setSubTotal(0);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setType(newPaymentInfo.getType());            
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            // The device path is chosen by the requested type, as in process.
            if (terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType())) {
                TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                if (tc != null) {
                    if (terminal.getPaymentTerminal().isStandalone()) {
                        try {
                            if (tc.startSession(store, Manager.getTerminal())) {
                                try {
                                    // The return value of getBalance is not used. The payment's
                                    // approval decides the reply.
                                    tc.getBalance(store, Manager.getTerminal(), payment, new Contact());
                                } finally {
                                    tc.endSession(store, Manager.getTerminal());
                                }
                                if (payment.isApproved()) {
                                    // An approved balance check shows only the formatted balance.
                                    // A null balance throws and is caught below.
                                    status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                                } else {
                                    status.setError(true);
                                    status.setMessage(payment.getResponseMsg());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            status.setError(true);
                            status.setMessage(e.getMessage());
                            status.setException(e);
                        }
                    } else {
                        Terminal destinationTerminal = store.getTerminal((PaymentTerminal) terminal.getPaymentTerminal());
                        if (destinationTerminal != null) {
                            String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
                            // Forwarded checks post to the owning terminal's balance action for
                            // this payment terminal id.
                            RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + terminal.getPaymentTerminal().getId() + "/balance", payment);
                            request.setSourceId(terminal.getId());
                            request.setHostAddress(terminal.getNetworkName());
                            request.setDate(new Date());
                            if (request.getTimeout() == 0) {
                                request.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                            }
                            ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
                            if (response != null && response.getMappable() instanceof Payment) {
                                payment = (Payment) response.getMappable();                            
                                if (payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                    status.setMessage(resource.getString("BALANCE") + ": " + Formatter.formatAmount(payment.getBalance().longValue()));
                                } else {
                                    status.setError(true);
                                    status.setMessage(payment.getResponseMsg());
                                }
                            } else {
                                payment.setResponseCode("1");
                                payment.setResponseMsg("Unable to check balance.");
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            payment.setResponseCode("1");
                            payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("No TerminalClient available.");
                }
            } else {
                try {
                    // The type's own URL is used with no auth-only mapping. A null URL leaves
                    // status successful with no message.
                    String url = PaymentClient.getPaymentTypeUrl(store, newPaymentInfo.getType());
                    if (url != null && url.length() > 0) {
                        // GiftClient is used for every type on the host path.
                        GiftClient giftClient = new GiftClient();
                        Map<String, String> config = new HashMap<String, String>();
                        // Card number and card data are set on the payment only on the host path.
                        payment.setNumber(newPaymentInfo.getNumber());
                        com.selnoto.touchscreen.rest.internal.PaymentRest.setCardData(payment, newPaymentInfo.getPaymentCardData());
                        try {                    
                            String host = store.getParam("PAYMENT_GIFT_HOST");
                            // The client's status is kept in s and used only as the fallback
                            // message.
                            Status s = giftClient.getBalance(url, config, store, payment);
                            // The error flag follows the payment's approval, not s.
                            status.setError(!payment.isApproved());
                            // The host's response text is preferred; when it is empty, the
                            // client's status message is shown.
                            status.setMessage(payment.getResponseMsg() == null || payment.getResponseMsg().isEmpty() ? s.getMessage() : payment.getResponseMsg());
                            // MYSINGLELINK replies are also printed, as in addGiftCardBalance. A
                            // printer failure reaches the catch and shows PAYMENT_ERROR.
                            if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && host != null && host.equals("MYSINGLELINK")) {
                                ArrayList<String> lines = new ArrayList<String>();
                                lines.add(payment.getResponseMsg());                                
                                print(store, lines);
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            status.setError(true);
                            // The inner catch shows the localized PAYMENT_ERROR, while the outer
                            // one keeps the raw exception text.
                            status.setMessage(resource.getString("PAYMENT_ERROR"));
                            status.setException(e);
                        }
                    }
                } catch (Exception e) {
                    status.setError(true);
                    status.setMessage(e.getMessage());
                    status.setException(e);
                }
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Checks the permission and that a source card is given, then hands the work to
     * transferGiftCardBalance and returns its status.
     */
    private static UIResponseEventMessage transfer(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        Status status = new Status();
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_GIFT_CARD", status)) {
            if (requestEventMessage.getMappable() instanceof NewPaymentInfo) {
                NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
                // A source number or source card data must be present, or the request is invalid.
                if (newPaymentInfo.getNumberFrom() == null && newPaymentInfo.getPaymentCardDataFrom() == null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                } else {
                    status = transferGiftCardBalance(store, terminal, user, newPaymentInfo);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Returns the remote ids of orders for tip adjusting. Only the first filter set applies, in
     * this order: user, reference number, terminal, order remote id, approval, bar code. With none
     * set, every tip-adjustable order this user may see in the terminal's area is returned.
     */
    private static UIResponseEventMessage getPaymentTips(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (requestEventMessage.getMappable() instanceof TipAdjustInfo) { 
            TipAdjustInfo tipAdjustInfo = (TipAdjustInfo) requestEventMessage.getMappable();
            // orderRemoteIds is the reply: the remote ids of list in the same order.
            ArrayList<String> orderRemoteIds = new ArrayList<String>();
            // list keeps the chosen orders in reply order. The TreeMaps below decide that order
            // where one is used.
            java.util.ArrayList<CustomerOrder> list = new java.util.ArrayList<CustomerOrder>();
            if (tipAdjustInfo.getUser() != null) {
                // TreeMap sorts by key, so these orders come back alphabetically by upper-cased
                // name, with the remote id breaking ties.
                TreeMap<String, CustomerOrder> orders = new TreeMap<String, CustomerOrder>();
                // u is the user named in the filter and is compared by id with each order's owner.
                User u = store.getUser(tipAdjustInfo.getUser().longValue());
                // The user filter scans every order the manager holds, not only those allowed by
                // permission and area.
                Enumeration ordersEnum = Manager.getOrderManager().getOrders();            
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    // An order qualifies when it has payments, is tip-adjustable, is owned by u,
                    // and, with unadjustedOnly set, is not yet tip-adjusted.
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && order.getOwner() != null && order.getOwner().getId() == u.getId() && (!tipAdjustInfo.isUnadjustedOnly() || !order.isTipAdjusted(store))) {
                        // The key is the upper-cased name, ten spaces, then the remote id. Orders
                        // sort by name, and orders with the same name stay apart. Example: "BAR
                        // r1" and "BAR          r2".
                        String name = order.getName().toUpperCase() + "          " + order.getRemoteId();
                        orders.put(name, order);
                    }
                }            
                list.addAll(orders.values());
            } else if (tipAdjustInfo.getReferenceNumber() != null) {
                // A non-empty reference number matches exactly, ignoring the tip-adjustable and
                // unadjusted filters, and each order is added once.
                if (tipAdjustInfo.getReferenceNumber().length() > 0) {
                    // The search covers only orders this user may see in this terminal's area.
                    Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    while (ordersEnum.hasMoreElements()) {
                        CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                        if (order.getPaymentCount() > 0) {
                            for (com.selnoto.Payment payment : order.getPayments()) {
                                // With a terminal filter as well, the payment must have been taken
                                // on that terminal. The break adds each order once.
                                if (payment.getReferenceNumber() != null && payment.getReferenceNumber().equals(tipAdjustInfo.getReferenceNumber()) && (tipAdjustInfo.getTerminal() == null || tipAdjustInfo.getTerminal().longValue() == payment.getTerminal().getId())) {
                                    list.add(order);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // An empty reference number lists every tip-adjustable order that has a
                    // payment with a reference. Orders are grouped by that reference read as a
                    // number, so 9 sorts before 10, and sorted by name within each group. A
                    // reference that is not a whole number throws out of this method.
                    TreeMap<Long, TreeMap<String, CustomerOrder>> ordersByRefNum = new TreeMap<Long, TreeMap<String, CustomerOrder>>();
                    // lastAddedRemoteId remembers only the latest order added, which is enough
                    // because each order's payments are scanned together.
                    String lastAddedRemoteId = null;
                    Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                    while (ordersEnum.hasMoreElements()) {
                        CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                        // The tip-adjustable and unadjusted filters apply here, unlike the exact
                        // reference match above.
                        if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && (!tipAdjustInfo.isUnadjustedOnly() || !order.isTipAdjusted(store))) {
                            for (com.selnoto.Payment payment : order.getPayments()) {
                                // Once an order is added, its other payments are skipped, so an
                                // order is listed under its first payment with a reference.
                                if (payment.getReferenceNumber() != null && payment.getReferenceNumber().length() > 0 && (tipAdjustInfo.getTerminal() == null || tipAdjustInfo.getTerminal().longValue() == payment.getTerminal().getId()) && (lastAddedRemoteId == null || !lastAddedRemoteId.equals(order.getRemoteId()))) {
                                    String name = order.getName().toUpperCase() + "          " + order.getRemoteId();
                                    // Example: references 10 and 9 give groups in the order 9 then
                                    // 10, because the key is parsed as a long.
                                    TreeMap<String, CustomerOrder> orders = ordersByRefNum.get(Long.parseLong(payment.getReferenceNumber()));
                                    if (orders == null) {
                                        orders = new TreeMap<String, CustomerOrder>();
                                        ordersByRefNum.put(Long.parseLong(payment.getReferenceNumber()), orders);
                                    }
                                    // Two orders with the same name stay apart because the remote
                                    // id is part of the key.
                                    orders.put(name, order);
                                    lastAddedRemoteId = order.getRemoteId();
                                }
                            }
                        }
                    }
                    // The outer TreeMap yields groups in ascending reference order, and each group
                    // is in name order.
                    for(TreeMap<String, CustomerOrder> orders : ordersByRefNum.values()) {
                        list.addAll(orders.values());
                    }
                }
            } else if (tipAdjustInfo.getTerminal() != null) {
                TreeMap<String, CustomerOrder> orders = new TreeMap<String, CustomerOrder>();
                // t is the terminal named in the filter, and orders are compared with it by id.
                Terminal t = store.getTerminal(tipAdjustInfo.getTerminal().longValue());
                Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    // Orders match on the terminal recorded on the order, not on any payment's
                    // terminal.
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && order.getTerminal().getId() == t.getId() && (!tipAdjustInfo.isUnadjustedOnly() || !order.isTipAdjusted(store))) {
                        String name = order.getName().toUpperCase() + "          " + order.getRemoteId();
                        orders.put(name, order);
                    }
                }            
                list.addAll(orders.values());
            } else if (tipAdjustInfo.getOrderRemoteId() != null) {
                // The remote id lookup ignores permissions, area and tip-adjustable state, and
                // returns at most one order.
                CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(tipAdjustInfo.getOrderRemoteId());
                if (order != null) {
                    list.add(order);
                }
            } else if (tipAdjustInfo.getApproval() != null) {
                // The approval search ignores the tip-adjustable and unadjusted filters and adds
                // each order once.
                Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    if (order.getPaymentCount() > 0) {
                        for (com.selnoto.Payment payment : order.getPayments()) {
                            // Approval codes are compared ignoring case.
                            if (payment.getApproval() != null && payment.getApproval().equalsIgnoreCase(tipAdjustInfo.getApproval())) {
                                list.add(order);
                                break;
                            }
                        }
                    }
                }
            } else if (tipAdjustInfo.getBarCode() != null) {
                // The bar code is read for both a batch id and a remote id through CustomerOrder.
                long batchId = CustomerOrder.getBatchIdFromBarCode(tipAdjustInfo.getBarCode());
                String remoteId = CustomerOrder.getRemoteIdFromBarCode(tipAdjustInfo.getBarCode());
                // A bar code is honoured only for the store's current batch.
                if (batchId == store.getBatchId()) {
                    // An order from the current batch is found by remote id, ignoring permissions
                    // and tip-adjustable state.
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        list.add(order);
                    }
                }
            } else {
                // With no filter, every visible order with payments that is tip-adjustable, and
                // not yet adjusted when asked, is listed in name order.
                TreeMap<String, CustomerOrder> orders = new TreeMap<String, CustomerOrder>();
                Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(Manager.getUser(), (Area) Manager.getTerminal().getArea());
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    if (order.getPaymentCount() > 0 && order.isTipAdjustable(store) && (!tipAdjustInfo.isUnadjustedOnly() || !order.isTipAdjusted(store))) {
                        String name = order.getName().toUpperCase() + "          " + order.getRemoteId();
                        orders.put(name, order);
                    }
                }
                list.addAll(orders.values());            
            }
            for(CustomerOrder order : list) {
                orderRemoteIds.add(order.getRemoteId());
            }
            // MappableList wraps the id strings so they can be sent as the reply.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(orderRemoteIds));
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Checks the amounts proposed for an existing payment before they are adjusted. The response
     * status always carries paymentInfo, corrected where needed or reset to the stored amounts on
     * error.
     */
    private static UIResponseEventMessage verify(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (requestEventMessage.getMappable() instanceof PaymentInfo) {
            PaymentInfo paymentInfo = (PaymentInfo) requestEventMessage.getMappable();
            Status status  = new Status();
            // The payment and order are read under the order lock, and the finally at the end
            // releases it.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // A missing order or payment throws here, and the catch returns the exception
                // text.
                Payment payment = (Payment) order.getPayment(paymentInfo.getRemoteId());                
                // A void payment returns VOIDED, and paymentInfo is sent back as received.
                if (!payment.isVoid()) {
                    long subTotal = paymentInfo.getSubTotal();
                    long gratuity = paymentInfo.getGratuity();
                    long tip = paymentInfo.getTip();
                    // The surcharge in the reply defaults to the payment's current one and is
                    // recalculated only when the subtotal changes.
                    paymentInfo.setSurcharge(payment.getSurcharge());
                    // Only a type 10 payment may change its subtotal; any other type gets "Invalid
                    // request.".
                    if (payment.getSubTotal() != subTotal) {
                        // Only an auth-only payment may have a new subtotal checked against the
                        // order's balance due.
                        if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                            // The suggested gratuity, the applied gratuity and the balance due are
                            // all read from the current order.
                            long orderGratuitySuggested = order.getGratuitySuggested();
                            long orderGratuity = order.getGratuity();
                            long balanceDueWihoutGratuity = order.getBalanceDue();
                            // Room is left for the suggested gratuity not yet applied. Example:
                            // due 10000, suggested 1800, applied 0 gives 11800. A subtotal of
                            // 11000 is split into subtotal 10000 and gratuity 1000. A subtotal of
                            // 12000 is refused with the 11800 limit shown.
                            long balanceDue = balanceDueWihoutGratuity + orderGratuitySuggested - orderGratuity;
                            // A negative limit refuses every subtotal change, including one to 0.
                            if (balanceDue >= 0 && subTotal <= balanceDue) {
                                if (subTotal > balanceDueWihoutGratuity) {
                                    // The part above the balance due becomes gratuity, and the
                                    // subtotal is capped at the balance due.
                                    paymentInfo.setGratuity(subTotal - balanceDueWihoutGratuity);
                                    paymentInfo.setSubTotal(balanceDueWihoutGratuity);
                                } else if (gratuity > orderGratuitySuggested - orderGratuity) {
                                    // Example: suggested 1800, applied 500 and requested gratuity
                                    // 2000 cap the gratuity at 1300 when the subtotal fits.
                                    paymentInfo.setGratuity(orderGratuitySuggested - orderGratuity);
                                }
                                // The surcharge is recalculated on the corrected subtotal unless
                                // CC_SURCHARGE_REMOVE is true and the payment has no surcharge.
                                if (!Boolean.parseBoolean(store.getParam("CC_SURCHARGE_REMOVE")) || payment.getSurcharge() > 0) {
                                    // The surcharge is recalculated on the corrected subtotal, not
                                    // on the subtotal that was asked for.
                                    paymentInfo.setSurcharge(Payment.calculateSurcharge(store, paymentInfo.getSubTotal()));
                                }                                                                
                            } else {
                                // The message shows the currency symbol and the limit, including
                                // any unapplied suggested gratuity.
                                String[] params = new String[] { resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(balanceDue) };
                                status.setError(true);                            
                                status.setMessage(resource.getString("AMOUNT_GREAT_THAN_DUE", params));
                            }
                        } else {
                            status.setError(true);                            
                            // This error text is fixed English, not taken from the resource
                            // bundle.
                            status.setMessage("Invalid request.");
                        }
                    }
                    if (status.isSuccess() && (payment.getGratuity() != gratuity || payment.getTip() != tip)) {
                        // A tip or gratuity change on a drawer payment is refused in this order:
                        // the drawer's subtotal was already cashed out; the drawer belongs to
                        // another terminal, but only when some terminal holds it; or this user is
                        // not cashed in on it.
                        if (payment.getCashDrawer() != null && store.isCashedOutSubTotal(payment.getRemoteId())) { 
                            // The message names the drawer and the terminal recorded on the
                            // payment.
                            String[] params = new String[] { payment.getCashDrawer().getName(), payment.getTerminal().getName() };
                            status.setError(true);                            
                            status.setMessage(resource.getString("CANNOT_ADJUST_PAYMENT_ALREADY_CASHED_OUT_X_ON_Y", params));
                        } else if (payment.getCashDrawer() != null && !terminal.contains(payment.getCashDrawer())) { 
                            // The first terminal holding the drawer is named as the one to adjust
                            // from.
                            Vector terminals = store.getTerminals(payment.getCashDrawer());
                            if (terminals.size() > 0) {
                                String[] params = new String[] { ((Terminal) terminals.elementAt(0)).getName() };
                                status.setError(true);                            
                                status.setMessage(resource.getString("USE_TERMINAL_X_TO_ADJUST_PAYMENT", params));
                            }
                        } else if (payment.getCashDrawer() != null && terminal.contains(payment.getCashDrawer()) && store.getCashedInCashInOut(user, payment.getCashDrawer()) == null) {
                            // The user must be cashed in on the drawer to change its tip or
                            // gratuity.
                            String[] params = new String[] { payment.getCashDrawer().getName() };
                            status.setError(true);                            
                            status.setMessage(resource.getString("CANNOT_ADJUST_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X", params));
                        } else {
                            boolean openDrawer = false;
                            if (payment.getTip() != tip) {
                                // Tip validation can leave a warning message on a successful
                                // status. Only an over-threshold tip without the override
                                // permission fails.
                                if (validateTipAmount(requestEventMessage, store, subTotal, tip, status)) {
                                    // Only a payment with a drawer opens it, and only after
                                    // validation passed.
                                    if (payment.getCashDrawer() != null) {
                                        openDrawer = true;
                                    }                                
                                }
                            }
                            // The gratuity check is skipped when the tip check already failed.
                            if (status.isSuccess() && payment.getGratuity() != gratuity) {
                                // Gratuity may be lowered but not raised above the original,
                                // except on type 10.
                                if (gratuity > payment.getGratuity() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                                    // Example: original gratuity 1000 allows 800 and opens the
                                    // drawer, while 1200 is refused on a payment that is not
                                    // auth-only.
                                    String[] params = new String[] { resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getGratuity()) };
                                    status.setError(true);                            
                                    status.setMessage(resource.getString("EXCEEDED_ORIGINAL_GRATUITY", params));
                                } else if (payment.getCashDrawer() != null) {
                                    openDrawer = true;
                                }
                            }
                            // The drawer opens once, after both checks, and only for payments with
                            // a drawer and no error.
                            if (status.isSuccess() && openDrawer) {
                                ((CashDrawer) payment.getCashDrawer()).openDrawer(terminal);
                            }
                        }
                    }
                    // On any error, the reply shows the payment's stored amounts so the client
                    // reverts its fields.
                    if (status.isError()) {
                        // The reply shows the stored subtotal, gratuity and tip. The surcharge set
                        // earlier stays in paymentInfo.
                        paymentInfo.setSubTotal(payment.getSubTotal());     
                        paymentInfo.setGratuity(payment.getGratuity());     
                        paymentInfo.setTip(payment.getTip());     
                    }
                } else {
                    status.setError(true);                            
                    status.setMessage(resource.getString("VOIDED"));
                }                
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                // The exception text becomes the message, and paymentInfo is sent back with
                // whatever changes were made before the exception.
                status.setMessage(e.getMessage()); 
            } finally { 
                Manager.getOrderManager().getOrderLock().unlock();
            }
            // paymentInfo is the payload of the status in every case reached here.
            status.setStatus(paymentInfo);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Returns false only when the tip exceeds PAYMENT_TIP_PERCENTAGE_THRESHOLD and the override is
     * not granted. PAYMENT_TIP_PERCENTAGE_VALIDATION only adds a warning, and it is skipped once
     * the threshold message is set. A value of 0 turns either check off.
     */
    private static boolean validateTipAmount(UIRequestEventMessage requestEventMessage, Store store, long paymentAmount, long tipAmount, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        // validated is the return value. validate says whether the softer percentage check still
        // runs.
        boolean validated = true;
        boolean validate = true;
        // Both percentages default to 0 when unset, which turns the matching check off.
        int tipPercentageValidation = Configuration.getIntegerParam(store, "PAYMENT_TIP_PERCENTAGE_VALIDATION", 0);
        int tipPercentageThreshold = Configuration.getIntegerParam(store, "PAYMENT_TIP_PERCENTAGE_THRESHOLD", 0);
        if (tipPercentageThreshold > 0) {
            // Example: payment 5000 with threshold 20 gives round(100000 / 100.0) = 1000, so a tip
            // of 1200 exceeds it. The product is formed in long before the division.
            long maxTipAllowed = Math.round(paymentAmount * tipPercentageThreshold / 100.0);
            // Example: a 5000 payment with threshold 20 allows 1000. A tip of 1000 passes, and
            // 1001 exceeds it.
            if (tipAmount > maxTipAllowed) {
                String[] params = new String[] { resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(tipAmount), tipPercentageThreshold + "%" };                            
                status.setMessage(resource.getString("EXCEEDED_TIP_PERCENTAGE", params));
                // The exceeded message stays on status even when the override is granted; only the
                // error flag and the result depend on the grant.
                if (!requestEventMessage.isGranted(store, "OVERRIDE_TIP_PERCENTAGE_THRESHOLD", status)) {
                    // Without the override the status becomes an error and the method returns
                    // false.
                    status.setError(true);
                    validated = false;
                }
                // The softer check is skipped once the threshold message is set, so that message
                // is not overwritten.
                validate = false;
            }
        }
        if (validate && tipPercentageValidation > 0) {
            // Example: a 4000 payment with validation 15 expects at most 600. A tip of 700 sets
            // the warning and leaves status successful.
            long maxTipExpected = Math.round(paymentAmount * tipPercentageValidation / 100.0);
            if (tipAmount > maxTipExpected) {
                String[] params = new String[] { resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(tipAmount), tipPercentageValidation + "%" };            
                // Only the message is set, and the error flag is left as it was.
                status.setMessage(resource.getString("EXCEEDED_TIP_PERCENTAGE", params));
            }
        }
        return validated;
    }

    /**
     * Prints lines on the configured receipt printer. The connection is always closed, and a
     * failure while closing is only logged.
     */
    private static void print(Store store, ArrayList<String> lines) throws Exception {
        // A new connection is opened for each call and always closed in the finally.
        PrinterConnection conn = new PrinterConnection();
        try {
            // The connection type and URL come from the global Configuration, not from the store.
            conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            // Receipt.print lays the lines out using the configured characters per line and adds
            // the configured trailing blank lines.
            Receipt.print(conn.getPrinter(), conn.getOutputStream(), store, lines, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Voids the payment at Authorize.Net with a voidTransaction that references the payment's
     * reference number. Errors go to status, and this method never throws.
     */
    private static void cancelAuthorizeNetPayment(Store store, Payment payment, Status status) {
        try {
            // The nested maps form the JSON body: createTransactionRequest holding
            // merchantAuthentication and transactionRequest.
            HashMap payload = new HashMap();
            HashMap createTransactionRequest = new HashMap();
            HashMap merchantAuthentication = new HashMap();
            HashMap transactionRequest = new HashMap();
            payload.put("createTransactionRequest", createTransactionRequest); 
            createTransactionRequest.put("merchantAuthentication", merchantAuthentication); 
            createTransactionRequest.put("transactionRequest", transactionRequest); 
            // The API login id and transaction key come from the store's HOST_AUTH_NET parameters.
            merchantAuthentication.put("name", store.getParam("HOST_AUTH_NET_API_LOGIN_ID")); 
            merchantAuthentication.put("transactionKey", store.getParam("HOST_AUTH_NET_TRANSACTION_KEY")); 
            transactionRequest.put("transactionType", "voidTransaction"); 
            // refTransId is the payment's reference number, naming the transaction to void.
            transactionRequest.put("refTransId", payment.getReferenceNumber()); 

            // The connect timeout comes from Configuration. The read timeout is
            // PAYMENT_TRANSACTION_TIMEOUT, or 30000 ms when unset.
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper(); 
            // The payload is serialized with the default mapper and posted as JSON. fetchAsString
            // returns the response text with a status.
            FetchResult result = 
                    FetchResult.fetchAsString(
                            Rest.post("https://api.authorize.net/xml/v1/request.api/createTransactionRequest").
                            timeout(connectTimeout).
                            readTimeout(readTimeout).
                            body(mapper.writeValueAsString(payload)).jsonContent(), 
                            connectTimeout, 
                            readTimeout);
            if (result.getStatus().isSuccess()) {
                // The response text is parsed into nested maps and lists by the JSON parser.
                Map data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));                
                HashMap transactionResponse = (HashMap) data.get("transactionResponse");
                // Every transaction message whose code is not "1" marks an error, and the last one
                // becomes the message. errors is read only when messages is absent.
                if (transactionResponse != null && !transactionResponse.isEmpty()) {
                    if (transactionResponse.containsKey("messages")) {
                        ArrayList<HashMap> messages = (ArrayList<HashMap>) transactionResponse.get("messages");
                        for(HashMap map : messages) {
                            // Each message's code is compared with the string 1. A message without
                            // a code throws and is caught as an error.
                            if (!map.get("code").equals("1")) {
                                status.setError(true);   
                                status.setMessage((String) map.get("code") + ": " + (String) map.get("text"));
                            }
                        }
                    } else if (transactionResponse.containsKey("errors")) {
                        ArrayList<HashMap> errors = (ArrayList<HashMap>) transactionResponse.get("errors");
                        for(HashMap map : errors) {
                            // Each error's code is compared with the string 1. The last failing
                            // error becomes the message.
                            if (!map.get("errorCode").equals("1")) {
                                status.setError(true);   
                                status.setMessage((String) map.get("errorCode") + ": " + (String) map.get("errorText"));
                            }
                        }
                    }
                }
                // A top-level resultCode other than "Ok" marks an error with the first message,
                // replacing any message set above.
                if (data.get("messages") != null && !((HashMap) data.get("messages")).isEmpty()) { 
                    HashMap messages = (HashMap) data.get("messages");
                    if (!messages.get("resultCode").equals("Ok")) {
                        ArrayList<HashMap<String, String>> message = (ArrayList<HashMap<String, String>>) messages.get("message");
                        // Only the first top-level message is used for the text.
                        HashMap<String, String> text = message.get(0);
                        status.setError(true);   
                        status.setMessage(text.get("code") + ": " + text.get("text"));
                    }
                }
            } else {
                // A failed fetch reports the fetch status's message and exception.
                status.setError(true);   
                status.setMessage(result.getStatus().getMessage());
                status.setException(result.getStatus().getException());
            }           
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);   
            status.setMessage(e.getMessage());
            status.setException(e);
        }        
    }
    
    /**
     * Voids the payment at Stripe by refunding the charge named by the reference number. Errors go
     * to status, and this method never throws.
     */
    private static void cancelStripePayment(Store store, Payment payment, Status status) {
        try {
            // The timeouts are the same as for Authorize.Net: the socket connect timeout and
            // PAYMENT_TRANSACTION_TIMEOUT.
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper(); 
            // The charge id goes in the query string. Authentication is basic, with the store's
            // secret key as user and an empty password.
            FetchResult result = 
                    FetchResult.fetchAsString(
                            Rest.post("https://api.stripe.com/v1/refunds?charge=" + payment.getReferenceNumber()).contentType("application/x-www-form-urlencoded").basicAuth(store.getParam("HOST_STRIPE_SECRET_KEY"), "").
                            timeout(connectTimeout).
                            readTimeout(readTimeout).
                            jsonContent(), 
                            connectTimeout, 
                            readTimeout);
            // Only a failed fetch is examined. Any successful fetch leaves status untouched, so
            // the void is written.
            if (!result.getStatus().isSuccess()) {
                // message starts as the fetch status message and is replaced by Stripe's error
                // text when the body parses.
                String message = result.getStatus().getMessage();
                status.setError(true);   
                try {
                    // A JSON error body is read for Stripe's own message. charge_already_refunded
                    // counts as success, so the void is still written. A body that fails to parse
                    // is logged, and the raw message is kept.
                    if (message != null && message.startsWith("{")) {
                        // The body is parsed into a map, and its error entry holds Stripe's code
                        // and message.
                        Map map = mapper.readValue(message, Map.class);
                        Map error = (Map) map.get("error");
                        if (error != null) {
                            String code = (String) error.get("code");
                            if (code != null && code.equals("charge_already_refunded")) {
                                status.setError(false);                                
                            }
                            // When the error entry has no message, message becomes null and the
                            // status carries no text.
                            message = (String) error.get("message");
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
                // The message is set in every failure case, even when charge_already_refunded
                // cleared the error flag.
                status.setMessage(message);
                status.setException(result.getStatus().getException());
            }           
        } catch (Exception e) {
            Log.e(e);
            // Any exception before or during the fetch marks the void failed with the exception's
            // text and the exception attached.
            status.setError(true);   
            status.setMessage(e.getMessage());
            status.setException(e);
        }                
    }
    
}
