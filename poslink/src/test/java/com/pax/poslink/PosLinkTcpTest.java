/*
 * Each test opens a fresh loopback ServerSocket on a free port and a single-thread executor as the
 * terminal, while the test thread runs ProcessTrans synchronously against it. The peer task
 * accepts one connection, reads the request frame, ACKs it and scripts the reply; its Future hands
 * back what the peer saw, so assertions on the sent bytes run only after ProcessTrans returns.
 * Logs for all tests go to one class-wide temp directory set before any PosLink is built.
 */
package com.pax.poslink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives PosLink the way the PAX terminal client does (TCP comm setting, PaymentRequest,
 * ProcessTrans) against a terminal stand-in on a loopback port that ACKs the request frame and
 * answers one reply frame.
 */
@Timeout(30)
class PosLinkTcpTest {
    /**
     * Frame control chars; ISO-8859-1 maps each to the single byte of the same value, in both
     * directions.
     */
    private static final char STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C, US = 0x1F;

    /** Credit sale approved: host info, trans type, amount, account, trace (RefNum, ECRRefNum). */
    private static final String SALE_REPLY = "0" + FS + "T01" + FS + "1.61" + FS + "000000" + FS + "OK"
            + FS + "APPROVED" + US + "APPROVAL" + US + "A1B2C3" + FS + "02" + FS + "1250"
            + FS + "1111" + FS + "000123" + US + "42" + US + "20240101120000";

    @TempDir
    static Path logDir;

    private ServerSocket server;
    private ExecutorService peer;

    @BeforeAll
    static void logToTempDir() {
        LogSetting.setOutputPath(logDir.toString());
    }

    @BeforeEach
    void startPeer() throws IOException {
        // Port 0 lets the OS choose a free port, which posLink() reads back; backlog 1 because
        // each test has one client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        peer = Executors.newSingleThreadExecutor();
    }

    @AfterEach
    void stopPeer() throws IOException {
        // Closing the server after the executor stops unblocks a peer still waiting in accept() by
        // making it throw.
        peer.shutdownNow();
        server.close();
    }

    @Test
    void creditSaleSendsFramedRequestAndParsesReply() throws Exception {
        Future<String> sent = peer.submit(() -> {
            try (Socket s = server.accept()) {
                String request = readFrame(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(ACK);
                out.write(frame(SALE_REPLY, false));
                out.flush();
                // After the reply the client must answer with a single ACK byte; a failed
                // assertion here surfaces as an ExecutionException from sent.get.
                assertEquals(ACK, s.getInputStream().read(), "reply acknowledged");
                return request;
            }
        });

        PosLink posLink = posLink();
        PaymentRequest request = creditSale();
        posLink.PaymentRequest = request;
        ProcessTransResult result = posLink.ProcessTrans();

        String frame = sent.get(10, TimeUnit.SECONDS);
        assertEquals(STX, frame.charAt(0));
        assertEquals(ETX, frame.charAt(frame.length() - 2));
        // The LRC covers everything between STX and the LRC itself, ETX included, the same span
        // frame() uses.
        assertEquals(POSLinkCommon.lrc(frame.substring(1, frame.length() - 1)), frame.charAt(frame.length() - 1));
        // The -1 limit keeps trailing empty fields, so indexes stay fixed: [0] command, [1]
        // version, [3] amount, [5] trace, whose first US subfield is the ECRRefNum, e.g. "42".
        String[] fields = frame.substring(1, frame.length() - 2).split(String.valueOf(FS), -1);
        assertEquals("T00", fields[0]);
        assertEquals("1.61", fields[1]);
        assertEquals("1250", fields[3]);
        assertEquals("42", fields[5].split(String.valueOf(US), -1)[0]);

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code, result.Msg);
        PaymentResponse response = posLink.PaymentResponse;
        assertNotNull(response);
        // In SALE_REPLY, field 3 is "000000", host info's third US subfield is "A1B2C3", field 7
        // is "1250" and field 9's first subfield is "000123".
        assertEquals("000000", response.ResultCode);
        assertEquals("1250", response.ApprovedAmount);
        assertEquals("000123", response.RefNum);
        assertEquals("A1B2C3", response.AuthCode);
    }

    @Test
    void cancelLeftByACallThatFailedDoesNotCancelTheNextSale() throws Exception {
        // After ACKing the request the peer waits one second for any byte; a byte before the reply
        // is taken as a cancel (true), while silence leads to the normal reply and false.
        Future<Boolean> cancelSeen = peer.submit(() -> {
            try (Socket s = server.accept()) {
                readFrame(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(ACK);
                out.flush();
                s.setSoTimeout(1000);
                try {
                    s.getInputStream().read();
                    return true;
                } catch (SocketTimeoutException e) {
                    out.write(frame(SALE_REPLY, false));
                    out.flush();
                    // Timeout 0 waits without limit for the client's ACK of the reply.
                    s.setSoTimeout(0);
                    s.getInputStream().read();
                    return false;
                }
            }
        });

        PosLink posLink = posLink();
        // The cancel is requested while no transaction runs and the next call fails early, so any
        // cancel flag would still be pending when the real sale starts.
        posLink.CancelTrans();
        posLink.ProcessTrans(); // no request set: fails before any exchange
        posLink.PaymentRequest = creditSale();
        ProcessTransResult result = posLink.ProcessTrans();

        assertFalse(cancelSeen.get(10, TimeUnit.SECONDS), "cancel command sent");
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code, result.Msg);
    }

    @Test
    void replyWithBadLrcIsRefusedWithNakAndTheResentReplyIsTaken() throws Exception {
        Future<Integer> answerToBadFrame = peer.submit(() -> {
            try (Socket s = server.accept()) {
                readFrame(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(ACK);
                // A corrupted LRC; the client must refuse the frame with one NAK byte, which the
                // peer returns for the assertion below.
                out.write(frame(SALE_REPLY, true));
                out.flush();
                int answer = s.getInputStream().read();
                out.write(frame(SALE_REPLY, false));
                out.flush();
                assertEquals(ACK, s.getInputStream().read(), "resent reply acknowledged");
                return answer;
            }
        });

        PosLink posLink = posLink();
        posLink.PaymentRequest = creditSale();
        ProcessTransResult result = posLink.ProcessTrans();

        // Cast needed because the Future yields Integer while NAK is a char.
        assertEquals(NAK, (int) answerToBadFrame.get(10, TimeUnit.SECONDS));
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code, result.Msg);
        assertEquals("000123", posLink.PaymentResponse.RefNum);
    }

    @Test
    void approvedSaleWithCardTypeZeroIsUnpacked() throws Exception {
        // Field 8 becomes "1111" plus six US and "0", so its seventh subfield (index 6) is "0",
        // the card type the test name refers to.
        String reply = SALE_REPLY.replace(FS + "1111" + FS, FS + "1111" + US + US + US + US + US + US + "0" + FS);
        peer.submit(() -> {
            try (Socket s = server.accept()) {
                readFrame(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(ACK);
                out.write(frame(reply, false));
                out.flush();
                // Waits for the client's answer so the socket stays open until the client has
                // finished reading the reply.
                s.getInputStream().read();
            }
            return null;
        });

        PosLink posLink = posLink();
        posLink.PaymentRequest = creditSale();
        ProcessTransResult result = posLink.ProcessTrans();

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code, result.Msg);
        assertEquals("1250", posLink.PaymentResponse.ApprovedAmount);
    }

    private PosLink posLink() {
        CommSetting setting = new CommSetting();
        setting.setType("TCP");
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(Integer.toString(server.getLocalPort()));
        // Timeout in milliseconds, given as text as CommSetting takes it.
        setting.setTimeOut("10000");
        PosLink posLink = new PosLink();
        posLink.SetCommSetting(setting);
        posLink.appDataFolder = logDir.toString();
        return posLink;
    }

    private static PaymentRequest creditSale() {
        PaymentRequest request = new PaymentRequest();
        // The parse helpers turn the names into the request's codes; the Amount and ECRRefNum
        // values come back as fields[3] and the first subfield of fields[5] of the sent frame.
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = "1250";
        request.ECRRefNum = "42";
        return request;
    }

    /** STX + message + ETX + LRC, the LRC spoiled when asked. */
    private static byte[] frame(String message, boolean badLrc) {
        String body = message + ETX;
        char lrc = POSLinkCommon.lrc(body);
        // XOR with 0x5A always changes the char, so the spoiled LRC never matches.
        return (STX + body + (char) (badLrc ? lrc ^ 0x5A : lrc)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Reads up to ETX and the LRC byte after it. */
    private static String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        boolean etx = false;
        while ((b = in.read()) >= 0) {
            frame.write(b);
            if (etx) {
                break;
            }
            // The flag is set on ETX and the loop breaks after writing the next byte, so the LRC
            // is kept; at end of stream a partial frame is returned.
            etx = b == ETX;
        }
        return frame.toString(StandardCharsets.ISO_8859_1);
    }
}
