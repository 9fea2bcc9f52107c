/*
 * Opens a cash drawer and checks drawer limits and funds for the touchscreen. openDrawer picks a
 * route from the terminal's drawer link URL. "-1" uses the payment terminal client or a native
 * drawer. A single character is sent to an Epson T88 printer as the drawer pin. isLimitReached and
 * isAvailable compare the store's calculated cash-out amount with configured limits or a requested
 * amount and report through the given Status. handleUserCashOut checks funds, records petty cash
 * per currency, then opens the drawer.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;

public class CashDrawer extends com.selnoto.CashDrawer {
    
    protected CashDrawer() {
        super();
    }
    
    protected CashDrawer(long id) {
        super();
        this.id = id;
    }
    
    /**
     * Uses a fresh Status, so any error message is discarded.
     */
    public void openDrawer(Terminal terminal) {
        openDrawer(terminal, new Status());
    }

    /**
     * Does nothing in demo mode, when the terminal has no drawer link, or when the URL matches
     * neither case. Failures are logged and reported as the OPEN_DRAWER_ERROR message on status
     * rather than thrown.
     */
    public void openDrawer(Terminal terminal, Status status) {
        if (!Selnoto.isDemoMode()) {
            Terminal.TerminalCashDrawer tc = terminal.getTerminalCashDrawer(this);
            if (tc != null && tc.getUrl() != null && tc.getUrl().equals("-1")){
                if (terminal.getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()) != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).supportsOpenDrawer()) {
                    try {
                        status = Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).openDrawer();
                        // The error flag is cleared only after the client's openDrawer returns
                        // without throwing.
                        status.setError(false);
                    } catch(Exception ex) {
                        Log.e(ex);
                        status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                    }
                } else {
                    // Native fallback: an unsupported native drawer is skipped quietly. Only a
                    // failed open on a supported drawer sets the error message.
                    com.selnoto.one.pax.CashDrawer cashDrawer = NativeLookup.create(com.selnoto.one.pax.CashDrawer.class);
                    if (cashDrawer.isSupported() && !cashDrawer.openDrawer()) {
                        status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                    }
                }
            } else if (tc != null && tc.getUrl() != null && tc.getUrl().length() == 1) {
                // The local terminal uses its configured connection type; any other terminal is
                // reached over TCP/IP.
                String connectionType = Manager.getTerminal().getId() == terminal.getId() ? Configuration.getPrinterConnectionType() : "TCP/IP";

                PrinterConnection conn = new PrinterConnection();
                ResourceBundle resource = Selnoto.getResourceBundle();
                String printerUrl;
                if (Manager.getTerminal().getId() == terminal.getId()) {
                    printerUrl = Configuration.getPrinterUrl();
                } else {
                    // A remote terminal's TS_PRINTER_URL is used only when its printer is set to
                    // TCP/IP. Otherwise the terminal's host on port 9100 is used, so network name
                    // "pos2" gives "pos2:9100".
                    String localPrinterConnType = Configuration.getParam(terminal, Manager.getStore(), "TS_PRINTER_CONNECTION_TYPE");
                    if (localPrinterConnType != null && localPrinterConnType.equals("TCP/IP")) {
                        printerUrl = Configuration.getParam(terminal, Manager.getStore(), "TS_PRINTER_URL");
                    } else {
                        printerUrl = terminal.getNetworkName() + ":9100";
                    }
                }

                try {
                    conn.connect(connectionType, printerUrl);
                    OutputStream out = conn.getOutputStream();
                    com.selnoto.device.Printer printer = conn.getPrinter();

                    // Only Epson T88 printers get the drawer command, after '@' is escaped twice.
                    // Other printer types are connected and closed with no effect.
                    if (printer instanceof EpsonT88) {
                        printer.escape(out, '@');
                        printer.escape(out, '@');
                        ((EpsonT88) printer).openDrawer(out, tc.getUrl().charAt(0));
                    }

                } catch (Exception e) {
                    Log.e(e);
                    status.setMessage(resource.getString("OPEN_DRAWER_ERROR"));
                } finally {
                    // The connection is closed in every case; a failure to close is only logged.
                    try {
                        conn.close();
                    } catch (Exception ignore) {
                        Log.e(ignore);
                    }
                }
            }
        }
    }
    
    /**
     * Only the payment's own drawer is checked; a payment with no drawer never reaches the limit.
     */
    public static boolean isCashLimitReached(Store store, Payment p, boolean checkLimitWarning, Status status) {
        boolean limitReached = false;
        if (p.getCashDrawer() != null) {
            limitReached = ((CashDrawer)p.getCashDrawer()).isLimitReached(store, checkLimitWarning, status);
        }    
        return limitReached;
    }
    
    public boolean isLimitReached(Store store, boolean checkLimitWarning, Status status) {
        boolean limitReached = false;
        
        // A value of -1, the default, disables a threshold; the warning is skipped unless
        // checkLimitWarning is true.
        long limitWarning = (checkLimitWarning ? Configuration.getLongParam("TS_CASH_DRAWER_LIMIT_WARNING", -1) : -1);
        long limit = Configuration.getLongParam("TS_CASH_DRAWER_LIMIT", -1);
        if (limitWarning != -1 || limit != -1) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            Long calculatedCashOutAmount = store.getCalculatedCashOutAmount(this, Manager.getOrderManager());
            if (calculatedCashOutAmount != null) {
                // Reaching the hard limit returns true with a message; reaching only the warning
                // sets a message but returns false. With limit 50000, warning 40000 and 45000
                // calculated, the result is the warning message and false. A null total skips both
                // checks.
                if (limit != -1 && calculatedCashOutAmount >= limit) {
                    limitReached = true;
                    status.setMessage(resource.getString("CASH_DRAWER_LIMIT_REACHED"));
                } else if (limitWarning != -1 && calculatedCashOutAmount >= limitWarning) {
                    status.setMessage(resource.getString("CASH_DRAWER_LIMIT_WARNING_REACHED"));
                }
            }
        }
        
        return limitReached;
    }

    /**
     * Returns true when the calculated cash-out amount covers amount. Otherwise it marks status as
     * an error and sets a message.
     */
    public boolean isAvailable(UIRequestEventMessage requestEventMessage, Store store, User user, long amount, Status status) throws Exception {
        boolean available = false;
        Long calculatedCashOutAmount = store.getCalculatedCashOutAmount(this, Manager.getOrderManager());
        if (calculatedCashOutAmount != null && calculatedCashOutAmount >= amount) {
            available = true;
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();        
            String message = null;
            // Users granted CASH_OUT_CASH_DRAWER_VIEW see the shortfall. For example, amount 3000
            // against 1200 shows 1800, and a null total counts as 0.
            if (requestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER_VIEW", status)) {
                String[] params = { Formatter.formatAmount(amount - (calculatedCashOutAmount != null ? calculatedCashOutAmount : 0L)) };
                message = resource.getString("CASH_DRAWER_NOT_ENOUGH_FUNDS_SHORT_X", params);
            } else {
                message = resource.getString("CASH_DRAWER_NOT_ENOUGH_FUNDS");
            }
            status.setError(true);
            status.setMessage(message);
        }
        return available;
    }

    public boolean handleUserCashOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User cashedOutBy, CashInOut cashInOut, Status status) throws Exception {
        boolean handled = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        long cashDue = cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        boolean ignoreNotEnoughFunds = Boolean.parseBoolean(store.getParam("CASH_OUT_USER_IGNORE_NOT_ENOUGH_FUNDS"));
        // A negative cashDue means the drawer pays out, so it must hold -cashDue unless
        // CASH_OUT_USER_IGNORE_NOT_ENOUGH_FUNDS is true. On a shortfall it returns false, with
        // status set by isAvailable, and records nothing.
        if (cashDue < 0 && !ignoreNotEnoughFunds && !isAvailable(requestEventMessage, store, cashedOutBy, -cashDue, status)) {
            return handled;
        }
        store.addPettyCash(this, cashedOutBy, terminal, cashDue, cashInOut.getUser().getName(), resource.getString("USER_CASH_OUT_PETTY_CASH_TYPE"), false, cashInOut.getCurrencyCode());
        // Each foreign currency that has totals gets its own entry: its tendered cash, recorded as
        // negative.
        for (String code : cashInOut.getForeignCurrencyCodes()) {
            CashInOut.ForeignCurrencyCashOutTotals fct = cashInOut.getForeignCurrencyTotals(code);
            if (fct != null) {
                store.addPettyCash(this, cashedOutBy, terminal, -fct.getCashTendered(), cashInOut.getUser().getName(), resource.getString("USER_CASH_OUT_PETTY_CASH_TYPE"), false, code);
            }
        }
        // The drawer opens only after all petty cash entries are added; the status of the open is
        // not returned.
        openDrawer(terminal);
        handled = true;
        return handled;
    }
    
    /**
     * Identity equality: two drawer objects are equal only if they are the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

}
