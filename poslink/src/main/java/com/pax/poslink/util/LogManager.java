/*
 * Caches one log object per SubLogSetting hash code behind weak references. Repeated getLog calls
 * with equal settings share a log, while logs no longer in use can still be garbage-collected.
 */
package com.pax.poslink.util;

import com.pax.poslink.log.SubLogSetting;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogManager {
    private static final LogManager instance = new LogManager();

    /**
     * Access-ordered LinkedHashMap keyed by hashCode alone, so two settings with the same hash
     * share one log.
     */
    private final Map<Integer, CachedLogRef> logCache = new LinkedHashMap<Integer, CachedLogRef>(
            3, 0.75f, true);

    private LogManager() {
    }

    public static LogManager getInstance() {
        return instance;
    }

    public synchronized LogStaticWrapper.ILog getLog(SubLogSetting subLogSetting) {
        int hash = subLogSetting.hashCode();

        LogStaticWrapper.ILog log = getCachedLog(hash);
        if (log == null) {
            log = new LogStaticWrapper.LogImpl(subLogSetting);
            logCache.put(hash, new CachedLogRef(log));
        }

        return log;
    }

    /**
     * A cleared reference has its entry removed and yields null, so getLog then builds a fresh
     * log.
     */
    private synchronized LogStaticWrapper.ILog getCachedLog(int hash) {
        CachedLogRef cache = logCache.get(hash);

        if (cache == null) {
            return null;
        }

        LogStaticWrapper.ILog log = cache.get();
        if (log == null) {
            logCache.remove(hash);
        }

        return log;
    }

    final class CachedLogRef extends WeakReference<LogStaticWrapper.ILog> {
        public CachedLogRef(LogStaticWrapper.ILog referent) {
            super(referent);
        }
    }
}
