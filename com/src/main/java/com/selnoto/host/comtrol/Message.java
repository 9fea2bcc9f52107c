/*
 * Serialises an outgoing message. The constructor stores the metadata's transaction code under the
 * header type key, and the caller then sets the DMM, transaction ID and sequence number header
 * keys. write emits the header and then each set field in metadata order, threading the running
 * check value through every writeBytes call and returning it.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {
    
    protected Message() {}
    
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
        setString(Fields.HEADER_MESSAGE_TYPE, metaData.getTransactionCode());
    }

    public Object clone() {
        Message clone = new Message();
        clone.metaData = metaData;
        // A new table, so puts on the copy leave the original's map alone; the values themselves
        // are shared.
        clone.fields = new Hashtable(fields);
        return clone;
    }

    public int write(OutputStream out, int lrc) throws IOException, ProtocolException {
        if(!contains(Fields.HEADER_DMM) || !contains(Fields.HEADER_TRANSACTION_ID) || !contains(Fields.HEADER_SEQUENCE_NUMBER)) {
            throw new ProtocolException("Required header fields missing");
        }
        
        String messageType = getValue(Fields.HEADER_MESSAGE_TYPE).toString();
        String DMM = getValue(Fields.HEADER_DMM).toString();
        // Padded to four digits, e.g. 7 becomes "0007"; longer values pass through unpadded.
        String transactionId = lPad(getValue(Fields.HEADER_TRANSACTION_ID).toString(), '0', 4);
        String sequenceNumber = lPad(getValue(Fields.HEADER_SEQUENCE_NUMBER).toString(), '0', 4);

        lrc = writeBytes(out, messageType.getBytes(), lrc);
        lrc = writeBytes(out, DMM.getBytes(), lrc);
        // Two fixed "0" bytes fill the gap between DMM and transaction ID, which Response.read
        // skips.
        lrc = writeBytes(out, "00".getBytes(), lrc);
        lrc = writeBytes(out, transactionId.getBytes(), lrc);
        lrc = writeBytes(out, sequenceNumber.getBytes(), lrc);

        Enumeration f = metaData.getFields();
        while(f.hasMoreElements()) {
            String field = lPad(f.nextElement().toString(), '0', 3);
            Object value = fields.get(field);
            if(value != null) {
                byte[] valueBytes = value.toString().getBytes();
                // Counts encoded bytes, not characters: a 7-byte value gives "007".
                String length = lPad(Integer.toString(valueBytes.length), '0', 3);
                lrc = writeBytes(out, field.getBytes(), lrc);
                lrc = writeBytes(out, length.getBytes(), lrc);
                lrc = writeBytes(out, valueBytes, lrc);
            } else if(metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
        }
        out.flush();
        return lrc;
    }

    /**
     * Prepends pad until the string reaches amount characters, e.g. ("45", '0', 3) gives "045"; it
     * never truncates.
     */
    protected String lPad(String value, char pad, int amount) {
        StringBuffer newValue = new StringBuffer(value);
        for(int i = value.length(); i < amount; i++) {
            newValue.insert(0, pad);
        }
        return newValue.toString();
    }

}
