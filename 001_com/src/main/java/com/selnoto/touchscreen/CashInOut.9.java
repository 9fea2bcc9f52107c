package com.selnoto.touchscreen;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    protected Date preCashOutDate = null;
    
    @Override
    public void cashOut(int amountCount, long amount, com.selnoto.Terminal terminal, com.selnoto.User forcedBy, TreeMap<Long, Integer> breakDown) {
        cashOut(amountCount, amount, terminal, forcedBy, breakDown, null);
    }
    
    @Override
    public void cashOut(int amountCount, long amount, com.selnoto.Terminal terminal, com.selnoto.User forcedBy, TreeMap<Long, Integer> breakDown, Date cashOutDate) {
        // Cash-out needs preCashOut first unless the drawer's cash-out is postponed. With no
        // explicit date, the date captured by preCashOut is recorded.
        if(preCashOutDate == null && !isCashDrawerCashOutPostponed()) {
            throw new RuntimeException("cashOut was called without calling preCashOut");
        }
        
        super.cashOut(amountCount, amount, terminal, forcedBy, breakDown, 
                cashOutDate == null ? preCashOutDate : cashOutDate);
        
        // Clearing this ends the pending state; isWritable returns false while it is set.
        preCashOutDate = null;
    }
    
    public void markCashOutTimeBasedTipPool(com.selnoto.Terminal terminal, com.selnoto.User forcedBy, Date cashOutDate) {
        // Calls the base cash-out directly with zero amounts and no breakdown, so the preCashOut
        // check is bypassed.
        super.cashOut(0, 0, terminal, forcedBy, null, cashOutDate);
        preCashOutDate = null;
    }
    
    @Override
    public void cashOutForeignCurrency(String foreignCurrency, int amountCount, long amount, TreeMap<Long, Integer> breakDown) throws Exception {
        if(preCashOutDate == null && !isCashDrawerCashOutPostponed()) {
            throw new Exception("cashOut was called without calling preCashOut");
        }
        // This leaves preCashOutDate set, so a later cashOut can still use it.
        super.cashOutForeignCurrency(foreignCurrency, amountCount, amount, breakDown);
    }
    
    public void deassignCashDrawer(Terminal terminal, User forcedBy) {
        // Same zero-amount cash-out as above, stamped with the current time.
        super.cashOut(0, 0, terminal, forcedBy, null, new Date());
        preCashOutDate = null;
    }
    
    protected Boolean newPaymentsExist = null;
    protected String newPaymentRemoteId = null;
    
    protected void checkForNewPayments(OrderManager orderManager) {
        Hashtable<String, String> payments = getPaymentsHashtable();
        newPaymentsExist = Boolean.FALSE;
        newPaymentRemoteId = null;
        for(Enumeration p = payments.keys(); p.hasMoreElements();) {
            String remoteId = (String) p.nextElement();
            String remoteOrderId = payments.get(remoteId);
            
            // Read-lock each order while reading its payment; finally releases it even if the
            // lookup or cast throws.
            orderManager.getOrderSafe().lockReadLock(remoteOrderId);
            try {
                CustomerOrder order = (CustomerOrder) orderManager.getOrder(remoteOrderId);
                Payment payment = (Payment) order.getPayment(remoteId);
                if(payment.isNew()) {
                    newPaymentsExist = Boolean.TRUE;
                    newPaymentRemoteId = remoteId;
                    // Stops at the first new payment found, so only that payment's id is kept.
                    // Hashtable key order is unspecified.
                    break;
                }
            } finally {
                orderManager.getOrderSafe().unlockReadLock(remoteOrderId);
            }
        }
    }
    
    public boolean getNewPaymentsExist() {
        return newPaymentsExist;
    }
    
    public String getNewPaymentRemoteId() {
        return newPaymentRemoteId;
    }
    
    protected Boolean hasUnadjustedTips = null;
    protected int unadjustedTipsCount = 0;
    
    protected void checkForUnadjustedTips(OrderManager orderManager) {
        Hashtable<String, String> payments = getPaymentsHashtable();
        hasUnadjustedTips = Boolean.FALSE;
        unadjustedTipsCount = 0;
        for(Enumeration p = payments.keys(); p.hasMoreElements();) {
            String remoteId = (String) p.nextElement();
            String remoteOrderId = payments.get(remoteId);
            
            orderManager.getOrderSafe().lockReadLock(remoteOrderId);
            try {
                CustomerOrder order = (CustomerOrder) orderManager.getOrder(remoteOrderId);
                Payment payment = (Payment) order.getPayment(remoteId);
                // Orders of type -9 are never counted.
                if(order.getType() != -9 && !payment.isTipAdjusted(store)) {
                    hasUnadjustedTips = Boolean.TRUE;
                    unadjustedTipsCount++;
                }
            } finally {
                orderManager.getOrderSafe().unlockReadLock(remoteOrderId);
            }
        }
    }
    
    public boolean isWritable(OrderManager orderManager) {
        if((cashOutDate != null)) {
            // Rescans only while the result is unknown or true; once a scan finds none, that false
            // result is reused.
            if(newPaymentsExist == null || newPaymentsExist) {
                checkForNewPayments(orderManager);
            }
        }
        // A cashed-out drawer stays writable only while it still has new payments.
        return preCashOutDate == null && (cashOutDate == null || !newPaymentsExist);
    }
    
    public boolean hasUnadjustedTips(OrderManager orderManager) {
        // Scanned once; later calls return the cached result and count.
        if(hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return hasUnadjustedTips;
    }
    
    public int getUnadjustedTipsCount(OrderManager orderManager) {
        if(hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return unadjustedTipsCount;
    }
    
    class Sales {

        public long gross = 0;
        public long tax = 0;
    }
}
