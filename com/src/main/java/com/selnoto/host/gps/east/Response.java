package com.selnoto.host.gps.east;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A GPS reply read with the layout of the expected response: fields in the layout's order, a
 * field with a precision is that many bytes long, any other runs up to the next FS (28) or the end
 * of the reply, and a separated field is followed by one FS. Only fields with a value are kept, so
 * a field the host left empty reads as null.
 */
public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    private Hashtable<String, String> fields = new Hashtable<>(20);
    private MetaData metaData = null;

    public Response(MetaData metaData) {
        this.metaData = metaData;
    }

    public Enumeration getFields() {
        return fields.keys();
    }

    /**
     * Null when the reply had no value for the field.
     */
    public String getString(String name) {
        String value = fields.get(name);
        wasNull = value == null;
        return value;
    }

    public byte getByte(String name) {
        String value = getString(name);
        return value == null ? 0 : Byte.parseByte(value);
    }

    public long getLong(String name) {
        String value = getString(name);
        return value == null ? 0 : Long.parseLong(value);
    }

    public int getInt(String name) {
        String value = getString(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Field numbers are two digits, so 8 reads "08".
     */
    public String getString(int index) {
        return getString(index < 10 ? "0" + index : Integer.toString(index));
    }

    public byte getByte(int index) {
        return getByte(index < 10 ? "0" + index : Integer.toString(index));
    }

    public long getLong(int index) {
        return getLong(index < 10 ? "0" + index : Integer.toString(index));
    }

    public int getInt(int index) {
        return getInt(index < 10 ? "0" + index : Integer.toString(index));
    }

    public boolean wasNull() {
        return wasNull;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * Clears earlier fields first. A required field that comes out empty (a short or garbled
     * reply) throws ProtocolException.
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        PushbackInputStream input = new PushbackInputStream(in, 1);
        fields.clear();
        for (Enumeration e = metaData.getFields(); e.hasMoreElements();) {
            String field = (String) e.nextElement();
            int length = metaData.getPrecision(field);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            int b;
            if (length > 0) {
                while (value.size() < length && (b = input.read()) != -1) {
                    value.write(b);
                }
            } else {
                while ((b = input.read()) != -1 && b != 28) {
                    value.write(b);
                }
                if (b == 28) {
                    input.unread(b);
                }
            }
            if (metaData.isSeparated(field)) {
                b = input.read();
                if (b != 28 && b != -1) {
                    input.unread(b);
                }
            }
            if (value.size() > 0) {
                fields.put(field, new String(value.toByteArray()));
            } else if (metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field + " in " + metaData.getName());
            }
        }
    }
}
