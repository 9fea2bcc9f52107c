package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.UserManager;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId,
        Security.TrustedHostNames,
        Security.KeyStoreManager {

    /**
     * Shared by every Store instance, so refresh times survive a store reload. All reads and
     * writes lock on the table itself.
     */
    protected static final Hashtable<Terminal, Long> terminalLastRefreshed = new Hashtable<Terminal, Long>();

    /**
     * Set to -1 once checkStatus has resolved it to a User. Any other value is an id still waiting
     * for that user to be loaded.
     */
    protected long openedById;
    /**
     * Set to -1 once checkStatus has resolved it to a Terminal. Any other value is an id still
     * waiting for that terminal to be loaded.
     */
    protected long openedFromId;

    /**
     * Lock order is the cash-in/out lock first, then each drawer. Code that takes a drawer lock
     * and then the cash-in/out lock could deadlock with this.
     */
    public void cleanCashInOut() {
        synchronized(getCashInOutLock()) {
            paymentsCashedOutSubTotal.clear();
            paymentsCashedOutGratuityAndTip.clear();
            pettyCash.clear();
            cashInOut.clear();
            for(Enumeration c=cashDrawers.elements();c.hasMoreElements();) {
                CashDrawer cashDrawer = (CashDrawer)c.nextElement();
                synchronized (cashDrawer) {
                    cashDrawer.removeAllPettyCash();
                }
            }
        }
    }    
    

    /**
     * Resolves the opener ids lazily. Each id is cleared to -1 only after its lookup succeeds, so
     * an unloaded user or terminal is retried on the next call. An opener that is already set is
     * never overwritten.
     */
    public void checkStatus() throws Exception {

        if (openedById != -1 && getOpenedBy() == null) {
            User user = getUser(openedById);
            if (user != null) {
                setOpenedBy(user);
                openedById = -1;
            }
        }

        if (openedFromId != -1 && getOpenedFrom() == null) {
            Terminal terminal = (Terminal)getTerminal(openedFromId);
            if (terminal != null) {
                setOpenedFrom(terminal);
                openedFromId = -1;
            }
        }
    }

    public void refreshed(Terminal terminal, long time) {
        Long last;
        synchronized (terminalLastRefreshed) {
            last = terminalLastRefreshed.get(terminal);
            // Only moves a terminal's time forward. A report that arrives late with an older time
            // is ignored.
            if (last == null || time > last) {
                terminalLastRefreshed.put(terminal, time);
            }
        }
    }

    public Hashtable<Terminal, Long> getTerminalLastRefreshed() {
        synchronized (terminalLastRefreshed) {
            // Returns a copy so callers can iterate without holding the lock while refreshes keep
            // arriving.
            return new Hashtable<Terminal, Long>(terminalLastRefreshed);
        }
    }

    /**
     * Clamps any stored time that lies in the future back to now, e.g. after a clock has been set
     * back. Without this, refreshed() would ignore every later report until real time caught up.
     */
    public void verifyTerminalLastRefreshed() {

        Date now = new Date();
        synchronized (terminalLastRefreshed) {
            for (Terminal terminal : terminalLastRefreshed.keySet()) {
                if (now.getTime() < terminalLastRefreshed.get(terminal)) {
                    // Replacing the value of an existing key is not a structural change to the
                    // Hashtable, so this does not break the keySet iteration.
                    terminalLastRefreshed.put(terminal, now.getTime());
                }
            }
        }
    }

    public Status clockIn(User user, User forcedBy, String reason, Date date, Role role) {

        ResourceBundle resource = Selnoto.getResourceBundle();

        Status status = new Status();
        Attendance a = null;
        
        // Checked before taking the attendance lock because it needs no shared state.
        if (Boolean.parseBoolean(getParam("NO_CLOCK_IN_WITHOUT_JOB_TITLE"))) {
            if (role == null) {
                status.setError(true);
                status.setMessage(resource.getString("STORE_USER_NO_CLOCK_IN_WITHOUT_JOB_TITLE"));
                return status;
            }
        }

        synchronized (getAttendanceLock()) {


            boolean ignoreSchedule = Boolean.parseBoolean(getParam("CLOCK_IN_IGNORE_SCHEDULE")) ||
                    user.isGranted("CLOCK_IN_IGNORE_SCHEDULE");
            boolean process = true;
            // External scheduling is consulted only for unforced clock-ins that do not ignore the
            // schedule. isScheduled may write its reason into status.
            if (!ignoreSchedule && forcedBy == null && IntegrationManager.useExternalScheduling(this)) {
                process = Manager.getIntegrationManager().isScheduled(this, user, role, status);
            }            

            if (process) {
                String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                // Regenerates the id until no known attendance record uses it.
                while (getAttendance(remoteId) != null) {
                    remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                }
                a = new Attendance(this, user);
                a.setRemoteId(remoteId);
                a.setLastUpdated();

                try {
                    a.setStart(date);
                } catch (Exception e) {
                }

                a.setStartForcedBy(forcedBy);
                a.setStartForcedReason(reason);

                a.setRole(role);

                // A time-based tip pool cannot start accruing while the store is closed, so the
                // clock-in is refused.
                if (a.getRole() != null && a.getRole().getTipWeight() != 0 &&
                        Boolean.parseBoolean(getParam("TIP_POOL_TIME_BASED"))) {
                    if (!isOpen()) {
                        a = null;
                        status = new Status(true, resource.getString("ORDERHANDLER_STORE_IS_CLOSED"), null);
                    }
                }

                if (a != null) {
                    try {

                        // Read before the server call. If the user was already clocked in locally
                        // while the server accepted a new clock-in, the two sides disagreed, and
                        // the exception email below reports it.
                        boolean isClockedIn = isClockedIn(user);

                        Status s = clockIn(a);
                        if (s.isSuccess()) {

                            // The updated flag is cleared only when the server has accepted the
                            // record. The offline path below adds the record without clearing it.
                            a.resetUpdated();
                            add(a);
                            Manager.getStoreManager().fireEvent(a);
                            Manager.fireActivity(new ActivityEvent(43, a));
                            Manager.getStoreManager().saveStoreLater(a);

                            if (isClockedIn) {
                                Manager.getEmailManager().addEmail(
                                        Configuration.getExceptionEmail(),
                                        "",
                                        "",
                                        getName() + ": Attendance was out of synch."   +
                                                (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"),
                                        a.getUser().getName() + (a.getFinalStart() == null ? "" : " (Start: " + a.getFinalStart().toString() + ")") +
                                                                (a.getFinalEnd() == null ? "" : " (End: " + a.getFinalEnd().toString() + ")")
                                );
                            }

                            status = new Status(false, s.getMessage(), a);
                        } else {
                            a = null;
                            status = new Status(true, s.getMessage(), null);
                        }

                    } catch (Exception e) {


                        // Reached when the server call throws. Only a forced clock-in or one that
                        // ignores the schedule may continue offline. Anything else asks for a
                        // manager to force it.
                        if (ignoreSchedule || forcedBy != null) {
                            if (a != null) {
                                if (Manager.getStoreManager().synchronizeAttendance(user, status)) {

                                    // Attendance is synchronized first so that a clock-in already
                                    // made on another terminal is found. In that case this one is
                                    // rejected and reports the existing start time.
                                    if (isClockedIn(user)) {
                                        a = getClockedInAttendance(user);

                                        SimpleDateFormat d = new SimpleDateFormat("MMMM dd H:mm aa");

                                        String p[] = {
                                            d.format(a.getFinalStart())
                                        };

                                        a = null;
                                        status = new Status(true, resource.getString("STORE_USER_ALREADY_CLOCKED_SINCE_X", p), null);
                                    } else {

                                        add(a);
                                        Manager.getStoreManager().fireEvent(a);
                                        Manager.fireActivity(new ActivityEvent(43, a));
                                        Manager.getStoreManager().saveStoreLater(a);

                                        status = new Status(false, resource.getString("STOREHANDLER_CLOCKED_IN"), a);
                                    }
                                } else {
                                    // Keeps the error that synchronizeAttendance wrote into status
                                    // and drops any attached object.
                                    status.setStatus(null);
                                    a = null;
                                }
                            }
                        } else {
                            a = null;
                            status = new Status(true, resource.getString("CLOCK_IN_OFFLINE_FORCE_NEEDED"), null);
                        }
                    }
                }
            }
        }

        // Runs after the attendance lock is released. It is skipped whenever the clock-in was
        // rejected, because a is then null.
        if (a != null && a.getRole() != null && a.getRole().getTipWeight() != 0 &&
                            Boolean.parseBoolean(getParam("TIP_POOL_TIME_BASED"))) {

            tipPoolTimeBasedAddUser(a, Manager.getTerminal(), Manager.getOrderManager());

        }


        return status;
    }

    /**
     * Logs and rethrows, so the caller's catch block chooses the offline path.
     */
    public Status clockIn(Attendance a) throws Exception {
		StoreClient storeClient = null;
		String url = null;
		Status status = null;
		storeClient = new StoreClient();
		url = StoreClient.getServerUrl(this);
		try {
			status = storeClient.clockIn(url, this, a);
		} catch (Exception e) {
			Log.e(e);
			throw e;
		}
		return status;
	}

    /**
     * Caller's contract: status.getStatus() is non-null whenever the end was recorded. That
     * includes the offline case, which still returns error=true.
     */
    private Status clockOut(Attendance a, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Status status;
        synchronized (getAttendanceLock()) {
            boolean wasUpdated;
            try {
                // Captured before the call. If changes were already waiting to be uploaded, the
                // record stays flagged after a successful clock-out.
                wasUpdated = a.isUpdated();
                Status s = clockOutOnServer(a, date, cashTips, nonCashTips, tipOut, deliveryCharges);
                if (s.isSuccess()) {
                    a.setEnd(date);
                    a.setCashTips(cashTips);
                    a.setNonCashTips(nonCashTips);
                    a.setDeliveryCharges(deliveryCharges);
                    a.setTipOut(tipOut);
                    if (!wasUpdated) {
                        // Only clear the flag if nothing was pending before the clock-out
                        a.resetUpdated();
                    }
                    a.setLastUpdated();
                    Manager.getStoreManager().fireEvent(a);
                    Manager.fireActivity(new ActivityEvent(44, a));
                    Manager.getStoreManager().saveStoreLater(a);
                    status = new Status(false, s.getMessage(), a);
                } else {
                    a = null;
                    status = new Status(true, s.getMessage(), null);
                }
            } catch (Exception e) {
                // Offline fallback: the end and tip amounts are stored locally and the updated
                // flag is left set.
                a.setEnd(date);
                a.setCashTips(cashTips);
                a.setNonCashTips(nonCashTips);
                a.setDeliveryCharges(deliveryCharges);
                a.setTipOut(tipOut);
                a.setLastUpdated();
                Manager.getStoreManager().fireEvent(a);
                Manager.fireActivity(new ActivityEvent(44, a));
                Manager.getStoreManager().saveStoreLater(a);
                status = new Status(true, resource.getString("STOREHANDLER_CLOCKED_OUT"), a);
            }
        }
        return status;
    }

    public Status clockOutOnServer(Attendance a, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) throws Exception {
		StoreClient storeClient = null;
		String url = null;
		Status status = null;
		storeClient = new StoreClient();
		url = StoreClient.getServerUrl(this);
		try {
			status = storeClient.clockOut(url, this, a, date, cashTips, nonCashTips, tipOut, deliveryCharges);
		} catch (Exception e) {
			Log.e(e);
			throw e;
		}
		return status;
	}

    public Status clockOut(User user, Date date, Long cashTips, Long nonCashTips, Long tipOut, Long deliveryCharges) throws Exception {
		return clockOut(user, false, false, date, cashTips, nonCashTips, tipOut, deliveryCharges);
    }

	/**
	 * Null tip arguments mean "not entered yet". If tips must be reported, a prompt is returned
	 * instead of clocking out. When skipTips is set, the current stored values are used.
	 */
	public Status clockOut(User user, boolean skipTips, boolean skipPrintReceipt, Date date,
			Long cashTips, Long nonCashTips, Long tipOut, Long deliveryCharges) throws Exception {

        ResourceBundle resource = Selnoto.getResourceBundle();

		Attendance a = null;
		Attendance current = null;
		Status status = new Status();

		CashInOut cashInOutTimeBasedTipPool = null;
		boolean cancelled = false;


		// Every path runs under a remote user lock. If the lock cannot be taken, an empty Status
		// is returned and nothing happens.
		if (Manager.getRemoteLockEventManager().lockUser(user, true, false,
				new Status())) {
			try {
				synchronized (this) {

					boolean cashInOutModule = Boolean
							.parseBoolean(getParam("MODULE_CASH_IN_OUT"));

					if (!isClockedIn(user)) {
						status = new Status(true, resource
								.getString("STORE_USER_NOT_CLOCKED_IN"), null);
						Manager.getStoreManager().synchronizeAttendance(user,
								new Status());
					} else {

						current = getClockedInAttendance(user);

						if (current == null) {
							status = new Status(true, resource
									.getString("SERVER_COMM_ERROR"), null);
						} else {

							// Clock-out is allowed without checks when the time-attendance module
							// is off or the user may log in without clocking in. Otherwise no
							// updates may be pending and, with the cash in/out module, orders and
							// cash in/out must sync. The sync calls run only if the earlier checks
							// pass.
							boolean allowed = !Boolean
									.parseBoolean(getParam("MODULE_TIME_ATTENDANCE")); // with
																						// no
																						// time
																						// attendance
																						// we
																						// don't
																						// need
																						// to
																						// clock
																						// out

							if (!allowed) {
								allowed = user
										.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN");
							}

							if (!allowed) {
								if (!Manager.getStoreManager().hasUpdatesPending(
										user, cashInOutModule, false, status)
										&& (!cashInOutModule
												|| (Manager.getOrderManager()
														.confirmIsOrdersSynchronized(status) && Manager
														.getStoreManager()
														.synchronizeAllCashInOut(
																false, status)))) {

									allowed = true;

								}

							}

							if (allowed) {

								boolean process = false;

								if (!user
										.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN")
										&& Manager.getOrderManager()
												.hasOpenOrders(user)) {
									status = new Status(true, resource
											.getString("USER_HAS_OPEN_ORDERS"),
											null);
								} else {

                                    synchronized (getCashInOutLock()) {

										// After this block the variable holds the user's
										// cash-in/out only if it has a tip pool. It is time-based
										// or not, unless the cash-out check below clears it.
										cashInOutTimeBasedTipPool = (CashInOut) getCashInOut(current);
										if (cashInOutTimeBasedTipPool != null
												&& !cashInOutTimeBasedTipPool
														.hasTipPool()) {
											cashInOutTimeBasedTipPool = null;
										}

										if (cashInOutTimeBasedTipPool != null
												&& cashInOutTimeBasedTipPool
														.hasTipPool()
												&& cashInOutTimeBasedTipPool
														.isTipPoolTimeBased()) {
											process = true;
										} else {

											// A tip-reporting user who owes a cash-out and is not
											// in an active tip pool must cash out before clocking
											// out.
											if (user.isGranted("REPORT_TIPS")
													&& !Boolean
															.parseBoolean(getParam("NO_USER_CASH_OUTS"))
													&& !isPartOfActiveTipPool(user)
													&& needsCashOut(user)) {

												cashInOutTimeBasedTipPool = null;
												status = new Status(
														true,
														resource.getString("CLOCK_OUT_CASH_OUT_USER"),
														null);

											} else {
												process = true;
											}

                                        }
									}

								}

								if (process) {

                                    // Nested after the cash-in/out lock is released. The
                                    // clocked-in record is fetched again because it may have
                                    // changed since the first check.
                                    synchronized (getAttendanceLock()) {

                                        current = getClockedInAttendance(user);

                                        if (user.isGranted("REPORT_TIPS")
                                                && !skipTips
                                                && cashInOutTimeBasedTipPool == null
                                                && (cashTips == null
                                                || nonCashTips == null
                                                || tipOut == null || deliveryCharges == null)) {

                                            // Returned as an error Status carrying a
                                            // "promptForTips" map. Values are strings, e.g. 1250
                                            // becomes "1250". The caller is expected to call again
                                            // with all four amounts.
                                            Map map = new HashMap();
                                            Map m = new HashMap();
                                            m.put("nonCashTips",
                                                    Long.valueOf(current.getNonCashTips()).toString());
                                            m.put("deliveryCharges",
                                                    Long.valueOf(current.getDeliveryCharges()).toString());
                                            map.put("promptForTips", m);
                                            status = new Status(true, null, new MappableMap(map));

                                        } else {

                                            try {
                                                status = clockOut(
                                                        current,
                                                        date,
                                                        cashTips == null ? current.getCashTips() : cashTips,
                                                        nonCashTips == null ? current.getNonCashTips() : nonCashTips,
                                                        tipOut == null ? current.getTipOut() : tipOut,
                                                        deliveryCharges == null ? current.getDeliveryCharges() : deliveryCharges);
                                                // a is non-null for both online and offline
                                                // clock-outs, so logging, the alert and the receipt
                                                // follow either one.
                                                a = (Attendance) status.getStatus();
                                                if (a != null) {
                                                    Log.p("Clockout: " + a.getUser().getName() + " (" + a.getFinalEnd().toString() + ")");
                                                    AlertManager.sendAttendanceClockOut(this, a);
                                                    if (!skipPrintReceipt) {
                                                        a.print(this, status);
                                                    }
                                                }

                                            } catch (Exception e) {
                                                Log.e(e);
                                                status = new Status(true, resource
                                                                .getString("CLOCK_OUT_RPC_ERROR"),
                                                        null, e);
                                            }
                                        }
                                    }
								}

							}

							// Runs only when the clock-out recorded an end time and the user had a
							// cash-in/out with a tip pool. That end time is passed on as the
							// cash-out time.
							if (a != null && cashInOutTimeBasedTipPool != null) {


								markCashOutTimeBasedTipPool(cashInOutTimeBasedTipPool, user,
										Manager.getTerminal(), Manager.getOrderManager(),
										null, user, a.getFinalEnd(), status);

							}
						}
					}
				}
			} finally {
				Manager.getRemoteLockEventManager().unLockUser(user);
			}
		}

		return status;
	}

    /**
     * Toggles a break. With no current break, one starts now. Otherwise the current break ends
     * now.
     */
    public Status setBreak(User user) {
        ResourceBundle resource = Selnoto.getResourceBundle();

        Attendance a = null;
        Status status = new Status();

        if (!isClockedIn(user)) {
            status.setError(true);
            status.setMessage(resource.getString("STORE_USER_NOT_CLOCKED_IN"));

            Manager.getStoreManager().synchronizeAttendance(user, new Status());
        } else {
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, new Status())) {
                try {
                    synchronized (getAttendanceLock()) {

                        a = getClockedInAttendance(user);
                        if (a == null) {
                            a = getClockedInAttendance(user);
                        }

                        if (a != null) {

                            com.selnoto.Attendance.Break b = a.getCurrentBreak();
                            Date now = new Date();

                            if (b == null) {

                                a.add(now);
                                a.setLastUpdated();
                                b = a.getCurrentBreak();
                                Manager.getStoreManager().fireEvent(a);
                                Manager.fireActivity(new ActivityEvent(45, a, b));
                                Manager.getStoreManager().saveStoreLater(a);

                            } else {

                                b.setEnd(now);
                                a.setLastUpdated();
                                Manager.getStoreManager().fireEvent(a);

                                Manager.fireActivity(new ActivityEvent(46, a, b));
                                Manager.getStoreManager().saveStoreLater(a);

                            }


                            // A print failure sets a message but not the error flag, so the break
                            // change still counts as done.
                            if (Boolean.parseBoolean(getParam("PRINT_BREAK_RECEIPT"))) {
                                PrinterConnection conn = new PrinterConnection();
                                try {
                                    try {
                                        conn.connect(Configuration.getPrinterConnectionType(),
                                                Configuration.getPrinterUrl());
                                        OutputStream out = conn.getOutputStream();
                                        Receipt.printBreak(conn.getPrinter(), out, this, user, a, b,
                                                Configuration.getReceiptPrinterTrailingBlankLines(),
                                                Configuration.getReceiptPrinterCharsPerLine());
                                    } catch (Exception e) {
                                        Log.e(e);
                                        status.setMessage(resource.getString("PRINT_RECEIPT_ERROR"));
                                    }

                                } finally {
                                    try {
                                        conn.close();
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                }
                            }
                        } else {

                            status.setError(true);
                            status.setMessage(resource.getString("STORE_USER_NOT_CLOCKED_IN"));
                        }
                    }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }
        }
        return status;
    }

    @Override
    public Attendance getClockedInAttendance(com.selnoto.User user) {
        synchronized (getAttendanceLock()) {
            Attendance a = null;

            // Returns the first clocked-in record in the user's sorted set, or null if there is
            // none.
            for (Enumeration e = getAttendanceVector((User) user).elements(); e.hasMoreElements(); ) {
                Attendance current = (Attendance) e.nextElement();

                if (current.isClockedIn()) {
                    a = current;
                    break;
                }
            }

            return a;
        }
    }

    /**
     * Lookup order is local id, then remote id, then user plus start time. An id of -1 skips the
     * first step.
     */
    public com.selnoto.Attendance getAttendance(long id, String remoteId, User user, Date start) {
        synchronized (getAttendanceLock()) {
            com.selnoto.Attendance a = id == -1 ? null : getAttendance(id);
            if (a == null) {
                a = getAttendance(remoteId);
            }
            if (a == null) {
                a = getAttendance(user, start);
            }
            return a;
        }
    }    

    public Vector<com.selnoto.Attendance> getAttendanceVector() {
        synchronized (getAttendanceLock()) {

            // Merged through a TreeSet, so the result follows the Attendance ordering. Records
            // that compare as equal appear only once.
            TreeSet<com.selnoto.Attendance> a = new TreeSet<com.selnoto.Attendance>();
            for (TreeSet<com.selnoto.Attendance> v : attendance.values()) {
                a.addAll(v);
            }
            Vector<com.selnoto.Attendance> v = new Vector<com.selnoto.Attendance>(a);
            return v;
        }
    }

    public Enumeration<com.selnoto.User> getAttendanceUsers() {
        synchronized (getAttendanceLock()) {
            Vector<com.selnoto.User> u = new Vector<com.selnoto.User>();
            for (com.selnoto.User user : attendance.keySet()) {
                u.addElement(user);
            }

            return u.elements();
        }
    }

    public Vector<com.selnoto.Attendance> getClockedInAttendanceRecords() {
        return getClockedInAttendanceRecords(null);
    }

    public Vector<com.selnoto.Attendance> getClockedInAttendanceRecords(User excludeUser) {

        synchronized (getAttendanceLock()) {

            TreeSet<com.selnoto.Attendance> a = new TreeSet<com.selnoto.Attendance>();
            for (TreeSet<com.selnoto.Attendance> v : attendance.values()) {
                for (com.selnoto.Attendance att : v) {
                    // Disabled users are always left out, even when clocked in.
                    if (!att.getUser().isDisabled() && att.isClockedIn() && (excludeUser == null || !att.getUser().equals(excludeUser))) {
                        a.add(att);
                    }
                }
            }
            return new Vector<com.selnoto.Attendance>(a);
        }
    }

    @Override
    public void add(com.selnoto.Attendance a) {

        // Null is ignored so callers can pass a failed lookup result straight through.
        if (a == null) {
            return;
        }

        synchronized (getAttendanceLock()) {
            TreeSet<com.selnoto.Attendance> l = attendance.get(a.getUser());
            if (l == null) {
                l = new TreeSet<com.selnoto.Attendance>();
                l.add(a);
                attendance.put(a.getUser(), l);
            } else {
                // A record that compares equal to one already held is not added, because TreeSet
                // keeps the first one.
                l.add(a);
                com.selnoto.Attendance latest = l.last();

                //
                // Remove any old records from memory
                //
                for (Iterator<com.selnoto.Attendance> iter = l.iterator(); iter.hasNext(); ) {
                    com.selnoto.Attendance current = iter.next();
                    // Drops records that started before the latest one and are closed, already
                    // saved, unchanged, and have no cash-in/out. Open or unsynced records stay in
                    // memory.
                    if (current.getFinalStart().getTime() < latest.getFinalStart().getTime() &&
                            !current.isClockedIn() && !current.isNew() && !current.isUpdated() &&
                            getCashInOut(current) == null) {
                        iter.remove();
                    }
                }
            }
        }
    }

}
