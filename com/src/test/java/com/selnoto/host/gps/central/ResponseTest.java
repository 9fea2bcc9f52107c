/*
 * Feeds Response.read whole replies made of space-padded 20-byte records and checks what getString
 * returns under numeric keys. Each test first starts the host support. It then reads one reply
 * three ways: in one piece, split into short reads, and cut off inside a record, which must raise
 * ProtocolException.
 */
package com.selnoto.host.gps.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnoto.host.HostTestSupport;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * The GPS Central reply: fixed 20-byte records, the first of which names the layout. The
 * Codename One implementation of the host tests carries the log.
 */
class ResponseTest {

    private static String record(String text) {
        // Left-justifies the text and pads it with spaces to 20 characters. Longer text would not
        // be cut, so every record here is kept shorter.
        return String.format("%-20s", text);
    }

    /** A stream that hands out at most seven bytes per read, as a socket may. */
    private static InputStream inPieces(String text) {
        return new FilterInputStream(new ByteArrayInputStream(text.getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each bulk read at 7 bytes. A 100-byte reply then takes 15 reads (14 of 7
                // bytes, then 2), and no record arrives in a single read.
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    @Test
    void capturedCreditKeepsItsAmountAndTheRecordsAfterIt() throws Exception {
        HostTestSupport.start();
        Response response = new Response();
        response.read(new ByteArrayInputStream((record("CAPTURE AB1234") + record("CREDIT15.00")
                + record("ITEM# 0042") + record("BT 0007") + record("0420")).getBytes()));

        assertEquals("AB1234", response.getString("30"));
        assertEquals("15.00", response.getString("20"));
        assertEquals("0042", response.getString("32"));
        assertEquals("0007", response.getString("93"));
        assertEquals("0420", response.getString("38"));
    }

    @Test
    void approvalDeliveredInPiecesIsReadRecordByRecord() throws Exception {
        HostTestSupport.start();
        Response response = new Response();
        // The first record's two leading spaces are expected to be dropped: key 91 gets APPROVAL
        // and key 30 gets 123456.
        response.read(inPieces(record("  APPROVAL 123456") + record("SALE12.50")
                + record("ITEM# 0042") + record("BT 0007") + record("0420")));

        assertEquals("APPROVAL", response.getString("91"));
        assertEquals("123456", response.getString("30"));
        assertEquals("12.50", response.getString("20"));
        assertEquals("0042", response.getString("32"));
        assertEquals("0007", response.getString("93"));
        assertEquals("0420", response.getString("38"));
    }

    @Test
    void replyEndingInsideARecordIsAProtocolError() throws Exception {
        HostTestSupport.start();
        Response response = new Response();

        // The last piece is 5 bytes instead of 20, so the stream ends partway into the fourth
        // record.
        assertThrows(ProtocolException.class, () -> response.read(new ByteArrayInputStream((record("  APPROVAL 123456")
                + record("SALE12.50") + record("ITEM# 0042") + "BT 00").getBytes())));
    }
}
