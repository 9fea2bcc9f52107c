package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Builds one receipt row with the tendered, change and surcharge amounts. It returns null when
     * both showTenderedAndChange and showSurcharge are false. Rows narrower than 56 small chars
     * use tighter columns. Tendered is shown as change + total, so a 20.00 total with 5.00 change
     * prints 25.00.
     */
    protected String getPaymentTenderedChangeAndSurchargeDetail(Payment payment, boolean showTenderedAndChange, boolean showSurcharge,
                                                                int charsPerLine, int charsPerLineSmall) {
        String tenderedLine = null;
        // A '*' after an amount is printed only when this payment is in the subtotal and this
        // cash-in/out is responsible for it. For change, the amount must also be nonzero.
        boolean isResponsible = paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        // A null foreign currency code means the domestic layout. Otherwise a column with the code
        // and the foreign tendered amount comes first.
        if(payment.getForeignCurrencyCode() == null) {
            if (charsPerLineSmall < 56) {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // Narrow layout: the fixed columns after the first take 8 + 1 + 8 + 2 = 19
                        // chars, so the first column gets the rest. With charsPerLineSmall 42 it
                        // is 23 wide and the row is exactly 42 chars when the amounts fit.
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', charsPerLineSmall - 19) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 8) +
                                (payment.getChange() != 0 && isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + "  ";
                        // The row is left-padded to the small line width, so shorter rows end up
                        // right-aligned.
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            } else {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 10) + "    ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "                ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            }
        } else {
            if (charsPerLineSmall < 56) {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // The fixed columns take 8 + 1 + 8 + 1 + 8 + 1 = 27 chars, so the currency
                        // code column is sized to make the row exactly charsPerLineSmall wide.
                        tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ',  charsPerLineSmall - 27) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 8) + (isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 8) + (payment.getChange() != 0 && isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + " ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        // The fixed columns take 10 + 2 + 10 + 4 = 26 chars, which is why 26 is
                        // subtracted here instead of 27.
                        tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLineSmall - 26) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) + (isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    // 12 + 15 trailing spaces = 27 chars follow the code, so the row matches the
                    // width of the surcharge row above.
                    tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLineSmall - 27) +
                            Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            } else {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        tenderedLine = Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) + (isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 10) + "    ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        tenderedLine = Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 12) + (isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    tenderedLine = Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                            Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "                ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            }
        }
        return tenderedLine;
    }

    public void print(OrderManager orderManager, boolean details, final Status status, int charsPerLine, int charsPerLineSmall){
        // Uses the configured printer connection type and URL.
        print(orderManager, details, Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status, charsPerLine, charsPerLineSmall);
    }
    /**
     * Nothing is printed, and no connection is opened, when the report has no lines.
     */
    public void print(OrderManager orderManager, boolean details, String printerConnectionType, String printerUrl, final Status status, int charsPerLine, int charsPerLineSmall){
        final ResourceBundle resource = Selnoto.getResourceBundle();
        PrinterConnection conn = new PrinterConnection();
        ArrayList<String> result = getReport(orderManager, details, charsPerLine, charsPerLineSmall);
        if (result.size() > 0) {
            try {
                conn.connect(printerConnectionType, printerUrl, status);
                com.selnoto.device.Printer printer = conn.getPrinter();
                printer.setMonospace(true);
                // The printer's configured chars per line is passed here, not the charsPerLine
                // used to build the report lines.
                Receipt.print(printer, conn.getOutputStream(), (Store)store, result, Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                // This failure is reported through status along with the exception. The two other
                // print methods set only the error flag and message.
                status.setError(true);
                status.setMessage(resource.getString("PRINT_REPORT_ERROR"));
                status.setException(e);
            } finally {
                // The connection is closed even after a print failure. A close failure is only
                // logged and does not change status.
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    public void printCashDrawerReport(OrderManager orderManager, boolean details,  final Status status, int charsPerLine, int charsPerLineSmall){
        final ResourceBundle resource = Selnoto.getResourceBundle();
        PrinterConnection conn = new PrinterConnection();
        ArrayList<String> result = getCashDrawerReport(orderManager, details, charsPerLine, charsPerLineSmall);
        if (result.size() > 0) {
            try {
                conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status);
                com.selnoto.device.Printer printer = conn.getPrinter();
                printer.setMonospace(true);
                Receipt.print(printer, conn.getOutputStream(), (Store)store, result, Configuration.getReceiptPrinterCharsPerLine(),
                                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PRINT_REPORT_ERROR"));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    public void printCashDrawerRecoverShortageReport(final Status status, int charsPerLine, int charsPerLineSmall){
        final ResourceBundle resource = Selnoto.getResourceBundle();
        PrinterConnection conn = new PrinterConnection();
        ArrayList<String> result = getCashDrawerRecoverShortageReport(charsPerLine, charsPerLineSmall);
        if (result.size() > 0) {
            try {
                conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status);
                com.selnoto.device.Printer printer = conn.getPrinter();
                printer.setMonospace(true);
                Receipt.print(printer, conn.getOutputStream(), (Store)store, result, Configuration.getReceiptPrinterCharsPerLine(),
                                              Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PRINT_REPORT_ERROR"));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    public ArrayList<String> getCashBreakDownString(boolean cashIn, int charsPerLine, int charsPerLineSmall) {
        // Uses this object's own currency code.
        return getCashBreakDownString(currencyCode, cashIn, charsPerLine, charsPerLineSmall);
    }

    public ArrayList<String> getCashOutBreakDownString(String currencyCode, int charsPerLine, int charsPerLineSmall) {
        return getCashBreakDownString(currencyCode, false, charsPerLine, charsPerLineSmall);
    }

    public ArrayList<String> getCashBreakDownString(String currencyCode, boolean cashIn, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        // The cash-out section is produced only after at least one count has been made. Otherwise
        // the result is an empty list, and the print methods then skip printing.
        if (cashIn || cashOutCount > 0) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            long total = 0;
            // Cash-in always uses the single cashInBreakDown and ignores currencyCode. Cash-out
            // looks up the map for that currency. A missing map still prints the header and a
            // total of 0.
            TreeMap<Long, Integer> cashBreakDown = cashIn ? cashInBreakDown : cashOutBreakDown.get(currencyCode);
            result.add(resource.getString(cashIn ? "CASH_IN" : "CASH_OUT").toUpperCase() + " BREAK DOWN:");
            result.add("");
            if (cashBreakDown != null) {
                // The TreeMap iterates in ascending key order, so the smallest amount is listed
                // first.
                for (Long amount : cashBreakDown.keySet()) {
                    int count = cashBreakDown.get(amount);
                    // The Integer count is multiplied by a Long amount, so the product is computed
                    // in long. A count of 3 at 500 adds 1500 to the total.
                    total += count * amount;
                    String line = Formatter.rpad(Integer.toString(count), ' ', 5);
                    line += "x";
                    line += Formatter.lpad(com.selnoto.util.Formatter.formatAmount(amount), ' ', 10) + " = ";
                    // The prefix is always 5 + 1 + 10 + 3 = 19 chars, so the subtotal takes the
                    // remaining charsPerLine - 19 columns.
                    line += Formatter.lpad(com.selnoto.util.Formatter.formatAmount(count * amount), ' ', charsPerLine - line.length());
                    result.add(line);
                }
                result.add("");
            }
            if(cashIn) {
                com.selnoto.Reports.addLine(result, "Total:", total, 0, 35, charsPerLine, charsPerLineSmall);
            } else {
                // The object's own currency uses the no-argument calculation. Any other currency
                // is calculated per code.
                long calculatedCashOutAmount = this.currencyCode.equals(currencyCode) ? getCalculatedCashOutAmount() : getCalculatedCashOutAmount(currencyCode);
                // A positive diff means less cash was counted than calculated (shortage). A
                // negative diff is an overage. Only the absolute value is printed.
                long diff = calculatedCashOutAmount - total;
                com.selnoto.Reports.addLine(result, "Total (Counts: " + cashOutCount + "):", total, 0, 35, charsPerLine, charsPerLineSmall);
                if(diff != 0) {
                    com.selnoto.Reports.addLine(result, "Calculated Total:", calculatedCashOutAmount, 0, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addTotalLine(result, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addLine(result, diff > 0 ? "Shortage:" : "Overage:", Math.abs(diff), 0, 35, charsPerLine, charsPerLineSmall);
                    if(diff > 0) {
                        TreeMap<Long, Integer> breakDown = getCashOutRecoverShortageBreakDown(currencyCode);
                        // The recovered line appears only for a shortage that has a non-empty
                        // recovery breakdown. The label carries the currency code only for a
                        // foreign currency.
                        if(breakDown != null && !breakDown.isEmpty()) {
                            com.selnoto.Reports.addLine(result, "Recovered Shortage" + (this.currencyCode.equals(currencyCode) ? ":" : " (" + currencyCode + "):"), getBreakDownTotal(breakDown), 0, 35, charsPerLine, charsPerLineSmall);
                            com.selnoto.Reports.addLine(result, "Total:", calculatedCashOutAmount, 0, 35, charsPerLine, charsPerLineSmall);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * This is the same as preCashOut with no tip pool total, except that the last flag is true.
     */
    private Date tempPreCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, 0, true);
    }

    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, 0, false);
    }

    /**
     * The other public overload passes a tip pool cash tip total of 0.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer, long tipPoolCashTipTotal) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, tipPoolCashTipTotal, false);
    }

}
