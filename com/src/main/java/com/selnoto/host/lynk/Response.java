package com.selnoto.host.lynk;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements the Lynk response, a set of name=value fields
 * separated by '&amp;'.
 */
public class Response implements com.selnoto.host.Response {
    /**
     * Set by every getter, so wasNull() describes only the most recent get call.
     */
    private boolean wasNull = false;
    /**
     * Values are stored as received; '+' and %XX sequences are not decoded.
     */
    private Hashtable fields = new Hashtable(20);

    /**
     * Returns a list of fields for this response.
     * 
     * @return list of fields.
     */    
    @Override
    public Enumeration getFields() {
        return fields.keys();
    }

    /**
     * Returns true if the response contains the field name.
     *
     * @return true if contains the field name.
     */
    public boolean contains(String field) {
        return fields.containsKey(field);
    }

    /**
     * Returns a string referenced by the supplied string index.
     * 
     * @param index of the expected string.
     * 
     * @return string at the specified index.
     */
    @Override
    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        // A missing field returns "" with wasNull true; a field present with an empty value also
        // returns "" but with wasNull false.
        return value == null ? "" : value.toString();
    }

    /**
     * Returns a byte referenced by the supplied string index.
     * 
     * @param index of the expected byte.
     * 
     * @return byte at the specified index.
     */
    @Override
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        // A missing field returns 0; a present but non-numeric or empty value makes the parse
        // throw NumberFormatException.
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    /**
     * Returns a long referenced by the supplied string index.
     * 
     * @param index of the expected long.
     * 
     * @return long at the specified index.
     */
    @Override
    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    /**
     * Returns an int referenced by the supplied string index.
     * 
     * @param index of the expected integer.
     * 
     * @return integer at the specified index.
     */
    @Override
    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Returns a string referenced by the supplied integer index.
     * 
     * @param index of the expected string.
     * 
     * @return string at the specified index.
     */
    @Override
    public String getString(int index) {
        // Integer indexes are looked up as their decimal text, so index 5 reads the field named
        // "5".
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

    /**
     * Returns a byte referenced by the supplied integer index.
     * 
     * @param index of the expected byte.
     * 
     * @return byte at the specified index.
     */
    @Override
    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    /**
     * Returns a long referenced by the supplied integer index.
     * 
     * @param index of the expected long.
     * 
     * @return long at the specified index.
     */
    @Override
    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    /**
     * Returns an int referenced by the supplied integer index.
     * 
     * @param index of the expected integer.
     * 
     * @return integer at the specified index.
     */
    @Override
    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Returns true if last field read was null.
     */
    @Override
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Returns the meta data for this message; this response has none.
     *
     * @return always null.
     */
    @Override
    public MetaData getMetaData() {
        return null;
    }

    /**
     * Reads as many as the implementation can from the input stream.  When there
     * is no more data this method will return.
     *
     * @param in the stream to read data.
     */
    @Override
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int byteRead = -1;
        StringBuffer field = null;
        StringBuffer value = null;

        // Cleared first so a reused response never keeps fields from an earlier read.
        fields.clear();
        // Reads only bytes already available and returns when none remain; it does not wait for
        // more data.
        while(in.available() > 0) {
            field = new StringBuffer();
            // The name ends at the first '=', which is consumed and not stored.
            while(((byteRead = in.read()) != '=') && (in.available() > 0)) {
                field.append((char)byteRead);
            }

            value = new StringBuffer();
            // The value ends at '&', which is consumed, or when no further byte is available.
            while((in.available() > 0) && ((byteRead = in.read()) != '&')) {
                // Each byte becomes one char, so multibyte text is not reassembled.
                value.append((char)byteRead);
                if(in.available() <= 0) {
                    break;
                }
            }
            // Pairs with an empty name are dropped; a repeated name keeps the last value, e.g.
            // "A=1&A=2" gives A = "2".
            if(field.length() > 0) {
                fields.put(field.toString(), value.toString());
            }
        }
    }
}
