/*
 * Exchanges length-prefixed XML messages with a cash device over a TCP socket. deposit uses one
 * connection for a fixed sequence: lock, then a parameters query, then bill acceptance, coin
 * acceptance or a vault drop depending on the reported hardware, and an unlock in its finally
 * block. Each request helper writes one request and then loops over read and getResponse until its
 * completion message arrives, a non-OK CommandResponse arrives, or a read returns nothing. Errors
 * reach the caller through Status, and connection or unexpected failures are also emailed when an
 * email manager exists. The inner Socket turns the callback-based connection into a blocking one.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.client.tidel.AcceptanceCompleteResponse;
import com.selnoto.client.tidel.AcceptanceUpdateResponse;
import com.selnoto.client.tidel.CoinAcceptanceCompleteResponse;
import com.selnoto.client.tidel.CommandResponse;
import com.selnoto.client.tidel.LockRequest;
import com.selnoto.client.tidel.LockResponse;
import com.selnoto.client.tidel.ParametersRequest;
import com.selnoto.client.tidel.ParametersResponse;
import com.selnoto.client.tidel.Response;
import com.selnoto.client.tidel.StartAcceptorRequest;
import com.selnoto.client.tidel.StartCoinAcceptorRequest;
import com.selnoto.client.tidel.UnlockRequest;
import com.selnoto.client.tidel.UnlockResponse;
import com.selnoto.client.tidel.VaultDropCompleteResponse;
import com.selnoto.client.tidel.VaultDropRequest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.TreeMap;

public class TidelManager {
    
    public static final int DEFAULT_PORT = 4243;
    
    protected Object lock = new Object();
    /**
     * store and terminal supply the identifying text of error emails and the terminal number in
     * the lock request; host and port are read on each connect, so a setter call takes effect on
     * the next session.
     */
    protected Store store = null;
    protected Terminal terminal = null;
    protected String host = null;
    protected int port = -1;

    public TidelManager(Store store, Terminal terminal, String host, int port) {
        this.store = store;
        this.terminal = terminal;
        setHost(host);
        setPort(port);
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Runs a whole deposit session and returns the collected amounts, keyed by currency code or
     * "coinDrop", each mapping a Long key to an Integer count; the fallback and coin drop paths
     * use values in cents as keys. Returns null when nothing was recorded. A failure after money
     * was taken keeps the partial result and emails the error as ignored; user-facing errors go to
     * Status.
     */
    public TreeMap<String, TreeMap<Long, Integer>> deposit(long coinDropValueInCents, final boolean lock, final Status status) {
        // 5000 is the connect timeout handed to SocketConnection.
        Socket socket = new Socket(5000);
        TreeMap<String, TreeMap<Long, Integer>> deposit = null;
        InputStream in = null;
        OutputStream out = null;
        // The unlock request is built before the try so the finally block can send it.
        LockRequest lockRequest = new LockRequest("CONTROL", terminal.getNumber());
        LockResponse lockResponse = null;
        UnlockRequest unlockRequest = new UnlockRequest();
        // Set when a stage ends without its completion message; it skips the later hardware stages
        // and yields the generic communication error at the end.
        boolean commError = false;
        try {
            // The thread waits on the socket's monitor until connectionEstablished or
            // connectionError calls notify; holding the monitor while connecting makes a callback
            // from another thread block until this thread is inside wait().
            synchronized (socket) {
                com.codename1.io.Socket.connect (getHost(), getPort(), socket);
                socket.wait();
            }
            // When the connect failed, the else branch emails and reports the host and port.
            if (socket.isConnected()) {
                in = socket.getInputStream();
                out = socket.getOutputStream();

                Log.p("********** LockRequest **********");
                lockRequest.write(out);
                out.flush();
                
                // The first reply should be a LockResponse; a CommandResponse instead only passes
                // its text to Status, without marking an error.
                Element root = read(in);
                Response response = null;
                if (root != null) {
                    response = getResponse(root);
                    if(response != null) {
                        if(response instanceof LockResponse) {
                            Log.p("********** LockResponse **********");
                            lockResponse = (LockResponse)response;
                            Log.p("SuccessCode: " + lockResponse.getSuccessCode());
                            Log.p("Text: " + lockResponse.getText());
                            if(lockResponse.isSuccess()) {
                                // DO NOT close until lock returns.
                                ParametersResponse parametersResponse = processParametersRequest (in, out, status);
                                // Bill acceptance runs only when the parameters report a bill
                                // acceptor solenoid. AcceptanceUpdate messages fill accepted
                                // during the run, so if the run throws, the running totals survive
                                // for the catch below.
                                if(parametersResponse != null && parametersResponse.hasBillAcceptorSolenoid()) {
                                    TreeMap<String, Long> accepted = new TreeMap<String, Long>();
                                    try {
                                        AcceptanceCompleteResponse response1 = processAcceptorRequest(in, out, accepted, status);
                                        if(response1 != null) {
                                            if(deposit == null) {
                                                deposit = new TreeMap<String, TreeMap<Long, Integer>> ();
                                            }
                                            // putAll copies the stack per key, replacing any entry
                                            // already present for the same key.
                                            deposit.putAll(response1.getStack());
                                        } else {
                                            commError = true;
                                        }
                                    } catch(Exception e) {
                                        // With nothing accepted yet, the exception goes to the
                                        // outer catch, which emails it and sets the error status;
                                        // otherwise the deposit is rebuilt from the running
                                        // totals.
                                        if(accepted.isEmpty()) {
                                            throw e; 
                                        }
                                        for(String currencyCode : accepted.keySet()) {
                                            TreeMap<Long, Integer> map = new TreeMap<Long, Integer>();
                                            // Each total in cents is split into whole units and
                                            // leftover cents: 1250 gives cents 50, and because it
                                            // is at least 100 also key 100 with count (1250 - 50)
                                            // / 100 = 12, plus key 1 with count 50. A total of 75
                                            // yields only key 1 with count 75.
                                            int cents = (int)accepted.get(currencyCode).longValue() % 100;
                                            if(accepted.get(currencyCode) >= 100) {
                                                map.put(new Long(100), (int)(accepted.get(currencyCode) - cents) / 100);
                                            }
                                            map.put(new Long(1), cents);
                                            if(deposit == null) {
                                                deposit = new TreeMap<String, TreeMap<Long, Integer>> ();
                                            }
                                            deposit.put(currencyCode, map);
                                        }
                                        // The error is emailed along with the accepted totals but
                                        // not set on Status, so the caller sees a normal deposit.
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Accepted: " + accepted, e);
                                    }
                                }
                                // Coin acceptance runs only when no earlier stage hit a
                                // communication error and a coin acceptor is reported.
                                if(!commError && parametersResponse != null && parametersResponse.hasCoinAcceptor()) {
                                    try {
                                        CoinAcceptanceCompleteResponse response1 = processCoinAcceptorRequest (in, out, status);
                                        if(response1 != null) {
                                            if(deposit == null) {
                                                deposit = new TreeMap<String, TreeMap<Long, Integer>> ();
                                            }
                                            // Coin quantities go into the same map; a key already
                                            // filled by the bill stage is replaced by the coin
                                            // entry.
                                            deposit.putAll(response1.getCashQuantity());
                                        } else {
                                            commError = true;
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                        if(deposit == null) {
                                            // Rethrown only when no earlier stage produced
                                            // anything; otherwise the bill result is kept and the
                                            // error is emailed.
                                            throw e;
                                        }
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    }
                                }
                                // A vault drop is requested only when there is no coin acceptor, a
                                // drop chute is reported and the coin drop value is non-zero.
                                if(!commError && parametersResponse != null && !parametersResponse.hasCoinAcceptor() && parametersResponse.hasDropChute() && coinDropValueInCents != 0) {
                                    try {
                                        VaultDropCompleteResponse response1 = processVaultDropRequest(in, out, coinDropValueInCents, status);
                                        // Success requires the chute to have opened; the declared
                                        // value is then recorded as one drop under "coinDrop",
                                        // e.g. 2500 cents gives {2500: 1}.
                                        if(response1 != null && response1.chuteOpened()) {
                                            if(deposit == null) {
                                                deposit = new TreeMap<String, TreeMap<Long, Integer>> ();
                                            }
                                            TreeMap<Long, Integer> map = new TreeMap<Long, Integer>();
                                            map.put(coinDropValueInCents, 1);
                                            deposit.put("coinDrop", map);
                                        } else {
                                            commError = true;
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                        if(deposit == null) {
                                            throw e;
                                        }
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    }
                                }
                                // Whichever stage failed, this replaces any message that stage put
                                // on Status with the same generic text.
                                if(commError) {
                                    status.setError(true);
                                    status.setMessage("Communication error with the Sentinel.");
                                }

                            } else {
                                // When the lock is refused, the device's text goes to Status, no
                                // stage runs, and the finally block sends no unlock because the
                                // lock was not granted.
                                status.setError(true);
                                status.setMessage (lockResponse.getText());
                            }
                        } else if(response instanceof CommandResponse) {
                            CommandResponse commandResponse = (CommandResponse)response;
                            Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                            Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                            Log.p("Text: " + commandResponse.getText());
                            status.setMessage (commandResponse.getText());
                        } 
                    } else {
                        status.setError(true);
                        status.setMessage ("Communication error with the Sentinel.");
                    }
                } else {
                    status.setError(true);
                    status.setMessage ("Communication error with the Sentinel.");
                }
            } else {
                // The email manager may be absent, so it is checked before mailing.
                if(Manager.getEmailManager() != null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + host + ":" + port);
                }
                status.setError(true);
                status.setMessage("Unable to connection to: " + host + ":" + port);
            }
        } catch(Exception e) {
            Log.e(e);
            if(Manager.getEmailManager() != null) {
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
            }
            status.setError(true);
            status.setMessage (e.getMessage());
        } finally {
            // Unlock is sent only when a lock was granted and the streams exist; its reply is only
            // logged, and any failure here is logged and swallowed so that the socket still gets
            // closed.
            try {
                if(out != null && in != null) {
                    if(lockResponse != null && lockResponse.isSuccess()) {
                        Log.p("********** UnlockRequest **********");
                        unlockRequest.write(out);
                        out.flush();
                        Element root = read(in);
                        Response response = null;
                        if (root != null) {
                            response = getResponse(root);
                            if(response != null) {
                                if(response instanceof UnlockResponse) {
                                    Log.p("********** UnlockResponse **********");
                                    UnlockResponse unlockResponse = (UnlockResponse)response;
                                    Log.p("isSuccess: " + unlockResponse.isSuccess());
                                } else if(response instanceof CommandResponse) {
                                    CommandResponse commandResponse = (CommandResponse)response;
                                    Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                                    Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                                    Log.p("Text: " + commandResponse.getText());
                                } 
                            }
                        }
                    }
                }
            } catch(Exception e1) {
                Log.e(e1);
            }
            // The socket is closed only after the unlock exchange, so the connection stays open
            // for the whole locked session.
            socket.close();
            in = null;
            out = null;
        }
        // Null when no stage recorded anything, which includes every failure before the first
        // stage result.
        return deposit;
    }

    /**
     * Queries the device's parameters on a connection of its own, without taking a lock; returns
     * null and fills Status on failure.
     */
    public ParametersResponse getParameters(final Status status) {
        Socket socket = new Socket(5000);
        ParametersResponse parametersResponse = null;
        try {
            synchronized (socket) {
                com.codename1.io.Socket.connect (getHost(), getPort(), socket);
                socket.wait();
            }
            if (socket.isConnected()) {
                try {
                    parametersResponse = processParametersRequest (socket.getInputStream(), socket.getOutputStream(), status);
                } catch(Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage (e.getMessage());
                } finally {
                    // Closed in finally so a failed parameters exchange still releases the
                    // connection.
                    socket.close();
                }
            } else {
                if(Manager.getEmailManager() != null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + host + ":" + port);
                }
                status.setError(true);
                status.setMessage("Unable to connect to: " + host + ":" + port);
            }
        } catch(Exception e) {
            status.setError(true);
            status.setMessage("Unable to connect to: " + host + ":" + port);
            status.setException(e);
        }
        return parametersResponse;
    }
    
    /**
     * Reads one framed message and parses it as case-sensitive XML. The 4-byte header is a 0x02
     * marker followed by a 24-bit little-endian body length, and the body is read until that many
     * bytes arrive. Returns null when the stream is already at its end.
     */
    public Element read(InputStream input) throws IOException {
        Element root = null;
        byte[] buffer = new byte[4];
        int size = 0;
        if(input.read(buffer, 0, 4) != -1) {
            XMLParser xmlParser = new XMLParser();
            xmlParser.setCaseSensitive(true);
            // We'll do some rather tricky I/O hacking here first to determine if there is an XML preamble
            if(buffer[0] == 0x02) {
                // The top byte is the preamble of an XML message, the other 3 make up an integer. it is Little Endian so the LSB
                // comes first. From Java, we have to treat bytes as signed, and since a byte is signed, and they are High bit
                // set, they turn out negative. When we do the addition, they wind up flipping our value as a result. So we have
                // to mask them with 0xff to treat them as unsigned. Also, when doing math on bytes, they wind up being treated
                // as signed UNLESS you cast them to longs. So that is what we are doing here.
                size = (int)(buffer[1] & 0xffL) + ((int)(buffer[2] & 0xffL) << 8) + ((int)(buffer[3] & 0xffL) << 16);
                Log.p("");
                Log.p("Size: " + size);
            }
            // Example: header bytes 02 10 01 00 give 0x10 + (0x01 << 8) = 272 body bytes. Without
            // the 0x02 marker size stays 0 and the body buffer is empty.
            buffer = new byte[size];
            int offset = 0;
            // read may return fewer bytes than requested, so offset advances until the whole body
            // is in the buffer.
            while (offset < size) {
                if((offset += input.read(buffer, offset, size - offset)) == -1) {
                    break;
                }
            }
            Log.p("********** START TIDEL RESPONSE **********");
            Log.p(new String(buffer));
            Log.p("********** END TIDEL RESPONSE **********");
            // Both the logged text and the parser's reader decode the body with the platform
            // default charset.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            root = xmlParser.parse(new InputStreamReader(inputStream)); 
        }
        return root;
    }

    /**
     * Chooses the response class from the tag name of the root's first child; an unrecognized tag
     * returns null, which the request loops report as a communication error while they keep
     * reading.
     */
    private Response getResponse (Element root) {
        Response response = null;
        Element element = root.getChildAt(0);
        if(element.getTagName().equals("AcceptanceUpdate")) { 
            response = new AcceptanceUpdateResponse (element);
        } else if(element.getTagName().equals("AcceptanceComplete")) {
            response = new AcceptanceCompleteResponse (element);
        } else if(element.getTagName().equals("CommandResponse")) {
            response = new CommandResponse (element);
        } else if(element.getTagName().equals("CoinAcceptanceComplete")) {
            response = new CoinAcceptanceCompleteResponse (element);
        } else if(element.getTagName().equals("Parameters")) {
            response = new ParametersResponse (element);
        } else if(element.getTagName().equals("VaultDropComplete")) {
            response = new VaultDropCompleteResponse (element);
        } else if(element.getTagName().equals("LockResponse")) {
            response = new LockResponse (element);
        } else if(element.getTagName().equals("UnlockResponse")) {
            response = new UnlockResponse (element);
        }
        return response;
    }
    
    /**
     * Sends a parameters request and reads until a Parameters message arrives. An OK
     * CommandResponse is only logged and reading continues; a non-OK one, or a read that returns
     * nothing, sets the error and ends the loop with a null result.
     */
    private  ParametersResponse processParametersRequest (InputStream in, OutputStream out, final Status status) throws IOException { 
        ParametersResponse parametersResponse = null;
        ParametersRequest parametersRequest = new ParametersRequest ();
        ResourceBundle.getInstance();
        Element root = null;
        Response response = null;
        boolean processed = false;
        boolean done = false;
        Log.p("********** parametersRequest.write(out) **********");
        parametersRequest.write (out);
        out.flush();
        do {
            root = read(in);
            if (root != null) {
                Log.p("********** getResponse(document) **********");
                response = getResponse(root);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            status.setError(true);
                            status.setMessage (commandResponse.getText());
                            done = true;
                        }
                    } else if(response instanceof ParametersResponse) {
                        Log.p("********** ParametersResponse **********");
                        parametersResponse = (ParametersResponse)response;
                        processed = true;
                    }
                } else {
                    status.setError(true);
                    status.setMessage ("Communication error with the Sentinel.");
                }
            } else {
                status.setError(true);
                status.setMessage ("Communication error with the Sentinel.");
                done = true;
            }
        } while(!done && !processed);
        return parametersResponse;
    }

    /**
     * Starts the bill acceptor and reads until AcceptanceComplete. Each CommandResponse's text is
     * copied to Status, so Status holds the latest device text; only a non-OK status ends the loop
     * early with a null result.
     */
    private AcceptanceCompleteResponse processAcceptorRequest (InputStream in, OutputStream out, final TreeMap<String, Long> accepted, final Status status) throws IOException { 
        AcceptanceCompleteResponse acceptanceCompleteResponse = null;
        StartAcceptorRequest startAcceptorRequest = new StartAcceptorRequest (true, true, false, false);
        ResourceBundle.getInstance();
        Element root = null;
        Response response = null;
        boolean processed = false;
        boolean done = false;
        Log.p("********** startAcceptorRequest.write(out) **********");
        startAcceptorRequest.write (out);
        out.flush();
        do {
            root = read(in);
            if (root != null) {
                Log.p("********** getResponse(document) **********");
                response = getResponse(root);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());
                        status.setMessage(commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            status.setError(true);
                            done = true;
                        }
                    } else if(response instanceof AcceptanceUpdateResponse) {
                        Log.p("********** AcceptanceUpdateResponse **********");
                        AcceptanceUpdateResponse acceptanceUpdateResponse = (AcceptanceUpdateResponse)response;
                        Log.p("CashAccepted: " + acceptanceUpdateResponse.getCashAccepted());
                        // Update amounts are added per currency into the caller's map: updates of
                        // 500 and then 700 for one code leave 1200. deposit relies on these totals
                        // if the run fails before completion.
                        for(String currencyCode : acceptanceUpdateResponse.getCashAccepted().keySet()) {
                            accepted.put(currencyCode, accepted.get(currencyCode) == null ? acceptanceUpdateResponse.getCashAccepted().get(currencyCode) : acceptanceUpdateResponse.getCashAccepted().get(currencyCode) + accepted.get(currencyCode));
                        }
                    } else if(response instanceof AcceptanceCompleteResponse) {
                        Log.p("********** AcceptanceCompleteResponse **********");
                        acceptanceCompleteResponse = (AcceptanceCompleteResponse)response;
                        Log.p("Name: " + acceptanceCompleteResponse.getName());
                        Log.p("Register: " + acceptanceCompleteResponse.getRegister());
                        Log.p("BillAcceptorStatus: " + acceptanceCompleteResponse.getBillAcceptorStatus());
                        Log.p("CashAccepted: " + acceptanceCompleteResponse.getCashAccepted());
                        Log.p("Stack: " + acceptanceCompleteResponse.getStack());
                        processed = true;
                    }
                } else {
                    status.setError(true);
                    status.setMessage ("Communication error with the Sentinel.");
                }
            } else {
                status.setError(true);
                status.setMessage ("Communication error with the Sentinel.");
                done = true;
            }
        } while(!done && !processed);
        return acceptanceCompleteResponse;
    }

    /**
     * Same loop as the bill acceptor, ending on CoinAcceptanceComplete; no running totals are
     * kept, so an interrupted coin run leaves nothing to recover.
     */
    private CoinAcceptanceCompleteResponse processCoinAcceptorRequest (InputStream in, OutputStream out, final Status status) throws IOException { 
        CoinAcceptanceCompleteResponse coinAcceptanceCompleteResponse = null;
        StartCoinAcceptorRequest startCoinAcceptorRequest = new StartCoinAcceptorRequest (false);
        ResourceBundle.getInstance();
        Element root = null;
        Response response = null;
        boolean processed = false;
        boolean done = false;
        startCoinAcceptorRequest.write (out);
        out.flush();
        do {
            root = read(in);
            if (root != null) {
                Log.p("********** getResponse(document) **********");
                response = getResponse(root);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());
                        status.setMessage(commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            status.setError(true);
                            done = true;
                        }
                    } else if(response instanceof CoinAcceptanceCompleteResponse) {
                        Log.p("********** CoinAcceptanceCompleteResponse **********");
                        coinAcceptanceCompleteResponse = (CoinAcceptanceCompleteResponse)response;
                        Log.p("Name: " + coinAcceptanceCompleteResponse.getName());
                        Log.p("Register: " + coinAcceptanceCompleteResponse.getRegister());
                        Log.p("Status: " + coinAcceptanceCompleteResponse.getStatus());
                        Log.p("ExtendedStatus: " + coinAcceptanceCompleteResponse.getExtendedStatus());
                        Log.p("CashAccepted: " + coinAcceptanceCompleteResponse.getCashAccepted());
                        Log.p("CashQuantity: " + coinAcceptanceCompleteResponse.getCashQuantity());
                        processed = true;
                    }
                } else {
                    status.setError(true);
                    status.setMessage ("Communication error with the Sentinel.");
                }
            } else {
                status.setError(true);
                status.setMessage ("Communication error with the Sentinel.");
                done = true;
            }
        } while(!done && !processed);
        return coinAcceptanceCompleteResponse;
    }

    /**
     * Requests a vault drop of the given value and waits for VaultDropComplete; deposit then
     * checks chuteOpened on the result.
     */
    private VaultDropCompleteResponse processVaultDropRequest (InputStream in, OutputStream out, long valueInCents, final Status status) throws IOException { 
        VaultDropCompleteResponse vaultDropCompleteResponse = null;
        VaultDropRequest vaultDropRequest = new VaultDropRequest ("Cash", 1, valueInCents);
        ResourceBundle.getInstance();
        Element root = null;
        Response response = null;
        boolean processed = false;
        boolean done = false;
        vaultDropRequest.write (out);
        out.flush();
        do {
            root = read(in);
            if (root != null) {
                Log.p("********** getResponse(document) **********");
                response = getResponse(root);
                if(response != null) {
                    if(response instanceof CommandResponse) {
                        Log.p("********** CommandResponse **********");
                        CommandResponse commandResponse = (CommandResponse)response;
                        Log.p("CommandStatus: " + commandResponse.getCommandStatus());
                        Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
                        Log.p("Text: " + commandResponse.getText());
                        status.setMessage(commandResponse.getText());
                        if(!commandResponse.getCommandStatus().equals("OK")) {
                            status.setError(true);
                            done = true;
                        }
                    } else if(response instanceof VaultDropCompleteResponse) {
                        Log.p("********** VaultDropCompleteResponse **********");
                        vaultDropCompleteResponse = (VaultDropCompleteResponse)response;
                        Log.p("Name: " + vaultDropCompleteResponse.getName());
                        Log.p("Register: " + vaultDropCompleteResponse.getRegister());
                        Log.p("ChuteOpened: " + vaultDropCompleteResponse.chuteOpened());
                        processed = true;
                    }
                } else {
                    status.setError(true);
                    status.setMessage ("Communication error with the Sentinel.");
                }
            } else {
                status.setError(true);
                status.setMessage ("Communication error with the Sentinel.");
                done = true;
            }
        } while(!done && !processed);
        return vaultDropCompleteResponse;
    }

    /**
     * Adapts the callback-driven SocketConnection to blocking use: the callbacks store or clear
     * the streams and then wake the thread waiting on this object in deposit or getParameters.
     */
    class Socket extends SocketConnection {
        private InputStream inputStream;
        private OutputStream outputStream;
    
        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        /**
         * On failure both streams stay null, so getInputStream returns null, and the waiting
         * thread is woken.
         */
        @Override
        synchronized public void connectionError(int errorCode, String message) {
            inputStream = null;
            outputStream = null;
            notify();
        }

        @Override
        synchronized public void connectionEstablished(InputStream is, OutputStream os) {        
            inputStream = is;
            outputStream = os;
            notify();
        }
        
        public InputStream getInputStream() {
            return inputStream;
        }
        
        public OutputStream getOutputStream() {
            return outputStream;
        }
        
        /**
         * Closes only the input stream and drops both references; does nothing when
         * SocketConnection reports that it is not connected.
         */
        synchronized public void close() {
            if(isConnected()) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(ex);
                }
                inputStream = null;
                outputStream = null;
            }
        }

    }
}
