/*
 * getDefault throws a RuntimeException, so no instance is ever obtained through it.
 */
package com.selnoto.ordyximpl;

public class Locale {
    public static Locale getDefault() {
        throw new RuntimeException("Not supported yet.");
    }
}
