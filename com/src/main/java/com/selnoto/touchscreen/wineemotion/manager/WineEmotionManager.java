/*
 * Declares the lifecycle and sleep-interval operations of the native WineEmotion manager;
 * isSupported comes from NativeInterface.
 */
package com.selnoto.touchscreen.wineemotion.manager;

import com.codename1.system.NativeInterface;

public interface WineEmotionManager extends NativeInterface {
    void start(String id);
    void shutdown();
    void suspend();
    void resume();
    boolean isSleeping();
    boolean isRunning();
    boolean isSuspended();
    void setSleepInterval(long sleepInterval);
    long getSleepInterval();
}
