package com.selnoto.touchscreen;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class CashInOut extends com.selnoto.CashInOut  implements SettableId {

    /**
     * Gross holds the summed payment subtotals and tax the summed order tax.
     */
    class Sales {
        public long gross = 0;
        public long tax = 0;
    }

    private long getTotal(TreeMap<String, Long> parentGroupTotals, ArrayList<String> parentGroups, long totalSales, long totalTax){
        long total = 0;
        // With no parent groups, the total is all sales less tax, for example 1000 - 80 = 920.
        // Otherwise it is the sum of the named parent groups, and a group with no total adds 0.
        if (parentGroups.isEmpty()){
            total = totalSales - totalTax;
        } else {
            for (String name : parentGroups){
                total += parentGroupTotals.get(name) == null ? 0 : parentGroupTotals.get(name).longValue();
            }
        }
        return total;
    }

    private void addParentGroupsPercentages(ArrayList<String> result, long percentage1, long percentage2, long percentage3, int columnWidth, int len){
        String indirectTipGuidePercentage1 = Formatter.formatPercentage(percentage1) + "%";
        String indirectTipGuidePercentage2 = Formatter.formatPercentage(percentage2) + "%";
        String indirectTipGuidePercentage3 = Formatter.formatPercentage(percentage3) + "%";
        // A zero percentage leaves its column blank. Each of the three columns is padded to
        // columnWidth, and the whole line to len.
        result.add(Formatter.rpad(
                Formatter.rpad(percentage1 == 0 ? "" : indirectTipGuidePercentage1, ' ', columnWidth) +
                        Formatter.rpad(percentage2 == 0 ? "" : indirectTipGuidePercentage2, ' ', columnWidth) +
                        Formatter.rpad(percentage3 == 0 ? "" : indirectTipGuidePercentage3, ' ', columnWidth), ' ', len));
    }

    private void addParentGroupsHeader( ArrayList<String> result, ArrayList<String> parentGroups1, ArrayList<String> parentGroups2, ArrayList<String> parentGroups3, int columnWidth, int len){
        // One row is printed per entry of the longest list. A null list leaves its column blank.
        // An empty list prints "Total" on the first row only. For example, lists of sizes 2, 0 and
        // null give two rows: the first group, "Total" and a blank, then the second group and two
        // blanks.
        int size = Math.max(parentGroups1 == null ? 0 : parentGroups1.size(),
                Math.max(parentGroups2 == null ? 0 : parentGroups2.size(), parentGroups3 == null ? 0 : parentGroups3.size()));

        for (int i = 0; i < size; i++){
            result.add(Formatter.rpad(
                    Formatter.rpad(parentGroups1 == null ? "" : parentGroups1.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups1.size() ? parentGroups1.get(i) : "", ' ', columnWidth) +
                    Formatter.rpad(parentGroups2 == null ? "" : parentGroups2.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups2.size() ? parentGroups2.get(i) : "", ' ', columnWidth) +
                    Formatter.rpad(parentGroups3 == null ? "" : parentGroups3.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups3.size() ? parentGroups3.get(i) : "", ' ', columnWidth)
                    , ' ', len));
        }
    }


    protected void getTipPoolReport(com.selnoto.touchscreen.OrderManager orderManager, Date endDate, ArrayList<String> result, final int charsPerLine, final int charsPerLineSmall) {
        // Nothing is printed unless a tip pool id is set.
        if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if (isTipPoolTimeBased()) {
                // The "hh:mma" pattern yields 7 characters, such as 09:30AM, which matches the
                // padded time columns.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mma");
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add("TIP POOL DETAILS:");
                result.add("");
                result.add("START   - END     USER                            WEIGHT");
                result.add("--------------------------------------------------------");
                for (com.selnoto.CashInOut c : store.getTipPoolCashInOut(tipPoolRemoteId)) {
                    String group = c.getTipPoolTimeBasedGroup() == null ? "" : c.getTipPoolTimeBasedGroup();
                    Role role = c.getTipPoolWeight() == 0 ? (Role) store.getRole(group) : null;
                    // A weight of 0 on the record falls back to the tip weight of the role named
                    // by its time-based group. If no such role exists, the 0 stays.
                    int tipPoolWeight = c.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : c.getTipPoolWeight();
                    result.add(
                            Formatter.lpad(dateFormatter.format(c.getCashInDate()), ' ', 7) + " - " +
                            Formatter.lpad(dateFormatter.format(c.getCashOutDate()), ' ', 7) + " " +
                            Formatter.rpad(c.getUser().getName(), ' ', 31) + " " +
                            Formatter.lpad(Integer.toString(tipPoolWeight), ' ', 6)
                            );
                }
            } else {
                // The pool is built once and kept in the field, so later calls reuse it without
                // rebuilding.
                if (tipPool == null) {
                    tipPool = new TipPool(orderManager, null, null, null, endDate);
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mma");
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add("TIP POOL DETAILS:");
                result.add("");
                result.add("START   - END                                  NET SALES");
                result.add("  USER                                WEIGHT            ");
                result.add("--------------------------------------------------------");

                Iterator<Date> iter = tipPool.intervals.keySet().iterator();
                while (iter.hasNext()) {
                    Date start = iter.next();
                    TipPoolInterval tpi = tipPool.intervals.get(start);
                    result.add(
                            Formatter.lpad(dateFormatter.format(tpi.start), ' ', 7) + " - " +
                            Formatter.lpad(dateFormatter.format(tpi.end), ' ', 7) + " " +
                            Formatter.lpad(Formatter.formatAmount(getTotal(tpi.totalsByServer)), ' ', 38)
                            );
                    
                    for (com.selnoto.User u : tpi.userWeights.keySet()) {
                        String line = "  " + u.getName();
                        // The weight is followed by 12 spaces and left-padded to
                        // charsPerLineSmall, which lines it up under the WEIGHT heading, not at
                        // the line end.
                        line = line + Formatter.lpad(Long.toString(tpi.userWeights.get(u)) + "            ", ' ', charsPerLineSmall - line.length());
                        result.add(line);
                    }
                                       
                }
            }

        }
    }

   
    protected Sales getSales(com.selnoto.touchscreen.OrderManager orderManager) {
        Sales sales  = new Sales();

        Enumeration e = getPaymentsHashtable().keys();
        while (e.hasMoreElements()) {
            String remoteId = (String)e.nextElement();
            Payment payment = orderManager.getPayment(remoteId);
            // A payment counts for this user through the order owner when paymentsByOrderCreator
            // is set, and through the payment creator otherwise. Void payments are skipped.
            if (!payment.isVoid() &&
                (paymentsByOrderCreator && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user) ||
                !paymentsByOrderCreator && payment.getCreatedBy().equals(user))) { 
                // Subtotals on type -9 orders are subtracted, so refunds lower gross sales.
                if (payment.getOrder().getType() == -9) {
                    sales.gross -= payment.getSubTotal();
                } else {
                    sales.gross += payment.getSubTotal();
                }

                // Tax is added only for payments that pass the order and seat count check, not for
                // every payment.
                if (isEligibleForOrderAndSeatCount(payment)) {
                    payment.getOrder().getTotal();
                    sales.tax += payment.getOrder().getTax();
                }
            }
        }
        return sales;
    }

    
    protected void getGroupTotals(TreeMap<String,Long> groupTotals, TreeMap<String,Long> parentGroupTotals, CustomerOrder order) {
        for (com.selnoto.MainSelection s : order.getActiveSelections()) {
            // When tips follow the selection creator, only this user's selections count toward the
            // group totals.
            if (gratuityAndTipBySelectionCreator && !s.getOrderedBy().equals(user)) {
                continue;
            }
            String group = CustomerOrder.getGroupName(store, s);
            RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(group);
            String parent = recipeGroup == null ? null : recipeGroup.getGroup();
            
            Long total = groupTotals.get(group);
            // Operator precedence applies the refund sign only to the charge. Comp and discount
            // are deducted only when tips are not figured before comps and discounts, and tax is
            // added only when tips are figured after tax. For example, a charge of 1000, comp of
            // 100, discount of 50 and tax of 80 gives 1000 - 150 + 80 = 930.
            long selTotal = (order.getType() == -9 ? -1 : 1) *
                            s.getCharge() - (!order.isTipAndGratuityBeforeCompAndDisc() ? 
                    (s.getComplimentaryAmount() +
                     order.getSelectionDiscount(s)) : 0) +
                     (order.isTipAndGratuityAfterTax() ? s.getTax(!order.isTipAndGratuityBeforeCompAndDisc()) : 0);
            groupTotals.put(group, total == null ? selTotal : total.longValue() + selTotal);
            
            // The parent total gets the same amount as the group, but only when the group has a
            // recipe group with a parent set.
            if (parent != null) {
                total = parentGroupTotals.get(parent);
                parentGroupTotals.put(parent, total == null ? selTotal : total.longValue() + selTotal);
            }
        }
    }

    
    protected void addPaymentDetails(TreeMap<String, TreeSet<Payment>> treeMap, Hashtable<String, Long> selectionCreatorPercentage, ArrayList<String> result, boolean showTenderedAndChange, boolean showSurcharge,  int charsPerLine, int charsPerLineSmall) {
        for (String orderRemoteId : treeMap.keySet()) {
            TreeSet<Payment> p = treeMap.get(orderRemoteId);
            for (Payment payment : p) {
                if (gratuityAndTipBySelectionCreator) {
                    // In this mode the map must hold an entry for every order id, or unboxing the
                    // missing value throws.
                    addPaymentDetail(result, payment, selectionCreatorPercentage.get(orderRemoteId).longValue(), charsPerLineSmall);
                } else {
                    addPaymentDetail(result, payment, charsPerLineSmall);
                }
                // An extra line is printed for change on a payment that is not type 1, or for any
                // foreign currency or surcharge.
                if ((payment.getChange() != 0 && payment.getType() != 1 ) ||
                    (payment.getForeignCurrencyCode() != null || payment.getSurcharge() != 0)) {
                    result.add(getPaymentTenderedChangeAndSurchargeDetail(payment, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall));
                }

            }
        }
    }

    
    protected void addPaymentDetail(ArrayList<String> result, Payment payment, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), locale);
        boolean refund = payment.getOrder().getType() == -9;

        // The subtotal star is only for type 1 payments in local currency that this user is
        // responsible for. Gratuity and tip are also starred on a cash drawer cash-out when the
        // user holds the subtotal.
        boolean isResponsibleForSubTotal = (payment.getType() == 1 && payment.getForeignCurrencyCode() == null) && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean receivesGratuityAndTip   = paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment);
        boolean markGratuityAndTip = receivesGratuityAndTip || (isCashDrawerCashOut() && isResponsibleForSubTotal);
        // Narrow layouts use two lines. The amount line adds up exactly to charsPerLineSmall: (c -
        // 21) + 1 + 9 + 1 + 9 + 1.
        if (charsPerLineSmall < 56) {
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " +
                    Formatter.rpad(type, ' ', charsPerLineSmall - 11)
                    );
            
            // Amounts on type -9 orders are printed negated.
            result.add(
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', charsPerLineSmall - 21) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );
        } else {
            // The wide line is fixed at 56 characters: 10 + 1 + 10 + 1 + 13 + 1 + 9 + 1 + 9 + 1.
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                            + " " +
                    Formatter.rpad(type, ' ', 10)                                                                                               + " " +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', 13) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );
        }
    }
    
    
    protected void addPaymentDetail(ArrayList<String> result, Payment payment, long selectionCreatorPercentage, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), locale);
        boolean refund = payment.getOrder().getType() == -9;            

        boolean isResponsibleForSubTotal = (payment.getType() == 1  && payment.getForeignCurrencyCode() == null) &&  paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean receivesGratuityAndTip   = paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment);
        boolean markGratuityAndTip = receivesGratuityAndTip || (isCashDrawerCashOut() && isResponsibleForSubTotal);
            
        if (charsPerLineSmall < 56) {
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                            + " " +
                    Formatter.rpad(type, ' ', charsPerLineSmall - 18)                                                                           + " " +
                    Formatter.lpad(Formatter.formatPercentage(selectionCreatorPercentage), ' ', 6)
                    );

            result.add(
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', charsPerLineSmall - 21) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );  
        } else {
            // The percentage column takes width from the amounts, so the line still totals 56: 10
            // + 1 + 10 + 1 + 6 + 1 + 8 + 1 + 8 + 1 + 8 + 1.
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                           + " " +
                    Formatter.rpad(type, ' ', 10)                                                                                               + " " +
                    Formatter.lpad(Formatter.formatPercentage(selectionCreatorPercentage), ' ', 6)                                              + " " +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', 8)            + 
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 8)            +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 8)            + 
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")  
                    );
        }
    }


       
}
