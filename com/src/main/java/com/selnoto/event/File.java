/*
 * A file record holding a path, a modification time as a long, and optional raw content. For map
 * exchange the content travels as Base64 text.
 */
package com.selnoto.event;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class File extends MappableAdapter {

    protected String pathname;
    protected long modified;
    protected byte[] data;

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        
        // The key is "pathName" with a capital N, so any other producer or consumer of these maps
        // must use the same spelling.
        setPathname((String)map.get("pathName"));
        setModified(mappingFactory.getLong(map, "modified"));
        
        if (map.get("data") != null) {
            // The string's UTF-8 bytes are Base64-decoded into raw bytes. With no "data" key, the
            // current data is kept rather than reset to null.
            setData(Base64.decode(((String)map.get("data")).getBytes("UTF-8")));
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        
        mappingFactory.put(map, "pathName", getPathname());
        mappingFactory.put(map, "modified", getModified());
        
        if (getData() != null) {
            // Null content writes no "data" key, which pairs with read skipping decoding when the
            // key is absent.
            mappingFactory.put(map, "data", new String(Base64.encode(getData())));
        }

        return map;
    }

    public String getPathname() {
        return pathname;
    }

    public void setPathname(final String pathname) {
        this.pathname = pathname;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(final long modified) {
        this.modified = modified;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }
}
