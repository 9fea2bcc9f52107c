/*
 * Holds one kitchen instruction block: its text lines, the ids of the printers it targets, and a
 * bold flag, and maps them to and from a map. Printer ids are kept as longs in memory but as
 * strings in the map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KitchenInstruction extends MappableAdapter {

     protected List<String> instructions;

     protected List<Long> printers;

    /**
     * Defines the font - i.e. normal or bold
     */
    protected boolean bold;


    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setBold(factory.getBoolean(map, "bold"));
        if(map.get("instructions") != null) {
            // The text lines are copied into a new list rather than kept as the map's own list.
            setInstructions(new ArrayList((List)map.get("instructions")));
        }
        if(map.get("printers") != null) {
            List<Long> l = new ArrayList<>();
            // The list is assigned before it is filled, so if Long.parseLong throws partway the
            // field keeps the ids parsed so far.
            setPrinters(l);
            for(String s : (List<String>)map.get("printers")){
                l.add(Long.parseLong(s));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "bold", isBold());
        // Empty or null lists write no key, while bold is always written.
        if(instructions != null && !instructions.isEmpty()) {
            map.put("instructions", new ArrayList(instructions));
        }
        if(printers != null && !printers.isEmpty()) {
            List<String> l = new ArrayList<>();
            map.put("printers", l);
            for(Long p : printers){
                l.add(p.toString());
            }
        }
        return map;
    }

    public List<String> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<String> instructions) {
        this.instructions = instructions;
    }

    public List<Long> getPrinters() {
        return printers;
    }

    public void setPrinters(List<Long> printers) {
        this.printers = printers;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
