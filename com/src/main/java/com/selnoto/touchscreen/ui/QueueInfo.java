/*
 * Carries a per-server summary of a server string, a table count, a seat count and net sales, and
 * copies those four values to and from a Map through a MappingFactory under keys named after the
 * fields.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class QueueInfo extends MappableAdapter  {
    
    protected String server;
    protected int tables;
    protected int seats;
    protected long netSales;
    
    /**
     * The only constructor, so every instance starts from these four values; read later overwrites
     * each of them from the map.
     */
    public QueueInfo(String server, int tables, int seats, long netSales) {
        this.server = server;
        this.tables = tables;
        this.seats = seats;
        this.netSales = netSales;
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        // Base fields are restored first, then the four values are set through their setters in
        // declaration order.
        super.read(factory, map);
        setServer(factory.getString(map, "server"));
        setTables(factory.getInteger(map, "tables"));
        setSeats(factory.getInteger(map, "seats"));
        setNetSales(factory.getLong(map, "netSales"));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        // write and read use the same four keys, so the map this returns holds exactly the fields
        // read restores, plus whatever the base class adds.
        Map map = super.write(factory, forStorage);
        factory.put(map, "server", getServer());
        factory.put(map, "tables", getTables());
        factory.put(map, "seats", getSeats());
        factory.put(map, "netSales", getNetSales());
        return map;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the tables
     */
    public int getTables() {
        return tables;
    }

    /**
     * @param tables the tables to set
     */
    public void setTables(int tables) {
        this.tables = tables;
    }

    /**
     * @return the seats
     */
    public int getSeats() {
        return seats;
    }

    /**
     * @param seats the seats to set
     */
    public void setSeats(int seats) {
        this.seats = seats;
    }

    /**
     * @return the netSales
     */
    public long getNetSales() {
        return netSales;
    }

    /**
     * @param netSales the netSales to set
     */
    public void setNetSales(long netSales) {
        this.netSales = netSales;
    }

}
