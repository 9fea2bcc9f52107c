package com.pax.poslink.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A TLS socket from the given context, used byte-wise by SSLConnection and the proxy host
 * channel.
 */
public class SSLSocketClient {
    private final SSLContext sslContext;
    private SSLSocket socket;
    private InputStream in;
    private OutputStream out;

    public SSLSocketClient(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Connects and completes the handshake, both within timeout milliseconds; reads use the same
     * timeout.
     */
    public void connect(String host, int port, int timeout) throws IOException {
        socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        socket.startHandshake();
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public int write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
        return data.length;
    }

    /**
     * Reads up to n bytes; fewer come back when the peer closes first.
     */
    public byte[] read(int n) throws IOException {
        byte[] buffer = new byte[n];
        int total = 0;
        while (total < n) {
            int count = in.read(buffer, total, n - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total == n ? buffer : Arrays.copyOf(buffer, total);
    }

    public boolean available() {
        try {
            return in != null && in.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops whatever has arrived and not been read yet.
     */
    public void reset() {
        try {
            while (in != null && in.available() > 0) {
                in.skip(in.available());
            }
        } catch (IOException e) {
            // nothing left to drop on a broken stream
        }
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
