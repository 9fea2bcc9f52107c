/*
 * Checked exception whose optional message is passed to Exception's constructor.
 */
package com.selnoto.ordyximpl;

public class SQLException extends Exception {

    public SQLException() {
    }

    public SQLException(String reason) {
        super(reason);
    }

}
