package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static report builders, each returning its report as a list of text lines.
 */
public abstract class Reports extends com.selnoto.Reports {

    /**
     * Builds the server detail report as printable lines: a header, the server's orders since
     * from, then each non-void payment on them with gratuity, tip, total and change, followed by
     * the summed totals.
     */
    public static ArrayList<String> getServerDetailReport(Store store, OrderManager orderManager, User server, Date from, int charsPerLine, int smallFontCharsPerLine) {
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat df2 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> zedReport = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<>();
        Vector attendance = store.getAttendanceVector(server);
        // Only the first attendance entry is consulted. With no attendance, lastClockIn stays null
        // and the clock-in heading can never be chosen.
        Date lastClockIn = attendance.size() > 0 ? ((Attendance)attendance.elementAt(0)).getFinalStart() : null;
        boolean hasCashBack = false;
        String name = " SERVER DETAIL REPORT ";
        addTitle(zedReport, name, '-', name.length() + 2, charsPerLine, smallFontCharsPerLine);
        // A null from, or one equal to the store's opening time, is labelled since last open. A
        // from equal to the last clock-in start gets its own heading, and any other time is a
        // custom date.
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
        // Without from there is no start line, since nothing is filtered by time.
        if(from != null) {
            zedReport.add("FROM: " + df2.format(from));
        }
        // The end time is the moment the report is built.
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
        // Below 56 small-font columns each entry is split over two lines; otherwise a single fixed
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
            // An order is listed when it is not a future order, is owned by this server and was
            // created at or after from; a null from drops the time limit. Orders with no owner are
            // never listed.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (from == null || from.getTime() <= order.getLocalCreated())) {
                if(smallFontCharsPerLine < 56) {
                    addLine(zedReport, order.getName(), Long.toString(order.getId()), 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                    addLine(zedReport, "  " + df1.format(new Date(order.getLocalCreated())), order.getTotal(), 2, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                } else {
                    zedReport.add(Formatter.rpad(Formatter.rpad(order.getName(), ' ', 14) + " " +
                            Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                            df1.format(new Date(order.getLocalCreated())) + " " +
                            Formatter.lpad(Formatter.formatAmount(order.getTotal()), ' ', 9), ' ', 52));
                }
                // Voided payments are left out of both the rows and every total.
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (!payment.isVoid()) {
                        payments.add(payment);
                        // Type 1 payments are skipped here for the same reason their change is
                        // zeroed below, so the CASH BACK header appears only when some row will
                        // print a change line.
                        if(payment.getType() != 1 && payment.getChange() != 0) {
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

        // Payments are printed only after every order has been scanned. hasCashBack has to be
        // settled before the header above decides whether to print the CASH BACK row.
        for(com.selnoto.Payment payment : payments) {
            // amounts of payments on credit-note orders count negative
            boolean creditNote = payment.getOrder().getType() == -9;
            long pgrat = creditNote ? -payment.getGratuity() : payment.getGratuity();
            long ptip = creditNote ? -payment.getTip() : payment.getTip();
            // Change counts only for payment types other than 1, and it is added into the
            // payment's total. A 20.00 payment with 5.00 change prints 25.00 and adds 5.00 to cash
            // back; on a credit-note order both flip, giving -25.00 and -5.00.
            long pchange = payment.getType() == 1 ? 0 : (creditNote ? -payment.getChange() : payment.getChange());
            long ptotal = (creditNote ? -payment.getTotal() : payment.getTotal()) + pchange;
            tip += ptip;
            gratuity += pgrat;
            // This always equals gratuity plus tip; it is kept as its own running sum for the
            // printed line.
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
                // 49 columns plus 3 spaces makes 52, which right-aligns the change under the CASH
                // BACK heading of the 52-column header.
                zedReport.add(Formatter.lpad(Formatter.formatAmount(pchange), ' ', 49) + "   ");
            }
        }
        zedReport.add("");

        // The totals are laid out at a width of 33 rather than smallFontCharsPerLine.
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
     * Builds the list of this server's orders whose total is zero, one two-line entry per order.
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
            // Only orders with a total of exactly zero are listed, and unlike the other two
            // reports no start time filters them.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && order.getTotal() == 0) {
                found = true;
                addLine(zedReport, order.getName(), df1.format(new Date(order.getLocalCreated())), 0, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
                // Orders with no close date get a blank closed column.
                addLine(zedReport, "  " + Long.toString(order.getId()), order.getCloseDate() == null ? "" : df1.format(order.getCloseDate()), 2, smallFontCharsPerLine, charsPerLine, smallFontCharsPerLine);
            }
        }
        zedReport.add("");
        zedReport.add("------ END OF REPORT ------");
        // With no zeroed orders the whole report, headers included, is emptied, so an empty list
        // means there is nothing to print.
        if(!found) {
            zedReport.clear();
        }
        return zedReport;
    }

        /**
         * Builds the server report limited to type 2 payments, showing reference number, last four
         * digits and card type per row, with the same sign and change rules and totals as the
         * detail report.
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
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (from == null || from.getTime() <= order.getLocalCreated())) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Only non-void payments of type 2 are gathered; other payment types on the
                    // same orders are ignored.
                    if (payment.getType() == 2 && !payment.isVoid()) {
                        payments.add(payment);
                        // Only type 2 payments reach this point, so any nonzero change sets the
                        // flag.
                        if(payment.getType() != 1 && payment.getChange() != 0) {
                            hasCashBack = true;
                        }
                    }
                }
            }
        }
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
            boolean creditNote = payment.getOrder().getType() == -9;
            long pgrat = creditNote ? -payment.getGratuity() : payment.getGratuity();
            long ptip = creditNote ? -payment.getTip() : payment.getTip();
            long pchange = payment.getType() == 1 ? 0 : (creditNote ? -payment.getChange() : payment.getChange());
            long ptotal = (creditNote ? -payment.getTotal() : payment.getTotal()) + pchange;
            tip += ptip;
            gratuity += pgrat;
            totalTipGratuity += pgrat + ptip;
            cashBack += pchange;
            total += ptotal;
            if(smallFontCharsPerLine < 56) {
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
                // A width of smallFontCharsPerLine - 6 plus six spaces fills the line and matches
                // the six trailing spaces after CASH BACK in the header.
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



}
