package com.selnoto;
import com.selnoto.db.SerializableAdapter;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/*
 * Cash, non-cash, credit, debit, coupon, check, gift, bill, room charge, online credit and
 * play card accessors that read the running totals, plus the petty cash accessors and the
 * release and empty-state checks.
 */
public class CashInOut extends SerializableAdapter {

    /**
     * This is the reference that hasZeroTotals and hasAdjustments compare against with equals.
     * Changing its contents would change what both checks report for every instance.
     */
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();
    /**
     * The four totals form two pairs, the overall pair and the selection creator pair. Every
     * accessor reads exactly one pair, chosen by the flag below, and never mixes them.
     */
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    // When set, the accessors read the selection creator's totals instead of the overall ones
    protected boolean gratuityAndTipBySelectionCreator = false;
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<>();
    /**
     * This is keyed by currency code and kept sorted so the merged petty cash list comes out in a
     * stable order. Null keys are not allowed.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<>();

    /**
     * An unknown currency code gives an empty list, never null. A null code throws
     * NullPointerException, because the TreeMap uses natural key ordering.
     */
    public Iterable<CashInOutPettyCash> getPettyCash(String currencyCode) {
        Vector<CashInOutPettyCash> pc = pettyCash.get(currencyCode);
        if(pc == null) {
            pc = new Vector<>();
        }
        // The returned Vector is a new list, so adding or removing entries in it leaves the stored
        // list unchanged. The entries themselves are the same objects.
        return new Vector<>(pc);
    }

    /**
     * The entries of all currencies are merged in ascending currency code order, following the
     * TreeMap. Within each currency the stored order is kept. The result is a new list, but it
     * holds the same entry objects.
     */
    public Iterable<CashInOutPettyCash> getPettyCash() {
        Vector<CashInOutPettyCash> pc = new Vector<>();
        for(Vector<CashInOutPettyCash> value : pettyCash.values()) {
            pc.addAll(value);
        }
        return pc;
    }

    @SuppressWarnings("unused")
    private void setPettyCash(Iterable<CashInOutPettyCash> pc) {
        for(CashInOutPettyCash cashInOutPettyCash : pc) {
            add(cashInOutPettyCash);
        }
    }
    
    @Override
    public void release() {
        removeAllPayments();
        removeAllPettyCash();
    }

    /**
     * This looks only at the payment maps and petty cash, never at the totals. It can therefore
     * disagree with hasZeroTotals, for example when entries exist but their amounts cancel out.
     */
    public boolean isEmpty() {
        return paymentsSubTotal.isEmpty() && 
                paymentsGratuityAndTip.isEmpty() &&
                pettyCash.isEmpty();
    }

    /**
     * Only the pair chosen by gratuityAndTipBySelectionCreator is checked, so nonzero amounts in
     * the other pair still give true. Both the base and the adjustment totals of that pair must
     * equal ZERO_TOTALS.
     */
    public boolean hasZeroTotals() {
        return (!gratuityAndTipBySelectionCreator 
                && totals.equals(ZERO_TOTALS) 
                && adjustmentTotals.equals(ZERO_TOTALS))
                || 
                (gratuityAndTipBySelectionCreator 
                && selectionCreatorTotals.equals(ZERO_TOTALS) 
                && selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS));
    }

    /**
     * Only the adjustment totals of the active pair count. Nonzero base totals alone never make
     * this true.
     */
    public boolean hasAdjustments() {
        return (!gratuityAndTipBySelectionCreator 
                && !adjustmentTotals.equals(ZERO_TOTALS))
                ||
                (gratuityAndTipBySelectionCreator 
                && !selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS));
    }

    /**
     * Each accessor adds the adjustment totals to the base totals of the same pair, with no
     * replacement. For example, base 5000 and adjustment -200 give 4800. The sums are plain long
     * additions and wrap silently on overflow.
     */
    public long getCashSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashSubTotal() + selectionCreatorAdjustmentTotals.getCashSubTotal()) : (totals.getCashSubTotal() + adjustmentTotals.getCashSubTotal());
    }

    public long getCashGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashGratuity() + selectionCreatorAdjustmentTotals.getCashGratuity()) : (totals.getCashGratuity() + adjustmentTotals.getCashGratuity());
    }

    /**
     * The in-drawer gratuity is a separate figure from getCashGratuity, and getCashTotal adds
     * both.
     */
    public long getCashGratuityInCashDrawer() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashGratuityInCashDrawer() + selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()) : (totals.getCashGratuityInCashDrawer() + adjustmentTotals.getCashGratuityInCashDrawer());
    }

    public long getCashTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashTip() + selectionCreatorAdjustmentTotals.getCashTip()) : (totals.getCashTip() + adjustmentTotals.getCashTip());
    }

    public long getCashTipInCashDrawer() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashTipInCashDrawer() + selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()) : (totals.getCashTipInCashDrawer() + adjustmentTotals.getCashTipInCashDrawer());
    }

    /**
     * Gratuity and tip are each counted twice over, once as the plain part and once as the
     * in-drawer part, and all four are added to the subtotal. For example, 1000 + 150 + 0 + 200 +
     * 50 gives 1400. Every term already includes the active adjustment.
     */
    public long getCashTotal() {
        return getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer();
    }

    public long getNonCashSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashSubTotal() + selectionCreatorAdjustmentTotals.getNonCashSubTotal()) : (totals.getNonCashSubTotal() + adjustmentTotals.getNonCashSubTotal());
    }

    public long getNonCashSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashSurcharge() + selectionCreatorAdjustmentTotals.getNonCashSurcharge()) : (totals.getNonCashSurcharge() + adjustmentTotals.getNonCashSurcharge());
    }

    public long getNonCashGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashGratuity() + selectionCreatorAdjustmentTotals.getNonCashGratuity()) : (totals.getNonCashGratuity() + adjustmentTotals.getNonCashGratuity());
    }

    public long getNonCashTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashTip() + selectionCreatorAdjustmentTotals.getNonCashTip()) : (totals.getNonCashTip() + adjustmentTotals.getNonCashTip());
    }

    public long getNonCashDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashDiscountAmount() + selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()) : (totals.getNonCashDiscountAmount() + adjustmentTotals.getNonCashDiscountAmount());
    }

    /**
     * The surcharge is added but getNonCashDiscountAmount is not used here. For example, 2000 + 60
     * + 0 + 300 gives 2360, whatever the discount amount is.
     */
    public long getNonCashTotal() {
        return getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip();
    }

    public long getCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditSubTotal() + selectionCreatorAdjustmentTotals.getCreditSubTotal()) : (totals.getCreditSubTotal() + adjustmentTotals.getCreditSubTotal());
    }

    public long getCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditSurcharge() + selectionCreatorAdjustmentTotals.getCreditSurcharge()) : (totals.getCreditSurcharge() + adjustmentTotals.getCreditSurcharge());
    }


    public long getCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditGratuity() + selectionCreatorAdjustmentTotals.getCreditGratuity()) : (totals.getCreditGratuity() + adjustmentTotals.getCreditGratuity());
    }

    public long getCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditTip() + selectionCreatorAdjustmentTotals.getCreditTip()) : (totals.getCreditTip() + adjustmentTotals.getCreditTip());
    }

    public long getCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getCreditDiscountAmount()) : (totals.getCreditDiscountAmount() + adjustmentTotals.getCreditDiscountAmount());
    }

    /**
     * Like the non-cash total, this includes the surcharge and leaves the discount amount out. For
     * example, 5000 + 150 + 0 + 700 gives 5850.
     */
    public long getCreditTotal() {
        return getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip();
    }

    public long getExtCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditSubTotal() + selectionCreatorAdjustmentTotals.getExtCreditSubTotal()) : (totals.getExtCreditSubTotal() + adjustmentTotals.getExtCreditSubTotal());
    }

    public long getExtCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditSurcharge() + selectionCreatorAdjustmentTotals.getExtCreditSurcharge()) : (totals.getExtCreditSurcharge() + adjustmentTotals.getExtCreditSurcharge());
    }

    public long getExtCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditGratuity() + selectionCreatorAdjustmentTotals.getExtCreditGratuity()) : (totals.getExtCreditGratuity() + adjustmentTotals.getExtCreditGratuity());
    }

    public long getExtCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditTip() + selectionCreatorAdjustmentTotals.getExtCreditTip()) : (totals.getExtCreditTip() + adjustmentTotals.getExtCreditTip());
    }

    public long getExtCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()) : (totals.getExtCreditDiscountAmount() + adjustmentTotals.getExtCreditDiscountAmount());
    }

    /**
     * External credit follows the credit rule: the surcharge is included and the discount amount
     * is left out.
     */
    public long getExtCreditTotal() {
        return getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip();
    }

    public long getDebitSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitSubTotal() + selectionCreatorAdjustmentTotals.getDebitSubTotal()) : (totals.getDebitSubTotal() + adjustmentTotals.getDebitSubTotal());
    }

    public long getDebitGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitGratuity() + selectionCreatorAdjustmentTotals.getDebitGratuity()) : (totals.getDebitGratuity() + adjustmentTotals.getDebitGratuity());
    }

    public long getDebitTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitTip() + selectionCreatorAdjustmentTotals.getDebitTip()) : (totals.getDebitTip() + adjustmentTotals.getDebitTip());
    }

    public long getDebitDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitDiscountAmount() + selectionCreatorAdjustmentTotals.getDebitDiscountAmount()) : (totals.getDebitDiscountAmount() + adjustmentTotals.getDebitDiscountAmount());
    }

    /**
     * Debit has no surcharge term, so the total is just subtotal, gratuity and tip. The discount
     * amount is not included.
     */
    public long getDebitTotal() {
        return getDebitSubTotal() + getDebitGratuity() + getDebitTip();
    }

    public long getExtDebitSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitSubTotal() + selectionCreatorAdjustmentTotals.getExtDebitSubTotal()) : (totals.getExtDebitSubTotal() + adjustmentTotals.getExtDebitSubTotal());
    }

    public long getExtDebitGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitGratuity() + selectionCreatorAdjustmentTotals.getExtDebitGratuity()) : (totals.getExtDebitGratuity() + adjustmentTotals.getExtDebitGratuity());
    }

    public long getExtDebitTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitTip() + selectionCreatorAdjustmentTotals.getExtDebitTip()) : (totals.getExtDebitTip() + adjustmentTotals.getExtDebitTip());
    }

    public long getExtDebitDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitDiscountAmount() + selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()) : (totals.getExtDebitDiscountAmount() + adjustmentTotals.getExtDebitDiscountAmount());
    }

    /**
     * Like debit, external debit has no surcharge term and leaves the discount amount out.
     */
    public long getExtDebitTotal() {
        return getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip();
    }

    public long getCouponSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponSubTotal() + selectionCreatorAdjustmentTotals.getCouponSubTotal()) : (totals.getCouponSubTotal() + adjustmentTotals.getCouponSubTotal());
    }

    public long getCouponGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponGratuity() + selectionCreatorAdjustmentTotals.getCouponGratuity()) : (totals.getCouponGratuity() + adjustmentTotals.getCouponGratuity());
    }

    public long getCouponTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponTip() + selectionCreatorAdjustmentTotals.getCouponTip()) : (totals.getCouponTip() + adjustmentTotals.getCouponTip());
    }

    /**
     * The coupon total is subtotal plus gratuity plus tip. For example, 500 + 0 + 25 gives 525.
     */
    public long getCouponTotal() {
        return getCouponSubTotal() + getCouponGratuity() + getCouponTip();
    }

    public long getCheckSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckSubTotal() + selectionCreatorAdjustmentTotals.getCheckSubTotal()) : (totals.getCheckSubTotal() + adjustmentTotals.getCheckSubTotal());
    }

    public long getCheckGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckGratuity() + selectionCreatorAdjustmentTotals.getCheckGratuity()) : (totals.getCheckGratuity() + adjustmentTotals.getCheckGratuity());
    }

    public long getCheckTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckTip() + selectionCreatorAdjustmentTotals.getCheckTip()) : (totals.getCheckTip() + adjustmentTotals.getCheckTip());
    }

    public long getCheckTotal() {
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    public long getGiftSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftSubTotal() + selectionCreatorAdjustmentTotals.getGiftSubTotal()) : (totals.getGiftSubTotal() + adjustmentTotals.getGiftSubTotal());
    }

    public long getGiftGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftGratuity() + selectionCreatorAdjustmentTotals.getGiftGratuity()) : (totals.getGiftGratuity() + adjustmentTotals.getGiftGratuity());
    }

    public long getGiftTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftTip() + selectionCreatorAdjustmentTotals.getGiftTip()) : (totals.getGiftTip() + adjustmentTotals.getGiftTip());
    }

    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    public long getExtGiftSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftSubTotal() + selectionCreatorAdjustmentTotals.getExtGiftSubTotal()) : (totals.getExtGiftSubTotal() + adjustmentTotals.getExtGiftSubTotal());
    }

    public long getExtGiftGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftGratuity() + selectionCreatorAdjustmentTotals.getExtGiftGratuity()) : (totals.getExtGiftGratuity() + adjustmentTotals.getExtGiftGratuity());
    }

    public long getExtGiftTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftTip() + selectionCreatorAdjustmentTotals.getExtGiftTip()) : (totals.getExtGiftTip() + adjustmentTotals.getExtGiftTip());
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    public long getBillSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillSubTotal() + selectionCreatorAdjustmentTotals.getBillSubTotal()) : (totals.getBillSubTotal() + adjustmentTotals.getBillSubTotal());
    }

    public long getBillGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillGratuity() + selectionCreatorAdjustmentTotals.getBillGratuity()) : (totals.getBillGratuity() + adjustmentTotals.getBillGratuity());
    }

    public long getBillTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillTip() + selectionCreatorAdjustmentTotals.getBillTip()) : (totals.getBillTip() + adjustmentTotals.getBillTip());
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip();
    }

    public long getRoomChargeSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeSubTotal() + selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()) : (totals.getRoomChargeSubTotal() + adjustmentTotals.getRoomChargeSubTotal());
    }

    public long getRoomChargeGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeGratuity() + selectionCreatorAdjustmentTotals.getRoomChargeGratuity()) : (totals.getRoomChargeGratuity() + adjustmentTotals.getRoomChargeGratuity());
    }

    public long getRoomChargeTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeTip() + selectionCreatorAdjustmentTotals.getRoomChargeTip()) : (totals.getRoomChargeTip() + adjustmentTotals.getRoomChargeTip());
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    public long getOnlineCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditSubTotal() + selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()) : (totals.getOnlineCreditSubTotal() + adjustmentTotals.getOnlineCreditSubTotal());
    }

    public long getOnlineCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditSurcharge() + selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()) : (totals.getOnlineCreditSurcharge() + adjustmentTotals.getOnlineCreditSurcharge());
    }

    public long getOnlineCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditGratuity() + selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()) : (totals.getOnlineCreditGratuity() + adjustmentTotals.getOnlineCreditGratuity());
    }

    public long getOnlineCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditTip() + selectionCreatorAdjustmentTotals.getOnlineCreditTip()) : (totals.getOnlineCreditTip() + adjustmentTotals.getOnlineCreditTip());
    }

    public long getOnlineCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()) : (totals.getOnlineCreditDiscountAmount() + adjustmentTotals.getOnlineCreditDiscountAmount());
    }

    /**
     * Online credit follows the credit rule: the surcharge is included and the discount amount is
     * left out.
     */
    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() + getOnlineCreditTip();
    }

    public long getPlayCardSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getPlayCardSubTotal() + selectionCreatorAdjustmentTotals.getPlayCardSubTotal()) : (totals.getPlayCardSubTotal() + adjustmentTotals.getPlayCardSubTotal());
    }

    public long getPlayCardGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getPlayCardGratuity() + selectionCreatorAdjustmentTotals.getPlayCardGratuity()) : (totals.getPlayCardGratuity() + adjustmentTotals.getPlayCardGratuity());
    }
}
