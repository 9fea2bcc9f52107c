/*
 * Lock event message identified by a numeric id, carried as the "id" entry when it is read from or
 * written to a map through the MappingFactory. Two events are equal when their ids match and the
 * class of one is the same as, or a superclass of, the class of the other.
 */
package com.selnoto.net;

import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessage;

import java.util.Map;

public class RemoteLockManagerWSEvent extends EventMessage {
    protected long id;
    
    public RemoteLockManagerWSEvent(long id) {
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        boolean equal = false;
        if (obj instanceof RemoteLockManagerWSEvent && (getClass().isInstance(obj) || obj.getClass().isInstance(this))) {
            if(getId() == ((RemoteLockManagerWSEvent)obj).getId()) {
               equal = true;
            }
        }
        return equal;
    }    
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int, so id 5 gives 61*7+5 = 432.
        hash = 61 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }
}
