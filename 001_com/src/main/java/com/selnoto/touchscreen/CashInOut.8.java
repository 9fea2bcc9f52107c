package com.selnoto.touchscreen;
import java.util.Date;
import java.util.Enumeration;

/**
 * Touchscreen cash in/out record. It adds preCashOutDate, which this class uses as the end date
 * when it rebuilds the selection creator and tip pool totals.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    /**
     * Starts as null. reCashOutTimeBasedTipPool passes it as-is to calculateSelectionCreatorTotals
     * and calculateTipPoolTotals, so it must be set before a recash if those totals should stop at
     * a given time.
     */
    protected Date preCashOutDate = null;


    /**
     * Recomputes this cash out so that tips and gratuities come from the time-based tip pool,
     * while sales, subtotals and surcharges come from this record's own orders. It then rebuilds
     * the adjustment totals from how far earlier records of the same user now differ from what
     * they recorded. The tip amount passed in is added to the stored pool cash tip total, not put
     * in its place. Calling this twice with 500 leaves 1000 more than before, not 500.
     */
    public void  reCashOutTimeBasedTipPool(OrderManager orderManager, long tipPoolCashTipTotal) throws Exception {
        // Calculate the current cash out
        setTipPoolCashTipTotal(getTipPoolCashTipTotal()+tipPoolCashTipTotal);
        // Full recalculation from the order manager. Every setter below replaces a stored value,
        // so a rerun starts from current order data and not from the last result.
        CalculatedCashInOutTotals calcTotals = calculateTotals(orderManager);

        CashInOutTotals calculatedTotals = calcTotals.cashInOutTotals;

        setCashInOutTotals(calculatedTotals);
        // The adjustments are cleared before the loop below adds to them. Without this, a second
        // recash would add the earlier records' drift on top of the drift it already holds.
        setCashInOutAdjustmentTotals(new CashInOutTotals());
        // Foreign currency totals are replaced outright. The loop below makes no foreign currency
        // adjustment for earlier records.
        setForeignCurrencyCashOutTotals(calcTotals.foreignCurrencyTotals);

        // Selection creator totals are only rebuilt in this mode. The per-record selection creator
        // drift below is gated on the same flag.
        if (isGratuityAndTipBySelectionCreator()) {
            // Only a missing cash in date is filled. If the store has no earlier cash out for this
            // user, it stays null, and then no earlier record passes the date check in the loop.
            if (cashInDate == null) {
                Date maxUserCashOutDate = store.getMaxUserCashOutDate(user);
                if (maxUserCashOutDate != null) {
                    // Use the last cashOut date as the cash in date
                    setCashInDate(maxUserCashOutDate);
                }
            }
            // Ends at preCashOutDate, not this record's cash out date, so both the selection
            // creator totals and the tip pool totals cover the same period.
            CalculatedCashInOutTotals calcSelectionCreatorTotals = calculateSelectionCreatorTotals(orderManager,preCashOutDate);
            CashInOutTotals calculatedSelectionCreatorTotals = calcSelectionCreatorTotals.cashInOutTotals;
            setCashInOutSelectionCreatorTotals(calculatedSelectionCreatorTotals);
            // Cleared for the same reason as the main adjustments: the loop rebuilds them from
            // zero.
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
        }

        // Tip pool totals up to preCashOutDate. Only their tip and gratuity fields survive the
        // reset below.
        CalculatedCashInOutTotals calcTipPoolTotals = calculateTipPoolTotals(orderManager,preCashOutDate);
        CashInOutTotals calculatedTipPoolTotals = calcTipPoolTotals.cashInOutTotals;

        // This step must come after the setters above, because it works on the totals they just
        // stored. Tips and gratuities are zeroed first so that the pool's tips replace this
        // record's own tips instead of being added on top. For example, an own cash tip of 300
        // plus a pool share of 450 would otherwise report 750.
        CashInOutTotals.resetTipAndGratuity(totals);
        CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
        // The pool's subtotals and surcharges are zeroed so that adding the pool totals does not
        // count sales a second time. Sales stay as this record's own.
        CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTipPoolTotals);
        setCashInOutTotals(totals.plus(calculatedTipPoolTotals));
        // The selection creator side gets the same pool tips as the main totals. Both end up with
        // identical tip and gratuity fields.
        setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(calculatedTipPoolTotals));

        // Every cash in/out record of this user, which can include this one.
        Enumeration e = store.getCashInOut(user).elements();
        while (e.hasMoreElements()) {
            CashInOut c = (CashInOut) e.nextElement();
            // The identity check skips this record itself. Records with no cash in date are never
            // compared, and neither is any record when this one's cash in date is null.
            if (c != this && c.getCashInDate() != null) {
                // Only include cashOut records with a cashIn date before this cashInDate
                if (cashInDate != null && c.getCashInDate().getTime() < cashInDate.getTime()) {
                    // Recomputes the earlier record from current order data, which may have
                    // changed since that record was cashed out.
                    CalculatedCashInOutTotals calcT = c.calculateTotals(orderManager);
                    CashInOutTotals t = calcT.cashInOutTotals;
                    // An earlier record that belonged to a tip pool is rebuilt the same way as
                    // this one: its own tips are replaced by its pool share, and its sales are
                    // kept.
                    if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                        // The pool period for an earlier record ends at that record's own cash out
                        // date, not at preCashOutDate.
                        CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager,c.getCashOutDate());
                        CashInOutTotals tpt = calcTpt.cashInOutTotals;
                        CashInOutTotals.resetTipAndGratuity(t);
                        CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                        t = t.plus(tpt);
                    }

                    // For each field, the adjustment grows by recalculated minus (recorded total
                    // plus recorded adjustment). An earlier record that still matches adds 0. If
                    // it recorded 500 with an adjustment of 20 and now computes 600, this adds 80.
                    // If it now computes 450, this adds -70. Several earlier records add up, so
                    // this record carries all their drift.
                    adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + t.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal()));
                    adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + t.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity()));
                    adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + t.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer()));
                    adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + t.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip()));
                    adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + t.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer()));
                    adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + t.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal()));
                    adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + t.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge()));
                    adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + t.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity()));
                    adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + t.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip()));
                    adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + t.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount()));
                    adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + t.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal()));
                    adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + t.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge()));
                    adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + t.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity()));
                    adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + t.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip()));
                    adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + t.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount()));
                    adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + t.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal()));
                    adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + t.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge()));
                    adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + t.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity()));
                    adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + t.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip()));
                    adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + t.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount()));
                    adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + t.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal()));
                    adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + t.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity()));
                    adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + t.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip()));
                    adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + t.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount()));
                    adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + t.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal()));
                    adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + t.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity()));
                    adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + t.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip()));
                    adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + t.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount()));
                    adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + t.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal()));
                    adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + t.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity()));
                    adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + t.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip()));
                    adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + t.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal()));
                    adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + t.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity()));
                    adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + t.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip()));
                    adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + t.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal()));
                    adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + t.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity()));
                    adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + t.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip()));
                    adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + t.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal()));
                    adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + t.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity()));
                    adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + t.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip()));
                    adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + t.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal()));
                    adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + t.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity()));
                    adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + t.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip()));
                    adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + t.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal()));
                    adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + t.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity()));
                    adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + t.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip()));
                    adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + t.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal()));
                    adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + t.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge()));
                    adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + t.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity()));
                    adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + t.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip()));
                    adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + t.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount()));
                    adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + t.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal()));
                    adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + t.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity()));
                    adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + t.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip()));
                    adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + t.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal()));
                    adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + t.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity()));
                    adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + t.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip()));
                    adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + t.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal()));
                    adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + t.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity()));
                    adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + t.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip()));
					// Gratuity tax follows the same drift rule as the tender fields.
					adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + t.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount()));
                    // Delivery charges are included in the drift as well.
                    adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + t.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges()));

                    // This checks this record's mode, not the earlier record's. Selection creator
                    // drift is only taken from earlier records that are user cash outs.
                    if (isGratuityAndTipBySelectionCreator() && c.isUserCashOut()) {
                        // Rebuilt up to the earlier record's own cash out date, the same as its
                        // main totals above.
                        CalculatedCashInOutTotals calcSct = c.calculateSelectionCreatorTotals(orderManager,c.getCashOutDate());
                        CashInOutTotals sct = calcSct.cashInOutTotals;
                        // Same pool substitution as the main totals: the pool's tips replace the
                        // earlier record's own, and its sales are kept.
                        if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                            CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager,c.getCashOutDate());
                            CashInOutTotals tpt = calcTpt.cashInOutTotals;
                            CashInOutTotals.resetTipAndGratuity(sct);
                            CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                            sct = sct.plus(tpt);
                        }

                        // Same drift formula as the main adjustments, applied to the earlier
                        // record's selection creator totals and adjustments. For example, a
                        // recorded 200 with an adjustment of 0 that now computes 230 adds 30.
                        selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + sct.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                        selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + sct.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity()));
                        selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + sct.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                        selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + sct.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip()));
                        selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + sct.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                        selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + sct.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                        selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + sct.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                        selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + sct.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                        selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + sct.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip()));
                        selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + sct.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + sct.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + sct.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + sct.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + sct.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip()));
                        selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + sct.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + sct.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + sct.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + sct.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + sct.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                        selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + sct.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + sct.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                        selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + sct.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                        selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + sct.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip()));
                        selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + sct.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + sct.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + sct.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                        selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + sct.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                        selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + sct.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + sct.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                        selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + sct.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                        selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + sct.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip()));
                        selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + sct.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                        selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + sct.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                        selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + sct.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip()));
                        selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + sct.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                        selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + sct.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                        selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + sct.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip()));
                        selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + sct.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + sct.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                        selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + sct.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                        selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + sct.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                        selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + sct.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity()));
                        selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + sct.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip()));
                        selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + sct.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                        selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + sct.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                        selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + sct.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + sct.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + sct.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + sct.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + sct.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + sct.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + sct.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                        selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + sct.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                        selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + sct.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                        selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + sct.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                        selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + sct.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                        selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + sct.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip()));
                        selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + sct.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                        selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + sct.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                        selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + sct.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip()));
						// Gratuity tax drift on the selection creator side.
						selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + sct.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                        // Delivery charge drift on the selection creator side.
                        selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + sct.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                    }
                }
            }
        }
    }

}
