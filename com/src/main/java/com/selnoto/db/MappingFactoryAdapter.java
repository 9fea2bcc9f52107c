/*
 * Converts between plain Map records and Mappable objects. create reads the "@class" entry, builds
 * the matching object and calls its read method with this factory, so that object's read code can
 * pull its fields back through the typed getters. The getters accept either text or an already
 * typed value and convert it. The put writers store numbers as strings, remove the key for null,
 * and format dates with the same formatter that getDate chooses. The id-based get overloads
 * forward to a three-argument get with a null third argument, and delete does nothing here.
 */
package com.selnoto.db;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.ordyximpl.SimpleDateFormat;

import java.util.Date;
import java.util.Map;

/**
 * Each instance holds its own pair of date formatters and its own limitToMainMappable flag. Apart
 * from these, every reader and writer works only on the map passed to it.
 */
public abstract class MappingFactoryAdapter implements MappingFactory {
    /**
     * When isSupported() is false, dateFormatter is used instead, for both reading and writing
     * dates.
     */
    private final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);

    /**
     * Fallback pattern with milliseconds and a numeric zone offset; getDate rewrites a trailing Z
     * into that form.
     */
    protected final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Defaults to true; this class only stores and returns it.
     */
    protected boolean limitToMainMappable = true;
    
    @Override
    public <T> T create(Class<T> clazz, Map map) throws Exception {
        Mappable mappable = null;
        // Each type is listed under both package names, and nested types under both '.' and '$'. A
        // null @class throws NullPointerException from the string switch.
        switch((String)map.get("@class")) {
            case "com.selnoto.event.ConnectEvent":
            case "com.d2asystems.event.ConnectEvent":
                mappable = new com.selnoto.event.ConnectEvent();
                break;
           case "com.selnoto.event.DiscoveryEvent":
           case "com.d2asystems.event.DiscoveryEvent":
                mappable = new com.selnoto.event.DiscoveryEvent();
                break;
           case "com.selnoto.event.DisconnectEvent":
           case "com.d2asystems.event.DisconnectEvent":
                mappable = new com.selnoto.event.DisconnectEvent();
                break;
           case "com.selnoto.event.DisableTerminalEvent":
           case "com.d2asystems.event.DisableTerminalEvent":
                mappable = new com.selnoto.event.DisableTerminalEvent();
                break;
           case "com.selnoto.event.UndeliverableEvent":
           case "com.d2asystems.event.UndeliverableEvent":
                mappable = new com.selnoto.event.UndeliverableEvent();
                break;
           case "com.selnoto.event.File":
           case "com.d2asystems.event.File":
                mappable = new com.selnoto.event.File();
                break;
           case "com.selnoto.event.RequestEventMessage":
           case "com.d2asystems.event.RequestEventMessage":
                mappable = new com.selnoto.event.RequestEventMessage();
                break;
           case "com.selnoto.event.ResponseEventMessage":
           case "com.d2asystems.event.ResponseEventMessage":
                mappable = new com.selnoto.event.ResponseEventMessage();
                break;
           case "com.selnoto.event.UIConnectEvent":
           case "com.d2asystems.event.UIConnectEvent":
                mappable = new com.selnoto.event.UIConnectEvent();
                break;
           case "com.selnoto.event.UIRequestEventMessage":
           case "com.d2asystems.event.UIRequestEventMessage":
                mappable = new com.selnoto.event.UIRequestEventMessage();
                break;
           case "com.selnoto.event.UIResponseEventMessage":
           case "com.d2asystems.event.UIResponseEventMessage":
                mappable = new com.selnoto.event.UIResponseEventMessage();
                break;
           case "com.selnoto.event.UIEventMessage":
           case "com.d2asystems.event.UIEventMessage":
                mappable = new com.selnoto.event.UIEventMessage();
                break;
           case "com.selnoto.net.HeartBeatEchoEvent":
           case "com.d2asystems.net.HeartBeatEchoEvent":
                mappable = new com.selnoto.net.HeartBeatEchoEvent();
                break;
           case "com.selnoto.net.HeartBeatEvent":
           case "com.d2asystems.net.HeartBeatEvent":
                mappable = new com.selnoto.net.HeartBeatEvent();
                break;
           case "com.selnoto.net.MasterNegotiationEvent":
           case "com.d2asystems.net.MasterNegotiationEvent":
                mappable = new com.selnoto.net.MasterNegotiationEvent();
                break;
           case "com.selnoto.net.RemoteLockManagerWSEvent":
           case "com.d2asystems.net.RemoteLockManagerWSEvent":
                // This type takes its id at construction, so the id is read from the map before
                // read() runs.
                mappable = new com.selnoto.net.RemoteLockManagerWSEvent(this.getLong(map, "id"));
                break;
            case "com.selnoto.event.EventMessage":
            case "com.d2asystems.event.EventMessage":
                mappable = new com.selnoto.event.EventMessage();
                break;
            case "com.selnoto.device.BarCodeFormatter":
            case "com.d2asystems.device.BarCodeFormatter":
                mappable = new com.selnoto.device.BarCodeFormatter();
                break;
            case "com.selnoto.device.CardData":
            case "com.d2asystems.device.CardData":
                mappable = new com.selnoto.device.CardData();
                break;
            case "com.selnoto.device.CallData":
            case "com.d2asystems.device.CallData":
                mappable = new com.selnoto.device.CallData();
                break;
            case "com.selnoto.util.CustomMeasurementUnit":
            case "com.d2asystems.util.CustomMeasurementUnit":
                mappable = new com.selnoto.util.CustomMeasurementUnit();
                break;
            case "com.selnoto.util.Length":
            case "com.d2asystems.util.Length":
                mappable = new com.selnoto.util.Length();
                break;
            case "com.selnoto.util.Part":
            case "com.d2asystems.util.Part":
                mappable = new com.selnoto.util.Part();
                break;
            case "com.selnoto.util.Volume":
            case "com.d2asystems.util.Volume":
                mappable = new com.selnoto.util.Volume();
                break;
            case "com.selnoto.util.Weight":
            case "com.d2asystems.util.Weight":
                mappable = new com.selnoto.util.Weight();
                break;
            case "com.selnoto.util.Status":
            case "com.d2asystems.util.Status":
                mappable = new com.selnoto.util.Status();
                break;
            case "com.selnoto.host.Batch":
            case "com.d2asystems.host.Batch":
                mappable = new com.selnoto.host.Batch();
                break;
            case "com.selnoto.util.CallerIDHandlerWS.CallDataEvent":
            case "com.selnoto.util.CallerIDHandlerWS$CallDataEvent":
            case "com.d2asystems.util.CallerIDHandlerWS.CallDataEvent":
            case "com.d2asystems.util.CallerIDHandlerWS$CallDataEvent":
                mappable = new com.selnoto.util.CallerIDHandlerWS.CallDataEvent();
                break;
            case "com.selnoto.host.PaymentCardData":
            case "com.d2asystems.host.PaymentCardData":
                mappable = new com.selnoto.host.PaymentCardData();
                break;
            case "com.selnoto.host.PaymentCardDataResponse":
            case "com.d2asystems.host.PaymentCardDataResponse":
                mappable = new com.selnoto.host.PaymentCardDataResponse();
                break;
            case "com.selnoto.host.PaymentHandlerAdapter.ParentGroupItem":
            case "com.selnoto.host.PaymentHandlerAdapter$ParentGroupItem":
            case "com.d2asystems.host.PaymentHandlerAdapter.ParentGroupItem":
            case "com.d2asystems.host.PaymentHandlerAdapter$ParentGroupItem":
                mappable = new com.selnoto.host.PaymentHandlerAdapter.ParentGroupItem();
                break;
            case "com.selnoto.host.Host":
            case "com.d2asystems.host.Host":
                mappable = new com.selnoto.host.Host();
                break;
            case "com.selnoto.host.Merchant":
            case "com.d2asystems.host.Merchant":
                mappable = new com.selnoto.host.Merchant();
                break;
            case "com.selnoto.host.PublicKey":
            case "com.d2asystems.host.PublicKey":
                mappable = new com.selnoto.host.PublicKey();
                break;
            case "com.selnoto.host.Signature":
            case "com.d2asystems.host.Signature":
                mappable = new com.selnoto.host.Signature();
                break;
            case "com.selnoto.db.MappableMap":
            case "com.d2asystems.db.MappableMap":
                // Placeholder contents; read() below fills them from the map.
                mappable = new com.selnoto.db.MappableMap(null);
                break;
            case "com.selnoto.db.MappableList":
            case "com.d2asystems.db.MappableList":
                mappable = new com.selnoto.db.MappableList(null);
                break;
            case "com.selnoto.db.MappableBoolean":
            case "com.d2asystems.db.MappableBoolean":
                // false here, like the null contents for the map and list, is only the constructor
                // argument in place before read() is called with the map.
                mappable = new com.selnoto.db.MappableBoolean(false);
                break;
            case "com.selnoto.db.MappableDate":
            case "com.d2asystems.db.MappableDate":
                // Starts at the current time, and read() is then called on it with the same map.
                mappable = new com.selnoto.db.MappableDate(new Date());
                break;
        }
        
        // An unrecognised class name returns null instead of throwing. clazz is not consulted, so
        // a type mismatch only surfaces where the caller uses the result.
        if(mappable != null) mappable.read(this, map);
        
        return (T)mappable; 
        
    }

    @Override
    public <T> T get(Class<T> clazz, long id) throws Exception {
        // Delegates with a null property to the three-argument form.
        return get(clazz, id, null);
    }

    /**
     * The String-id overload forwards the same way, with a null third argument.
     */
    @Override
    public <T> T get(Class<T> clazz, String id) throws Exception {
        return get(clazz, id, null);
    }    

    /**
     * Has no effect as written: nothing is removed and no exception is thrown.
     */
    @Override
    public void delete(Mappable mappable) throws Exception {
        
    }

    /**
     * A missing key or a null value gives null. The same holds for each typed reader here except
     * the two getBoolean forms.
     */
    @Override
    public Short getShort(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Short s = null;
        if(obj != null){
            if(obj instanceof String){
                // Strings are parsed and malformed text throws NumberFormatException. Other
                // Numbers are narrowed, e.g. Integer 70000 becomes 4464. Any other type gives
                // null.
                s = Short.parseShort((String)obj);
            } else if(obj instanceof Number) {
                s = ((Number)obj).shortValue();
            }
        }
        return s;
    }

    /**
     * Decimal text such as "3.5" is rejected by parseInt and throws, whereas a Double 3.5
     * truncates to 3.
     */
    @Override
    public Integer getInteger(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Integer i = null;
        if(obj != null){
            if(obj instanceof String){
                // Parse errors propagate; a Long 4294967297 narrows to 1.
                i = Integer.parseInt((String)obj);
            } else if(obj instanceof Number) {
                i = ((Number)obj).intValue();
            }
        }
        return i;
    }

    /**
     * Text must be a whole number, so "2.9" throws NumberFormatException while a Double 2.9 is
     * accepted and truncated.
     */
    @Override
    public Long getLong(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Long l = null;
        if(obj != null){
            if(obj instanceof String){
                l = Long.parseLong((String)obj);
            } else if(obj instanceof Number) {
                // Fractions are truncated, e.g. Double 2.9 gives 2.
                l = ((Number)obj).longValue();
            }
        }
        return l;
    }

    /**
     * Text in exponent form parses, so "1e3" gives 1000.0. Malformed text throws
     * NumberFormatException, and any type other than String or Number gives null.
     */
    @Override
    public Double getDouble(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Double d = null;
        if(obj != null){
            if(obj instanceof String){
                d = Double.parseDouble((String)obj);
            } else if(obj instanceof Number) {
                d = ((Number)obj).doubleValue();
            }
        }
        return d;
    }

    /**
     * Only the text "true", in any letter case, gives true; "yes" or "1" give false. A value of
     * another type, such as an Integer, leaves b null, so unboxing it for the primitive return
     * throws NullPointerException.
     */
    @Override
    public boolean getBoolean(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Boolean b = null;
        // A missing key parses as false, and Boolean objects pass through.
        if(obj instanceof String || obj == null){
            b = Boolean.parseBoolean((String)obj);
        } else if(obj instanceof Boolean) {
            b = (Boolean)obj;
        }
        return b;
    }

    /**
     * With no key and a default of TRUE the result is TRUE. A stored "TRUE" also reads as true,
     * since parseBoolean ignores case.
     */
    @Override
    public Boolean getBoolean(Map map, String key, Boolean defaultValue) throws Exception {
        Object obj = map.get(key);
        // The default applies only when the key is absent; a stored non-"true" string still reads
        // as false.
        return obj == null ? defaultValue : (Boolean) getBoolean(map, key);
    }

    /**
     * Which parser runs depends on nativeFormatter.isSupported() at call time. The put(Date)
     * writer makes the same check, so text written on one instance is read back by the same kind
     * of formatter.
     */
    @Override
    public Date getDate(Map map, String key) throws Exception {
        Object obj = map.get(key);
        Date d = null;
        if(obj != null){
            if(obj instanceof String){
                // An empty string gives null without logging anything.
                if(!((String)obj).isEmpty() ){
                    // A trailing Z (UTC) becomes -0000 so the numeric-zone pattern can parse it.
                    if(((String)obj).endsWith("Z")){
                        // Only the final character is cut, so text that already ends in a numeric
                        // offset is left as it is.
                        String date = (String)obj;
                        obj = date.substring(0, date.length() - 1) + "-0000";
                    } 
                    
                    // Parse failures are logged and give null, unlike the number readers, which
                    // throw.
                    try{
                        if(nativeFormatter.isSupported()){
                            // The native parse result is passed to the Date constructor, while the
                            // fallback SimpleDateFormat returns a Date directly.
                            d = new Date(nativeFormatter.parse((String)obj));
                        } else {
                            d = dateFormatter.parse((String)obj);
                        }
                    } catch(Exception e){
                        // Only the exception is logged, not the input text, and d stays null.
                        Log.e(e);
                    }
                }

            } else if(obj instanceof Date){
                // Date objects pass through unchanged; any other type gives null.
                d = (Date)obj;
            } 
        }
        return d;
    }

    /**
     * Unlike the numeric readers, this never throws because of a stored value's type. An empty
     * string comes back as it is, not as null.
     */
    @Override
    public String getString(Map map, String key) throws Exception {
        Object obj = map.get(key);
        String s = null;
        if(obj != null){
            if(obj instanceof String){
                s = (String)obj;
            } else {
                // Non-strings use toString(), so numbers and Booleans read back as text.
                s = obj.toString();
            }
        }
        return s;
    }

    @Override
    public Object put(Map map, String key, short value) {
        // Numbers are stored as strings, which the readers parse back.
        return map.put(key, Short.valueOf(value).toString());
    }
    
    @Override
    public Object put(Map map, String key, Short value) {
        // For each boxed writer, null removes the key, so these never store null values.
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    /**
     * Each writer returns what Map.put or Map.remove returns: the value previously held under the
     * key, or null if there was none.
     */
    @Override
    public Object put(Map map, String key, int value) {
        return map.put(key, Integer.valueOf(value).toString());
    }

    @Override
    public Object put(Map map, String key, Integer value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }
    
    @Override
    public Object put(Map map, String key, long value) {
        return map.put(key, Long.valueOf(value).toString());
    }    

    @Override
    public Object put(Map map, String key, Long value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }    

    /**
     * Double text keeps Java's own form, so ten billion is stored as "1.0E10", which getDouble
     * parses back to the same value.
     */
    @Override
    public Object put(Map map, String key, double value) {
        return map.put(key, Double.valueOf(value).toString());
    }
    
    @Override
    public Object put(Map map, String key, Double value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    @Override
    public Object put(Map map, String key, boolean value) {
        // Primitive false is stored by removing the key, which getBoolean reads back as false.
        // True is stored as a Boolean, not as a string.
        return value ? map.put(key, value) : map.remove(key);
    }
    
    @Override
    public Object put(Map map, String key, Boolean value) {
        // Boolean.FALSE, unlike primitive false, is stored explicitly.
        return value == null ? map.remove(key) : map.put(key, value);
    }    
    
    @Override
    public Object put(Map map, String key, Date value) {
        // Dates are written with the same formatter that getDate chooses for parsing, so the text
        // round-trips.
        return value == null ? map.remove(key) : map.put(key, nativeFormatter.isSupported() ? nativeFormatter.format(value.getTime()) : dateFormatter.format(value));
    }    
    
    /**
     * Empty strings are stored as they are; only null removes the key.
     */
    @Override
    public Object put(Map map, String key, String value) {
        return value == null ? map.remove(key) : map.put(key, value);
    }    

    @Override
    public boolean limitToMainMappable() {
        return this.limitToMainMappable;
    }

    @Override
    public void setLimitToMainMappable(boolean b) {
        this.limitToMainMappable = b;
    }
    
}
