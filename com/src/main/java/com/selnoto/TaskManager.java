/*
 * Extends the base task manager with a thread pool that runs submitted Runnables, optionally
 * logging a start and an end line around each one; shutdown stops the pool before the base class.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.ThreadPool;

public class TaskManager extends com.selnoto.util.TaskManager {
    protected ThreadPool executor = new ThreadPool();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        executor.shutdown();
        super.shutdown();
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void execute(final Runnable runnable, final String logStartEndName) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.p("Start: " + logStartEndName);
                // If the task throws, the End line is not logged.
                runnable.run();
                Log.p("End: " + logStartEndName);
            }
        });
    }
}
