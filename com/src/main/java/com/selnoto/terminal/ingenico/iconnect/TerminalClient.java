/*
 * Drives a payment terminal over a raw socket. Each operation builds a Message from a request type
 * such as Sale or Void, fills numbered fields from the Payment, and passes it to send(), which
 * connects, writes the bytes, reads one Response and closes. processResponse() turns the
 * Response's TRANSACTION_STATUS into the payment's response code and message. On approval,
 * processApproval() copies the reference, approval, card and amount fields onto the Payment.
 * Chained multi-transaction data is kept as JSON in the payment's host data so processPayment()
 * and getNextApproval() can replay it later, and every request opens its own connection.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
    
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }
    
    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }
    
    /**
     * Callback target for Codename One socket connections. The connection callbacks store or clear
     * the streams and then wake the thread in send(), which holds this object's monitor while it
     * connects.
     */
    class Socket extends SocketConnection {
        
        private InputStream inputStream;
        private OutputStream outputStream;

        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        @Override
        synchronized public void connectionError(int errorCode, String message) {
            inputStream = null;
            outputStream = null;
            notify();
        }
        
        @Override
        synchronized public void connectionEstablished(InputStream is, OutputStream os) {
            inputStream = is;
            outputStream = os;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }
        
        /**
         * Closes only the input stream, and only while the connection reports itself connected. A
         * close error is logged rather than thrown, and then both references are dropped.
         */
        synchronized public void close() {
            if (isConnected()) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(ex);
                }
                inputStream = null;
                outputStream = null;
            }
        }

    }
    
    /**
     * Serializes the message before connecting, so a message that fails to write never opens a
     * socket. The caller blocks until a connection callback fires. It then writes the request
     * bytes, reads one Response and closes both streams. The outer finally closes the socket on
     * every path, including the timeout exception.
     */
    private Response send(Store store, Terminal terminal, Message message) throws Exception {
        Socket socket = new Socket(paymentTerminal.getConnectTimeout());
        InputStream in = null;
        OutputStream out = null;
        
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        message.write(bao);
        
        // In debug mode the request bytes are logged as text using the platform default charset.
        if (paymentTerminal.isDebug()) {
            Log.p("Request: " + new String(bao.toByteArray()));
        }
        
        try {
            // connect() is called while this thread holds the socket's monitor. A synchronized
            // callback running on another thread can only notify once wait() releases that
            // monitor, so its wake-up cannot arrive before the wait starts.
            synchronized(socket) {
                com.codename1.io.Socket.connect(paymentTerminal.getIp(), paymentTerminal.getPort(), socket);
                socket.wait();
            }
            // A failed connection leaves the socket unconnected and ends in the "Connect timeout."
            // exception, whatever error code the callback received.
            if (socket.isConnected()) {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                Response response = new Response();
                // The streams are closed even if writing or reading throws. Close errors are only
                // logged, so they never replace the response or the original exception.
                try {
                    out.write(bao.toByteArray());
                    response.read(in);
                } finally {
                    try { 
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ioe) {
                        Log.e(ioe);
                    }
                }
                // In debug mode every field name and value of the response is logged.
                if (paymentTerminal.isDebug()) {
                    Log.p("Response: ");
                    Enumeration e = response.getFields();
                    while (e.hasMoreElements()) {
                        String field = (String)e.nextElement();
                        Log.p(field + ": " + response.getString(field));
                    }
                }
                return response;
            } else {
                throw new Exception("Connect timeout.");
            }
        } finally {
            try { 
                socket.close();
            } catch (Exception ioe) {
                Log.e(ioe);
            }
        }
    }
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        return forceCloseBatch(store, terminal, payments);
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        Status status = new Status();
        
        Message message = new Message(new Settlement());
        Response response = send(store, terminal, message);
        
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                break;
            case "40":
                break;
            case "11":
                status.setError(true);
                status.setMessage("Communication Error");
                break;
            case "12":
                status.setError(true);
                status.setMessage("Cancelled By User");
                break;
            case "13":
                status.setError(true);
                status.setMessage("Timed Out On User Input");
                break;
            case "14":
                status.setError(true);
                status.setMessage("Transaction not complete");
                break;
            case "16":
                status.setError(true);
                status.setMessage("Declined By Merchant");
                break;
            case "30":
                status.setError(true);
                status.setMessage("Invalid ECR Parameter");
                break;
            case "31":
                status.setError(true);
                status.setMessage("Battery Low");
                break;
        }
        return status;
    }

    /**
     * Maps the payment type to the value sent in field "002". PAYMENT_CREDIT and
     * PAYMENT_CREDIT_AUTH_ONLY both send "2". Any unlisted type returns null.
     */
    private String getPaymentType(int paymentType) {
        String type = null;
        switch(paymentType) {
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                type = "2";
                break;
            case Payment.PAYMENT_DEBIT:
                type = "1";
                break;
            case Payment.PAYMENT_GIFT:
                type = "3";
                break;
        }
        return type;
    }
    
    /**
     * Unlisted codes fall back to CreditCard.OTHER, and a null code throws.
     */
    private int getCardType(String cardType) {
        int type = CreditCard.OTHER;
        
        // Upper-casing lets letter codes match in any case; the listed codes are all digits, so it
        // does not change them.
        switch(cardType.toUpperCase()) {
            case "01":
                type = CreditCard.VISA;
                break;
            case "02":
                type = CreditCard.MASTER_CARD;
                break;
            case "03":
                type = CreditCard.AMEX;
                break;
            case "04":
                type = CreditCard.DINERS;
                break;
            case "05":
                type = CreditCard.DISCOVER;
                break;
            case "06":
                type = CreditCard.JCB;
                break;
            case "409":
                type = CreditCard.CARTE_BLANCHE;
                break;
        }
        return type;
    }
    
    /**
     * The codes differ from the entry mode numbers. For example "3" gives MANUAL, "1" gives CHIP,
     * "4" gives CHIP_FALLBACK_TO_SWIPE and "5" gives CHIP_FALLBACK_TO_MANUAL. Unlisted codes also
     * give MANUAL, so they cannot be told apart from "3".
     */
    private int getCardEntryMode(String cardEntryMode) {
        int entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntryMode) {
            case "0":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "3":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
            case "1":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            case "2":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "4":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE;
                break;
            case "5":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL;
                break;
            case "6":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL;
                break;
        }
        return entryMode;
    }
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Sale());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("105", Long.toString(payment.getTip() + payment.getGratuity()));
        // An unlisted payment type passes null for field "002".
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    /**
     * Only "00" and "01" approve. Unlisted codes return false with response code "1" and no
     * message.
     */
    private boolean processResponse(Store store, Payment payment, Contact contact, Response response) {
        boolean approved = false;
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                payment.setResponseCode("1");
                break;
        }
        
        // Terminal text in "401" replaces the fixed status message, and "402" is checked second,
        // so it wins over both; this also applies to approvals.
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        
        return approved;
    }
    
    /**
     * Shared by every approval path. It sets response code "0" and copies the reference from
     * "112", the approval from "400", the card number from "302", the card type from "300" and the
     * entry mode from "306". A non-numeric "109" or "409" throws NumberFormatException out of this
     * method after those fields are already set.
     */
    private void processApproval(Store store, Payment payment, Response response, Contact contact) {
        payment.setResponseCode("0");
        payment.setReferenceNumber(response.getString("112"));
        payment.setApproval(response.getString("400"));
        payment.setNumber(response.getString("302"));
        payment.setCardType(getCardType(response.getString("300")));
        payment.setCardEntryMode(getCardEntryMode(response.getString("306")));
        
        // When the response chains a further transaction, the requested amounts are added to that
        // chained map. The map is then stored as JSON host data for processPayment() and
        // getNextApproval(). A serialization error is only logged, and the approval stands.
        if (response.getMultiTranNext() != null) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            try {
                Map<String, Object> multiTranNext = response.getMultiTranNext();
                multiTranNext.put("REQUESTED_SUBTOTAL", payment.getSubTotal());
                multiTranNext.put("REQUESTED_SURCHARGE", payment.getSurcharge());
                multiTranNext.put("REQUESTED_GRATUITY", payment.getGratuity());
                multiTranNext.put("REQUESTED_TIP", payment.getTip());
                    
                payment.setHostData(mapper.writeValueAsString(multiTranNext));
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        
        // The amount in "109" is handed to Payment.applyApprovedAmount, and "409" becomes the card
        // balance.
        if (!response.getString("109").isEmpty()) {
            Payment.applyApprovedAmount(store, payment, Long.parseLong(response.getString("109")));
        }
        
        if (!response.getString("409").isEmpty()) {
            payment.setBalance(Long.parseLong(response.getString("409")));
        }    
    }
    
    /**
     * Replays an approval stored as JSON host data onto the given payment. Each amount becomes the
     * requested amount minus the payment's current amount: a requested subtotal of 1000 and a
     * current subtotal of 600 gives 400. processApproval() then copies the stored fields. Errors
     * are only logged, which can leave the payment partly updated.
     */
    public void processPayment(Store store, String hostData, Payment payment, Contact contact) {
        try {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            Hashtable data = mapper.readValue(hostData, Hashtable.class);   
            Response response = new Response(data);
            payment.setSubTotal(response.getLong("REQUESTED_SUBTOTAL") - payment.getSubTotal());
            payment.setSurcharge(response.getLong("REQUESTED_SURCHARGE") - payment.getSurcharge());
            payment.setGratuity(response.getLong("REQUESTED_GRATUITY") - payment.getGratuity());
            payment.setTip(response.getLong("REQUESTED_TIP") - payment.getTip());
            processApproval(store, payment, response, contact);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Walks the chain of multiTranNext maps, starting with the stored host data itself, and
     * returns as JSON the first entry whose status is "00" or "01". It returns null when the chain
     * ends without one or when parsing fails. For example, stored data with status "12" whose next
     * entry has "00" returns that next entry.
     */
    public String getNextApproval(String hostData) {
        String result = null;
        try {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            Hashtable data = mapper.readValue(hostData, Hashtable.class);   
            Response response = new Response(data);
            while(data != null && 
                    (!response.getString("TRANSACTION_STATUS").equals("00")) &&
                    (!response.getString("TRANSACTION_STATUS").equals("01"))) {
                Map<String, Object> multiTranNext = response.getMultiTranNext();
                if (multiTranNext != null) {
                    // The chained map is round-tripped through JSON to get the Hashtable that the
                    // next Response is built from.
                    data = mapper.readValue(mapper.writeValueAsString(multiTranNext), Hashtable.class);   
                    response = new Response(data);
                }
                else {
                    data = null;
                }
            }
            result = data == null ? null : mapper.writeValueAsString(data);
        } catch (Exception ex) {
            Log.e(ex);
        }
        return result;
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new OpenTab());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Refund());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Force());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Auth-only payments are tabs and are deleted rather than voided. Both use the reference
        // number stored by processApproval() from field "112".
        Message message = new Message(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? new DeleteTab() : new Void());
        message.setString("006", payment.getReferenceNumber());
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean approved = false;
        Message message = new Message(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? new CloseTab() : new TipAdjust());
        message.setString("006", payment.getReferenceNumber());
        if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            message.setString("001", Long.toString(subTotal + surcharge + change));
        }
        message.setString("105", Long.toString(tip + gratuity));
        
        Response response = send(store, terminal, message);
        
        // This is the same status mapping as processResponse(), except that approval first stores
        // the new amounts, so processApproval() works on the adjusted values.
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                payment.setResponseCode("1");
                break;
        }
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
    
        return approved;
    }
    
    @Override
    public boolean supportsRegister() {
        return false;
    }

    @Override
    public boolean supportsUnregister() {
        return false;
    }

    @Override
    public boolean supportsReset() {
        return false;
    }
    
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Activation());
        message.setString("001", Long.toString(payment.getSubTotal()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Deactivation());
        
        Response response = send(store, terminal, message);
        
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                approved = true;
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                payment.setResponseCode("1");
                break;
        }
        if (!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if (!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
    
        return approved;
    }
    
    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean recalled = false;
        Message message = new Message(new RecallLast());
        
        Response response = send(store, terminal, message);
        
        switch(response.getString("TRANSACTION_STATUS")) {
            case "91":
                processApproval(store, payment, response, null);
                recalled = true;
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "30":
                payment.setResponseCode("1");
                payment.setResponseMsg("Invalid ECR Parameter");
                break;
            case "31":
                payment.setResponseCode("1");
                payment.setResponseMsg("Battery Low");
                break;
            default:
                payment.setResponseCode("1");
                break;
        }
        return recalled;
    }
    
    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new Reload());
        message.setString("001", Long.toString(payment.getSubTotal()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }
    
    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message message = new Message(new CardBalanceInquiry());
        message.setString("002", getPaymentType(payment.getType()));
        
        Response response = send(store, terminal, message);
        return processResponse(store, payment, contact, response);
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    
    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    
    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public boolean reprintLast(Store store, Terminal terminal, boolean merchantCopy, boolean customerCopy) throws Exception {
        boolean approved = true;
        if (merchantCopy) {
            approved = approved && reprintLast(store, terminal, true);
        }
        if (customerCopy) {
            approved = approved && reprintLast(store, terminal, false);
        }
        return approved;
    }

    /**
     * Field "050" selects the copy, "0" for merchant and "1" for customer; only status "00"
     * returns true.
     */
    private boolean reprintLast(Store store, Terminal terminal, boolean merchantCopy) throws Exception {
        boolean approved = false;
        Message message = new Message(new ReprintLast());
        message.setString("050", merchantCopy ? "0" : "1");
        
        Response response = send(store, terminal, message);
        
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                approved = true;
            case "11":
                break;
            case "12":
                break;
            case "16":
                break;
        }
        return approved;
    }
}
