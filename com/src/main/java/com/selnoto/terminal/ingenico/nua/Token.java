package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Card token of a resource: the token value and its type, both kept as strings with the wire key
 * names.
 */
public class Token extends MappableAdapter {

    protected String value;
    protected String type;

    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        setValue(mappingFactory.getString(content, "value"));
        setType(mappingFactory.getString(content, "type"));
    }

    /**
     * Keys match those in read, so a written map reads back to the same fields.
     */
    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        mappingFactory.put(content, "value", getValue());
        mappingFactory.put(content, "type", getType());
        return content;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
