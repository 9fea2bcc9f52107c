package com.selnoto.host.nova;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Nova reply: name=value pairs joined by '&amp;', values form-encoded, read to the end of the
 * stream. A field the host left out reads as null, so callers can tell it from an empty value.
 */
public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    private Hashtable<String, String> fields = new Hashtable<>(20);

    public Enumeration getFields() {
        return fields.keys();
    }

    public boolean contains(String field) {
        return fields.containsKey(field);
    }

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

    public String getString(int index) {
        return getString(Integer.toString(index));
    }

    public byte getByte(int index) {
        return getByte(Integer.toString(index));
    }

    public long getLong(int index) {
        return getLong(Integer.toString(index));
    }

    public int getInt(int index) {
        return getInt(Integer.toString(index));
    }

    public boolean wasNull() {
        return wasNull;
    }

    public MetaData getMetaData() {
        return null;
    }

    /**
     * Replaces any earlier fields. Line breaks around pairs are dropped; a pair without '=' or
     * with an empty name is a protocol error, and so is a reply with no pair at all.
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        fields.clear();
        String text = new String(data.toByteArray()).replace("\r", "").replace("\n", "");
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equal = pair.indexOf('=');
            if (equal <= 0) {
                throw new ProtocolException("Invalid response field: " + pair);
            }
            fields.put(pair.substring(0, equal), decode(pair.substring(equal + 1)));
        }
        if (fields.isEmpty()) {
            throw new ProtocolException("Empty response");
        }
    }

    /**
     * Reverses the form encoding: '+' is a space and %XX a byte.
     */
    private static String decode(String value) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < value.length()) {
                try {
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Invalid escape in " + value);
                }
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray());
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
