/*
 * Checks the handler that sends parity-encoded, STX/ETX-framed records over HTTPS, using an
 * HttpPeer served with a key pair created for this class. certificate runs keytool to make that
 * key pair, builds an SSLContext from it and installs its socket factory as the HttpsURLConnection
 * default until restore puts the previous one back, so the handler's connection accepts the peer.
 * hostRecord frames and parity-encodes a reply the way the handler reads it, and sent strips
 * parity from what the peer received so it can be compared as plain text.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Card hosts that post STX/ETX-framed Visa-II records in 7-bit even parity over HTTPS: TSYS
 * (URL from HOST_TSYS_URL_1). The peer's certificate is made for this run; the handler opens its
 * connection with the JVM's default HTTPS socket factory, which for this class trusts that
 * certificate.
 */
class TlsRecordHostsTest {
    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char FS = 28;
    private static final char GS = 29;
    /**
     * Built once in certificate and shared by all tests: the peer serves with it, and its socket
     * factory is the handler's default.
     */
    private static SSLContext tls;
    /**
     * The default factory in place before this class ran, kept for restore.
     */
    private static SSLSocketFactory defaultFactory;

    @BeforeAll
    static void certificate() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "peer.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "peer",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        // A non-zero exit from keytool fails the setup, so no test in the class runs.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key and trust material, so the self-signed certificate the peer
        // presents is the one trusted.
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The setting is process-wide: every HttpsURLConnection created afterwards uses this
        // factory until restore runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @AfterAll
    static void restore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** The record framed as the host sends it: STX, data, ETX, LRC, each byte with even parity. */
    private static String hostRecord(String data) {
        StringBuilder framed = new StringBuilder().append(STX);
        int lrc = 0;
        // The LRC is the XOR of the data and ETX, with STX excluded, and is appended before parity
        // is applied, so it gets a parity bit of its own.
        for (char c : (data + ETX).toCharArray()) {
            framed.append(c);
            lrc ^= c;
        }
        framed.append((char) lrc);
        StringBuilder parity = new StringBuilder();
        for (char c : framed.toString().toCharArray()) {
            // Even parity sets bit 7 when the low seven bits have an odd number of ones: A (0x41,
            // two ones) stays, C (0x43, three ones) becomes 0xC3.
            parity.append((char) (Integer.bitCount(c) % 2 == 0 ? c : c | 0x80));
        }
        return parity.toString();
    }

    /** What the handler sent, with the parity bits cleared. */
    private static String sent(String request) {
        StringBuilder data = new StringBuilder();
        for (char c : request.toCharArray()) {
            // Masking with 0x7f clears the parity bit and leaves the 7-bit character.
            data.append((char) (c & 0x7f));
        }
        return data.toString();
    }

    private static Map<String, String> config(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_TSYS_URL_1", url);
        config.put("HOST_TSYS_ACQUIRER_BIN", "999995");
        config.put("HOST_TSYS_MID", "888000002447");
        config.put("HOST_TSYS_STORE_NUMBER", "5999");
        config.put("HOST_TSYS_TERMINAL_NUMBER", "1515");
        config.put("HOST_TSYS_TERMINAL_ID", "00000001");
        config.put("HOST_TSYS_DEV_CODE", "Q");
        config.put("HOST_TSYS_IND_CODE", "R");
        config.put("HOST_TSYS_ZIP", "85284");
        config.put("HOST_TSYS_TIME_ZONE", "705");
        config.put("HOST_TSYS_CAT_CODE", "5999");
        config.put("HOST_TSYS_ACI", "Y");
        config.put("HOST_TSYS_AGENT_BANK", "000000");
        config.put("HOST_TSYS_AGENT_CHAIN", "111111");
        config.put("HOST_TSYS_MERCH_NAME", "LODGE");
        config.put("HOST_TSYS_MERCH_LOC", "TEMPE");
        config.put("HOST_TSYS_MERCH_STATE", "AZ");
        config.put("HOST_TSYS_DEVELOPER_ID", "003000");
        config.put("HOST_TSYS_VERSION_ID", "A001");
        return config;
    }

    @Test
    void tsysSaleIsFramedInParityAndTheApprovalParsed() throws Exception {
        // Format E: ACI, store, terminal, source, sequence, code 00, approval, date, time, text,
        // AVS, retrieval reference, market data, transaction id and validation code.
        String approval = hostRecord("E4.A59991515" + "5" + "0001" + "00" + "AB1234" + "010124" + "120000"
                + String.format("%-16s", "AP AB1234") + "0" + "400112000001" + "0" + "123456789012345" + FS + "ABCD" + FS);
        // The SSLContext as third argument makes the peer serve HTTPS with the generated key pair.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval, null, tls)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.tsys.PaymentHandler handler = new com.selnoto.host.tsys.PaymentHandler();
            HostTestSupport.prepare(handler, "tsys/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AB1234", response.getApproval());
            assertEquals("AP AB1234", response.getMessage().trim());
            assertEquals("1", response.getRefNumber());
            assertEquals("x-Visa-II/x-auth", peer.headers.get(0).getFirst("Content-Type"));
            // Format D sale 54: merchant block, sequence 1, keyed card (M, X) as number FS MMyy FS,
            // total with tip, merchant name and place, no-CVV group 007, developer group 020, then
            // groups 022, 026 and 034. The LRC after ETX is not compared.
            String sent = sent(peer.requests.get(0));
            // The 1500 subtotal plus the 200 tip goes out as 1700 with no decimal point, and ZIP
            // 85284 is padded to 9 characters; the settings fill the merchant block in order,
            // ahead of sequence 0001 and transaction code 54.
            assertEquals(STX + "D4." + "999995" + "888000002447" + "5999" + "1515" + "Q" + "R" + "840" + "840" + "85284    " + "00"
                    + "705" + "5999" + "Y" + "0001" + "54" + "M" + "X" + "4111111111111111" + FS + "1239" + FS + FS + FS + FS
                    + "1700" + FS + FS + FS + String.format("%-25s%-13s", "LODGE", "TEMPE") + "AZ" + FS + FS + FS + "007" + "90    " + GS
                    + "020" + "003000" + "A001" + FS + FS + GS + "022" + GS + "026" + "A" + FS + GS + "034" + GS + ETX,
                    sent.substring(0, sent.length() - 1));
        }
    }

    @Test
    void tsysDeclineReportsTheHostText() throws Exception {
        // Response code 05 with a blank six-character approval field; the response code is what
        // the handler returns as the approval, as asserted below.
        String decline = hostRecord("E4.N59991515" + "5" + "0001" + "05" + "      " + "010124" + "120000"
                + String.format("%-16s", "DECLINE") + "0" + "400112000001" + "0" + FS + FS);
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> decline, null, tls)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.tsys.PaymentHandler handler = new com.selnoto.host.tsys.PaymentHandler();
            HostTestSupport.prepare(handler, "tsys-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            assertEquals("05", response.getApproval());
            assertEquals("DECLINE", response.getMessage().trim());
        }
    }
}
