/*
 * Implements the read/write lock contract over one java.util.concurrent ReentrantReadWriteLock.
 * Many threads may hold the read side at once, but the write side is exclusive. The timed tries
 * take milliseconds and report an interrupt as a plain false, so callers should unlock only after
 * a true result. The query methods only read the wrapped lock's state.
 */
package com.selnoto.ordyximpl.locks;

import java.util.concurrent.TimeUnit;

public class ReentrantReadWriteLockImpl implements ReentrantReadWriteLock {

    /**
     * Built with the default non-fair ordering, and package-private, so same-package code can
     * reach the wrapped lock directly.
     */
    java.util.concurrent.locks.ReentrantReadWriteLock rrwl = new java.util.concurrent.locks.ReentrantReadWriteLock();
    
    public int getQueueLength() {
        return rrwl.getQueueLength();
    }

    public boolean hasQueuedThreads() {
        return rrwl.hasQueuedThreads();
    }

    public boolean isFair() {
        return rrwl.isFair();
    }

    public int getReadHoldCount() {
        return rrwl.getReadHoldCount();
    }

    public int getReadLockCount() {
        return rrwl.getReadLockCount();
    }

    public int getWriteHoldCount() {
        return rrwl.getWriteHoldCount();
    }

    public boolean isWriteLocked() {
        return rrwl.isWriteLocked();
    }

    public boolean isWriteLockedByCurrentThread() {
        return rrwl.isWriteLockedByCurrentThread();
    }

    @Override
    public boolean tryLockReadLock(long timeout) {
        try {
            // A timeout of zero or less tries once without waiting. The interrupt is swallowed,
            // and the thread's interrupt status is left cleared.
            return rrwl.readLock().tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException err) {
            return false;
        }
    }

    @Override
    public void unlockReadLock() {
        rrwl.readLock().unlock();
    }
    
    @Override
    public void lockReadLock() {
        rrwl.readLock().lock();
    }
        
    @Override
    public void unlockWriteLock(){
        rrwl.writeLock().unlock();
    }

    @Override
    public void lockWriteLock() {
        // A thread holding only the read side blocks forever here, because the JDK lock cannot
        // upgrade a read hold to a write hold.
        rrwl.writeLock().lock();
    }

    @Override
    public boolean tryLockWriteLock(long timeout) {
        try {
            return rrwl.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException err) {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
}
