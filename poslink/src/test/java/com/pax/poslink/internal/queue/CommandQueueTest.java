/*
 * Checks that CommandQueue.removePending cannot finish while another thread's awaitTurn is running
 * the ConnectionMatcher against the queue. The first matcher call signals that checking has begun,
 * then waits up to 300 ms for a concurrent removal; if removal completes in that window the queue
 * changed mid-read and the test fails. Since the matcher always matches, the second command can
 * proceed only once the first is removed, so the waiter thread must end. The queue is static, so
 * both commands are removed in the finally block.
 */
package com.pax.poslink.internal.queue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pax.poslink.LogSetting;

@Timeout(30)
class CommandQueueTest {

    @TempDir
    static Path logDir;

    @BeforeAll
    static void logToTempDir() {
        LogSetting.setOutputPath(logDir.toString());
    }

    @Test
    void finishingACommandWaitsWhileAnotherThreadChecksTheQueue() throws Exception {
        // Only the port numbers tell the two commands apart.
        CommandQueue.Command first = new CommandQueue.Command(null, 9001);
        CommandQueue.Command second = new CommandQueue.Command(null, 9002);
        CountDownLatch checking = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        AtomicBoolean removedWhileChecking = new AtomicBoolean();
        ConnectionMatcher sameConnection = new ConnectionMatcher() {
            @Override
            public boolean matches(CommandQueue.Command oldCommand, CommandQueue.Command newCommand) {
                // Only the first call blocks; later calls during the waiter's retries return at
                // once.
                if (checking.getCount() > 0) {
                    checking.countDown();
                    try {
                        removedWhileChecking.set(removed.await(300, TimeUnit.MILLISECONDS));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Always matching puts both commands on the same connection, so the second has to
                // wait for the first.
                return true;
            }
        };
        // Called on the test thread so first holds the turn before the waiter starts.
        CommandQueue.awaitTurn(sameConnection, first);
        Thread waiter = new Thread(() -> CommandQueue.awaitTurn(sameConnection, second));
        waiter.start();
        try {
            assertTrue(checking.await(5, TimeUnit.SECONDS));
            Thread finisher = new Thread(() -> {
                CommandQueue.removePending(first);
                removed.countDown();
            });
            finisher.start();
            finisher.join(5000);
            waiter.join(5000);
            // The waiter is released only after removePending(first), which the finisher thread
            // does.
            assertFalse(waiter.isAlive());
            assertFalse(removedWhileChecking.get(), "the queue changed while another thread was reading it");
        } finally {
            CommandQueue.removePending(first);
            CommandQueue.removePending(second);
        }
    }
}
