package com.selnoto.one.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.net.Utils;

import org.junit.jupiter.api.Test;

class NetUtilsImplTest {

    /**
     * A master is recorded, and an order taken over, only under a dotted IPv4 address; the
     * "localhost" fallback of getLocalHostAddress must not pass.
     */
    @Test
    void onlyDottedIPv4AddressesAreValid() {
        assertTrue(Utils.isValidIP("192.168.1.20"));
        assertTrue(Utils.isValidIP("127.0.0.1"));
        assertFalse(Utils.isValidIP("localhost"));
        assertFalse(Utils.isValidIP("192.168.1.256"));
        assertFalse(Utils.isValidIP("192.168.1"));
        assertFalse(Utils.isValidIP("192.168..1"));
        assertFalse(Utils.isValidIP(null));
    }
}
