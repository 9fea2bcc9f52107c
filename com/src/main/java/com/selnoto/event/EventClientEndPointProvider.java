/*
 * Contract for an owner of one EventClientEndPoint, which can be fetched or reset, and of a
 * listener list. Messages go out through sendMessage and are handed to listeners through
 * fireEvent. The copy getter lets callers iterate the listeners while others change the list.
 */
package com.selnoto.event;

import java.util.ArrayList;

public interface EventClientEndPointProvider {
    boolean isConnected();
    
    EventClientEndPoint getEventClientEndPoint();
    
    void resetEventClientEndPoint();
    
    ArrayList<EventMessageListener> getEventMessageListenersCopy();
    
    void addEventMessageListener(final EventMessageListener eventMessageListener);
    
    void removeEventMessageListener(final EventMessageListener eventMessageListener);
    
    void removeEventMessageListeners();
    
    void sendMessage(final EventMessage eventMessage) throws Exception;
    
    void fireEvent(final EventMessage eventMessage);
}
