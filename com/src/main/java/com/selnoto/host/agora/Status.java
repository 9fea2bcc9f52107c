package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

/**
 * Result block of an AGORA reply: whether the host raised an error, its message and the host time
 * stamp. A posting reply is this block alone; a folio lookup carries it under "Status". Keys are
 * capitalised like the other reply keys (see Folio).
 */
public class Status extends MappableAdapter {
    protected boolean errorThrown;
    protected String message;
    protected Date timestamp;

    public void read(String json) throws Exception {
        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));
        read(new MappingFactoryAdapter(), map);
    }

    /**
     * Host replies carry no "@class" tag, so the map is read without the class check. An absent
     * ErrorThrown reads as false; the time stamp uses the factory's date formats.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        setErrorThrown(factory.getBoolean(map, "ErrorThrown"));
        setMessage(factory.getString(map, "Message"));
        setTimestamp(factory.getDate(map, "Timestamp"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "ErrorThrown", isErrorThrown());
        factory.put(map, "Message", getMessage());
        factory.put(map, "Timestamp", getTimestamp());
        return map;
    }

    public boolean isErrorThrown() {
        return errorThrown;
    }

    public void setErrorThrown(boolean errorThrown) {
        this.errorThrown = errorThrown;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
