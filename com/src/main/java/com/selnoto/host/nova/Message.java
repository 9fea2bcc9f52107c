package com.selnoto.host.nova;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Nova request: the fields its MetaData lists, written in that order as name=value pairs joined
 * by '&amp;' with form-encoded values, e.g. "Request=Credit+Card.Sale&amp;Version=4009".
 */
public class Message extends MessageAdapter {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Without metadata; loading a stored request sets the one it was saved with.
     */
    protected Message() {
    }

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }

    /**
     * Shares the metadata and copies the field table.
     */
    @Override
    public Object clone() {
        Message message = new Message();
        message.metaData = metaData;
        message.fields = new Hashtable(fields);
        return message;
    }

    /**
     * Unset optional fields leave no gap; an unset required field throws ProtocolException. No
     * checksum is used, so lrc comes back unchanged.
     */
    @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        boolean first = true;
        for (Enumeration f = metaData.getFields(); f.hasMoreElements();) {
            String field = f.nextElement().toString();
            Object value = fields.get(field);
            if (value != null) {
                if (!first) {
                    out.write('&');
                }
                first = false;
                out.write(field.getBytes());
                out.write('=');
                out.write(encode(value.toString()));
            } else if (metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
        }
        out.flush();
        return lrc;
    }

    /**
     * Letters, digits and ".-*_" stay, a space becomes '+', any other byte %XX.
     */
    static byte[] encode(String value) {
        byte[] bytes = value.getBytes();
        StringBuilder buffer = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                buffer.append('%');
                buffer.append(HEX.charAt(b >> 4));
                buffer.append(HEX.charAt(b & 0x0f));
            }
        }
        return buffer.toString().getBytes();
    }
}
