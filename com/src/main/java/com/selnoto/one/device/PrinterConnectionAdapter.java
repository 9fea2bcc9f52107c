/*
 * Opens a byte stream to a printer over TCP/IP, a serial or parallel port, or a named print
 * service, and tears it down in close. connect parses the type and parameter strings, takes a
 * write lock keyed by 'type/params' and fills the instance's in/out fields. close releases that
 * lock in its finally block, so each connect must be followed by close on the same instance. For a
 * print service, writes only fill a memory buffer, which close submits as one print job and waits
 * on through Monitor. A static cache can keep serial and parallel ports open across connections.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.SerialPort;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DocumentName;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.attribute.standard.Severity;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

public class PrinterConnectionAdapter {

    /**
     * Keyed by connectString: connect locks the key and close unlocks it in its finally block.
     */
    private static ObjectSafe connectionSafe = new ObjectSafe();
    /**
     * Adapters keyed by 'type/params'. Only COM and LPT connections are ever stored, and only
     * while cacheConnections is true.
     */
    private static Hashtable<String, PrinterConnectionAdapter> cache = new Hashtable<String, PrinterConnectionAdapter>();
    private static boolean cacheConnections = false;

    /**
     * Switching caching from on to off closes every cached adapter, logging rather than
     * propagating any failure, then empties the map. Turning it on, or setting the same value
     * again, only stores the flag.
     */
    public static void setCacheConnections(boolean cache) {
        boolean clearCache = cacheConnections && !cache;
        cacheConnections = cache;
        if (clearCache) {
            Iterator<PrinterConnectionAdapter> iter = PrinterConnectionAdapter.cache.values().iterator();
            while (iter.hasNext()) {
                PrinterConnectionAdapter printerConnection = iter.next();
                try {
                    printerConnection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            PrinterConnectionAdapter.cache.clear();
        }
    }

    public static boolean isCacheConnections() {
        return cacheConnections;
    }

    /**
     * Connection state that connect fills and close releases. The port fields hold javax.comm
     * objects and are cast at each use.
     */
    Object identifier = null;
    Object serialPort = null;
    Object parallelPort = null;
    Object commPort = null;
    Socket socket = null;
    PrintService printService = null;
    InputStream in = null;
    OutputStream out = null;
    /**
     * The 'type/params' key for the lock and the cache, e.g. 'COM/3:9600'. It stays null until
     * connect runs, which lets close skip unlocking.
     */
    String connectString = null;

    public void connect(String connType, String params) throws Exception {
        connect(connType, params, new Status());
    }

    public void connect(String connType, String params, Status status) throws Exception {
        connectString = connType + "/" + params;
        Log.p("Connecting to " + connectString);
        PrinterConnectionAdapter printerConnection = null;
        // The lock is taken before any I/O and is not released here. Only close releases it, so
        // close must run even after connect fails.
        connectionSafe.lockWriteLock(connectString);
        // USB connections always build a new buffer. A cache hit reuses the cached adapter's port
        // objects and streams, but not its socket or print service.
        if (cacheConnections && ! connType.startsWith("USB")) {
            printerConnection = cache.get(connectString);
            if (printerConnection != null) {
                identifier = printerConnection.identifier;
                serialPort = printerConnection.serialPort;
                parallelPort = printerConnection.parallelPort;
                commPort = printerConnection.commPort;
                in = printerConnection.in;
                out = printerConnection.out;
            }
        }

        // Reached on a cache miss, with caching off, or for USB and TCP/IP types, which are never
        // put into the cache.
        if (printerConnection == null) {
            if (connType.equals("TCP/IP")) {
                // Params are 'host' or 'host:port'. For example, 'printer1:9101' gives host
                // 'printer1' and port 9101, while 'printer1' alone uses port 9100.
                int portPos = params.indexOf(":");
                int connTimeout = Configuration.getPrinterSocketConnectTimeout();
                int readTimeout = Configuration.getPrinterSocketReadTimeout();
                String host;
                int port;
                if (portPos == -1) {
                    host = params.substring(0);
                    port = 9100;
                } else {
                    host = params.substring(0, portPos);
                    port = Integer.parseInt(params.substring(portPos + 1));
                }
                // NO_PROXY makes the socket connect directly even if a default proxy is set. The
                // connect timeout bounds the handshake, and SO_TIMEOUT bounds each blocking read.
                socket = new Socket(Proxy.NO_PROXY);
                socket.connect(new InetSocketAddress(host, port), connTimeout);
                socket.setSoTimeout(readTimeout);
                out = socket.getOutputStream();
                in = socket.getInputStream();
            } else if (connType.startsWith("COM")) {
                // Params are 'n', 'n:baud' or 'n:baud:parity'. Type 'COM' with '3:19200:2' opens
                // COM3 at 19200 baud with parity 2, and '3:19200' uses no parity. Without a colon
                // the number is ignored, and COM1 at 9600 baud is used.
                int baudPos = params.indexOf(":");
                Integer parity = null;
                int baudRate;
                String comNumber = "1";
                if (baudPos == -1) {
                    baudRate = 9600;
                } else {
                    String rate = params.substring(baudPos + 1);
                    int parityPos = rate.indexOf(":");
                    comNumber = params.substring(0, baudPos);
                    if (parityPos == -1) {
                        baudRate = Integer.parseInt(rate);
                    } else {
                        baudRate = Integer.parseInt(rate.substring(0, parityPos));
                        parity = Integer.parseInt(rate.substring(parityPos + 1));
                    }
                }
                identifier = CommPortIdentifier.getPortIdentifier(connType + comNumber);
                // javax.comm open takes an owner name and waits up to 2000 ms for a port held by
                // another owner.
                serialPort = ((CommPortIdentifier) identifier).open(((CommPortIdentifier) identifier).getName() + " Selnoto TouchScreen", 2000);
                // Settings are 8 data bits, 1 stop bit and XON/XOFF flow control in both
                // directions. If any step fails, the port is closed and the fields are cleared
                // before rethrowing, so a failed connect leaves no serial port open.
                try {
                    ((SerialPort) serialPort).setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity == null ? SerialPort.PARITY_NONE : parity);
                    ((SerialPort) serialPort).setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
                    out = ((SerialPort) serialPort).getOutputStream();
                    in = ((SerialPort) serialPort).getInputStream();
                } catch (Exception e) {
                    ((SerialPort) serialPort).close();
                    serialPort = null;
                    identifier = null;
                    out = null;
                    in = null;
                    throw e;
                }
                if (cacheConnections) 
                    cache.put(connType +"/" + params, this);
            } else if (connType.startsWith("LPT")) {
                // Params hold only the port number, e.g. type 'LPT' with '1' opens LPT1. A
                // non-numeric value throws NumberFormatException. No input stream is set, so in
                // stays null for LPT.
                int lptNumber = Integer.parseInt(params);
                identifier = CommPortIdentifier.getPortIdentifier(connType + lptNumber);
                parallelPort = ((CommPortIdentifier) identifier).open(((CommPortIdentifier) identifier).getName() + " Selnoto TouchScreen", 2000);
                out = ((ParallelPort) parallelPort).getOutputStream();
                if (cacheConnections) 
                    cache.put(connType +"/" + params, this);
            } else if (connType.startsWith("USB")) {
                // USB output is only an in-memory buffer, created when a print service with
                // exactly that name exists. Otherwise out stays null and connect returns without
                // error. close prints the buffer.
                if (getPrintService(params) != null) {
                    out = new ByteArrayOutputStream();
                }
            } 
        }
    }
    
    /**
     * Stores a name match in printService as a side effect, and that field is what makes close
     * print the buffer. The value returned is the field itself, so an earlier match is kept when
     * none is found.
     */
    private PrintService getPrintService(String printerName) {
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        for (PrintService ps : printServices) {
            if (ps.getName().equals(printerName)) {
                printService = ps;
                break;
            }
        }
        return printService;
    }

    /**
     * The TreeSet sorts the names and drops duplicates. The result is its toString form, e.g. '[A,
     * B]'.
     */
    public String getPrinterList() {
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        TreeSet<String> printers = new TreeSet<String>();
        for (PrintService ps : printServices) {
            printers.add(ps.getName());
        }
        return printers.toString();
    }

    /**
     * The buffered print job is sent before out is closed, streams are closed before their ports,
     * and the lock is released in finally whatever fails. Each step catches and logs its own
     * exceptions, so later steps still run.
     */
    public void close() throws Exception {
        try {
            // Set only for USB connections. The cast below relies on out being the
            // ByteArrayOutputStream created in connect.
            if (printService != null) {
                try {
                    PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                    DocPrintJob printJob = printService.createPrintJob();
                    // The monitor registers its listener before print is called, so no job event
                    // is missed.
                    Monitor printJobMonitor = new Monitor(printJob);                
                    DocumentName documentName = new DocumentName("SelnotoTest", null);                                
                    HashDocAttributeSet docAttributeSet = new HashDocAttributeSet();                                
                    docAttributeSet.add(documentName);            
                    ByteArrayInputStream is = new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray());
                    Doc doc = new SimpleDoc(is, DocFlavor.INPUT_STREAM.AUTOSENSE, docAttributeSet);                  
                    printJob.print(doc, printRequestAttributeSet);
                    // Blocks until the job sends one of the five events the monitor listens for.
                    // An interrupt ends the wait early.
                    printJobMonitor.waitForPrintJob(); 
                } catch (Exception e) {
                   Log.e(e);   
                }
            }
            // TCP/IP streams are always closed. Serial and parallel streams stay open while
            // caching is on, so the cached adapter can reuse them.
            if (! cacheConnections || socket != null) {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    Log.e(e);
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            // Ports are closed only when caching is off. With caching on they stay open in the
            // cache until setCacheConnections(false) closes them.
            if (!cacheConnections && serialPort != null) { 
                try {
                    ((SerialPort) serialPort).close();
                } catch (Exception e) {
                    Log.e(e);
                }
                serialPort = null;
                identifier = null;
            }
            if (!cacheConnections && parallelPort != null) {
                try {
                    ((ParallelPort) parallelPort).close();
                } catch (Exception e) {
                    Log.e(e);
                }
                parallelPort = null;
                identifier = null;
            }
            if (!cacheConnections && commPort != null) {
                try {
                    ((CommPort) commPort).close();
                } catch (Exception e) {
                    Log.e(e);
                }
                commPort = null;
                identifier = null;
            }
            // The socket is always closed, then the thread pauses 200 ms before the field is
            // cleared.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(e);
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(e);
                }
                socket = null;
            }
        } finally {
            // Null only if connect never ran, in which case no lock was taken.
            if (connectString != null) {
                connectionSafe.unlockWriteLock(connectString);
            }
        }
    }

    /**
     * @return the out
     */
    public OutputStream getOutputStream() throws IOException {
        // Null before connect, after close, and for USB when no print service matched. For USB it
        // is the buffer that close prints.
        return out;
    }

    /**
     * @return the in
     */
    public InputStream getInputStream() throws IOException {
        // Null before connect and for LPT and USB connections, so reading from those fails at the
        // caller.
        return in;
    }

    /**
     * Blocks a thread until the print job sends an event. done is guarded by the Monitor's own
     * lock, which both allDone and waitForPrintJob synchronize on.
     */
    class Monitor {

        private boolean done = false;

        // Constructor attaches an anonymous PrintJobAdapter to the passed-in DocPrintJob. 
        // If the PrintJob sends any PrintJobEvents, this anonymous instance signals 
        // the waiting thread to continue.
        Monitor(DocPrintJob job) {
            // Listen for events from the PrintJob.
            job.addPrintJobListener(
                new PrintJobAdapter() {
                    public void printJobCanceled(PrintJobEvent pje) {
                        Log.p("Print job cancelled.");
                        allDone();
                    }

                    public void printJobCompleted(PrintJobEvent pje) {
                        Log.p("Print job completed.");
                        allDone();
                    }

                    public void printJobFailed(PrintJobEvent pje) {
                        Log.p("Print job failed.");
                        allDone();
                    }

                    public void printJobRequiresAttention(PrintJobEvent pje) {
                        Log.p("Print job requires attention.");
                        // Logs only the reasons at REPORT severity before ending the wait. The
                        // attribute may be absent, hence the null check.
                        PrinterStateReasons psr = pje.getPrintJob().getPrintService().getAttribute(PrinterStateReasons.class);
                        if (psr != null) {
                            Set<PrinterStateReason> errors = psr.printerStateReasonSet(Severity.REPORT);             
                            for (PrinterStateReason reason: errors) {
                                Log.p(" Reason : " + reason.getName());                    
                            }
                            Log.p("");
                        }
                        allDone();
                    }

                    public void printJobNoMoreEvents(PrintJobEvent pje) {
                        Log.p("Print job no more events.");
                        allDone();
                    }

                    void allDone() {
                        // The flag is set under the lock before notify, so a waiter that checks
                        // done first never misses the signal.
                        synchronized(Monitor.this) {
                            done = true;
                            Monitor.this.notify();
                        }
                    }
                }
            );
        }

        // Waits until the print job has sent some print job event.
        public synchronized void waitForPrintJob() {
            try {
                Log.p("Waiting for print job...");
                // The loop re-checks after spurious wakeups and returns at once if an event
                // already arrived.
                while (!done) {
                    wait();
                }
                Log.p("Finished waiting for print");
            } catch (InterruptedException e) {
                Log.p("Failed waiting for print job: " + e.getMessage());
            }
        } 
    }    
}
