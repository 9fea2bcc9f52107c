/*
 * Records that something was read, carrying an id, a user, a terminal and a date. These four
 * fields are converted to and from a map through a MappingFactory, with the same keys on both
 * sides.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class MessageRest {
    public static class MessageRead extends MappableAdapter {
        protected long id;
        protected long user;
        protected long terminal;
        protected Date date;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // The three ids are primitive longs and each getLong result is cast, so a null for a
            // missing key would throw NullPointerException.
            setId((long)factory.getLong(map, "id"));
            setUser((long)factory.getLong(map, "user"));
            setTerminal((long)factory.getLong(map, "terminal"));
            setDate(factory.getDate(map, "date"));
        }

        /**
         * All four fields are written whatever forStorage says, since the flag only reaches the
         * superclass.
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "id", getId());
            factory.put(map, "user", getUser());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "date", getDate());
            return map;            
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }        

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
