/*
 * Holds one seat number and whether it is paid, moving both to and from a map under "seat" and
 * "paid" after the superclass fields.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class SeatInfo extends MappableAdapter {
    protected int seat;
    protected boolean paid;

    public SeatInfo() {
    }

    public SeatInfo(int seat, boolean paid) {
        this.seat = seat;
        this.paid = paid;
    }
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        // Both keys are read on every call, so each read replaces any seat and paid values already
        // set.
        setSeat(factory.getInteger(o, "seat"));
        setPaid(factory.getBoolean(o, "paid"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o =  super.write(factory, forStorage);
        factory.put(o, "seat", getSeat());
        factory.put(o, "paid", isPaid());
        return o;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
    
    
}
