package com.selnoto.host.lynk;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements the Lynk MOTO interface message.  It's basically a
 * set of fields.
 */
public class Message extends MessageAdapter {
    private static final char EQUAL = '=';
    private static final char PLUS = '+';
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Default constructor
     */
    protected Message() {
    }

    /**
     * Constructor.  The meta data passed as parameter describes the message
     * format and fields.
     *
     * @param metaData message meta data.
     */
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
        // SvcType is always filled from the meta data's transaction code, so this required field
        // is present from construction on.
        fields.put(Fields.SVC_TYPE, metaData.getTransactionCode());
    }

    /**
     * Returns a clone of this object.
     *
     * @return clone of this object.
     */
    @Override
    public Object clone() {
        Message message = new Message();
        message.metaData = metaData;
        // The field map is copied, so puts on the clone leave this message unchanged; the meta
        // data object is shared.
        message.fields = new Hashtable(fields);
        return message;
    }

    /**
     * Sets the meta data for this message and the matching service type field.
     *
     * @param metaData message meta data.
     */
    @Override
    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
        // Keeps SvcType in step with the new meta data; replacing the meta data any other way
        // would leave the old code.
        fields.put(Fields.SVC_TYPE, metaData.getTransactionCode());
    }

    /**
     * Writes this message to the supplied output stream as '&amp;' separated
     * name=value pairs.  The longitudinal redundancy check is returned unchanged.
     *
     * @param out the stream to write this message.
     * @param lrc longitudinal redundancy check.
     *
     * @return longitudinal redundancy check for this packet.
     */
    @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        // False until the first pair is written, so '&' appears only between pairs and absent
        // optional fields leave no empty gap.
        boolean and = false;
        for (Enumeration f =  metaData.getFields(); f.hasMoreElements();) {
            String field = f.nextElement().toString();

            String value = (String)fields.get(field);
            if(value != null) {
                if(and) {
                    out.write('&');
                } else {
                    and = true;
                }

                out.write(field.getBytes());
                out.write(EQUAL);
                // Form encoding of the value, space becomes +
                out.write(encode(value));
            } else if(metaData.isRequired(field)) {
                // Bytes for earlier fields have already gone to the stream when this is thrown.
                throw new ProtocolException("Missing required field " + field);
            }
        }

        // Flush everything.
        out.flush();
        // No checksum is added for this format, so the caller's value passes through.
        return lrc;
    }

    /**
     * Form-encodes a value: letters, digits and ".-*_" stay, space becomes '+', every other byte
     * becomes %XX. Example: "a b&c" gives "a+b%26c".
     */
    private static byte[] encode(String value) {
        byte[] bytes = value.getBytes();
        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps bytes above 0x7F in 0..255, so b >> 4 stays a valid index, e.g. 0xC3
            // gives "%C3".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append(PLUS);
            } else {
                buffer.append('%');
                buffer.append(HEX.charAt(b >> 4));
                buffer.append(HEX.charAt(b & 0x0f));
            }
        }
        return buffer.toString().getBytes();
    }
}
