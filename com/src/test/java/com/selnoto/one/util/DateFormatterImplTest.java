package com.selnoto.one.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.system.NativeLookup;

import org.junit.jupiter.api.Test;

class DateFormatterImplTest {

    /**
     * MappingFactoryAdapter reads and writes every date with a DateFormatter from NativeLookup and
     * no pattern set; a trailing Z from the server reaches it as -0000.
     */
    @Test
    void storeServerDateFormRoundTrips() {
        DateFormatter formatter = NativeLookup.create(DateFormatter.class);
        assertTrue(formatter.isSupported());

        long date = formatter.parse("2025-01-02T03:04:05.678+0100");
        assertEquals(1735783445678L, date);
        assertEquals(date, formatter.parse("2025-01-02T02:04:05.678-0000"));

        String written = formatter.format(date);
        assertTrue(written.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"), written);
        assertEquals(date, formatter.parse(written));
    }
}
