/*
 * Reads an incoming map that has either an event or a response form. An 'event' entry fills a
 * nested Message, while a 'response' entry is handed to the inherited Response reading. Writing
 * emits only the event form.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Event extends Response {

    protected Message message;

    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        Message localMessage;
        // When both keys are present, the event key wins, and with neither key the object stays
        // unchanged.
        if (content.get("event") != null) {
            localMessage = new Message();
            setMessage(localMessage);
            localMessage.read(mappingFactory, (Map) content.get("event"));
        } else if (content.get("response") != null) {
            super.read(mappingFactory, content);
        }
    }

    /**
     * Only the message is written, so an Event read from a response writes an empty map.
     */
    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        if (message != null) {
            content.put("event", message.write(mappingFactory, storeToDevice));
        }
        return content;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
