/*
 * Drives a payment terminal over a socket, one request per operation. Each operation builds a
 * Message around a transaction metadata object such as Sale, PreAuth, Refund or Void, and fills
 * numbered fields, for example the amount in 001 and the tender code in 002. It hands the Message
 * to send, which serializes it, opens a new connection, writes the bytes and reads one Response.
 * The caller's Payment is then updated from the reply's TRANSACTION_STATUS, and approvals go
 * through processApproval to copy the reference, approval, card and amount fields. No connection
 * or state is kept between calls, so session and batch opening do nothing and a batch close is a
 * single Settlement request.
 */
package com.selnoto.terminal.ingenico.telium;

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
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * Credit Card Client
 */
public class TerminalClient extends TerminalClientAdapter {

    /**
     * Both arguments go to the adapter. The paymentTerminal that send reads for IP, port, connect
     * timeout and debug flag is inherited from there.
     */
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
            super(trustedHostNames, paymentTerminal);
        }    
        
    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // Returns false, matching adjust, which throws on every call.
        return false;

    }
    
    /**
     * Returns true without any I/O. send opens and closes its own connection per request, so there
     * is nothing to set up or tear down here or in endSession.
     */
    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        //Not supported
        return true;
    }
    
    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        //Not supported
        return true;
    }
    
    /**
     * Turns the asynchronous Codename One socket callbacks into a blocking wait for send. Each
     * callback records the streams, or clears them on error, and calls notify while holding this
     * object's monitor, which wakes the thread waiting in send.
     */
    class Socket extends SocketConnection {
        public Socket(int connectTimeout) {
            super(connectTimeout);
        }

        /**
         * These stream fields are written only by the two callbacks and by close. They are null
         * before a connection, after connectionError and after close.
         */
        private InputStream inputStream;
        private OutputStream outputStream;

        @Override
        public synchronized void connectionError(int errorCode, String message) {
            // Both streams are cleared before waking send, which then relies on isConnected to
            // choose between throwing and using the streams.
            inputStream = null;
            outputStream = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(InputStream input, OutputStream output) {
            // The streams are stored before notify, so they are in place when send resumes after
            // wait.
            inputStream = input;
            outputStream = output;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Acts only while isConnected reports true. An IOException from closing the input stream
         * is logged rather than thrown, and both references are cleared either way.
         */
        public synchronized void close() {
            if(isConnected()) {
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
     * Blocks the calling thread for the whole round trip: connect, one write of the request, then
     * Response.read on the reply. The streams are closed in an inner finally and the socket in an
     * outer finally, so both run even if write or read throws. Failures while closing are only
     * logged and never replace the original exception.
     */
    private Response send(Store store, Terminal terminal, Message message) throws Exception {
        Socket socket = new Socket(paymentTerminal.getConnectTimeout());
        InputStream in = null;
        OutputStream out = null;
        // Building the request in memory lets the debug log show it and lets it go out in a single
        // write call. An error while serializing throws before any socket is opened.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        message.write(buffer);
        if(paymentTerminal.isDebug()) {
            // The raw request bytes are turned into text with the platform default charset for the
            // log only.
            Log.p("Request: " + new String(buffer.toByteArray()));
        }
        
        Response response;
        try {
            // The monitor is held across connect and wait. A callback arriving from another thread
            // therefore blocks until wait releases the monitor, and only then can it call notify.
            synchronized (socket) {
                //Open Connection
                com.codename1.io.Socket.connect(paymentTerminal.getIp(), paymentTerminal.getPort(), socket);
                // No timeout is given to wait, so the thread resumes only when one of the two
                // callbacks calls notify.
                socket.wait();
            }
            // Either callback ends the wait, so this check separates a live connection from a
            // failed one. Any connection error surfaces as the same "Connect timeout." exception,
            // whatever error code was reported.
            if(socket.isConnected()) {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                response = new Response();
                try {
                    //Send request
                    out.write(buffer.toByteArray());
                    //Read response
                    response.read(in);
                } finally {
                    try {
                        if (out != null) {
                            // Output is closed before input. An exception from either close is
                            // logged and does not hide an exception already thrown by write or
                            // read.
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }   
                // Logs each response field with its value, in the order getFields enumerates them,
                // after the streams are already closed.
                if(paymentTerminal.isDebug()) {
                    Log.p("Response: ");
                    Enumeration e = response.getFields();
                    while(e.hasMoreElements()) {
                        String field = (String)e.nextElement();
                        Log.p(field + ": " + response.getString(field));
                    }
                }   
            } else {
                throw new Exception("Connect timeout.");
            }
        } finally {
            try {
                // Runs on every path, including the connect-timeout throw and a failed read.
                socket.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        // response is always assigned here, because the only path that leaves it unset throws.
        return response;
    }
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        //Not supported
        return true;
    }
    
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        // A normal close and a forced close do the same thing.
        return forceCloseBatch(store, terminal, payments);
    }
    
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        Status status = new Status();
        // The Settlement request carries no fields set here, and the payments map is not written
        // into it.
        Message message = new Message(new Settlement());
        Response response = send(store, terminal, message);
        // Only statuses 16, 12, 11, 13 and 14 mark the status as failed. Any other reply returns a
        // Status with no error set.
        switch(response.getString("TRANSACTION_STATUS")) {
            case "16":
                status.setError(true);
                status.setMessage("Declined By Merchant");
                break;
            case "12":
                status.setError(true);
                status.setMessage("Cancelled By User");
                break;
            case "11":
                status.setError(true);
                status.setMessage("Communication Error");
                break;
            case "13":
                status.setError(true);
                status.setMessage("Timed Out On User Input");
                break;
            case "14":
                status.setError(true);
                status.setMessage("Transaction not complete");
                break;
        }
        return status;
    }
    
    // Maps the payment type to the terminal's tender type code
    private String getPaymentType(int paymentType) {
        // Types other than credit, debit, gift and credit auth-only yield null, which is then
        // placed in field 002 unchanged. Credit and credit auth-only share tender code "2".
        String type = null;
        
        switch(paymentType) {
            case Payment.PAYMENT_DEBIT:
                type = "1";
                break;
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                type = "2";
                break;
            case Payment.PAYMENT_GIFT:
                type = "3";
                break;
        }
        return type;
    }
    
    // Maps the terminal's card type code to the payment card type
    private int getCardType(String cardType) {
        // Any code not listed maps to CreditCard.OTHER.
        int type = CreditCard.OTHER;
        
        // The code is uppercased before matching, and a null code throws NullPointerException.
        // Example: "02" gives MASTER_CARD, while "07" keeps the OTHER default.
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

    // Maps the terminal's entry mode code to the payment card entry mode
    private int getCardEntryMode(String cardEntryMode) {
        // Any code not listed maps to PAYMENT_CARD_ENTRY_MODE_MANUAL, the same as terminal code "3".
        int entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        
        // Example: "4" gives CHIP_FALLBACK_TO_SWIPE, while "7" or an empty string keeps the manual
        // default.
        switch(cardEntryMode) {
            case "0":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "1":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            case "2":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "3":
                entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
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
    
    /**
     * Sends a Sale and reports whether the terminal approved it, writing the outcome into payment
     * on every path except a thrown exception.
     */
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Sale());
        // Field 001 is the sum of subtotal, surcharge and change. For example, 1000 + 50 + 200 is
        // sent as "1250".
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        // A connect failure throws from here, before payment has been changed.
        Response response = send(store, terminal, message);
        // Both 00 and 01 count as approved. Statuses without their own case mark the payment as
        // failed with code "1".
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             // Reached by any status not listed, including an empty one. No message is set here,
             // so the payment keeps its previous message unless 401 or 402 supplies one.
             default:
                payment.setResponseCode("1");
                break;
        }
        // Text from the terminal overrides the fixed message, on approval and failure alike. 401
        // is applied first and 402 after it, so when both are present the 402 text wins.
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }

    /**
     * Marks the payment approved with response code "0" and copies the reference (112), approval
     * (400), number (302), card type (300) and entry mode (306). Amount 109 and balance 409 are
     * applied only when non-empty. A non-numeric value makes Long.parseLong throw
     * NumberFormatException, which leaves the calling operation after the earlier fields are
     * already set.
     */
    private void processApproval(Store store, Payment payment, Response response, Contact contact) {
        payment.setResponseCode("0");
        payment.setReferenceNumber(response.getString("112"));
        payment.setApproval(response.getString("400"));
        payment.setNumber(response.getString("302"));
        payment.setCardType(getCardType(response.getString("300")));
        payment.setCardEntryMode(getCardEntryMode(response.getString("306")));      
        if(!response.getString("109").isEmpty()) {
            // Example: "1250" is parsed to 1250 and passed, with the store, to
            // Payment.applyApprovedAmount instead of being set directly.
            Payment.applyApprovedAmount(store, payment, Long.parseLong(response.getString("109")));
        }
        if(!response.getString("409").isEmpty()) {
            payment.setBalance(Long.parseLong(response.getString("409")));
        }        
    }
    
    /**
     * Follows the same flow as sale but sends a PreAuth with only the amount, and no tender code
     * in 002.
     */
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new PreAuth());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }
    
    /**
     * Uses the same request fields and status handling as sale, sent as a Refund.
     */
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Refund());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }

    /**
     * Identical to sale except that the message type is Force.
     */
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Force());
        message.setString("001", Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange()));
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }

    /**
     * Sends a Void with no fields. Only status 00 approves here, because 01 falls to the default.
     * Approval sets just response code "0" without running processApproval. Listed failures store
     * the terminal's own status as the response code, so "13" stays "13", while unlisted statuses
     * become "1".
     */
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Void());
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                payment.setResponseCode("0");
                approved = true;
                break;
            case "16":
                payment.setResponseCode("16");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("12");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("11");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("13");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("14");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        // 402 is preferred and 401 is used only when 402 is empty, which gives the same result as
        // the overwrite order in the other operations.
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        } else if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        return approved;
    }

    /**
     * Throws on every call, consistent with supportsAdjust returning false.
     */
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        throw new Exception("Not supported yet.");
    }

    /**
     * Sends only the subtotal in 001, without surcharge, change or a tender code. Approval runs
     * processApproval, which can also record a balance from 409.
     */
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Activation());
        message.setString("001", Long.toString(payment.getSubTotal()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }

    /**
     * Sends a Deactivation with no fields. On 00 the payment is left unchanged with no response
     * code written, and 01 is not treated as approval here.
     */
    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Deactivation());
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }

    /**
     * Requests the last transaction and returns true only for status 91. Every other status
     * returns false, and payment is not modified on any path.
     */
    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean matches = false; 
        Message message = new Message(new RecallLast());
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "91":
                matches = true;
                break;
            // These statuses change nothing and behave exactly like an unlisted status.
            case "12":
            case "11":
            case "16":
                break;
        }
        return matches;
    }
    
    /**
     * Sends a Reload with the subtotal alone in 001. On approval, processApproval records the
     * amount from 109 and the card balance from 409 when present.
     */
    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Reload());
        message.setString("001", Long.toString(payment.getSubTotal()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }
    
    /**
     * Sends only the tender code. On approval, processApproval picks up the balance from 409 and
     * an amount from 109 if present.
     */
    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new CardBalanceInquiry());
        message.setString("002", getPaymentType(payment.getType()));
        Response response = send(store, terminal, message);
        switch(response.getString("TRANSACTION_STATUS")) {
            case "00":
            case "01":
                processApproval(store, payment, response, contact);
                approved = true;
                break;
            case "16":
                payment.setResponseCode("1");
                payment.setResponseMsg("Declined By Merchant");
                break;
            case "12":
                payment.setResponseCode("1");
                payment.setResponseMsg("Cancelled By User");
                break;
            case "11":
                payment.setResponseCode("1");
                payment.setResponseMsg("Communication Error");
                break;
            case "13":
                payment.setResponseCode("1");
                payment.setResponseMsg("Timed Out On User Input");
                break;
            case "14":  //Transaction not complete
                payment.setResponseCode("1");
                payment.setResponseMsg("Transaction not complete");
                break;
             default:
                payment.setResponseCode("1");
                break;
        }
        if(!response.getString("401").isEmpty()) {
            payment.setResponseMsg(response.getString("401"));
        }
        if(!response.getString("402").isEmpty()) {
            payment.setResponseMsg(response.getString("402"));
        }
        return approved;
    }
    
    /**
     * The line-item operations throw a checked Exception on every call. The display methods below
     * throw RuntimeException instead.
     */
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new Exception("Not supported yet.");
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
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

}
