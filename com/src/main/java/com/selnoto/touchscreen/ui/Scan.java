/*
 * Pairs a scanned content string with its format name and moves both to and from a map under the
 * keys "content" and "format", after the superclass fields. The no-argument constructor leaves
 * both null until read or the setters fill them.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Scan extends MappableAdapter {
    protected String content;
    protected String format;

    public Scan() {
    }

    public Scan(String content, String format) {
        this.content = content;
        this.format = format;
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setContent(factory.getString(o, "content"));
        setFormat(factory.getString(o, "format"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        factory.put(o, "content", getContent());
        factory.put(o, "format", getFormat());
        return o;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
    
    
}
