package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.AnnouncerStatus;
import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.net.Security;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.security.PermissionManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId,
        Security.TrustedHostNames, Security.KeyStoreManager {

    /**
     * The name string is used only as the monitor for the one-time key store password load in
     * initKeyStoreManager.
     */
    private final static String keyStoreManagerExceptionClassName = new Security.KeyStoreManagerException("").getClass().getName();

    private final static Object storageLock = new Object();

    protected transient volatile String keyStorePassword = null;
    protected transient String keyAlias = null;
    protected transient String keyPassword = null;

    protected String oldKeyStorePassword = null;
    protected String oldKeyAlias = null;
    protected String oldKeyPassword = null;

    private void initKeyStoreManager() throws Security.KeyStoreManagerException {
        // The outer check skips locking once the passwords are loaded, and the inner check keeps
        // two threads from both fetching them. If the fetch throws, keyStorePassword stays null
        // and the next call tries again.
        if (keyStorePassword == null) {
            synchronized (keyStoreManagerExceptionClassName) {
                if (keyStorePassword == null) {
                    StoreClient storeClient = new StoreClient();
                    StoreRest.KeyStoreManagerPasswords keyStoreManagerPasswords;
                    try {
                        keyStoreManagerPasswords = storeClient.getKeyStoreManagerData(this);
                        this.keyStorePassword = keyStoreManagerPasswords.getKeyStorePassword();
                        this.keyAlias = keyStoreManagerPasswords.getKeyAlias();
                        this.keyPassword = keyStoreManagerPasswords.getKeyPassword();
                        // The transient fields are not persisted, but these copies are, so the
                        // save scheduled below keeps the fetched values.
                        this.oldKeyStorePassword = keyStorePassword;
                        this.oldKeyAlias = keyAlias;
                        this.oldKeyPassword = keyPassword;
                        Manager.getStoreManager().saveStoreLater();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * Writes one full snapshot and then deletes every other store file, so many small per-object
     * files collapse into one. The epoch update date asks getData for all data, not just recent
     * changes.
     */
    public void saveStore() {
        synchronized (storageLock) {
            StoreRest.GetDataInput getDataInput = new StoreRest.GetDataInput();
            getDataInput.setDateUpdated(new Date(0));

            try {
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                DataResponse dataResponse = com.selnoto.touchscreen.rest.internal.StoreRest.getData(this, getDataInput);
                long millis = getSaveStoreMillis();
                Storage.saveObject(dataResponse, StoreManager.storePathPrefix + "store_" + millis + ".dat");
                try {
                    String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                    if (list != null) {
                        for (String file : list) {
                            // Only the file just written survives. Any name containing "store_" is
                            // removed, not only names that start with it.
                            if (file.indexOf("store_") != -1 && ! file.equals("store_" + millis + ".dat")) {
                                try {
                                    Storage.deleteObject(StoreManager.storePathPrefix + file);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Saves a single object as its own small store file and lets the file-count check trigger
     * compaction.
     */
    protected void saveStore(Mappable mappable) {
        saveStore(mappable, true);
    }

    protected void saveStore(Mappable mappable, boolean checkFileCount) {
        synchronized (storageLock) {
            try {
                DataResponse dataResponse = new DataResponse();
                ArrayList<Map> data = new ArrayList<>();
                // The same instant is used as both the response's current time and its capture
                // time.
                long millis = System.currentTimeMillis();
                dataResponse.setCurrentTime(new Date(millis));
                dataResponse.setDateUpdated(getStoreDateUpdated());
                data.add(mappable.write(new MappingFactoryAdapter(this, this, this), true));
                dataResponse.setData(data);
                saveStore(dataResponse, checkFileCount);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * After saving, more than 100 entries in the store directory trigger a full saveStore, which
     * compacts them into one file. That call does not come back here, so there is no recursion.
     */
    protected void saveStore(DataResponse dataResponse, boolean checkFileCount) {
        synchronized (storageLock) {
            try {
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                long millis = getSaveStoreMillis();
                Storage.saveObject(dataResponse, StoreManager.storePathPrefix + "store_" + millis + ".dat");
                if (checkFileCount) {
                    try {
                        String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                        if (list.length > 100) {
                            saveStore();
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    // Returns a timestamp later than every saved store file and not used by an existing file.
    private long getSaveStoreMillis() {
        long millis, lastMillis = 0;
        millis = System.currentTimeMillis();
        try {
            String[] list = FileSystemStorage.getInstance().listFiles(Storage.getPath(StoreManager.storePathPrefix));
            if (list != null) {
                for (String file : list) {
                    if (file.startsWith("store_")) {
                        try {
                            // Strips the "store_" prefix and the 4-character ".dat" suffix. Names
                            // that do not parse are logged and ignored.
                            long currentMillis = Long.parseLong(file.substring("store_".length(), file.length() - 4));
                            if (currentMillis > lastMillis) {
                                lastMillis = currentMillis;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(e);
                        }
                    }
                }
            }
            // This keeps names increasing even if the clock goes back. For example, if the newest
            // file is store_5000.dat and the clock reads 4000, the new name is store_5001.dat.
            if (lastMillis > millis) {
                millis = lastMillis + 1l;
            }
            while (Storage.exists(StoreManager.storePathPrefix + "store_" + millis + ".dat")) {
                ++millis;
            }
        } catch (Exception e) {
            // If listing fails, the current time is returned without the uniqueness check.
            Log.e(e);
        }
        return millis;
    }

    /**
     * Net sales are total minus tax. Only non-future orders owned by the attendance's user and
     * created at or after its final start are counted.
     */
    public long getNetSales(Attendance attendance) {
        long netSales = 0;
        for (Enumeration e = Manager.getOrderManager().getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if (! order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(attendance.getUser()) && order.getLocalCreated() >= attendance.getFinalStart().getTime()) {
                netSales += (order.getTotal() - order.getTax());
            }
        }
        return netSales;
    }

    public void updateAttendanceDetails(CashInOut cashInOut) {
        // Takes the attendance lock and then the cash-in-out lock, in that order.
        synchronized (getAttendanceLock()) {
            synchronized (getCashInOutLock()) {
                long cashTip = cashInOut.getCashGratuity() + cashInOut.getCashGratuityInCashDrawer() + cashInOut.getCashTip() + cashInOut.getCashTipInCashDrawer();
                // Card discount amounts of every kind are taken out of the non-cash tips.
                long nonCashTip = cashInOut.getNonCashTip() + cashInOut.getNonCashGratuity() - (cashInOut.getCreditDiscountAmount() + cashInOut.getExtCreditDiscountAmount() + cashInOut.getOnlineCreditDiscountAmount() + cashInOut.getDebitDiscountAmount() + cashInOut.getExtDebitDiscountAmount());
                CashInOut.Sales sales = cashInOut.getSales(Manager.getOrderManager());
                // Nothing is touched when all four amounts are zero.
                if (cashTip != 0 || nonCashTip != 0 || sales.gross != 0 || sales.tax != 0) {
                    User user = (User)cashInOut.getUser();
                    Attendance a = null;
                    // The attendance is chosen in this order: the one already linked by remote id,
                    // then the current clock-in, then the one with the latest final start.
                    if (cashInOut.getAttendanceRemoteId() != null && cashInOut.getAttendanceRemoteId().length() > 0) {
                        a = (Attendance)getAttendance(cashInOut.getAttendanceRemoteId());
                    }
                    if (a == null) {
                        if (isClockedIn(user)) {
                            a = getClockedInAttendance(user);
                        } else {
                            Vector av = getAttendanceVector(user);
                            if (av.size() > 0) {
                                for (Enumeration e = av.elements(); e.hasMoreElements();) {
                                    Attendance current = (Attendance)e.nextElement();
                                    if (a == null || a.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                                        a = current;
                                    }
                                }
                            }
                        }
                    }
                    if (a != null) {
                        // Cash tips go to the attendance only when tip pooling is on. Non-cash
                        // tips, delivery charges and sales are always added.
                        if (Boolean.parseBoolean(getParam("MODULE_TIP_POOLING"))) {
                            a.setCashTips(a.getCashTips() + cashTip);
                        }
                        a.setNonCashTips(a.getNonCashTips() + nonCashTip);
                        a.setDeliveryCharges(a.getDeliveryCharges() + cashInOut.getDeliveryCharges());

                        a.setGrossSales(a.getGrossSales() + sales.gross);
                        a.setTax(a.getTax() + sales.tax);
                        a.setLastUpdated();
                        // Linking the remote id ties later updates of this cash-in-out to the same
                        // attendance.
                        cashInOut.setAttendanceRemoteId(a.getRemoteId());
                        Manager.getStoreManager().fireEvent(a);
                        Manager.getStoreManager().saveStoreLater(a);
                        Manager.getStoreManager().saveStoreLater(cashInOut);
                    }
                }
            }
        }
    }

    /**
     * Counts how many of these eight order type codes are supported.
     */
    public int getQSOrderTypeSupportedCount() {
        int count = 0;
        if (isOrderTypeSupported(-1)) {
            count++;
        }
        if (isOrderTypeSupported(-3)) {
            count++;
        }
        if (isOrderTypeSupported(-2)) {
            count++;
        }
        if (isOrderTypeSupported(-10)) {
            count++;
        }
        if (isOrderTypeSupported(-12)) {
            count++;
        }
        if (isOrderTypeSupported(-11)) {
            count++;
        }
        if (isOrderTypeSupported(-13)) {
            count++;
        }
        if (isOrderTypeSupported(-14)) {
            count++;
        }
        return count;
    }

    @Override
    public Collection<com.selnoto.User> getStoreGroupDisabledUsers(com.selnoto.Store store) throws Exception {
        return new ArrayList<com.selnoto.User>();
    }

    @Override
    public boolean isClockInAllowed(com.selnoto.Store store, com.selnoto.User user, Date clockInDate) throws Exception {
        return true;
    }

    /**
     * Returns the first enabled terminal whose payment terminal has the same id, or null if there
     * is none.
     */
    public Terminal getTerminal(PaymentTerminal paymentTerminal) {
        Terminal terminal = null;
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            Terminal current = (Terminal)e.nextElement();
            if (! current.isDisabled() && current.getPaymentTerminal() != null && current.getPaymentTerminal().getId() == paymentTerminal.getId()) {
                terminal = current;
                break;
            }
        }
        return terminal;
    }

    @Override
    public void setBatchId(long batchId) {
        Log.p("setBatchId: " + batchId);
        // The old id is read before super changes it, so a real change can be detected.
        long currentBatchId = getBatchId();
        super.setBatchId(batchId);
        // Setting the same batch id again only logs it. A new id is passed on, and announcer
        // statuses from earlier batches are cleared from displays, printers and the database.
        if (currentBatchId != batchId) {
            IntegrationManager integrationManager = Manager.getIntegrationManager();
            if (integrationManager != null) {
                integrationManager.setBatchId(batchId);
            }
            KVDManager kvdManager = Manager.getKVDManager();
            if (kvdManager != null) {
                kvdManager.setBatchId(batchId);
            }
            for (com.selnoto.KitchenDisplay kitchenDisplay : getKitchenDisplays()) {
                kitchenDisplay.removeAllAnnouncerStatusBeforeCurrentBatch(this);
            }
            for (com.selnoto.Printer printer : getPrinters()) {
                printer.removeAllAnnouncerStatusBeforeCurrentBatch(this);
            }
            try {
                AnnouncerStatus.deleteAllBeforeCurrentBatch(Manager.getDatabase(), this);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
}
