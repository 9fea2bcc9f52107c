package com.selnoto.ordyximpl.locks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.host.HostTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lock over java.util.concurrent's ReentrantLock.
 */
class ReentrantLockImplTest {

    /** Codename One's log, which the lock writes to, runs on the tests' implementation. */
    @BeforeAll
    static void implementation() throws Exception {
        HostTestSupport.start();
    }

    /**
     * A thread waiting in lockInterruptibly for a lock another thread holds, and interrupted
     * there, gets the InterruptedException rather than returning as if it held the lock.
     */
    @Test
    void anInterruptedWaitThrowsInsteadOfReturning() throws Exception {
        ReentrantLockImpl lock = new ReentrantLockImpl();
        AtomicReference<Object> outcome = new AtomicReference<>();
        lock.lock();
        try {
            Thread waiter = new Thread(() -> {
                try {
                    lock.lockInterruptibly();
                    outcome.set("returned, holding the lock: " + lock.isHeldByCurrentThread());
                } catch (Exception e) {
                    outcome.set(e);
                }
            });
            waiter.start();
            while (!lock.hasQueuedThreads()) {
                Thread.sleep(10);
            }
            waiter.interrupt();
            waiter.join(5000);
        } finally {
            lock.unlock();
        }
        assertTrue(outcome.get() instanceof InterruptedException, String.valueOf(outcome.get()));
    }
}
