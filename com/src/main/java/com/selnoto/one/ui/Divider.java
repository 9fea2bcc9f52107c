/*
 * A blank label painted as a solid bar, used as a horizontal or vertical line between components.
 * Its thickness comes from padding, and its spacing comes from margins derived from the shared UI
 * margin.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.plaf.Style;

public class Divider extends Label {
    private final int margin = Utilities.getMargin();
    private Integer width;
    public Divider() {
        Style s = getStyle();
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        s.setBgColor(0xcad4dd);
        s.setBgTransparency(255);
        // Codename One's order is top, bottom, left, right. Top and bottom padding are margin/8
        // each, but at least 1 pixel; with margin 20 this gives a 4-pixel bar.
        s.setPadding(margin / 8 == 0 ? 1 : margin / 8, margin / 8 == 0 ? 1 : margin / 8, 0, 0);
        s.setMargin(margin, margin, 0, 0);
        setShowEvenIfBlank(true);
    }
    
    public Divider(float height) {
        this();
        setHeight(height);
    }

    public Divider(int width, float height) {
        this();
        this.width = width;
        setHeight(height);
    }

    /**
     * A vertical divider gets 1 pixel of left and right padding, so it is 2 pixels wide, and it
     * drops all margins.
     */
    public Divider(boolean vertical) {
        this();
        if (vertical) {
            Style s = getStyle();
            s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
            s.setPadding(0, 0, 1, 1);
            s.setMargin(0, 0, 0, 0);
        }
    }
    
    /**
     * Splits the thickness between top and bottom padding: 3 gives 2 on top and 1 below.
     */
    public void setHeight(float height) {
        getStyle().setPadding((float)Math.ceil(height / 2), (float)Math.floor(height / 2), 0, 0);
    }
    
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        if (width != null) {
            dim.setWidth(width);
        }
        return dim;
    }
}
