package com.selnoto.touchscreen.rule;

import com.selnoto.touchscreen.SettableId;

public class XForY extends com.selnoto.rule.XForY implements SettableId {
    /**
     * An id of -1 is ignored; every other behaviour is inherited.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }    
}
