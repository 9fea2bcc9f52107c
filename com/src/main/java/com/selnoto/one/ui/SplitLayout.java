/*
 * Positions the first two children of a container either side by side or one above the other. The
 * first child gets a percentage of the padded width or height, and the second child gets the rest,
 * with a gap of margin units split evenly between them. The static helpers build a container with
 * the two children in order, so the child at index 0 gets the percentage share. A lone child fills
 * the whole area, and layoutContainer never positions children past the second.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

public class SplitLayout extends FlowLayout {
    /**
     * These are stored as doubles so the split arithmetic runs in floating point, but the
     * constructors and setters only accept whole numbers and the getters truncate back to int.
     */
    double percentage;
    double margin;
    /**
     * layoutContainer treats HORIZONTAL as a left/right split and treats any other value, not only
     * VERTICAL, as a top/bottom split.
     */
    int orientation;
    
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * The margin stays at its default 0.0, so this constructor gives a horizontal split with no
     * gap.
     */
    public SplitLayout(int percentage) {
        this.percentage = percentage;
        this.orientation = HORIZONTAL;
    }

    public SplitLayout(int percentage, double margin) {
        this(percentage);
        this.margin = margin;
    }

    public SplitLayout(int percentage, double margin, int orientation) {
        this(percentage, margin);
        this.orientation = orientation;
    }

    public static Container encloseIn(int percentage, Component c1, Component c2) {
        return Container.encloseIn(new SplitLayout(percentage), c1, c2);
    }
    
    public static Container encloseVertical(int percentage, Component c1, Component c2) {
        return Container.encloseIn(new SplitLayout(percentage, 0, VERTICAL), c1, c2);
    }

    public int getPercentage() {
        return (int)percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getMargin() {
        return (int)margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void layoutContainer(Container parent) {
        Style s = parent.getStyle();
        int containerPaddingLeft = s.getPaddingLeftNoRTL();
        int containerPaddingRight = s.getPaddingRightNoRTL();
        int sideGap = parent.getSideGap();
        
        int x = containerPaddingLeft;
        int y = s.getPaddingTop();
        if (parent.getComponentCount() >= 2) {
            Component c1 = parent.getComponentAt(0);
            Component c2 = parent.getComponentAt(1);
            
            int layoutWidth = parent.getLayoutWidth();
            int layoutHeight = parent.getLayoutHeight();
            
            double width = layoutWidth - sideGap - containerPaddingRight - containerPaddingLeft;
            double height = layoutHeight - s.getPaddingTop() - s.getPaddingBottom();

            c1.setX(x + c1.getStyle().getMarginLeftNoRTL());
            c1.setY(y + c1.getStyle().getMarginTop());

            if (orientation == HORIZONTAL) {
                // Half of margin comes off each child, so the two end up margin apart. With width
                // 400, percentage 30, margin 10 and no child margins, c1 is round(120 - 5) = 115
                // wide and c2 starts at x + 125 with width 275. A percentage outside 0 to 100
                // makes one width negative.
                c1.setWidth((int) Math.round(width * percentage * .01 - c1.getStyle().getMarginRightNoRTL() - c1.getStyle().getMarginLeftNoRTL() - margin / 2.0));
                c1.setHeight((int) height - c1.getStyle().getMarginTop() - c1.getStyle().getMarginBottom());
                
                // c2 starts at percentage of the split width past the left padding, plus half of margin.
                c2.setX((int) Math.round(x + width * percentage * .01 + c2.getStyle().getMarginLeftNoRTL() + margin / 2.0));
                c2.setY(y + c2.getStyle().getMarginTop());
                c2.setWidth((int) Math.round(width * (100.0 - percentage) * .01 - c2.getStyle().getMarginLeftNoRTL() - c2.getStyle().getMarginRightNoRTL() - margin / 2.0));
                c2.setHeight((int) height - c2.getStyle().getMarginTop() - c2.getStyle().getMarginBottom());
            } else {
                c1.setWidth((int) width - c1.getStyle().getMarginLeftNoRTL() - c1.getStyle().getMarginRightNoRTL());
                c1.setHeight((int) Math.round(height * percentage * .01 - c1.getStyle().getMarginBottom() - c1.getStyle().getMarginTop() - margin / 2.0));

                c2.setX(x + c2.getStyle().getMarginLeftNoRTL());
                // The second child's top is the percentage of the full layout height plus its top
                // margin and half of margin, with no top padding added.
                c2.setY((int) Math.round(layoutHeight * percentage * .01 + c2.getStyle().getMarginTop() + margin / 2.0));
                c2.setWidth((int) width - c2.getStyle().getMarginLeftNoRTL() - c2.getStyle().getMarginRightNoRTL());
                c2.setHeight((int) Math.round(height * (100.0 - percentage) * .01 - c2.getStyle().getMarginTop() - c2.getStyle().getMarginBottom() - margin / 2.0));
            }

        } else if (parent.getComponentCount() == 1){
            Component c1 = parent.getComponentAt(0);
            
            int layoutWidth = parent.getLayoutWidth();
            int layoutHeight = parent.getLayoutHeight();
            
            double width = layoutWidth - sideGap - containerPaddingRight - containerPaddingLeft;
            double height = layoutHeight - s.getPaddingTop() - s.getPaddingBottom();
            
            c1.setX(x + c1.getStyle().getMarginLeftNoRTL());
            c1.setY(y + c1.getStyle().getMarginTop());
            if (orientation == HORIZONTAL) {
                c1.setWidth((int) Math.round(width - c1.getStyle().getMarginRightNoRTL() - c1.getStyle().getMarginLeftNoRTL() - margin / 2.0));
                c1.setHeight((int) height - c1.getStyle().getMarginTop() - c1.getStyle().getMarginBottom());
            } else {
                c1.setWidth((int) width - c1.getStyle().getMarginLeftNoRTL() - c1.getStyle().getMarginRightNoRTL());
                c1.setHeight((int) Math.round(height- c1.getStyle().getMarginBottom() - c1.getStyle().getMarginTop() - margin / 2.0));
            }
        }
    }
    
    @Override
    public Dimension getPreferredSize(Container parent) {
        // FlowLayout computes the size over all children. With two or more children, the height is
        // replaced by the taller preferred height of the first two, whichever the orientation.
        Dimension dim = super.getPreferredSize(parent);
        if (parent.getComponentCount() >= 2) {
            Component c1 = parent.getComponentAt(0);
            Component c2 = parent.getComponentAt(1);
            dim.setHeight(Math.max(c1.getPreferredH(), c2.getPreferredH()));
        }
        return dim;
    }

}
