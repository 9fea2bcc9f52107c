package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.List;
import java.util.Map;

/**
 * A request sent over the event connection: an HTTP-like method and url, with its payload carried
 * as the mappables of the base message. The id pairs a request with its reply (a reply copies it),
 * and the timeout is how long the sender waits for that reply, in milliseconds.
 */
public class RequestEventMessage extends EventMessage {

    /**
     * 0 means no id has been assigned yet.
     */
    protected long id;
    /**
     * 0 means unset (the sender then picks its default); -1 waits with no limit.
     */
    protected int timeout;
    protected String method;
    protected String url;

    public RequestEventMessage() {
    }

    /**
     * The payload may be a single Mappable or a list of them; null sends none.
     */
    public RequestEventMessage(String method, String url, Object data) {
        this.method = method;
        this.url = url;
        if (data instanceof List) {
            setMappables((List<Mappable>) data);
        } else {
            setMappable((Mappable) data);
        }
    }

    public RequestEventMessage(long id, int timeout, String method, String url, Mappable mappable) {
        super(mappable);
        this.id = id;
        this.timeout = timeout;
        this.method = method;
        this.url = url;
    }

    public RequestEventMessage(long id, int timeout, String method, String url, List<Mappable> mappables) {
        super(mappables);
        this.id = id;
        this.timeout = timeout;
        this.method = method;
        this.url = url;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // A missing id or timeout reads as 0 (unset).
        setId(map.get("id") == null ? 0 : mappingFactory.getLong(map, "id"));
        setTimeout(map.get("timeout") == null ? 0 : mappingFactory.getInteger(map, "timeout"));
        setMethod(mappingFactory.getString(map, "method"));
        setUrl(mappingFactory.getString(map, "url"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "id", getId());
        mappingFactory.put(map, "timeout", getTimeout());
        mappingFactory.put(map, "method", getMethod());
        mappingFactory.put(map, "url", getUrl());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isGet() {
        return "GET".equals(method);
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public boolean isPut() {
        return "PUT".equals(method);
    }

    public boolean isDelete() {
        return "DELETE".equals(method);
    }
}
