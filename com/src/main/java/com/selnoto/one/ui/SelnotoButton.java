/*
 * Builds a touch-screen button as a container that stacks a coloured inner container, holding a
 * text Button and an icon Label in a BorderLayout, under a badge row. The inner Button is the lead
 * component, so the whole area reacts as one button. Colour, font, icon and selection setters keep
 * paired normal and active values (background, font colour, icon image) so that pressed and
 * selected states can swap to them and back. Action listeners are kept in a list and attached to
 * the inner Button only while it is enabled. Builder collects optional settings and applies them
 * through the public setters in a fixed order, and Group links buttons so at most one stays
 * selected.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Menu;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class SelnotoButton extends Container {
    
    /**
     * Shared by every instance; it only guards reads and writes of each button's processing flag.
     */
    protected static final Object lock = new Object();
    
    /**
     * True while this button's inner Button is running its release handling; read and written only
     * under lock.
     */
    protected boolean processing = false;
    
    public static final int BLACK = 0x000000;
    public static final int BLUE = 0x0890C7;
    public static final int GREEN = 0x01C056;
    public static final int DARK_GREY = 0x425065;
    public static final int DARK_BLUE = 0x005A98;
    public static final int GOLD = 0xCCCC66;
    public static final int VERY_LIGHT_GREY = 0xECEFF4;
    public static final int LIGHT_GREY = 0xB1B1B1;
    public static final int LIGHT_BLUE = 0x0099CC;
    public static final int PURPLE = 0x800080;
    public static final int RED = 0xD5305A;
    public static final int TEAL = 0x52CCA3;
    public static final int WHITE = 0xFFFFFF;
    public static final int YELLOW = 0xFFFF80;
    public static final int ORANGE = 0xFFCC00;
    public static final int TURQUOISE = 0x48C0B9;
    public static final int ACCENT = 0xBFFF;
    public static final int ACTIVE = 0x0F1E43;

    public static final int TOP = 0;
    public static final int LEFT = 1;
    
    /**
     * Base spacing from Utilities; the constructor gives each outer side half of it.
     */
    private final int margin = Utilities.getMargin();
        
    /**
     * Stacks the inner container and the badge row on top of each other, so a badge is drawn over
     * the button face.
     */
    private LayeredLayout layout = new LayeredLayout();
    private BorderLayout borderLayout = new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER);
    /**
     * Carries the background colour, border and padding, and its BorderLayout places the text
     * button and icon. Its enabled state is what isEnabled reports.
     */
    private Container container = new Container(borderLayout) {
        @Override
        public void keyReleased(int keyCode) {
            // key releases are ignored
        }
    };
    /**
     * Right and top alignment keeps any badge in the upper right corner of the layered area.
     */
    private Container badgeContainer = new Container(new FlowLayout(Component.RIGHT, Component.TOP));
    
    /**
     * Record the button was built from (menu, section, preparation or button definition), kept
     * only for callers to read back.
     */
    private com.selnoto.db.Mappable source;
     
    private Label icon = new Label();
    /**
     * Lead component of this container, so touches anywhere on it reach this Button. Its overrides
     * swap the icon between image and activeIcon as the press state changes.
     */
    private Button button = new Button() {
        
        @Override
        public void pressed() {
            super.pressed();
            // activeIcon is only set when the active font colour differs from the normal one, so
            // with matching colours the icon stays unchanged while pressed.
            if (isEnabled() && getState() == STATE_PRESSED && activeIcon != null) {
                icon.setIcon(activeIcon);
            }
        }
            
        @Override
        public void released(int x, int y) {
            // The lock is static, so every SelnotoButton shares one monitor, but the processing flag
            // is per button. A release that arrives while this button is still handling one skips
            // the actions and only resets the pressed state.
            boolean execute = false;
            synchronized(lock) {
                if(!processing) {
                    execute = true;
                    processing = true;
                }
            }
            if(execute) {
                try {
                    // Button.released is what fires the action listeners; it is skipped when the
                    // button is not on a form.
                    if (getComponentForm() != null) {
                        super.released(x, y);
                    }
                    if (isEnabled() && getState() == STATE_ROLLOVER && image != null) {
                        icon.setIcon(image);
                    }
                } finally {
                    synchronized(lock) {
                        processing = false;
                    }
                }
            } else {
                // A skipped release still restores the normal icon, through the setReleased
                // override below.
                setReleased();
            }
            // Runs after either branch, so no component keeps focus after a tap.
            if (getComponentForm() != null) {
                getComponentForm().setFocused(null);
            }
        }

        @Override
        public void setReleased() {
            super.setReleased();
            if (isEnabled() && getState() == STATE_ROLLOVER && image != null) {
                icon.setIcon(image);
            }
        }
        
        @Override
        protected void dragInitiated() {
            // A drag that starts during a press cancels it, so the normal image is restored in
            // both the rollover and default states.
            super.dragInitiated();
            if (isEnabled() && (getState() == STATE_ROLLOVER || getState() == STATE_DEFAULT) && image != null) {
                icon.setIcon(image);
            }
        }
        
        @Override
        public void keyReleased(int keyCode) {
            // key releases are ignored
        }
    };
    
    /**
     * Template border used by the border setters: a RoundRectBorder when FormManager asks for
     * round borders, otherwise an empty border that setBorderThickness may later replace with a
     * line border.
     */
    private Border border = FormManager.useRoundBorders() ? RoundRectBorder.create() : Border.createEmpty();

    /**
     * Every registered listener, whether or not it is currently attached to the inner Button;
     * setEnabled uses it to detach and reattach them all.
     */
    private ArrayList<ActionListener> actions = new ArrayList<ActionListener>();
    
    /**
     * Where the text sits relative to the icon. moveIcon handles BOTTOM and RIGHT (from
     * Component), and any other value falls to the LEFT case.
     */
    private int textPosition = LEFT;
   
    /**
     * Size factor for URL icons relative to font height; null lets setIcon(String) pick one from
     * textPosition.
     */
    private Float iconScalar;
    private Label badge;
    /**
     * Last URL that produced an icon; setters that change colour, font or position reload the icon
     * from it.
     */
    private String iconUrl;
    
    /**
     * Combined with fontStyle by setFontSize and setFontStyle to rebuild the font.
     */
    private float fontSize;
    /**
     * Zero leaves only the configured minimum height as a lower bound in calcPreferredSize.
     */
    private int minWidth, minHeight;
    private String fontStyle = "MainRegular";
    private boolean square, ignoreMinHeight = false;
    private long id;
    private boolean toggle, selected;
    
    /**
     * Normal background, restored by setSelected(false); activeColor holds the pressed and
     * selected background.
     */
    private int backgroundColor;
    
    private int activeColor;
    /**
     * Normal text and icon tint, restored on deselect; activeFontColor tints pressed or selected
     * text and the active icon.
     */
    private int fontColor;
    private int activeFontColor;
    /**
     * image is the normal icon and activeIcon the pressed or selected one.
     */
    private Image activeIcon, image;
 
    /**
     * Non-null only while setLoading(true) has swapped the icon for a spinner.
     */
    private InfiniteProgress infiniteProgress;
    private Float scalar;
    private int borderColor;
    
    public SelnotoButton() {
        this(Configuration.getSystemButtonFontSize());
    }
    
    public SelnotoButton(int fontSize) {
        super();
        
        setLayout(layout);
        // Background must come before font colour, because setFontColor derives the active font
        // colour from the current background's brightness.
        setBgColor(BLUE);
        setFontColor(WHITE);
        setBorderRadius(Utilities.getCornerRadius());
        setMargin(margin/2, margin/2, margin/2, margin/2);
        
        // The inner container paints an opaque background while the Button stays transparent, so
        // the colour comes from the container and the Button only draws text.
        container.getAllStyles().setBgTransparency(255);
        container.getDisabledStyle().setOpacity(100);
        button.getAllStyles().setBgTransparency(0);
        button.getAllStyles().setAlignment(CENTER);
        button.getAllStyles().setPadding(0, 0, 0, 0);
        button.getAllStyles().setBorder(null);
        // Long labels are cut off with trailing points instead of wrapping.
        button.setEndsWith3Points(true);
        
        icon.getAllStyles().setPaddingTop(0);
        icon.getAllStyles().setPaddingBottom(0);
        icon.getAllStyles().setMarginTop(0);
        icon.getAllStyles().setMarginBottom(0);
        icon.getAllStyles().setAlignment(CENTER);
        // Pixel units, so paddings computed from font heights elsewhere apply as exact pixel
        // counts.
        icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        icon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        container.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        container.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        this.fontSize = fontSize;
        setFont(Utilities.font(fontSize));
        // Routes pressed and released events on any child to the inner Button, and the children
        // share its state.
        setLeadComponent(button);
        
        // Default arrangement: text in the centre and icon to the east, which matches the LEFT
        // text position.
        container.add(BorderLayout.CENTER, button);
        container.add(BorderLayout.EAST, icon);
        addAll(container, badgeContainer);
        
        repaint();
    }

    /**
     * Starts from the default font size, then applies each builder value only when it differs from
     * its unset default (null, zero or false); a textPosition of 0 therefore keeps LEFT. The icon
     * is applied last, so its size uses the final font and its slot the final text position.
     */
    public SelnotoButton(Builder builder) {
        this();
        if (builder.toggle) {
            setToggle();
        }
        if (builder.iconScalar != null) {
            setIconScalar(builder.iconScalar);
        }
        if (builder.action != null) {
            addActionListener(builder.action);
        }
        if (builder.text != null) {
            setText(builder.text);
        }
        if (builder.font != null) {
            setFont(builder.font);
        }
        if (builder.margins != null) {
            setMargin(builder.margins);
        }
        if (builder.bgColor != null) {
            setBgColor(builder.bgColor);
        }
        if (builder.fontColor != null) {
            setFontColor(builder.fontColor);
        }
        if (builder.fontSize != 0) {
            setFontSize(builder.fontSize);
        }
        if (builder.fontStyle != null) {
            setFontStyle(builder.fontStyle);
        }
        if (builder.borderColor != null) {
            setBorderColor(builder.borderColor);
        }
        if (builder.borderThickness != 0) {
            setBorderThickness(builder.borderThickness);
        }
        if (builder.radius != 0) {
            setBorderRadius(builder.radius);
        }
        if (builder.minWidth != 0) {
           setMinWidth(builder.minWidth); 
        }
        if (builder.minHeight != 0) {
            setMinHeight(builder.minHeight);
        }
        if (builder.noBorder) {
            hideBorder();
        }
        if (builder.square) {
            setSquare();
        }
        if (builder.id != 0) {
            setId(builder.id);
        }
        if (builder.source != null) {
            setSource(builder.source);
        }
        if (builder.textPosition != 0) {
            setTextPosition(builder.textPosition);
        }
        // A ready image wins over a URL when both are set.
        if (builder.icon != null) {
            setIcon(builder.icon);
        } else if (builder.iconUrl != null) {
            setIcon(builder.iconUrl);
        }
    }
    
    public SelnotoButton(final com.selnoto.touchscreen.ui.Button pflButton, int fontSize) {
        this(fontSize);
        setButton(pflButton);
    }
    
    /**
     * Copies the menu's name, colours and id and keeps the menu as source; the Section and
     * Preparation constructors below do the same.
     */
    public SelnotoButton(final Menu menu) {
        this();
        setText(menu.getName());
        setBgColor(menu.getBackgroundColor());
        setFontColor(menu.getFontColor());
        setId(menu.getId());
        setSource(menu);
    }
    
    public SelnotoButton(final Section section) {
        this();
        setText(section.getName());
        setBgColor(section.getBackgroundColor());
        setFontColor(section.getFontColor());
        setId(section.getId());
        setSource(section);
    }

    public SelnotoButton(final Item item) {
        this();
    }
    
    public SelnotoButton(final Preparation prep) {
        this();
        setText(prep.getName());
        setBgColor(prep.getBackgroundColor());
        setFontColor(prep.getFontColor());
        setId(prep.getId());
        setSource(prep);
    }
    
    @Override
    public void keyReleased(int keyCode) {
        // key releases are ignored
    }

    /**
     * Colours replace the current ones only when given, and each colour setter reloads the icon
     * from its URL, so the icon ends up tinted with the new font colour. Reapplying textPosition
     * at the end repositions and resizes the icon for the current position.
     */
    public void setButton(final com.selnoto.touchscreen.ui.Button pflButton) {
        this.setText(pflButton.getLabel());
        this.setIcon(pflButton.getIconUrl());
        if (pflButton.getBackgroundColor() != null) {
            this.setBgColor(pflButton.getBackgroundColor());
        }
        if (pflButton.getFontColor() != null) {
           this.setFontColor(pflButton.getFontColor()); 
        }  
        this.setEnabled(!pflButton.isDisabled());
        this.setSelected(pflButton.isSelected());
        this.setTextPosition(this.getTextPosition());
        this.setSource(pflButton);
    }
    
    public com.selnoto.db.Mappable getSource() {
        return source;
    }
    
    public final void setSource(com.selnoto.db.Mappable source) {
        this.source = source;
    }
    
    public String getText() {
        return button.getText();
    }
    
    /**
     * When the button was icon-only (setIcon with no text put the icon in the centre and the
     * Button south), adding text returns the Button to the centre and moves the icon to its
     * textPosition slot.
     */
    public final void setText(String text) {
        if ((getText() == null || getText().isEmpty()) && borderLayout.getCenter() == icon) {
            button.remove();
            
            moveIcon();
            container.add(BorderLayout.CENTER, button);
        }
        button.setText(text);
    }
    
    public int getTextPosition() {
        return textPosition;
    }
    
    /**
     * Only relays out the icon when one is shown. Reloading from iconUrl resizes it: with font
     * height 20 and no iconScalar the icon is 28 px, and 60 px after switching to BOTTOM.
     */
    public final void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
        if (icon.getIcon() != null) {
            moveIcon();
            if (iconUrl != null) {
                setIcon(iconUrl);
            }
        }
        revalidate();
    }
    
    /**
     * Removes the icon and re-adds it in the BorderLayout slot for textPosition, giving the icon
     * and the Button a padding of one third of the font height on the matching side; for example,
     * font height 30 gives 10 px each.
     */
    private void moveIcon() {
        switch (textPosition) {
            // text below the icon
            case BOTTOM: {
                icon.remove();
                icon.getAllStyles().setPadding(0, getFont().getHeight()/3, 0, 0);
                button.getAllStyles().setPadding(getFont().getHeight()/3, 0, 0, 0);
                container.add(BorderLayout.NORTH, icon);
                break;
            }
            // text right of the icon
            case RIGHT: {
                icon.remove();
                icon.getAllStyles().setPadding(0, 0, 0, getFont().getHeight()/3);
                button.getAllStyles().setPadding(0, 0, 0, getFont().getHeight()/3);
                container.add(BorderLayout.WEST, icon);
                break;
            }
            // text left of the icon
            default: {
                icon.remove();
                icon.getAllStyles().setPadding(0, 0, getFont().getHeight()/3, 0);
                button.getAllStyles().setPadding(0, 0, getFont().getHeight()/3, 0);
                container.add(BorderLayout.EAST, icon);
            }
        }
        revalidate();
    }
    
    /**
     * Sum of the horizontal margins and paddings of the icon, the text button and the inner
     * container, that is, the width taken by spacing rather than content.
     */
    public int getHorizontalPadding() {
        Style iconStyle = icon.getStyle();
        Style buttonStyle = button.getStyle();
        Style containerStyle = container.getStyle();
        return iconStyle.getHorizontalMargins() + iconStyle.getHorizontalPadding() + 
                buttonStyle.getHorizontalMargins() + buttonStyle.getHorizontalPadding() +
                containerStyle.getHorizontalMargins() + containerStyle.getHorizontalPadding();
    }

    public Image getIcon() {
        return icon.getIcon();
    }

    /**
     * With no text, the icon fills the centre and the empty Button goes south; with text, the icon
     * gets a left gap of a third of the font height. Only non-LEFT positions move the icon, since
     * the constructor already placed it east for LEFT.
     */
    public void setIcon(Image icon) {
        if (getText() == null || getText().isEmpty()) {
            this.container.removeAll();
            this.container.add(BorderLayout.CENTER, this.icon);
            this.container.add(BorderLayout.SOUTH, button);
        } else {
            this.icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            this.icon.getAllStyles().setPaddingLeft(getFont().getHeight() / 3);
        }
        this.image = icon;
        this.icon.setIcon(icon);
        if (getText() != null && !getText().isEmpty() && textPosition != LEFT) {
            moveIcon();
        }
    }

    public void setIcon(String url) {
        // Uses iconScalar if set, else 3.0 for BOTTOM and 1.4 for any other position.
        setIcon(url, iconScalar != null ? iconScalar : textPosition == BOTTOM ? 3.0f : 1.4f);
    }
    
    public void setIcon(String url, float scalar) {
        this.scalar = scalar;
        setIconWithScalar(url, scalar);
    }
    
    /**
     * The icon size is the current font height times scalar, rounded: font height 25 and scalar
     * 1.4 give 35 px. The URL is remembered only if Utilities returns an image, and an icon tinted
     * with activeFontColor is made only when that colour differs from fontColor.
     */
    private void setIconWithScalar(String url, float scalar) {
        int iconSize = Math.round(button.getStyle().getFont().getHeight()*scalar);
        Image image = Utilities.getIcon(url, fontColor, iconSize);
        if (image != null) {
            iconUrl = url;
            setIcon(image);
            if (activeFontColor != fontColor) {
                image = Utilities.getIcon(url, activeFontColor, iconSize);
                if (image != null) {
                    setActiveIcon(image);
                }
            }
        }
    }
    
    /**
     * Swaps the icon for a spinner in the same BorderLayout slot, copying the icon's padding and
     * margins so the layout does not shift, and swaps back when loading ends. Repeated calls with
     * the same value change nothing, because infiniteProgress records which state is shown.
     */
    public void setLoading(boolean loading) {
        if (loading && infiniteProgress == null) {
            Style iconStyle = icon.getStyle();
            Object constraint = container.getLayout().getComponentConstraint(icon);
            infiniteProgress = new InfiniteProgress();
            infiniteProgress.setAnimation(Utilities.getIcon("refresh", button.getStyle().getFgColor(), button.getStyle().getFont().getHeight()));
            infiniteProgress.getAllStyles().setPadding(
                    iconStyle.getPaddingTop(), 
                    iconStyle.getPaddingBottom(), 
                    iconStyle.getPaddingLeftNoRTL(), 
                    iconStyle.getPaddingRightNoRTL()
            );
            infiniteProgress.getAllStyles().setMargin(
                    iconStyle.getMarginTop(), 
                    iconStyle.getMarginBottom(), 
                    iconStyle.getMarginLeftNoRTL(), 
                    iconStyle.getMarginRightNoRTL()
            );
            icon.remove();
            container.add(constraint, infiniteProgress);
        } else if (!loading && infiniteProgress != null){
            Object constraint = container.getLayout().getComponentConstraint(infiniteProgress);
            infiniteProgress.remove();
            container.add(constraint, icon);
            infiniteProgress = null;
        }
        this.revalidate();
    }
    
    /**
     * Returns the first registered listener; it throws IndexOutOfBoundsException when none is
     * registered, as does removeActionListener().
     */
    public com.codename1.ui.events.ActionListener getActionListener() {
        return actions.get(0);
    }

    public void removeActionListener() {
        this.removeActionListener(actions.get(0));
    }
    
    /**
     * Returns the live list, so changes made through it bypass the inner Button.
     */
    public ArrayList<com.codename1.ui.events.ActionListener> getActionListeners() {
        return actions;
    }
    
    /**
     * Always recorded, but attached to the inner Button only while enabled, since a disabled
     * button keeps its listeners detached until setEnabled(true).
     */
    public final void addActionListener(final com.codename1.ui.events.ActionListener action) {
        actions.add(action);
        if (this.isEnabled()) {
            button.addActionListener(action);
        }
    }
    
    /**
     * Detaches from the Button only when the listener was in the list and the button is enabled,
     * matching how addActionListener attached it.
     */
    public void removeActionListener(final com.codename1.ui.events.ActionListener action) {
        if (actions.remove(action) && this.isEnabled()) {
            button.removeActionListener(action);
        }
    }
    
    /**
     * Expects at least four values in top, bottom, left, right order, the order Builder.setMargin
     * stores them in.
     */
    public void setMargin(int[] margins) {
        setMargin(margins[0], margins[1], margins[2], margins[3]);
    }
    
    public void setMargin(int top, int bottom, int left, int right) {
        this.getAllStyles().setMargin(top, bottom, left, right);
    }
    
    /**
     * Padding goes on the inner container, inside its background and border.
     */
    public void setPadding(int top, int bottom, int left, int right) {
        container.getAllStyles().setPadding(top, bottom, left, right);
    }
    
    public void setPadding(int padding) {
        setPadding(padding,padding,padding,padding);
    }

    public int getBgColor() {
        return container.getStyle().getBgColor();
    }
    
    /**
     * Also derives the pressed and selected colour: ACTIVE for BLUE, otherwise
     * Utilities.manipulateColor(color, .7f). A later setActiveBgColor call overrides it.
     */
    public final void setBgColor(int color) {
        this.backgroundColor = color;
        container.getAllStyles().setBgColor(color);
        setActiveBgColor(color == BLUE ? ACTIVE : Utilities.manipulateColor(color, .7f));
        container.repaint();
    }
    
    /**
     * While selected, the colour goes to every state at once so the selection shows; otherwise
     * only the pressed style gets it.
     */
    public void setActiveBgColor(int color) {
        this.activeColor = color;
        container.getPressedStyle().setBgColor(color);
        if (selected) {
            container.getAllStyles().setBgColor(color);
        }
        container.repaint();
    }
    
    /**
     * Parses hex digits, for example "D5305A" becomes 0xD5305A; a malformed string throws
     * NumberFormatException.
     */
    public final void setBgColor(String color) {
        setBgColor(Integer.parseInt(color, 16));
    }
    
    public final void setMinWidth(int minWidth) {
         this.minWidth = minWidth;
    }
    
    public final void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getFontColor() {
        return button.getStyle().getFgColor();
    }

    /**
     * When the current background's brightness from Utilities is below 40, the active font colour
     * is derived with manipulateColor(color, .7f). Otherwise it equals the normal colour, and then
     * no separate active icon is made.
     */
    public final void setFontColor(int color) {
        this.fontColor = color;
        button.getAllStyles().setFgColor(color);
        
        int brightness = Utilities.getColorBrightness(this.getBgColor());
        setActiveFontColor(brightness < 40 ? Utilities.manipulateColor(color, .7f) : color);
        
        repaint();
    }
    
    /**
     * Reloads the icon from iconUrl so its normal and active tints follow the new colours.
     */
    public void setActiveFontColor(int color) {
        this.activeFontColor = color;
        
        button.getPressedStyle().setFgColor(color);
        if (selected) {
            button.getAllStyles().setFgColor(color);
        }

        setIcon(iconUrl);
        
        repaint();
    }
    
    /**
     * Shown at once when selected; otherwise the pressed override of the inner Button swaps it in.
     */
    public void setActiveIcon(Image icon) {
        this.activeIcon = icon;
        if (selected) {
            this.icon.setIcon(icon);
        }
        repaint();
    }
    
    /**
     * Only read by the next setIcon(String) call; an icon already shown keeps its size.
     */
    public void setIconScalar(float iconScalar) {
        this.iconScalar = iconScalar;
    }
    
    public final void setFontColor(String color) {
        setFontColor(Integer.parseInt(color, 16));
    }

    public Font getFont() {
        return button.getStyle().getFont();
    }
    
    /**
     * The inner container's padding becomes half the font height on every side (font height 30
     * gives 15 px), and an icon loaded from a URL is reloaded at the new size.
     */
    public void setFont(Font font) {
        button.getAllStyles().setFont(font);
        setPadding(font.getHeight()/2);
        
        if (iconUrl != null) {
            this.setIcon(iconUrl);
        }
        repaint();
    }
    
    public float getFontSize() {
        return this.fontSize;
    }
    
    /**
     * Rebuilds the font from size and fontStyle without changing padding or reloading the icon,
     * unlike setFont.
     */
    public final void setFontSize(float size) {
        this.fontSize = size;
        button.getAllStyles().setFont(Utilities.font(this.fontSize, this.fontStyle));
    }
    
    public String getFontStyle() {
        return this.fontStyle;
    }
    
    public void setFontStyle(final String style) {
        this.fontStyle = style;
        button.getAllStyles().setFont(Utilities.font(this.fontSize, this.fontStyle));
    }

    @Override
    public RoundRectBorder getBorder() {
        return (RoundRectBorder)container.getStyle().getBorder();
    }
    
    public void setBorder(RoundRectBorder border) {
        this.border = border;
        container.getAllStyles().setBorder(border);
    }
    
    /**
     * Reads the stroke for round borders and the line thickness for others. It reads the template
     * border rather than the one shown, so it still answers after hideBorder.
     */
    public float getBorderThickness() {
        return this.border instanceof RoundRectBorder ? ((RoundRectBorder)this.border).getStrokeThickness() : this.border.getThickness();
    }
    
    /**
     * A round border gets its stroke changed in place; any other border is replaced by a line
     * border in the stored borderColor, so setting the colour first gives a coloured line.
     */
    public void setBorderThickness(int thickness) {
        if (this.border instanceof RoundRectBorder) {
            ((RoundRectBorder)this.border).stroke(thickness, false);
        } else {
            this.border = Border.createLineBorder(thickness, borderColor);
        }
        container.getAllStyles().setBorder(this.border);
    }
    
    public int getBorderColor() {
        return borderColor;
    }
    
    /**
     * A non-round border with no thickness is left as is, but the colour is still stored for a
     * later setBorderThickness. For example, with a non-round border, scrollButton's colour
     * followed by thickness 1 yields a 1 px line in that colour.
     */
    public void setBorderColor(int color) {
        if (this.border instanceof RoundRectBorder) {
            ((RoundRectBorder)this.border).strokeColor(color);
        } else {
            if (this.border.getThickness() > 0) {
                this.border = Border.createLineBorder(this.border.getThickness(), color);
            }
        }
        container.getAllStyles().setBorder(this.border);
        container.repaint();
        borderColor = color;
    }
    
    public void setBorderColor(String color) {
        setBorderColor(Integer.parseInt(color, 16));
    }
    
    /**
     * Zero for non-round borders, which setBorderRadius also leaves untouched.
     */
    public float getBorderRadius() {
        return this.border instanceof RoundRectBorder ? ((RoundRectBorder)border).getCornerRadius() : 0;
    }
 
    public final void setBorderRadius(float radius) {
        if (this.border instanceof RoundRectBorder) {
            ((RoundRectBorder)this.border).cornerRadius(radius);
            container.getAllStyles().setBorder(this.border);
        }
    }
    
    /**
     * Clears the shown border but keeps the template, so showBorder brings it back with its
     * current settings.
     */
    public final void hideBorder() {
       container.getAllStyles().setBorder(null);
    }
    
    public final void showBorder() {
        container.getAllStyles().setBorder(border);
    }
    
    public boolean isSquare() {
        return square;
    }
    
    public final void setSquare() {
        square = true;
    }

    public void ignoreMinHeight() {
        this.ignoreMinHeight = true;
    }
    
    public long getId() {
        return this.id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Null removes the label but keeps it for reuse. The label is created once with a RED
     * background, rounded only at its top right, and only when the button's border is round there
     * too. Its vertical padding is an eighth and its horizontal padding a third of the badge font
     * height; for example, 24 gives 3 and 8 px.
     */
    public final void setBadge(String badgeText) {
        if (badgeText == null) {
            if (badge != null) {
                badge.remove();
            }
        } else {
            if (badge == null) {
                badge = new Label(badgeText);

                Style badgeStyle = badge.getAllStyles();
                Font badgeFont = Utilities.font(Configuration.getSystemButtonFontSize() * .9f, "MainBold");
                RoundRectBorder badgeBorder = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius());
                badgeBorder.
                        topLeftMode(false).
                        bottomLeftMode(false).
                        bottomRightMode(false).
                        topRightMode(container.getStyle().getBorder() instanceof RoundRectBorder && getBorder().isTopRight());
                
                badgeStyle.setAlignment(CENTER);
                badgeStyle.setBgColor(RED);
                badgeStyle.setBgTransparency(255);
                badgeStyle.setFgColor(WHITE);
                badgeStyle.setFont(badgeFont);
                badgeStyle.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                badgeStyle.setPadding(badgeFont.getHeight()/8, badgeFont.getHeight()/8, badgeFont.getHeight()/3, badgeFont.getHeight()/3);
            }
            // Re-adds a kept label after null or removeBadge took it out.
            if (badge.getParent() == null) {
                badgeContainer.add(badge);
            }
            badge.setText(badgeText);
        }
        this.revalidate();
    }
    
    /**
     * Replaces every badge, including a text badge, which stays cached for a later
     * setBadge(String).
     */
    public void setBadge(Component badge) {
        removeBadge();
        badgeContainer.add(badge);
    }
    
    public void removeBadge() {
        badgeContainer.removeAll();
    }
    
    /**
     * Only a change of value swaps the unselected-style colours between the normal and active
     * pairs; repeated calls with the same value only repaint.
     */
    public void setSelected(boolean selected) {
        if (!this.selected && selected) {
            container.getUnselectedStyle().setBgColor(activeColor);
            button.getUnselectedStyle().setFgColor(activeFontColor);
        } else if (this.selected && !selected) {
            container.getUnselectedStyle().setBgColor(backgroundColor);
            button.getUnselectedStyle().setFgColor(fontColor);
        }
        this.selected = selected;
        container.repaint();
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public boolean isToggle() {
        return this.toggle;
    }
    
    public Button getButton() {
        return button;
    }
    
    /**
     * The flip listener goes through addActionListener, so it is detached along with the others
     * while disabled.
     */
    public void setToggle() {
        toggle = true;
        addActionListener(ev -> setSelected(!selected));
    }
      
    @Override
    public boolean isEnabled() {
        return container.isEnabled();
    }

    /**
     * Acts only on a real change. Disabling detaches every listener and dims the background and
     * text; enabling restores full opacity and reattaches the listeners in list order.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() && !enabled) {
            for (com.codename1.ui.events.ActionListener action: actions) {
                button.removeActionListener(action);
            }
            container.setEnabled(false);
            button.setEnabled(false);
            container.getAllStyles().setBgTransparency(100);
            button.getAllStyles().setOpacity(100);
        } else if (!isEnabled() && enabled) {
            container.setEnabled(true);
            button.setEnabled(true);
            container.getAllStyles().setBgTransparency(255);
            button.getAllStyles().setOpacity(255);
            for (com.codename1.ui.events.ActionListener action: actions) {
                button.addActionListener(action);
            }
        }
        repaint();
    }
    
    /**
     * Simulates a tap: the press shows at once and the release follows 100 ms later on the EDT via
     * callSerially. With doActions false, the button is disabled around the release so no listener
     * fires, then set back to the enabled state it had at that moment. Cancelling the Timer ends
     * its thread after the single run.
     */
    public void press(boolean doActions) {
        try {
            Timer timer = new Timer();
            button.pressed();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Display.getInstance().callSerially(()->{
                        boolean wasEnabled = isEnabled();
                        if (!doActions) {
                            setEnabled(false);
                        }
                        button.released();
                        if (button.getState() == Button.STATE_ROLLOVER && image != null) {
                            icon.setIcon(image);
                        }
                        if (!doActions) {
                            setEnabled(wasEnabled);
                        }
                        timer.cancel();
                    });
                }
            }, 100);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    @Override
    protected Dimension calcPreferredSize() {
        // Applies lower bounds in order: minWidth, then the configured minimum height unless
        // ignoreMinHeight is set, then minHeight. square then sets both sides to the larger one,
        // so 120x60 becomes 120x120.
        Dimension dim = super.calcPreferredSize();
        if (dim.getWidth() < minWidth) {
            dim.setWidth(minWidth);
        }
        if (!ignoreMinHeight && dim.getHeight() < Configuration.getMinButtonHeight()) {
            dim.setHeight(Configuration.getMinButtonHeight());
        }
        
        if (dim.getHeight() < minHeight) {
            dim.setHeight(minHeight);
        }
        
        if (square) {
            if (dim.getWidth() > dim.getHeight()) {
                dim.setHeight(dim.getWidth());
            } else {
                dim.setWidth(dim.getHeight());
            }
        }
        
        return dim;
    }
      
    /**
     * Collects optional settings; zero, null and false mean unset and are skipped by
     * SelnotoButton(Builder).
     */
    public static class Builder {
        private com.codename1.ui.events.ActionListener action;
        private String text;
        private Image icon;
        private String iconUrl;
        private int[] margins;
        private int textPosition;
        private Integer bgColor;
        
        private int minWidth, minHeight;
        private Integer fontColor;
        private Font font;
        private int fontSize;
        private String fontStyle;
        private Integer borderColor;
        private int borderThickness;
        private float radius;
        private Float iconScalar;
        
        private boolean noBorder, square, toggle;
        private long id;
        
        private com.selnoto.db.Mappable source;
        
        public Builder() {
        }
        
        /**
         * Copies field by field; the margins array, icon, font and source are shared with the
         * original, not duplicated.
         */
        public Builder(Builder builder) {
            action = builder.action;
            text = builder.text;
            icon = builder.icon;
            iconUrl = builder.iconUrl;
            margins = builder.margins;
            textPosition = builder.textPosition;
            bgColor = builder.bgColor;
            minWidth = builder.minWidth;
            minHeight = builder.minHeight;
            fontColor = builder.fontColor;
            font = builder.font;
            fontSize = builder.fontSize;
            fontStyle = builder.fontStyle;
            borderColor = builder.borderColor;
            borderThickness = builder.borderThickness;
            radius = builder.radius;
            iconScalar = builder.iconScalar;
            noBorder = builder.noBorder;
            square = builder.square;
            id = builder.id;
            toggle = builder.toggle;
            source = builder.source;
        }
        
        /**
         * Keeps a single listener; a later call replaces the earlier one.
         */
        public Builder addActionListener(com.codename1.ui.events.ActionListener action) {
            this.action = action;
            return this;
        }
        
        public Builder setText(String text) {
            this.text = text;
            return this;
        }
        
        public Builder setMargin(int top, int bottom, int left, int right) {
            this.margins = new int[] {top, bottom, left, right};
            return this;
        }
        
        public Builder setTextPosition(int textPosition) {
            this.textPosition = textPosition;
            return this;
        }
        
        public Builder setIcon(Image icon) {
            this.icon = icon;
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
        
        /**
         * An unparsable string leaves the colour unset instead of throwing.
         */
        public Builder setBgColor(String bgColor) {
            try {
                return setBgColor(Integer.parseInt(bgColor, 16));
            } catch(Exception e) {
                return this;
            }
        }
        
        public Builder setMinWidth(int minWidth) {
            this.minWidth = minWidth;
            return this;
        }
        
        public Builder setMinHeight(int minHeight) {
            this.minHeight = minHeight;
            return this;
        }

        public Builder setFontColor(Integer fontColor) {
            this.fontColor = fontColor;
            return this;
        }
        
        public Builder setFontColor(String fontColor) {
            try {
                return setFontColor(Integer.parseInt(fontColor, 16));
            } catch(Exception e) {
                return this;
            }
        }
        
        public Builder setFont(Font font) {
            this.font = font;
            return this;
        }
        
        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }
        
        public Builder setFontStyle(String fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }
        
        public Builder setBorderColor(int borderColor) {
            this.borderColor = borderColor;
            return this;
        }
        
        /**
         * Unlike the string colour setters above, a bad string here throws NumberFormatException.
         */
        public Builder setBorderColor(String borderColor) {
            return setBorderColor(Integer.parseInt(borderColor, 16));
        }
        
        public Builder setBorderThickness(int thickness) {
            this.borderThickness = thickness;
            return this;
        }
        
        public Builder setBorderRadius(float radius) {
            this.radius = radius;
            return this;
        }
        
        public Builder noBorder() {
            this.noBorder = true;
            return this;
        }
        
        public Builder setSquare() {
            this.square = true;
            return this;
        }
        
        public Builder setId(long id) {
            this.id = id;
            return this;
        }
        
        public Builder setSource(com.selnoto.db.Mappable source) {
            this.source = source;
            return this;
        }
        
        public Builder setToggle() {
            toggle = true;
            return this;
        }
        
        public Builder setIconScalar(float iconScalar) {
            this.iconScalar = iconScalar;
            return this;
        }
        
        public SelnotoButton build() {
            return new SelnotoButton(this);
        }
        
        /**
         * Preset with upper-cased localized text, an icon name and white text; callers can keep
         * chaining setters on the returned builder.
         */
        public static Builder print() {
            return new Builder().
                    setText(ResourceBundle.getInstance().getString("PRINT").toUpperCase()).
                    setIcon("print").
                    setBgColor(TURQUOISE).
                    setFontColor(WHITE);
        }
        
        /**
         * The background depends on whether FormManager is in KIOSK mode.
         */
        public static Builder cancel() {
            return new Builder().
                    setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase()).
                    setIcon("cancel").
                    setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x275278 : 0xD5305A).
                    setFontColor(WHITE);
        }
        
        public static Builder ok() {
            return new Builder().
                    setText(ResourceBundle.getInstance().getString("OK").toUpperCase()).
                    setIcon("ok").
                    setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x50B9DE : 0x48C0B9).
                    setFontColor(WHITE);
        }
        
        public static Builder send() {
            return new Builder().
                setText(ResourceBundle.getInstance().getString("ORDER_MENU_DONE").toUpperCase()).
                setIcon("send").
                setBgColor(TURQUOISE).
                setFontColor(WHITE);
        }
        
        /**
         * Icon-only square button with a 1 px border in Utilities.FONT_COLOR, for scrolling up or
         * down.
         */
        public static Builder scrollButton(boolean up) {
            String icon = up ? "arrow-up" : "arrow-down";
            return new Builder().
                setBgColor(VERY_LIGHT_GREY).
                setBorderColor(Utilities.FONT_COLOR).
                setBorderThickness(1).
                setFontColor(Utilities.FONT_COLOR).
                setIcon(icon).
                setSquare();
        }
    }
    
    /**
     * Keeps at most one of its buttons selected, like radio buttons, and reports changes to a
     * Listener.
     */
    public static class Group {
        
        private ArrayList<SelnotoButton> buttons = new ArrayList<SelnotoButton>();
        private SelnotoButton selected;
        private Integer fgColor, bgColor;
        private Listener listener;
        private boolean deselectable;
        
        public Group(Collection<SelnotoButton> buttonCollection) {
            this(buttonCollection.toArray(new SelnotoButton[buttonCollection.size()]));
        }
        
        public Group(SelnotoButton... buttons) {
            for (SelnotoButton button : buttons) {
                add(button);
            }
        }
        
        /**
         * The added listener selects the button only while it is still in the group, so buttons
         * dropped by clear stop affecting it. A group select style, if one is set, is applied now.
         */
        public void add(SelnotoButton button) {
            button.addActionListener(ev -> {
                if (buttons.contains(button)) {
                    setSelected(button);
                }
            });
            if (fgColor != null) {
                button.setActiveFontColor(fgColor);
            }
            if (bgColor != null) {
                button.setActiveBgColor(bgColor);
            }
            buttons.add(button);
        }

        /**
         * Choosing a new button deselects the old one without notifying, then notifies once with
         * the new one. Choosing the selected button again clears it and notifies with null only
         * when deselectable; otherwise nothing happens.
         */
        public void setSelected(SelnotoButton button) {
            if (button != selected) {
                clearSelected(false);
                button.setSelected(true);
                selected = button;
                if (listener != null) {
                    listener.selectChanged(selected);
                }
            } else if (deselectable) {
                clearSelected(true);
            }
        }
        
        /**
         * Throws IndexOutOfBoundsException for an index outside the group.
         */
        public void setSelected(int index) {
            setSelected(buttons.get(index));
        }
        
        public SelnotoButton getSelected() {
            return selected;
        }
        
        /**
         * Returns -1 when nothing is selected.
         */
        public int getSelectedIndex() {
            return buttons.indexOf(selected);
        }
        
        /**
         * Does nothing when nothing is selected; the listener hears null only when evokeListener
         * is true.
         */
        public void clearSelected(boolean evokeListener) {
            if (selected != null) {
                selected.setSelected(false);
                selected = null;
                if (listener != null && evokeListener) {
                    listener.selectChanged(selected);
                }
            }
        }
        
        /**
         * Clears the selection with notification, then empties the list. The buttons keep their
         * listeners, which the contains check makes inert.
         */
        public void clear() {
            clearSelected(true);
            buttons.clear();
        }
        
        public void setDeselectable(boolean deselectable) {
            this.deselectable = deselectable;
        }
        
        /**
         * Stored for later adds and applied to the current buttons, overriding their derived
         * active colours.
         */
        public void setSelectStyle(int fgColor, int bgColor) {
            this.fgColor = fgColor;
            this.bgColor = bgColor;
            for (SelnotoButton button : buttons) {
                button.setActiveFontColor(fgColor);
                button.setActiveBgColor(bgColor);
            }
        }
        
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public interface Listener {
            void selectChanged(SelnotoButton button);
        }
    }
    
   /**
    * Horizontal box layout that places at most two children by hand. A lone child with a width is
    * centred; with two or more, the first is treated as text and the second as the icon. TOP sizes
    * them but leaves their positions as they were.
    */
   private class Layout extends BoxLayout {
        
        public Layout() {
            super(BoxLayout.X_AXIS);
        }
        
        @Override
        public void layoutContainer(Container parent) {
            Style parentStyle = parent.getStyle();
            
            // The available area excludes the parent's side and bottom gaps and its padding.
            int width = parent.getLayoutWidth() - parent.getSideGap() - parentStyle.getHorizontalPadding();
            int height = parent.getLayoutHeight() - parent.getBottomGap() - parentStyle.getVerticalPadding();
            
            int numOfcomponents = 0;
            // Only children with a positive preferred width count; a count of one places the first
            // child at the centre.
            for (int i = 0; i < parent.getComponentCount(); i++) {
                if (parent.getComponentAt(i).getPreferredW() > 0) {
                    numOfcomponents++;
                }
            }
            if (numOfcomponents == 1) {
                Component cmp = parent.getComponentAt(0);
                cmp.setSize(cmp.getPreferredSize());
                cmp.setX(width/2 - cmp.getPreferredW()/2);
                cmp.setY(height/2 - cmp.getPreferredH()/2);
            } else if (numOfcomponents > 1) {
                Component text = parent.getComponentAt(0);
                Component icon = parent.getComponentAt(1);
                text.setSize(text.getPreferredSize());
                icon.setSize(icon.getPreferredSize());
                
                switch(textPosition) {
                    // top
                    case TOP: {
                        break;
                    }
                    // icon on the right
                    default: {
                        // With width 400 the left box is 300 wide. Text 100 wide lands at x
                        // 150-100 = 50, and an icon 40 wide at 50-40+300 = 310, so each ends at
                        // the middle of its box. Heights centre vertically: height 80 and a child
                        // 20 high give y 30.
                        double boxRatio = 0.25d;
                        double leftWidth = width * (1 - boxRatio);
                        int textX = (int)(leftWidth/(double)2 - text.getPreferredW());
                        int textY = height/2 - text.getPreferredH()/2;
                        text.setX(textX);
                        text.setY(textY);
                        icon.setX((int)((double)width * boxRatio / (double)2 - icon.getPreferredW() + width * (1 - boxRatio)));
                        icon.setY(height/2 - icon.getPreferredH()/2);
                    }
                }
            }
        }
    }
}
