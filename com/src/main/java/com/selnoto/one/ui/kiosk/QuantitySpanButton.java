/*
 * A kiosk control that tracks an integer quantity, showing a label between a minus and a plus
 * button. Tapping the label area toggles the quantity between 0 and 1, and plus and minus step it
 * by one; all three route through setQuantity, which refreshes the text, the enabled state of the
 * buttons and the selection colours, then notifies listeners. Two optional caps, max and
 * absoluteMax, limit the quantity, and the smaller one applies. When absoluteMax is zero and the
 * quantity is zero, taps go to the disabled listener instead of toggling. Builder applies optional
 * settings after the basic constructor, and Group spreads one shared total cap across several
 * buttons.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class QuantitySpanButton extends Container implements SelectableButton {
    private static final Object lock = new Object();

    /**
     * Holds the label and any description; it carries the border and background that selection and
     * dimming change.
     */
    private final Container center = new Container(new BorderLayout());
    private final Container yBox = new Container(BoxLayout.yCenter());

    /**
     * Notified in insertion order on each quantity change that asks for notification.
     */
    private final ArrayList<Listener> listeners= new ArrayList();
    private final SpanButton label = new SpanButton();
    /**
     * Kept in a field so the exact same instance can be removed and re-added when the enabled or
     * unavailable state changes; a fresh lambda would not match on removal.
     */
    private final ActionListener toggleListener = ev -> toggle();
    /**
     * Margin size whose quarter sets the border thickness.
     */
    private final int m  = Utilities.getMargin();

    private final SelnotoButton plus = new SelnotoButton.Builder().setBgColor(0x0C0D34).setFontColor(0xffffff).setIcon("plus").setMargin(0, 0, 0, 0).addActionListener(ev -> increment()).build();
    private final SelnotoButton minus = new SelnotoButton.Builder().setBgColor(0x0C0D34).setFontColor(0xffffff).setIcon("minus").setMargin(0, 0, 0, 0).addActionListener(ev -> decrement()).build();

    private Font font;
    private Mappable mappable;
    /**
     * Null keeps the layout's preferred width; otherwise calcPreferredSize forces this width.
     */
    private Integer fixedWidth;
    private boolean selected;
    private int fontColor, bgColor, pressedFontColor, pressedBgColor;
    private boolean processing = false;
    private int quantity = 0;
    private String text;
    /**
     * max is the adjustable cap set by Group, absoluteMax the fixed one; getMax combines them.
     */
    private Integer max, absoluteMax;
    /**
     * Attached to button and label only while the control is disabled or unavailable, in place of
     * toggleListener.
     */
    private ActionListener disabledListener;
    private Component description;
    private boolean enabled = true;
    /**
     * Lead component of center, so taps anywhere in center reach it; every action is registered on
     * both it and label so either path fires.
     */
    private final Button button = new PlainButton();

    /**
     * Runs the text and font constructor first, then applies only the builder values that were
     * set, leaving the defaults in place for null ones.
     */
    public QuantitySpanButton(Builder builder) {
        this(builder.text, builder.font);
        if (builder.mappable != null) {
            setMappable(builder.mappable);
        }
        if(builder.margins != null) {
            // The array order is top, bottom, left, right, matching Codename One's Style.setMargin
            // parameters.
            getAllStyles().setMargin(builder.margins[0], builder.margins[1], builder.margins[2], builder.margins[3]);
        }
        if (builder.bgColor != null) {
            setBgColor(builder.bgColor);
        }
        if (builder.pressedBgColor != null) {
            setPressedBgColor(builder.pressedBgColor);
        }
        if (builder.fontColor != null) {
            setFontColor(builder.fontColor);
        }
        if (builder.pressedFontColor != null) {
            setPressedFontColor(builder.pressedFontColor);
        }
        if (builder.action != null) {
            button.addActionListener(builder.action);
            label.addActionListener(builder.action);
        }
    }

    /**
     * Lays out minus on the west, center in the middle and plus on the east, and falls back to the
     * configured system button font when font is null.
     */
    public QuantitySpanButton(String text, Font font) {
        super(new BorderLayout());

        // The line width is a quarter of the margin, so a margin of 8 gives a 2-pixel border.
        Border border = Border.createLineBorder(m/4, 0x0C0D34);

        if (font == null) {
            font = Utilities.font(Configuration.getSystemButtonFontSize());
        }

        getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));

        label.getTextAllStyles().setFgColor(0x0C0D34);
        label.getTextAllStyles().setFont(font);
        label.getTextAllStyles().setAlignment(Component.LEFT);
        
        center.getAllStyles().setBorder(border);
        center.getAllStyles().setBgTransparency(255);
        center.getAllStyles().setBgColor(0xffffff);
        // The padding on each side is half the font height in pixels, so a 30-pixel font gives 15
        // pixels of padding.
        center.getAllStyles().setPadding(font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2);
        center.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        label.setText(text);

        button.addActionListener(toggleListener);
        label.addActionListener(toggleListener);

        plus.setFont(font);
        minus.setFont(font);

        // The inner corners are squared off so the plus and minus buttons meet the center border
        // flush.
        plus.getAllStyles().setBorder(plus.getBorder().bottomLeftMode(false).topLeftMode(false));
        minus.getAllStyles().setBorder(minus.getBorder().bottomRightMode(false).topRightMode(false));
        // The quantity starts at 0, so there is nothing to decrement yet.
        minus.setEnabled(false);

        center.setLeadComponent(button);
        yBox.add(label);
        
        center.add(BorderLayout.WEST, yBox);
        add(BorderLayout.WEST, minus);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.EAST, plus);        

        this.font = font;
        this.text = text;
    }

    /**
     * Changes colours only when the state actually flips. Colours that were never set are 0, so
     * selecting without pressed colours gives a 0 background and text colour.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected != this.selected) {
            if (selected) {
                center.getAllStyles().setBgColor(pressedBgColor);                
                label.getTextAllStyles().setFgColor(pressedFontColor);
            } else {
                center.getAllStyles().setBgColor(bgColor);                
                label.getTextAllStyles().setFgColor(fontColor);
            }
            repaint();
            this.selected = selected;
        }
    }

    /**
     * Passes the previous quantity together with the current one.
     */
    protected void evokeListeners(int oldQuantity) {
        for (Listener listener: listeners) {
            listener.quantityChanged(oldQuantity, quantity);
        }
    }

    public void addListener(Listener action) {
        listeners.add(action);
    }

    public void removeListener(Listener action) {
        listeners.remove(action);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void setMax(int max) {
        this.max = max;
        updateEnabled();
    }

    public void setAbsoluteMax(int absoluteMax) {
        this.absoluteMax = absoluteMax;
        updateEnabled();
    }

    public Integer getAbsoluteMax() {
        return absoluteMax;
    }

    /**
     * Returns the smaller cap when both are set, otherwise whichever is set, and null when neither
     * is set; absoluteMax 5 with max 3 gives 3.
     */
    private Integer getMax() {
        Integer max = null;
        if (absoluteMax != null) {
            if (this.max != null) {
                max = Math.min(absoluteMax, this.max);
            } else {
                max = absoluteMax;
            }
        } else {
            max = this.max;
        }
        return max;
    }

    /**
     * While enabled and available, the listener is only stored and gets attached when the button
     * is disabled or becomes unavailable. While disabled or unavailable, it replaces the previous
     * one straight away.
     */
    public void setDisabledListener(ActionListener disabledListener) {
        // The same "unavailable" test that updateEnabled uses: quantity 0 and absoluteMax 0.
        if (!isEnabled() || (quantity == 0 && absoluteMax != null && absoluteMax == 0)) {
            if (this.disabledListener != null) {
                button.removeActionListener(this.disabledListener);
                label.removeActionListener(this.disabledListener);
            }
            button.addActionListener(disabledListener);
            label.addActionListener(disabledListener);
        }
        // Stored in every case so later calls to setEnabled or updateEnabled can attach it.
        this.disabledListener = disabledListener;
    }

    @Override
    public void setDescription(Component description) {
        // A null argument removes the current description from the box; a non-null one is added
        // below the label.
        if (description != null) {
            yBox.add(description);
            this.description = description;
        } else if (this.description != null) {
            this.description.remove();
            this.description = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        // Acts only on a real change of state, so repeated calls do not stack listeners.
        if (isEnabled() && !value) {
            button.removeActionListener(toggleListener);
            label.removeActionListener(toggleListener);
            if (disabledListener != null) {
                button.addActionListener(disabledListener);
                label.addActionListener(disabledListener);
            }
            minus.setEnabled(false);
            plus.setEnabled(false);
            enabled = false;
            // Dimmed to 100 of 255 to show the disabled look.
            center.getAllStyles().setBgTransparency(100);
            center.getAllStyles().setOpacity(100);
            label.getTextAllStyles().setOpacity(100);
        } else if (!isEnabled() && value) {
            if (disabledListener != null) {
                button.removeActionListener(disabledListener);
                label.removeActionListener(disabledListener);
            }
            enabled = true;
            center.getAllStyles().setBgTransparency(255);
            center.getAllStyles().setOpacity(255);
            label.getTextAllStyles().setOpacity(255);
            button.addActionListener(toggleListener);
            label.addActionListener(toggleListener);
            // Plus and minus were forced off while disabled, so they are re-derived from the
            // quantity and the caps.
            updateEnabled();
        }
        repaint();     
    }

    /**
     * Sets plus and minus from the quantity and getMax, and switches between the unavailable state
     * and the normal state. It runs after every cap or quantity change.
     */
    private void updateEnabled() {
        if (isEnabled()) {
            Integer max = getMax();
            if (quantity > 0) {
                minus.setEnabled(true);
            } else {
                minus.setEnabled(false);
            }
            // Nothing may be added, so tapping fires the disabled listener instead of toggling,
            // and plus is turned off.
            if (quantity == 0 && absoluteMax != null && absoluteMax== 0) {
                button.removeActionListener(toggleListener);
                label.removeActionListener(toggleListener);
                if (disabledListener != null) {
                    button.addActionListener(disabledListener);
                    label.addActionListener(disabledListener);
                }
                plus.setEnabled(false);
                center.getAllStyles().setBgTransparency(100);
                center.getAllStyles().setOpacity(100);
                label.getTextAllStyles().setOpacity(100);
            } else {
                // Restores the normal listeners and full opacity, undoing the unavailable branch.
                if (disabledListener != null) {
                    button.removeActionListener(disabledListener);
                    label.removeActionListener(disabledListener);
                }
                center.getAllStyles().setBgTransparency(255);
                center.getAllStyles().setOpacity(255);
                label.getTextAllStyles().setOpacity(255);
                button.addActionListener(toggleListener);
                label.addActionListener(toggleListener);
                // For example, with max 3 and quantity 3 the plus button is turned off.
                if (max != null && quantity >= max) {
                    plus.setEnabled(false);
                } else {
                   plus.setEnabled(true);
                }
            }
        } else {
            plus.setEnabled(false);
            minus.setEnabled(false);
        }
    }

    @Override
    public void setText(String text) {
        this.text = text;
        updateText();
    }

    /**
     * With empty text the label shows only the number; with text "Tea" a quantity of 3 shows "3 -
     * Tea", while 0 or 1 shows just "Tea".
     */
    protected void updateText() {
        if(text == null || text.isEmpty()) {
            label.setText(String.valueOf(quantity));
        } else if(quantity > 1) {
            label.setText(quantity + " - " + text);
        } else {
            label.setText(text);
        }
    }

    /**
     * Applies no range check, so callers keep the value within the caps. Listeners run after the
     * text, enabled state and selection are updated, so they see consistent state; Group's
     * listener then calls setMax, which runs updateEnabled again.
     */
    public void setQuantity(int quantity, boolean evokeListeners) {
        int oldQuantity = this.quantity;
        this.quantity = quantity;
        updateText();
        updateEnabled();
        if (quantity > 0) {
            setSelected(true);
        } else {
            setSelected(false);
        }
        if (evokeListeners) {
            evokeListeners(oldQuantity);
        }          
        revalidate();
        revalidate();
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    /**
     * Does nothing once the quantity reaches the cap, so listeners are not told about a change
     * that did not happen.
     */
    protected void increment() {
        Integer max = getMax();
        if (max == null || quantity < max) {
            setQuantity(quantity + 1, true);
        }
    }

    /**
     * Stops at zero, so the quantity never goes negative through this path.
     */
    protected void decrement() {
        if (quantity > 0) {
            setQuantity(quantity - 1, true);
        }
    }    

    /**
     * Any positive quantity drops to 0. From 0 it goes to 1 unless the cap is 0, in which case
     * nothing changes.
     */
    protected void toggle() {
        Integer max = getMax();
        if (quantity > 0) {
            setQuantity(0, true);            
        } else if (max == null || max > 0) {            
            setQuantity(1, true);
        }
    }

    public void setMappable(Mappable mappable) {
        this.mappable = mappable;     
    }

    @Override
    public Mappable getMappable() {
        return mappable;
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public void setFontColor(int fontColor) {
        label.getTextAllStyles().setFgColor(fontColor);
        this.fontColor = fontColor;
    }

    public void setPressedFontColor(int pressedFontColor) {
        this.pressedFontColor = pressedFontColor;
    }

    public void setBgColor(int bgColor) {
        center.getAllStyles().setBgColor(bgColor);
        this.bgColor = bgColor;
    }

    public void setPressedBgColor(int pressedBgColor) {
        this.pressedBgColor = pressedBgColor;
    }

    /**
     * Only the width is overridden; the height still comes from the layout.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        if (fixedWidth != null) {
            dim.setWidth(fixedWidth);
        }
        return dim;
    }

    /**
     * Collects optional settings; colours use Integer so that unset ones stay null and the
     * constructor skips them.
     */
    public static class Builder {
        private ActionListener action;
        private String text;
        private int[] margins;
        private int textPosition = Component.LEFT;
        private Integer bgColor, pressedBgColor, fontColor, pressedFontColor;
        private Font font;
        private Mappable mappable;

        public Builder() {
        }

        /**
         * Copies each field, but the margins array reference is shared with the source builder.
         */
        public Builder(Builder builder) {
            this.action = builder.action;
            this.text = builder.text;
            this.margins = builder.margins;
            this.textPosition = builder.textPosition;
            this.bgColor = builder.bgColor;
            this.pressedBgColor = builder.pressedBgColor;
            this.fontColor = builder.fontColor;
            this.pressedFontColor = builder.pressedFontColor;
            this.font = builder.font;
            this.mappable = builder.mappable;
        }

        public Builder addActionListener(ActionListener action) {
            this.action = action;
            return this;
        }
        public Builder setText(String text) {
            this.text = text;
            return this;
        }
        /**
         * The argument order is top, bottom, left, right rather than the usual clockwise order.
         */
        public Builder setMargin(int top, int bottom, int left, int right) {
            this.margins = new int[] {top, bottom, left, right};
            return this;
        }
        public Builder setTextPosition(int textPosition) {
            this.textPosition = textPosition;
            return this;
        }
        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }
        public Builder setFontColor(Integer fontColor) {
            this.fontColor = fontColor;
            return this;
        }
        public Builder setPressedBgColor(int pressedBgColor) {
            this.pressedBgColor = pressedBgColor;
            return this;
        }
        public Builder setPressedFontColor(Integer pressedFontColor) {
            this.pressedFontColor = pressedFontColor;
            return this;
        }
        public Builder setFont(Font font) {
            this.font = font;
            return this;
        }

        public Builder setMappable(Mappable mappable) {
            this.mappable = mappable;
            return this;
        }

        public QuantitySpanButton build() {
            return new QuantitySpanButton(this);
        }
    }

    /**
     * Enforces one total quantity across its members by giving each button a cap equal to its own
     * quantity plus what remains of the total.
     */
    public static class Group {
        ArrayList<QuantitySpanButton> buttons = new ArrayList();
        Integer max;

        public Group() {            
        }

        public Group(Integer max) {
            this.max = max;
        }

        public void add(QuantitySpanButton button) {            
            // Any member's change recomputes the caps of all members.
            button.addListener((oldQuantity, newQuantity) -> {
                adjustMaximums();
            });
            buttons.add(button);
        }

        /**
         * With max 10 and quantities 3 and 4, 3 remain, so the caps become 6 and 7. Nothing
         * happens when max is null. Caps are applied only on a member's change or a direct call
         * here, so call this after add or setMax to apply them at once.
         */
        public void adjustMaximums() {
            if (max != null) {
                int quantity = 0;
                for (QuantitySpanButton button : buttons) {
                    quantity += button.getQuantity();
                }
                int remaining = max - quantity;
                for (QuantitySpanButton button : buttons) {
                    button.setMax(button.getQuantity() + remaining);
                }
            }
        }

        public void setMax(int max) {
            this.max = max;
        }
    }

    /**
     * Receives the quantity before and after each change made with notification turned on.
     */
    public interface Listener {
        void quantityChanged(int oldQuantity, int newQuantity);
    }
}
