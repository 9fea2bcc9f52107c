/*
 * Defines what an on-screen order element exposes: color, selection state, elapsed-time updates,
 * its order and its tables.
 */
package com.selnoto.one.ui.kvd;

import com.selnoto.touchscreen.ui.Order;

import java.util.ArrayList;

public interface OrderComponent {
    void setColor(int color);
    void setSelected(boolean selected);
    boolean isSelected();
    Long updateElapsed();
    Order getOrderObj();
    ArrayList<FixedTable> getTables();
}
