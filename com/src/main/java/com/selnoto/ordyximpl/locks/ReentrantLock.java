/*
 * Declares a native-interface lock with blocking, non-blocking, ownership-check and release calls.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.system.NativeInterface;

public interface ReentrantLock extends NativeInterface {
    
    boolean isHeldByCurrentThread();

    void lock();

    boolean tryLock();

    void unlock();
}
