package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.UserManager;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class Store extends com.selnoto.Store implements UserManager, PermissionManager, 
        SettableId, Security.TrustedHostNames, Security.KeyStoreManager  {
    protected ArrayList<ArrayList<String>> lastCloseReport = null;
    /**
     * The transient fields are not serialized with the store. The old* fields are, and they act as
     * fallbacks when the current values are null.
     */
    protected transient String keyStoreManagerPassword = null;
    /**
     * Marked volatile so a value written by one thread is seen by the getters on other threads.
     */
    protected transient volatile String keyStorePassword = null;
    protected transient String keyAlias = null;
    protected transient String keyPassword = null;
    protected String oldKeyStorePassword = null;
    protected String oldKeyAlias = null;
    protected String oldKeyPassword = null;

    /**
     * Checks if all users and pools have been cashed out, and if not returns false indicating the validation result
     * and message explaining the reason why the store is not ready to be cashed out of.
     * 
     * @param terminal Current terminal
     * @param status Status object where the validation result and message will be created
     * @return true if the store is ready to be cashed out of
     */
    public boolean isStoreCashedOut(User user, Terminal terminal, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashedOut = true;
        // The cash in/out lock is taken before the order collections lock. Other paths that take
        // both must keep this order.
        synchronized(getCashInOutLock()) {
            synchronized(Manager.getOrderManager().getCollectionsLock()) {
                boolean noUserCashOuts = Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS"));
                // Any cashed-in cash drawer fails the check. Only the first drawer is reported,
                // because the loop breaks right away.
                for (Enumeration cashDrawersEnum = getCashedInCashInOut().elements(); 
                        cashDrawersEnum.hasMoreElements() && cashedOut;) {
                    CashInOut cio = (CashInOut)cashDrawersEnum.nextElement();
                    String[] p = {cio.getCashDrawer().getName()};
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_OUT_CASH_DRAWER", p));
                    cashedOut = false;
                    break;
                }

                if (getActiveTipPools().size() > 0) {
                    String[] p = {(String)getActiveTipPools().elements().nextElement()};
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_OUT_POOL", p));
                    cashedOut = false;
                } 

                for (Enumeration ordersEnum = Manager.getOrderManager().getOrders(); 
                        ordersEnum.hasMoreElements() && cashedOut; ) {
                    CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                    // Future orders are skipped, so their payments never block the cash out.
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment p: order.getPayments()) {
                            if (!isCashedOutSubTotal(p.getRemoteId())) {
                                if (p.getCashDrawer() != null) {
                                    String[] params = {p.getCashDrawer().getName()};
                                    status.setError(true);
                                    status.setMessage(resource.getString("CASH_OUT_CASH_DRAWER", params));
                                    cashedOut = false;
                                    // This break only leaves the payment loop. The order loop
                                    // stops because its condition tests cashedOut.
                                    break;
                                } else if (!noUserCashOuts) {
                                    String[] params = {CashInOut.getResponsibleUserForSubTotal(this, p).getName()};
                                    status.setError(true);
                                    status.setMessage(resource.getString("CASH_OUT_USER", params));
                                    cashedOut = false;
                                    break;
                                }
                            }
                            // Gratuity and tip are only checked when per-user cash outs are
                            // enabled and the subtotal check passed for this payment.
                            if (cashedOut && !noUserCashOuts && !isCashedOutGratuityAndTip(p.getRemoteId())) {
                                String[] params = {CashInOut.getReceiverOfGratuityAndTip(this, p).getName()};
                                status.setError(true);
                                status.setMessage(resource.getString("CASH_OUT_USER", params));
                                cashedOut = false;
                                break;
                            }
                        } 
                    }
                }
                // Changed cash outs are only reconciled once every other check has passed, because
                // this call may create and print cash outs.
                if (cashedOut && !noUserCashOuts) {
                    cashedOut = autoCashOutChangedCashOuts(user, terminal, false, status);
                }
            }
        }
        return cashedOut;
    }
    
    /**
     * Auto cash outs users whose cashed out totals have changed. If CASH_OUT_USER_AUTO_PETTY_CASH
     * is true, no cash out is created and the user is reported in the status instead, otherwise
     * a cash out is created and printed. Users with zero totals are skipped.
     * 
     * @param terminal
     * @param displayMessage
     * @param status
     * @return 
     */
    @SuppressWarnings("unchecked")
    protected boolean autoCashOutChangedCashOuts(User user, Terminal terminal, boolean displayMessage, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean completed = true;
        String message = null;
        synchronized(getCashInOutLock()) {
            Vector checkedUsers = new Vector();
            boolean autoCashedOut = false;
            boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
            for (Enumeration e = getCashedOutCashInOut().elements(); e.hasMoreElements();) {
                CashInOut c = (CashInOut)e.nextElement();
                // A user is only added to checkedUsers after a successful auto cash out. A user
                // whose check failed is examined again for each of their cashed-out records.
                if (!checkedUsers.contains(c.getUser())) {
                    com.selnoto.CashInOut.CalculatedCashInOutTotals t = c.calculateTotals(Manager.getOrderManager());
                    com.selnoto.CashInOut.CalculatedCashInOutTotals calcSct = c.isGratuityAndTipBySelectionCreator() ?
                            c.calculateSelectionCreatorTotals(Manager.getOrderManager(), c.getCashOutDate()) : null;
                    com.selnoto.CashInOut.CashInOutTotals sct = calcSct == null ? null : calcSct.cashInOutTotals ;
                    // Selection creator totals are only compared when the record splits gratuity
                    // and tip by selection creator. Otherwise sct is null and only the calculated
                    // totals decide.
                    if (!c.getCalculatedTotals().equals(t) || (sct != null && !c.getCashInOutSelectionCreatorTotals().equals(sct))) {
                        /*
                         * If the cached totals do not match, then we need to cash out...
                         */
                        CashInOut cio = new CashInOut(this, (User)c.getUser(), batchId);
                        try {
                            cio.preCashOut(Manager.getOrderManager(), null);
                            // Empty with zero totals means nothing has changed, so the trial pre
                            // cash out is undone. Empty with nonzero totals can be auto cashed
                            // out. Anything not empty must be cashed out by the user.
                            if (cio.isEmpty()) {
                                if(cio.hasZeroTotals()) {
                                    cio.undoPreCashOut();
                                } else {
                                    if (cashOutUserAutoPettyCash) {
                                        String[] params = {cio.getUser().getName()};
                                        message = resource.getString("CASH_OUT_USER", params);
                                        completed = false;
                                        cio.undoPreCashOut();
                                        status.setError(true);
                                        status.setMessage(message);
                                    } else {
                                        // An automatic cash out is recorded with a zero amount and
                                        // no extra value.
                                        cio.cashOut(0, 0L, terminal, user, null);
                                        add(cio);
                                        
                                        cio.print(Manager.getOrderManager(), 
                                            Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), 
                                            status, Configuration.getReceiptPrinterCharsPerLine(), 
                                            Configuration.getReceiptPrinterCharsPerLineSmall());
                                        if (status.isError()) {
                                            message = status.getMessage();
                                        }
                                        Manager.getStoreManager().fireEvent(cio);
                                        checkedUsers.addElement(c.getUser());
                                        autoCashedOut = true;
                                    }
                                }
                            } else {
                                // The pending items need the user to cash out, so the trial is
                                // rolled back and the user is reported instead.
                                String[] p = {cio.getUser().getName()};
                                message = resource.getString("CASH_OUT_USER", p);
                                completed = false;
                                cio.undoPreCashOut();
                                status.setError(true);
                                status.setMessage(message);

                            }
                        } catch (Exception ex) {
                            // Any failure rolls back the trial pre cash out. The exception is not
                            // reported, and completed is left unchanged.
                            cio.undoPreCashOut();
                        }
                    }
                }
            }
            // All cash outs made in the loop are persisted together in a single write.
            if (autoCashedOut) {
                completed = !Manager.getStoreManager().writeCashInOutAndCheckPending(status) && completed;
                if (status.isError()) {
                    message = status.getMessage();
                }
            }
        }
        return completed;
    }
    
    /**
     * Auto de-assign all cash ins from a cash drawer, except those of the excluded user. Nothing is
     * de-assigned unless the excluded user is cashed in on the cash drawer.
     * 
     * @param forcedBy when force cash out and the user verifies manager authority force the user
     * @param excludedUser
     * @param forceWrite
     * @return false if writing the de-assigned cash ins failed, otherwise true
     */
    protected boolean autoDeassignAllCashIns(User user, User forcedBy, Terminal terminal, 
            CashDrawer cashDrawer, User excludedUser, boolean forceWrite, Status status) {
        boolean completed = true;
        synchronized(getCashInOutLock()) {
            boolean autoCashedOut = false;
            // If the excluded user is not cashed in on this drawer, nothing is de-assigned and no
            // write takes place.
            if (isCashedIn(excludedUser, cashDrawer)) {
                for (Enumeration e = getCashedInCashInOut(cashDrawer).elements(); e.hasMoreElements();) {
                    CashInOut cio = (CashInOut)e.nextElement();
                    if (!cio.getUser().equals(excludedUser)) {
                        // The acting user is the forcing user when one is given, otherwise the
                        // caller. It is passed as null when it is the same user who owns the cash
                        // in.
                        cio.deassignCashDrawer(terminal, forcedBy == null ? (
                                user.equals(cio.getUser()) ? null : user) : 
                                (forcedBy.equals(cio.getUser()) ? null : forcedBy));
                        add(cio);
                        Manager.getStoreManager().fireEvent(cio);
                        autoCashedOut = true;
                    }
                }
            }
            // Without forceWrite, the de-assigned cash ins are only added and fired. Persisting
            // them is left to the caller.
            if (autoCashedOut && forceWrite) {
                completed = Manager.getStoreManager().writeCashInOutAndCheckPending(status);
            }
        }
        return completed;
    }
    
    /**
     * Auto de-assign the cash ins of a user from every cash drawer that has more than one
     * cash in.
     * 
     * @param user
     * @return true if the CashIn's where deassigned
     */
    protected boolean autoDeassignUserCashIns(User user, Terminal terminal) {
        synchronized(getCashInOutLock()) {
            boolean autoCashedOut = false;
            for (Enumeration e = getCashedInCashInOut(user).elements(); e.hasMoreElements();) {
                CashInOut cio = (CashInOut)e.nextElement();
                // A cash in is only removed when other cash ins share the drawer, so a drawer is
                // never left with none by this method.
                if (getCashedInCashInOut(cio.getCashDrawer()).size() > 1) {
                    cio.deassignCashDrawer(terminal, null);
                    add(cio);
                    Manager.getStoreManager().fireEvent(cio);
                    autoCashedOut = true;
                }
            }
            return autoCashedOut;
        }
    }
        
    /**
     * Returns the users that still need to be cashed out.
     * 
     * @return Vector of User objects
     */
    @SuppressWarnings("unchecked")
    public Vector getUsersNotCashedOut() {
        Vector userList = new Vector();
        synchronized(getCashInOutLock()) {
            synchronized(Manager.getOrderManager().getCollectionsLock()) {
                // Add all the users that have payments not yet cashed out
                //
                for (Enumeration ordersEnum = Manager.getOrderManager().getOrders(); 
                        ordersEnum.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment p: order.getPayments()) {
                            if (!isCashedOutSubTotal(p.getRemoteId())) {
                                // A payment with no responsible user adds no one. Each user is
                                // added at most once.
                                User u = (User)CashInOut.getResponsibleUserForSubTotal(this, p);
                                if (u != null && !userList.contains(u)) {
                                    userList.addElement(u);
                                }
                            }
                            if (!isCashedOutGratuityAndTip(p.getRemoteId())) {
                                User u = (User)CashInOut.getReceiverOfGratuityAndTip(this, p);
                                if (u != null && !userList.contains(u)) {
                                    userList.addElement(u);
                                }
                            }
                        }
                    }
                }
            }

            Vector modifiedUsers = new Vector();
            // Users whose cashed-out totals have changed since their last cash out are added after
            // the users with unpaid-out payments. needsCashOut runs a trial cash out for each of
            // them.
            for (Enumeration e = getCashedOutCashInOut().elements(); e.hasMoreElements();) {
                CashInOut c = (CashInOut)e.nextElement();
                if (!userList.contains(c.getUser()) &&
                        !modifiedUsers.contains(c.getUser()) &&
                        needsCashOut((User)c.getUser())) {
                    modifiedUsers.addElement(c.getUser());
                }
            }
            userList.addAll(modifiedUsers);
        }

        return userList;
    }

    /**
     * Determines if a user needs to be cashed out.
     * 
     * @param user
     * @return true if the user needs to be cashed out
     */
    public boolean needsCashOut(User user) {
        synchronized(getCashInOutLock()) {
            boolean needsCashOut = false; 
            CashInOut cio = new CashInOut(this, user, batchId);
            // This is a trial cash out. The finally block always undoes it, so no cash out state
            // is left behind.
            try {
                cio.preCashOut(Manager.getOrderManager(), null);
                needsCashOut = !cio.isEmpty() || !cio.hasZeroTotals();
            } catch (Exception e) {
                // On failure the user is reported as not needing a cash out.
                Log.e(e);
            } finally {
                cio.undoPreCashOut();
            }
            return needsCashOut;
        }
    }

    /**
     * Determine if cash handling is allowed on the terminal for the specified user.  If 
     * cash handling is not allowable a message is put into the status object.
     * 
     * @param requestEventMessage
     * @param user
     * @param terminal
     * @return Status indicating status
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Status allowCashHandlingOnTerminal(UIRequestEventMessage requestEventMessage, User user, Terminal terminal) throws Exception {
        Status status = new Status();
        Vector<com.selnoto.CashDrawer> cashedInCashDrawers = getCashedInCashDrawers(user, terminal);
        // With exactly one cashed-in drawer, that drawer is returned without running
        // allowCashHandling.
        if (cashedInCashDrawers.size() == 1) {
            status.setStatus((CashDrawer)cashedInCashDrawers.firstElement());
        } else if (cashedInCashDrawers.size() > 1 || (terminal.getCashDrawerCount() > 0 && Configuration.getCashHandlingMode() != 0)) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
            ArrayList<Map> list = new ArrayList();
            // With several cashed-in drawers, the user is prompted to choose one, and no check is
            // made here.
            if (cashedInCashDrawers.size() > 1) {
                for (com.selnoto.CashDrawer cd: cashedInCashDrawers) {
                    list.add(cd.write(factory, false));
                }
                Application.generatePromptFor("promptForCashDrawer", list, status);
            } else if (terminal.getCashDrawerCount() == 1) {
                status = allowCashHandling(requestEventMessage, Manager.getUser(), terminal, (CashDrawer)terminal.getCashDrawersVector().firstElement());
                if (status.isSuccess()) {
                    status.setStatus((CashDrawer)terminal.getCashDrawersVector().firstElement());
                }
                return status;
            } else {
                for (com.selnoto.CashDrawer cd: terminal.getCashDrawersVector()) {
                    list.add(cd.write(factory, false));
                }
                Application.generatePromptFor("promptForCashDrawer", list, status);
            }
        } else {
            // Reached when the user has no cashed-in drawer and either the terminal has no drawers
            // or the cash handling mode is 0.
            status = allowCashHandling(requestEventMessage, Manager.getUser(), terminal, null);
        }
        return status;
    }

    /**
     * Determine if cash handling is allowed on the terminal for the specified user.  If 
     * cash handling is not allowable a message is put into the status object.
     * 
     * @param requestEventMessage
     * @param user
     * @param terminal
     * @param cashDrawer
     * @return Status indicating status
     * @throws Exception
     */
    public Status allowCashHandling(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, CashDrawer cashDrawer) throws Exception {
        Status status = new Status();
        int cashHandlingMode = Configuration.getCashHandlingMode();
        // If the module is off or the mode is 0, an empty status is returned and cash handling is
        // allowed.
        if (Boolean.parseBoolean(getParam("MODULE_CASH_IN_OUT")) && cashHandlingMode != 0) {
            User forcedBy = requestEventMessage.getForcedByUser(userManager);
            ResourceBundle resource = Selnoto.getResourceBundle();
            if (cashDrawer != null) { 
                if (terminal.getCashDrawerCount() > 0 && terminal.contains(cashDrawer)) {
                    boolean isCashedIn = isCashedIn(user, cashDrawer);
                    boolean isCashDrawerCashedIn = isCashedIn(cashDrawer);
                    // The drawer itself must be cashed in first. A user who is not yet cashed in
                    // on a cashed-in drawer is cashed in here, but only if they are granted
                    // ASSIGN_CASH_DRAWER.
                    if (!isCashDrawerCashedIn) {
                        status.setError(true);
                        status.setMessage(resource.getString("CASH_IN_BEFORE_CASH_PAYMENTS"));
                    } else if (!isCashedIn && requestEventMessage.isGranted(this, "ASSIGN_CASH_DRAWER", status)) {
                        cashInCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(), forcedBy, 
                                null, status, null, !Configuration.isCashInOutDoNotVerifySynch());
                    }
                } else if (cashHandlingMode == 2) {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER"));
                }
            } else if (cashHandlingMode == 2) {
                status.setError(true);
                status.setMessage(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER"));
            } else {
                // Without a drawer, modes other than 2 only fail when the terminal actually has
                // cash drawers.
                if (terminal.getCashDrawerCount() > 0) {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_IN_BEFORE_CASH_PAYMENTS"));
                }
            }
        }
        return status;
    }

    /**
     * Handles pushing cash received for gratuity and tip into petty cash that is 
     * to be cashed out.
     * 
     * @param user
     * @param terminal
     * @param cashDrawer
     * @param amount
     */
    public void handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, CashDrawer cashDrawer, long amount) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        String gratuityTip = resource.getString("GRATUITY_AND_OR_TIP_PETTY_CASH_TYPE");
        // The note is empty, and the type is the localized gratuity and tip label, so these
        // entries can be told apart from other petty cash.
        CashInOutPettyCash pc = addPettyCash(cashDrawer, user, terminal, amount, "", gratuityTip, false, currencyCode);
        if (Boolean.parseBoolean(getParam("PRINT_PETTY_CASH_RECEIPT"))) {
            Selnoto.printPettyCash(pc);
        }
    }

    /**
     * Handles pushing cash received for gratuity and tip into petty cash of the first
     * cash drawer the user is cashed in on at the terminal, if any.
     * 
     * @param user
     * @param terminal
     * @param amount
     * @return always null
     */
    public CashDrawer handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, long amount) {
        CashDrawer cashDrawer = null;
        Vector c = getCashedInCashDrawers(user, terminal);
        // When the user is not cashed in on any drawer at this terminal, nothing is recorded.
        if (c.size() > 0) {
            handleTipAndGratuityThroughPettyCash(user, terminal, (CashDrawer)c.elementAt(0), amount);
        }
        return cashDrawer;
    }

    /**
     * Add petty cash and fires the appropriate events based on interim setting
     * 
     * @param cashDrawer
     * @param user
     * @param terminal
     * @param amount
     * @param note
     * @param type
     * @param interimDeposit
     * @param currencyCode
     * @return CashInOutPettyCash object
     */
    public CashInOutPettyCash addPettyCash(CashDrawer cashDrawer, 
            User user, Terminal terminal, long amount, 
            String note, String type, boolean interimDeposit, String currencyCode) {
        CashInOutPettyCash pc;
        Date date = DateUtils.stripMillis(new Date());
        //
        // Step the date forward a second at a time until the entry is unique in the cash drawer
        //
        while (cashDrawer.contains(user, terminal, amount, note, date, batchId, type, interimDeposit, currencyCode)) {
           date = new Date(date.getTime() + 1000L);
        }

        pc = cashDrawer.add(user, terminal, amount, note, date, batchId, type, interimDeposit, currencyCode);
        Manager.getStoreManager().saveStoreLater(pc);
        Manager.getStoreManager().fireEvent(pc);
        // The activity code depends only on the interim flag: 37 for an interim deposit, 36
        // otherwise.
        Manager.fireActivity(new ActivityEvent(interimDeposit ? 37 : 36, pc));
        return pc;
    }

    /**
     * Add petty cash and fires the appropriate events based on interim setting
     * 
     * @param pc
     * @return CashInOutPettyCash object
     */
    public CashInOutPettyCash addPettyCash(CashInOutPettyCash pc) {
        // Each retry builds a new entry one second later than the last one checked. The loop ends
        // at the first date the cash drawer does not already contain.
        while (pc.getCashDrawer().contains(pc)) {
           pc = new CashInOutPettyCash(pc.getUser(), pc.getTerminal(), pc.getAmount(), 
                   pc.getNote(), new Date(pc.getDate().getTime() + 1000L), pc.getBatchId(), 
                   pc.getType(), pc.isInterimDeposit(), pc.getCurrencyCode());
        }

        pc = pc.getCashDrawer().add(pc.getUser(), pc.getTerminal(), pc.getAmount(), 
                pc.getNote(), pc.getDate(), pc.getBatchId(), pc.getType(), 
                pc.isInterimDeposit(), pc.getCurrencyCode());
        Manager.getStoreManager().fireEvent(pc);
        // The activity code follows the same interim rule as the other overload.
        Manager.fireActivity(new ActivityEvent(pc.isInterimDeposit() ? 37 : 36, pc));
        return pc;
    }

    public boolean hasDeliveryDrivers() {
        boolean found = false;
        // Drivers are only looked for when order type -2 is supported. getDeliveryDrivers does not
        // check this.
        if (isOrderTypeSupported(-2)) {
            for (Enumeration e = users.elements(); e.hasMoreElements() && !found;) {
                User user = (User)e.nextElement();
                if (!user.isDisabled()) {
                    // found is overwritten for each enabled user. The loop stops at the first user
                    // granted DELIVERY_DRIVER.
                    found = user.isGranted("DELIVERY_DRIVER");
                }
            }
        }
        return found;
    }
    
    public Vector<User> getDeliveryDrivers() {
        Vector<User> drivers = new Vector<User>();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User user = (User)e.nextElement();
            if (!user.isDisabled() && user.isGranted("DELIVERY_DRIVER")) {
                drivers.add(user);
            }
        }
        return drivers;
     }
    
    /**
     * Does the system contain a "Wait Staff" user?
     * 
     * @return true if we have an active wait staff user
     */
    public boolean hasWaitStaff() {
        // Wait staff status is read under the attendance lock.
        synchronized (getAttendanceLock()) {
            boolean found = false;
            for (Enumeration e = users.elements(); e.hasMoreElements() && !found;) {
                User user = (User)e.nextElement();
                if (!user.isDisabled() && user.isWaitStaff(this)) {
                    found = true;
                }
            }
            return found;
        }
    }

    /**
     * Returns the list of enabled users which are wait staff.
     * 
     * @return Vector of User objects
     */
    public Vector<User> getWaitStaff() {
        synchronized (getAttendanceLock()) {
            Vector waitStaff = new Vector();
            for (Enumeration e = users.elements(); e.hasMoreElements();) {
                User user = (User)e.nextElement();
                if (!user.isDisabled() && user.isWaitStaff(this)) {
                    waitStaff.addElement(user);
                }
            }
            return waitStaff;
        }
    }
    
    public ArrayList<ArrayList<String>> getLastCloseReport() {
        return lastCloseReport;
    }

    public boolean clearLastCloseReport() {
        // The null check is made before the lock is taken. The return value says whether a report
        // existed to clear.
        boolean cleared = lastCloseReport != null;
        if (cleared) {
            synchronized(this) {
                lastCloseReport = null;
            }
        }
        return cleared;
    }

    public int cashedInCashDrawerCount() {
        int count = 0;
        for (Enumeration e = getCashDrawers(); e.hasMoreElements();) {
            CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            if (isCashedIn(cashDrawer)) {
                count++;
            }
        }
        return count;
    }
    /**
     * Finds a terminal by NetworkName (with or without ".local") and returns either:
     * <p>
     * The first enabled match
     * Otherwise the last disabled matching terminal
     * null if no match
     * @param networkName to look for
     * @return Terminal or null
     */
    @Override
    public Terminal getTerminal(String networkName) {
        Terminal t = null;
        Terminal disabledTerminal = null;
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            Terminal current = (Terminal) e.nextElement();
            // Matching ignores case and also accepts the stored name with a ".local" suffix.
            if (current.getNetworkName() != null && 
                    (current.getNetworkName().equalsIgnoreCase(networkName) ||
                    current.getNetworkName().equalsIgnoreCase(networkName + ".local"))) {
                // The first enabled match wins at once. A disabled match is only kept as a
                // fallback, and a later one replaces an earlier one.
                if (!current.isDisabled()) {
                    t = current;
                    break;
                } else {
                    disabledTerminal = current;
                }
            }
        }
        return t == null ? disabledTerminal : t;
    }

    /**
     * Is Host a trusted host?
     * @param hostName to look for
     * @return true if trusted
     */
    @Override
    public boolean isTrustedHostName(String hostName) {
        // When TRUST_ALL_HOST_NAMES is set, the terminal lookup is skipped.
        boolean trust = Boolean.parseBoolean(getParam("TRUST_ALL_HOST_NAMES"));
        Log.p("isTrustedHostName(" + hostName + ")");
        if (!trust) {
            Terminal terminal = getTerminal(hostName);
            // getTerminal can return a disabled terminal, so it is checked again here. A disabled
            // terminal is never trusted.
            trust = terminal != null && !terminal.isDisabled();
        }
        return trust;
    }

    @Override
    public boolean verifySignature() {
        return !Boolean.parseBoolean(getParam("IGNORE_SECURITY_SIGNATURE"));
    }

    @Override
    public boolean isAuthenticated() {
        // Either password being set counts as authenticated.
        return keyStoreManagerPassword != null || keyStorePassword !=null;
    }

    @Override
    public void setKeyStoreManagerPassword(String password) {
        keyStoreManagerPassword = password;
    }

    @Override
    public String getKeyStorePassword() throws Security.KeyStoreManagerException {
        initKeyStoreManager();
        // initKeyStoreManager runs first. When it leaves the current value null, the persisted old
        // value is returned instead.
        return keyStorePassword == null ? oldKeyStorePassword : keyStorePassword;
    }

    @Override
    public String getKeyAlias() throws Security.KeyStoreManagerException {
        initKeyStoreManager();
        return keyAlias == null ? oldKeyAlias : keyAlias;
    }

    @Override
    public String getKeyPassword() throws Security.KeyStoreManagerException {
        initKeyStoreManager();
        return keyPassword == null ? oldKeyPassword : keyPassword;
    }

    /**
     * File name for the key store, numbered by the store id in groups of 1000...
     * @return
     */
    @Override
    public String getKeyStoreFilename() {
        // Worked example: an id of 2500 leaves a remainder of 500, so (2500 - 500) / 1000 + 1 = 3
        // and the file is "./selnotoKeyStore3". Ids 0 to 999 map to file 1 and ids 1000 to 1999 to
        // file 2.
        long remainder = getId() % 1000L;
        return "./selnotoKeyStore" + (1L + (getId() -remainder)/1000L);
    }
}
