/*
 * Wraps a SearchCustomer component under a bold, centered title on an opaque light background. It
 * is shown as a blocking screen through show, the only way to create one, since the constructor is
 * private.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class SearchCustomerScreen extends Container {
    
    private final int margin = Utilities.getMargin();
    
    private SearchCustomerScreen(SearchCustomer searchCustomer) {
        super(new BorderLayout());

        Label title = new Label(ResourceBundle.getInstance().getString("SEARCH_CUSTOMER").toUpperCase());
        Font headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");

        getAllStyles().setBgTransparency(0xFF);
        getAllStyles().setBgColor(0xf7f8fa);

        getAllStyles().setMargin(margin, margin, margin, margin);

        title.getAllStyles().setFont(headerFont);
        title.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        title.getAllStyles().setAlignment(Component.CENTER);
        // Style.setMargin takes top, bottom, left, right, so the title gets no vertical margin and
        // half the header font's height on each side.
        title.getAllStyles().setMargin(0, 0, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        
        add(BorderLayout.NORTH, title);
        add(BorderLayout.CENTER, searchCustomer);
    }
        
    public static void show(SearchCustomer searchCustomer) {
        SearchCustomerScreen searchCustomerScreen = new SearchCustomerScreen(searchCustomer);
        Utilities.showBlocking(searchCustomerScreen);
    }
}
