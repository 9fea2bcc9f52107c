/*
 * Provides a do-nothing implementation of the terminal client interface: isSupported reports
 * false, every String action returns null without reading its arguments, and every boolean query,
 * the session check included, returns false. No state is kept, so calls may come in any order and
 * any number of times with the same result. Code built on this class sees a terminal that is
 * absent and supports nothing.
 */
package com.selnoto.one.teamsable;

public class TerminalClientWrapperImpl implements TerminalClientWrapper{

    /**
     * False is the NativeInterface signal that native calls are unavailable, so a caller that
     * checks isSupported first will not go on to the other methods.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * The reply here, as from every other action, is null rather than an empty string, so a caller
     * that parses the result must test for null before reading it.
     */
    @Override
    public String ping(String clientId) {
        return null;
    }

    @Override
    public String reset(String clientId) {
        return null;
    }

    @Override
    public String abort(String clientId) {
        return null;
    }

    /**
     * The null reply is neither a yes nor a no, so the registration state cannot be read from it
     * without a null check.
     */
    @Override
    public String isRegistered(String clientId) {
        return null;
    }

    @Override
    public String registerCode(String clientId, String code) {
        return null;
    }

    @Override
    public String unregisterCode(String clientId, String code) {
        return null;
    }

    @Override
    public String unregisterAll(String clientId) {
        return null;
    }

    /**
     * No session is recorded, which keeps this consistent with isSessionInProgress returning false
     * afterwards.
     */
    @Override
    public String startSession(String clientId) {
        return null;
    }

    @Override
    public String endSession(String clientId) {
        return null;
    }

    @Override
    public String openBatch(String clientId) {
        return null;
    }

    /**
     * The batchId is ignored, so closing and force closing give the same null for any id, null
     * included.
     */
    @Override
    public String closeBatch(String clientId, String batchId) {
        return null;
    }

    @Override
    public String forceCloseBatch(String clientId, String batchId) {
        return null;
    }

    /**
     * index and count are not checked, so negative or zero values produce the same null as any
     * others.
     */
    @Override
    public String logBatch(String clientId, int index, int count) {
        return null;
    }

    @Override
    public String sale(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String authorize(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String refund(String clientId, String orderId, String checkId) {
         return null;
    }

    @Override
    public String force(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String cancel(String clientId, String orderId, String checkId) {
        return null;
    }

    /**
     * None of the amounts is read, so values such as a zero tip or a negative total are accepted
     * without complaint and still yield null.
     */
    @Override
    public String adjust(String clientId, String orderId, String checkId, long amount, long subTotal, long tip, long tax1, long tax2) {
        return null;
    }

    @Override
    public String register(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String activate(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String deactivate(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String recallLast(String clientId, String orderId) {
        return null;
    }

    @Override
    public String addBalance(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String getBalance(String clientId, String orderId, String checkId) {
        return null;
    }

    @Override
    public String transferBalance(String clientId, String orderId) {
        return null;
    }

    @Override
    public String cashOutBalance(String clientId, String orderId, String checkId) {
        return null;
    }

    /**
     * The orderCopy and checkCopy flags have no effect; all four combinations return null.
     */
    @Override
    public String reprint(String clientId, String orderId, boolean orderCopy, boolean checkCopy) {
        return null;
    }

    @Override
    public String reprintLast(String clientId, boolean orderCopy, boolean checkCopy) {
        return null;
    }

    @Override
    public String openDrawer(String clientId) {
        return null;
    }

    @Override
    public String getPaymentCardData(String clientId) {
        return null;
    }

    @Override
    public String scanRear(String clientId) {
        return null;
    }

    @Override
    public String scanFront(String clientId) {
        return null;
    }

    @Override
    public String scanLaser(String clientId) {
        return null;
    }

    /**
     * False for any clientId, even right after startSession, since nothing records a session.
     */
    @Override
    public boolean isSessionInProgress(String clientId) {
        return false;
    }

    /**
     * Each supports query below returns false whatever the clientId, so every capability reads as
     * absent, which agrees with the null results of the actions.
     */
    @Override
    public boolean supportsCloseBatch(String clientId) {
        return false;
    }

    @Override
    public boolean supportsRegister(String clientId) {
        return false;
    }

    @Override
    public boolean supportsUnregister(String clientId) {
        return false;
    }

    @Override
    public boolean supportsUnregisterAll(String clientId) {
        return false;
    }

    @Override
    public boolean supportsReset(String clientId) {
        return false;
    }

    @Override
    public boolean supportsAbort(String clientId) {
        return false;
    }

    @Override
    public boolean supportsAuthorizedManualEntry(String clientId) {
        return false;
    }

    @Override
    public boolean supportsSale(String clientId) {
        return false;
    }

    @Override
    public boolean supportsAuthorize(String clientId) {
        return false;
    }

    @Override
    public boolean supportsRefund(String clientId) {
        return false;
    }

    @Override
    public boolean supportsForce(String clientId) {
        return false;
    }

    @Override
    public boolean supportsCancel(String clientId) {
        return false;
    }

    @Override
    public boolean supportsAdjust(String clientId) {
        return false;
    }

    /**
     * Display line item, print and signature capture have capability queries but no matching
     * action in the interface, and they too report false here.
     */
    @Override
    public boolean supportsDisplayLineItem(String clientId) {
        return false;
    }

    @Override
    public boolean supportsPrint(String clientId) {
        return false;
    }

    @Override
    public boolean supportsReprint(String clientId) {
        return false;
    }

    @Override
    public boolean supportsReprintLast(String clientId) {
        return false;
    }

    @Override
    public boolean supportsSignatureCapture(String clientId) {
        return false;
    }

    @Override
    public boolean supportsLogBatch(String clientId) {
        return false;
    }

    @Override
    public boolean supportsOpenDrawer(String clientId) {
        return false;
    }

    @Override
    public boolean supportsGetPaymentCardData(String clientId) {
        return false;
    }

    @Override
    public boolean supportsScanRear(String clientId) {
        return false;
    }

    @Override
    public boolean supportsScanFront(String clientId) {
        return false;
    }

    @Override
    public boolean supportsScanLaser(String clientId) {
        return false;
    }

}
