package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.StoreAlreadyOpenException;
import com.selnoto.UserManager;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.rest.internal.ui.ToolsRest;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Store behaviour for the touchscreen, adding tip pool cash out, tip pool renaming and store
 * opening. Each step that cannot go on reports through the passed Status or asks the client for
 * missing input with a prompt.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId,
        Security.TrustedHostNames, Security.KeyStoreManager {

    /**
     * Cash out happens only after several gates pass: permission, clocked-in users, confirmed
     * reported cash tips, then a cash drawer or safe. Any error set on status along the way stops
     * the processing at the end.
     */
    public void cashOutTipPool(UIRequestEventMessage requestEventMessage, CashOutTipPool cashOutTipPool, final String tipPoolRemoteId, final User user, final Terminal terminal, boolean print, Status status) throws Exception {
        boolean canCashOutTipPool = user.isGranted("CASH_OUT_TIP_POOL");
        long tipPoolCashTipGrandTotal = getTipPoolCashTipGrandTotal(tipPoolRemoteId);
        boolean isTimeBasedTipPool = isTimeBasedTipPool(tipPoolRemoteId);
        Safe safe = cashOutTipPool.getSafe() == null ? null : (Safe) getSafe(cashOutTipPool.getSafe().longValue());
        CashDrawer cashDrawer = cashOutTipPool.getCashDrawer() == null ? null : (CashDrawer) getCashDrawer(cashOutTipPool.getCashDrawer().longValue());
        User forcedBy = requestEventMessage.getForcedByUser(this);

        //Don't allow if open orders and that permission is not granted
        if (! canCashOutTipPool && user.isGranted("CASH_OUT_TIP_POOL_NO_OPEN_ORDERS")) {
            boolean openOrders = false;
            for (com.selnoto.User u : getTipPoolUsers(tipPoolRemoteId)) {
                if (Manager.getOrderManager().hasOpenOrders((User)u)) {
                    openOrders = true;
                }
            }
            if (openOrders) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("OPEN_ORDERS_CONFIRM"));
            } else {
                canCashOutTipPool = true;
            }
        }

        //Don't allow if someone is still clocked in time based tip pool
        if (canCashOutTipPool && isTimeBasedTipPool) {
            ArrayList<Attendance> needsClockOut = getTimeBasedTipPoolClockedInAttendance(tipPoolRemoteId);
            if (needsClockOut.size() > 0) {
                Application.generatePromptFor("promptForAttendance", "true", status);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS"));
                canCashOutTipPool = false;

            }
        }

        //Don't allow if cash tips were reported so far and that was not confirmed
        if (canCashOutTipPool && tipPoolCashTipGrandTotal > 0 && !cashOutTipPool.isConfirmedTipsReportedSoFar()) {
            String[] params = new String[]{Formatter.formatAmount(tipPoolCashTipGrandTotal)};
            status.setError(true);
            status.setMessage(ResourceBundle.getInstance().getString("TIP_POOL_CASH_TIP_REPORTED_SO_FAR", params));
            canCashOutTipPool = false;
        }

        //OK, can cash out tip pool, lets get the cash tip total if needed and the cash out safe or cash drawer
        if (canCashOutTipPool) {

            // When cash tips are not allowed, the pool's cash tip total must come from the client,
            // so it is prompted for first.
            if (!Boolean.parseBoolean(getParam("ALLOW_CASH_TIP")) && cashOutTipPool.getCashTipTotal() == null) {
                Application.generatePromptFor("promptForCashTipTotal", "ignoreCashOutLastCashDrawer", status);
                status.setMessage( ResourceBundle.getInstance().getString("TIP_POOL_CASH_TIP_TOTAL"));
            } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_USE_SAFE"))) {
                // One configured safe is used without asking. With several, the client picks one.
                if (safe == null) {
                    Vector safeList = getSafesVector();
                    if (safeList.isEmpty()) {
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("NO_SAFE_CONFIGURED"));
                    } else if (safeList.size() == 1) {
                        safe = (Safe) safeList.elementAt(0);
                    } else {
                        Application.generatePromptFor("promptForSafe", new ArrayList(getSafesVector()), status);
                    }
                }
            } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"))) {
                // A forced-by user's cash drawers are used in place of the requesting user's.
                Vector<com.selnoto.CashDrawer> userCashedInCashDrawers = getCashedInCashDrawers(forcedBy == null ? user : forcedBy, terminal);
                Vector<com.selnoto.CashDrawer> cashedInCashDrawers = userCashedInCashDrawers;
                //If cashDrawer param is not passed try to get it
                if (cashDrawer == null) {
                    //If no cash drawer but user can assign one then look at all cash drawers cashed in on the terminal
                    if (userCashedInCashDrawers.isEmpty() && ((forcedBy == null && user.isGranted("ASSIGN_CASH_DRAWER")) || ( forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))) {
                        cashedInCashDrawers = getCashedInCashDrawers(terminal);
                    }

                    if (cashedInCashDrawers.size() == 1) {
                        cashDrawer = (CashDrawer)cashedInCashDrawers.firstElement();
                    } else if (cashedInCashDrawers.size() > 1) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                        ArrayList<Map> list  = new ArrayList<>();
                        for (com.selnoto.CashDrawer cd: cashedInCashDrawers) {
                            list.add(cd.write(factory, false));
                        }
                        Application.generatePromptFor("promptForCashDrawer", list, status);
                    }
                }

                //If the user is not cashed in to the cash drawer, cash him in to it when allowed
                if (cashDrawer != null && ! userCashedInCashDrawers.contains(cashDrawer)) {
                    if (((forcedBy == null && user.isGranted("ASSIGN_CASH_DRAWER")) ||
                            ( forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))){
                        if (! cashInCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(),forcedBy, null, status, null, false)) {
                            cashDrawer = null;
                        }
                    } else {
                        cashDrawer  = null;
                    }
                }

                // The error names the cause: the terminal has no drawers, none is cashed in, or
                // the user is not assigned to any.
                if (cashDrawer == null) {
                    if (terminal.getCashDrawerCount() == 0) {
                        status.setError(true);
                        status.setMessage( ResourceBundle.getInstance().getString("CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER"));
                    } else if (getCashedInCashDrawers(terminal).isEmpty()) {
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN"));
                    } else  {
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
                    }
                }
            }

            try  {
                if (status.isSuccess()) {
                    if (! isTimeBasedTipPool) {
                        TreeMap<String, Long> depositWithdrawalByCurrencyCode = new TreeMap<>();
                        for (com.selnoto.CashInOut cashInOut : getCashedInTipPoolCashInOut(tipPoolRemoteId)) {
                            // The loop stops at the first user that fails. Users cashed out before
                            // the failure stay cashed out, and their amounts still go to the safe
                            // below.
                            if (! cashOutTipPoolUser(cashOutTipPool, (CashInOut) cashInOut, user, terminal, cashDrawer, Manager.getOrderManager(),  forcedBy, user,  cashOutTipPool.getCashTipTotal() == null ? 0 : cashOutTipPool.getCashTipTotal().longValue(), true, status)) {
                                break;
                            }
                            Safe.plus(this, (CashInOut) cashInOut, depositWithdrawalByCurrencyCode);
                        }

                        if (safe != null) {
                            // A breakdown is keyed by the store currency code only when the client
                            // sent one. Otherwise the safe gets null.
                            TreeMap<String, TreeMap<Long, Integer>> cashBreakDownByCurrencyCode = null;
                            if (cashOutTipPool.getCashTipTotalBreakDown() != null) {
                                cashBreakDownByCurrencyCode = new TreeMap<String, TreeMap<Long, Integer>>();
                                cashBreakDownByCurrencyCode.put(getCurrencyCode(), cashOutTipPool.getCashTipTotalBreakDown());
                            }
                            safe.addDepositWithdrawal(this, terminal, user, requestEventMessage.getForcedByUser(this), depositWithdrawalByCurrencyCode,  cashBreakDownByCurrencyCode, status);
                        }
                    } else {
                        cashOutTimeBasedTipPool(requestEventMessage, tipPoolRemoteId, user, terminal, safe, cashDrawer, cashOutTipPool.getCashTipTotal() == null ? 0 : cashOutTipPool.getCashTipTotal().longValue(), cashOutTipPool.getCashTipTotalBreakDown(), true, status);
                        ArrayList<ArrayList<String>> lines = new ArrayList<>();
                        lines.add(Reports.getTipPoolCashDueTotalReport(this, tipPoolRemoteId,
                                Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()));
                        ToolsRest.print(requestEventMessage, this, lines);
                    }
                }
            } catch(Exception e) {
                // The exception is logged and only the error flag is set. Any message already on
                // status stays.
                Log.e(e);
                status.setError(true);
            }
        }
    }

    /**
     * Returns each clocked-in attendance whose user has a cash in/out in the pool, listed once
     * even when the user has several records.
     */
    private ArrayList<Attendance> getTimeBasedTipPoolClockedInAttendance(String tipPoolRemoteId) {
        Vector attendance = getClockedInAttendanceRecords();
        Vector cashInOuts = getTipPoolCashInOut(tipPoolRemoteId);
        ArrayList needsClockOut = new ArrayList();
        Enumeration ae = attendance.elements();
        //For every clock in, find out if it belongs to the tip pool
        while (ae.hasMoreElements()) {
            Attendance a = (Attendance)ae.nextElement();
            Enumeration ce = cashInOuts.elements();
            while (ce.hasMoreElements()) {
                CashInOut c = (CashInOut)ce.nextElement();
                if (a.getUser().equals(c.getUser())) {
                    if (! needsClockOut.contains(a)) {
                        needsClockOut.add(a);
                    }
                }
            }
        }
        return needsClockOut;
    }

    /**
     * Runs only with no updates pending, orders confirmed synchronized and all cash in/outs
     * synchronized. Later checks are skipped once an earlier one fails.
     */
    public void cashOutTimeBasedTipPool(UIRequestEventMessage requestEventMessage, final String tipPoolRemoteId, User user, Terminal terminal, Safe safe,  CashDrawer cashDrawer, long tipPoolCashTipTotal, TreeMap<Long, Integer> cashBreakDown, boolean print, Status status) throws Exception {
        if (! Manager.getStoreManager().hasUpdatesPending(true, false, status) &&
                Manager.getOrderManager().confirmIsOrdersSynchronized(status)  &&
                Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {

            //Re-cash out every active cash in/out of the tip pool, the cash tip total goes to the first one only
            Enumeration e = getTipPoolCashInOut(tipPoolRemoteId).elements();
            while (e.hasMoreElements()) {
                CashInOut cio = (CashInOut)e.nextElement();
                if (cio.isActiveTipPool()) {
                    // The checks above already ran, so the per-record pending and synchronization
                    // checks are turned off.
                    if (! reCashOutTimeBasedTipPool(requestEventMessage, cio, user, terminal, cashDrawer, Manager.getOrderManager(), tipPoolCashTipTotal, true, status, false, false)) {
                        break;
                    }
                    // The cash tip total goes to the first active record only and is zeroed
                    // afterwards, so it is not counted twice.
                    tipPoolCashTipTotal = 0;
                }
            }
            // The safe is handled even when the loop above stopped early.
            if (safe != null) {
                safe.handleTipPoolCashOut(this, terminal, user, tipPoolRemoteId, cashBreakDown, status);
            }
        }
    }

    /**
     * Returns true only when the record was cashed out. The user stays remotely locked for the
     * whole step and is always unlocked in the finally block.
     */
    private boolean reCashOutTimeBasedTipPool(UIRequestEventMessage requestEventMessage, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, long tipPoolCashTipTotal, boolean print, Status status, boolean checkPending, boolean checkSynchronization) throws Exception {
        boolean cashedOut = false;
        if (Manager.getRemoteLockEventManager().lockUser((User) cashInOut.getUser(), true, false, status)){

            try {
                if ((! checkPending || ! Manager.getStoreManager().hasUpdatesPending((User) cashInOut.getUser(), status)) &&
                        (! checkSynchronization || (Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                        Manager.getStoreManager().synchronizeAllCashInOut(false, status)))) {
                    // The cash in/out lock keeps record changes, saving and events from
                    // interleaving with other cash in/out work.
                    synchronized (getCashInOutLock()) {
                        try {
                            boolean process = true;
                            cashInOut.reCashOutTimeBasedTipPool(orderManager, tipPoolCashTipTotal);
                            if (cashDrawer != null) {
                                // The drawer can veto the cash out by returning false. Then
                                // nothing is saved, printed or fired.
                                process = cashDrawer.handleUserCashOut(requestEventMessage, this, terminal, user, cashInOut, status);
                            }
                            if (process) {
                                // A zero weight falls back to the tip weight of the role named by
                                // the time-based group, using "" when there is no group. Without
                                // such a role the weight stays 0.
                                if (cashInOut.getTipPoolWeight() == 0) {
                                    String group = cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup();
                                    Role role = (Role)getRole(group);
                                    cashInOut.setTipPoolWeight(role == null ? 0 : role.getTipWeight());
                                }


                                Manager.getStoreManager().saveStoreLater(cashInOut);
                                if (print) {
                                    cashInOut.print(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), status,
                                            Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                }
                                Manager.getStoreManager().fireEvent(cashInOut);
                                Manager.fireActivity(new ActivityEvent(27, cashInOut));
                                cashedOut = true;
                            }
                        } catch(Exception ex) {
                            // Any failure here is only logged. cashedOut stays false, which stops
                            // the caller's loop.
                            Log.e(ex);
                        }
                    }
                }
                if (cashedOut) {
                    // Attendance is updated outside the cash in/out lock but still under the user
                    // lock.
                    updateAttendanceDetails(cashInOut);
                }
            } finally {
                Manager.getRemoteLockEventManager().unLockUser((User) cashInOut.getUser());
            }

        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return cashedOut;
    }

    /**
     * Change tip pool name.
     */
    public void renameTipPool(String tipPoolRemoteId, String tipPoolName) {
        // Every record of the pool is renamed and fires its own event. The activity and the save
        // happen once, with the last record. A pool with no records does nothing.
        synchronized (getCashInOutLock()) {
            String originalTipPoolName = "";
            CashInOut cio = null;
            Enumeration e = getTipPoolCashInOut(tipPoolRemoteId).elements();
            while (e.hasMoreElements()) {
                cio = (CashInOut) e.nextElement();
                cio.setTipPoolName(tipPoolName);
                Manager.getStoreManager().fireEvent(cio);
            }
            if (cio != null) {
                Manager.fireActivity(new ActivityEvent(50, cio, originalTipPoolName));
                Manager.getStoreManager().saveStoreLater(cio);
            }
        }
    }


    /**
     * Set to false after terminals were found unreachable, so the next open attempt skips the
     * check. The attempt after that checks again. For example, a failed check followed by a retry
     * opens without checking.
     */
    public static boolean checkTerminalsReachable = true;
    protected String lastClosingMessage = null;


    /**
     * Opening needs the CLOSE_STORE permission. Returns true only when the store was opened or
     * demo mode is on.
     */
    public boolean openStore(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, OpenStore openStore, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean opened = false;
        if (requestEventMessage.isGranted(this, "CLOSE_STORE", status)) {
            if (! Selnoto.isDemoMode()) {
                if (!checkTerminalsReachable || Manager.getStoreManager().terminalsReachable(status, true, false)) {
                    Date now = new Date();
                    boolean openBatch = false;
                    // A missing rate counts as 0. A non-numeric value throws out of the method
                    // before anything is opened.
                    long ccDiscountRate = getParam("CREDIT_CARD_DISCOUNT_RATE")  == null ?  0 : Long.parseLong(getParam("CREDIT_CARD_DISCOUNT_RATE"));
                    long onlineCcDiscountRate = getParam("ONLINE_CREDIT_CARD_DISCOUNT_RATE") == null ?  0 : Long.parseLong(getParam("ONLINE_CREDIT_CARD_DISCOUNT_RATE"));
                    long dcDiscountRate = getParam("DEBIT_CARD_DISCOUNT_RATE") == null ?  0 : Long.parseLong(getParam("DEBIT_CARD_DISCOUNT_RATE"));

                    checkTerminalsReachable = true;
                    // With foreign currencies and no rates supplied, the client is prompted with
                    // the current rates, "0" where none is set, and the store is not opened.
                    if (openStore.getExchangeRates() == null && getForeignCurrencyCodeCount() > 0) {
                        Map map = new HashMap();
                        for (String currencyCode : getForeignCurrencyCodes()) {
                            Long exchangeRate = getExchangeRate(currencyCode);
                            map.put(currencyCode, exchangeRate == null ? "0" : exchangeRate.toString());
                        }
                        Application.generatePromptFor("promptForExchangeRates", map, status);
                    } else {
                        try {
                            // The opened alert is sent only when the store was closed before this
                            // call.
                            boolean wasOpen = isOpen();
                            open(user, terminal, now, ccDiscountRate, onlineCcDiscountRate, dcDiscountRate, openStore.getExchangeRates());
                            Log.p("openStore: StoreManager.fireEvent(store)");
                            StoreManager.fireEvent(this);
                            Manager.getStoreManager().processOpenStore(user, terminal, now, ccDiscountRate, onlineCcDiscountRate, dcDiscountRate, openStore.getExchangeRates());
                            openBatch = true;
                            clearLastCloseReport();
                            lastClosingMessage = null;
                            Manager.getStoreManager().saveStoreLater();
                            if (!wasOpen) {
                                AlertManager.sendStoreOpened(this, user, terminal, now);
                            }
                            Manager.fireActivity(new ActivityEvent(28, this));
                            status.setMessage(resource.getString("STORE_OPENED"));
                            opened = true;
                        } catch (StoreAlreadyOpenException saoe) {
                            status.setError(true);
                            status.setMessage(saoe.getMessage());
                            status.setException(saoe);
                            openBatch = true;
                        } catch (Exception e) {
                            status.setError(true);
                            status.setMessage(e.getMessage());
                            status.setException(e);
                        }

                        //Open the batch also when the store was already open
                        if (openBatch) {
                            // A batch failure is reported on status, but the store stays opened
                            // and the method still returns true.
                            try {
                                PaymentClient p = new PaymentClient();
                                p.openBatch(this);
                            } catch (Exception e) {
                                Log.e(e);
                                status.setError(true);
                                status.setMessage(resource.getString("PAYMENT_HANDLER_COMM_ERROR"));
                                status.setException(e);
                            }
                        }
                        if (Boolean.parseBoolean(getParam("MODULE_FUTURE_ORDERS"))) {
                            Vector<CustomerOrder> orders = new Vector<>();
                            Manager.getStoreManager().synchronizeAllOrders(status, false);
                            Enumeration ordersEnum = Manager.getOrderManager().getOrders();
                            while (ordersEnum.hasMoreElements()) {
                                CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                                // Future orders are taken when their close date is already past or
                                // falls on today in the store's time zone.
                                if (order.isFutureOrder() &&
                                        (order.getCloseDate().getTime() < now.getTime() ||
                                                DateUtils.isSameDay(getTimeZone(), now, order.getCloseDate()))) {
                                    orders.add(order);
                                }
                            }

                            if (! orders.isEmpty()) {
                                MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                                List<Map> list = new ArrayList<>();
                                for (CustomerOrder order : orders) {
                                    // Each order is re-read under its write lock so that the copy
                                    // processed is current.
                                    Manager.getOrderManager().getOrderSafe().lockWriteLock(order.getRemoteId());
                                    try {
                                        order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                                        OrderBackupManager obm = new OrderBackupManager();
                                        try {
                                            obm.setOrder(order);
                                            // The parameter either fires the orders now or holds
                                            // them until a time derived from their close date.
                                            if (Boolean.parseBoolean(getParam("OPEN_STORE_FIRE_FUTURE_ORDERS"))) {
                                                order.processFutureOrder(this, true);
                                            } else {
                                                order.processFutureOrder(this, order.getCloseDate(), CustomerOrder.getHoldUntil(this, order.getCloseDate()));
                                            }
                                            list.add(new OrderInfo(this, order, true).write(factory, false));
                                            Manager.getOrderManager().writeOrder(order, obm, user, true, false);
                                        } finally {
                                            obm.release();
                                        }
                                    } catch(Exception e) {
                                    } finally {
                                        Manager.getOrderManager().getOrderSafe().unlockWriteLock(order.getRemoteId());
                                    }
                                }

                                Map map = new HashMap();
                                map.put("showFutureOrders", list);
                                status = new Status(true, null, new MappableMap(map));
                            }
                        }
                    }
                } else {
                    checkTerminalsReachable = false;
                }
            } else {
                // Demo mode reports the store as opened without opening it.
                status.setMessage(resource.getString("STORE_OPENED"));
                opened = true;
            }
        }
        return opened;
    }


}
