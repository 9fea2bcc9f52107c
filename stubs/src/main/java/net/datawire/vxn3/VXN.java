// Stand-in for net.datawire.vxn3.VXN (the Datawire VXN client of First Data, proprietary, not
// served by any registry). Instead of the Datawire secure transport it carries each transaction
// as a plain HTTP POST of the payload to the first discovery URL it was given; the reply body is
// the answer. So the FDMS and GPS hosts can run against a peer on this machine.
package net.datawire.vxn3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A client for one merchant terminal. Payload chars are sent one byte each (the low 8 bits) as
 * application/octet-stream; the client reference goes along in the Client-Ref header. A failed
 * connection throws VXNException, an HTTP status other than 2xx VXNStatusException.
 */
public class VXN {
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final String url;
    private int timeout = DEFAULT_TIMEOUT_MS;

    private VXN(String url) {
        this.url = url;
    }

    /**
     * discoveryUrls lists the service URLs, the first is used. The ids (did, merchant id,
     * terminal id or serial number or bank id, service id, application) are not needed by the
     * plain HTTP peer.
     */
    public static VXN getInstance(List<?> discoveryUrls, String did, String merchantId, String terminalId, String serviceId, String application) {
        Object first = discoveryUrls == null || discoveryUrls.isEmpty() ? null : discoveryUrls.get(0);
        return new VXN(first == null ? null : first.toString());
    }

    /** Connect and read timeout in ms. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public SessionContext initiateSession(String clientRef) throws VXNException {
        if (url == null) {
            throw new VXNException("No discovery URL configured");
        }
        return new SessionContext();
    }

    public char[] sessionTransaction(SessionContext session, String clientRef, char[] payload) throws VXNException {
        if (session == null || !session.isOpen()) {
            throw new VXNException("Session is not open");
        }
        return post(clientRef, payload);
    }

    /** Ends the session; nothing is sent. */
    public void terminateSession(SessionContext session, String clientRef, char[] payload) throws VXNException {
        if (session == null || !session.isOpen()) {
            throw new VXNException("Session is not open");
        }
        session.close();
    }

    public char[] simpleTransaction(String clientRef, char[] payload) throws VXNException {
        return post(clientRef, payload);
    }

    private char[] post(String clientRef, char[] payload) throws VXNException {
        if (url == null) {
            throw new VXNException("No discovery URL configured");
        }
        byte[] body = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            body[i] = (byte) payload[i];
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (clientRef != null) {
                connection.setRequestProperty("Client-Ref", clientRef);
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new VXNStatusException(status, connection.getResponseMessage());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            byte[] bytes = reply.toByteArray();
            char[] answer = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                answer[i] = (char) (bytes[i] & 0xFF);
            }
            return answer;
        } catch (IOException e) {
            throw new VXNException("Transaction with " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
