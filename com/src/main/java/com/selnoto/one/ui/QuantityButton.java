/*
 * A stepper with a subtract button, a centre button that toggles and shows the name and count, and
 * an add button. quantity holds the count and max caps it. available, when set, is a stock counter
 * that moves opposite to quantity and is shown as a badge. Each change goes through setQuantity,
 * which refreshes the text, the enabled state and the selection, and then the registered listeners
 * fire. A Group uses those listeners to share one total cap among several buttons by resetting
 * each button's max.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.ui.Item;

import java.util.ArrayList;

public class QuantityButton extends Container {

    private final int margin = Utilities.getMargin();
    /**
     * Shared template for the two side buttons: white, square and without margins.
     */
    private SelnotoButton.Builder base = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(Utilities.FONT_COLOR).setMargin(0,0,0,0).setSquare();
    private SelnotoButton left = new SelnotoButton.Builder(base).addActionListener(ev -> decrement()).setIcon("subtract").build();
    private SelnotoButton right = new SelnotoButton.Builder(base).addActionListener(ev -> increment()).setIcon("add").build();
    protected SelnotoButton center = new SelnotoButton.Builder().addActionListener(ev -> toggle()).setMargin(0,0,0,0).noBorder().build();
    private ArrayList<ActionListener> listeners = new ArrayList<>();
    protected int quantity = 0;
    private int toggleQuantity = 1;
    /**
     * A null value means stock is not tracked and no badge is kept up to date.
     */
    private Integer available;
    /**
     * A null value means no cap, apart from any limit coming from available.
     */
    private Integer max;
    private String text;
    private boolean alwaysShowQuantity = false;

    public QuantityButton() {
        super(new BorderLayout());
        if(FormManager.useRoundBorders()) {
            // With rounded borders, the inner corners of the side buttons are squared so the three
            // parts join into one control.
            left.setBorder(left.getBorder().topRightMode(false).bottomRightMode(false));
            right.setBorder(right.getBorder().topLeftMode(false).bottomLeftMode(false));
        }
        getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        // At this point quantity is 0 and max is null, so subtract is disabled while add and
        // centre stay enabled.
        updateEnabled();
        add(BorderLayout.WEST, left);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.EAST, right);
    }

    public QuantityButton(Item item, Integer max) {
        this();
        this.max = max;
        this.text = item.getName();
        this.available = item.getAvailable();
        setText(item.getName());
        center.setBgColor(item.getBackgroundColor());
        center.setFontColor(item.getFontColor());
        center.setId(item.getId());
        if(available != null) {
            if(max != null) {
                // Clamps the cap to stock. For example, available 3 and max 5 give a max of 3.
                // When max is null it stays null, and updateEnabled caps by stock instead.
                this.max = Math.min(available, this.max);
            }
            // Each tap on any part refreshes the stock badge.
            left.addActionListener(ev -> updateItem());
            center.addActionListener(ev -> updateItem());
            right.addActionListener(ev -> updateItem());
            updateItem();
        }
        updateEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        left.setEnabled(enabled);
        center.setEnabled(enabled);
        right.setEnabled(enabled);
        updateEnabled();
    }

    private void updateItem() {
        setBadge(String.valueOf(available));
    }

    protected void increment() {
        // For example, with max 3 a quantity of 2 rises to 3, and at 3 a tap changes nothing and
        // fires no listeners.
        if(max == null || this.quantity < max) {
            if(available != null) {
                // available is changed before setQuantity so that updateEnabled sees the new
                // stock. increment, decrement and toggle all keep available + quantity constant.
                available--;
            }
            setQuantity(this.quantity + 1);
            evokeListeners();
        }
    }

    protected void decrement() {
        if(this.quantity > 0) {
            if(this.available != null) {
                available++;
            }
            setQuantity(this.quantity - 1);
            evokeListeners();
        }
    }

    protected void toggle() {
        // A tap clears a non-zero count back to 0 and returns it to stock; at 0 it sets the count
        // to toggleQuantity.
        if(this.quantity > 0) {
            if(available != null) {
                available += this.quantity;
            }
            setQuantity(0);
        } else {
            if(max == null || max > 0) {
                if(available != null) {
                    available -= toggleQuantity;
                }
                setQuantity(toggleQuantity);
            }
        }
        // Listeners fire even when nothing changed, for example when max is 0 and quantity is 0.
        evokeListeners();
    }

    protected void evokeListeners() {
        for(ActionListener action : listeners) {
            action.actionPerformed(new ActionEvent(this));
        }
    }

    private void updateEnabled() {
        if(isEnabled()) {
            // The local max shadows the field. The effective cap is the smaller of max and
            // available + quantity. For example, max 5, available 2 and quantity 1 give a cap of
            // 3, so add stays enabled because 1 < 3.
            Integer max = this.max;

            if(available != null) {
                if (max == null || available + quantity < max) {
                    max = available + quantity;
                }
            }

            if(quantity > 0) {
                left.setEnabled(true);
            } else {
                left.setEnabled(false);
            }

            if (max == null || this.quantity < max) {
                right.setEnabled(true);
            } else {
                right.setEnabled(false);
            }

            // If quantity is above 0, the cap is at least quantity, so the centre stays enabled
            // and can clear the count.
            if(max == null || max > 0) {
                center.setEnabled(true);
            } else {
                center.setEnabled(false);
            }
        }
    }

    public void setToggleQuantity(int toggleQuantity) {
        this.toggleQuantity = toggleQuantity;
    }

    public void addActionListener(ActionListener action) {
        this.listeners.add(action);
    }

    public void removeActionListener(ActionListener action) {
        this.listeners.remove(action);
    }

    public void removeActionListeners() {
        this.listeners.clear();
    }

    public int getMax() {
        // Unboxes the field, so calling this while max is null throws a NullPointerException.
        return max;
    }

    public void setMax(int max) {
        // quantity is not clamped to the new max; only the enabled states are recomputed.
        this.max = max;
        updateEnabled();
    }

    public String getText() {
        return text;
    }

    public void setBadge(String text) {
        center.setBadge(text);
    }

    public void alwaysShowQuantity(boolean alwaysShowQuantity) {
        this.alwaysShowQuantity = alwaysShowQuantity;
        updateText();
    }

    protected void updateText() {
        // Without a name only the number is shown. With the name Fries, a quantity of 1 shows
        // "Fries" and a quantity of 2 shows "2 - Fries", unless alwaysShowQuantity forces the
        // count to appear.
        if (text == null || text.isEmpty()) {
            center.setText(String.valueOf(this.quantity));
        } else {
            if(quantity <= 1 && !alwaysShowQuantity) {
                center.setText(text);
            } else {
                center.setText(this.quantity + " - " + text);
            }
        }
        revalidate();
    }

    public void setText(String text) {
        this.text = text;
        updateText();
    }

    public int getBgColor() {
        return center.getBgColor();
    }

    public void setBgColor(int color) {
        center.setBgColor(color);
    }

    public void setBgColor(String color) {
        center.setBgColor(color);
    }

    public int getFontColor() {
        return center.getFontColor();
    }

    public void setFontColor(int color) {
        center.setFontColor(color);
    }

    public void setFontColor(String color) {
        center.setFontColor(color);
    }

    public long getId() {
        return center.getId();
    }

    public void setId(long id) {
        center.setId(id);
    }

    public void setQuantity(int quantity) {
        // Sets the count directly. Unlike increment, decrement and toggle, it leaves available
        // untouched and fires no listeners.
        this.quantity = quantity;
        updateText();
        updateEnabled();
        if(quantity > 0) {
            center.setSelected(true);
        } else {
            center.setSelected(false);
        }
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Shares one total cap among its buttons by rewriting each button's max whenever any of them
     * changes.
     */
    public static class Group {
        ArrayList<QuantityButton> buttons = new ArrayList<>();
        Integer max;

        public Group() {
        }

        public Group(Integer max) {
            this.max = max;
        }

        public void add(QuantityButton quantityButton) {
            // Each button registers adjustMaximums as a listener, so caps are recomputed only
            // after a button changes, not when it is added.
            quantityButton.addActionListener(ev -> adjustMaximums());
            buttons.add(quantityButton);
        }

        /**
         * For example, a group max of 5 with quantities 2 and 1 leaves 2 remaining, so the maxes
         * become 4 and 3. When the group max is null nothing happens.
         */
        public void adjustMaximums() {
            if(max != null) {
                int quantity = 0;

                for (QuantityButton button : buttons) {
                    quantity += button.getQuantity();
                }

                int remaining = max - quantity;

                for (QuantityButton button : buttons) {
                    button.setMax(button.getQuantity() + remaining);
                }
            }
        }

        public void setMax(int max) {
            // Does not rerun adjustMaximums, so the new cap takes effect at the next button
            // change.
            this.max = max;
        }
    }
}
