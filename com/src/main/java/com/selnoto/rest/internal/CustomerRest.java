/*
 * Carries a points redemption made up of a user, an order id and name, a date, a point count, a
 * name and description, and a force flag. These are converted to and from a map through a
 * MappingFactory. read and write use identical keys, so a map produced by write can be passed back
 * to read.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class CustomerRest {
    /**
     * Only the default constructor exists, so instances start empty and are filled through the
     * setters or read.
     */
    public static class RedeemPointsData extends MappableAdapter {
        protected String remoteId;
        /**
         * user and order are primitive longs, so they default to 0 and can never hold null.
         */
        protected long user;
        protected long order;
        protected String orderName;
        protected Date date;
        /**
         * points is an int read with getInteger, while force is a boolean that defaults to false.
         */
        protected int points;
        protected String name;
        protected String description;
        protected boolean force;

        /**
         * The getLong, getInteger and getBoolean results go to primitive setters, so a null for a
         * missing key would throw NullPointerException when unboxed.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRemoteId(factory.getString(map, "remoteId"));
            setUser(factory.getLong(map, "user"));
            setOrder(factory.getLong(map, "order"));
            setOrderName(factory.getString(map, "orderName"));
            setDate(factory.getDate(map, "date"));
            setPoints(factory.getInteger(map, "points"));
            setName(factory.getString(map, "name"));
            setDescription(factory.getString(map, "description"));
            setForce(factory.getBoolean(map, "force"));
        }

        /**
         * Every field is written in both storage and transfer modes, since forStorage is only
         * passed to the superclass.
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "remoteId", getRemoteId());
            factory.put(map, "user", getUser());
            factory.put(map, "order", getOrder());
            factory.put(map, "orderName", getOrderName());
            factory.put(map, "date", getDate());
            factory.put(map, "points", getPoints());
            factory.put(map, "name", getName());
            factory.put(map, "description", getDescription());
            factory.put(map, "force", isForce());
            return map;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getOrder() {
            return order;
        }

        public void setOrder(long order) {
            this.order = order;
        }

        public String getOrderName() {
            return orderName;
        }

        public void setOrderName(String orderName) {
            this.orderName = orderName;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isForce() {
            return force;
        }

        public void setForce(boolean force) {
            this.force = force;
        }
    }
}
