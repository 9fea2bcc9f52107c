package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import java.util.TreeMap;

/**
 * Keeps the cash in out totals, the selection creator totals and their adjustments, and the
 * per-currency foreign cash figures. Every setter here sets updated only when the stored value
 * actually changes.
 */
public class CashInOut extends SerializableAdapter {

    /**
     * Holds the cash in out totals together with the foreign currency totals.
     */
    public static class CalculatedCashInOutTotals {
        /**
         * Both fields start non-null, so the no-argument wrapper can be compared with equals
         * straight away. The two-argument constructor stores whatever it is given, including null.
         */
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals, TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        public boolean equals(Object another) {
            // Same instance short-circuits to true. Otherwise both the totals and the whole
            // currency map must match by value, so one differing currency entry makes the wrappers
            // unequal.
            return this == another || another instanceof CalculatedCashInOutTotals &&
                    cashInOutTotals.equals(((CalculatedCashInOutTotals)another).cashInOutTotals) &&
                    foreignCurrencyTotals.equals(((CalculatedCashInOutTotals)another).foreignCurrencyTotals);
        }
    }

    /** The cash in out totals */
    protected CashInOutTotals totals = new CashInOutTotals();
    /** The cash in out totals of the selection creator */
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    /** The cash in out adjustment totals of the selection creator */
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();

    /** totals for foreign currency payments */
    protected TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();
    /** foreign currency cash tendered for adjustments, by currency code */
    protected TreeMap<String,Long> adjustmentForeignCurrencyTendered = new TreeMap<String, Long>();

    /**
     * Starts true, so a new record counts payments by the order creator until told otherwise.
     */
    protected boolean paymentsByOrderCreator = true;


    /**
     * Builds a fresh totals object from these amounts in this fixed order and hands it to the
     * object-taking setter. Callers pass arguments by position, so adding or moving a parameter
     * means changing every call site in the same order.
     */
    public void setCashInOutAdjustmentTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        setCashInOutAdjustmentTotals(t);
    }


    public CashInOutTotals getCashInOutSelectionCreatorTotals() {
        return selectionCreatorTotals;
    }

    protected void setCashInOutSelectionCreatorTotals(CashInOutTotals selectionCreatorTotals) {
        // The calculated cash out amount is compared on its own as well as through equals, so a
        // change in that amount alone still replaces the stored totals and marks the record
        // updated. A null argument is ignored and never clears the current totals.
        if (selectionCreatorTotals != null && (this.selectionCreatorTotals == null || !this.selectionCreatorTotals.equals(selectionCreatorTotals) || this.selectionCreatorTotals.getCalculatedCashOutAmount() != selectionCreatorTotals.getCalculatedCashOutAmount())) {
            this.selectionCreatorTotals = selectionCreatorTotals;
            // Setting updated only on a real change keeps repeated identical updates from marking
            // the record changed.
            updated = true;
        }
    }

    /**
     * Same layout as the adjustment overload, plus a final calculated cash out amount. A fresh
     * object is built on every call, so the change check in the protected setter decides whether
     * updated is set.
     */
    public void setCashInOutSelectionCreatorTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges, long calculatedCashOutAmount) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        // This is the only overload that carries a calculated cash out amount, and the protected
        // setter checks that value separately.
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        setCashInOutSelectionCreatorTotals(t);
    }

    public CashInOutTotals getCashInOutSelectionCreatorAdjustmentTotals() {
        return selectionCreatorAdjustmentTotals;
    }

    protected void setCashInOutSelectionCreatorAdjustmentTotals(CashInOutTotals selectionCreatorAdjustmentTotals) {
        // Unlike the creator totals setter, this one relies on equals alone, since the adjustment
        // overload never sets a calculated cash out amount. A null argument is ignored.
        if (selectionCreatorAdjustmentTotals != null && (this.selectionCreatorAdjustmentTotals == null || !this.selectionCreatorAdjustmentTotals.equals(selectionCreatorAdjustmentTotals))) {
            this.selectionCreatorAdjustmentTotals = selectionCreatorAdjustmentTotals;
            updated = true;
        }
    }

    /**
     * Same argument order as the other overloads, without the calculated cash out amount.
     */
    public void setCashInOutSelectionCreatorAdjustmentTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        setCashInOutSelectionCreatorAdjustmentTotals(t);
    }

    /**
     * Returns the live map, so edits through it skip the updated flag.
     */
    public TreeMap<String,ForeignCurrencyCashOutTotals> getForeignCurrencyTotals() {
        return foreignCurrencyTotals;
    }

    /**
     * Returns null when nothing has been recorded for this currency code.
     */
    public ForeignCurrencyCashOutTotals getForeignCurrencyTotals(String currencyCode) {
        return foreignCurrencyTotals.get(currencyCode);
    }

    protected void setForeignCurrencyCashOutTotals(String currencyCode, ForeignCurrencyCashOutTotals totals) {
        // Null totals are ignored rather than removing the currency. The map keeps the caller's
        // object, not a copy. A null currency code throws NullPointerException from the naturally
        // ordered TreeMap.
        if (totals != null && (foreignCurrencyTotals.get(currencyCode) == null || !foreignCurrencyTotals.get(currencyCode).equals(totals))) {
            foreignCurrencyTotals.put(currencyCode, totals);
            updated = true;
        }
    }

    /**
     * The caller's map is stored by reference, so later edits to it show up here without marking
     * the record updated. An empty map is accepted and clears every currency, but null is ignored.
     */
    protected void setForeignCurrencyCashOutTotals(TreeMap<String,ForeignCurrencyCashOutTotals> totals) {
        if (totals != null && (foreignCurrencyTotals == null || !foreignCurrencyTotals.equals(totals))) {
            foreignCurrencyTotals = totals;
            updated = true;
        }
    }

    /**
     * Builds a new totals object on every call. When it equals the stored entry for this currency,
     * nothing is replaced and updated stays as it was.
     */
    public void setForeignCurrencyCashOutTotals(String currencyCode, long cashTendered, long calculatedCashOutAmount, int cashOutCount, long cashOutAmount) {
        ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
        t.setCashTendered(cashTendered);
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        t.setCashOutCount(cashOutCount);
        t.setCashOutAmount(cashOutAmount);
        setForeignCurrencyCashOutTotals(currencyCode, t);
    }

    /**
     * Returns the live map, so edits through it skip the updated flag.
     */
    public TreeMap<String,Long> getAdjustmentForeignCurrencyTendered() {
        return adjustmentForeignCurrencyTendered;
    }

    /**
     * Returns null, not zero, when no adjustment has been tendered in this currency.
     */
    public Long getAdjustmentForeignCurrencyTendered(String currencyCode) {
        return adjustmentForeignCurrencyTendered.get(currencyCode);
    }

    /**
     * Replaces the whole adjustment map only when it differs by value. Null is ignored, so this
     * can never leave the field null.
     */
    protected void setAdjustmentForeignCurrencyTendered(TreeMap<String,Long> tendered) {
        if (tendered != null && (adjustmentForeignCurrencyTendered == null || !adjustmentForeignCurrencyTendered.equals(tendered))) {
            adjustmentForeignCurrencyTendered = tendered;
            updated = true;
        }
    }

    public void setAdjustmentForeignCurrencyTendered(String currencyCode, long cashTendered) {
        // A currency with no entry yet always counts as a change, even when the tendered amount is
        // zero.
        Long t = adjustmentForeignCurrencyTendered.get(currencyCode);
        // Unboxing to a primitive compares by value. Comparing two Long objects with == would
        // compare identity and could report a change when the amount is the same.
        if(t == null || t.longValue() != cashTendered) {
            adjustmentForeignCurrencyTendered.put(currencyCode, cashTendered);
            updated = true;
        }
    }

    public CalculatedCashInOutTotals getCalculatedTotals() {
        // The wrapper holds the same totals object and map as this record, not copies. Edits made
        // through it change this record without setting updated.
        CalculatedCashInOutTotals t = new CalculatedCashInOutTotals(totals, foreignCurrencyTotals);
        return t;
    }

    public boolean isPaymentsByOrderCreator() {
        return paymentsByOrderCreator;
    }

    /**
     * Sets updated only on a real change, so setting the same value twice leaves the record
     * unmarked.
     */
    public void setPaymentsByOrderCreator(boolean paymentsByOrderCreator) {
        if(this.paymentsByOrderCreator != paymentsByOrderCreator) {
            this.paymentsByOrderCreator = paymentsByOrderCreator;
            updated = true;
        }
    }
}
