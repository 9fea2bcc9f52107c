/*
 * Recomputes one tax over the whole order as an unrounded sum and returns its gap to the order's
 * own tax figure. Any refId other than ROUND_ON_TOTAL uses the normal selection tax.
 */
package com.selnoto;

/**
 * Adjusts the order tax by the difference between the tax computed on the total and the tax of the selections.
 */
public class TaxAdjustmentSelection extends MainSelection { 
    public static final int ROUND_ON_TOTAL = 1;

    public TaxAdjustmentSelection(CustomerOrder order) {
        super(order);
    }

    @Override
    public long getTax(CustomerOrderTax tax, boolean afterCompAndDisc) {
        long taxTotal = 0;
        
        if (refId == ROUND_ON_TOTAL) {
            double total = 0;
            for (MainSelection selection : order.getActiveSelections()) {
                // Skips adjustment lines so they do not feed back into the sum, and includes
                // exempt selections when order.isTaxOverride is true.
                if (!(selection instanceof TaxAdjustmentSelection) && (!selection.isExempt(tax) || order.isTaxOverride(tax, this))) {
                    double currentTotal = 0;
                    long chargeForTaxCalculation = selection.getChargeForTaxCalculation(tax);
                    long compAndDiscount = afterCompAndDisc ? selection.getComplimentaryAmount(chargeForTaxCalculation) + order.getSelectionDiscount(selection) : 0;
                    Long ta = selection.getTaxAmount(tax);
                    
                    // Example: a charge of 1000 at rate 777 with quantity 2 gives 1000*777/20000 =
                    // 38.85. The later multiply by quantity restores this to 77.7 and also scales
                    // the per-unit tax amounts.
                    currentTotal += ((chargeForTaxCalculation - compAndDiscount) * tax.getPercentage())/(10000.0 * selection.getQuantity());
                    currentTotal += ta == null ? 0 : order.isNewTaxCalc() ? selection.applyMultiplier(ta) : ta.longValue();
                    currentTotal += selection.getExtraTaxAmount(tax);
                    currentTotal *= selection.getQuantity();
                    total += currentTotal;
                }
            }
            // Rounds only once, at the end: a sum of 155.4 becomes 155, and if order.getTax
            // reports 156 the adjustment is -1.
            taxTotal = Math.round(total) - order.getTax(tax, afterCompAndDisc, true, false);
        } else {
            taxTotal = super.getTax(tax, afterCompAndDisc);
        }
        
        return taxTotal;
    }
}
