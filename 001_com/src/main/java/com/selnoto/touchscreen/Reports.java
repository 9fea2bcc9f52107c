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

public abstract class Reports extends com.selnoto.Reports {
    
    /**
     * Builds the header lines of the close report.
     */
    public static ArrayList<String> getCloseReportHeader(Store store,Date from , Date to, boolean closed) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<String>();
        result.add("--- CLOSE REPORT ---");
        result.add("");
        if(from!=null){
            result.add("FROM: " + formatter.format(from));
        }
        result.add("  TO: " + formatter.format(to));
        if (closed) {
            result.add("**** STORE IS CLOSED ****");
        }
        result.add("");
        return result;
    }
    
    /**
     * The first document is always the unfiltered report, followed by one per shift in the order
     * getShifts returns them.
     */
    public static ArrayList<ArrayList<String>> getCloseReport(Store store,OrderManager orderManager, int charsPerLine, int charsPerLineSmall) {
        ArrayList<ArrayList<String>> docs = new ArrayList<ArrayList<String>>();
        // A null shift means all shifts.
        docs.add(getCloseReport(store, orderManager, null, charsPerLine, charsPerLineSmall));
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
        // Labels for order types and payment types are looked up in this locale, so the cash label
        // match below depends on it too.
        String locale = Selnoto.getResourceBundleLocale();
        ArrayList<String> result = new ArrayList<String>();
        
        if(shift == null){
            result.add("");
            result.add(Formatter.rpad("FILTER: ALL",' ',charsPerLine));
            result.add("");
        }else{
            result.add("");
            result.add(Formatter.rpad("FILTER: "+shift.name,' ',charsPerLine));
            result.add("");
        }
        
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
        
        TreeMap subGrandTotals = new TreeMap();
        Hashtable subGrandTotalCounts = new Hashtable();
        Hashtable surchargeGrandTotals = new Hashtable();
        Hashtable gratuityGrandTotals = new Hashtable();
        Hashtable tipGrandTotals = new Hashtable();
        Hashtable cashBackGrandTotals = new Hashtable();
        Hashtable totalGrandTotals = new Hashtable();

        Hashtable totals = getTotals(store, orderManager, shift);
        TreeMap<Integer, OrderTotal> orderTotals = (TreeMap) totals.get("ORDER_TOTALS");        
        
        // Payment totals nest as order type, then payment type key, then card type key, down to
        // one PaymentTotal per leaf. All three levels are TreeMaps, so output follows ascending
        // key order.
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
        TreeMap<String, Long> donationTotals = (TreeMap) totals.get("DONATION_TOTALS");
        TreeMap<String, Long> donationCompTotals = (TreeMap) totals.get("DONATION_COMP_TOTALS");
        TreeMap<String, Long> donationDiscountTotals = (TreeMap) totals.get("DONATION_DISCOUNT_TOTALS");
        
        TreeMap<String, Long> percentageTotals = (TreeMap) totals.get("PERCENTAGE_TOTALS");
        
        // Boolean.parseBoolean is true only for "true" in any case. A missing or null parameter
        // turns its section off.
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
    
        // Missing maps are replaced with empty ones so the loops below simply produce no rows.
        // Only compTotal and discountTotal among the scalar totals get a default; the other Long
        // values are unboxed directly and must be supplied by getTotals whenever the section that
        // uses them is on.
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
            
        if(ordersSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("ORDERS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
        }
        
        // Order types are visited in ascending key order, and each one writes its own block of the
        // orders section.
        Iterator paymentTotalsIter = paymentTotals.keySet().iterator();
        while(paymentTotalsIter.hasNext()){
            Integer orderType = (Integer) paymentTotalsIter.next();
            TreeMap pOrderTypeTotals =  paymentTotals.get(orderType);

            // Order type totals
            long count = 0;
            // These running totals are reset for every order type, so after the loop they hold
            // only the last order type's figures. The grand totals are the ones that span every
            // order type.
            payTotal = 0;
            surchargeTotal = 0;
            gratuityTotal = 0;
            gratuityNonCashTotal = 0;
            tipTotal = 0;
            cashBackTotal = 0;
            paySubTotal = 0;

            if(ordersSection){
                result.add("");
                // Each order type in the payment totals needs an entry in orderTotals when the
                // orders section is on, or getQuantity is called on null.
                String line = "----- " + CustomerOrder.getLabel(orderType, locale) + ": " + orderTotals.get(orderType).getQuantity() + " Orders -----";
                // The label is centred by left padding it to its length plus half the spare width,
                // then right padding it to the full width. A 30-character label on a 42-column
                // line gets 6 spaces on each side.
                line = Formatter.lpad(line, ' ', line.length() + (charsPerLine - line.length()) / 2);
                line = Formatter.rpad(line, ' ', charsPerLine);
                result.add(line);
                result.add("");
            }

            Iterator orderTypeTotalIter = pOrderTypeTotals.keySet().iterator();
            while(orderTypeTotalIter.hasNext()){
                Integer pType = (Integer) orderTypeTotalIter.next();
                TreeMap pTypeTotals = (TreeMap) pOrderTypeTotals.get(pType);

                Iterator typeTotalsIter = pTypeTotals.keySet().iterator();
                while(typeTotalsIter.hasNext()){
                    Integer pCardType = (Integer) typeTotalsIter.next();
                    PaymentTotal paymentTotal = (PaymentTotal) pTypeTotals.get(pCardType);

                    String paymentType = paymentTotal.getType();

                    // The first time a payment type is seen, every per-type map gets a zero entry,
                    // so the unboxing reads below never meet a missing key. subGrandTotals is a
                    // TreeMap, so the payment sections list types sorted by label.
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
                    if ( orderType == -9) {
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
                        
                        // Only the payment type whose label equals Payment.getLabel(store, 1,
                        // locale) adds to cashGrandTotal; every other type adds its gratuity to
                        // the non-cash gratuity totals instead. The match is on the localized
                        // label text, so a type whose label differs in any character counts as
                        // non-cash.
                        if (!paymentType.equals(Payment.getLabel(store, 1, locale))) {
                            gratuityNonCashTotal -= paymentTotal.getGratuity();
                            gratuityNonCashGrandTotal -= paymentTotal.getGratuity();
                        }else{
                            cashGrandTotal -= paymentTotal.getTotal();
                        }

                        subGrandTotals.put(paymentType, (Long) subGrandTotals.get(paymentType) - paymentTotal.getSubTotal());
                        surchargeGrandTotals.put(paymentType, (Long) surchargeGrandTotals.get(paymentType) - paymentTotal.getSurcharge());
                        gratuityGrandTotals.put(paymentType, (Long) gratuityGrandTotals.get(paymentType) - paymentTotal.getGratuity());
                        tipGrandTotals.put(paymentType, (Long) tipGrandTotals.get(paymentType) - paymentTotal.getTip());
                        cashBackGrandTotals.put(paymentType, (Long) cashBackGrandTotals.get(paymentType) - paymentTotal.getCashBack());
                        totalGrandTotals.put(paymentType, (Long) totalGrandTotals.get(paymentType) - paymentTotal.getTotal());

                    } else {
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

                        if (!paymentType.equals(Payment.getLabel(store, 1, locale))) {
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

                    // The count is added for -9 entries as well, unlike the amounts, so a payment
                    // type's quantity includes entries whose amounts were subtracted.
                    subGrandTotalCounts.put(paymentType, (Integer) subGrandTotalCounts.get(paymentType) + paymentTotal.getCount());

                    if(ordersSection){
                        result.add(Formatter.rpad(paymentTotal.getType() + ": " + paymentTotal.getCount(), ' ', charsPerLine));
                        String line = "  Sub Total: ";
                        // Amounts under order type -9 are printed negated so each printed line
                        // matches what was just taken off the totals.
                        line += Formatter.lpad(Formatter.formatAmount(orderType == -9 ? - paymentTotal.getSubTotal() : paymentTotal.getSubTotal()), ' ', charsPerLine - line.length());
                        result.add(line);

                        // Zero surcharge, gratuity and cash back lines are omitted, while sub
                        // total, tip and total always print.
                        if (paymentTotal.getSurcharge() != 0) {
                            line = "  Surcharge: ";
                            line += Formatter.lpad(Formatter.formatAmount(orderType == -9 ? - paymentTotal.getSurcharge() : paymentTotal.getSurcharge()), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        if (paymentTotal.getGratuity() != 0) {
                            line = "  Gratuity: ";
                            line += Formatter.lpad(Formatter.formatAmount((orderType == -9 ? - paymentTotal.getGratuity() : paymentTotal.getGratuity())), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        line = "  Tip: ";
                        line += Formatter.lpad(Formatter.formatAmount(orderType == -9 ? - paymentTotal.getTip() : paymentTotal.getTip()), ' ', charsPerLine - line.length());
                        result.add(line);

                        if (paymentTotal.getCashBack() != 0) {
                            line = "  Cash Back: ";
                            line += Formatter.lpad(Formatter.formatAmount(orderType == -9 ? - paymentTotal.getCashBack() : paymentTotal.getCashBack()), ' ', charsPerLine - line.length());
                            result.add(line);
                        }

                        line = "  Total: ";
                        line += Formatter.lpad(Formatter.formatAmount(orderType == -9 ? - paymentTotal.getTotal() : paymentTotal.getTotal()), ' ', charsPerLine - line.length());
                        result.add(line);
                        result.add("");
                    }
                }
            }

            // These totals cover only the current order type.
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
                    // The non-cash gratuity line is left-aligned under the gratuity line rather
                    // than right-aligned like the other amounts.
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
                
                // The credit card summary matches "CREDIT" anywhere in the name,
                // case-insensitively, while the prefix trim below needs it at the start, so a name
                // like "Online Credit" is counted here but printed untrimmed there.
                if ( current.toUpperCase().contains("CREDIT")) {
                    creditCount += (Integer) subGrandTotalCounts.get(current);
                    creditSubTotal += (Long) subGrandTotals.get(current);
                    creditSurcharge += (Long) surchargeGrandTotals.get(current);
                    creditGratuity += (Long) gratuityGrandTotals.get(current);
                    creditTip += (Long) tipGrandTotals.get(current);
                    creditCashBack += (Long) cashBackGrandTotals.get(current);
                    
                }
                
                result.add(Formatter.rpad(current + ": " + (Integer) subGrandTotalCounts.get(current), ' ', charsPerLine));
                        
                String line = "  Sub Total: ";
                line += Formatter.lpad(Formatter.formatAmount((Long) subGrandTotals.get(current)), ' ', charsPerLine - line.length());
                result.add(line);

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

            // The grand totals cover every order type, with -9 entries already subtracted.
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
            
            // The credit summary appears only when at least one matching payment was counted.
            if (creditCount > 0) {
                result.add("");
                result.add(Formatter.rpad("Credit Card SUMMARY:", ' ', charsPerLine));
                String label = "  Cards: ";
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
                
                label = "  Tip: ";
                result.add(label + Formatter.lpad(Formatter.formatAmount(creditTip), ' ', charsPerLine - label.length()));
            
                if (creditCashBack != 0) {
                    label = "  Cash Back: ";
                    result.add(label + Formatter.lpad(Formatter.formatAmount(creditCashBack), ' ', charsPerLine - label.length()));
                }
                
                label = "  Total: ";
                // The credit summary total adds the subtotal, gratuity, tip and cash back figures
                // gathered above.
                result.add(label + Formatter.lpad(Formatter.formatAmount(creditSubTotal + creditGratuity + creditTip + creditCashBack), ' ', charsPerLine - label.length()));
            }
            
            // One blank line separates the card discount lines, printed only when at least one of
            // them is positive.
            if ((creditDiscountAmount != null && creditDiscountAmount > 0) || (onlineCreditDiscountAmount != null && onlineCreditDiscountAmount > 0) || (debitDiscountAmount != null && debitDiscountAmount > 0)) {
                result.add("");
            }
            
            if (creditDiscountAmount != null && creditDiscountAmount > 0) {
                String label;
                // A small width under 56 switches to abbreviated labels so the label and amount
                // fit on one line.
                if (charsPerLineSmall < 56) {
                    label = "Credit Disc Amt (" + Formatter.formatPercentage(store.getCreditCardDiscountRate())+ "%): ";
                } else {
                    label = "Credit Discount Amount (" + Formatter.formatPercentage(store.getCreditCardDiscountRate()) + "%): ";
                }
                result.add(label + Formatter.lpad("(" + Formatter.formatAmount(creditDiscountAmount) + ")", ' ', charsPerLine - label.length()));
            }
            if (onlineCreditDiscountAmount != null && onlineCreditDiscountAmount > 0) {
                String label;
                if (charsPerLineSmall < 56) {
                    label = "Online Credit Disc Amt (" + Formatter.formatPercentage(store.getOnlineCreditCardDiscountRate()) + "%): ";
                } else {
                    label = "Online Credit Discount Amount (" + Formatter.formatPercentage(store.getOnlineCreditCardDiscountRate()) + "%): ";
                }
                result.add(label + Formatter.lpad("(" + Formatter.formatAmount(onlineCreditDiscountAmount) + ")", ' ', charsPerLine - label.length()));
            }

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
        
        if(paymentsSummarySection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("PAYMENTS SUMMARY", ' ', charsPerLineSmall));
            int totalCount = 0;
            
            Iterator iter = subGrandTotals.keySet().iterator();

            // The wide layout is a fixed 56-column table: 4 for quantity, a space, 25 for the
            // type, then two 13-column amount fields. Narrower paper gets a two-line entry per
            // type instead.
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

            while (iter.hasNext()) {
                String current = (String) iter.next();
                String type = current;
                totalCount += (Integer) subGrandTotalCounts.get(current);
                
                // The type column drops the first 8 characters only when the name starts with
                // "CREDIT" in any case and is longer than 8, e.g. "Credit: Visa" prints as "Visa".
                // Names of 8 characters or fewer print unchanged.
                if (current.toUpperCase().indexOf("CREDIT") == 0 && current.length() > 8) {
                    type = type.substring(8);
                }
                
                String line = Formatter.lpad(((Integer) subGrandTotalCounts.get(current)).toString(), ' ', 4);
                // In the narrow layout the type is padded to the whole small width because the
                // amounts go on a line of their own.
                line += " " + Formatter.rpad(type, ' ', charsPerLineSmall < 56 ? charsPerLineSmall : 25);
                
                if (charsPerLineSmall < 56) {
                    result.add(line);
                    // The second line of a narrow entry right-aligns the total followed by a
                    // 12-wide gratuity plus tip, using the small width.
                    line = Formatter.lpad(Formatter.formatAmount((Long) totalGrandTotals.get(current)) + " " + Formatter.lpad(Formatter.formatAmount(((Long) gratuityGrandTotals.get(current) + (Long) tipGrandTotals.get(current))), ' ', 12), ' ', charsPerLineSmall);
                } else {
                    line += " " + Formatter.lpad(Formatter.formatAmount((Long) totalGrandTotals.get(current)), ' ', 12);
                    line += " " + Formatter.lpad(Formatter.formatAmount(((Long) gratuityGrandTotals.get(current) + (Long) tipGrandTotals.get(current))), ' ', 12);
                }

                result.add(line);
            }

            // The cash back row and the summary total both use cashBackTotal, the running total
            // left over from the order type loop.
            if (cashBackTotal != 0) {
                if (charsPerLineSmall < 56) {
                    String line = Formatter.rpad("     CASH BACK", ' ', charsPerLineSmall);
                    result.add(line);
                    line = Formatter.lpad(Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(cashBackTotal) + ")", ' ', 13), ' ', 26), ' ', charsPerLineSmall);
                    result.add(line);
                } else {
                    String line = Formatter.rpad("     CASH BACK", ' ', charsPerLineSmall - 26);
                    line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(cashBackTotal) + ")", ' ', 13), ' ', 26);
                    result.add(line);
                }
            }

            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            // The count is padded to the small width less 26 so that the two 13-column amount
            // fields fill the line exactly.
            String line = Formatter.rpad(Formatter.lpad(Integer.toString(totalCount), ' ', 4), ' ', charsPerLineSmall - 26);
            // The summary total column is the grand total less cashBackTotal. With a grand total
            // of 10000 and cash back of 500 it prints 9500.
            line += " " + Formatter.lpad(Formatter.formatAmount(payGrandTotal - cashBackTotal), ' ', 12);
            line += " " + Formatter.lpad(Formatter.formatAmount(gratuityGrandTotal + tipGrandTotal), ' ', 12);
            result.add(line);
        }
        
        if(taxesSection || salesSection){
        
            if (taxesSection) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add(Formatter.center("TAXES", ' ', charsPerLine));
                result.add(Formatter.rpad("", '-', charsPerLine));
            }
            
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
                line += Formatter.lpad(Formatter.formatAmount(taxTotal), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            if(salesSection){
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add(Formatter.center("SALES", ' ', charsPerLine));
                result.add(Formatter.rpad("", '-', charsPerLine));
                
                String line = "  Total Seats: " + seatCount.toString();
                result.add(Formatter.rpad(line, ' ', charsPerLine));
                
                result.add("");
                line = "  Gross Sales: ";
                // Gross adds compTotal, discountTotal and taxTotal back onto subTotal. With a
                // subTotal of 9000, comps of 500, discounts of 300 and taxes of 720, gross is
                // 10520 and net is 9800. The comp and discount summaries print these totals
                // negated, so the sign they carry must agree with both uses.
                line += Formatter.lpad(Formatter.formatAmount(subTotal + compTotal + discountTotal + taxTotal) + " ", ' ', charsPerLine - line.length());
                result.add(line);
                line = "  Taxes: ";
                line += Formatter.lpad("(" + Formatter.formatAmount(taxTotal) + ")", ' ', charsPerLine - line.length());
                result.add(line);
                line = "  Net Sales: ";
                line += Formatter.lpad(Formatter.formatAmount(subTotal + compTotal + discountTotal) + " ", ' ', charsPerLine - line.length());
                result.add(line);
            }
        }
        
        if (taxeExemptionsSection && !taxExemptTotals.isEmpty()) {
            // When the main width is under 30, the tax exemption table uses the small width
            // instead.
            result.add(Formatter.rpad("", '=', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            result.add("");
            result.add(Formatter.center("TAX EXEMPTIONS", ' ', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            
            result.add("Name " + Formatter.lpad("Orders Items    Total", ' ', (charsPerLine < 30 ? charsPerLineSmall : charsPerLine) - 5));
            result.add(Formatter.rpad("", '-', charsPerLine < 30 ? charsPerLineSmall : charsPerLine));
            for (String name : taxExemptTotals.keySet()) {
                TaxExemptTotal tet = taxExemptTotals.get(name);
                // The right-aligned block after the name is 22 columns: 6 for orders, 5 for items
                // and 8 for the total, each preceded by a space. It is padded to the width less
                // the name's length, so a long name pushes the line past the width.
                result.add(name + Formatter.lpad(" " + Formatter.lpad(Integer.toString(tet.orderCount), ' ', 6) + " " + Formatter.lpad(Integer.toString(tet.itemCount), ' ', 5) + " " + Formatter.lpad(Formatter.formatAmount(tet.total), ' ', 8), ' ', (charsPerLine < 30 ? charsPerLineSmall : charsPerLine) - name.length()));
            }
        }
        
        if(statsSection){
            // Net and gross use the same formulas as the sales section; the dine-in variants feed
            // only the per-seat averages.
            long net = subTotal + compTotal + discountTotal;
            long netDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn;
            long gross = subTotal + compTotal + discountTotal + taxTotal;
            long grossDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn + taxTotalDineIn;
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("STATISTICS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            addLine(result, "Orders", Long.toString(orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            // The division is done in double and rounded, and a zero order count yields 0. A net
            // of 9800 over 7 orders gives 1400.
            addLine(result, "Avg/Order (Net)", Math.round(orderCount == 0 ? 0 : net / (double)orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Avg/Order (Gross)", Math.round(orderCount == 0 ? 0 : gross / (double)orderCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Seats", Long.toString(seatCount.longValue()), 0, 30, charsPerLine, charsPerLineSmall);
            // Per-seat averages use dine-in net and gross only, divided by the total seat count.
            addLine(result, "Avg/Seat (Net)", Math.round(seatCount == 0 ? 0 : netDineIn / (double)seatCount), 0, 30, charsPerLine, charsPerLineSmall);
            addLine(result, "Avg/Seat (Gross)", Math.round(seatCount == 0 ? 0 : grossDineIn / (double)seatCount), 0, 30, charsPerLine, charsPerLineSmall);
            result.add("");
        }
        
        if(discountsSection && discountTotals.size() > 0){
            int quantityTotal = 0;
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("DISCOUNT SUMMARY", ' ', charsPerLineSmall));
	    
            // A non-zero deposit discount adds a note under the heading.
            if (depositDiscountTotals != null && depositDiscountTotals != 0) {
                result.add(Formatter.center("(INC. DEPOSITS DISCOUNT OF " + Formatter.formatAmount(depositDiscountTotals) + ")", ' ', charsPerLineSmall));
            }
            
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
	    // The header suffix "  Qty        Total" is 18 columns, matching each row's " " plus a
	    // 4-wide quantity and " " plus a 12-wide amount.
	    result.add(Formatter.rpad("Discount", ' ', charsPerLineSmall - 18) + "  Qty        Total");
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
            
            Iterator discountIter = discountTotals.keySet().iterator();
            while( discountIter.hasNext() ){
                String current = (String) discountIter.next();
                DiscountTotal total = discountTotals.get(current);
                quantityTotal += total.getQuantity();
                String line = Formatter.rpad(current, ' ', charsPerLineSmall - 18);
                line += " " + Formatter.lpad(Long.toString(total.getQuantity()), ' ', 4);
                line += " " + Formatter.lpad(Formatter.formatAmount(total.getTotal()), ' ', 12);
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 18);
            line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 4);
            // The footer amount is the negated overall discountTotal, not the sum of the rows
            // above it. The quantity, however, is summed from the rows.
            line += " " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12);
            result.add(line);
            result.add("");
        }
        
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
                quantityTotal += total.getQuantity();
                String line = Formatter.rpad(current, ' ', charsPerLineSmall - 18);
                line += " " + Formatter.lpad(Long.toString(total.getQuantity()), ' ', 4);
                line += " " + Formatter.lpad(Formatter.formatAmount(total.getTotal()), ' ', 12);
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 18);
            line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 4);
            // As with discounts, the footer shows the negated overall compTotal rather than a sum
            // of the rows.
            line += " " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12);
            result.add(line);
            result.add("");
        }
        
        if(salesByGroupSection && recipeGroupTotals.size() > 0){
            // The last argument is false here and true for the after-comp section; both use the
            // same group totals.
            result.addAll(getSalesByGroupReport(recipeGroupTotals, compTotal, discountTotal, charsPerLine, charsPerLineSmall, false));
        }
        
        if (salesByGroupAfterCompSection && recipeGroupTotals.size() > 0) {
            result.addAll(getSalesByGroupReport(recipeGroupTotals, compTotal, discountTotal, charsPerLine, charsPerLineSmall, true));
        }
        
        // The other income block needs a sales-by-group section turned on, at least one recipe
        // group, and at least one non-zero or present income source.
        if ((salesByGroupSection || salesByGroupAfterCompSection) && recipeGroupTotals.size() > 0 && (depositTotals != 0 || depositCompTotals != 0 || depositDiscountTotals != 0 || (percentageTotals != null && !percentageTotals.isEmpty()) || giftCardTotals != 0 || giftCardCompTotals != 0 || giftCardDiscountTotals != 0 || deliveryChargeTotals != 0 || deliveryChargeCompTotals != 0 || deliveryChargeDiscountTotals != 0 || donationTotals != null || donationCompTotals != null || donationDiscountTotals != null)) {
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
	    result.add(Formatter.center("OTHER INCOME", ' ', charsPerLineSmall));
	    result.add(Formatter.rpad("", '-', charsPerLineSmall));
            // lineCount marks where the income lines start, so the section total is printed only
            // when two or more income lines were added. A lone Deposits line prints with no total
            // under it.
            int lineCount = result.size();
            if (depositTotals != 0 || depositCompTotals != 0 || depositDiscountTotals != 0) {
                String line = Formatter.rpad("Deposits", ' ', charsPerLineSmall - 20);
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
            
            // Percentage totals print one line per entry in key order.
            for (Map.Entry<String, Long> entry : percentageTotals.entrySet()) {
                String line = Formatter.rpad(entry.getKey(), ' ', charsPerLineSmall - 20);
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(entry.getValue()), ' ', 12), ' ', 19);
                result.add(line);
            }
            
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
            
            if (donationTotals != null || donationCompTotals != null || donationDiscountTotals != null) {
                for (String name: donationTotals.keySet()) {
                    String line = Formatter.rpad(name, ' ', charsPerLineSmall - 20);
                    line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(donationTotals.get(name)), ' ', 12), ' ', 19);
                    result.add(line);
                // Comp and discount lines for a donation are printed only when that donation has a
                // non-zero entry in the matching map.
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
            
            // Only printed when more than one income line was added since the heading.
            if (result.size() - lineCount > 1) {
                result.add(Formatter.lpad("--------------       ", ' ', charsPerLineSmall));
                String line = Formatter.rpad("Other Income Total", ' ', charsPerLineSmall - 20);
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(otherIncomeTotal), ' ', 12), ' ', 19);
                result.add(line);
            }
            
        }
        
        if(salesByAreaSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("SALES BY AREA", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            Iterator areaTotalsIter = areaTotals.keySet().iterator();
            while(areaTotalsIter.hasNext()){
                String name = (String) areaTotalsIter.next();
                AreaTotal areaTotal = areaTotals.get(name);
                
                // Areas with a count of 0 are left out of the section.
                if ( areaTotal.count > 0 ) {
                    result.add(Formatter.rpad(name + ":", ' ', charsPerLine));
                    String line = "  Payments: ";
                    // Unbracketed amounts stop one column short of the width so their digits line
                    // up with bracketed amounts, whose closing bracket fills the last column.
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
                    Long taxes = (Long) taxByAreaTotals.get(name);
                    line = "  Taxes: ";
                    line += Formatter.lpad("(" + Formatter.formatAmount(taxes == null ? 0 : taxes) + ")", ' ', charsPerLine - line.length());
                    result.add(line);
                    line = "  Net Sales: ";
                    // Area net sales is gross less the area's taxes, with a missing tax entry
                    // treated as 0.
                    line += Formatter.lpad(Formatter.formatAmount(areaTotal.getSubTotal() - (taxes == null ? 0 : taxes)), ' ', charsPerLine - line.length() - 1);
                    result.add(line);
                    result.add("");
                }
            }
        }

        if(groupSalesByAreaSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("GROUP SALES BY AREA", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            Iterator recipeGroupsIter = areaRecipeGroups.keySet().iterator();
            while(recipeGroupsIter.hasNext()){
                String area = (String) recipeGroupsIter.next();
                TreeMap recipeGroups = (TreeMap) areaRecipeGroups.get(area);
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
                    // Negative group totals print as a bracketed absolute value in 13 columns;
                    // positive ones print in 12 columns plus a trailing space so the digits align.
                    result.add(Formatter.rpad(Formatter.trunc("  " + recipeGroup + ":", charsPerLine - 14), ' ', charsPerLine - 14) + " " + (groupTotal < 0 ? Formatter.lpad("(" + Formatter.formatAmount(-groupTotal) + ")", ' ', 13): Formatter.lpad(Formatter.formatAmount(groupTotal), ' ', 12) + " "));
                }
                result.add(Formatter.lpad("--------------", ' ', charsPerLine));
                result.add(Formatter.rpad(Formatter.trunc("  Sub Total:", charsPerLine - 14), ' ', charsPerLine - 14) + " " + Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + " ");
                // The comp and discount lines use a one-wider amount field because of the
                // brackets. areaComp and areaDiscount are unboxed, so every area with recipe
                // groups needs an entry in both maps.
                result.add(Formatter.rpad(Formatter.trunc("  Comp Total:", charsPerLine - 15), ' ', charsPerLine - 15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaComp) + ")", ' ', 14));
                result.add(Formatter.rpad(Formatter.trunc("  Discount Total:", charsPerLine - 15), ' ', charsPerLine - 15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaDiscount) + ")", ' ', 14));
                result.add(Formatter.lpad("--------------", ' ', charsPerLine));
                // Area net sales is the sum of the group totals plus the area's comp and discount
                // totals, e.g. 5000 + (-400) + (-100) = 4500.
                result.add(Formatter.rpad(Formatter.trunc("  Net Sales:", charsPerLine - 14), ' ', charsPerLine - 14) + " " + Formatter.lpad(Formatter.formatAmount(total + areaComp + areaDiscount), ' ', 12) + " ");
                result.add("");
            }
        }
        
        if (itemsSoldSection) {
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            
            Hashtable sold = Reports.getItemsSold(store, orderManager, shift);
            
            Reports.populateItemsSold((TreeMap) sold.get("ITEMS_SOLD"), Formatter.center("ITEMS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("SIDES_SOLD"), Formatter.center("SIDES", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("ADDL_INGREDIENTS_SOLD"), Formatter.center("ADDITIONAL INGREDIENTS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("PREPARATIONS_SOLD"), Formatter.center("PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("SIDE_PREPARATIONS_SOLD"), Formatter.center("SIDE PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBOS_SOLD"), Formatter.center("COMBOS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            // Combo items are the only list called with false as the last argument.
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_ITEMS_SOLD"), Formatter.center("COMBO ITEMS SOLD", ' ', charsPerLineSmall), result, charsPerLineSmall, false);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_SIDES_SOLD"), Formatter.center("COMBO ITEM SIDES", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_ADDL_INGREDIENTS_SOLD"), Formatter.center("COMBO ITEM ADDITIONAL INGREDIENTS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_PREPARATIONS_SOLD"), Formatter.center("COMBO ITEM PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
            Reports.populateItemsSold((TreeMap) sold.get("COMBO_SIDE_PREPARATIONS_SOLD"), Formatter.center("COMBO ITEM SIDE PREPARATIONS", ' ', charsPerLineSmall), result, charsPerLineSmall, true);
        }
        
        if(miscSection){
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(Formatter.center("MISCELLANEOUS", ' ', charsPerLine));
            result.add(Formatter.rpad("", '-', charsPerLine));
            
            String line = "Cash - Non Cash Tips: ";
            // The cash payment total less all gratuities and tips across every payment type.
            line += Formatter.lpad(Formatter.formatAmount(cashGrandTotal - gratuityGrandTotal - tipGrandTotal), ' ', charsPerLine - line.length() - 1);
            result.add(line);
            result.add("");
        }
        
        // The loyalty section needs both the MODULE_LOYALTY parameter and its own section flag to
        // be "true".
        if (Boolean.parseBoolean(store.getParam("MODULE_LOYALTY")) && loyaltySection) {
            
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            
            result.addAll( getLoyaltyReport(store, Manager.getOrderManager(), shift, charsPerLine, charsPerLineSmall) );
            result.add("");
        }
        
        return result;
    }
    
    /**
     * A named span of hours; when start is not before end it runs past midnight.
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
         * Only the hour of day is compared; minutes are ignored. With start 22 and end 6, 23:10
         * and 03:00 are in the shift and 06:00 is not. When start equals end, every hour is in the
         * shift.
         */
        public boolean isInShift(Date date) {
            boolean inShift = false;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            
            // a shift that does not start before it ends runs past midnight
            if (start >= end) {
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
    
    public static class OrderTotal {
        protected String name;
        protected int quantity;
        
        public String getName() {
            return name;
        }
        
        public int getQuantity() {
            return quantity;
        }
    }
    
    /**
     * One bucket of the payment totals, keyed by order type, payment type key and card type key.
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
    }
    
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
    }
    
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
    }
    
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
    }
    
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
    }
}
