/*
 * Coordinates third-party integrations for one store and terminal: a remote-eyes activity
 * listener, a WineEmotion manager, OpenTable order notifications, external scheduling checks and
 * MenuDrive online order pulls. initIntegrationManager rebuilds the remote-eyes and WineEmotion
 * managers from configuration. start and shutdown act only on the WineEmotion manager, and
 * paramsChanged retunes or rebuilds that manager before calling start. OpenTable notifications are
 * queued on one shared background EasyThread, so order handling does not wait on them. Activity
 * listeners are kept in a list that every access guards by synchronizing on the list itself.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.touchscreen.ctuit.Ctuit;
import com.selnoto.touchscreen.hotschedules.HotSchedules;
import com.selnoto.touchscreen.menudrive.MenuDrive;
import com.selnoto.touchscreen.opentable.OpenTable;
import com.selnoto.touchscreen.sevenshifts.SevenShifts;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class IntegrationManager extends com.selnoto.IntegrationManager {
    /**
     * A single background thread shared by all instances. EasyThread runs the queued OpenTable
     * notifications on it one after another.
     */
    private static final EasyThread easyThread = EasyThread.start("IntegrationManager");
    
    protected Terminal terminal = null;
    protected RemoteEyesManager remoteEyesManager = null;
    protected WineEmotionManager wineEmotionManager = null;
    /**
     * The list is final, so the lock object taken by add, remove and fire is always the same one.
     */
    protected final ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

    public IntegrationManager(Store store, Terminal terminal) {
        super(store);
        this.terminal = terminal;
    }
    
    public synchronized void initIntegrationManager() {
        initRemoteEyesManager();
        initWineEmotionManager();
    }

    /**
     * Returns true when any of HotSchedules, Ctuit or SevenShifts is enabled. The argument is cast
     * to the touchscreen Store, so any other Store subtype causes a ClassCastException.
     */
    public static boolean useExternalScheduling(com.selnoto.Store store) {
        return HotSchedules.useHotSchedules((Store)store) || Ctuit.useCtuit((Store)store) || SevenShifts.useSevenShifts((Store)store);
    }

    /**
     * The name argument is ignored: the wine manager is always started as "WineEmotionManager",
     * and nothing happens when no manager exists.
     */
    @Override
    public synchronized void start(String name) {
        if (wineEmotionManager != null) {
            wineEmotionManager.start("WineEmotionManager");
        }
    }
    
    @Override
    public void shutdown() {
        if (wineEmotionManager != null) {
            wineEmotionManager.shutdown();
        }
    }

    protected void initRemoteEyesManager() {
        String remoteEyesHost = Configuration.getParam("TS_REMOTE_EYES_HOST");
        int remoteEyesPort = Configuration.getIntegerParam("TS_REMOTE_EYES_PORT", RemoteEyesManager.DEFAULT_PORT);
        // An existing manager is dropped when the host or port has changed or the host is now
        // unset. For example, if the host is unchanged but the port moves from the default to
        // 6000, the old listener is removed and the next step creates and registers a new one.
        if (remoteEyesManager != null && 
                (!remoteEyesManager.getHost().equals(remoteEyesHost) ||
                 remoteEyesManager.getPort() != remoteEyesPort || 
                 remoteEyesHost == null || 
                 remoteEyesHost.length() == 0)) {
            removeActivityListener(remoteEyesManager);
            remoteEyesManager = null;
        }
        // A manager is created and registered only when a host is configured. The port defaults to
        // RemoteEyesManager.DEFAULT_PORT.
        if (remoteEyesHost != null && remoteEyesHost.length() > 0 && remoteEyesManager == null) {
            remoteEyesManager = new RemoteEyesManager((Store)store, terminal, remoteEyesHost, remoteEyesPort);
            addActivityListener(remoteEyesManager);
        }
        if (remoteEyesManager != null) {
            // Debug is reapplied on every call, so it also reaches a manager that was kept.
            remoteEyesManager.setDebug(Configuration.getBooleanParam("TS_REMOTE_EYES_DEBUG"));
        }
    }
    
    public WineEmotionManager getWineEmotionManager() {
        return wineEmotionManager;
    }

    /**
     * Any current manager is always shut down first. A new one is created only when the store's
     * WINE_EMOTION_TERMINAL_ID parses to this terminal's id, and a non-numeric value makes
     * Long.parseLong throw NumberFormatException out of this method. The REST client restart runs
     * whenever wine integration is on, even on terminals that get no manager, and its exceptions
     * are discarded.
     */
    protected void initWineEmotionManager() {
        if (wineEmotionManager != null) {
            wineEmotionManager.shutdown();
            wineEmotionManager = null;
        }
        if (useWineEmotion(store)) {
            String wineEmotionTerminal = store.getParam("WINE_EMOTION_TERMINAL_ID");
            if (wineEmotionTerminal != null && !wineEmotionTerminal.isEmpty() &&
                terminal.getId() == Long.parseLong(wineEmotionTerminal)) {
                wineEmotionManager = new WineEmotionManager();
                wineEmotionManager.setSleepInterval(Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
            }
            try {
                com.selnoto.touchscreen.wineemotion.RestClient.restart(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), com.selnoto.touchscreen.wineemotion.RestClient.getUrl());
            } catch(Exception ignore) {
            }
        }
    }
    
    /**
     * This match uses WINE_EMOTION_TERMINAL_HOST against the terminal's network name, while
     * initWineEmotionManager uses WINE_EMOTION_TERMINAL_ID against the terminal id. A running
     * manager on the matching host only gets a new sleep interval (default 5000). Any other
     * existing manager is rebuilt, and if none exists, one is built only when wine integration is
     * on. start is then called in every case.
     */
    @Override
    public void paramsChanged() {
        String wineEmotionTerminal = store.getParam("WINE_EMOTION_TERMINAL_HOST");
        if (wineEmotionManager != null) {
            if (useWineEmotion(store) && terminal.getNetworkName().equals(wineEmotionTerminal) && wineEmotionManager.isRunning()) {
                wineEmotionManager.setSleepInterval(Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
            } else {
                initWineEmotionManager();
            }
        } else if (useWineEmotion(store)) {
            initWineEmotionManager();
        }
        start("IntegrationManager");
    }    
    
    /**
     * Only the master call for an order that is not new sends the order id to OpenTable, and it
     * does so on the background thread rather than the caller's.
     */
    public void add(CustomerOrder order, boolean master) {
        if (master && OpenTable.useOpenTable((Store)store) && !order.isNew()) {
            easyThread.run(()-> {
                OpenTable.sendOrderId((Store)store, order.getId());
            });
        }
    }

    /**
     * Like add, but without the master check, so every print of an order that is not new notifies
     * OpenTable.
     */
    public void print(CustomerOrder order) {
        if (OpenTable.useOpenTable((Store)store) && !order.isNew()) {
            easyThread.run(()-> {
                OpenTable.sendOrderId((Store)store, order.getId());
            });
        }
    }
    
    public boolean printFiscalReceipt(CustomerOrder order, Status status) {
        boolean processed = true;
        return processed;
    }
    
    @Override
    public boolean reprintLastFiscalReceipt(Status status) {
        boolean processed = true;
        return processed;
    }
    
    @Override
    public boolean reprintLastFiscalCreditNote(Status status) {
        boolean processed = true;
        return processed;
    }
    
    @Override
    public String getLastFiscalInvoiceNumber(Status status) {
        String invoiceNumber = null;
        return invoiceNumber;
    }

    @Override
    public String getLastFiscalCreditNoteNumber(Status status) {
        String creditNoteNumber = null;
        return creditNoteNumber;
    }
    
    public boolean printFiscalCreditNoteReceipt(CustomerOrder order, Status status) {
        boolean processed = true;
        return processed;
    }

    @Override
    public boolean printFiscalXReport(Status status) {
        boolean processed = true;
        return processed;
    }

    @Override
    public boolean printFiscalZReport(Status status) {
        boolean processed = true;
        return processed;
    }
    
    public void setBatchId(long batchId) {
    }
    
    /**
     * Compares the IP address strings of this machine and the resolved host. An unknown host
     * leaves the result false.
     */
    private boolean isMaster(String host) {
        boolean master = false;
        
        try {
            InetAddress localAddress = InetAddress.getLocalHost();
            InetAddress masterAddress = InetAddress.getByName(host);
            master = localAddress.getHostAddress().equals(masterAddress.getHostAddress());
        } catch(UnknownHostException ignore) {
        }

        return master;
    }
    
    /**
     * Null listeners and listeners already present are ignored, so each listener is registered at
     * most once.
     */
    public void addActivityListener(ActivityListener activityListener) {
        synchronized(activityListeners) {
            if (activityListener != null) {
                if (!activityListeners.contains(activityListener)) {
                    activityListeners.add(activityListener);
                }
            }
        }
    }
    
    public void removeActivityListener(ActivityListener activityListener) {
        synchronized(activityListeners) {
            activityListeners.remove(activityListener);
        }
    }
       
    /**
     * Calls each listener in registration order on the caller's thread while holding the list
     * lock, so concurrent add and remove calls wait until all listeners have been notified.
     */
    public void fireActivity(ActivityEvent activityEvent) {
        synchronized(activityListeners) {
            if (!activityListeners.isEmpty()) {
                for (ActivityListener activityListener : activityListeners) {
                    activityListener.fireActivity(activityEvent);
                }
            }
        }
    }

    /**
     * Only the first enabled provider is asked, in the order HotSchedules, SevenShifts, Ctuit, and
     * with none enabled the user counts as scheduled. A not-scheduled answer returns false with a
     * localized error in status. A communication exception also returns false, logs the exception
     * and uses the provider's own error message.
     */
    public boolean isScheduled(Store store, User user, Role role, Status status) {
        boolean isScheduled = true;
        
        if (HotSchedules.useHotSchedules(store)) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            try {
                if (!HotSchedules.isScheduled(store, user, role)) {
                    isScheduled = false;
                    status.setError(true);
                    status.setMessage(resource.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                }
            } catch(Exception e) {
                Log.e(e);
                isScheduled = false;
                status.setError(true);
                status.setMessage(resource.getString("HOT_SCHEDULES_COMM_ERROR"));
            }
        } else if (SevenShifts.useSevenShifts(store)) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            try {
                if (!SevenShifts.isScheduled(store, user)) {
                    isScheduled = false;
                    status.setError(true);
                    status.setMessage(resource.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                }
            } catch(Exception e) {
                Log.e(e);
                isScheduled = false;
                status.setError(true);
                status.setMessage(resource.getString("SEVEN_SHIFTS_COMM_ERROR"));
            }
        } else if (Ctuit.useCtuit(store)) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            try {
                if (!Ctuit.isScheduled(store, user, role)) {
                    isScheduled = false;
                    status.setError(true);
                    status.setMessage(resource.getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"));
                }
            } catch(Exception e) {
                Log.e(e);
                isScheduled = false;
                status.setError(true);
                status.setMessage(resource.getString("CTUIT_COMM_ERROR"));
            }
        }
        return isScheduled;
    }
    
    /**
     * Pulls MenuDrive orders only when both the new-orders URL and the confirm-order URL are set
     * and non-empty.
     */
    public void getOnlineOrders() throws Exception {
        if (store.getParam("MENU_DRIVE_GET_NEW_ORDERS_URL") != null && store.getParam("MENU_DRIVE_GET_NEW_ORDERS_URL").length() > 0 && 
            store.getParam("MENU_DRIVE_CONFIRM_ORDER_URL") != null && store.getParam("MENU_DRIVE_CONFIRM_ORDER_URL").length() > 0) {
            MenuDrive.getNewOrders((Store)store);
        }
    }
}
