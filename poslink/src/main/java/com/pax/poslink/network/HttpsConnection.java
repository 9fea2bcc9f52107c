/*
 * Sends a message over the inherited SSL connection by turning it into an HTTPS URL, with the
 * message bytes Base64-encoded as the query string after the host and port.
 */
package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;
import com.pax.poslink.util.LogStaticWrapper;

public class HttpsConnection extends SSLConnection {

    public HttpsConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    public HttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        super(ip, port, timeOut, log);
    }

    @Override
    public void send(String buf) {
        String b64_packet = null;
        try {
            b64_packet = BASE64Encoder.encode(ByteConverter.toBytes(buf));
        }catch (Exception e){
            Log.exceptionLog(e);
        }
        String url = "https://" + ip + ":" + port + "?" + b64_packet;
        // Logs the raw message as hex, not the built URL.
        getLog().v(Log.convert2Hex(buf, 0));
        super.send(url);
    }
}
