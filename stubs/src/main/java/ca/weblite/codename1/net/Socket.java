// Stand-in for ca.weblite.codename1.net.Socket (CN1Sockets cn1lib, not served by any registry):
// a TCP client socket on java.net.Socket.
package ca.weblite.codename1.net;

import java.io.IOException;
import java.net.InetSocketAddress;

/** A connected TCP socket. */
public class Socket {
    private final java.net.Socket socket = new java.net.Socket();

    /** Connects to host:port, failing with an IOException after timeout ms. */
    public Socket(String host, int port, int timeout) throws IOException {
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
