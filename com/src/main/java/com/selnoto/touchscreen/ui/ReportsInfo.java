/*
 * Holds the data for a report picker and converts it to and from a generic map: a list of report
 * descriptions, parent group names, and group and server entries kept as raw maps. read fills each
 * list only when its key is present, and builds ReportInfo entries through the factory. write
 * emits each list only when it has entries, so an empty list that is written and read back comes
 * out as null. The nested ReportInfo carries one report's name, on/off flags and option strings
 * through the same read/write pair.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class ReportsInfo extends MappableAdapter {
    protected ArrayList<ReportInfo> reports;
    protected ArrayList<String> parentGroups;
    /**
     * Group and server entries stay as plain maps; neither read nor write turns them into typed
     * objects.
     */
    protected ArrayList<Map> groups;
    protected ArrayList<Map> servers;
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        // A missing or null key leaves the field as it was, so reading into a fresh object leaves
        // it null rather than empty; a value that is not a list fails with ClassCastException in
        // the loop.
        if (o.get("reports") != null) {
            reports = new ArrayList();
            for (Map m : (ArrayList<Map>)o.get("reports")) {
                // Each entry map is handed to the factory, which builds the ReportInfo from it.
                reports.add(factory.create(ReportInfo.class, m));
            }
        }
        if (o.get("parentGroups") != null) {
            parentGroups = new ArrayList();
            for (String s : (ArrayList<String>)o.get("parentGroups")) {
                parentGroups.add(s);
            }
        }
        if (o.get("groups") != null) {
            groups = new ArrayList();
            for (Map m : (ArrayList<Map>)o.get("groups")) {
                groups.add(m);
            }
        }
        if (o.get("servers") != null) {
            servers = new ArrayList();
            for (Map m : (ArrayList<Map>)o.get("servers")) {
                servers.add(m);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        // Null and empty lists are both omitted. For example, reports set to an empty list writes
        // no "reports" key, and reading that map back leaves reports null.
        if (reports != null && !reports.isEmpty()) {
            ArrayList<Map> list = new ArrayList();
            o.put("reports", list);
            for (ReportInfo r : reports) {
                // Each report is written with the same forStorage flag as this object.
                list.add(r.write(factory, forStorage));
            }
        }
        if (parentGroups != null && !parentGroups.isEmpty()) {
            ArrayList<String> list = new ArrayList();
            o.put("parentGroups", list);
            for (String s : parentGroups) {
                list.add(s);
            }
        }
        if (groups != null && !groups.isEmpty()) {
            // Unlike reports and parentGroups, the group and server lists are put by reference.
            // Later edits to these lists therefore also show in the returned map.
            o.put("groups", groups);
        }
        if (servers != null && !servers.isEmpty()) {
            o.put("servers", servers);
        }
        return o;
    }

    public ArrayList<ReportInfo> getReports() {
        return reports;
    }

    public void setReports(ArrayList<ReportInfo> reports) {
        this.reports = reports;
    }

    public ArrayList<String> getParentGroups() {
        return parentGroups;
    }

    public void setParentGroups(ArrayList<String> parentGroups) {
        this.parentGroups = parentGroups;
    }

    public ArrayList<Map> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Map> groups) {
        this.groups = groups;
    }

    public ArrayList<Map> getServers() {
        return servers;
    }

    public void setServers(ArrayList<Map> servers) {
        this.servers = servers;
    }

    /**
     * One report entry. read sets every flag from the map, and write always puts the name and all
     * seven flags, while options is put only when it is non-empty.
     */
    public static class ReportInfo extends MappableAdapter {
        protected String name;
        protected boolean group;
        protected boolean allGroups;
        protected boolean server;
        protected boolean lastClockIn;
        protected boolean lastOpen;
        protected boolean date;
        /**
         * Starts false, but each read overwrites it with the map's "disabled" value.
         */
        protected boolean disabled = false;
        protected ArrayList<String> options;

        @Override
        public void read(MappingFactory factory, Map o) throws Exception {
            super.read(factory, o);
            setName(factory.getString(o, "name"));            
            setGroup(factory.getBoolean(o, "group"));
            setAllGroups(factory.getBoolean(o, "allGroups"));
            setServer(factory.getBoolean(o, "server"));
            setLastClockIn(factory.getBoolean(o, "lastClockIn"));
            setLastOpen(factory.getBoolean(o, "lastOpen"));
            setDate(factory.getBoolean(o, "date"));
            setDisabled(factory.getBoolean(o, "disabled"));
            // Same present-key rule as the outer lists: options keeps its old value when the key
            // is absent.
            if (o.get("options") != null) {
                options = new ArrayList();
                for (String s : (ArrayList<String>)o.get("options")) {
                    options.add(s);
                }
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map o = super.write(factory, forStorage);
            factory.put(o, "name",  getName());
            factory.put(o, "group",  isGroup());
            factory.put(o, "allGroups", isAllGroups());
            factory.put(o, "server", isServer());
            factory.put(o, "lastClockIn", isLastClockIn());
            factory.put(o, "lastOpen", isLastOpen());
            factory.put(o, "date", isDate());
            factory.put(o, "disabled", isDisabled());
            // An empty options list writes no key, so it reads back as null.
            if (options != null && !options.isEmpty()) {
                ArrayList<String> list = new ArrayList();
                o.put("options", list);
                for (String s : options) {
                    list.add(s);
                }
            }
            return o;
        }
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<String> options) {
            this.options = options;
        }

        public boolean isGroup() {
            return group;
        }

        public void setGroup(boolean group) {
            this.group = group;
        }

        public boolean isAllGroups() {
            return allGroups;
        }

        public void setAllGroups(boolean allGroups) {
            this.allGroups = allGroups;
        }

        public boolean isServer() {
            return server;
        }

        public void setServer(boolean server) {
            this.server = server;
        }

        public boolean isLastClockIn() {
            return lastClockIn;
        }

        public void setLastClockIn(boolean lastClockIn) {
            this.lastClockIn = lastClockIn;
        }

        public boolean isLastOpen() {
            return lastOpen;
        }

        public void setLastOpen(boolean lastOpen) {
            this.lastOpen = lastOpen;
        }

        public boolean isDate() {
            return date;
        }

        public void setDate(boolean date) {
            this.date = date;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }
}
