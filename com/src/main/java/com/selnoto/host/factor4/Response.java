package com.selnoto.host.factor4;

import com.codename1.io.JSONParser;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A FACTOR4 JSON reply, flattened: every plain value in the tree is kept under its own key,
 * whatever group it sits in ("status" in the standard header, "transactionId" and
 * "approvalCode" in the identification, "amount" and "difference" in the first balance...). When
 * a key occurs more than once, the outermost one keeps its value.
 */
public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    private Hashtable<String, String> fields = new Hashtable<>(20);

    public Enumeration getFields() {
        return fields.keys();
    }

    /**
     * A key the reply does not hold gives "" (and wasNull true).
     */
    public String getString(String name) {
        String value = fields.get(name);
        wasNull = value == null;
        return value == null ? "" : value;
    }

    public byte getByte(String name) {
        String value = fields.get(name);
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value);
    }

    public long getLong(String name) {
        String value = fields.get(name);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value);
    }

    public int getInt(String name) {
        String value = fields.get(name);
        wasNull = value == null;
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
     * Reads the whole stream as UTF-8 JSON. A reply that is not a JSON object is a protocol error.
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        JSONParser parser = new JSONParser();
        parser.setUseLongs(true);
        parser.setUseBoolean(true);
        Map<String, Object> json = parser.parseJSON(new InputStreamReader(in, "UTF-8"));
        if (json == null || json.isEmpty()) {
            throw new ProtocolException("Invalid response from FACTOR4");
        }
        fields.clear();
        flatten(json);
    }

    /**
     * Plain values of one level are taken before the groups below it, so a key at an outer level
     * wins over the same key deeper down.
     */
    private void flatten(Object node) {
        List<Object> level = new ArrayList<>();
        level.add(node);
        while (!level.isEmpty()) {
            List<Object> next = new ArrayList<>();
            for (int i = 0; i < level.size(); i++) {
                Object current = level.get(i);
                if (current instanceof Map) {
                    for (Object entry : ((Map) current).entrySet()) {
                        Object key = ((Map.Entry) entry).getKey();
                        Object value = ((Map.Entry) entry).getValue();
                        if (value != null && !(value instanceof Map || value instanceof List) && !fields.containsKey(key.toString())) {
                            fields.put(key.toString(), value.toString());
                        }
                    }
                    for (Object value : ((Map) current).values()) {
                        if (value instanceof Map || value instanceof List) {
                            next.add(value);
                        }
                    }
                } else if (current instanceof List) {
                    level.addAll((List) current);
                }
            }
            level = next;
        }
    }
}
