/*
 * Plain socket connection to the POS. connect opens a new socket and its streams, which send,
 * receive, ready and reset use afterwards, so connect must succeed first. The same timeOut bounds
 * both connecting and each blocking read.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends IConnection {
    protected final String ip;
    protected final int port;
    protected final int timeOut;
    protected Socket mSocket = null;
    protected OutputStream wStream = null;
    protected InputStream rStream = null;

    public TcpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public TcpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    @Override
    public int connect() {
        mSocket = new Socket();
        try {
            InetSocketAddress isa = new InetSocketAddress(ip, port);
            getLog().v("ip:" + ip + " port:" + port);
            mSocket.connect(isa, timeOut);
            // With SO_TIMEOUT set, a read waiting longer than timeOut milliseconds throws
            // SocketTimeoutException, which receive turns into a return of 0.
            mSocket.setSoTimeout(timeOut);
            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return CONNECT_ERROR;
        } catch (IllegalArgumentException e) {
            return IP_FORMAT_ERROR;
        }
        return CONNECTTED;
    }

    @Override
    public void reset() {
        try {
            rStream.reset();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void send(String buf) throws IOException {
        // Write errors propagate to the caller; the hex log runs only after a successful flush,
        // and HttpConnection skips it because it logs its own message.
        byte[] tmp = ByteConverter.toBytes(buf);
        wStream.write(tmp);
        wStream.flush();
        if (!(this instanceof HttpConnection)) {
            getLog().v(Log.convert2Hex(buf, 0));
        }
    }

    @Override
    public int receive(byte[] buffer, int offset, int length) {
        super.receive(buffer, offset, length);
        int readSize = 0;
        try {
            // Returns what InputStream.read gives, the byte count or -1 at end of stream; on an
            // IOException readSize stays 0.
            readSize = rStream.read(buffer, offset, length);
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return readSize;
    }

    @Override
    public boolean ready() {
        try {
            // Counts only bytes readable without blocking; an IOException is logged and reported
            // as false.
            if (rStream.available() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.exceptionLog(e);
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes both of its streams.
        rStream = null;
        wStream = null;
        if (mSocket != null)
            mSocket.close();
    }
}
