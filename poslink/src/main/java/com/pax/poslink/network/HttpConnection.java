package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class HttpConnection extends TcpConnection {

    public HttpConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    public HttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        super(ip, port, timeOut, log);
    }

    @Override
    public void send(String buf) throws IOException {
        String b64_packet = BASE64Encoder.encode(ByteConverter.toBytes(buf));
        String url = "http://" + ip + ":" + port + "?" + b64_packet;
        // Only the original buf is logged in hex; TcpConnection.send skips its own log for this
        // class, so the URL is not logged.
        getLog().v(Log.convert2Hex(buf, 0));
        super.send(url);
    }
}
