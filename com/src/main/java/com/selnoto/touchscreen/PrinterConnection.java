/*
 * Opens an input and output stream pair to a receipt printer, chosen by connection type. COM, LPT
 * and USB ports use the native layer, TCP/IP uses either the native layer or an async socket, and
 * PAX devices get in-memory streams. connect takes a write lock on the "type/params" string and
 * close releases it, so every connect must be followed by close, even when connect throws. While
 * caching is on, native port connections are kept in a static table under that string, and later
 * instances reuse their streams. getPrinter picks the printer driver from the same string.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.PAXPrinter;
import com.selnoto.device.PAXPrinterBluetooth;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

public class PrinterConnection {
    
    /**
     * Per-connection-string locks shared by all instances, taken in connect and released in close.
     */
    private static ObjectSafe connectionSafe = new ObjectSafe();
    /**
     * Maps a "type/params" string to the instance whose native connection is kept open for reuse;
     * it is only filled while cacheConnections is true.
     */
    private static Hashtable cache = new Hashtable();
    private static boolean cacheConnections = false;
    
    protected Socket socket = null;
    protected InputStream in = null;
    protected OutputStream out = null;
    protected String connectString = null;
    protected com.selnoto.one.device.PrinterConnection nativePrinterConnection;
    protected boolean timedOut = false;

    /**
     * Switching caching from on to off closes each cached connection and empties the table; any
     * other switch only stores the flag. The flag is already false when close runs, so close
     * treats each entry as not kept and really shuts it.
     */
    public static void setCacheConnections(boolean cache) {
        boolean clearCache = PrinterConnection.cacheConnections && !cache;
        PrinterConnection.cacheConnections = cache;
        if (clearCache) {
            Iterator iter = PrinterConnection.cache.values().iterator();
            while (iter.hasNext()) {
                PrinterConnection printerConnection = (PrinterConnection)iter.next();
                try {
                    printerConnection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            PrinterConnection.cache.clear();
        }
    }

    public static boolean isCacheConnections() {
        return cacheConnections;
    }
    
    public void connect(String connType, String params) throws Exception {
        connect(connType, params, new Status());
    }
    
    public void connect(String connType, String params, Status status) throws Exception {
        // This string is both the lock key and the cache key. For example, type "TCP/IP" with
        // params "a.b:9101" gives "TCP/IP/a.b:9101".
        connectString = connType + "/" + params;
        Log.p("ConnectionString: " + connectString);
        PrinterConnection printerConnection = null;
        // The lock is taken before any connection attempt, so it stays held even if connect throws
        // below until close is called.
        connectionSafe.lockWriteLock(connectString);
        // If we are caching and is not an usb port then get the pool of connection strings otherwise we get the native printer connection.
        if (cacheConnections && !connType.startsWith("USB")) {
            // A hit copies only the streams and leaves nativePrinterConnection null, which later
            // makes close leave the shared streams open.
            printerConnection = (PrinterConnection)cache.get(connectString);
            if (printerConnection != null) {
                in = printerConnection.in;
                out = printerConnection.out;
            }
        }

        if (printerConnection == null) {
            // For port types the native layer does the work. If it reports no support, nothing is
            // opened and both streams stay null.
            if (connType.startsWith("COM") || connType.startsWith("LPT") || connType.startsWith("USB")) {
                nativePrinterConnection = NativeLookup.create(com.selnoto.one.device.PrinterConnection.class);
                if (nativePrinterConnection.isSupported()) {
                    if (!nativePrinterConnection.connect(connType, params)) {
                        throw new Exception("Connection failed to: " + connectString);
                    }
                    in = new NativeInputStream(nativePrinterConnection);
                    out = new NativeOutputStream(nativePrinterConnection);
                    // Only this branch fills the cache, so TCP/IP and PAX connections are never
                    // reused. USB entries are stored, but the lookup above skips USB types, so
                    // each USB connect opens a fresh connection.
                    if (cacheConnections) {
                        cache.put(connType + "/" + params, this);
                    }
                }
            } else if (connType.equals("TCP/IP")){

                nativePrinterConnection = NativeLookup.create(com.selnoto.one.device.PrinterConnection.class);

                // params take the form "host" or "host:port".
                int portPos = params.indexOf(":");
                // connTimeout is only used by the socket fallback below, and values under 2000 are
                // raised to 2000.
                int connTimeout = Configuration.getPrinterSocketConnectTimeout();
                if (connTimeout < 2000) {
                    connTimeout = 2000;
                }
                String host;
                int port;

                // Without a colon the port is 9100. For example, "a.b:9101" gives host "a.b" and
                // port 9101, while "a.b" alone gives port 9100.
                if (portPos == -1) {
                    host = params.substring(0);
                    port = 9100;
                } else {
                    host = params.substring(0, portPos);
                    port = Integer.parseInt(params.substring(portPos + 1));
                }
                
                // A host with no dot is taken as a terminal id and replaced by that terminal's
                // network name; for example, "12" becomes terminal 12's name. A non-numeric value
                // or an unknown terminal is logged and rethrown.
                if (host.indexOf(".") == -1) {
                    try {
                        host = Manager.getStore().getTerminal(Long.parseLong(host)).getNetworkName();
                    } catch(Exception e) {
                        Log.e(e);
                        throw e;
                    }
                }

                if (nativePrinterConnection.isSupported()) {
                    if (!nativePrinterConnection.connect(connType, host + ":" + port)) {
                        throw new Exception("Connection timeout to: " + host + ":" + port);
                    }
                    in = new NativeInputStream(nativePrinterConnection);
                    out = new NativeOutputStream(nativePrinterConnection);
                } else {
                    // Used when the native layer has no TCP/IP support.
                    socket = new Socket(connTimeout);
                    // The monitor is held while the async connect starts, and the callbacks are
                    // synchronized on the same socket. They therefore cannot call notify before
                    // wait releases the monitor, so a fast callback is never missed.
                    synchronized(socket) {
                        com.codename1.io.Socket.connect(host, port, socket);
                        socket.wait();
                    }
                    // A failed connect leaves in and out null through connectionError. The socket
                    // is dropped and the failure is raised.
                    if (!socket.isConnected()) {
                        socket = null;
                        throw new Exception("Connection timeout to: " + host + ":" + port);
                    }
                }
            } else if (connType.equals("PAX") || connType.equals("PAX_BT")){
                Log.p("PAX PrinterConnection");
                in = new ByteArrayInputStream(new byte[0]);
                out = new ByteArrayOutputStream();
            }
        }
    }

    /**
     * With caching on, cached native connections and streams stay open for reuse, but a socket is always
     * closed. The lock is released in finally even if flushing fails.
     */
    public void close() throws Exception {
        try {
            // The connection stays open only while caching is on, and then only for an instance
            // without its own native handle (a cache hit or a PAX connection) or for the instance
            // stored in the cache. For example, with caching on, a second connect to the same COM
            // string reuses the streams, and its close leaves them open; an uncached native TCP/IP
            // instance is closed.
            boolean keepOpen = cacheConnections
                    && (nativePrinterConnection == null || cache.get(connectString) == this);
            if (!keepOpen && nativePrinterConnection != null) {
                nativePrinterConnection.close();
            }
            if (!keepOpen || socket != null) {
                // Socket.close closes the input and clears both streams itself, so only a flush is
                // needed before it.
                if (socket != null) {
                    out.flush();
                    socket.close();
                } else {
                    // Output is flushed before closing so that buffered bytes reach the printer.
                    if (out != null) {
                        out.flush();
                        out.close();
                        out = null;
                    }
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                }
            }

            if (socket != null) {
                socket = null;
            }

        } finally {
            // connectString is null only when connect never ran, in which case no lock was taken.
            if (connectString != null) {
                connectionSafe.unlockWriteLock(connectString);
            }
        }
    }
    
    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    public String getConnectionString() {
        return connectString;
    }
    
    /**
     * PAX_BT is tested first because a "PAX_BT/..." string also starts with "PAX". Everything
     * else, including an instance that never connected, gets the EpsonT88 driver.
     */
    public com.selnoto.device.Printer getPrinter() {
        com.selnoto.device.Printer printer;
        
        if (connectString != null && connectString.startsWith("PAX_BT"))
            printer = new PAXPrinterBluetooth();
        else if (connectString != null && connectString.startsWith("PAX"))
            printer = new PAXPrinter();
        else
            printer = new EpsonT88();
        
        return printer;
    }

    //
    // Class used to handle an async socket connection.
    //
    class Socket extends SocketConnection {

        public Socket(int connectTimeout) {
            super(connectTimeout);
        }

        /**
         * Both callbacks set the outer in and out and wake the thread waiting in connect. On error
         * the streams are null, and connect then detects the failure through isConnected.
         */
        public synchronized void connectionError(int errorCode, String message) {
            in = null;
            out = null;
            notify();
        }

        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            in = is;
            out = os;
            notify();
        }

        /**
         * Closes only the input, then clears both streams. The outer close flushes the output
         * before calling this.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    in.close();
                } catch(IOException e) {
                    Log.e(e);
                }
                in = null;
                out = null;
            }
        }
    }
    
    /**
     * Adapts the native connection's single-byte reads and available count to InputStream.
     */
    class NativeInputStream extends InputStream {

        com.selnoto.one.device.PrinterConnection printerConnection;
        
        public NativeInputStream(com.selnoto.one.device.PrinterConnection printerConnection) {
            this.printerConnection = printerConnection;
        }
        
        public int read() throws IOException {
            return printerConnection.read();
        }

        public int available() throws IOException {
            return printerConnection.available();
        }
    }

    /**
     * Adapts native single-byte writes. A false result from the native write becomes an
     * IOException, so a failed print surfaces to the caller.
     */
    class NativeOutputStream extends OutputStream {

        com.selnoto.one.device.PrinterConnection printerConnection;
        
        public NativeOutputStream(com.selnoto.one.device.PrinterConnection printerConnection) {
            this.printerConnection = printerConnection;
        }
   
        public void write(int b) throws IOException {
            if (!printerConnection.write(b)) {
                throw new IOException();
            }
        }
        
    }
}
