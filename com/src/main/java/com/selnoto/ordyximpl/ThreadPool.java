package com.selnoto.ordyximpl;

import com.codename1.util.EasyThread;

/**
 * Executor that runs the submitted Runnable objects on a single background EasyThread.
 */
public class ThreadPool implements  ExecutorService {

    protected static int threadPoolCount = 0;
    protected final EasyThread easyThread;

    /**
     * Creates a new instance of ThreadPool
     */
    public ThreadPool() {
        // The counter is static, so names run Thread-Pool-1, Thread-Pool-2 and so on across all
        // instances.
        easyThread = EasyThread.start("Thread-Pool-" + (++threadPoolCount));
    }

    public void execute(Runnable command) {
        // Commands share one thread and run one at a time, in the order they were submitted.
        easyThread.run(command);
    }

    public void shutdown() {
        easyThread.kill();
    }

}
