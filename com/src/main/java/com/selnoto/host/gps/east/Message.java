package com.selnoto.host.gps.east;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A GPS request: field values keyed by field-number strings, written in the order the MetaData
 * lists them. A separated field is followed by FS (28) even when it has no value, so the fields
 * after it keep their position; the others are fixed-length and follow one another directly.
 * Keys the layout does not list (host answers, flags such as AUTHORIZED_TOTAL) are kept for the
 * archive but never written.
 */
public class Message extends MessageAdapter {

    /**
     * Without metadata; loading a stored request sets the one it was saved with.
     */
    protected Message() {
    }

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }

    /**
     * Shares the metadata and copies the field table; nested messages are not copied.
     */
    @Override
    public Object clone() {
        Message clone = new Message();
        clone.metaData = metaData;
        clone.fields = (Hashtable) fields.clone();
        return clone;
    }

    /**
     * Values of any type are written as their toString() bytes. A required field without a value
     * throws ValidationException. Every byte written is folded into lrc, which is returned.
     * Example: "000001" FS "123456" for fields 00 (separated) and 01.
     */
    @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        for (Enumeration e = metaData.getFields(); e.hasMoreElements();) {
            String field = (String) e.nextElement();
            Object value = fields.get(field);
            if (value == null) {
                if (metaData.isRequired(field)) {
                    throw new ValidationException("Missing field " + field);
                }
            } else {
                lrc = writeBytes(out, value.toString().getBytes(), lrc);
            }
            if (metaData.isSeparated(field)) {
                out.write(28);
                lrc ^= 28;
            }
        }
        out.flush();
        return lrc;
    }

    /**
     * Number of bytes write would produce now, as used for the settlement size check.
     */
    public int length() {
        return getLength();
    }
}
