/*
 * Application-wide singleton that loads the store on a background thread and then serves shared
 * helpers. These cover resource bundles and locales for the current user or store, file checks
 * under the app home path, adding and removing discounts with activity events, application exit,
 * and petty cash printing. getInstance creates the object only once a current profile exists and
 * starts load, which builds the Manager and then runs loadStore; isLoaded turns true when that
 * finishes. As an event listener, it turns parameter-change and ready-for-install events from the
 * store or a terminal into Manager calls.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.net.Security;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.OutputStream;

public class Selnoto implements EventObjectListener {

    public static final int ADMIN_MAIN_ITEM_PRICING_MODE = -4;
    public static final int ADMIN_AVAILABILITY_MODE = -3;
    public static final int ADMIN_BAR_CODE_MODE = -2;
    public static final int ADMIN_INVENTORY_SHRINK_MODE = -1;
    private static final Object lock = new Object();
    private static Selnoto selnoto = null;
    private static boolean initialized = false;
    /**
     * Volatile so that threads polling isLoaded see the flag set by the Load thread.
     */
    private static volatile boolean loaded = false;
    private static Manager manager = null;
    private static final boolean demoMode = false;
    private static boolean exiting = false;

    private Selnoto() {}

    /**
     * Returns null while there is no current profile, and a later call tries again. The instance
     * is returned as soon as the Load thread starts, before the store is loaded, so callers use
     * isLoaded to wait. If creation throws, the error is only logged.
     */
    public static synchronized Selnoto getInstance() {
        if (selnoto == null) {
            synchronized (lock) {
                if (selnoto == null && Profile.getInstance().getCurrentProfile() != null) {
                    try {
                        selnoto = new Selnoto();
                        Thread thread = new Thread(() -> {
                            selnoto.load();
                        }, "Load");
                        thread.start();

                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
        return selnoto;
    }

    public static Manager getManager() {
        return manager;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * initialized is set before loadStore runs, so a second call during or after loading does
     * nothing. loaded turns true once loadStore returns, whatever result it reports. The Manager
     * must exist first because loadStore calls it.
     */
    public void load() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    manager = new Manager();
                    initialized = true;
                    loadStore();
                    loaded = true;
                }
            }
        }
    }

    public static ResourceBundle getResourceBundle() {
        // Order: the logged-in user's bundle, else a bundle for the store's locale, else the
        // default instance.
        return Manager.getUser() == null ? Manager.getStore() == null ? ResourceBundle.getInstance() : ResourceBundle.getInstance(Manager.getStore().getLocale()) :
            Manager.getUser().getResourceBundle();
    }

    public static ResourceBundle getResourceBundle(User user) {
        return user == null ? Manager.getStore() == null ? ResourceBundle.getInstance() : ResourceBundle.getInstance(Manager.getStore().getLocale()) :
            user.getResourceBundle();
    }    

    public static String getResourceBundleLocale() {
        // With no user logged in this reads the store's locale, so a store must be present.
        return Manager.getUser() == null ? Manager.getStore().getLocale() : Manager.getUser().getLocale();
    }

    public static String getResourceBundleLocale(User user) {
        return user == null ? Manager.getStore().getLocale() : user.getLocale();
    }

    public static boolean isLoggedIn() {
        return Manager.getUser() != null;
    }
    
    public static boolean isLoggedIn(User u) {
        // False whenever nobody is logged in.
        return Manager.getUser() != null && Manager.getUser().equals(u);
    }
    
    /**
     * The path is relative to the app home and uses '/' separators, which are converted here. For
     * example, "logs/a.txt" becomes the home path plus "logs", the platform separator and "a.txt".
     * An empty path or a missing file gives -1.
     */
    public static long getFileSize(String fullPath) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        long size = -1;
        if (!fullPath.isEmpty()) {
            fullPath = fileSystemStorage.getAppHomePath() + fullPath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (fileSystemStorage.exists(fullPath)) {
                size = fileSystemStorage.getLength(fullPath);
            }
        }
        return size;
    }

    /**
     * Same path rules and -1 result as getFileSize, but returns the modification time.
     */
    public static long getFileLastModified(String fullPath) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        long lastModified = -1;
        if (!fullPath.isEmpty()) {
            fullPath = fullPath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + fullPath)) {
                lastModified = fileSystemStorage.getLastModified(fileSystemStorage.getAppHomePath() + fullPath);
            }
        }
        return lastModified;
    }

    /**
     * The path is appended to the app home path exactly as given.
     */
    public static void deleteFile(String fullPath) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        fileSystemStorage.delete(fileSystemStorage.getAppHomePath() + fullPath);
    }

    /**
     * Shown only when the total button is enabled, either globally or for quick sales, and the
     * order has unsaved changes: updated lines, deleted main selections or discounts, or updated
     * payments.
     */
    public static boolean showTotalButton(CustomerOrder order, OrderBackupManager orderBackupManager) {
        return (Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") || (order.isQuickSale() && Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON"))) &&
                (orderBackupManager.isUpdated(order, true, true, true, true, true) || orderBackupManager.getDeletedMainSelections(order).hasMoreElements() ||
                        orderBackupManager.getDeletedDiscounts(order).hasMoreElements() || orderBackupManager.hasUpdatedPayments(order));
    }

    public static void addDiscount(CustomerOrder order, CustomerOrderDiscount discount) {
        addDiscount(order, discount, false);
    }
    
    /**
     * The activity event fires before the discount is added to the order.
     */
    public static void addDiscount(CustomerOrder order, CustomerOrderDiscount discount, boolean allowDisplay) {
        Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_DISCOUNT, discount));
        order.add(discount);
    }

    public static void removeDiscount(CustomerOrder order, CustomerOrderDiscount discount) {
        removeDiscount(order, discount, false);
    }
    
    /**
     * A discount that cost loyalty points (any value but -1) first returns them to the order's
     * customer; for example, 50 points on a balance of 120 leaves 170. The activity fires before
     * removal, and the display is refreshed only when allowDisplay is set.
     */
    public static void removeDiscount(CustomerOrder order, CustomerOrderDiscount discount, boolean allowDisplay) {
        if (discount.getLoyaltyPointsNeeded() != -1 && order.getCustomer() != null) {
            order.getCustomer().setLoyaltyPoints(Manager.getStore(), order.getCustomer().getLoyaltyPoints(Manager.getStore()) + discount.getLoyaltyPointsNeeded());
        }
        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_DISCOUNT, discount));
        order.remove(discount);
        if (allowDisplay) {
            Display.removeItems(Manager.getStore(), order, Manager.getOrderBackupManager());
            Display.displayTotalDue(Manager.getStore(), order, Manager.getOrderBackupManager());
        }
    }
     
    public static boolean isExiting() {
        return exiting;
    }
    
    
    public void exitApplication(boolean reset) {
        // Default: exit the process and keep the profile.
        exitApplication(reset, true, false);
    }
    
    /**
     * exiting is set and background threads are stopped before the store or profile is deleted.
     * The UI is stopped before the platform exit, and with callExit false the process keeps
     * running.
     */
    public void exitApplication(boolean reset, boolean callExit, boolean removeProfile) {
        exiting = true;
        manager.stopThreads();
        com.selnoto.one.Log.logTerminalStatus();

        if (callExit) {
            Log.p("************ EXIT ************");
        }

        if (reset) {
            try {
                // A failed store deletion is logged, and shutdown continues.
                Terminal.deleteStore(Manager.getStore(), false);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        if (removeProfile) {
            Profile.delete();
        }
        Configuration.stopUI();
        if (callExit) {
            com.codename1.ui.Display.getInstance().exitApplication();
        }
    }

    /**
     * The store id comes from the profile's STORE_ID entry and must be numeric, or parseLong
     * throws. The startup activity fires and the store manager runs process whether or not the
     * store loaded; errors from process are only logged. The local loaded shadows the static flag
     * that load sets.
     */
    public synchronized boolean loadStore() {
        boolean loaded = false;

        Log.p("************ loadStore start ************");
        Log.p("************ getStore ************");
        loaded = manager.getStore(Long.parseLong(Profile.getInstance().get("STORE_ID")), this);
        Manager.fireActivity(new ActivityEvent(ActivityEvent.STARTUP_SELNOTO, this));
        Log.p("************ loadStore finished ************");
        try {
            Manager.getStoreManager().process();
        } catch (Exception e) {
            Log.e(e);
        }
        return loaded;
    }
    
    public static boolean storeFileExists() throws IOException {
        boolean exists = false;
        String[] list;
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // True when any file in the store directory has "store_" in its name; a null listing gives
        // false.
        if ((list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix))) != null) {
            for (String file : list) {
                if (file.indexOf("store_") != -1) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }
    
    public void fireEvent(EventObject event) {
        // Events are ignored until a store is loaded. A PARAMS_CHANGE event from the store or from
        // a terminal reloads parameters, and only a terminal event can start the pending setup
        // timer.
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            if (event.getSource() instanceof Store) {
                if (event.getData() instanceof String && PaymentTerminal.PARAMS_CHANGE.equals((String) event.getData())) {
                    manager.paramsChanged();
                }                
            } else if (event.getSource() instanceof Terminal) {
                if (event.getData() instanceof String && PaymentTerminal.PARAMS_CHANGE.equals((String) event.getData())) {
                    manager.paramsChanged();
                } else if (event.getData() instanceof String && "READY_FOR_INSTALL".equals((String) event.getData())) {
                    manager.startPendingSetupTimer(event);
                }
            }
        }
    }

    public static void checkAuthentication(Security.KeyStoreManager keyStoreManager) {
    }

    public static Status printPettyCash(CashInOutPettyCash pc) {
        // The connection is closed in finally, which also releases its lock when connect failed.
        // On any error the returned status carries the localized PRINT_RECEIPT_ERROR message;
        // otherwise it is a new status with no error set.
        Status status = new Status();
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            OutputStream out = conn.getOutputStream();
            Receipt.printPettyCash(conn.getPrinter(), out, Manager.getStore(), pc, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
        } catch (Exception e) {
            Log.e(e);
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("PRINT_RECEIPT_ERROR"));
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return status;
    }

}
