/*
 * Null-safe hash: a null argument yields 0, otherwise the object's own hashCode.
 */
package com.selnoto.ordyximpl;

public class Objects {
    public static int hashCode(Object o) {
        return o != null ? o.hashCode() : 0;
    }
}
