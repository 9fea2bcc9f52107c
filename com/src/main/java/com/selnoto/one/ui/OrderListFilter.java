/*
 * Builds the area tabs and order-type buttons above an OrderList and forwards each choice to it.
 * The constructor creates an ALL tab and an ALL button that send id 0. getFilters then reads areas
 * and order types from FormManager under its orders lock, and updateFilters appends one entry per
 * map key in map order. The selected tab and button indices are static, so initComponent restores
 * the last choice whenever a filter is shown again.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderListFilter extends Container {
    private LinkedHashMap<String, String> areas;
    private LinkedHashMap<String, String> orderTypes;
    private SelnotoTab tabs = new SelnotoTab();
    private ButtonBar orderTypeButtonBar;
    private final SelnotoButton allOrderTypes;
    /**
     * Index into the tabs: 0 for ALL, then 1 upwards in the order of areas.
     */
    private static int tabSelected;
    /**
     * Same numbering for the order-type buttons, with allOrderTypes at 0.
     */
    private static int buttonSelected;
    private final OrderList orderList;
    private final Resources res = Resources.getGlobalResources();
    private final int m = Utilities.getMargin();

    public OrderListFilter(OrderList orderList) {
        super(BoxLayout.y());
        this.orderList = orderList;
        tabs.setName("AREA_TABS");
        tabs.add(ResourceBundle.getInstance().getString("ALL").toUpperCase(), () -> {
            tabSelected = 0;
            orderList.setAreaId(0);
        });
        int fontSize = Configuration.getMainMenuFontSize();
        allOrderTypes = new SelnotoButton(fontSize);
        allOrderTypes.setTextPosition(Component.BOTTOM);
        allOrderTypes.setText(ResourceBundle.getInstance().getString("ALL").toUpperCase());
        allOrderTypes.setBgColor(0x0890c7);
        allOrderTypes.addActionListener(event -> {
            buttonSelected = 0;
            orderList.setOrderTypeId(0);
        });
        orderTypeButtonBar = new ButtonBar<>(allOrderTypes);
        orderTypeButtonBar.setName("ORDER_TYPE_BUTTON_BAR");
        add(tabs);
        add(orderTypeButtonBar);
        tabs.getAllStyles().setMarginBottom(m / 2);
        orderTypeButtonBar.getAllStyles().setMarginTop(m / 2);
        orderTypeButtonBar.setRows(1);
        getFilters();
    }

    /**
     * Keys of both maps are parsed as integers and passed as ids; values become the labels. With
     * two areas and three types, tab ends at 3 and i at 4, so both rows are shown. With no areas
     * tab stays 1 and the tabs are hidden; with one type i is 2 and the button bar is hidden.
     */
    private void updateFilters() {
        ArrayList<Component> buttons = new ArrayList<>();
        ArrayList<SelnotoButton> orderTypeButtons = new ArrayList<>();
        orderTypeButtons.add(allOrderTypes);
        int tab = 1;
        for(final Map.Entry<String, String> entry : areas.entrySet()) {
            final int tabNum = tab;
            tabs.add(entry.getValue(), () -> {
                tabSelected = tabNum;
                orderList.setAreaId(Integer.parseInt(entry.getKey()));
            });
            tab++;
        }
        int fontSize = Configuration.getMainMenuFontSize();
        int i = 1;
        for(final Map.Entry<String, String> entry : orderTypes.entrySet()) {
            final int buttonNum = i;
            SelnotoButton button = new SelnotoButton(fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.setText(entry.getValue());
            button.setBgColor(0x0890c7);
            button.setIcon(Order.getOrderTypeIconUrl(Integer.parseInt(entry.getKey())));
            button.addActionListener(event -> {
                buttonSelected = buttonNum;
                orderList.setOrderTypeId(Integer.parseInt(entry.getKey()));
            });
            orderTypeButtons.add(button);
            i++;
        }
        orderTypeButtonBar.setButtons(orderTypeButtons);
        orderTypeButtonBar.setGroup();
        // Selects ALL here; initComponent then applies the stored index.
        orderTypeButtonBar.setSelected(0);
        if(tab == 1) {
            tabs.setHidden(true);
        }
        if(i <= 2) {
            orderTypeButtonBar.setHidden(true);
        }
        revalidate();
    }

    private void getFilters() {
        try {
            // If reading or building throws, the error is only logged, and the filter can be left
            // with just its ALL entries.
            synchronized (FormManager.getOrdersLock()) {
                areas = FormManager.getAreas();
                orderTypes = FormManager.getOrderTypes();
                updateFilters();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public void setTabFontColor(int color) {
        tabs.setFontColor(color);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        // Runs on each initialization, so a newly built filter reopens with the indices chosen in
        // an earlier instance.
        tabs.setSelected(tabSelected);
        orderTypeButtonBar.getGroup().setSelected(buttonSelected);
    }
}
