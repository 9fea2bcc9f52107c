/*
 * Hands out one read/write lock per key object, created on first use and kept in a table, plus a
 * single global lock. The global lock guards creation and lets a caller freeze every key at once.
 * Per-key calls look up or lazily create the key's lock and delegate to it. lock() takes the
 * global lock and then each existing write lock, and unlock() releases them, so the same caller
 * must pair the two.
 */
package com.selnoto.util;

import com.codename1.system.NativeLookup;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLock;

import java.util.Hashtable;
import java.util.Iterator;

public class ObjectSafe {
    protected ReentrantLock lock = null;
    protected Hashtable<Object,ReentrantReadWriteLock> objects = new Hashtable<Object,ReentrantReadWriteLock>();

    public ObjectSafe() {
        // The default global lock is built by NativeLookup.create, which supplies a platform
        // implementation.
        this.lock = NativeLookup.create(ReentrantLock.class);
    }
    
    public ObjectSafe(ReentrantLock lock) {
        this.lock = lock;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void lockReadLock(Object object) {
        getReadWriteLock(object).lockReadLock();
    }
    
    public boolean tryLockReadLock(Object object,long timeoutMillis) throws InterruptedException {
        return getReadWriteLock(object).tryLockReadLock(timeoutMillis);
    }    
    
    public void unlockReadLock(Object object) {
        getReadWriteLock(object).unlockReadLock();
    }
    
    protected ReentrantReadWriteLock getReadWriteLock(Object object) {
        // Fast path without the global lock; the second lookup under the lock stops two threads
        // that both missed from installing different locks for one key.
        ReentrantReadWriteLock readWriteLock = objects.get(object);
        if(readWriteLock == null) {
            this.lock.lock();
            try {
                readWriteLock = objects.get(object);
                if(readWriteLock == null) {
                    readWriteLock = NativeLookup.create(ReentrantReadWriteLock.class);
                    objects.put(object, readWriteLock);
                }
            } finally {
                this.lock.unlock();
            }    
        }
        return readWriteLock;
    }

    public void lockWriteLock(Object object) {
        getReadWriteLock(object).lockWriteLock();
    }
    
    public boolean tryLockWriteLock(Object object,long timeoutMillis) throws InterruptedException {
        return getReadWriteLock(object).tryLockWriteLock(timeoutMillis);
    }        
    
    public void unlockWriteLock(Object object) {
        getReadWriteLock(object).unlockWriteLock();
    }

    public ReentrantReadWriteLock remove(Object object) {
        // An absent key first gets a fresh lock. The entry is then removed while that key's write
        // lock is held, so removal waits for current readers and writers.
        ReentrantReadWriteLock readWriteLock = getReadWriteLock(object);
        readWriteLock.lockWriteLock();
        try {
            return objects.remove(object);
        } finally {
            readWriteLock.unlockWriteLock();
        }
    }
    
    public void lock() {
        this.lock.lock();
        // Holding the global lock blocks creation of locks for new keys while every existing write
        // lock is taken in table order.
        Iterator iter = objects.values().iterator();
        while(iter.hasNext()) {
            ReentrantReadWriteLock readWriteLock = (ReentrantReadWriteLock)iter.next();
            readWriteLock.lockWriteLock();
        }
    }

    public void unlock() {
        Iterator iter = objects.values().iterator();
        while(iter.hasNext()) {
            ReentrantReadWriteLock readWriteLock = (ReentrantReadWriteLock)iter.next();
            readWriteLock.unlockWriteLock();
        }
        this.lock.unlock();
    }    
    
}
