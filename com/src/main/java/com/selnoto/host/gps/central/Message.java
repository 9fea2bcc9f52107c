/*
 * Writes a transaction request: the inherited fields table's values go out in the MetaData's
 * order, byte 28 follows each field marked separated, and every byte written is XORed into the lrc
 * passed in, which is returned. The constructor sets field "4" to the transaction code.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {
    protected Message() {
    }

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
        fields.put("4", metaData.getTransactionCode());
    }
    
    public Object clone() {
        Message clone = new Message();
        clone.metaData = metaData;
        // The shallow Hashtable copy lets the clone set fields without changing this message,
        // though both share the value objects and the MetaData.
        clone.fields = (Hashtable)fields.clone();
        return clone;
    }
    
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException { 
        Object value = null;
        for(Enumeration e = metaData.getFields(); e.hasMoreElements();) {
            String field = (String)e.nextElement();
            value = fields.get(field);
            // An absent optional field writes nothing, but its separator is still written below,
            // keeping later fields in place; a missing required field throws after earlier fields
            // are already on the stream.
            if(value == null) {
                if(metaData.isRequired(field)) {
                    throw new ValidationException("Missing field " + field);
                }
            } else {
                if(value instanceof Byte) {
                    out.write(((Byte)value).byteValue());
                    lrc ^= ((Byte)value).byteValue();
                } else {
                    // Uses the default charset; e.g. "AB" with lrc 0 gives 65^66 = 3, and a
                    // separator after it gives 3^28 = 31.
                    byte[] buffer = value.toString().getBytes();
                    out.write(buffer);
                    for(int i=0; i<buffer.length; i++) {
                         lrc ^= buffer[i];
                    }
                }
            }
            if(metaData.isSeparated(field)) {
                out.write(28);
                lrc ^= 28;
            }
        }
        return lrc;
    }
}
