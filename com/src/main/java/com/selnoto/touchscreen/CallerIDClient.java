/*
 * Builds the base URL of the terminal set up for caller ID and fetches its current phone lines.
 * getUrl turns the configured terminal id into that terminal's network name and passes it to
 * RestClient.getUrl. getCurrentLines sends a GET to that URL plus "/callerId" through Manager and
 * waits for the reply. Only a list reply is accepted; a Status, any other payload or no reply
 * becomes an exception that is logged and rethrown.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class CallerIDClient {

    /**
     * Returns null when no terminal id is configured; a non-numeric id makes Long.parseLong throw.
     */
    public static String getUrl() {
        String url = null;
        Manager.CallerIDParams params = Selnoto.getManager().getCallerIDParams();
        if (params.terminalId != null && !params.terminalId.isEmpty()) {
            url = RestClient.getUrl(Manager.getStore().getTerminal(Long.parseLong(params.terminalId)).getNetworkName());
        }
        return url;
    }

    public ArrayList<CallData> getCurrentLines(String url) throws Exception {
        ArrayList<CallData> lines = new ArrayList<>();
        String path = "callerId";
        try {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/" + path, null);
            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
            // A null reply from the blocking send is reported as a timeout.
            if (responseEventMessage == null) {
                throw new RuntimeException("CalerIDClient.getCurentLines timeout: " + url);
            }
            if (responseEventMessage.getMappable() instanceof ArrayList) {
                // Unchecked cast: the list's elements are taken to be CallData.
                lines = (ArrayList) responseEventMessage.getMappable();
            } else if (responseEventMessage.getMappable() instanceof Status) {
                throw new RuntimeException(((Status) responseEventMessage.getMappable()).getMessage());
            } else {
                // Unknown payloads are serialized with the mapper so the error text shows their
                // content.
                throw new RuntimeException("CalerIDClient.getCurentLines: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
            }
        } catch (Exception ex) {
            // Every failure, including those raised above, is logged here and then rethrown to the
            // caller.
            Log.e(ex);
            throw ex;
        }
        return lines;
    }

}
