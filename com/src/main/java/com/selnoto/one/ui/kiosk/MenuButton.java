/*
 * Builds a tile for one Menu. When the menu's icon image loads, it fills a rounded layered
 * background, and the menu name sits in a bottom-aligned box over it. The constructor builds the
 * components once, and update reuses them, swapping only the image or text that changed. One
 * listener at a time is wired to both the box and the name, and calcPreferredSize reports a fixed
 * width and a height of at least five name lines.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

public class MenuButton extends Container {
    private final int m = Utilities.getMargin();
    private final Container center = new Container(new LayeredLayout());
    private final Container box = new Container(BoxLayout.yBottom());
    private final SpanButton name = new SpanButton();
    private final Font nameFont = Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold");
    /**
     * Size requested by the caller, read only in calcPreferredSize.
     */
    private final int width;
    private final int height;
    
    private ActionListener listener;
    private Image image;
    private Menu menu;
    
    public MenuButton(Menu menu, int width, int height) {
        super(new BorderLayout());
        image = Utilities.getImage(menu.getIconUrl());
        
        center.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        name.getTextAllStyles().setAlignment(Component.CENTER);
        name.getTextAllStyles().setFont(nameFont);
        name.getTextAllStyles().setFgColor(789812);
        name.getAllStyles().setPadding(m, m, m, m);
        name.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);        
        name.getAllStyles().setBgColor(14079708);

        center.getAllStyles().setBackgroundType((byte) 33);
        center.getAllStyles().setBgColor(14079708);
        // With an image the name label gets a translucent backing so the text stays readable
        if (image != null) {
            center.getAllStyles().setBgImage(image);
            center.getAllStyles().setBgTransparency(0);                
            name.getAllStyles().setBgTransparency(200);
        } else {
            center.getAllStyles().setBgTransparency(255);                
        }
        name.setText(menu.getName());
        box.add(name);
        center.add(box);
        add(BorderLayout.CENTER, center);
        
        this.menu = menu;
        this.width = width;
        this.height = height;
    }
    
    /**
     * The old listener is detached from both targets before the new one is added, so repeated
     * calls never stack listeners, and passing null only detaches. The box catches releases on the
     * tile area, while the name button gets its own taps.
     */
    public void setActionListener(ActionListener listener) {
        if (this.listener != null) {
            box.removePointerReleasedListener(this.listener);
            name.removeActionListener(this.listener);
        }
        if (listener != null) {
            box.addPointerReleasedListener(listener);
            name.addActionListener(listener);
        }
        this.listener = listener;
    }    

    public Menu getMenu() {
        return menu;
    }
    
    /**
     * Both the held menu and the new one must be non-null with non-null names, since the name
     * check calls equals on them.
     */
    public void update(Menu m) {
        
        String oldUrl = menu.getIconUrl();
        String newUrl = m.getIconUrl();

        // Reloads only when the icon URL changed, counting a switch to or from null. For example,
        // "a" to null or "a" to "b" reloads, while two nulls or two equal strings keep the current
        // image.
        if ((oldUrl != null && newUrl == null) || 
                (oldUrl == null && newUrl != null) || (oldUrl != null && !oldUrl.equals(newUrl))) {
            Image image = Utilities.getImage(newUrl);
            
            // Transparencies change only when an image appears or disappears; swapping one image
            // for another keeps them.
            if (this.image == null && image != null) {
                center.getAllStyles().setBgTransparency(0);                
                name.getAllStyles().setBgTransparency(200);                
            } else if (this.image != null && image == null) {
                center.getAllStyles().setBgTransparency(255);                
                name.getAllStyles().setBgTransparency(0);                
            } 
            center.getAllStyles().setBgImage(image);
            this.image = image;
            
        }
        if (!menu.getName().equals(m.getName())) {
            name.setText(m.getName());
        }
        this.menu = m;

    }    

    public void setLookDisabled() {
        center.getAllStyles().setOpacity(100);
    }
    
    @Override
    protected Dimension calcPreferredSize() {
        // Example: vertical padding 20 and font height 30 give a minHeight of 20 + 150 = 170. A
        // requested height of 150 becomes 170, while 200 stays 200, and the width is always the
        // constructor's, whatever the content measured.
        Dimension dim = super.calcPreferredSize();
        // Leave room for at least five lines of the name
        int minHeight = name.getStyle().getVerticalPadding() + (nameFont.getHeight() * 5);
        dim.setWidth(width);
        if (height < minHeight) {
            dim.setHeight(minHeight);
        } else {
            dim.setHeight(height);
        }
        return dim;
    }

}
