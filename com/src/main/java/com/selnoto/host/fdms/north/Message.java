/*
 * Concrete message built on MessageAdapter; clone shares the layout object and gets its own
 * shallow copy of the field Hashtable.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Hashtable;

public class Message extends MessageAdapter {

    protected Message() {
        super();
    }

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }

    public Object clone() {
        Message c = new Message();
        c.metaData = metaData;
        c.fields = (Hashtable) fields.clone();
        return c;
    }

}
