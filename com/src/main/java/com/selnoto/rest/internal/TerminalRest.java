/*
 * Carries a change to a terminal's enabled state: the terminal, a user, the date and the new
 * enabled flag. These are converted to and from a map through a MappingFactory, with the same keys
 * both ways.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class TerminalRest {
    public static class TerminalEnableData extends MappableAdapter {
        /**
         * terminal and user are primitive longs and enabled is a boolean, so they default to 0 and
         * false.
         */
        protected long terminal;
        protected long user;
        protected Date date;
        protected boolean enabled;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // The casts unbox getLong's result, so a null for a missing "terminal" or "user" key
            // would throw NullPointerException.
            setTerminal((long)factory.getLong(map, "terminal"));
            setUser((long)factory.getLong(map, "user"));
            setDate(factory.getDate(map, "date"));
            setEnabled(factory.getBoolean(map, "enabled"));
        }

        /**
         * All four fields are written whatever forStorage is, since the flag only reaches the
         * superclass.
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "user", getUser());
            factory.put(map, "date", getDate());
            factory.put(map, "enabled", isEnabled());
            return map;            
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }
        
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }        
    }    
}
