/*
 * A selectable kiosk button built from a BorderLayout container holding a SpanButton for the text
 * and a PlainButton for the icon, drawn with a rounded border. The nested Builder gathers optional
 * settings, and the Builder constructor applies them in a set order on top of the defaults from
 * the text-and-font constructor. setSelected switches between the normal and pressed background,
 * text colour and icon images, which setIcon tinted in advance. One action listener is attached to
 * the container's pointer release, to the label and icon actions, and to every component of an
 * optional description below the content. A fixed width or height overrides only its own axis of
 * the preferred size.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;

public class SelnotoSpanButton
        extends Container
        implements SelectableButton {
    private final static Object lock = new Object();
    private final SpanButton label;
    private final Button icon;
    /**
     * Read once from Utilities in the constructor and used only to set the border stroke width
     * there.
     */
    private final int margin;
    /**
     * The one listener currently attached everywhere; setActionListener needs it to detach the old
     * one before adding a new one.
     */
    private ActionListener listener;
    private Font font;
    private Mappable mappable;
    /**
     * Copies of the same image tinted with fontColor and pressedFontColor; setSelected swaps
     * between them.
     */
    private Image unselectedIcon;
    private Image selectedIcon;
    /**
     * Boxed so that null means the layout-computed size is kept on this axis.
     */
    private Integer fixedWidth;
    private Integer fixedHeight;
    /**
     * The component last given to setDescription, kept so it can be removed or re-wired when the
     * listener changes.
     */
    private Component description;
    /**
     * Starts false; setSelected compares against it, so only real state changes restyle the
     * button.
     */
    private boolean selected;
    private float iconScalar;
    private int fontColor;
    private int bgColor;
    /**
     * Stays 0 unless a setter or the builder supplies a value, and setSelected(true) applies it as
     * it is.
     */
    private int pressedFontColor;
    private int pressedBgColor;

    /**
     * Colors are applied before setIcon because setIcon tints both icon images with the current
     * fontColor and pressedFontColor. If the order is swapped, the icons are drawn with the
     * default colors.
     */
    public SelnotoSpanButton(Builder builder) {
        // A null builder font falls through to the system button font size chosen in the delegated
        // constructor.
        this(builder.text, builder.font);
        if (builder.mappable != null) {
            setMappable(builder.mappable);
        }
        if (builder.action != null) {
            setActionListener(builder.action);
        }
        if (builder.margins != null) {
            // The array holds top, bottom, left, right, matching the argument order of
            // Builder.setMargin.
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
        if (builder.iconUrl != null) {
            setIcon(builder.iconUrl, builder.textPosition, builder.iconScalar);
        }
        // Fixed sizes are only stored here; they take effect the next time the preferred size is
        // calculated.
        if (builder.fixedWidth != null) {
            setFixedWidth(builder.fixedWidth);
        }
        if (builder.fixedHeight != null) {
            setFixedHeight(builder.fixedHeight);
        }
    }

    /**
     * Padding is half the font height on every side, so a 24-pixel font gives 12 pixels; the label
     * starts alone in WEST until setIcon rearranges it.
     */
    public SelnotoSpanButton(String text, Font font) {
        super(new BorderLayout());
        label = new SpanButton();
        icon = new PlainButton();
        margin = Utilities.getMargin();
        RoundRectBorder border = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).stroke(margin / 4, false).strokeColor(789812);
        border.setThickness(3);
        // font is reassigned before being stored in this.font, so later padding in setIcon always
        // has a non-null font to measure.
        if (font == null) {
            font = Utilities.font(Configuration.getSystemButtonFontSize());
        }
        getAllStyles().setBgColor(0xffffff);
        bgColor = 0xffffff;
        getAllStyles().setBgTransparency(255);
        getAllStyles().setPadding(font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2);
        getAllStyles().setBorder(border);
        label.getTextAllStyles().setFgColor(789812);
        fontColor = 789812;
        label.getTextAllStyles().setFont(font);
        label.getAllStyles().setPaddingUnit((byte) 0);
        label.setText(text);
        icon.getAllStyles().setAlignment(Component.CENTER);
        icon.getAllStyles().setPaddingUnit((byte) 0);
        add(BorderLayout.WEST, label);
        this.font = font;
    }

    @Override
    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calling again with the current state does nothing, so no repaint happens.
        if (selected != this.selected) {
            if (selected) {
                getAllStyles().setBgColor(pressedBgColor);
                label.getTextAllStyles().setFgColor(pressedFontColor);
                if (selectedIcon != null) {
                    icon.setIcon(selectedIcon);
                }
            } else {
                getAllStyles().setBgColor(bgColor);
                label.getTextAllStyles().setFgColor(fontColor);
                if (unselectedIcon != null) {
                    icon.setIcon(unselectedIcon);
                }
            }
            repaint();
            // The flag is updated only after restyling, and getQuantity reads it.
            this.selected = selected;
        }
    }

    /**
     * A null iconScalar picks a size from the text position: 3 times the label font height above
     * or below the text, 1.4 times beside it. With a 20-pixel font and the default LEFT position
     * that is round(20 × 1.4) = 28 pixels.
     */
    public void setIcon(String iconUrl, int textPosition, Float iconScalar) {
        
        if (iconScalar == null) {
            switch (textPosition) {
                case Component.BOTTOM:
                case Component.TOP:
                    iconScalar = 3f;
                    break;
                default:
                    iconScalar = 1.4f;
                    break;
            }
        }
        
        int iconSize = Math.round(label.getTextComponent().getStyle().getFont().getHeight() * iconScalar);
        
        // Both tints are taken from the colours current at this call, so later colour setters do
        // not retint icons already loaded.
        unselectedIcon = Utilities.getIcon(iconUrl, fontColor, iconSize);
        selectedIcon =  Utilities.getIcon(iconUrl, pressedFontColor, iconSize);

        // If Utilities returns no image, the existing layout and icon are left as they are.
        if (unselectedIcon != null) {
            icon.remove();
            label.remove();
            if (label.getText() != null && !label.getText().isEmpty()) {
                icon.getAllStyles().setPaddingUnit((byte) 0);
                icon.getAllStyles().setPaddingLeft(font.getHeight() / 3);
                // The icon goes on the side opposite the text position, so TOP puts it in SOUTH
                // under the label. The paddings leave a gap of one third of the font height
                // between icon and text.
                switch (textPosition) {
                    case Component.TOP:
                        icon.getAllStyles().setPadding(font.getHeight() / 3, 0, 0, 0);
                        label.getAllStyles().setPadding(0, font.getHeight() / 3, 0, 0);
                        add(BorderLayout.SOUTH, icon);
                        break;
                    case Component.BOTTOM:
                        icon.getAllStyles().setPadding(0, font.getHeight() / 3, 0, 0);
                        label.getAllStyles().setPadding(font.getHeight() / 3, 0, 0, 0);
                        add(BorderLayout.NORTH, icon);
                        break;
                    case Component.RIGHT:
                        icon.getAllStyles().setPadding(0, 0, 0, font.getHeight() / 3);
                        label.getAllStyles().setPadding(0, 0, 0, font.getHeight() / 3);
                        add(BorderLayout.WEST, icon);
                        break;
                    default:
                        icon.getAllStyles().setPadding(0, 0, font.getHeight() / 3, 0);
                        label.getAllStyles().setPadding(0, 0, font.getHeight() / 3, 0);
                        add(BorderLayout.EAST, icon);
                        break;
                }
                add(BorderLayout.CENTER, label);
            } else {
                // With no text the icon takes the centre and the empty label sits below it.
                removeAll();
                add(BorderLayout.CENTER, icon);
                add(BorderLayout.SOUTH, label);
            }
            icon.setIcon(unselectedIcon);
        }
    }

    @Override
    public void setDescription(Component description) {
        // Any earlier description is removed first through the null branch, so at most one is
        // attached.
        if (description != null) {
            setDescription(null);
            Component south = ((BorderLayout) getLayout()).getSouth();
            if (south == icon || south == label) {
                // An icon or label in SOUTH keeps its place, with the description under it.
                removeComponent(south);
                add(BorderLayout.SOUTH, south = BoxLayout.encloseY(south));
            }
            // After that first wrap, south is a vertical container, so later descriptions are
            // added into it instead of replacing the icon or label.
            if (south == null) {
                add(BorderLayout.SOUTH, description);
            } else {
                ((Container) south).add(description);
            }
            // The listener is attached to the description and to every descendant, so a release on
            // any nested child also fires it.
            if (listener != null) {
                description.addPointerReleasedListener(listener);
                if (description instanceof Container) {
                    applyListener((Container) description);
                }
            }
            this.description = description;
        } else if (this.description != null) {
            this.description.remove();
            this.description = null;
        }
    }

    /**
     * Walks the tree depth first and attaches the listener as a pointer release listener to each
     * child at every level.
     */
    private void applyListener(Container container) {
        for (Component component : container.getChildrenAsList(true)) {
            component.addPointerReleasedListener(listener);
            if (component instanceof Container) {
                applyListener((Container) component);
            }
        }
    }

    /**
     * Mirrors applyListener; it must run with the same listener that was attached, before
     * this.listener is replaced.
     */
    private void removeListener(Container container) {
        for (Component component : container.getChildrenAsList(true)) {
            component.removePointerReleasedListener(listener);
            if (component instanceof Container) {
                removeListener((Container) component);
            }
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

    public void setFixedHeight(int fixedHeight) {
        this.fixedHeight = fixedHeight;
    }

    /**
     * The previous listener is detached from the container, the label, the icon and the whole
     * description tree before the new one is attached, so a listener is never registered twice.
     */
    public void setActionListener(ActionListener listener) {
        if (this.listener != null) {
            removePointerReleasedListener(this.listener);
            label.removeActionListener(this.listener);
            icon.removeActionListener(this.listener);
            if (description != null) {
                description.removePointerReleasedListener(this.listener);
                if (description instanceof Container) {
                    removeListener((Container) description);
                }
            }
        }
        // The container gets a pointer release listener, while the label and icon get action
        // listeners, because each of those handles its own press.
        addPointerReleasedListener(listener);
        label.addActionListener(listener);
        icon.addActionListener(listener);
        if (description != null) {
            description.addPointerReleasedListener(listener);
            if (description instanceof Container) {
                applyListener((Container) description);
            }
        }
        this.listener = listener;
    }

    /**
     * The label colour changes now, but icons keep the tint from the last setIcon call.
     */
    public void setFontColor(int fontColor) {
        label.getTextAllStyles().setFgColor(fontColor);
        this.fontColor = fontColor;
    }

    /**
     * Only stored; it is applied on the next setSelected(true) and on the next setIcon.
     */
    public void setPressedFontColor(int pressedFontColor) {
        this.pressedFontColor = pressedFontColor;
    }

    public void setBgColor(int bgColor) {
        getAllStyles().setBgColor(bgColor);
        this.bgColor = bgColor;
    }

    public void setPressedBgColor(int pressedBgColor) {
        this.pressedBgColor = pressedBgColor;
    }

    @Override
    protected Dimension calcPreferredSize() {
        // The superclass result is computed first, so an axis with no fixed value keeps its layout
        // size.
        Dimension dim = super.calcPreferredSize();
        if (fixedWidth != null) {
            dim.setWidth(fixedWidth);
        }
        if (fixedHeight != null) {
            dim.setHeight(fixedHeight);
        }
        return dim;
    }

    @Override
    public int getQuantity() {
        // Lets SelectableButton users treat selection as a count of 0 or 1.
        return selected ? 1 : 0;
    }

    /**
     * Colours and sizes are boxed so that null means "leave the component default"; the
     * constructor skips any null field.
     */
    public static class Builder {

        private ActionListener action;
        private String text;
        private String iconUrl;
        private int[] margins;
        /**
         * LEFT falls into the default branch of setIcon, which puts the icon in EAST and sizes it
         * at 1.4 times the font height.
         */
        private int textPosition = Component.LEFT;
        private Integer bgColor;
        private Integer pressedBgColor;
        private Integer fontColor;
        private Integer pressedFontColor;
        private Font font;
        private Float iconScalar;
        private Mappable mappable;
        private Integer fixedWidth;
        private Integer fixedHeight;

        public Builder() {
        }

        /**
         * Copies the fields one by one; the margins array is shared by reference, but setMargin
         * always creates a new array, so changing one builder's margins does not affect the other.
         */
        public Builder(Builder builder) {
            this.action = builder.action;
            this.text = builder.text;
            this.iconUrl = builder.iconUrl;
            this.margins = builder.margins;
            this.textPosition = builder.textPosition;
            this.bgColor = builder.bgColor;
            this.pressedBgColor = builder.pressedBgColor;
            this.fontColor = builder.fontColor;
            this.pressedFontColor = builder.pressedFontColor;
            this.font = builder.font;
            this.iconScalar = builder.iconScalar;
            this.mappable = builder.mappable;
            this.fixedWidth = builder.fixedWidth;
            this.fixedHeight = builder.fixedHeight;
        }

        public Builder setActionListener(ActionListener action) {
            this.action = action;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * The order is top, bottom, left, right, not the CSS order top, right, bottom, left.
         */
        public Builder setMargin(int top, int bottom, int left, int right) {
            this.margins = new int[]{top, bottom, left, right};
            return this;
        }

        public Builder setTextPosition(int textPosition) {
            this.textPosition = textPosition;
            return this;
        }

        public Builder setIcon(String iconUrl) {
            this.iconUrl = iconUrl;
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

        /**
         * Takes a primitive float, so a copy can only keep or override the scalar, not reset it to
         * the position default.
         */
        public Builder setIconScalar(float iconScalar) {
            this.iconScalar = iconScalar;
            return this;
        }

        public Builder setMappable(Mappable mappable) {
            this.mappable = mappable;
            return this;
        }

        public Builder setFixedWidth(int fixedWidth) {
            this.fixedWidth = fixedWidth;
            return this;
        }

        public Builder setFixedHeight(int fixedHeight) {
            this.fixedHeight = fixedHeight;
            return this;
        }

        /**
         * Each call creates a new button from the builder's current state, so one builder can
         * produce several similar buttons.
         */
        public SelnotoSpanButton build() {
            return new SelnotoSpanButton(this);
        }
    }

}
