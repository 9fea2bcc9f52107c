/*
 * Drives a payment terminal over HTTP. Each operation fills a Message with the field values for
 * one request type, and send turns it into XML, URL-encodes it into the query string of a GET, and
 * parses the XML reply into an Element. ResultCode "0" means success; reference, approval, ExtData
 * and Sign values are then copied onto the Payment through processExtData and processSign. Any
 * other code becomes an error text built from Message plus the URL-decoded RespMSG.
 * setRegisterIdandAuthKey runs on every message before send so the identifying fields are set.
 * Session and batch-open hooks succeed without a device call, and display hooks throw.
 */
package com.selnoto.terminal.dejavoo;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Properties;
import com.codename1.io.Util;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.host.ProtocolException;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

/**
 * One instance serves one PaymentTerminal, whose host, port, timeouts, debug flag and params are
 * read on every request rather than cached.
 */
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
        // No session exists on the device side, so start and end both report success without
        // sending anything.
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Builds the full GET URL around an already URL-encoded request. The port defaults to 443 when
     * unset. Plain http is chosen only when the host has the checked suffix and the port is
     * exactly 80; that suffix also adds the extra path segment. For a host without the suffix and
     * no port, the result is https, the host, port 443, then /cgi.html?TerminalTransaction= and
     * the encoded XML.
     */
    private String getURL(String request) {
        boolean spinposNet = paymentTerminal.getIp().endsWith("spinpos.net");
        Integer port = paymentTerminal.getPort();
        if (port == null) {
            port = 443;
        }
        return (spinposNet && port == 80 ? "http" : "https") + "://" + paymentTerminal.getIp() + ":" + port + (spinposNet ? "/spin" : "") + "/cgi.html?TerminalTransaction=" + request;
    } 

    /**
     * Sends one message and returns the parsed reply root, never null on return. Every failure,
     * including a bad reply, is rethrown as one Exception whose text wraps the underlying message.
     */
    public Element send(Store store, Terminal terminal, Message message) throws Exception {
        // getRequestXml throws ProtocolException here, before any connection is made, if a
        // required field was never set.
        String requestXml = message.getRequestXml();
        // The XML goes in the query string, so it must be URL-encoded before getURL appends it.
        String requestURL = getURL(Util.encodeUrl(requestXml));
        ConnectionRequest connection = new ConnectionRequest(requestURL);
        Element response = null;
        try {
            // Timeouts are applied only when configured, so a null leaves the library defaults in
            // place.
            if (paymentTerminal.getConnectTimeout() != null) {
                connection.setTimeout(paymentTerminal.getConnectTimeout());
            }
            if (paymentTerminal.getReadTimeout() != null) {
                connection.setReadTimeout(paymentTerminal.getReadTimeout());
            }
            if (paymentTerminal.isDebug()) {
                Log.p("********** START DEJAVOO REQUEST **********");
                Log.p(requestXml);
                Log.p("********** END DEJAVOO REQUEST **********");
            }       
            // errors are reported through the response code check below
            connection.addExceptionListener((evt) -> {
            });
            // GET is used because the whole request travels in the URL; there is no body.
            connection.setPost(false);
            if (!paymentTerminal.getIp().endsWith("spinpos.net")) {
                connection.setInsecure(true);
            }
            // Blocks the calling thread until the request completes, so readResponse has already
            // filled the parsed reply by the next line.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            // The inner class reports 200 only when a non-empty XML root was parsed, so an empty
            // or unparsable reply reaches the else branch as code 0.
            if (connection.getResponseCode() == 200) {
                response = connection.getResponse();
            } else {
                // This throw is caught by the catch below and rewrapped, so callers see text such
                // as "Unable to connect to ... (Error Code: 0)".
                throw new Exception("Error Code: " + connection.getResponseCode() + (connection.getResponseErrorMessage() != null && !connection.getResponseErrorMessage().isEmpty() ? " (" + connection.getResponseErrorMessage()+ ")" : ""));
            }
        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to DEJAVOO (" + e.getMessage() + ")");
        }
        return response;
    }

    /**
     * Parses a comma-separated key=value list, such as ExtData, by turning each comma into a
     * newline so Properties.load reads one pair per line. For example,
     * "CardType=VISA,AcntLast4=1234" yields two properties. A value that itself contains a comma
     * would be split at it.
     */
    private Properties getProperties(String value) throws IOException {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(value.replace(',', '\n').getBytes("UTF-8")));
        return props;
    }
        
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // Batches open implicitly on the device, so this only reports success.
        return true;
    }

    /**
     * Sends a Settle/Close request. A nonzero ResultCode is still treated as success when RespMSG
     * is one of the listed "nothing to settle" texts, in plain or URL-encoded form, or matches the
     * store's DEJAVOO_IGNORE_SETTLE_RESP param. A null RespMSG with a nonzero code is always an
     * error.
     */
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String,Payment> payments) throws Exception {
        Status status = new Status();
        Message message = new Message(new Settlement());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("TransType", "Settle");
        message.setString("Param", "Close");
        Element response = send(store, terminal, message);
        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (!responseCode.equals("0")) {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            if (respMsg == null || (!respMsg.equals("Batch Already Settled")
                    && !respMsg.equals("There is no transaction in the batch")
                    && !respMsg.equals("There%20is%20no%20transaction%20in%20the%20batch")
                    && !respMsg.equals("NO%20TXN%20TO%20SETTLE")
                    && !respMsg.equals(store.getParam("DEJAVOO_IGNORE_SETTLE_RESP")))) {
                status.setError(true);
                // The error text is the reply's Message, then a blank line and the URL-decoded
                // RespMSG when one is present.
                status.setMessage(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
            }
        }
        return status;
    }
    
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String,Payment> payments) throws Exception {
        Status status = new Status();
        Message message = new Message(new Settlement());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("TransType", "Settle");
        message.setString("Param", "Force");
        Element response = send(store, terminal, message);
        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (!responseCode.equals("0")) {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            status.setError(true);
            status.setMessage(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return status;
    }

    /**
     * Maps the internal payment type to the device's PaymentType value. Auth-only credit is sent
     * as plain Credit, and any other type gives null.
     */
    private String getPaymentType(int paymentType) {
        String type = null;
        switch(paymentType) {
            case Payment.PAYMENT_GIFT:
                type = "Gift";
                break;
            case Payment.PAYMENT_CHECK:
                type = "Check";
                break;
            case Payment.PAYMENT_DEBIT:
                type = "Debit";
                break;
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                type = "Credit";
                break;
        }
        return type;
    }

    /**
     * Maps the device's card type name, upper-cased first, to a CreditCard constant. Names not
     * listed fall back to OTHER.
     */
    private int getCardType(String cardType) {
        int type = CreditCard.OTHER;
        switch(cardType.toUpperCase()) {
            case "VISA":
                type = CreditCard.VISA;
                break;
            case "ENROUTE":
                type = CreditCard.OTHER;
                break;
            case "MASTERCARD":
                type = CreditCard.MASTER_CARD;
                break;
            case "JCB":
                type = CreditCard.JCB;
                break;
            case "AMEX":
                type = CreditCard.AMEX;
                break;
            case "DINERSCLUB":
                type = CreditCard.DINERS;
                break;
            case "DISCOVER":
                type = CreditCard.DISCOVER;
                break;
            case "Debit":
                type = CreditCard.OTHER;
                break;
            case "EBT":
                type = CreditCard.OTHER;
                break;
        }
        return type;
    }
    
    /**
     * Maps the device's EntryType text to an entry-mode constant. Both contactless spellings map
     * to tap, and any unrecognised text falls back to manual.
     */
    private int getCardEntryMode(String cardEntryType) {
        int entryType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntryType) {
            case "Swipe":
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "Contactless":
            case "CHIP Contactless":
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "Manual":
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
            case "CHIP":
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
        }
        return entryType;
    }

     private int getCardEntType(String cardEntType) {
        int entType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntType) {
            case "Swipe":
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "Contactless":
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "Manual":
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
        }
        return entType;
    }
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", payment.getType() == Payment.PAYMENT_GIFT ? "Redeem" : "Sale");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        // Tip is set only when nonzero, so a zero tip leaves the field out of the XML unless the
        // metadata marks it required.
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        // The payment's remote id is the RefId the device uses to match later Void, Capture and
        // TipAdjust requests to this sale.
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");

        Element response = send(store, terminal, message);
        String responseCode = XmlUtils.getValue(response, "ResultCode");
        // On approval, the response code is forced to "0", PNRef and AuthCode are stored, then
        // ExtData fills card details and amounts, and Sign fills the signature image.
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            // Every decline is recorded as "1" regardless of the device's ResultCode, and the
            // readable reason goes into the response message.
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }
  
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Auth");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        
        Element response = send(store, terminal, message);
        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Return");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {        
       boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Capture");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        
        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Void");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            payment.setResponseCode("0");
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode(responseCode);
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
        
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean approved = false;
        
        Message message;
        
        if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            message = new Message(new Transaction());
            setRegisterIdandAuthKey(message, terminal);        
            message.setString("PaymentType", getPaymentType(payment.getType()));
            message.setString("TransType", "Capture");
            // The capture amount sums every passed component; for example, a subTotal of 1000, tip
            // of 200 and zeros elsewhere give the formatted amount of 1200, with Tip also sent as
            // 200.
            message.setString("Amount", Formatter.formatAmount(subTotal + surcharge + change + tip + gratuity, false));
            if (tip != 0) {
                message.setString("Tip", Formatter.formatAmount(tip, false));
            }
            // The original approval code is sent so the device can match this capture to the
            // earlier authorization.
            message.setString("AuthCode", payment.getApproval());
            message.setString("RefId", payment.getRemoteId());
        } else {
            message = new Message(new TipAdjust());
            setRegisterIdandAuthKey(message, terminal);        
            message.setString("TransType", "TipAdjust");
            message.setString("RefId", payment.getRemoteId());
            // This base comes from the payment's current fields, not the passed subTotal and
            // surcharge, so only the tip changes in this request.
            message.setString("Amount", Formatter.formatAmount(payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getChange(), false));
            message.setString("Tip", Formatter.formatAmount(tip, false));
        }
        // These three are set after the branch so both request types carry them. getRequestXml
        // emits only the fields that the message's metadata lists.
        message.setString("InvNum", "");
        message.setString("Frequency", "OneTime");
        message.setString("AcntLast4", payment.getNumber());

        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            payment.setResponseCode("0");
            if (extData != null) {
                Properties extDataProps = getProperties(extData);
                
                String totalAmount = extDataProps.getProperty("TotalAmt");
                // The account number is overwritten even when ExtData has no AcntLast4, which
                // leaves it null.
                payment.setNumber(extDataProps.getProperty("AcntLast4"));
                if (extDataProps.getProperty("CardType") != null && !extDataProps.getProperty("CardType").isEmpty()) {
                    payment.setCardType(getCardType(extDataProps.getProperty("CardType")));
                }

                // The new components are stored before applyApprovedAmount so it works on the
                // adjusted payment. Without a TotalAmt, the payment keeps its old amounts even
                // though the adjust was approved.
                if (totalAmount != null && !totalAmount.isEmpty()) {
                    // The device may prefix amounts with "$", which parseAmount would not accept;
                    // for example, "$12.00" becomes "12.00".
                    totalAmount = totalAmount.startsWith("$") ? totalAmount.substring(1) : totalAmount;
                    long approvedAmount = Formatter.parseAmount(totalAmount);
                    payment.setSubTotal(subTotal);
                    payment.setSurcharge(surcharge);
                    payment.setChange(change);
                    payment.setGratuity(gratuity);
                    payment.setTip(tip);
                    Payment.applyApprovedAmount(store, payment, approvedAmount);
                }
            }
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Activate");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        
        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // No request is sent; deactivation always reports not approved.
        boolean approved = false;
        return approved;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        // No request is sent, so recalling the last transaction always reports no match.
        boolean matches = false;
        return matches;
    }
    
    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Reload");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        if (payment.getTip() != 0) {
            message.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");
        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Message message = new Message(new Transaction());
        setRegisterIdandAuthKey(message, terminal);        
        message.setString("PaymentType", getPaymentType(payment.getType()));
        message.setString("TransType", "Inquire");
        message.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        message.setString("RefId", payment.getRemoteId());
        message.setString("Frequency", "OneTime");

        Element response = send(store, terminal, message);

        String responseCode = XmlUtils.getValue(response, "ResultCode");
        if (responseCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            approved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") +  (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return approved;
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        // Line-item and display features are not available on this device. These throw an
        // unchecked exception, which a caller catching Exception will still catch.
        throw new RuntimeException("Not supported yet.");
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new RuntimeException("Not supported yet.");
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
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    private void processCardData(Payment payment, String cardData) throws IOException {
        if (cardData != null) {
            getProperties(cardData);
        }
    }

    /**
     * Copies card details from ExtData onto the payment. AcntLast4 is always written, even as
     * null. Entry mode, card type and name change only when present, and the name is URL-decoded.
     * Balance and TotalAmt have a leading "$" removed before parsing, and TotalAmt is then passed
     * to applyApprovedAmount so the payment reflects the amount the device actually approved.
     */
    private void processExtData(Store store, Payment payment, String extData) throws IOException {
        if (extData != null) {
            Properties extDataProps = getProperties(extData);
            String cardType = extDataProps.getProperty("CardType");
            String name = extDataProps.getProperty("Name");
            String totalAmount = extDataProps.getProperty("TotalAmt");
            String balance = extDataProps.getProperty("Balance");
            String entryType = extDataProps.getProperty("EntryType");
            payment.setNumber(extDataProps.getProperty("AcntLast4"));
            if (entryType != null) {
                payment.setCardEntryMode(getCardEntryMode(entryType));
            }
            
            if (cardType != null && !cardType.isEmpty()) {
                payment.setCardType(getCardType(cardType));
            }
            
            if (name != null && !name.isEmpty()) {
                payment.setName(Util.decode(name, "UTF-8", false));
            }
        
            if (balance != null && !balance.isEmpty()) {
                balance = balance.startsWith("$") ? balance.substring(1) : balance;
                payment.setBalance(Formatter.parseAmount(balance));
            }
            
            if (totalAmount != null && !totalAmount.isEmpty()) {
                totalAmount = totalAmount.startsWith("$") ? totalAmount.substring(1) : totalAmount;
                Payment.applyApprovedAmount(store, payment, Formatter.parseAmount(totalAmount));
            }
        }
    }
    
    /**
     * The signature arrives Base64-encoded. The decoded bytes are stored as the captured image and
     * labelled as a bitmap; a missing Sign leaves both untouched.
     */
    private void processSign(Payment payment, String sign) throws IOException {
        if (sign != null) {
            payment.setCaptured(Base64.decode(sign.getBytes()));
            payment.setMimeType("image/bmp");
        }
    }    
       
    /**
     * Replaces the library's raw-bytes handling with XML parsing, so send reads a parsed Element
     * instead of bytes. Response code and error text are synthesised from that parse rather than
     * taken from HTTP.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {

        Element request = null;
        byte[] responseData = null;
        Element response = null;
        String errorMsg = null;

        public ConnectionRequest(String url) {
            super(url);
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            InputStreamReader reader = new InputStreamReader(input);
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
            
            xmlParser.setCaseSensitive(true);
            
            response = xmlParser.parse(reader);
            
            // Logging runs inside its own try so a failure to re-serialise the reply never
            // discards the parsed response.
            if (paymentTerminal.isDebug()) {
                try {
                    Log.p("********** START DEJAVOO RESPONSE **********");
                    Log.p(xmlWriter.toXML(response));
                    Log.p("********** END DEJAVOO RESPONSE **********");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        
        @Override
        public byte[] getResponseData() {
            return responseData;
        }

        public Element getResponse() {
            return response;
        }
 
        @Override
        public int getResponseCode() {
            // Reports 200 for any non-empty parsed root and 0 otherwise; the real HTTP status is
            // not consulted.
            return response != null && !response.isEmpty() ? 200 : 0;
        }

        @Override
        public String getResponseErrorMessage() {
            return errorMsg;
        }
    }

   /**
    * RegisterId comes from the terminal's REGISTER_ID param when non-empty, otherwise from the
    * local terminal's numeric id. AuthKey is copied from the AUTH_KEY param as is.
    */
   private void setRegisterIdandAuthKey(Message message, Terminal terminal) throws ProtocolException {
       if (paymentTerminal.getParam("REGISTER_ID") != null && !paymentTerminal.getParam("REGISTER_ID").isEmpty()) {
            message.setString("RegisterId", paymentTerminal.getParam("REGISTER_ID"));
        } else {
            message.setString("RegisterId", Long.toString(terminal.getId()));
        }
        message.setString("AuthKey", paymentTerminal.getParam("AUTH_KEY"));
    }

}
