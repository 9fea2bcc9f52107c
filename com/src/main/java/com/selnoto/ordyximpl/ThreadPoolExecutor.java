/*
 * Takes pool settings in its constructor but keeps none of them, and execute and shutdown return
 * without doing anything.
 */
package com.selnoto.ordyximpl;

public class ThreadPoolExecutor {

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue ) {
    }

    public void shutdown() {

    }

    public void execute(Runnable runnable) {

    }
}
