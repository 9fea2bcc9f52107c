/*
 * Turns each push Notification into an Event by parsing its details JSON, picks an EventListener
 * for the event's type, and calls that listener's method for the event's action. A new
 * TerminalHandler or MenuHandler is created for each notification, so handlers keep no state
 * between events. The notification id is saved as the resume point only after a successful
 * dispatch. A parse failure or an unsupported type or action is logged, and the stored resume id
 * stays at its previous value.
 */
package com.selnoto.one.push.handler;

import com.codename1.util.regex.StringReader;
import com.selnoto.one.Log;
import com.selnoto.one.push.Event;
import com.selnoto.one.push.MappingFactoryAdapter;
import com.selnoto.one.push.Notification;
import com.selnoto.one.push.OkSseMonitor;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;
import com.selnoto.one.push.listener.NotificationListener;
import com.selnoto.touchscreen.ObjectMapperProvider;

public class NotificationHandler implements NotificationListener {

    @Override
    public void onNotification(Notification notification) {
        try {
            Event event = new Event();
            event.read(new MappingFactoryAdapter(), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(notification.getDetails())));
            // Resolved before logging, so an unsupported type throws before the notification is
            // logged.
            EventListener handler = handler(event.getType());
            if(notification.getId() == null) {
                Log.p(notification.getDetails());
            } else {
                Log.p(notification.getId() + " " + notification.getDetails());
            }
            // A null action would throw NullPointerException from this switch and be caught below.
            switch(event.getAction()) {
                case CREATE:
                    handler.onCreate(event.getId());
                    break;
                case UPDATE:
                    handler.onUpdate(event.getId());
                    break;
                case DELETE:
                    handler.onDelete(event.getId());
                    break;
                case REQUEST:
                    handler.onRequest(event.getId(), event.getParam());
                    break;
                case ENABLE:
                    handler.onEnable(event.getId());
                    break;
                case DISABLE:
                    handler.onDisable(event.getId());
                    break;
                case ONLINE:
                    handler.onOnline(event.getId());
                    break;
                case OFFLINE:
                    handler.onOffline(event.getId());
                    break;
                case LINK:
                    handler.onLink(event.getId(), event.getParam());
                    break;
                case UNLINK:
                    handler.onUnlink(event.getId(), event.getParam());
                    break;
                default:
                    throw new UnsupportedOperationException("Action not supported yet: " + event.getAction());
            }
            // Reached only when dispatch returned normally; a null id leaves the stored id
            // unchanged.
            OkSseMonitor.saveLastId(notification.getId());
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Can be overridden; any type other than TERMINAL or MENU throws, and a null type throws
     * NullPointerException from the switch.
     */
    protected EventListener handler(Instance.Type type) {
        EventListener handler = null;
        switch(type) {
            case TERMINAL:
                handler = new TerminalHandler();
                break;
            case MENU:
                handler = new MenuHandler();
                break;
            default:
                throw new UnsupportedOperationException("Type not supported yet: " + type);
        }
        return handler;
    }
    
}
