/*
 * Parses a host reply from an input stream into a table of text values keyed by two-character tag,
 * and offers typed getters over that table. read skips an 11-byte merchant number and a 2-byte
 * serial number, expects FS, then reads tag and value pairs until a tag starting with ETX or the
 * end of the stream. Each getter records in wasNull whether its last lookup found nothing.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    
    /**
     * Reflects only the most recent getter call, so check it right after the call it refers to.
     */
    private boolean wasNull = false;
    /**
     * Never cleared; reading a second reply into the same instance merges its fields with the old
     * ones, and a repeated tag overwrites the earlier value.
     */
    private Hashtable fields = new Hashtable(20);
    
    protected static final int RESPONSE_DELAY = 2000;
    protected static final int MAX_RESPONSE_DELAY = 30000;
    
    public Enumeration getFields() {
        return fields.keys();
    }
    
    public String getString(String tag) {
        Object value = fields.get(tag);
        wasNull = value == null;
        // A missing tag gives "", so check wasNull to tell an absent field from an empty one.
        return value == null ? "" : value.toString();
    }

    public byte getByte(String tag) {
        Object value = fields.get(tag);
        wasNull = value == null;
        // A missing tag gives 0. Text that is not a number makes Byte.parseByte throw
        // NumberFormatException.
        return value == null ? (byte)0 : Byte.parseByte(value.toString());
    }

    public long getLong(String tag) {
        Object value = fields.get(tag);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(String tag) {
        Object value = fields.get(tag);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public String getString(int tag) {
        // Integer.toString adds no leading zero, so getString(14) finds "14" while getString(8)
        // looks for "8", which a two-byte tag never equals.
        Object value = fields.get(Integer.toString(tag));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

    public byte getByte(int tag) {
        Object value = fields.get(Integer.toString(tag));
        wasNull = value == null;
        return value == null ? (byte)0 : Byte.parseByte(value.toString());
    }

    public long getLong(int tag) {
        Object value = fields.get(Integer.toString(tag));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(int tag) {
        Object value = fields.get(Integer.toString(tag));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean wasNull() {
        return wasNull;
    }
    
    public MetaData getMetaData() {
        // Replies carry no layout; this always returns null.
        return null;
    }
    
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int b = -1;
        byte[] merchantNumber = new byte[11];
        byte[] serial = new byte[2];
        byte[] tag = new byte[2];
        // The merchant and serial bytes are read only to move past them and are not stored.
        if (in.read(merchantNumber) != merchantNumber.length) {
            throw new ProtocolException("Unable to read merchant number");
        }
        if (in.read(serial) != serial.length) {
            throw new ProtocolException("Unable to read terminal serial number");
        }
        if (in.read() != 28) { /* FS */
            throw new ProtocolException("Missing FS after serial number");
        }
        // A read returning 0 or -1 ends the loop, as does a tag whose first byte is ETX (3).
        while(in.read(tag) > 0 && tag[0] != 3) { /* ETX ends the field list */
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            // Value bytes run up to the next FS (28) or the end of the stream; the FS is consumed
            // and is not part of the value.
            while ((b = in.read()) != 28 && b > -1) {
                value.write(b);
            }
            fields.put(new String(tag), new String(value.toByteArray()));
        }
    }
    
}
