/*
 * Value and text pair for one country, read from and written to the keys value and text on top of
 * the base adapter.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * No import names MappableAdapter, so this is the one in this package, not the com.selnoto.db
 * class. Its read does nothing, and its write starts from a new empty HashMap.
 */
public class Country extends MappableAdapter {
    protected String value;
    protected String text;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setValue(mappingFactory.getString(map, "value"));
        setText(mappingFactory.getString(map, "text"));
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "value", getValue());
        mappingFactory.put(map, "text", getText());
        return map;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
