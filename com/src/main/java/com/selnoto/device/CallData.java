/*
 * Holds one caller-ID call record and the child records nested under it. New records get ids from
 * the clock through a synchronized counter. Children are kept in a map keyed by id, and add stamps
 * each child with this record's id as its parent. read and write carry every field, plus the
 * nested children, to and from a map through a MappingFactory. compareTo orders records by line
 * number, phone, name, call date and finally hash code.
 */
package com.selnoto.device;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ObjectMapper;
import com.selnoto.util.StringUtils;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CallData extends MappableAdapter implements Comparable {
    /**
     * Shared by every instance; it holds the last id handed out and is updated only inside
     * getNextId.
     */
    public static long lastId = 0;
    
    public static final String INBOUND_CALL  = "I";
    public static final String OUTBOUND_CALL = "O";
    
    public static final String START_OF_CALL = "S";
    public static final String END_OF_CALL   = "E";
    
    public static final String CHECK_GOOD = "G";
    public static final String CHECK_BAD  = "B";
    
    /**
     * Keyed by child id, so iteration follows the string order of the ids, and adding a child with
     * an existing id replaces the earlier one.
     */
    protected final TreeMap<String, CallData> children = new TreeMap<String, CallData>();
    protected String id;
    protected String parentId;
    protected String extension;
    /**
     * Stays -1 until a line number is set.
     */
    protected int lineNum = -1;
    protected String inboundOutbound;
    protected String startEnd;
    protected int duration;
    protected String checkSum;
    protected String ringType;
    protected Date callDate;
    protected String phone;
    protected String name;
    protected boolean nameMatch;
    protected boolean processed;

    public CallData() {
        id = Long.toString(getNextId());
    }

    public CallData(String id) {
        this.id = id;
    }
    
    /**
     * Ids are clock milliseconds. A call landing at or below the last id gets the last id plus
     * one.
     */
    private static synchronized long getNextId() {
        long nextId = System.currentTimeMillis();
        if(nextId <= lastId) {
            nextId = lastId + 1;
        }
        // Being synchronized, two records built in the same millisecond still get distinct ids: at
        // clock 1000 with lastId 1000, the next id is 1001.
        lastId = nextId;
        return nextId;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getString(map, "id"));
        setParentId(factory.getString(map, "parentId"));
        setExtension(factory.getString(map, "extension"));
        setLineNum(factory.getInteger(map, "lineNum"));
        setInboundOutbound(factory.getString(map, "inboundOutbound"));
        setStartEnd(factory.getString(map, "startEnd"));
        setDuration(factory.getInteger(map, "duration"));
        // The map key is "checksum", not the field name. write uses the same key, so the two must
        // be changed together.
        checkSum = factory.getString(map, "checksum");
        setRingType(factory.getString(map, "ringType"));
        setCallDate(factory.getDate(map, "callDate"));
        setPhone(factory.getString(map, "phone"));
        setName(factory.getString(map, "name"));
        setNameMatch(factory.getBoolean(map, "nameMatch"));
        setProcessed(factory.getBoolean(map, "processed"));
        
        // Clearing first makes read replace the children rather than merge into them; each child
        // map is turned back into a CallData through factory.create.
        children.clear();
        if(map.get("children") != null) {
            for(Map.Entry<String, Map> entry : (Set<Map.Entry<String, Map>>)((Map)map.get("children")).entrySet()) {
                children.put(entry.getKey(), factory.create(CallData.class, entry.getValue()));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "parentId", getParentId());
        factory.put(map, "extension", getExtension());
        factory.put(map, "lineNum", getLineNum());
        factory.put(map, "inboundOutbound", getInboundOutbound());
        factory.put(map, "startEnd", getStartEnd());
        factory.put(map, "duration", getDuration());
        factory.put(map, "checksum", checkSum);
        factory.put(map, "ringType", getRingType());
        factory.put(map, "callDate", getCallDate());
        factory.put(map, "phone", getPhone());
        factory.put(map, "name", getName());
        factory.put(map, "nameMatch", isNameMatch());
        factory.put(map, "processed", isProcessed());
        // The "children" key is written only when there are children; read treats a missing key as
        // none.
        if(children.isEmpty() == false) {
            map.put("children", ObjectMapper.generate(factory, children));
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String id) {
        this.parentId = id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getInboundOutbound() {
        return inboundOutbound;
    }

    public void setInboundOutbound(String inboundOutbound) {
        // A null value is stored as null; any other value is stored trimmed. The same holds for
        // startEnd, ringType and name.
        this.inboundOutbound = inboundOutbound == null ? null : inboundOutbound.trim();
    }

    public String getStartEnd() {
        return startEnd;
    }

    public void setStartEnd(String startEnd) {
        this.startEnd = startEnd == null ? null : startEnd.trim();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getRingType() {
        return ringType;
    }

    public void setRingType(String ringType) {
        this.ringType = ringType == null ? null : ringType.trim();
    }

    public Date getCallDate() {
        return callDate;
    }

    public void setCallDate(Date callDate) {
        this.callDate = callDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        // Dashes are removed, then the value is trimmed, so "555-123-4567 " becomes "5551234567".
        // A null argument is stored as null.
        this.phone = phone == null ? null : StringUtils.replace(phone, "-", "").trim();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? null : name.trim();
    }

    public boolean isNameMatch() {
        return nameMatch;
    }

    public void setNameMatch(boolean nameMatch) {
        this.nameMatch = nameMatch;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * Returns the map's live values view, in the map's order of child ids.
     */
    public Iterable<CallData> getChildren() {
        return children.values();
    }

    public int getChildCount() {
        return children.size();
    }

    public CallData getCallData(String id) {
        return children.get(id);
    }

    /**
     * Sets the child's parentId to this record's id, then returns the child previously stored
     * under the same id, or null.
     */
    public CallData add(CallData callData) {
        callData.setParentId(id);
        return children.put(callData.getId(), callData);
    }

    /**
     * Removes by the child's id and returns the removed record, or null if none had that id.
     */
    public CallData remove(CallData callData) {
        return children.remove(callData.getId());
    }

    @Override
    public String toString() {
        // Lists every field except extension and children.
        return "lineNum=" + lineNum + " inboundOutbound=" + inboundOutbound + " startEnd=" + startEnd + " duration=" + duration 
            + " checkSum=" + checkSum + " ringType=" + ringType + " callDate=" + callDate + " phone=" + phone + " name=" + name
            + " nameMatch=" + nameMatch + " processed=" + processed + " id=" + id + " parentId=" + parentId;
    }

    @Override
    public int compareTo(Object o) {
        int result = 0;
        // Equal objects compare as 0 without further checks. Any other object that is not a
        // CallData throws ClassCastException.
        if(equals(o) == false) {
            if(!(o instanceof CallData)) {
                throw new ClassCastException();
            }
            // phone, name and callDate are dereferenced without null checks, so they must be set
            // on both records before comparing.
            result = lineNum < ((CallData)o).getLineNum() ? -1 : lineNum == ((CallData)o).getLineNum() ? 0 : 1;
            if(result == 0) {
                result = phone.compareTo(((CallData)o).getPhone());
                if(result == 0) {
                    result = name.compareTo(((CallData)o).getName());
                    if(result == 0) {
                        result = callDate.getTime() > ((CallData)o).getCallDate().getTime() ? 1 : callDate.getTime() < ((CallData)o).getCallDate().getTime() ? -1 : 0;
                        if(result == 0) {
                            // Hash code is the last tie-break, so two distinct records with equal
                            // hash codes still compare as 0.
                            result = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Milliseconds since callDate, clamped to 0 when callDate is in the future; callDate must be
     * set.
     */
    public long getElapsed() {
        long elapsed = System.currentTimeMillis() - callDate.getTime();
        return elapsed > 0 ? elapsed : 0;
    }
    
}
