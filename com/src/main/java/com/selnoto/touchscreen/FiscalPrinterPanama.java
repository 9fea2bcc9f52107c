/*
 * Drives a fiscal receipt printer by sending command sequences over a PrinterConnection, for sales
 * invoices, credit notes, reprints, X and Z reports and last-document-number queries. Each public
 * operation reads the connection type and URL from Configuration, builds a printer object and
 * opens a connection, then passes the same output and input streams to every printer call.
 * Printing operations first clear any open fiscal transaction through cancelExistingTransaction.
 * Sales and credit notes then send customer lines, items, discounts and payments in that order.
 * Failures are reported through the Status argument rather than thrown, and the connection is
 * closed in a finally block.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.device.fiscal.panama.S1StatusResponse;
import com.selnoto.device.fiscal.panama.StatusResponse;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

public class FiscalPrinterPanama {
    /**
     * Keys for values stored on an order's descriptions; FISCAL_INV_NUM is read in
     * printFiscalCreditNote to name the invoice that a credit note refers to.
     */
    public static final String FISCAL_INV_NUM = "fiscalInvNum";
    public static final String FISCAL_PREV_INV_NUM = "fiscalPrevInvNum";
    public static final String FISCAL_CRED_NUM = "fiscalCredNum";
    
    public static final int FISCAL_RUC_MAX_SIZE = 20;
    public static final int FISCAL_SOC_RSN_MAX_SIZE = 40;
    public static final int FISCAL_CREDIT_NOTE_NUMBER_FIXED_SIZE = 22;
    public static final int FISCAL_INVOICE_NUMBER_FIXED_SIZE = 22;
    
    /**
     * Printer tax codes; getTax returns ITEM_TAX_EXEMPT for items with zero tax, while taxed items
     * take their code from the TS_FISCAL_PRINTER_TAX_ parameters.
     */
    public static final String ITEM_TAX_EXEMPT = "0";
    public static final String ITEM_TAX_1 = "1";
    public static final String ITEM_TAX_2 = "2";
    public static final String ITEM_TAX_3 = "3";
    
    /**
     * Returns true only when every command for the order was sent without an exception; on failure
     * it logs, fills status with the error flag, the exception and a localized message, and
     * returns false.
     */
    public static boolean printOrder(CustomerOrder order, Store store, Terminal terminal, Status status) {
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        // The printer object gets the same connection settings as conn, but every command below
        // writes and reads through the streams taken from conn.
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        Customer customer = (Customer) order.getCustomer();
        
        boolean printed = false;
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            // Clearing a half-finished fiscal transaction first keeps leftover commands from a
            // failed earlier print from mixing with this document.
            cancelExistingTransaction(fiscalPrinter, out, in);
            // Customer lines are sent before any item, so the printer has them when the document
            // opens.
            addCustomerInformation(out, in, fiscalPrinter, store, customer);
            
            // add items
            for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                // skipping the tax adjustment selection
                if (selection instanceof TaxAdjustmentSelection) {
                    // Tax adjustment selections are not sent as products, so they never reach
                    // getTax and can't trigger its missing-tax error.
                    continue;
                }
                
                // Throws when the item has no mapped tax code or more than one tax, which aborts
                // the whole document through the catch below.
                String taxNumber = getTax(selection, order, store, terminal);
                // Unit price is the line charge divided by quantity, then left-padded with zeros
                // to ten characters; a charge of 1000 over a quantity of 2 gives "500" and then
                // "0000000500".
                String price = String.valueOf(selection.getCharge() / selection.getQuantity());
                String quantity = String.valueOf(selection.getQuantity());
                String description = String.valueOf(selection.getName());
                // Three zeros are appended to the quantity's string form before padding to eight
                // characters, so a quantity whose string form is "2" is sent as "00002000".
                fiscalPrinter.registerProduct(out, in, taxNumber, Formatter.lpad(price, '0', 10), Formatter.lpad(quantity + "000", '0', 8), description);
                
                // Any complimentary amount is sent right after the product it belongs to, before
                // the next item is registered.
                addComplimmentary(fiscalPrinter, out, in, selection);
            }
            
            // add discounts
            addDiscounts(fiscalPrinter, out, in, order);
            
            // add payments
            addPayments(fiscalPrinter, out, in, order);
            
            // Only reached after payments are sent; any earlier exception leaves printed false.
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_FISCAL_INVOICE_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                // A failure while closing is only logged and does not change the returned result.
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return printed;
    }
    
    /**
     * Same sequence as printOrder, but items go through registerCreditNoteProduct, and the invoice
     * number saved on the order is sent before the customer lines.
     */
    public static boolean printFiscalCreditNote(CustomerOrder order, Store store, Terminal terminal, Status status) {
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        String invoiceNumber = order.getDescriptionValue(FISCAL_INV_NUM);
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        Customer customer = (Customer) order.getCustomer();
        
        boolean printed = false;
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            cancelExistingTransaction(fiscalPrinter, out, in);
            // Links the credit note to the invoice number read from the order under
            // FISCAL_INV_NUM; this is sent straight after the stale transaction is cleared.
            fiscalPrinter.relatedInvoice(out, in, invoiceNumber);
            addCustomerInformation(out, in, fiscalPrinter, store, customer);
            
            // add items
            for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                // skipping the tax adjustment selection
                if (selection instanceof TaxAdjustmentSelection) {
                    continue;
                }
                
                String taxNumber = getTax(selection, order, store, terminal);
                String price = String.valueOf(selection.getCharge() / selection.getQuantity());
                String quantity = String.valueOf(selection.getQuantity());
                String description = String.valueOf(selection.getName());
                fiscalPrinter.registerCreditNoteProduct(out, in, taxNumber, Formatter.lpad(price, '0', 10), Formatter.lpad(quantity + "000", '0', 8), description);
                addComplimmentary(fiscalPrinter, out, in, selection);
            }
            
            // add discounts
            addDiscounts(fiscalPrinter, out, in, order);
            
            // add payments
            addPayments(fiscalPrinter, out, in, order);
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_CREDIT_NOTE_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return printed;
    }
    
    /**
     * Queries the printer's S1 status and returns its last invoice number, or null when connecting
     * or reading fails, with status filled in that case; it does not cancel an open transaction
     * first.
     */
    public static String getLastFiscalInvoiceNumber(Store store, Terminal terminal, Status status) {
        String lastInvoiceNumber = null;
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        S1StatusResponse s1Status;
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            s1Status = fiscalPrinter.getStatusS1(out, in);
            lastInvoiceNumber = s1Status.getLastInvoiceNumber();
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_LAST_INVOICE_NUMBER_ERROR") + ": " + e.getMessage());
            lastInvoiceNumber = null;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return lastInvoiceNumber;
    }
    
    /**
     * Like getLastFiscalInvoiceNumber, but returns the last credit note number from the same S1
     * status response.
     */
    public static String getLastFiscalCreditNoteNumber(Store store, Terminal terminal, Status status) {
        String lastCreditNoteNumber = null;
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        S1StatusResponse s1Status;
        
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            s1Status = fiscalPrinter.getStatusS1(out, in);
            lastCreditNoteNumber = s1Status.getLastCreditNoteNumber();
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_LAST_CREDIT_NOTE_NUMBER_ERROR") + ": " + e.getMessage());
            lastCreditNoteNumber = null;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return lastCreditNoteNumber;
    }
    
    /**
     * Reads the S1 status to find the last invoice and asks the printer to reprint it; returns
     * false and fills status on any failure.
     */
    public static boolean reprintLastFiscalInvoice(Store store, Terminal terminal, Status status) {
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        S1StatusResponse s1Status;
        
        PrinterConnection conn = new PrinterConnection();
        boolean printed = false;
        
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            cancelExistingTransaction(fiscalPrinter, out, in);
            s1Status = fiscalPrinter.getStatusS1(out, in);
            // The first character of the serial-less number is dropped before it is sent; an empty
            // number makes substring throw, which is caught and reported like any other failure.
            fiscalPrinter.reprintInvoice(out, in, s1Status.getLastInvoiceNumberNoSerial().substring(1));
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_INVOICE_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return printed;
    }
    
    /**
     * Mirrors reprintLastFiscalInvoice for credit notes, using the last credit note number without
     * serial.
     */
    public static boolean reprintLastFiscalCreditNote(Store store, Terminal terminal, Status status) {
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        S1StatusResponse s1Status;
        
        PrinterConnection conn = new PrinterConnection();
        boolean printed = false;
        
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            cancelExistingTransaction(fiscalPrinter, out, in);
            s1Status = fiscalPrinter.getStatusS1(out, in);
            // Drops the first character of the credit note number the same way as the invoice
            // reprint; an empty value fails through the catch.
            fiscalPrinter.reprintCreditNote(out, in, s1Status.getLastCreditNoteNumberNoSerial().substring(1));
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_LAST_CREDIT_NOTE_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return printed;
    }
    
    /**
     * Sends the Z report command after clearing any open transaction; returns true only when no
     * exception occurs.
     */
    public static boolean printZReport(Store store, Terminal terminal, Status status) {
        boolean printed = false;
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            cancelExistingTransaction(fiscalPrinter, out, in);
            fiscalPrinter.printZReport(out, in);
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_Z_REPORT_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        return printed;
    }
    
    /**
     * Same pattern as printZReport but sends the X report command.
     */
    public static boolean printXReport(Store store, Terminal terminal, Status status) {
        boolean printed = false;
        String connectionType = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");
        com.selnoto.device.fiscal.panama.Printer fiscalPrinter = new com.selnoto.device.fiscal.panama.Printer(connectionType, url);
        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(connectionType, url, status);
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            cancelExistingTransaction(fiscalPrinter, out, in);
            fiscalPrinter.printXReport(out, in);
            printed = true;
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setException(e);
            status.setMessage(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PRINT_X_REPORT_ERROR") + ": " + e.getMessage());
            printed = false;
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return printed;
    }
    
    /**
     * Scans the store's terminals and returns true as soon as one enabled terminal has both a
     * non-empty connection type and a non-empty URL; disabled terminals are skipped, and an empty
     * terminal list gives false.
     */
    public static boolean hasFiscalPrintersConfigured(Store store) {
        boolean printersConfigured = false;
        Enumeration e = store.getTerminals();
        while (e.hasMoreElements()) {
            Terminal t = (Terminal) e.nextElement();
            if (t.isDisabled()) {
                continue;
            }
            
            String terminalConn = t.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
            String terminalUrl = t.getParam("TS_FISCAL_PRINTER_URL");

            if (terminalConn != null && !terminalConn.isEmpty()
                    && terminalUrl != null && !terminalUrl.isEmpty()) {
                        printersConfigured = true;
                        break;
            }
        }
        return printersConfigured;
    }
    
    /**
     * Checks the same two parameters through Configuration instead of per terminal; both must be
     * non-null and non-empty for true.
     */
    public static boolean hasFiscalPrinterConfigured() {
        boolean printersConfigured = false;
            
        String connection = Configuration.getParam("TS_FISCAL_PRINTER_CONNECTION_TYPE");
        String url = Configuration.getParam("TS_FISCAL_PRINTER_URL");

        if (connection != null && !connection.isEmpty() 
                && url != null && !url.isEmpty()) {
            printersConfigured = true;
        }
        
        return printersConfigured;
    }
    
    /**
     * Resolves the printer tax code for one item: zero item tax gives ITEM_TAX_EXEMPT, otherwise
     * each order tax with a non-zero share for the item is counted and mapped through the store
     * tax's id to a TS_FISCAL_PRINTER_TAX_ parameter.
     */
    private static String getTax (com.selnoto.MainSelection selection, CustomerOrder order, Store store, Terminal terminal) throws Exception {
        String taxNumber = null;
        int taxCount = 0;
        //Why tax isn't set at selection level instead of tax selection level?
        if (selection.getTax() == 0) {
            taxNumber = ITEM_TAX_EXEMPT;
        } else {
            // When several taxes apply, taxNumber keeps the code from the last one that resolved,
            // but taxCount still records every applying tax for the check below.
            for (com.selnoto.CustomerOrderTax tax: order.getTaxes()) {
                if (selection.getTax(tax) != 0) {
                    taxCount++;
                    Tax storeTax = (Tax) store.getTax(tax.getName());
                    // A tax not found in the store still counts toward taxCount but leaves
                    // taxNumber unchanged, so a single unmatched tax ends in the missing-tax
                    // exception.
                    if (storeTax != null) {
                        taxNumber = Configuration.getParam("TS_FISCAL_PRINTER_TAX_" + storeTax.getId());
                    }
                }
            }
        }
        
        // The missing-code check runs first, so an item with two taxes and no mapped code reports
        // missing tax information rather than multiple taxes.
        if (taxNumber == null || taxNumber.isEmpty()) {
            throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_NO_TAX_INFORMATION_FOUND") + ": " + selection.getName());
        } else if (taxCount > 1) {
            throw new Exception(selection.getName() + " " + ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_ITEM_MULTIPLE_TAXES"));
        }
        return taxNumber;
    }
    
    /**
     * Does nothing for a null customer; otherwise registers the card number and then sends each
     * non-empty detail as a numbered extra line.
     */
    private static void addCustomerInformation(OutputStream out, InputStream in, com.selnoto.device.fiscal.panama.Printer fiscalPrinter, Store store, Customer customer) throws Exception {
        if (customer != null) {
            // Lines are numbered only for fields actually sent, so they stay consecutive: with
            // just a name and a state present, they go out as lines "1" and "2".
            int lineCounter = 0;
            if (customer.getCardNumber(store) != null && !customer.getCardNumber(store).isEmpty()) {
                // The card number is sent through registerClient and does not use a line number.
                fiscalPrinter.registerClient(out, in, customer.getCardNumber(store));
            }
            
            if (customer.getFullName() != null  && !customer.getFullName().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getFullName());
            }
            
            if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getAddress());
            }
            
            if (customer.getPostalCode() != null && !customer.getPostalCode().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getPostalCode());
            }
            
            if (customer.getState()!= null && !customer.getState().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getState());
            }
            
            if (customer.getHomeNumber() != null && !customer.getHomeNumber().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getHomeNumber());
            }
            
            if (customer.getCellNumber() != null  && !customer.getCellNumber().isEmpty()) {
                lineCounter++;
                fiscalPrinter.additionalCustomerInformation(out, in, String.valueOf(lineCounter), customer.getCellNumber());
            }
        }
    }
    
    /**
     * Sends an item's complimentary amount as a discount left-padded with zeros to nine
     * characters; a zero amount sends nothing.
     */
    private static void addComplimmentary (com.selnoto.device.fiscal.panama.Printer fiscalPrinter, OutputStream out, InputStream in, com.selnoto.MainSelection selection) throws Exception {
        if (selection.getComplimentaryAmount() != 0) {
            fiscalPrinter.discountAmount(out, in, Formatter.lpad(String.valueOf(selection.getComplimentaryAmount()), '0', 9));
        }
    }
    
    /**
     * When the order has discounts, the subtotal is requested once and then each discount amount
     * is sent, left-padded with zeros to nine characters.
     */
    private static void addDiscounts (com.selnoto.device.fiscal.panama.Printer fiscalPrinter, OutputStream out, InputStream in, CustomerOrder order) throws Exception {
        if (order.getDiscountCount() > 0) {
            fiscalPrinter.showSubtotal(out, in);
            for (com.selnoto.CustomerOrderDiscount discount :  order.getDiscounts()) {
                fiscalPrinter.discountAmount(out, in, Formatter.lpad(String.valueOf(discount.getAmount()), '0', 9));
            }
        }
    }
    
    /**
     * Sends each non-void payment with the printer payment code mapped from its type through a
     * TS_FISCAL_PRINTER_PAYMENT_TYPE_ parameter.
     */
    private static void addPayments (com.selnoto.device.fiscal.panama.Printer fiscalPrinter, OutputStream out, InputStream in, CustomerOrder order) throws Exception {
        for (com.selnoto.Payment payment:  order.getPayments()) {
            if (!payment.isVoid()) {
                String meanOfPayment = Configuration.getParam("TS_FISCAL_PRINTER_PAYMENT_TYPE_" + payment.getType());
                // An unmapped payment type throws with that type's label, taken from the store
                // returned by Manager.getStore(), which stops the document before any later
                // payment is sent.
                if (meanOfPayment == null || meanOfPayment.isEmpty()) {
                    String [] params = {Payment.getLabel(Manager.getStore(), payment.getType())};
                    throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_PAYMENT_TYPE_NOT_SET", params));
                } else {
                    // With more than one payment on the order, each goes out as a partial payment
                    // carrying its subtotal padded to twelve characters; with one, a direct
                    // payment carrying no amount is sent.
                    if (order.getPaymentCount() > 1) {
                        fiscalPrinter.partialPayment(out, in, meanOfPayment, Formatter.lpad(String.valueOf(payment.getSubTotal()), '0', 12));
                    } else {
                        fiscalPrinter.directPayment(out, in, meanOfPayment);
                    }
                }
            }
        }
    }
    
    /**
     * If the first status byte shows an open fiscal transaction, sends cancel and polls the status
     * until that flag clears, throwing when the wait exceeds the configured timeout.
     */
    private static void cancelExistingTransaction(com.selnoto.device.fiscal.panama.Printer fiscalPrinter, OutputStream out, InputStream in) throws Exception {
        StatusResponse statusResponse = fiscalPrinter.readStatus(out, in);
        // Timeout in milliseconds, default "5000" when the parameter is unset; a non-numeric value
        // makes parseLong throw, which fails the caller's operation.
        long cancelTimeout = Long.parseLong(Configuration.getParam("TS_FISCAL_PRINTER_CANCEL_TRANSACTION_TIMEOUT", "5000"));
        // OR-ing the flag into the byte and comparing with the byte is true only when every bit of
        // IN_FISCAL_TRANSACTION is already set.
        if ((statusResponse.getResponse()[0] | StatusResponse.IN_FISCAL_TRANSACTION) == statusResponse.getResponse()[0]) {
            fiscalPrinter.cancel(out, in);
            statusResponse = fiscalPrinter.readStatus(out, in);
            // The timeout is measured from after the first post-cancel status read, not from the
            // start of the method.
            Date loopStartTime = new Date();
            while ((statusResponse.getResponse()[0] | StatusResponse.IN_FISCAL_TRANSACTION) == statusResponse.getResponse()[0]) {
                if ((System.currentTimeMillis() - loopStartTime.getTime()) > cancelTimeout) {
                    // The message carries the printer's last status text so the stuck state can be
                    // seen by the user.
                    throw new Exception(ResourceBundle.getInstance().getString("FISCAL_PRINTER_PANAMA_CANCEL_TRANSACTION_FAIL") + ": " + statusResponse.getStatus());
                }
                statusResponse = fiscalPrinter.readStatus(out, in);
            }
        }
    }
}
