package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Touchscreen cash in/out. Before the real cash out it works out the totals, plus adjustments for
 * the user's earlier cash outs, and keeps flags for the confirm screen.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    /**
     * Null until preCashOut runs. Once set, later preCashOut calls return it without
     * recalculating. undoPreCashOut clears it.
     */
    protected Date preCashOutDate = null;
    /**
     * Null only before the first preCashOut. undoPreCashOut sets FALSE, not null.
     */
    protected Boolean newPaymentsExist = null;
    /**
     * Set only for payments whose gratuity and tip were collected here and are not tip-adjusted,
     * ignoring orders of type -9.
     */
    protected Boolean hasUnadjustedTips = null;
    /**
     * Counts payments, not orders. Reset on every recalculation and on undo.
     */
    protected int unadjustedTipsCount = 0;
    
    
    
    /**
     * Builds the pre cash out once and returns its date. A null cashOutCashDrawer means a user
     * cash out, which collects payments without a drawer plus every payment's gratuity and tip. A
     * drawer means only that drawer's payments and petty cash. When temporary is true, other
     * members of the tip pool are not pre-cashed-out. Throws if this instance was already cashed
     * out.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer, long tipPoolCashTipTotal, boolean temporary) throws Exception {
        // Later calls skip all work and return the first date. Call undoPreCashOut to force a new
        // calculation.
        if (preCashOutDate == null){
            if (cashOutDate != null) {
                throw new Exception("preCashOut was called after calling cashOut");
            }
            
            // Runs before anything is collected below. undoPreCashOut calls the same release.
            release();
            // This date is the cut-off passed to the selection creator and tip pool calculations
            // below.
            preCashOutDate = new Date();
            // Flags start from FALSE each run, so they describe only this pass.
            newPaymentsExist = Boolean.FALSE;
            hasUnadjustedTips = Boolean.FALSE;
            unadjustedTipsCount = 0;
            
            if (cashOutCashDrawer != null){
                Log.p("********************* PRE CASH OUT **********************");
            }
            
            // Stored before any totals are calculated below.
            setTipPoolCashTipTotal(tipPoolCashTipTotal);
            for(Enumeration e = orderManager.getOrders() ; e.hasMoreElements() ;) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                // Each order is read under its own read lock. The order is fetched again under the
                // lock, so the values read come from the locked copy, not the enumerated one.
                orderManager.getOrderSafe().lockReadLock(order.getRemoteId());
                try {
                    order = (CustomerOrder)orderManager.getOrder(order.getRemoteId());
                    // The continue still runs the finally block, so the lock is released for
                    // future orders too.
                    if (order.isFutureOrder()) {
                        continue;
                    }
                    for (com.selnoto.Payment payment : order.getPayments()) {
                        // non-void payments of type 10 are skipped
                        if (payment.getType() == 10 && !payment.isVoid()) {
                            continue;
                        }
                        // Subtotals go to at most one kind of cash out. A drawer cash out takes
                        // only payments on that drawer; a user cash out takes only payments with
                        // no drawer. Payments whose subtotal the store already cashed out are
                        // skipped, so nothing is counted twice.
                        if (((cashOutCashDrawer == null && payment.getCashDrawer() == null) || 
                                (cashOutCashDrawer != null && payment.getCashDrawer() != null && payment.getCashDrawer().equals(cashOutCashDrawer))) && 
                                !store.isCashedOutSubTotal(payment.getRemoteId())) {
                            // isNew is checked only when the payment was actually added.
                            if (addPaymentSubTotal(payment) && payment.isNew()) {
                                newPaymentsExist = Boolean.TRUE;
                            }
                        }
                        // Gratuity and tip are collected only on a user cash out, whatever drawer
                        // the payment used. The store tracks them separately from subtotals, so a
                        // payment can have its subtotal cashed out by a drawer and its tip by a
                        // user.
                        if (cashOutCashDrawer == null && !store.isCashedOutGratuityAndTip(payment.getRemoteId())) {
                            if (addPaymentGratuityAndTip(payment)) {
                                if (payment.isNew()) {
                                    newPaymentsExist = Boolean.TRUE;
                                }
                                // Tip adjustment is checked only for payments whose gratuity and
                                // tip were just added.
                                if (order.getType() != -9 && !payment.isTipAdjusted(store)) {
                                    hasUnadjustedTips = Boolean.TRUE;
                                    unadjustedTipsCount++;
                                }
                            }
                        }
                    }
                } finally {
                    orderManager.getOrderSafe().unlockReadLock(order.getRemoteId());
                }
            }
            if (cashOutCashDrawer != null){
                // Petty cash belongs only to drawer cash outs. Entries the store already cashed
                // out are skipped.
                for (CashInOutPettyCash pc : cashOutCashDrawer.getPettyCash()){
                    if (!store.isCashedOutPettyCash(pc)){
                        add(pc);
                    }
                }
            }
            
            // Must run after all payments and petty cash are added above, since the totals come
            // from what was collected.
            CalculatedCashInOutTotals calcTotals = calculateTotals(orderManager);
            
            CashInOutTotals calculatedTotals = calcTotals.cashInOutTotals;
            if (cashOutCashDrawer != null){
                // The expected drawer amount also counts interim deposits, petty cash and the
                // cash-in amount. For example, calculated 50000 + deposits 20000 + petty cash 3000
                // + cash in 10000 = 83000. Only the base currency adds cashInAmount.
                calculatedTotals.setCalculatedCashOutAmount(calculatedTotals.getCalculatedCashOutAmount() + getInterimDepositTotal(currencyCode) + getPettyCashTotal(currencyCode) + cashInAmount);
            }
            setCashInOutTotals(calculatedTotals);
            // Cleared here because the loop over earlier cash outs below adds into it.
            setCashInOutAdjustmentTotals(new CashInOutTotals());
            setForeignCurrencyCashOutTotals(calcTotals.foreignCurrencyTotals);

            // Each foreign currency gets calculated + interim deposit + petty cash, without any
            // cash-in amount. A missing entry is created first, so every known code ends up with
            // totals.
            for(String code : getForeignCurrencyCodes()) {
                ForeignCurrencyCashOutTotals fct = getForeignCurrencyTotals(code);
                if (fct == null) {
                    fct = new ForeignCurrencyCashOutTotals();
                    foreignCurrencyTotals.put(code, fct);
                }
                fct.setCalculatedCashOutAmount(getCalculatedCashOutAmount(code) + getInterimDepositTotal(code) + getPettyCashTotal(code));
            }
            
            // Cleared before the loop over earlier cash outs fills it.
            setAdjustmentForeignCurrencyTendered(new TreeMap<String, Long>());

            
            // Selection creator totals apply only to user cash outs.
            if (isGratuityAndTipBySelectionCreator() && cashOutCashDrawer == null){
                // With no cash-in date, the user's latest cash-out date from the store is used. It
                // stays null if the store has none.
                if (cashInDate == null){
                    Date maxUserCashOutDate = store.getMaxUserCashOutDate(user);
                    if (maxUserCashOutDate != null){
                        setCashInDate(maxUserCashOutDate);
                    }
                }
                // Reusing calcTotals is fine here, since the base totals were already stored
                // above.
                calcTotals = calculateSelectionCreatorTotals(orderManager, preCashOutDate);
                calculatedTotals = calcTotals.cashInOutTotals;
                setCashInOutSelectionCreatorTotals(calculatedTotals);
                setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
            }
            Vector<com.selnoto.CashInOut> cashedInTipPoolCashInOut = null;
            // Tip pool totals replace this cash out's tip and gratuity when it belongs to a pool.
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0){
                // Unless temporary, the other cashed-in members of the pool get a temporary pre
                // cash out before the pool totals are calculated. They are undone at the end of
                // this method.
                if (!temporary){
                    cashedInTipPoolCashInOut = store.getCashedInTipPoolCashInOut(tipPoolRemoteId);
                    if (cashedInTipPoolCashInOut.size() > 0){
                        for (Enumeration e1=cashedInTipPoolCashInOut.elements();e1.hasMoreElements();){
                            CashInOut c = (CashInOut)e1.nextElement();
                            // This instance is already mid pre cash out and is left alone.
                            if (c != this){
                                c.tempPreCashOut(orderManager, cashOutCashDrawer);
                            }
                        }
                    }
                }
                calcTotals = calculateTipPoolTotals(orderManager, preCashOutDate);
                calculatedTotals = calcTotals.cashInOutTotals;
                // Own tip and gratuity are dropped and the pool's are added instead. The pool's
                // subtotals and surcharges are dropped, so sales are not counted twice. For
                // example, own cash tip 800 becomes 0, and the pool's cash tip 1200 is added,
                // giving 1200.
                CashInOutTotals.resetTipAndGratuity(totals);
                CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
                CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTotals);
                setCashInOutTotals(totals.plus(calculatedTotals));
                setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(calculatedTotals));
            }


            // Only user cash outs re-check the user's earlier cash outs. Each one is recalculated,
            // and any change since it was recorded is carried into this cash out's adjustments.
            if (cashOutCashDrawer == null) {
                for (Enumeration e1=store.getCashInOut(user).elements();e1.hasMoreElements();){
                    CashInOut c = (CashInOut)e1.nextElement();
                    // Skips this instance and any drawer cash outs.
                    if (c != this && c.getCashDrawer() == null){
                        calcTotals = c.calculateTotals(orderManager);
                        CashInOutTotals t = calcTotals.cashInOutTotals;
                        // Same tip pool substitution as above, using that cash out's own cash-out
                        // date as the cut-off.
                        if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0){
                            CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager, c.getCashOutDate());
                            CashInOutTotals tpt = calcTpt.cashInOutTotals;
                            CashInOutTotals.resetTipAndGratuity(t);
                            CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                            t = t.plus(tpt);
                        }
                        
                        
                        // Each field adds: recalculated − (recorded + recorded adjustment). For
                        // example, recorded 1000 with adjustment 200, recalculated 1500, adds 300.
                        // Sums over several earlier cash outs. A field left out here carries no
                        // adjustment.
                        adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + (t.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal())));
                        adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + (t.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity())));
                        adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + (t.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer())));
                        adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + (t.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip())));
                        adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + (t.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer())));
                        adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + (t.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal())));
                        adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + (t.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge())));
                        adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + (t.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity())));
                        adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + (t.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip())));
                        adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + (t.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount())));
                        adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + (t.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal())));
                        adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + (t.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge())));
                        adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + (t.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity())));
                        adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + (t.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip())));
                        adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + (t.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount())));
                        adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + (t.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal())));
                        adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + (t.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge())));
                        adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + (t.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity())));
                        adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + (t.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip())));
                        adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + (t.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount())));
                        adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + (t.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal())));
                        adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + (t.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity())));
                        adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + (t.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip())));
                        adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + (t.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount())));
                        adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + (t.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal())));
                        adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + (t.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity())));
                        adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + (t.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip())));
                        adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + (t.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount())));
                        adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + (t.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal())));
                        adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + (t.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity())));
                        adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + (t.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip())));
                        adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + (t.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal())));
                        adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + (t.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity())));
                        adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + (t.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip())));
                        adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + (t.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal())));
                        adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + (t.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity())));
                        adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + (t.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip())));
                        adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + (t.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal())));
                        adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + (t.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity())));
                        adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + (t.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip())));
                        adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + (t.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal())));
                        adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + (t.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity())));
                        adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + (t.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip())));
                        adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + (t.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal())));
                        adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + (t.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity())));
                        adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + (t.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip())));
                        adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + (t.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal())));
                        adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + (t.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge())));
                        adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + (t.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity())));
                        adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + (t.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip())));
                        adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + (t.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount())));
                        adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + (t.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal())));
                        adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + (t.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity())));
                        adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + (t.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip())));
                        adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + (t.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal())));
                        adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + (t.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity())));
                        adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + (t.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip())));
                        adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + (t.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal())));
                        adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + (t.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity())));
                        adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + (t.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip())));
                        adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + (t.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount())));
                        adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + (t.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges())));

                        // Must run before calcTotals is reassigned further down, because it reads
                        // the foreign totals from this cash out's recalculation. Only codes known
                        // to the earlier cash out are visited.
                        for(String code : c.getForeignCurrencyCodes()) {
                            ForeignCurrencyCashOutTotals cFct = c.foreignCurrencyTotals.get(code);
                            Long cAdjustmentT = c.adjustmentForeignCurrencyTendered.get(code);
                            Long adjustmentT = adjustmentForeignCurrencyTendered.get(code);
                            ForeignCurrencyCashOutTotals fct = calcTotals.foreignCurrencyTotals.get(code);
                            if (fct == null) {
                                fct = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                            }
                            
                            // Same formula for foreign cash tendered. For example, existing 0 +
                            // recalculated 5000 − (recorded 4000 + recorded adjustment 500) = 500.
                            // Null values count as 0.
                            adjustmentT = (adjustmentT == null ? 0L : adjustmentT) + (fct == null ? 0L : fct.getCashTendered()) - ((cFct == null ? 0L : cFct.getCashTendered()) + (cAdjustmentT == null ? 0L : cAdjustmentT));
                            
                            // Zero results are not stored.
                            if (adjustmentT != 0L) {
                                adjustmentForeignCurrencyTendered.put(code, adjustmentT);
                            }
                        }

                        
                        // Selection creator adjustments apply only to earlier cash outs that were
                        // user cash outs, and only when that setting is on.
                        if (isGratuityAndTipBySelectionCreator() && c.isUserCashOut()){
                            calcTotals = c.calculateSelectionCreatorTotals(orderManager, c.getCashOutDate());
                            CashInOutTotals sct = calcTotals.cashInOutTotals;
                            if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0){
                                CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager, c.getCashOutDate());
                                CashInOutTotals tpt = calcTpt.cashInOutTotals;
                                CashInOutTotals.resetTipAndGratuity(sct);
                                CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                                sct = sct.plus(tpt);
                            }
                        

                            // Same formula as above: recalculated − (recorded selection creator
                            // totals + their recorded adjustment), summed over earlier cash outs.
                            selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + (sct.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal())));
                            selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + (sct.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity())));
                            selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + (sct.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer())));
                            selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + (sct.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip())));
                            selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + (sct.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer())));
                            selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + (sct.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal())));
                            selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + (sct.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge())));
                            selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + (sct.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity())));
                            selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + (sct.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip())));
                            selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + (sct.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + (sct.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + (sct.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + (sct.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + (sct.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip())));
                            selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + (sct.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + (sct.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + (sct.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + (sct.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + (sct.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip())));
                            selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + (sct.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + (sct.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal())));
                            selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + (sct.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity())));
                            selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + (sct.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip())));
                            selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + (sct.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + (sct.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + (sct.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity())));
                            selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + (sct.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip())));
                            selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + (sct.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + (sct.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal())));
                            selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + (sct.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity())));
                            selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + (sct.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip())));
                            selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + (sct.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal())));
                            selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + (sct.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity())));
                            selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + (sct.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip())));
                            selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + (sct.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal())));
                            selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + (sct.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity())));
                            selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + (sct.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip())));
                            selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + (sct.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + (sct.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity())));
                            selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + (sct.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip())));
                            selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + (sct.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal())));
                            selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + (sct.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity())));
                            selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + (sct.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip())));
                            selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + (sct.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal())));
                            selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + (sct.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity())));
                            selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + (sct.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + (sct.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + (sct.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + (sct.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + (sct.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + (sct.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + (sct.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal())));
                            selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + (sct.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity())));
                            selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + (sct.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip())));
                            selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + (sct.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal())));
                            selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + (sct.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity())));
                            selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + (sct.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip())));
                            selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + (sct.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal())));
                            selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + (sct.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity())));
                            selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + (sct.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip())));
                            selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + (sct.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount())));
                            selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + (sct.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges())));
                        }
                    }
                }
            }
            // Undoes the temporary pre cash outs made on the other pool members, so only this
            // instance stays pre-cashed-out.
            if (cashedInTipPoolCashInOut != null && cashedInTipPoolCashInOut.size() > 0){
                for (Enumeration e1=cashedInTipPoolCashInOut.elements();e1.hasMoreElements();){
                    CashInOut c = (CashInOut)e1.nextElement();
                    if (c != this){
                        c.undoPreCashOut();
                    }
                }
            }
        }
        // On repeated calls this is the date from the first successful run.
        return preCashOutDate;
    }

    /**
     * Has no effect once cashed out. Otherwise it clears the state preCashOut built, so its next
     * call recalculates from scratch. Flags become FALSE, not null.
     */
    public void undoPreCashOut(){
        if (cashOutDate == null){
            super.release();
            preCashOutDate = null;
            newPaymentsExist = Boolean.FALSE;
            hasUnadjustedTips = Boolean.FALSE;
            unadjustedTipsCount = 0;
            setCashInOutTotals(new CashInOutTotals());
            setCashInOutAdjustmentTotals(new CashInOutTotals());
            setCashInOutSelectionCreatorTotals(new CashInOutTotals());
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
            foreignCurrencyTotals.clear();
            adjustmentForeignCurrencyTendered.clear();
            setTipPoolCashTipTotal(0L);
        }
    }
}
