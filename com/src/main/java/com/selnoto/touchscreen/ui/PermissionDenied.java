/*
 * Holds a list of users and writes them into a Map as their ids under promptAuthRequest, after the
 * base class's entries.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.User;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionDenied extends MappableAdapter {
    protected List<User> promptAuthRequest;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // A null list writes no key, while an empty list writes an empty id list; users with ids 4
        // and 9 give [4, 9], in list order.
        if(promptAuthRequest != null) {
            ArrayList<Long> list = new ArrayList<Long>();
            map.put("promptAuthRequest", list);
            for(User user : promptAuthRequest) {
                list.add(user.getId());
            }
        }
        return map;
    }

    public List<User> getPromptAuthRequest() {
        return promptAuthRequest;
    }

    public void setPromptAuthRequest(List<User> promptAuthRequest) {
        this.promptAuthRequest = promptAuthRequest;
    }
}
