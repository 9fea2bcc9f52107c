/*
 * Answers cash-in/out REST requests by reading the next URL segment and the request method. A GET
 * on "pettyCash" gathers petty cash entries from every cash drawer, and a GET on any other segment
 * returns one record by id. A POST with no segment resolves a record from a CashInOutInput body,
 * and a GET with no segment lists all records. Each branch builds its reply with
 * Application.generateResponseMessage, and any unmatched path or method leaves the result null for
 * the caller.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

public class CashInOutRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            // "pettyCash" is tested before the id branch, so it is never parsed as a number; any
            // method other than GET on it gets a null response.
            if (token.equals("pettyCash")) {
                if (requestEventMessage.isGet()) {
                    ArrayList<Mappable> list = new ArrayList<Mappable>();
                    Enumeration e = store.getCashDrawers();
                    while (e.hasMoreElements()) {
                        CashDrawer cashDrawer = (CashDrawer)e.nextElement();
                        // Each drawer's petty cash is read while holding that drawer's monitor,
                        // one drawer at a time, so entries are merged drawer by drawer in the
                        // order the store enumerates the drawers.
                        synchronized(cashDrawer) {
                            for (CashInOutPettyCash pc : cashDrawer.getPettyCash()) {
                                list.add(pc);
                            }
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
                }
            } else {
                if (requestEventMessage.isGet()) {
                    // Any segment other than "pettyCash" is taken as a record id; a non-numeric
                    // value makes Long.parseLong throw NumberFormatException, and nothing here
                    // catches it.
                    String id = token;
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getCashInOut(Long.parseLong(id)));
                }
            }
        } else {
            if (requestEventMessage.isPost()) {
                responseEventMessage = getCashInOut(requestEventMessage, store);
            } else if (requestEventMessage.isGet()) {
                // Both the copy and the response are made while holding the store's cash-in/out
                // lock, so the enumeration is never walked outside that lock.
                synchronized(store.getCashInOutLock()) {
                    ArrayList<Mappable> list = new ArrayList<Mappable>();
                    Enumeration cashInOutEnum = store.getCashInOut();
                    while (cashInOutEnum.hasMoreElements()) {
                        list.add((CashInOut)cashInOutEnum.nextElement());
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
                }
            }
        }
        return responseEventMessage;
    }

    /**
     * Returns null when the body is not a CashInOutInput or when the store yields no record, so
     * the caller sees the same null as for an unmatched route.
     */
    private static ResponseEventMessage getCashInOut(RequestEventMessage requestEventMessage, Store store) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (requestEventMessage.getMappable() instanceof CashInOutInput) {
            CashInOutInput cashInOutInput = (CashInOutInput)requestEventMessage.getMappable();
            // The user id and the optional drawer id are resolved to store objects here, and the
            // record id and both dates are passed through unchanged.
            CashInOut cashInOut = (CashInOut)store.getCashInOut(
                cashInOutInput.getId(), 
                store.getUser(cashInOutInput.getUser()),
                cashInOutInput.getCashInDate(),
                cashInOutInput.getCashDrawer() == null ? null : store.getCashDrawer(cashInOutInput.getCashDrawer().longValue()),
                cashInOutInput.getCashOutDate()
            );
            if (cashInOut != null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, cashInOut);
            }
        }        
        
        return responseEventMessage;
    }

    /**
     * Request body for the POST route; read and write use the same five map keys, so a map written
     * by one can be read back by the other.
     */
    public static class CashInOutInput extends MappableAdapter {
        protected long id;
        protected long user;
        /**
         * Boxed, unlike id and user, so it can hold null, which getCashInOut checks before looking
         * up the drawer.
         */
        protected Long cashDrawer;
        protected Date cashInDate;
        protected Date cashOutDate;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setId(factory.getLong(map, "id"));
            setUser(factory.getLong(map, "user"));
            setCashDrawer(factory.getLong(map, "cashDrawer"));
            setCashInDate(factory.getDate(map, "cashInDate"));
            setCashOutDate(factory.getDate(map, "cashOutDate"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "id", getId());
            factory.put(map, "user", getUser());
            factory.put(map, "cashDrawer", getCashDrawer());
            factory.put(map, "cashInDate", getCashInDate());
            factory.put(map, "cashOutDate", getCashOutDate());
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

        public Long getCashDrawer() {
            return cashDrawer;
        }

        public void setCashDrawer(Long cashDrawer) {
            this.cashDrawer = cashDrawer;
        }

        public Date getCashInDate() {
            return cashInDate;
        }

        public void setCashInDate(Date cashInDate) {
            this.cashInDate = cashInDate;
        }

        public Date getCashOutDate() {
            return cashOutDate;
        }

        public void setCashOutDate(Date cashOutDate) {
            this.cashOutDate = cashOutDate;
        }

    }    
    
}
