package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.UserManager;
import com.selnoto.client.tidel.ParametersResponse;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * @brief represents a participating restaurant in the network
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager {
        
    public boolean cashOutPostponedCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, 
        OrderManager orderManager, User forcedBy, Status status) throws Exception {
        boolean cashedOut = false;
        // The postponed record is matched by its user, cash-in date, drawer and cash-out date.
        CashInOut cashInOut = (CashInOut)getCashInOut(
            getUser(cashOutCashDrawer.getPostponedCashInOutUser().longValue()), 
            cashOutCashDrawer.getPostponedCashInOutCashInDate(), 
            getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()),
            cashOutCashDrawer.getPostponedCashInOutCashOutDate());
        
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (isOpen()) {  
            Map<String, Integer> cashOutCountByCurrencyCode = cashOutCashDrawer.getCashOutCountByCurrencyCode();            
            Map<String, Long> cashOutAmountByCurrencyCode = cashOutCashDrawer.getCashOutAmountByCurrencyCode();
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = cashOutCashDrawer.getCashOutBreakDownByCurrencyCode();
            
            // Currencies already in the breakdown map are removed, which leaves only those still
            // to be counted.
            ArrayList<String> currencyCodes = new ArrayList<>(getCurrencyCodes());
            Safe safe = cashOutCashDrawer.getSafe() == null ? null : (Safe)getSafe(cashOutCashDrawer.getSafe().longValue());
            
            if (cashOutBreakDownByCurrencyCode != null) {
                for (String currencyCode : cashOutBreakDownByCurrencyCode.keySet()) {
                    currencyCodes.remove(currencyCode);
                }
            }
            
            // Synchronisation is verified unless the configuration turns it off. If the lock is
            // refused, nothing is done and false is returned.
            if (Manager.getRemoteLockEventManager().lockUser(user, !Configuration.isCashInOutDoNotVerifySynch(), false, status)) {                
                try { 
                    if (Configuration.useTidel(this)) {
                        if (cashInOut.getCalculatedCashOutAmount() > 0) {
                            TidelManager tidelManager = new TidelManager(this, Manager.getTerminal(), 
                                Configuration.getTidelHost(), Configuration.getTidelPort());
                            ParametersResponse parameters = tidelManager.getParameters(status);
                            if (parameters != null) {
                                TreeMap<Long, Integer> cashOutBreakDown = new TreeMap<>();
                                if (cashInOut != null) {
                                    TreeMap<String, TreeMap<Long, Integer>> breakDown = tidelManager.deposit(
                                        CashInOut.getBreakDownTotal(cashOutBreakDown), true, status);
                                    // "coinDrop" is not a currency code, so it is removed before
                                    // the loop below treats every remaining key as one.
                                    if (breakDown != null && breakDown.get("coinDrop") != null) {
                                        // With no coin acceptor but a drop chute, the manually
                                        // entered breakdown for the drawer currency is kept when
                                        // one exists.
                                        if (!parameters.hasCoinAcceptor() && parameters.hasDropChute()
                                            && cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) != null) {
                                            cashOutBreakDown = cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode());
                                        }
                                        breakDown.remove("coinDrop");
                                    }
                                    if (breakDown != null) {
                                        for(String cc : breakDown.keySet()) {
                                            TreeMap<Long, Integer> bd = breakDown.get(cc);
                                            if(cc.equals(cashInOut.getCurrencyCode())) {
                                                cashOutBreakDown = bd;             
                                            }else {
                                                // Each foreign currency returned by the deposit
                                                // counts as one cash-out, and its amount is the
                                                // total of the returned breakdown.
                                                cashOutCountByCurrencyCode.put(cc, 1);
                                                cashOutAmountByCurrencyCode.put(cc, CashInOut.getBreakDownTotal(bd));
                                                cashOutBreakDownByCurrencyCode.put(cc, bd);
                                            }
                                        }
                                    }else {
                                        // When the deposit returns nothing, cashInOut stays null,
                                        // so nothing is cashed out and false is returned.
                                        cashInOut = null;
                                    }                                            
                                }
                            }else {
                                // Without a parameters response nothing is cashed out and false is
                                // returned.
                                cashInOut = null;
                            }                                    
                        } else {
                            // With no calculated amount to deposit, all counts, amounts and
                            // breakdowns are dropped, so any cash-out below records zeros and
                            // empty breakdowns.
                            cashOutCountByCurrencyCode.clear();
                            cashOutAmountByCurrencyCode.clear();
                            cashOutBreakDownByCurrencyCode.clear();
                        }
                    }
                    
                    // When any store currency still has no counted breakdown, this call does not
                    // cash out. It opens the drawer, prompts for the missing breakdowns and sets
                    // cashInOut to null, so false is returned and the caller must call again with
                    // the counts.
                    if (cashInOut != null && !currencyCodes.isEmpty()) {
                        Map<String, Long> calculatedCashOutAmountsByCurrencyCode = new HashMap<>();
                        calculatedCashOutAmountsByCurrencyCode.put(cashInOut.getCurrencyCode(), cashInOut.getCalculatedCashOutAmount());
                        
                        if (getStoreHistoryForeignCurrencyCodeCount() > 0) {
                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cashInOut.getForeignCurrencyTotals(code);
                                if(fct != null) {
                                    calculatedCashOutAmountsByCurrencyCode.put(code, fct.getCalculatedCashOutAmount());
                                }
                            }
                        }                
                        
                        ((CashDrawer)cashInOut.getCashDrawer()).openDrawer(terminal, status);
                        // If the store's own currency still needs counting, it is moved to the
                        // front so it is prompted first.
                        if (currencyCodes.contains(getCurrencyCode())) {
                            currencyCodes.remove(getCurrencyCode());
                            currencyCodes.add(0, getCurrencyCode());
                        }
                        Application.generatePromptFor("promptForBreakDown", currencyCodes, status);

                        // overage and shortage allowed ?
                        if(Boolean.parseBoolean(getParam("CASH_OUT_MISMATCH_ALLOWED"))) {
                            ((MappableMap)status.getStatus()).getMap().put("mismatchAllowed", true);
                        }

                        // does the user need to verify the amount on the report
                        if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || 
                            (forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW"))) {
                            ((MappableMap)status.getStatus()).getMap().put("verifyAmount", true);
                        }

                        // Expected amounts go to the client as decimal strings keyed by currency
                        // code. They cover the drawer currency and every store-history foreign
                        // currency that has totals.
                        Map<String, String> calculatedAmountsByCurrencyCode = new HashMap<>();
                        for(Map.Entry<String, Long> entry: calculatedCashOutAmountsByCurrencyCode.entrySet()) {
                            calculatedAmountsByCurrencyCode.put(entry.getKey(), entry.getValue().toString());
                        }
                        ((MappableMap)status.getStatus()).getMap().put("calculatedCashOutAmount", calculatedAmountsByCurrencyCode);

                        cashInOut = null;
                    }

                    if (cashInOut != null) {
                        String message = null;
                        synchronized (getCashInOutLock()) {
                            try {
                                if (getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                    for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                        Integer foreignCurrencyCashOutCount = cashOutCountByCurrencyCode.get(code);
                                        Long foreignCurrencyCashOutAmount = cashOutAmountByCurrencyCode.get(code);
                                        TreeMap<Long, Integer> foreignCurrencyCashOutBreakDown = cashOutBreakDownByCurrencyCode.get(code);
                                        // Every foreign currency in the store history gets a
                                        // cash-out entry. One without a count defaults to zero
                                        // count, zero amount and an empty breakdown.
                                        cashInOut.cashOutForeignCurrency(
                                            code, 
                                            foreignCurrencyCashOutCount == null ? 0 : foreignCurrencyCashOutCount,
                                            foreignCurrencyCashOutAmount == null ? 0 : foreignCurrencyCashOutAmount, 
                                            foreignCurrencyCashOutBreakDown == null ? new TreeMap<>() : foreignCurrencyCashOutBreakDown);
                                    }
                                }

                                // Under Tidel the count is always 1. The amount is the total of
                                // the drawer currency's breakdown, not its entry in
                                // cashOutAmountByCurrencyCode, and it is 0 with an empty breakdown
                                // when none exists.
                                cashInOut.cashOut(
                                    Configuration.useTidel(this) ? 1 : 
                                    cashOutCountByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? 0 : cashOutCountByCurrencyCode.get(cashInOut.getCurrencyCode()),
                                    cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? 0 : 
                                    CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode())), 
                                    terminal, 
                                    forcedBy, 
                                    cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? new TreeMap() : cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()));

                                Manager.getStoreManager().saveStoreLater(cashInOut);

                                if (user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || 
                                    (forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW"))) {
                                    cashInOut.printCashDrawerReport(
                                        orderManager,
                                        Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_PRINT_DETAILS")),
                                        status, 
                                        Configuration.getReceiptPrinterCharsPerLine(),
                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                    // The print error is kept before the status payload is set to
                                    // the cash in/out record.
                                    if (status.isError()) {
                                        message = status.getMessage();
                                    }
                                    status.setStatus(cashInOut);
                                }

                                if (safe != null) {
                                    // The safe records the cash-out under the forcing user when
                                    // there is one, otherwise under the user.
                                    safe.handleCashDrawerCashOut(this, terminal, forcedBy == null ? user : forcedBy, cashInOut);
                                }

                                Manager.getStoreManager().fireEvent(cashInOut);                        
                                Manager.fireActivity(new ActivityEvent(26, cashInOut));
                                
                                cashedOut = true;
                            } catch(Exception e) {
                                Log.e(e);
                                message = e.getMessage();
                                status.setError(true);
                                status.setMessage(e.getMessage());
                                status.setException(e);
                            }
                        }
                    }
                } finally {
                    // This runs only after lockUser succeeded, so every lock taken is released
                    // even when the cash-out throws.
                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }            
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }        
        return cashedOut;
    }
        
    public boolean deassignCashDrawer(User user, 
            Terminal terminal,
            CashDrawer cashDrawer, 
            OrderManager orderManager,
            User forcedBy,
            Status status) throws Exception {
        boolean cashedOut = false;
        if (isOpen()) {  
            Selnoto.getResourceBundle();

            boolean process;
            // The checks run in order and stop at the first failure: pending store updates, then
            // order synchronisation, then the cash in/outs of this drawer.
            if (Configuration.isCashInOutDoNotVerifySynch()) {
                process = true;
            } else {
                process = !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) && 
                        Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                        Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status);                
            }

            if (process) {
                synchronized (getCashInOutLock()) {
                    // Only a user cashed in on this drawer can be deassigned. When that user is
                    // the drawer's last one, nothing changes, false is returned and no error is
                    // set.
                    CashInOut cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);
                    if (cio != null) {
                        // only when other users remain cashed in on this drawer
                        if (getCashedInCashInOut(cashDrawer).size() > 1) {
                            cio.deassignCashDrawer(terminal, forcedBy);      
                            // The deassigned record is added again before it is saved and its
                            // event is fired.
                            add(cio);
                            Manager.getStoreManager().saveStoreLater(cio);
                            Manager.getStoreManager().fireEvent(cio); 
                            cashedOut = true;
                            Manager.fireActivity(new ActivityEvent(39, cio));
                        }
                    }
                }                
            }            
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }        
        return cashedOut;
    }
    
    /**
     * This returns null when no one is cashed in on the drawer or the calculation throws. Only the
     * first cashed-in record is used.
     */
    public Long getCalculatedCashOutAmount(
        CashDrawer cashDrawer, 
        OrderManager orderManager) {
        Long calculatedCashOutAmount = null;
        synchronized (getCashInOutLock()) {
            CashInOut cio = null;
            Vector v = getCashedInCashInOut(cashDrawer);
            if (v.size() > 0) {
                cio = (CashInOut)v.elementAt(0);
            }
            if (cio != null) {
                // preCashOut changes the record only for this calculation. It is always undone,
                // and the updated flag is reset if it was clear before, so reading the amount does
                // not leave the record marked for saving.
                boolean wasUpdated = cio.isUpdated();
                try {
                    cio.preCashOut(Manager.getOrderManager(), cashDrawer);
                    calculatedCashOutAmount = cio.getCalculatedCashOutAmount();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    cio.undoPreCashOut();
                }   
                if(!wasUpdated) {
                    cio.resetUpdated();
                }                    
            }
        }
        return calculatedCashOutAmount;
    }
        
    /**
     * A user already in a pool is refused. An existing pool is joined only while at least one
     * member is still cashed in. Otherwise a new pool is created, and its name must not already be
     * in use. Refusals come back in the returned status.
     */
    public Status tipPoolAddUser(
            User user, 
            Terminal terminal,
            String tipPoolRemoteId,
            String tipPoolName,            
            int tipPoolWeight,
            OrderManager orderManager, 
            User forcedBy) throws Exception {
        Status status = new Status();
        boolean process = false;
        if (isOpen()) {  
            ResourceBundle resource = Selnoto.getResourceBundle();
            // Here the lock always verifies synchronisation, whatever the configuration says.
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {
                try {
                    // If synchronisation fails, process stays false and no record is added.
                    if (Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
                        synchronized (getCashInOutLock()) {
                            CashInOut currentTipPool = (CashInOut)getCashedInTipPoolCashInOut(user);
                            if (currentTipPool == null) {
                                Vector cashInOuts = getTipPoolCashInOut(tipPoolRemoteId);
                                Vector cashedInCashInOuts = getCashedInTipPoolCashInOut(tipPoolRemoteId);
                                if (cashInOuts.size() > 0) {
                                    if (cashedInCashInOuts.size() > 0) {
                                        process = true;                                    
                                    } else {
                                        status.setError(true);
                                        status.setMessage(resource.getString("TIP_POOL_ALREADY_CASHED_OUT"));                                    
                                    }
                                } else if (!isTipPool(tipPoolName)){
                                    process = true;
                                } else {
                                    status.setError(true);
                                    status.setMessage(resource.getString("TIP_POOL_NAME_ALREADY_EXISTS"));                                                                        
                                }
                            } else { 
                                String[] p = {currentTipPool.getTipPoolName()};
                                status.setError(true);
                                status.setMessage(resource.getString("ALREADY_PART_OF_TIP_POOL_X", p));                                         
                            }
                        }
                    }
                    if (process) {
                        CashInOut cio = new CashInOut(this, user, batchId);
                        cio.tipPoolAddUser(terminal, forcedBy, tipPoolRemoteId, tipPoolName, tipPoolWeight, new Date());
                        Manager.fireActivity(new ActivityEvent(49, cio));
                        add(cio);
                        Manager.getStoreManager().saveStoreLater(cio);
                    }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);                
                }
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return status;
    }

    
    /**
     * Puts the attendance's user in a pool named after the store, without locking the user or
     * checking synchronisation.
     */
    public Status tipPoolTimeBasedAddUser(
            Attendance attendance, 
            Terminal terminal, 
            OrderManager orderManager) {
        Status status = new Status();
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            User user = (User)attendance.getUser();
            User forcedBy = (User)attendance.getStartForcedBy();
            synchronized (getCashInOutLock()) {
                CashInOut currentTipPool = (CashInOut)getCashedInTipPoolCashInOut(user);
                if (currentTipPool == null) {
                    String remoteId = null;
                    String tipPoolName = name;
                    int pools = 1;
                    // A name whose pool is already cashed out is skipped by adding a number: the
                    // store name, then name + " 2", then name + " 3", and so on. The first name
                    // with an open pool is joined, and a name with no pool gets a new remote ID.
                    while(remoteId == null) {
                        Vector cashInOuts = getTipPoolCashInOutByName(tipPoolName);
                        if(cashInOuts.size() > 0) {
                            remoteId = ((CashInOut)cashInOuts.firstElement()).getTipPoolRemoteId();
                            if(isTipPoolCashedOut(remoteId)) {
                                remoteId = null;
                                tipPoolName = name + " " + (++pools);
                            }
                        }else {
                             // Remote IDs are drawn until one is not used by any tip pool record.
                             for (remoteId = StoreManager.generateRemoteId(terminal); !getTipPoolCashInOut(remoteId).isEmpty(); remoteId = StoreManager.generateRemoteId(terminal)) {}
                        }
                    }
                    CashInOut cio = new CashInOut(this, user, batchId);                    
                    // Time-based members join with weight 0. The start is the attendance's final
                    // start, or the current time when there is none.
                    cio.tipPoolAddUser(
                            terminal, 
                            forcedBy, 
                            remoteId, 
                            tipPoolName, 
                            0, 
                            attendance.getFinalStart() == null ? new Date() : attendance.getFinalStart());
                    
                    cio.setAttendanceRemoteId(attendance.getRemoteId());
                    if (attendance.getRole() != null) {
                        cio.setTipPoolTimeBasedGroup(attendance.getRole().getName());
                    }
                    Manager.fireActivity(new ActivityEvent(49, cio));                        
                    // Records already carrying this name are pointed at the chosen remote ID, so
                    // one name maps to one pool.
                    fixDuplicateTipPoolName(tipPoolName, remoteId);
                    add(cio);
                    Manager.getStoreManager().fireEvent(cio);                    
                    Manager.getStoreManager().saveStoreLater(cio);                            
                } else { 
                    String[] p = {currentTipPool.getTipPoolName()};
                    status.setError(true);
                    status.setMessage(resource.getString("ALREADY_PART_OF_TIP_POOL_X", p));                                         
                }
            }            
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return status;
    }    

    /**
     * Every record with the name is given remoteId, and an event is fired only for the records
     * that changed.
     */
    private void fixDuplicateTipPoolName(String tipPoolName, String remoteId) {
        Enumeration e = getTipPoolCashInOutByName(tipPoolName).elements();
        while(e.hasMoreElements()) {
            CashInOut cio = (CashInOut)e.nextElement();
            if(!cio.getTipPoolRemoteId().equals(remoteId)) {
                cio.setTipPoolRemoteId(remoteId);
                Manager.getStoreManager().fireEvent(cio);                    
            }
        }
        
    }
 }
