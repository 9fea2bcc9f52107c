/*
 * Holds one batch record (id, merchant, serial, closed flag, date) and converts it to and from a
 * Map through a MappingFactory. read lets the superclass read its part of the map first and then
 * fills the five fields. write starts from the superclass's map and adds the same five keys. The
 * key strings in read and write must stay identical, or a written batch will not read back into
 * the same fields.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class Batch extends MappableAdapter {

    protected String id;
    protected String merchant;
    protected String serial;
    protected boolean closed;
    protected Date date;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Superclass first, so its keys are handled before this class's own.
        super.read(factory, map); 
        setId(factory.getString(map, "id")); 
        setMerchant(factory.getString(map, "merchant")); 
        setSerial(factory.getString(map, "serial")); 
        setClosed(factory.getBoolean(map, "closed")); 
        setDate(factory.getDate(map, "date")); 
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "merchant", getMerchant());
        factory.put(map, "serial", getSerial());
        factory.put(map, "closed", isClosed());
        factory.put(map, "date", getDate());
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
