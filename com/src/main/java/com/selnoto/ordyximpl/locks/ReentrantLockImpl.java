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
     * An interrupt while waiting is only logged, and the method returns without holding the lock.
     * Callers cannot tell this from success, so they must not unlock afterwards.
     */
    public void lockInterruptibly() {
        try {
            rl.lockInterruptibly();
        } catch (InterruptedException err) {
            Log.e(err);
        }
    }

    public boolean tryLock() {
        return rl.tryLock();
    }

    /**
     * Throws IllegalMonitorStateException when the current thread does not hold the lock.
     */
    public void unlock() {
        rl.unlock();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
}
