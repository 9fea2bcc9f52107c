/*
 * Shows a vertical, scrollable list of menu entries under the store logo, with scroll arrows above
 * and below the list, and keeps at most one entry highlighted. Each entry's click and both
 * selectMenu overloads funnel into menuSelected. menuSelected unhighlights the previous entry,
 * highlights the new one, scrolls it into view and can tell the registered listener. The entries
 * are built once from the menu list given to the constructor.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

import java.util.ArrayList;

public class MenuSideBar extends Container {
    private final int m = Utilities.getMargin();
    private final ArrayList<MenuSideBarButton> menuButtons = new ArrayList<>();
    private final SelnotoScrollable menuBar = new SelnotoScrollable();
    private final SelnotoButton scrollUp = new SelnotoButton.Builder().setBgColor(2577016)
            .setIcon(Utilities.getIcon("arrow-left-single", 16777215, (float)Configuration.getKioskMenuBarScrollButtonSize()).rotate90Degrees(true))
            .setMargin(0, 0, m * 2, m * 2).build();
    private final SelnotoButton scrollDown = new SelnotoButton.Builder().setBgColor(2577016)
            .setIcon(Utilities.getIcon("arrow-right-single", 16777215, (float)Configuration.getKioskMenuBarScrollButtonSize()).rotate90Degrees(true))
            .setMargin(0, 0, m * 2, m * 2).build();
    
    private MenuSideBarButton selected;
    private MenuSelectListener menuSelectListener;

    public MenuSideBar(ArrayList<Menu> menus) {
        super(new BorderLayout());
        
        Label logo = new Label();
        Image logoImage = Utilities.getStoreLogo();
        if (logoImage != null) {
            int maxHeight = Utilities.ptToPixel(Configuration.getKioskStoreLogoHeight());
            // The logo is only scaled down, never up, to fit the configured height.
            if (logoImage.getHeight() > maxHeight) {
                logoImage = logoImage.scaledHeight(maxHeight);
            }
            logo.setIcon(logoImage);
        }
        logo.getAllStyles().setMargin(m * 2, m * 2, m * 2, m * 2);
        
        menuBar.getAllStyles().setPadding(m, m, 0, 0);
        getAllStyles().setBgColor(789812);
        getAllStyles().setBgTransparency(255);
        

        menuBar.setScrollUp(scrollUp);
        menuBar.setScrollDown(scrollDown);
        add(BorderLayout.NORTH, BoxLayout.encloseY(logo, scrollUp));        
        add(BorderLayout.CENTER, menuBar);
        add(BorderLayout.SOUTH, scrollDown);        
       
        
        refresh(menus);
    }
    
    /**
     * The bar and menuButtons are cleared and refilled in the same order, so an index into
     * menuButtons matches the position in the menu list.
     */
    private void refresh(ArrayList<Menu> menus) {
        menuBar.removeAll();
        menuButtons.clear();
        for (Menu menu : menus) {
            // The lambda captures this loop's menu, so each entry reports its own menu when
            // clicked.
            final MenuSideBarButton menuButton = new MenuSideBarButton(menu, (ev) -> {
                menuSelected((MenuSideBarButton)ev.getSource(), menu, true);
            });
            menuBar.add(menuButton);
            menuButtons.add(menuButton);
        }
    }
    
    /**
     * The index must lie within the list, or ArrayList throws.
     */
    public void selectMenu(int index, boolean evokeListeners) {
        MenuSideBarButton menuButton = menuButtons.get(index);
        menuSelected(menuButton, menuButton.getMenu(), evokeListeners);
    }

    /**
     * Matches on menu id with ==. When no entry matches, nothing changes and no listener is
     * called. The listener gets the menu passed in, not the entry's stored one.
     */
    public void selectMenu(Menu menu, boolean evokeListeners) {
        for (MenuSideBarButton menuButton : menuButtons) {
            if (menuButton.getMenu().getId() == menu.getId()) {
                menuSelected(menuButton, menu, evokeListeners);
                break;
            }
        }
    }
    
    /**
     * The old entry is unhighlighted before the new one is set, so reselecting the same entry just
     * reapplies its look. The listener runs after selected is updated, and a false evokeListeners
     * lets callers update the bar without a callback.
     */
    private void menuSelected(MenuSideBarButton menuButton, Menu menu, boolean evokeListeners) {
        if (selected != null) {
            selected.setSelected(false);
        }
        menuButton.setSelected(true);
        scrollTo(menuButton);
        selected = menuButton;
        if (evokeListeners && menuSelectListener != null) {
            menuSelectListener.menuSelectChanged(menu);
        }
        repaint();
    }
    
    public void setMenuBarSmoothScrolling(boolean smoothScrolling) {
        menuBar.setSmoothScrolling(smoothScrolling);
    }  
    
    private void scrollTo(MenuSideBarButton menuButton) {
        if (menuBar.contains(menuButton)) {
            // Scrolls to the entry's vertical middle, margins included. For example, y 300, height
            // 120 and margins 20 give 300 + 70 = 370, and Math.max keeps the position at zero or
            // above.
            int scrollPos = Math.max(0, menuButton.getY() + (menuButton.getHeight() + menuButton.getStyle().getVerticalMargins()) / 2);
            menuBar.scrollToExact(scrollPos);            
        }
    }
    
    public void setMenuSelectListener(MenuSelectListener menuSelectListener) {
        this.menuSelectListener = menuSelectListener;
    }
    
    public interface MenuSelectListener {
        public void menuSelectChanged(Menu menu);
    }
}
