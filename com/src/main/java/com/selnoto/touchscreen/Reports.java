/*
 * Builds the text reports a touchscreen terminal prints, each as a list of fixed-width lines, plus
 * one HTML hourly sales page and three canned demo printouts. The order-based reports walk the
 * orders of an OrderManager, skip future orders, add money amounts as longs into local sums or
 * TreeMaps, and pad each line with Formatter to the normal or small-font width the caller passes
 * in. The close report hands its arithmetic to getTotals, which returns a Hashtable of named maps
 * and sums, and to getItemsSold, then prints only the sections switched on by REPORT_SUMMARY_*
 * store parameters. Shifts read from SHIFT_* parameters filter orders by the hour they were
 * created, and the nested total classes are the buckets the aggregation fills in place. Orders of
 * type CustomerOrder.TYPE_REFUND count with negated amounts, but each method applies that sign at
 * its own point, so a sum moved between methods must keep its sign handling.
 */
package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import com.selnoto.CashInOutDeposit;
import com.selnoto.util.ResourceBundle;
import com.selnoto.StoreLoyaltyHistory;
import com.selnoto.util.StringUtils;
import com.selnoto.Selection;
import java.util.TreeSet;

/**
 * Declared abstract and holding only static methods and static nested classes, so it is used
 * without instances; addLine, addTitle, addLabel and addTotalLine are called unqualified and are
 * not declared here, so they come from com.selnoto.Reports or one of its ancestors.
 */
public abstract class Reports extends com.selnoto.Reports {
    
    /**
     * Builds the header lines of the close report.
     */
    public static ArrayList<String> getCloseReportHeader(Store store,Date from , Date to, boolean closed) {
        // The same "MMM dd yyyy - HH:mm:ss" pattern is used by every dated report here, so FROM
        // and TO lines print alike across reports; the store argument plays no part in the header
        // text.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<String>();
        result.add("--- CLOSE REPORT ---");
        result.add("");
        // A null from leaves the FROM line out entirely, while to is formatted on every call, so a
        // caller must always supply the end of the period.
        if(from!=null){
            result.add("FROM: " + formatter.format(from));
        }
        result.add("  TO: " + formatter.format(to));
        // The closed banner is the only line that depends on the flag; the header always ends with
        // a blank line so the first report section starts on a fresh row.
        if (closed) {
            result.add("**** STORE IS CLOSED ****");
        }
        result.add("");
        return result;
    }
    
    /**
     * Returns one close report per printed document: the first covers every order (shift null),
     * then one more follows for each configured shift, so a store with two shifts gets three
     * documents. Each call to the shift-filtered overload runs getTotals again over all orders.
     */
    public static ArrayList<ArrayList<String>> getCloseReport(Store store,OrderManager orderManager, int charsPerLine, int charsPerLineSmall) {
        ArrayList<ArrayList<String>> docs = new ArrayList<ArrayList<String>>();
        docs.add(getCloseReport(store, orderManager, null, charsPerLine, charsPerLineSmall));
        // getShifts returns the shifts in ascending start-hour order, so the per-shift documents
        // follow that order; with no SHIFT_ID_* parameters the loop adds nothing and only the
        // unfiltered report is returned.
        Enumeration e = getShifts(store).elements();
        while (e.hasMoreElements()) {
            Shift s = (Shift) e.nextElement();
            docs.add(getCloseReport(store, orderManager, s, charsPerLine, charsPerLineSmall));
        }
        return docs;
    }
    
    /**
     * Get a formated text report for a specified order manager, filtered by the
     * given shift (all shifts when the shift is null).
     */
    public static ArrayList<String> getCloseReport(Store store,OrderManager orderManager, Shift shift, int charsPerLine, int charsPerLineSmall) {
        // The locale is used for two things below: order type labels in the ORDERS headings and
        // the cash payment label that decides whether a payment label counts as cash.
        String locale = Selnoto.getResourceBundleLocale();
        ArrayList<String> result = new ArrayList<String>();
        
        // Each document opens with a filter banner so the unfiltered and per-shift copies printed
        // together can be told apart.
        if(shift == null){
            result.add("");
            result.add(Formatter.rpad("FILTER: ALL",' ',charsPerLine));
            result.add("");
        }else{
            result.add("");
            result.add(Formatter.rpad("FILTER: "+shift.name,' ',charsPerLine));
            result.add("");
        }
        
        // The un-prefixed totals are reset at the start of each order type and feed that type's
        // TOTALS block; the *GrandTotal values keep running across all order types and feed the
        // PAYMENTS, PAYMENTS SUMMARY and MISCELLANEOUS sections.
        long payTotal = 0;
        long surchargeTotal = 0;
        long gratuityTotal = 0;
        long gratuityNonCashTotal = 0;
        long tipTotal = 0;
        long cashBackTotal = 0;
        long paySubTotal = 0;
        long payGrandTotal = 0;
        long surchargeGrandTotal = 0;
        long gratuityGrandTotal = 0;
        long gratuityNonCashGrandTotal = 0;
        long tipGrandTotal = 0;
        long cashBackGrandTotal = 0;
        long subGrandTotal = 0;
        long cashGrandTotal = 0;
        
        // These seven maps are keyed by payment label text, not by payment type number, so two
        // payment or card types with the same label merge into one row. subGrandTotals is a
        // TreeMap so its key order drives the alphabetical row order later; the Hashtables are
        // only looked up by the same keys.
        TreeMap subGrandTotals = new TreeMap();
        Hashtable subGrandTotalCounts = new Hashtable();
        Hashtable surchargeGrandTotals = new Hashtable();
        Hashtable gratuityGrandTotals = new Hashtable();
        Hashtable tipGrandTotals = new Hashtable();
        Hashtable cashBackGrandTotals = new Hashtable();
        Hashtable totalGrandTotals = new Hashtable();

        // All aggregation for the chosen shift happens inside getTotals; this method only reads
        // its results back by string key, so a key renamed there must be renamed here too or the
        // cast below yields null.
        Hashtable totals = getTotals(store, orderManager, shift);
        // The raw casts are unchecked; the generic types written here must match what getTotals
        // stores under each key or a ClassCastException appears only when an element is read.
        TreeMap<Integer, OrderTotal> orderTotals = (TreeMap) totals.get("ORDER_TOTALS");        
        
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, PaymentTotal>>> paymentTotals = (TreeMap) totals.get("PAYMENT_TOTALS");
        TreeMap<String, Long> taxTotals = (TreeMap) totals.get("TAX_TOTALS");
        TreeMap<String, RecipeGroupTotal> recipeGroupTotals = (TreeMap) totals.get("RECIPE_GROUP_TOTALS");
        TreeMap<String, AreaTotal> areaTotals = (TreeMap) totals.get("AREA_TOTALS");
        TreeMap<String, TreeMap<String, Long>> areaRecipeGroups = (TreeMap) totals.get("AREA_RECIPE_GROUPS");
        TreeMap<String, Long> areaCompTotals = (TreeMap) totals.get("AREA_COMP_TOTALS");
        TreeMap<String, Long> areaDiscountTotals = (TreeMap) totals.get("AREA_DISCOUNT_TOTALS");
        TreeMap<String, Long> areaNetTotals = (TreeMap) totals.get("AREA_NET_TOTALS");
        TreeMap<String, Long> taxByAreaTotals = (TreeMap) totals.get("TAX_BY_AREA_TOTALS");
        TreeMap<String, DiscountTotal> discountTotals = (TreeMap) totals.get("DISCOUNT_TOTALS");
        TreeMap<String, CompTotal> compTotals = (TreeMap) totals.get("COMP_TOTALS");
        TreeMap<String, TaxExemptTotal> taxExemptTotals = (TreeMap) totals.get("TAX_EXEMPT_TOTALS");
        // getTotals seeds SUB_TOTAL, TAX_TOTAL, COMP_TOTAL, DISCOUNT_TOTAL, their DINE_IN twins
        // and the deposit, gift card and delivery charge sums with 0L, and puts the count and
        // discount amounts after its loop, so these Longs are non-null when getTotals ran to
        // completion.
        Long subTotal = (Long) totals.get("SUB_TOTAL");
        Long subTotalDineIn = (Long) totals.get("SUB_TOTAL_DINE_IN");
        Long taxTotal = (Long) totals.get("TAX_TOTAL");
        Long taxTotalDineIn = (Long) totals.get("TAX_TOTAL_DINE_IN");
        Long compTotal = (Long) totals.get("COMP_TOTAL");
        Long compTotalDineIn = (Long) totals.get("COMP_TOTAL_DINE_IN");
        Long discountTotal = (Long) totals.get("DISCOUNT_TOTAL");
        Long discountTotalDineIn = (Long) totals.get("DISCOUNT_TOTAL_DINE_IN");
        Long otherIncomeTotal = (Long) totals.get("OTHER_INCOME_TOTAL");
        Long seatCount = (Long) totals.get("SEAT_COUNT");
        Long orderCount = (Long) totals.get("ORDER_COUNT");
        Long creditDiscountAmount = (Long) totals.get("CREDIT_DISCOUNT_AMOUNT");
        Long onlineCreditDiscountAmount = (Long) totals.get("ONLINE_CREDIT_DISCOUNT_AMOUNT");
        Long debitDiscountAmount = (Long) totals.get("DEBIT_DISCOUNT_AMOUNT");
        Long depositTotals = (Long) totals.get("DEPOSIT_TOTALS");
        Long depositCompTotals = (Long) totals.get("DEPOSIT_COMP_TOTALS");
        Long depositDiscountTotals = (Long) totals.get("DEPOSIT_DISCOUNT_TOTALS");
        Long giftCardTotals = (Long) totals.get("GIFT_CARD_TOTALS");
        Long giftCardCompTotals = (Long) totals.get("GIFT_CARD_COMP_TOTALS");
        Long giftCardDiscountTotals = (Long) totals.get("GIFT_CARD_DISCOUNT_TOTALS");
        Long deliveryChargeTotals = (Long) totals.get("DELIVERY_CHARGE_TOTALS");
        Long deliveryChargeCompTotals = (Long) totals.get("DELIVERY_CHARGE_COMP_TOTALS");
        Long deliveryChargeDiscountTotals = (Long) totals.get("DELIVERY_CHARGE_DISCOUNT_TOTALS");
        // Unlike the other keys, the three donation maps are only put into the Hashtable when
        // getTotals meets a donation selection, so each of these can be null for a period without
        // donations.
        TreeMap<String, Long> donationTotals = (TreeMap) totals.get("DONATION_TOTALS");
        TreeMap<String, Long> donationCompTotals = (TreeMap) totals.get("DONATION_COMP_TOTALS");
        TreeMap<String, Long> donationDiscountTotals = (TreeMap) totals.get("DONATION_DISCOUNT_TOTALS");
        
        TreeMap<String, Long> percentageTotals = (TreeMap) totals.get("PERCENTAGE_TOTALS");
        
        // Boolean.parseBoolean yields false for a null or any value other than "true" in any
        // letter case, so a section whose parameter is missing from the store stays off.
        boolean ordersSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_ORDERS_SECTION"));
        boolean paymentsSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_PAYMENTS_SECTION"));
        boolean paymentsSummarySection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_PAYMENTS_SUMMARY_SECTION"));
        boolean taxesSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_TAXES_SECTION"));
        boolean taxeExemptionsSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_TAX_EXEMPTIONS_SECTION"));
        boolean salesSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_SALES_SECTION"));
        boolean statsSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_STATS_SECTION"));
        boolean discountsSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_DISCOUNTS_SECTION"));
        boolean compSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_COMP_SECTION"));
        boolean salesByGroupSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_SALES_BY_GROUP_SECTION"));
        boolean salesByGroupAfterCompSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_SALES_BY_GROUP_AFTER_COMP_SECTION"));
        boolean salesByAreaSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_SALES_BY_AREA_SECTION"));
        boolean groupSalesByAreaSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_GROUP_SALES_BY_AREA_SECTION"));
        boolean cashOutSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_CASH_OUT_SECTION"));
        boolean itemsSoldSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_ITEMS_SOLD_SECTION"));
        boolean miscSection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_MISC_SECTION"));
        boolean loyaltySection = Boolean.parseBoolean(store.getParam("REPORT_SUMMARY_LOYALTY_SECTION"));
    
        // These fallbacks replace a missing map or sum with an empty map or zero, so the loops and
        // additions below run even if a key is absent from the Hashtable.
        orderTotals = orderTotals == null ? new TreeMap<Integer, OrderTotal>() : orderTotals;
        paymentTotals = paymentTotals == null ? new TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, PaymentTotal>>>() : paymentTotals;
        taxTotals = taxTotals == null ? new TreeMap<String, Long>() : taxTotals;
        recipeGroupTotals = recipeGroupTotals == null ? new TreeMap<String, RecipeGroupTotal>() : recipeGroupTotals;
        areaTotals = areaTotals == null ? new TreeMap<String, AreaTotal>() : areaTotals;
        taxByAreaTotals = taxByAreaTotals == null ? new TreeMap<String, Long>() : taxByAreaTotals;
        compTotal = compTotal == null ? 0 : compTotal;
        discountTotal = discountTotal == null ? 0 : discountTotal;
        discountTotals = discountTotals == null ? new TreeMap<String, DiscountTotal>() : discountTotals;
        compTotals = compTotals == null ? new TreeMap<String, CompTotal>() : compTotals;
            
        // The ORDERS banner is printed only when the section is on, but the loop below runs either
        // way because it also builds the per-label and grand totals the later sections need.
        if(ordersSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("ORDERS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
        }
        
        // paymentTotals nests order type, then payment type, then card type, down to one
        // PaymentTotal each; this outer loop visits order types in ascending numeric order because
        // the map is a TreeMap keyed by Integer.
        Iterator paymentTotalsIter = paymentTotals.keySet().iterator();
        while(paymentTotalsIter.hasNext()){
            Integer orderType = (Integer) paymentTotalsIter.next();
            TreeMap pOrderTypeTotals =  paymentTotals.get(orderType);

            // Order type totals
            long count = 0;
            // Reset per order type so each TOTALS block covers only its own type; the grand totals
            // declared above are deliberately not reset here.
            payTotal = 0;
            surchargeTotal = 0;
            gratuityTotal = 0;
            gratuityNonCashTotal = 0;
            tipTotal = 0;
            cashBackTotal = 0;
            paySubTotal = 0;

            if(ordersSection){
                result.add("");
                // getTotals creates the OrderTotal and the paymentTotals entry for an order type
                // together when it first sees an order of that type, so this lookup finds an
                // entry; a type whose orders had no non-void payments still gets a heading with
                // its order count and an all-zero TOTALS block.
                String line = "----- " + CustomerOrder.getLabel(orderType, locale) + ": " + orderTotals.get(orderType).getQuantity() + " Orders -----";
                // Centres the heading by left-padding it to its own length plus half the spare
                // columns, then right-padding to the full width; for example a 30-character
                // heading on a 42-column line gets target width 30 + 12 / 2 = 36, and the second
                // pad brings it to 42.
                line = Formatter.lpad(line, ' ', line.length() + (charsPerLine - line.length()) / 2);
                line = Formatter.rpad(line, ' ', charsPerLine);
                result.add(line);
                result.add("");
            }

            Iterator orderTypeTotalIter = pOrderTypeTotals.keySet().iterator();
            while(orderTypeTotalIter.hasNext()){
                Integer pType = (Integer) orderTypeTotalIter.next();
                TreeMap pTypeTotals = (TreeMap) pOrderTypeTotals.get(pType);

                // The innermost map is keyed by card type, so credit payments of different card
                // types arrive as separate PaymentTotal entries with their own labels.
                Iterator typeTotalsIter = pTypeTotals.keySet().iterator();
                while(typeTotalsIter.hasNext()){
                    Integer pCardType = (Integer) typeTotalsIter.next();
                    PaymentTotal paymentTotal = (PaymentTotal) pTypeTotals.get(pCardType);

                    String paymentType = paymentTotal.getType();

                    // The first time a label appears, every per-label map gets a zero entry at
                    // once; the casts and additions below assume all seven maps hold that key, so
                    // seeding only some of them would cause a NullPointerException on unboxing.
                    if (!subGrandTotals.containsKey(paymentType)) {
                        subGrandTotals.put(paymentType, 0l);
                        subGrandTotalCounts.put(paymentType, 0);
                        surchargeGrandTotals.put(paymentType, 0l);
                        gratuityGrandTotals.put(paymentType, 0l);
                        tipGrandTotals.put(paymentType, 0l);
                        cashBackGrandTotals.put(paymentType, 0l);
                        totalGrandTotals.put(paymentType, 0l);
                    }

                    // order type -9 is subtracted from the totals
                    if ( orderType == CustomerOrder.TYPE_REFUND) {
                        // getTotals stores refund payment amounts unsigned, so the negation
                        // happens here, applied to the order-type totals, the grand totals and the
                        // per-label maps together to keep all three consistent.
                        paySubTotal -= paymentTotal.getSubTotal();
                        payTotal -= paymentTotal.getTotal();
                        surchargeTotal -= paymentTotal.getSurcharge();
                        gratuityTotal -= paymentTotal.getGratuity();
                        tipTotal -= paymentTotal.getTip();
                        cashBackTotal -= paymentTotal.getCashBack();

                        subGrandTotal -= paymentTotal.getSubTotal();
                        payGrandTotal -= paymentTotal.getTotal();
                        surchargeGrandTotal -= paymentTotal.getSurcharge();
                        gratuityGrandTotal -= paymentTotal.getGratuity();
                        tipGrandTotal -= paymentTotal.getTip();
                        cashBackGrandTotal -= paymentTotal.getCashBack();
                        
                        // Cash is recognised by comparing the label text with the cash label for
                        // this locale, so a payment type whose label equals the cash label is also
                        // treated as cash; non-cash gratuity is tracked separately, and cash
                        // totals feed the MISCELLANEOUS line.
                        if (!paymentType.equals(Payment.getLabel(store, Payment.PAYMENT_CASH, locale))) {
                            gratuityNonCashTotal -= paymentTotal.getGratuity();
                            gratuityNonCashGrandTotal -= paymentTotal.getGratuity();
                        }else{
                            cashGrandTotal -= paymentTotal.getTotal();
                        }

                        // Each per-label map is rewritten with the reduced value because Long is
                        // immutable; the same pattern repeats for every map in both branches.
                        subGrandTotals.put(paymentType, (Long) subGrandTotals.get(paymentType) - paymentTotal.getSubTotal());
                        surchargeGrandTotals.put(paymentType, (Long) surchargeGrandTotals.get(paymentType) - paymentTotal.getSurcharge());
                        gratuityGrandTotals.put(paymentType, (Long) gratuityGrandTotals.get(paymentType) - paymentTotal.getGratuity());
                        tipGrandTotals.put(paymentType, (Long) tipGrandTotals.get(paymentType) - paymentTotal.getTip());
                        cashBackGrandTotals.put(paymentType, (Long) cashBackGrandTotals.get(paymentType) - paymentTotal.getCashBack());
                        totalGrandTotals.put(paymentType, (Long) totalGrandTotals.get(paymentType) - paymentTotal.getTotal());

                    } else {
                        // Non-refund order types add their payment amounts as stored, mirroring
                        // the subtractions above field for field.
                        paySubTotal += paymentTotal.getSubTotal();
                        payTotal += paymentTotal.getTotal();
                        surchargeTotal += paymentTotal.getSurcharge();
                        gratuityTotal += paymentTotal.getGratuity();
                        tipTotal += paymentTotal.getTip();
                        cashBackTotal += paymentTotal.getCashBack();

                        subGrandTotal += paymentTotal.getSubTotal();
                        payGrandTotal += paymentTotal.getTotal();
                        surchargeGrandTotal += paymentTotal.getSurcharge();
                        gratuityGrandTotal += paymentTotal.getGratuity();
                        tipGrandTotal += paymentTotal.getTip();
                        cashBackGrandTotal += paymentTotal.getCashBack();

                        if (!paymentType.equals(Payment.getLabel(store, Payment.PAYMENT_CASH, locale))) {
                            gratuityNonCashTotal += paymentTotal.getGratuity();
                            gratuityNonCashGrandTotal += paymentTotal.getGratuity();
                        }else{
                            cashGrandTotal += paymentTotal.getTotal();
                        }

                        subGrandTotals.put(paymentType, (Long) subGrandTotals.get(paymentType) + paymentTotal.getSubTotal());
                        surchargeGrandTotals.put(paymentType, (Long) surchargeGrandTotals.get(paymentType) + paymentTotal.getSurcharge());
                        gratuityGrandTotals.put(paymentType, (Long) gratuityGrandTotals.get(paymentType) + paymentTotal.getGratuity());
                        tipGrandTotals.put(paymentType, (Long) tipGrandTotals.get(paymentType) + paymentTotal.getTip());
                        cashBackGrandTotals.put(paymentType, (Long) cashBackGrandTotals.get(paymentType) + paymentTotal.getCashBack());
                        totalGrandTotals.put(paymentType, (Long) totalGrandTotals.get(paymentType) + paymentTotal.getTotal());

                    }

                    // The count is added without a sign for refund order types, so refund payments
                    // raise the per-label payment count even though their amounts are subtracted.
                    subGrandTotalCounts.put(paymentType, (Integer) subGrandTotalCounts.get(paymentType) + paymentTotal.getCount());

                    // Payment detail lines are only printed with the ORDERS section on, and each
                    // amount is negated for refund order types so the printed figures match what
                    // was subtracted from the totals.
                    if(ordersSection){
                        result.add(Formatter.rpad(paymentTotal.getType() + ": " + paymentTotal.getCount(), ' ', charsPerLine));
                        // Each amount line is built as a left label plus an amount left-padded to
                        // the remaining columns, so for example a 13-character label on a
                        // 42-column line leaves 29 columns for the right-aligned amount.
                        String line = "  Sub Total: ";
                        line += Formatter.lpad(Formatter.formatAmount(orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getSubTotal() : paymentTotal.getSubTotal()), ' ', charsPerLine - line.length());
                        result.add(line);

                        // Surcharge, gratuity and cash back lines are omitted when zero, while Sub
                        // Total, Tip and Total lines are printed for every payment entry.
                        if (paymentTotal.getSurcharge() != 0) {
                            line = "  Surcharge: ";
                            line += Formatter.lpad(Formatter.formatAmount(orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getSurcharge() : paymentTotal.getSurcharge()), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        if (paymentTotal.getGratuity() != 0) {
                            line = "  Gratuity: ";
                            line += Formatter.lpad(Formatter.formatAmount((orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getGratuity() : paymentTotal.getGratuity())), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        line = "  Tip: ";
                        line += Formatter.lpad(Formatter.formatAmount(orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getTip() : paymentTotal.getTip()), ' ', charsPerLine - line.length());
                        result.add(line);

                        if (paymentTotal.getCashBack() != 0) {
                            line = "  Cash Back: ";
                            line += Formatter.lpad(Formatter.formatAmount(orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getCashBack() : paymentTotal.getCashBack()), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        line = "  Total: ";
                        line += Formatter.lpad(Formatter.formatAmount(orderType == CustomerOrder.TYPE_REFUND ? - paymentTotal.getTotal() : paymentTotal.getTotal()), ' ', charsPerLine - line.length());
                        result.add(line);
                        result.add("");
                    }
                }
            }

            // The TOTALS block sums all payment entries of this order type, already signed, so a
            // refund order type prints negative totals here.
            if(ordersSection){
                result.add(Formatter.rpad("TOTALS:", ' ', charsPerLine));
                String line = "  Sub Total: ";
                line += Formatter.lpad(Formatter.formatAmount(paySubTotal), ' ', charsPerLine - line.length());
                result.add(line);

                if (surchargeTotal != 0) {
                    line = "  Surcharge: ";
                    line += Formatter.lpad(Formatter.formatAmount(surchargeTotal), ' ', charsPerLine - line.length());
                    result.add(line);
                }

                if (gratuityTotal != 0) {
                    line = "  Gratuity: ";
                    line += Formatter.lpad(Formatter.formatAmount(gratuityTotal), ' ', charsPerLine - line.length());
                    result.add(line);
                    // The Non Cash gratuity figure follows its label directly instead of being
                    // right-aligned, and the whole line is then padded out to the full width.
                    line = "    Non Cash: ";
                    line += Formatter.formatAmount(gratuityNonCashTotal);
                    line = Formatter.rpad(line, ' ', charsPerLine);
                    result.add(line);
                }

                line = "  Tip: ";
                line += Formatter.lpad(Formatter.formatAmount(tipTotal), ' ', charsPerLine - line.length());
                result.add(line);

                if (cashBackTotal != 0) {
                    line = "  Cash Back: ";
                    line += Formatter.lpad(Formatter.formatAmount(cashBackTotal), ' ', charsPerLine - line.length());
                    result.add(line);
                }

                line = "  Total: ";
                line += Formatter.lpad(Formatter.formatAmount(payTotal), ' ', charsPerLine - line.length());
                result.add(line);
            }
        }

        // The PAYMENTS section lists the per-label grand totals in alphabetical label order,
        // merging every order type into one row per label.
        if(paymentsSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("PAYMENTS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            // Summary over every payment type whose name contains "CREDIT"
            int creditCount = 0;
            long creditSubTotal = 0;
            long creditSurcharge = 0;
            long creditGratuity = 0;
            long creditTip = 0;
            long creditCashBack = 0;
            
            Iterator iter = subGrandTotals.keySet().iterator();
            while (iter.hasNext()) {
                String current = (String) iter.next();
                
                // Matching is a case-insensitive substring test on the label, so any label
                // containing CREDIT anywhere, including labels with a card type suffix, is folded
                // into the credit summary.
                if ( current.toUpperCase().contains("CREDIT")) {
                    creditCount += (Integer) subGrandTotalCounts.get(current);
                    creditSubTotal += (Long) subGrandTotals.get(current);
                    creditSurcharge += (Long) surchargeGrandTotals.get(current);
                    creditGratuity += (Long) gratuityGrandTotals.get(current);
                    creditTip += (Long) tipGrandTotals.get(current);
                    creditCashBack += (Long) cashBackGrandTotals.get(current);
                    
                }
                
                // Every label gets its own block whether or not it matched CREDIT; the credit sums
                // above only decide the extra summary.
                result.add(Formatter.rpad(current + ": " + (Integer) subGrandTotalCounts.get(current), ' ', charsPerLine));
                        
                String line = "  Sub Total: ";
                line += Formatter.lpad(Formatter.formatAmount((Long) subGrandTotals.get(current)), ' ', charsPerLine - line.length());
                result.add(line);

                // The per-label maps hold Long values, so the cast unboxes them before comparing
                // with zero; zero surcharge, gratuity and cash back rows are skipped.
                if ((Long) surchargeGrandTotals.get(current) != 0) {
                    line = "  Surcharge: ";
                    line += Formatter.lpad(Formatter.formatAmount((Long) surchargeGrandTotals.get(current)), ' ', charsPerLine - line.length());
                    result.add(line);
                }

                if ((Long) gratuityGrandTotals.get(current) != 0) {
                    line = "  Gratuity: ";
                    line += Formatter.lpad(Formatter.formatAmount((Long) gratuityGrandTotals.get(current)), ' ', charsPerLine - line.length());
                    result.add(line);
                }

                line = "  Tip: ";
                line += Formatter.lpad(Formatter.formatAmount((Long) tipGrandTotals.get(current)), ' ', charsPerLine - line.length());
                result.add(line);

                if ((Long) cashBackGrandTotals.get(current) != 0) {
                    line = "  Cash Back: ";
                    line += Formatter.lpad(Formatter.formatAmount((Long) cashBackGrandTotals.get(current)), ' ', charsPerLine - line.length());
                    result.add(line);
                }

                line = "  Total: ";
                line += Formatter.lpad(Formatter.formatAmount((Long) totalGrandTotals.get(current)), ' ', charsPerLine - line.length());
                result.add(line);
                result.add("");
            }

            // Grand totals come from the running sums kept in the payment loop, not from re-adding
            // the per-label rows, though both are fed by the same additions.
            result.add(Formatter.rpad("TOTALS:", ' ', charsPerLine));

            String line = "  Sub Total: ";
            line += Formatter.lpad(Formatter.formatAmount(subGrandTotal), ' ', charsPerLine - line.length());
            result.add(line);

            if (surchargeGrandTotal != 0) {
                line = "  Surcharge: ";
                line += Formatter.lpad(Formatter.formatAmount(surchargeGrandTotal), ' ', charsPerLine - line.length());
                result.add(line);
            }

            if (gratuityGrandTotal != 0) {
                line = "  Gratuity: ";
                line += Formatter.lpad(Formatter.formatAmount(gratuityGrandTotal), ' ', charsPerLine - line.length());
                result.add(line);
                line = "    Non Cash: ";
                line += Formatter.formatAmount(gratuityNonCashGrandTotal);
                line = Formatter.rpad(line, ' ', charsPerLine);
                result.add(line);
            }

            line = "  Tip: ";
            line += Formatter.lpad(Formatter.formatAmount(tipGrandTotal), ' ', charsPerLine - line.length());
            result.add(line);

            if (cashBackGrandTotal != 0) {
                line = "  Cash Back: ";
                line += Formatter.lpad(Formatter.formatAmount(cashBackGrandTotal), ' ', charsPerLine - line.length());
                result.add(line);
            }

            line = "  Total: ";
            line += Formatter.lpad(Formatter.formatAmount(payGrandTotal), ' ', charsPerLine - line.length());
            
            result.add(line);
            
            // The summary appears only when at least one payment counted under a CREDIT label, so
            // stores without credit labels never print it.
            if (creditCount > 0) {
                result.add("");
                result.add(Formatter.rpad("Credit Card SUMMARY:", ' ', charsPerLine));
                String label = "  Cards: ";
                // The card count is the summed payment count of all CREDIT labels, right-aligned
                // in the columns left after the label.
                result.add(label + Formatter.lpad(Integer.toString(creditCount), ' ', charsPerLine - label.length()));
                
                label = "  Sub Total: ";
                result.add(label + Formatter.lpad(Formatter.formatAmount(creditSubTotal), ' ', charsPerLine - label.length()));
                
                if (creditSurcharge != 0) {
                    label = "  Surcharge: ";
                    result.add(label + Formatter.lpad(Formatter.formatAmount(creditSurcharge), ' ', charsPerLine - label.length()));
                }
                
                if (creditGratuity != 0) {
                    label = "  Gratuity: ";
                    result.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(creditGratuity), ' ', charsPerLine - label.length()));
                }
                
                // Tip is printed even when zero, like the Tip lines in the other blocks, while
                // surcharge, gratuity and cash back lines appear only when non-zero.
                label = "  Tip: ";
                result.add(label + Formatter.lpad(Formatter.formatAmount(creditTip), ' ', charsPerLine - label.length()));
            
                if (creditCashBack != 0) {
                    label = "  Cash Back: ";
                    result.add(label + Formatter.lpad(Formatter.formatAmount(creditCashBack), ' ', charsPerLine - label.length()));
                }
                
                label = "  Total: ";
                // The summary total is computed here from the credit sums collected in the label
                // loop rather than read from a stored total.
                result.add(label + Formatter.lpad(Formatter.formatAmount(creditSubTotal + creditGratuity + creditTip + creditCashBack), ' ', charsPerLine - label.length()));
            }
            
            // A single blank separator is printed only when at least one of the three discount
            // amounts will be shown below, so nothing extra appears otherwise.
            if ((creditDiscountAmount != null && creditDiscountAmount > 0) || (onlineCreditDiscountAmount != null && onlineCreditDiscountAmount > 0) || (debitDiscountAmount != null && debitDiscountAmount > 0)) {
                result.add("");
            }
            
            // Only a positive amount is printed, so a period whose refunds outweigh its sales
            // shows no credit discount line.
            if (creditDiscountAmount != null && creditDiscountAmount > 0) {
                String label;
                // Below 56 small-font columns the label is shortened so the label and the
                // parenthesised amount fit on one line; the rate comes from the store and is
                // printed through formatPercentage.
                if (charsPerLineSmall < 56) {
                    label = "Credit Disc Amt (" + Formatter.formatPercentage(store.getCreditCardDiscountRate())+ "%): ";
                } else {
                    label = "Credit Discount Amount (" + Formatter.formatPercentage(store.getCreditCardDiscountRate()) + "%): ";
                }
                result.add(label + Formatter.lpad("(" + Formatter.formatAmount(creditDiscountAmount) + ")", ' ', charsPerLine - label.length()));
            }
            // Online credit uses its own store rate, and its amount was collected separately in
            // getTotals from online credit payments only.
            if (onlineCreditDiscountAmount != null && onlineCreditDiscountAmount > 0) {
                String label;
                if (charsPerLineSmall < 56) {
                    label = "Online Credit Disc Amt (" + Formatter.formatPercentage(store.getOnlineCreditCardDiscountRate()) + "%): ";
                } else {
                    label = "Online Credit Discount Amount (" + Formatter.formatPercentage(store.getOnlineCreditCardDiscountRate()) + "%): ";
                }
                result.add(label + Formatter.lpad("(" + Formatter.formatAmount(onlineCreditDiscountAmount) + ")", ' ', charsPerLine - label.length()));
            }

            // Debit discount covers both debit and external debit payments, as summed in
            // getTotals.
            if (debitDiscountAmount != null && debitDiscountAmount > 0) {
                String label;
                if (charsPerLineSmall < 56) {
                    label = "Debit Disc Amt (" + Formatter.formatPercentage(store.getDebitCardDiscountRate()) + "%): ";
                } else {
                    label = "Debit Discount Amount (" + Formatter.formatPercentage(store.getDebitCardDiscountRate()) + "%): ";
                }
                result.add(label + Formatter.lpad("(" + Formatter.formatAmount(debitDiscountAmount) + ")", ' ', charsPerLine - label.length()));
            }

        }
        
        // The summary is laid out against the small-font width, one row per payment label with
        // count, total and gratuity plus tip.
        if(paymentsSummarySection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("PAYMENTS SUMMARY", ' ', charsPerLineSmall));
            int totalCount = 0;
            
            Iterator iter = subGrandTotals.keySet().iterator();

            // Narrow paper splits each row over two lines; from 56 columns a fixed 56-character
            // header is used, so wider small-font widths still get the 56-column layout for the
            // header.
            if (charsPerLineSmall < 56) {
                result.add(Formatter.rpad("", '-', charsPerLineSmall));
                result.add(Formatter.rpad(" Qty Payment Type", ' ', charsPerLineSmall));
                result.add(Formatter.lpad("Total Gratuity+Tip", ' ', charsPerLineSmall));
                result.add(Formatter.rpad("", '-', charsPerLineSmall));
            } else {
                result.add("--------------------------------------------------------");
                result.add(" Qty Payment Type                     Total Gratuity+Tip");
                result.add("--------------------------------------------------------");
            }

            // Rows follow the alphabetical key order of subGrandTotals, and totalCount sums every
            // label's payment count for the footer.
            while (iter.hasNext()) {
                String current = (String) iter.next();
                String type = current;
                totalCount += (Integer) subGrandTotalCounts.get(current);
                
                // For labels that start with CREDIT in any letter case and are longer than eight
                // characters, the first eight characters are dropped to save space; a label of
                // exactly eight characters is kept whole.
                if (current.toUpperCase().indexOf("CREDIT") == 0 && current.length() > 8) {
                    type = type.substring(8);
                }
                
                // The payment count is right-aligned in four columns so counts up to 9999 keep the
                // type column fixed.
                String line = Formatter.lpad(((Integer) subGrandTotalCounts.get(current)).toString(), ' ', 4);
                line += " " + Formatter.rpad(type, ' ', charsPerLineSmall < 56 ? charsPerLineSmall : 25);
                
                if (charsPerLineSmall < 56) {
                    result.add(line);
                    // On narrow paper the second line holds the total in its own field followed by
                    // gratuity plus tip padded to 12, the whole right-aligned to the small width.
                    line = Formatter.lpad(Formatter.formatAmount((Long) totalGrandTotals.get(current)) + " " + Formatter.lpad(Formatter.formatAmount(((Long) gratuityGrandTotals.get(current) + (Long) tipGrandTotals.get(current))), ' ', 12), ' ', charsPerLineSmall);
                } else {
                    // On wide paper the total and the gratuity plus tip sum follow the 25-column
                    // type field, each in 12 columns after a space, giving 4 + 1 + 25 + 13 + 13 =
                    // 56 columns.
                    line += " " + Formatter.lpad(Formatter.formatAmount((Long) totalGrandTotals.get(current)), ' ', 12);
                    line += " " + Formatter.lpad(Formatter.formatAmount(((Long) gratuityGrandTotals.get(current) + (Long) tipGrandTotals.get(current))), ' ', 12);
                }

                result.add(line);
            }

            // The cash back row and the summary total both use cashBackGrandTotal, which spans
            // every order type.
            if (cashBackGrandTotal != 0) {
                // Cash back is shown in parentheses under the total column, on its own pair of
                // lines on narrow paper and on one line on wide paper.
                if (charsPerLineSmall < 56) {
                    String line = Formatter.rpad("     CASH BACK", ' ', charsPerLineSmall);
                    result.add(line);
                    line = Formatter.lpad(Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(cashBackGrandTotal) + ")", ' ', 13), ' ', 26), ' ', charsPerLineSmall);
                    result.add(line);
                } else {
                    String line = Formatter.rpad("     CASH BACK", ' ', charsPerLineSmall - 26);
                    line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(cashBackGrandTotal) + ")", ' ', 13), ' ', 26);
                    result.add(line);
                }
            }

            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            // The count is padded to four columns and the label part is widened to the small width
            // minus 26, leaving exactly room for two fields of one space plus 12 columns.
            String line = Formatter.rpad(Formatter.lpad(Integer.toString(totalCount), ' ', 4), ' ', charsPerLineSmall - 26);
            // The summary total column is the grand total less cashBackGrandTotal. With a grand total
            // of 10000 and cash back of 500 it prints 9500.
            line += " " + Formatter.lpad(Formatter.formatAmount(payGrandTotal - cashBackGrandTotal), ' ', 12);
            // The gratuity plus tip footer uses the grand totals from the payment loop, so refund
            // order types have already reduced it.
            line += " " + Formatter.lpad(Formatter.formatAmount(gratuityGrandTotal + tipGrandTotal), ' ', 12);
            result.add(line);
        }
        
        // Taxes and sales share one block because the tax loop is only needed for either section;
        // the loop itself prints only when the taxes section is on.
        if(taxesSection || salesSection){
        
            if (taxesSection) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add(Formatter.center("TAXES", ' ', charsPerLine));
                result.add(Formatter.rpad("", '-', charsPerLine));
            }
            
            // Tax labels combine the tax name and its formatted percentage, so the same tax name
            // at two rates prints as two rows, sorted alphabetically by the TreeMap.
            Iterator taxTotalsIter = taxTotals.keySet().iterator();
            while(taxTotalsIter.hasNext()){
                String name = (String) taxTotalsIter.next();
                long tax = taxTotals.get(name);
                if (taxesSection) {
                    String line = "  " + name + ": ";
                    line += Formatter.lpad(Formatter.formatAmount(tax), ' ', charsPerLine - line.length());
                    result.add(line);
                }
            }

            if (taxesSection) {
                String line = "  Total: ";
                // The tax total is TAX_TOTAL from getTotals, the sum of each order's tax, not a
                // re-addition of the rows above, so both come from the same orders but through
                // separate calls.
                line += Formatter.lpad(Formatter.formatAmount(taxTotal), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            if(salesSection){
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add(Formatter.center("SALES", ' ', charsPerLine));
                result.add(Formatter.rpad("", '-', charsPerLine));
                
                // The seat count covers every order that passed the shift filter in getTotals,
                // whatever its order type.
                String line = "  Total Seats: " + seatCount.toString();
                result.add(Formatter.rpad(line, ' ', charsPerLine));
                
                result.add("");
                line = "  Gross Sales: ";
                // Gross sales add back comp and discount totals and tax to the net order totals;
                // for example a sub total of 10000 with comp 0, discount 0 and tax 700 prints
                // 10700 here and 10000 as net sales.
                line += Formatter.lpad(Formatter.formatAmount(subTotal + compTotal + discountTotal + taxTotal) + " ", ' ', charsPerLine - line.length());
                result.add(line);
                line = "  Taxes: ";
                // Taxes are printed in parentheses and the gross and net lines carry a trailing
                // space, so the digits of all three amounts end in the same column.
                line += Formatter.lpad("(" + Formatter.formatAmount(taxTotal) + ")", ' ', charsPerLine - line.length());
                result.add(line);
                line = "  Net Sales: ";
                line += Formatter.lpad(Formatter.formatAmount(subTotal + compTotal + discountTotal) + " ", ' ', charsPerLine - line.length());
                result.add(line);
            }
        }
        
        // The section needs both the parameter and at least one exemption; the width switches to
        // the small-font width when charsPerLine is under 30 columns.
        if (taxeExemptionsSection && !taxExemptTotals.isEmpty()) {
            result.add(Formatter.rpad("", '=', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            result.add("");
            result.add(Formatter.center("TAX EXEMPTIONS", ' ', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            
            // The header puts Name at the left and the three column titles right-aligned in the
            // remaining width minus the five characters of "Name ".
            result.add("Name " + Formatter.lpad("Orders Items    Total", ' ', (charsPerLine < 30 ? charsPerLineSmall : charsPerLine) - 5));
            result.add(Formatter.rpad("", '-', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            for (String name : taxExemptTotals.keySet()) {
                TaxExemptTotal tet = taxExemptTotals.get(name);
                // Each row is the exemption name followed by order count (6), item count (5) and
                // total (8), each after a space, right-aligned so the row fills the chosen width.
                result.add(name + Formatter.lpad(" " + Formatter.lpad(Integer.toString(tet.orderCount), ' ', 6) + " " + Formatter.lpad(Integer.toString(tet.itemCount), ' ', 5) + " " + Formatter.lpad(Formatter.formatAmount(tet.total), ' ', 8), ' ', (charsPerLine < 30 ? charsPerLineSmall : charsPerLine) - name.length()));
            }
        }
        
        // Per-order averages use all orders, while per-seat averages use only the dine-in sums
        // divided by the seat count from getTotals.
        if(statsSection){
            long net = subTotal + compTotal + discountTotal;
            long netDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn;
            long gross = subTotal + compTotal + discountTotal + taxTotal;
            long grossDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn + taxTotalDineIn;
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("STATISTICS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            addLine(result, "Orders", Long.toString(orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            // Averages are computed in double and rounded, so 10001 net over 2 orders gives 5000.5
            // and prints 5001; a zero order count prints 0 instead of dividing.
            addLine(result, "Avg/Order (Net)", Math.round(orderCount == 0 ? 0 : net / (double)orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Avg/Order (Gross)", Math.round(orderCount == 0 ? 0 : gross / (double)orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Seats", Long.toString(seatCount.longValue()), 0, 30, charsPerLine, charsPerLineSmall);
            // seatCount is a Long and compared with 0 after unboxing; with no seats the average is
            // 0.
            addLine(result, "Avg/Seat (Net)", Math.round(seatCount == 0 ? 0 : netDineIn / (double)seatCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Avg/Seat (Gross)", Math.round(seatCount == 0 ? 0 : grossDineIn / (double)seatCount), 0, 30, charsPerLine, charsPerLineSmall);
            result.add("");
        }
        
        // The discount summary needs at least one named discount recorded by getTotals;
        // quantityTotal sums how many times discounts were applied.
        if(discountsSection && discountTotals.size() > 0){
            int quantityTotal = 0;
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("DISCOUNT SUMMARY", ' ', charsPerLineSmall));
	    
            // The deposit discount note only appears when deposit discounts were recorded, as a
            // hint that the totals below include them.
            if (depositDiscountTotals != null && depositDiscountTotals != 0) {
                result.add(Formatter.center("(INC. DEPOSITS DISCOUNT OF " + Formatter.formatAmount(depositDiscountTotals) + ")", ' ', charsPerLineSmall));
            }
            
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
	    // The name column takes the small width minus 18, leaving one space and 4 columns for the
	    // quantity and one space and 12 columns for the amount.
	    result.add(Formatter.rpad("Discount", ' ', charsPerLineSmall - 18) + "  Qty        Total");
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
            
            Iterator discountIter = discountTotals.keySet().iterator();
            while( discountIter.hasNext() ){
                String current = (String) discountIter.next();
                DiscountTotal total = discountTotals.get(current);
                // Each DiscountTotal quantity is incremented once per order discount in getTotals,
                // so this counts applications, not items.
                quantityTotal += total.getQuantity();
                String line = Formatter.rpad(current, ' ', charsPerLineSmall - 18);
                line += " " + Formatter.lpad(Long.toString(total.getQuantity()), ' ', 4);
                line += " " + Formatter.lpad(Formatter.formatAmount(total.getTotal()), ' ', 12);
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 18);
            line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 4);
            // The Total amount is the order-level net discount total from getTotals, negated for
            // display, rather than the sum of the rows above.
            line += " " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12);
            result.add(line);
            result.add("");
        }
        
        // Same layout as the discount summary, fed from the CompTotal buckets keyed by
        // complimentary name.
        if(compSection && compTotals.size() > 0){
            int quantityTotal = 0;
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("COMPLIMENTARY SUMMARY", ' ', charsPerLineSmall));
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
	    result.add(Formatter.rpad("Complimentary", ' ', charsPerLineSmall - 18) + "  Qty        Total");
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
            
            Iterator compIter = compTotals.keySet().iterator();
            while( compIter.hasNext() ){
                String current = (String) compIter.next();
                CompTotal total = compTotals.get(current);
                // Comp quantities are selection quantities summed in getTotals, so a comp on a
                // selection of 3 adds 3.
                quantityTotal += total.getQuantity();
                String line = Formatter.rpad(current, ' ', charsPerLineSmall - 18);
                line += " " + Formatter.lpad(Long.toString(total.getQuantity()), ' ', 4);
                line += " " + Formatter.lpad(Formatter.formatAmount(total.getTotal()), ' ', 12);
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 18);
            line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 4);
            // As with discounts, the footer amount is the order-level comp total negated, not the
            // sum of the rows.
            line += " " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12);
            result.add(line);
            result.add("");
        }
        
        // Both group sections share one builder; the last argument chooses whether each group's
        // comp total is deducted from its row.
        if(salesByGroupSection && recipeGroupTotals.size() > 0){
            result.addAll(getSalesByGroupReport(recipeGroupTotals, compTotal, discountTotal, charsPerLine, charsPerLineSmall, false));
        }
        
        if (salesByGroupAfterCompSection && recipeGroupTotals.size() > 0) {
            result.addAll(getSalesByGroupReport(recipeGroupTotals, compTotal, discountTotal, charsPerLine, charsPerLineSmall, true));
        }
        
        // OTHER INCOME is tied to the group sections and appears only when groups exist and at
        // least one other-income figure is non-zero or any donation map exists.
        if ((salesByGroupSection || salesByGroupAfterCompSection) && recipeGroupTotals.size() > 0 && (depositTotals != 0 || depositCompTotals != 0 || depositDiscountTotals != 0 || (percentageTotals != null && !percentageTotals.isEmpty()) || giftCardTotals != 0 || giftCardCompTotals != 0 || giftCardDiscountTotals != 0 || deliveryChargeTotals != 0 || deliveryChargeCompTotals != 0 || deliveryChargeDiscountTotals != 0 || donationTotals != null || donationCompTotals != null || donationDiscountTotals != null)) {
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
	    result.add(Formatter.center("OTHER INCOME", ' ', charsPerLineSmall));
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
            // Remembering the size after the header lets the check at the end know how many income
            // rows were added.
            int lineCount = result.size();
            // The deposit block appears if any of the three deposit sums is non-zero, and the comp
            // and discount lines only when their own sum is non-zero.
            if (depositTotals != 0 || depositCompTotals != 0 || depositDiscountTotals != 0) {
                String line = Formatter.rpad("Deposits", ' ', charsPerLineSmall - 20);
                // Amounts sit in a 20-column tail: one space plus a 12-column right-aligned
                // amount, right-padded to 19, after a label padded to the small width minus 20.
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositTotals), ' ', 12), ' ', 19);
                result.add(line);
                if (depositCompTotals != 0) {
                    line = Formatter.rpad("Deposits Comps", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositCompTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
                if (depositDiscountTotals != 0) {
                    line = Formatter.rpad("Deposits Discounts", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositDiscountTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
            }
            
            // Percentage selections are listed by selection name with their signed charges.
            for (Map.Entry<String, Long> entry : percentageTotals.entrySet()) {
                String line = Formatter.rpad(entry.getKey(), ' ', charsPerLineSmall - 20);
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(entry.getValue()), ' ', 12), ' ', 19);
                result.add(line);
            }
            
            // The gift card block follows the same rules as the deposit block, using the gift card
            // sums.
            if (giftCardTotals != 0 || giftCardCompTotals != 0 || giftCardDiscountTotals != 0) {
                String line = Formatter.rpad("Gift Card", ' ', charsPerLineSmall - 20);
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardTotals), ' ', 12), ' ', 19);
                result.add(line);
                if (giftCardCompTotals != 0) {
                    line = Formatter.rpad("Gift Card Comps", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardCompTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
                if (giftCardDiscountTotals != 0) {
                    line = Formatter.rpad("Gift Card Discounts", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardDiscountTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
            }
            
            // The delivery charge block follows the same rules, using the delivery charge sums.
            if (deliveryChargeTotals != 0 || deliveryChargeCompTotals != 0 || deliveryChargeDiscountTotals != 0) {
                String line = Formatter.rpad("Delivery Charge", ' ', charsPerLineSmall - 20);
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeTotals), ' ', 12), ' ', 19);
                result.add(line);
                if (deliveryChargeCompTotals != 0) {
                    line = Formatter.rpad("Delivery Charge Comps", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeCompTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
                if (deliveryChargeDiscountTotals != 0) {
                    line = Formatter.rpad("Delivery Charge Discounts", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeDiscountTotals), ' ', 12), ' ', 19);
                    result.add(line);
                }
            }
            
            // Donations are listed per donation name, with comp and discount rows only when that
            // name has a non-zero entry in the matching map.
            if (donationTotals != null || donationCompTotals != null || donationDiscountTotals != null) {
                for (String name: donationTotals.keySet()) {
                    String line = Formatter.rpad(name, ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(donationTotals.get(name)), ' ', 12), ' ', 19);
                    result.add(line);
                Long donationComp = donationCompTotals == null ? null : donationCompTotals.get(name);
                if (donationComp != null && donationComp != 0) {
                    line = Formatter.rpad(name + " Comps", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(donationComp), ' ', 12), ' ', 19);
                    result.add(line);
                }
                Long donationDiscount = donationDiscountTotals == null ? null : donationDiscountTotals.get(name);
                if (donationDiscount != null && donationDiscount != 0) {
                    line = Formatter.rpad(name + " Discounts", ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(donationDiscount), ' ', 12), ' ', 19);
                    result.add(line);
                }
                }
            }
            
            // A total row is printed only when more than one income line was added, so a lone
            // deposit line is not followed by a repeated total.
            if (result.size() - lineCount > 1) {
                result.add(Formatter.lpad("--------------       ", ' ', charsPerLineSmall));
                String line = Formatter.rpad("Other Income Total", ' ', charsPerLineSmall - 20);
                // The total is OTHER_INCOME_TOTAL from getTotals, which subtracts comps and
                // discounts per selection, except for percentage selections where only the charge
                // is added.
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(otherIncomeTotal), ' ', 12), ' ', 19);
                result.add(line);
            }
            
        }
        
        // Area blocks use the AreaTotal buckets and per-area taxes from getTotals, listed in
        // alphabetical area order.
        if(salesByAreaSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("SALES BY AREA", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            Iterator areaTotalsIter = areaTotals.keySet().iterator();
            while(areaTotalsIter.hasNext()){
                String name = (String) areaTotalsIter.next();
                AreaTotal areaTotal = areaTotals.get(name);
                
                // AreaTotal.count is raised per non-refund payment and lowered per refund payment,
                // so an area whose orders had no non-void payments, or whose refunds cancel its
                // payments, is skipped.
                if ( areaTotal.count > 0 ) {
                    result.add(Formatter.rpad(name + ":", ' ', charsPerLine));
                    String line = "  Payments: ";
                    // Plain amounts are padded one column short so their last digit lines up with
                    // the digits of the parenthesised amounts below, whose closing parenthesis
                    // takes the final column.
                    line += Formatter.lpad(Formatter.formatAmount(areaTotal.getTotal()), ' ', charsPerLine - line.length() - 1);
                    result.add(line);
                    if (areaTotal.getSurcharge() != 0) {
                        line = "  Surcharge: ";
                        line += Formatter.lpad("(" + Formatter.formatAmount(areaTotal.getSurcharge()) + ")", ' ', charsPerLine - line.length());
                        result.add(line);
                    }
                    line = "  Tip: ";
                    line += Formatter.lpad("(" + Formatter.formatAmount(areaTotal.getTip()) + ")", ' ', charsPerLine - line.length());
                    result.add(line);
                    if (areaTotal.getGratuity() != 0) {
                        line = "  Gratuity: ";
                        line += Formatter.lpad("(" + Formatter.formatAmount(areaTotal.getGratuity()) + ")", ' ', charsPerLine - line.length());
                        result.add(line);
                    }
                    line = "  Gross Sales: ";
                    line += Formatter.lpad(Formatter.formatAmount(areaTotal.getSubTotal()), ' ', charsPerLine - line.length() - 1);
                    result.add(line);
                    // An area with no recorded tax prints zero rather than failing on the null
                    // lookup.
                    Long taxes = taxByAreaTotals.get(name);
                    line = "  Taxes: ";
                    line += Formatter.lpad("(" + Formatter.formatAmount(taxes == null ? 0 : taxes) + ")", ' ', charsPerLine - line.length());
                    result.add(line);
                    line = "  Net Sales: ";
                    // Net sales here are the area's payment sub totals less its taxes, so they
                    // come from payments rather than from selection charges.
                    line += Formatter.lpad(Formatter.formatAmount(areaTotal.getSubTotal() - (taxes == null ? 0 : taxes)), ' ', charsPerLine - line.length() - 1);
                    result.add(line);
                    result.add("");
                }
            }
        }

        // This section reads the per-area group maps and per-area comp and discount sums built by
        // getTotals.
        if(groupSalesByAreaSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("GROUP SALES BY AREA", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            Iterator recipeGroupsIter = areaRecipeGroups.keySet().iterator();
            while(recipeGroupsIter.hasNext()){
                String area = (String) recipeGroupsIter.next();
                TreeMap recipeGroups = (TreeMap) areaRecipeGroups.get(area);
                // getTotals writes comp and discount entries for every area it creates a group map
                // for, so these Longs are present for each key in areaRecipeGroups.
                Long areaComp = areaCompTotals.get(area);
                Long areaDiscount = areaDiscountTotals.get(area);
                Long areaNet = areaNetTotals.get(area);
                long total = 0;
                
                result.add(Formatter.rpad(area, ' ', charsPerLine));
                
                Iterator iter = recipeGroups.keySet().iterator();
                while(iter.hasNext()){
                    String recipeGroup = (String) iter.next();
                    Long groupTotal = (Long) recipeGroups.get(recipeGroup);
                    total += groupTotal;
                    // Group names are truncated and padded to the width minus 14; negative totals
                    // print in parentheses with their absolute value in 13 columns, positive ones
                    // in 12 columns plus a trailing space so digits align.
                    result.add(Formatter.rpad(Formatter.trunc("  " + recipeGroup + ":", charsPerLine - 14), ' ', charsPerLine - 14) + " " + (groupTotal < 0 ? Formatter.lpad("(" + Formatter.formatAmount(-groupTotal) + ")", ' ', 13): Formatter.lpad(Formatter.formatAmount(groupTotal), ' ', 12) + " "));
                }
                result.add(Formatter.lpad("--------------", ' ', charsPerLine));
                // The sub total is summed here from the group rows, so it includes refund orders'
                // negative charges.
                result.add(Formatter.rpad(Formatter.trunc("  Sub Total:", charsPerLine - 14), ' ', charsPerLine - 14) + " " + Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + " ");
                // Comp and discount totals print negated in parentheses, using a label field one
                // column shorter so the 14-column parenthesised amount still ends at the full
                // width.
                result.add(Formatter.rpad(Formatter.trunc("  Comp Total:", charsPerLine - 15), ' ', charsPerLine - 15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaComp) + ")", ' ', 14));
                result.add(Formatter.rpad(Formatter.trunc("  Discount Total:", charsPerLine - 15), ' ', charsPerLine - 15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaDiscount) + ")", ' ', 14));
                result.add(Formatter.lpad("--------------", ' ', charsPerLine));
                // Net sales add comp and discount to the group sub total, the same combination the
                // SALES section uses.
                result.add(Formatter.rpad(Formatter.trunc("  Net Sales:", charsPerLine - 14), ' ', charsPerLine - 14) + " " + Formatter.lpad(Formatter.formatAmount(total + areaComp + areaDiscount), ' ', 12) + " ");
                result.add("");
            }
        }
        
        // getItemsSold walks the orders again with the same shift filter, so the items section
        // matches the rest of this document.
        if (itemsSoldSection) {
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            
            Hashtable sold = Reports.getItemsSold(store, orderManager, shift);
            
            // Each call prints nothing when its map is empty; every call passes true for pricing
            // except combo items, whose prices belong to the combo line.
            Reports.populateItemsSold((TreeMap) sold.get("ITEMS_SOLD"), Formatter.center("ITEMS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("SIDES_SOLD"), Formatter.center("SIDES", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("ADDL_INGREDIENTS_SOLD"), Formatter.center("ADDITIONAL INGREDIENTS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("PREPARATIONS_SOLD"), Formatter.center("PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("SIDE_PREPARATIONS_SOLD"), Formatter.center("SIDE PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBOS_SOLD"), Formatter.center("COMBOS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_ITEMS_SOLD"), Formatter.center("COMBO ITEMS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, false);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_SIDES_SOLD"), Formatter.center("COMBO ITEM SIDES", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_ADDL_INGREDIENTS_SOLD"), Formatter.center("COMBO ITEM ADDITIONAL INGREDIENTS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_PREPARATIONS_SOLD"), Formatter.center("COMBO ITEM PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_SIDE_PREPARATIONS_SOLD"), Formatter.center("COMBO ITEM SIDE PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
        }
        
        // The figure is cash payment totals minus all gratuities and tips of every payment type,
        // using the grand totals from the payment loop.
        if(miscSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("MISCELLANEOUS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            String line = "Cash - Non Cash Tips: ";
            line += Formatter.lpad(Formatter.formatAmount(cashGrandTotal - gratuityGrandTotal - tipGrandTotal), ' ', charsPerLine - line.length() - 1);
            result.add(line);
            result.add("");
        }
        
        // Loyalty needs both the loyalty module parameter and its section parameter;
        // getLoyaltyReport applies the same shift filter.
        if (Boolean.parseBoolean(store.getParam("MODULE_LOYALTY")) && loyaltySection) {
            
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            
            result.addAll( getLoyaltyReport(store, orderManager, shift, charsPerLine, charsPerLineSmall) );
            result.add("");
        }
        
        return result;
    }
    
    /**
     * A shift covers whole hours of the day: start and end are compared with Calendar.HOUR_OF_DAY
     * values, start is inclusive and end exclusive.
     */
    public static class Shift implements Comparable {
        public String name;
        public int start;
        public int end;
        public Vector details = new Vector();
        
        @Override
        public String toString() {
            return name;
        }
        
        /**
         * Uses the default Calendar time zone, so the hour tested is the local wall-clock hour of
         * the given date.
         */
        public boolean isInShift(Date date) {
            boolean inShift = false;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            
            // a shift that does not start before it ends runs past midnight
            if (start >= end) {
                // For example a shift from 22 to 6 holds hours 22, 23 and 0 through 5 but not 6;
                // equal start and end values make every hour of the day match.
                if (hour >= start || hour < end) {
                    inShift = true;
                }
            } else if (hour >= start && hour < end) {
                inShift = true;
            }
            return inShift;
        }
        
        @Override
        public int compareTo(Object o) {
            // equals is inherited from Object, so only the same instance compares as equal;
            // distinct shifts with the same start hour also compare as 0, and getShifts' TreeSet
            // keeps just one of them.
            int result = 0;
            if (!equals(o)) {
                if (start < ((Shift) o).start) {
                    result = -1;
                } else if (start > ((Shift) o).start) {
                    result = 1;
                }
            }
            return result;
        }
    }
    
    /**
     * Filled by getTotals for regular selections: quantity sums raw selection quantities, total
     * sums charges negated for refund orders, and compTotal sums complimentary amounts with the
     * same sign rule.
     */
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;
        
        public String getName() {
            return name;
        }
        
        public long getQuantity() {
            return quantity;
        }
        
        public long getTotal() {
            return total;
        }
        
        public long getCompTotal() {
            return compTotal;
        }
    }
    
    /**
     * One bucket per order type number; getTotals raises quantity by one per order that passed the
     * filter.
     */
    public static class OrderTotal {
        protected String name;
        protected int quantity;
        
        public String getName() {
            return name;
        }
        
        public int getQuantity() {
            return quantity;
        }

        public OrderTotal() {            
        }
    }
    
    /**
     * In getTotals the amounts are added unsigned even for refund orders and the close report
     * applies the sign, while getPaymentListReport stores them already signed; total and cashBack
     * include change only for non-cash payments in getTotals.
     */
    public static class PaymentTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long cashBack;
        protected long total;
        protected String type;
        
        public int getCount() {
            return count;
        }
        
        public long getSubTotal() {
            return subTotal;
        }
        
        public long getSurcharge() {
            return surcharge;
        }
        
        public long getGratuity() {
            return gratuity;
        }
        
        public long getTip() {
            return tip;
        }
        
        public long getCashBack() {
            return cashBack;
        }
        
        public long getTotal() {
            return total;
        }
        
        public String getType() {
            return type;
        }
        
        public PaymentTotal() {            
        }
    }
    
    /**
     * Unlike PaymentTotal, getTotals applies the refund sign here directly, and count goes up or
     * down by one per payment.
     */
    public static class AreaTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long total;
        protected String name;
        
        public int getCount() {
            return count;
        }
        
        public long getSubTotal() {
            return subTotal;
        }
        
        public long getSurcharge() {
            return surcharge;
        }
        
        public long getGratuity() {
            return gratuity;
        }
        
        public long getTip() {
            return tip;
        }
        
        public long getTotal() {
            return total;
        }
        
        public String getName() {
            return name;
        }

        public AreaTotal() {            
        }
    }
    
    /**
     * The fields are private but getTotals sets them directly, which the language allows because
     * both are in the same top-level class.
     */
    public static class DiscountTotal {
        private String name;
        private int quantity;
        private long total;
        
        public String getName() {
            return name;
        }
        
        public int getQuantity() {
            return quantity;
        }
        
        public long getTotal() {
            return total;
        }

        public DiscountTotal() {            
        }
    }
    
    /**
     * Keyed by complimentary name in getTotals; total sums complimentary amounts without a refund
     * sign.
     */
    public static class CompTotal {
        private String name;
        private int quantity;
        private long total;
        
        public String getName() {
            return name;
        }
        
        public int getQuantity() {
            return quantity;
        }
        
        public long getTotal() {
            return total;
        }

        public CompTotal() {            
        }
    }
    
    /**
     * getTotals creates one per tax per order with orderCount 1, then addOrderTaxExemptTotals
     * merges them, so orderCount counts orders, not items.
     */
    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;
        
        public String getName() {
            return name;
        }

        public int getOrderCount() {
            return orderCount;
        }

        public int getItemCount() {
            return itemCount;
        }

        public long getTotal() {
            return total;
        }

        public TaxExemptTotal() {            
        }
    }
    
    /**
     * Builds one SALES BY GROUP section from RecipeGroupTotal buckets; with afterComp each group's
     * comp total is deducted from its row, the percentage column changes with it, and the Comp
     * Total line is left out.
     */
    public static ArrayList<String> getSalesByGroupReport(TreeMap recipeGroupTotals, Long compTotal, Long discountTotal, int charsPerLine, 
             int charsPerLineSmall, boolean afterComp) {
        ArrayList<String> result = new ArrayList<String>();
        // quantityTotal and total are summed in a first pass so the percentage in each row can be
        // computed against the overall total.
        int quantityTotal = 0;
        result.add(Formatter.rpad("", '=', charsPerLine));
        result.add("");
        result.add(Formatter.center("SALES BY GROUP" + (afterComp ? " AFTER COMP" : ""), ' ', charsPerLineSmall));
        long total = 0;
        Iterator recipeGroupTotalsIter = recipeGroupTotals.values().iterator();
        while (recipeGroupTotalsIter.hasNext()){
            RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal)recipeGroupTotalsIter.next();
            // The overall total is the sum of the raw group totals, without deducting comps even
            // in afterComp mode.
            total += recipeGroupTotal.getTotal();
            quantityTotal += recipeGroupTotal.getQuantity();
        }
        
        // narrow paper: group name and figures go on separate lines
        if (charsPerLineSmall < 56) {
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            // On narrow paper the header is split like the rows: group names on one line,
            // quantity, total and percent on the next.
            result.add(Formatter.rpad("Group", ' ', charsPerLineSmall));
            result.add(Formatter.lpad("Qty        Total    Pct", ' ', charsPerLineSmall));
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
        } else {
            result.add("--------------------------------------------------------");
            result.add("Group                            Qty        Total    Pct");
            result.add("--------------------------------------------------------");
        }        
        recipeGroupTotalsIter = recipeGroupTotals.keySet().iterator();
        while (recipeGroupTotalsIter.hasNext()){
            // Rows follow the TreeMap's alphabetical group order.
            String current = (String)recipeGroupTotalsIter.next();
            RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal)recipeGroupTotals.get(current);
            String line;
            if (charsPerLineSmall < 56) {
                line = Formatter.rpad(current, ' ', charsPerLineSmall);
                result.add(line);
                // Narrow rows: quantity right-aligned in the small width minus 20, then one space
                // and 12 columns for the amount and one space and 6 for the percent, so 20 columns
                // close the line.
                line = Formatter.lpad(Long.toString(recipeGroupTotal.getQuantity()), ' ', charsPerLineSmall - 20);
            } else {
                // Wide rows: name in the small width minus 27, then 7 columns of quantity, 13 of
                // amount and 7 of percent, adding up to the full small width.
                line = Formatter.rpad(current, ' ', charsPerLineSmall - 27);
                line += " " + Formatter.lpad(Long.toString(recipeGroupTotal.getQuantity()), ' ', 6);
            }
            line += " " + Formatter.lpad(Formatter.formatAmount(recipeGroupTotal.getTotal() - (afterComp ? recipeGroupTotal.getCompTotal() : 0)), ' ', 12);
            // The share is scaled by 10000 with long division, which truncates; for example 2500
            // of 10000 gives 2500, which goes through parseAmount and formatAmount for display. A
            // zero overall total prints 0 instead of dividing.
            line += " " + Formatter.lpad(Formatter.formatAmount(total == 0 ? 0 : Formatter.parseAmount(Long.toString(10000 * (recipeGroupTotal.getTotal() - (afterComp ? recipeGroupTotal.getCompTotal() : 0)) / total))), ' ', 6);
            result.add(line);
        }
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 27);
        line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 6);
        // In afterComp mode the footer adds the comp total to the group total, and the amount
        // field is padded to 20 so the right edge matches the lines below.
        line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total + (afterComp ? compTotal : 0)), ' ', 12), ' ', 20);
        result.add(line);
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        if (!afterComp) {
            line = Formatter.rpad("Comp Total", ' ', charsPerLineSmall - 20);
            // A zero or negative comp total is shown as its negation with an opening parenthesis
            // inside the 12-column field and the closing one appended after it; a positive one is
            // shown negated without parentheses.
            if (compTotal <= 0) {
                line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-compTotal), ' ', 12) + ")", ' ', 20);
            } else {
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12), ' ', 20);
            }
            result.add(line);
        }
        // The discount line follows the same parenthesis rule as comps, with a shorter label below
        // 56 columns.
        line = Formatter.rpad(charsPerLineSmall < 56 ? "Disc Total" : "Discount Total", ' ', 
                charsPerLineSmall - 20);
        if (discountTotal <= 0) {
            line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-discountTotal), ' ', 12) + ")", ' ', 20);
        } else {
            line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12), ' ', 20);
        }
        result.add(line);
        line = Formatter.rpad("Total", ' ', charsPerLineSmall - 20);
        // The final total combines group sales, comp and discount totals, e.g. 10000 with comp
        // -500 and discount -200 prints 9300.
        line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total + compTotal + discountTotal), ' ', 12), ' ', 20);
        result.add(line);
        result.add("");
        return result;
    }
    
    /**
     * Builds the DEPOSIT report for the current batch: every cash in/out record of the store is
     * fed into a CashInOutDeposit, whose getters supply all the cash, tender and foreign currency
     * figures printed below.
     */
    public static ArrayList<String> getDepositReport(Store store, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        
        // Starts true and is cleared by any tender block that prints, so the generic Non Cash
        // block appears only when no specific tender had activity.
        boolean showNonCashTotals = true;
        // When the store allows cash-out mismatches, the overage/shortage lines are printed even
        // for a zero difference.
        boolean cashOutMismatchAllowed = Boolean.parseBoolean(store.getParam("CASH_OUT_MISMATCH_ALLOWED"));

        // CashInOutDeposit is built for the store's current batch id and then fed every record
        // from store.getCashInOut(); its totals are only complete after this loop.
        CashInOutDeposit cashInOutDeposit = new CashInOutDeposit(store, store.getBatchId());
        Enumeration cashInOuts = store.getCashInOut();
        while (cashInOuts.hasMoreElements()) {
            CashInOut cashInOut = (CashInOut)cashInOuts.nextElement();
            cashInOutDeposit.add(cashInOut);
        }
        
        result.add(Formatter.rpad("DEPOSIT:", ' ', charsPerLine));
        result.add("");
        // The int argument passed to addLine is 6 for component lines inside each block and 0 for
        // headline and total lines, a pattern kept across every block below.
        addLine(result, "Payments in Cash Drawer(s): ", cashInOutDeposit.getCashTotal(), 0, charsPerLine, charsPerLineSmall);
        addLine(result, "Petty Cash: ", cashInOutDeposit.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
        // User cash-outs are optional; a null total means the line is left out rather than printed
        // as zero.
        if (cashInOutDeposit.getUserCashOutTotal() != null) {
            addLine(result, "User Cash Outs: ", cashInOutDeposit.getUserCashOutTotal().longValue(), 0, charsPerLine, charsPerLineSmall);
        }
        addTotalLine(result, charsPerLine, charsPerLineSmall);
        addLine(result, "Cash Activity/Deposit: ", cashInOutDeposit.getCashTotalActivity(), 0, charsPerLine, charsPerLineSmall);
        // The overage/shortage, a rule and the resulting deposit are printed only when mismatches
        // are allowed or the difference is non-zero.
        if (cashOutMismatchAllowed || cashInOutDeposit.getOverageShortage() != 0) {
            addLine(result, "Overage/Shortage: ", cashInOutDeposit.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Cash Deposit: ", cashInOutDeposit.getCashTotalDeposit(), 0, charsPerLine, charsPerLineSmall);
            addLabel(result, "(inc. Overage/Shortage)", charsPerLine, charsPerLineSmall);
        }
        
        // A tender block is printed when its sales, gratuity or tip are non-zero; a tender with
        // only a surcharge prints nothing.
        if (cashInOutDeposit.getCreditSubTotal() != 0 || 
            cashInOutDeposit.getCreditGratuity() != 0 ||
            cashInOutDeposit.getCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Credit Card Sales: ", cashInOutDeposit.getCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            // Only the two credit blocks carry a surcharge line, shown when the surcharge is
            // non-zero.
            if (cashInOutDeposit.getCreditSurcharge() != 0) {
                addLine(result, "Credit Card Surcharge: ", cashInOutDeposit.getCreditSurcharge(), 6, charsPerLine, charsPerLineSmall);
            }
            addLine(result, "Credit Card Gratuity: ", cashInOutDeposit.getCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Credit Card Tips: ", cashInOutDeposit.getCreditTip(), 6, charsPerLine, charsPerLineSmall);
            // The combined gratuity plus tip line is computed here from the two getters rather
            // than read from the deposit object.
            addLine(result, "Credit Card Gratuity + Tips: ", cashInOutDeposit.getCreditGratuity() + cashInOutDeposit.getCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Credit Card Deposit: ", cashInOutDeposit.getCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        // External credit gets its own block with the same layout as credit.
        if (cashInOutDeposit.getExtCreditSubTotal() != 0 || 
            cashInOutDeposit.getExtCreditGratuity() != 0 ||
            cashInOutDeposit.getExtCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Credit Card Sales: ", cashInOutDeposit.getExtCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            if (cashInOutDeposit.getExtCreditSurcharge() != 0) {
                addLine(result, "Ext Credit Card Surcharge: ", cashInOutDeposit.getExtCreditSurcharge(), 6, charsPerLine, charsPerLineSmall);
            }
            addLine(result, "Ext Credit Card Gratuity: ", cashInOutDeposit.getExtCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Credit Card Tips: ", cashInOutDeposit.getExtCreditTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Credit Card Gratuity + Tips: ", cashInOutDeposit.getExtCreditGratuity() + cashInOutDeposit.getExtCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Credit Card Deposit: ", cashInOutDeposit.getExtCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        // Debit and the remaining tender blocks follow the same shape without a surcharge line:
        // sales, gratuity, tips, their sum, a rule and the deposit total.
        if (cashInOutDeposit.getDebitSubTotal() != 0 || 
            cashInOutDeposit.getDebitGratuity() != 0 ||
            cashInOutDeposit.getDebitTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Debit Card Sales: ", cashInOutDeposit.getDebitSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Gratuity: ", cashInOutDeposit.getDebitGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Tips: ", cashInOutDeposit.getDebitTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Gratuity + Tips: ", cashInOutDeposit.getDebitGratuity() + cashInOutDeposit.getDebitTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Debit Card Deposit: ", cashInOutDeposit.getDebitTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getExtDebitSubTotal() != 0 || 
            cashInOutDeposit.getExtDebitGratuity() != 0 ||
            cashInOutDeposit.getExtDebitTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Debit Card Sales: ", cashInOutDeposit.getExtDebitSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Gratuity: ", cashInOutDeposit.getExtDebitGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Tips: ", cashInOutDeposit.getExtDebitTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Gratuity + Tips: ", cashInOutDeposit.getExtDebitGratuity() + cashInOutDeposit.getExtDebitTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Debit Card Deposit: ", cashInOutDeposit.getExtDebitTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getCouponSubTotal() != 0 || 
            cashInOutDeposit.getCouponGratuity() != 0 ||
            cashInOutDeposit.getCouponTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Coupon Sales: ", cashInOutDeposit.getCouponSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Gratuity: ", cashInOutDeposit.getCouponGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Tips: ", cashInOutDeposit.getCouponTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Gratuity + Tips: ", cashInOutDeposit.getCouponGratuity() + cashInOutDeposit.getCouponTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Coupon Deposit: ", cashInOutDeposit.getCouponTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getCheckSubTotal() != 0 || 
            cashInOutDeposit.getCheckGratuity() != 0 ||
            cashInOutDeposit.getCheckTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Check Sales: ", cashInOutDeposit.getCheckSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Gratuity: ", cashInOutDeposit.getCheckGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Tips: ", cashInOutDeposit.getCheckTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Gratuity + Tips: ", cashInOutDeposit.getCheckGratuity() + cashInOutDeposit.getCheckTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Check Deposit: ", cashInOutDeposit.getCheckTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getGiftSubTotal() != 0 || 
            cashInOutDeposit.getGiftGratuity() != 0 ||
            cashInOutDeposit.getGiftTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Gift Card Sales: ", cashInOutDeposit.getGiftSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Gratuity: ", cashInOutDeposit.getGiftGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Tips: ", cashInOutDeposit.getGiftTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Gratuity + Tips: ", cashInOutDeposit.getGiftGratuity() + cashInOutDeposit.getGiftTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Gift Card Deposit: ", cashInOutDeposit.getGiftTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getExtGiftSubTotal() != 0 || 
            cashInOutDeposit.getExtGiftGratuity() != 0 ||
            cashInOutDeposit.getExtGiftTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Gift Card Sales: ", cashInOutDeposit.getExtGiftSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Gratuity: ", cashInOutDeposit.getExtGiftGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Tips: ", cashInOutDeposit.getExtGiftTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Gratuity + Tips: ", cashInOutDeposit.getExtGiftGratuity() + cashInOutDeposit.getExtGiftTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Gift Card Deposit: ", cashInOutDeposit.getExtGiftTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getBillSubTotal() != 0 || 
            cashInOutDeposit.getBillGratuity() != 0 ||
            cashInOutDeposit.getBillTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Bill Sales: ", cashInOutDeposit.getBillSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Gratuity: ", cashInOutDeposit.getBillGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Tips: ", cashInOutDeposit.getBillTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Gratuity + Tips: ", cashInOutDeposit.getBillGratuity() + cashInOutDeposit.getBillTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Bill Deposit: ", cashInOutDeposit.getBillTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getRoomChargeSubTotal() != 0 || 
            cashInOutDeposit.getRoomChargeGratuity() != 0 ||
            cashInOutDeposit.getRoomChargeTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Room Charge Sales: ", cashInOutDeposit.getRoomChargeSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Gratuity: ", cashInOutDeposit.getRoomChargeGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Tips: ", cashInOutDeposit.getRoomChargeTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Gratuity + Tips: ", cashInOutDeposit.getRoomChargeGratuity() + cashInOutDeposit.getRoomChargeTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Room Charge Deposit: ", cashInOutDeposit.getRoomChargeTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        // Online credit payments form their own block separate from card-present credit.
        if (cashInOutDeposit.getOnlineCreditSubTotal() != 0 || 
            cashInOutDeposit.getOnlineCreditGratuity() != 0 ||
            cashInOutDeposit.getOnlineCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Online Credit Sales: ", cashInOutDeposit.getOnlineCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Gratuity: ", cashInOutDeposit.getOnlineCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Tips: ", cashInOutDeposit.getOnlineCreditTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Gratuity + Tips: ", cashInOutDeposit.getOnlineCreditGratuity() + cashInOutDeposit.getOnlineCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Online Credit Deposit: ", cashInOutDeposit.getOnlineCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        // The catch-all tender bucket, shown under the same rule as the named tenders.
        if (cashInOutDeposit.getOtherSubTotal() != 0 || 
            cashInOutDeposit.getOtherGratuity() != 0 ||
            cashInOutDeposit.getOtherTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Other Sales: ", cashInOutDeposit.getOtherSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Gratuity: ", cashInOutDeposit.getOtherGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Tips: ", cashInOutDeposit.getOtherTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Gratuity + Tips: ", cashInOutDeposit.getOtherGratuity() + cashInOutDeposit.getOtherTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Other Deposit: ", cashInOutDeposit.getOtherTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        // Reached with showNonCashTotals still true only when none of the specific tender blocks
        // printed.
        if (showNonCashTotals) {
            // Show non cash only if none of the above  
            result.add("");
            addLine(result, "Non Cash Sales: ", cashInOutDeposit.getNonCashSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Gratuity: ", cashInOutDeposit.getNonCashGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Tips: ", cashInOutDeposit.getNonCashTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Gratuity + Tips: ", cashInOutDeposit.getNonCashGratuity() + cashInOutDeposit.getNonCashTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Non Cash Deposit: ", cashInOutDeposit.getNonCashTotal(), 0, charsPerLine, charsPerLineSmall);
        }
            
        // Foreign Currency
        if (cashInOutDeposit.getCurrencyCodeCount() > 0) {
            // One section per foreign currency code held by the deposit object, each with its own
            // cash and petty cash lines.
            for (String code : cashInOutDeposit.getCurrencyCodes()) {
                CashInOutDeposit.ForeignCurrencyDeposit fcd = cashInOutDeposit.getForeignCurrencyDeposit(code);
                result.add("");
                result.add("");
                addLabel(result, "FOREIGN CURRENCY: " + code, charsPerLine, charsPerLineSmall);
                result.add("");

                addLine(result, "Cash Tendered: ", fcd.getCashTendered(), 0, charsPerLine, charsPerLineSmall);
                addLine(result, "Petty Cash: ", fcd.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
                addTotalLine(result, charsPerLine, charsPerLineSmall);
                // For foreign currencies the activity is computed here as cash tendered plus petty
                // cash rather than taken from a getter.
                addLine(result, "Cash Activity/Deposit: ", fcd.getCashTendered() + fcd.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
                if (cashOutMismatchAllowed || fcd.getOverageShortage() != 0) {
                    addLine(result, "Overage/Shortage: ", fcd.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
                    addTotalLine(result, charsPerLine, charsPerLineSmall);
                    // The deposit adds the overage/shortage, e.g. 10000 tendered, -500 petty cash
                    // and -25 shortage give 9475.
                    addLine(result, "Cash Deposit: ", fcd.getCashTendered() + fcd.getPettyCash() + fcd.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
                    addLabel(result, "(inc. Overage/Shortage)", charsPerLine, charsPerLineSmall);
                }
            }
        }
        return result;
    }
    
    /**
     * Prints the cash due per key of the store's tip pool totals, with the pool name taken from
     * its first cash in/out record.
     */
    public static ArrayList<String> getTipPoolCashDueTotalReport(Store store, String tipPoolRemoteId, int charsPerLine, int charsPerLineSmall) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        ArrayList<String> result = new ArrayList<String>();

        // Both flags are passed to the store so its tip pool calculation knows whether to include
        // non-cash tips and delivery charges.
        boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        
        TreeMap<String, Long> totals = store.getTipPoolCashDueTotal(tipPoolRemoteId, payOutNonCashTips, payOutDeliveryCharges);
        Iterator iter = totals.keySet().iterator();
        String tipPoolName = ""; 
        // Only the first cash in/out record is read for the name; a pool with no records prints an
        // empty name after the label.
        Enumeration tipPoolCashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId).elements();
        if (tipPoolCashInOuts.hasMoreElements()) {
            CashInOut cashInOut= (CashInOut)tipPoolCashInOuts.nextElement();
            tipPoolName = cashInOut.getTipPoolName();
        }

        result.add("--- TIP POOL TOTAL DUES ---");
        result.add("");
        result.add(Formatter.formatDate(new Date()));
        result.add("");

        result.add(resource.getString("TIP_POOL") + ": " + tipPoolName);
        result.add("");
        // One line per key in ascending key order, each key printed inside the parentheses of its
        // label.
        while (iter.hasNext()) {
            String code = (String)iter.next();
            long total = totals.get(code).longValue();
            addLine(result, "TOTAL CASH DUE (" + code + "): ", total, 0, 32, charsPerLine, charsPerLineSmall);
        }

        result.add("");
        result.add("");
        result.add("------ END OF REPORT ------");
        return result;
    }    
    
    /**
     * Sums loyalty figures over orders with a customer, using a StoreLoyaltyHistory for the
     * current batch as the accumulator through its getters and setters.
     */
    public static ArrayList<String> getLoyaltyReport(Store store, OrderManager orderManager, Shift shift, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        StoreLoyaltyHistory storeLoyaltyHistory = new StoreLoyaltyHistory(store, store.getBatchId());

        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            // Only non-future orders with a customer count, and with a shift given only those
            // created within its hours; each such order counts as one visit.
            if (!order.isFutureOrder() && order.getCustomer() != null && (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                storeLoyaltyHistory.setCustomerVisits(storeLoyaltyHistory.getCustomerVisits() + 1);
                // Points earned, redeemed and redemption amount are all asked of the store's
                // loyalty object per order.
                storeLoyaltyHistory.setPointsEarned(storeLoyaltyHistory.getPointsEarned() + store.getLoyalty().getPoints(order));
                storeLoyaltyHistory.setPointsRedeemed(storeLoyaltyHistory.getPointsRedeemed() + store.getLoyalty().getPointsRedeemed(order));                
                storeLoyaltyHistory.setRedemptionAmount(storeLoyaltyHistory.getRedemptionAmount() + store.getLoyalty().getRedemptionAmount(order));                
                storeLoyaltyHistory.setCustomerGrossSales(storeLoyaltyHistory.getCustomerGrossSales() + order.getTotalExcludingOtherIncome());
                // Net sales subtract the order's tax from the same total used for gross, so net =
                // gross - tax per order.
                storeLoyaltyHistory.setCustomerNetSales(storeLoyaltyHistory.getCustomerNetSales() + order.getTotalExcludingOtherIncome() - order.getTax());
            }
        }
        addLabel(result, "LOYALTY SUMMARY:", charsPerLine, charsPerLineSmall);        
        result.add("");
        // Counts are turned into strings while amounts are passed as numbers, matching the two
        // addLine forms; 33 is passed as the width for every line in this block.
        addLine(result, "Customer Visits: ", Long.toString(storeLoyaltyHistory.getCustomerVisits()), 0, 33, charsPerLine, charsPerLineSmall);
        addLine(result, "Total Points Earned: ", Long.toString(storeLoyaltyHistory.getPointsEarned()), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Total Points Redeemed: ", Long.toString(storeLoyaltyHistory.getPointsRedeemed()), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Total Points Amount: ", storeLoyaltyHistory.getRedemptionAmount(), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Customer Gross Sales: ", storeLoyaltyHistory.getCustomerGrossSales(), 0, 33, charsPerLine, charsPerLineSmall);
        addLine(result, "Customer Net Sales: ", storeLoyaltyHistory.getCustomerNetSales(), 0, 33, charsPerLine, charsPerLineSmall);        
                
        return result;
    }
    
    /**
     * Sums gross and net sales and per-tax amounts over every non-future order; from only feeds
     * the FROM line and does not filter orders.
     */
    public static ArrayList<String> getSalesStatusReport(Store store, OrderManager orderManager, Date from, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        
        ArrayList<String> result = new ArrayList<String>();
        TreeMap<String, Long> taxes = new TreeMap<String, Long>();
        long gross = 0;
        long net = 0;
        // Starts at 30 and grows to the longest tax label seen, and is passed as the width for the
        // label and amount lines.
        int minCharsPerLineNeeded = 30;
        
		String title = " SALES STATUS REPORT ";
		// addTitle gets the title length plus 2 as its width, the same call shape the other titled
		// reports use.
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");        
        
        if (from != null) {
            result.add("FROM: " + formatter.format(from));        	
        }    	
        result.add("  TO: " + formatter.format(new Date()));        

        result.add("");
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                // Gross is net total plus tax, so when no order has tax gross equals net.
                gross += order.getNetTotal() + order.getTax();
                net += order.getNetTotal();
                for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    // The label format matches getTotals, so tax rows here read the same as on the
                    // close report.
                    String taxLabel = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long amount = taxes.get(taxLabel);
                    amount = (amount == null ? 0 : amount) + order.getTax(tax);
                    taxes.put(taxLabel, amount);
                    minCharsPerLineNeeded = Math.max(minCharsPerLineNeeded, taxLabel.length());
                }            
            }         
        }  
        
        addLine(result, "GROSS SALES TOTAL", Formatter.lpad(Formatter.formatAmount(gross), ' ', 12) + " ", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        Iterator<String> t = taxes.keySet().iterator();
        while (t.hasNext()) {
            String label = t.next();            
            addLine(result, label, "(" + Formatter.formatAmount(taxes.get(label)) + ")", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        }
        
        // The rule before the net line is drawn only when taxes made gross differ from net.
        if (gross != net) {
            addTotalLine(result, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        }
        addLine(result, "NET SALES TOTAL", Formatter.lpad(Formatter.formatAmount(net), ' ', 12) + " ", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);    
        result.add("");
        result.add("------ END OF REPORT ------");
        return result;
    }             
    
    /**
     * Lists net charge and quantity per server for one recipe group; recipeGroup may be a
     * RecipeGroup object or a String compared with each recipe group's getGroup value.
     */
    public static ArrayList<String> getSalesByServerByGroupReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat clockInFormat = new SimpleDateFormat("hh:mm a");
        
        ArrayList<String> result = new ArrayList<String>();
        // Both maps are keyed by User in natural ordering, so User must be Comparable; rows print
        // in that order.
        TreeMap<User, Long> net = new TreeMap<User, Long>();
        TreeMap<User, Integer> quantity = new TreeMap<User, Integer>();

        boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));        
        
		String title = " SALES BY SERVER BY GROUP REPORT ";
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");              
        
        if (from != null) {
            result.add("FROM: " + formatter.format(from));        	
        }    	
        result.add("  TO: " + formatter.format(new Date()));        
        result.add("");
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                User owner = (User)order.getOwner();
                for (com.selnoto.MainSelection s : order.getActiveSelections()) {
                    // Deposits and delivery charges are left out, and selections without a recipe
                    // cannot match any group.
                    if (!(s instanceof com.selnoto.DepositSelection) && !(s instanceof com.selnoto.DeliveryChargeSelection)) {
                        if (s.getRecipe() != null) {
                            RecipeGroup rg = (RecipeGroup)store.getRecipeGroup(s.getRecipe()); 
                            // Matches either the exact RecipeGroup or, when a String was passed,
                            // any recipe group whose getGroup value equals it.
                            if (rg != null && (recipeGroup.equals(rg) || (recipeGroup instanceof String && ((String)recipeGroup).equals(rg.getGroup())))) {
                                Long n = net.get(owner);
                                Integer q = quantity.get(owner);
                                // Each matching selection adds its charge and quantity to the
                                // owner's running sums, starting a new entry when the owner is
                                // first seen.
                                net.put(owner, (n == null ? s.getCharge() : n + s.getCharge()));
                                quantity.put(owner, (q == null ? s.getQuantity() : q + s.getQuantity()));
                            }
                        }
                    }
                }
            }
        }  
        
        
        String line;
        // The header is built in the same two layouts as the rows: narrow paper puts the server
        // (and clock-in) on one line and the figures on the next.
        if (charsPerLineSmall < 56) {
            if (moduleTimeAttendance) {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall - 9) + " CLOCK IN";             
                result.add(line);
            } else {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                result.add(line);
            }   
            line = " QTY ";
        } else {
            if (moduleTimeAttendance) {
                line = "SERVER               CLOCK IN QTY "; 
            } else {
                line = "SERVER               QTY "; 
            }
        }  

        // Whatever the header prefix leaves becomes the last column; on narrow paper the prefix is
        // " QTY ", so a 42-column small width leaves 37 columns for the group name and amounts.
        int recipeGroupColWidth = charsPerLineSmall - line.length();
        if (recipeGroup instanceof RecipeGroup) {
            line += Formatter.lpad(((RecipeGroup)recipeGroup).getName(), ' ', recipeGroupColWidth);
        } else if (recipeGroup instanceof String) {
            line += Formatter.lpad((String)recipeGroup, ' ', recipeGroupColWidth);            
        }
        result.add(line);         
        result.add(Formatter.rpad("", '-', charsPerLineSmall));

        Iterator<User> e = net.keySet().iterator();
        while (e.hasNext()) {
            User u = e.next();
            // With time attendance on, a clocked-in attendance is used, else the one with the
            // latest final start among the user's records; null means the clock-in column prints
            // blank.
            Attendance attendance = null;
            if (moduleTimeAttendance) {
                attendance = store.getClockedInAttendance(u);
                if (attendance == null) {
                    Vector a = store.getAttendanceVector(u);
                    Enumeration e1 = a.elements();
                    while (e1.hasMoreElements()) {
                        Attendance current = (Attendance)e1.nextElement();
                        if (attendance == null || attendance.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                            attendance = current;
                        }
                    }
                }
            }
            
            if (charsPerLineSmall < 56) {
                if (moduleTimeAttendance) {
                    // "hh:mm a" yields 8 characters, matching the 8 blanks used when there is no
                    // attendance and the 9 columns reserved after the name.
                    result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall - 9) + " " + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())));
                } else {
                    result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                }
                // Quantity takes 4 columns plus a space, and the amount fills the rest, so the
                // line is exactly the small width.
                result.add(Formatter.lpad(quantity.get(u).toString(), ' ', 4) + " " +Formatter.lpad(Formatter.formatAmount(net.get(u)), ' ', recipeGroupColWidth));
            } else {                
                // In the wide layout the clock-in field is empty when time attendance is off,
                // which shortens the row to match the header without CLOCK IN.
                result.add(
                    Formatter.rpad(u.getName(), ' ', 20) 
                    + " " 
                    + (attendance == null ? (moduleTimeAttendance ? "        " : "") : clockInFormat.format(attendance.getFinalStart())) 
                    + " " 
                    + Formatter.lpad(quantity.get(u).toString(), ' ', 3) 
                    + " " 
                    + Formatter.lpad(Formatter.formatAmount(net.get(u)), ' ', recipeGroupColWidth));
            }
        }                    
        
        result.add("");
        result.add("------ END OF REPORT ------");
        
        return result;
    }              

    /**
     * Computes per-person average (net sales divided by seats) per server overall and then per
     * shift, optionally limited to one recipe group given as a RecipeGroup or a String.
     */
    public static ArrayList<String> getPPAReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat clockInFormat = new SimpleDateFormat("hh:mm a");

        ArrayList<String> result = new ArrayList<String>();
        TreeMap<User, Long> net = new TreeMap<User, Long>();
        TreeMap<User, Integer> seats = new TreeMap<User, Integer>();
        
        // Per-shift maps are created lazily for shifts that receive at least one order, and keyed
        // by Shift, whose compareTo orders them by start hour.
        TreeMap<Shift, TreeMap<User, Long>> netByShift = new TreeMap<Shift, TreeMap<User, Long>>();
        TreeMap<Shift, TreeMap<User, Integer>> seatsByShift = new TreeMap<Shift, TreeMap<User, Integer>>();
        Vector<Shift> shifts = getShifts(store);
        
        boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        ResourceBundle resource = Selnoto.getResourceBundle();
        // The resource string for ALL means no group filter, so comparing the recipeGroup argument
        // with it decides whether filtering applies.
        String all = resource.getString("ALL");
        
		String title = " PPA REPORT ";
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");              
        
        if (from != null) {
            result.add("FROM: " + formatter.format(from));
        }    	
        result.add("  TO: " + formatter.format(new Date()));        
        result.add("");
        
        // The group name is printed under the dates only when a real filter is in force.
        if (recipeGroup != null && !recipeGroup.equals(all)) {
            result.add(recipeGroup.toString());
            result.add("");
        }        
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                User owner = (User)order.getOwner();
                Integer seatCount = seats.get(owner);
                long userNet = 0;
                // Orders without seats are skipped entirely, so they add neither sales nor seats
                // to any server.
                if (order.getSeats() > 0) {
                    for (com.selnoto.MainSelection s : order.getActiveSelections()) {
                        if (!(s instanceof com.selnoto.DepositSelection) && !(s instanceof com.selnoto.DeliveryChargeSelection)) {
                            boolean add = false;
                            
                            if (recipeGroup != null && !recipeGroup.equals(all)) {
                                if (s.getRecipe() != null) {
                                    RecipeGroup rg = (RecipeGroup)store.getRecipeGroup(s.getRecipe()); 
                                    if (rg != null && (recipeGroup.equals(rg) || (recipeGroup instanceof String && ((String)recipeGroup).equals(rg.getGroup())))) {
                                        add = true;
                                    }
                                }
                            } else {
                                add = true;
                            }
                            
                            // Matching selections add their charge; non-matching ones still
                            // register the owner with 0 so a server whose seated orders had no
                            // sales in the group still appears.
                            if (add) {
                                Long n = net.get(owner);
                                net.put(owner, (n == null ? s.getCharge() : n + s.getCharge()));
                                userNet += s.getCharge();
                            } else {
                                Long n = net.get(owner);
                                if (n == null) {
                                    net.put(owner, 0L);
                                }                                
                            }
                        }
                    }
                    // Seats are added once per seated order regardless of how many of its
                    // selections matched the group.
                    seats.put(owner, (seatCount == null ? order.getSeats() : seatCount + order.getSeats()));

                    // Shifts are tried in start-hour order and the break stops at the first shift
                    // containing the order's creation hour, so an order counts in at most one
                    // shift.
                    Iterator<com.selnoto.touchscreen.Reports.Shift> s = shifts.iterator();
                    while (s.hasNext()) {
                        com.selnoto.touchscreen.Reports.Shift shift = s.next(); 
                        
                        if (shift.isInShift(new Date(order.getLocalCreated()))) {
                            TreeMap<User, Long> netByUser = netByShift.get(shift);
                            TreeMap<User, Integer> seatsByUser = seatsByShift.get(shift);

                            if (netByUser == null) {
                                netByUser = new TreeMap<User, Long>();
                                netByShift.put(shift, netByUser);
                            }
                            
                            if (seatsByUser == null) {
                                seatsByUser = new TreeMap<User, Integer>();
                                seatsByShift.put(shift, seatsByUser);
                            }
                            
                            Long n = netByUser.get(owner);
                            Integer sc = seatsByUser.get(owner);
                            // userNet holds only this order's matching sales, so each shift
                            // accumulates per-order sums rather than the running overall total.
                            netByUser.put(owner, n == null ? userNet : userNet + n);
                            seatsByUser.put(owner, sc == null ? order.getSeats() : order.getSeats() + sc);
                            break;
                        }                         
                    }                    
                }
            }
        }  
        
        String line;
        if (charsPerLineSmall < 56) {
            if (moduleTimeAttendance) {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall - 9) + " CLOCK IN";             
                result.add(line);
            } else {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                result.add(line);                
            }   
            line = "SEATS   NET SALES ";
        } else {
            if (moduleTimeAttendance) {
                line = "SERVER               CLOCK IN SEATS   NET SALES ";
            } else {
                line = "SERVER                        SEATS   NET SALES "; 
            }  
        }     
        
        // The PPA column takes whatever the header prefix leaves of the small width, and each row
        // uses the same width for the average.
        int ppaColWidth = charsPerLineSmall - line.length();
        line += Formatter.lpad("PPA", ' ', ppaColWidth);
        result.add(line);        
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        
        Iterator<User> e = net.keySet().iterator();
        while (e.hasNext()) {
            User u = e.next();
            Attendance attendance = null;
            if (moduleTimeAttendance) {
                attendance = store.getClockedInAttendance(u);
                if (attendance == null) {
                    Vector a = store.getAttendanceVector(u);
                    Enumeration e1 = a.elements();
                    while (e1.hasMoreElements()) {
                        Attendance current = (Attendance)e1.nextElement();
                        if (attendance == null || attendance.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                            attendance = current;
                        }
                    }
                }
            }
            
            // Every key in net was put in the same seated-order branch that updates seats, so this
            // lookup has a value to unbox.
            int seatCount = seats.get(u);
            if (seatCount > 0) {
                Long userNet = net.get(u);
                if (charsPerLineSmall < 56) {
                    if (moduleTimeAttendance) {
                        result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall - 9) + " " + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())));                    
                    } else {
                        result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                    }
                    result.add(
                            Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                            + " " 
                            + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                            + " "
                            + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                        );
                } else {                
                    result.add(
                        Formatter.rpad(u.getName(), ' ', 20) 
                        + " " 
                        + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())) 
                        + " "
                        + Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                        + " "                             
                        + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                        + " "
                        + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                    
                    );
                }
            }
        }                    
        
        // Shift sections follow getShifts order, and a shift is printed only when some order fell
        // into it.
        Iterator<com.selnoto.touchscreen.Reports.Shift> s = shifts.iterator();
        while (s.hasNext()) {
            com.selnoto.touchscreen.Reports.Shift shift = s.next(); 

            if (netByShift.get(shift) != null) {
                result.add("");
                result.add("");
                addTitle(result, shift.name, ' ', shift.name.length(), charsPerLine, charsPerLineSmall);
                result.add("");              
                
                // Shift tables omit the clock-in column, so the wide layout gives the name 29
                // columns instead of 20 plus clock-in.
                if (charsPerLineSmall < 56) {
                    line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                    result.add(line);                
                    line = "SEATS   NET SALES ";
                } else {
                    line = "SERVER                        SEATS   NET SALES ";                    
                }
                
                ppaColWidth = charsPerLineSmall - line.length();
                line += Formatter.lpad("PPA", ' ', ppaColWidth);
                result.add(line);
                result.add(Formatter.rpad("", '-', charsPerLineSmall));            
            
                TreeMap<User, Long> netByUser = netByShift.get(shift);
                Iterator<User> ui = netByUser.keySet().iterator();
                while (ui.hasNext()) {
                    User u = ui.next();
                    // seatsByShift gets an entry for the same owner in the same step that
                    // netByShift does, so the seat lookup matches every user key here.
                    int seatCount = seatsByShift.get(shift).get(u);
                    if (seatCount > 0) {
                        Long userNet = netByShift.get(shift).get(u);
                        if (userNet != null) {
                            if (charsPerLineSmall < 56) {
                                result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                                result.add(
                                    Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                                    + " " 
                                    + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                                    + " "
                                    + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                                );
                            } else {
                                result.add(
                                    Formatter.rpad(u.getName(), ' ', 29) 
                                    + " "                             
                                    + Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                                    + " "                             
                                    + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                                    + " "
                                    + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                                );
                            }
                        }
                    } 
                }
            }
        }
        
        result.add("");
        result.add("------ END OF REPORT ------");
                
        return result;
    }              
    
    /**
     * Recomputes group sales per area directly from the orders, without shift filtering; from only
     * feeds the header.
     */
    public static ArrayList<String> getSalesByAreaReport(Store store, OrderManager orderManager, Date from, 
                int charsPerLine, int charsPerLineSmall) {

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<String>();
        TreeMap areaRecipeGroups = new TreeMap();
        TreeMap areaCompTotals = new TreeMap();
        TreeMap areaDiscountTotals = new TreeMap();
        TreeMap areaNetTotals = new TreeMap();
        Long areaComp, areaDiscount, areaNet;
        String title = " AREA REPORT ";
        // Starts at 30 and grows to the longest group name so the label column fits every group.
        int charsPerLineNeeded = 30;
        
        addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);        
        result.add("");
        if ( from != null ) {
            result.add("FROM: " + formatter.format(from));
        }
        result.add("  TO: " + formatter.format(new Date()));
        result.add("");
                
        for ( Enumeration orders = orderManager.getOrders(); orders.hasMoreElements(); ) {
            
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            
            if ( order.isFutureOrder() ) {
                continue;
            }
            
            // Orders without an area are grouped under a fixed "No Area Assigned" name.
            String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
            TreeMap recipeGroups = (TreeMap)areaRecipeGroups.get(area);
            areaComp = (Long)areaCompTotals.get(area);
            areaDiscount = (Long)areaDiscountTotals.get(area);
            areaNet = (Long)areaNetTotals.get(area);
            
            // The group map for an area is created on the area's first order, so every area with
            // an order gets a section even if all its selections were skipped.
            if ( recipeGroups == null ) {
                areaRecipeGroups.put(area, recipeGroups = new TreeMap());
            }

            for ( com.selnoto.MainSelection s : order.getActiveSelections() ) {
                if ( s instanceof com.selnoto.DepositSelection || s instanceof com.selnoto.DeliveryChargeSelection ) {
                    continue;
                }
                String group = CustomerOrder.getGroupName(store, s);
                Long recipeGroupTotal = (Long)recipeGroups.get(group);
                // order type -9 counts its charges negatively
                long charge = order.getType() == CustomerOrder.TYPE_REFUND ? -s.getCharge() : s.getCharge();
                // areaNet is written back after every selection; it is re-read below but not
                // printed.
                areaNet = (areaNet == null ? 0 : areaNet) + charge;
                areaNetTotals.put(area, areaNet);
                recipeGroups.put(group, recipeGroupTotal == null ? new Long(charge) : new Long(recipeGroupTotal + charge));
                charsPerLineNeeded = Math.max(charsPerLineNeeded, group.length());
            }

            // Comp and discount come from the order's net totals once per order, not per
            // selection.
            areaComp = (areaComp == null ? 0 : areaComp) + order.getNetCompTotal();
            areaDiscount = (areaDiscount == null ? 0 : areaDiscount) + order.getNetDiscountTotal();
            areaCompTotals.put(area, areaComp);
            areaDiscountTotals.put(area, areaDiscount);
        }    
        
        for ( Iterator iter = areaRecipeGroups.keySet().iterator(); iter.hasNext(); ) {        
            String area = (String)iter.next();        
            TreeMap recipeGroups =  (TreeMap)areaRecipeGroups.get(area);
            areaComp = (Long)areaCompTotals.get(area);
            areaDiscount = (Long)areaDiscountTotals.get(area);
            areaNet = (Long)areaNetTotals.get(area);
            long total = 0;
            
            result.add(Formatter.rpad(area, ' ', charsPerLine));
            
            for ( Iterator iter1 = recipeGroups.keySet().iterator(); iter1.hasNext(); ) {
                String recipeGroup = (String)iter1.next();        
                Long groupTotal = (Long)recipeGroups.get(recipeGroup);
                total += groupTotal;
                // Negative group totals print as the absolute value in parentheses, positive ones
                // between spaces, so both kinds end in the same column.
                addLine(result, "  " + recipeGroup + ":", (groupTotal < 0 ? "(" : " ") + Formatter.formatAmount(Math.abs(groupTotal)) + (groupTotal < 0 ? ")" : " "), 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            }
            addTotalLine(result, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addLine(result, "  Sub Total:", " " + Formatter.formatAmount(total) + " ", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            // Comp and discount are shown as absolute values in parentheses whatever their sign,
            // while net sales add them as stored.
            addLine(result, "  Comp Total:", "(" + Formatter.formatAmount(Math.abs(areaComp)) + ")", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addLine(result, "  Discount Total:", "(" + Formatter.formatAmount(Math.abs(areaDiscount)) + ")", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            // For example groups summing to 5000 with comp -300 and discount -200 give net 4500.
            addLine(result, "  Net Sales:", " " + Formatter.formatAmount(total + areaComp + areaDiscount) + " ", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            result.add("");
        }
        
        result.add("");
        result.add("------ END OF REPORT ------");        
        return result;
    }

    /**
     * Builds the payment list report: one block per payment, then grand totals grouped by payment type
     * and card type, followed by the credit totals.
     */
    public static ArrayList<String> getPaymentListReport(Store store, OrderManager orderManager, Date from, int charsPerLine, int charsPerLineSmall) {
        // The locale feeds Payment.getLabel for the row and total labels.
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<>();
        int headerPos = 0;
        // These flags record whether any listed payment had cash back or a surcharge; the column
        // header written later adds lines for them only when set.
        boolean cashBack = false;
        boolean surcharge = false;
        String title = " PAYMENT LIST REPORT ";
        // Despite its name, this map is keyed by payment type and then card type; it collects the
        // grand totals printed after the list.
        TreeMap<Integer, TreeMap<Integer, PaymentTotal>> pOrderTypeTotals = new TreeMap<>();

        addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);

        result.add("");
        if (from != null) {
            result.add("FROM: " + formatter.format(from));
        }
        result.add("  TO: " + formatter.format(new Date()));
        result.add("");
        result.add("OPEN (*) AND CLOSED ORDERS");
        result.add("");

        // the column header is inserted here once it is known whether cash back or surcharge columns are needed
        headerPos = result.size();

        Enumeration orders = orderManager.getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) orders.nextElement();
            if (!order.isFutureOrder()) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Only credit, external credit, debit, external debit and bill payments are
                    // listed; void ones are listed too but marked and left out of the totals.
                    if (payment.getType() == Payment.PAYMENT_CREDIT ||
                            payment.getType() == Payment.PAYMENT_EXT_CREDIT ||
                            payment.getType() == Payment.PAYMENT_DEBIT ||
                            payment.getType() == Payment.PAYMENT_EXT_DEBIT ||
                            payment.getType() == Payment.PAYMENT_BILL) {

                        // Open orders are truncated to 11 characters plus "(*)", so both open and
                        // closed names fit 14 columns and the header's OPEN (*) note explains the
                        // mark.
                        String orderName = order.isClosed() ? Formatter.trunc(order.getName(), 14) : Formatter.trunc(order.getName(), 11) + "(*)";
                        boolean isRefund = order.getType() == CustomerOrder.TYPE_REFUND;
                        // Here the refund sign is applied per payment as it is read, so every
                        // printed figure and every total below is already signed.
                        long subTotalAmount = isRefund ? -payment.getSubTotal() : payment.getSubTotal();
                        long surchargeAmount = isRefund ? -payment.getSurcharge() : payment.getSurcharge();
                        long gratuityAmount = isRefund ? -payment.getGratuity() : payment.getGratuity();
                        long tipAmount = isRefund ? -payment.getTip() : payment.getTip();
                        long cashBackAmount = isRefund ? -payment.getChange() : payment.getChange();
                        // The printed total adds the change to the payment total, e.g. a payment
                        // of 5000 with 2000 change shows 7000 and 2000 as cash back.
                        long totalAmount = (isRefund ? -payment.getTotal() : payment.getTotal()) + cashBackAmount;
                        // Credit and external credit labels get the card type label appended when
                        // a card type is set; other types use the plain payment label.
                        String label = (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT) ?
                                (payment.getCardType() == 0 ? Payment.getLabel(store, payment.getType(), locale) : (Payment.getLabel(store, payment.getType(), locale) + ": " + Payment.getCardTypeLabel(payment.getCardType()))) :
                                Payment.getLabel(store, payment.getType(), locale);
                        String subTotalStr = Formatter.formatAmount(subTotalAmount);
                        String surchargeStr = Formatter.formatAmount(surchargeAmount);
                        String tipStr = Formatter.formatAmount(tipAmount);
                        String gratuityStr = Formatter.formatAmount(gratuityAmount);
                        String cashBackStr = Formatter.formatAmount(cashBackAmount);
                        // Voided payments show a marker in place of the total, but their other
                        // amounts are still printed.
                        String totalStr = payment.isVoid() ? "**VOIDED**" : Formatter.formatAmount(totalAmount);
                        String tmp;
                        // Three layouts keyed on the small-font width: under 47 columns each
                        // payment spans up to five lines, under 56 it uses two or three, and 56 or
                        // more uses fixed-width two-line rows.
                        if (charsPerLineSmall < 47) {
                            tmp = Formatter.rpad(Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13), ' ', charsPerLineSmall);
                            result.add(tmp);
                            // The cash back line replaces the plain reference line; when neither
                            // applies, no second line is printed on the narrowest layout.
                            if (cashBackAmount != 0) {
                                cashBack = true;
                                tmp = Formatter.rpad(Formatter.rpad(payment.getReferenceNumber(), ' ', 13) + " " + Formatter.lpad(cashBackStr, ' ', 10), ' ', charsPerLineSmall);
                                result.add(tmp);
                            } else if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().isEmpty()) {
                                tmp = Formatter.rpad(payment.getReferenceNumber(), ' ', charsPerLineSmall);
                                result.add(tmp);
                            }
                            tmp = Formatter.rpad(Formatter.rpad(label, ' ', 12) + " " + Formatter.lpad(subTotalStr, ' ', 10), ' ', charsPerLineSmall);
                            result.add(tmp);
                            if (surchargeAmount != 0) {
                                surcharge = true;
                                tmp = Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', charsPerLineSmall);
                                result.add(tmp);
                            }

                            tmp = Formatter.rpad(Formatter.lpad(gratuityStr, ' ', 9) + " " + Formatter.lpad(tipStr, ' ', 9) + " " + Formatter.lpad(totalStr, ' ', 11), ' ', charsPerLineSmall);
                            result.add(tmp);
                        } else if (charsPerLineSmall < 56) {
                            if (cashBackAmount != 0) {
                                cashBack = true;
                                // In the medium layout the reference number column shrinks from 18
                                // to 7 columns to make room for the cash back amount.
                                tmp = Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 7) + " " +
                                        Formatter.lpad(cashBackStr, ' ', 10) + "   ";
                                result.add(tmp);
                            } else {
                                tmp = Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 18);
                                result.add(tmp);
                            }

                            tmp = Formatter.rpad(label, ' ', 12) + " " + Formatter.lpad(subTotalStr, ' ', 8) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 7) + " " + Formatter.lpad(tipStr, ' ', 7) + " " +
                                    Formatter.lpad(totalStr, ' ', 8) + " ";
                            result.add(tmp);

                            if (surchargeAmount != 0) {
                                surcharge = true;
                                tmp = Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', charsPerLineSmall);
                                result.add(tmp);
                            }
                        } else {
                            if (cashBackAmount != 0) {
                                cashBack = true;
                                tmp = Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 13) + " " + Formatter.lpad(cashBackStr, ' ', 10) + "   ";
                                result.add(tmp);
                            } else {
                                tmp = Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 27);
                                result.add(tmp);
                            }

                            tmp = Formatter.rpad(label, ' ', 12) + " " + Formatter.lpad(subTotalStr, ' ', 10) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 9) + " " + Formatter.lpad(tipStr, ' ', 9) + " " +
                                    Formatter.lpad(totalStr, ' ', 11) + " ";
                            result.add(tmp);

                            if (surchargeAmount != 0) {
                                surcharge = true;
                                tmp = Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', charsPerLineSmall);
                                result.add(tmp);
                            }
                        }
                        // Only non-void payments reach the totals; the bucket label repeats the
                        // row rule but also adds card types for online credit.
                        if (!payment.isVoid()) {
                            TreeMap<Integer, PaymentTotal> pTypeTotals = pOrderTypeTotals.get(payment.getType());
                            if (pTypeTotals == null) {
                                pTypeTotals = new TreeMap<>();
                                pOrderTypeTotals.put(payment.getType(), pTypeTotals);
                            }
                            PaymentTotal paymentTotal = pTypeTotals.get(payment.getCardType());
                            if (paymentTotal == null) {
                                int pmtType = payment.getType();
                                int cardType = payment.getCardType();
                                String type = pmtType == Payment.PAYMENT_CREDIT ||
                                        pmtType == Payment.PAYMENT_EXT_CREDIT ||
                                        pmtType == Payment.PAYMENT_ONLINE_CREDIT ?
                                        (cardType == 0 ? Payment.getLabel(store, pmtType, locale) : (Payment.getLabel(store, pmtType, locale) + ": " + Payment.getCardTypeLabel(cardType))) :
                                        Payment.getLabel(store, pmtType, locale);
                                paymentTotal = new PaymentTotal();
                                paymentTotal.type = type;
                                pTypeTotals.put(cardType, paymentTotal);
                            }
                            paymentTotal.count++;
                            paymentTotal.subTotal += subTotalAmount;
                            paymentTotal.surcharge += surchargeAmount;
                            // The bucket total adds the signed payment total without the change,
                            // unlike the printed row total, and cashBack is never set here, so
                            // getCashBack stays 0 for these buckets.
                            paymentTotal.total += isRefund ? -payment.getTotal() : payment.getTotal();
                            paymentTotal.gratuity += gratuityAmount;
                            paymentTotal.tip += tipAmount;
                        }

                        // A blank line separates payment blocks; it is added after each listed
                        // payment, voided or not.
                        result.add("");
                    }
                }
            }
        }

        String tmp;
        // The header is inserted at the position saved before the loop; each add shifts the
        // payment lines down, and headerPos++ keeps the header lines in order. The dash rule is
        // kept in tmp so the same string closes the header.
        result.add(headerPos++, tmp = Formatter.rpad("", '-', charsPerLineSmall));
        // Header rows mirror the three row layouts and add cash back and surcharge captions only
        // when the flags were set during the loop.
        if (charsPerLineSmall < 47) {
            if (cashBack) {
                result.add(headerPos++, Formatter.rpad("NAME           ORDER ID", ' ', charsPerLineSmall));
                result.add(headerPos++, Formatter.rpad("REF NUM        CASH BACK", ' ', charsPerLineSmall));
            } else {
                result.add(headerPos++, Formatter.rpad("NAME           ORDER ID", ' ', charsPerLineSmall));
                result.add(headerPos++, Formatter.rpad("REF NUM", ' ', charsPerLineSmall));
            }

            result.add(headerPos++, Formatter.rpad("TYPE          SUB TOTAL", ' ', charsPerLineSmall));
            if (surcharge) {
                result.add(headerPos++, Formatter.rpad("     SURCHARGE         ", ' ', charsPerLineSmall));
            }
            result.add(headerPos++, Formatter.rpad(" GRATUITY       TIP       TOTAL", ' ', charsPerLineSmall));
        } else if (charsPerLineSmall < 56) {
            if (cashBack) {
                result.add(headerPos++, "NAME           ORDER ID   REF NUM  CASH BACK   ");
            } else {
                result.add(headerPos++, "NAME           ORDER ID      REF NUM           ");
            }

            result.add(headerPos++, "TYPE        SUB TOTAL GRATUITY    TIP    TOTAL ");
            if (surcharge) {
                result.add(headerPos++, "     SURCHARGE                                          ");
            }
        } else {
            if (cashBack) {
                result.add(headerPos++, "NAME           ORDER ID      REF NUM        CASH BACK   ");
            } else {
                result.add(headerPos++, "NAME           ORDER ID      REF NUM                    ");
            }
            result.add(headerPos++, "TYPE          SUB TOTAL  GRATUITY       TIP       TOTAL ");
            if (surcharge) {
                result.add(headerPos++, "     SURCHARGE                                          ");
            }
        }
        result.add(headerPos++, tmp);

        // Grand totals appear only when at least one non-void payment was bucketed.
        if (!pOrderTypeTotals.isEmpty()) {
            title = "GRAND TOTALS";
            result.add("");
            addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            if (charsPerLineSmall < 47) {
                result.add(Formatter.rpad("TYPE                      COUNT", ' ', charsPerLineSmall));
                result.add(Formatter.rpad("SUB TOTAL GRAT+TIP        TOTAL", ' ', charsPerLineSmall));
                if (surcharge) {
                    result.add(Formatter.rpad("     SURCHARGE                 ", ' ', charsPerLineSmall));
                }
            } else if (charsPerLineSmall < 56) {
                result.add(Formatter.rpad("TYPE             COUNT               SUB TOTAL ", ' ', charsPerLineSmall));
                result.add(Formatter.rpad(" GRATUITY              TIP         TOTAL   ", ' ', charsPerLineSmall));
                if (surcharge) {
                    result.add(Formatter.rpad("     SURCHARGE                  ", ' ', charsPerLineSmall));
                }
            } else {
                result.add(Formatter.rpad("TYPE                   COUNT                  SUB TOTAL ", ' ', charsPerLineSmall));
                result.add(Formatter.rpad("    GRATUITY              TIP            TOTAL   ", ' ', charsPerLineSmall));
                if (surcharge) {
                    result.add(Formatter.rpad("     SURCHARGE                           ", ' ', charsPerLineSmall));
                }
            }

            result.add(Formatter.rpad("", '-', charsPerLineSmall));

            // The cc* sums feed CREDIT TOTAL and the total* sums feed TOTAL; both are built from
            // the same buckets.
            long ccCount = 0;
            long ccAmount = 0;
            long ccSurcharge = 0;
            long ccGratuity = 0;
            long ccTip = 0;
            long ccCashBack = 0;
            long ccTotal = 0;
            long totalCount = 0;
            long totalAmount = 0;
            long totalSurcharge = 0;
            long totalGratuity = 0;
            long totalTip = 0;
            long totalCashBack = 0;
            long total = 0;
            PaymentTotal paymentTotal;
            for (Integer paymentType : pOrderTypeTotals.keySet()) {
                TreeMap<Integer, PaymentTotal> pt = pOrderTypeTotals.get(paymentType);
                for (Integer cardType : pt.keySet()) {
                    paymentTotal = pt.get(cardType);
                    // A bucket counts toward the credit total when its card type key is positive,
                    // whatever its payment type.
                    if (cardType > 0) {
                        ccCount += paymentTotal.getCount();
                        ccAmount += paymentTotal.getSubTotal();
                        ccSurcharge += paymentTotal.getSurcharge();
                        ccGratuity += paymentTotal.getGratuity();
                        ccTip += paymentTotal.getTip();
                        ccCashBack += paymentTotal.getCashBack();
                        ccTotal += paymentTotal.getTotal();
                    }
                    totalCount += paymentTotal.getCount();
                    totalAmount += paymentTotal.getSubTotal();
                    totalSurcharge += paymentTotal.getSurcharge();
                    totalGratuity += paymentTotal.getGratuity();
                    totalTip += paymentTotal.getTip();
                    totalCashBack += paymentTotal.getCashBack();
                    total += paymentTotal.getTotal();
                    // Each bucket row uses the same three width tiers as the list: narrow shows
                    // gratuity plus tip combined, the wider tiers show them separately.
                    if (charsPerLineSmall < 47) {
                        result.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 20) + " " + Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 10), ' ', charsPerLineSmall));
                        result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity() + paymentTotal.getTip()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 11), ' ', charsPerLineSmall));
                    } else if (charsPerLineSmall < 56) {
                        result.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 16) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 23), ' ', charsPerLineSmall));
                        result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', charsPerLineSmall));
                    } else {
                        result.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 22) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 26), ' ', charsPerLineSmall));
                        result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', charsPerLineSmall));
                    }
                    // The surcharge line is added for each bucket whenever any listed payment had
                    // a surcharge, so zero surcharges print too in that case.
                    if (surcharge) {
                        result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSurcharge()), ' ', 14), ' ', charsPerLineSmall));
                    }
                    result.add("");
                }
            }

            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            if (charsPerLineSmall < 47) {
                result.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 20) + " " + Formatter.lpad(Long.toString(totalCount), ' ', 10), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalAmount), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalGratuity + totalTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(total), ' ', 11), ' ', charsPerLineSmall));
            } else if (charsPerLineSmall < 56) {
                result.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalAmount), ' ', 23), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + "   ", ' ', charsPerLineSmall));
            } else {
                result.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalAmount), ' ', 26), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + "   ", ' ', charsPerLineSmall));
            }
            if (surcharge) {
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalSurcharge), ' ', 14), ' ', charsPerLineSmall));
            }
            // The CREDIT TOTAL rows use the same layout as TOTAL, fed from the card-type-filtered
            // sums.
            if (charsPerLineSmall < 47) {
                result.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 20) + " " + Formatter.lpad(Long.toString(ccCount), ' ', 10), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(ccAmount), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ccGratuity + ccTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ccTotal), ' ', 11), ' ', charsPerLineSmall));
            } else if (charsPerLineSmall < 56) {
                result.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(ccCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(ccAmount), ' ', 23), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(ccGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(ccTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(ccTotal), ' ', 12) + "   ", ' ', charsPerLineSmall));
            } else {
                result.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(ccCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(ccAmount), ' ', 26), ' ', charsPerLineSmall));
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(ccGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(ccTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(ccTotal), ' ', 12) + "   ", ' ', charsPerLineSmall));
            }
            if (surcharge) {
                result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(ccSurcharge), ' ', 14), ' ', charsPerLineSmall));
            }
        }

        result.add("");
        result.add("------ END OF REPORT ------");

        return result;
    }

    /**
     * Lists one server's orders and then their non-void payments since a starting point, with
     * totals of gratuity, tip, cash back and payments.
     */
    public static ArrayList<String> getServerDetailReport(Store store, OrderManager orderManager, User server, Date from, int charsPerLine, int smallFontCharsPerLine) {
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat df2 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> zedReport = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<>();
        Vector attendance = store.getAttendanceVector(server);
        // The first element of the attendance vector is taken as the last clock-in; the subtitle
        // compares from with it and with the store's opening time.
        Date lastClockIn = attendance.size() > 0 ? ((Attendance)attendance.elementAt(0)).getFinalStart() : null;
        boolean hasCashBack = false;
        String name = " SERVER DETAIL REPORT ";
        addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        // A null from or one equal to the store's opening time counts as "since last open"; other
        // dates print "since custom date" unless they equal the last clock-in.
        if(from == null || from.equals(store.getOpenedOn())) {
            name = " SINCE LAST OPEN ";
            addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        } else if(lastClockIn != null && from.equals(lastClockIn)) {
            name = " SINCE LAST CLOCKIN ";
            addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        } else {
            name = " SINCE CUSTOM DATE ";
            addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        }
        zedReport.add("");
        if(from != null) {
            zedReport.add("FROM: " + df2.format(from));
        }
        zedReport.add("  TO: " + df2.format(new Date()));
        zedReport.add("");
        zedReport.add("Server: " + server.getName());
        zedReport.add("");
        zedReport.add("OPEN (*) AND CLOSED ORDERS");
        long tip = 0;
        long gratuity = 0;
        long totalTipGratuity = 0;
        long cashBack = 0;
        long total = 0;
        zedReport.add("");
        // Under 56 small columns each order spans two lines built with addLine; otherwise a fixed
        // 52-column row is used.
        if(smallFontCharsPerLine < 56) {
            addLine(zedReport, "NAME", "ID", 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
            addLine(zedReport, "  TIME", "TOTAL  ", 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
        } else {
            zedReport.add("NAME           ID         TIME                 TOTAL");
        }
        zedReport.add(Formatter.rpad("", '-', smallFontCharsPerLine));
        Enumeration<CustomerOrder> orders = orderManager.getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = orders.nextElement();
            // Orders count only when owned by this server and, if from is set, created at or after
            // it; orders without an owner are skipped.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (from == null || from.getTime() <= order.getLocalCreated())) {
                if(smallFontCharsPerLine < 56) {
                    addLine(zedReport, order.getName(), Long.toString(order.getId()), 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                    // The order total is passed as a number with 2 in the int argument, while the
                    // name line passes 0.
                    addLine(zedReport, "  " + df1.format(new Date(order.getLocalCreated())), order.getTotal(), 2, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                } else {
                    zedReport.add(Formatter.rpad(Formatter.rpad(order.getName(), ' ', 14) + " " +
                            Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                            df1.format(new Date(order.getLocalCreated())) + " " +
                            Formatter.lpad(Formatter.formatAmount(order.getTotal()), ' ', 9), ' ', 52));
                }
                // Void payments are dropped here, so neither the payment lines nor the totals see
                // them.
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (!payment.isVoid()) {
                        payments.add(payment);
                        // The cash back header line is added only when some non-cash payment
                        // carries change.
                        if(payment.getType() != Payment.PAYMENT_CASH && payment.getChange() != 0) {
                            hasCashBack = true;
                        }
                    }
                }
            }
        }

        zedReport.add("");
        zedReport.add("");
        addTitle(zedReport, "PAYMENTS", ' ', 8, charsPerLine, smallFontCharsPerLine);
        zedReport.add("");
        if(smallFontCharsPerLine < 56) {
            addLine(zedReport, "ORDER ID", "TYPE", 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
            zedReport.add(Formatter.lpad("GRATUITY       TIP     TOTAL  ", ' ', smallFontCharsPerLine));
        } else {
            zedReport.add("ORDER ID   TYPE         GRATUITY       TIP     TOTAL");
        }
        if(hasCashBack) {
            zedReport.add("                                        CASH BACK   ");
        }
        zedReport.add("----------------------------------------------------");

        for(com.selnoto.Payment payment : payments) {
            // amounts of payments on credit-note orders count negative
            boolean creditNote = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            long pgrat = creditNote ? -payment.getGratuity() : payment.getGratuity();
            long ptip = creditNote ? -payment.getTip() : payment.getTip();
            // Change on cash payments counts as 0; on other types it is signed and added to the
            // total, e.g. a non-cash 5000 with 2000 change gives a total of 7000 and cash back of
            // 2000.
            long pchange = payment.getType() == Payment.PAYMENT_CASH ? 0 : (creditNote ? -payment.getChange() : payment.getChange());
            long ptotal = (creditNote ? -payment.getTotal() : payment.getTotal()) + pchange;
            tip += ptip;
            gratuity += pgrat;
            // totalTipGratuity sums the same signed values as gratuity and tip, so it equals their
            // sum.
            totalTipGratuity += pgrat + ptip;
            cashBack += pchange;
            total += ptotal;
            if(smallFontCharsPerLine < 56) {
                addLine(zedReport, Long.toString(payment.getOrder().getId()), Payment.getLabel(store, payment.getType(), locale), 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                zedReport.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(pgrat), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptotal), ' ', 9) + "  ", ' ', smallFontCharsPerLine));
            } else {
                zedReport.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " +
                        Formatter.rpad(Payment.getLabel(store, payment.getType(), locale), ' ', 11) + " " +
                        Formatter.lpad(Formatter.formatAmount(pgrat), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptotal), ' ', 9));
            }
            if(pchange != 0) {
                // The cash back amount is right-aligned in 49 columns plus 3 spaces so it lines up
                // under the CASH BACK caption of the 52-column header.
                zedReport.add(Formatter.lpad(Formatter.formatAmount(pchange), ' ', 49) + "   ");
            }
        }
        zedReport.add("");

        // All five totals use 33 as the width, with amounts passed as numbers.
        addLine(zedReport, "Total Gratuity", gratuity, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Total Tip", tip, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Total Gratuity + Tip", totalTipGratuity, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Cash Back Total", cashBack, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Payment Total", total, 0, 33, charsPerLine, smallFontCharsPerLine);

        zedReport.add("");
        zedReport.add("------ END OF REPORT ------");
        return zedReport;
    }

    /**
     * Lists a server's orders whose total is exactly zero since the last open, showing created and
     * close times.
     */
    public static ArrayList<String> getServerZeroedOrdersReport(Store store, OrderManager orderManager, User server, int charsPerLine, int smallFontCharsPerLine) {
        SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat df2 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> zedReport = new ArrayList<String>();
        String name = " SERVER ZEROED ORDERS REPORT ";
        addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        name = " SINCE LAST OPEN ";
        addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        zedReport.add("");
        zedReport.add("  TO: " + df2.format(new Date()));
        zedReport.add("");
        zedReport.add("Server: " + server.getName());
        zedReport.add("");
        addLine(zedReport, "NAME", "OPENED", 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "  ID", "CLOSED  ", 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
        zedReport.add(Formatter.rpad("", '-', smallFontCharsPerLine));
        Enumeration<CustomerOrder> orders = orderManager.getOrders();
        boolean found = false;
        while (orders.hasMoreElements()) {
            CustomerOrder order = orders.nextElement();
            // Only non-future orders owned by this server with a total of 0 are listed; there is
            // no date filter, despite the SINCE LAST OPEN title.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && order.getTotal() == 0) {
                found = true;
                addLine(zedReport, order.getName(), df1.format(new Date(order.getLocalCreated())), 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                // An open order has no close date, so its CLOSED column is blank.
                addLine(zedReport, "  " + Long.toString(order.getId()), order.getCloseDate() == null ? "" : df1.format(order.getCloseDate()), 2, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
            }
        }
        zedReport.add("");
        zedReport.add("------ END OF REPORT ------");
        // With no matching order the whole list is cleared, so callers get an empty list to signal
        // there is nothing to print.
        if(!found) {
            zedReport.clear();
        }
        return zedReport;
    }

        /**
         * Same selection and sign rules as the server detail report, limited to non-void
         * PAYMENT_CREDIT payments and showing reference number, last four digits and card type.
         */
        public static ArrayList<String> getServerCreditCardReport(Store store, OrderManager orderManager, User server, Date from, int charsPerLine, int smallFontCharsPerLine) {
        String locale  = Selnoto.getResourceBundleLocale();
        SimpleDateFormat df2 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> zedReport = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<>();
        Vector attendance = store.getAttendanceVector(server);
        Date lastClockIn = attendance.size() > 0 ? ((Attendance)attendance.elementAt(0)).getFinalStart() : null;
        boolean hasCashBack = false;
        zedReport.add("------ SERVER CREDIT CARD REPORT ------");
        if(from == null || from.equals(store.getOpenedOn())) {
            zedReport.add("-------- SINCE LAST OPEN ---------");
        } else if(lastClockIn != null && from.equals(lastClockIn)) {
            zedReport.add("------- SINCE LAST CLOCKIN -------");
        } else {
            zedReport.add("-------- SINCE CUSTOM DATE -------");
        }
        zedReport.add("");
        if(from != null) {
            zedReport.add("FROM: " + df2.format(from));
        }
        zedReport.add("  TO: " + df2.format(new Date()));
        zedReport.add("");
        zedReport.add("Server: " + server.getName());
        zedReport.add("");
        long tip = 0;
        long gratuity = 0;
        long totalTipGratuity = 0;
        long cashBack = 0;
        long total = 0;
        Enumeration<CustomerOrder> orders = orderManager.getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = orders.nextElement();
            // The order filter matches the server detail report: owned by this server and created
            // at or after from when it is set.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (from == null || from.getTime() <= order.getLocalCreated())) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (payment.getType() == Payment.PAYMENT_CREDIT && !payment.isVoid()) {
                        payments.add(payment);
                        if(payment.getType() != Payment.PAYMENT_CASH && payment.getChange() != 0) {
                            hasCashBack = true;
                        }
                    }
                }
            }
        }
        // The narrow header puts reference, last four and type on one line and the amounts
        // right-aligned on the next; from 56 columns it uses one fixed line.
        if(smallFontCharsPerLine < 56) {
            zedReport.add(Formatter.rpad("REF#    LAST4 TYPE", ' ', smallFontCharsPerLine));
            zedReport.add(Formatter.lpad("GRATUITY       TIP     TOTAL", ' ', smallFontCharsPerLine));
            if(hasCashBack) {
                zedReport.add(Formatter.lpad("CASH BACK      ", ' ', smallFontCharsPerLine));
            }
            zedReport.add(Formatter.rpad("", '-', smallFontCharsPerLine));
        } else {
            zedReport.add("REF#      LAST4 TYPE        GRATUITY       TIP     TOTAL");
            if(hasCashBack) {
                zedReport.add("                                         CASH BACK      ");
            }
            zedReport.add("--------------------------------------------------------");
        }

        for(com.selnoto.Payment payment : payments) {
            // amounts of payments on credit-note orders count negative
            boolean creditNote = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            long pgrat = creditNote ? -payment.getGratuity() : payment.getGratuity();
            long ptip = creditNote ? -payment.getTip() : payment.getTip();
            // The cash check mirrors the detail report; since only credit payments are collected,
            // change is always signed and counted here.
            long pchange = payment.getType() == Payment.PAYMENT_CASH ? 0 : (creditNote ? -payment.getChange() : payment.getChange());
            long ptotal = (creditNote ? -payment.getTotal() : payment.getTotal()) + pchange;
            tip += ptip;
            gratuity += pgrat;
            totalTipGratuity += pgrat + ptip;
            cashBack += pchange;
            total += ptotal;
            if(smallFontCharsPerLine < 56) {
                // On narrow paper the reference takes 10 columns, last four digits 4 and card type
                // 10, and the amounts follow on a second right-aligned line.
                zedReport.add(Formatter.rpad(Formatter.rpad(payment.getReferenceNumber(), ' ', 10) + " " +
                        Formatter.lpad(payment.getLast4Digits(), ' ', 4) + " " +
                        Formatter.rpad(Payment.getCardTypeLabel(payment.getCardType(), locale), ' ', 10), ' ', smallFontCharsPerLine));
                zedReport.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(pgrat), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptotal), ' ', 9), ' ', smallFontCharsPerLine));
            } else {
                zedReport.add(Formatter.rpad(payment.getReferenceNumber(), ' ', 10) + " " +
                        Formatter.lpad(payment.getLast4Digits(), ' ', 4) + " " +
                        Formatter.rpad(Payment.getCardTypeLabel(payment.getCardType(), locale), ' ', 10) + " " +
                        Formatter.lpad(Formatter.formatAmount(pgrat), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(ptotal), ' ', 9));
            }
            if(pchange != 0) {
                // Cash back is right-aligned to the small width minus 6 and followed by six
                // spaces, placing it under the CASH BACK caption.
                zedReport.add(Formatter.lpad(Formatter.formatAmount(pchange), ' ', smallFontCharsPerLine - 6) + "      ");
            }
        }
        zedReport.add("");

        addLine(zedReport, "Total Gratuity", gratuity, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Total Tip", tip, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Total Gratuity + Tip", totalTipGratuity, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Cash Back Total", cashBack, 0, 33, charsPerLine, smallFontCharsPerLine);
        addLine(zedReport, "Payment Total", total, 0, 33, charsPerLine, smallFontCharsPerLine);

        zedReport.add("");
        zedReport.add("------ END OF REPORT ------");
        return zedReport;
    }
    
    /**
     * Walks every non-future order in the shift (all orders when shift is null) once and fills the
     * maps and sums the close report reads back by key; maps are put into the Hashtable before the
     * loop and filled in place.
     */
    private static Hashtable getTotals(Store store, OrderManager orderManager, Shift shift) {
        String locale = Selnoto.getResourceBundleLocale();
        
        Hashtable totals = new Hashtable();
        TreeMap<Integer,OrderTotal> orderTotals = new TreeMap<Integer, OrderTotal>();
        TreeMap<Integer,TreeMap<Integer, TreeMap<Integer, PaymentTotal>>> paymentTotals = new TreeMap<Integer,TreeMap<Integer, TreeMap<Integer, PaymentTotal>>>();
        TreeMap<String,Long> taxTotals = new TreeMap<String,Long>();
        TreeMap<String,RecipeGroupTotal> recipeGroupTotals = new TreeMap<String, RecipeGroupTotal>();
        TreeMap<String,AreaTotal> areaTotals = new TreeMap<String, AreaTotal>();
        TreeMap<String,TreeMap<String,Long>> areaRecipeGroups = new TreeMap<String,TreeMap<String,Long>>();
        TreeMap<String,Long> areaCompTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> areaDiscountTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> areaNetTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> taxByAreaTotals = new TreeMap<String,Long>();
        TreeMap<String, DiscountTotal> discountTotals = new TreeMap<String, DiscountTotal>();
        TreeMap<String, Long> percentageTotals = new TreeMap<String, Long>();
        TreeMap<String, CompTotal> compTotals = new TreeMap<String, CompTotal>();
        TreeMap<String, TaxExemptTotal> taxExemptTotals = new TreeMap<String, TaxExemptTotal>();
        // These scalars are local and only put into the Hashtable after the loop, so they are
        // missing from it if the loop throws.
        long otherIncomeTotal = 0;
        long seatCount = 0;
        long orderCount = 0;
        long creditDiscountAmount = 0;
        long onlineCreditDiscountAmount = 0;
        long debitDiscountAmount = 0;
        
        // Because the maps are stored by reference before being filled, the caller sees all
        // additions made in the loop.
        totals.put("ORDER_TOTALS", orderTotals);
        totals.put("PAYMENT_TOTALS", paymentTotals);
        totals.put("TAX_TOTALS", taxTotals);
        totals.put("RECIPE_GROUP_TOTALS", recipeGroupTotals);
        totals.put("AREA_TOTALS", areaTotals);
        totals.put("AREA_RECIPE_GROUPS", areaRecipeGroups);
        totals.put("AREA_COMP_TOTALS", areaCompTotals);
        totals.put("AREA_DISCOUNT_TOTALS", areaDiscountTotals);
        totals.put("AREA_NET_TOTALS", areaNetTotals);
        totals.put("TAX_BY_AREA_TOTALS", taxByAreaTotals);
        totals.put("DISCOUNT_TOTALS", discountTotals);
        totals.put("PERCENTAGE_TOTALS", percentageTotals);
        totals.put("COMP_TOTALS", compTotals);
        totals.put("TAX_EXEMPT_TOTALS", taxExemptTotals);
        
        // Seeding these sums with 0L lets the selection loop read, add and put them back without
        // null checks, and lets the close report unbox them safely.
        totals.put("DEPOSIT_TOTALS", 0L);
        totals.put("DEPOSIT_COMP_TOTALS", 0L);
        totals.put("DEPOSIT_DISCOUNT_TOTALS", 0L);
        totals.put("GIFT_CARD_TOTALS", 0L);
        totals.put("GIFT_CARD_COMP_TOTALS", 0L);
        totals.put("GIFT_CARD_DISCOUNT_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_COMP_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", 0L);

        totals.put("SUB_TOTAL", 0L);
        totals.put("SUB_TOTAL_DINE_IN", 0L);
        totals.put("TAX_TOTAL", 0L);
        totals.put("TAX_TOTAL_DINE_IN", 0L);
        totals.put("COMP_TOTAL", 0L);
        totals.put("COMP_TOTAL_DINE_IN", 0L);
        totals.put("DISCOUNT_TOTAL", 0L);
        totals.put("DISCOUNT_TOTAL_DINE_IN", 0L);
        
        Enumeration orders = orderManager.getOrders();
        while(orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            // Orders are kept when not future-dated and, with a shift, when the hour of their
            // local creation time lies within it.
            if(!order.isFutureOrder() && 
               (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                
                Integer orderType = order.getType();
                OrderTotal orderTotal = orderTotals.get(orderType);
                TreeMap<Integer,TreeMap<Integer, PaymentTotal>> pOrderTypeTotals = paymentTotals.get(orderType); 
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                AreaTotal areaTotal = areaTotals.get(area);
                TreeMap<String,Long> recipeGroups = areaRecipeGroups.get(area);
                Long areaComp = areaCompTotals.get(area);
                Long areaDiscount = areaDiscountTotals.get(area);
                Long areaNet = areaNetTotals.get(area);
                TreeMap<String, TaxExemptTotal> orderTaxExemptTotals = new TreeMap<String, TaxExemptTotal>();
                
                order.getTotal();
                // Seats and the order count include every kept order, refunds included, with no
                // sign applied.
                seatCount += order.getSeats();
                orderCount++;
                
                // The OrderTotal for a type is created on its first order with a locale label and
                // counts every kept order of that type.
                if(orderTotal == null) {
                    orderTotal = new OrderTotal();
                    orderTotal.name = CustomerOrder.getLabel(order.getType(), locale); 
                    orderTotals.put(orderType, orderTotal);
                }
                orderTotal.quantity++;
                if(areaTotal == null) {
                    areaTotal = new AreaTotal();
                    areaTotal.name = area;
                    areaTotals.put(area, areaTotal);
                }
                
                if(recipeGroups == null) {
                    recipeGroups = new TreeMap<String, Long>();
                    areaRecipeGroups.put(area, recipeGroups);
                }
                
                // The payment map for the order type is created even if the order has no payments,
                // which is why the close report can print headings for types without payments.
                if(pOrderTypeTotals == null) {
                    pOrderTypeTotals = new TreeMap<Integer,TreeMap<Integer, PaymentTotal>>();
                    paymentTotals.put(orderType, pOrderTypeTotals);
                }

                // Orders of type -9 are counted against the totals
                for(com.selnoto.Payment payment : order.getPayments()) {
                    // Void payments are skipped for every total below, including the card discount
                    // amounts.
                    if(!payment.isVoid()) {
                        TreeMap<Integer, PaymentTotal> pTypeTotals = pOrderTypeTotals.get(payment.getType());
                        if(pTypeTotals == null) {
                            pTypeTotals = new TreeMap<Integer, PaymentTotal>();
                            pOrderTypeTotals.put(payment.getType(), pTypeTotals);
                        }
    
                        // Buckets are keyed by card type within payment type; the label is built
                        // only when a bucket is first created, so later payments reuse it.
                        PaymentTotal paymentTotal = pTypeTotals.get(payment.getCardType());
                        if(paymentTotal == null) {
                            int pmtType = payment.getType();
                            int cardType = payment.getCardType();
                            String type = (pmtType == Payment.PAYMENT_CREDIT || pmtType == Payment.PAYMENT_EXT_CREDIT || pmtType == Payment.PAYMENT_ONLINE_CREDIT) ? 
                                (cardType == 0 ? Payment.getLabel(store, pmtType, locale) :
                                Payment.getLabel(store, pmtType, locale) + ": " + Payment.getCardTypeLabel(cardType)) :
                                Payment.getLabel(store, pmtType, locale);
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = type;
                            pTypeTotals.put(cardType, paymentTotal);
                        }
                        // These additions ignore the refund sign on purpose of the close report's
                        // later negation; only count rises for every payment.
                        paymentTotal.count++;
                        paymentTotal.subTotal += payment.getSubTotal();
                        paymentTotal.surcharge += payment.getSurcharge();
                        paymentTotal.total += payment.getTotal();
                        paymentTotal.gratuity += payment.getGratuity();
                        paymentTotal.tip += payment.getTip();
                        if(order.getType() == CustomerOrder.TYPE_REFUND) {
                            // AreaTotal takes the refund sign here, so sales-by-area figures come
                            // out already signed.
                            areaTotal.count--;
                            areaTotal.subTotal -= payment.getSubTotal();
                            areaTotal.surcharge -= payment.getSurcharge();
                            areaTotal.total -= payment.getTotal();
                            areaTotal.gratuity -= payment.getGratuity();
                            areaTotal.tip -= payment.getTip();
                            // For every payment type except 1, the change moves both total and
                            // cashBack. The close report applies the sign for type -9 orders.
                            if(payment.getType() != Payment.PAYMENT_CASH) {
                                paymentTotal.total += payment.getChange();
                                paymentTotal.cashBack += payment.getChange();
                            }                
                        } else {
                            areaTotal.count++;
                            areaTotal.subTotal += payment.getSubTotal();
                            areaTotal.surcharge += payment.getSurcharge();
                            areaTotal.total += payment.getTotal();
                            areaTotal.gratuity += payment.getGratuity();
                            areaTotal.tip += payment.getTip();

                            // For non-refund orders, e.g. a non-cash payment of total 5000 with
                            // change 2000 adds 7000 to the bucket total and 2000 to cashBack.
                            if(payment.getType() != Payment.PAYMENT_CASH) {
                                paymentTotal.total += payment.getChange();
                                paymentTotal.cashBack += payment.getChange();
                            }
                        }
                        
                        // The rate is divided by 10000 and applied to gratuity plus tip of every
                        // non-void payment of its own card types (credit and external credit,
                        // online credit, debit and external debit). For example, 500 at a rate
                        // of 250 gives 12.5, which Math.round makes 13. On type -9 orders the
                        // rounded amount is subtracted.
                        if(store.getCreditCardDiscountRate() != 0 && (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT)) { 
                            if(order.getType() == CustomerOrder.TYPE_REFUND) {
                                creditDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000d);
                            } else {
                                creditDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000d);
                            }
                        }

                        // Online credit uses its own rate and the same rounding, sign and base of
                        // gratuity plus tip as the credit rule.
                        if(store.getOnlineCreditCardDiscountRate() != 0 && payment.getType() == Payment.PAYMENT_ONLINE_CREDIT) { 
                            if(order.getType() == CustomerOrder.TYPE_REFUND) {
                                onlineCreditDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000d);
                            } else {
                                onlineCreditDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000d);
                            }
                        }
                        
                        // Debit and external debit share the debit rate under the same rule.
                        if(store.getDebitCardDiscountRate() != 0 && (payment.getType() == Payment.PAYMENT_DEBIT || payment.getType() == Payment.PAYMENT_EXT_DEBIT)) { 
                            if(order.getType() == CustomerOrder.TYPE_REFUND) {
                                debitDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000d);
                            } else {
                                debitDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000d);
                            }
                        }
                    }
                }
                
                // Tax amounts come from order.getTax per tax line and are summed per label of name
                // plus formatted rate, without a refund sign.
                for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    String taxLabel = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long amount = taxTotals.get(taxLabel);
                    amount = (amount == null ? 0L : amount.longValue()) + order.getTax(tax);
                    taxTotals.put(taxLabel, amount);
                }
                
                // Each active selection falls into the first matching branch: deposit, delivery
                // charge, percentage, gift card, donation, otherwise a regular recipe group sale.
                for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    // Charges are negated for refund orders here, so every bucket fed from charge
                    // is signed.
                    long charge = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getCharge() : selection.getCharge();
                    if(selection instanceof com.selnoto.DepositSelection) {
                        totals.put("DEPOSIT_TOTALS", (Long)totals.get("DEPOSIT_TOTALS") + charge);
                        // Comp amounts and selection discounts are added without the refund sign,
                        // while the charge carries it.
                        totals.put("DEPOSIT_COMP_TOTALS", (Long)totals.get("DEPOSIT_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("DEPOSIT_DISCOUNT_TOTALS", (Long)totals.get("DEPOSIT_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        // Other income counts the charge less its comp and discount, e.g. a 1000
                        // deposit with 100 comp and 50 discount adds 850.
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else if(selection instanceof com.selnoto.DeliveryChargeSelection) {
                        totals.put("DELIVERY_CHARGE_TOTALS", (Long)totals.get("DELIVERY_CHARGE_TOTALS") + charge);
                        totals.put("DELIVERY_CHARGE_COMP_TOTALS", (Long)totals.get("DELIVERY_CHARGE_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", (Long)totals.get("DELIVERY_CHARGE_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);

                    } else if(selection instanceof com.selnoto.PercentageSelection) {
                        Long t = percentageTotals.get(selection.getName());
                        percentageTotals.put(selection.getName(), charge + (t == null ? 0 : (long)t));
                        // Percentage selections add their charge to other income without deducting
                        // comps or discounts.
                        otherIncomeTotal += charge;
                        
                    } else if(selection instanceof com.selnoto.GiftCardSelection) {
                        totals.put("GIFT_CARD_TOTALS", (Long)totals.get("GIFT_CARD_TOTALS") + charge);
                        totals.put("GIFT_CARD_COMP_TOTALS", (Long)totals.get("GIFT_CARD_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("GIFT_CARD_DISCOUNT_TOTALS", (Long)totals.get("GIFT_CARD_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else if(selection instanceof com.selnoto.DonationSelection) {
                        // Donation maps are created on the first donation seen, which is why the
                        // close report has to allow them to be null.
                        TreeMap<String, Long> t = (TreeMap<String, Long>)totals.get("DONATION_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + charge);

                        t = (TreeMap<String, Long>)totals.get("DONATION_COMP_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_COMP_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + selection.getComplimentaryAmount());

                        t = (TreeMap<String, Long>)totals.get("DONATION_DISCOUNT_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_DISCOUNT_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + order.getSelectionDiscount(selection));

                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else {
                        // Regular selections feed the group totals, the per-area group map and the
                        // area net total.
                        String group = CustomerOrder.getGroupName(store, selection);
                        RecipeGroupTotal recipeGroupTotal = recipeGroupTotals.get(group);
                        Long areaRecipeGroupTotal = recipeGroups.get(group);
                        if(recipeGroupTotal == null) {
                            recipeGroupTotal = new RecipeGroupTotal();
                            recipeGroupTotal.name = group;
                            recipeGroupTotals.put(group, recipeGroupTotal);
                        }

                        // Comp buckets are keyed by complimentary name and add quantity and
                        // complimentary amount, without the refund sign.
                        if(selection.isComplimentary()) {
                            CompTotal compTotal = compTotals.get(selection.getComplimentaryName());
                            if(compTotal == null) {
                                compTotal = new CompTotal();
                                compTotal.name = selection.getComplimentaryName();
                                compTotals.put(selection.getComplimentaryName(), compTotal);
                            }
                            compTotal.quantity += selection.getQuantity();
                            compTotal.total += selection.getComplimentaryAmount();
                        }

                        recipeGroupTotal.quantity += selection.getQuantity();
                        recipeGroupTotal.total += charge;
                        // The group comp total carries the refund sign, unlike the CompTotal
                        // buckets above.
                        recipeGroupTotal.compTotal += order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getComplimentaryAmount() :  selection.getComplimentaryAmount();
                        areaNet = (areaNet == null ? 0L : (long)areaNet) + charge;
                        areaNetTotals.put(area, areaNet);
                        recipeGroups.put(group, areaRecipeGroupTotal == null ? charge : areaRecipeGroupTotal + charge);
                    }

                    // Exemptions are gathered in a per-order map, so one order creates each tax's
                    // entry once and orderCount stays 1 per order before merging.
                    if(!selection.isSystemSelection()) {
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            if(selection.isExempt(tax)){
                                TaxExemptTotal tet = orderTaxExemptTotals.get(tax.getName());
                                if(tet == null) {
                                    tet = new TaxExemptTotal();
                                    tet.name = tax.getName();
                                    tet.orderCount = 1;
                                    orderTaxExemptTotals.put(tax.getName(), tet);
                                }    

                                // itemCount adds raw selection quantities for every tax the
                                // selection is exempt from.
                                tet.itemCount += selection.getQuantity();
                                // The sign-flipped charge is used here, so type -9 orders
                                // reduce exempt totals.
                                tet.total += charge;
                            }
                        }                                            
                    }
                }
                
                // Each order discount adds one to its bucket's quantity and its amount as
                // returned, without a refund sign.
                for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                    DiscountTotal total = discountTotals.get(discount.getName());
                    if(total == null) {
                        total = new DiscountTotal();
                        total.name = discount.getName();
                        discountTotals.put(discount.getName(), total);
                    }
                    
                    total.quantity++;
                    total.total += discount.getAmount();
                }                
                
                // The scalar sums live in the Hashtable, so each order reads them, adds its values
                // and writes them back below.
                Long subTotal = (Long) totals.get("SUB_TOTAL");
                Long subTotalDineIn = (Long) totals.get("SUB_TOTAL_DINE_IN");
                Long taxTotal = (Long) totals.get("TAX_TOTAL");
                Long taxTotalDineIn = (Long) totals.get("TAX_TOTAL_DINE_IN");
                Long compTotal = (Long) totals.get("COMP_TOTAL");
                Long compTotalDineIn = (Long) totals.get("COMP_TOTAL_DINE_IN");
                Long discountTotal = (Long) totals.get("DISCOUNT_TOTAL");
                Long discountTotalDineIn = (Long) totals.get("DISCOUNT_TOTAL_DINE_IN");
                Long taxByAreaTotal = taxByAreaTotals.get(area);
                
                // Net total, tax, comp and discount are added as returned by the order, with no
                // refund sign applied here.
                subTotal = (subTotal == null ? 0L : subTotal) + order.getNetTotal();
                taxTotal = (taxTotal == null ? 0L : taxTotal) + order.getTax();
                compTotal = (compTotal == null ? 0L : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0L : discountTotal) + order.getNetDiscountTotal();
                // Dine-in copies feed the per-seat statistics of the close report.
                if (order.getType() == CustomerOrder.TYPE_DINE_IN)  {
                    subTotalDineIn = (subTotalDineIn == null ? 0L : subTotalDineIn) + order.getNetTotal();
                    taxTotalDineIn = (taxTotalDineIn == null ? 0L : taxTotalDineIn) + order.getTax();
                    compTotalDineIn = (compTotalDineIn == null ? 0L : compTotalDineIn) + order.getNetCompTotal();
                    discountTotalDineIn = (discountTotalDineIn == null ? 0L : discountTotalDineIn) + order.getNetDiscountTotal();
                }

                // Per-area tax, comp and discount are kept alongside the group map so the area
                // sections can use them.
                taxByAreaTotal = (taxByAreaTotal == null ? 0L : taxByAreaTotal) + order.getTax();
                areaComp = (areaComp == null ? 0L : areaComp) + order.getNetCompTotal();
                areaDiscount = (areaDiscount == null ? 0L : areaDiscount) + order.getNetDiscountTotal();
                areaCompTotals.put(area, areaComp);
                areaDiscountTotals.put(area, areaDiscount);

                totals.put("SUB_TOTAL", subTotal == null ? new Long(0) : subTotal);
                totals.put("SUB_TOTAL_DINE_IN", subTotalDineIn == null ? new Long(0) : subTotalDineIn);
                totals.put("TAX_TOTAL", taxTotal == null ? new Long(0): taxTotal);
                totals.put("TAX_TOTAL_DINE_IN", taxTotalDineIn == null ? new Long(0): taxTotalDineIn);
                totals.put("COMP_TOTAL", compTotal == null ? new Long(0): compTotal);
                totals.put("COMP_TOTAL_DINE_IN", compTotalDineIn == null ? new Long(0): compTotalDineIn);
                totals.put("DISCOUNT_TOTAL", discountTotal == null ? new Long(0): discountTotal);
                totals.put("DISCOUNT_TOTAL_DINE_IN", discountTotalDineIn == null ? new Long(0): discountTotalDineIn);
                
                taxByAreaTotals.put(area, taxByAreaTotal);

                
                // Merges this order's exemptions into the report-wide map after all of its
                // selections were seen.
                addOrderTaxExemptTotals(taxExemptTotals, orderTaxExemptTotals);
            }
        }
                
        
        // The scalar results are stored once after the loop.
        totals.put("OTHER_INCOME_TOTAL", otherIncomeTotal);
        totals.put("SEAT_COUNT", seatCount);
        totals.put("ORDER_COUNT", orderCount);
        totals.put("CREDIT_DISCOUNT_AMOUNT", creditDiscountAmount);
        totals.put("ONLINE_CREDIT_DISCOUNT_AMOUNT", onlineCreditDiscountAmount);
        totals.put("DEBIT_DISCOUNT_AMOUNT", debitDiscountAmount);
        
        return totals;
    }

    /**
     * One row of the items-sold listing: group, display name, unit price and signed quantity and
     * amount, merged per name and price.
     */
    public static class ItemTotal {
        private String group;
        private String name;
        private long price;
        private int quantity;
        private long amount;

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }
        
        public long getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getAmount() {
            return amount;
        }

        public ItemTotal() {            
        }
    }
    
    /**
     * The first order's TaxExemptTotal object is stored directly and later orders add into it, so
     * the objects created in getTotals are reused rather than copied.
     */
    private static void addOrderTaxExemptTotals(TreeMap<String, TaxExemptTotal> taxExemptTotals, TreeMap<String, TaxExemptTotal> orderTaxExemptTotals) {
        for(TaxExemptTotal tet : orderTaxExemptTotals.values()) {
            TaxExemptTotal total = taxExemptTotals.get(tet.getName());
            if(total == null) {
                taxExemptTotals.put(tet.getName(), tet);
            } else {
                total.orderCount += tet.orderCount;
                total.itemCount += tet.itemCount;
                total.total += tet.total;
            }
        }
    }
    
    /**
     * Map keys are "group,name" strings, each holding a TreeMap of items by price, so one name
     * sold at two prices prints as two rows in ascending price order.
     */
    private static void populateItemsSold(TreeMap map, String title, ArrayList<String> result, int charsPerLineSmall, boolean showPricing) {
        Iterator iter = map.keySet().iterator();
        String currentGroup = null;
        // The title is added when the map has any key, before the rows are checked for zero
        // quantities.
        if(iter.hasNext()) {
            result.add(title);
        }
        while(iter.hasNext()) {
            String key = (String)iter.next();
            TreeMap itemsByPrice = (TreeMap)map.get(key);
            Iterator iter2 = itemsByPrice.keySet().iterator();
            while(iter2.hasNext()) {
                Long price = (Long)iter2.next();
                ItemTotal item = (ItemTotal)itemsByPrice.get(price);
                // Rows whose signed quantity nets to zero, e.g. one sale and one refund, are
                // skipped.
                if(item.getQuantity() != 0) {
                    // Keys start with the group name followed by a comma, so one group's items
                    // sort together and the group header is printed when the group changes.
                    if(currentGroup == null || !currentGroup.equals(item.group)) {
                        currentGroup = item.group;
                        result.add("");
                        result.add(item.group);
                        result.add("");
                        // Narrow headers split item and count from price and amount; wide headers
                        // are fixed 56-character strings with or without price columns.
                        if(charsPerLineSmall < 56) {
                            result.add(Formatter.rpad("ITEM", ' ', charsPerLineSmall - 7) + "     # ");
                            if(showPricing) result.add(Formatter.lpad("PRICE     AMOUNT", ' ', charsPerLineSmall));
                            result.add(Formatter.rpad("", '-', charsPerLineSmall));
                        } else {
                            if(showPricing) {
                                result.add("ITEM                              PRICE     #     AMOUNT");
                            } else {
                                result.add("ITEM                                        #           ");
                            }
                            result.add("--------------------------------------------------------");
                        }
                    }
                    
                    String line;
                    if(charsPerLineSmall < 56) {
                        // Narrow rows put the name and a 5-column count on one line, then price
                        // and a 10-column amount on the next, both blank when pricing is off.
                        line = " " + Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " ";
                        line = Formatter.rpad(item.getName(), ' ', charsPerLineSmall - line.length()) + line;
                        result.add(line);
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getPrice()) : "", ' ', charsPerLineSmall - 11) + 
                                    " " + line;
                    } else {
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
                        line = Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " " + line;
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getPrice()) : "", ' ', 10) + " " + line;
                        // Wide rows build the figures first and then pad the name to whatever
                        // width remains, so long figures shorten the name column.
                        line = Formatter.rpad(item.getName(), ' ', charsPerLineSmall - line.length() - 1) + " " + line;
                    }
                    result.add(line);
                }
            }
        }
        // A trailing blank line is added only when at least one row was printed.
        if(currentGroup != null) result.add("");
    }

    /**
     * Builds the eleven item maps the close report prints, filtered by the same shift rule as
     * getTotals; combo selections go to the combo maps and their items to the combo item maps.
     */
    public static Hashtable getItemsSold(Store store, OrderManager orderManager, Shift shift) {
        Hashtable sold = new Hashtable();
        TreeMap itemsSold = new TreeMap();
        TreeMap combosSold = new TreeMap();
        TreeMap comboItemsSold = new TreeMap();
        TreeMap sidesSold = new TreeMap();
        TreeMap comboSidesSold = new TreeMap();
        TreeMap addlIngredientsSold = new TreeMap();
        TreeMap comboAddlIngredientsSold = new TreeMap();
        TreeMap preparationsSold = new TreeMap();
        TreeMap comboPreparationsSold = new TreeMap();
        TreeMap sidePreparationsSold = new TreeMap();
        TreeMap comboSidePreparationsSold = new TreeMap();
        Vector orders = new Vector();
        long total = 0;
        
        sold.put("ITEMS_SOLD", itemsSold);
        sold.put("COMBOS_SOLD", combosSold);
        sold.put("COMBO_ITEMS_SOLD", comboItemsSold);
        sold.put("SIDES_SOLD", sidesSold);
        sold.put("COMBO_SIDES_SOLD", comboSidesSold);
        sold.put("ADDL_INGREDIENTS_SOLD", addlIngredientsSold);
        sold.put("COMBO_ADDL_INGREDIENTS_SOLD", comboAddlIngredientsSold);
        sold.put("PREPARATIONS_SOLD", preparationsSold);
        sold.put("COMBO_PREPARATIONS_SOLD", comboPreparationsSold);
        sold.put("SIDE_PREPARATIONS_SOLD", sidePreparationsSold);
        // The maps are stored before filling, so the returned Hashtable sees everything added
        // below.
        sold.put("COMBO_SIDE_PREPARATIONS_SOLD", comboSidePreparationsSold);

        Enumeration e = orderManager.getOrders();
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if(!order.isFutureOrder() && (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    // Deposits and delivery charges are not counted as items sold.
                    if(selection instanceof com.selnoto.DepositSelection || selection instanceof com.selnoto.DeliveryChargeSelection) continue;
                    if(!(selection instanceof com.selnoto.ComboSelection)) {
                        total += populateMainSelectionInfo(selection, itemsSold, sidesSold, addlIngredientsSold, preparationsSold, sidePreparationsSold, store);
                    } else {
                        // Combo items share the combo side, ingredient and preparation maps with
                        // the combo itself, so those sections merge both.
                        total += populateMainSelectionInfo(selection, combosSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
                        for(com.selnoto.MainSelection comboSel : ((ComboSelection)selection).getActiveSelections()) {
                            total += populateMainSelectionInfo(comboSel, comboItemsSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
                        }
                    }
                }
            }
        }
        return sold;    
    }

    /**
     * Lists attendance records in the natural order of Attendance, as sorted by the TreeSet;
     * entries that compare equal collapse to one.
     */
    public static ArrayList<String> getAttendanceReport(Store store, boolean showDisabledUsers, int charsPerLine) {
        ArrayList<String> lines = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        TreeSet<Attendance> treeSet = new TreeSet<Attendance>(store.getAttendanceVector());
        lines.add("------ ATTENDANCE ------");
        lines.add("");
        lines.add("DATE: " + formatter.format(new Date()));
        lines.add("");
        for(Attendance a : treeSet) {
            // Disabled users are hidden unless the caller asks to show them.
            if(a.getUser().isDisabled() && !showDisabledUsers) continue;
                
            // The start date is right-aligned by padding the user's name to the line width minus
            // the date field.
            String line = " " + Formatter.formatDate(a.getFinalStart());
            line = Formatter.rpad(a.getUser().getName(), ' ', charsPerLine - line.length()) + line;
            lines.add(line);
            // Finished attendance shows tips and the end date; an open one prints a blank line in
            // its place.
            if(a.getFinalEnd() != null) {
                // Tips shown are cash plus non-cash tips of that attendance.
                String tips = "  Tips: " + Formatter.formatAmount(a.getCashTips() + a.getNonCashTips());
                String endDate = Formatter.formatDate(a.getFinalEnd());
                lines.add(Formatter.rpad(tips, ' ', charsPerLine - endDate.length()) + endDate);
            } else {
                lines.add("");
            }
        }
        lines.add("");
        lines.add("------ END ------");
        return lines;
    }
    
    /**
     * Prints a customer's balance, with loyalty points first when the loyalty module is on.
     */
    public static ArrayList<String> getCustomerBalanceReport(Store store, Customer customer, long balance, int charsPerLine) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        ArrayList<String> lines = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
        
        lines.add("------ CUSTOMER BALANCE ------");
        lines.add("");
        lines.add("DATE: " + formatter.format(new Date()));
        lines.add("");
        lines.add(customer.getName());
        lines.add("");
        if (moduleLoyalty) {
            // With loyalty on, points and balance are right-aligned against their labels; without
            // it the balance follows its label directly.
            String line = " " + customer.getLoyaltyPoints(store);
            lines.add(Formatter.rpad(resource.getString("LOYALTY_POINTS_BALANCE") + ": ", ' ', 
                charsPerLine - line.length()) + line);
            lines.add("");
            line = " " + Formatter.formatAmount(balance);
            lines.add(Formatter.rpad(resource.getString("BALANCE") + ": ", ' ', 
                charsPerLine - line.length()) + line);
            
        } else {
            lines.add(resource.getString("BALANCE") + ": " + Formatter.formatAmount(balance));
        }
        lines.add("");
        lines.add("------ END ------");
        return lines;
    }

    /**
     * Records one selection as an item row and adds its sides, added ingredients and preparations
     * to their maps, returning the signed sum of all amounts.
     */
    private static long populateMainSelectionInfo(com.selnoto.MainSelection selection, 
            TreeMap<String, TreeMap<Long, ItemTotal>> itemsSold,
            TreeMap<String, TreeMap<Long, ItemTotal>> sidesSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> addlIngredientsSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> preparationsSold,
            TreeMap<String, TreeMap<Long, ItemTotal>> sidePreparationsSold, 
            Store store) {
        long total = 0;
        String group = CustomerOrder.getGroupName(store, selection);
        // The multiplier text, when present, is prefixed to the name, so multiplied and plain
        // selections of the same item form separate rows.
        String multiplier = selection.getMultiplierToString();
        String key = group;                         
        ItemTotal item = new ItemTotal();                    
        item.group = group;
        item.name = (multiplier == null ? "" : multiplier + " ") + selection.getName();
        // Price and amount are rounded up separately, e.g. multiplier 0.5 and price 199 give unit
        // price 100, while 3 units give amount ceil(298.5) = 299, not 300.
        item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * selection.getPrice());
        // Quantity and amount are negated for refund orders so refunds reduce the merged totals.
        item.quantity = (selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * selection.getAbsoluteQuantity();
        item.amount = (long)(selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * 
                             (long)Math.ceil(selection.getMultiplierForCalculation() * selection.getPrice() * selection.getAbsoluteQuantity());
        total += item.amount;
        key += "," + item.name;
        TreeMap<Long, ItemTotal> itemsByPrice = itemsSold.get(key);
        if(itemsByPrice == null) {
            itemsByPrice = new TreeMap<Long, ItemTotal>();
            itemsSold.put(key, itemsByPrice);
        }
        // An existing row at the same price absorbs the quantity and amount; a different price
        // creates another row under the same key.
        ItemTotal existing = itemsByPrice.get(item.price);
        if(existing == null) {
            itemsByPrice.put(item.price, item);
        } else {
            existing.quantity += item.quantity;
            existing.amount += item.amount;
        }
        total += populateSideInfo(selection, sidesSold, sidePreparationsSold, store);
        total += populateAddlIngredientsSold(selection, addlIngredientsSold, store);
        total += populatePreparationsSold(selection, preparationsSold, store);
        return total;
    }

    /**
     * Each side can produce up to three rows: default servings at price 0, included servings at
     * the addition price, and extra servings at the full price, each multiplied by the main
     * selection quantity.
     */
    private static long populateSideInfo(com.selnoto.MainSelection selection, 
            TreeMap<String, TreeMap<Long, ItemTotal>> sidesSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> sidePreparationsSold, Store store) {
        long total = 0;
        for(com.selnoto.MainSelection.Side side : selection.getActiveSides()) {
            // Sides without a recipe or recipe group are grouped as "Non Grouped".
            RecipeGroup recipeGroup = side.getSelection().getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(side.getSelection().getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = side.getSelection().getMultiplierToString();
            // For example a side with quantity 3, default count 1 and extra count 1 on a main
            // quantity of 2 yields 2 default, 2 included and 2 extra servings.
            if(side.getDefaultCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Default)";
                sideItem.price = 0;
                sideItem.quantity = (side.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * 
                                            selection.getAbsoluteQuantity() * side.getDefaultCount();
                sideItem.amount = 0;
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }
            
            // Included servings are whatever remains after default and extra counts; a zero
            // remainder adds no row.
            if(side.getSelection().getQuantity() - side.getDefaultCount() - side.getExtraCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Included)";
                sideItem.price = (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getAdditionPrice());
                sideItem.quantity = (side.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                                            selection.getAbsoluteQuantity() * (side.getSelection().getQuantity() - side.getExtraCount() - side.getDefaultCount());
                sideItem.amount = (long)(side.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                                            (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getAdditionPrice() * selection.getAbsoluteQuantity() * (side.getSelection().getQuantity() - side.getExtraCount() - side.getDefaultCount()));
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }

            // Extra servings use the side's full price under the main selection's multiplier.
            if(side.getExtraCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Extra)";
                sideItem.price = (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getPrice());
                sideItem.quantity = (side.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                                            selection.getAbsoluteQuantity() * side.getExtraCount();
                sideItem.amount = (long)(side.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                                            (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getPrice() * selection.getAbsoluteQuantity() * side.getExtraCount());
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }

            // Side preparations go to their own map, using the side's own selection.
            total += populatePreparationsSold(side.getSelection(), sidePreparationsSold, store);
        }
        return total;
    }

    /**
     * Each change on the selection becomes a row named after its ingredient, priced by the
     * change's charge times the multiplier.
     */
    private static long populateAddlIngredientsSold(com.selnoto.MainSelection selection, TreeMap<String, TreeMap<Long, ItemTotal>> addlIngredientsSold, Store store) {
        long total = 0;
        for(Selection.Change change : selection.getChanges()) {                      
            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = selection.getMultiplierToString();
            ItemTotal item = new ItemTotal();                    
            item.group = group;
            item.name = (multiplier == null ? "" : multiplier + " ") + change.getIngredient().getName();
            item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * change.getCharge());
            // Quantity multiplies the selection quantity by the change quantity, e.g. 2 selections
            // with a double change give 4.
            item.quantity = (selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * selection.getAbsoluteQuantity() * change.getQuantity();
            item.amount = (long)(selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                         (long)Math.ceil(selection.getMultiplierForCalculation() * change.getCharge() * selection.getAbsoluteQuantity() * change.getQuantity());
            String key = group + "," + item.name;
            total += item.amount;
            TreeMap<Long, ItemTotal> itemsByPrice = addlIngredientsSold.get(key);
            if(itemsByPrice == null) {
                itemsByPrice = new TreeMap<Long, ItemTotal>();
                addlIngredientsSold.put(key, itemsByPrice);
            }
            ItemTotal existing = itemsByPrice.get(item.price);
            if(existing == null) {
                itemsByPrice.put(item.price, item);
            } else {
                existing.quantity += item.quantity;
                existing.amount += item.amount;
            }
        }
        return total;
    }

    /**
     * Each preparation charge becomes a row named after its preparation with the selection's
     * quantity.
     */
    private static long populatePreparationsSold(Selection selection, TreeMap<String, TreeMap<Long, ItemTotal>> preparationsSold, Store store) {
        long total = 0;
        for(Selection.PreparationCharge pc : selection.getPreparationCharges()) {                      
            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = selection.getMultiplierToString();
            ItemTotal item = new ItemTotal();                    
            item.group = group;
            item.name = (multiplier == null ? "" : multiplier + " ") + pc.getPreparation().getName();
            item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * pc.getCharge());
            item.quantity = (selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * selection.getAbsoluteQuantity();
            item.amount = (long)(selection.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                         (long)Math.ceil(selection.getMultiplierForCalculation() * pc.getCharge() * selection.getAbsoluteQuantity());
            String key = group + "," + item.name;
            total += item.amount;
            TreeMap<Long, ItemTotal> itemsByPrice = preparationsSold.get(key);
            if(itemsByPrice == null) {
                itemsByPrice = new TreeMap<Long, ItemTotal>();
                preparationsSold.put(key, itemsByPrice);
            }
            ItemTotal existing = itemsByPrice.get(item.price);
            if(existing == null) {
                itemsByPrice.put(item.price, item);
            } else {
                existing.quantity += item.quantity;
                existing.amount += item.amount;
            }
        }
        return total;
    }

    /**
     * Reads shifts from parameters: each SHIFT_ID_ key gives an id, and SHIFT_START_, SHIFT_END_
     * and SHIFT_NAME_ with that id supply the fields.
     */
    public static Vector<Shift> getShifts(com.selnoto.Store store) {
        TreeSet<Shift> sorted = new TreeSet<Shift>();
        for (String k : store.getParamKeys("SHIFT_ID_")) {
            String id = store.getParam(k);
            // A shift without both start and end parameters is ignored; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            if (store.getParam("SHIFT_START_" + id) != null && store.getParam("SHIFT_END_" + id) != null) {
                Shift s = new Shift();
                s.name = store.getParam("SHIFT_NAME_" + id);
                s.start = Integer.parseInt(store.getParam("SHIFT_START_" + id));
                s.end = Integer.parseInt(store.getParam("SHIFT_END_" + id));
                // A missing name becomes "?".
                if (s.name == null) {
                    s.name = "?";                    
                }
                sorted.add(s);
            }
        }
        // The TreeSet sorts by start hour through Shift.compareTo and keeps one shift per start
        // hour.
        return new Vector<Shift>(sorted);
    }
    
    
    ////////////////////////////////////////////////////////////////////
    /////// DEMO ECR PRINT DATA ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    
    public static ArrayList<String> getDemoCashOutReport() {
        // Fixed sample lines; only the two dates and the current manager user's name change from
        // call to call.
        ArrayList<String> data = new ArrayList<String>();
        data.add("*********************************************");
        data.add("**************** DEMO MODE  *****************");
        data.add("*********************************************");
        data.add("");
        data.add("--- CASH IN/OUT REPORT ---");
        data.add("");
        data.add("FROM: " + Formatter.formatDate(new Date()));
        data.add("  TO: " + Formatter.formatDate(new Date()));
        data.add("");
        data.add(Manager.getUser().getName());
        data.add("Cash Drawer: CD1");
        data.add("==========================================");
        data.add("");
        data.add("CASH IN BREAK DOWN:");
        data.add("");
        data.add("10   x      0.01 =                    0.10");
        data.add("5    x      0.05 =                    0.25");
        data.add("5    x      0.10 =                    0.50");
        data.add("14   x      0.25 =                    3.50");
        data.add("10   x      1.00 =                   10.00");
        data.add("2    x      5.00 =                   10.00");
        data.add("3    x     10.00 =                   30.00");
        data.add("5    x     20.00 =                  100.00");
        data.add("");
        data.add("                       Total:       154.35");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PAYMENTS:");
        data.add("");
        data.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        data.add("-----------------------------------------------------");
        data.add("28631      Cash            42.80*     0.00      0.00 ");
        data.add("28637      Cash            64.20*     0.00      0.00 ");
        data.add("28666      Cash             2.14*     0.00      0.00 ");
        data.add("28679      Cash             5.35*     0.00      0.00 ");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PETTY CASH:");
        data.add("");
        data.add("SERVER                                   DATE     AMOUNT");
        data.add("  TYPE: NOTE                                            ");
        data.add("--------------------------------------------------------");
        data.add("Acme Cafe              Jan 16 2009 - 11:32:43      -2.67");
        data.add("  User Cash Out: Server 1                               ");
        data.add("Acme Cafe              Jan 16 2009 - 11:33:07     -25.89");
        data.add("  User Cash Out: Server 2                               ");

        data.add("                                              __________");
        data.add("                                     Total:       -28.56");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("        Total Order Payments:       114.49");
        data.add("      Total Interim Deposits:         0.00");
        data.add("            Total Petty Cash:       -28.56");
        data.add("                                __________");
        data.add("              Total Activity:        85.93");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("Cash Out BREAK DOWN:                      ");
        data.add("");
        data.add("            Calculated Total:       240.28");
        data.add("");
        data.add("5    x      0.05 =                    0.25");
        data.add("10   x      0.10 =                    1.00");
        data.add("4    x      0.25 =                    1.00");
        data.add("8    x      1.00 =                    8.00");
        data.add("20   x      5.00 =                  100.00");
        data.add("9    x     10.00 =                   90.00");
        data.add("2    x     20.00 =                   40.00");
        data.add("");
        data.add("           Total (Counts: 4):       240.25");
        data.add("            Calculated Total:       240.28");
        data.add("                                __________");
        data.add("                    Shortage:         0.03");
        
        data.add("");
        data.add("");
        data.add("------ END OF REPORT ------");
        return data;
    }
    
    /**
     * Same fixed sample as the cash out report, marked as a preview and ending after the
     * calculated total without a count breakdown.
     */
    public static ArrayList<String> getDemoViewCashOutReport() {
        ArrayList<String> data = new ArrayList<String>();
        data.add("*********************************************");
        data.add("**************** DEMO MODE  *****************");
        data.add("*********************************************");
        data.add("");
        data.add("*********************************************");
        data.add("********* CASH IN/OUT PREVIEW ONLY  *********");
        data.add("*********************************************");
        data.add("");
        data.add("--- CASH IN/OUT REPORT ---");
        data.add("");
        data.add(Formatter.formatDate(new Date()));
        data.add("");
        data.add(Manager.getUser().getName());
        data.add("Cash Drawer: CD1");
        data.add("==========================================");
        data.add("");
        data.add("CASH IN BREAK DOWN:");
        data.add("");
        data.add("10   x      0.01 =                    0.10");
        data.add("5    x      0.05 =                    0.25");
        data.add("5    x      0.10 =                    0.50");
        data.add("14   x      0.25 =                    3.50");
        data.add("10   x      1.00 =                   10.00");
        data.add("2    x      5.00 =                   10.00");
        data.add("3    x     10.00 =                   30.00");
        data.add("5    x     20.00 =                  100.00");
        data.add("");
        data.add("                       Total:       154.35");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PAYMENTS:");
        data.add("");
        data.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        data.add("-----------------------------------------------------");
        data.add("28631      Cash            42.80*     0.00      0.00 ");
        data.add("28637      Cash            64.20*     0.00      0.00 ");
        data.add("28666      Cash             2.14*     0.00      0.00 ");
        data.add("28679      Cash             5.35*     0.00      0.00 ");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PETTY CASH:");
        data.add("");
        data.add("SERVER                                   DATE     AMOUNT");
        data.add("  TYPE: NOTE                                            ");
        data.add("--------------------------------------------------------");
        data.add("Acme Cafe              Jan 16 2009 - 11:32:43      -2.67");
        data.add("  User Cash Out: Server 1                               ");
        data.add("Acme Cafe              Jan 16 2009 - 11:33:07     -25.89");
        data.add("  User Cash Out: Server 2                               ");

        data.add("                                              __________");
        data.add("                                     Total:       -28.56");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("        Total Order Payments:       114.49");
        data.add("      Total Interim Deposits:         0.00");
        data.add("            Total Petty Cash:       -28.56");
        data.add("                                __________");
        data.add("              Total Activity:        85.93");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("Cash Out BREAK DOWN:                      ");
        data.add("");
        data.add("            Calculated Total:       240.28");
        data.add("");
        data.add("");
        data.add("");
        data.add("------ END OF REPORT ------");
        return data;
    }
    /**
     * Fixed sample close report; only the FROM and TO dates are taken from the current time.
     */
    public static ArrayList<String> getDemoCloseReport() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("*********************************************");
        lines.add("**************** DEMO MODE  *****************");
        lines.add("*********************************************");
        lines.add("");
        lines.add("--- CLOSE REPORT ---");
        lines.add("");
        lines.add("FROM: " + Formatter.formatDate(new Date()));
        lines.add("  TO: " + Formatter.formatDate(new Date()));
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("ORDERS:                                   ");
        lines.add("");
        lines.add("      ----- Dine-In: 7 Orders -----       ");
        lines.add("");
        lines.add("Cash: 6                                   ");
        lines.add("  Sub Total:                         50.30");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             50.30");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                         50.30");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             50.30");
        lines.add("");
        lines.add("      ----- Delivery: 3 Orders -----      ");
        lines.add("");
        lines.add("Cash: 3                                   ");
        lines.add("  Sub Total:                         22.50");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             22.50");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                         22.50");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             22.50");
        lines.add("");
        lines.add("     ----- Take Out: 118 Orders -----     ");
        lines.add("");
        lines.add("Cash: 96                                  ");
        lines.add("  Sub Total:                      1,492.96");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                          1,492.96");
        lines.add("");
        lines.add("Ext Credit: 9                             ");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                      1,661.43");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                          1,689.99");
        lines.add("==========================================");
        lines.add("");
        lines.add("PAYMENTS:                                 ");
        lines.add("");
        lines.add("Ext Credit: 9                             ");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("");
        lines.add("Cash: 105                                 ");
        lines.add("  Sub Total:                      1,565.76");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                          1,565.76");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                      1,734.23");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                          1,762.79");
        lines.add("");
        lines.add("Credit Card SUMMARY:                      ");
        lines.add("  Cards:                                 9");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("==========================================");
        lines.add("");
        lines.add("TAXES:                                    ");
        lines.add("");
        lines.add("  Florida State (6.00%):            103.56");
        lines.add("  More Tax (1.00%):                  17.55");
        lines.add("  Total:                            121.11");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES:                                    ");
        lines.add("");
        lines.add("  Total Seats: 79                         ");
        lines.add("");
        lines.add("  Gross Sales:                   1,858.56 ");
        lines.add("  Taxes:                          (121.11)");
        lines.add("  Net Sales:                     1,737.45 ");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES BY GROUP:                           ");
        lines.add("");
        lines.add("  Beverage:                         622.72");
        lines.add("  Combo:                            590.50");
        lines.add("  Delivery Charge:                   15.00");
        lines.add("  Food:                             530.83");
        lines.add("");
        lines.add("  Sub Total:                      1,759.05");
        lines.add("  Comp Total:                        21.60");
        lines.add("  Discount Total:                     0.00");
        lines.add("  Total:                          1,737.45");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES BY AREA:                            ");
        lines.add("");
        lines.add("main:                                     ");
        lines.add("  Payments:                      1,721.05");
        lines.add("  Tip:                             (28.56)");
        lines.add("  Gross Sales:                   1,692.49");
        lines.add("  Taxes:                          (118.37)");
        lines.add("  Net Sales:                     1,574.12");
        lines.add("");
        lines.add("test:                                     ");
        lines.add("  Payments:                         41.74");
        lines.add("  Tip:                              (0.00)");
        lines.add("  Gross Sales:                      41.74");
        lines.add("  Taxes:                            (2.74)");
        lines.add("  Net Sales:                        39.00");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("GROUP SALES BY AREA:                      ");
        lines.add("");
        lines.add("main                                      ");
        lines.add("  Beverage:                        593.72 ");
        lines.add("  Combo:                           560.50 ");
        lines.add("  Delivery Charge:                  15.00 ");
        lines.add("  Food:                            530.83 ");
        lines.add("                            --------------");
        lines.add("  Sub Total:                     1,700.05 ");
        lines.add("  Comp Total:                       (1.60)");
        lines.add("  Discount Total:                   (0.00)");
        lines.add("                            --------------");
        lines.add("  Net Sales:                     1,698.45 ");
        lines.add("");
        lines.add("test                                      ");
        lines.add("  Beverage:                         29.00 ");
        lines.add("  Combo:                            30.00 ");
        lines.add("                            --------------");
        lines.add("  Sub Total:                        59.00 ");
        lines.add("  Comp Total:                      (20.00)");
        lines.add("  Discount Total:                   (0.00)");
        lines.add("                            --------------");
        lines.add("  Net Sales:                        39.00 ");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("ITEMS SOLD:                               ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("AmberBock Draft                1.88     4       7.52");
        lines.add("Apple juice                    2.00     1       2.00");
        lines.add("Coke                           2.00   146     292.00");
        lines.add("Diet Coke                      2.00    80     160.00");
        lines.add("Espresso                       1.50     1       1.50");
        lines.add("Ice Tea                        2.00     1       2.00");
        lines.add("Milk                           1.50    18      27.00");
        lines.add("Orange                         2.00    22      44.00");
        lines.add("Pink Lemonade                  2.00     7      14.00");
        lines.add("Root Beer                      1.50     1       1.50");
        lines.add("Spring Water                   2.00     3       6.00");
        lines.add("Sprite                         2.00    29      58.00");
        lines.add("");
        lines.add("Delivery Charge");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Delivery Charge                5.00     3      15.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("BBQ Cheeseburger               7.99    15     119.85");
        lines.add("Cheeseburger                   6.50    20     130.00");
        lines.add("Drums (10 pc) (App)            8.99     2      17.98");
        lines.add("Patty Melt                     7.95     3      23.85");
        lines.add("Vegetarian Sandwich            7.95    22     174.90");
        lines.add("recipe with ing                2.00     7      14.00");
        lines.add("test2                          1.00    10      10.00");
        lines.add("test2                          5.00     1       5.00");
        lines.add("tuna salad wrap                7.45     4      29.80");
        lines.add("");
        lines.add("SIDES:                                    ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Asparagus (Included)           0.00     1       0.00");
        lines.add("French Fries (Default)         0.00    38       0.00");
        lines.add("Sauteed Spinach (Include       0.50     3       1.50");
        lines.add("Steamed Vegetables (Incl       0.00     1       0.00");
        lines.add("");
        lines.add("ADDITIONAL INGREDIENTS:                   ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Blackened Grouper              3.95     1       3.95");
        lines.add("");
        lines.add("PREPARATIONS:                             ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Cherry                         0.00     2       0.00");
        lines.add("Lemon                          0.00     6       0.00");
        lines.add("Lemon                          0.40    13       5.20");
        lines.add("Lime                           0.50     4       2.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Add Cheese                     0.00     1       0.00");
        lines.add("Add Chocolate Syrup            0.00    10       0.00");
        lines.add("Add Mayo                       0.00     1       0.00");
        lines.add("American Cheese                0.00    13       0.00");
        lines.add("Blue Cheese                    0.00     7       0.00");
        lines.add("Medium                         0.00    28       0.00");
        lines.add("Medium Rare                    0.00     1       0.00");
        lines.add("Medium Well                    0.00     1       0.00");
        lines.add("No Salsa                       0.00     3       0.00");
        lines.add("Normal                         0.00     3       0.00");
        lines.add("Rare                           0.00    15       0.00");
        lines.add("");
        lines.add("SIDE PREPARATIONS:                        ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Salt                           0.00    38       0.00");
        lines.add("");
        lines.add("COMBOS SOLD:                              ");
        lines.add("");
        lines.add("Combo");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("addl price                     0.00     4       0.00");
        lines.add("sides combo                   10.00    25     250.00");
        lines.add("test                           5.00     6      30.00");
        lines.add("test combo                    10.00    24     240.00");
        lines.add("");
        lines.add("COMBO ITEMS SOLD:                         ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                                    #           ");
        lines.add("----------------------------------------------------");
        lines.add("AmberBock Draft                        33           ");
        lines.add("Budweiser Draft                        20           ");
        lines.add("Coke                                   25           ");
        lines.add("Foster's Draft                         19           ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                                    #           ");
        lines.add("----------------------------------------------------");
        lines.add("Chicken Quesadilla (App)                2           ");
        lines.add("Dougout Surf n' Turf                   43           ");
        lines.add("Jalapeno Poppers (App)                  2           ");
        lines.add("Pork Chops                              7           ");
        lines.add("Salmon Oscar                           24           ");
        lines.add("");
        lines.add("COMBO ITEM SIDES:                         ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Dugout Rice (Included)         0.00     2       0.00");
        lines.add("French Fries (Default)         0.00     9       0.00");
        lines.add("French Fries (Included)        0.00     1       0.00");
        lines.add("Garlic Smashed Potatoes        0.00     9       0.00");
        lines.add("Garlic Smashed Potatoes        0.00    57       0.00");
        lines.add("Sauteed Spinach (Default       0.00     2       0.00");
        lines.add("Sauteed Spinach (Include       0.50     1       0.50");
        lines.add("Steamed Vegetables (Defa       0.00     9       0.00");
        lines.add("Steamed Vegetables (Incl       0.00    49       0.00");
        lines.add("");
        lines.add("COMBO ITEM ADDITIONAL INGREDIENTS:        ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Bacon                          1.00     1       1.00");
        lines.add("");
        lines.add("COMBO ITEM PREPARATIONS:                  ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Cherry                         0.00     1       0.00");
        lines.add("Lemon                          0.00     4       0.00");
        lines.add("Lime                           0.00     4       0.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Medium                         0.00    10       0.00");
        lines.add("Medium Rare                    0.00    33       0.00");
        lines.add("Mint                           0.00     1       0.00");
        lines.add("Olives                         0.00     2       0.00");
        lines.add("");
        lines.add("COMBO ITEM SIDE PREPARATIONS:             ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Crispy                         0.00     7       0.00");
        lines.add("Salt                           0.00     3       0.00");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("MISCELLANEOUS:                            ");
        lines.add("");
        lines.add("Cash - Non Cash Tips:            1,537.20");
        lines.add("");
        lines.add("");
        lines.add("------ END OF REPORT ------");
        lines.add("");
        return lines;
    }

    /**
     * Builds an HTML table of sales by hour of day with a bar per hour scaled to the best hour,
     * plus sub total, discount and net lines.
     */
    public static StringBuilder getHourlySalesReport(Store store, OrderManager orderManager) {
        StringBuilder sb = new StringBuilder();
        TreeMap<Integer, HourlySales> sales = new TreeMap<Integer, HourlySales>();
        long max = 0;
        long netSales = 0;
        long discount = 0;
        
        Enumeration o = orderManager.getOrders();
        while(o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) o.nextElement();
            if (!order.isFutureOrder()) {
                // Orders are counted in the hour they were created, while each selection counts in
                // the hour of its own creation, so an hour can have orders without items or items
                // without orders.
                Calendar orderCreated = Calendar.getInstance();
                orderCreated.setTime(order.getDateCreated());
                
                Integer hourOrderCreated = orderCreated.get(Calendar.HOUR_OF_DAY);
                HourlySales sale = sales.get(hourOrderCreated);
                if (sale == null) {
                    sale = new HourlySales();
                    sales.put(hourOrderCreated, sale);
                }
                sale.hour = hourOrderCreated;
                sale.seats += order.getSeats();
                sale.orderCount++;
                
                for (com.selnoto.MainSelection selection: order.getActiveSelections()) {
                    if (!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        Calendar selCreated = Calendar.getInstance();
                        selCreated.setTime(new Date(selection.getLocalCreated()));
                        
                        Integer hourSelCreated = selCreated.get(Calendar.HOUR_OF_DAY);
                        // order type -9 counts negatively (refund)
                        long amount = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getCharge() : selection.getCharge();
                        // Comp amounts take the refund sign like the charge.
                        long comp = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();
                        
                        sale = sales.get(hourSelCreated);
                        if (sale == null) {
                            sale = new HourlySales();
                            sales.put(hourSelCreated, sale);
                        }
                        sale.hour = hourSelCreated;
                        sale.amount += amount;
                        sale.comp += comp;
                        sale.itemCount++;
                        netSales += (amount - comp);
                        // Discounts come from the order's selection discount, signed for refunds,
                        // and only appear in the totals, not per hour.
                        discount += order.getType() == CustomerOrder.TYPE_REFUND ? -order.getSelectionDiscount(selection) : order.getSelectionDiscount(selection);
                        // max follows the largest net value of any hour as it grows; it scales the
                        // bars below.
                        if ((sale.amount - sale.comp) > max) {
                            max = sale.amount - sale.comp;
                        }
                    }
                }
            }
        }
        
        sb.append("<HTML>");
        sb.append("<HEAD>");
        sb.append("<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        sb.append("<TITLE>PosSuite</TITLE>");
        sb.append("<LINK HREF=\"http://secure.possuite.example/possuite.css\" REL=\"stylesheet\" TYPE=\"text/css\">");
        sb.append("</HEAD>");
        sb.append("<BODY>");
        sb.append("<TABLE CELLPADDING=0 CELLSPACING=0 valign=top width=700 border=\"0\">");
        sb.append("<TR>");
        sb.append("<TD>");
        sb.append("<TABLE width=\"100%\">");
        sb.append("<TR>");
        sb.append("<TD align=\"left\"><font size=7><strong>Hourly Sales</strong></font></TD>");
        sb.append("</TR>");
        sb.append("</TABLE>");
        sb.append("</TD>");
        sb.append("</TR>");
        sb.append("<TR><TD HEIGHT=30></TD></TR>");
        sb.append("<TR>");
        sb.append("<TD>");
        sb.append("<TABLE width=100% align=\"center\">");
        sb.append("<TR>");
        sb.append("<TD width=\"1%\"><b><u>Hour</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Orders</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Seats</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Items</u></b></TD>");
        sb.append("<TD align=\"right\" nowrap><b><u>Amount</u></b></TD>");
        sb.append("<TD align=\"right\" nowrap><b><u>Comp</u></b></TD>");
        sb.append("<TD colspan=\"2\" align=\"right\" nowrap><b><u>Net Sales</u></b></TD>");
        sb.append("<TD></TD>");
        sb.append("</TR>");
        // Rows follow the TreeMap's ascending hour order.
        Iterator<HourlySales> iter = sales.values().iterator();
        while(iter.hasNext()) {
            HourlySales sale = iter.next();
            // Bar width is the hour's net as a share of the best hour times 600, e.g. 3000 against
            // a maximum of 6000 gives 300.
            int barSize = (int)(((float)(sale.amount - sale.comp)/(float)max)*600);
            sb.append("<TR>");
            sb.append("<TD align=\"right\">" + sale.hour + ":00</TD>");
            sb.append("<TD align=\"right\">" + sale.orderCount + "</TD>");
            sb.append("<TD align=\"right\">" + sale.seats + "</TD>");
            sb.append("<TD align=\"right\">" + sale.itemCount + "</TD>");
            sb.append("<TD align=\"right\">" + Formatter.formatAmount(sale.amount) + "</TD>");
            sb.append("<TD align=\"right\">" + Formatter.formatAmount(sale.comp) + "</TD>");
            sb.append("<TD colspan=\"2\" align=\"right\">" + Formatter.formatAmount(sale.amount - sale.comp) + "</TD>");
            // A zero-width bar is drawn 1 wide with no content so the cell stays present.
            sb.append("<TD><div style=\"float: left; background-color: blue; color: white; width:" + (barSize == 0 ? 1 : barSize) + "; visibility:visible\">" + (barSize == 0 ? "" : "&nbsp;") + "</div></TD>");
            sb.append("</TR>");
        }
        sb.append("<TR>");
        sb.append("<TD colspan=\"7\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD align=\"right\"><HR></TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD nowrap>Sub Total</TD>");
        sb.append("<TD align=\"right\">" + Formatter.formatAmount(netSales) + "</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD nowrap>Discount Total</TD>");
        sb.append("<TD align=\"right\">" + Formatter.formatAmount(discount) + "</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"7\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD align=\"right\"><HR></TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD width=\"1%\" nowrap>Net Sales</TD>");
        // Net sales subtract the total discount from the summed net of all hours.
        sb.append("<TD width=\"1%\" align=\"right\">" + Formatter.formatAmount(netSales - discount) + "</TD>");
        sb.append("</TR>");
        sb.append("</TABLE>");
        sb.append("</TD>");
        sb.append("</TR>");
        sb.append("<TR><TD HEIGHT=30></TD></TR>");
        sb.append("</TABLE>");
        sb.append("</BODY>");
        sb.append("</HTML>");
        return sb;
    }
    
    /**
     * Per-hour accumulator; fields are package-private and written directly by
     * getHourlySalesReport.
     */
    public static class HourlySales {
        int hour;
        int orderCount;
        int itemCount;
        int seats;
        long amount;
        long comp;
    }
}
