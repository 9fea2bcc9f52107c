/*
 * Only the no-argument constructor succeeds; the long constructor and getTime throw a
 * RuntimeException.
 */
package com.selnoto.ordyximpl;

public class Timestamp {

    public Timestamp() {

    }

    public Timestamp(long time) {
        throw new RuntimeException("Not yet supported");
    }

    public long getTime() {
        throw new RuntimeException("Not yet supported");
    }
}
