package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.UserManager;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Touchscreen-side store. It carries the attendance and cash-in/out operations, and it also serves
 * as the user, permission, trusted-host and key-store manager.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager {
    
    /**
     * Runs under the attendance lock, and a null argument is ignored. When a user's last
     * attendance is removed, the user's key is removed too, so the map never keeps an empty set.
     */
    public void remove(Attendance a) {
        synchronized(getAttendanceLock()) {
            if(a != null) {
                TreeSet<com.selnoto.Attendance> list = attendance.get(a.getUser());
                if(list != null) {
                    list.remove(a);
                    if(list.isEmpty()) {
                        attendance.remove(a.getUser());
                    }
                }
            }
        }
    }

    /**
     * Returns the store's own vector rather than a copy, so changes made by callers act on the
     * store's cash-in/out list.
     */
    public Vector<com.selnoto.CashInOut> getCashInOutVector() {
        return cashInOut;
    }

    /**
     * Returns true only when a cash-in was recorded. Every refusal is reported through status. The
     * order of checks is: store open, terminal has a drawer, optional synchronization, then the
     * work under the cash-in/out lock.
     */
    public boolean cashInCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, TreeMap<Long, Integer> cashInBreakDown, Status status, Safe safe, boolean synchronizeAllCashInOut) throws Exception {
        boolean cashedIn = false;
        if(isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            if(terminal.getCashDrawerCount() > 0) {
                // Passing false skips synchronization. cashOutCashDrawer does this because it has
                // already decided whether to synchronize before it calls here.
                if(!synchronizeAllCashInOut || Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                    // The "already cashed in" checks and the add happen under one lock, so two
                    // cash-ins to the same drawer cannot both see it as empty.
                    synchronized(getCashInOutLock()) {
                        boolean userCashedInToCashDrawer = isCashedIn(user, cashDrawer);
                        boolean cashDrawerCashedIn = isCashedIn(cashDrawer);
                        if(!userCashedInToCashDrawer) {
                            // A drawer's first cash-in with no breakdown does not count the float.
                            // It sets an error whose status is a promptForBreakDown map holding
                            // the store currency code, then opens the drawer so the float can be
                            // counted.
                            if(!cashDrawerCashedIn && cashInBreakDown == null) {
                                Map map = new HashMap();
                                map.put("promptForBreakDown", getCurrencyCode());
                                status.setError(true);
                                status.setStatus(new MappableMap(map));
                                cashDrawer.openDrawer(terminal, status);
                            }
                            if(status.isSuccess()) {
                                CashInOut cio = new CashInOut(this, user, batchId);
                                // A drawer that is already cashed in gives a joining user the
                                // first existing cash-in's amount and a fresh copy of its
                                // breakdown, so every user on the drawer shares one float.
                                // Otherwise the amount is the total of the supplied breakdown.
                                Vector currentCashIns = getCashedInCashInOut(cashDrawer);
                                if(currentCashIns.size() > 0) {
                                    CashInOut currentCashIn = (CashInOut)currentCashIns.elementAt(0);
                                    cio.cashIn(cashDrawer, currentCashIn.getCashInAmount(), terminal, forcedBy, new TreeMap<Long, Integer>(currentCashIn.getCashInBreakDown()));
                                    Manager.fireActivity(new ActivityEvent(38, cio));                                
                                } else {
                                    cio.cashIn(cashDrawer, CashInOut.getBreakDownTotal(cashInBreakDown), terminal, forcedBy, cashInBreakDown);
                                    Manager.fireActivity(new ActivityEvent(25, cio));                                
                                }
                                add(cio);
                                // cashDrawerCashedIn was read before add, so the safe is only told
                                // about the drawer's first cash-in. forcedBy, when present, is
                                // reported as the acting user.
                                if(safe != null && !cashDrawerCashedIn) {
                                    safe.handleCashDrawerCashIn(this, terminal, (forcedBy == null ? user : forcedBy), cio);
                                }
                                Manager.getStoreManager().saveStoreLater(cio);
                                // The report prints only when a breakdown was supplied.
                                if(cashInBreakDown != null) {
                                    cio.printCashDrawerReport(orderManager, false, status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                }
                                Manager.getStoreManager().fireEvent(cio);
                                status.setStatus(cio);
                                cashedIn = true;
                            }
                        } else {
                            String p[] = { user.getName(), cashDrawer.getName() };
                            String message = resource.getString("ALREADY_CASHED_IN", (Object[])p);
                            status.setError(true);
                            status.setMessage(message);
                        }
                    }
                }
            } else {
                String p[] = { terminal.getName() };
                String message = resource.getString("NO_CASH_DRAWER_CONNECTED", (Object[])p);
                status.setError(true);
                status.setMessage(message);
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return cashedIn;
    }
    
    /**
     * Checks that the drawer may be cashed out and opens it, without recording anything. It
     * returns true only once the drawer has been opened. If the synchronization check fails,
     * status holds only what those calls set.
     */
    public boolean preCashOutCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, Status status) throws Exception {
        boolean preCashedOut = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
        boolean forceCashOutUsers = Boolean.parseBoolean(getParam("CASH_OUT_LAST_CASH_DRAWER_FORCE_CASH_OUT_USERS"));
        if(isOpen()) {
            // && binds tighter than ||, so the configuration flag alone skips all three checks.
            // Otherwise the checks run left to right, and each later check runs only if the
            // earlier one passed.
            if(Configuration.isCashInOutDoNotVerifySynch() || !Manager.getStoreManager().hasUpdatesPending(true, status) && Manager.getOrderManager().confirmIsOrdersSynchronized(status) && Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                Vector usersNotCashedOut = getUsersNotCashedOut();
                int cashedInCashDrawerCount = cashedInCashDrawerCount();
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders();
                // Cashing out the last cashed-in drawer (count 0 or 1) is refused while users are
                // not cashed out or any order is open. This applies only when both parameters are
                // true. The open-orders message takes precedence.
                if(cashOutUserAutoPettyCash && (!usersNotCashedOut.isEmpty() || hasOpenOrders) && (cashedInCashDrawerCount <= 1) && forceCashOutUsers) {
                    String message = null;
                    if(hasOpenOrders) {
                        message = resource.getString("OPEN_ORDERS_CONFIRM");
                    } else {
                        message = resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT");
                    }
                    status.setError(true);                    
                    status.setMessage(message);
                } else {
                    CustomerOrder openOrder = orderManager.hasOpenOrders(cashDrawer);
                    if(openOrder == null) {
                        cashDrawer.openDrawer(terminal, status);
                        preCashedOut = true;
                    } else {
                        String p[] = { openOrder.getName() };
                        String message = resource.getString("CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS", (Object[])p);
                        status.setError(true);
                        status.setMessage(message);
                    }
                }
            } 
        } else {
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return preCashedOut;
    }

    /**
     * Runs in rounds. A call without a breakdown opens the drawer and answers with a
     * promptForBreakDown status that carries the calculated amounts. The call that brings the
     * counts records the cash-out. Returns true only when a cash-out was recorded.
     */
    public boolean cashOutCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, OrderManager orderManager, User forcedBy, boolean cashOutUser, Status status) throws Exception {
        boolean cashedOut = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
        boolean forceCashOutUsers = Boolean.parseBoolean(getParam("CASH_OUT_LAST_CASH_DRAWER_FORCE_CASH_OUT_USERS"));
        if(isOpen()) {
            CashDrawer cashDrawer = (CashDrawer)getCashDrawer(cashOutCashDrawer.getCashDrawer());
            Map<String, Integer> cashOutCountByCurrencyCode = cashOutCashDrawer.getCashOutCountByCurrencyCode();
            Map<String, Long> cashOutAmountByCurrencyCode = cashOutCashDrawer.getCashOutAmountByCurrencyCode();
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = cashOutCashDrawer.getCashOutBreakDownByCurrencyCode();
            ArrayList<String> currencyCodes = new ArrayList<>(getCurrencyCodes());
            // a single count of -1 for the store currency marks a postponed cash out
            boolean postpone = (cashOutCountByCurrencyCode != null && cashOutCountByCurrencyCode.size() == 1 && cashOutCountByCurrencyCode.get(getCurrencyCode()) != null && cashOutCountByCurrencyCode.get(getCurrencyCode()).intValue() == -1);
            // currencyCodes ends up holding the store currencies that still have no counted
            // breakdown. An empty list means every currency was counted.
            if(cashOutBreakDownByCurrencyCode != null) {
                for(String currencyCode : cashOutBreakDownByCurrencyCode.keySet()) {
                    currencyCodes.remove(currencyCode);
                }
            }
            
            // Synchronization is verified only when none of these hold: the ignore flag, a
            // breakdown already supplied, or the configuration override. In practice that is the
            // first round.
            if(cashOutCashDrawer.isIgnoreCashOutLastCashDrawer() || cashOutCashDrawer.getCashOutBreakDownByCurrencyCode() != null || Configuration.isCashInOutDoNotVerifySynch() || !Manager.getStoreManager().hasUpdatesPending(true, false, status) && Manager.getOrderManager().confirmIsOrdersSynchronized(status) && Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                Vector usersNotCashedOut = getUsersNotCashedOut();
                int cashedInCashDrawerCount = cashedInCashDrawerCount();
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders();
                if(cashOutUserAutoPettyCash && (!usersNotCashedOut.isEmpty() || hasOpenOrders) && (cashedInCashDrawerCount <= 1) && forceCashOutUsers) {
                    String message = null;
                    if(hasOpenOrders) {
                        message = resource.getString("OPEN_ORDERS_CONFIRM");
                    } else {
                        message = resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT");
                    }
                    status.setError(true);                    
                    status.setMessage(message);
                } else if(!cashOutCashDrawer.isIgnoreCashOutLastCashDrawer() && cashOutUserAutoPettyCash && !usersNotCashedOut.isEmpty() && (cashedInCashDrawerCount == 1)) {
                    Application.generatePromptFor("promptYesNo", "ignoreCashOutLastCashDrawer", status);
                    status.setMessage(resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT_CONFIRM"));
                } else {
                    CustomerOrder openOrder = orderManager.hasOpenOrders(cashDrawer);
                    if(openOrder == null) {
                        Safe safe = (cashOutCashDrawer.getSafe() == null ? null : (Safe)getSafe(cashOutCashDrawer.getSafe().longValue()));
                        CashInOut cio = null;
                        Map<String, Long> calculatedCashOutAmountsByCurrencyCode = new HashMap<>();
                        boolean cashIn = false;
                        // A user not cashed in to this drawer is cashed in first, with no
                        // synchronization, so the cash-out has a record to close. On a drawer not
                        // yet cashed in, that call sets a breakdown prompt instead.
                        synchronized(getCashInOutLock()) {
                            cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);
                            if(cio == null) {
                                cashIn = true;
                            }
                        }
                        if(cashIn) {
                            cashInCashDrawer(user, terminal, cashDrawer, orderManager, forcedBy, null, status, safe, false);                        
                        }                            
                        if(status.isSuccess()) {
                            // preCashOut runs and is then undone only to read the calculated
                            // amounts, for the store currency and for each foreign currency in
                            // store history. If it throws, the run is undone and cio is cleared,
                            // so nothing is recorded.
                            synchronized(getCashInOutLock()) {                                                                
                                cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);                                
                                if(cio != null) {
                                    autoDeassignAllCashIns(user, forcedBy, terminal, cashDrawer, user, false, status);                                    
                                    try {
                                        cio.preCashOut(orderManager, cashDrawer);
                                        calculatedCashOutAmountsByCurrencyCode.put(cio.getCurrencyCode(), cio.getCalculatedCashOutAmount());
                                        if(getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cio.getForeignCurrencyTotals(code);
                                                if(fct != null) {
                                                    calculatedCashOutAmountsByCurrencyCode.put(code, fct.getCalculatedCashOutAmount());
                                                }
                                            }
                                        }
                                        cio.undoPreCashOut();
                                    } catch(Exception e) {
                                        Log.e(e);
                                        cio.undoPreCashOut();
                                        cio = null;
                                    }
                                }                                
                            }                                                                
                        }
                        if(cio != null) {
                            // With Tidel, no breakdown prompt is shown. The drawer opens only when
                            // CASH_OUT_USER_CASH_OUT_DRAWER is false, and the cash-out is recorded
                            // with count -1, amount 0 and no breakdown.
                            if(Configuration.useTidel(this)) {
                                if(!Boolean.parseBoolean(getParam("CASH_OUT_USER_CASH_OUT_DRAWER"))) {
                                    ((CashDrawer)cio.getCashDrawer()).openDrawer(terminal, status);
                                }
                            } else if(!postpone && !currencyCodes.isEmpty()) {
                                ((CashDrawer)cio.getCashDrawer()).openDrawer(terminal, status);
                                // The store currency is moved to the front so it is prompted
                                // first. For example, with store currency USD, [CAD, USD] becomes
                                // [USD, CAD].
                                if(currencyCodes.contains(getCurrencyCode())) {
                                    currencyCodes.remove(getCurrencyCode());
                                    currencyCodes.add(0, getCurrencyCode());
                                }
                                // The flags added below go into this prompt's map. Clearing cio
                                // afterwards stops this round from recording anything.
                                Application.generatePromptFor("promptForBreakDown", currencyCodes, status);
                                if(user.isGranted("CASH_OUT_CASH_DRAWER_POSTPONE") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_POSTPONE")) {
                                    ((MappableMap)status.getStatus()).getMap().put("allowPostpone", true);
                                }
                                if(Boolean.parseBoolean(getParam("CASH_OUT_MISMATCH_ALLOWED"))) {
                                    ((MappableMap)status.getStatus()).getMap().put("mismatchAllowed", true);
                                }
                                if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) {
                                    ((MappableMap)status.getStatus()).getMap().put("verifyAmount", true);
                                }
                                // Calculated amounts are sent as strings keyed by currency code.
                                Map<String, String> calculatedAmountsByCurrencyCode = new HashMap<>();
                                for(Map.Entry<String, Long> entry : calculatedCashOutAmountsByCurrencyCode.entrySet()) {
                                    calculatedAmountsByCurrencyCode.put(entry.getKey(), entry.getValue().toString());
                                }
                                ((MappableMap)status.getStatus()).getMap().put("calculatedCashOutAmount", calculatedAmountsByCurrencyCode);
                                cio = null;
                            }
                        }
                        // The pre-cash-out runs again under the lock, and this time it is kept and
                        // followed by the cash-out.
                        if(cio != null) {
                            synchronized(getCashInOutLock()) {                                                                
                                try {
                                    cio.preCashOut(orderManager, cashDrawer);
                                    if(!postpone) {
                                        if(getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                                Integer foreignCurrencyCashOutCount = cashOutCountByCurrencyCode.get(code);
                                                Long foreignCurrencyCashOutAmount = cashOutAmountByCurrencyCode.get(code);
                                                TreeMap<Long, Integer> foreignCurrencyCashOutBreakDown = cashOutBreakDownByCurrencyCode.get(code);                                        
                                                // For each foreign currency, a missing count, amount
                                                // or breakdown defaults to 0, 0 and an empty map.
                                                // With Tidel the values are -1, 0 and an empty map.
                                                cio.cashOutForeignCurrency(code, Configuration.useTidel(this) ? -1 : (foreignCurrencyCashOutCount == null ? 0 : foreignCurrencyCashOutCount.intValue()), Configuration.useTidel(this) ? 0 : (foreignCurrencyCashOutAmount == null ? 0 : foreignCurrencyCashOutAmount.longValue()), (Configuration.useTidel(this) || (foreignCurrencyCashOutBreakDown == null) ? new TreeMap<>() : foreignCurrencyCashOutBreakDown));                                        
                                            }
                                        }
                                        if(calculatedCashOutAmountsByCurrencyCode.get(cio.getCurrencyCode()).longValue() < 0 && !Configuration.useTidel(this) && (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()))) == 0) {
                                            TreeMap<Long, Integer> cashOutBreakDown = new TreeMap<>();
                                            long calculatedCashOutAmount = calculatedCashOutAmountsByCurrencyCode.get(cio.getCurrencyCode()).longValue();
                                            if(calculatedCashOutAmount < 100) {
                                                cashOutBreakDown.put(100l, (int)(calculatedCashOutAmount - (calculatedCashOutAmount % 100)) / 100);
                                            }
                                            if(calculatedCashOutAmount % 100 != 0) {
                                                cashOutBreakDown.put(1l, (int)(calculatedCashOutAmount % 100));
                                            }
                                        }
                                    }
                                    // For the store currency, postpone or Tidel records count -1,
                                    // amount 0 and a null breakdown. Otherwise the amount is the
                                    // total of the counted breakdown, not the value in
                                    // cashOutAmountByCurrencyCode.
                                    cio.cashOut(postpone || Configuration.useTidel(this) ? -1 : (cashOutCountByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : cashOutCountByCurrencyCode.get(cio.getCurrencyCode()).intValue()), postpone || Configuration.useTidel(this) ? 0 : (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()))), terminal, forcedBy, postpone || Configuration.useTidel(this) ? null : (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? new TreeMap<Long, Integer>() : cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode())));
                                    add(cio);
                                    Manager.getStoreManager().saveStoreLater(cio);
                                    // The report prints, and status carries the cash-out, only
                                    // when the user or forcedBy holds CASH_OUT_CASH_DRAWER_VIEW.
                                    if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) {
                                        cio.printCashDrawerReport(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_PRINT_DETAILS")), status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                        status.setStatus(cio);
                                    }
                                    if(Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {
                                        cio.printCashDrawerRecoverShortageReport(status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                    }
                                    if(safe != null) {
                                        safe.handleCashDrawerCashOut(this, terminal, (forcedBy == null ? user : forcedBy), cio);
                                    }
                                    Manager.getStoreManager().fireEvent(cio);
                                    Manager.fireActivity(new ActivityEvent(26, cio));
                                    cashedOut = true;
                                } catch(Exception e) {
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                            }                                                                
                        }
                    } else {
                        String p[] = { openOrder.getName() };
                        String message = resource.getString("CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS", (Object[])p);
                        status.setError(true);
                        status.setMessage(message);
                    }
                }                
            }                
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        // After a successful cash-out, the user is prompted for their own cash-out unless user
        // cash-outs are off or auto petty cash is on. The prompt map replaces any cash-out set in
        // status above.
        if(cashedOut && cashOutUser && !Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS")) && !cashOutUserAutoPettyCash && needsCashOut(user)) {
            String p[] = { user.getName() };
            Map map = new HashMap();
            map.put("promptForUserCashOut", "true");
            status.setMessage(resource.getString("CASH_OUT_USER_X_CONFIRM", (Object[])p));
            status.setStatus(new MappableMap(map));
        }
        return cashedOut;
    }

}
