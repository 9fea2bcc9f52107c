package com.selnoto.host.spaysys;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Secure Payment Systems packet: the fields its MetaData lists, in that order, each followed by
 * FS (0x1c) when the layout separates it. The slots are positional, so an unset optional field
 * still leaves its separator. Fields kept only for the archive (the host's answer, 102 on) are not
 * in the layouts and are never written.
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

    @Override
    public Object clone() {
        Message message = new Message();
        message.metaData = metaData;
        message.fields = new Hashtable(fields);
        return message;
    }

    /**
     * An unset required field throws ProtocolException. Every written byte, separators included,
     * is folded into lrc, which is returned.
     */
    @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        for (Enumeration f = metaData.getFields(); f.hasMoreElements();) {
            String field = f.nextElement().toString();
            Object value = fields.get(field);
            if (value != null) {
                lrc = writeBytes(out, value.toString().getBytes(), lrc);
            } else if (metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
            if (metaData.isSeparated(field)) {
                out.write(0x1c);
                lrc ^= 0x1c;
            }
        }
        out.flush();
        return lrc;
    }
}
