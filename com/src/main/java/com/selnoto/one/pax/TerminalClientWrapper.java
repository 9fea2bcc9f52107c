/*
 * Codename One native interface that drives a payment terminal from portable code. It covers
 * connection checks, code registration, sessions and batches, payment and balance transactions,
 * reprints, customer-display line items, the cash drawer, scanners and Mifare Classic reads. Each
 * call names the terminal with a string argument and reports its outcome as a String. The
 * exceptions are isSessionInProgress and the supports* checks, which return booleans so a caller
 * can ask per terminal whether an operation is available.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface TerminalClientWrapper extends NativeInterface {
    /**
     * The port argument identifies the terminal; TerminalClientWrapperImpl parses it as a JSON
     * terminal description for the display calls.
     */
    String ping(String port);
    String reset(String port);
    String abort(String port);
    String isRegistered(String port);
    String registerCode(String pax, String value);
    String unregisterCode(String pax, String orderId);
    String unregisterAll(String pax);
    /**
     * Session and batch control per terminal; logBatch selects part of the batch log with a start
     * position and a count.
     */
    String openBatch(String paymentTerminal);
    String startSession(String paymentTerminal);
    String endSession(String paymentTerminal);
    String closeBatch(String paymentTerminal, String params);
    String forceCloseBatch(String paymentTerminal, String batch);
    String logBatch(String paymentTerminal, int start, int count);

    /**
     * Payment calls share the port, orderId and amount shape, with the amount passed as a String.
     */
    String sale(String port, String orderId, String amount);
    String authorize(String port, String orderId, String amount);
    String refund(String port, String orderId, String amount);
    String force(String port, String orderId, String amount);
    String cancel(String paymentTerminal, String orderId, String amount);
    /**
     * adjust also takes tax, tip, cash-back and total as longs, plus a long named unused.
     */
    String adjust(String port, String orderId, String amount, long tax, long tip, long cashBack, long total, long unused);
    String register(String port, String orderId, String amount);
    String activate(String port, String orderId, String amount);
    String deactivate(String port, String orderId, String amount);
    String recallLast(String port, String value);
    String addBalance(String port, String orderId, String amount);
    String getBalance(String port, String orderId, String amount);
    String transferBalance(String paymentTerminal, String params);
    String cashOutBalance(String port, String orderId, String amount);

    /**
     * includeMerchant and includeCustomer choose which receipt copies to reprint.
     */
    String reprint(String paymentTerminal, String orderId, boolean includeMerchant, boolean includeCustomer);
    String reprintLast(String paymentTerminal, boolean includeMerchant, boolean includeCustomer);

    /**
     * Customer-display calls; removeLineItem takes the same item fields as displayLineItem, except
     * focus.
     */
    String displayLineItem(String port, String lineNumber, boolean focus, String title, String regular, String sale, String taxable);
    String displayBitmap(String port, String title, byte[] data);
    String displayReset(String port);
    String removeLineItem(String paymentTerminal, String lineNumber, String title, String regular, String sale, String taxable);
    String removeLineItems(String paymentTerminal);

    String openDrawer(String port);
    String getPaymentCardData(String paymentTerminal);

    String scanRear(String port);
    String scanFront(String port);
    String scanLaser(String port);

    /**
     * sector selects which sector readMifareClassic reads, while startReadMifareClassic and
     * stopReadMifareClassic take only the terminal.
     */
    String readMifareClassic(String port, int sector);
    String startReadMifareClassic(String port);
    String stopReadMifareClassic(String port);

    boolean isSessionInProgress(String port);

    /**
     * Capability checks, one per terminal. Not every operation has one: ping, the batch, session
     * and balance calls do not. supportsPrint, supportsSignatureCapture and
     * supportsAuthorizedManualEntry have no matching call in this interface.
     */
    boolean supportsRegister(String port);
    boolean supportsUnregister(String port);
    boolean supportsUnregisterAll(String port);
    boolean supportsReset(String port);
    boolean supportsAbort(String port);

    boolean supportsAuthorizedManualEntry(String port);
    boolean supportsSale(String port);
    boolean supportsAuthorize(String port);
    boolean supportsRefund(String port);
    boolean supportsForce(String port);
    boolean supportsCancel(String port);
    boolean supportsAdjust(String port);
    boolean supportsDisplayLineItem(String port);
    boolean supportsPrint(String port);
    boolean supportsReprint(String port);
    boolean supportsReprintLast(String port);
    boolean supportsSignatureCapture(String port);
    boolean supportsLogBatch(String port);
    boolean supportsOpenDrawer(String port);
    boolean supportsGetPaymentCardData(String port);
    boolean supportsScanRear(String port);
    boolean supportsScanFront(String port);
    boolean supportsScanLaser(String port);
    boolean supportsMifareClassic(String port);

}
