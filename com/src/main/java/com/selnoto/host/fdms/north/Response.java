/*
 * Parses a host reply into a Hashtable of strings and serves typed reads from it. read splits the
 * input into segments keyed by position; each getter looks a key up, sets the wasNull flag, and
 * returns "" or 0 when the key is absent.
 */
package com.selnoto.host.fdms.north;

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
     * Reflects only the most recent getter call on this instance.
     */
    private boolean wasNull = false;
    private Hashtable fields = new Hashtable(20);
    
    protected static final int RESPONSE_DELAY = 2 * 1000;
    protected static final int MAX_RESPONSE_DELAY = 30 * 1000;

    public Response() {
    }

    public Enumeration getFields() {
        return fields.keys();
    }
    
    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    /**
     * A present but non-numeric value makes the parse throw NumberFormatException; only an absent
     * key yields 0.
     */
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }
    
    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }
    
    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    public String getString(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    public boolean wasNull() {
        return wasNull;
    }
    
    public MetaData getMetaData() {
        return null;
    }
    
    public void read(InputStream in) throws ProtocolException, java.io.IOException, NAKException, EOTException {
        int byteRead = 0;
        int field = 0;
        // Only end of stream ends the loop; a 27 ends a segment just like a 28, so for input "A",
        // 28, "BC", end, key "0" maps to "A" and "1" to "BC". Input ending right after a separator
        // stores an empty string at the next position.
        while (byteRead != -1) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            while ((byteRead = in.read()) != 28 && byteRead != 27 && byteRead != -1) {
                value.write(byteRead);
            }
            String str = new String(value.toByteArray());
            // From the fifth segment on, text longer than four chars is also stored under its
            // first four chars, so a sixth segment "ABCD123" adds key "ABCD" with value "123"; a
            // later segment with the same tag overwrites it.
            if(str.length() > 4 && field > 3) {
                fields.put(str.substring(0, 4), str.substring(4));
            }
            fields.put(Integer.toString(field++), str);
        }
    }
}
