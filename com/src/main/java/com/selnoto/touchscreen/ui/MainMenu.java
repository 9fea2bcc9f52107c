/*
 * Describes the main menu as six named lists of mappable entries (new order, batch, reports,
 * tools, setup and main) plus seat-view and course-view flags. Entries are created through the
 * factory against the Mappable interface, leaving their concrete type to the factory. read and
 * write mirror each other: write leaves out empty lists and read clears a list whose key is
 * missing, so an empty list survives a round trip as empty.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class MainMenu extends MappableAdapter {

    /**
     * Each list starts empty, and read either replaces or clears it, so none of them becomes null
     * through read.
     */
    protected ArrayList<Mappable> newOrder = new ArrayList<>();

    protected ArrayList<Mappable> batch = new ArrayList<>();

    protected ArrayList<Mappable> reports = new ArrayList<>();

    protected ArrayList<Mappable> tools = new ArrayList<>();

    protected ArrayList<Mappable> setup = new ArrayList<>();

    protected ArrayList<Mappable> main = new ArrayList<>();

    /**
     * Both flags default to false and are always written.
     */
    protected boolean seatView = false;

    protected boolean courseView = false;

    @SuppressWarnings("unchecked")
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setSeatView(factory.getBoolean(map, "seatView"));
        setCourseView(factory.getBoolean(map, "courseView"));

        // A present key replaces the list with new entries; a missing key clears the existing list
        // in place, so any caller holding the old list sees it emptied.
        if(map.get("newOrder") != null) {
            ArrayList<Mappable> o = new ArrayList<>();
            // The value must be an ArrayList of maps; any other List type under this key fails the
            // cast with a ClassCastException.
            for(Map m :  (ArrayList<Map>) map.get("newOrder")){
                // Each entry is created through the factory against the Mappable interface,
                // leaving the concrete type to the factory.
                o.add(factory.create(Mappable.class, m));
            }
            setNewOrder(o);
        } else {
            newOrder.clear();
        }

        // Same replace-or-clear rule as newOrder, applied to batch; the following four blocks
        // repeat it for reports, tools, setup and main.
        if(map.get("batch") != null) {
            ArrayList<Mappable> t = new ArrayList<>();
            for(Map m :  (ArrayList<Map>) map.get("batch")){
                t.add( factory.create(Mappable.class, m) );
            }
            setBatch(t);
        } else {
            batch.clear();
        }

        if(map.get("reports") != null) {
            ArrayList<Mappable> t = new ArrayList<>();
            for(Map m :  (ArrayList<Map>) map.get("reports")){
                t.add(factory.create(Mappable.class, m) );
            }
            setReports(t);
        } else {
            reports.clear();
        }

        if(map.get("tools") != null) {
            ArrayList<Mappable> t = new ArrayList<>();
            for(Map m :  (ArrayList<Map>) map.get("tools")){
                t.add(factory.create(Mappable.class, m) );
            }
            setTools(t);
        } else {
            tools.clear();
        }

        if(map.get("setup") != null) {
            ArrayList<Mappable> t = new ArrayList<>();
            for(Map m :  (ArrayList<Map>) map.get("setup")){
                t.add(factory.create(Mappable.class, m) );
            }
            setSetup(t);
        } else {
            setup.clear();
        }

        if(map.get("main") != null) {
            ArrayList<Mappable> t = new ArrayList<>();
            for(Map m :  (ArrayList<Map>) map.get("main")){
                t.add(factory.create(Mappable.class, m) );
            }
            setMain(t);
        } else {
            main.clear();
        }

    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // Only non-empty lists are written, each through Mappable.write; for an empty one the key
        // is absent and read clears that list.
        if(!newOrder.isEmpty()) {
            map.put("newOrder", Mappable.write(factory, getNewOrder()));
        }
        if(!batch.isEmpty()) {
            map.put("batch", Mappable.write(factory, getBatch()));
        }
        if(!reports.isEmpty()) {
            map.put("reports", Mappable.write(factory, getReports()));
        }
        if(!tools.isEmpty()) {
            map.put("tools", Mappable.write(factory, getTools()));
        }
        if(!setup.isEmpty()) {
            map.put("setup", Mappable.write(factory, getSetup()));
        }
        if(!main.isEmpty()) {
            map.put("main", Mappable.write(factory, getMain()));
        }
        // The flags are written last and unconditionally, so every written map carries both.
        factory.put(map, "seatView", isSeatView());
        factory.put(map, "courseView", isCourseView());
        return map;
    }

    public ArrayList<Mappable> getNewOrder() {
        return newOrder;
    }

    public void setNewOrder(ArrayList<Mappable> newOrder) {
        this.newOrder = newOrder;
    }

    public ArrayList<Mappable> getBatch() {
        return batch;
    }

    public void setBatch(ArrayList<Mappable> batch) {
        this.batch = batch;
    }

    public ArrayList<Mappable> getReports() {
        return reports;
    }

    public void setReports(ArrayList<Mappable> reports) {
        this.reports = reports;
    }

    public ArrayList<Mappable> getTools() {
        return tools;
    }

    public void setTools(ArrayList<Mappable> tools) {
        this.tools = tools;
    }

    public ArrayList<Mappable> getSetup() {
        return setup;
    }

    public void setSetup(ArrayList<Mappable> setup) {
        this.setup = setup;
    }

    public ArrayList<Mappable> getMain() {
        return main;
    }

    public void setMain(ArrayList<Mappable> main) {
        this.main = main;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }
}
