/*
 * Serves as an abstract base for payment host handlers: it keeps per-merchant batch and reference
 * counters and stores batches, request messages and host settings as JSON files in an archive
 * directory under the app home path. init must run first: it resolves the archive path, loads the
 * settings file into batchNum and refNum, rebuilds the table of open batches from the archive
 * files, and writes the settings back. newBatchId and getReferenceNumber advance the counters
 * under locks and save the settings on each call. saveBatch, saveMessage, closeBatch and
 * deleteBatch write or remove files and then notify the optional replicator. Message state flags
 * are kept as "true" string fields on the message itself.
 */
package com.selnoto.host;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.Base64;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;
import com.selnoto.net.Security.KeyStoreManager;
import com.selnoto.net.Security.KeyStoreManagerException;
import com.selnoto.net.Security.TrustedHostNames;
import com.selnoto.one.util.File;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Storage;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public abstract class PaymentHandlerAdapter implements PaymentHandler {
    /**
     * Appended to archive file names by backup, hasBackup and backupPaymentFiles;
     * backupPaymentFiles and getCurrentMaxReferenceNumber skip names that end with it.
     */
    private static String BACKUP_EXTENSION = ".bak";

    protected FileReplicator replicator = null;
    protected boolean debug = false;

    /**
     * Field names for the state flags stored on a Message. An absent field reads as false, because
     * Boolean.parseBoolean(null) returns false.
     */
    protected static final String ORPHAN = "ORPHAN";
    protected static final String VOIDED = "VOIDED";
    protected static final String PENDING = "PENDING";

    protected static final String PARTIALLY_REVERSED = "PARTIALLY_REVERSED";
    protected static final String REQUESTED_TOTAL = "REQUESTED_TOTAL";
    protected static final String AUTHORIZED_TOTAL = "AUTHORIZED_TOTAL";
    protected static final String ORIGINAL_AUTHORIZED_TOTAL = "ORIGINAL_AUTHORIZED_TOTAL";
    /**
     * isPartialAuth checks only whether this field is present, not its value.
     */
    protected static final String PARTIAL_AUTH_TOTAL = "PARTIAL_AUTH_TOTAL";

    /**
     * Keys read from the parameter map passed to init.
     */
    public static final String PARAM_DEBUG = "debug";
    public static final String PARAM_ARCHIVE = "archive";
    public static final String PARAM_MASTER = "master";

    /**
     * newBatchId wraps back to 1 once a merchant's batch number equals this, and prevBatchId maps
     * 1 back to it; for example, the batch after 9999 is 1 and the batch before 1 is 9999.
     */
    protected static final int MAX_BATCH_ID = 9999;
    protected static final int MAX_REFERENCE_NUMBER = 9999;

    /**
     * Every batch and request file name ends with this, and the name parsers strip exactly its
     * length from the end.
     */
    protected static final String FILE_EXTENSION = ".phn";

    protected static final String BATCH_CLOSED = "Batch has been closed, please re-open to process transactions";
    protected static final String REFRESH_RETRY = "Refresh all terminals and try again. If the problem persists, contact support personnel.";
    protected static final String MISSING_PAYMENTS = "Following payments were not accounted for: ";

    /**
     * Only a master handler passes validate. Switching from master to non-master triggers
     * backupPaymentFiles.
     */
    protected boolean master = false;
    /**
     * Last batch number per merchant id. It is loaded by loadSettings, seeded by getBatches,
     * advanced by newBatchId and written out by saveSettings, and it is the lock for newBatchId.
     * refNum holds the last reference number the same way and is the lock for getReferenceNumber.
     */
    protected final Hashtable<String, Integer> batchNum = new Hashtable();
    protected final Hashtable<String, Integer> refNum = new Hashtable();
    protected final SimpleDateFormat dateOut = new SimpleDateFormat("MMddyy");
    protected final SimpleDateFormat timeOut = new SimpleDateFormat("HHmmss");
    protected TrustedHostNames trustedHostNames = null;
    protected KeyStoreManager keyStoreManager = null;
    protected EmailManager emailManager = null;

    protected String password = null;
    protected String settings = null;
    /**
     * Maps merchant id to its open batch id. init fills it from getBatches only while it is empty,
     * and init also synchronizes on it.
     */
    protected Hashtable batches = new Hashtable();
    /**
     * Config key whose value is stored as a new batch's serial; when it is null the serial is "".
     */
    protected String serialParam = null;
    protected String hostName = null;
    /**
     * Directory relative to the app home path, always ending with the file system separator after
     * init; every archive file path is built as archive + name.
     */
    protected String archive = "./archive/";

    public PaymentHandlerAdapter() {}

    public PaymentHandlerAdapter(
            FileReplicator replicator,
            TrustedHostNames trustedHostNames,
            KeyStoreManager keyStoreManager,
            EmailManager emailManager) {

        this();
        this.replicator = replicator;
        this.trustedHostNames = trustedHostNames;
        this.keyStoreManager = keyStoreManager;
        this.emailManager = emailManager;
    }

    @Override
    public boolean supportsReversal(String number) {
        return true;
    }

    @Override
    public boolean supportsPartialReversal(String number) {
        return true;
    }

    @Override
    public boolean isOrphan(Message message) {
        // Any value other than a case-insensitive "true", including a missing field, gives false.
        return Boolean.parseBoolean((String)message.getValue(ORPHAN));
    }

    @Override
    public void setOrphan(Message message, boolean orphan) throws ProtocolException {
        // Clearing the field instead of writing "false" makes the message look as if it was never
        // flagged; the other setters below follow the same pattern.
        if (orphan) {
            message.setString(ORPHAN, "true");
        } else {
            message.clear(ORPHAN);
        }
    }

    @Override
    public boolean isVoided(Message message) {
        return Boolean.parseBoolean((String) message.getValue(VOIDED));
    }

    @Override
    public void setVoided(Message message, boolean voided) throws ProtocolException {
        if (voided) {
            message.setString(VOIDED, "true");
        } else {
            message.clear(VOIDED);
        }
    }

    @Override
    public boolean isPending(Message message) {
        return Boolean.parseBoolean((String)message.getValue(PENDING));
    }
    @Override
    public boolean isPending(Message message, boolean deep) {
        boolean pending = Boolean.parseBoolean((String)message.getValue(PENDING));
        if(deep && !pending) {
            /* Check children */
            for(Message m : message.getMessages()) {
                if(isPending(m, deep)) {
                    pending = true;
                    break;
                }
            }
        }
        return pending;
    }
    
    @Override
    public void setPending(Message message, boolean pending) throws ProtocolException {
        if (pending) {
            message.setString(PENDING, "true");
        } else {
            message.clear(PENDING);
        }
    }
    
    /**
     * Only direct children are cleared; the message's own flag and grandchildren keep their
     * PENDING field.
     */
    public void removeAllPendingStates(Message message) throws ProtocolException {
        for(Message m : message.getMessages()) {
            if(isPending(m)) {
                setPending(m, false);
            }
        }
    }

    @Override
    public boolean isPartiallyReversed(Message message) {
        return Boolean.parseBoolean((String)message.getValue(PARTIALLY_REVERSED));
    }

    @Override
    public void setPartiallyReversed(Message message, boolean reversed) throws ProtocolException {
        if (reversed) {
            message.setString(PARTIALLY_REVERSED, "true");
        } else {
            message.clear(PARTIALLY_REVERSED);
        }
    }

    @Override
    public boolean isPartialAuth(Message message) {
        return message.getValue(PARTIAL_AUTH_TOTAL) != null;
    }

    public void setTrustedHostNames(TrustedHostNames trustedHostNames) {
        this.trustedHostNames = trustedHostNames;
    }

    public void setKeyStoreManager(KeyStoreManager keyStoreManager) {
        this.keyStoreManager = keyStoreManager;
    }

    public FileReplicator getReplicator() {
        return replicator;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean d) {
        debug = d;
    }

    /**
     * Both replicator calls do nothing when no replicator was supplied.
     */
    public void startReplicator(String handlerName) {
        if(replicator != null) {
            replicator.start(handlerName);
        }
    }

    public void shutdownReplicator() {
        if(replicator != null) {
            replicator.shutdown();
        }
    }

    /**
     * The archive path is resolved first because loadSettings and getBatches read files from it.
     * Master mode and the replicator are configured next. Failures inside the locked block are
     * only logged, so init never throws for a missing or bad settings file.
     */
    public void init(Map params) {
        if(params.get(PARAM_ARCHIVE) != null) {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            archive = params.get(PARAM_ARCHIVE).toString();
            // A separator is appended when missing, so "data" becomes "data/" on a file system
            // using "/".
            if(!params.get(PARAM_ARCHIVE).toString().endsWith(Character.valueOf(fileSystemStorage.getFileSystemSeparator()).toString())) {
                archive += fileSystemStorage.getFileSystemSeparator();
            }
            File.mkdir(fileSystemStorage.getAppHomePath() + archive);
        }

        if(params.get(PARAM_MASTER) != null) {
            // Any value other than a case-insensitive "true" turns master mode off, which also
            // backs up request files if the handler was master before.
            setMaster(Boolean.parseBoolean((String)params.get(PARAM_MASTER)));
        }

        if(replicator != null) {
            replicator.init(params);
        }

        // debug is overwritten on every init; a missing key sets it to false.
        debug = Boolean.parseBoolean((String)params.get(PARAM_DEBUG));

        synchronized(batches) {
            try {
                // If the settings file is missing or unreadable, the counters keep whatever values
                // they already held.
                loadSettings(settings);
            } catch(Exception t) {
                Log.p(t.getMessage());
            }
            try {
                // The open-batch table is rebuilt only when nothing is loaded. saveSettings then
                // persists any batch numbers that getBatches seeded from the archive.
                if(batches.isEmpty()) {
                    batches = getBatches(hostName + "_batch_");
                }
                saveSettings(settings);
            } catch(Exception t) {
                Log.p(t.getMessage());
            }
        }
    }

    public boolean ping() {
        return true;
    }

    /**
     * Only the master-to-non-master transition makes .bak copies of the request files, and it does
     * so before the flag changes; other transitions just update the flag and the replicator.
     */
    public void setMaster(boolean master) {
        /* if was master, and now it's not */
        if(this.master &&
           !master) {

            backupPaymentFiles();
        }
        this.master = master;
        if(replicator != null) {
            replicator.setMaster(master);
        }
    }

    public boolean isMaster() {
        return master;
    }

    public RSAKeyParameters getPublicKey() {
        return Security.getInstance().getPublicKey();
    }

    public static char[] toCharArray(byte[] value) {
        char[] newValue = new char[value.length];
        for (int i = 0; i < value.length; i++) {
            newValue[i] = (char)value[i];
        }

        return newValue;
    }

    public static byte[] toByteArray(char[] value) {
        byte[] newValue = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            newValue[i] = (byte)value[i];
        }

        return newValue;
    }

    protected void saveBatch(
            String host,
            String batchId,
            String merchant,
            Map<String, String> config) throws Exception {
        // The serial comes from config only when both serialParam and config are non-null.
        // getBatches passes a null config, so the batches it recovers get an empty serial.
        saveBatch(host, batchId, merchant, serialParam != null && config != null  ? config.get(serialParam) : "");
    }

    private void saveBatch(
            String host,
            String batchId,
            String merchant,
            String serial) throws Exception {

        Batch batch = new Batch();
        Date now = new Date();
        // The file name has the form host_batch_merchant_batchId.phn, for example
        // "h_batch_M1_12.phn". A new Batch object is written, replacing any existing file content
        // with that name.
        String filename = host + "_batch_" + merchant + "_" + batchId + FILE_EXTENSION;

        batch.setId(batchId);
        batch.setMerchant(merchant);
        batch.setSerial(serial);
        batch.setDate(now);

        saveObject(batch, archive + filename);
        if(replicator != null) {
            replicator.fireEvent(archive + filename);
        }
    }

    /**
     * Prepends pad until the length reaches amount, so lPad("42", '0', 5) gives "00042". Values
     * already at least amount long are returned unchanged.
     */
    protected String lPad(String value, char pad, int amount) {
        StringBuilder newValue = new StringBuilder(value);

        for (int i=value.length(); i < amount; i++) {
            newValue.insert(0, pad);
        }
        
        return newValue.toString();
    }

    /**
     * Appends pad until the length reaches amount, so rPad("42", ' ', 4) gives "42  ". Longer
     * values are not cut.
     */
    protected String rPad(String value, char pad, int amount) {
        StringBuilder newValue = new StringBuilder(value);

        for (int i=value.length(); i < amount; i++) {
            newValue.append(pad);
        }
        
        return newValue.toString();
    }

    /**
     * Stores one request as host_batch_merchant_batchId_req_reference.phn, for example reference 7
     * in batch 3 becomes "h_batch_M1_3_req_7.phn". The file holds the reference, batch id, save
     * date, an optional checksum and the serialized message tree, and getReferenceNumber and
     * getArchiveReferences rely on this name layout.
     */
    protected void saveMessage(
            String host, 
            String batchId, 
            String merchant, 
            Message message, 
            long reference, 
            boolean addSelnotoChecksum) throws Exception {

        Map map = new HashMap();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        String filename = host + "_batch_" + merchant + "_" + batchId + "_req_" + reference + FILE_EXTENSION;

        factory.put(map, "reference", Long.toString(reference));
        factory.put(map, "batch", batchId);
        factory.put(map, "date", new Date());

        if(addSelnotoChecksum) {
            // The checksum is the synchronous key encrypted with itself through encryptData; load
            // recomputes it the same way and rejects a file whose stored value differs.
            factory.put(map, "selnotoChecksum", encryptData(getSynchronousKey()));
        }
        map.put("message", writeMessage(message));

        saveObject(map, archive + filename);
        if(replicator != null) {
            replicator.fireEvent(archive + filename);
        }
    }

    /**
     * Serializes a message recursively into a map: "type" holds the metadata class name, or ""
     * when there is none; "fields" is a list of {type, value} pairs; "messages" holds the
     * children. A field whose value is not a String, Integer, Short, Long or Boolean is written
     * with its type only, so readMessage restores nothing for it.
     */
    public Map writeMessage(Message message) throws Exception {
        Map map = new HashMap();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);

        if(message.getMetaData() == null) {
            factory.put(map, "type", "");
        } else {
            factory.put(map, "type", message.getMetaData().getClass().getName());
        }

        // The map was just created, so this always creates a new list.
        ArrayList<Map<String, String>> fields = (ArrayList)map.get("fields");
        if(fields == null) {
            fields = new ArrayList();
            map.put("fields", fields);
        }

        for (Enumeration e = message.getFields(); e.hasMoreElements(); ) {
            String type = (String)e.nextElement();
            Object value = message.getValue(type);

            Map m = new HashMap();
            fields.add(m);
            factory.put(m, "type", type);

            if (value instanceof String) {
                factory.put(m, "value", (String)value);
            } else if (value instanceof Integer) {
                factory.put(m, "value", (Integer)value);
            } else if (value instanceof Short) {
                factory.put(m, "value", (Short)value);
            } else if (value instanceof Long) {
                factory.put(m, "value", (Long)value);
            } else if (value instanceof Boolean) {
                factory.put(m, "value", (Boolean)value);
            }
        }

        // The "messages" key is added only when there is at least one child, and readMessage
        // treats its absence as no children.
        ArrayList<Map> messages = (ArrayList)map.get("messages");
        for(Message m : message.getMessages()) {
            if(messages == null) {
                messages = new ArrayList();
                map.put("messages", messages);
            }
            messages.add(writeMessage(m));
        }

        return map;
    }

    /**
     * Returns the reference part of each request file name for this host and merchant, excluding
     * files whose name starts with the given batch prefix. For "h_batch_M1_3_req_7.phn", the
     * underscores after "_batch_" lead to the one before "req", and skipping "_req_" and dropping
     * ".phn" gives "7".
     */
    protected ArrayList<String> getArchiveReferences(String host, String currentBatchId, String merchant) {
        com.codename1.io.File file = new com.codename1.io.File(archive);
        String[] list = file.list(new ArchiveReferenceFilter(host, currentBatchId, merchant));
        ArrayList<String> refs = new ArrayList();

        if (list != null) {
            for(int i=0; i < list.length; i++) {
                String reference = list[i];
                int pos = reference.indexOf("_batch_");
                pos = reference.indexOf("_", pos + "_batch_".length());
                pos = reference.indexOf("_", pos + 1);
                reference = reference.substring(pos + "_req_".length(), reference.length() - FILE_EXTENSION.length());
                refs.add(reference);
            }
        }
        
        return refs;
    }

    /**
     * Passing "-1" as the batch id means in practice no batch is excluded. The result is true when
     * both lists are empty, or when every archived reference appears in references; extra entries
     * in references do not matter. For example, archive {5, 6} against {5, 6, 7} gives true, while
     * archive {5, 8} against {5} gives false.
     */
    protected boolean equalsArchiveReferences(String host, String merchant, ArrayList<String> references) {
        boolean equals = false;
        ArrayList<String> archiveRefs = getArchiveReferences(host, "-1", merchant);
        if(!archiveRefs.isEmpty() &&
           !references.isEmpty()) {

            archiveRefs.removeAll(references);
            equals = archiveRefs.isEmpty();
        } else if (archiveRefs.isEmpty() &&
                   references.isEmpty()) {
            equals = true;
        }

        return equals;
    }

    /**
     * Closed batches are cleaned up before this batch is marked closed, so this batch is not
     * deleted in the same call. A NonCriticalException from cleanup is held back and thrown only
     * after the closed flag has been saved and the replicator notified, so the caller sees it but
     * the close still takes effect.
     */
    protected void closeBatch(String host, String batchId, String merchant, boolean cleanupArchivedBatches) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        NonCriticalException nonCriticalException = null;
        String filename = host + "_batch_" + merchant + "_" + batchId + FILE_EXTENSION;
        
        if(cleanupArchivedBatches) {
            try {
                cleanupArchivedBatches(host, merchant);
            } catch(NonCriticalException e) {           // No need to stop closeBatch because of cleanup exception
                nonCriticalException = e;
            }
        }
        // Reading the batch file as a raw map keeps all its other keys unchanged when "closed" is
        // added and the file is rewritten.
        Map map = restoreObject(Map.class, archive + filename);
        factory.put(map, "closed", "true");
        saveObject(map, archive + filename);
        archiveBatch(host, batchId, merchant);
        if(replicator != null) {
            replicator.fireEvent(archive + filename);
            replicator.fireEvent("*.bak");
        }
        
        if (nonCriticalException != null){
            throw nonCriticalException;
        }
    }
    
    /**
     * Runs after the closed flag is saved and before the replicator is notified; it does nothing
     * here, so subclasses can override it.
     */
    protected void archiveBatch(String host, String batchId, String merchant) throws Exception {
    }

    /**
     * The batch id is the name between the filter and the extension, so "h_batch_M1_3.phn" gives
     * "3". The first failure stops the loop and is rethrown as a NonCriticalException, leaving
     * later batches untouched.
     */
    protected void cleanupArchivedBatches(String host, String merchant) throws Exception {
        String filter = host + "_batch_" + merchant + "_";
        String[] list = new com.codename1.io.File(archive).list(new BatchFilter(filter));

        if(list != null) {
            for(int i=0; i < list.length; i++) {
                String batchId = list[i].substring(filter.length(), list[i].length() - FILE_EXTENSION.length());

                try {
                    if(isClosed(host, batchId, merchant)) {
                        deleteBatch(host, batchId, merchant);
                    }
                } catch(Exception e) {
                    Log.e(e);
                    throw new NonCriticalException("cleanupArchivedBatches exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Throws if the batch file is missing or cannot be parsed.
     */
    protected boolean isClosed(String host, String batchId, String merchant) throws Exception {
        String filename = archive + host + "_batch_" + merchant + "_" + batchId + FILE_EXTENSION;
        Batch batch = restoreObject(Batch.class, filename);
        
        return batch.isClosed();
    }
    
    /**
     * The "_req_" suffix in the prefix keeps batch 3 from matching batch 31's files. Request
     * files, including their .bak copies since they share the prefix, are deleted before the batch
     * file itself.
     */
    protected void deleteBatch(String host, String batchId, String merchant) {
        String filename = host + "_batch_" + merchant + "_" + batchId + "_req_";
        String[] list = new com.codename1.io.File(archive).list(new RequestFilter(filename));
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                deleteObject(archive + list[i]);
            }
        }
        deleteObject(archive + host + "_batch_" + merchant + "_" + batchId + FILE_EXTENSION);
        if(replicator != null) {
            replicator.fireEvent("");
        }
    }

    /**
     * Copies each request file in the archive to name + ".bak", overwriting any earlier copy. A
     * file that fails to copy is logged and skipped, so one bad file does not stop the rest.
     */
    protected void backupPaymentFiles() {
        String [] list = new com.codename1.io.File(archive).list(new AnyRequestFilter());

        if (list != null) {
            for(int i=0; i < list.length; i++) {
                if (!list[i].endsWith(BACKUP_EXTENSION)) {
                    try {
                        Map map = restoreObject(Map.class, archive + list[i]);
                        saveObject(map, archive + list[i] + BACKUP_EXTENSION);
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * Accepts batch files with the given prefix and rejects request files.
     */
    protected class BatchFilter implements com.codename1.io.File.FilenameFilter {
        private final String filter;

        public BatchFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(filter) &&
                   !name.contains("_req_");
        }
    }

    /**
     * Accepts request files for the host and merchant, except those whose name starts with the
     * current batch id prefix.
     */
    protected class ArchiveReferenceFilter implements com.codename1.io.File.FilenameFilter {
        private final String host;
        private final String currentBatchId;
        private final String merchant;

        public ArchiveReferenceFilter(String host, String currentBatchId, String merchant) {
            this.host = host;
            this.currentBatchId = currentBatchId;
            this.merchant = merchant;
        }
        
        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(host + "_batch_" + merchant + "_") &&
                   !name.startsWith(host + "_batch_" + merchant + "_" + currentBatchId) &&
                   name.contains("_req_") &&
                   name.endsWith(FILE_EXTENSION);
        }
    }

    /**
     * Prefix match only, so batch files, request files and backups can all pass depending on the
     * prefix.
     */
    public class RequestFilter implements com.codename1.io.File.FilenameFilter {
        private final String filter;

        public RequestFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(filter);
        }
    }

    /**
     * Accepts request files for any host and merchant.
     */
    protected class AnyRequestFilter implements com.codename1.io.File.FilenameFilter {
        public AnyRequestFilter() {
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.contains("_batch_") &&
                   name.contains("_req_") &&
                   name.endsWith(FILE_EXTENSION);
        }
    }

    /**
     * Rebuilds merchant to open batch id from the archive. Open batch files are taken as they are.
     * Closed batch ids are collected per merchant. A batch whose fields cannot be read after it is
     * restored, and any request file that belongs to neither a closed batch nor the merchant's
     * open batch, is recorded as missing. Each missing batch then becomes the merchant's open
     * batch and gets a new batch file. A batch file that cannot be restored at all is logged and
     * skipped.
     */
    protected Hashtable<String, String> getBatches(String filter) throws Exception {
        String[] list = new com.codename1.io.File(archive).list(new BatchFilter(filter));
        Hashtable<String, String> batches = new Hashtable();
        Hashtable<String, TreeSet<String>> closedBatches = new Hashtable();
        Hashtable<String, String> missingBatches = new Hashtable();
        Batch batch;

        if(list != null) {
            for(int i=0; i < list.length; i++) {
                try {
                    batch = restoreObject(Batch.class, archive + list[i]);
                    try {
                        if(!batch.isClosed()) {
                            batches.put(batch.getMerchant(), batch.getId());
                            if(!batchNum.containsKey(batch.getMerchant())) {
                                // batchNum is seeded only when the merchant has no counter yet, so
                                // numbers loaded from settings win over the archive.
                                batchNum.put(batch.getMerchant(), Integer.valueOf(batch.getId()));
                            }
                        } else {
                            TreeSet ids = closedBatches.get(batch.getMerchant());
                            if(ids == null) {
                                ids = new TreeSet();
                                closedBatches.put(batch.getMerchant(), ids);
                            }
                            ids.add(batch.getId());
                        }
                    } catch(Exception e) {
                        // Reached when reading the restored batch fails, for example a non-numeric
                        // id in Integer.valueOf. The merchant and batch id are then parsed from
                        // the file name instead.
                        String merchant = getMerchant(list[i], filter);
                        String batchId = getBatchId(list[i], filter);
                        if(merchant != null &&
                           batchId != null) {

                            missingBatches.put(merchant, batchId);
                        }
                    }
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            String[] reqList = new com.codename1.io.File(archive).list(new RequestFilter(filter));
            if (reqList != null) {
                for (int i = 0; i < reqList.length; i++) {
                    // The prefix filter also matches batch files, so only names containing "_req_"
                    // are checked here.
                    if (reqList[i].contains("_req_")) {
                        String merchant = getMerchant(reqList[i], filter);
                        String batchId = getBatchId(reqList[i], filter);
                        if (merchant != null &&
                                batchId != null) {
                            TreeSet ids = closedBatches.get(merchant);
                            // For example, with open batch 4 and closed batches {2, 3} for
                            // merchant M1, a request file for batch 5 marks 5 as missing; it later
                            // replaces 4 as M1's open batch. When a merchant has several such
                            // batches, the last one seen wins.
                            if ((ids == null || !ids.contains(batchId)) &&
                                    !batchId.equals(batches.get(merchant))) {
                                missingBatches.put(merchant, batchId);
                            }
                        }
                    }
                }
            }

            for(String merchant : missingBatches.keySet()) {
                String batchId = missingBatches.get(merchant);
                batches.put(merchant, batchId);
                if(!batchNum.containsKey(merchant)) {
                    batchNum.put(merchant, Integer.valueOf(batchId));
                }
                // The Hashtable cast selects the Map overload, and the null config gives the
                // recreated batch an empty serial.
                saveBatch(hostName, batchId, merchant, (Hashtable)null);
            }
        }

        return batches;
    }

    /**
     * Returns the text between the filter and the next "_": with filter "h_batch_",
     * "h_batch_M1_3.phn" gives "M1". It returns null when there is no further "_".
     */
    private String getMerchant(String fileName, String filter) {
        String merchant = null;
        String tmp = fileName.substring(filter.length());

        if(tmp.contains("_")) {
            merchant = tmp.substring(0, tmp.indexOf("_"));
        }

        return merchant;
    }

    /**
     * Takes the segment after the merchant up to the next "_" for request files, or up to "." for
     * batch files. Both "h_batch_M1_3_req_7.phn" and "h_batch_M1_3.phn" give "3", and the result
     * is null when neither delimiter follows.
     */
    private String getBatchId(String fileName, String filter) {
        String merchant = null;
        String batchId = null;
        String tmp = fileName.substring(filter.length());

        if(tmp.contains("_")) {
            merchant = tmp.substring(0, tmp.indexOf("_"));
            tmp = tmp.substring(merchant.length() + 1);
            if(tmp.contains("_")) {
                batchId = tmp.substring(0, tmp.indexOf("_"));
            } else if(tmp.contains(".")) {
                batchId = tmp.substring(0, tmp.indexOf("."));
            }
        }

        return batchId;
    }
    
    /**
     * The stored checksum is compared only when it is present and non-empty, so files saved
     * without one load normally. A mismatch throws before the message is changed.
     */
    protected void load(Message message, String filename, boolean checkSelnotoChecksum) throws Exception {
        Map map = restoreObject(Map.class, filename);

        if(checkSelnotoChecksum) {
            String selnotoChecksum = encryptData(getSynchronousKey());

            if(map.get("selnotoChecksum") != null &&
               ((String)map.get("selnotoChecksum")).length() != 0 &&
               !selnotoChecksum.equals((String)map.get("selnotoChecksum"))) {
                
                throw new IOException("selnotoChecksum mismatch.");
            }
        }
        readMessage((Map)map.get("message"), message);
    }

    /**
     * Reverses writeMessage. Metadata is created by reflection only when the message has none,
     * which requires "type" to name a loadable class with a public no-argument constructor. Field
     * values of types other than the five handled are skipped.
     */
    protected void readMessage(Map map, Message message) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        String type = factory.getString(map, "type");
        ArrayList<Map<String, Object>> fields = (ArrayList)map.get("fields");
        ArrayList<Map> messages = (ArrayList)map.get("messages");
        
        if(message.getMetaData() == null) {
            message.setMetaData((MetaData)Class.forName(type).newInstance());
        }

        if(fields != null) {
            for(Map<String, Object> field : fields) {
                String t = (String)field.get("type");
                Object value = field.get("value");
                if (value instanceof String) {
                    message.setString(t, (String)value);
                } else if (value instanceof Integer) {
                    message.setInt(t, ((Integer)value).intValue());
                } else if (value instanceof Short) {
                    message.setShort(t, ((Short)value).shortValue());
                } else if (value instanceof Long) {
                    message.setLong(t, ((Long)value).longValue());
                } else if (value instanceof Boolean) {
                    message.setBoolean(t, ((Boolean)value).booleanValue());
                }
            }
        }
        if(messages != null) {
            for(Map m : messages) {
                // Each child is rebuilt into a new MessageAdapter and appended in stored order.
                MessageAdapter child = new MessageAdapter();
                readMessage(m, child);
                message.addMessage(child);
            }
        }
    }

    /**
     * Merchants with a null or empty mid are ignored, and null stored values leave the current
     * counter as it is. Entries already in memory for merchants absent from the file are kept.
     */
    protected synchronized void loadSettings(String settings) throws Exception {
        Host host = restoreObject(Host.class, archive + settings);

        if(host.getMerchants() != null) {
            for(Merchant merchant : host.getMerchants()) {
                String MID = null;
                if(merchant.getMid() != null &&
                   !merchant.getMid().isEmpty()) {
                    MID = merchant.getMid();
                }
                if(MID != null) {
                    if(merchant.getLastReference() != null) {
                        refNum.put(MID, merchant.getLastReference());
                    }
                    if(merchant.getLastBatch() != null) {
                        batchNum.put(MID, merchant.getLastBatch());
                    }
                }
            }
        }
    }

    /**
     * Works as read-modify-write: the existing settings file is read, or a new Host is used when
     * it cannot be read, and each merchant in batchNum is updated or appended. Only merchants with
     * a batchNum entry are written, so a merchant with only a refNum entry is not saved. Nothing
     * happens when settings is null.
     */
    protected synchronized void saveSettings(String settings) throws Exception {
        if(settings != null) {
            Host host = null;
            try {
                host = restoreObject(Host.class, archive + settings);
            } catch(Exception e) {
                host = new Host();
            }
            for(Enumeration k = batchNum.keys(); k.hasMoreElements();) {
                String mid = (String)k.nextElement();
                Integer rn = refNum.get(mid);
                Integer bn = batchNum.get(mid);
                boolean found = false;
                // The labelled block lets the search stop at the first merchant whose mid matches.
                loop: {
                    if(host.getMerchants() != null &&
                       !host.getMerchants().isEmpty()) {
                        for(Merchant merchant : host.getMerchants()) {
                            if(merchant.getMid() != null &&
                               merchant.getMid().equals(mid)) {
                                if(rn != null) {
                                    merchant.setLastReference(rn);
                                }
                                merchant.setLastBatch(bn);
                                found = true;
                                break loop;
                            }
                        }
                    }
                }
                // A merchant id not yet in the file gets a new Merchant entry.
                if(!found) {
                    Merchant merchant = new Merchant();
                    if(host.getMerchants() == null) {
                        host.setMerchants(new ArrayList());
                    }
                    host.getMerchants().add(merchant);
                    merchant.setMid(mid);
                    if(rn != null) {
                        merchant.setLastReference(rn);
                    }
                    merchant.setLastBatch(bn);
                }
            }
            saveObject(host, archive + settings);
            if(replicator != null) {
                replicator.fireEvent(archive + settings);
            }
        }
    }

    protected String newBatchId(String settings, String merchant) throws Exception {
        return newBatchId(settings, merchant, MAX_BATCH_ID);
    }
    
    /**
     * Only an exact match with maxBatchId wraps. A merchant with no counter starts at 0 and gets
     * "1", and a merchant at 9999 with the default maximum also gets "1". The counter is saved
     * before the id is returned.
     */
    protected String newBatchId(String settings, String merchant, int maxBatchId) throws Exception {
        synchronized(batchNum) {
            int b = batchNum.get(merchant) == null ? 0 : batchNum.get(merchant).intValue();
            if(b == maxBatchId) {
                b = 0;
            }
            batchNum.put(merchant, ++b);
            saveSettings(settings);

            return Long.toString(b);
        }
    }

    /**
     * "5" gives "4" and "1" gives "9999". A non-numeric id throws NumberFormatException.
     */
    protected String prevBatchId(String batchId) {
        int prevBatchId = Integer.parseInt(batchId);

        if(--prevBatchId == 0) {
            prevBatchId = MAX_BATCH_ID;
        }

        return Integer.toString(prevBatchId);
    }

    protected int getReferenceNumber(String settings, String host, String batchId, String merchant) throws Exception {
        return getReferenceNumber(settings, host, batchId, merchant, true, MAX_REFERENCE_NUMBER);
    }

    protected int getReferenceNumber(String settings, String host, String batchId, String merchant, boolean checkFileName) throws Exception {
        return getReferenceNumber(settings, host, batchId, merchant, checkFileName, MAX_REFERENCE_NUMBER);
    }
    
    /**
     * Starts from the stored counter or, when there is none, from the highest request number
     * already in this batch. Each step goes up by one and wraps to 1 once the counter reaches
     * maxReferenceNumber. With checkFileName set, numbers whose request file exists are skipped.
     * For example, at 9998 with file 9999 present, 9999 is skipped and 1 is returned. Coming back
     * to the start value throws, and every number tried is written to refNum.
     */
    protected int getReferenceNumber(String settings, String host, String batchId, String merchant, boolean checkFileName, int maxReferenceNumber) throws Exception {
        synchronized(refNum) {
            boolean found = false;
            int current = refNum.get(merchant) == null ? getCurrentMaxReferenceNumber(batchId, merchant) : refNum.get(merchant).intValue();
            int r = current;

            // Without checkFileName, found turns true after one step, so the loop runs once; with
            // it, the loop continues until a number with no file clears checkFileName.
            while(checkFileName || !found) {
                if(r >= maxReferenceNumber) {
                    r = 0;
                }
                refNum.put(merchant, ++r);

                if(r == current) {
                    throw new Exception("Reached maximum number of " + maxReferenceNumber + " transactions supported by the host. Please close store before processing any additional transactions.");
                }
                if(checkFileName) {
                    String filename = archive + host + "_batch_" + merchant + "_" + batchId + "_req_" + r + FILE_EXTENSION;
                    if(!exists(filename)) {
                        found = true;
                        checkFileName = false;
                    }
                } else {
                    found = true;
                }
            }
            saveSettings(settings);

            return r;
        }
    }

    /**
     * Parses the reference from each request file name for the batch, skipping .bak files:
     * "h_batch_M1_3_req_7.phn" gives 7. It returns 0 when there are no files, and a non-numeric
     * reference throws NumberFormatException.
     */
    protected int getCurrentMaxReferenceNumber(String batchId, String merchant) throws Exception {
        String prefix = hostName + "_batch_" + merchant + "_" + batchId + "_req_";
        com.codename1.io.File file = new com.codename1.io.File(archive);
        String[] list = file.list(new RequestFilter(prefix));
        int max = 0;

        if (list != null) {
            for(int i=0; i < list.length; i++) {
                if(!list[i].endsWith(BACKUP_EXTENSION)) {
                    max = Math.max(max, Integer.parseInt(list[i].substring(prefix.length(), list[i].length() - FILE_EXTENSION.length())));
                }
            }
        }

        return max;
    }

    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        validate(signature, config, true);
    }

    /**
     * Accepts only signatures whose master public key equals this device's key in both modulus and
     * exponent; any other key throws PublicKeyMismatchException. When trustedHostNames requires
     * it, the terminal's signature is checked against its public key and host address. The
     * keystore password lookup is then made only to confirm it works, and its failure is logged
     * and rethrown.
     */
    public void validate(Signature signature, Map<String, String> config, boolean checkKeyStorePassword) throws Exception {
        if(!isMaster()) {
            throw new Exception("Wrong PaymentHandler. Use Master PaymentHandler");
        }

        RSAKeyParameters publicKey = signature.getPublicKey();
        RSAKeyParameters masterPublicKey = signature.getMasterPublicKey();

        if(masterPublicKey.getModulus().equals(Security.getInstance().getPublicKey().getModulus()) &&
           masterPublicKey.getExponent().equals(Security.getInstance().getPublicKey().getExponent())) {

            if(trustedHostNames.verifySignature() &&
               !Security.getInstance().verifySignature(Base64.decode(signature.getEncoded().getBytes()), publicKey, signature.getHostAddress(), trustedHostNames)) {
                
                throw new Exception("Terminal not authorized to process transactions.");
            }
            if(checkKeyStorePassword) {
                try {
                    keyStoreManager.getKeyStorePassword();
                } catch(KeyStoreManagerException t) {
                    Log.e(t);
                    throw t;
                }
            }
        } else {
            throw new PublicKeyMismatchException();
        }
    }

    @Override
    public int getApprovalLength() {
        return 6;
    }

    /**
     * null stays null and an empty array gives "" without decrypting; other input is decrypted
     * with Security and decoded as UTF-8. decryptClientDataToBytes follows the same rules but
     * returns bytes.
     */
    protected String decryptClientDataToString(byte[] data) throws Exception {
        return data == null ? null : data.length == 0 ? "" : new String(Security.getInstance().decrypt(data), "UTF8");
    }

    protected byte[] decryptClientDataToBytes(byte[] data) throws Exception {
        return data == null ? null : data.length == 0 ? data : Security.getInstance().decrypt(data);
    }

    /**
     * String.getBytes uses the platform default charset.
     */
    protected String encryptData(String data) throws Exception {
        return encryptData(data.getBytes());
    }

    /**
     * The key is fetched from the keystore on every call using the keystore manager's file name,
     * passwords and alias, and the encrypted bytes are returned as a Base64 string.
     * decryptDataToBytes reverses this.
     */
    protected String encryptData(byte[] data) throws Exception {
        Security security = Security.getInstance();
        return new String(Base64.encode(Security.encrypt(security.getSynchronousKey(keyStoreManager.getKeyStoreFilename(), keyStoreManager.getKeyStorePassword(), keyStoreManager.getKeyAlias(), keyStoreManager.getKeyPassword()), data)));
    }

    protected String decryptDataToString(String data) throws Exception {
        // trim strips characters up to U+0020 from both ends, including trailing zero bytes in the
        // decrypted data.
        return new String(decryptDataToBytes(data)).trim();
    }

    protected byte[] decryptDataToBytes(String data) throws Exception {
        Security security = Security.getInstance();
        return Security.decrypt(security.getSynchronousKey(keyStoreManager.getKeyStoreFilename(), keyStoreManager.getKeyStorePassword(), keyStoreManager.getKeyAlias(), keyStoreManager.getKeyPassword()), Base64.decode(data.getBytes()));
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Declared as an inner class, so an instance needs an enclosing handler.
     */
    public class BatchNotFoundException extends Exception {
        public BatchNotFoundException(String message) {
            super(message);
        }
    }
    
    @Override
    public boolean supportsIncrementalAuth() {
        return false;
    }

     /**
      * Writes the object's storage form, produced by write(factory, true), as JSON through the Map
      * overload.
      */
     public void saveObject(Mappable mappable, String filename) throws IOException {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);

        saveObject(mappable.write(factory, true), filename);
    }
    
    /**
     * Adds the app home path unless the name already starts with it, so "./archive/x.phn" becomes
     * home + "./archive/x.phn".
     */
    protected String getFullPath(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return filename.startsWith(fileSystemStorage.getAppHomePath()) ? filename : fileSystemStorage.getAppHomePath() + filename;
    }

    /**
     * The map is written as JSON text with platform-default bytes, replacing any existing file,
     * and try-with-resources closes the stream even when writing fails.
     */
    public void saveObject(Map map, String filename) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        try(OutputStream outputStream = fileSystemStorage.openOutputStream(getFullPath(filename))) {
            outputStream.write(Result.fromContent(map).toString().getBytes());
            outputStream.flush();
        }
    }
    
    @SuppressWarnings("unchecked")
    public <T> T restoreObject(Class<T> type, String filename) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        try (InputStream inputStream = fileSystemStorage.openInputStream(getFullPath(filename))) {
            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
            Map<String, Object> result = jsonParser.parseJSON(new InputStreamReader(inputStream));

            if (Map.class.isAssignableFrom(type)) {
                return (T) result;
            } else {
                return factory.create(type, result);
            }
        }
    }
    
    public void deleteObject(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        fileSystemStorage.delete(getFullPath(filename));
    }
    
    /**
     * Only the source gets getFullPath; the destination is passed to rename as given.
     */
    private void renameFile(String source, String destination)  throws Exception {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        fileSystemStorage.rename(getFullPath(source), destination);
    }
    
    /**
     * Renames the file to its .bak name; restoreBackup renames it back, and deleteBackup removes
     * the copy and only logs a failure.
     */
    public void backup(String filename) throws Exception {
        renameFile(filename, filename + BACKUP_EXTENSION);
    }

    public void restoreBackup(String filename) throws Exception {
        renameFile(filename + BACKUP_EXTENSION, filename);
    }

    public void deleteBackup(String filename) {
        try {
            deleteObject(filename + BACKUP_EXTENSION);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    public boolean hasBackup(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        return fileSystemStorage.exists(getFullPath(filename) + BACKUP_EXTENSION);
    }

    public boolean exists(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        return fileSystemStorage.exists(getFullPath(filename));
    }

    /**
     * Returns the raw bytes of the same keystore-derived key that encryptData uses.
     */
    public byte[] getSynchronousKey() throws Exception {

        return Security.getInstance().getSynchronousKey(keyStoreManager.getKeyStoreFilename(), keyStoreManager.getKeyStorePassword(), keyStoreManager.getKeyAlias(), keyStoreManager.getKeyPassword()).getKey();
    }
    
    /**
     * Converts the archive directory under the app home path into a native file system path.
     */
    public String getArchivePath() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        
        return Storage.getNativePath(fileSystemStorage.getAppHomePath() + archive);
    }
    
    /**
     * A mappable item that carries a name, a subtotal and a tax amount. read and write use the
     * same three keys, each after the superclass has handled its own fields.
     */
    public static class ParentGroupItem extends MappableAdapter {
        protected String name;
        protected long subTotal;
        protected long tax;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);

            setName(factory.getString(map, "name"));
            setSubTotal(factory.getLong(map, "subTotal"));
            setTax(factory.getLong(map, "tax"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);

            factory.put(map, "name", getName());
            factory.put(map, "subTotal", getSubTotal());
            factory.put(map, "tax", getTax());

            return map;
        }
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public void setSubTotal(long subTotal) {
            this.subTotal = subTotal;
        }

        public long getTax() {
            return tax;
        }

        public void setTax(long tax) {
            this.tax = tax;
        }
    }
}
