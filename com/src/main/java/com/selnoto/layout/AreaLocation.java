/*
 * Models a placed area on a layout: its position, seat count, optional text color and short name,
 * plus an optional AreaShape that supplies width, height, stroke and fill color. read fills the
 * fields from a map through the MappingFactory, and write does the reverse, either embedding the
 * shape's own map or storing just its id. Each setter compares old and new values and raises the
 * inherited updated flag only on a real change, so reading identical data leaves the flag as it
 * was.
 */
package com.selnoto.layout;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class AreaLocation extends SerializableAdapter {
    protected int x;
    protected int y;
    protected int seats = 0;
    /**
     * Null means no text color was set; getRGBTextColor reports that as 0, so write stores 0
     * rather than leaving the entry out.
     */
    protected Integer RGBTextColor = null;
    protected String shortName;
    /**
     * May be null; width, height, stroke and fill then read as 0, and the stroke and fill setters
     * do nothing.
     */
    protected AreaShape areaShape = null;
    
    public AreaLocation() {
    }
    
    public AreaLocation(long id) {
        this.id = id;
    }

    public AreaLocation(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public AreaLocation(String name, AreaShape areaShape, int x, int y) {
        this.name = name;
        this.areaShape = areaShape;
        this.x = x;
        this.y = y;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setShortName((String) map.get("shortName"));
        setX(factory.getInteger(map, "x"));
        setY(factory.getInteger(map, "y"));
        setSeats(factory.getInteger(map, "seats"));
        setRGBTextColor(factory.getInteger(map, "rgbTextColor"));
        // The areaShape entry is treated as an id: when present, the shape is resolved through the
        // factory from that id and the map's @url entry; when absent, the shape is cleared to
        // null.
        setAreaShape(map.get("areaShape") == null ? null : factory.get(AreaShape.class, factory.getLong(map, "areaShape").longValue(), factory.getString(map, "@url")));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Delegates with fullDetails false, so the shape is stored only as its id.
        return write(factory, forStorage, false);
    }
    
    public Map write(MappingFactory factory, boolean forStorage, boolean fullDetails) {
        Map map = super.write(factory, forStorage);
        
        factory.put(map, "shortName", getShortName());
        factory.put(map, "x", getX());
        factory.put(map, "y", getY());
        factory.put(map, "seats", getSeats());
        factory.put(map, "rgbTextColor", getRGBTextColor());
        // Example: a shape with id 7 is written as areaShape 7 when fullDetails is false, or as
        // the shape's full map when it is true; with no shape the key is not written at all.
        if (getAreaShape() != null) {
            if (fullDetails) {
                map.put("areaShape", getAreaShape().write(factory, forStorage));
            } else {
                factory.put(map, "areaShape", getAreaShape().getId());
            }
        }
        return map;
   }
    
    public void setId(long id) {
        // An id of -1 is ignored and the current id is kept; unlike the other setters, this one
        // never marks the object updated.
        if (this.id != id && id != -1) {
            this.id = id;
        }
    }

    public void setAreaShape(AreaShape areaShape) {
        // Null-safe change test: null to a shape, a shape to null, or two shapes that equals
        // reports as different each count as a change; anything else leaves the flag untouched.
        if (this.areaShape == null && areaShape != null || this.areaShape != null && areaShape == null || this.areaShape != null && areaShape != null && !this.areaShape.equals(areaShape)) {
            this.areaShape = areaShape;
            updated = true;
        }
    }

    public AreaShape getAreaShape() {
        return areaShape;
    }

    public void setX(int x) {
        if (this.x != x) {
            this.x = x;
            updated = true;
        }
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        if (this.y != y) {
            this.y = y;
            updated = true;
        }
    }

    public int getY() {
        return y;
    }
    
    public int getWidth() {
        return areaShape == null ? 0 : areaShape.getWidth();
    }

    public int getHeight() {
        return areaShape == null ? 0 : areaShape.getHeight();
    }

    public void setSeats(int seats) {
        if (this.seats != seats) {
            this.seats = seats;
            updated = true;
        }
    }

    public int getSeats() {
        return seats;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is identity only, so two locations holding the same data are still distinct,
        // for example in list lookups.
        return this == o;
    }

    public void setRGBStrokeColor(int RGBStrokeColor) {
        // Stroke and fill colors live on the shape; without a shape the call does nothing, and any
        // change marks the shape, not this location, as updated.
        if (areaShape != null) {
            areaShape.setRGBStrokeColor(RGBStrokeColor);
        }
    }

    public void setRGBStrokeColor(Integer RGBStrokeColor) {
        if (areaShape != null) {
            areaShape.setRGBStrokeColor(RGBStrokeColor);
        }
    }

    public int getRGBStrokeColor() {
        return areaShape == null ? 0 : areaShape.getRGBStrokeColor();
    }

    public void setRGBFillColor(int RGBFillColor) {
        if (areaShape != null) {
            areaShape.setRGBFillColor(RGBFillColor);
        }
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        if (areaShape != null) {
            areaShape.setRGBFillColor(RGBFillColor);
        }
    }

    public int getRGBFillColor() {
        return areaShape == null ? 0 : areaShape.getRGBFillColor();
    }

    public void setRGBTextColor(int RGBTextColor) {
        // A null current color always counts as a change, so the first call with any value,
        // including 0, sets updated.
        if (this.RGBTextColor == null || !this.RGBTextColor.equals(RGBTextColor)) {
            this.RGBTextColor = RGBTextColor;
            updated = true;
        }
    }

    public void setRGBTextColor(Integer RGBTextColor) {
        // Same null-safe comparison as setAreaShape; passing null clears the color, which then
        // reads back as 0.
        if (this.RGBTextColor == null && RGBTextColor != null || this.RGBTextColor != null && RGBTextColor == null || this.RGBTextColor != null && RGBTextColor != null && !this.RGBTextColor.equals(RGBTextColor)) {
            this.RGBTextColor = RGBTextColor;
            updated = true;
        }
    }

    public int getRGBTextColor() {
        return RGBTextColor == null ? 0 : RGBTextColor.intValue();
    }

    public void setShortName(String shortName) {
        if (this.shortName == null && shortName != null || this.shortName != null && shortName == null || this.shortName != null && shortName != null && !this.shortName.equals(shortName)) {
            this.shortName = shortName;
            updated = true;
        }
    }

    public String getShortName() {
        return shortName;
    }

}
