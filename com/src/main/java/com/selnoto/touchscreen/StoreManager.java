/*
 * Keeps this terminal's copy of the store in step with the server and with the other terminals of
 * the same store. A periodic doTask pass and several per-host executors pull store data,
 * attendance, cash in/out and petty cash, auth requests and announcer status. Locally changed
 * records are then pushed to the server; several of these pushes run only on the master unless
 * forced. Incoming event messages are routed by type in fireEvent(EventMessage), while the other
 * fireEvent overloads broadcast local changes as StoreChangeEvents and queue a matching write.
 * Pending message reads and terminal enable/disable ids are saved to a local file through
 * read/write under the inherited lock, and a store opening goes through a retrying OpenStoreWorker
 * that pauses sync passes while it is pending.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.SocketException;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.AnnouncerStatusRest;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.touchscreen.rest.internal.Application;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Extends the task manager so that each doTask cycle runs an unforced synchronization, and listens
 * for event messages. The messageRead and enableDisableTerminals collections are only touched
 * while holding the inherited lock, which also serializes the sync pass, message read pushes and
 * the open-store worker.
 */
public class StoreManager extends com.selnoto.TaskManager implements EventMessageListener {
    
    /**
     * Width used to pad both halves of a remote id: 10, the digit count of Integer.MAX_VALUE
     * (2147483647), so any non-negative int sequence fits in it.
     */
    public final static int INTEGER_MAX_DIGITS = Integer.toString(Integer.MAX_VALUE).length();    
      
    /**
     * Local storage file for this manager's own state, meaning pending message reads and queued
     * enable/disable terminal ids. saveStoreManager writes it and loadStoreManager reads it back
     * through read.
     */
    private final static String filename = "storeManager.dat";
    /**
     * Serializes generateRemoteId across threads, so that reading, incrementing and saving the
     * sequence happen as one step within this process.
     */
    private final static Object generateRemoteIdLock = new Object();
    /**
     * Storage file holding the last issued remote-id sequence under the key "seq", so numbering
     * continues after a restart.
     */
    private final static String remoteIdSeqFilename = "id.dat";
    /**
     * Relative path prefix made of "store" followed by the platform's file separator, for example
     * "store/" where the separator is a slash.
     */
    public final static String storePathPrefix = "store" +  FileSystemStorage.getInstance().getFileSystemSeparator();
    
    /**
     * -1 means no sequence has been issued or loaded in this process yet; generateRemoteId then
     * restores it from storage or rebuilds it from existing orders.
     */
    private static int lastRemoteIdSeq = -1;
    /**
     * Count of OpenStoreWorkers that have been constructed and not yet finished. While it is
     * non-zero, synchronizeStore skips its whole pull and push pass. The worker constructor
     * increments it and the worker's finally block decrements it, both under lock.
     */
    private static long pendingOpenStoreWorker = 0;
    private static boolean removeStoreDat = false;
    /**
     * Starts true, so the first sync pass that reaches writeTerminal sends this terminal's record
     * even if nothing changed. writeTerminal clears it after that first write.
     */
    private static boolean forceWriteTerminal = true;
    
    /**
     * The store this manager synchronizes. read and processMessageReadLater resolve ids against
     * it, so it must be set before loadStoreManager runs.
     */
    protected final Store store; 
    /**
     * Message reads recorded on this terminal but not yet sent to the server, keyed by message
     * with the users who read it. addMessageRead fills it, writeMessageRead drains it, and it is
     * saved with this manager so reads survive a restart. A user added twice is listed twice and
     * sent twice.
     */
    protected final Hashtable<Message, Vector<User>> messageRead = new Hashtable<Message, Vector<User>>();
    /**
     * Ids of terminals whose enabled/disabled state still has to reach the server.
     * addEnableDisableTerminal skips ids that are already queued, and writeEnableDisableTerminals
     * removes an id only after its server call succeeds.
     */
    protected final ArrayList<Long> enableDisableTerminals = new ArrayList<Long>();
    /**
     * Millisecond timestamp checked by the five-minute watchdog in synchronizeStore, where -1
     * turns the check off. After each warning it moves five minutes forward. For example, a value
     * 12 minutes old warns and becomes 7 minutes old, the next pass warns and leaves it 2 minutes
     * old, and later passes stay quiet.
     */
    protected long lastLastChangeEvent = -1;
    /**
     * Enables the last-change watchdog in synchronizeStore; the watchdog also needs
     * lastLastChangeEvent set to a value other than -1.
     */
    protected boolean monitorLastChangeEvent = false;
    /**
     * Set once the first announcer status load after connecting is done, or is skipped because the
     * store is closed. After that, forced syncs queue a refresh instead of loading inline.
     */
    protected boolean loadedAnnouncerStatus = false;
    /**
     * Watermark passed to the announcer status query so that only newer statuses come back. It
     * starts at the epoch, so everything is fetched, is set to the store's opening time before the
     * first load, and then moves to the newest dateCreated seen.
     */
    protected Date announcerStatusLastUpdated = new Date(0);
    
    /**
     * Per-host executor for full store syncs queued by processLater. It also runs the background
     * save and write runnables queued elsewhere in this class, so these share its queue with
     * syncs.
     */
    protected TaskExecutor taskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            // A host with no matching terminal (null) is still processed; only a known terminal
            // that is disabled is skipped. Any other failure is logged and rethrown to the
            // executor.
            Terminal terminal = Manager.getStore().getTerminal(hostAddress);
            if (terminal != null && terminal.isDisabled()) {
                Log.p("***** StoreManager taskExecutor Terminal disabled: " + hostAddress + " *****");
            } else {
                try {
                    process(hostAddress);
                } catch (Exception e) {
                    Log.e(e);
                    throw e;
                }
            }
        }        
    };
    
    /**
     * Per-host executor that pulls attendance records from the given host, guarded against
     * disabled terminals in the same way.
     */
    protected TaskExecutor attendanceTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            Terminal terminal = Manager.getStore().getTerminal(hostAddress);
            if (terminal != null && terminal.isDisabled()) {
                Log.p("***** StoreManager attendanceTaskExecutor Terminal disabled: " + hostAddress + " *****");
            } else {
                try {
                    processAttendance(hostAddress);
                } catch (Exception e) {
                    Log.e(e);
                    throw e;
                }
            }
        }        
    };
    
    /**
     * Per-host executor that pulls cash in/out and petty cash from the given host through
     * synchronizeCashInOut.
     */
    protected TaskExecutor cashInOutTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            Terminal terminal = Manager.getStore().getTerminal(hostAddress);
            if (terminal != null && terminal.isDisabled()) {
                Log.p("***** StoreManager cashInOutTaskExecutor Terminal disabled: " + hostAddress + " *****");
            } else {
                try {
                    processCashInOut(hostAddress);
                } catch (Exception e) {
                    Log.e(e);
                    throw e;
                }
            }
        }        
    };
    
    /**
     * Per-host executor that pulls auth requests from the given host and saves the whole store
     * when the pull reports changes.
     */
    protected TaskExecutor authRequestTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            Terminal terminal = Manager.getStore().getTerminal(hostAddress);
            if (terminal != null && terminal.isDisabled()) {
                Log.p("***** StoreManager authRequestTaskExecutor Terminal disabled: " + hostAddress + " *****");
            } else {
                try {
                    processAuthRequest(hostAddress);
                } catch (Exception e) {
                    Log.e(e);
                    throw e;
                }
            }
        }        
    };
    
    /**
     * Per-host executor that pulls announcer statuses from the given host; with a host this
     * fetches everything since the epoch rather than from the watermark.
     */
    protected TaskExecutor announcerStatusTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            Terminal terminal = Manager.getStore().getTerminal(hostAddress);
            if (terminal != null && terminal.isDisabled()) {
                Log.p("***** StoreManager authRequestTaskExecutor Terminal disabled: " + hostAddress + " *****");
            } else {
                try {
                    Log.p("************ announcerStatusTaskExecutor.workerRun (processAnnouncerStatus): " + hostAddress + " ************");
                    processAnnouncerStatus(hostAddress);
                } catch (Exception e) {
                    Log.e(e);
                    throw e;
                }
            }
        }        
    };

    /**
     * The order matters. The store must be assigned before loadStoreManager, because read looks
     * messages, users and terminals up in it. checkProcessOpenStore may queue an OpenStoreWorker
     * on taskExecutor, which is created at field initialization, so that executor is ready before
     * the constructor body runs.
     */
    public StoreManager(Store store) {
        taskExecutor.setName("StoreManagerTaskExecutor");
        attendanceTaskExecutor.setName("AttendanceTaskExecutor");
        cashInOutTaskExecutor.setName("CashInOutTaskExecutor");
        this.store = store;
        checkProcessOpenStore();
        loadStoreManager();
    }

    /**
     * Restores the saved state. Each saved message read is resolved against the store, and entries
     * whose message, user or terminal no longer exists, or that have no date, are dropped without
     * notice. The reads that remain are applied to their message again and queued again for
     * sending. Terminal ids are saved as strings and parsed back into longs; a malformed id throws
     * NumberFormatException and ends the read.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        synchronized(lock) {
            super.read(factory, map); 
            // write always stores this key, possibly as an empty list, so it is present in any
            // file this class wrote.
            for (Map m : (ArrayList<Map>)map.get("messageRead")) {
                MessageRest.MessageRead messageRead = factory.create(MessageRest.MessageRead.class, m);
                Message message = (Message)this.store.getMessage(messageRead.getId());
                User user = this.store.getUser(messageRead.getUser());
                Terminal terminal = this.store.getTerminal(messageRead.getTerminal());
                if (message != null && user != null && terminal != null && messageRead.getDate() != null) {
                    message.addRead(user, terminal, messageRead.getDate());
                    addMessageRead(message, user);
                }
            }
            
            // This key is only present when write had queued terminal ids to save.
            if (map.get("enableDisableTerminals") != null) {
                for (String id : (List<String>)map.get("enableDisableTerminals")) {
                    enableDisableTerminals.add(Long.parseLong(id));
                }
            }
        }            
    }

    /**
     * Serializes pending reads as one MessageRest.MessageRead per message and user, taking the
     * terminal and date that the message itself recorded for that user. enableDisableTerminals is
     * written as a list of decimal strings only when it is non-empty, which read handles by
     * checking for the key.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = null;
        synchronized(lock) {
            ArrayList<Map> list = new ArrayList<Map>();
            map = super.write(factory, forStorage);
            map.put("messageRead", list);
            for (Message message : messageRead.keySet()) {
                Vector<User> users = messageRead.get(message);

                for (User user : users) {
                    MessageRest.MessageRead messageRead = new MessageRest.MessageRead();
                    Terminal terminal = (Terminal)message.getTerminalRead(user);
                    Date date = message.getDateRead(user);
                    
                    messageRead.setId(message.getId());
                    messageRead.setUser(user.getId());
                    // If the message has no recorded terminal for this user, the current
                    // terminal's id is saved instead, so read can still resolve a terminal.
                    messageRead.setTerminal(terminal == null ? Manager.getTerminal().getId() : terminal.getId());
                    messageRead.setDate(date);                    
                    list.add(messageRead.write(factory, forStorage));
                }
            }
            
            if (!enableDisableTerminals.isEmpty()) {
                ArrayList<String> l = new ArrayList<String>();
                map.put("enableDisableTerminals", l);

                for (Long id : enableDisableTerminals) {
                    l.add(Long.toString(id));
                }
            }
        }            
        return map;
    }
    
    /**
     * True while any OpenStoreWorker is queued or running, which is also when synchronizeStore
     * skips its pass.
     */
    public boolean hasPendingOpenStoreWorker() {
        return pendingOpenStoreWorker > 0;
    }
    
    /**
     * Sends again a local store opening that the server has not recorded. The condition is that
     * the store is open, getOpenedBy is null and the server reports the store as not open. The
     * local opener, terminal, date, card rates and exchange rates are then queued through
     * processOpenStore. Any failure, including the server check itself, is only logged, so the
     * constructor and the sync pass carry on.
     */
    public void checkProcessOpenStore() {
        try {
            if (store.isOpen() && store.getOpenedBy() == null && !isOpenOnServer()) {
                processOpenStore(store.getLocalOpenedBy(), store.getLocalOpenedFrom(), store.getLocalOpenedOn(), store.getLocalCreditCardDiscountRate(), store.getLocalOnlineCreditCardDiscountRate(), store.getLocalDebitCardDiscountRate(), store.getLocalExchangeRates());
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Slaves only: fetches the store status from the master's URL. If the store is then open and
     * clearing its last close report reports a change, the store is saved in the background.
     * Errors are logged, not thrown.
     */
    public void getStatus() {
        DynamicMasterSlave dynamicMasterSlave = Manager.getDynamicMasterSlave();  
        if (!dynamicMasterSlave.isMaster()) {
            StoreClient storeClient = new StoreClient();
            try {
                storeClient.getStatus(StoreClient.getUrl(store), store);  
                if (store.isOpen() && store.clearLastCloseReport()) {
                    saveStoreLater(store);
                }                    
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Periodic pass: an unforced sync with no host, which pulls only on the master or when no
     * local store file exists, followed by the executor status check.
     */
    @Override
    public void doTask() throws Exception {
        synchronizeStore(null, false); 
        checkExecutorStatus();
    }
    
    @Override
    public void notifyThreadFailed(String text) {
        // The new Exception is attached only to carry a stack trace of this call in the email.
        sendExceptionEmail(text + " - " + store.getExtendedName() + ": " + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "", new Exception());
    }
    
    /**
     * Public entry point for a forced sync against the store's own URL rather than a specific
     * host.
     */
    public void process() throws Exception, MalformedURLException, IOException {
        process(null);
    }
    
    /**
     * Runs a forced sync under lock and records success or failure before rethrowing. Each catch
     * clause does the same thing: any exception marks the run as failed and propagates unchanged.
     */
    private void process(String hostAddress) throws Exception, MalformedURLException, IOException {
        Log.p("************ StoreManager.process: " + hostAddress + " ************");
        synchronized(lock) {
            try {
                synchronizeStore(hostAddress, true);  
                setLastRunSuccessful(true);
            } catch (MalformedURLException me) {
                setLastRunSuccessful(false);
                throw me; 
            } catch (IOException ioe) {
                setLastRunSuccessful(false);
                throw ioe; 
            } catch (Exception e) {                    
                setLastRunSuccessful(false);
                throw e;
            }                
        }
        Log.p("************ StoreManager.process DONE: " + hostAddress + " ************");
    }
    
    /**
     * Queues a forced sync with the given host; a null host makes the sync use the store's own
     * URL.
     */
    public void processLater(String hostAddress) {
        taskExecutor.processLater(hostAddress);
    }
    
    private void processAttendance(String hostAddress) throws Exception, MalformedURLException, IOException {
        synchronizeAttendance(hostAddress);      
    }
    
    public void processAttendanceLater(String hostAddress) {
        attendanceTaskExecutor.processLater(hostAddress);
    }

    private void processCashInOut(String hostAddress) throws Exception, MalformedURLException, IOException {
        synchronizeCashInOut(hostAddress);      
    }
    
    public void processCashInOutLater(String hostAddress) {
        cashInOutTaskExecutor.processLater(hostAddress);
    }
    
    /**
     * Queues an OpenStoreWorker only when user, terminal, date and exchange rates are all
     * non-null; otherwise the request is dropped without notice. Building the worker increments
     * pendingOpenStoreWorker immediately, so sync passes pause from this call until the worker
     * finishes.
     */
    public void processOpenStore(final User user, final Terminal terminal, final Date date, final long creditCardDiscountRate, final long onlineCreditCardDiscountRate, final long debitCardDiscountRate, final Map<String, String> exchangeRates) {
        if (user != null && terminal != null && date != null && exchangeRates != null) {
            taskExecutor.execute(new OpenStoreWorker(user, terminal, date, creditCardDiscountRate, onlineCreditCardDiscountRate, debitCardDiscountRate, exchangeRates));
        }
    }
    
    private void checkForMultipleNetworkConnections() throws SocketException {
    }
    
    private void checkForMasterLoopbackAddress() throws SocketException {
    }
    
    /**
     * Core sync pass. It runs under lock and is skipped entirely while an open-store worker is
     * pending. It pulls when forced, when no local store file exists yet, or on the master;
     * otherwise the store is only marked loaded. If the store is loaded it then checks pending
     * terminal setups and downloads and pushes each kind of locally pending record. Any change
     * fires a store change event. An exception is held and rethrown only after getOnlineOrders has
     * run outside the lock.
     */
    private void synchronizeStore(String hostAddress, boolean forceSynch) throws Exception { 
        Log.p("************ StoreManager.synchronizeStore: " + hostAddress + " - " + forceSynch + " ************");
        Exception exception = null;
        synchronized(lock) {
            checkForMultipleNetworkConnections();
            // The loopback check applies only to unforced passes in stores with more than one
            // terminal.
            if (!forceSynch && store.getTerminalCount() > 1) {
                checkForMasterLoopbackAddress();
            }
            
            if (pendingOpenStoreWorker == 0) {
                // The TERMINAL_ID profile value must parse as a long. A value that does not parse
                // throws here, before the try, so it propagates at once and getOnlineOrders is
                // skipped for this pass.
                Terminal terminal = store.getTerminal(Long.parseLong(Profile.getInstance().get("TERMINAL_ID")));
                try {
                    DynamicMasterSlave dynamicMasterSlave = Manager.getDynamicMasterSlave();  
                    StoreClient storeClient = new StoreClient();
                    boolean storeFileExists = Selnoto.storeFileExists();
                    // STORE_UPDATED marks the store as changed and STORE_LOCAL_NEWER also
                    // broadcasts a store change. The default STORE_NOT_UPDATED does neither, and it
                    // stays STORE_NOT_UPDATED when no pull is made.
                    int status = StoreClient.STORE_NOT_UPDATED;
                    boolean storeChanged = false;
                    
                    // Each pass checks again for an unsent local opening before pulling, so a
                    // server open that failed earlier is queued again.
                    checkProcessOpenStore();

                    // Forced passes pull from the given host or the store URL. A terminal without
                    // a store file must do a first load, and the master refreshes on every pass.
                    if (forceSynch || !storeFileExists || dynamicMasterSlave.isMaster()) {
                            String url = (hostAddress != null && !hostAddress.equals("") ? RestClient.getUrl(hostAddress) : RestClient.getUrl(store));  
                            Log.p("************ StoreManager.synchronizeStore (getDataRest): " + url + " ************");
                        // With a local store file, the pull uses the chosen URL and default
                        // timeouts. Without one, the first load comes from the server with the
                        // longer store-handler read timeout.
                        status = storeFileExists ? 
                                storeClient.getDataRest(url, "store/" + store.getId(), store) :
                                storeClient.getDataRest(RestClient.getServerUrl(store), "store/" + store.getId(), store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
                        Log.p("************ StoreManager.synchronizeStore (getDataRest) DONE: " + url + " ************");
                        // The store counts as loaded after any pull that did not throw, whatever
                        // status it returned.
                        store.setLoaded(true);
                        if (store.isOpen()) {
                            storeChanged = store.clearLastCloseReport() || storeChanged;
                        }                                            
                        
                        // Once we are connected, get the announcer status.  Failures are only logged.
                        if (!loadedAnnouncerStatus) {
                            if (store.getPrinterCount() > 0 || store.getKitchenDisplaysCount() > 0) {
                                if (store.isOpen()) {
                                    try {
                                        // The watermark starts at the local opening time, falling
                                        // back to the server's opening time, so statuses from
                                        // before this opening are not fetched.
                                        announcerStatusLastUpdated = (store.getLocalOpenedOn() == null ? store.getOpenedOn() : store.getLocalOpenedOn());                   
                                        Log.p("************ synchronizeStore (processAnnouncerStatus): " + hostAddress + " ************");
                                        processAnnouncerStatus(hostAddress);
                                        loadedAnnouncerStatus = true;
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                } else {
                                    loadedAnnouncerStatus = true;
                                }
                            }
                        } else if (forceSynch) {
                            // After the initial load, each forced sync queues an announcer status
                            // refresh from that host on its own executor instead of running it
                            // inline under the lock.
                            processAnnouncerStatusLater(hostAddress);
                        }
                    } else {
                        store.setLoaded(true);
                    }
                    // Only STORE_UPDATED counts as a change here; STORE_LOCAL_NEWER is handled by
                    // the broadcast below instead.
                    storeChanged = (status == StoreClient.STORE_UPDATED) || storeChanged;

                    try {
                        if (store.isLoaded()) {                            
                            // Pending setups and downloads are always fetched from the server, not
                            // from the host being synced. When this terminal is not in the store,
                            // both checks are skipped.
                            storeChanged = (terminal != null && terminal.checkTerminalPendingSetups(StoreClient.getServerUrl(store), store, false, executor)) || storeChanged;  
                            storeChanged = (terminal != null && terminal.checkTerminalPendingDownloads(StoreClient.getServerUrl(store), store, executor)) || storeChanged;

                            // Slaves fetch the current time from the store's URL; the master skips
                            // this step.
                            if (!dynamicMasterSlave.isMaster()) {
                                storeClient.getCurrentTime(StoreClient.getUrl(store), store);
                            }

                            if (status == StoreClient.STORE_LOCAL_NEWER) {
                                Manager.sendMessage(StoreManager.generateStoreChangeEvent(Manager.getTerminal().getNetworkName()));
                            }
                            // Each push is the left operand of ||, so it runs even when an earlier
                            // push already reported a change. For example, writeTerminal(...) ||
                            // storeChanged still calls writeTerminal when storeChanged is true.
                            storeChanged = writeTerminal(forceWriteTerminal) || storeChanged;
                            storeChanged = writeAttendance(true) || storeChanged; // pass in force so that is always runs on client.
                            // Unlike the forced attendance push above, these pass false. Auth
                            // requests then go out only from the master, and petty cash, cash
                            // in/out and safe entries go out from the master or for records made
                            // on this terminal; cash in/out also honours the
                            // FORCE_WRITE_CASH_IN_OUT param.
                            storeChanged = writePettyCash(false) || storeChanged;
                            storeChanged = writeCashInOut(false, false) || storeChanged;
                            storeChanged = writeSafeDepositWithdrawal(false) || storeChanged;
                            storeChanged = writeAuthRequest(false) || storeChanged;
                            // These three pushes do not feed storeChanged, so on their own they
                            // never trigger fireEvent.
                            writeEnableDisableTerminals();
                            writeAnnouncerStatus(false);
                            writeMessageRead();
                        }
                    } finally {
                        // This runs in finally, so changes made before a failing push are still
                        // announced. fireEvent itself broadcasts only on the master.
                        if (storeChanged) {                            
                            fireEvent();
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                } finally {
                    // Watchdog: if monitoring is on and the last change event is more than five
                    // minutes (300,000 ms) old, a system email is sent when terminals are
                    // reachable, and the timestamp is advanced by five minutes whether or not the
                    // email went out.
                    if (isMonitorLastChangeEvent() && lastLastChangeEvent != -1 && System.currentTimeMillis() - lastLastChangeEvent > 5 * 60 * 1000) {
                        if (anyTerminalsReachable()) {
                            sendSystemEmail("Last LastChangeEvent was over 5 minutes ago - " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
                        }
                        lastLastChangeEvent += (5 * 60 * 1000);
                    } 
                }
            }
        }        
        // Online orders are fetched outside the lock, even when the pass was skipped for a pending
        // open or its body threw.
        getOnlineOrders();
        
        Log.p("************ StoreManager.synchronizeStore DONE: " + hostAddress + " - " + forceSynch + " ************");
        if (exception != null) {
            throw exception;
        }
    }
        
    /**
     * Runs only when the store is open, the order manager is running, and either an
     * online-ordering module or integration is on with at least one online order type supported,
     * or the separate integration flag checked last is on. Orders are then fetched only by the
     * terminal named in ONLINE_ORDERS_TERMINAL_ID, or by the master when that terminal exists but
     * is disabled. Failures are logged and emailed, not thrown.
     */
    protected void getOnlineOrders() {
        if (((Boolean.parseBoolean(store.getParam("MODULE_ONLINE_ORDERING")) || Boolean.parseBoolean(store.getParam("MODULE_OLO_REST_API")) || IntegrationManager.useExternalOnlineOrdering(store)) &&
                (store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_BANQUET) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_CATERING) || 
                store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_DELIVERY) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_PICK_UP) || 
                store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_TAKE_OUT) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_DINE_IN) || 
                store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_CURBSIDE)) || IntegrationManager.useNosher(store)) && 
            store.isOpen() && Manager.getOrderManager() != null && Manager.getOrderManager().isRunning()) {                       
            String terminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
            try {
                // For example, ONLINE_ORDERS_TERMINAL_ID "5" makes terminal 5 fetch; when terminal
                // 5 is disabled, the master fetches instead. An empty or missing value means no
                // terminal fetches.
                if (terminalId != null && !terminalId.isEmpty() && (Manager.getTerminal().getId() == Long.parseLong(terminalId) ||
                        Manager.getDynamicMasterSlave().isMaster() && store.getTerminal(Long.parseLong(terminalId)) != null && store.getTerminal(Long.parseLong(terminalId)).isDisabled())) {
                    if (Boolean.parseBoolean(store.getParam("ONLINE_ORDERS_SELF_ORDERING"))) {
                        // Self ordering also refreshes announcer statuses from the store URL,
                        // starting from the current watermark.
                        synchronizeAnnouncerStatus(null);
                    }
                    Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getServerUrl(store)); 
                    if (IntegrationManager.useExternalOnlineOrdering(store)) {
                        Manager.getIntegrationManager().getOnlineOrders();
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                sendExceptionEmail(store.getExtendedName() + ": getOnlineOrders FAILED: " + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "", e);                    
            }
        } 
    }
    
    /**
     * Refreshes this terminal's IP first, then pushes the terminal record when forced or when it
     * is marked updated, clearing the updated flag and the one-time forceWriteTerminal. Returns
     * false when there is no current terminal or nothing was sent.
     */
    protected boolean writeTerminal(boolean force) throws Exception {
        boolean wroteTerminal = false;
        if (Manager.getTerminal() != null) {
            Manager.getTerminal().setIp();
            if (force || Manager.getTerminal().isUpdated()) {
                StoreClient storeClient = new StoreClient();
                storeClient.writeTerminal(Manager.getTerminal());
                Manager.getTerminal().resetUpdated();
                wroteTerminal = true;
                forceWriteTerminal = false;
            }
        }
        return wroteTerminal;
    }
    
    /**
     * Pushes each attendance record that is new or updated, or that is clocked in but is not the
     * record the store returns as its user's current attendance. Each success clears the updated
     * flag and queues a save. A failed put throws out of the loop and leaves later records for the
     * next pass. Unless forced, only the master pushes.
     */
    private boolean writeAttendance(boolean force) throws Exception {
        boolean wroteAttendance = false;
        if (force || Manager.getDynamicMasterSlave().isMaster()) {
            synchronized (store.getAttendanceLock()) {
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                for (Enumeration e = store.getAttendance(); e.hasMoreElements();) {
                    Attendance attendance = (Attendance)e.nextElement();

                    if ((attendance.isNew() || attendance.isUpdated()) || 
                        (attendance.isClockedIn() && !store.getAttendance(attendance.getUser()).equals(attendance))) {
                        Log.p("writeAttendance (ID: " + attendance.getId() + ", RemoteID: " + attendance.getRemoteId() + "): " + attendance.getUser().getName() + (attendance.getFinalStart() == null ? "" : " (Start: " + attendance.getFinalStart().toString() + ")") +
                            (attendance.getFinalEnd() == null ? "" : " (End: " + attendance.getFinalEnd().toString() + ")"));
                        attendance.log();
                        RestClient.put(
                                store, 
                                connectTimeout,
                                readTimeout,
                                RestClient.getServerUrl(Manager.getStore()),
                                "attendance",
                                attendance);
                        wroteAttendance = true;
                        attendance.resetUpdated();
                        Log.p("wroteAttendance (ID: " + attendance.getId() + ", RemoteID: " + attendance.getRemoteId() + "): " + attendance.getUser().getName() + (attendance.getFinalStart() == null ? "" : " (Start: " + attendance.getFinalStart().toString() + ")") +
                            (attendance.getFinalEnd() == null ? "" : " (End: " + attendance.getFinalEnd().toString() + ")"));
                        attendance.log();
                        Manager.getStoreManager().saveStoreLater(attendance);
                    }
                }
            }
        }
        return wroteAttendance;
    }
    
    /**
     * Queues a writeAttendance pass on taskExecutor. Failures are only logged, so callers get no
     * signal that the push failed.
     */
    private void writeAttendanceLater(boolean force) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeAttendance(force);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }
    
    /**
     * Pulls all attendance from the given host while holding the attendance lock, so the pull
     * cannot interleave with writeAttendance.
     */
    private void synchronizeAttendance(String hostAddress) throws Exception {
        synchronized (store.getAttendanceLock()) {
            StoreClient storeClient = new StoreClient();
            storeClient.getAttendance(StoreClient.getUrl(hostAddress), store);
        }
   }    

    /**
     * Same as the host-only pull, but limited to one user's attendance.
     */
    private void synchronizeAttendance(String hostAddress, User user) throws Exception {
        synchronized (store.getAttendanceLock()) {
            StoreClient storeClient = new StoreClient();
            storeClient.getAttendance(StoreClient.getUrl(hostAddress), store, user);
        }
   }    

    /**
     * Pulls attendance from every other enabled, non-demo terminal that has a network name, and
     * stops at the first failure. That failure is reported in status with the terminal's name and
     * area. Returns true only if no pull failed.
     */
    public boolean synchronizeAllAttendance(Status status) {
        boolean all = true;

        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && all;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.equals(Manager.getTerminal())) {
                try {
                    synchronizeAttendance(networkName);  
                } catch (Exception e) {
                    Log.e(e);
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String [] params = {terminal.getNameAndArea()};
                    String message = resource.getString("TERMINAL_COMM_ERROR", params);
                    status.setError(true); 
                    status.setMessage(message); 
                    all = false;
                }
            }
        }
        return all;
    }
    
    /**
     * Pulls one user's attendance from the other reachable terminals, skipping handhelds and
     * kitchen video displays, and stops at the first failure. It then forces a push of local
     * attendance, falling back to a background push if that throws. The return value reflects only
     * the pulls.
     */
    public boolean synchronizeAttendance(User user, Status status) {
        boolean all = true;

        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && all;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.equals(Manager.getTerminal()) && !terminal.isHandheld() && !terminal.isKVD(store)) {
                try {
                    synchronizeAttendance(networkName, user);  
                } catch (Exception e) {
                    Log.e(e);
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String [] params = {terminal.getNameAndArea()};
                    String message = resource.getString("TERMINAL_COMM_ERROR", params);
                    status.setError(true); 
                    status.setMessage(message); 
                    all = false;
                }
            }
        }
        try {
            writeAttendance(true); // Call with true to force.
        } catch (Exception e) {
            writeAttendanceLater(true); // Call with true to force.
        }
        return all;
    }

    /**
     * Pulls cash in/out and then petty cash from the host while holding the store monitor, and
     * returns true if either reported changes. Petty cash is fetched even when the first call
     * reports nothing, because the call is the left operand of ||.
     */
    private boolean synchronizeCashInOut(String hostAddress) throws Exception {
        boolean processed;
        synchronized(store) {
            StoreClient storeClient = new StoreClient();
            processed = storeClient.getCashInOut(StoreClient.getUrl(hostAddress), store);
            processed = storeClient.getPettyCash(StoreClient.getUrl(hostAddress), store) || processed;
        }
        return processed;
    }
    
    /**
     * With a host, fetches every status since the epoch from that host; without one, fetches from
     * the store URL only statuses after the watermark. Kitchen displays, printers and other
     * announcers each take a status through their own add method, and only additions to kitchen
     * displays trigger a KVD refresh. Errors are logged, and the method returns whether anything
     * was added.
     */
    private boolean synchronizeAnnouncerStatus(String hostAddress) {
        boolean added = false;
        try {
            String restUrl = (hostAddress != null && !hostAddress.equals("") ? RestClient.getUrl(hostAddress) : RestClient.getUrl(store)); 
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int longReadTimeout = Configuration.getSocketLongReadTimeout();
            List<AnnouncerStatus> list = AnnouncerStatusRest.getAnnouncerStatus(
                    store, 
                    connectTimeout, 
                    longReadTimeout, 
                    restUrl,
                    (hostAddress != null && !hostAddress.equals("") ? new Date(0) : announcerStatusLastUpdated));
            boolean fireChange = false;
                    
            for (AnnouncerStatus announcerStatus : list) {
                // Statuses from an older batch are ignored. For example, with store batch 12,
                // statuses of batch 12 or 13 are accepted and batch 11 is dropped.
                if (announcerStatus.getBatchId() >= store.getBatchId()) {
                    if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
                        if (((KitchenDisplay)announcerStatus.getAnnouncer()).add(announcerStatus, true, false)) {
                            added = true;
                            fireChange = true;
                        }
                    } else if (announcerStatus.getAnnouncer() instanceof Printer) {
                        if (((Printer)announcerStatus.getAnnouncer()).add(announcerStatus, true)) {
                            added = true;
                        }
                    } else if (announcerStatus.getAnnouncer().add(announcerStatus)) {
                        added = true;
                    }
                    
                    // The watermark moves to the newest dateCreated in the current batch even when
                    // that status was not added.
                    if (announcerStatus.getDateCreated() != null && announcerStatusLastUpdated.getTime() < announcerStatus.getDateCreated().getTime()) {
                        announcerStatusLastUpdated = announcerStatus.getDateCreated();
                    }
                }
            }
            if (fireChange && Manager.getKVDManager() != null) {
                Log.p("Manager.getKVDManager().fireChange((AnnouncerStatus)null)");
                Manager.getKVDManager().fireChange((AnnouncerStatus)null);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        
        return added;
    }

    /**
     * For each cash drawer, locked in turn, pushes updated petty cash entries when forced, on the
     * master, or when the entry was made on this terminal. On success the flag is cleared, a save
     * is queued and the change is broadcast. When the server refuses, PETTY_CASH_SET_BATCH_ID
     * restamps the entry with the current batch; failing that, PETTY_CASH_REMOVE_BATCH_ID_MISMATCH
     * removes it. The return value is true for any attempted entry, accepted or not.
     */
    protected boolean writePettyCash(boolean force) throws Exception {        
        boolean wrotePettyCash = false;
        boolean isMaster = Manager.getDynamicMasterSlave().isMaster();  
        StoreClient storeClient = new StoreClient();
        
        for (Enumeration e = store.getCashDrawers(); e.hasMoreElements();) {
            CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            synchronized(cashDrawer) {
                for (CashInOutPettyCash pc : cashDrawer.getPettyCash()) { 
                    if (pc.isUpdated() && (force || isMaster || pc.getTerminal().getId() == Manager.getTerminal().getId())) {
                        if (storeClient.writePettyCash(
                                StoreClient.getServerUrl(store),
                                pc)) {
                            pc.setUpdated(false);
                            saveStoreLater(pc);
                            // fireEvent(pc) also queues another writePettyCash pass, which then
                            // finds this entry no longer updated.
                            fireEvent(pc);
                        } else if (Boolean.parseBoolean(store.getParam("PETTY_CASH_SET_BATCH_ID"))) {
                            pc.setBatchId(store.getBatchId());
                        } else if (Boolean.parseBoolean(store.getParam("PETTY_CASH_REMOVE_BATCH_ID_MISMATCH"))) {
                            cashDrawer.remove(pc);
                        }
                        wrotePettyCash = true;
                    }
                }
            }
        }
        
        return wrotePettyCash;
    }
    
    /**
     * Queues an unforced petty cash push on taskExecutor; failures are only logged.
     */
    private void writePettyCashLater() {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writePettyCash(false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /**
     * Pushes each new or updated cash in/out record that this terminal may send: when forced, on
     * the master, with FORCE_WRITE_CASH_IN_OUT set, or when it was cashed in or out on this
     * terminal. A record is sent only if the order manager says it is writable, or the caller or
     * that param forces it. A sent record that is no longer new is cleared, broadcast and saved.
     * One that is still new is restamped with the current batch only under
     * CASH_IN_OUT_SET_BATCH_ID. A failed put is emailed and rethrown, ending the pass.
     */
    protected boolean writeCashInOut(boolean forceIfNotMaster, boolean forceIfNotWritable) throws Exception {
        boolean wroteCashInOut = false;
        boolean isMaster = Manager.getDynamicMasterSlave().isMaster();  
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        String touchOrderRemoteId = null;
        
        synchronized(store.getCashInOutLock()) {            
            for (Enumeration e = store.getCashInOut(); e.hasMoreElements();) {
                CashInOut cashInOut = (CashInOut)e.nextElement();
                if ((cashInOut.isNew() || cashInOut.isUpdated()) && 
                    (forceIfNotMaster || isMaster || Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT")) || cashInOut.isCashedInOutOn(Manager.getTerminal()))) {
                    if ((Manager.getOrderManager() != null && cashInOut.isWritable(Manager.getOrderManager())) || forceIfNotWritable || Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT"))) {
                        
                        // Check before sending: a cashed-out drawer record with payments but a
                        // calculated total of 0 is reported by email, and is still sent.
                        if (cashInOut.getCashDrawer() != null && cashInOut.getCashOutDate() != null && cashInOut.getCalculatedCashOutAmount() == 0 && cashInOut.getPaymentsHashtable().size() > 0) {
                            EmailManager emailManager = Manager.getEmailManager();
                            if (emailManager != null) {            
                                emailManager.addEmail(
                                    Configuration.getExceptionEmail(), 
                                    "", 
                                    "",                         
                                    "Cash drawer cashout calculated total is 0 even though it has payments associated.", 
                                    
                                "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")\n" + 
                                "CashInOut ID: " + cashInOut.getId() + "\n" + 
                                "CashInDate: " + cashInOut.getCashInDate() + "\n" + 
                                "CashDrawer: " + cashInOut.getCashDrawer().getName() + "\n" + 
                                "isNew?: " + cashInOut.isNew());          
                            }
                        }         
                        try {
                            RestClient.put(
                                    store, 
                                    connectTimeout,
                                    readTimeout,
                                    RestClient.getServerUrl(Manager.getStore()),
                                    "cashInOut",
                                    cashInOut);
                            if (!cashInOut.isNew()) {
                                cashInOut.resetUpdated();
                                // fireEvent(cashInOut) queues a forced writeCashInOut pass as well
                                // as broadcasting the change.
                                fireEvent(cashInOut);
                                wroteCashInOut = true;
                                saveStoreLater(cashInOut);
                            } else if (Boolean.parseBoolean(store.getParam("CASH_IN_OUT_SET_BATCH_ID"))) {
                                cashInOut.setBatchId(store.getBatchId());
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                            EmailManager emailManager = Manager.getEmailManager();
                            if (emailManager != null) {            
                                emailManager.addEmail(
                                    Configuration.getExceptionEmail(), 
                                    "", 
                                    "",                         
                                    store.getExtendedName() + ": writeCashInOut failed." + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), 
                                    "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")\n" + 
                                    "New: " + cashInOut.isNew() + "\n" + 
                                    "Updated: " + cashInOut.isUpdated() + "\n" + 
                                    "User: " + cashInOut.getUser() + 
                                    (cashInOut.getCashDrawer() == null ? "": "\nCD: " + cashInOut.getCashDrawer().getName())+ 
                                    (cashInOut.getCashInDate() == null ? "": "\nCash In Date: " + cashInOut.getCashInDate().toString()) + 
                                    (cashInOut.getCashOutDate() == null ? "": "\nCash Out Date: " + cashInOut.getCashOutDate().toString()) + 
                                    "\ncashInOut.isWritable: " + cashInOut.isWritable(Manager.getOrderManager()) +                                     
                                    "\nforceIfNotWritable: " + forceIfNotWritable + 
                                    "\nFORCE_WRITE_CASH_IN_OUT: " + Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT")));   
                            }                            
                            throw ex;
                        }
                    } else if (Manager.getOrderManager() != null && cashInOut.getNewPaymentRemoteId() != null) {
                        Payment payment = Manager.getOrderManager().getPayment(cashInOut.getNewPaymentRemoteId());
                        if (payment != null) {
                            touchOrderRemoteId = payment.getOrder().getRemoteId();
                        }
                    }
                }
            }
        }
        if (touchOrderRemoteId != null) {
            // Touched once, after the cash in/out lock has been released.
            Manager.getOrderManager().touchOrder(touchOrderRemoteId);            
        }
        return wroteCashInOut;
    }
    
    /**
     * Queues a cash in/out push on taskExecutor, where force maps to forceIfNotMaster and
     * writability is not forced; failures are only logged.
     */
    protected void writeCashInOutLater(final boolean force) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeCashInOut(force, false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }
    
    /**
     * Forces a cash in/out push and ignores any failure from it. It then reports whether the store
     * still has pending cash in/out, and if so sets status with this terminal's name.
     */
    public boolean writeCashInOutAndCheckPending(Status status) {
        boolean hasCashInOutsPending = false;

        try {
            writeCashInOut(true, false);
        } catch (Exception e) {
        }
        if (store.hasCashInOutsPending()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String [] params = {Manager.getTerminal().getName()};
            String message = resource.getString("CASH_IN_OUT_HAS_UPDATES_PENDING", params);
            hasCashInOutsPending = true;
            status.setError(true); 
            status.setMessage(message); 
        }
        return hasCashInOutsPending;
    }
    
    /**
     * Pushes new deposit/withdrawal entries of safes marked updated, when forced, on the master,
     * or when the entry was made on this terminal. The server call is the last operand of the &&,
     * so it runs only after the other checks pass. On success the entry is broadcast, which also
     * queues a forced pass, and the safe is saved in the background.
     */
    protected boolean writeSafeDepositWithdrawal(boolean force) throws Exception {        
        boolean wroteSafeDepositWithdrawal = false;
        boolean isMaster = Manager.getDynamicMasterSlave().isMaster();  
        StoreClient storeClient = new StoreClient();
        
        synchronized(store.getSafeLock()) {
            for (Enumeration e = store.getSafes(); e.hasMoreElements();) {
                Safe safe = (Safe)e.nextElement();
                for (Enumeration dw = safe.getDepositWithdrawals().elements(); dw.hasMoreElements();) {
                    com.selnoto.Safe.DepositWithdrawal depositWithdrawal = (com.selnoto.Safe.DepositWithdrawal)dw.nextElement();
                    if (safe.isUpdated() && 
                        depositWithdrawal.isNew() &&
                        (force || isMaster || (depositWithdrawal.getTerminal() != null && Manager.getTerminal() != null && depositWithdrawal.getTerminal().getId() == Manager.getTerminal().getId())) &&
                        storeClient.writeSafeDepositWithdrawal(
                            StoreClient.getServerUrl(store),
                            store,
                            safe,
                            depositWithdrawal)) {
                        fireEvent(depositWithdrawal);
                        wroteSafeDepositWithdrawal = true;
                        saveStoreLater(safe);
                    }
                }
            }
        }
        return wroteSafeDepositWithdrawal;
    }
    
    protected void writeSafeDepositWithdrawalLater(final boolean force) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeSafeDepositWithdrawal(force);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /**
     * Sends every queued message read to the server, removing each user after its call and each
     * message after all of its users are sent. A failing call throws out with the remaining
     * entries still queued, and nothing is saved in that case. After a clean run the drained state
     * is saved.
     */
    private void writeMessageRead() throws Exception {
        StoreClient storeClient = new StoreClient();
        boolean save = false;
        
        synchronized (lock) {            
            for (Iterator messageIter = messageRead.keySet().iterator(); messageIter.hasNext();) {
                Message message = (Message)messageIter.next();
                Vector users = messageRead.get(message);
                
                for (Iterator userIter = users.iterator(); userIter.hasNext();) {
                    User user = (User)userIter.next();
                    storeClient.writeMessageRead(
                        StoreClient.getServerUrl(store), 
                        store, 
                        message, 
                        user
                    );
                    userIter.remove();
                }
                messageIter.remove();
                save = true;
            }
        }
        if (save) {
            saveStoreManager();
        }
    }
    
    /**
     * Queues a terminal id for the next enable/disable push and saves it at once. An id that is
     * already queued is ignored; contains compares boxed Longs with equals.
     */
    public void addEnableDisableTerminal(long id) {
        synchronized (lock) {
            if (!enableDisableTerminals.contains(id)) {
                enableDisableTerminals.add(id);
                saveStoreManager();
            }
        }
    }
    
    /**
     * For each queued id whose terminal still exists, sends the terminal's current enabled state,
     * the user who disabled it and when. Ids that succeed are removed; failed ones are logged and
     * stay queued, as do ids whose terminal is no longer in the store. The state is saved only if
     * something was removed.
     */
    private void writeEnableDisableTerminals() {
        StoreClient storeClient = new StoreClient();
        boolean save = false;
        
        synchronized (lock) {            
            if (!enableDisableTerminals.isEmpty()) {
                for (Iterator<Long> enableDisableTerminalsIter = enableDisableTerminals.iterator(); enableDisableTerminalsIter.hasNext();) {
                    Long terminalId = enableDisableTerminalsIter.next();
                    Terminal terminal = store.getTerminal(terminalId.longValue());
                    if (terminal != null) {
                        try {
                            storeClient.setTerminalEnabledOnServer(store, terminal, (User)terminal.getDisabledByUser(), terminal.getDisabledByUserOn(), !terminal.isDisabled());
                            enableDisableTerminalsIter.remove();
                            save = true;
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
        if (save) {
            saveStoreManager();
        }
    }
    
    /**
     * Sorted, duplicate-free set of the network names of enabled terminals that have one.
     */
    public TreeSet<String> getTerminalNetworkNames() {
        TreeSet<String> terminalHostNames = new TreeSet<String>();
        
        for (Enumeration terminalEnum = store.getTerminals(); terminalEnum.hasMoreElements();) {
            Terminal t = (Terminal)terminalEnum.nextElement();
            String networkName = t.getNetworkName();
            
            if (networkName != null && networkName.length() > 0 && !t.isDisabled()) {
                terminalHostNames.add(networkName);
            }
        }
        return terminalHostNames;
    }
    
    /**
     * Resolves each enabled terminal's network name and returns the first one whose address string
     * equals ip, or null. Names are resolved again on every call. A name that cannot be resolved
     * throws UnknownHostException and ends the search.
     */
    public static Terminal getTerminal(Store store, String ip) throws UnknownHostException {
        Terminal terminal = null;
        
        for (Enumeration terminalEnum = store.getTerminals(); terminalEnum.hasMoreElements();) {
            Terminal t = (Terminal)terminalEnum.nextElement();
            String networkName = t.getNetworkName();
            
            if (networkName != null && networkName.length() > 0 && !t.isDisabled()) {
                InetAddress address = InetAddress.getByName(networkName);
                if (address.getHostAddress().equals(ip)) {
                    terminal = t;
                    break;
                }
            }
        }
        return terminal;
    }
    
    /**
     * Sets the static flag while holding the given store's monitor.
     */
    public static void setRemoveStoreDat(Store store, boolean removeStoreDat) {
        synchronized(store) {
            StoreManager.removeStoreDat = removeStoreDat;        
        }
    }
    
    /**
     * Saves the whole store on taskExecutor instead of on the caller's thread.
     */
    public void saveStoreLater() {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                store.saveStore();                
            }
        });
    }
    
    /**
     * Saves only the given record, on taskExecutor.
     */
    public void saveStoreLater(final Mappable mappable) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                store.saveStore(mappable);                
            }
        });
    }
        
    /**
     * Sends nothing when no email manager is available.
     */
    private static void sendExceptionEmail(String subject, String body, Exception e) {
        EmailManager emailManager = Manager.getEmailManager();
        if (emailManager != null) {            
            emailManager.addEmail(
                Configuration.getExceptionEmail(), 
                "", 
                "", 
                subject, 
                body,
                e);
        }        
    }
    
    private void sendSystemEmail(String subject, String body) {
        EmailManager emailManager = Manager.getEmailManager();
        if (emailManager != null) {            
            emailManager.addEmail(
                Configuration.getSystemEmail(), 
                "", 
                "", 
                subject, 
                body);
        }        
    }
    
    /**
     * Routes incoming event messages. A ConnectEvent from another known terminal records the
     * sender's address as that terminal's network name and queues a sync with it. A
     * StoreChangeEvent without a payload queues a sync with its host; one with a payload is
     * dispatched by payload type. A response to an announcerStatus request merges the returned
     * statuses. Other requests, except UI requests, go to the REST application handler.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event instanceof ConnectEvent) {
            if (store != null) {                
                Terminal terminal = store.getTerminal(event.getSourceId().longValue());
                // Events that originate from this terminal, or from terminals unknown to the
                // store, are ignored.
                if (terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
                    String networkName = ((ConnectEvent)event).getSourceHostAddress();
                    terminal.setNetworkName(networkName);
                    Log.p("************ StoreManager.fireEvent ConnectEvent: processLater(" + terminal.getNetworkName() + ") ************");
                    Log.p("************ SourceId: " + event.getSourceId() + " ************");
                    Log.p("************ Terminal: " + terminal.getName() + " ************");
                    processLater(terminal.getNetworkName());
                }
            }
        } else if (event instanceof StoreChangeEvent) {
            if (event.getMappable() == null) {
                Log.p("************ StoreManager.fireEvent StoreChangeEvent: processLater(" + event.getHostAddress() + ") ************");
                processLater(event.getHostAddress());
            } else {
                if (event.getMappable() instanceof StoreStatusChange) {
                    processStoreStatusChangeLater((StoreStatusChange)event.getMappable());
                } else if (event.getMappable() instanceof UpdatePending) {
                    // UpdatePending comes from slaves through notifyPendingChange; only the master
                    // answers, with a sync from the store URL.
                    if (Manager.getDynamicMasterSlave().isMaster()) {
                        Log.p("************ StoreManager.fireEvent StoreChangeEvent.UpdatePending isMaster: processLater(null) ************");
                        processLater(null);
                    }
                } else if (event.getMappable() instanceof AnnouncerStatus) {
                    // Statuses pushed by other terminals go to kitchen displays with different add
                    // flags than in synchronizeAnnouncerStatus, and printers use the generic add
                    // here.
                    for (Mappable mappable : event.getMappables()) {
                        AnnouncerStatus as = (AnnouncerStatus)mappable;
                        if (as.getAnnouncer() instanceof KitchenDisplay) {
                            ((KitchenDisplay)as.getAnnouncer()).add(as, false, true);
                        } else {
                            as.getAnnouncer().add(as);
                        }
                    }
                } else if (event.getMappable() instanceof Attendance) {
                    processAttendanceChangeLater((Attendance)event.getMappable());
                } else if (event.getMappable() instanceof CashInOut) {
                    processCashInOutChangeLater((CashInOut)event.getMappable());
                } else if (event.getMappable() instanceof CashInOutPettyCash) {
                    processCashInOutPettyCashLater((CashInOutPettyCash)event.getMappable());
                } else if (event.getMappable() instanceof MessageRest.MessageRead) {
                    processMessageReadLater((MessageRest.MessageRead)event.getMappable());
                } else if (event.getMappable() instanceof AuthRequest) {
                    processAuthRequestChangeLater((AuthRequest)event.getMappable());
                }
            }
        } else if (event instanceof ResponseEventMessage) {
            ResponseEventMessage responseEventMessage = (ResponseEventMessage)event;
            // Only responses to announcerStatus requests that carry statuses are merged; other
            // responses are ignored.
            if (responseEventMessage.getUrl().contains("internal/announcerStatus/") && responseEventMessage.getMappables() != null) {
                try {
                    boolean added = false;
                    boolean fireChange = false;

                    for (Mappable as : responseEventMessage.getMappables()) {
                        AnnouncerStatus announcerStatus = (AnnouncerStatus)as;
                        
                        if (announcerStatus.getBatchId() >= store.getBatchId()) {
                            if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
                                if (((KitchenDisplay)announcerStatus.getAnnouncer()).add(announcerStatus, true, false)) {
                                    added = true;
                                    fireChange = true;
                                }
                            } else if (announcerStatus.getAnnouncer() instanceof Printer) {
                                if (((Printer)announcerStatus.getAnnouncer()).add(announcerStatus, true)) {
                                    added = true;
                                }
                            } else if (announcerStatus.getAnnouncer().add(announcerStatus)) {
                                added = true;
                            }
                            
                            // Unlike synchronizeAnnouncerStatus, the watermark moves only once
                            // something has been added. Because added is not reset inside the
                            // loop, later statuses move it too. For example, a newest added
                            // dateCreated of 50,000 ms leaves the watermark at 49,000 after the
                            // step back below.
                            if (added && announcerStatus.getDateCreated() != null && announcerStatusLastUpdated.getTime() < announcerStatus.getDateCreated().getTime()) {
                                announcerStatusLastUpdated = announcerStatus.getDateCreated();
                            }
                        }
                    }
                    
                    // Step back one second so the next request overlaps the last one.
                    announcerStatusLastUpdated = new Date(announcerStatusLastUpdated.getTime() - 1000);

                    // Only additions to kitchen displays trigger the KVD refresh, which runs once
                    // per response.
                    if (fireChange && Manager.getKVDManager() != null) {
                        Log.p("Manager.getKVDManager().fireChange((AnnouncerStatus)null)");
                        Manager.getKVDManager().fireChange((AnnouncerStatus)null);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } else if (event instanceof RequestEventMessage && !(event instanceof UIRequestEventMessage)) {
            try {
                Application.handleRequest(store, (RequestEventMessage)event);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Applies a remote store status on this manager's executor, under the store monitor. A newer
     * batch closes the local store first, then adopts that batch with the sender's opener, opening
     * time, terminal, rates and exchange rates. The same batch is adopted only when it carries an
     * opener this store lacks. When this store is ahead it broadcasts its own status instead. For
     * example, with local batch 7, status batch 8 closes and adopts batch 8, and status batch 6
     * makes this terminal send batch 7.
     */
    private void processStoreStatusChangeLater(final StoreStatusChange status) {
        execute(new Runnable() {
            @Override
            public void run() {
                synchronized(store) {
                    try {
                        if (status.getBatchId() > store.getBatchId() || (status.getBatchId() == store.getBatchId() && status.getLocalOpenedById() != -1 && store.getLocalOpenedBy() == null)) {
                            if (status.getBatchId() > store.getBatchId()) {
                                store.close();
                            }
                            store.setBatchId(status.getBatchId());
                            if (status.getLocalOpenedById() != -1) {
                                User localOpenedBy = store.getUser(status.getLocalOpenedById());
                                // An opener id the store cannot find is emailed, and the opener is
                                // still set to null.
                                if (localOpenedBy == null && Manager.getEmailManager() != null) {
                                    Manager.getEmailManager().addEmail(
                                            Configuration.getExceptionEmail(), 
                                            "", 
                                            "", 
                                            Manager.getStore().getName() + ": Unable to find localOpenedBy user (ID: " + status.getLocalOpenedById() + ")" + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), 
                                            "");
                                }                    
                                store.setLocalOpenedBy(localOpenedBy);
                            } else {
                                store.setLocalOpenedBy(null);
                            }
                            store.setLocalOpenedOn(status.getLocalOpenedOn());
                            store.setLocalOpenedFrom(store.getTerminal(status.getLocalOpenedFromId()));
                            store.setLocalCreditCardDiscountRate(status.getCreditCardDiscountRate());
                            store.setLocalOnlineCreditCardDiscountRate(status.getOnlineCreditCardDiscountRate());
                            store.setLocalDebitCardDiscountRate(status.getDebitCardDiscountRate());
                            store.setLocalExchangeRates(status.getExchangeRates());

                            // When the adopted state leaves the store open, the last close report
                            // is cleared, as in the sync pass.
                            if (store.isOpen()) {
                                store.clearLastCloseReport();
                            }

                            saveStoreLater(store); // No need to save it immediately.
                        } else if (status.getBatchId() < store.getBatchId() || (status.getBatchId() == store.getBatchId() && status.getLocalOpenedById() == -1 && store.getLocalOpenedBy() != null))  {
                            Log.p("processStoreStatusChangeLater: StoreManager.fireEvent(store): " + (status.getBatchId() < store.getBatchId()) + ", " + (status.getBatchId() == store.getBatchId() && status.getLocalOpenedById() == -1 && store.getLocalOpenedBy() != null));
                            fireEvent(store);            
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }, "processStoreStatusChangeLater");
    }
    
    /**
     * Saves the received attendance and queues a forced push. Both steps are only queued, so the
     * attendance lock is held briefly.
     */
    private void processAttendanceChangeLater(final Attendance attendance) {
        execute(new Runnable() {
            @Override
            public void run() {
                synchronized(store.getAttendanceLock()) {
                    Manager.getStoreManager().saveStoreLater(attendance);  // No need to save it immediately.
                    writeAttendanceLater(true);
                }    
            }
        }, "processAttendanceChangeLater");
    }
    
    /**
     * Merges a petty cash entry received from another terminal. If the drawer already holds it and
     * the incoming copy is not marked updated, the local updated flag is cleared. If the drawer
     * does not hold it, the entry is added and saved only when it is from the current batch; other
     * batches are ignored. A push is queued afterwards in each case.
     */
    private void processCashInOutPettyCashLater(final CashInOutPettyCash pc) {
        execute(new Runnable() {
            @Override
            public void run() {
                synchronized(store) {
                    synchronized(pc.getCashDrawer())  {
                        CashInOutPettyCash current = pc.getCashDrawer().get(pc);                    
                        if (current != null) {
                            if (!pc.isUpdated() && current.isUpdated()) {
                                current.setUpdated(false);
                                saveStoreLater(current);
                            }
                        } else if (store.getBatchId() == pc.getBatchId()) {
                            pc.getCashDrawer().add(pc);
                            saveStoreLater(pc);  // No need to save it immediately.
                            saveStoreLater(pc.getCashDrawer());  // No need to save it immediately.
                        }            
                    }
                }
                writePettyCashLater();
            }
        }, "processCashInOutPettyCashLater");
    }    
        
    /**
     * Only saves the received cash in/out record; it is not merged or pushed from here.
     */
    private void processCashInOutChangeLater(final CashInOut cashInOut) {
        execute(new Runnable() {
            @Override
            public void run() {
                synchronized(store) {
                    synchronized(store.getCashInOutLock()) {
                        try {
                            saveStoreLater(cashInOut); // No need to save it immediately.
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }   
                }
            }
        }, "processCashInOutChangeLater");
    }
    
    /**
     * Records on the message a read reported by another terminal. It is not added to messageRead,
     * so this terminal does not send it to the server.
     */
    private void processMessageReadLater(final MessageRest.MessageRead messageRead) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = (Message)store.getMessage(messageRead.getId());
                    User user = store.getUser(messageRead.getUser());
                    Terminal terminal = store.getTerminal(messageRead.getTerminal());
                    if (message != null && user != null && terminal != null) {
                        message.addRead(user, terminal, messageRead.getDate());
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }, "processMessageReadLater");
    }
    
    /**
     * On the master, broadcasts a StoreChangeEvent without a payload that carries the master's
     * address, which receivers turn into a sync with that host. Slaves do nothing.
     */
    public void fireEvent() {
        DynamicMasterSlave dynamicMasterSlave = Manager.getDynamicMasterSlave();        
        if (dynamicMasterSlave.isMaster()) {
            InetAddress master = dynamicMasterSlave.getMaster();
            if (master != null) {
                try {
                    Manager.sendMessage(generateStoreChangeEvent(master.getHostAddress()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    /**
     * Broadcasts this store's open state for other terminals to apply in
     * processStoreStatusChangeLater. A missing opener or opening terminal is sent as -1. Exchange
     * rates come from the local rates when there are any; otherwise the current rate of each
     * foreign currency is sent as a string.
     */
    public static void fireEvent(Store store) {
        try {
            StoreStatusChange status = new StoreStatusChange();
            status.setBatchId(store.getBatchId());
            status.setLocalOpenedById(store.getLocalOpenedBy() == null ? -1 : store.getLocalOpenedBy().getId());
            status.setLocalOpenedOn(store.getLocalOpenedOn());
            status.setLocalOpenedFromId(store.getLocalOpenedFrom() == null ? -1 : store.getLocalOpenedFrom().getId());
            status.setCreditCardDiscountRate(store.getCreditCardDiscountRate());
            status.setOnlineCreditCardDiscountRate(store.getOnlineCreditCardDiscountRate());
            status.setDebitCardDiscountRate(store.getDebitCardDiscountRate());
            if (store.getLocalExchangeRates().isEmpty()) {
                Hashtable<String, String> exchangeRates = new Hashtable<String, String>();
                for (String code : store.getForeignCurrencyCodes()) {
                    exchangeRates.put(code, store.getExchangeRate(code).toString());
                }
                status.setExchangeRates(exchangeRates);
            } else {
                status.setExchangeRates(store.getLocalExchangeRates());
            }
            Manager.sendMessage(generateStoreChangeEvent(status));
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Broadcasts only once the store is loaded, but queues a forced attendance push in every case.
     */
    public void fireEvent(Attendance attendance) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)attendance));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeAttendanceLater(true);
    }    
    
    /**
     * Creates the user list the first time a message is read. There is no duplicate check.
     */
    private void addMessageRead(Message message, User user) {
        synchronized (lock) {            
            Vector users = messageRead.get(message);
            if (users == null) {
                users = new Vector<User>();
                messageRead.put(message, users);
            }
            users.addElement(user);
        }        
    }
    
    /**
     * Queues the read for the server, broadcasts it to other terminals once the store is loaded,
     * and saves this manager so the queued read survives a restart.
     */
    public void fireEvent(Message message, User user, Terminal terminal, Date date) {
        addMessageRead(message, user);
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                MessageRest.MessageRead messageRead = new MessageRest.MessageRead();
                messageRead.setId(message.getId());
                messageRead.setUser(user.getId());
                messageRead.setTerminal(terminal.getId());
                messageRead.setDate(date);
                Manager.sendMessage(generateStoreChangeEvent((Mappable)messageRead));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        saveStoreManager();
    }
    
    /**
     * Broadcasts the record and queues a forced push. Because writeCashInOut calls this after each
     * successful write, every successful write also queues one more forced pass.
     */
    public void fireEvent(CashInOut cashInOut) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)cashInOut));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeCashInOutLater(true);
    }
    
    /**
     * Broadcasts the entry and queues an unforced petty cash push; the push runs in every case,
     * even when the store is not loaded.
     */
    public void fireEvent(CashInOutPettyCash pc) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)pc));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writePettyCashLater();
    }
    
    /**
     * Broadcasts the entry and queues a forced safe push, which writeSafeDepositWithdrawal also
     * triggers after each successful write.
     */
    public void fireEvent(com.selnoto.Safe.DepositWithdrawal depositWithdrawal) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)depositWithdrawal));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeSafeDepositWithdrawalLater(true);
    }    
    
    /**
     * Static broadcast with no follow-up write; nothing is sent unless the store is loaded.
     */
    public static void fireEvent(BroadcastMessage broadcastMessage) {
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)broadcastMessage));
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }    
    
    /**
     * Broadcasts and queues a forced auth request push. writeAuthRequest calls this after each
     * put, so each pass that sends something queues another forced pass.
     */
    public void fireEvent(AuthRequest authRequest) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)authRequest));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeAuthRequestLater(true);
    }
    
    /**
     * Broadcasts one announcer status; no write is queued.
     */
    public void fireEvent(AnnouncerStatus announcerStatus) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent((Mappable)announcerStatus));
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Broadcasts several statuses in one event, which the receiving fireEvent iterates through
     * getMappables.
     */
    public void fireEvent(TreeSet<AnnouncerStatus> set) {
        if (Manager.getStore() != null &&
                Manager.getStore().isLoaded()) {
            try {
                ArrayList<Mappable> mappables = new ArrayList<Mappable>();
                for (AnnouncerStatus status : set) {
                    mappables.add(status);
                }
                Manager.sendMessage(generateStoreChangeEvent(mappables));
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Sends a store opening to the server and retries until an attempt succeeds. The constructor
     * copies the exchange rates and increments pendingOpenStoreWorker under lock; run opens the
     * store on the server and broadcasts the new status. On failure it waits about 5 seconds,
     * queues a new worker with the same data, whose constructor increments the count, and only
     * then decrements its own. The count therefore stays above zero until an attempt succeeds.
     */
    class OpenStoreWorker implements Runnable {

        private final User user;
        private final Terminal terminal;
        private final Date date; 
        private final long creditCardDiscountRate;
        private final long onlineCreditCardDiscountRate;
        private final long debitCardDiscountRate;
        private final Map<String, String> exchangeRates;
        
        public OpenStoreWorker(User user, Terminal terminal, Date date, long creditCardDiscountRate, long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates) {
            Log.p("************ StoreManager.OpenStoreWorker ************");
            synchronized(lock) {
                pendingOpenStoreWorker++;
                this.user = user;
                this.terminal = terminal;
                this.date = date;
                this.creditCardDiscountRate = creditCardDiscountRate;
                this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
                this.debitCardDiscountRate = debitCardDiscountRate;
                // Copied so that later changes to the caller's map do not affect this worker or
                // its retries.
                this.exchangeRates = new HashMap(exchangeRates);
            }
            Log.p("************ StoreManager.OpenStoreWorker DONE ************");
        }
        
        @Override
        public void run() {
            try {
                Log.p("************ StoreManager.OpenStoreWorker.run ************");
                synchronized(lock) {
                    String url = StoreClient.getServerUrl(store);
                    StoreClient storeClient = new StoreClient();
                    Status status = new Status();
                    // A false return is turned into an exception so that it goes through the same
                    // retry path as a network failure.
                    if (!storeClient.open(url, store, user, terminal, date, creditCardDiscountRate, onlineCreditCardDiscountRate, debitCardDiscountRate, exchangeRates, status)) {
                        throw new Exception("Failure processing storeClient.open in OpenStoreWorker.");
                    } else {
                        StoreManager.fireEvent(store);
                    }
                }
                Log.p("************ StoreManager.OpenStoreWorker.run DONE ************");
            } catch (Exception e) {
                Log.e(e);
                try {
                    // Spaces retries about 5 seconds apart; an interrupt only cuts the pause
                    // short.
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                }
                Log.p("************ StoreManager.OpenStoreWorker.run.processOpenStore ************");
                synchronized(lock) {
                    processOpenStore(user, terminal, date, creditCardDiscountRate, onlineCreditCardDiscountRate, debitCardDiscountRate, exchangeRates);
                }
                Log.p("************ StoreManager.OpenStoreWorker.run.processOpenStore DONE ************");
            } finally {
                Log.p("************ StoreManager.OpenStoreWorker.run.finally ************");
                synchronized(lock) {
                    pendingOpenStoreWorker--;
                }
                Log.p("************ StoreManager.OpenStoreWorker.run.finally DONE ************");
            }
        }
    }
    
    /**
     * Asks the store's own URL whether the store is open, while isOpenOnServer asks the server
     * URL.
     */
    public boolean isOpen() throws Exception {
        StoreClient storeClient = new StoreClient();
        return storeClient.isOpen(StoreClient.getUrl(store), store);
    }

    public boolean isOpenOnServer() throws Exception {
        StoreClient storeClient = new StoreClient();
        return storeClient.isOpen(StoreClient.getServerUrl(store), store);
    }
    
    public boolean hasUpdatesPending(Status status) {
        return hasUpdatesPending(false, status);
    }
    
    public boolean hasUpdatesPending(boolean pendingMasterUpdatesOnly, Status status) {
        return hasUpdatesPending(pendingMasterUpdatesOnly, true, status);
    }
    
    /**
     * Checks enabled, non-demo terminals that are not kitchen video displays (handhelds optional)
     * for unsent order updates. This terminal's order manager is asked directly and other
     * terminals over REST. The loop stops at the first terminal with pending updates or that
     * cannot be reached; an unreachable terminal counts as pending and gets a comm error message.
     * Stores whose name starts with "DEMO: " skip the check and return false.
     */
    public boolean hasUpdatesPending(boolean pendingMasterUpdatesOnly, boolean checkHandhelds, Status status) {
        boolean updatesPending = false;
                
        if (!store.getName().startsWith("DEMO: ")) {
            OrderClient orderClient = new OrderClient();
            for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !updatesPending;) {
                Terminal terminal = (Terminal)t.nextElement();
                String networkName = terminal.getNetworkName();
                if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && (checkHandhelds || !terminal.isHandheld())) {
                    if (terminal.equals(Manager.getTerminal())) {
                        updatesPending = (Manager.getOrderManager().isUpdated(pendingMasterUpdatesOnly));
                        if (updatesPending) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            String [] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                            status.setError(true); 
                            status.setMessage(message); 
                        }
                    } else {
                        try {
                            updatesPending = orderClient.hasUpdatesPending(OrderClient.getUrl(networkName), pendingMasterUpdatesOnly);
                            if (updatesPending) { 
                                ResourceBundle resource = Selnoto.getResourceBundle();
                                String [] params = {terminal.getNameAndArea()};
                                String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                                status.setError(true); 
                                status.setMessage(message); 
                            }
                        } catch (Exception e) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            String [] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_COMM_ERROR", params);
                            status.setError(true); 
                            status.setMessage(message); 
                            updatesPending = true;
                        }
                    }
                }
            }
        }
        return updatesPending;
    }
    
    public boolean hasUpdatesPending(User user, Status status) {
        return hasUpdatesPending(user, false, status);
    }
    
    public boolean hasUpdatesPending(User user, boolean pendingMasterUpdatesOnly, Status status) {
        return hasUpdatesPending(user, pendingMasterUpdatesOnly, true, status);
    }
    
    /**
     * Same walk as the store-wide check, limited to one user's orders; on a communication error it
     * also stores the exception in status.
     */
    public boolean hasUpdatesPending(User user, boolean pendingMasterUpdatesOnly, boolean checkHandhelds, Status status) {
        boolean updatesPending = false;
        
        if (!store.getName().startsWith("DEMO: ")) {
            OrderClient orderClient = new OrderClient();
            for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !updatesPending;) {
                Terminal terminal = (Terminal)t.nextElement();
                String networkName = terminal.getNetworkName();
                if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && (checkHandhelds || !terminal.isHandheld())) {
                    if (terminal.equals(Manager.getTerminal())) {
                        updatesPending = Manager.getOrderManager().isUpdated(user, pendingMasterUpdatesOnly);
                        if (updatesPending) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            String [] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                            status.setError(true); 
                            status.setMessage(message); 
                        }
                    } else {
                        try {
                            updatesPending = orderClient.hasUpdatesPending(OrderClient.getUrl(networkName), user, pendingMasterUpdatesOnly);
                            if (updatesPending) {
                                ResourceBundle resource = Selnoto.getResourceBundle();
                                String [] params = {terminal.getNameAndArea()};
                                String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                                status.setError(true); 
                                status.setMessage(message); 
                            }
                        } catch (Exception e) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            String [] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_COMM_ERROR", params);
                            status.setError(true); 
                            status.setMessage(message); 
                            status.setException(e);
                            updatesPending = true;
                        }
                    }
                }
            }
        }
        return updatesPending;
    }
    
    /**
     * Unlike the order checks, this does not skip demo stores, kitchen video displays or
     * handhelds. Only IOException counts as unreachable; a runtime exception from a remote check
     * propagates to the caller.
     */
    public boolean hasCashInOutsPending(Status status) {
        boolean updatesPending = false;
        StoreClient storeClient = new StoreClient();
        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !updatesPending;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE"))) {
                if (terminal.equals(Manager.getTerminal())) {
                    updatesPending = (store.hasCashInOutsPending());
                    if (updatesPending) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String [] params = {terminal.getName()};
                        status.setError(true); 
                        status.setMessage(resource.getString("CASH_IN_OUT_HAS_UPDATES_PENDING", params)); 
                    }
                } else {
                    try {
                        updatesPending = storeClient.hasCashInOutsPending(
                                StoreClient.getUrl(networkName));
                        if (updatesPending) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            String [] params = {terminal.getName()};
                            status.setError(true); 
                            status.setMessage(resource.getString("CASH_IN_OUT_HAS_UPDATES_PENDING", params)); 
                        }
                    } catch (IOException e) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String [] params = {terminal.getNameAndArea()};
                        String message = resource.getString("TERMINAL_COMM_ERROR", params);
                        status.setError(true); 
                        status.setMessage(message); 
                        status.setException(e);
                        updatesPending = true;
                    }
                }
            }
        }
        return updatesPending;
    }
    
    public boolean synchronizeAllCashInOut(Status status) throws Exception {
        return synchronizeAllCashInOut(true, status);
    }
        
    public boolean synchronizeAllCashInOut(boolean checkHandhelds, Status status) throws Exception {
        return synchronizeAllCashInOut(null, checkHandhelds, status);
    }
    
    /**
     * Pulls cash in/out and petty cash from each other eligible terminal, and stops at the first
     * failure, which is reported in status. A non-null cashDrawer limits this to terminals that
     * hold it; null means all terminals. Demo stores return true without pulling.
     */
    public boolean synchronizeAllCashInOut(CashDrawer cashDrawer, boolean checkHandhelds, Status status) throws Exception {
        boolean all = true;

        if (!store.getName().startsWith("DEMO: ")) {
            for (Enumeration t = store.getTerminals(); t.hasMoreElements() && all;) {
                Terminal terminal = (Terminal)t.nextElement();
                String networkName = terminal.getNetworkName();
                if (networkName != null && networkName.length() > 0 && (cashDrawer == null || terminal.contains(cashDrawer)) && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && (checkHandhelds || !terminal.isHandheld()) && !terminal.equals(Manager.getTerminal())) {
                    try {
                        synchronizeCashInOut(networkName);  
                    } catch (Exception e) {
                        Log.e(e);
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String [] params = {terminal.getNameAndArea()};
                        String message = resource.getString("TERMINAL_COMM_ERROR", params);
                        status.setError(true); 
                        status.setMessage(message); 
                        status.setException(e);
                        all = false;
                    }
                }
            }
        }
        return all;
    }

    public boolean terminalsReachable(Status status) {
        return terminalsReachable(status, false, false);
    }
    
    /**
     * Uses each terminal's isConnected flag rather than a network call. With one unreachable
     * terminal the message names it alone. With several, each goes on its own line prefixed with
     * "- ", for example "- Bar\n- Patio", and TERMINALS_COMM_ERROR is used.
     */
    public boolean terminalsReachable(Status status, boolean excludeHandhelds, boolean excludeKvds) {
        boolean reachable = true;
        Vector notReachable = new Vector();
        
        for (Enumeration t = store.getTerminals(); t.hasMoreElements();) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && 
                (!excludeHandhelds || !terminal.isHandheld()) && (!excludeKvds || !terminal.isKVD(store)) && !terminal.equals(Manager.getTerminal()) && !terminal.isConnected()) {                
                notReachable.addElement(terminal);
            }
        }
            
        if (notReachable.size() > 0) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            StringBuilder str = new StringBuilder();
            reachable = false;
            for (Enumeration t = notReachable.elements(); t.hasMoreElements();) {
                Terminal terminal = (Terminal)t.nextElement();
                if (notReachable.size() > 1) {
                    if (str.length() > 0) {
                        str.append("\n");
                    }
                    str.append("- ");
                }
                str.append(terminal.getNameAndArea());
            }
            String [] params = {str.toString()};
            String message = resource.getString(notReachable.size() == 1 ? "TERMINAL_COMM_ERROR" : "TERMINALS_COMM_ERROR", params);
            status.setError(true); 
            status.setMessage(message); 
        }
        return reachable;
    }
    
    /**
     * The watchdog in synchronizeStore uses this result to decide whether to send its email.
     */
    public boolean anyTerminalsReachable() { 
        boolean reachable = false;
        StoreClient storeClient = new StoreClient();
        
        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !reachable;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.equals(Manager.getTerminal())) {
                // No reachability check is made here; reachable stays false.
            }
        }
        return reachable;
    }
    
    public boolean isAnybodyLoggedIn(boolean checkHandhelds, Status status) {
        return isAnybodyLoggedIn(store.getTerminals(), checkHandhelds, status);
    }
    
    /**
     * Asks each other eligible terminal, skipping kitchen video displays and kiosks, whether
     * anyone is logged in, and stops at the first yes. An unreachable terminal counts as logged in
     * and sets a comm error in status.
     */
    public boolean isAnybodyLoggedIn(Enumeration terminals, boolean checkHandhelds, Status status) {
        boolean loggedIn = false;
        StoreClient storeClient = new StoreClient();
        
        for (Enumeration t = terminals; t.hasMoreElements() && !loggedIn;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && !terminal.isKiosk() && !terminal.equals(Manager.getTerminal()) && (checkHandhelds || !terminal.isHandheld())) {
                try {
                    loggedIn = storeClient.isLoggedIn(StoreClient.getUrl(networkName));  
                    if (loggedIn) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String [] params = {terminal.getName()};
                        status.setError(true); 
                        status.setMessage(resource.getString("TERMINAL_IS_LOGGED_IN", params)); 
                    }
                } catch (Exception e) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String [] params = {terminal.getNameAndArea()};
                    String message = resource.getString("TERMINAL_COMM_ERROR", params);
                    status.setError(true); 
                    status.setMessage(message); 
                    status.setException(e);
                    loggedIn = true;
                }
            }
        }
        return loggedIn;
    }

    /**
     * Same walk as isAnybodyLoggedIn, but asks about one user only.
     */
    public boolean isLoggedIn(User user, boolean checkHandhelds, Status status) {
        boolean loggedIn = false;
        StoreClient storeClient = new StoreClient();
        
        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !loggedIn;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && !terminal.isKiosk() && !terminal.equals(Manager.getTerminal()) && (checkHandhelds || !terminal.isHandheld())) {
                try {
                    loggedIn = storeClient.isLoggedIn(StoreClient.getUrl(networkName), user);  
                    if (loggedIn) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String [] params = {terminal.getName()};
                        String message = resource.getString("TERMINAL_IS_LOGGED_IN", params);
                        status.setError(true); 
                        status.setMessage(message); 
                    }
                } catch (Exception e) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String [] params = {terminal.getNameAndArea()};
                    String message = resource.getString("TERMINAL_COMM_ERROR", params);
                    status.setError(true); 
                    status.setMessage(message); 
                    status.setException(e);
                    loggedIn = true;
                }
            }
        }
        return loggedIn;
    }
    
    /**
     * Asks the other terminals whether the user is clocked in and stops at the first yes. Failures
     * are ignored, so an unreachable terminal counts as not clocked in and leaves no trace in any
     * status.
     */
    public boolean isClockedIn(User user) {
        boolean clockedIn = false;
        StoreClient storeClient = new StoreClient();
        
        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && !clockedIn;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE"))  && !terminal.equals(Manager.getTerminal())) {
                try {
                    String url = StoreClient.getUrl(networkName);
                    clockedIn = storeClient.isClockedIn(url, store, user);
                } catch (Exception e) {
                }
            }
        }
        return clockedIn;
    }
    
    /**
     * Fetches one cash in/out record from a host. If that fails it queues a full cash in/out pull
     * from the same host. It then pushes local cash in/out in either case.
     */
    class CashInOutWorker implements Runnable {

        private final CashInOut cashInOut;
        private final String hostAddress;
        
        public CashInOutWorker(CashInOut cashInOut, String hostAddress) {
            this.cashInOut = cashInOut;
            this.hostAddress = hostAddress;
        }
        
        @Override
        public void run() {
            try {
                StoreClient storeClient = new StoreClient();
                storeClient.getCashInOut(StoreClient.getUrl(hostAddress), store, cashInOut);
            } catch (Exception e) {
                Log.e(e);
                processCashInOutLater(hostAddress);
            }
            try {
                writeCashInOut(false, false);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Pulls orders from each other eligible terminal and stops at the first failure, which is
     * reported in status with its exception.
     */
    public boolean synchronizeAllOrders(Status status, boolean excludeHandhelds) {
        boolean all = true;

        for (Enumeration t = store.getTerminals(); t.hasMoreElements() && all;) {
            Terminal terminal = (Terminal)t.nextElement();
            String networkName = terminal.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !Boolean.parseBoolean(terminal.getParam("DEMO_MODE")) && !terminal.isKVD(store) && (!excludeHandhelds || !terminal.isHandheld()) && !terminal.equals(Manager.getTerminal())) {
                try {
                    Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getUrl(networkName)); 
                } catch (Exception e) {
                    Log.e(e);
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String [] params = {terminal.getNameAndArea()};
                    String message = resource.getString("TERMINAL_COMM_ERROR", params);
                    status.setError(true); 
                    status.setMessage(message); 
                    status.setException(e);
                    all = false;
                }
            }
        }
        return all;
    }
    
    /**
     * Captures the print output in memory so that it goes to the log as one entry.
     */
    public void log() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);
        print(out);
        Log.p(bout.toString());
    }
   
    /**
     * Lists pending petty cash and cash in/out, taking the same drawer and cash in/out locks that
     * the write methods use.
     */
    public void print(PrintStream out) {
        out.println("************ PENDING PETTY CASH ************");
        
        for (Enumeration e = store.getCashDrawers(); e.hasMoreElements();) {
            final CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            synchronized(cashDrawer) {
                for (CashInOutPettyCash pc : cashDrawer.getPettyCash()) {
                    if (pc.isUpdated()) {
                        out.println(cashDrawer.getName() + ": " + Formatter.formatAmount(pc.getAmount()) + " (User: " + (pc.getUser() == null ? "" : pc.getUser().getName()) + ", " + pc.getType() + ", " + pc.getNote() + ")");
                    }
                }
            }
        }
        out.println();
        
        out.println("************ PENDING CASH IN/OUT ************");
        synchronized(store.getCashInOutLock()) {
            for (Enumeration e = store.getCashInOut(); e.hasMoreElements();) {
                CashInOut cashInOut = (CashInOut)e.nextElement();
                if (cashInOut.isNew() || cashInOut.isUpdated()) {
                    out.println("New: " + cashInOut.isNew() + ", Updated: " + cashInOut.isUpdated() +
                        ", User: " + cashInOut.getUser() + 
                        (cashInOut.getCashDrawer() == null ? "": ", CD: " + cashInOut.getCashDrawer().getName())+ 
                        (cashInOut.getCashInDate() == null ? "": ", Cash In Date: " + cashInOut.getCashInDate().toString()) + 
                        (cashInOut.getCashOutDate() == null ? "": ", Cash Out Date: " + cashInOut.getCashOutDate().toString()));
                    if (Manager.getOrderManager() != null && !cashInOut.isWritable(Manager.getOrderManager())) {
                       // For a record that is not writable, shows whether new payments exist and
                       // the remote id of the payment whose order writeCashInOut would touch.
                       out.println("    isWritable: false" + (cashInOut.getCashOutDate() == null ? "": ", newPaymentsExist: " + (cashInOut.getNewPaymentsExist() ? "true (remoteId: " + cashInOut.getNewPaymentRemoteId() + ")" : "false")));
                   }
                }
            }
        }
        out.println();
    }
   
    /**
     * The master syncs from the store URL right away. A slave broadcasts UpdatePending, which the
     * master's fireEvent turns into the same sync.
     */
    public void notifyPendingChange(Date date) {
        if (Manager.getDynamicMasterSlave().isMaster()) {
            Log.p("************ notifyPendingChange isMaster: processLater(null) ************");
            processLater(null);
        } else {
            try {
                Manager.sendMessage(generateStoreChangeEvent(new StoreManager.UpdatePending()));
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Asks the server whether the given terminal has processed its pending command.
     */
    public boolean processedTerminalCommand(Terminal terminal) throws Exception {
        StoreClient storeClient = new StoreClient();
        return storeClient.processedTerminalCommand(StoreClient.getServerUrl(store), store, terminal);
    }
    
    /**
     * Builds a remote id from the terminal id and a sequence, each padded with '0' through
     * Formatter.lpad to INTEGER_MAX_DIGITS. The first call in a process restores the last saved
     * sequence and adds one, for example saved 41 gives 42. If that fails, it scans existing
     * non-future orders for selection ids that start with this terminal's prefix and continues
     * after the highest suffix, so suffixes 5 and 9 give 10. A null terminal yields an empty id
     * and an exception email.
     */
    public static String generateRemoteId(Terminal terminal) {
        synchronized(generateRemoteIdLock) {
            String remoteId = "";
            
            if (terminal != null) {
                int seq = 0;
                
                if (lastRemoteIdSeq == -1) {
                    try {
                        // Any failure here, such as no saved file or no "seq" entry, falls back to
                        // the order scan below.
                        seq = Integer.parseInt((String)Storage.restoreObject(Map.class, remoteIdSeqFilename).get("seq")) + 1;
                    } catch (Exception e) {
                        seq = 0;
                        if (Manager.getOrderManager() != null) {
                            // No saved sequence: continue after the highest sequence already used by
                            // this terminal in the selection remote ids of existing orders.
                            synchronized(Manager.getOrderManager().getCollectionsLock()) {
                                String prefix = Formatter.lpad(Long.toString(terminal.getId()), '0', INTEGER_MAX_DIGITS);
                                for (Enumeration ordersEnum = Manager.getOrderManager().getOrders(); ordersEnum.hasMoreElements();) {                    
                                    CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                                    if (!order.isFutureOrder()) {
                                        TreeSet<String> remoteIds = order.getSelectionRemoteIds(true);
                                        for (String id : remoteIds) {
                                            if (id.startsWith(prefix)) {
                                                // A suffix that does not parse as an int throws from
                                                // inside this catch block and out of
                                                // generateRemoteId.
                                                seq = Math.max(seq, Integer.parseInt(id.substring(prefix.length())) + 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Wraps to 0 after Integer.MAX_VALUE, so the padded width is never exceeded.
                    if (lastRemoteIdSeq == Integer.MAX_VALUE) {
                        seq = 0;
                    } else {
                        seq = lastRemoteIdSeq + 1;
                    }
                } 

                remoteId = Formatter.lpad(Long.toString(terminal.getId()), '0', INTEGER_MAX_DIGITS);
                remoteId += Formatter.lpad(Integer.toString(seq), '0', INTEGER_MAX_DIGITS);

                // Saved after every id so that a restart continues from here. A failed save is
                // only logged, and the value in memory still advances.
                lastRemoteIdSeq = seq;
                try {
                    Map map = new HashMap();
                    map.put("seq", Integer.toString(lastRemoteIdSeq));
                    Storage.saveObject(map, remoteIdSeqFilename);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            
            // The id is empty only when the terminal was null; that case is reported by email.
            if (remoteId == null || remoteId.length() == 0) {
                Manager.getEmailManager().addEmail(
                    Configuration.getExceptionEmail(), 
                    "", 
                    "",                         
                    Manager.getStore().getName() + ": remoteId generation failed" + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), 
                    "");          
            }
            
            return remoteId;
        }
    }
    
    /**
     * Restores state through read. On any failure the file is deleted; if a backup exists, it is
     * restored and loading is tried again through recursion. If restoring the backup throws, the
     * backup is deleted.
     */
    private void loadStoreManager() {
        Log.p("************ StoreManager.loadStoreManager ************");
        synchronized(lock) {
            try {
                Storage.restoreObject(this, filename);
            } catch (Exception e) {
                Storage.deleteObject(filename);
                if (Storage.hasBackup(filename)) {
                    try {
                        Storage.restoreBackup(filename);
                        loadStoreManager();
                    } catch (Exception ex) {
                        Storage.deleteBackup(filename);
                    }
                }
            }
        }
        Log.p("************ StoreManager.loadStoreManager DONE ************");
    }
    
    /**
     * Backs up the current file before saving. On failure the backup is restored, the failure is
     * emailed, and pending petty cash and cash in/out are written to the log for diagnosis.
     */
    private void saveStoreManager() {
        Log.p("************ StoreManager.saveStoreManager ************");
        synchronized(lock) {
            try {
                Storage.backup(filename);
                Storage.saveObject(this, filename);
            } catch (Exception e) {
                try {
                    Storage.restoreBackup(filename);
                } catch (Exception ex) {
                    Log.e(ex);
                }
                sendExceptionEmail(store.getExtendedName() + ": StoreManagerSaver FAILED: " + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "", e);                    
                Log.p("");
                Log.p("************ StoreManagerSaver FAILED ************");
                Log.p("");
                log();
                Log.p("************************************************");
                Log.p("");
            }
        }
        Log.p("************ StoreManager.saveStoreManager DONE ************");
    }

    /**
     * Pushes new or updated auth requests under the auth request lock; only the master does this
     * unless forced. Each success clears the flag, broadcasts the request and queues a save. A
     * failed put throws out of the loop and leaves later requests for the next pass.
     */
    protected boolean writeAuthRequest(boolean force) throws Exception {
        boolean wroteAuthRequest = false;
        if (force || Manager.getDynamicMasterSlave().isMaster()) {
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            synchronized (store.getAuthRequestLock()) {
                for (Enumeration e = store.getAuthRequests(); e.hasMoreElements();) {
                    AuthRequest authRequest = (AuthRequest)e.nextElement();
                    if (authRequest.isNew() || authRequest.isUpdated()) {
                        RestClient.put(
                                store, 
                                connectTimeout,
                                readTimeout,
                                RestClient.getServerUrl(Manager.getStore()),
                                "authRequest",
                                authRequest);
                        authRequest.resetUpdated();
                        fireEvent(authRequest);
                        wroteAuthRequest = true;
                        saveStoreLater(authRequest);
                    }
                }
            }
        }
        return wroteAuthRequest;
    }
    
    /**
     * Queues an auth request push on taskExecutor; failures are only logged.
     */
    protected void writeAuthRequestLater(final boolean force) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeAuthRequest(force);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }    
    
    /**
     * Saves the whole store in the background only when the pull from the host reported changes.
     */
    private void processAuthRequest(String hostAddress) throws Exception, MalformedURLException, IOException {
        if (synchronizeAuthRequest(hostAddress)) {
            saveStoreLater();
        }
    }
    
    public void processAuthRequestLater(String hostAddress) {
        authRequestTaskExecutor.processLater(hostAddress);
    }
    
    /**
     * Only saves the received auth request; it is not pushed from here.
     */
    private void processAuthRequestChangeLater(final AuthRequest authRequest) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveStoreLater(authRequest); // No need to save it immediately.
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }, "processAuthRequestChangeLater");
    }
    
    /**
     * Pulls auth requests from the host under the auth request lock and returns whether the store
     * changed.
     */
    private boolean synchronizeAuthRequest(String hostAddress) throws Exception {
        boolean saveStore;
        synchronized(store.getAuthRequestLock()) {
            StoreClient storeClient = new StoreClient();
            saveStore = storeClient.getAuthRequests(StoreClient.getUrl(hostAddress), store);
        }
        return saveStore;
    }    
    
    /**
     * Any error is already logged inside synchronizeAnnouncerStatus, so nothing reaches the
     * executor from here.
     */
    private void processAnnouncerStatus(String hostAddress) throws Exception, MalformedURLException, IOException {
        synchronizeAnnouncerStatus(hostAddress);      
    }
    
    /**
     * Queues an announcer status pull from the host on its own executor.
     */
    public void processAnnouncerStatusLater(String hostAddress) {
        announcerStatusTaskExecutor.processLater(hostAddress);        
    }
    
    /**
     * On a kitchen video display terminal, pushes only its own kitchen display's statuses. With no
     * current terminal or no KVD manager, all kitchen displays are pushed, but only when forced;
     * other terminals push none. Printers are pushed by the master or when forced.
     */
    protected void writeAnnouncerStatus(boolean force) throws MalformedURLException, IOException {
        if (Manager.getTerminal() != null && Manager.getKVDManager() != null) {
            if (Manager.getTerminal().isKVD(store)) {
                writeAnnouncerStatus(Manager.getKVDManager().getKitchenDisplay());
            }
        } else if (force) {
            for (com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {        
                writeAnnouncerStatus(kitchenDisplay);
            }            
        }
        DynamicMasterSlave dynamicMasterSlave = Manager.getDynamicMasterSlave();
        if (force || dynamicMasterSlave.isMaster()) {
            for (com.selnoto.Printer printer : store.getPrinters()) {        
                writeAnnouncerStatus(printer);
            }
        }
    }
    
    /**
     * Statuses without a dateCreated are collected and sent in one put. Each status the server
     * returns is rebuilt through the factory and written to the local database. An IOException on
     * one write skips only that status; any other failure ends the method with a log entry.
     */
    private void writeAnnouncerStatus(Announcer announcer) {
        List<Mappable> list = new ArrayList<Mappable>();
        for (AnnouncerStatus as : announcer.getAnnouncerStatus()) {                
            if (as.getDateCreated() == null) {
                list.add(as);
            }
        }
        if (!list.isEmpty()) {
            try {
                MappingFactory factory = new MappingFactoryAdapter(store, store, store);
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout(); 
                List<Map> result = RestClient.put(
                        store, 
                        connectTimeout,
                        readTimeout,                    
                        RestClient.getServerUrl(Manager.getStore()),
                        "announcerStatus",
                        list);
                for (Map as : result) {
                    AnnouncerStatus announcerStatus = factory.create(AnnouncerStatus.class, as);
                    try { 
                        announcerStatus.write(Manager.getDatabase(), Manager.getStore(), false);
                    } catch (IOException e) {
                        Log.e(e);
                    } 
                }
            } catch (Exception e) {
                Log.e(e);                
            }
        }        
    }
    
    /**
     * Queues an announcer status push on taskExecutor; IOExceptions are only logged.
     */
    protected void writeAnnouncerStatusLater(final boolean force) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeAnnouncerStatus(force);
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        });
    }    

    public boolean isMonitorLastChangeEvent() {
        return monitorLastChangeEvent;
    }

    /**
     * Turns the five-minute watchdog in synchronizeStore on or off; it also needs
     * lastLastChangeEvent to be set.
     */
    public void setMonitorLastChangeEvent(boolean monitorLastChangeEvent) {
        this.monitorLastChangeEvent = monitorLastChangeEvent;
    }
    
    /**
     * Stops all five executors before the base class shuts down.
     */
    @Override
    public void shutdown() {
        taskExecutor.shutdown();        
        attendanceTaskExecutor.shutdown();        
        cashInOutTaskExecutor.shutdown();        
        authRequestTaskExecutor.shutdown();        
        announcerStatusTaskExecutor.shutdown();
        super.shutdown();
    }
        
    private void checkExecutorStatus() {
    }
    
    /**
     * Payload that describes a store's open state, sent by fireEvent(Store) and applied by
     * processStoreStatusChangeLater. Ids of -1 mean there is no opener or no opening terminal.
     */
    public static class StoreStatusChange extends MappableAdapter {
        protected long batchId = -1;
        protected long localOpenedById = -1;
        protected Date localOpenedOn = null;
        protected long localOpenedFromId = -1;
        protected long creditCardDiscountRate = 0;
        protected long onlineCreditCardDiscountRate = 0;
        protected long debitCardDiscountRate = 0;
        protected Map<String, String> exchangeRates = new HashMap<String, String>();
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // The batch id is read and written under the key "batchd"; write uses the same key, so
            // a status round-trips.
            setBatchId(factory.getLong(map, "batchd"));
            setLocalOpenedById(factory.getLong(map, "localOpenedById"));
            // When the key is absent, localOpenedOn keeps its previous value rather than becoming
            // null.
            if (map.get("localOpenedOn") != null) {
                setLocalOpenedOn(factory.getDate(map, "localOpenedOn"));
            }
            setLocalOpenedFromId(factory.getLong(map, "localOpenedFromId"));
            setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
            setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
            setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
            // Exchange rates are replaced, not merged, so a map without rates leaves this one
            // empty.
            exchangeRates.clear();
            if (map.get("exchangeRates") != null) {
                exchangeRates.putAll((Map)map.get("exchangeRates"));
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "batchd", getBatchId());
            factory.put(map, "localOpenedById", getLocalOpenedById());
            factory.put(map, "localOpenedOn", getLocalOpenedOn());
            factory.put(map, "localOpenedFromId", getLocalOpenedFromId());
            factory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
            factory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
            factory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
            // Rates are written only when non-empty; a reader clears its own map either way, so an
            // empty map and a missing one read the same.
            if (!exchangeRates.isEmpty()) {
                map.put("exchangeRates", new HashMap<String, String>(exchangeRates));
            }
            return map;
        }
        
        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }

        public void setLocalOpenedById(long userId) {
            this.localOpenedById = userId;
        }

        public void setLocalOpenedFromId(long terminalId) {
            this.localOpenedFromId = terminalId;
        }

        public void setLocalOpenedOn(Date date) {
            this.localOpenedOn = date;
        }

        public void setCreditCardDiscountRate(long creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
        }

        public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
        }

        public void setDebitCardDiscountRate(long debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
        }
        
        /**
         * The caller's map is copied into this object's own map, so later changes to it do not
         * carry over.
         */
        public void setExchangeRates(Map<String, String> exchangeRates) {
            this.exchangeRates.clear();
            this.exchangeRates.putAll(exchangeRates);
        }

        public long getBatchId() {
            return batchId;
        }

        public long getLocalOpenedById() {
            return localOpenedById;
        }

        public Date getLocalOpenedOn() {
            return localOpenedOn;
        }

        public long getLocalOpenedFromId() {
            return localOpenedFromId;
        }

        public long getCreditCardDiscountRate() {
            return creditCardDiscountRate;
        }

        public long getOnlineCreditCardDiscountRate() {
            return onlineCreditCardDiscountRate;
        }

        public long getDebitCardDiscountRate() {
            return debitCardDiscountRate;
        }

        /**
         * Returns the live map, so changes made by the caller change this status.
         */
        public Map<String, String> getExchangeRates() {
            return exchangeRates;
        }        
    }
    
    /**
     * Serializable read record holding message, user and terminal ids. fireEvent and read/write in
     * this class use MessageRest.MessageRead instead.
     */
    public static class MessageRead extends MappableAdapter {
        protected long messageId;
        protected long userId;
        protected long terminalId;
        protected Date date;

        public long getMessageId() {
            return messageId;
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setMessageId(factory.getLong(map, "messageId"));
            setUserId(factory.getLong(map, "userId"));
            setTerminalId(factory.getLong(map, "terminalId"));
            setDate(factory.getDate(map, "date"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "messageId", getMessageId());
            factory.put(map, "userId", getUserId());
            factory.put(map, "terminalId", getTerminalId());
            factory.put(map, "date", getDate());
            return map;
        }

        public void setMessageId(long messageId) {
            this.messageId = messageId;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public long getTerminalId() {
            return terminalId;
        }

        public void setTerminalId(long terminalId) {
            this.terminalId = terminalId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
    
    /**
     * Marker payload with no fields, broadcast by slaves in notifyPendingChange; the master
     * answers with a sync.
     */
    public static class UpdatePending extends MappableAdapter {
    }

    /**
     * Event type that fireEvent(EventMessage) routes: without a payload it is a sync request for
     * its host, and with one it is dispatched by payload type.
     */
    public static class StoreChangeEvent extends EventMessage {
    }
    
    /**
     * Marker payload with no fields.
     */
    public static class TerminalDisabled extends MappableAdapter {
    }
        
    /**
     * The event is sourced from the current terminal and carries its network name, so
     * Manager.getTerminal() must be non-null. A null mappable leaves the payload empty, which
     * receivers treat as a request to sync with this terminal.
     */
    public static StoreChangeEvent generateStoreChangeEvent(Mappable mappable) {
        StoreChangeEvent storeChangeEvent = new StoreChangeEvent();
        
        storeChangeEvent.setSourceId(Manager.getTerminal().getId());
        storeChangeEvent.setHostAddress(Manager.getTerminal().getNetworkName());
        storeChangeEvent.setDate(new Date());
        if (mappable != null) {
            storeChangeEvent.setMappable(mappable);
        }
        
        return storeChangeEvent;
    }
    
    /**
     * Carries several payloads in one event; receivers read them through getMappables.
     */
    public static StoreChangeEvent generateStoreChangeEvent(List<Mappable> mappables) {
        StoreChangeEvent storeChangeEvent = new StoreChangeEvent();
        
        storeChangeEvent.setSourceId(Manager.getTerminal().getId());
        storeChangeEvent.setHostAddress(Manager.getTerminal().getNetworkName());
        storeChangeEvent.setDate(new Date());
        if (mappables != null) {
            storeChangeEvent.setMappables(mappables);
        }
        
        return storeChangeEvent;
    }
    
    /**
     * Sets the host explicitly, for example the master's address, so that receivers sync with that
     * host rather than with the sender's network name.
     */
    public static StoreChangeEvent generateStoreChangeEvent(String hostAddress) {
        StoreChangeEvent storeChangeEvent = new StoreChangeEvent();
        
        storeChangeEvent.setSourceId(Manager.getTerminal().getId());
        storeChangeEvent.setHostAddress(hostAddress);
        storeChangeEvent.setDate(new Date());
        
        return storeChangeEvent;
    }
    
    /**
     * Picks uniformly among enabled terminals that are neither handhelds nor kitchen video
     * displays. With none, Random.nextInt(0) throws IllegalArgumentException.
     */
    public static Terminal getRandomTerminal(Store store) {
        ArrayList<Terminal> terminals = new ArrayList<Terminal>();

        for (Enumeration e = store.getTerminals(); e.hasMoreElements();) {
            Terminal terminal = (Terminal)e.nextElement();            
            if (!terminal.isDisabled() && !terminal.isHandheld() && !terminal.isKVD(store)) {
                terminals.add(terminal);
            }
        }
        
        Random random = new Random();
        return terminals.get(random.nextInt(terminals.size()));
    }
}
