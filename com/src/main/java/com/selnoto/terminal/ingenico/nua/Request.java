/*
 * Wraps a Message under the 'request' key. Write emits the key only when a message is set, and
 * read builds a Message only when the key is present.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Request extends MappableAdapter {

    protected Message message;

    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        Message localMessage;
        if (content.get("request") != null) {
            localMessage = new Message();
            // The message is attached before it is read, so if reading throws, the partly filled
            // message stays set.
            setMessage(localMessage);
            localMessage.read(mappingFactory, (Map) content.get("request"));
        }
    }

    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        if (message != null) {
            content.put("request", message.write(mappingFactory, storeToDevice));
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
