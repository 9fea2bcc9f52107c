/*
 * Runs as a background thread that listens for caller ID datagrams on a MulticastSocket and fires
 * each parsed record, as a one-element list, through the CallerIDDotCom event hub. The outer loop
 * of run builds a socket and the inner loop receives on it. After a socket error the socket is
 * closed and a new one is built 5 seconds later. A resetSocket request rebuilds it at once.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.util.EventObject;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class CallerIDDotComUDPAdapter extends Thread {
    /**
     * Public, static and not final, so changing it affects adapters created afterwards.
     */
    public static int DEFAULT_PORT = 3520;

    protected int port = DEFAULT_PORT;
    /**
     * volatile because shutdown and resetSocket are set from other threads and polled by the loops
     * in run.
     */
    protected volatile boolean shutdown = false;
    protected volatile boolean resetSocket = false;

    private boolean debug = false;

    public CallerIDDotComUDPAdapter() {
        setName("CallerIDDotComUDP");
    }

    public int getPort() {
        return port;
    }

    /**
     * Read only when run creates a socket, so a change while running takes effect at the next
     * rebuild.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setDebug(boolean d) {
        this.debug = d;
    }

    public boolean isDebug() {
        return this.debug;
    }

    /**
     * Packets without the marker prefix are ignored, and an unparseable record fires nothing.
     */
    public void handlePacket(DatagramPacket packet) throws UnknownHostException {
        // Decodes only the received bytes of the packet with the platform default charset.
        String data = new String(packet.getData(), packet.getOffset(), packet.getLength());
        // Only packets starting with '^^<U>' carry call data.
        if (data.startsWith("^^<U>")) {
            // Skip the 21-character header
            data = data.substring(21);
            // Keep at most 62 characters of call data
            data = data.length() > 62 ? data.substring(0, 62) : data;

            CallData callData = com.selnoto.device.CallerIDDotCom.parseCallData(data);
            if (callData != null) {
                ArrayList callDataRecs = new ArrayList();
                callDataRecs.add(callData);
                EventObject callerIdEvent = new EventObject(this, callDataRecs);
                com.selnoto.device.CallerIDDotCom.fireEvent(callerIdEvent);
            }
        }
    }

    public void shutdown() {
        shutdown = true;
        // The interrupt cuts short the 5-second retry sleep; a pending receive returns by its
        // timeout, after which the flag is seen.
        this.interrupt();
    }

    public void resetSocket() {
        // Seen at the inner loop's next check, at most one receive timeout later.
        resetSocket = true;
    }

    public void run() {
        while (!shutdown) {
            MulticastSocket socket = null;
            try {
                DatagramPacket packet = null;
                // Reused for every packet on this socket; any bytes of a datagram beyond 255 are
                // lost.
                byte[] msg = new byte[255];
                resetSocket = false;
                Log.p("Create CallerIDDotComUDP socket (" + getName() + ")");
                socket = new MulticastSocket(port);
                // Keeps receive from blocking for good, so the loop flags are rechecked at least
                // every 5 seconds.
                socket.setSoTimeout(5000);

                while (!shutdown && !resetSocket) {
                    // A fresh packet restores the full buffer length, which receive shrinks to the
                    // size of the last datagram.
                    packet = new DatagramPacket(msg, msg.length);
                    try {
                        socket.receive(packet);
                        handlePacket(packet);
                    } catch (SocketTimeoutException e) {
                        // Ignore, just a timeout
                    } catch (java.lang.Exception e) {
                        Log.e(e);
                        // Rethrowing leaves the inner loop for the outer handler, which waits 5
                        // seconds before opening a new socket.
                        throw e;
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    //Ignore
                }
            }
            // Runs after every exit from the inner loop, normal or by error, so only one socket is
            // open at a time.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
