/*
 * Keeps a static, synchronized registry of callbacks that the POS listener thread notifies before
 * and after it hands a POS command to the proxy. The notify methods are package-private, so only
 * proxy code fires events, while any thread may register or unregister.
 */
package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class POSListenerEvent {
    private static List<Event> listeners = Collections.synchronizedList(new ArrayList<Event>());

    public static void registerEvent(Event event) {
        listeners.add(event);
    }

    public static void unregisterEvent(Event event) {
        listeners.remove(event);
    }

    // 解除注册需要全部释放的可以调用
    public static void unregisterAll() {
        listeners.clear();
    }

    static void notifyStartProcess(String msg) {
        // Iterates over a snapshot copy so a callback that registers or unregisters during
        // notification cannot break the loop; a listener added mid-loop is only called on the next
        // event.
        Iterator<Event> iterator = new ArrayList<Event>(listeners).iterator();
        while (iterator.hasNext()) {
            Event next = iterator.next();
            next.onStartProcess(msg);
        }
    }

    static void notifyFinishProcess(String msg) {
        Iterator<Event> iterator =
                new ArrayList<Event>(listeners).iterator();
        while (iterator.hasNext()) {
            Event next = iterator.next();
            next.onFinishProcess(msg);
        }
    }

    public interface Event {
        void onStartProcess(String msg);

        void onFinishProcess(String msg);
    }

}
