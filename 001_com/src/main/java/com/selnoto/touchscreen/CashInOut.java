package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    protected Date preCashOutDate = null;
    protected Boolean newPaymentsExist = null;
    protected String newPaymentRemoteId = null;
    protected Boolean hasUnadjustedTips = null;
    protected int unadjustedTipsCount = 0;

    protected CashInOut() {
    }

    public CashInOut(Store store, User user, long batchId) {
        super(store, user, batchId);
    }

    public CashInOut(Store store, User user, long batchId, long id) {
        this(store, user, batchId);
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Records from another batch are skipped entirely: nothing is read and the object is not
        // added to the store.
        if (this.store.getBatchId() == factory.getLong(map, "batchId").longValue()) {
            Date cashOutDate = factory.getDate(map, "cashOutDate");
            Integer tipPoolWeight = factory.getInteger(map, "tipPoolWeight");
            // Logic to determine if updated flag should be honored
            boolean isUpdated = factory.getBoolean(map, "updated");
            // Captured before super.read so it holds the local flag, not the incoming one.
            // getCashOutDate and getTipPoolWeight below are read before the read for the same
            // reason, so they can be compared with the incoming values.
            boolean wasUpdated = isUpdated();
            boolean resetUpdated = false;
            // resetUpdated is only set inside this branch, so this method never clears the flag on
            // a record that was cashed in or out on this terminal before the read.
            if (!isCashedInOutOn(Manager.getTerminal())) { // Not cashed in/out on this terminal
				// Clear when the incoming copy is not marked updated and the local record is still
				// cashed in. Also clear when the incoming copy is cashed out and either a tip pool
				// with non-zero weight is active or the drawer cash-out is postponed.
				if (getCashOutDate() == null // Cashed in
                    || cashOutDate != null && isActiveTipPool() && tipPoolWeight != null && tipPoolWeight != 0
                    || cashOutDate != null && isCashDrawerCashOutPostponed()) {
                    if (!isUpdated) {
                        resetUpdated = true;
                    }
                } else if (!isUpdated
                    && wasUpdated && getCashOutDate() != null
                    && cashOutDate != null
                    && (!hasTipPool() || !isTipPoolTimeBased()
                        || getTipPoolWeight() != 0 && getTipPoolWeight() == tipPoolWeight)) {
                    resetUpdated = true;
                }
			}
            // The flag decisions are applied after this read, so they override whatever the map
            // set.
            super.read(factory, map);
            this.store.add(this);
            // Evaluated after the read, so it uses the terminals just loaded. When it holds, a
            // pending local update is kept even if a reset was chosen above.
            if (isCashedInOutOn(Manager.getTerminal()) && wasUpdated) {
                setUpdated(true);
            } else if (resetUpdated) {
                resetUpdated();
            }
        } 
    }
    
    /**
     * True when this terminal did the cash-in and no cash-out has happened yet, or when it did the
     * cash-out. Once a cash-out terminal is set, the cash-in terminal no longer counts. Terminals
     * match by id, and a null terminal never matches.
     */
    public boolean isCashedInOutOn(Terminal terminal) {
        return getCashOutTerminal() == null && getCashInTerminal() != null && terminal != null && getCashInTerminal().getId() == terminal.getId() ||
                getCashOutTerminal() != null && terminal != null && getCashOutTerminal().getId() == terminal.getId();
    }

    @Override
    public void setId(long id) {
        // -1 leaves the current id unchanged.
        if (id != -1) {
            this.id = id;
        }
    }

    @Override
    public void setDisabled(Date disabled) {
        // Only a change between null and non-null is applied and marks the record updated.
        // Replacing one date with another is ignored.
        if (disabled != null && this.disabled == null || disabled == null && this.disabled != null) {
            this.disabled = disabled;
            updated = true;
        }
    }

    @Override
    public void setDateUpdated(Date dateUpdated) {
        // A null date never clears the stored one, and this setter does not touch the updated
        // flag.
        if (dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }
    
    @Override
    public boolean equals(Object o) {
        // Identity only: two instances with the same id are different objects to equals-based
        // collections.
        return this == o;
    }

    /**
     * Clears the flag with no other change. read uses it for records cashed in or out on other
     * terminals.
     */
    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * Builds the printable drawer report as a list of lines. The store's cash in/out lock is held
     * throughout, so totals, breakdowns and petty cash entries are read together.
     */
    public ArrayList<String> getCashDrawerReport(OrderManager orderManager, boolean details, int charsPerLine, int charsPerLineSmall) {
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();

            ArrayList<String> result = new ArrayList<String>();
            Hashtable<String, String> payments = getPaymentsHashtable();
            long pettyCashTotal = getPettyCashTotal(currencyCode);
            long interimDepositTotal = getInterimDepositTotal(currencyCode);
            ArrayList<String> cashInBreakDown = getCashBreakDownString(true, charsPerLine, charsPerLineSmall);
            ArrayList<String> cashOutBreakDown = getCashBreakDownString(false, charsPerLine, charsPerLineSmall);
            // When set, the original cash-in date replaces cashInDate as the start shown in the
            // header.
            Date originalCashInDate = getOriginalCashInDate(store);

            result.add("--- CASH IN/OUT REPORT ---");
            result.add("");
            if (cashInDate != null && cashOutDate != null) {
                result.add("FROM: " + Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate)); 
                result.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                result.add(Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate));
            }
            result.add("");
            result.add(user.getName());
            if (cashDrawer != null) {
               result.add(resource.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
               result.add(resource.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            
            if (cashInBreakDown.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.addAll(cashInBreakDown);
                result.add("");                
            }

            if (payments.size() > 0) {
                // Separators around the payment lines appear only in detail mode.
                if (details) {
                    result.add(Formatter.rpad("", '=', charsPerLine));
                    result.add("");
                }

                getReport(orderManager, payments, result, details, false, charsPerLine, charsPerLineSmall);
                
                if (details) {
                    result.add("");
                }
            }
            // The next two loops write interim deposits and petty cash to the log only, not to the
            // report. Each is wrapped so an exception ends its log section without stopping the
            // report.
            if (pettyCash.get(currencyCode) != null && pettyCash.get(currencyCode).size() > 0) {
                boolean showHeader = true;
                try {
                    for (Enumeration e = pettyCash.get(currencyCode).elements(); e.hasMoreElements();) {
                        CashInOutPettyCash pc = (CashInOutPettyCash) e.nextElement();
                        if (pc.isInterimDeposit()) {
                            if (showHeader) {
                                showHeader = false;
                                Log.p("***************** INTERIM DEPOSITS: ********************");
                                Log.p("");
                                Log.p("SERVER                                   DATE     AMOUNT");
                                Log.p("  TYPE: NOTE                                            ");
                                Log.p("--------------------------------------------------------");
                            }
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            
                            Log.p(Formatter.rpad(
                                    Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                    charsPerLineSmall), ' ', charsPerLineSmall));

                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }                            
                    }
                    if (!showHeader) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositTotal), ' ', 12), ' ', charsPerLineSmall));
                        Log.p("");
                        Log.p("********************************************************");                            
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
                
                showHeader = true;
                try {
                    for (Enumeration e = pettyCash.get(currencyCode).elements(); e.hasMoreElements();) {
                        CashInOutPettyCash pc = (CashInOutPettyCash) e.nextElement();
                        if (!pc.isInterimDeposit()) {
                            if (showHeader) {
                                showHeader = false;
                                Log.p("********************* PETTY CASH: **********************");
                                Log.p("");
                                Log.p("SERVER                                   DATE     AMOUNT");
                                Log.p("  TYPE: NOTE                                            ");
                                Log.p("--------------------------------------------------------");
                            }
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            
                            Log.p(Formatter.rpad(
                                    Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                    charsPerLineSmall), ' ', charsPerLineSmall));

                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }                            
                    }
                    if (!showHeader) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(pettyCashTotal), ' ', 12), ' ', charsPerLineSmall));
                        Log.p("");
                        Log.p("********************************************************");                            
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
                
                // The printed sections iterate a sorted copy, so entries follow the natural order
                // of CashInOutPettyCash. Entries that compare equal under that order appear once.
                TreeSet<CashInOutPettyCash> treeSet = new TreeSet<CashInOutPettyCash>(pettyCash.get(currencyCode));
                showHeader = true;
                for (CashInOutPettyCash pc: treeSet) {
                    if (pc.isInterimDeposit()) {
                        if (showHeader) {
                            showHeader = false;
                            result.add(Formatter.rpad("", '=', charsPerLine));
                            result.add("");
                            result.add("INTERIM DEPOSITS:");
                            result.add("");
                            // Below 56 characters each entry is split over two lines. The wide row
                            // is 22 + 1 + 22 + 1 + 10 = 56 characters.
                            if (charsPerLineSmall < 56) {
                                result.add("SERVER" + Formatter.lpad("AMOUNT", ' ', charsPerLineSmall - 6));
                                result.add(Formatter.rpad("  DATE", ' ', charsPerLineSmall));
                                result.add(Formatter.rpad("  NOTE", ' ', charsPerLineSmall));
                                result.add(Formatter.rpad("", '-', charsPerLineSmall));
                            } else {
                                result.add("SERVER                                   DATE     AMOUNT");
                                result.add("  NOTE                                                  ");
                                result.add("--------------------------------------------------------");
                            }
                        }
                        
                        if (charsPerLineSmall < 56) {
                            // The name fills the width left after a 10-character amount, e.g. 32 +
                            // 10 for a 42-character line.
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', charsPerLineSmall - 10) + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            result.add(Formatter.rpad("  " + Formatter.formatDate(pc.getDate()), ' ', charsPerLineSmall));
                        } else {
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                        }
                        
                        // The ": " separator is added only for a non-empty type. The line is
                        // truncated, then padded to charsPerLineSmall.
                        result.add(Formatter.rpad(
                                Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                charsPerLineSmall), ' ', charsPerLineSmall));
                    }
                }
                if (!showHeader) {
                    result.add(Formatter.lpad("__________", ' ', charsPerLineSmall));
                    result.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositTotal), ' ', 12), ' ', charsPerLineSmall));
                    result.add("");
                }
                    
                showHeader = true;
                for (CashInOutPettyCash pc: treeSet) {
                    if (!pc.isInterimDeposit()) {
                        if (showHeader) {
                            showHeader = false;
                            result.add(Formatter.rpad("", '=', charsPerLine));
                            result.add("");
                            result.add("PETTY CASH:");
                            result.add("");
                            if (charsPerLineSmall < 56) {
                                result.add("SERVER" + Formatter.lpad("AMOUNT", ' ', charsPerLineSmall - 6));
                                result.add(Formatter.rpad("  DATE", ' ', charsPerLineSmall));
                                result.add(Formatter.rpad("  TYPE: NOTE", ' ', charsPerLineSmall));
                                result.add(Formatter.rpad("", '-', charsPerLineSmall));
                            } else {
                                result.add("SERVER                                   DATE     AMOUNT");
                                result.add("  TYPE: NOTE                                            ");
                                result.add("--------------------------------------------------------");
                            }
                        }
                        
                        if (charsPerLineSmall < 56) {
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', charsPerLineSmall - 10) + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            result.add(Formatter.rpad("  " + Formatter.formatDate(pc.getDate()), ' ', charsPerLineSmall));
                        } else {
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                        }
                        
                        result.add(Formatter.rpad(
                                Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                charsPerLineSmall), ' ', charsPerLineSmall));
                    }
                }
                if (!showHeader) {
                    result.add(Formatter.lpad("__________", ' ', charsPerLineSmall));
                    result.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(pettyCashTotal), ' ', 12), ' ', charsPerLineSmall));
                    result.add("");
                }
            }
            
            if (payments.size() > 0 || cashOutCount != 0) {
                // Below 42 characters per line, the separator uses the small width.
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");               
                // Order payments are what remains after deposits and petty cash, so the three
                // lines sum to Total Activity. Cash out 50000, cash in 20000, interim 5000 and
                // petty 1000 give 24000, and 24000 + 5000 + 1000 = 30000.
                com.selnoto.Reports.addLine(result, "Total Order Payments:", getCalculatedCashOutAmount() - getCashInAmount() - interimDepositTotal - pettyCashTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Interim Deposits:", interimDepositTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Petty Cash:", pettyCashTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addTotalLine(result, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Activity:", (getCalculatedCashOutAmount() - getCashInAmount()), 0, 35, charsPerLine, charsPerLineSmall);
                result.add("");                
            }
            
            if (cashOutBreakDown != null && cashOutBreakDown.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.addAll(cashOutBreakDown);
                result.add("");                
            } else if (payments.size() > 0){
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add(Formatter.rpad(resource.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + (isCashDrawerCashOutPostponed() ? " (" + resource.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', charsPerLine));
                result.add("");
                com.selnoto.Reports.addLine(result, "Calculated Total:", getCalculatedCashOutAmount(), 0, 35, charsPerLine, charsPerLineSmall);
                result.add("");
            }

            if (getForeignCurrencyCodes().size() > 0) {
                for (String code : getForeignCurrencyCodes()) {
                    ForeignCurrencyCashOutTotals foreignCurrencyTotals = getForeignCurrencyTotals(code);
                    // Overwrites the base-currency totals, which are already printed.
                    interimDepositTotal = this.getInterimDepositTotal(code);
                    pettyCashTotal = this.getPettyCashTotal(code);
                    
                    result.add(Formatter.rpad("", '=', charsPerLine));
                    result.add("");
                    result.add(Formatter.rpad("FOREIGN CURRENCY (" + code + "):", ' ', charsPerLine));
                    result.add("");
                    com.selnoto.Reports.addLine(result, "Tendered:", foreignCurrencyTotals.getCashTendered(), 0, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addLine(result, "Total Interim Deposits:", interimDepositTotal, 0, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addLine(result, "Total Petty Cash:", pettyCashTotal, 0, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addTotalLine(result, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addLine(result, "Total Activity:", foreignCurrencyTotals.getCalculatedCashOutAmount(), 0, 35, charsPerLine, charsPerLineSmall);
                    result.add("");
                
                    cashOutBreakDown = this.getCashOutBreakDownString(code, charsPerLine, charsPerLineSmall);
                    if (cashOutBreakDown != null && cashOutBreakDown.size() > 0) {
                        result.add(Formatter.rpad("", '=', charsPerLine));
                        result.add("");
                        result.addAll(cashOutBreakDown);
                        result.add("");
                    } else if (payments.size() > 0){
                        result.add(Formatter.rpad("", '=', charsPerLine));
                        result.add("");
                        result.add(Formatter.rpad(resource.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + (foreignCurrencyTotals.isCashDrawerCashOutPostponed() ? " (" + resource.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', charsPerLine));
                        result.add("");
                        com.selnoto.Reports.addLine(result, "Calculated Total:", foreignCurrencyTotals.getCalculatedCashOutAmount(), 0, 35, charsPerLine, charsPerLineSmall);
                        result.add("");
                    }                    
                }
            }
            result.add("");
            result.add("");
            result.add("------ END OF REPORT ------");
            return result;
        }
    }
    
    /**
     * Lists recovered shortage totals per currency. The result is empty when no currency has a
     * recovery breakdown.
     */
    public ArrayList<String> getCashDrawerRecoverShortageReport(int charsPerLine, int charsPerLineSmall) {
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();

            ArrayList<String> result = new ArrayList<String>();
            Date originalCashInDate = getOriginalCashInDate(store);
            boolean recoveredShortage = false;

            result.add("-- CASH IN/OUT REPORT --");
            result.add("--- RECOVER SHORTAGE ---");
            result.add("");
            if (cashInDate != null && cashOutDate != null) {
                result.add("FROM: " + Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate)); 
                result.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                result.add(Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate));
            }
            result.add("");
            result.add(user.getName());
            if (cashDrawer != null) {
               result.add(resource.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
               result.add(resource.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }

            // Uses the field currencyCode. The loop below shadows it with each foreign code.
            TreeMap<Long, Integer> breakDown = this.getCashOutRecoverShortageBreakDown(currencyCode);
            result.add("");            
            if (breakDown != null && !breakDown.isEmpty()) {
                result.add(Formatter.lpad("Recover Shortage: " + Formatter.lpad(Formatter.formatAmount(this.getBreakDownTotal(breakDown)), ' ', 12), ' ', charsPerLine));
                recoveredShortage = true;
            }                    
            for (String currencyCode : this.getForeignCurrencyCodes()) {
                breakDown = this.getCashOutRecoverShortageBreakDown(currencyCode);
                if (breakDown != null && !breakDown.isEmpty()) {
                    result.add(Formatter.lpad("Recover Shortage (" + currencyCode + "): " + Formatter.lpad(Formatter.formatAmount(this.getBreakDownTotal(breakDown)), ' ', 12), ' ', charsPerLine));
                    recoveredShortage = true;
                }
            }
            
            result.add("");
            result.add("");
            result.add("------ END OF REPORT ------");
            // Callers get an empty list rather than a report with only headers.
            if (!recoveredShortage) {
                result.clear();
            }
            return result;
        }
    }
}
