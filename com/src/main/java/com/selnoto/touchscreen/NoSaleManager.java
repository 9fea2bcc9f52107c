/*
 * Queues no-sale records and sends them to the store server as a background task. The queue is
 * saved to noSaleManager.dat when a record is added and after each send attempt, and loadManager
 * is called with that file when the manager is created. addNoSale appends a record, saves and
 * resumes the task. Both doTask and process run processNoSales under the lock, which sends the
 * queued records, removes each one once written, and suspends the task when the queue is empty.
 * read and write convert the queue to and from a "noSales" list of maps.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.MalformedURLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class NoSaleManager extends TaskManager {

    protected static final String FILENAME = "noSaleManager.dat";

    protected Store store = null;
    protected Vector<NoSale> noSales = new Vector<NoSale>();

    public NoSaleManager(Store store) {
        this.store = store;
        // Loading happens in the constructor, so the manager starts with whatever the saved file
        // holds.
        loadManager(FILENAME);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        synchronized(noSales) {
            // Expects noSales to be a list of maps. Records read here are added after any already
            // queued.
            for(Map m : (ArrayList<Map>)map.get("noSales")){
                NoSale noSale = new NoSale();
                noSale.read(factory, m);
                noSales.add(noSale);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        synchronized(noSales) {
            ArrayList<Map> list = new ArrayList();
            map.put("noSales", list);
            for(NoSale noSale : noSales){
                list.add(noSale.write(factory, forStorage));
            }
        }
        return map;
    }

    public void addNoSale(long userId, Long forcedById, Date date, long terminalId, long cashDrawerId){
        synchronized (lock) {
            // The record is saved to file before the task resumes, so it is persisted even if
            // sending fails later.
            noSales.addElement(new NoSale(userId, forcedById, date, terminalId, cashDrawerId));
            saveManager(FILENAME);
            resume();
        }
    }

    @Override
    public void doTask() throws Exception {
        processNoSales();
    }

    @Override
    public void notifyThreadFailed(String text) {
    }

    public void process() throws Exception {
        synchronized (lock) {
            try {
                processNoSales();
            } catch (MalformedURLException me) {
                throw me;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private void processNoSales() throws Exception {
        synchronized (lock) {
            int size = noSales.size();
            if (size > 0) {
                try {
                    String url = StoreClient.getServerUrl(store);
                    StoreClient storeClient = new StoreClient();
                    // Iterating backwards keeps unvisited indices valid while records are removed.
                    // With 3 records, indices 2, 1 and 0 are sent in that order, newest first.
                    for(int i = size - 1; i >= 0; i--){
                        NoSale noSale = noSales.elementAt(i);
                        storeClient.writeNoSale(url, noSale.getUser(), noSale.getForcedBy(), noSale.getDate(), noSale.getTerminal(), noSale.getCashDrawer());
                        // A record is removed only after writeNoSale returns. If the send throws,
                        // that record and the earlier ones stay queued.
                        noSales.remove(noSale);
                    }
                } finally {
                    // The remaining queue is saved whether sending succeeded or threw.
                    saveManager(FILENAME);
                }
            }
            // The task is suspended only once the queue is empty. An exception above leaves it
            // running for another try.
            if(noSales.size() == 0){
                suspend();
            }
        }
    }



    public static class NoSale extends MappableAdapter {
        protected long user;
        protected Long forcedBy;
        protected Date date;
        protected long terminal;
        protected Long cashDrawer;

        public NoSale(){
        }

        public NoSale(long user, Long forcedBy, Date date, long terminal, Long cashDrawer){
            this.user = user;
            this.forcedBy = forcedBy;
            this.date = date;
            this.terminal = terminal;
            this.cashDrawer = cashDrawer;
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // Rejects maps whose @class does not match this class and names both classes in the
            // message.
            if (!validateMapClass(map)) {
                throw new Exception("Invalid map. Expected: " + getClass().getName() + ". Provided: " + map.get("@class"));
            }

            setUser(factory.getLong(map, "user"));
            // The key is "forceBy" in both read and write, so stored data depends on the two
            // matching.
            setForcedBy(factory.getLong(map, "forceBy"));
            setDate(factory.getDate(map, "date"));
            setTerminal(factory.getLong(map, "terminal"));
            setCashDrawer(factory.getLong(map, "cashDrawer"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "user", getUser());
            factory.put(map, "forceBy", getForcedBy());
            factory.put(map, "date", getDate());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "cashDrawer", getCashDrawer());
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public Long getForcedBy() {
            return forcedBy;
        }

        public void setForcedBy(Long forcedBy) {
            this.forcedBy = forcedBy;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public Long getCashDrawer() {
            return cashDrawer;
        }

        public void setCashDrawer(Long cashDrawer) {
            this.cashDrawer = cashDrawer;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
