/*
 * Wraps a single content string and copies it to and from a Map under the "content" key through a
 * MappingFactory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class RFID extends MappableAdapter {

    protected String content;

    /**
     * The only constructor, so each instance starts with a content string that read may later
     * replace.
     */
    public RFID(String content) {
        this.content = content;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setContent(factory.getString(map, "content"));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "content", getContent());
        return map;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }
}
