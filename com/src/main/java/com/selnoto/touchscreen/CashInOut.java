/*
 * Extends the shared cash in/out record for the touchscreen terminal: it merges synced copies
 * while keeping local changes, gathers payments and petty cash into totals at pre cash-out time,
 * and turns those totals into fixed-width text reports that the print methods send to the receipt
 * printer. The required call order is preCashOut, which gathers payments, snapshots the totals and
 * sets preCashOutDate; then any cashOutForeignCurrency calls; then cashOut, which uses that date
 * and clears it. undoPreCashOut rolls back a pending pre cash-out. The report builders hold the
 * store's cash in/out lock for their whole run. Most report sections compare totals recalculated
 * from the orders now against the stored snapshot and print the difference next to each figure.
 * The cached flags for new payments and unadjusted tips are null until first computed, are reset
 * by preCashOut, and are read lazily by isWritable, hasUnadjustedTips and getUnadjustedTipsCount.
 */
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
import java.util.Iterator;
import java.util.Vector;
import com.selnoto.util.StringUtils;
import java.util.HashMap;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Status;

/**
 * Adds pre cash-out state, the merge rules for synced records and all report and print logic to
 * the base record; the totals objects, payment maps and cash-out bookkeeping it works on are
 * inherited fields and methods.
 */
@SuppressWarnings("serial")
public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Moment preCashOut took its snapshot, or null when no pre cash-out is pending. cashOut uses
     * it as the cash-out date when no explicit date is passed and then clears it, so the recorded
     * cash-out time matches the moment the totals were computed. While it is non-null, isWritable
     * returns false, and the reports use it as the end of the order window until a real cash-out
     * date exists.
     */
    protected Date preCashOutDate = null;
    /**
     * Tri-state cache: null means never checked, FALSE and TRUE are results. preCashOut starts it
     * at FALSE and sets it to TRUE when it gathers a payment still marked new; checkForNewPayments
     * recomputes it from scratch. isWritable rescans only while it is null or TRUE, so a FALSE
     * result stays cached until something resets it.
     */
    protected Boolean newPaymentsExist = null;
    /**
     * Remote id of the first payment checkForNewPayments found still marked new; null when none
     * was found or before any check. preCashOut does not set it.
     */
    protected String newPaymentRemoteId = null;
    /**
     * Tri-state cache like newPaymentsExist: null means unknown. hasUnadjustedTips and
     * getUnadjustedTipsCount run checkForUnadjustedTips only while it is null; preCashOut and
     * undoPreCashOut set it to FALSE directly.
     */
    protected Boolean hasUnadjustedTips = null;
    /**
     * Number of payments on non-refund orders whose tip is not yet adjusted; kept in step with
     * hasUnadjustedTips by preCashOut, checkForUnadjustedTips and undoPreCashOut.
     */
    protected int unadjustedTipsCount = 0;

    /**
     * Creates a record without running the three-argument base constructor. read dereferences
     * store on its first line, so store has to be assigned before read is called on an instance
     * made this way.
     */
    protected CashInOut() {
    }

    /**
     * Opens a record for the given store, user and batch; every field specific to this class
     * starts at its declared default.
     */
    public CashInOut(Store store, User user, long batchId) {
        super(store, user, batchId);
    }

    /**
     * Assigns the id directly rather than through setId, so even -1 is stored here.
     */
    public CashInOut(Store store, User user, long batchId, long id) {
        this(store, user, batchId);
        this.id = id;
    }

    /**
     * Merges a synced copy into this record, but only when it belongs to the store's current
     * batch; a copy from any other batch is ignored without error or logging. Before the merge it
     * decides whether the local updated flag should survive, because super.read may overwrite both
     * that flag and the local dates and weights the decision compares against.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        if (this.store.getBatchId() == factory.getLong(map, "batchId").longValue()) {
            // The incoming cash-out date and tip pool weight are read from the map before
            // super.read, while getCashOutDate and getTipPoolWeight still return the local values
            // the rules below compare them with.
            Date cashOutDate = factory.getDate(map, "cashOutDate");
            Integer tipPoolWeight = factory.getInteger(map, "tipPoolWeight");
            // Logic to determine if updated flag should be honored
            boolean isUpdated = factory.getBoolean(map, "updated");
            // Local dirty flag captured before the merge, because super.read can replace it.
            boolean wasUpdated = isUpdated();
            // Set to true only when the local updated flag should be cleared after the merge.
            boolean resetUpdated = false;
            // Only records last cashed in or out on another terminal can lose their updated flag;
            // a record this terminal owns keeps its local changes.
            if (!isCashedInOutOn(Manager.getTerminal())) { // Not cashed in/out on this terminal
				// First case: locally still cashed in, or the incoming copy is cashed out while in
				// an active tip pool with a non-zero weight, or it is a postponed cash drawer
				// cash-out. If the incoming copy is not flagged updated, the local flag is cleared
				// after the merge.
				if (getCashOutDate() == null // Cashed in
                    || cashOutDate != null && isActiveTipPool() && tipPoolWeight != null && tipPoolWeight != 0
                    || cashOutDate != null && isCashDrawerCashOutPostponed()) {
                    // An incoming copy that is flagged updated leaves resetUpdated false, so the
                    // value super.read applies stands.
                    if (!isUpdated) {
                        resetUpdated = true;
                    }
                } else if (!isUpdated
                    && wasUpdated && getCashOutDate() != null
                    && cashOutDate != null
                    && (!hasTipPool() || !isTipPoolTimeBased()
                        || getTipPoolWeight() != 0 && getTipPoolWeight() == tipPoolWeight)) {
                    // Second case: both copies are cashed out, the local one is flagged updated
                    // and the incoming one is not, and no time-based tip pool weight differs. With
                    // a local weight of 3 and an incoming weight of 3 the flag is cleared; with an
                    // incoming weight of 5 it is kept.
                    resetUpdated = true;
                }
			}
            // The merge runs only after every pre-merge value above has been read.
            super.read(factory, map);
            // Registers the merged record with the store.
            this.store.add(this);
            // For a record this terminal owns, a local change is re-asserted after the merge so
            // the incoming flag cannot drop it; otherwise the flag is cleared when one of the
            // cases above asked for it.
            if (isCashedInOutOn(Manager.getTerminal()) && wasUpdated) {
                setUpdated(true);
            } else if (resetUpdated) {
                resetUpdated();
            }
        } 
    }
    
    /**
     * Tells whether the given terminal performed the latest cash in or cash out. Once a cash-out
     * terminal is recorded, only that terminal matches; before that, the cash-in terminal is
     * compared. A null terminal never matches. Example: cashed in on terminal 4 and not yet out,
     * with terminal 4 asked, gives true; after cash-out on terminal 7, terminal 4 gives false.
     */
    public boolean isCashedInOutOn(Terminal terminal) {
        return getCashOutTerminal() == null && getCashInTerminal() != null && terminal != null && getCashInTerminal().getId() == terminal.getId() ||
                getCashOutTerminal() != null && terminal != null && getCashOutTerminal().getId() == terminal.getId();
    }

    /**
     * An id of -1 is ignored, so it can never overwrite an id that is already set.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * Marks the record changed only when it flips between enabled and disabled.
     */
    @Override
    public void setDisabled(Date disabled) {
        // Changing from one non-null date to another is ignored, so the first disabled date is
        // kept; updated is set only when the null state actually flips.
        if (disabled != null && this.disabled == null || disabled == null && this.disabled != null) {
            this.disabled = disabled;
            updated = true;
        }
    }

    /**
     * Keeps the latest non-null update date; null and equal dates are ignored. Unlike setDisabled,
     * this never touches the updated flag.
     */
    @Override
    public void setDateUpdated(Date dateUpdated) {
        if (dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }
    
    /**
     * Identity equality: two record objects with the same id are never equal. The other-record
     * loops in preCashOut and reCashOutTimeBasedTipPool skip this instance with the same identity
     * test.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /**
     * Clears the dirty flag directly; read calls this after a merge when the flag should not
     * survive.
     */
    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * Builds the cash drawer report as a list of lines: header, cash-in breakdown, payment details
     * when asked, interim deposit and petty cash listings, an activity summary, the cash-out
     * breakdown and one section per foreign currency. charsPerLine sets the full width and
     * charsPerLineSmall the width of tabular blocks.
     */
    public ArrayList<String> getCashDrawerReport(OrderManager orderManager, boolean details, int charsPerLine, int charsPerLineSmall) {
        // Held for the whole build so totals, payments and petty cash read below stay consistent
        // with each other.
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();

            ArrayList<String> result = new ArrayList<String>();
            // All inputs are gathered before any line is written; the later sections reuse these
            // local values.
            Hashtable<String, String> payments = getPaymentsHashtable();
            long pettyCashTotal = getPettyCashTotal(currencyCode);
            long interimDepositTotal = getInterimDepositTotal(currencyCode);
            // Cash-in breakdown has no currency argument here and always yields at least its
            // header and total lines.
            ArrayList<String> cashInBreakDown = getCashBreakDownString(true, charsPerLine, charsPerLineSmall);
            // Empty unless a cash-out count has been recorded.
            ArrayList<String> cashOutBreakDown = getCashBreakDownString(false, charsPerLine, charsPerLineSmall);
            // When an original cash-in date is known it replaces the current one in the FROM line.
            Date originalCashInDate = getOriginalCashInDate(store);

            result.add("--- CASH IN/OUT REPORT ---");
            result.add("");
            // Both dates give a FROM/TO pair, a cash-in date alone gives one date line, and with
            // no cash-in date no date line is written.
            if (cashInDate != null && cashOutDate != null) {
                result.add("FROM: " + Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate)); 
                result.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                result.add(Formatter.formatDate(originalCashInDate == null ? cashInDate : originalCashInDate));
            }
            result.add("");
            result.add(user.getName());
            if (cashDrawer != null) {
               // Label text comes from the resource bundle, so it follows the active locale.
               result.add(resource.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
               result.add(resource.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            
            // Always true in practice, because the cash-in breakdown always contains its header
            // and total lines.
            if (cashInBreakDown.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.addAll(cashInBreakDown);
                result.add("");                
            }

            // With details off, getReport below receives false for both payments and sales and
            // adds no lines, so this section then prints nothing at all.
            if (payments.size() > 0) {
                // The rule and spacing are written only when payment detail lines will follow.
                if (details) {
                    result.add(Formatter.rpad("", '=', charsPerLine));
                    result.add("");
                }

                getReport(orderManager, payments, result, details, false, charsPerLine, charsPerLineSmall);
                
                if (details) {
                    result.add("");
                }
            }
            // Only petty cash entries in the local currency are listed; foreign currency entries
            // appear as totals in the foreign currency sections.
            if (pettyCash.get(currencyCode) != null && pettyCash.get(currencyCode).size() > 0) {
                // First pass writes interim deposits to the log, not into the report, using a
                // fixed 56-column layout whatever the printer width.
                boolean showHeader = true;
                // A failure while logging is caught and logged so the printed report is still
                // built.
                try {
                    // Walks the stored collection in its own order, unlike the printed sections
                    // below, which use a sorted set.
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
                            // Name padded to 22, date right-aligned in 22 and amount in 10, with
                            // two single spaces: 56 columns, matching the header above.
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            
                            // The colon is written only when the type is non-empty: type "" with
                            // note "Lunch" prints "  Lunch", type "Supplies" prints "  Supplies:
                            // Lunch". The text is cut and then padded to the small width.
                            Log.p(Formatter.rpad(
                                    Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                    charsPerLineSmall), ' ', charsPerLineSmall));

                            // Logs the terminal and batch of each entry; a missing terminal prints
                            // as the word null.
                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }                            
                    }
                    // The total footer is logged only when at least one entry was listed.
                    if (!showHeader) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositTotal), ' ', 12), ' ', charsPerLineSmall));
                        Log.p("");
                        Log.p("********************************************************");                            
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
                
                // Second logging pass, over everything that is not an interim deposit.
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
                
                // Sorted copy used for the printed listing; entries that compare as equal collapse
                // to one in a TreeSet.
                TreeSet<CashInOutPettyCash> treeSet = new TreeSet<CashInOutPettyCash>(pettyCash.get(currencyCode));
                // The interim deposit block gets its header only before its first entry, so no
                // header is printed when there are none.
                showHeader = true;
                for (CashInOutPettyCash pc: treeSet) {
                    if (pc.isInterimDeposit()) {
                        if (showHeader) {
                            showHeader = false;
                            result.add(Formatter.rpad("", '=', charsPerLine));
                            result.add("");
                            result.add("INTERIM DEPOSITS:");
                            result.add("");
                            // Printers narrower than 56 small characters get a stacked layout that
                            // fits their width; wider ones get the fixed 56-column table.
                            if (charsPerLineSmall < 56) {
                                // "SERVER" is 6 characters, so AMOUNT is right-aligned in the
                                // rest: with a width of 42 it ends at column 42.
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
                            // Name in width minus 10 and amount in the last 10 columns; at width
                            // 42 that is 32 plus 10. The date goes on its own indented line.
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', charsPerLineSmall - 10) + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            result.add(Formatter.rpad("  " + Formatter.formatDate(pc.getDate()), ' ', charsPerLineSmall));
                        } else {
                            // Same 22 + 1 + 22 + 1 + 10 = 56 layout as the logged lines.
                            result.add(Formatter.rpad(pc.getUser().getName(), ' ', 22) + " " + 
                                    Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " +
                                    Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                        }
                        
                        // Type and note line, built the same way as in the log.
                        result.add(Formatter.rpad(
                                Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), 
                                charsPerLineSmall), ' ', charsPerLineSmall));
                    }
                }
                // The total is written only when the block had entries.
                if (!showHeader) {
                    // Underline right-aligned over the amount column, then the total right-aligned
                    // to the same edge.
                    result.add(Formatter.lpad("__________", ' ', charsPerLineSmall));
                    result.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositTotal), ' ', 12), ' ', charsPerLineSmall));
                    result.add("");
                }
                    
                // Same listing for petty cash entries that are not interim deposits.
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
                // Total of the non-interim entries, written only when the block had entries.
                if (!showHeader) {
                    result.add(Formatter.lpad("__________", ' ', charsPerLineSmall));
                    result.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(pettyCashTotal), ' ', 12), ' ', charsPerLineSmall));
                    result.add("");
                }
            }
            
            // The activity summary is written when there are payments or when a cash-out count has
            // been recorded.
            if (payments.size() > 0 || cashOutCount != 0) {
                // On printers narrower than 42 full-width characters the rule uses the small
                // width.
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");               
                // Order payments are derived by removing the opening cash, interim deposits and
                // petty cash from the calculated cash-out amount: 520 - 100 - 30 - 20 = 370. The
                // three lines above the total line then add up to Total Activity, 370 + 30 + 20 =
                // 420 = 520 - 100.
                com.selnoto.Reports.addLine(result, "Total Order Payments:", getCalculatedCashOutAmount() - getCashInAmount() - interimDepositTotal - pettyCashTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Interim Deposits:", interimDepositTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Petty Cash:", pettyCashTotal, 0, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addTotalLine(result, 35, charsPerLine, charsPerLineSmall);
                com.selnoto.Reports.addLine(result, "Total Activity:", (getCalculatedCashOutAmount() - getCashInAmount()), 0, 35, charsPerLine, charsPerLineSmall);
                result.add("");                
            }
            
            // A recorded count shows the full denomination breakdown; without one, a calculated
            // total is shown when there were payments.
            if (cashOutBreakDown != null && cashOutBreakDown.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.addAll(cashOutBreakDown);
                result.add("");                
            } else if (payments.size() > 0){
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                // The header notes when the drawer cash-out was postponed.
                result.add(Formatter.rpad(resource.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + (isCashDrawerCashOutPostponed() ? " (" + resource.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', charsPerLine));
                result.add("");
                com.selnoto.Reports.addLine(result, "Calculated Total:", getCalculatedCashOutAmount(), 0, 35, charsPerLine, charsPerLineSmall);
                result.add("");
            }

            // One section per foreign currency with its own totals and breakdown.
            if (getForeignCurrencyCodes().size() > 0) {
                for (String code : getForeignCurrencyCodes()) {
                    ForeignCurrencyCashOutTotals foreignCurrencyTotals = getForeignCurrencyTotals(code);
                    // The local-currency totals are no longer needed, so these variables are
                    // reused for each currency code.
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
                
                    // Reused for the current currency; empty unless a cash-out count exists.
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
            // Caller receives the list and owns it; nothing else holds a reference.
            return result;
        }
    }
    
    /**
     * Builds a short report of shortage amounts recovered at cash-out, one line per currency that
     * has a recovery breakdown. When no currency has one, the whole list is cleared, so the print
     * method sends nothing.
     */
    public ArrayList<String> getCashDrawerRecoverShortageReport(int charsPerLine, int charsPerLineSmall) {
        // Same lock as the other report builders, so the breakdowns are read consistently.
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();

            ArrayList<String> result = new ArrayList<String>();
            Date originalCashInDate = getOriginalCashInDate(store);
            // Becomes true as soon as any currency contributes a recovery line; it decides at the
            // end whether the report is kept.
            boolean recoveredShortage = false;

            result.add("-- CASH IN/OUT REPORT --");
            result.add("--- RECOVER SHORTAGE ---");
            result.add("");
            // Same date header rules as the cash drawer report.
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

            // Local currency first, using the inherited currency field.
            TreeMap<Long, Integer> breakDown = this.getCashOutRecoverShortageBreakDown(currencyCode);
            result.add("");            
            if (breakDown != null && !breakDown.isEmpty()) {
                // Prints the sum of the recovery breakdown, right-aligned to the full width.
                result.add(Formatter.lpad("Recover Shortage: " + Formatter.lpad(Formatter.formatAmount(this.getBreakDownTotal(breakDown)), ' ', 12), ' ', charsPerLine));
                recoveredShortage = true;
            }                    
            // The loop variable shadows the currencyCode field, so inside this loop currencyCode
            // means the foreign code being processed.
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
            // Header lines alone do not make a report: without any recovery line the list is
            // emptied.
            if (!recoveredShortage) {
                result.clear();
            }
            return result;
        }
    }
    
    /**
     * Builds the user cash-out report: banners when payments changed after cash-out or when
     * adjustments from earlier cash-outs are included, payment and sales details, the non-cash
     * summary, tip pool details, cash and non-cash totals, card discounts, and the dues owed
     * between employee and store. Each amount is the stored figure; when totals changed since
     * cash-out, the difference from a fresh recalculation is printed before it as "(+x)" or "(x)".
     */
    public ArrayList<String> getReport(OrderManager orderManager, boolean details, int charsPerLine, int charsPerLineSmall) {
        synchronized(store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            ArrayList<String> result = new ArrayList<String>();
            Hashtable<String, String> payments = getPaymentsHashtable();
            // Fresh totals for comparison: in selection-creator mode they are zero until a
            // cash-out date exists and then cover orders up to that date; otherwise
            // calculateTotals is used.
            CalculatedCashInOutTotals calcT = gratuityAndTipBySelectionCreator ? cashOutDate == null ? 
                    ZERO_CALCULATED_TOTALS : calculateSelectionCreatorTotals(orderManager, cashOutDate) : 
                        calculateTotals(orderManager);
            CashInOutTotals t = calcT.cashInOutTotals;
            TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyT = calcT.foreignCurrencyTotals;
            // Recalculated minus stored: if the stored cash subtotal is 100 and the orders now
            // give 120, the difference is 20 and the line shows "(+" with the formatted 20 before
            // the stored 100.
            CashInOutTotals diff = t.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : totals);
            // Main totals count as changed only once the record is cashed out; the foreign
            // currency comparison applies even before that.
            boolean totalsChanged = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? !selectionCreatorTotals.equals(t) : 
                !totals.equals(t))) || !foreignCurrencyT.equals(this.foreignCurrencyTotals);
            // Boolean.parseBoolean returns false for null, so a missing store parameter means the
            // option is off.
            boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
            boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
            // In a tip pool, tips and gratuities come from the pool share instead of the user's
            // own payments.
            if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                // In a tip pool, tips and gratuities are taken from the pool totals
                CalculatedCashInOutTotals calcTipPoolTotals = cashOutDate == null ? 
                        ZERO_CALCULATED_TOTALS : calculateTipPoolTotals(orderManager, cashOutDate);
                CashInOutTotals calculatedTipPoolTotals = calcTipPoolTotals.cashInOutTotals;
                // Order matters: tips and gratuities are zeroed in the user's totals and subtotals
                // and surcharges are zeroed in the pool totals before adding, so subtotals come
                // only from the user and tips only from the pool.
                CashInOutTotals.resetTipAndGratuity(t);
                CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTipPoolTotals);
                t = t.plus(calculatedTipPoolTotals);
                // The difference and the changed flag are recomputed against the merged totals;
                // this version of totalsChanged leaves out the foreign currency comparison.
                diff = t.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : totals);
                totalsChanged = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? !selectionCreatorTotals.equals(t) : 
                    !totals.equals(t)));
            }
            
            result.add("--- CASH OUT REPORT ---");
            result.add("");
            // A report for a record not yet cashed out has no date line.
            if(cashOutDate != null) {
                result.add(Formatter.formatDate(cashOutDate));
            }
            result.add("");
            result.add(user.getName());
            if(cashDrawer != null) {
                result.add(resource.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if(cashOutTerminal != null) {
                result.add(resource.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            // Tip pool name is shown only when the record belongs to a pool.
            if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                result.add(resource.getString("TIP_POOL") + ": " + getTipPoolName());
            }
            result.add("");
            // The banner uses a narrow four-line form below 45 small characters and a three-line
            // form otherwise.
            if(totalsChanged) {
                if(charsPerLineSmall < 45) {
                    result.add("******************************");
                    result.add("*** PAYMENTS WERE MODIFIED ***");
                    result.add("***     AFTER CASH OUT     ***");
                    result.add("******************************");
                } else {
                    result.add("*********************************************");
                    result.add("*** PAYMENTS WERE MODIFIED AFTER CASH OUT ***");
                    result.add("*********************************************");
                }
                result.add("");
            }
            // Warns that this cash-out includes adjustments carried from earlier cash-outs, as
            // built by preCashOut.
            if(hasAdjustments()) {
                if(charsPerLineSmall < 45) {
                    result.add("******************************");
                    result.add("**** CASH OUT CONTAINS    ****");
                    result.add("**** ADJUSTMENT(S) OF     ****");
                    result.add("**** PAYMENTS FROM        ****");
                    result.add("**** PREVIOUS CASH OUT(S) ****");
                    result.add("******************************");
                } else {
                    result.add("*********************************************");
                    result.add("**** CASH OUT CONTAINS ADJUSTMENT(S) OF *****");
                    result.add("**** PAYMENTS FROM PREVIOUS CASH OUT(S) *****");
                    result.add("*********************************************");
                }
                result.add("");
            }

            // Selection-creator mode always gets the payment section, because there payments are
            // found through orders rather than through the payments map.
            if(payments.size() > 0 || gratuityAndTipBySelectionCreator) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                // Detail lines follow the details flag; the sales block follows a store parameter.
                getReport(orderManager, payments, result, details, Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_SALES")), 
                        charsPerLine, charsPerLineSmall);
            }
            
            // The && binds first: the summary needs the parameter and at least one payment, or
            // selection-creator mode alone.
            if((Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_NON_CASH_PAYMENT_SUMMARY"))) && payments.size() > 0 || gratuityAndTipBySelectionCreator) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                getPaymentTotalsReport(orderManager, payments, result, charsPerLine, charsPerLineSmall);
            }
            // Tip pool details run to the cash-out date, or to the pre cash-out date while not yet
            // cashed out.
            getTipPoolReport(orderManager, cashOutDate == null ? preCashOutDate : cashOutDate, result, charsPerLine, charsPerLineSmall);

            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");

            
            result.add("CASH OUT TOTALS:");
            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            result.add("CASH:");
            // Each total line is a 16-character label, an optional 12-character difference, then
            // the amount right-aligned to the full width. At a width of 42, a line with a
            // difference gives 16 + 12 + 14 and one without gives 16 + 26.
            String line = "Sub Total:      ";
            if(totalsChanged) {
                if(diff.getCashSubTotal() != 0) {
                    line += Formatter.lpad((diff.getCashSubTotal() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashSubTotal()) + ")", ' ', 12);
                }
            }
            // The amount is the stored snapshot from the getter, not the recalculated value; the
            // bracketed difference bridges the two.
            line += Formatter.lpad(Formatter.formatAmount(getCashSubTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Gratuity:       ";
            if(totalsChanged) {
                if(diff.getCashGratuity() != 0) {
                    line += Formatter.lpad((diff.getCashGratuity() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashGratuity()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashGratuity()), ' ', charsPerLine - line.length());
            result.add(line);
            
            // The gratuity in cash drawer pair of lines is written only when the stored value is
            // non-zero or it changed after cash-out.
            if(getCashGratuityInCashDrawer() != 0 || (totalsChanged && diff.getCashGratuityInCashDrawer() != 0)) {
                // Label split over two lines so the amount still fits after a 16-character label.
                line = Formatter.rpad("Gratuity In     ", ' ', charsPerLine);
                result.add(line);
                line = "Cash Drawer:    ";
                if(totalsChanged) {
                    if(diff.getCashGratuityInCashDrawer() != 0) {
                        line += Formatter.lpad((diff.getCashGratuityInCashDrawer() > 0 ? "(+" : "(") + 
                                Formatter.formatAmount(diff.getCashGratuityInCashDrawer()) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashGratuityInCashDrawer()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            line = "Tip:            ";
            if(totalsChanged) {
                if(diff.getCashTip() != 0) {
                    line += Formatter.lpad((diff.getCashTip() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashTip()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            if(getCashTipInCashDrawer() != 0 || (totalsChanged && diff.getCashTipInCashDrawer() != 0)) {
                line = Formatter.rpad("Tip In          ", ' ', charsPerLine);
                result.add(line);
                line = "Cash Drawer:    ";
                if(totalsChanged) {
                    if(diff.getCashTipInCashDrawer() != 0) {
                        line += Formatter.lpad((diff.getCashTipInCashDrawer() > 0 ? "(+" : "(") + 
                                Formatter.formatAmount(diff.getCashTipInCashDrawer()) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashTipInCashDrawer()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            // Difference for the cash total is the sum of the five cash differences shown above
            // it.
            line = "Total:          ";
            if(totalsChanged) {
                long d = diff.getCashSubTotal() + diff.getCashGratuity() + diff.getCashGratuityInCashDrawer() + diff.getCashTip() + 
                        diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashTotal()), ' ', charsPerLine - line.length());
            result.add(line);
            
            result.add("");
            // Cash gratuity plus tip, including the parts held in the cash drawer.
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getCashGratuity() + diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            // Sum of the four cash gratuity and tip figures from the stored totals.
            line += Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + 
                    getCashTipInCashDrawer()), ' ', charsPerLine - line.length());
            result.add(line);

            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            // Non-cash block mirrors the cash block but adds surcharge and has no cash drawer
            // lines.
            result.add("NON CASH:");
            line = "Sub Total:      ";
            if(totalsChanged) {
                if(diff.getNonCashSubTotal() != 0) {
                    line += Formatter.lpad((diff.getNonCashSubTotal() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashSubTotal()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashSubTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Surcharge:      ";
            if(totalsChanged) {
                if(diff.getNonCashSurcharge() != 0) {
                    line += Formatter.lpad((diff.getNonCashSurcharge() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashSurcharge()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashSurcharge()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Gratuity:       ";
            if(totalsChanged) {
                if(diff.getNonCashGratuity() != 0) {
                    line += Formatter.lpad((diff.getNonCashGratuity() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashGratuity()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Tip:            ";
            if(totalsChanged) {
                if(diff.getNonCashTip() != 0) {
                    line += Formatter.lpad((diff.getNonCashTip() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashTip()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Total:          ";
            if(totalsChanged) {
                long d = diff.getNonCashSubTotal() + diff.getNonCashSurcharge() + diff.getNonCashGratuity() + 
                        diff.getNonCashTip();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            // The total is the stored non-cash total; its difference adds subtotal, surcharge,
            // gratuity and tip differences.
            line += Formatter.lpad(Formatter.formatAmount(getNonCashTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            result.add("");
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getNonCashGratuity() + diff.getNonCashTip();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            // Combined gratuity and tip across cash and non-cash payments.
            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            result.add(Formatter.rpad("Total", ' ', charsPerLine));
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getNonCashGratuity() + diff.getNonCashTip() + diff.getCashGratuity() + 
                        diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + 
                    getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', 
                    charsPerLine - line.length());
            result.add(line);
            
            // A card discount line is written only when a rate is configured; its label is longer,
            // so the difference is padded to 10 instead of 12.
            if(getCreditCardDiscountRate() != 0) {
                // Label with the rate, then the credit and external credit discount amounts added
                // together.
                line = "CC Disc. (" + Formatter.formatPercentage(getCreditCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCreditDiscountAmount() + getExtCreditDiscountAmount()), ' ', 
                        charsPerLine - line.length());
                result.add(line);
            }
            
            // Online card discounts take two lines: a label line, then the rate and amount.
            if(getOnlineCreditCardDiscountRate() != 0) {
                line = Formatter.rpad("Online", ' ', charsPerLine);
                result.add(line);
                line = "CC Disc. (" + Formatter.formatPercentage(getOnlineCreditCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getOnlineCreditDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getOnlineCreditDiscountAmount()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            // Debit discounts combine debit and external debit amounts.
            if(getDebitCardDiscountRate() != 0) {
                line = "DC Disc. (" + Formatter.formatPercentage(getDebitCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getDebitDiscountAmount() + getExtDebitDiscountAmount()), ' ', 
                        charsPerLine - line.length());
                result.add(line);
            }

            // Net line only when any discount rate is set: all gratuity and tip minus all card
            // discounts. With 50 in gratuity and tips and 2 in discounts it prints 48.
            if(getCreditCardDiscountRate() != 0 || getOnlineCreditCardDiscountRate() != 0 || getDebitCardDiscountRate() != 0) {
                result.add("");
                result.add(Formatter.rpad("Net", ' ', charsPerLine));
                line = "Gratuity + Tip: ";
                if(totalsChanged) {
                    long d = diff.getNonCashGratuity() + diff.getNonCashTip() + diff.getCashGratuity() + 
                            diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer() - 
                            (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + diff.getOnlineCreditDiscountAmount() + 
                            diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + 
                        getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer() - 
                        (getCreditDiscountAmount() + getExtCreditDiscountAmount() + getOnlineCreditDiscountAmount() + 
                        getDebitDiscountAmount() + getExtDebitDiscountAmount())), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            // Delivery charges appear when stored or when the difference is non-zero, but the
            // difference itself is printed only when totals changed.
            if(getDeliveryCharges() != 0 || diff.getDeliveryCharges() != 0) {
                line = "Delivery Charges: ";
                if(totalsChanged) {
                    long d = diff.getDeliveryCharges();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getDeliveryCharges()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add("DUES:");
            result.add("");
                    
            // Tip pool cash line: needs the record to be in a pool, or the user to have tip pool
            // cash in/outs with cash gratuity or tip that is non-zero or changed; and
            // ALLOW_CASH_TIP must not be true.
            if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                    (store.getTipPoolCashInOut(user).size() > 0 && ( 
                    (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) &&
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                line = "Tip Pool Cash:  ";
                if(totalsChanged) {
                    long d = diff.getCashGratuity() + diff.getCashTip();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashTip()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            // Net cash due comes from getCashDue with the two payout options; its difference
            // subtracts non-cash tips net of discounts when non-cash tips are paid out and
            // delivery charge differences when those are paid out.
            line = "Net Cash Due:   ";
            if(totalsChanged) {
                long d = diff.getCashSubTotal() - (payOutNonCashTips ? diff.getNonCashGratuity() + 
                        diff.getNonCashTip() - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + 
                        diff.getOnlineCreditDiscountAmount() + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount()) : 0) - 
                        (payOutDeliveryCharges ? diff.getDeliveryCharges() : 0);
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashDue(payOutNonCashTips, payOutDeliveryCharges)), ' ', charsPerLine - line.length());
            result.add(line);
            
            result.add("");
            // The amount due starts from the same cash due and, under the tip pool condition,
            // removes cash gratuity and tip that go to the pool.
            long due = getCashDue(payOutNonCashTips, payOutDeliveryCharges);
            if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                    (store.getTipPoolCashInOut(user).size() > 0 && ( 
                    (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) && 
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                due -= (getCashGratuity() + getCashTip());
            }
            // The sign picks the direction: zero or negative is owed to the employee, positive to
            // the store. The absolute value is printed, so -15 prints as 15 under Due to EMPLOYEE.
            if(due <= 0) {
                line = "Due to EMPLOYEE: ";
            } else {
                line = "Due to STORE:    ";
            }
            if(totalsChanged) {
                long d = diff.getCashSubTotal() - (payOutNonCashTips ? diff.getNonCashGratuity() + 
                        diff.getNonCashTip() : 0);
                // Same tip pool condition as above; its difference removes the cash gratuity and
                // tip change net of card discount differences.
                if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                        (store.getTipPoolCashInOut(user).size() > 0 && ( 
                        (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) && 
                        !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    d -= (diff.getCashGratuity() + diff.getCashTip() - (diff.getCreditDiscountAmount() + 
                        diff.getExtCreditDiscountAmount() + diff.getOnlineCreditDiscountAmount() + diff.getDebitDiscountAmount() + 
                        diff.getExtDebitDiscountAmount()));
                }
                if(d != 0) {
                    // Longer labels leave room for only 11 characters of difference.
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 11);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(Math.abs(due)), ' ', charsPerLine - line.length());
            result.add(line);
            
            // One dues line per foreign currency, based on the stored tendered amount.
            for(String code : getForeignCurrencyCodes()) {
                ForeignCurrencyCashOutTotals foreignCurrencyTotals = getForeignCurrencyTotals(code);
                ForeignCurrencyCashOutTotals calcFct = foreignCurrencyT.get(code);
                // A currency missing from the fresh calculation is compared against zero totals.
                if(calcFct == null) {
                    calcFct = ZERO_FOREIGN_CURRENCY_TOTALS;
                }
                ForeignCurrencyCashOutTotals foreignCurrencyDiff = calcFct.minus(foreignCurrencyTotals);
                // The stored tendered amount is the due; when no totals are stored for the code,
                // the due is 0 and the line reads as owed to the employee.
                due = foreignCurrencyTotals == null ? 0 : foreignCurrencyTotals.getCashTendered();
                if(due <= 0) {
                    line = "Due to EMPL (" + code + "):  ";
                } else {
                    line = "Due to STORE (" + code + "): ";
                }
                if(totalsChanged) {
                    long d = foreignCurrencyDiff == null ? 0 : foreignCurrencyDiff.getCashTendered();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 8);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(due), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '=', charsPerLine));
            
            // The footer and signature line print only when the store parameter has text; the
            // footer is wrapped to the full width.
            String footer = store.getParam("CASH_OUT_USER_FOOTER");
            if(footer != null && footer.length() > 0) {
                result.add("");
                result.add("");
                result.addAll(Formatter.wrap(footer, charsPerLine));
                result.add("");
                result.add("");
                result.add(Formatter.rpad(resource.getString("SIGNATURE") + ": ", '_', charsPerLine));
            }
            result.add("");
            result.add("");
            result.add("------ END OF REPORT ------");
            return result;      
        }  
    }

    /**
     * Builds the payment totals report, which groups non-cash payments by type and card type
     * and writes subtotal, gratuity, tip and surcharge lines into a result list.
     */
    protected void getPaymentTotalsReport(final OrderManager orderManager, final Hashtable<String,String> payments, final ArrayList<String> result, int charsPerLine, int charsPerLineSmall) {
        // Labels are resolved in the active resource bundle locale, so grouping and sorting follow
        // the translated names.
        String locale = Selnoto.getResourceBundleLocale();
        // Two-level map: payment type label, then card type label, then the payments. Both levels
        // are sorted maps, so the summary comes out in label order.
        TreeMap<String, TreeMap<String, Vector<Payment>>> treeMap = new TreeMap<String, TreeMap<String, Vector<Payment>>>();
        // Labels of the card-like payment types, compared with each group's label below to decide
        // whether the group gets a count header.
        String creditCardType = Payment.getLabel(store, Payment.PAYMENT_CREDIT, locale);
        String extCreditCardType = Payment.getLabel(store, Payment.PAYMENT_EXT_CREDIT, locale);
        String onlineCreditCardType = Payment.getLabel(store, Payment.PAYMENT_ONLINE_CREDIT, locale);
        String debitCardType = Payment.getLabel(store, Payment.PAYMENT_DEBIT, locale);
        String extDebitCardType = Payment.getLabel(store, Payment.PAYMENT_EXT_DEBIT, locale);
        boolean hasSurcharge = false;
        // Index of the rule line under the header, remembered so a SURCHARGE heading can be
        // inserted above it once any surcharge is found.
        int surchargePos = 0;

        result.add("NON CASH PAYMENT SUMMARY:");
        result.add("");
        // Below 56 small characters the header is two lines with amounts on their own line;
        // otherwise one 56-column line.
        if(charsPerLineSmall < 56) {
            result.add("TYPE" + Formatter.lpad("#", ' ', charsPerLineSmall - 4));
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            result.add(Formatter.lpad("  SUB TOTAL   GRATUITY        TIP", ' ', charsPerLineSmall));
            surchargePos = result.size();
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
        } else {
            result.add("TYPE                  #  SUB TOTAL   GRATUITY        TIP");
            surchargePos = result.size();
            result.add("--------------------------------------------------------");
        }
        // Payments are read from the gathered payments map and resolved through the order manager.
        Enumeration e = payments.keys();
        while (e.hasMoreElements()) {
            String remoteId = (String)e.nextElement();
            Payment payment = orderManager.getPayment(remoteId);
            boolean process = true;
            // Void payments and cash payments are left out; only non-cash payments are summarized.
            if(!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH) {

                // On the user's own orders a payment counts when payments go by order creator or
                // the user made it. On other servers' orders it counts only when payments do not
                // go by order creator and the user made it.
                if(payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    if(!paymentsByOrderCreator && !payment.getCreatedBy().equals(user)) {
                        process = false;
                    } 
                } else {
                    if(paymentsByOrderCreator || !payment.getCreatedBy().equals(user)) {
                        process = false;
                    } 
                }
                if(process) {
                    String type = Payment.getLabel(store, payment.getType(), locale);
                    String cardType = Payment.getCardTypeLabel(payment.getCardType());
                    // Groups are created on first use at each level.
                    TreeMap<String, Vector<Payment>> cardTypeMap = treeMap.get(type);
                    if(cardTypeMap == null) {
                        cardTypeMap = new TreeMap<String, Vector<Payment>>();
                        treeMap.put(type, cardTypeMap);
                    }
                    Vector<Payment> v = cardTypeMap.get(cardType);
                    if(v == null) {
                        v = new Vector<Payment>();
                        cardTypeMap.put(cardType, v);
                    }    
                    v.addElement(payment);
                }
            } 
        }
        Iterator<String> i = treeMap.keySet().iterator();
        while(i.hasNext()) {
            String type = i.next();
            TreeMap<String, Vector<Payment>> cardTypeMap = treeMap.get(type);

            // Card groups get a header line with the combined count of all card types, and each
            // card type below is indented by one space.
            boolean card = type.equals(creditCardType) || type.equals(extCreditCardType) || type.equals(onlineCreditCardType) || type.equals(debitCardType) || type.equals(extDebitCardType);
            if(card) {
                int count = 0;
                for(Vector<Payment> value : cardTypeMap.values()) {
                    count += value.size();
                }    
                result.add(Formatter.rpad(type + " (Count: " + count + ")", ' ', charsPerLineSmall));                            
            }
            Iterator<String> i1 = cardTypeMap.keySet().iterator();
            while(i1.hasNext()) {
                String cardType = i1.next();
                // Non-card groups print their type label once per card type key; getCardTypeLabel
                // decides that key for such payments.
                String label = card ? " " + cardType : type;
                Vector<Payment> v = cardTypeMap.get(cardType);
                int countTotal = 0;
                long subTotal = 0;
                long surcharge = 0;
                long gratuityTotal = 0;
                long tipTotal = 0;

                // Each payment adds one to the count whatever its sign.
                for (Payment payment : v) {
                    countTotal++;
                    // refund amounts are subtracted
                    if(payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                        subTotal -= payment.getSubTotal();
                        surcharge -= payment.getSurcharge();
                        gratuityTotal -= payment.getGratuity();
                        tipTotal -= payment.getTip();
                    } else {
                        subTotal += payment.getSubTotal();
                        surcharge += payment.getSurcharge();
                        gratuityTotal += payment.getGratuity();
                        tipTotal += payment.getTip();                                            
                    }
                }
                if(charsPerLineSmall < 56) {
                    // Narrow layout: label and count on one line, the count right-aligned to the
                    // small width, then the three amounts in 10-character columns on the next
                    // line.
                    result.add(label + " " + Formatter.lpad(Integer.toString(countTotal), ' ', charsPerLineSmall - label.length() - 1));
                    result.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(gratuityTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tipTotal), ' ', 10),                                                                 
                            ' ', charsPerLineSmall));                                        
                } else {
                    // Wide layout in one line: 17 + 1 + 5 + 1 + 10 + 1 + 10 + 1 + 10 = 56 columns.
                    result.add(Formatter.rpad(label, ' ', 17) + " " +
                            Formatter.lpad(Integer.toString(countTotal), ' ', 5) + " " +
                            Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " + 
                            Formatter.lpad(Formatter.formatAmount(gratuityTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tipTotal), ' ', 10));                                        
                }
                // A surcharge line is added only for groups with a non-zero total; it is
                // right-aligned and ends four spaces before the edge.
                if(surcharge != 0) {
                    result.add(Formatter.lpad(Formatter.formatAmount(surcharge) + "    ", ' ', charsPerLineSmall));
                    hasSurcharge = true;
                }            
            }
        }    
        if(hasSurcharge) {
            // Inserted at the remembered index, which pushes the rule line down one place; only
            // possible after every group has been checked.
            result.add(surchargePos, Formatter.lpad("SURCHARGE    ", ' ', charsPerLineSmall));
        }    
    }

    /**
     * Appends payment detail and sales lines for this user and returns nothing; section headers
     * are inserted afterwards at the position where this method started, once the needed columns
     * are known. In selection-creator mode it works from orders and the user's share of each;
     * otherwise it works from the gathered payments map.
     */
    protected void getReport(OrderManager orderManager, Hashtable<String, String> payments, ArrayList<String> result, boolean showPayments, boolean showSales, int charsPerLine, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        // Start position of this section; the payment headers are inserted here after the detail
        // lines are written.
        int origSize = result.size();
        // regular holds payments the user made on their own orders, or every non-void payment of
        // qualifying orders in selection-creator mode, keyed by order remote id.
        TreeMap<String, TreeSet<Payment>> regular = new TreeMap<String, TreeSet<Payment>>();
        // Payments the user made on orders owned by another server, grouped by that owner.
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> forOther = new TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>>();
        // Payments other people made on the user's orders, grouped by who made them.
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> byOther = new TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>>();
        // The user's share of each order in selection-creator mode, scaled so 10000 means the
        // whole subtotal.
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
        // Counts and net amounts per order type label, sorted by label.
        TreeMap<String, Integer> orderTypeOrderCount = new TreeMap<String, Integer>();
        TreeMap<String, Long> orderTypeOrderAmount = new TreeMap<String, Long>();
        TreeMap<String, Long> groupTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> parentGroupTotals = new TreeMap<String, Long>();
        // Each flag becomes true if any order seen uses that basis; the group sales heading
        // reports it.
        boolean afterTax = false;
        boolean beforeCompAndDisc = false;
        // Selection-creator mode walks every order and credits the user with the part of it they
        // ordered.
        if (gratuityAndTipBySelectionCreator) { 
            Enumeration o = orderManager.getOrders();
            while (o.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)o.nextElement();
                // && binds first: the first branch needs a non-future order created before the
                // cash-out date; the second accepts any order created before the pre cash-out
                // date.
                if (
                    !order.isFutureOrder() && cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime() ||
                    preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime()
                ) {
                    // Charges per server from the cash-in date to the cash-out date, or to the pre
                    // cash-out date before cash-out; orders where the user has no charges are
                    // skipped.
                    TreeMap<com.selnoto.User, Long> chargesByServer = order.getChargesByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate);
                    String orderRemoteId = order.getRemoteId();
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
                        // The user's share of the subtotal, rounded: 30 of 120 gives 10000 × 30 /
                        // 120 = 2500, which means 25 percent.
                        selectionCreatorPercentage.put(orderRemoteId, Math.round(10000.0 * userCharges / order.getSubTotal()));
                        // Sales, comps, discounts and tax come from the per-server splits, so they
                        // are proportional to the user's part; a missing entry counts as 0 except
                        // for the total.
                        totalSales += userTotal;
                        totalComps += userComps == null ? 0 : userComps;
                        totalDiscounts += userDiscount == null ? 0 : userDiscount;
                        totalTax += userTax == null ? 0 : userTax;
                        // Group totals in this mode include only selections the user ordered.
                        getGroupTotals(groupTotals, parentGroupTotals, order);
                        afterTax = afterTax || order.isTipAndGratuityAfterTax();
                        beforeCompAndDisc = beforeCompAndDisc || order.isTipAndGratuityBeforeCompAndDisc();
                        // Every non-void payment of a qualifying order is listed under regular,
                        // whoever made it.
                        for (com.selnoto.Payment payment: order.getPayments()) { 
                            if (!payment.isVoid()) {
                                // Switches on the tendered/change header columns. This happens
                                // when a payment gives change and it is not cash, or when it
                                // carries a foreign currency code.
                                if (payment.getChange() != 0 && payment.getType() != Payment.PAYMENT_CASH || payment.getForeignCurrencyCode() != null) {
                                    showTenderedAndChange = true;
                                }
                                if (payment.getSurcharge() != 0) {
                                    showSurcharge = true;
                                }
                                // Payments are grouped per order and kept in the payment class's
                                // sort order.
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
            // Normal mode starts the window at the user's previous cash-out, so earlier orders are
            // not counted again.
            Date previousUserCashOutDate = store.getPreviousUserCashOutDate(user, cashOutDate == null ? preCashOutDate : cashOutDate);
            Enumeration o = orderManager.getOrders();
            while (o.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) o.nextElement();
                // Closed, non-empty orders the user owns that have no payments are counted here,
                // because the payments loop below never sees them.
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
                    // Net of an order is its total minus its tax.
                    long net = order.getTotal() - order.getTax();
                    orderTypeOrderCount.put(orderType, count == null ? 1 : count + 1);
                    orderTypeOrderAmount.put(orderType, amount == null ? net : amount + net);
                    totalOrders++;
                    totalOrderAmount += net;
                    totalSeats += order.getSeats();
                    // Comps and discounts of unpaid orders count, but their tax and group totals
                    // are not added.
                    totalComps += order.getCompTotal();
                    totalDiscounts += order.getDiscountTotal();
                }
            }
            // Paid orders are counted through their payments.
            Enumeration e = payments.keys();
            while (e.hasMoreElements()) {
                String remoteId = (String)e.nextElement();
                Payment payment = orderManager.getPayment(remoteId);
                // The tip basis flags are taken from every gathered payment, void or not.
                afterTax = afterTax || payment.getOrder().isTipAndGratuityAfterTax();
                beforeCompAndDisc = beforeCompAndDisc || payment.getOrder().isTipAndGratuityBeforeCompAndDisc();
                if (!payment.isVoid()) {
                    String orderRemoteId = payment.getOrder().getRemoteId();
                    // Same test as in selection-creator mode for switching on the tendered and
                    // change columns.
                    if (payment.getChange() != 0 && payment.getType() != Payment.PAYMENT_CASH || payment.getForeignCurrencyCode() != null) {
                        showTenderedAndChange = true;
                    }
                    if (payment.getSurcharge() != 0) {
                        showSurcharge = true;
                    }
                    // Three cases: the user's own order paid by the user, the user's own order
                    // paid by someone else, or another server's order.
                    if (payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                        // Own order, own payment: always listed and always counted in sales.
                        if (payment.getCreatedBy().equals(user)) {
                            TreeSet<Payment> p = regular.get(orderRemoteId);
                            if (p == null) {
                                p = new TreeSet<Payment>();
                                regular.put(orderRemoteId, p);
                            }
                            p.add(payment);
                            // Payments on refund orders reduce gross sales instead of adding
                            // to it.
                            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                                totalSales -= payment.getSubTotal();
                            } else {
                                totalSales += payment.getSubTotal();
                            }
                            // Order-level figures (order count, seats, comps, discounts, tax,
                            // group totals) are added only when isEligibleForOrderAndSeatCount
                            // accepts the payment, while gross sales take every payment's
                            // subtotal.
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
                            // Own order, someone else's payment: listed under that person's name.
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
                            // The sales credit follows the order owner when payments go by order
                            // creator.
                            if (paymentsByOrderCreator) {
                                if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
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
                        // Another server's order: listed under the owner, or not listed at all
                        // when the order has no owner.
                        User server = (User)payment.getOrder().getOwner();
                        if (server != null) {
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
                        }
                        // The sales credit follows the payment maker when payments do not go by
                        // order creator, even when the payment itself was not listed.
                        if (!paymentsByOrderCreator && payment.getCreatedBy().equals(user)) { 
                            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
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
        // Detail lines are written first; the column headers are inserted above them afterwards,
        // because only now is it known which extra columns appear.
        if (showPayments) {
            // In selection-creator mode forOther and byOther stay empty, so only regular produces
            // lines.
            addPaymentDetails(regular, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            for (com.selnoto.User user: forOther.keySet()) { 
                TreeMap<String, TreeSet<Payment>> treeMap = forOther.get(user);
                // Each group of payments for another server gets a centered name line first.
                result.add(Formatter.center("For " + user.getName(), ' ', charsPerLineSmall));
                addPaymentDetails(treeMap, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            }
            for (com.selnoto.User user: byOther.keySet()) { 
                TreeMap<String, TreeSet<Payment>> treeMap = byOther.get(user);
                result.add(Formatter.center("By " + user.getName(), ' ', charsPerLineSmall));
                addPaymentDetails(treeMap, selectionCreatorPercentage, result, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall);
            }
            // Each header insert advances the position, so the headers land in order above the
            // first detail line.
            result.add(origSize++, "PAYMENTS:");
            result.add(origSize++, "");
            if (charsPerLineSmall < 56) {
                if (gratuityAndTipBySelectionCreator) {
                    // A percent column appears only in selection-creator mode, right-aligned after
                    // the 20-character order and type label.
                    result.add(origSize++, "ORDER ID   TYPE     " + Formatter.lpad("%", ' ', charsPerLineSmall - 20));
                } else {
                    result.add(origSize++, Formatter.rpad("ORDER ID   TYPE     ", ' ', charsPerLineSmall));
                }
                result.add(origSize++, Formatter.lpad("SUB TOTAL  GRATUITY       TIP ", ' ', charsPerLineSmall));
                // The second header line matches the extra detail line: tendered and change,
                // surcharge, or both.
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
        // Sales block; with payments shown, it is separated from them by a rule.
        if (showSales) {
            if (showPayments) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
            }
            result.add("SALES" + (gratuityAndTipBySelectionCreator ? " (proportional)" : "") + ":");
            result.add("");
            // Seats and per-type counts appear only in normal mode, because selection-creator mode
            // never fills them.
            if (!gratuityAndTipBySelectionCreator) {
                String line = "Seats:";
                line += Formatter.lpad(Integer.toString(totalSeats), ' ', charsPerLine - line.length());
                result.add(line);
                for (String type : orderTypeOrderCount.keySet()) {
                    line = type + ":";
                    // Count ends at half width and amount at full width: at 42 columns, "Takeout:"
                    // takes 8, the count is padded to 13 so it ends at 21, and the amount fills
                    // the last 21.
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
            // Comps, discounts, gross, tax and net print in both modes; in selection-creator mode
            // they are the user's proportional share.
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
            // Net sales is gross sales minus tax.
            line += Formatter.lpad(Formatter.formatAmount((totalSales - totalTax)), ' ', charsPerLine - line.length());
            result.add(line);
            if (groupTotals.size() > 0) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                // The heading states whether group sales include tax and whether they are before
                // comps and discounts, from the flags gathered above.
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
            // The parent group block appears only when there is more than one parent group.
            if (parentGroupTotals.size() > 1) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                result.add((afterTax ? "GROSS" : "NET") + " PARENT GROUP SALES" + (gratuityAndTipBySelectionCreator ? " (proportional)" : ""));
                result.add((beforeCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                result.add("");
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
        // Indirect tip guide, shown only when enabled and when this call prints payments or sales.
        if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_INDIRECT_TIP_GUIDE")) && (showSales || showPayments)) {
            // Each percentage uses the same scale as the order shares, 10000 meaning 100 percent;
            // a missing parameter means 0, and a non-numeric value makes Long.parseLong throw.
            long percentage1 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1"));
            long percentage2 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2"));
            long percentage3 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3"));
            long percentage4 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4"));
            long percentage5 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5"));
            long percentage6 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6"));
            // Comma-separated parent group names per column; an empty list means the column
            // applies to net sales as a whole.
            ArrayList<String> parentGroups1 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_1"), ",");
            ArrayList<String> parentGroups2 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_2"), ",");
            ArrayList<String> parentGroups3 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_3"), ",");
            ArrayList<String> parentGroups4 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_4"), ",");
            ArrayList<String> parentGroups5 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_5"), ",");
            ArrayList<String> parentGroups6 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_6"), ",");
            // Amount is the percentage applied to the column total: 1500 on a total of 20000 gives
            // round(1500 × 20000 / 10000) = 3000, which is 15 percent.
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
            // Three columns fit a narrow printer at width 10 and a wide one at width 14.
            int columnWidth = charsPerLine < 42 ? 10 : 14;
            // No section at all when every percentage is zero.
            if (percentage1 != 0 || percentage2 != 0 || percentage3 != 0 || 
                    percentage4 != 0 || percentage5 != 0 || percentage6 != 0
            ) {
                result.add(Formatter.rpad("", '=', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                result.add("");
                result.add("INDIRECT TIP GUIDE:");
                result.add("");
                // Up to six columns, printed as two blocks of three; a block is skipped when its
                // three percentages are all zero.
                if (percentage1 != 0 || percentage2 != 0 || percentage3 != 0) {
                    addParentGroupsPercentages(result, percentage1, percentage2, percentage3, columnWidth, charsPerLine < 42 ? charsPerLineSmall : charsPerLine);
                    // Passing null for a zero-percentage column leaves that column blank in the
                    // name rows.
                    addParentGroupsHeader(
                            result, 
                            percentage1 == 0 ? null : parentGroups1, 
                            percentage2 == 0 ? null : parentGroups2, 
                            percentage3 == 0 ? null : parentGroups3, 
                            columnWidth, 
                            charsPerLine < 42 ? charsPerLineSmall : charsPerLine
                    );
                    result.add(Formatter.rpad("", '-', charsPerLine < 42 ? charsPerLineSmall : charsPerLine));
                    // Amount row in the same three columns, blank where the percentage is zero.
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

    /**
     * Holder filled by getSales: gross is the sum of signed payment subtotals and tax the order
     * tax of eligible payments.
     */
    class Sales {
        public long gross = 0;
        public long tax = 0;
    }

    /**
     * Base for a tip guide column: net sales when no parent groups are named, otherwise the sum of
     * the named parent group totals, with unknown names counting as 0. Names ["Bar", "Wine"] with
     * totals 300 and none give 300.
     */
    private long getTotal(TreeMap<String, Long> parentGroupTotals, ArrayList<String> parentGroups, long totalSales, long totalTax){
        long total = 0;
        if (parentGroups.isEmpty()){
            total = totalSales - totalTax;
        } else {
            for (String name : parentGroups){
                total += parentGroupTotals.get(name) == null ? 0 : parentGroupTotals.get(name).longValue();
            }
        }
        return total;
    }

    /**
     * One row of up to three percentages in fixed-width columns, blank where the percentage is
     * zero.
     */
    private void addParentGroupsPercentages(ArrayList<String> result, long percentage1, long percentage2, long percentage3, int columnWidth, int len){
        String indirectTipGuidePercentage1 = Formatter.formatPercentage(percentage1) + "%";
        String indirectTipGuidePercentage2 = Formatter.formatPercentage(percentage2) + "%";
        String indirectTipGuidePercentage3 = Formatter.formatPercentage(percentage3) + "%";
        result.add(Formatter.rpad(
                Formatter.rpad(percentage1 == 0 ? "" : indirectTipGuidePercentage1, ' ', columnWidth) +
                        Formatter.rpad(percentage2 == 0 ? "" : indirectTipGuidePercentage2, ' ', columnWidth) +
                        Formatter.rpad(percentage3 == 0 ? "" : indirectTipGuidePercentage3, ' ', columnWidth), ' ', len));
    }

    /**
     * Writes parent group names under each column, one row per name, as many rows as the longest
     * list. An empty list shows "Total" on the first row and null shows nothing. ["Bar", "Wine"],
     * [] and null give "Bar / Total / blank", then "Wine / blank / blank"; when no list has a
     * name, no row is written.
     */
    private void addParentGroupsHeader( ArrayList<String> result, ArrayList<String> parentGroups1, ArrayList<String> parentGroups2, ArrayList<String> parentGroups3, int columnWidth, int len){
        int size = Math.max(parentGroups1 == null ? 0 : parentGroups1.size(),
                Math.max(parentGroups2 == null ? 0 : parentGroups2.size(), parentGroups3 == null ? 0 : parentGroups3.size()));

        for (int i = 0; i < size; i++){
            result.add(Formatter.rpad(
                    Formatter.rpad(parentGroups1 == null ? "" : parentGroups1.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups1.size() ? parentGroups1.get(i) : "", ' ', columnWidth) +
                    Formatter.rpad(parentGroups2 == null ? "" : parentGroups2.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups2.size() ? parentGroups2.get(i) : "", ' ', columnWidth) +
                    Formatter.rpad(parentGroups3 == null ? "" : parentGroups3.isEmpty() ? i == 0 ? "Total" : "" : i < parentGroups3.size() ? parentGroups3.get(i) : "", ' ', columnWidth)
                    , ' ', len));
        }
    }


    /**
     * Tip pool details for records in a pool: a time-based pool lists each member's shift and
     * weight; any other pool lists net sales and user weights per interval.
     */
    protected void getTipPoolReport(com.selnoto.touchscreen.OrderManager orderManager, Date endDate, ArrayList<String> result, final int charsPerLine, final int charsPerLineSmall) {
        if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if (isTipPoolTimeBased()) {
                // Shift times use the "hh:mma" pattern with this project's own SimpleDateFormat.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mma");
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add("TIP POOL DETAILS:");
                result.add("");
                result.add("START   - END     USER                            WEIGHT");
                result.add("--------------------------------------------------------");
                for (com.selnoto.CashInOut c : store.getTipPoolCashInOut(tipPoolRemoteId)) {
                    // Each member with a stored weight of 0 takes the tip weight of the role named
                    // by its time-based group; without such a role the 0 stays.
                    String group = c.getTipPoolTimeBasedGroup() == null ? "" : c.getTipPoolTimeBasedGroup();
                    Role role = c.getTipPoolWeight() == 0 ? (Role) store.getRole(group) : null;
                    int tipPoolWeight = c.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : c.getTipPoolWeight();
                    // Start 7 + " - " 3 + end 7 + 1 + name 31 + 1 + weight 6 = 56 columns.
                    result.add(
                            Formatter.lpad(dateFormatter.format(c.getCashInDate()), ' ', 7) + " - " +
                            Formatter.lpad(dateFormatter.format(c.getCashOutDate()), ' ', 7) + " " +
                            Formatter.rpad(c.getUser().getName(), ' ', 31) + " " +
                            Formatter.lpad(Integer.toString(tipPoolWeight), ' ', 6)
                            );
                }
            } else {
                // The pool is built once and kept in the field; later calls reuse it whatever
                // endDate they pass.
                if (tipPool == null) {
                    tipPool = new TipPool(orderManager, null, null, null, endDate);
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mma");
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                result.add("TIP POOL DETAILS:");
                result.add("");
                result.add("START   - END                                  NET SALES");
                result.add("  USER                                WEIGHT            ");
                result.add("--------------------------------------------------------");

                // One block per interval in the pool's key order, with the interval's net sales
                // right-aligned to 56 columns.
                Iterator<Date> iter = tipPool.intervals.keySet().iterator();
                while (iter.hasNext()) {
                    Date start = iter.next();
                    TipPoolInterval tpi = tipPool.intervals.get(start);
                    result.add(
                            Formatter.lpad(dateFormatter.format(tpi.start), ' ', 7) + " - " +
                            Formatter.lpad(dateFormatter.format(tpi.end), ' ', 7) + " " +
                            Formatter.lpad(Formatter.formatAmount(getTotal(tpi.totalsByServer)), ' ', 38)
                            );
                    
                    // User weights follow on indented lines; each weight ends 12 spaces before the
                    // right edge so it sits under the WEIGHT heading.
                    for (com.selnoto.User u : tpi.userWeights.keySet()) {
                        String line = "  " + u.getName();
                        line = line + Formatter.lpad(Long.toString(tpi.userWeights.get(u)) + "            ", ' ', charsPerLineSmall - line.length());
                        result.add(line);
                    }
                                       
                }
            }

        }
    }

   
    /**
     * Sums gross sales and tax over the gathered payments that belong to this user: by order owner
     * when payments go by order creator, otherwise by payment maker. Void payments are skipped.
     */
    protected Sales getSales(com.selnoto.touchscreen.OrderManager orderManager) {
        Sales sales  = new Sales();

        Enumeration e = getPaymentsHashtable().keys();
        while (e.hasMoreElements()) {
            String remoteId = (String)e.nextElement();
            Payment payment = orderManager.getPayment(remoteId);
            if (!payment.isVoid() &&
                (paymentsByOrderCreator && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user) ||
                !paymentsByOrderCreator && payment.getCreatedBy().equals(user))) { 
                // Subtotals on refund orders are subtracted, so refunds lower gross sales.
                if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                    sales.gross -= payment.getSubTotal();
                } else {
                    sales.gross += payment.getSubTotal();
                }

                // Tax is added only when isEligibleForOrderAndSeatCount accepts the payment,
                // matching how getReport counts order-level figures.
                if (isEligibleForOrderAndSeatCount(payment)) {
                    payment.getOrder().getTotal();
                    sales.tax += payment.getOrder().getTax();
                }
            }
        }
        return sales;
    }

    
    /**
     * Adds each active selection of the order into its group total and, when the group has a
     * parent, into the parent total. In selection-creator mode only selections this user ordered
     * count.
     */
    protected void getGroupTotals(TreeMap<String,Long> groupTotals, TreeMap<String,Long> parentGroupTotals, CustomerOrder order) {
        for (com.selnoto.MainSelection s : order.getActiveSelections()) {
            if (gratuityAndTipBySelectionCreator && !s.getOrderedBy().equals(user)) {
                continue;
            }
            String group = CustomerOrder.getGroupName(store, s);
            RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(group);
            // Groups without a recipe group entry, or whose entry has no parent, feed only the
            // group totals.
            String parent = recipeGroup == null ? null : recipeGroup.getGroup();
            
            Long total = groupTotals.get(group);
            // The -1 for refunds multiplies the charge term only. Comps and discounts are removed
            // unless the order counts before them, and tax is added when the order counts after
            // tax: a charge of 20 with a comp of 5 and tax of 1 on an after-tax order gives 20 - 5
            // + 1 = 16.
            long selTotal = (order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) *
                            s.getCharge() - (!order.isTipAndGratuityBeforeCompAndDisc() ? 
                    (s.getComplimentaryAmount() +
                     order.getSelectionDiscount(s)) : 0) +
                     (order.isTipAndGratuityAfterTax() ? s.getTax(!order.isTipAndGratuityBeforeCompAndDisc()) : 0);
            groupTotals.put(group, total == null ? selTotal : total.longValue() + selTotal);
            
            // Parent totals use the same selection amount as the group total.
            if (parent != null) {
                total = parentGroupTotals.get(parent);
                parentGroupTotals.put(parent, total == null ? selTotal : total.longValue() + selTotal);
            }
        }
    }

    
    /**
     * Writes detail lines for every payment in the map, orders in remote id order. Each payment
     * gets its main lines and, when it has change on a non-cash payment, a foreign currency or a
     * surcharge, one more line.
     */
    protected void addPaymentDetails(TreeMap<String, TreeSet<Payment>> treeMap, Hashtable<String, Long> selectionCreatorPercentage, ArrayList<String> result, boolean showTenderedAndChange, boolean showSurcharge,  int charsPerLine, int charsPerLineSmall) {
        for (String orderRemoteId : treeMap.keySet()) {
            TreeSet<Payment> p = treeMap.get(orderRemoteId);
            for (Payment payment : p) {
                if (gratuityAndTipBySelectionCreator) {
                    // The share lookup always finds an entry: in selection-creator mode only
                    // regular is filled, and every order in it was given a share.
                    addPaymentDetail(result, payment, selectionCreatorPercentage.get(orderRemoteId).longValue(), charsPerLineSmall);
                } else {
                    addPaymentDetail(result, payment, charsPerLineSmall);
                }
                // An extra line is printed for change on a payment that is not cash, or for any
                // foreign currency or surcharge.
                if ((payment.getChange() != 0 && payment.getType() != Payment.PAYMENT_CASH ) ||
                    (payment.getForeignCurrencyCode() != null || payment.getSurcharge() != 0)) {
                    // Never null here: the same conditions on this same payment set at least one
                    // of the two flags in getReport.
                    result.add(getPaymentTenderedChangeAndSurchargeDetail(payment, showTenderedAndChange, showSurcharge, charsPerLine, charsPerLineSmall));
                }

            }
        }
    }

    
    /**
     * Writes one payment's lines with stars marking amounts the user answers for. Narrow printers
     * get two lines, wide ones one 56-column line.
     */
    protected void addPaymentDetail(ArrayList<String> result, Payment payment, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), locale);
        boolean refund = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND;

        // The subtotal star is only for cash payments in local currency that this user is
        // responsible for. Gratuity and tip are also starred on a cash drawer cash-out when the
        // user holds the subtotal.
        boolean isResponsibleForSubTotal = (payment.getType() == Payment.PAYMENT_CASH && payment.getForeignCurrencyCode() == null) && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        // Gratuity and tip are starred when this user receives them.
        boolean receivesGratuityAndTip   = paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment);
        boolean markGratuityAndTip = receivesGratuityAndTip || (isCashDrawerCashOut() && isResponsibleForSubTotal);
        // Narrow: order id in 10 and type in the rest, then amounts on a second line.
        if (charsPerLineSmall < 56) {
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " +
                    Formatter.rpad(type, ' ', charsPerLineSmall - 11)
                    );
            
            // Amounts on refund orders are printed negated.
            result.add(
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', charsPerLineSmall - 21) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );
        } else {
            // Wide: 10 + 1 + 10 + 1 + 13 + 1 + 9 + 1 + 9 + 1 = 56 columns.
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                            + " " +
                    Formatter.rpad(type, ' ', 10)                                                                                               + " " +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', 13) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );
        }
    }
    
    
    /**
     * Variant for selection-creator mode that adds the user's share of the order as a percent
     * column; stars follow the same rules as the variant without it.
     */
    protected void addPaymentDetail(ArrayList<String> result, Payment payment, long selectionCreatorPercentage, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), locale);
        boolean refund = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND;            

        boolean isResponsibleForSubTotal = (payment.getType() == Payment.PAYMENT_CASH  && payment.getForeignCurrencyCode() == null) &&  paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean receivesGratuityAndTip   = paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment);
        boolean markGratuityAndTip = receivesGratuityAndTip || (isCashDrawerCashOut() && isResponsibleForSubTotal);
            
        if (charsPerLineSmall < 56) {
            // Order id 10 + 1 + type (w - 18) + 1 + percent 6 fill the full width w.
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                            + " " +
                    Formatter.rpad(type, ' ', charsPerLineSmall - 18)                                                                           + " " +
                    Formatter.lpad(Formatter.formatPercentage(selectionCreatorPercentage), ' ', 6)
                    );

            result.add(
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', charsPerLineSmall - 21) +
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 9) +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 9)            +
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")
                    );  
        } else {
            // Narrower amount columns make room for the percent: 10 + 1 + 10 + 1 + 6 + 1 + 8 + 1 +
            // 8 + 1 + 8 + 1 = 56.
            result.add(
                    Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10)                                                           + " " +
                    Formatter.rpad(type, ' ', 10)                                                                                               + " " +
                    Formatter.lpad(Formatter.formatPercentage(selectionCreatorPercentage), ' ', 6)                                              + " " +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getSubTotal() : payment.getSubTotal()), ' ', 8)            + 
                    ((payment.getSubTotal() != 0 && isResponsibleForSubTotal) ? "*" : " ")                                                        +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getGratuity() : payment.getGratuity()), ' ', 8)            +
                    ((payment.getGratuity() != 0 && markGratuityAndTip) ? "*" : " ")                                                          +
                    Formatter.lpad(Formatter.formatAmount(refund ? -payment.getTip() : payment.getTip()), ' ', 8)            + 
                    ((payment.getTip() != 0 && markGratuityAndTip) ? "*" : " ")  
                    );
        }
    }

    /**
     * Builds the extra line with tendered, change and surcharge, or with foreign currency code,
     * tendered and surcharge. It returns null when neither flag is set; otherwise the result is
     * right-aligned to the small width.
     */
    protected String getPaymentTenderedChangeAndSurchargeDetail(Payment payment, boolean showTenderedAndChange, boolean showSurcharge,
                                                                int charsPerLine, int charsPerLineSmall) {
        String tenderedLine = null;
        // Unlike the main detail line, this star test does not require a cash payment.
        boolean isResponsible = paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        if(payment.getForeignCurrencyCode() == null) {
            if (charsPerLineSmall < 56) {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // Tendered is change plus total: a total of 18 paid with 20 gives change 2
                        // and tendered 20. Widths (w - 19) + 8 + 1 + 8 + 2 fill the width exactly.
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', charsPerLineSmall - 19) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 8) +
                                (payment.getChange() != 0 && isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + "  ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        // 12 + 10 + 4 = 26 characters, then right-aligned so the block ends at the
                        // edge.
                        tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    // Surcharge only: the amount followed by 15 spaces so it sits under the
                    // SURCHARGE heading.
                    tenderedLine = Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            } else {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // Wide layout with all three: 12 + 10 + 2 + 10 + 4 = 38 characters,
                        // right-aligned to the small width.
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
            // Foreign currency payments show the currency code and the amount tendered in that
            // currency; the tendered amount is starred whenever the user is responsible.
            if (charsPerLineSmall < 56) {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // (w - 27) for the code + 8 + 1 + 8 + 1 + 8 + 1 fill the width w exactly.
                        tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ',  charsPerLineSmall - 27) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 8) + (isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 8) + (payment.getChange() != 0 && isResponsible ? "*" : " ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + " ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        // (w - 26) + 10 + 2 + 10 + 4 = w.
                        tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLineSmall - 26) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) + (isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "*   " : "    ");
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    }
                } else if (showSurcharge) {
                    // (w - 27) + 12 + 15 = w.
                    tenderedLine = Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLineSmall - 27) +
                            Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ";
                    tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                }
            } else {
                if (showTenderedAndChange) {
                    if (showSurcharge) {
                        // Wide: code left-aligned in 10, then 10 + 2 + 10 + 2 + 10 + 4, 48
                        // characters in all before right-alignment.
                        tenderedLine = Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) + (isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getChange()), ' ', 10) + (payment.getChange() != 0 && isResponsible ? "* " : "  ") +
                                Formatter.lpad(com.selnoto.util.Formatter.formatAmount(payment.getSurcharge()), ' ', 10) + "    ";
                        tenderedLine = Formatter.lpad(tenderedLine, ' ', charsPerLineSmall);
                    } else {
                        // Code 10 + 12 + 2 + 10 + 4 = 38 characters before right-alignment.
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

    /**
     * Prints to the printer set in the configuration.
     */
    public void print(OrderManager orderManager, boolean details, final Status status, int charsPerLine, int charsPerLineSmall){
        print(orderManager, details, Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status, charsPerLine, charsPerLineSmall);
    }
    /**
     * Prints the user cash-out report. The printer is opened only when the report has lines. A
     * failure marks the status as an error with a message and the exception, and closing is always
     * attempted, with close failures only logged.
     */
    public void print(OrderManager orderManager, boolean details, String printerConnectionType, String printerUrl, final Status status, int charsPerLine, int charsPerLineSmall){
        final ResourceBundle resource = Selnoto.getResourceBundle();
        PrinterConnection conn = new PrinterConnection();
        // The report is built before connecting, so building it never leaves a connection open.
        ArrayList<String> result = getReport(orderManager, details, charsPerLine, charsPerLineSmall);
        if (result.size() > 0) {
            try {
                conn.connect(printerConnectionType, printerUrl, status);
                com.selnoto.device.Printer printer = conn.getPrinter();
                printer.setMonospace(true);
                // Receipt.print gets the configured characters per line and trailing blank lines,
                // which may differ from the widths the report was built with.
                Receipt.print(printer, conn.getOutputStream(), (Store)store, result, Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PRINT_REPORT_ERROR"));
                status.setException(e);
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Same flow for the cash drawer report, always on the configured printer; on failure the
     * status gets the error and message but no exception.
     */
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

    /**
     * Same flow for the recover shortage report; because that report is empty when nothing was
     * recovered, nothing is printed then.
     */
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

    /**
     * Cash-in or cash-out breakdown in the local currency.
     */
    public ArrayList<String> getCashBreakDownString(boolean cashIn, int charsPerLine, int charsPerLineSmall) {
        return getCashBreakDownString(currencyCode, cashIn, charsPerLine, charsPerLineSmall);
    }

    /**
     * Cash-out breakdown for any currency, used for the foreign currency sections.
     */
    public ArrayList<String> getCashOutBreakDownString(String currencyCode, int charsPerLine, int charsPerLineSmall) {
        return getCashBreakDownString(currencyCode, false, charsPerLine, charsPerLineSmall);
    }

    /**
     * Lines for a denomination breakdown with its total and, for a cash-out, how the counted total
     * compares with the calculated amount. A cash-in breakdown is always built; a cash-out
     * breakdown only once a count is recorded, otherwise the list is empty.
     */
    public ArrayList<String> getCashBreakDownString(String currencyCode, boolean cashIn, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        if (cashIn || cashOutCount > 0) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            long total = 0;
            // The cash-in breakdown is a single map with no currency; the cash-out breakdown is
            // looked up per currency and may be missing, in which case only the header and total
            // lines appear.
            TreeMap<Long, Integer> cashBreakDown = cashIn ? cashInBreakDown : cashOutBreakDown.get(currencyCode);
            result.add(resource.getString(cashIn ? "CASH_IN" : "CASH_OUT").toUpperCase() + " BREAK DOWN:");
            result.add("");
            if (cashBreakDown != null) {
                // Denominations come in ascending order from the sorted map.
                for (Long amount : cashBreakDown.keySet()) {
                    int count = cashBreakDown.get(amount);
                    // 3 × 20 adds 60 to the total.
                    total += count * amount;
                    // Count 5 + "x" + amount 10 + " = " makes 19 columns; the line total fills the
                    // rest.
                    String line = Formatter.rpad(Integer.toString(count), ' ', 5);
                    line += "x";
                    line += Formatter.lpad(com.selnoto.util.Formatter.formatAmount(amount), ' ', 10) + " = ";
                    line += Formatter.lpad(com.selnoto.util.Formatter.formatAmount(count * amount), ' ', charsPerLine - line.length());
                    result.add(line);
                }
                result.add("");
            }
            if(cashIn) {
                com.selnoto.Reports.addLine(result, "Total:", total, 0, 35, charsPerLine, charsPerLineSmall);
            } else {
                // The local currency uses the main calculated amount and any other code uses the
                // per-currency one.
                long calculatedCashOutAmount = this.currencyCode.equals(currencyCode) ? getCalculatedCashOutAmount() : getCalculatedCashOutAmount(currencyCode);
                // Positive is a shortage, negative an overage: calculated 500 with 480 counted
                // gives a shortage of 20, and 510 counted gives an overage of 10. Equal amounts
                // print no comparison lines.
                long diff = calculatedCashOutAmount - total;
                com.selnoto.Reports.addLine(result, "Total (Counts: " + cashOutCount + "):", total, 0, 35, charsPerLine, charsPerLineSmall);
                if(diff != 0) {
                    com.selnoto.Reports.addLine(result, "Calculated Total:", calculatedCashOutAmount, 0, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addTotalLine(result, 35, charsPerLine, charsPerLineSmall);
                    com.selnoto.Reports.addLine(result, diff > 0 ? "Shortage:" : "Overage:", Math.abs(diff), 0, 35, charsPerLine, charsPerLineSmall);
                    if(diff > 0) {
                        // Recovered shortage and a corrected total appear only for shortages that
                        // have a recovery breakdown.
                        TreeMap<Long, Integer> breakDown = getCashOutRecoverShortageBreakDown(currencyCode);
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
     * Temporary pre cash-out for another tip pool member: no tip cash total and temporary set, so
     * it does not in turn pre cash out the rest of the pool.
     */
    private Date tempPreCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, 0, true);
    }

    /**
     * Pre cash-out with no tip pool cash tip total.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, 0, false);
    }

    /**
     * Pre cash-out that records a tip pool cash tip total.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer, long tipPoolCashTipTotal) throws Exception {
        return preCashOut(orderManager, cashOutCashDrawer, tipPoolCashTipTotal, false);
    }
    
    
    
    /**
     * Gathers this record's payments, petty cash and totals and stamps preCashOutDate. While a pre
     * cash-out is pending, a second call returns the existing date without recomputing. A null
     * drawer means a user cash-out, which takes payments without a drawer plus gratuities and
     * tips; a drawer means a drawer cash-out, which takes that drawer's payments and petty cash.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashOutCashDrawer, long tipPoolCashTipTotal, boolean temporary) throws Exception {
        if (preCashOutDate == null){
            // A record already cashed out cannot be pre cashed out again.
            if (cashOutDate != null) {
                throw new Exception("preCashOut was called after calling cashOut");
            }
            
            // The base release runs before anything is gathered; undoPreCashOut runs it too when
            // rolling back.
            release();
            // This timestamp becomes the cut-off for selection-creator and tip pool totals and,
            // through cashOut, the cash-out date.
            preCashOutDate = new Date();
            // Flags are reset here and set again by the gathering loop, so they describe this pass
            // only.
            newPaymentsExist = Boolean.FALSE;
            hasUnadjustedTips = Boolean.FALSE;
            unadjustedTipsCount = 0;
            
            if (cashOutCashDrawer != null){
                Log.p("********************* PRE CASH OUT **********************");
            }
            
            setTipPoolCashTipTotal(tipPoolCashTipTotal);
            // Each order is fetched again under its read lock, and orders that are gone or
            // scheduled for the future are skipped.
            for(Enumeration e = orderManager.getOrders() ; e.hasMoreElements() ;) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                String orderRemoteId = order.getRemoteId();
                // Unlocked in finally, so the lock is released on continue and on exceptions too.
                orderManager.getOrderSafe().lockReadLock(orderRemoteId);
                try {
                    order = (CustomerOrder)orderManager.getOrder(orderRemoteId);
                    if (order == null || order.isFutureOrder()) {
                        continue;
                    }
                    for (com.selnoto.Payment payment : order.getPayments()) {
                        // non-void auth-only credit payments are skipped
                        if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && !payment.isVoid()) {
                            continue;
                        }
                        // A subtotal is taken when the payment's drawer matches the cash-out (none
                        // for a user cash-out, the same drawer for a drawer cash-out) and it has
                        // not been cashed out before.
                        if (((cashOutCashDrawer == null && payment.getCashDrawer() == null) || 
                                (cashOutCashDrawer != null && payment.getCashDrawer() != null && payment.getCashDrawer().equals(cashOutCashDrawer))) && 
                                !store.isCashedOutSubTotal(payment.getRemoteId())) {
                            // newPaymentsExist is set only when the payment was added and is still
                            // marked new.
                            if (addPaymentSubTotal(payment) && payment.isNew()) {
                                newPaymentsExist = Boolean.TRUE;
                            }
                        }
                        // Gratuities and tips go only to user cash-outs and only when not cashed
                        // out before.
                        if (cashOutCashDrawer == null && !store.isCashedOutGratuityAndTip(payment.getRemoteId())) {
                            if (addPaymentGratuityAndTip(payment)) {
                                if (payment.isNew()) {
                                    newPaymentsExist = Boolean.TRUE;
                                }
                                // An added tip that is not yet adjusted counts, except on refund
                                // orders.
                                if (order.getType() != CustomerOrder.TYPE_REFUND && !payment.isTipAdjusted(store)) {
                                    hasUnadjustedTips = Boolean.TRUE;
                                    unadjustedTipsCount++;
                                }
                            }
                        }
                    }
                } finally {
                    orderManager.getOrderSafe().unlockReadLock(orderRemoteId);
                }
            }
            // A drawer cash-out also takes the drawer's petty cash entries not yet cashed out.
            if (cashOutCashDrawer != null){
                for (CashInOutPettyCash pc : cashOutCashDrawer.getPettyCash()){
                    if (!store.isCashedOutPettyCash(pc)){
                        add(pc);
                    }
                }
            }
            
            // Totals are computed after gathering, so they cover exactly what was added above.
            CalculatedCashInOutTotals calcTotals = calculateTotals(orderManager);
            
            CashInOutTotals calculatedTotals = calcTotals.cashInOutTotals;
            // For a drawer the expected cash includes interim deposits, petty cash and the opening
            // cash: 400 + 50 + 20 + 100 = 570 with those totals as stored.
            if (cashOutCashDrawer != null){
                calculatedTotals.setCalculatedCashOutAmount(calculatedTotals.getCalculatedCashOutAmount() + getInterimDepositTotal(currencyCode) + getPettyCashTotal(currencyCode) + cashInAmount);
            }
            setCashInOutTotals(calculatedTotals);
            // Adjustments start at zero and are rebuilt below from the user's other cash-outs.
            setCashInOutAdjustmentTotals(new CashInOutTotals());
            setForeignCurrencyCashOutTotals(calcTotals.foreignCurrencyTotals);

            // Each foreign currency gets a totals entry, created when missing, and its expected
            // cash adds that currency's interim deposits and petty cash; no opening cash is added
            // for foreign currencies.
            for(String code : getForeignCurrencyCodes()) {
                ForeignCurrencyCashOutTotals fct = getForeignCurrencyTotals(code);
                if (fct == null) {
                    fct = new ForeignCurrencyCashOutTotals();
                    foreignCurrencyTotals.put(code, fct);
                }
                fct.setCalculatedCashOutAmount(getCalculatedCashOutAmount(code) + getInterimDepositTotal(code) + getPettyCashTotal(code));
            }
            
            setAdjustmentForeignCurrencyTendered(new TreeMap<String, Long>());

            
            // In selection-creator mode a user cash-out without a cash-in date starts from the
            // user's latest cash-out.
            if (isGratuityAndTipBySelectionCreator() && cashOutCashDrawer == null){
                if (cashInDate == null){
                    Date maxUserCashOutDate = store.getMaxUserCashOutDate(user);
                    if (maxUserCashOutDate != null){
                        setCashInDate(maxUserCashOutDate);
                    }
                }
                calcTotals = calculateSelectionCreatorTotals(orderManager, preCashOutDate);
                calculatedTotals = calcTotals.cashInOutTotals;
                setCashInOutSelectionCreatorTotals(calculatedTotals);
                setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
            }
            Vector<com.selnoto.CashInOut> cashedInTipPoolCashInOut = null;
            // In a tip pool, the other cashed-in members are pre cashed out temporarily so the
            // pool calculation sees their payments; they are rolled back at the end of this
            // method.
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0){
                // A temporary pre cash-out skips this step, which keeps members from pre cashing
                // out each other in turn.
                if (!temporary){
                    cashedInTipPoolCashInOut = store.getCashedInTipPoolCashInOut(tipPoolRemoteId);
                    if (cashedInTipPoolCashInOut.size() > 0){
                        for (Enumeration e1=cashedInTipPoolCashInOut.elements();e1.hasMoreElements();){
                            CashInOut c = (CashInOut)e1.nextElement();
                            if (c != this){
                                c.tempPreCashOut(orderManager, cashOutCashDrawer);
                            }
                        }
                    }
                }
                calcTotals = calculateTipPoolTotals(orderManager, preCashOutDate);
                calculatedTotals = calcTotals.cashInOutTotals;
                // Own tips and gratuities are zeroed and the pool share added; the pool's
                // subtotals and surcharges are zeroed first so only its tips and gratuities carry
                // over.
                CashInOutTotals.resetTipAndGratuity(totals);
                CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
                CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTotals);
                setCashInOutTotals(totals.plus(calculatedTotals));
                setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(calculatedTotals));
            }


            // For a user cash-out, every other cash-out of the same user without a drawer is
            // recalculated now, and the difference from what it recorded (totals plus its earlier
            // adjustments) is added to this record's adjustments. If an earlier cash-out recorded
            // a cash tip of 10 with no adjustment and now calculates 15, this cash-out gains an
            // adjustment of 5.
            if (cashOutCashDrawer == null) {
                for (Enumeration e1=store.getCashInOut(user).elements();e1.hasMoreElements();){
                    CashInOut c = (CashInOut)e1.nextElement();
                    if (c != this && c.getCashDrawer() == null){
                        calcTotals = c.calculateTotals(orderManager);
                        CashInOutTotals t = calcTotals.cashInOutTotals;
                        // The earlier record's tip pool share replaces its own tips, the same way
                        // as in getReport.
                        if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0){
                            CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager, c.getCashOutDate());
                            CashInOutTotals tpt = calcTpt.cashInOutTotals;
                            CashInOutTotals.resetTipAndGratuity(t);
                            CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                            t = t.plus(tpt);
                        }
                        
                        
                        // Every field follows the same formula; a field left out of this list is
                        // not carried into the adjustments.
                        adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + (t.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal())));
                        adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + (t.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity())));
                        adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + (t.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer())));
                        adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + (t.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip())));
                        adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + (t.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer())));
                        adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + (t.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal())));
                        adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + (t.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge())));
                        adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + (t.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity())));
                        adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + (t.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip())));
                        adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + (t.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount())));
                        adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + (t.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal())));
                        adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + (t.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge())));
                        adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + (t.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity())));
                        adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + (t.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip())));
                        adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + (t.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount())));
                        adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + (t.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal())));
                        adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + (t.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge())));
                        adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + (t.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity())));
                        adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + (t.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip())));
                        adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + (t.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount())));
                        adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + (t.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal())));
                        adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + (t.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity())));
                        adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + (t.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip())));
                        adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + (t.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount())));
                        adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + (t.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal())));
                        adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + (t.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity())));
                        adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + (t.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip())));
                        adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + (t.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount())));
                        adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + (t.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal())));
                        adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + (t.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity())));
                        adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + (t.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip())));
                        adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + (t.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal())));
                        adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + (t.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity())));
                        adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + (t.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip())));
                        adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + (t.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal())));
                        adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + (t.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity())));
                        adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + (t.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip())));
                        adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + (t.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal())));
                        adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + (t.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity())));
                        adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + (t.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip())));
                        adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + (t.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal())));
                        adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + (t.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity())));
                        adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + (t.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip())));
                        adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + (t.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal())));
                        adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + (t.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity())));
                        adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + (t.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip())));
                        adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + (t.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal())));
                        adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + (t.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge())));
                        adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + (t.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity())));
                        adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + (t.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip())));
                        adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + (t.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount())));
                        adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + (t.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal())));
                        adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + (t.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity())));
                        adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + (t.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip())));
                        adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + (t.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal())));
                        adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + (t.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity())));
                        adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + (t.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip())));
                        adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + (t.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal())));
                        adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + (t.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity())));
                        adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + (t.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip())));
                        adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + (t.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount())));
                        adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + (t.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges())));

                        // Foreign currency tendered amounts are adjusted the same way per code,
                        // and only non-zero results are stored: recomputed 50 against recorded 40
                        // plus 5 adjusts by 5.
                        for(String code : c.getForeignCurrencyCodes()) {
                            ForeignCurrencyCashOutTotals cFct = c.foreignCurrencyTotals.get(code);
                            Long cAdjustmentT = c.adjustmentForeignCurrencyTendered.get(code);
                            Long adjustmentT = adjustmentForeignCurrencyTendered.get(code);
                            ForeignCurrencyCashOutTotals fct = calcTotals.foreignCurrencyTotals.get(code);
                            if (fct == null) {
                                fct = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                            }
                            
                            adjustmentT = (adjustmentT == null ? 0L : adjustmentT) + (fct == null ? 0L : fct.getCashTendered()) - ((cFct == null ? 0L : cFct.getCashTendered()) + (cAdjustmentT == null ? 0L : cAdjustmentT));
                            
                            if (adjustmentT != 0L) {
                                adjustmentForeignCurrencyTendered.put(code, adjustmentT);
                            }
                        }

                        
                        // Selection-creator adjustments are taken only from the user's own earlier
                        // cash-outs, with their tip pool share merged in the same way.
                        if (isGratuityAndTipBySelectionCreator() && c.isUserCashOut()){
                            calcTotals = c.calculateSelectionCreatorTotals(orderManager, c.getCashOutDate());
                            CashInOutTotals sct = calcTotals.cashInOutTotals;
                            if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0){
                                CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager, c.getCashOutDate());
                                CashInOutTotals tpt = calcTpt.cashInOutTotals;
                                CashInOutTotals.resetTipAndGratuity(sct);
                                CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                                sct = sct.plus(tpt);
                            }
                        

                            selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + (sct.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal())));
                            selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + (sct.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity())));
                            selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + (sct.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer())));
                            selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + (sct.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip())));
                            selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + (sct.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer())));
                            selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + (sct.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal())));
                            selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + (sct.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge())));
                            selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + (sct.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity())));
                            selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + (sct.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip())));
                            selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + (sct.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + (sct.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + (sct.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + (sct.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + (sct.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip())));
                            selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + (sct.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + (sct.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + (sct.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + (sct.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + (sct.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip())));
                            selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + (sct.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + (sct.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal())));
                            selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + (sct.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity())));
                            selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + (sct.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip())));
                            selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + (sct.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + (sct.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + (sct.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity())));
                            selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + (sct.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip())));
                            selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + (sct.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + (sct.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal())));
                            selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + (sct.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity())));
                            selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + (sct.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip())));
                            selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + (sct.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal())));
                            selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + (sct.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity())));
                            selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + (sct.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip())));
                            selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + (sct.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal())));
                            selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + (sct.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity())));
                            selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + (sct.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip())));
                            selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + (sct.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal())));
                            selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + (sct.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity())));
                            selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + (sct.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip())));
                            selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + (sct.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal())));
                            selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + (sct.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity())));
                            selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + (sct.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip())));
                            selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + (sct.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal())));
                            selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + (sct.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity())));
                            selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + (sct.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + (sct.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + (sct.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + (sct.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + (sct.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip())));
                            selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + (sct.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount())));
                            selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + (sct.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal())));
                            selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + (sct.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity())));
                            selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + (sct.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip())));
                            selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + (sct.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal())));
                            selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + (sct.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity())));
                            selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + (sct.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip())));
                            selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + (sct.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal())));
                            selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + (sct.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity())));
                            selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + (sct.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip())));
                            selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + (sct.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount())));
                            selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + (sct.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges())));
                        }
                    }
                }
            }
            // Temporary pre cash-outs of the other pool members are rolled back, leaving their
            // state as it was before.
            if (cashedInTipPoolCashInOut != null && cashedInTipPoolCashInOut.size() > 0){
                for (Enumeration e1=cashedInTipPoolCashInOut.elements();e1.hasMoreElements();){
                    CashInOut c = (CashInOut)e1.nextElement();
                    if (c != this){
                        c.undoPreCashOut();
                    }
                }
            }
        }
        // The same date is returned on later calls until cashOut or undoPreCashOut clears it.
        return preCashOutDate;
    }

    /**
     * Rolls back a pending pre cash-out; it does nothing once the record is cashed out. Every
     * total, adjustment, foreign currency entry and flag that preCashOut set is cleared.
     */
    public void undoPreCashOut(){
        if (cashOutDate == null){
            super.release();
            preCashOutDate = null;
            newPaymentsExist = Boolean.FALSE;
            hasUnadjustedTips = Boolean.FALSE;
            unadjustedTipsCount = 0;
            setCashInOutTotals(new CashInOutTotals());
            setCashInOutAdjustmentTotals(new CashInOutTotals());
            setCashInOutSelectionCreatorTotals(new CashInOutTotals());
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
            foreignCurrencyTotals.clear();
            adjustmentForeignCurrencyTendered.clear();
            setTipPoolCashTipTotal(0L);
        }
    }


    /**
     * Recomputes a cashed-out record after a time-based tip pool cash-out adds more cash tips,
     * which are added to the existing total rather than replacing it. Totals, selection-creator
     * totals and the tip pool share are rebuilt, with preCashOutDate used as the cut-off for the
     * last two.
     */
    public void  reCashOutTimeBasedTipPool(OrderManager orderManager, long tipPoolCashTipTotal) throws Exception {
        // Calculate the current cash out
        setTipPoolCashTipTotal(getTipPoolCashTipTotal()+tipPoolCashTipTotal);
        // Own totals are computed first; the pool share replaces their tips below.
        CalculatedCashInOutTotals calcTotals = calculateTotals(orderManager);

        CashInOutTotals calculatedTotals = calcTotals.cashInOutTotals;

        setCashInOutTotals(calculatedTotals);
        setCashInOutAdjustmentTotals(new CashInOutTotals());
        setForeignCurrencyCashOutTotals(calcTotals.foreignCurrencyTotals);

        if (isGratuityAndTipBySelectionCreator()) {
            if (cashInDate == null) {
                Date maxUserCashOutDate = store.getMaxUserCashOutDate(user);
                if (maxUserCashOutDate != null) {
                    // Use the last cashOut date as the cash in date
                    setCashInDate(maxUserCashOutDate);
                }
            }
            CalculatedCashInOutTotals calcSelectionCreatorTotals = calculateSelectionCreatorTotals(orderManager,preCashOutDate);
            CashInOutTotals calculatedSelectionCreatorTotals = calcSelectionCreatorTotals.cashInOutTotals;
            setCashInOutSelectionCreatorTotals(calculatedSelectionCreatorTotals);
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
        }

        // Pool share up to the pre cash-out date.
        CalculatedCashInOutTotals calcTipPoolTotals = calculateTipPoolTotals(orderManager,preCashOutDate);
        CashInOutTotals calculatedTipPoolTotals = calcTipPoolTotals.cashInOutTotals;

        // Same merge as preCashOut: own tips and gratuities zeroed, the pool's subtotals and
        // surcharges zeroed, then added.
        CashInOutTotals.resetTipAndGratuity(totals);
        CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
        CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTipPoolTotals);
        setCashInOutTotals(totals.plus(calculatedTipPoolTotals));
        setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(calculatedTipPoolTotals));

        // Unlike preCashOut, this walks the user's records whether or not they have a drawer, and
        // only those cashed in before this record; when this record has no cash-in date, none are
        // included.
        Enumeration e = store.getCashInOut(user).elements();
        while (e.hasMoreElements()) {
            CashInOut c = (CashInOut) e.nextElement();
            if (c != this && c.getCashInDate() != null) {
                // Only include cashOut records with a cashIn date before this cashInDate
                if (cashInDate != null && c.getCashInDate().getTime() < cashInDate.getTime()) {
                    CalculatedCashInOutTotals calcT = c.calculateTotals(orderManager);
                    CashInOutTotals t = calcT.cashInOutTotals;
                    if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                        CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager,c.getCashOutDate());
                        CashInOutTotals tpt = calcTpt.cashInOutTotals;
                        CashInOutTotals.resetTipAndGratuity(t);
                        CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                        t = t.plus(tpt);
                    }

                    // Same difference formula as preCashOut; no foreign currency adjustment is
                    // made here.
                    adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + t.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal()));
                    adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + t.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity()));
                    adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + t.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer()));
                    adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + t.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip()));
                    adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + t.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer()));
                    adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + t.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal()));
                    adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + t.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge()));
                    adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + t.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity()));
                    adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + t.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip()));
                    adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + t.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount()));
                    adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + t.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal()));
                    adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + t.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge()));
                    adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + t.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity()));
                    adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + t.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip()));
                    adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + t.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount()));
                    adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + t.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal()));
                    adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + t.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge()));
                    adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + t.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity()));
                    adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + t.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip()));
                    adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + t.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount()));
                    adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + t.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal()));
                    adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + t.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity()));
                    adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + t.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip()));
                    adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + t.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount()));
                    adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + t.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal()));
                    adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + t.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity()));
                    adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + t.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip()));
                    adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + t.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount()));
                    adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + t.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal()));
                    adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + t.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity()));
                    adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + t.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip()));
                    adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + t.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal()));
                    adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + t.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity()));
                    adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + t.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip()));
                    adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + t.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal()));
                    adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + t.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity()));
                    adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + t.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip()));
                    adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + t.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal()));
                    adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + t.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity()));
                    adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + t.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip()));
                    adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + t.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal()));
                    adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + t.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity()));
                    adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + t.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip()));
                    adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + t.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal()));
                    adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + t.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity()));
                    adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + t.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip()));
                    adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + t.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal()));
                    adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + t.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge()));
                    adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + t.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity()));
                    adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + t.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip()));
                    adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + t.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount()));
                    adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + t.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal()));
                    adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + t.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity()));
                    adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + t.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip()));
                    adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + t.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal()));
                    adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + t.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity()));
                    adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + t.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip()));
                    adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + t.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal()));
                    adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + t.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity()));
                    adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + t.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip()));
					adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + t.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount()));
                    adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + t.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges()));

                    // Selection-creator adjustments are again limited to the user's own cash-outs.
                    if (isGratuityAndTipBySelectionCreator() && c.isUserCashOut()) {
                        CalculatedCashInOutTotals calcSct = c.calculateSelectionCreatorTotals(orderManager,c.getCashOutDate());
                        CashInOutTotals sct = calcSct.cashInOutTotals;
                        if (c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                            CalculatedCashInOutTotals calcTpt = c.calculateTipPoolTotals(orderManager,c.getCashOutDate());
                            CashInOutTotals tpt = calcTpt.cashInOutTotals;
                            CashInOutTotals.resetTipAndGratuity(sct);
                            CashInOutTotals.resetSubTotalsAndSurcharges(tpt);
                            sct = sct.plus(tpt);
                        }

                        selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + sct.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                        selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + sct.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity()));
                        selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + sct.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                        selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + sct.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip()));
                        selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + sct.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                        selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + sct.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                        selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + sct.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                        selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + sct.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                        selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + sct.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip()));
                        selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + sct.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + sct.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + sct.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + sct.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + sct.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip()));
                        selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + sct.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + sct.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + sct.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + sct.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + sct.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                        selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + sct.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + sct.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                        selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + sct.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                        selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + sct.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip()));
                        selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + sct.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + sct.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + sct.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                        selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + sct.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                        selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + sct.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + sct.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                        selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + sct.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                        selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + sct.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip()));
                        selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + sct.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                        selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + sct.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                        selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + sct.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip()));
                        selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + sct.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                        selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + sct.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                        selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + sct.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip()));
                        selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + sct.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                        selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + sct.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                        selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + sct.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                        selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + sct.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                        selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + sct.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity()));
                        selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + sct.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip()));
                        selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + sct.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                        selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + sct.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                        selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + sct.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + sct.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + sct.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + sct.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + sct.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                        selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + sct.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                        selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + sct.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                        selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + sct.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                        selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + sct.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                        selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + sct.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                        selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + sct.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                        selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + sct.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip()));
                        selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + sct.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                        selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + sct.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                        selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + sct.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip()));
						selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + sct.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                        selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + sct.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                    }
                }
            }
        }
    }
    
    /**
     * Cash-out without an explicit date, so the pre cash-out time is used.
     */
    @Override
    public void cashOut(int amountCount, long amount, com.selnoto.Terminal terminal, com.selnoto.User forcedBy, TreeMap<Long, Integer> breakDown) {
        cashOut(amountCount, amount, terminal, forcedBy, breakDown, null);
    }
    
    /**
     * Requires a pending pre cash-out unless the drawer cash-out is postponed; otherwise it throws
     * an unchecked exception.
     */
    @Override
    public void cashOut(int amountCount, long amount, com.selnoto.Terminal terminal, com.selnoto.User forcedBy, TreeMap<Long, Integer> breakDown, Date cashOutDate) {
        if(preCashOutDate == null && !isCashDrawerCashOutPostponed()) {
            throw new RuntimeException("cashOut was called without calling preCashOut");
        }
        
        // The pre cash-out time becomes the recorded cash-out time unless a date is given.
        super.cashOut(amountCount, amount, terminal, forcedBy, breakDown, 
                cashOutDate == null ? preCashOutDate : cashOutDate);
        
        // Clearing the pending state lets isWritable depend again only on the cash-out date and
        // new payments.
        preCashOutDate = null;
    }
    
    /**
     * Closes a time-based tip pool record with no count, amount or breakdown at the given date,
     * without needing a pre cash-out.
     */
    public void markCashOutTimeBasedTipPool(com.selnoto.Terminal terminal, com.selnoto.User forcedBy, Date cashOutDate) {
        super.cashOut(0, 0, terminal, forcedBy, null, cashOutDate);
        preCashOutDate = null;
    }
    
    /**
     * Cashes out one foreign currency. It needs the same pending pre cash-out as cashOut but
     * leaves it in place, so foreign currencies have to be cashed out before cashOut clears it,
     * unless the drawer cash-out is postponed. The failure here is a checked Exception.
     */
    @Override
    public void cashOutForeignCurrency(String foreignCurrency, int amountCount, long amount, TreeMap<Long, Integer> breakDown) throws Exception {
        if(preCashOutDate == null && !isCashDrawerCashOutPostponed()) {
            throw new Exception("cashOut was called without calling preCashOut");
        }
        super.cashOutForeignCurrency(foreignCurrency, amountCount, amount, breakDown);
    }
    
    /**
     * Closes the record at the current time with no count or amount and clears any pending pre
     * cash-out.
     */
    public void deassignCashDrawer(Terminal terminal, User forcedBy) {
        super.cashOut(0, 0, terminal, forcedBy, null, new Date());
        preCashOutDate = null;
    }
    
    /**
     * Scans the gathered payments and stops at the first one still marked new, recording its id.
     * The map's values are order remote ids, so each order is fetched under its read lock.
     */
    protected void checkForNewPayments(OrderManager orderManager) {
        Hashtable<String, String> payments = getPaymentsHashtable();
        newPaymentsExist = Boolean.FALSE;
        newPaymentRemoteId = null;
        for(Enumeration p = payments.keys(); p.hasMoreElements();) {
            String remoteId = (String) p.nextElement();
            String remoteOrderId = payments.get(remoteId);
            
            orderManager.getOrderSafe().lockReadLock(remoteOrderId);
            try {
                CustomerOrder order = (CustomerOrder) orderManager.getOrder(remoteOrderId);
                // The order is fetched inside the lock, so its payment is read while the order
                // cannot change.
                Payment payment = (Payment) order.getPayment(remoteId);
                if(payment.isNew()) {
                    newPaymentsExist = Boolean.TRUE;
                    newPaymentRemoteId = remoteId;
                    break;
                }
            } finally {
                orderManager.getOrderSafe().unlockReadLock(remoteOrderId);
            }
        }
    }
    
    /**
     * Unboxes the cached flag, so it throws a NullPointerException when nothing has set it yet;
     * call it after preCashOut, isWritable on a cashed-out record, or checkForNewPayments.
     */
    public boolean getNewPaymentsExist() {
        return newPaymentsExist;
    }
    
    /**
     * Id found by the last checkForNewPayments, or null.
     */
    public String getNewPaymentRemoteId() {
        return newPaymentRemoteId;
    }
    
    /**
     * Counts payments on non-refund orders whose tip is not adjusted, across every gathered
     * payment, under each order's read lock.
     */
    protected void checkForUnadjustedTips(OrderManager orderManager) {
        Hashtable<String, String> payments = getPaymentsHashtable();
        hasUnadjustedTips = Boolean.FALSE;
        unadjustedTipsCount = 0;
        for(Enumeration p = payments.keys(); p.hasMoreElements();) {
            String remoteId = (String) p.nextElement();
            String remoteOrderId = payments.get(remoteId);
            
            orderManager.getOrderSafe().lockReadLock(remoteOrderId);
            try {
                CustomerOrder order = (CustomerOrder) orderManager.getOrder(remoteOrderId);
                Payment payment = (Payment) order.getPayment(remoteId);
                // Refund orders are never counted.
                if(order.getType() != CustomerOrder.TYPE_REFUND && !payment.isTipAdjusted(store)) {
                    hasUnadjustedTips = Boolean.TRUE;
                    unadjustedTipsCount++;
                }
            } finally {
                orderManager.getOrderSafe().unlockReadLock(remoteOrderId);
            }
        }
    }
    
    /**
     * Writable only when no pre cash-out is pending and either the record is not cashed out or no
     * new payments exist. After cash-out, the scan runs while the flag is unknown or TRUE; once a
     * scan finds none, FALSE is cached and the record stays writable without rescanning.
     */
    public boolean isWritable(OrderManager orderManager) {
        if((cashOutDate != null)) {
            if(newPaymentsExist == null || newPaymentsExist) {
                checkForNewPayments(orderManager);
            }
        }
        return preCashOutDate == null && (cashOutDate == null || !newPaymentsExist);
    }
    
    /**
     * Computed on first use; later calls return the cached value until preCashOut or
     * undoPreCashOut resets it.
     */
    public boolean hasUnadjustedTips(OrderManager orderManager) {
        if(hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return hasUnadjustedTips;
    }
    
    /**
     * Uses the same lazy check as hasUnadjustedTips, so the count and the flag always come from
     * the same scan.
     */
    public int getUnadjustedTipsCount(OrderManager orderManager) {
        if(hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return unadjustedTipsCount;
    }
}
