/*
 * Handles the terminal endpoints. A URL token looks up a terminal by id, and a POST with no token
 * enables or disables a terminal as described by a TerminalEnableData body. Other requests yield
 * null.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

public class TerminalRest extends com.selnoto.rest.internal.TerminalRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal currentTerminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()) {
            String subUrl = urlTokenizer.nextToken();
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getTerminal(Long.parseLong(subUrl)));
        } else if(requestEventMessage.isPost()) {
            responseEventMessage = setEnabled(requestEventMessage, store);
        }
        return responseEventMessage;
    }

    /**
     * Always answers with a Status, whose error flag is set only when a disable request names a
     * user the store doesn't know. An unknown terminal, or a body of another type, leaves the
     * status without error and changes nothing.
     */
    private static ResponseEventMessage setEnabled(RequestEventMessage requestEventMessage, Store store) throws Exception {
        Status status = new Status();
        if(requestEventMessage.getMappable() instanceof TerminalEnableData) {
            TerminalEnableData terminalEnableData = (TerminalEnableData) requestEventMessage.getMappable();
            Terminal terminal = store.getTerminal(terminalEnableData.getTerminal());
            User user = store.getUser(terminalEnableData.getUser());
            if(terminal != null) {
                // Enabling clears both the disabling user and its date. Disabling records the user
                // and the date taken from the request.
                if(terminalEnableData.isEnabled()) {
                    terminal.setDisabledByUser(null);
                    terminal.setDisabledByUserOn(null);
                } else if(user != null) {
                    terminal.setDisabledByUser(user);
                    terminal.setDisabledByUserOn(terminalEnableData.getDate());
                } else {
                    status.setError(true);
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }
    
    
}
