/*
 * Routes touchscreen events such as store opening and closing, order closing, item sales, price
 * and availability changes, payment voids, driver assignment and clock-outs to the alert objects a
 * store keeps for each event. Each single-event method follows the same path: it fetches the
 * store's list for one alert class, walks it, skips alerts whose user is disabled, and forwards
 * its own arguments to each remaining alert's send. No state is kept between calls, because the
 * store supplies the alerts every time. Two composite methods run several single-event checks in a
 * fixed order. Failures are logged with Log.e and never reach callers.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.io.Log;
import com.selnoto.Selection;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static dispatch point. Each sendX method looks up the store's alerts under the fully qualified
 * name of the matching class in this package. Each alert is sent unless its user is disabled.
 */
public class AlertManager {

    public static void sendStoreOpened(Store store, User openedBy, Terminal openedFrom, Date openedOn) {

        // Any exception is logged and never reaches the caller. A failing send is logged and the
        // rest of that list is still sent.
        try {

            // Alerts are keyed by class name, so renaming or moving an alert class changes which
            // stored alerts are found. Any entry not of this type fails the cast and ends the loop
            // through the catch.
            Vector s = store.getAlerts(AlertStoreOpened.class.getName());
            // If getAlerts returns null, calling elements on it throws a NullPointerException that
            // the outer catch logs, so no alert of this kind is sent and the caller sees nothing.
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                // The raw Vector hands back plain Objects, so each entry needs this cast before
                // the typed send can be called.
                AlertStoreOpened alert = (AlertStoreOpened) e.nextElement();
                // Alerts with no user are still sent. Only a disabled user suppresses one.
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        // For a list of three alerts whose users are null, disabled and active,
                        // the first and third are sent and the second is skipped; if the first
                        // throws, the inner catch logs it and the third still runs.
                        alert.send(store, openedBy, openedFrom, openedOn);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            // This catches failures outside a single send, such as the lookup or the cast, so the
            // caller carries on with no result or error returned.
            Log.e(e);
        }
    }

    public static void sendStoreClosed(Store store, User openedBy, Terminal openedFrom, Date openedOn, User closedBy, Terminal closedFrom, Date closedOn, Vector<String> report) {

        try {

            // Only AlertStoreClosed entries are read here; store-opened alerts sit under a
            // different key and are not touched.
            Vector s = store.getAlerts(AlertStoreClosed.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertStoreClosed alert = (AlertStoreClosed) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    // Only the closing user, terminal, time and report reach the alert.
                    try {
                        // The report vector is passed on without being read here, so an empty or
                        // null report reaches each alert as it is.
                        alert.send(store, closedBy, closedFrom, closedOn, report);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendOrderCompedMoreThan(Store store, CustomerOrder order) {

        try {

            // This method compares nothing itself; every enabled alert in the list receives the
            // order, so any limit check lies in the alert's send.
            Vector s = store.getAlerts(AlertOrderCompedMoreThan.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertOrderCompedMoreThan alert = (AlertOrderCompedMoreThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, order);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendOrderFullyComped(Store store, CustomerOrder order) {

        try {

            // As with the other order checks, the order is handed over as is, and whether it
            // counts as fully comped is not decided in this method.
            Vector s = store.getAlerts(AlertOrderFullyComped.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertOrderFullyComped alert = (AlertOrderFullyComped) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, order);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendOrderZeroed(Store store, CustomerOrder order) {

        try {

            // Zero totals are not tested here; each enabled alert in this list is offered the
            // order and decides inside its own send.
            Vector s = store.getAlerts(AlertOrderZeroed.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertOrderZeroed alert = (AlertOrderZeroed) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, order);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendOrderTotalMoreThan(Store store, CustomerOrder order) {

        try {

            Vector s = store.getAlerts(AlertOrderTotalMoreThan.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertOrderTotalMoreThan alert = (AlertOrderTotalMoreThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, order);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Every matching alert is offered the order. Each alert sends only if its own user is the
     * order's driver.
     */
    public static void sendAssignedDriver(Store store, CustomerOrder order) {

        try {

            // No driver matching happens in this loop: the disabled-user test below is the only
            // filter before send.
            Vector s = store.getAlerts(AlertAssignedDriver.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertAssignedDriver alert = (AlertAssignedDriver) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, order);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Both old and new quantity and price are forwarded unchanged, along with the user who forced
     * the removal and the reason.
     */
    public static void sendSelectionRemoved(Store store, Terminal terminal, User user, User forcedBy, Selection selection, int oldQuantity, int newQuantity, long oldPrice, long newPrice, String reason) {

        try {

            Vector s = store.getAlerts(AlertSelectionRemoved.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertSelectionRemoved alert = (AlertSelectionRemoved) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        // All ten arguments go through in the order received; since the two ints
                        // and the two longs share types, swapping quantities or prices in either
                        // signature would compile without error and send wrong values.
                        alert.send(store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Callers pass -1 as oldAvailability when there was no previous value. It is shown as "N/A".
     */
    public static void sendMainItemAvailabilityChange(Store store, MainItem item, User user, int oldAvailability) {

        try {

            Vector s = store.getAlerts(AlertMainItemAvailabilityChange.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertMainItemAvailabilityChange alert = (AlertMainItemAvailabilityChange) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, item, user, oldAvailability);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Takes com.selnoto.MainItem to match AlertMainItemPriceChange, unlike the availability method
     * above.
     */
    public static void sendMainItemPriceChange(Store store, com.selnoto.MainItem item, User user, long oldPrice) {

        try {

            Vector s = store.getAlerts(AlertMainItemPriceChange.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertMainItemPriceChange alert = (AlertMainItemPriceChange) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        // The item parameter is written with its full package name because the
                        // simple name MainItem already refers to the imported
                        // com.selnoto.touchscreen class in this file.
                        alert.send(store, item, user, oldPrice);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendShiftLongerThan(Store store, Attendance attendance) {

        try {

            // Run first by sendAttendanceClockOut, before the tips check, for the same attendance
            // record.
            Vector s = store.getAlerts(AlertShiftLongerThan.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertShiftLongerThan alert = (AlertShiftLongerThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, attendance);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendReportedTipsLowerThan(Store store, Attendance attendance) {

        try {

            // The attendance record is forwarded as received; any threshold on reported tips is
            // not applied in this loop.
            Vector s = store.getAlerts(AlertReportedTipsLowerThan.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertReportedTipsLowerThan alert = (AlertReportedTipsLowerThan) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, attendance);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Every item-sold alert is offered each sale. The per-item filter runs inside
     * AlertItemSold.send.
     */
    public static void sendItemSold(Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {

        try {

            Vector s = store.getAlerts(AlertItemSold.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertItemSold alert = (AlertItemSold) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        // Quantity and price come straight from the caller and no total is
                        // computed here, so an alert that needs quantity times price must work it
                        // out itself.
                        alert.send(store, terminal, user, selection, quantity, price);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void sendPaymentVoided(Store store, Payment payment) {

        try {

            // Alerts are read from the store argument, not from the payment, so the store passed
            // decides which alerts fire.
            Vector s = store.getAlerts(AlertPaymentVoided.class.getName());
            Enumeration e = s.elements();

            while (e.hasMoreElements()) {
                AlertPaymentVoided alert = (AlertPaymentVoided) e.nextElement();
                if (alert.getUser() == null || !alert.getUser().isDisabled()) {            
                    try {
                        alert.send(store, payment);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Each check has its own try block, so a failure in one still lets the later checks run.
     */
    public static void sendOrderClosed(Store store, CustomerOrder order) {
        // The order of these four calls sets the order in which alerts go out, with
        // comped-more-than first and total-more-than last.
        sendOrderCompedMoreThan(store, order);
        sendOrderFullyComped(store, order);
        sendOrderZeroed(store, order);
        sendOrderTotalMoreThan(store, order);
    }

    /**
     * Same as above: the tips check still runs if the shift-length check fails.
     */
    public static void sendAttendanceClockOut(Store store, Attendance attendance) {
        // Shift-length alerts go out before tips alerts for the same clock-out.
        sendShiftLongerThan(store, attendance);
        sendReportedTipsLowerThan(store, attendance);
    }

}
