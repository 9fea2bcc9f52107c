/*
 * Runs the two socket room-charge handlers against a SocketPeer whose lambda plays the PMS side on
 * the raw streams, recording each request frame in a synchronized list that the test checks after
 * sale returns. readTo is the reader both peers build on: it consumes bytes up to a chosen control
 * character. comtrolFrame and epiReply build frames with valid check values for the handler to
 * read, while comtrolPeer and epiPeer script the handshake order each handler must follow; a
 * handler that sends out of order leaves the peer blocked in readTo or failing at end of stream.
 * Further tests cover a refused posting, a reply value shorter than its declared length, a reply
 * split across two writes and a rejected inquiry.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Room-charge hosts on a TCP connection through Codename One sockets, exchanging framed,
 * check-summed records with ACK handshakes: Comtrol (STX/ETX/LRC frames, each acknowledged by an
 * ACK frame) and EPI (ENQ, then SOH-framed inquiry and posting, each answered by ACK and a
 * framed reply). The handlers read the peer's address and port from their host settings.
 */
class SocketRoomChargeHostsTest {
    private static final char STX = 2;
    private static final char ETX = 3;

    /** Reads bytes up to and including end, failing at the end of the stream. */
    private static String readTo(InputStream in, int end) throws IOException {
        StringBuilder read = new StringBuilder();
        int b;
        do {
            // Each byte is cast straight to char, so only one-byte characters read correctly; at
            // end of stream the bytes read so far become the EOFException message, which shows
            // where the exchange stopped.
            if ((b = in.read()) < 0) {
                throw new EOFException(read.toString());
            }
            read.append((char) b);
        } while (b != end);
        return read.toString();
    }

    /** A Comtrol frame: STX, body, ETX and the XOR of body and ETX. */
    private static byte[] comtrolFrame(String body) {
        // The last byte is reserved for the LRC and overwritten below; the loop starts at 1 to
        // skip STX and stops before that byte, so the check covers the body and ETX. For body A
        // the frame is 02 41 03 and LRC 0x41 ^ 0x03 = 0x42.
        byte[] frame = (STX + body + ETX + " ").getBytes();
        int lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        frame[frame.length - 1] = (byte) lrc;
        return frame;
    }

    /**
     * A PMS that acknowledges every frame of a posting and, after the last one (sequence 9999),
     * answers with reply and waits for its ACK; the frames it read, without STX and ETX, end up
     * in frames.
     */
    private static HostTestSupport.SocketPeer comtrolPeer(List<String> frames, String reply) throws IOException {
        // Frames are read one at a time: skip to STX, read through ETX, then one more read
        // consumes the LRC, which is not checked.
        return new HostTestSupport.SocketPeer((in, out) -> {
            String frame;
            do {
                readTo(in, STX);
                frame = readTo(in, ETX);
                in.read();
                frames.add(frame.substring(0, frame.length() - 1));
                // Every frame of the posting is acknowledged with the same frame, which carries
                // sequence 9999.
                out.write(comtrolFrame("45D01000001" + "9999"));
            } while (!frame.startsWith("9999", 11));
            // The reply reuses the prefix with 62 and sequence 9999 and appends the test's fields;
            // the peer then reads through the ETX of the handler's acknowledgement before the
            // session ends.
            out.write(comtrolFrame("62D01000001" + "9999" + reply));
            readTo(in, ETX);
        });
    }

    private static Map<String, String> comtrolConfig(HostTestSupport.SocketPeer peer) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_COMTROL_MID", "M1");
        config.put("HOST_COMTROL_DMM", "D01");
        config.put("HOST_COMTROL_ADDRESS", "127.0.0.1");
        config.put("HOST_COMTROL_PORT", peer.port());
        // 800 is the rate in hundredths of a percent, the 8.00% that the detail lines split out of
        // the subtotal.
        config.put("HOST_COMTROL_TAX", "800");
        return config;
    }

    @Test
    void comtrolPostingIsSentInFramesAndTheAcceptanceParsed() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // Reply fields are a three-digit tag, a three-digit length and the value: 192 carries the
        // approval APP123, and 008 carries DOE, JOHN, which the message appends after Accepted.
        try (HostTestSupport.SocketPeer peer = comtrolPeer(frames, "1440011" + "192006APP123" + "1450018" + "008009DOE, JOHN")) {
            Map<String, String> config = comtrolConfig(peer);
            com.selnoto.host.comtrol.PaymentHandler handler = new com.selnoto.host.comtrol.PaymentHandler();
            HostTestSupport.prepare(handler, "comtrol/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("101", "", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("Accepted, DOE, JOHN", response.getMessage());
            assertEquals("APP123", response.getApproval());
            assertEquals("1", response.getRefNumber());
            // Posting 61 (status 2, code 8, total with tip, room, time, tip), then detail lines 59
            // for the amount without the 8.00% tax, the tax and the tip.
            assertTrue(frames.get(0).matches("61D01000001" + "0001" + "1440012" + "1450018" + "148020Food and/or beverage"
                    + "14900517\\.00" + "175003101" + "197008\\d\\d:\\d\\d:\\d\\d" + "2950042\\.00"), frames.get(0));
            // At 8% inside the price, the 1500 subtotal splits into 13.88 net and 1.12 tax, which
            // add back to 15.00; the last detail line carries the 2.00 tip and sequence 9999.
            assertEquals("59D01000001" + "0002" + "0070013" + "14900513.88", frames.get(1));
            assertEquals("59D01000001" + "0003" + "00700212" + "1490041.12", frames.get(2));
            assertEquals("59D01000001" + "9999" + "00700221" + "1490042.00", frames.get(3));
        }
    }

    @Test
    void comtrolRefusedPostingIsDeclinedWithTheReason() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // The refusal carries a status field and a text field; the handler reports its own wording
        // with the host's text in parentheses.
        try (HostTestSupport.SocketPeer peer = comtrolPeer(frames, "1440016" + "057012NO SUCH ROOM")) {
            Map<String, String> config = comtrolConfig(peer);
            com.selnoto.host.comtrol.PaymentHandler handler = new com.selnoto.host.comtrol.PaymentHandler();
            HostTestSupport.prepare(handler, "comtrol-refused/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("909", "", 1500, 0));

            assertEquals("1", response.getCode());
            assertEquals("Invalid Room Number (NO SUCH ROOM)", response.getMessage());
        }
    }

    /**
     * Runs in a separate thread with a 10-second limit, so a handler that keeps waiting for the
     * rest of a declared length fails the test instead of hanging the build.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void comtrolValueEndingAtEtxBeforeItsLengthEndsTheReply() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // Field 008 declares length 20, but only the 9 characters of DOE, JOHN come before ETX;
        // the handler must stop at ETX and still parse the reply.
        try (HostTestSupport.SocketPeer peer = comtrolPeer(frames, "1440011" + "192006APP123" + "1450018" + "008020DOE, JOHN")) {
            Map<String, String> config = comtrolConfig(peer);
            com.selnoto.host.comtrol.PaymentHandler handler = new com.selnoto.host.comtrol.PaymentHandler();
            HostTestSupport.prepare(handler, "comtrol-short/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("103", "", 1500, 0));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("Accepted, DOE, JOHN", response.getMessage());
        }
    }

    /** An EPI reply: station, establishment, then STX, type, answer and folios, ETX and the sum. */
    private static byte[] epiReply(String text) {
        // Station 0007 and the establishment name padded to 14 characters form the header; after
        // STX the reply type is a space and 2, then the answer text.
        String body = "0007" + String.format("%-14s", "LODGE") + STX + " 2" + text + ETX;
        int bcc = 0;
        for (char c : body.toCharArray()) {
            // The check is the arithmetic sum of every header and frame character through ETX, not
            // an XOR; only the low 16 bits are kept and written as four uppercase hex digits.
            bcc += c;
        }
        // (char) 1 + body concatenates because body is a String, so SOH leads the frame.
        return ((char) 1 + body + String.format("%04X", bcc & 0xFFFF)).getBytes();
    }

    /**
     * A PMS that answers ENQ with ACK and then each framed request with ACK and the next reply;
     * the frames it read (header and STX to ETX) end up in frames.
     */
    private static HostTestSupport.SocketPeer epiPeer(List<String> frames, String... replies) throws IOException {
        return new HostTestSupport.SocketPeer((in, out) -> {
            // The session opens with the handler's ENQ (5), answered by ACK (6).
            readTo(in, 5);
            out.write(6);
            for (String reply : replies) {
                // Each request is SOH (1), then the frame read through ETX; the two bytes after
                // ETX are read and discarded. The peer answers with ACK and the next reply, then
                // waits for the handler's ACK, so the number of replies fixes how many requests
                // the peer serves.
                readTo(in, 1);
                frames.add(readTo(in, ETX));
                in.read();
                in.read();
                out.write(6);
                out.write(epiReply(reply));
                readTo(in, 6);
            }
        });
    }

    private static Map<String, String> epiConfig(HostTestSupport.SocketPeer peer) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_EPI_REVENUE_CENTER", "RC1");
        config.put("HOST_EPI_STATION_NUM", "7");
        config.put("HOST_EPI_STORE_NAME", "LODGE");
        config.put("HOST_EPI_ADDRESS", "127.0.0.1");
        config.put("HOST_EPI_PORT", peer.port());
        config.put("HOST_EPI_TAX", "800");
        return config;
    }

    @Test
    void epiInquiryFindsTheFolioAndThePostingIsAccepted() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // The inquiry answer ? with GUEST FOUND and folio F001 lets the posting go ahead; the
        // second reply is the posting result.
        try (HostTestSupport.SocketPeer peer = epiPeer(frames, "?" + String.format("%-15s%-16s", "GUEST FOUND", "F001"),
                String.format("%-16s", "POSTED"))) {
            Map<String, String> config = epiConfig(peer);
            com.selnoto.host.epi.PaymentHandler handler = new com.selnoto.host.epi.PaymentHandler();
            HostTestSupport.prepare(handler, "epi/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("101", "", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("POSTED", response.getMessage().trim());
            assertEquals("1", response.getRefNumber());
            // HOST_EPI_STATION_NUM 7 appears as 0007 and the store name as LODGE padded to 14,
            // ahead of STX in each request.
            String header = "0007" + String.format("%-14s", "LODGE") + STX;
            // The inquiry carries only the room, padded to 6 characters, inside a fixed
            // 148-character body (2 + 1 + 6 + 139).
            assertEquals(header + String.format("%-2s%-1s%-6s%-139s", " 2", "", "101", "") + ETX, frames.get(0));
            // Room, the folio the inquiry found, folio entry 1, revenue center, check and
            // transaction number, total with tip, tip and the 8.00% tax inside the subtotal.
            assertEquals(header + String.format("%-2s%-1s%-20s%-16s%-9s%-6s%-4s%-11s%-10s%-50s%-20s%-10s%-40s",
                    " 2", "", "101", "F001", "1", "RC1", "0001", "0001", "17.00", "", "2.00", "1.12", "") + ETX, frames.get(1));
        }
    }

    @Test
    void epiReplyArrivingInTwoSegmentsIsRead() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // The same two replies as the inquiry test, but each is written as its first 3 bytes, a
        // flush and a 200 ms pause, then the rest, so the handler's first read sees only part of
        // the reply.
        String[] replies = {"?" + String.format("%-15s%-16s", "GUEST FOUND", "F001"), String.format("%-16s", "POSTED")};
        try (HostTestSupport.SocketPeer peer = new HostTestSupport.SocketPeer((in, out) -> {
            readTo(in, 5);
            out.write(6);
            for (String reply : replies) {
                readTo(in, 1);
                frames.add(readTo(in, ETX));
                in.read();
                in.read();
                out.write(6);
                byte[] bytes = epiReply(reply);
                out.write(bytes, 0, 3);
                out.flush();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(bytes, 3, bytes.length - 3);
                readTo(in, 6);
            }
        })) {
            Map<String, String> config = epiConfig(peer);
            com.selnoto.host.epi.PaymentHandler handler = new com.selnoto.host.epi.PaymentHandler();
            HostTestSupport.prepare(handler, "epi-split/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("103", "", 1500, 0));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("POSTED", response.getMessage().trim());
        }
    }

    @Test
    void epiRejectedInquiryDeclinesWithoutPosting() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        // Answer type / with ROOM VACANT rejects the inquiry; with one reply scripted the peer
        // serves a single request, and a frames size of 1 confirms that no posting followed.
        try (HostTestSupport.SocketPeer peer = epiPeer(frames, "/" + String.format("%-15s", "ROOM VACANT"))) {
            Map<String, String> config = epiConfig(peer);
            com.selnoto.host.epi.PaymentHandler handler = new com.selnoto.host.epi.PaymentHandler();
            HostTestSupport.prepare(handler, "epi-vacant/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("102", "", 1500, 0));

            assertEquals("1", response.getCode());
            // The host text keeps its padding in the message, so spaces before the closing
            // parenthesis are removed before comparing.
            assertEquals("Unable to process payment (ROOM VACANT)", response.getMessage().replaceAll(" +\\)", ")"));
            assertEquals(1, frames.size());
        }
    }
}
