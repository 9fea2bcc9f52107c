/*
 * Declares the operations an app uses to drive a payment terminal. They cover connectivity and
 * reset, registration, the session and batch lifecycle, card transactions on a single Payment,
 * balance operations, the customer-facing line-item display, reprints, and extra hardware such as
 * a cash drawer, scanners and Mifare Classic reads. Most calls take the Store and Terminal as
 * context. The supports* queries let a caller check a capability before calling the matching
 * operation. TerminalClientAdapter answers many of these queries with false and makes the matching
 * operations throw.
 */
package com.selnoto.terminal;

import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Some operations return a boolean and others a Status. In the adapter, ping's boolean is true
 * only when the connection attempt succeeded.
 */
public interface TerminalClient {
    public PaymentTerminal getPaymentTerminal();
    public boolean ping(Store store, Terminal terminal) throws Exception;
    public boolean reset(Store store, Terminal terminal) throws Exception;
    public boolean abort(Store store, Terminal terminal) throws Exception;

    /**
     * Registration with a code. The adapter answers all four with true without contacting the
     * terminal, while its supportsRegister, supportsUnregister and supportsUnregisterAll report
     * false.
     */
    public boolean isRegistered(Store store, Terminal terminal) throws Exception;
    public boolean register(Store store, Terminal terminal, String code) throws Exception;
    public boolean unregister(Store store, Terminal terminal, String code) throws Exception;
    public boolean unregisterAll(Store store, Terminal terminal) throws Exception;

    /**
     * Session and batch lifecycle. The payments to settle are passed as a TreeMap keyed by String,
     * so an implementation walking the map sees them in ascending key order.
     */
    public boolean startSession(Store store, Terminal terminal) throws Exception;
    public boolean endSession(Store store, Terminal terminal) throws Exception;
    public boolean openBatch(Store store, Terminal terminal) throws Exception;
    /**
     * forceCloseBatch has the same signature as closeBatch, so a caller can retry with it using
     * the same payment map.
     */
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception;
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception;
    /**
     * Unlike the other batch calls, logBatch takes no Store or Terminal, only the two line widths,
     * and returns the text as a list of strings.
     */
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception;
    
    /**
     * Card transactions. In the adapter, sale, refund, force and cancel are reported as supported,
     * while authorize depends on the terminal configuration.
     */
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    /**
     * Card transaction operations on a single Payment. adjust receives each new amount as a
     * separate long: subtotal, surcharge, change, gratuity and tip.
     */
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception;

    /**
     * This overload differs from register(Store, Terminal, String) by taking a Payment and
     * Contact. The adapter throws for it and for every balance call down to cashOutBalance.
     */
    public boolean register(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception;
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception;
    public boolean cashOutBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception;

    /**
     * Two overloads: one that also takes a MainSelection, and one that takes only the order.
     * TerminalClientAdapter's displayLineItemLater helpers call them on a background thread.
     */
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection selection) throws Exception;
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception;
    public boolean displayBitmap(Store store, Terminal terminal, String screenId, byte[] bmp) throws Exception;
    public boolean displayReset(Store store, Terminal terminal) throws Exception;
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection selection) throws Exception;
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception;
    /**
     * The merchantCopy and customerCopy flags choose which receipt copies are printed. reprintLast
     * needs no Payment.
     */
    public boolean reprint(Store store, Terminal terminal, Payment payment, boolean merchantCopy, boolean customerCopy) throws Exception;
    public boolean reprintLast(Store store, Terminal terminal, boolean merchantCopy, boolean customerCopy) throws Exception;

    /**
     * readMifareClassic takes a timeout, and startReadMifareClassic and stopReadMifareClassic form
     * a pair around a read that keeps going until it is stopped.
     */
    public Status readMifareClassic(int timeout) throws Exception;
    public Status startReadMifareClassic() throws Exception;
    public Status stopReadMifareClassic() throws Exception;
    
    /**
     * Hardware extras whose availability is reported by supportsOpenDrawer,
     * supportsGetPaymentCardData and the three supportsScan* queries.
     */
    public Status openDrawer() throws Exception;
    public PaymentCardData getPaymentCardData() throws Exception;
    public Status scanRear() throws Exception;
    public Status scanFront() throws Exception;
    public Status scanLaser() throws Exception;

    /**
     * TerminalClientAdapter.startSessionLater consults this flag and skips startSession while it
     * returns true.
     */
    public boolean isSessionInProgress();
    public boolean supportsOpenBatch();
    public boolean supportsCloseBatch();
    public boolean supportsRegister();
    public boolean supportsUnregister();
    public boolean supportsUnregisterAll();
    public boolean supportsReset();
    public boolean supportsAbort();
    public boolean supportsAuthorizedManualEntry();
    public boolean supportsSale();
    /**
     * Unlike their neighbours, these three queries receive the Store and Terminal, so an
     * implementation can answer per context. The adapter's versions read only its PaymentTerminal.
     */
    public boolean supportsAuthorize(Store store, Terminal terminal);
    public boolean supportsRefund();
    public boolean supportsForce();
    public boolean supportsCancel();
    public boolean supportsAdjust(Store store, Terminal terminal);
    public boolean supportsDisplayLineItem(Store store, Terminal terminal);
    public boolean supportsPrint();
    public boolean supportsReprint();
    public boolean supportsReprintLast();
    public boolean supportsSignatureCapture();
    public boolean supportsLogBatch();
    public boolean supportsOpenDrawer();
    public boolean supportsGetPaymentCardData();
    public boolean supportsScanRear();
    public boolean supportsScanFront();
    public boolean supportsScanLaser();
    public boolean supportsMifareClassic();
}
