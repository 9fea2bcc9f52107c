/*
 * Single-method contract for handing a Runnable off to be run.
 */
package com.selnoto.ordyximpl;

public interface Executor {

    void execute(Runnable command);
}
