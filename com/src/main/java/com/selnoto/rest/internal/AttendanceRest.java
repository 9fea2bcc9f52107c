/*
 * Defines the payloads sent when a user clocks in or out, each built from an Attendance and
 * converted to and from a map through a MappingFactory. ClockInData carries the user, who forced
 * the start and why, the role, the start time and a last-updated stamp. ClockOutData carries the
 * attendance ids, the end date, and the tip and delivery amounts. In each class, read and write
 * use the same keys, so a written map can be read back.
 */
package com.selnoto.rest.internal;

import com.selnoto.Attendance;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;

import java.util.Date;
import java.util.Map;

public class AttendanceRest {
    /**
     * Clock-in record, whose no-argument constructor leaves every field null or zero for read to
     * fill.
     */
    public static class ClockInData extends MappableAdapter {
        protected String remoteId;
        protected Long user;
        protected Long forcedBy;
        protected String reason;
        protected Long role; 
        protected Date date;
        /**
         * Absolute stamp kept as a long, which travels alongside an "elapsed" value as read and
         * write describe.
         */
        protected long lastUpdated;
        
        public ClockInData() {    
        }
        
        /**
         * attendance.getUser() must not be null, because its id is taken without a check.
         */
        public ClockInData(Attendance attendance) {
            this.remoteId = attendance.getRemoteId();
            this.user = attendance.getUser().getId();
            // The ternaries keep a missing forced-by user or role as a null id instead of calling
            // getId on null.
            this.forcedBy = attendance.getStartForcedBy() == null? null: attendance.getStartForcedBy().getId();
            this.reason = attendance.getStartForcedReason();
            this.role = attendance.getRole() == null? null: attendance.getRole().getId();
            this.date = attendance.getStart();
            this.lastUpdated = attendance.getLastUpdated();
        }           
  
        /**
         * lastUpdated is taken from "lastUpdated" when that key is present, and otherwise derived
         * from "elapsed". With neither key the field keeps its current value, which is 0 on a
         * fresh object. The casts unbox, so a null from getLong would throw NullPointerException.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRemoteId(factory.getString(map, "remoteId"));
            setUser(factory.getLong(map, "user"));
            setForcedBy(factory.getLong(map, "forcedBy"));            
            setReason(factory.getString(map, "reason"));
            setRole(factory.getLong(map, "role"));
            setDate(factory.getDate(map, "date"));     
            if(map.get("lastUpdated") == null) {
                if(map.get("elapsed") != null) {
                    setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed((long)factory.getLong(map, "elapsed")));
                }
            } else {
                setLastUpdated((long)factory.getLong(map, "lastUpdated"));            
            }            
        }

        /**
         * forStorage decides whether the absolute lastUpdated is written, while "elapsed" is
         * written every time. A map written with forStorage false therefore has only "elapsed",
         * and read rebuilds lastUpdated from it. A stored map has both keys, and read prefers
         * "lastUpdated".
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);       
            if(forStorage) {
                factory.put(map, "lastUpdated", getLastUpdated());                
            }
            factory.put(map, "remoteId", getRemoteId());
            factory.put(map, "user", getUser());       
            factory.put(map, "forcedBy", getForcedBy());
            factory.put(map, "reason", getReason());
            factory.put(map, "role", getRole());  
            factory.put(map, "date", getDate());  
            factory.put(map, "elapsed", RemoteSerializableAdapter.getElapsedFromLastUpdated(getLastUpdated()));
            return map;   
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Long getUser() {
            return user;
        }

        public void setUser(Long user) {
            this.user = user;
        }

        public Long getForcedBy() {
            return forcedBy;
        }

        public void setForcedBy(Long forcedBy) {
            this.forcedBy = forcedBy;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Long getRole() {
            return role;
        }

        public void setRole(Long role) {
            this.role = role;
        }
        
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }
    } 
    
    /**
     * Clock-out record which, unlike ClockInData, carries the attendance's own id and has no
     * lastUpdated or elapsed value.
     */
    public static class ClockOutData extends MappableAdapter {
        protected Long id;
        protected String remoteId;
        protected Long user;
        /**
         * The four amounts are plain longs, so an unset amount is 0 rather than null.
         */
        protected long cashTips;
        protected long nonCashTips;
        protected long tipOut;
        protected long deliveryCharges;
        protected Date date;
        
        public ClockOutData() {    
        }
        
        /**
         * Only the ids come from the attendance, and attendance.getUser() must not be null. The
         * date and the four amounts are supplied by the caller.
         */
        public ClockOutData(Attendance attendance, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) {
            this.id = attendance.getId();
            this.remoteId = attendance.getRemoteId();
            this.user = attendance.getUser().getId();
            this.cashTips = cashTips;
            this.nonCashTips = nonCashTips;
            this.tipOut = tipOut;
            this.deliveryCharges = deliveryCharges;
            this.date = date;
        }           
  
        /**
         * Each amount is cast to long, so a null from getLong for a missing key would throw
         * NullPointerException. The id and user fields stay nullable Longs.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setId(factory.getLong(map, "id"));
            setRemoteId(factory.getString(map, "remoteId"));
            setUser(factory.getLong(map, "user"));
            setCashTips((long)factory.getLong(map, "cashTips"));
            setNonCashTips((long)factory.getLong(map, "nonCashTips"));
            setTipOut((long)factory.getLong(map, "tipOut"));
            setDeliveryCharges((long)factory.getLong(map, "deliveryCharges"));
            setDate(factory.getDate(map, "date"));
        }

        /**
         * Every field is written on each call whatever forStorage is, since that flag only reaches
         * the superclass.
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);            
            factory.put(map, "id", getId());
            factory.put(map, "remoteId", getRemoteId());
            factory.put(map, "user", getUser());       
            factory.put(map, "cashTips", getCashTips());
            factory.put(map, "nonCashTips", getNonCashTips());
            factory.put(map, "tipOut", getTipOut());  
            factory.put(map, "deliveryCharges", getDeliveryCharges());  
            factory.put(map, "date", getDate());  
            return map;   
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Long getUser() {
            return user;
        }

        public void setUser(Long user) {
            this.user = user;
        }

        public long getCashTips() {
            return cashTips;
        }

        public void setCashTips(long cashTips) {
            this.cashTips = cashTips;
        }

        public long getNonCashTips() {
            return nonCashTips;
        }

        public void setNonCashTips(long nonCashTips) {
            this.nonCashTips = nonCashTips;
        }

        public long getTipOut() {
            return tipOut;
        }

        public void setTipOut(long tipOut) {
            this.tipOut = tipOut;
        }
        
        public long getDeliveryCharges() {
            return deliveryCharges;
        }

        public void setDeliveryCharges(long deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
