package com.selnoto;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the cash-in and cash-out figures for one record. The setters set the inherited updated
 * flag only when a stored value really changes. They ignore null, so a field set once can never be
 * cleared through them.
 */
public class CashInOut extends SerializableAdapter {
    protected Terminal cashInTerminal = null;
    protected User cashInForcedBy = null;
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<>();
    protected int cashOutCount = 0;
    protected long cashOutAmount = 0;
    protected Date cashOutDate = null;
    protected Terminal cashOutTerminal = null;
    protected User cashOutForcedBy = null;
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<>();
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown = new TreeMap<>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<>();
    
    /**
     * The serialized flags start true, so a fresh record with empty breakdowns does not report
     * them as new. Every set, add or clear turns the matching flag false.
     */
    protected boolean cashInBreakDownSerialized = true;
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;

    public Terminal getCashInTerminal() {
        return cashInTerminal;
    }

    public void setCashInTerminal(Terminal cashInTerminal) {
        if(cashInTerminal != null && (this.cashInTerminal == null || !this.cashInTerminal.equals(cashInTerminal))) {
            this.cashInTerminal = cashInTerminal;
            this.updated = true;
        }
    }

    public User getCashInForcedBy() {
        return cashInForcedBy;
    }

    public void setCashInForcedBy(User cashInForcedBy) {
        if(cashInForcedBy != null && (this.cashInForcedBy == null || !this.cashInForcedBy.equals(cashInForcedBy))) {
            this.cashInForcedBy = cashInForcedBy;
            this.updated = true;
        }
    }

    /**
     * Sums denomination times count, e.g. {100=2, 500=3} gives 100*2 + 500*3 = 1700. An empty map
     * gives 0. A null count fails on unboxing.
     */
    public static long getBreakDownTotal(TreeMap<Long, Integer> breakDown) {
        long total = 0;
        for(Long amount : breakDown.keySet()) {
            Integer count = breakDown.get(amount);
            total += (amount*count);
        }
        return total;
    }

    public TreeMap<Long, Integer> getCashInBreakDown() {
        return cashInBreakDown;
    }

    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        // An empty map is ignored; use clearCashInBreakDown to empty it. The caller's map is kept
        // by reference, so later changes to it show up here without setting any flag.
        if(cashInBreakDown != null && cashInBreakDown.size() > 0 &&
                (this.cashInBreakDown == null || !this.cashInBreakDown.equals(cashInBreakDown))) {
            this.cashInBreakDown = cashInBreakDown;
            updated = true;
            cashInBreakDownSerialized = false;
        }
    }

    public void addCashInBreakDown(long amount, int count) {
        // Replaces the count for an existing amount rather than adding to it. Adding (500, 2) and
        // then (500, 3) leaves 3, not 5.
        cashInBreakDown.put(amount, count);
        updated = true;
        cashInBreakDownSerialized = false;
    }

    public void clearCashInBreakDown() {
        cashInBreakDown.clear();
        updated = true;
        cashInBreakDownSerialized = false;
    }

    /**
     * True once the cash-in breakdown has changed since the flag was last true.
     */
    public boolean isCashInBreakDownNew() {
        return !cashInBreakDownSerialized;
    }

    public long getCalculatedCashOutAmount() {
        return totals.getCalculatedCashOutAmount();
    }

    public long getCalculatedCashOutAmount(String currencyCode) {
        // A currency with no totals entry yields 0 rather than failing.
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCalculatedCashOutAmount();
    }

    public void setCalculatedCashOutAmount(String currencyCode, long calculatedCashOutAmount) {
        // Creates the totals entry for the currency on first use and then stores the amount in it.
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        if(fct == null) {
            fct = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, fct);
        }
        fct.setCalculatedCashOutAmount(calculatedCashOutAmount);
    }

    public long getSelectionCreatorCalculatedCashOutAmount() {
        return selectionCreatorTotals.getCalculatedCashOutAmount();
    }

    public int getCashOutCount() {
        return cashOutCount;
    }

    public int getCashOutCount(String currencyCode) {
        // A currency with no totals entry yields 0.
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCashOutCount();
    }

    public void setCashOutCount(int cashOutCount) {
        // The count only moves upward. A lower positive value is dropped, and -1 is the one way to
        // lower it. Setting -1 always marks the record updated, even when the count is already -1.
        if(this.cashOutCount < cashOutCount || cashOutCount == -1) {
            this.cashOutCount = cashOutCount;
            this.updated = true;
        }
    }

    public long getCashOutAmount() {
        return cashOutAmount;
    }

    public long getCashOutAmount(String currencyCode) {
        // A currency with no totals entry yields 0.
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCashOutAmount();
    }

    public void setCashOutAmount(long cashOutAmount) {
        // Zero is ignored, so the cash-out amount can never be reset to 0 through this setter.
        if(this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
            this.cashOutAmount = cashOutAmount;
            this.updated = true;
        }
    }

    public Date getCashOutDate() {
        return cashOutDate;
    }

    public void setCashOutDate(Date cashOutDate) {
        if(cashOutDate != null) {
            // Milliseconds are dropped before comparing. Two dates within the same second
            // therefore count as equal and do not mark the record updated.
            Date date = DateUtils.stripMillis(cashOutDate);
            if(this.cashOutDate == null || !this.cashOutDate.equals(date)) {
                this.cashOutDate = date;
                this.updated = true;
            }
        }
    }

    public Terminal getCashOutTerminal() {
        return cashOutTerminal;
    }

    public void setCashOutTerminal(Terminal cashOutTerminal) {
        if(cashOutTerminal != null && (this.cashOutTerminal == null || !this.cashOutTerminal.equals(cashOutTerminal))) {
            this.cashOutTerminal = cashOutTerminal;
            this.updated = true;
        }
    }

    public User getCashOutForcedBy() {
        return cashOutForcedBy;
    }

    public void setCashOutForcedBy(User cashOutForcedBy) {
        if(cashOutForcedBy != null && (this.cashOutForcedBy == null || !this.cashOutForcedBy.equals(cashOutForcedBy))) {
            this.cashOutForcedBy = cashOutForcedBy;
            this.updated = true;
        }
    }

    public TreeMap<String, TreeMap<Long, Integer>> getCashOutBreakDownByCurrencyCode() {
        // Copies only the outer map. The per-currency maps inside are still the stored ones, so
        // editing them changes this record.
        return new TreeMap<>(cashOutBreakDown);
    }

    public TreeMap<Long, Integer> getCashOutBreakDown(String currencyCode) {
        // Returns the stored map itself, or null when no breakdown exists for the currency.
        return cashOutBreakDown.get(currencyCode);
    }

    public void setCashOutBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutBreakDown) {
        TreeMap<Long, Integer> cobd = this.cashOutBreakDown.get(currencyCode);
        // An empty map leaves that currency's breakdown as it was. Only the given currency's entry
        // is replaced.
        if(cashOutBreakDown != null && cashOutBreakDown.size() > 0 &&
                (cobd == null || !cobd.equals(cashOutBreakDown))) {
            this.cashOutBreakDown.put(currencyCode, cashOutBreakDown);
            updated = true;
            cashOutBreakDownSerialized = false;
        }
    }

    public void addCashOutBreakDown(String currencyCode, long amount, int count) {
        // The currency's map is created on first use. An existing count for the same amount is
        // overwritten, not summed.
        TreeMap<Long, Integer> cobd = cashOutBreakDown.get(currencyCode);
        if(cobd == null) {
            cobd = new TreeMap<>();
            cashOutBreakDown.put(currencyCode, cobd);
        }
        cobd.put(amount, count);
        updated = true;
        cashOutBreakDownSerialized = false;
    }

    public void clearCashOutBreakDown() {
        cashOutBreakDown.clear();
        updated = true;
        cashOutBreakDownSerialized = false;
    }

    public boolean isCashOutBreakDownNew() {
        return !cashOutBreakDownSerialized;
    }

    public TreeMap<String, TreeMap<Long, Integer>> getCashOutRecoverShortageBreakDownByCurrencyCode() {
        return new TreeMap<>(cashOutRecoverShortageBreakDown);
    }

    public TreeMap<Long, Integer> getCashOutRecoverShortageBreakDown(String currencyCode) {
        return cashOutRecoverShortageBreakDown.get(currencyCode);
    }

    public void setCashOutRecoverShortageBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutRecoverShortageBreakDown) {
        TreeMap<Long, Integer> cobd = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        // Same rules as setCashOutBreakDown: empty input is ignored and only this currency's entry
        // is replaced.
        if(cashOutRecoverShortageBreakDown != null && cashOutRecoverShortageBreakDown.size() > 0 &&
                (cobd == null || !cobd.equals(cashOutRecoverShortageBreakDown))) {
            this.cashOutRecoverShortageBreakDown.put(currencyCode, cashOutRecoverShortageBreakDown);
            updated = true;
            cashOutRecoverShortageBreakDownSerialized = false;
        }
    }

    public void addCashOutRecoverShortageBreakDown(String currencyCode, long amount, int count) {
        // The currency's map is created on first use. An existing count for the same amount is
        // overwritten.
        TreeMap<Long, Integer> cobd = cashOutRecoverShortageBreakDown.get(currencyCode);
        if(cobd == null) {
            cobd = new TreeMap<>();
            cashOutRecoverShortageBreakDown.put(currencyCode, cobd);
        }
        cobd.put(amount, count);
        updated = true;
        cashOutRecoverShortageBreakDownSerialized = false;
    }

    public void clearCashOutRecoverShortageBreakDown() {
        cashOutRecoverShortageBreakDown.clear();
        updated = true;
        cashOutRecoverShortageBreakDownSerialized = false;
    }

    public boolean isCashOutRecoverShortageBreakDownNew() {
        return !cashOutRecoverShortageBreakDownSerialized;
    }

    /**
     * Adds only the petty cash entries flagged as interim deposits. getPettyCashTotal adds the
     * rest, so each entry lands in exactly one of the two totals. An unknown currency gives 0.
     */
    public long getInterimDepositTotal(String currencyCode) {
        long interimDepositTotal = 0;
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p != null) {
            for(CashInOutPettyCash pc : p) {
                if(pc.isInterimDeposit()) {
                    interimDepositTotal += pc.getAmount();
                }
            }
        }
        return interimDepositTotal;
    }

    /**
     * Adds the entries that are not interim deposits. An unknown currency gives 0.
     */
    public long getPettyCashTotal(String currencyCode) {
        long pettyCashTotal = 0;
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p != null) {
            for(CashInOutPettyCash pc : p) {
                if(!pc.isInterimDeposit()) {
                    pettyCashTotal += pc.getAmount();
                }
            }
        }
        return pettyCashTotal;
    }

    public CashInOutTotals getCashInOutTotals() {
        return totals;
    }

    protected void setCashInOutTotals(CashInOutTotals totals) {
        // equals() does not compare the calculated cash out amount, so it is checked separately
        if(totals != null && (this.totals == null || !this.totals.equals(totals) ||
                this.totals.getCalculatedCashOutAmount() != totals.getCalculatedCashOutAmount())) {
            this.totals = totals;
            updated = true;
        }
    }

    /**
     * Builds a new totals object from every figure and hands it to the protected setter. That
     * setter replaces the stored totals only when the new ones differ.
     */
    public void setCashInOutTotals(long cashSubTotal, long cashGratuity,
            long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer,long nonCashSubTotal,
            long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount,
            long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip,
            long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge,
            long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount,long debitSubTotal,
            long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal,
            long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount,long couponSubTotal,
            long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip,
            long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal,
            long extGiftGratuity, long extGiftTip,long billSubTotal, long billGratuity, long billTip,
            long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip,
            long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity,
            long onlineCreditTip, long onlineCreditDiscountAmount,long playCardSubTotal,
            long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity,
            long nosherTip, long otherSubTotal, long otherGratuity, long otherTip,
            long gratuityTaxAmount, long deliveryCharges, long calculatedCashOutAmount) {
        // Setting a fresh object, rather than editing the stored one, lets the protected setter
        // compare the old totals against the new ones.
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
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        setCashInOutTotals(t);
    }

    public CashInOutTotals getCashInOutAdjustmentTotals() {
        return adjustmentTotals;
    }

    protected void setCashInOutAdjustmentTotals(CashInOutTotals adjustmentTotals) {
        // Unlike setCashInOutTotals, only equals() is used here. The calculated cash-out amount is
        // not compared separately.
        if(adjustmentTotals != null && (this.adjustmentTotals == null || !this.adjustmentTotals.equals(adjustmentTotals))) {
            this.adjustmentTotals = adjustmentTotals;
            updated = true;
        }
    }

}
