package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.UserManager;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Cash-out methods here share one pattern: lock the user remotely, check sync, prepare the
 * CashInOut under the cash-in-out lock, and undo the preparation on any failure before committing.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager {

    /**
     * Cashes out the user named in the request, routing the cash through a safe or cash drawer when configured.
     * @return true if the user was cashed out
     * @throws Exception 
     */
    public boolean cashOutUser(UIRequestEventMessage requestEventMessage, Terminal terminal, OrderManager orderManager, User cashedOutBy, Status status) throws Exception {
        boolean cashedOut = false;
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
		CashOutUser cashOutUser = (CashOutUser)requestEventMessage.getMappable();
                User user = getUser(cashOutUser.getUser());
                User forcedBy = requestEventMessage.getForcedByUser(this);
                // A null safe or drawer id leaves the choice to the safe or drawer handling step.
                Safe safe = cashOutUser.getSafe() == null ? null :
                        (Safe)getSafe(cashOutUser.getSafe().longValue());
                CashDrawer cashDrawer = cashOutUser.getCashDrawer() == null ? null :
                        (CashDrawer)getCashDrawer(cashOutUser.getCashDrawer().longValue());
                // Sync verification on lock is turned off by the same setting that skips the sync
                // checks below.
                if (Manager.getRemoteLockEventManager().lockUser(user, !Configuration.isCashInOutDoNotVerifySynch(), false, status)) {
                    try {
                        CashInOut cio = null;
                        // Either the ignore-unadjusted-tips flag or the do-not-verify
                        // configuration skips all three sync checks. Otherwise they short-circuit
                        // in order, so the orders check and the cash-in-out sync run only when no
                        // updates are pending. The status must still report success afterwards.
                        if (
                                (
                                    cashOutUser.isIgnoreUnadjustedTips() ||
                                    Configuration.isCashInOutDoNotVerifySynch() ||
                                    (
                                        !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) &&
                                        Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                                        Manager.getStoreManager().synchronizeAllCashInOut(false, status)
                                    )
                                )
                                && status.isSuccess()
                            ) {
                            String message = null;
                            String[] userParam = {user.getName()};
                            // Preparation, rollback and commit all happen under the cash-in-out
                            // lock, so the new record is never seen half prepared. Every path that
                            // drops cio below first calls undoPreCashOut.
                            synchronized(getCashInOutLock()) {
                                cio = new CashInOut(this, user, batchId);
                                try {
                                    cio.preCashOut(orderManager, null);
                                    // An empty record with zero totals means nothing is left to
                                    // cash out. The preparation is undone and this is reported as
                                    // an error.
                                    if (cio.isEmpty() && cio.hasZeroTotals()) {
                                        String[] p = {cio.getUser().getName()};
                                        cio.undoPreCashOut();
                                        cio = null;
                                        message = resource.getString("ALREADY_CASHED_OUT", p);
                                        status.setError(true);
                                        status.setMessage(message);
                                    }
                                    // The prompt is not an error: status stays successful, cio is
                                    // undone and the method returns false. A later request with
                                    // the ignore flag set skips this check and the sync checks
                                    // above.
                                    if (cio != null && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS")) && !cashOutUser.isIgnoreUnadjustedTips() && cio.hasUnadjustedTips(orderManager)) {
                                        int unadjustedTipsCount = cio.getUnadjustedTipsCount(orderManager);
                                        String[] params1 = {Integer.toString(unadjustedTipsCount)};
                                        String[] params2 = {user.getName(), Integer.toString(unadjustedTipsCount)};
                                        Application.generatePromptFor("promptYesNo", "ignoreUnadjustedTips", status);
                                        status.setMessage(forcedBy == null ?
                                            resource.getString("CASH_OUT_UNADJUSTED_TIPS_CONFIRM", params1) :
                                            resource.getString("CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM", params2));
                                        cio.undoPreCashOut();
                                        cio = null;
                                    }
                                    if (cio != null) {
                                        handleThroughSafeOrCashDrawerIfNeeded(requestEventMessage, terminal, cashedOutBy, forcedBy, cio, 
                                          false, status, safe, cashDrawer, cashOutUser.getCashBreakDown());
                                        // The safe or drawer step reports failure only through
                                        // status, so a set error flag is what rolls back the
                                        // preparation here.
                                        if (status.isError()) {
                                            cio.undoPreCashOut();
                                            cio = null;
                                        }
                                    }
                                } catch(Exception e) {
                                    Log.e(e);
                                    if (cio != null) {
                                        cio.undoPreCashOut();
                                    }
                                    cio = null;
                                    message = e.getMessage();
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                                // From here on the cash-out is committed. Later failures, such as
                                // printing, are recorded in status but do not undo it, and
                                // cashedOut stays true.
                                if (cio != null) {
                                    try {
                                        cio.cashOut(0, 0L, terminal, forcedBy, null);
                                        add(cio);
                                        autoDeassignUserCashIns(user, terminal);
                                        Manager.getStoreManager().saveStoreLater(cio);
                                        // The cash-out slip is printed only when the acting user
                                        // or the forcing user holds one of the two view
                                        // permissions.
                                        if (
                                                cashedOutBy.isGranted("CASH_OUT_USER_VIEW") || 
                                                cashedOutBy.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS") || 
                                                (forcedBy != null && forcedBy.isGranted("CASH_OUT_USER_VIEW")) ||
                                                (forcedBy != null && forcedBy.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) {
                                            boolean details = Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS"));
                                            cio.print(orderManager, details, status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                            if (status.isError()) {
                                                message = status.getMessage();
                                            }
                                        }
                                        status.setStatus(cio);
                                        Manager.getStoreManager().fireEvent(cio);
                                        Manager.fireActivity(new ActivityEvent(27, cio));
                                        cashedOut = true;
                                    } catch (Exception e) {
                                        Log.e(e);
                                        message = e.getMessage();
                                        status.setError(true);
                                        status.setMessage(e.getMessage());
                                        status.setException(e);
                                    }
                                }
                            }
                        }
                        if (cashedOut && cio != null) {
                            updateAttendanceDetails(cio);
                            // Automatic clock-out applies only when the current user cashes
                            // themselves out without forcing and has no open orders. The user test
                            // is identity (==), not equality.
                            if (user == Manager.getUser() && cio.getCashOutForcedBy() == null && !orderManager.hasOpenOrders(user) && Boolean.parseBoolean(getParam("CASH_OUT_USER_SELF_CLOCK_OUT"))) {
                                // A throwaway Status keeps attendance sync failures from marking
                                // the cash-out as failed.
                                Manager.getStoreManager().synchronizeAttendance(user, new Status());
                                Attendance attendance = getClockedInAttendance(user);
                                if(attendance != null) {
                                    // clockOut reports its result through the returned Status. A
                                    // null attendance means it failed, and only its message is
                                    // carried over, without setting the error flag.
                                    Status s = clockOut(attendance, new Date(), attendance.getCashTips(), attendance.getNonCashTips(), attendance.getTipOut(), attendance.getDeliveryCharges());
                                    attendance = (Attendance)s.getStatus();
                                    if (attendance != null) {
                                        Log.p("Clockout: " + attendance.getUser().getName() + " (" + attendance.getFinalEnd().toString() + ")");
                                        AlertManager.sendAttendanceClockOut(this, attendance);
                                        attendance.print(this, status);
                                    } else {
                                        status.setMessage(s.getMessage());
                                    }
                                }
                            }
                        }
                        // This runs whenever status is still successful, even if nothing was
                        // cashed out. A non-empty report replaces the CashInOut set as the status
                        // payload above.
                        if (status.isSuccess() && Boolean.parseBoolean(getParam("SHOW_ZEROED_ORDERS_AT_USER_CASH_OUT"))) {
                            ArrayList<String> lines = Reports.getServerZeroedOrdersReport(this, orderManager, user, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                            if(!lines.isEmpty()) {
                                Map map = new HashMap();
                                map.put("promptServerZeroedOrdersReport", lines);
                                status.setStatus(new MappableMap(map));
                            }
                        }
                    } finally {
                        // The user lock is released only if lockUser succeeded, since this try is
                        // entered only after a successful lock.
                        Manager.getRemoteLockEventManager().unLockUser(user);
                    }
                }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return cashedOut;
    }

    /**
     * Safe handling takes priority over automatic petty cash. If neither parameter is set, this
     * does nothing and leaves status untouched. The acting user is forcedBy when present,
     * otherwise cashedOutBy.
     */
    public void handleThroughSafeOrCashDrawerIfNeeded(
            UIRequestEventMessage requestEventMessage,
            Terminal terminal,
            User cashedOutBy,
            User forcedBy,
            CashInOut cashInOut,
            boolean displayMessage,
            Status status,
            Safe safe,
            CashDrawer cashDrawer,
            TreeMap<Long, Integer> cashBreakDown) throws Exception {
        if (Boolean.parseBoolean(getParam("CASH_OUT_USER_USE_SAFE"))) {
            if(safe != null) {
                safe.handleUserCashOut(this, terminal, forcedBy == null ? cashedOutBy : forcedBy, cashInOut, cashBreakDown, status);
            } else {
                Vector safeList = getSafesVector();
                if(safeList.isEmpty()) {
                    status.setError(true);
                    status.setMessage(Selnoto.getResourceBundle().getString("NO_SAFE_CONFIGURED"));
                } else if (safeList.size() == 1) {
                    safe = (Safe)safeList.elementAt(0);
                } else {
                    // With several safes no safe is picked; a prompt listing them is placed on
                    // status instead.
                    Application.generatePromptFor(
                            "promptForSafe",
                            new ArrayList(getSafesVector()),
                            status);
                }
            }
        } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"))) {
            Vector<com.selnoto.CashDrawer> userCashedInCashDrawers = getCashedInCashDrawers(forcedBy == null ? cashedOutBy : forcedBy, terminal);
            Vector<com.selnoto.CashDrawer> cashedInCashDrawers = userCashedInCashDrawers;
            if(cashDrawer == null) {
                // With no drawers of their own, a user allowed to assign drawers may pick from any
                // drawer cashed in on the terminal.
                if(userCashedInCashDrawers.isEmpty() && ((forcedBy == null && cashedOutBy.isGranted("ASSIGN_CASH_DRAWER")) || (forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))) {
                    cashedInCashDrawers = getCashedInCashDrawers(terminal);
                }
                // Exactly one candidate is used without asking; several produce a prompt. With
                // none, cashDrawer stays null and one of the errors below is set.
                if(cashedInCashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashedInCashDrawers.firstElement();
                } else if (cashedInCashDrawers.size() > 1) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                    ArrayList<Map> list = new ArrayList<Map>();
                    for (com.selnoto.CashDrawer cd : cashedInCashDrawers) {
                        list.add(cd.write(factory, false));
                    }
                    Application.generatePromptFor("promptForCashDrawer", list, status);
                }
            }
            if(cashDrawer != null) {
                // A drawer not cashed in by the acting user is used only if that user may assign
                // drawers and the cash-in succeeds; otherwise it is dropped.
                if (! userCashedInCashDrawers.contains(cashDrawer)) {
                    if((forcedBy == null && cashedOutBy.isGranted("ASSIGN_CASH_DRAWER")) || (forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER"))) {
                        if (! cashInCashDrawer(cashedOutBy, terminal, cashDrawer, Manager.getOrderManager(), forcedBy, null, status, null, false)) {
                            cashDrawer = null;
                        }
                    } else {
                        cashDrawer = null;
                    }
                }
            }
            if (cashDrawer != null) {
                // Exceptions are turned into a status error so the caller rolls back the
                // preparation.
                try {
                    cashDrawer.handleUserCashOut(requestEventMessage, this, terminal, forcedBy == null ? cashedOutBy : forcedBy, cashInOut, status);
                } catch(Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            } else if (terminal.getCashDrawerCount() == 0) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER"));
            } else if (getCashedInCashDrawers(terminal).isEmpty()) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN"));
            } else {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
            }
        }
    }
    
    /**
     * Returns a safe only when exactly one enabled safe exists. Otherwise it returns null: when
     * the parameter is off, when no safe is enabled (error set), or when a prompt is placed on
     * status with the error flag set.
     */
    public Safe getCashDrawerCashOutSafe(Status status) {
        Safe safe = null;
        if (Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_USE_SAFE"))) {
            Vector safeList = getSafesVector();
            for(Iterator<Safe> iterator = safeList.iterator(); iterator.hasNext();) {
                Safe s = iterator.next();
                // Disabled safes are dropped before counting, so a single enabled safe is picked
                // automatically.
                if(s.isDisabled()) {
                    iterator.remove();
                }
            }
            if(safeList.isEmpty()) {
                ResourceBundle resource = Selnoto.getResourceBundle();
               status.setError(true);
               status.setMessage(resource.getString("NO_SAFE_CONFIGURED"));
            }
            if(safeList.size() == 1) {
                safe = (Safe)safeList.elementAt(0);
            } else if(safeList.size() > 1) {
                Map map = new HashMap();
                map.put("promptForSafe", new ArrayList<Safe>(getSafesVector()));
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        return safe;
    }
    
    /**
     * Uses the current time as the cash-out date.
     */
    public boolean cashOutTipPoolUser(CashOutTipPool cashOutTipPool, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, User cashedOutBy, long tipPoolCashTipTotal, boolean print, Status status) throws Exception {
        return cashOutTipPoolUser(cashOutTipPool, cashInOut, user, terminal, cashDrawer, orderManager, forcedBy, cashedOutBy, new Date(), tipPoolCashTipTotal, print, status);
    }

    /**
     * Unlike cashOutUser, the lock always verifies sync and the sync checks cannot be skipped.
     */
    public boolean cashOutTipPoolUser(CashOutTipPool cashOutTipPool, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, User cashedOutBy, Date cashOutDate, long tipPoolCashTipTotal, boolean print, Status status) throws Exception {
        boolean cashedOut = false;
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {
                try {
                  if (
                          !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) &&
                          Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                          Manager.getStoreManager().synchronizeAllCashInOut(false, status)
                      ) {
                      String message = null;
                      String[] userParam = {cashInOut.getUser().getName()};
                      synchronized(getCashInOutLock()) {
                          
                          // Only one prompt is raised per call: open orders first, then a missing
                          // cash tip total when cash tips are not allowed. Each returns false
                          // without preparing the record.
                          if (!cashOutTipPool.isConfirmedOpenOrders() && orderManager.hasOpenOrders(user)) {
                              Application.generatePromptFor("promptYesNo", "ignoreOpenOrders", status);
                              status.setMessage(forcedBy == null ? 
                                      resource.getString("OPEN_ORDERS_EXIST_CONFIRM") : 
                                      resource.getString("OPEN_ORDERS_FOR_USER_X_EXIST_CONFIRM", userParam));
                          } else if (cashOutTipPool.getCashTipTotal() == null && !Boolean.parseBoolean(getParam("ALLOW_CASH_TIP"))) {
                              Application.generatePromptFor("promptForCashTipTotal", "true", status);
                          } else {
                              try {
                                  // The tip pool's cash tip total is passed into the preparation.
                                  cashInOut.preCashOut(orderManager, null, tipPoolCashTipTotal);
                                  // No request flag can skip this check; only the
                                  // DO_NOT_CONFIRM_UNADJUSTED_TIPS parameter disables it.
                                  if (cashInOut.hasUnadjustedTips(orderManager) && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS"))) {
                                      int unadjustedTipsCount = cashInOut.getUnadjustedTipsCount(orderManager);
                                      String[] params1 = {Integer.toString(unadjustedTipsCount)};
                                      String[] params2 = {user.getName(), Integer.toString(unadjustedTipsCount)};
                                      Application.generatePromptFor("promptYesNo", "ignoreUnadjustedTips", status);
                                      status.setMessage(forcedBy == null ? 
                                              resource.getString("CASH_OUT_UNADJUSTED_TIPS_CONFIRM", params1) :
                                              resource.getString("CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM", params2));
                                      cashInOut.undoPreCashOut();
                                      cashInOut = null;
                                  }
                                  // Petty cash for the cash due is recorded and the drawer opened
                                  // only when a drawer is given. Without one, the cash-out still
                                  // goes ahead.
                                  if(cashInOut != null && cashDrawer != null) {
                                      addPettyCash(
                                          cashDrawer,
                                          cashedOutBy,
                                          terminal,
                                          cashInOut.getCashDue(
                                                  Boolean.parseBoolean(getParam("PAY_OUT_NON_CASH_TIPS")), 
                                                  Boolean.parseBoolean(getParam("PAY_OUT_DELIVERY_CHARGES"))
                                          ),
                                          cashInOut.getUser().getName(),
                                          resource.getString("USER_CASH_OUT_PETTY_CASH_TYPE"),
                                          false/*interimDeposit*/,
                                          currencyCode);
                                      cashDrawer.openDrawer(terminal, status);
                                      if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                          message = status.getMessage();
                                      }
                                  }
                              } catch(Exception e) {
                                  Log.e(e);
                                  if (cashInOut != null) {
                                      cashInOut.undoPreCashOut();
                                      cashInOut = null;
                                  }
                              }
                              if (cashInOut != null) {
                                  try {
                                      // The given date is recorded as the cash-out time.
                                      cashInOut.cashOut(0, 0L, terminal, forcedBy, null, cashOutDate);
                                      add(cashInOut);
                                      autoDeassignUserCashIns(user, terminal);
                                      Manager.getStoreManager().saveStoreLater(cashInOut);
                                      if (print) {
                                          cashInOut.print(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                          if (status.isError()) {
                                              message = status.getMessage();
                                          }
                                      }
                                      Manager.getStoreManager().fireEvent(cashInOut);
                                      Manager.fireActivity(new ActivityEvent(27, cashInOut));
                                      cashedOut = true;
                                  } catch (Exception e) {
                                      Log.e(e);
                                  }
                              }
                          }
                      }
                  }
                  if (cashedOut && cashInOut != null) {
                    updateAttendanceDetails(cashInOut);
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
        return cashedOut;
    }

    /**
     * No remote user lock or sync check is taken here, only the cash-in-out lock. The preparation
     * uses a zero pool cash total. A failed preparation returns false with status untouched.
     */
    public boolean markCashOutTimeBasedTipPool(CashInOut cashInOut, User user, Terminal terminal, OrderManager orderManager, User forcedBy, User cashedOutBy, Date cashOutDate, Status status) {
        boolean cashedOut = false;
        if (isOpen()) {
            synchronized(getCashInOutLock()) {
                try {
                    cashInOut.preCashOut(orderManager, null, 0L);
                } catch(Exception e) {
                    Log.e(e);
                    cashInOut.undoPreCashOut();
                    cashInOut = null;
                }
                if (cashInOut != null) {
                    cashInOut.markCashOutTimeBasedTipPool(terminal, forcedBy, cashOutDate);
                    add(cashInOut);
                    // This is called only after the record has been added to the store.
                    fixDuplicateTipPoolName(cashInOut.getTipPoolName(), cashInOut.getTipPoolRemoteId());
                    Manager.getStoreManager().fireEvent(cashInOut);
                    Manager.fireActivity(new ActivityEvent(27, cashInOut));
                    Manager.getStoreManager().saveStoreLater(cashInOut);
                    cashedOut = true;
                }
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return cashedOut;
    }
}
