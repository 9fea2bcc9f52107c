package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Touchscreen cash-in/out record. It adds preCashOutDate and builds the per-user cash-out report
 * text.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * While cashOutDate is null, this is the end of the reporting window, so a report can be built
     * before the cash-out is recorded.
     */
    protected Date preCashOutDate = null;

    /**
     * Appends report lines to result. Money values are long amounts passed to
     * Formatter.formatAmount. Totals are built by one of two schemes: by selection creator, or by
     * order owner and payment creator. Headers, sales and tip-guide sections are then rendered
     * from those totals.
     */
    protected void getReport(OrderManager orderManager, Hashtable<String, String> payments, ArrayList<String> result, boolean showPayments, boolean showSales, int charsPerLine, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        // Start index of this report's lines in result. The payment header is inserted here only
        // after the payment details have been appended, so it ends up above them.
        int origSize = result.size();
        TreeMap<String, TreeSet<Payment>> regular = new TreeMap<String, TreeSet<Payment>>();
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> forOther = new TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>>();
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> byOther = new TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>>();
        Hashtable<String, Long> selectionCreatorPercentage = new Hashtable<String, Long>();
        boolean showTenderedAndChange = false;
        boolean showSurcharge = false;
        long totalSales = 0;
        long totalTax = 0;
        int totalOrders = 0;
        long totalOrderAmount = 0;
        int totalSeats = 0;
        long totalComps = 0;
        long totalDiscounts = 0;
        TreeMap<String, Integer> orderTypeOrderCount = new TreeMap<String, Integer>();
        TreeMap<String, Long> orderTypeOrderAmount = new TreeMap<String, Long>();
        TreeMap<String, Long> groupTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> parentGroupTotals = new TreeMap<String, Long>();
        boolean afterTax = false;
        boolean beforeCompAndDisc = false;
        // Selection-creator scheme: each order is credited in proportion to the charges this user
        // rang up. The payments passed in are not consulted here.
        if (gratuityAndTipBySelectionCreator) { 
            Enumeration o = orderManager.getOrders();
            while (o.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)o.nextElement();
                if (
                    !order.isFutureOrder() && cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime() ||
                    preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime()
                ) {
                    // The window runs from cashInDate to cashOutDate, or to preCashOutDate if
                    // cashOutDate is null. Comps are taken for the same window.
                    TreeMap<com.selnoto.User, Long> chargesByServer = order.getChargesByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate);
                    String orderRemoteId = order.getRemoteId();
                    // Only orders where this user has charges in the window contribute. Every
                    // non-void payment of such an order is then listed, whoever created it.
                    if (chargesByServer.containsKey(user)) {
                        long userCharges = chargesByServer.get(user);
                        HashMap<com.selnoto.User, Long> totalByServer = order.getTotalByServer(chargesByServer);
                        Long userTotal = totalByServer.get(user);
                        TreeMap<com.selnoto.User, Long> compsByServer = order.getCompsByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate);
                        Long userComps = compsByServer.get(user);
                        HashMap<com.selnoto.User, Long> discountByServer = order.getDiscountByServer(chargesByServer);
                        Long userDiscount = discountByServer.get(user);
                        HashMap<com.selnoto.User, Long> taxByServer = order.getTaxByServer(chargesByServer);
                        Long userTax = taxByServer.get(user);
                        // User's share of the order subtotal in hundredths of a percent. For
                        // example, charges of 2500 on a subtotal of 10000 round to 2500, which is
                        // 25.00%.
                        selectionCreatorPercentage.put(orderRemoteId, Math.round(10000.0 * userCharges / order.getSubTotal()));
                        totalSales += userTotal;
                        totalComps += userComps == null ? 0 : userComps;
                        totalDiscounts += userDiscount == null ? 0 : userDiscount;
                        totalTax += userTax == null ? 0 : userTax;
                        getGroupTotals(groupTotals, parentGroupTotals, order);
                        // These flags are ORed across all counted orders. One order with
                        // tip/gratuity after tax, or before comps and discounts, switches the
                        // group-sales heading for the whole report.
                        afterTax = afterTax || order.isTipAndGratuityAfterTax();
                        beforeCompAndDisc = beforeCompAndDisc || order.isTipAndGratuityBeforeCompAndDisc();
                        for (com.selnoto.Payment payment: order.getPayments()) { 
                            if (!payment.isVoid()) {
                                // Switches on the tendered/change header columns. This happens
                                // when a payment gives change and its type is not 1, or when it
                                // carries a foreign currency code.
                                if (payment.getChange() != 0 && payment.getType() != 1 || payment.getForeignCurrencyCode() != null) {
                                    showTenderedAndChange = true;
                                }
                                if (payment.getSurcharge() != 0) {
                                    showSurcharge = true;
                                }
                                TreeSet<Payment> p = regular.get(orderRemoteId);
                                if (p == null) {
                                    p = new TreeSet<Payment>();
                                    regular.put(orderRemoteId, p);
                                }
                                p.add((Payment)payment);
                            }
                        }
                    }
                }
            }
        } else {
            // Owner/creator scheme. Orders are limited to those created since this user's previous
            // cash-out and before the current window end.
            Date previousUserCashOutDate = store.getPreviousUserCashOutDate(user, cashOutDate == null ? preCashOutDate : cashOutDate);
            Enumeration o = orderManager.getOrders();
            while (o.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) o.nextElement();
                // Picks up closed, non-empty orders owned by this user that have no payments. The
                // payment loop below cannot count them, so this is their only path into the order,
                // seat, comp and discount totals. They add nothing to sales or tax.
                if (
                    (previousUserCashOutDate == null || order.getLocalCreated() >= previousUserCashOutDate.getTime()) &&
                    (
                        cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime() ||
                        preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime()
                    ) &&
                    order.getOwner() != null &&
                    order.getOwner().equals(user) &&
                    !order.isEmpty() &&
                    order.isClosed() &&
                    !order.hasPayments()
                ) {
                    String orderType = CustomerOrder.getLabel(order.getType(), locale);
                    Integer count = orderTypeOrderCount.get(orderType);
                    Long amount = orderTypeOrderAmount.get(orderType);
                    // Order amounts are shown net of tax.
                    long net = order.getTotal() - order.getTax();
                    orderTypeOrderCount.put(orderType, count == null ? 1 : count + 1);
                    orderTypeOrderAmount.put(orderType, amount == null ? net : amount + net);
                    totalOrders++;
                    totalOrderAmount += net;
                    totalSeats += order.getSeats();
                    totalComps += order.getCompTotal();
                    totalDiscounts += order.getDiscountTotal();
                }
            }
            // Keys of payments are payment remote ids, resolved through orderManager.
            Enumeration e = payments.keys();
            while (e.hasMoreElements()) {
                String remoteId = (String)e.nextElement();
                Payment payment = orderManager.getPayment(remoteId);
                // These flags are taken before the void check, so a voided payment's order can
                // still switch the headings.
                afterTax = afterTax || payment.getOrder().isTipAndGratuityAfterTax();
                beforeCompAndDisc = beforeCompAndDisc || payment.getOrder().isTipAndGratuityBeforeCompAndDisc();
                if (!payment.isVoid()) {
                    String orderRemoteId = payment.getOrder().getRemoteId();
                    if (payment.getChange() != 0 && payment.getType() != 1 || payment.getForeignCurrencyCode() != null) {
                        showTenderedAndChange = true;
                    }
                    if (payment.getSurcharge() != 0) {
                        showSurcharge = true;
                    }
                    // Each payment falls into exactly one list. It goes to regular if the user
                    // owns the order and created the payment. It goes to byOther, keyed by the
                    // creator, if the user owns the order but someone else took the payment.
                    // Otherwise it goes to forOther, keyed by the order's owner.
                    if (payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                        if (payment.getCreatedBy().equals(user)) {
                            TreeSet<Payment> p = regular.get(orderRemoteId);
                            if (p == null) {
                                p = new TreeSet<Payment>();
                                regular.put(orderRemoteId, p);
                            }
                            p.add(payment);
                            // Payments on orders of type -9 reduce gross sales instead of adding
                            // to it.
                            if (payment.getOrder().getType() == -9) {
                                totalSales -= payment.getSubTotal();
                            } else {
                                totalSales += payment.getSubTotal();
                            }
                            // Order-level figures are added once per payment. Without this gate,
                            // an order with several payments would add its count, seats, comps,
                            // discounts and tax several times.
                            if (isEligibleForOrderAndSeatCount(payment)) {
                                String orderType = CustomerOrder.getLabel(payment.getOrder().getType(), locale);
                                Integer count = orderTypeOrderCount.get(orderType);
                                Long amount = orderTypeOrderAmount.get(orderType);
                                long net = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                orderTypeOrderCount.put(orderType, count == null ? 1 : count + 1);
                                orderTypeOrderAmount.put(orderType, amount == null ? net : amount + net);
                                totalOrders++;
                                getGroupTotals(groupTotals, parentGroupTotals, (CustomerOrder)payment.getOrder());
                                totalOrderAmount += net;
                                totalSeats += payment.getOrder().getSeats();
                                totalComps += payment.getOrder().getCompTotal();
                                totalDiscounts += payment.getOrder().getDiscountTotal();
                                totalTax += payment.getOrder().getTax();
                            }
                        } else {
                            TreeMap<String, TreeSet<Payment>> treeMap = byOther.get(payment.getCreatedBy());
                            if (treeMap == null) {
                                treeMap = new TreeMap<String, TreeSet<Payment>>();
                                byOther.put(payment.getCreatedBy(), treeMap);
                            }
                            TreeSet<Payment> p = treeMap.get(orderRemoteId);
                            if (p == null) {
                                p = new TreeSet<Payment>();
                                treeMap.put(orderRemoteId, p);
                            }
                            p.add(payment);
                            // With paymentsByOrderCreator, a payment another user took on this
                            // user's order still counts toward this user's sales.
                            if (paymentsByOrderCreator) {
                                if (payment.getOrder().getType() == -9) {
                                    totalSales -= payment.getSubTotal();
                                } else {
                                    totalSales += payment.getSubTotal();
                                }
                                if (isEligibleForOrderAndSeatCount(payment)) {
                                    String orderType = CustomerOrder.getLabel(payment.getOrder().getType(), locale);
                                    Integer count = orderTypeOrderCount.get(orderType);
                                    Long amount = orderTypeOrderAmount.get(orderType);
                                    long net = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                    orderTypeOrderCount.put(orderType, count == null ? 1 : count + 1);
                                    orderTypeOrderAmount.put(orderType, amount == null ? net : amount + net);
                                    totalOrders++;
                                    getGroupTotals(groupTotals, parentGroupTotals, (CustomerOrder)payment.getOrder());
                                    totalOrderAmount += net;
                                    totalSeats += payment.getOrder().getSeats();
                                    totalComps += payment.getOrder().getCompTotal();
                                    totalDiscounts += payment.getOrder().getDiscountTotal();
                                    totalTax += payment.getOrder().getTax();
                                }
                            }
                        }
                    } else {
                        // The owner is cast to the touchscreen User type and becomes the "For"
                        // heading key.
                        User server = (User)payment.getOrder().getOwner();
                        TreeMap<String, TreeSet<Payment>> treeMap = forOther.get(server);
                        if (treeMap == null) {
                            treeMap = new TreeMap<String, TreeSet<Payment>>();
                            forOther.put(server, treeMap);
                        }
                        TreeSet<Payment> p = treeMap.get(orderRemoteId);
                        if (p == null) {
                            p = new TreeSet<Payment>();
                            treeMap.put(orderRemoteId, p);
                        }
                        p.add(payment);
                        // Without paymentsByOrderCreator, sales follow whoever took the payment.
                        // So a payment this user took on another user's order counts here.
                        // Together with the block above, each payment counts for exactly one user.
                        if (!paymentsByOrderCreator && payment.getCreatedBy().equals(user)) { 
                            if (payment.getOrder().getType() == -9) {
                                totalSales -= payment.getSubTotal();
                            } else {
                                totalSales += payment.getSubTotal();
                            }
                            if (isEligibleForOrderAndSeatCount(payment)) {
                                String orderType = CustomerOrder.getLabel(payment.getOrder().getType(), locale);
                                Integer count = orderTypeOrderCount.get(orderType);
                                Long amount = orderTypeOrderAmount.get(orderType);
                                long net = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                orderTypeOrderCount.put(orderType, count == null ? 1 : count + 1);
                                orderTypeOrderAmount.put(orderType, amount == null ? net : amount + net);
                                totalOrders++;
                                getGroupTotals(groupTotals, parentGroupTotals, (CustomerOrder)payment.getOrder());
                                totalOrderAmount += net;
                                totalSeats += payment.getOrder().getSeats();
                                totalComps += payment.getOrder().getCompTotal();
                                totalDiscounts += payment.getOrder().getDiscountTotal();
                                totalTax += payment.getOrder().getTax();
                            }
                        }
                    }
                }
            }
        }
        // Details for regular, then "For" and "By" sections, each in user order. Sections are
        // keyed by order remote id.
        if (showPayments) {
            addPaymentDetails(regular, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            for (com.selnoto.User user: forOther.keySet()) { 
                TreeMap<String, TreeSet<Payment>> treeMap = forOther.get(user);
                result.add(Formatter.center("For " + user.getName(), ' ', charsPerLineSmall));
                addPaymentDetails(treeMap, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            }
            for (com.selnoto.User user: byOther.keySet()) { 
                TreeMap<String, TreeSet<Payment>> treeMap = byOther.get(user);
                result.add(Formatter.center("By " + user.getName(), ' ', charsPerLineSmall));
                addPaymentDetails(treeMap, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            }
            // Header lines are inserted in reverse position order via origSize++, so they keep the
            // order written here.
            result.add(origSize++, "PAYMENTS:");
            result.add(origSize++, "");
            // Narrow paper gets a padded, multi-line header. Width 56 and above uses fixed
            // 56-character header lines.
            if (charsPerLineSmall < 56) {
                if (gratuityAndTipBySelectionCreator) {
                    // "ORDER ID   TYPE     " is 20 characters, so the % column is right-aligned in
                    // the remaining width.
                    result.add(origSize++, "ORDER ID   TYPE     " + Formatter.lpad("%", ' ', charsPerLineSmall - 20));
                } else {
                    result.add(origSize++, Formatter.rpad("ORDER ID   TYPE     ", ' ', charsPerLineSmall));
                }
                result.add(origSize++, Formatter.lpad("SUB TOTAL  GRATUITY       TIP ", ' ', charsPerLineSmall));
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        result.add(origSize++, Formatter.lpad("TENDERED  CHANGE SURCHARGE ", ' ', charsPerLineSmall));
                    } else {
                        result.add(origSize++, Formatter.lpad("TENDERED     CHANGE    ", ' ', charsPerLineSmall));
                    }
                } else if (showSurcharge) {
                    result.add(origSize++, Formatter.lpad("SURCHARGE               ", ' ', charsPerLineSmall));
                } 
                result.add(origSize++, Formatter.rpad("", '-', charsPerLineSmall));
            } else {
               if (gratuityAndTipBySelectionCreator) {
                    result.add(origSize++, "ORDER ID   TYPE           % SUB TOTAL GRATUITY      TIP ");
                } else {
                    result.add(origSize++, "ORDER ID   TYPE           SUB TOTAL  GRATUITY       TIP ");
                }
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        result.add(origSize++, "                     TENDERED     CHANGE   SURCHARGE    ");
                    } else {
                        result.add(origSize++, "                                 TENDERED     CHANGE    ");
                    }
                } else if (showSurcharge) {
                    result.add(origSize++, "                               SURCHARGE                ");
                } 
                result.add(origSize++, "--------------------------------------------------------");
            }
        }
        if (showSales) {
            if (showPayments) {
                // Below 42 characters per line, separators and the group and tip sections use the
                // small width.
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
            }
            result.add("SALES" + (gratuityAndTipBySelectionCreator ? " (proportional)" : "") + ":");
            result.add("");
            // Seat and order-type counts only exist in the owner/creator scheme. The
            // selection-creator scheme never fills them.
            if (!gratuityAndTipBySelectionCreator) {
                String line = "Seats:";
                line += Formatter.lpad(Integer.toString(totalSeats), ' ', charsPerLine - line.length());
                result.add(line);
                for (String type : orderTypeOrderCount.keySet()) {
                    line = type + ":";
                    // The count is right-aligned at half the line, and the amount at the full
                    // line. For a 42-character line, the count ends at column 21 and the amount at
                    // column 42.
                    line += Formatter.lpad(orderTypeOrderCount.get(type).toString(), ' ', (charsPerLine / 2) - line.length());
                    line += Formatter.lpad(Formatter.formatAmount(orderTypeOrderAmount.get(type)), ' ', charsPerLine - line.length());
                    result.add(line);
                }
                line = "Total Orders:";
                line += Formatter.lpad(Integer.toString(totalOrders), ' ', (charsPerLine / 2) - line.length());
                line += Formatter.lpad(Formatter.formatAmount(totalOrderAmount), ' ', charsPerLine - line.length());
                result.add(line);
                result.add("");
            } 
            String line = "Total Comps:";
            line += Formatter.lpad(Formatter.formatAmount(totalComps), ' ', charsPerLine - line.length());
            result.add(line);
            line = "Total Discounts:";
            line += Formatter.lpad(Formatter.formatAmount(totalDiscounts), ' ', charsPerLine - line.length());
            result.add(line);
            line = "Gross Sales:";
            line += Formatter.lpad(Formatter.formatAmount(totalSales), ' ', charsPerLine - line.length());
            result.add(line);
            line = "Tax:";
            line += Formatter.lpad(Formatter.formatAmount(totalTax), ' ', charsPerLine - line.length());
            result.add(line);
            line = "Net Sales:";
            // Net sales is gross sales minus the tax that was collected into totalTax.
            line += Formatter.lpad(Formatter.formatAmount((totalSales - totalTax)), ' ', charsPerLine - line.length());
            result.add(line);
            // Labels here use the ORed afterTax and beforeCompAndDisc flags.
            if (groupTotals.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                result.add((afterTax ? "GROSS" : "NET") + " GROUP SALES" + (gratuityAndTipBySelectionCreator ? " (proportional)" : ""));
                result.add((beforeCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                result.add("");
                result.add("GROUP" + Formatter.lpad("TOTAL", ' ', (charsPerLine < 42 ? charsPerLineSmall : charsPerLine) - 5));
                result.add(Formatter.rpad("", '-', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                for (Iterator<String> i = groupTotals.keySet().iterator(); i.hasNext();) {
                    String group = i.next();
                    Long total = groupTotals.get(group);
                    line = group;
                    line += Formatter.lpad(Formatter.formatAmount(total), ' ', (charsPerLine < 42 ? charsPerLineSmall : charsPerLine) - line.length());
                    result.add(line);
                }

            }
            // Parent groups are shown only when there are at least two. A single parent group
            // would just repeat the overall total.
            if (parentGroupTotals.size() > 1) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                result.add((afterTax ? "GROSS" : "NET") + " PARENT GROUP SALES" + (gratuityAndTipBySelectionCreator ? " (proportional)" : ""));
                result.add((beforeCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                result.add("");
                // Subtracts 12, the length of "PARENT GROUP", so "TOTAL" ends at the line edge.
                result.add("PARENT GROUP" + Formatter.lpad("TOTAL", ' ', (charsPerLine < 42 ? charsPerLineSmall : charsPerLine) - 12));
                result.add(Formatter.rpad("", '-', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                for (Iterator<String> i = parentGroupTotals.keySet().iterator(); i.hasNext();) {
                    String group = i.next();
                    Long total = parentGroupTotals.get(group);
                    line = group;
                    line += Formatter.lpad(Formatter.formatAmount(total), ' ', (charsPerLine < 42 ? charsPerLineSmall : charsPerLine) - line.length());
                    result.add(line);
                }

            }
        }
        // Indirect tip guide, driven by store params. It has up to six percentages, each tied to a
        // comma-separated list of parent groups.
        if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_INDIRECT_TIP_GUIDE")) && (showSales || showPayments)) {
            // A missing percentage means 0, which hides that column. A non-numeric value makes
            // Long.parseLong throw.
            long percentage1 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1"));
            long percentage2 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2"));
            long percentage3 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3"));
            long percentage4 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4"));
            long percentage5 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5"));
            long percentage6 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6"));
            ArrayList<String> parentGroups1 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_1"), ",");
            ArrayList<String> parentGroups2 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_2"), ",");
            ArrayList<String> parentGroups3 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_3"), ",");
            ArrayList<String> parentGroups4 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_4"), ",");
            ArrayList<String> parentGroups5 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_5"), ",");
            ArrayList<String> parentGroups6 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_6"), ",");
            // Percentages are in hundredths of a percent. For example, 150 on a base of 20000
            // gives round(150 * 20000 / 10000.0) = 300, which is 1.50%.
            String amount1 = Formatter.formatAmount(Math.round(
                    percentage1 * getTotal(parentGroupTotals, parentGroups1, totalSales, totalTax) / 10000.0));
            String amount2 = Formatter.formatAmount(Math.round(
                    percentage2 * getTotal(parentGroupTotals, parentGroups2, totalSales, totalTax) / 10000.0));
            String amount3 = Formatter.formatAmount(Math.round(
                    percentage3 * getTotal(parentGroupTotals, parentGroups3, totalSales, totalTax) / 10000.0));
            String amount4 = Formatter.formatAmount(Math.round(
                    percentage4 * getTotal(parentGroupTotals, parentGroups4, totalSales, totalTax) / 10000.0));
            String amount5 = Formatter.formatAmount(Math.round(
                    percentage5 * getTotal(parentGroupTotals, parentGroups5, totalSales, totalTax) / 10000.0));
            String amount6 = Formatter.formatAmount(Math.round(
                    percentage6 * getTotal(parentGroupTotals, parentGroups6, totalSales, totalTax) / 10000.0));
            // Tip guide columns are 10 characters wide on narrow paper and 14 otherwise. Three
            // columns fit per row.
            int columnWidth = charsPerLine < 42 ? 10 : 14;
            // The section is printed only if some percentage is non-zero. Each row of three
            // appears only if one of its three is non-zero.
            if (percentage1 != 0 || percentage2 != 0 || percentage3 != 0 || 
                    percentage4 != 0 || percentage5 != 0 || percentage6 != 0
            ) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                result.add("INDIRECT TIP GUIDE:");
                result.add("");
                if (percentage1 != 0 || percentage2 != 0 || percentage3 != 0) {
                    addParentGroupsPercentages(result, percentage1, percentage2, percentage3, columnWidth, charsPerLine < 42 ? charsPerLineSmall : charsPerLine);
                    // A zero-percentage column gets null groups and a blank amount. This keeps the
                    // remaining columns in their positions.
                    addParentGroupsHeader(
                            result, 
                            percentage1 == 0 ? null : parentGroups1, 
                            percentage2 == 0 ? null : parentGroups2, 
                            percentage3 == 0 ? null : parentGroups3, 
                            columnWidth, 
                            charsPerLine < 42 ? charsPerLineSmall : charsPerLine
                    );
                    result.add(Formatter.rpad("", '-', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                    // Amounts for zero percentages are still computed above, but they are replaced
                    // by blanks here.
                    result.add(Formatter.rpad(
                        Formatter.rpad(percentage1 == 0 ? "" : amount1, ' ', columnWidth) +
                        Formatter.rpad(percentage2 == 0 ? "" : amount2, ' ', columnWidth) +
                        Formatter.rpad(percentage3 == 0 ? "" : amount3, ' ', columnWidth), 
                    ' ', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                    result.add("");
                }
                if (percentage4 != 0 || percentage5 != 0 || percentage6 != 0) {
                    addParentGroupsPercentages(result, percentage4, percentage5, percentage6, columnWidth, charsPerLine < 42 ? charsPerLineSmall : charsPerLine);
                    addParentGroupsHeader(
                            result, 
                            percentage4 == 0 ? null : parentGroups4, 
                            percentage5 == 0 ? null : parentGroups5, 
                            percentage6 == 0 ? null : parentGroups6, 
                            columnWidth, 
                            charsPerLine < 42 ? charsPerLineSmall : charsPerLine
                    );
                    result.add(Formatter.rpad("", '-', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                    result.add(Formatter.rpad(
                        Formatter.rpad(percentage4 == 0 ? "" : amount4, ' ', columnWidth) +
                        Formatter.rpad(percentage5 == 0 ? "" : amount5, ' ', columnWidth) +
                        Formatter.rpad(percentage6 == 0 ? "" : amount6, ' ', columnWidth), 
                    ' ', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                    result.add("");
                }
            }
        }
    }

}
