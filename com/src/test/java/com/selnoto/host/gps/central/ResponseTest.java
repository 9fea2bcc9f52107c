package com.selnoto.host.gps.central;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnoto.host.HostTestSupport;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * The GPS Central reply: fixed 20-byte records, the first of which names the layout. The
 * Codename One implementation of the host tests carries the log.
 */
class ResponseTest {

    private static String record(String text) {
        return String.format("%-20s", text);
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
}
