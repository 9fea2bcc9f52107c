package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

/**
 * Shares caller ID changes with other workstations by sending messages through the event endpoint.
 */
public class CallerIDHandlerWS extends CallerIDHandlerAdapter implements EventMessageListener {

    /**
     * The event client end point provider
     */
    protected EventClientEndPointProvider eventClientEndPointProvider;

    /**
     * Constructor
     *
     * @param eventClientEndPointProvider
     * @param callerIDDotCom
     */
    public CallerIDHandlerWS(EventClientEndPointProvider eventClientEndPointProvider, CallerIDDotCom callerIDDotCom) {
        super(callerIDDotCom);
        this.eventClientEndPointProvider = eventClientEndPointProvider;
        eventClientEndPointProvider.addEventMessageListener(this);
    }

    /**
     * Constructor
     *
     * @param eventClientEndPointProvider
     */
    public CallerIDHandlerWS(EventClientEndPointProvider eventClientEndPointProvider) {
        // No hardware is set here, so start() never starts the task.
        this.eventClientEndPointProvider = eventClientEndPointProvider;
        eventClientEndPointProvider.addEventMessageListener(this);
    }

    /**
     * Fire this event within the cluster and pushed to all nodes
     *
     * @param force Whether to force the event even when not the master
     */
    @Override
    public void fireEvent(CallData callData, boolean force) {
        // A handler that is not the master drops the event unless force is set. If sending throws,
        // the error is only logged and local listeners are not notified.
        if (master || force) {
            try {
                CallDataEvent callDataEvent = generateCallDataEvent(callData);
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(callDataEvent);
                // Local listeners are notified directly after the send.
                fireEvent(callDataEvent);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Fire the change locally
     *
     * @param event The event message from the cluster
     */
    @Override
    public void fireEvent(EventMessage event) {
        // Only a CallDataEvent triggers a refresh, and its payload is not read.
        if (event instanceof CallDataEvent) {
            fireChange();
        }
    }

    /**
     * Generate the Call Data Event
     *
     * @param callData The call data used in the creation of this event
     * @return The Call Data Event
     */
    public static CallDataEvent generateCallDataEvent(CallData callData) {
        CallDataEvent callDataEvent = new CallDataEvent();
        try {
            // If the local host lookup fails, the event comes back with no host, date or call
            // data.
            InetAddress localAddress = InetAddress.getLocalHost();
            callDataEvent.setHostAddress(localAddress.getHostAddress());
            callDataEvent.setDate(new Date());
            callDataEvent.setMappable(callData);
        } catch (UnknownHostException e) {
            Log.e(e);
        }
        return callDataEvent;
    }

    /**
     * This event is fired between workstations to denote a change in data. The receiver of this event should always refresh their local
     * data.
     */
    public static class CallDataEvent extends EventMessage {
    }
}
