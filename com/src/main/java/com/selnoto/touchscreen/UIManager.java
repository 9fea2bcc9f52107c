/*
 * Turns terminal event messages and kitchen-display (KVD) order changes into UI work. Incoming
 * REST-style UI requests are handed to Application, and caller-ID data goes to the caller-ID
 * handler. Outgoing changes are wrapped by generateUIEventMessage and pushed through
 * FormManager.WSSERVICE on the shared fireChangeThread. setStore must be called before firing,
 * because the KVD check and Order construction read the store field.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.db.Mappable;
import com.selnoto.device.CallData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.UIEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.Notification;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.StoreParamsChange;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.EventObject;

import java.util.Date;

public class UIManager implements EventMessageListener, KVDManager.KVDChangeListener {

    /**
     * Static, so every instance queues its notifications on this one thread and callers never
     * block on the websocket send.
     */
    public static final EasyThread fireChangeThread = EasyThread.start("UIManager FireChange");
    
    /**
     * Stays null until setStore is called; the loaded checks below use Manager.getStore() instead
     * of this field.
     */
    protected Store store;
    
    public UIManager() {
        // Registering in the constructor means fireEvent starts receiving terminal messages as
        // soon as the object exists.
        Manager.getTerminal().addEventMessageListener(this);
    }

    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Response messages fall into this empty branch and are dropped.
        if (event instanceof UIResponseEventMessage) {
        } else if (event instanceof UIRequestEventMessage) {
            Log.p("********** com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: START " + ((UIRequestEventMessage)event).getUrl() + " **********");
            // Catching here ensures the END log line is still written and that a failing request
            // does not escape the listener.
            try {
                Application.handleRequestLater((UIRequestEventMessage)event, this.store);
            } catch (Exception e) {
                Log.e(e);
            }
            Log.p("********** com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: END " + ((UIRequestEventMessage)event).getUrl() + " **********");
        } else if (event instanceof CallerIDHandlerWS.CallDataEvent) {
            // Caller-ID data is processed only when the store is loaded, a handler exists and the
            // payload really is CallData; otherwise it is silently dropped.
            if (Manager.getStore().isLoaded() && Selnoto.getManager().getCallerIDHandler() != null && event.getMappable() instanceof CallData) {
                try {
                    Selnoto.getManager().getCallerIDHandler().process((CallData)event.getMappable());
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    @Override
    public void fireChange(EventObject event) {
        if (Manager.getStore().isLoaded() &&
                event instanceof KVDManager.KVDChangeEvent) {
            try {
                KVDManager.KVDChangeEvent kvdChangeEvent = (KVDManager.KVDChangeEvent)event;
                // The managed order is read on the calling thread, but the Order view is built
                // later on fireChangeThread.
                KVDManager.ManagedOrder managedOrder = kvdChangeEvent.getManagedOrder();
                fireChangeThread.run(() -> {
                    Order order = managedOrder == null ? null : new Order(store, managedOrder);
                    // An order with null or empty selections sends nothing, while a null managed
                    // order sends an empty KVDOrderChange.
                    if (order != null) {
                        if (order.getSelections() == null || order.getSelections().isEmpty()) {
                            return;
                        }
                    }
                    FormManager.WSSERVICE.fireEvent(generateUIEventMessage(managedOrder == null ? new KVDOrderChange() : new KVDOrderChange(order)));
                });
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    // Remote ID
    public void fireOrderChange(final String remoteId) {
        // This method and the ones below it do nothing on KVD terminals, apart from
        // firePendingSetupRestart, which only checks that the store is loaded.
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new OrderChange(remoteId)));
            });
        }
    }
    
    public void fireNewOnlineOrder(final long orderId) {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new NewOnlineOrder(orderId)));
            });
        }
    }
    
    public void fireStoreChange() {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new StoreChange()));
            });
        }
    }
    
    public void fireMenuChange() {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new MenuChange()));
            });
        }
    }
    
    public void fireParamsChange() {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new StoreParamsChange()));
            });
        }
    }
    
    public void firePendingSetupRestart() {
        if (Manager.getStore().isLoaded()) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new PendingSetupRestart()));
            });
        }
        
    }
    
    public void fireNotification(final String title, final String message) {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> {
                FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new Notification(title, message)));
            });
        }
    }

    /**
     * Stamps the message with this terminal's id, its network name and the current time; a null
     * mappable leaves the payload unset.
     */
    public static UIEventMessage generateUIEventMessage(Mappable mappable) {
        UIEventMessage uIEventMessage = new UIEventMessage();
        uIEventMessage.setSourceId(Manager.getTerminal().getId());
        uIEventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
        uIEventMessage.setDate(new Date());
        if(mappable != null) {
            uIEventMessage.setMappable(mappable);
        }
        return uIEventMessage;
    }
    
}
