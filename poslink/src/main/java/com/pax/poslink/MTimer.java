package com.pax.poslink;

/**
 * Counts ticks of 100 ms from its creation or from the last setTick. The processes measure their
 * time-outs in these ticks (a time-out of t ms ends t / 100 ticks after the start).
 */
public class MTimer {
    public static final int TICK_MS = 100;

    private long baseMillis;
    private int baseTick;
    private boolean cancelled;
    private int frozenTick;

    public MTimer() {
        setTick(0);
    }

    public synchronized int getTick() {
        if (cancelled) {
            return frozenTick;
        }
        return baseTick + (int) ((System.currentTimeMillis() - baseMillis) / TICK_MS);
    }

    public synchronized void setTick(int tick) {
        baseTick = tick;
        baseMillis = System.currentTimeMillis();
        frozenTick = tick;
    }

    /**
     * Stops the count; getTick keeps returning the tick reached.
     */
    public synchronized void purgeAndCancel() {
        if (!cancelled) {
            frozenTick = getTick();
            cancelled = true;
        }
    }
}
