package com.selnoto.one.push;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.push.id.Instance;

import java.util.Map;

/**
 * A push event, read from the JSON text in a Notification's details: what happened (action) to
 * which entity (type and id), with an optional parameter, for example
 * {"type":"terminal","id":"5","action":"LINK","param":"menu_3"}.
 */
public class Event extends MappableAdapter {

    /**
     * What happened to the entity. Read from the constant's name.
     */
    public enum Action {
        CREATE,
        UPDATE,
        DELETE,
        REQUEST,
        ENABLE,
        DISABLE,
        ONLINE,
        OFFLINE,
        LINK,
        UNLINK
    }

    // PROPERTIES ..........................................................

    private Instance.Type type;
    private int id;
    private Action action;
    private String param;

    // METHODS .............................................................

    public Event() {
    }

    /**
     * Like Notification, the map carries no @class, so it is not checked. type is matched by its
     * suffix ignoring case (null when unknown), action by its name (null when absent); an unknown
     * action name throws IllegalArgumentException. A missing id reads as 0.
     */
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        setType(Instance.Type.fromString(mappingFactory.getString(map, "type")));
        Integer id = mappingFactory.getInteger(map, "id");
        setId(id == null ? 0 : id);
        String action = mappingFactory.getString(map, "action");
        setAction(action == null ? null : Action.valueOf(action));
        setParam(mappingFactory.getString(map, "param"));
    }

    // PROPERTIES' GETTERS/SETTERS .........................................

    public void setType(Instance.Type type) {
        this.type = type;
    }

    public Instance.Type getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }
}
