/*
 * Parses a terminal reply from a byte stream into a field table and serves typed lookups from it.
 * read(InputStream) splits the bytes into records and stores the status, the keyed fields and, for
 * multi-transaction replies, a chain of linked tables under "MULTI_TRAN_NEXT". Each byte comes
 * through read(InputStream, int), which runs the blocking read on a shared background thread so
 * that a wait can time out.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Response implements com.selnoto.host.Response {
    
    /**
     * One thread shared by every Response, so reads from all instances run on it in turn.
     */
    protected static final EasyThread easyThread = EasyThread.start("Ingenico Response");
    /**
     * Static, so the waits and notifications of all instances go through one monitor.
     */
    protected static final Object lock = new Object();
    
    private boolean wasNull = false;
    private final Hashtable<String, Object> fields = new Hashtable(20);
    private IOException exception = null;
    private int read = -1;
    // A byte read still running, or finished but not yet returned, is kept for this response's
    // next call; a task left over from another response cannot hand its byte here.
    private boolean pending = false;
    /**
     * Set by the background task once pendingRead or pendingException holds its outcome, and
     * cleared by the call that takes it.
     */
    private boolean ready = false;
    private int pendingRead = -1;
    private IOException pendingException = null;
    
    protected static final int RESPONSE_DELAY = 2000;
    protected static final int MAX_RESPONSE_DELAY = 30000;    
    
    public Response() {
    }    
        
    public Response(Hashtable hostData) {
        this();
        fields.putAll(hostData);
    }
    
    public Enumeration getFields() {
        return fields.keys();
    }
    
    /**
     * A missing key gives "" (the numeric getters give 0) and sets wasNull; a non-numeric value
     * makes the numeric getters throw NumberFormatException.
     */
    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }
    
    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    
    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * The int becomes plain decimal text, so 1 looks up "1", not "001".
     */
    public String getString(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }
    
    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }
    
    
    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
 
    public boolean wasNull() {
        return wasNull;
    }
    
    public MetaData getMetaData() {
        return null;
    }
    
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int byteRead = 0;
        boolean multiTran = false;
        Hashtable<String, Object> currentFields = fields;
        String lastField = null;
        boolean firstRead = true;
        while(byteRead != -1) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            // Bytes 28, 27 and 0x11 end a record. Until the first data byte arrives, each read
            // waits without limit; after that it waits 100 ms. A -1 from a timeout or from end of
            // stream ends parsing.
            while((byteRead = read(in, firstRead ? -1 : 100)) != 28 && byteRead != 27 && byteRead != 0x11 && byteRead != -1) {
                firstRead = false;
                value.write(byteRead);
            }
            String record = new String(value.toByteArray());
            // For example, "001" gives status "00" and flag "1", which turns multi-transaction
            // mode on; records of under three characters are dropped.
            if(record.length() == 3) {
                String transactionStatus = record.substring(0, 2);
                String multiTranFlag = record.substring(2);
                multiTran = multiTranFlag.equals("1");
                currentFields.put("TRANSACTION_STATUS", transactionStatus);
                currentFields.put("MULTI_TRAN_FLAG", multiTranFlag);
            } else if(record.length() > 3) {
                // A repeated field 100 starts the next transaction, whose status and flag end the
                // previous field: "12345001" becomes "12345", with status "00" and flag "1".
                if(multiTran && record.startsWith("100") && currentFields.containsKey("100")) {
                    Hashtable<String, Object> nextFields = new Hashtable();
                    String lastFieldValue = (String)currentFields.get(lastField);
                    String transactionStatus = lastFieldValue.substring(lastFieldValue.length() - 3).substring(0, 2);
                    String multiTranFlag = lastFieldValue.substring(lastFieldValue.length() - 3).substring(2);
                    currentFields.put(lastField, lastFieldValue.substring(0, lastFieldValue.length() - 3));
                    currentFields.put("MULTI_TRAN_NEXT", nextFields);
                    currentFields = nextFields;
                    multiTran = multiTranFlag.equals("1");
                    currentFields.put("TRANSACTION_STATUS", transactionStatus);
                    currentFields.put("MULTI_TRAN_FLAG", multiTranFlag);                                        
                }                
                // The key is the first three characters: "100ABC" stores "ABC" under "100".
                currentFields.put(record.substring(0, 3), record.substring(3));
                lastField = record.substring(0, 3);
            }
        }
    }
    
    /**
     * Returns only the first linked transaction, or null; later ones hang under its own
     * MULTI_TRAN_NEXT key.
     */
    public Map<String, Object> getMultiTranNext() {
        return (Map)fields.get("MULTI_TRAN_NEXT");
    }
    
    /**
     * Returns one byte, or -1 if the timeout passes first (-1 waits without limit, 0 does not wait
     * at all). A byte that arrives late is kept for this response's next call rather than starting
     * a new read.
     */
    public int read(InputStream in, int timeout) throws IOException {
        synchronized(lock) {
            read = -1;
            if(!pending && !ready) {
                pending = true;
                easyThread.run(() ->  {
                    int r = -1;
                    IOException ex = null;
                    try {
                        r = in.read();
                    } catch (IOException e) {
                        ex = e;
                    }
                    synchronized(lock) {
                        pendingRead = r;
                        pendingException = ex;
                        pending = false;
                        ready = true;
                        lock.notifyAll();
                    }
                });   
            }
            try {
                long end = System.currentTimeMillis() + timeout;
                long left = timeout;
                // Other responses' tasks can wake this wait, so the time left is recomputed each
                // time.
                while(!ready && left != 0) {
                    if(timeout == -1) {
                        lock.wait();
                    } else {
                        lock.wait(left);
                        left = Math.max(0, end - System.currentTimeMillis());
                    }
                }
            } catch(InterruptedException ie) {
                Log.e(ie);
            }
            // Takes the finished result; a stored exception is thrown by this call and by each
            // later one.
            if(ready) {
                ready = false;
                read = pendingRead;
                if(pendingException != null) {
                    exception = pendingException;
                    pendingException = null;
                }
            }
            if(exception != null) {
                throw exception;
            }
            return read;
        }
    }
    
}
