/*
 * Talks to the POS over a TLSv1.2 socket held by SSLSocketClient; connect must succeed before
 * reset, send, receive or ready, since all use the client it creates. A failed send sets
 * sendFailed, which makes ready report true and receive return -1, so a caller polling ready stops
 * waiting and sees the failure.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLConnection extends IConnection {
    final protected String ip;
    final protected int port;
    final protected int timeOut;

    private SSLSocketClient sslSocketClient = null;
    /**
     * Cleared at the start of each send and set only when its write throws IOException.
     */
    private boolean sendFailed = false;


    public SSLConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public SSLConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    /**
     * UnknownHostException maps to IP_FORMAT_ERROR; every other exception is logged and maps to
     * CONNECT_ERROR.
     */
    public int connect() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            sslContext.init(null, new TrustManager[]{new NullX509TrustManager()}, new SecureRandom());

            sslSocketClient = new SSLSocketClient(sslContext);
            sslSocketClient.connect(ip, port, timeOut);
            getLog().v("ip:" + ip + " port:" + port);
            return IConnection.CONNECTTED;
        } catch (UnknownHostException uhe) {
            getLog().e("Unknown Host=" + ip);
            return IConnection.IP_FORMAT_ERROR;
        } catch (IOException e) {
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        } catch (Exception e){
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        }
    }

    @Override
    public void reset() {
        sslSocketClient.reset();
    }


    public void send(String packet) {
        // HttpsConnection logs its unwrapped message itself, so the URL it passes in is not logged
        // again.
        if (!(this instanceof HttpsConnection)) {
            getLog().v(Log.convert2Hex(packet, 0));
        }
        sendFailed = false;
        try {
            byte[] tmp = ByteConverter.toBytes(packet);
            sslSocketClient.write(tmp);
        } catch (IOException e) {
            sendFailed = true;
            Log.exceptionLog(e);
        }
    }

    /**
     * Read from the buffer
     *
     * @return the data size
     */
    @Override
    public int receive(byte[] buffer, int offset, int length) {
        super.receive(buffer, offset, length);
        if (sendFailed) {
            return -1;
        }
        List<Byte> inputStreamList = new ArrayList<Byte>(4096);
        // Negative results pass straight through: -1 for a read error, -2 for a timeout with
        // nothing read. The buffer must hold offset plus length bytes.
        int readSize = readAvailable(length, timeOut, inputStreamList);
        if (readSize < 0) {
            return readSize;
        }
        for (int i = 0; i < inputStreamList.size(); i++){
            buffer[offset + i] = inputStreamList.get(i).byteValue();
        }
        return readSize;
    }

    /**
     * Check whether can read
     *
     * @return true：Can read，false：Can't read
     */
    public boolean ready() {
        return sendFailed || sslSocketClient.available();
    }

    private int readAvailable(int length, int timeOut, List<Byte> inputStreamList) {
        // Asking for zero bytes returns 0 at once without touching the socket.
        if (length == 0) {
            return length;
        }
        long beginTime = System.currentTimeMillis();
        boolean bTimeOut = false;
        do {
            // The loop polls without sleeping; with timeOut 5000 it keeps checking for just over
            // five seconds, then returns -2 if no byte came.
            bTimeOut = timeOut < (System.currentTimeMillis() - beginTime);
            if (!bTimeOut) {
                try {
                    // Bytes are read one at a time while data is reported, up to length; the first
                    // non-empty batch is returned even if shorter than length.
                    while (ready() && inputStreamList.size() < length) {
                        ArrayUtil.addByteArray(inputStreamList, sslSocketClient.read(1));
                    }
                } catch (Exception e) {
                    getLog().exceptionLog(e);
                    e.printStackTrace();
                    return -1;
                }

                if (inputStreamList.size() != 0) {
                    return inputStreamList.size();
                }
            }
        } while (!bTimeOut);

        return -2;
    }

    public void close() throws IOException {
        if (sslSocketClient != null) {
            // Setting the client to null makes a second close do nothing.
            sslSocketClient.close();
            sslSocketClient = null;
        }
    }

}
