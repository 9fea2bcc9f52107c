/*
 * Declares the native calls of a payment terminal client as a Codename One NativeInterface, so
 * each platform supplies its own implementation behind the framework's native lookup. Every call
 * names its target by a clientId string. The actions cover device control, code registration,
 * sessions and batches, order and check transactions, balances, reprints, the cash drawer and
 * scanners, and each returns a String. The boolean queries report, per client, whether a session
 * is in progress or a capability is present.
 */
package com.selnoto.one.teamsable;

import com.codename1.system.NativeInterface;

/**
 * isSupported is inherited from NativeInterface, and every parameter stays within the primitive
 * and String types that such an interface can carry to native code.
 */
public interface TerminalClientWrapper extends NativeInterface {
    String ping(String clientId);
    String reset(String clientId);
    String abort(String clientId);
    
    String isRegistered(String clientId);
    String registerCode(String clientId, String code);
    String unregisterCode(String clientId, String code);
    String unregisterAll(String clientId);
    
    String startSession(String clientId);
    String endSession(String clientId);
    String openBatch(String clientId);
    String closeBatch(String clientId, String batchId);
    String forceCloseBatch(String clientId, String batchId);
    String logBatch(String clientId, int index, int count);
    
    String sale(String clientId, String orderId, String checkId);
    String authorize(String clientId, String orderId, String checkId);
    String refund(String clientId, String orderId, String checkId);
    String force(String clientId, String orderId, String checkId);
    
    String cancel(String clientId, String orderId, String checkId);
    /**
     * The five amounts are passed as separate long values, not as one object, because only
     * primitive and String arguments cross the native boundary.
     */
    String adjust(String clientId, String orderId, String checkId, long amount, long subTotal, long tip, long tax1, long tax2);
    
    String register(String clientId, String orderId, String checkId);
    String activate(String clientId, String orderId, String checkId);
    String deactivate(String clientId, String orderId, String checkId);
    String recallLast(String clientId, String orderId);

    String addBalance(String clientId, String orderId, String checkId);
    String getBalance(String clientId, String orderId, String checkId);
    String transferBalance(String clientId, String orderId);
    String cashOutBalance(String clientId, String orderId, String checkId);
    
    String reprint(String clientId, String orderId, boolean orderCopy, boolean checkCopy);
    String reprintLast(String clientId, boolean orderCopy, boolean checkCopy);
    
    String openDrawer(String clientId);

    String getPaymentCardData(String clientId);
    String scanRear(String clientId);
    String scanFront(String clientId);
    String scanLaser(String clientId);
    
    boolean isSessionInProgress(String clientId);
    
    /**
     * Each supports query takes the clientId, so capabilities are reported per client rather than
     * once for the whole device.
     */
    boolean supportsCloseBatch(String clientId);
    boolean supportsRegister(String clientId);
    boolean supportsUnregister(String clientId);
    boolean supportsUnregisterAll(String clientId);
    boolean supportsReset(String clientId);
    boolean supportsAbort(String clientId);
    boolean supportsAuthorizedManualEntry(String clientId);
    boolean supportsSale(String clientId);
    boolean supportsAuthorize(String clientId);
    boolean supportsRefund(String clientId);
    boolean supportsForce(String clientId);
    boolean supportsCancel(String clientId);
    boolean supportsAdjust(String clientId);
    boolean supportsDisplayLineItem(String clientId);
    boolean supportsPrint(String clientId);
    boolean supportsReprint(String clientId);
    boolean supportsReprintLast(String clientId);
    boolean supportsSignatureCapture(String clientId);
    boolean supportsLogBatch(String clientId);
    boolean supportsOpenDrawer(String clientId);
    boolean supportsGetPaymentCardData(String clientId);
    boolean supportsScanRear(String clientId);
    boolean supportsScanFront(String clientId);
    boolean supportsScanLaser(String clientId);
}
