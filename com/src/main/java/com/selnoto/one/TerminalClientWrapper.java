package com.selnoto.one;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.Payment;
import com.selnoto.db.MappableList;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Class TerminalClient provides a wrapper for JavaScript calls to the 
 * TerminalClient resource. 
 * 
 */
public abstract class TerminalClientWrapper {
    
    /**
     * The factory takes its store once, when this wrapper is constructed. Every command instead
     * reads Manager.getStore() again on each call, so the two agree only while Manager keeps
     * returning the same store.
     */
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());    
    /**
     * The mapper and parser are fetched once and reused by every call on this instance. All JSON
     * this class returns goes through this one mapper.
     */
    private ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    private JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    
    /**
     * Registers the specified terminal with the payment terminal. {store} is the
     * store model. {terminal} is the terminal model.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */    
    public String register(String paymentTerminal, String payment, String contact) {            
        try {            
            // Both JSON arguments are parsed and mapped before the terminal client is looked up.
            // Malformed payment or contact input therefore fails here and never reaches the
            // terminal.
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // The same Payment instance is placed in the returned status whether the command
            // succeeded or not. The caller sees whatever it holds after the adapter call.
            return getStatus(getTerminalClient(paymentTerminal).register(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            // Every failure ends here as logged error JSON, whether it comes from parsing, from
            // resolving the terminal name or from the adapter. No exception escapes to the
            // JavaScript caller.
            return getStatus(e);
        }
    }

    /**
     * Checks if the specified terminal is registered with the payment 
     * terminal {store} is the store model. {terminal} is the terminal model.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String isRegistered(String paymentTerminal) {            
        try {            
            // No payment is involved, so the status carries only the outcome.
            return getStatus(getTerminalClient(paymentTerminal).isRegistered(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Resets the payment terminal.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String reset(String paymentTerminal) {            
        try {            
            return getStatus(getTerminalClient(paymentTerminal).reset(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Forces the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String force(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // As in register, the payment is returned inside the status whatever the outcome.
            return getStatus(getTerminalClient(paymentTerminal).force(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Cancels the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String cancel(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // Cancel also returns the payment inside the status, even when the adapter reports
            // failure.
            return getStatus(getTerminalClient(paymentTerminal).cancel(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Deactivates the specified card.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String deactivate(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).deactivate(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Activates the specified card.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String activate(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).activate(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }


    /**
     * Pings the payment terminal.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String ping(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).ping(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Aborts a request.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String abort(String paymentTerminal) {
        try {            
            // Abort takes no payment, so the status carries only the outcome flag.
            return getStatus(getTerminalClient(paymentTerminal).abort(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Adjusts the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @param subTotal the subtotal.
     * @param surcharge the surcharge.
     * @param change the change due.
     * @param gratuity the gratuity.
     * @param tip the tip.
     * @return the transaction status.
     */
    public String adjust(String paymentTerminal, String payment, String contact, long subTotal, long surcharge, long change, long gratuity, long tip) {
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // The amounts pass through unchanged as longs. Nothing here checks their sign or that
            // they add up, so the adapter receives exactly what the caller sent.
            return getStatus(getTerminalClient(paymentTerminal).adjust(Manager.getStore(), Manager.getTerminal(), p, c, subTotal, surcharge, change, gratuity, tip), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Starts session with an external payment terminal.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String startSession(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).startSession(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Unregisters all coded devices on the terminal.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String unregisterAll(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).unregisterAll(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Authorizes the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String authorize(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // The payment is parsed before the terminal is resolved, so bad JSON never triggers an
            // authorization attempt.
            return getStatus(getTerminalClient(paymentTerminal).authorize(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Returns true if the terminal supports signature capture.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports signature capture.
     */
    public boolean supportsSignatureCapture(String paymentTerminal) {
        try {            
            // Any exception, including an unknown terminal name, reads as false. A false result
            // cannot tell "unsupported" apart from "terminal could not be resolved".
            return getTerminalClient(paymentTerminal).supportsSignatureCapture();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports reprint last.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports reprint last.
     */
    public boolean supportsReprintLast(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsReprintLast();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports authorized manual entry.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports authorized manual entry.
     */
    public boolean supportsAuthorizedManualEntry(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsAuthorizedManualEntry();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal has a session in progress.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal has a session in progress.
     */
    public boolean isSessionInProgress(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).isSessionInProgress();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports authorize.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports authorize.
     */
    public boolean supportsAuthorize(String paymentTerminal) {
        try {            
            // Unlike most capability checks, this one passes the store and terminal. The answer
            // can therefore vary with their configuration, not only with the terminal type.
            return getTerminalClient(paymentTerminal).supportsAuthorize(Manager.getStore(), Manager.getTerminal());
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports unregister_all.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports unregister_all.
     */
    public boolean supportsUnregisterAll(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsUnregisterAll();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports line item display.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports line item display.
     */
    public boolean supportsDisplayLineItem(String paymentTerminal) {
        try {            
            // Depends on the store and terminal, like supportsAuthorize.
            return getTerminalClient(paymentTerminal).supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal());
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports unregister.
     * 
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports unregister.
     */
    public boolean supportsUnregister(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsUnregister();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Registers a device with the specified code.
     *
     * @param paymentTerminal the payment terminal.
     * @param code the register code.
     * @return the transaction status.
     */
    public String registerCode(String paymentTerminal, String code) {
        try {            
            // Uses the code-based register overload. No Payment is parsed, so the status never
            // carries payment data.
            return getStatus(getTerminalClient(paymentTerminal).register(Manager.getStore(), Manager.getTerminal(), code));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Opens a new batch.
     * 
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String openBatch(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).openBatch(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Closes the current batch.
     * 
     * @param paymentTerminal the payment terminal.
     * @param payments the list of payments.
     * @return the transaction status.
     */
    public String closeBatch(String paymentTerminal, String payments) {
        try {            
            // The payments argument must be a JSON object whose values are themselves objects. A
            // non-object value fails the Map cast and yields an error status. An empty object
            // passes an empty map to the adapter.
            Map<String, Object> map = jsonParser.parseJSON(new StringReader(payments));
            // The TreeMap hands the payments to the adapter sorted by key as strings. For example,
            // keys "10" and "9" arrive with "10" first.
            TreeMap<String, Payment> p = new TreeMap();
            for(Map.Entry<String, Object> entry : map.entrySet()) {
                // If any one payment fails to map, the whole close is aborted. The adapter is
                // never called with a partial set.
                Payment payment = factory.create(Payment.class, (Map)entry.getValue());
                p.put(entry.getKey(), payment);
            }
            return getStatus(getTerminalClient(paymentTerminal).closeBatch(Manager.getStore(), Manager.getTerminal(), p));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Ends an external payment terminal session.
     * 
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String endSession(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).endSession(Manager.getStore(), Manager.getTerminal()));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Force closes currently open batch.
     * 
     * @param paymentTerminal the payment terminal.
     * @param payments the list of payments.
     * @return the transaction status.
     */
    public String forceCloseBatch(String paymentTerminal, String payments) {
        try {            
            // Same input rules as closeBatch: an object of payment objects, handed over sorted by
            // string key.
            Map<String, Object> map = jsonParser.parseJSON(new StringReader(payments));
            TreeMap<String, Payment> p = new TreeMap();
            for(Map.Entry<String, Object> entry : map.entrySet()) {
                Payment payment = factory.create(Payment.class, (Map)entry.getValue());
                p.put(entry.getKey(), payment);
            }
            return getStatus(getTerminalClient(paymentTerminal).forceCloseBatch(Manager.getStore(), Manager.getTerminal(), p));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Logs the batch.
     *
     * @param paymentTerminal the payment terminal.
     * @param charsPerLine the normal number of characters per line
     * @param charsPerLineSmall the small number of characters per line.
     * @return the list of lines, or the error status.
     */
    public String logBatch(String paymentTerminal, int charsPerLine, int charsPerLineSmall) {
        try {            
            // This adapter call takes only the two line widths, not the store or terminal.
            ArrayList<String> list = getTerminalClient(paymentTerminal).logBatch(charsPerLine, charsPerLineSmall);
            // On success the result is the serialized list of lines, not a status. Callers must
            // tell success from failure by the shape of the JSON.
            return mapper.writeValueAsString(new MappableList(list));            
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Unregisters the device with the specified code.
     *
     * @param paymentTerminal the payment terminal.
     * @param code the register code.
     * @return the transaction status.
     */
    public String unregisterCode(String paymentTerminal, String code) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).unregister(Manager.getStore(), Manager.getTerminal(), code));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Gets the specified card balance.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String getBalance(String paymentTerminal, String payment, String contact) {
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            // Balance data comes back in the echoed payment, not in a separate field.
            return getStatus(getTerminalClient(paymentTerminal).getBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Transfers the specified card balance.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @return the transaction status.
     */
    public String transferBalance(String paymentTerminal, String payment) {
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            // Unlike the other card-balance commands, no contact is parsed or sent.
            return getStatus(getTerminalClient(paymentTerminal).transferBalance(Manager.getStore(), Manager.getTerminal(), p), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Refunds the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String refund(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).refund(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Processes the sale of the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String sale(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).sale(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Recalls the last transaction.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment object to hold the transaction data.
     * @return the transaction status.
     */
    public String recallLast(String paymentTerminal, String payment) {            
        try {            
            // The payment is passed in to hold the recalled transaction and is then returned
            // inside the status.
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            return getStatus(getTerminalClient(paymentTerminal).recallLast(Manager.getStore(), Manager.getTerminal(), p), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    
    /**
     * Adds balance to the specified payment card.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String addBalance(String paymentTerminal, String payment, String contact) {            
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).addBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Returns true if the terminal supports sale.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports sale.
     */
    public boolean supportsSale(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsSale();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports cancel.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports cancel.
     */
    public boolean supportsCancel(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsCancel();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Reprint last.
     *
     * @param paymentTerminal the payment terminal.
     * @param merchantCopy true to print the merchant copy.
     * @param customerCopy true to print the customer copy.
     * @return the transaction status.
     */
    public String reprintLast(String paymentTerminal, boolean merchantCopy, boolean customerCopy) {
        try {            
            // Only the copy flags are passed; no payment is parsed, so the status has no payment
            // payload.
            return getStatus(getTerminalClient(paymentTerminal).reprintLast(Manager.getStore(), Manager.getTerminal(), merchantCopy, customerCopy));
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Returns true if the terminal supports adjust.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports adjust.
     */
    public boolean supportsAdjust(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsAdjust(Manager.getStore(), Manager.getTerminal());
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports force.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports force.
     */
    public boolean supportsForce(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsForce();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports print.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports print.
     */
    public boolean supportsPrint(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsPrint();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports refund.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports refund.
     */
    public boolean supportsRefund(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsRefund();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports abort.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports abort.
     */
    public boolean supportsAbort(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsAbort();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Cash out card balance.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param contact the contact info.
     * @return the transaction status.
     */
    public String cashOutBalance(String paymentTerminal, String payment, String contact) {
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            Contact c = factory.create(Contact.class, jsonParser.parseJSON(new StringReader(contact)));
            return getStatus(getTerminalClient(paymentTerminal).cashOutBalance(Manager.getStore(), Manager.getTerminal(), p, c), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Reprints the specified payment.
     *
     * @param paymentTerminal the payment terminal.
     * @param payment the payment.
     * @param merchantCopy true to print the merchant copy.
     * @param customerCopy true to print the customer copy.
     * @return the transaction status.
     */
    public String reprint(String paymentTerminal, String payment, boolean merchantCopy, boolean customerCopy) {
        try {            
            Payment p = factory.create(Payment.class, jsonParser.parseJSON(new StringReader(payment)));
            // The print flags pass through unchanged, and the payment is echoed back like the
            // other payment commands.
            return getStatus(getTerminalClient(paymentTerminal).reprint(Manager.getStore(), Manager.getTerminal(), p, merchantCopy, customerCopy), p);
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Opens the drawer.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String openDrawer(String paymentTerminal) {
        try {            
            // The drawer, scan and Mifare commands call the adapter without the store or terminal.
            return getStatus(getTerminalClient(paymentTerminal).openDrawer());
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Gets the payment card data.
     * 
     * @param paymentTerminal the payment terminal.
     * @return The payment card data status.
     */
    public String getPaymentCardData(String paymentTerminal) {
        try {            
            // Card data goes through its own status builder, which never sets the error flag. A
            // failure to resolve or read still lands in the catch below.
            return getPaymentCardDataStatus(getTerminalClient(paymentTerminal).getPaymentCardData());
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Scans with the rear camera.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String scanRear(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).scanRear());
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Scans with the front camera or barcode reader.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String scanFront(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).scanFront());
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Scans with the laser scanner.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String scanLaser(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).scanLaser());
        } catch(Exception e) {
            return getStatus(e);
        }
    }

    /**
     * Read the Mifare Classic NFC Card with timeout.
     *
     * @param paymentTerminal the payment terminal.
     * @param timeout the timeout.
     * @return the transaction status.
     */
    public String readMifareClassic(String paymentTerminal, int timeout) {
        try {            
            // The timeout is passed through unchanged; the adapter defines its unit.
            return getStatus(getTerminalClient(paymentTerminal).readMifareClassic(timeout));
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Start reading the Mifare Classic NFC Card.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String startReadMifareClassic(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).startReadMifareClassic());
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    /**
     * Stop reading the Mifare Classic NFC Card.
     *
     * @param paymentTerminal the payment terminal.
     * @return the transaction status.
     */
    public String stopReadMifareClassic(String paymentTerminal) {
        try {            
            return getStatus(getTerminalClient(paymentTerminal).stopReadMifareClassic());
        } catch(Exception e) {
            return getStatus(e);
        }
    }
    
    
    /**
     * Returns true if the terminal supports register.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports register.
     */
    public boolean supportsRegister(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsRegister();
        } catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Returns true if the terminal supports close batch.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports the close batch command.
     */
    public boolean supportsCloseBatch(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsCloseBatch();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports reset.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports reset.
     */
    public boolean supportsReset(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsReset();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the terminal supports log batch.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports log batch.
     */
    public boolean supportsLogBatch(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsLogBatch();
        } catch(Exception e) {
            return false;
        }
    }    

    /**
     * Returns true if the terminal supports open drawer.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports the open drawer command.
     */
    public boolean supportsOpenDrawer(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsOpenDrawer();
        } catch(Exception e) {
            return false;
        }
    }    

    /**
     * Returns true if the terminal supports getting payment card data.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports getting payment card data.
     */
    public boolean supportsGetPaymentCardData(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsGetPaymentCardData();
        } catch(Exception e) {
            return false;
        }
    }    

    /**
     * Returns true if the terminal supports rear camera scanning.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports rear camera scanning.
     */
    public boolean supportsScanRear(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsScanRear();
        } catch(Exception e) {
            return false;
        }
    }    

    /**
     * Returns true if the terminal supports front camera or
     * barcode reader scanning.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports front camera or
     * barcode reader scanning.
     */
    public boolean supportsScanFront(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsScanFront();
        } catch(Exception e) {
            return false;
        }
    }    
    
    /**
     * Returns true if the terminal supports laser scanning.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports laser scanning.
     */
    public boolean supportsScanLaser(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsScanLaser();
        } catch(Exception e) {
            return false;
        }
    }

 
    /**
     * Returns true if the terminal supports reprint.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports reprint.
     */
    public boolean supportsReprint(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsReprint();
        } catch(Exception e) {
            return false;
        }
    }    

    /**
     * Returns true if the terminal supports Mifare NFC Card.
     *
     * @param paymentTerminal the payment terminal.
     * @return true if the terminal supports Mifare NFC Card.
     */
    public boolean supportsMifareClassic(String paymentTerminal) {
        try {            
            return getTerminalClient(paymentTerminal).supportsMifareClassic();
        } catch(Exception e) {
            return false;
        }
    }    
    
    /**
     * Returns true if the payment terminal is supported.
     *
     * @return true if the payment terminal is supported.
     */
    public boolean isSupported() {
        // Always true, regardless of which terminal names getTerminalClient can resolve.
        return true;
    }

    /**
     * Resolves the adapter for a terminal name. Whatever it throws becomes an error status in
     * commands and false in capability checks.
     */
    protected abstract TerminalClientAdapter getTerminalClient(String name) throws Exception;

    /**
     * Logs the exception and creates an error status from it.
     *
     * @param e the exception.
     * @return the JSON status.
     */
    protected String getStatus(Exception e) {
        // Only this overload logs. A command that completes but reports failure produces an error
        // status without a log entry.
        Log.e(e);
        Status status = new Status();
        status.setError(true);
        status.setException(e);        
        // Every status built in this class is written with the same factory and a false second
        // argument.
        return mapper.writeValueAsString(status.write(factory, false));
    }

    /**
     * Creates the status from the success flag.
     *
     * @param success has the command succeeded or not.
     * @return the JSON status.
     */
    protected String getStatus(boolean success) {
        // Delegates with a null payment, so no payment payload is attached.
        return getStatus(success, null);
    }
    
    /**
     * Creates the status from the success flag and the payment.
     *
     * @param success has the command succeeded or not.
     * @param payment the payment or null.
     * @return the JSON status.
     */
    protected String getStatus(boolean success, Payment payment) {
        Status status = new Status();
        status.setError(!success);
        // With a null payment the status carries only the error flag.
        if(payment != null) {
            status.setStatus(payment);
        }
        return mapper.writeValueAsString(status.write(factory, false));
    }

    /**
     * Writes the specified status as JSON.
     *
     * @param status the status
     * @return the JSON status.
     */
    protected String getStatus(Status status) {
        // Writes a Status the adapter already built, as given. Its error flag is left exactly as
        // the adapter set it.
        return mapper.writeValueAsString(status.write(factory, false));
    }
    
    private String getPaymentCardDataStatus(PaymentCardData paymentCardData) {
        Status status = new Status();
        // A null result yields a status with no payload. The error flag is never set here, so null
        // is not reported as an error.
        if(paymentCardData != null) {
            status.setStatus(paymentCardData);
        }
        return mapper.writeValueAsString(status.write(factory, false));
    }
}
