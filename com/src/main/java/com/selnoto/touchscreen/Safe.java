/*
 * Records cash moving into and out of the safe, per currency code. User and tip-pool cash-outs
 * gather the cash due per currency and attach any denomination breakdown to the store currency.
 * They hand both maps to addDepositWithdrawal, which records each currency through inherited
 * overloads, fires an event per record and schedules one store save. Drawer cash-ins and cash-outs
 * record the drawer's denomination breakdowns directly, cash-ins with negated counts. getReport
 * renders the held breakdown as printable lines of charsPerLine width.
 */
package com.selnoto.touchscreen;

import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class Safe extends com.selnoto.Safe implements SettableId {
    
    public Safe(long id) {
        this.id = id;
    }
    
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    public void resetUpdated() {
        this.updated = false;
    }
    
    /**
     * Adds one cash-out to a running per-currency total held in the caller's map. The
     * store-currency cash due is added to any existing entry, a missing entry counting as 0, and
     * is skipped when zero. Each foreign code adds its cash tendered, even when that is zero.
     * Example: a map holding 500 for the cash-out's currency plus a cash due of 200 leaves 700.
     */
    public static void plus(Store store, CashInOut cashInOut, TreeMap<String, Long> depositWithdrawalByCurrencyCode) {
        // Boolean.parseBoolean treats anything but "true", ignoring case, as false. A missing
        // parameter therefore turns both payout options off.
        long cashDue = cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        if (cashDue != 0) {
            Long dw = depositWithdrawalByCurrencyCode.get(cashInOut.getCurrencyCode());
            depositWithdrawalByCurrencyCode.put(cashInOut.getCurrencyCode(), (dw == null ? 0 : dw.longValue()) + cashDue);
        }
        
        // fct = foreign currency totals
        for (String code : cashInOut.getForeignCurrencyCodes()) {
            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cashInOut.getForeignCurrencyTotals(code);
            if (fct != null) {
                Long dw = depositWithdrawalByCurrencyCode.get(code);
                depositWithdrawalByCurrencyCode.put(code, (dw == null ? 0 : dw.longValue()) + fct.getCashTendered());
            }
        }
    }
    
    /**
     * With breakdowns required but none given, a prompt is raised through status and nothing is
     * recorded. The prompt uses the store currency for every code. Supplied breakdowns are looked
     * up per code; a code with none supplied (foreign cash tendered beside the counted store cash)
     * is recorded by its amount. Events fire only for records made, and the store is saved once
     * after the loop.
     */
    public void addDepositWithdrawal(Store store, Terminal terminal, User user, User forcedBy, TreeMap<String, Long> depositWithdrawalByCurrencyCode, TreeMap<String, TreeMap<Long, Integer>> cashBreakDownByCurrencyCode, Status status) {
        for (String code : depositWithdrawalByCurrencyCode.keySet()) {
            com.selnoto.Safe.DepositWithdrawal depositWithdrawal = null;
            if (useBreakDown() && (cashBreakDownByCurrencyCode == null || cashBreakDownByCurrencyCode.get(code) != null)) {
                if (cashBreakDownByCurrencyCode == null) {
                    Application.generatePromptFor("promptForBreakDown", store.getCurrencyCode(), status);
                } else {
                    depositWithdrawal = addDepositWithdrawal(code, terminal, user, forcedBy, false, cashBreakDownByCurrencyCode.get(code));                    
                }
            } else {
                // Reached for codes without a breakdown. The amount is unboxed, so every code in
                // the map needs a non-null value.
                depositWithdrawal = addDepositWithdrawal(code, terminal, user, forcedBy, false, depositWithdrawalByCurrencyCode.get(code).longValue());
            }
            if (depositWithdrawal != null) {
                Manager.getStoreManager().fireEvent(depositWithdrawal);
            }
        }
        Manager.getStoreManager().saveStoreLater(this);
    }
    
    /**
     * Records and fires an event for every currency in the breakdown map without checking
     * useBreakDown, then schedules one save.
     */
    public void addDepositWithdrawal(TreeMap<String, TreeMap<Long, Integer>> breakDownByCurrencyCode, Store store, Terminal terminal, User user, User forcedBy) {
        for (String code : breakDownByCurrencyCode.keySet()) {
            com.selnoto.Safe.DepositWithdrawal depositWithdrawal = addDepositWithdrawal(code, terminal, user, forcedBy, false, breakDownByCurrencyCode.get(code));
            Manager.getStoreManager().fireEvent(depositWithdrawal);
        }
        Manager.getStoreManager().saveStoreLater(this);
    }    
    
    /**
     * Builds a fresh map rather than accumulating as plus does. A given breakdown is filed only
     * under the store currency, so foreign codes have none and are recorded by amount. A null
     * breakdown leaves the breakdown map null, which raises a prompt when breakdowns are required.
     * No forcing user is passed.
     */
    public void handleUserCashOut(Store store, Terminal terminal, User cashedOutBy, CashInOut cashInOut, TreeMap<Long, Integer> cashBreakDown, Status status) {
        long cashDue = cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        TreeMap<String, Long> depositWithdrawalByCurrencyCode = new TreeMap<String, Long>();
        TreeMap<String, TreeMap<Long, Integer>> cashBreakDownByCurrencyCode = null;
        if (cashDue != 0) {
            depositWithdrawalByCurrencyCode.put(cashInOut.getCurrencyCode(), cashDue);
        }
        
        // fct = foreign currency totals
        for (String code : cashInOut.getForeignCurrencyCodes()) {
            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cashInOut.getForeignCurrencyTotals(code);
            if (fct != null) {
                depositWithdrawalByCurrencyCode.put(code, fct.getCashTendered());
            }                        
        }

        if (cashBreakDown != null) {
            cashBreakDownByCurrencyCode = new TreeMap<String, TreeMap<Long, Integer>>();
            cashBreakDownByCurrencyCode.put(store.getCurrencyCode(), cashBreakDown);
        }
        addDepositWithdrawal(store, terminal, cashedOutBy, null, depositWithdrawalByCurrencyCode, cashBreakDownByCurrencyCode, status);
    }
    
    /**
     * Works as a user cash-out does, but the per-currency amounts come from the store's tip pool
     * totals for the given remote id.
     */
    public void handleTipPoolCashOut(Store store, Terminal terminal, User cashedOutBy, String tipPoolRemoteId, TreeMap<Long, Integer> cashBreakDown, Status status) {
        TreeMap<String, Long> depositWithdrawalByCurrencyCode =
                store.getTipPoolCashDueTotal(tipPoolRemoteId, Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        TreeMap<String, TreeMap<Long, Integer>> cashBreakDownByCurrencyCode = null;
        if (cashBreakDown != null) {
            cashBreakDownByCurrencyCode = new TreeMap<String, TreeMap<Long, Integer>>();
            cashBreakDownByCurrencyCode.put(store.getCurrencyCode(), cashBreakDown);
        }
        addDepositWithdrawal(store, terminal, cashedOutBy, null, depositWithdrawalByCurrencyCode, cashBreakDownByCurrencyCode, status);
    }
    
    public void handleCashDrawerCashIn(Store store, Terminal terminal, User cashedInBy, CashInOut cashInOut) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        // Copies the drawer's cash-in breakdown with every count negated, so a denomination with
        // count 3 is recorded with count -3. The drawer's own map is not changed.
        for (Long amount : cashInOut.getCashInBreakDown().keySet()) {
            Integer count = cashInOut.getCashInBreakDown().get(amount);
            breakDown.put(amount, -count.intValue());
        }
        com.selnoto.Safe.DepositWithdrawal depositWithdrawal = addDepositWithdrawal(cashInOut.getCurrencyCode(), terminal, cashedInBy, null, false, breakDown);
        // Here the save is scheduled before the event fires, the reverse of the other paths.
        Manager.getStoreManager().saveStoreLater(this);
        Manager.getStoreManager().fireEvent(depositWithdrawal);
    }
    
    public void handleCashDrawerCashOut(Store store, Terminal terminal, User cashedOutBy, CashInOut cashInOut) {
        // Records the drawer's per-currency cash-out breakdown with its counts as given.
        addDepositWithdrawal(cashInOut.getCashOutBreakDownByCurrencyCode(), store, terminal, cashedOutBy, null);
    }

    /**
     * Lists each currency held in the inherited breakdown: one line per denomination, then a
     * right-aligned total from getTotal. The header date is the current time.
     */
    public ArrayList<String> getReport(int charsPerLine) {        
        ArrayList<String> result = new  ArrayList<String>();
        result.add("--- SAFE REPORT ---");
        result.add("");
        result.add(Formatter.formatDate(new Date()));
        result.add("");
        result.add("Safe: " + getName());
        
        for (String code : breakDown.keySet()) {
            TreeMap<Long, Integer> cashBreakDown = breakDown.get(code);
            result.add("");
            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add(code + " BREAK DOWN:");
            result.add("");
            
            Iterator<Long> cashsetKeys = cashBreakDown.keySet().iterator();
            
            String line;
            Long amount;
            int count;
            while (cashsetKeys.hasNext()) {
                amount = cashsetKeys.next();
                count = cashBreakDown.get(amount).intValue();
                line = Formatter.rpad(Integer.toString(count), ' ', 5);
                line += "x";
                line += Formatter.lpad(Formatter.formatAmount(amount), ' ', 10) + " = ";
                // The product is computed as a long. It is padded to whatever width of
                // charsPerLine is left after the count, "x" and unit amount, so the line totals
                // align at the right edge.
                line += Formatter.lpad(Formatter.formatAmount(count * amount), ' ', charsPerLine - line.length());
                result.add(line);
            }
            result.add("");
            result.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(getTotal(code)), ' ', 12), ' ', charsPerLine));            
        }        
        return result;
    }    
    
}
