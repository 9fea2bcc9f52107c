package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * One cash-in/cash-out record for a user or a cash drawer. The four totals objects are combined by
 * the getters below, and setters raise the inherited updated flag only when a value actually
 * changes.
 */
public class CashInOut extends SerializableAdapter {
    
    /**
     * Holds one long amount per tender kind and charge. Each field is restored by read from a
     * property of exactly the same name, so renaming a field means renaming its key too.
     */
    public static class CashInOutTotals extends MappableAdapter {
        protected long cashSubTotal = 0;
        protected long cashGratuity = 0;
        protected long cashGratuityInCashDrawer = 0;
        protected long cashTip = 0;        
        protected long cashTipInCashDrawer = 0;
        protected long nonCashSubTotal = 0;
        protected long nonCashSurcharge = 0;
        protected long nonCashGratuity = 0;
        protected long nonCashTip = 0;
        protected long nonCashDiscountAmount = 0;
        protected long creditSubTotal = 0;
        protected long creditSurcharge = 0;
        protected long creditGratuity = 0;
        protected long creditTip = 0;        
        protected long creditDiscountAmount = 0;
        protected long extCreditSubTotal = 0;
        protected long extCreditSurcharge = 0;
        protected long extCreditGratuity = 0;
        protected long extCreditTip = 0;        
        protected long extCreditDiscountAmount = 0;
        protected long debitSubTotal = 0;
        protected long debitGratuity = 0;
        protected long debitTip = 0;        
        protected long debitDiscountAmount = 0;
        protected long extDebitSubTotal = 0;
        protected long extDebitGratuity = 0;
        protected long extDebitTip = 0;        
        protected long extDebitDiscountAmount = 0;
        protected long couponSubTotal = 0;
        protected long couponGratuity = 0;
        protected long couponTip = 0;        
        protected long checkSubTotal = 0;
        protected long checkGratuity = 0;        
        protected long checkTip = 0;        
        protected long giftSubTotal = 0;
        protected long giftGratuity = 0;
        protected long giftTip = 0;        
        protected long extGiftSubTotal = 0;
        protected long extGiftGratuity = 0;
        protected long extGiftTip = 0;        
        protected long billSubTotal = 0;
        protected long billGratuity = 0;        
        protected long billTip = 0;        
        protected long roomChargeSubTotal = 0;
        protected long roomChargeGratuity = 0;
        protected long roomChargeTip = 0;        
        protected long onlineCreditSubTotal = 0;
        protected long onlineCreditSurcharge = 0;
        protected long onlineCreditGratuity = 0;
        protected long onlineCreditTip = 0;        
        protected long onlineCreditDiscountAmount = 0;
        protected long playCardSubTotal = 0;
        protected long playCardGratuity = 0;        
        protected long playCardTip = 0;        
        protected long nosherSubTotal = 0;
        protected long nosherGratuity = 0;
        protected long nosherTip = 0;
        protected long otherSubTotal = 0;
        protected long otherGratuity = 0;
        protected long otherTip = 0;
        protected long gratuityTaxAmount = 0;
        protected long deliveryCharges = 0;
        protected long calculatedCashOutAmount = 0;
    
        @Override
        public void read(final MappingFactory factory, final Map properties) throws Exception {
            // The inherited properties are read first, then each amount is read in turn.
            super.read(factory, properties);
            setCashSubTotal(factory.getLong(properties, "cashSubTotal"));
            setCashGratuity(factory.getLong(properties, "cashGratuity"));
            setCashGratuityInCashDrawer(factory.getLong(properties, "cashGratuityInCashDrawer"));
            setCashTip(factory.getLong(properties, "cashTip"));
            setCashTipInCashDrawer(factory.getLong(properties, "cashTipInCashDrawer"));
            setNonCashSubTotal(factory.getLong(properties, "nonCashSubTotal"));
            setNonCashSurcharge(factory.getLong(properties, "nonCashSurcharge"));
            setNonCashGratuity(factory.getLong(properties, "nonCashGratuity"));
            setNonCashTip(factory.getLong(properties, "nonCashTip"));
            setNonCashDiscountAmount(factory.getLong(properties, "nonCashDiscountAmount"));
            setCreditSubTotal(factory.getLong(properties, "creditSubTotal"));
            setCreditSurcharge(factory.getLong(properties, "creditSurcharge"));            
            setCreditGratuity(factory.getLong(properties, "creditGratuity"));            
            setCreditTip(factory.getLong(properties, "creditTip"));            
            setCreditDiscountAmount(factory.getLong(properties, "creditDiscountAmount"));            
            setExtCreditSubTotal(factory.getLong(properties, "extCreditSubTotal"));
            setExtCreditSurcharge(factory.getLong(properties, "extCreditSurcharge"));            
            setExtCreditGratuity(factory.getLong(properties, "extCreditGratuity"));            
            setExtCreditTip(factory.getLong(properties, "extCreditTip"));            
            setExtCreditDiscountAmount(factory.getLong(properties, "extCreditDiscountAmount"));
            setDebitSubTotal(factory.getLong(properties, "debitSubTotal"));
            setDebitGratuity(factory.getLong(properties, "debitGratuity"));            
            setDebitTip(factory.getLong(properties, "debitTip"));            
            setDebitDiscountAmount(factory.getLong(properties, "debitDiscountAmount"));
            setExtDebitSubTotal(factory.getLong(properties, "extDebitSubTotal"));
            setExtDebitGratuity(factory.getLong(properties, "extDebitGratuity"));            
            setExtDebitTip(factory.getLong(properties, "extDebitTip"));            
            setExtDebitDiscountAmount(factory.getLong(properties, "extDebitDiscountAmount"));
            setCouponSubTotal(factory.getLong(properties, "couponSubTotal"));
            setCouponGratuity(factory.getLong(properties, "couponGratuity"));            
            setCouponTip(factory.getLong(properties, "couponTip"));            
            setCheckSubTotal(factory.getLong(properties, "checkSubTotal"));
            setCheckGratuity(factory.getLong(properties, "checkGratuity"));            
            setCheckTip(factory.getLong(properties, "checkTip"));            
            setGiftSubTotal(factory.getLong(properties, "giftSubTotal"));
            setGiftGratuity(factory.getLong(properties, "giftGratuity"));            
            setGiftTip(factory.getLong(properties, "giftTip"));            
            setExtGiftSubTotal(factory.getLong(properties, "extGiftSubTotal"));
            setExtGiftGratuity(factory.getLong(properties, "extGiftGratuity"));            
            setExtGiftTip(factory.getLong(properties, "extGiftTip"));            
            setBillSubTotal(factory.getLong(properties, "billSubTotal"));
            setBillGratuity(factory.getLong(properties, "billGratuity"));            
            setBillTip(factory.getLong(properties, "billTip"));            
            setRoomChargeSubTotal(factory.getLong(properties, "roomChargeSubTotal"));
            setRoomChargeGratuity(factory.getLong(properties, "roomChargeGratuity"));            
            setRoomChargeTip(factory.getLong(properties, "roomChargeTip"));            
            setOnlineCreditSubTotal(factory.getLong(properties, "onlineCreditSubTotal"));
            setOnlineCreditSurcharge(factory.getLong(properties, "onlineCreditSurcharge"));            
            setOnlineCreditGratuity(factory.getLong(properties, "onlineCreditGratuity"));            
            setOnlineCreditTip(factory.getLong(properties, "onlineCreditTip"));            
            setOnlineCreditDiscountAmount(factory.getLong(properties, "onlineCreditDiscountAmount"));
            setPlayCardSubTotal(factory.getLong(properties, "playCardSubTotal"));
            setPlayCardGratuity(factory.getLong(properties, "playCardGratuity"));            
            setPlayCardTip(factory.getLong(properties, "playCardTip"));            
            setNosherSubTotal(factory.getLong(properties, "nosherSubTotal"));
            setNosherGratuity(factory.getLong(properties, "nosherGratuity"));            
            setNosherTip(factory.getLong(properties, "nosherTip"));
            setOtherSubTotal(factory.getLong(properties, "otherSubTotal"));
            setOtherGratuity(factory.getLong(properties, "otherGratuity"));            
            setOtherTip(factory.getLong(properties, "otherTip"));
            setGratuityTaxAmount(factory.getLong(properties, "gratuityTaxAmount"));
            setDeliveryCharges(factory.getLong(properties, "deliveryCharges"));
            setCalculatedCashOutAmount(factory.getLong(properties, "calculatedCashOutAmount"));
        }        
    }
    
    protected Store store = null;
    protected CashDrawer cashDrawer = null;
    protected Date cashInDate = null;
    protected int cashOutCount = 0;
    protected Date cashOutDate = null;
    /**
     * Keyed by currency code, as the getCashOutBreakDownCurrencyCodes accessor exposes.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<>();
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown = new TreeMap<>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered = new TreeMap<>();
    /**
     * When true, the getters report the selection-creator totals instead of the plain totals.
     * Either way, the matching adjustment totals are added on.
     */
    protected boolean gratuityAndTipBySelectionCreator = false;
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<>();
    protected String tipPoolRemoteId = null;
    protected String tipPoolName = null;
    protected long tipPoolCashTipTotal = 0;
    protected int tipPoolWeight = 0;
    protected boolean tipPoolTimeBased = false;
    protected String tipPoolTimeBasedGroup = null;
    protected long creditCardDiscountRate = 0;
    protected long onlineCreditCardDiscountRate = 0;
    protected long debitCardDiscountRate = 0;
    /**
     * The home currency. The foreign-currency code set excludes it, and setCurrencyCode ignores
     * null, so this field is never null.
     */
    protected String currencyCode = "USD";
    protected boolean roundCashDue = false;

    
    /**
     * Both branches add the adjustment totals to the base totals. A stored adjustment of -200
     * against 1500 reports 1300.
     */
    public long getPlayCardTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardTip() + selectionCreatorAdjustmentTotals.getPlayCardTip() : totals.getPlayCardTip() + adjustmentTotals.getPlayCardTip(); }
    
    /**
     * Built from the three combined getters, so it follows the same selection-creator switch.
     */
    public long getPlayCardTotal() { return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip(); }    
    
    public long getNosherSubTotal() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherSubTotal() + selectionCreatorAdjustmentTotals.getNosherSubTotal() : totals.getNosherSubTotal() + adjustmentTotals.getNosherSubTotal(); }
    
    public long getNosherGratuity() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherGratuity() + selectionCreatorAdjustmentTotals.getNosherGratuity() : totals.getNosherGratuity() + adjustmentTotals.getNosherGratuity(); }
    
    public long getNosherTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherTip() + selectionCreatorAdjustmentTotals.getNosherTip() : totals.getNosherTip() + adjustmentTotals.getNosherTip(); }
    
    public long getNosherTotal() { return getNosherSubTotal() + getNosherGratuity() + getNosherTip(); }    

    public long getOtherSubTotal() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherSubTotal() + selectionCreatorAdjustmentTotals.getOtherSubTotal() : totals.getOtherSubTotal() + adjustmentTotals.getOtherSubTotal(); }
    
    public long getOtherGratuity() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherGratuity() + selectionCreatorAdjustmentTotals.getOtherGratuity() : totals.getOtherGratuity() + adjustmentTotals.getOtherGratuity(); }
    
    public long getOtherTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherTip() + selectionCreatorAdjustmentTotals.getOtherTip() : totals.getOtherTip() + adjustmentTotals.getOtherTip(); }
    
    public long getOtherTotal() { return getOtherSubTotal() + getOtherGratuity() + getOtherTip(); }    
    
    public long getGratuityTaxAmount() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGratuityTaxAmount() + selectionCreatorAdjustmentTotals.getGratuityTaxAmount() : totals.getGratuityTaxAmount() + adjustmentTotals.getGratuityTaxAmount(); }

    public long getDeliveryCharges() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDeliveryCharges() + selectionCreatorAdjustmentTotals.getDeliveryCharges() : totals.getDeliveryCharges() + adjustmentTotals.getDeliveryCharges(); }
    
    /**
     * Any nonzero cashOutCount counts here, including -1, which the postponed checks treat as
     * postponed. So a postponed drawer cash-out also reports true.
     */
    public boolean isCashDrawerCashOut() { return cashOutDate != null && cashDrawer != null && cashOutCount != 0; }

    /**
     * Postponement is checked per currency. For the home currency, cashOutCount == -1 decides it.
     * Otherwise the foreign totals entry decides it, and a code with no entry is not postponed. A
     * null code is not accepted, because TreeMap.get(null) throws NullPointerException under
     * natural ordering.
     */
    public boolean isCashDrawerCashOutPostponed(final String currencyCode) { 
        boolean postponed = false;
        if (cashOutDate != null && cashDrawer != null) {
            // When the home code matches but the count is not -1, evaluation still falls through
            // to the foreign totals lookup for that same code.
            if (this.currencyCode.equals(currencyCode) && cashOutCount == -1) {
                postponed = true;
            } else {            
                final ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
                postponed = fct == null ? false : fct.isCashDrawerCashOutPostponed();
            }
        }
        return postponed;
    }

    /**
     * True if the home count is -1, or if any currency configured on the store is postponed.
     * Reaching the loop requires store to be non-null.
     */
    public boolean isCashDrawerCashOutPostponed() { 
        boolean postponed = false;        
        if (cashOutDate != null && cashDrawer != null) {
            if (this.cashOutCount == -1) {
                postponed = true;
            } else {
                for (final String cc : store.getCurrencyCodes()) {
                    if (isCashDrawerCashOutPostponed(cc)) {
                        postponed = true;
                        break;
                    }
                }
            }
        }
        return postponed;
    }
    
    /**
     * A count of 0 with a drawer and a cash-out date marks a deassignment, not a cash-out.
     */
    public boolean isCashDrawerDeassignment() { return cashOutDate != null && cashDrawer != null && cashOutCount == 0; }
    
    /**
     * A record with no drawer belongs to a user, so any cash-out date makes it a user cash-out.
     */
    public boolean isUserCashOut() { return cashOutDate != null && cashDrawer == null; }

    public String getTipPoolRemoteId() { return tipPoolRemoteId; }
    
    /**
     * A null argument is ignored, so this setter cannot clear the id. The same applies to the
     * other String setters here.
     */
    public void setTipPoolRemoteId(final String tipPoolRemoteId) {
        if (tipPoolRemoteId != null && (this.tipPoolRemoteId == null || !this.tipPoolRemoteId.equals(tipPoolRemoteId))) {
            this.tipPoolRemoteId = tipPoolRemoteId;
            updated = true;
        }
    }
    
    public String getTipPoolName() { return tipPoolName; }
    
    public void setTipPoolName(final String tipPoolName) {
        if (tipPoolName != null && (this.tipPoolName == null || !this.tipPoolName.equals(tipPoolName))) {
            this.tipPoolName = tipPoolName;
            updated = true;
        }
    }

    public long getTipPoolCashTipTotal() { return tipPoolCashTipTotal; }
    
    public void setTipPoolCashTipTotal(final long tipPoolCashTipTotal) {
        if (this.tipPoolCashTipTotal != tipPoolCashTipTotal) {
            this.tipPoolCashTipTotal = tipPoolCashTipTotal;
            updated = true;
        }
    }
    
    public int getTipPoolWeight() { return tipPoolWeight; }
    
    public void setTipPoolWeight(final int tipPoolWeight) {
        if (this.tipPoolWeight != tipPoolWeight) {
            this.tipPoolWeight = tipPoolWeight;
            updated = true;
        }
    }

    public boolean isTipPoolTimeBased() { return tipPoolTimeBased; }

    public boolean isActiveTipPool() { 
        // && binds tighter than ||. A user who has cashed out stays active only in a time-based
        // pool with weight 0, while a user who has not cashed out is active in any pool with a
        // non-empty id.
        return cashDrawer == null && tipPoolRemoteId != null && tipPoolRemoteId.length() > 0 && (cashOutDate == null || tipPoolWeight == 0 && tipPoolTimeBased); 
    }

    public void setTipPoolTimeBased(final boolean tipPoolTimeBased) {
        if (this.tipPoolTimeBased != tipPoolTimeBased) {
            this.tipPoolTimeBased = tipPoolTimeBased;
            updated = true;
        }
    }
    
    public String getTipPoolTimeBasedGroup() { return tipPoolTimeBasedGroup; }
    
    public void setTipPoolTimeBasedGroup(final String tipPoolTimeBasedGroup) {
        if (tipPoolTimeBasedGroup != null && (this.tipPoolTimeBasedGroup == null || !this.tipPoolTimeBasedGroup.equals(tipPoolTimeBasedGroup))) {
            this.tipPoolTimeBasedGroup = tipPoolTimeBasedGroup;
            updated = true;
        }
    }

    /**
     * An empty id counts the same as no pool.
     */
    public boolean hasTipPool() { return tipPoolRemoteId != null && tipPoolRemoteId.length() > 0; }
    
    
    /**
     * This is a strict interval-overlap test, and an open shift (no cash-out date) reaches to the
     * end of time. Example: cash-in 10:00, cash-out 14:00, window 14:00–18:00 gives false, because
     * 14:00 > 14:00 fails. Without a cash-in date the result is always false. start and end must
     * be non-null.
     */
    public boolean isPartOfTipPool(final Date start, final Date end) { 
        return cashInDate != null && cashInDate.getTime() < end.getTime() && (cashOutDate == null || cashOutDate.getTime() > start.getTime());
    }

    public long getCreditCardDiscountRate() { return creditCardDiscountRate; }
    
    public void setCreditCardDiscountRate(final long creditCardDiscountRate) {
        if (this.creditCardDiscountRate != creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
            updated = true;
        }
    }

    public long getOnlineCreditCardDiscountRate() { return onlineCreditCardDiscountRate; }
    
    public void setOnlineCreditCardDiscountRate(final long onlineCreditCardDiscountRate) {
        if (this.onlineCreditCardDiscountRate != onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
            updated = true;
        }
    }

    public long getDebitCardDiscountRate() { return debitCardDiscountRate; }
    
    public void setDebitCardDiscountRate(final long debitCardDiscountRate) {
        if (this.debitCardDiscountRate != debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
            updated = true;
        }
    }

    public String getCurrencyCode() { return currencyCode; }
    
    public void setCurrencyCode(final String currencyCode) {
        // Null is ignored, and only a real change marks the record updated.
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }
    
    /**
     * Returns a new sorted set that is the union of every currency seen in foreign totals, foreign
     * adjustments and petty cash, minus the home currency. Changing it does not touch the maps.
     */
    public Set<String> getForeignCurrencyCodes() {
        final TreeSet<String> set = new TreeSet<>(foreignCurrencyTotals.keySet());
        set.addAll(adjustmentForeignCurrencyTendered.keySet());
        set.addAll(pettyCash.keySet());
        set.remove(currencyCode);
        return set;
    }
    
    /**
     * This is the live key view of the TreeMap, so removing a code through it removes that
     * currency's breakdown.
     */
    public Set<String> getCashOutBreakDownCurrencyCodes() { return cashOutBreakDown.keySet(); }
    
    public Set<String> getCashOutRecoverShortageBreakDownCurrencyCodes() { return cashOutRecoverShortageBreakDown.keySet(); }

    public Set<String> getPettyCashCurrencyCodes() { return pettyCash.keySet(); }
    
    /**
     * Only the first non-void payment of the order, in getPayments order, is eligible. This keeps
     * order and seat counts from being counted once per split payment. If every payment is void,
     * nothing is eligible.
     */
    public static boolean isEligibleForOrderAndSeatCount(final Payment payment) {
        boolean eligible = false;
        for (final Payment p : payment.getOrder().getPayments()) {
            if (!p.isVoid()) {
                eligible = payment.equals(p);
                break;
            }
        }
        return eligible;
    }
    
    /**
     * The order's whole suggested gratuity tax is attributed to its first non-void payment that
     * carries a gratuity, and every other payment gets 0. Example: two payments with gratuity and
     * a suggested tax of 50 give 50 to the first and 0 to the second, so the tax is not counted
     * twice.
     */
    public static long getGratuityTaxAmount(final Payment payment) {
        boolean match = false;
        long gratuityTaxAmount = 0;
        // The order must tax gratuity, and this payment must be non-void with a nonzero gratuity,
        // before any matching is done.
        if (!payment.isVoid() && payment.getGratuity() != 0 && payment.getOrder().isTaxGratuity()) {
            gratuityTaxAmount = payment.getOrder().getGratuitySuggestedTax();
            // With no suggested tax there is nothing to attribute, so the search is skipped and 0
            // is returned.
            if (gratuityTaxAmount != 0) {
                
                for (final Payment p : payment.getOrder().getPayments()) {
                    if (!p.isVoid() && p.getGratuity() != 0) {
                        // The loop stops at the first qualifying payment, so match is true only
                        // when that payment is this one.
                        match = payment.equals(p);
                        break;
                    }
                }
                
            }
        }
        return match ? gratuityTaxAmount : 0;
    }
    
    
    public boolean isRoundCashDue() { return roundCashDue; }

    public void setRoundCashDue(final boolean roundCashDue) {
        if (this.roundCashDue != roundCashDue) {
            this.roundCashDue = roundCashDue;
            updated = true;
        }
    }
    
}
