/*
 * Process-wide singleton that wraps the platform's native Monitor, keeps a synchronized list of
 * notification listeners, and stores the last processed event id in local storage. The native side
 * calls onMessage with each raw payload, which is parsed into a Notification and, when its details
 * are non-empty, passed to a copy of the listener list. NotificationHandler calls saveLastId after
 * handling an event, and connect without an id reads it back so a new stream can resume after it.
 */
package com.selnoto.one.push;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.agora.ObjectMapperProvider;
import com.selnoto.one.push.id.Subject;
import com.selnoto.one.push.listener.NotificationListener;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used for monitoring server sent events
 */
public class OkSseMonitor {
    private static final OkSseMonitor okSseMonitor = new OkSseMonitor();
    private static final Object lock = new Object();
    private static final String filename = "pushMonitor.dat";
    private static boolean connected = false;
    private final Monitor monitor;
    private final List<NotificationListener> listeners;
    
    private OkSseMonitor() {
        // NativeLookup supplies the platform implementation, such as MonitorImpl; isSupported
        // delegates to it.
        monitor = NativeLookup.create(Monitor.class);
        listeners = new ArrayList<NotificationListener>();
    }

    public static OkSseMonitor getInstance() {
        return okSseMonitor;
    }

    public void addListener(NotificationListener handler) {
        synchronized(listeners) {
            listeners.add(handler);
        }
    }

    public void removeListener(NotificationListener handler) {
        synchronized(listeners) {
            listeners.remove(handler);
        }
    }
    
    
    public boolean isSupported() {
        return monitor.isSupported();
    }

    /**
     * Resumes from the id last stored by saveLastId, or from no id if nothing was stored.
     */
    public synchronized void connect(String baseUrl, Subject subject, String token) {
        connect(baseUrl, subject, token, getLastId());
    }
    
    public synchronized void connect(String baseUrl, Subject subject, String token, String lastId) {
        monitor.connect(baseUrl, subject.toString(), token, lastId);
    }

    public synchronized void disconnect() {
        monitor.disconnect();
    }
    
    public void onMessage(String message) {
        Notification notification = new Notification();
        try {
            // Malformed JSON or mapping errors go to the catch below and are logged, and no
            // listener is called.
            notification.read(new MappingFactoryAdapter(), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(message)));
            // Messages whose details are missing or empty reach no listener.
            if(notification != null && notification.getDetails() != null && !notification.getDetails().isEmpty()) {
                List<NotificationListener> snapshot;
                synchronized(listeners) {
                    // Iterating over a copy lets listeners add or remove listeners during dispatch
                    // without a ConcurrentModificationException, and keeps the lock out of
                    // listener calls.
                    snapshot = new ArrayList<NotificationListener>(listeners);
                }
                for(NotificationListener listener : snapshot) {
                    listener.onNotification(notification);
                }
            }
        } catch (Exception ex) {
            Log.p("Unable to parse MonitorNotification: " + message);
            Log.e(ex);
        }
    }

    public static String getLastId() {
        String lastId = null;
        synchronized(lock) {
            try {
                // Any failure, including a missing file or a null map, is swallowed and yields
                // null, which connect passes on as no resume id.
                Map map = Storage.restoreObject(Map.class, filename);
                lastId = (String)map.get("lastId");
            } catch (Exception e) {
            }
        }
        return lastId;
    }
    
    /**
     * A null id is ignored and the previously stored one stays; otherwise the file is replaced
     * with the id and the current date, under the same lock as getLastId.
     */
    public static void saveLastId(String lastId) throws IOException {
        synchronized(lock) {
            if(lastId != null) {
                Map map = new HashMap();
                map.put("lastId", lastId);
                map.put("date", new Date());
                Storage.saveObject(map, filename);
            }
        }
    }

}
