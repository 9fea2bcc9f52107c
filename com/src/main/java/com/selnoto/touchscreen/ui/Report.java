package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Map-serializable report: name, group and server filters, flags, date and option, with output as
 * HTML and/or rows of string cells.
 */
public class Report extends MappableAdapter {
    
    protected String name;
    protected String parentGroup;
    /**
     * Group and server are nullable and are written as null when unset.
     */
    protected Long group;
    protected Long server;
    protected boolean lastClockIn;
    protected boolean lastOpen;
    protected Date date;
    protected String option;
    protected String html;
    protected ArrayList<ArrayList<String>> lines;

    public Report() {
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setParentGroup(factory.getString(map, "parentGroup"));
        setGroup(factory.getLong(map, "group"));
        setServer(factory.getLong(map, "server"));
        setLastClockIn(factory.getBoolean(map, "lastClockIn"));
        setLastOpen(factory.getBoolean(map, "lastOpen"));
        setDate(factory.getDate(map, "date"));
        setOption(factory.getString(map, "option"));
        setHtml(factory.getString(map, "html"));
        // When lines is absent the current rows are kept. The outer list is new, but each row is
        // the same list object taken from the map, with no element conversion.
        if (map.get("lines") != null) {
            lines = new ArrayList<ArrayList<String>>();
            for (ArrayList<String> l : (ArrayList<ArrayList<String>>)map.get("lines")) {
                lines.add(l);
            }
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "name", getName());
        factory.put(map, "parentGroup", getParentGroup());
        factory.put(map, "group", getGroup());
        factory.put(map, "server", getServer());
        factory.put(map, "lastClockIn", isLastClockIn());
        factory.put(map, "lastOpen", isLastOpen());
        factory.put(map, "date", getDate());
        factory.put(map, "option", getOption());
        factory.put(map, "html", getHtml());
        // Null and empty lines both omit the key, so an empty list reads back as null on a new
        // instance.
        if (lines != null && !lines.isEmpty()) {
            ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
            // The list goes into the map before it is filled; it is the same object, so the later
            // adds appear in the map.
            map.put("lines", list);
            for (ArrayList<String> l : lines) {
                // Rows are shared, not copied, so changing a row after writing also changes the
                // written map.
                list.add(l);
            }
        }
        return map;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the parentGroup
     */
    public String getParentGroup() {
        return parentGroup;
    }

    /**
     * @param parentGroup the parentGroup to set
     */
    public void setParentGroup(String parentGroup) {
        this.parentGroup = parentGroup;
    }

    /**
     * @return the group
     */
    public Long getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(Long group) {
        this.group = group;
    }

    /**
     * @return the server
     */
    public Long getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(Long server) {
        this.server = server;
    }

    /**
     * @return the lastClockIn
     */
    public boolean isLastClockIn() {
        return lastClockIn;
    }

    /**
     * @param lastClockIn the lastClockIn to set
     */
    public void setLastClockIn(boolean lastClockIn) {
        this.lastClockIn = lastClockIn;
    }

    /**
     * @return the lastOpen
     */
    public boolean isLastOpen() {
        return lastOpen;
    }

    /**
     * @param lastOpen the lastOpen to set
     */
    public void setLastOpen(boolean lastOpen) {
        this.lastOpen = lastOpen;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the option
     */
    public String getOption() {
        return option;
    }

    /**
     * @param option the option to set
     */
    public void setOption(String option) {
        this.option = option;
    }

    /**
     * @return the html
     */
    public String getHtml() {
        return html;
    }

    /**
     * @param html the html to set
     */
    public void setHtml(String html) {
        this.html = html;
    }
    
    /**
     * @return the lines
     */
    public ArrayList<ArrayList<String>> getLines() {
        return lines;
    }

    /**
     * @param lines the lines to set
     */
    public void setLines(ArrayList<ArrayList<String>> lines) {
        this.lines = lines;
    }

}
