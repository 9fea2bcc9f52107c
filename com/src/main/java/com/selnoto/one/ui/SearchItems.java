/*
 * Builds a modal picker that shows search results as a sortable table with name, menu, section and
 * price columns. Tapping any cell stores that row's SearchItem in item and closes the container,
 * while the cancel button closes it without storing anything. show builds the picker at 90% of the
 * modal content width, shows it, and then reads getItem after the modal's show call returns. If no
 * cell was clicked, that result is null. The item field is the only state shared between the click
 * callback and show.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;

public class SearchItems extends Container implements Table.CellListener {
    /**
     * Column widths in the same order as the header and row components (name, menu, section,
     * price). The four values add up to 100.
     */
    private final int[] widths = new int[] {66, 12, 12, 10};
    private final int[] alignments = new int[] {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};
    private final Table table;
    private final int m = Utilities.getMargin();
    /**
     * Set only by onCellClicked. It keeps its initial null when the picker is closed with the
     * cancel button.
     */
    private SearchItem item;
    
    
    private SearchItems(int width, Collection<SearchItem> items) {
        super(new BorderLayout());
        
        Font headerFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
        Font tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
        
        Label menuHeader = new Label(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU"));
        Label sectionHeader = new Label("Section");
        Label nameHeader = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label priceHeader = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        // This order (name, menu, section, price) must match the order of each row's components
        // and the widths array, or headers and cells would sit over the wrong columns.
        Component[] headerComponents = new Component[]{nameHeader, menuHeader, sectionHeader, priceHeader};
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> {
            Utilities.close(this);
        }).setMargin(0, 0, m / 2, m / 2).build();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, m / 2).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, m / 2, 0).build();
        // Filled once per search result in the loop below and then handed to the table in a single
        // fillTable call.
        ArrayList<Table.RowInfo> rows = new ArrayList();

        menuHeader.getAllStyles().setFont(headerFont);
        sectionHeader.getAllStyles().setFont(headerFont);
        nameHeader.getAllStyles().setFont(headerFont);
        priceHeader.getAllStyles().setFont(headerFont);
        menuHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        sectionHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        priceHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        menuHeader.setEndsWith3Points(true);
        sectionHeader.setEndsWith3Points(true);
        nameHeader.setEndsWith3Points(true);
        priceHeader.setEndsWith3Points(true);
        
        // The width passed to the constructor is the total available to the table. The widths
        // array is applied within it.
        table = new Table(headerComponents, widths, alignments, width, 0);
        table.setSortingEnabled(true);
        table.setCellListener(this);
        // The same scroll button instances are wired into the table's scrollable here and placed
        // in the bottom bar below, so the visible buttons drive this table.
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        table.getAllStyles().setMarginBottom(m);
        
        for(SearchItem item : items) {
            Label menu = new Label(item.getMenu());
            Label section = new Label(item.getSection());
            Label name = new Label(item.getName());
            Label price = new Label(Formatter.formatCurrency(item.getPrice()));
            Component[] components = new Component[] {name, menu, section, price};
            
            menu.getAllStyles().setFont(tableFont);
            section.getAllStyles().setFont(tableFont);
            name.getAllStyles().setFont(tableFont);
            price.getAllStyles().setFont(tableFont);
            menu.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            section.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            price.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            menu.setEndsWith3Points(true);
            section.setEndsWith3Points(true);
            name.setEndsWith3Points(true);
            price.setEndsWith3Points(true);
            // The row's object is the SearchItem itself, which onCellClicked casts back. The id
            // string is the item's id.
            rows.add(new Table.RowInfo(components, String.valueOf(item.getId()), item));
        }
        table.fillTable(rows);
        add("Center", table);
        add("South", BoxLayout.encloseXCenter(scrollUp, cancel, scrollDown));
    }

    public SearchItem getItem() {
        return item;
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int columnNum, ArrayList<Table.RowInfo> rows) {
        // The column number is ignored, so a tap in any cell selects the whole row. The cast holds
        // because every row is built with a SearchItem as its object.
        item = (SearchItem)row.getObject();
        Utilities.close(this);
    }
    
    public static SearchItem show(Collection<SearchItem> items) {
        // 0.9 is the fraction of the modal content width given to the table.
        SearchItems searchItems = new SearchItems(Modal.getContentWidthFromPercentage(.9f), items);
        new Modal(ResourceBundle.getInstance().getString("SEARCH"), searchItems).show(90, true);
        return searchItems.getItem();
    }

}
