/*
 * Describes one area that carries a URL or an Order (each constructor sets one of them) plus an
 * optional percentage, and copies them to and from a Map through a MappingFactory. The Order is
 * written as its own nested map and rebuilt through the factory on read.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Quadrant extends MappableAdapter {
    private String URL;
    private Order order;
    /**
     * Null means no percentage; setPercentage also turns the value -1 into null.
     */
    private Integer percentage;

    public Quadrant() {
        super();
    }
    
    public Quadrant(String url) {
        this.URL = url;
    }

    public Quadrant(Order order) {
        this.order = order;
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setURL(factory.getString(map, "URL"));
        setPercentage(factory.getInteger(map, "percentage"));
        // instanceof is false for a missing or null entry as well, so the order is set only when
        // the value is a map, and otherwise any existing order is kept.
        if (map.get("order") instanceof Map) {
            setOrder(factory.create(Order.class, (Map)map.get("order")));
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "URL", getURL());
        factory.put(map, "percentage", getPercentage());
        // The key is omitted when there is no order, which read treats as leaving the order
        // unchanged.
        if (getOrder() != null) {
            map.put("order", getOrder().write(factory, forStorage));
        }
        return map;
    }

    /**
     * @return the URL
     */
    public String getURL() {
        return URL;
    }

    /**
     * @param URL the URL to set
     */
    public void setURL(String URL) {
        this.URL = URL;
    }
    
    /**
     * @return the order
     */
    public Order getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * @return the percentage
     */
    public Integer getPercentage() {
        return percentage;
    }

    /**
     * @param percentage the percentage to set
     */
    public void setPercentage(Integer percentage) {
        // A percentage of -1 is stored as null, so a map value of -1 comes back from getPercentage
        // as null, and write then passes null to factory.put instead of -1.
        this.percentage = percentage == null || percentage.intValue() == -1 ? null : percentage;
    }

}
