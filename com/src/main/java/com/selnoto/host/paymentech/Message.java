/*
 * Serializes a field table in the order a MetaData layout dictates, folding every byte written
 * into a running XOR longitudinal redundancy check. A message is its metaData reference plus the
 * inherited fields Hashtable of decimal-string keys and String values. The layout classes hold
 * only static data, so one MetaData instance can back many messages.
 */
package com.selnoto.host.paymentech;

import com.codename1.io.Log;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {
    
    protected Message() {
    }
    
    public Message(MetaData metaData) throws ProtocolException {
        this.metaData = metaData;
    }
    
    @Override
    public MetaData getMetaData()  {
        return metaData;
    }
    
    /**
     * Hashtable.clone copies the mapping but not the String values, and the MetaData reference is
     * shared. Putting or removing fields in the clone leaves this message's table unchanged.
     */
    @Override
    public java.lang.Object clone() {
        Message clone = new Message();
        clone.metaData = metaData;
        clone.fields = (Hashtable)fields.clone();
        return clone;
    }
    
    // 28 (0x1c) is the field separator character
    @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        // lrc comes from the caller so the checksum can span bytes written earlier; the updated
        // value is returned.
        Enumeration f = metaData.getFields();
        while(f.hasMoreElements()) {
            String field = f.nextElement().toString();
            String value = (String)fields.get(field);
            if(value != null) {
                // Only a Request layout gets this. For transaction code "01" or "02" with entry
                // source "03" or "04", a 0x1c precedes the token data. Because TOKEN_DATA is also
                // separated, the token then sits between two separators.
                if(metaData instanceof Request && field.equals(Integer.toString(Fields.TOKEN_DATA))) {
                    String entryDataSource = (String)fields.get(Integer.toString(Fields.ENTRY_DATA_SOURCE));
                    String transactionCode = (String)fields.get(Integer.toString(Fields.TRANSACTION_CODE));
                    if(transactionCode != null && (transactionCode.equals("01") || transactionCode.equals("02")) &&
                    entryDataSource != null && (entryDataSource.equals("03") || entryDataSource.equals("04"))) {
                        out.write(28);
                        lrc ^= 0x1c;
                    } 
                }
                byte[] bytes = value.getBytes();
                out.write(bytes);
                // XOR of each byte: "AB" with lrc 0 gives 0x41^0x42 = 0x03, and a following
                // separator makes it 0x03^0x1c = 0x1f.
                for (int i = 0; i < bytes.length; i++) {
                    lrc ^= (bytes[i] );
                }
                if(metaData.isSeparated(field)) {
                    out.write(28);
                    lrc ^= 0x1c;
                }
            } else if(metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            } else if (metaData.isSeparated(field) && f.hasMoreElements()) {
                out.write(28);
                lrc ^= 0x1c;
            }
        }
        out.flush();
        return lrc;
    }
    
    /**
     * Catches every exception from writing and logs it. It then returns whatever bytes reached the
     * buffer, decoded with the platform default charset.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out);
        } catch(Exception e) {
            Log.e(e);
        }
        return out.toString();
    }
}
