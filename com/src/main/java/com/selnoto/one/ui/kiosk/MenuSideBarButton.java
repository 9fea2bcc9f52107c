/*
 * Builds one side-bar entry: the menu's icon drawn over four stacked font-image circles, with the
 * menu name below. Every child button and the container itself route taps to clicked. clicked
 * forwards to the listener only while the entry is unselected, so tapping the current entry does
 * nothing. setSelected switches the images and colours between two looks and acts only on a real
 * change of state.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

public class MenuSideBarButton extends Container {
    private final int m = Utilities.getMargin();
    private final Button label = new PlainButton();
    private final Menu menu;
    /**
     * Receives an ActionEvent whose source is this entry; MenuSideBar casts that source back to
     * MenuSideBarButton.
     */
    private final ActionListener listener;
    /**
     * Guards clicked and turns a repeated setSelected value into a no-op.
     */
    private boolean selected = false;
    private int iconSize;
    private int innerSize;
    private int middleSize;
    private int outerSize;
    private Button icon;
    private Button innerCircle;
    private Button middleCircle;
    private Button outerCircle;
    private Image iconUnselected;
    private Image innerUnselected;
    private Image middleUnselected;
    private Image outerUnselected;
    private Image iconSelected;
    private Image innerSelected;
    private Image middleSelected;
    private Image outerSelected;
    private Font mdFont;
    private String menuIconStr;

    public MenuSideBarButton(Menu menu, ActionListener listener) {
        super(BoxLayout.y());
        final Container layerBox = new Container(new LayeredLayout());

        getAllStyles().setPadding(m * 2, m * 2, m, m);
        getAllStyles().setBgColor(789812);
        getAllStyles().setBgTransparency(255);

        label.setText(menu.getName());
        label.getAllStyles().setFgColor(16777215);
        label.getAllStyles().setFont(Utilities.font(Configuration.getKioskMenuBarLabelFontSize(), "MainBold"));
        label.getAllStyles().setAlignment(CENTER);
        
        mdFont = FontImage.getMaterialDesignFont();
        
        iconSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize());
        // Ring sizes are fixed multiples of the icon size. A 10 point icon gives circles of 15.6,
        // 18.4 and 19.7 points before conversion to pixels, so each larger circle shows only as a
        // band outside the next smaller one.
        innerSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.56f);
        middleSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.84f);
        outerSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.97f);

        icon = new PlainButton();
        innerCircle = new PlainButton();
        middleCircle = new PlainButton();
        outerCircle = new PlainButton();
        
        // The icon name is looked up in configuration by menu id rather than taken from the menu's
        // icon URL.
        menuIconStr = Configuration.getKioskMenuIcon(menu.getId());

        // Stacked circles of alternating colours form a ring around the menu icon
        iconUnselected = Utilities.getIcon(menuIconStr, 789812, iconSize);        
        innerUnselected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 16777215, innerSize, innerSize);
        middleUnselected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 789812, middleSize, middleSize);
        outerUnselected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 16777215, outerSize, outerSize);
        

        
        icon.setIcon(iconUnselected);
        innerCircle.setIcon(innerUnselected);
        middleCircle.setIcon(middleUnselected);
        outerCircle.setIcon(outerUnselected);
        
        icon.getAllStyles().setAlignment(Component.CENTER);
        innerCircle.getAllStyles().setAlignment(Component.CENTER);
        middleCircle.getAllStyles().setAlignment(Component.CENTER);
        outerCircle.getAllStyles().setAlignment(Component.CENTER);
        
        // LayeredLayout paints later children on top, so the outer circle is added first and the
        // icon last.
        layerBox.addAll(outerCircle, middleCircle, innerCircle, icon);
        addAll(layerBox, label);
        // Catches releases on padding and other areas that no child button covers.
        addPointerReleasedListener((evt) -> {
            clicked();
        });

        icon.addActionListener((evt) -> {
            clicked();
        });
        innerCircle.addActionListener((evt) -> {
            clicked();
        });
        middleCircle.addActionListener((evt) -> {
            clicked();
        });
        outerCircle.addActionListener((evt) -> {
            clicked();
        });

        label.addActionListener((evt) -> {
            clicked();
        });

        this.listener = listener;
        this.menu = menu;
    }
    
    public Menu getMenu() {
        return menu;
    }
    
    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public void clicked() {
        if (!selected) {
            listener.actionPerformed(new ActionEvent(this));
        }
    }
    
    public void setSelected(boolean selected) {
        // The selected images use the two colour values of the unselected ones swapped, so ring,
        // icon, label and background all invert.
        if (selected && !this.selected) {
            this.selected = true;
            getAllStyles().setBgColor(16777215);
            if (icon != null) {
                // Selected images are created lazily on first selection
                if (iconSelected == null) {
                    iconSelected = Utilities.getIcon(menuIconStr, 16777215, iconSize);        
                }
                if (innerSelected == null) {
                    innerSelected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 789812, innerSize, innerSize);
                }
                if (middleSelected == null) {
                    middleSelected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 16777215, middleSize, middleSize);
                }
                if (outerSelected == null) {
                    outerSelected = FontImage.createFixed(String.valueOf('\uef4a'), mdFont, 789812, outerSize, outerSize);
                }
                                
                // Images built on the first selection stay in their fields and are reused on every
                // later selection.
                icon.setIcon(iconSelected);
                innerCircle.setIcon(innerSelected);
                middleCircle.setIcon(middleSelected);
                outerCircle.setIcon(outerSelected);
            }
            label.getAllStyles().setFgColor(789812);
        } else if (!selected && this.selected) {
            this.selected = false;
            // Restores the unselected images kept since construction, so deselecting never builds
            // new images.
            getAllStyles().setBgColor(789812);
            if (icon != null) {
                icon.setIcon(iconUnselected);
                innerCircle.setIcon(innerUnselected);
                middleCircle.setIcon(middleUnselected);
                outerCircle.setIcon(outerUnselected);
            }

            label.getAllStyles().setFgColor(16777215);
        }

    }    
}
