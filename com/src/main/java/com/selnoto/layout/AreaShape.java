/*
 * Describes a drawable shape by type, position, size, rotation angle and optional stroke and fill
 * colors, and AreaLocation reads its dimensions and colors from it. read and write map each field
 * to a key through the MappingFactory, with the colors under rgbStrokeColor and rgbFillColor.
 * Setters raise the inherited updated flag only when a value really changes, and clone builds a
 * new shape with the same geometry and colors.
 */
package com.selnoto.layout;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class AreaShape extends SerializableAdapter {
    /**
     * Values meant for type; setType does not check them, so any int is accepted.
     */
    public static final int TYPE_ELLIPSE = 1;
    public static final int TYPE_RECTANGLE = 2;
    
    protected int type;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int angle;
    /**
     * Null means unset; the getters report null as 0, so write stores 0 for an unset color.
     */
    protected Integer RGBStrokeColor = null;
    protected Integer RGBFillColor = null;

    public AreaShape() {
    }
    
    public AreaShape(long id) {
        this.id = id;
    }

    public AreaShape(int type, int x, int y, int width, int height) {
        // Delegates with an angle of 0.
        this(type, x, y, width, height, 0);
    }

    public AreaShape(int type, int x, int y, int width, int height, int angle) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setType(factory.getInteger(map, "type"));
        setX(factory.getInteger(map, "x"));
        setY(factory.getInteger(map, "y"));
        setWidth(factory.getInteger(map, "width"));
        setHeight(factory.getInteger(map, "height"));
        setAngle(factory.getInteger(map, "angle"));
        setRGBStrokeColor(factory.getInteger(map, "rgbStrokeColor"));
        setRGBFillColor(factory.getInteger(map, "rgbFillColor"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        factory.put(map, "type", getType());
        factory.put(map, "x", getX());
        factory.put(map, "y", getY());
        factory.put(map, "width", getWidth());
        factory.put(map, "height", getHeight());
        factory.put(map, "angle", getAngle());
        factory.put(map, "rgbStrokeColor", getRGBStrokeColor());
        factory.put(map, "rgbFillColor", getRGBFillColor());
        return map;
   }
    
    public void setId(long id) {
        // An id of -1 is ignored, and an id change never marks the shape updated.
        if (this.id != id && id != -1) {
            this.id = id;
        }
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            updated = true;
        }
    }
    
    public int getType() {
        return type;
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

    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
            updated = true;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            updated = true;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setAngle(int angle) {
        if (this.angle != angle) {
            this.angle = angle;
            updated = true;
        }
    }

    public int getAngle() {
        return angle;
    }

    public void setRGBStrokeColor(int RGBStrokeColor) {
        // A null current color always counts as a change, so the first value set, even 0, marks
        // the shape updated.
        if (this.RGBStrokeColor == null || !this.RGBStrokeColor.equals(RGBStrokeColor)) {
            this.RGBStrokeColor = RGBStrokeColor;
            updated = true;
        }
    }

    public void setRGBStrokeColor(Integer RGBStrokeColor) {
        // A move between null and a value, or between two different values, sets updated; null to
        // null or equal values does not.
        if (this.RGBStrokeColor == null && RGBStrokeColor != null || this.RGBStrokeColor != null && RGBStrokeColor == null || this.RGBStrokeColor != null && RGBStrokeColor != null && !this.RGBStrokeColor.equals(RGBStrokeColor)) {
            this.RGBStrokeColor = RGBStrokeColor;
            updated = true;
        }
    }

    public int getRGBStrokeColor() {
        return RGBStrokeColor == null ? 0 : RGBStrokeColor.intValue();
    }

    public void setRGBFillColor(int RGBFillColor) {
        if (this.RGBFillColor == null || !this.RGBFillColor.equals(RGBFillColor)) {
            this.RGBFillColor = RGBFillColor;
            updated = true;
        }
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        if (this.RGBFillColor == null && RGBFillColor != null || this.RGBFillColor != null && RGBFillColor == null || this.RGBFillColor != null && RGBFillColor != null && !this.RGBFillColor.equals(RGBFillColor)) {
            this.RGBFillColor = RGBFillColor;
            updated = true;
        }
    }

    public int getRGBFillColor() {
        return RGBFillColor == null ? 0 : RGBFillColor.intValue();
    }

    @Override
    public Object clone() {
        // Only geometry and colors are copied; this constructor does not carry over the id or any
        // other inherited field.
        AreaShape clone = new AreaShape(type, x, y, width, height, angle);
        // Colors go through the int getters, so an unset color becomes an explicit 0 in the clone,
        // and because the clone's colors start null these calls always mark the clone updated.
        clone.setRGBStrokeColor(getRGBStrokeColor());
        clone.setRGBFillColor(getRGBFillColor());
        
        return clone;
    }

}
