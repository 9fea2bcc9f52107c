/*
 * Checks RoundingUtils.round under each tax rounding method, including a negative half and an
 * unknown method.
 */
package com.selnoto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoundingUtilsTest {

    @Test
    void taxRoundingMethods() {
        assertEquals(2, RoundingUtils.round(2.5, RoundingUtils.ROUNDING_METHOD_FLOOR));
        assertEquals(3, RoundingUtils.round(2.5, RoundingUtils.ROUNDING_METHOD_ROUND));
        // -2.5 rounds to -2, so halves go toward positive infinity rather than away from zero.
        assertEquals(-2, RoundingUtils.round(-2.5, RoundingUtils.ROUNDING_METHOD_ROUND));
        assertEquals(3, RoundingUtils.round(2.01, RoundingUtils.ROUNDING_METHOD_CEIL));
        assertEquals(0, RoundingUtils.round(2.5, 0));
    }
}
