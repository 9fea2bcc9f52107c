/*
 * Implements the lock contract by forwarding each lock call to one private java.util.concurrent
 * ReentrantLock, so every successful lock or tryLock must be matched by one unlock on the same
 * thread. The extra query methods only read that lock's state. isSupported always returns true, so
 * this implementation always reports itself as available.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.io.Log;

public class ReentrantLockImpl implements ReentrantLock {

    private java.util.concurrent.locks.ReentrantLock rl = new java.util.concurrent.locks.ReentrantLock();
    
    public int getQueueLength() {
        return rl.getQueueLength();
    }

    public boolean hasQueuedThreads() {
        return rl.hasQueuedThreads();
    }

    public boolean isFair() {
        return rl.isFair();
    }

    public boolean isHeldByCurrentThread() {
        return rl.isHeldByCurrentThread();
    }

    public boolean isLocked() {
        return rl.isLocked();
    }

    public void lock() {
        rl.lock();
    }

    /**
     * An interrupt while waiting is logged and thrown on, so the caller does not hold the lock and
     * must not unlock it.
     */
    public void lockInterruptibly() throws InterruptedException {
        try {
            rl.lockInterruptibly();
        } catch (InterruptedException err) {
            Log.e(err);
            throw err;
        }
    }

    public boolean tryLock() {
        // Returns at once with false when another thread holds the lock, and takes a free lock
        // even if other threads are queued for it.
        return rl.tryLock();
    }

    public void unlock() {
        // The JDK lock throws IllegalMonitorStateException when the current thread does not hold
        // it.
        rl.unlock();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
}
