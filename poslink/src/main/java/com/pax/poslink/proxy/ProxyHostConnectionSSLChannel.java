/*
 * Opens a TLS connection to a proxy host and exchanges ISO-8859-1 strings over it. The constructor
 * builds two SSL contexts: one with platform defaults, and one that also trusts two embedded PEM
 * certificates. connect picks between them by whether the host string contains an entry of a fixed
 * list. After a successful connect, send writes data and remembers it for resend, while recv polls
 * the socket byte by byte until data arrives or the timeout passes. Every attempt overwrites the
 * shared transResult, and disconnect closes the socket only once until connect resets the closed
 * flag.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.ssl.SSLUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ProxyHostConnectionSSLChannel implements ProxyHostConnection {

    /**
     * Host fragments matched by substring in connect; a host containing any of them gets the
     * context that trusts the embedded certificates.
     */
    private final static String[] trustedHosts = {"t.gateway.example","192.168.6.18","g1.gateway.example"};
    /**
     * Returned by recv when the deadline passes before rData holds any characters.
     */
    public final static int TIMEOUT_ERROR = -2;
    /**
     * One result object reused by the constructor, connect and failConnection; callers get this
     * same instance, so its fields change on the next attempt.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    private SSLContext defaultSslContext;
    private SSLContext specificCertSslContext;
    private SSLSocketClient socketClient;
    /**
     * 0 while open or never disconnected, 1 after disconnect; keeps disconnect from closing twice
     * and is reset to 0 by a successful connect.
     */
    private int closed = 0;
    private Thread worker;
    /**
     * Kept for resend; it is stored before the write, so even data whose send failed is replayed.
     */
    private String lastSentData;
    private String host;
    private int port;

    public ProxyHostConnectionSSLChannel() {
        String[] certificateList = new String[]{
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                        "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                        "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                        "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                        "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                        "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                        "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                        "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                        "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                        "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                        "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                        "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                        "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                        "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                        "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                        "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                        "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                        "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                        "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                        "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                        "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                        "Rvo=\n" +
                        "-----END CERTIFICATE-----",
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                        "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                        "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                        "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                        "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                        "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                        "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                        "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                        "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                        "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                        "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                        "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                        "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                        "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                        "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                        "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                        "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                        "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                        "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                        "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                        "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                        "h/M=\n" +
                        "-----END CERTIFICATE-----"
        };
        // Each PEM string becomes its own stream so SSLUtil parses trust managers per certificate.
        InputStream[] inputStreamArray;
        try {
            inputStreamArray = new InputStream[]{
                    new ByteArrayInputStream(certificateList[0].getBytes("ISO-8859-1")),
                    new ByteArrayInputStream(certificateList[1].getBytes("ISO-8859-1"))
            };
        } catch (UnsupportedEncodingException e) {
            // The fallback uses the platform default charset; PEM text is ASCII, so the bytes are
            // the same either way.
            e.printStackTrace();
            inputStreamArray = new InputStream[]{
                    new ByteArrayInputStream(certificateList[0].getBytes()),
                    new ByteArrayInputStream(certificateList[1].getBytes())
            };
        }
        try {
            defaultSslContext = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make init use the platform defaults.
            defaultSslContext.init(null, null, new SecureRandom());
            // Trust managers from both certificates are gathered into one array so the second
            // context accepts either certificate.
            List<TrustManager> trustManagerList = new ArrayList();
            for (InputStream inputStream : inputStreamArray) {
                Collections.addAll(trustManagerList, SSLUtil.getSpecificTrustManagersFromPem(inputStream));
            }
            TrustManager[] specificTrustManagers = trustManagerList.toArray(new TrustManager[trustManagerList.size()]);
            specificCertSslContext = SSLUtil.createSSLContextSpecificCertAndDefaultCert(specificTrustManagers);
        }
        catch (Exception ex) {
            // A setup failure does not throw; it is recorded in transResult and logged, and the
            // object is still constructed.
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            try {
                // socketClient is still null here, so failConnection only sets the error code and
                // logs.
                failConnection(ex);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public ProcessTransResult connect(String host, int port, int timeout) throws IOException {
        // Saved so reconnect can repeat the same target.
        this.host = host;
        this.port = port;
        try {
            // Substring test, so a host string with extra text around a listed fragment still
            // counts as a match.
            boolean findOneOfTrustedHost = false;
            for(String trustedHost : trustedHosts){
                if(host.contains(trustedHost)){
                    findOneOfTrustedHost = true;
                    break;
                }
            }
            // A new client is created for each connect call.
            socketClient = new SSLSocketClient(findOneOfTrustedHost ? specificCertSslContext: defaultSslContext);
            // Timeout clamped to 3–15 seconds: 1000 gives 3000, 8000 stays 8000, 60000 gives 15000
            // ms.
            socketClient.connect(host, port, Math.min(15 * 1000, Math.max(3 * 1000, timeout)));
            LogStaticWrapper.getLog().v("url:" + host + "  port:" + port);
        } catch (UnknownHostException e) {
            // An unresolvable host name is reported as an IP format error.
            transResult.Msg = "IP FORMAT ERROR";
            LogStaticWrapper.getLog().e("Unknown Host=" + host + ", port" + port);
            failConnection(e);
            return transResult;
        } catch (IOException e) {
            // Other I/O and unexpected failures share one message; each failure path returns
            // transResult after failConnection sets Code to ERROR.
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            failConnection(e);
            return transResult;
        } catch (Exception e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            failConnection(e);
            return transResult;
        }
        // Only Code is set on success; Msg is left as it was.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        // Marks the connection open so a later disconnect will close this socket.
        closed = 0;
        return transResult;
    }

    /**
     * Sets ERROR, logs the Msg the caller already set plus the exception, then closes any existing
     * client; callers must set Msg first.
     */
    private void failConnection(Exception e) throws IOException {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        LogStaticWrapper.getLog().exceptionLog(e);
        if (socketClient != null) {
            socketClient.close();
        }
    }

    @Override
    public ProcessTransResult reconnect(int timeout) throws IOException {
        // Repeats connect with the host and port saved by the last connect call.
        return connect(host, port, timeout);
    }

    @Override
    public int send(String data, int timeout) {
        lastSentData = data;
        try {
            // ISO-8859-1 maps each char to one byte; the count returned is whatever the client's
            // write reports.
            int written = socketClient.write(data.getBytes("iso-8859-1"));
            try {
                // A fixed 50 ms pause follows each successful write, independent of the timeout
                // argument.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                // Restores the interrupt flag so callers can see it; the written count is still
                // returned.
                Thread.currentThread().interrupt();
            }
            return written;
        } catch (Exception e) {
            // Any failure, including a write before any connect, yields -1.
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
    }

    @Override
    public int resend(int timeout) {
        // Nothing sent yet, so -1 is returned without touching the socket.
        if(lastSentData == null)
            return -1;
        return send(lastSentData, timeout);
    }

    /**
     * receive at most length characters
     *
     * @param length  expect length, if 0 return immediately.
     * @param timeout wait for at most timeout in millisecond
     * @param rData   received characters are stored here.
     * @return number of received characters, -1 on error, TIMEOUT_ERROR on timeout
     */

    @Override
    public int recv(int length, int timeout, StringBuffer rData) {
        // Returns 0 without reading.
        if (length == 0) {
            return length;
        }
        // The deadline is measured from entry, not per byte.
        long time0 = System.currentTimeMillis();
        while (true) {
            // Strict comparison: with timeout 100, an elapsed 100 ms still reads and 101 ms times
            // out; a negative timeout times out on the first check.
            boolean isTimeOut = timeout < System.currentTimeMillis() - time0;

            if (!isTimeOut) {
                try {
                    String oneByte;
                    while (true) {
                        // Drains only bytes already available, one at a time, stopping once rData
                        // reaches length characters, counting any it held before the call.
                        if (socketClient.available()) {
                            if (rData.length() < length) {
                                // ISO-8859-1 turns each byte into exactly one char, so length
                                // counts bytes.
                                oneByte = new String(socketClient.read(1), Charset.forName("iso-8859-1"));
                                rData.append(oneByte);
                            } else
                                break;
                        } else
                            break;
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                    return -1;
                }
            } else
                return TIMEOUT_ERROR;

            // Returns as soon as rData holds anything, so the result may be shorter than length;
            // with nothing available the outer loop polls again without sleeping.
            if (rData.length() != 0)
                return rData.length();
        }
    }

    @Override
    public int disconnect() {
        // Only the first disconnect after a connect interrupts the worker and closes the socket.
        if (closed == 0) {
            if (worker != null) {
                worker.interrupt();
            }
            try {
                if (socketClient != null) {
                    socketClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set even when close failed; the return value is always 0.
        closed = 1;
        return 0;
    }
}
