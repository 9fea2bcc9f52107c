/*
 * Services a Mappable uses while reading or writing: building and looking up objects by class and
 * a numeric or string id, reaching a main Mappable and a limit flag, deleting, and typed get and
 * put on plain maps. Getters are declared to throw Exception, while the put methods are not.
 */
package com.selnoto.db;

import java.util.Date;
import java.util.Map;

public interface MappingFactory {
    
    /**
     * Builds an instance of clazz from a map's contents; like every lookup here it may throw
     * Exception.
     */
    public <T> T create(Class<T> clazz, Map map) throws Exception;
    public <T> T get(Class<T> clazz, long id) throws Exception;
    /**
     * Each id lookup has a second overload that takes an extra property name beside the id.
     */
    public <T> T get(Class<T> clazz, long id, String property) throws Exception;
    public <T> T get(Class<T> clazz, String id) throws Exception;
    public <T> T get(Class<T> clazz, String id, String property) throws Exception;
    public Mappable getMainMappable();
    public boolean limitToMainMappable();
    public void setLimitToMainMappable(boolean b);
    public void delete(Mappable mappable) throws Exception;
    
    public Short getShort(Map map, String key) throws Exception;    
    public Integer getInteger(Map map, String key) throws Exception;    
    public Long getLong(Map map, String key) throws Exception;    
    public Double getDouble(Map map, String key) throws Exception;    
    /**
     * The primitive boolean getter takes no fallback, while the Boolean overload takes a default
     * value that may itself be null.
     */
    public boolean getBoolean(Map map, String key) throws Exception;    
    public Boolean getBoolean(Map map, String key, Boolean defaultValue) throws Exception;    
    public Date getDate(Map map, String key) throws Exception;    
    public String getString(Map map, String key) throws Exception;
    
    /**
     * Each value type appears as both a primitive and a boxed overload, so writers can pass either
     * form; only the boxed forms can carry null.
     */
    public Object put(Map map, String key, short value);
    public Object put(Map map, String key, Short value);
    public Object put(Map map, String key, int value);
    public Object put(Map map, String key, Integer value);
    public Object put(Map map, String key, long value);
    public Object put(Map map, String key, Long value);
    public Object put(Map map, String key, double value);
    public Object put(Map map, String key, Double value);
    public Object put(Map map, String key, boolean value);
    public Object put(Map map, String key, Boolean value);
    public Object put(Map map, String key, Date value);
    public Object put(Map map, String key, String value);

}
