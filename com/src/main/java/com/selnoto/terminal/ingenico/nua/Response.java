/*
 * Wraps a single Message under the map key "response", reading and writing it by delegating to
 * Message's own read and write.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Response extends MappableAdapter {
    protected Message message;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        if (map.get("response") != null) {
            Message message = new Message();
            // setMessage runs before message.read, so if that read throws, the field still holds
            // the partly filled Message.
            setMessage(message);
            message.read(factory, (Map)map.get("response"));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = new HashMap();
        if (message != null) {
            map.put("response", message.write(factory, forStorage));
        }
        return map;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
