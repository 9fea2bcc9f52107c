/*
 * Parses a delimited terminal reply into a table keyed by field id and serves typed reads from it.
 * read must run first to fill the table. Each getter then looks up a key, records in wasNull
 * whether the key was missing, and returns an empty string or 0 for a missing key. The int-index
 * getters look up the decimal string form of the index.
 */
package com.selnoto.terminal.ingenico.telium;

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
    private boolean wasNull = false;
    private final Hashtable fields = new Hashtable(20);
    protected static final int RESPONSE_DELAY = 2000; // Response delay
    protected static final int MAX_RESPONSE_DELAY = 30000;

    public Enumeration getFields() {
        return fields.keys();
    }

    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return (value == null) ? "" : value.toString();
    }

    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        // If the value is present but non-numeric or out of range, Byte.parseByte throws
        // NumberFormatException; the long and int getters behave the same way.
        return (value == null) ? 0 : Byte.parseByte(value.toString());
    }

    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return (value == null) ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return (value == null) ? 0 : Integer.parseInt(value.toString());
    }

    public String getString(int index) {
        // Integer.toString drops leading zeros, so index 3 looks up "3" and will not find a field
        // stored under "003".
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return (value == null) ? "" : value.toString();
    }

    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return (value == null) ? 0 : Byte.parseByte(value.toString());
    }

    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return (value == null) ? 0 : Long.parseLong(value.toString());
    }

    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return (value == null) ? 0 : Integer.parseInt(value.toString());
    }

    public boolean wasNull() {
        return wasNull;
    }


    public MetaData getMetaData() {
        return null;
    }


    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int byteRead = 0;

        // Fields are delimited by 28, 27 or 17; reading stops at end of stream.
        // A 3-character field carries the transaction status and the multi-transaction flag,
        // longer ones start with a 3-character field id.
        while (byteRead != ((byte) 0xFF)) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            while (true) {
                byteRead = in.read();
                if ((byteRead == 28) || (byteRead == 27) || (byteRead == 17) || (byteRead == -1)) {
                    break;
                } else {
                    value.write(byteRead);
                }
            }

            String str = new String(value.toByteArray());
            // A bare 3-character id with no value also lands here and is split into status and
            // flag.
            if (str.length() == 3) {
                fields.put("TRANSACTION_STATUS", str.substring(0, 2));
                fields.put("MULTI_TRAN_FLAG", str.substring(2));
            } else if (str.length() > 3) {
                // For example, "003ABC" is stored under key "003" with value "ABC". A repeated id
                // overwrites the earlier value, and pieces shorter than 3 characters, such as the
                // empty piece between two adjacent delimiters, are dropped.
                fields.put(str.substring(0, 3), str.substring(3));
            }
        }
    }


}
