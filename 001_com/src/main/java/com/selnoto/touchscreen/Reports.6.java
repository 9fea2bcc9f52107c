package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;

public abstract class Reports extends com.selnoto.Reports {

    /**
     * Holds the running totals for one payment type and card type pair. getPaymentListReport
     * writes the fields directly, and count is the number of non-void payments added.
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

    /**
     * Builds the payment list report: one block per payment, then grand totals grouped by payment type
     * and card type, followed by the credit totals.
     */
    public static ArrayList<String> getPaymentListReport(Store store, OrderManager orderManager, Date from, int charsPerLine, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<>();
        int headerPos = 0;
        boolean cashBack = false;
        boolean surcharge = false;
        String title = " PAYMENT LIST REPORT ";
        TreeMap<Integer, TreeMap<Integer, PaymentTotal>> pOrderTypeTotals = new TreeMap<>();

        addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);

        result.add("");
        // With no from date the FROM line is left out, and the report covers every order the
        // manager holds. The TO line always shows the time the report is built.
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
            // Future orders are skipped entirely, so their payments appear neither in the list nor
            // in the totals.
            if (!order.isFutureOrder()) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Only these payment types are listed and totalled. Payments of any other type
                    // on an order are ignored.
                    if (payment.getType() == 2 ||
                            payment.getType() == 8 ||
                            payment.getType() == 3 ||
                            payment.getType() == 9 ||
                            payment.getType() == 7) {

                        // Open orders are cut to 11 characters and then get "(*)" added, so both
                        // forms fit the same 14-character name column. The "(*)" mark is the one
                        // explained by the OPEN (*) line above.
                        String orderName = order.isClosed() ? Formatter.trunc(order.getName(), 14) : Formatter.trunc(order.getName(), 11) + "(*)";
                        // On refund orders the per-payment amounts are printed negated. The sign
                        // flip is applied here, before any formatting.
                        boolean isRefund = order.getType() == -9;
                        long subTotalAmount = isRefund ? -payment.getSubTotal() : payment.getSubTotal();
                        long surchargeAmount = isRefund ? -payment.getSurcharge() : payment.getSurcharge();
                        long gratuityAmount = isRefund ? -payment.getGratuity() : payment.getGratuity();
                        long tipAmount = isRefund ? -payment.getTip() : payment.getTip();
                        long cashBackAmount = isRefund ? -payment.getChange() : payment.getChange();
                        // Cash back is added on top of the payment total, so the printed total
                        // includes it. For example, a total of 2000 with change of 500 prints
                        // 2500, and on a refund order both are negated, giving -2500.
                        long totalAmount = (isRefund ? -payment.getTotal() : payment.getTotal()) + cashBackAmount;
                        // The card type suffix is added only for types 2 and 8, and only when the
                        // card type is not 0.
                        String label = (payment.getType() == 2 || payment.getType() == 8) ?
                                (payment.getCardType() == 0 ? Payment.getLabel(store, payment.getType(), locale) : (Payment.getLabel(store, payment.getType(), locale) + ": " + Payment.getCardTypeLabel(payment.getCardType()))) :
                                Payment.getLabel(store, payment.getType(), locale);
                        String subTotalStr = Formatter.formatAmount(subTotalAmount);
                        String surchargeStr = Formatter.formatAmount(surchargeAmount);
                        String tipStr = Formatter.formatAmount(tipAmount);
                        String gratuityStr = Formatter.formatAmount(gratuityAmount);
                        String cashBackStr = Formatter.formatAmount(cashBackAmount);
                        String totalStr = payment.isVoid() ? "**VOIDED**" : Formatter.formatAmount(totalAmount);
                        String tmp;
                        // There are three layouts chosen by charsPerLineSmall: below 47, from 47
                        // to 55, and 56 or more. The header and grand total sections test the same
                        // limits, so any change to these numbers has to be made in all of those
                        // places.
                        if (charsPerLineSmall < 47) {
                            tmp = Formatter.rpad(Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13), ' ', charsPerLineSmall);
                            result.add(tmp);
                            // In the narrow layout the reference number shares a line with cash
                            // back. If there is no cash back, the reference line is printed only
                            // when the reference number is non-empty, so a payment block can be
                            // one line shorter.
                            if (cashBackAmount != 0) {
                                // Setting either flag at any point adds the matching header row
                                // for the whole report, including the blocks already written.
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

                            // The narrow layout puts gratuity, tip and total on their own line
                            // below sub total and surcharge. This line has to match the header row
                            // " GRATUITY       TIP       TOTAL".
                            tmp = Formatter.rpad(Formatter.lpad(gratuityStr, ' ', 9) + " " + Formatter.lpad(tipStr, ' ', 9) + " " + Formatter.lpad(totalStr, ' ', 11), ' ', charsPerLineSmall);
                            result.add(tmp);
                        } else if (charsPerLineSmall < 56) {
                            if (cashBackAmount != 0) {
                                cashBack = true;
                                // In the middle layout the order ID and reference columns get
                                // narrower so that a cash back column fits on the first line.
                                // Column widths here must stay in step with the header strings
                                // further down.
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
                        // Voided payments are still listed, with **VOIDED** in place of the total,
                        // but they never reach the grand totals. If every listed payment is void,
                        // pOrderTypeTotals stays empty and the whole GRAND TOTALS section is left
                        // out.
                        if (!payment.isVoid()) {
                            // Totals are keyed first by payment type and then by card type. The
                            // TreeMaps make the grand totals print in ascending order of both
                            // keys. The map and the PaymentTotal entry are both created the first
                            // time a key is seen.
                            TreeMap<Integer, PaymentTotal> pTypeTotals = pOrderTypeTotals.get(payment.getType());
                            if (pTypeTotals == null) {
                                pTypeTotals = new TreeMap<>();
                                pOrderTypeTotals.put(payment.getType(), pTypeTotals);
                            }
                            PaymentTotal paymentTotal = pTypeTotals.get(payment.getCardType());
                            if (paymentTotal == null) {
                                int pmtType = payment.getType();
                                int cardType = payment.getCardType();
                                // The label is worked out once, when the entry is created, so
                                // every later payment with the same type and card type shares it.
                                // A card type of 0 gives the plain payment label with no card
                                // suffix.
                                String type = pmtType == 2 ||
                                        pmtType == 8 ||
                                        pmtType == 14 ?
                                        (cardType == 0 ? Payment.getLabel(store, pmtType, locale) : (Payment.getLabel(store, pmtType, locale) + ": " + Payment.getCardTypeLabel(cardType))) :
                                        Payment.getLabel(store, pmtType, locale);
                                paymentTotal = new PaymentTotal();
                                paymentTotal.type = type;
                                pTypeTotals.put(cardType, paymentTotal);
                            }
                            paymentTotal.count++;
                            paymentTotal.subTotal += payment.getSubTotal();
                            paymentTotal.surcharge += payment.getSurcharge();
                            paymentTotal.total += payment.getTotal();
                            paymentTotal.gratuity += payment.getGratuity();
                            paymentTotal.tip += payment.getTip();
                        }

                        // A blank line ends each payment block, including voided ones.
                        result.add("");
                    }
                }
            }
        }

        String tmp;
        // The header can only be built after the loop has seen every payment, because the cash
        // back and surcharge header rows depend on it. Each insert at headerPos shifts the payment
        // lines down, and the post-increment keeps the header rows in the order they are added.
        // The separator is kept in tmp so the same line can close the header block below.
        result.add(headerPos++, tmp = Formatter.rpad("", '-', charsPerLineSmall));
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
        // Reuses the separator from the top of the header, so the header is framed by two
        // identical dash lines.
        result.add(headerPos++, tmp);

        if (!pOrderTypeTotals.isEmpty()) {
            title = "GRAND TOTALS";
            result.add("");
            addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
            // The column legend for the grand totals is printed only when there is at least one
            // total to show.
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
                    // Only entries with a card type above 0 count toward CREDIT TOTAL. Every
                    // entry, card or not, counts toward TOTAL.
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
                    if (charsPerLineSmall < 47) {
                        result.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 20) + " " + Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 10), ' ', charsPerLineSmall));
                        // The narrow layout has no room for separate gratuity and tip columns, so
                        // it prints their sum under GRAT+TIP.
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
                    // Once any payment had a surcharge, a surcharge line is printed for every type
                    // entry, even when that entry's surcharge is zero, so that each entry has the
                    // same row layout.
                    if (surcharge) {
                        result.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSurcharge()), ' ', 14), ' ', charsPerLineSmall));
                    }
                    result.add("");
                }
            }

            // The overall and credit totals are simply sums of the per-type entries printed above,
            // using the same column layout for each width.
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

}
