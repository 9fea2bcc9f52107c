/*
 * Implements the native interface by forwarding every call to one WineEmotionTaskManager created
 * with the instance, and always reports itself supported.
 */
package com.selnoto.touchscreen.wineemotion.manager;

public class WineEmotionManagerImpl implements WineEmotionManager {

    /**
     * One task manager per instance, so start, suspend and later queries reach the same object
     * only through the same instance.
     */
    WineEmotionTaskManager manager = new WineEmotionTaskManager();

    @Override
    public void shutdown() {
        manager.shutdown();
    }

    @Override
    public void start(String id) {
        manager.start(id);
    }

    @Override
    public void resume() {
        manager.resume();
    }

    @Override
    public void suspend() {
        manager.suspend();
    }

    @Override
    public boolean isRunning() {
        return manager.isRunning();
    }

    @Override
    public boolean isSuspended() {
        return manager.isSuspended();
    }

    @Override
    public boolean isSleeping() {
        return manager.isSleeping();
    }

    @Override
    public void setSleepInterval(long sleepInterval) {
        manager.setSleepInterval(sleepInterval);
    }

    @Override
    public long getSleepInterval() {
        return manager.getSleepInterval();
    }

    /**
     * Returning true makes the touchscreen-package wrapper forward every call here.
     */
    @Override
    public boolean isSupported() {
        return true;
    }
}
