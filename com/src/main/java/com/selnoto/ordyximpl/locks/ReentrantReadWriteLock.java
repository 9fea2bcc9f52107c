/*
 * Declares a native-interface read/write lock with separate blocking, timed and release calls for
 * the shared read side and the exclusive write side.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.system.NativeInterface;

public interface ReentrantReadWriteLock extends NativeInterface {

    void lockReadLock();
    
    boolean tryLockReadLock(long timeout);

    void unlockReadLock();
    
    void lockWriteLock();
    
    boolean tryLockWriteLock(long timeout);

    void unlockWriteLock();
    
}
