/*
 * Factory whose single-thread method returns a new ThreadPool on each call.
 */
package com.selnoto.ordyximpl;

public class Executors {

    public static ExecutorService newSingleThreadExecutor() {
        return new ThreadPool();
    }
}
