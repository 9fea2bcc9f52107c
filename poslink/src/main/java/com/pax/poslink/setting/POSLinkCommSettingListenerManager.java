/*
 * Keeps one static list of callbacks for the whole process; handle passes a CommSetting to each
 * listener in the order added, so a listener added twice runs twice, and removeListener drops only
 * its first entry.
 */
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

import java.util.ArrayList;
import java.util.List;

public class POSLinkCommSettingListenerManager {

    private static final List<POSLinkCommSettingListener> listeners = new ArrayList<>();

    public interface POSLinkCommSettingListener {
        void onSet(CommSetting commSetting);
    }

    public static void addListener(POSLinkCommSettingListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(POSLinkCommSettingListener listener) {
        listeners.remove(listener);
    }

    public static void clearAllListener() {
        listeners.clear();
    }

    public static void handle(CommSetting commSetting) {
        // Iterates the list directly, so an onSet that adds or removes listeners makes the
        // ArrayList iterator throw ConcurrentModificationException.
        for (POSLinkCommSettingListener listener : listeners)
            listener.onSet(commSetting);
    }

}
