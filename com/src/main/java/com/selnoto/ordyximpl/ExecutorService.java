/*
 * Adds shutdown to Executor; ThreadPool implements both.
 */
package com.selnoto.ordyximpl;

public interface ExecutorService extends Executor {
    void shutdown();
}
