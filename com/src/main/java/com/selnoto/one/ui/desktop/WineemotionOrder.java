/*
 * Shows, in a narrow panel, the order linked to the card id stored in the current user's params,
 * with a move button and two scroll buttons under it. The order is fetched at construction and
 * fetched again whenever an OrderChange event matches it, but events only arrive between
 * initComponent and deinitialize, which register and remove this panel as a listener. The move
 * button posts the remote ids of the selected rows to the checked-out order's moveSelection
 * endpoint and installs the returned Order through FormManager.setOrder.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.HashMap;

public class WineemotionOrder extends Container implements EventMessageListener {
    private final Order order;
    private final int m = Utilities.getMargin();

    public WineemotionOrder(int width) {
        super(new BorderLayout());

        Container buttons = new Container(new GridLayout(1, 3));

        // Half margins between the three buttons add up to one margin per gap across the 1 x 3
        // grid.
        SelnotoButton move = new SelnotoButton.Builder().setIcon("arrow-left-double").addActionListener(ev -> moveItemsToOrder()).setMargin(0, 0, 0, m / 2).build();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, m / 2, m / 2).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, m / 2, 0).build();


        order = new Order(width);
        // The order table drives these two scroll buttons.
        order.setScrollButtons(scrollUp, scrollDown);
        order.hideSummary();

        buttons.getAllStyles().setMarginTop(m);
        buttons.addAll(move, scrollUp, scrollDown);
        add(BorderLayout.CENTER, order);
        add(BorderLayout.SOUTH, buttons);
        // Loads the card order immediately rather than waiting for the first change event.
        getRestaurantOrder();
    }

    private void setOrder(com.selnoto.touchscreen.ui.Order newOrder) {
        order.setOrder(newOrder);
    }

    private void moveItemsToOrder() {
        // Only rows that are both selection rows and currently selected in the table are moved.
        ArrayList<Table.RowInfo> selectionRows = this.order.getSelectionRows();
        ArrayList<Table.RowInfo> selectedRows = new ArrayList<>();
        for (Table.RowInfo row : selectionRows) {
            if (this.order.getTable().isSelected(row)) {
                selectedRows.add(row);
            }
        }

        // With nothing selected, no request is sent.
        if (!selectedRows.isEmpty()) {
            ArrayList<String> selectionIds = new ArrayList<>();
            HashMap map = new HashMap();
            MappableMap payload = new MappableMap(map);
            // The target is the checked-out order, not the card order shown here.
            String endpoint = "/ui/wineemotion/card/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/moveSelection";
            for (Table.RowInfo row : selectedRows) {
                Selection selection = (Selection)row.getObject();
                selectionIds.add(selection.getRemoteId());
            }
            // The server reads the ids under the key "selections".
            map.put("selections", selectionIds);
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest(endpoint, payload);
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) mappable;
                    FormManager.setOrder(order);
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    protected void initComponent() {
        // Registration happens when the component is initialized, so change events are only
        // handled while it is shown.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof OrderChange) {
            OrderChange orderChange = (OrderChange)event.getMappable();
            // Reloads when the change carries no id, when no order is loaded yet, or when the id
            // matches the shown order.
            if (orderChange.getRemoteId() == null ||
                order.getOrder() == null || orderChange.getRemoteId().equals(order.getOrder().getRemoteId())) {
                // The event may arrive off the UI thread, so the reload is queued onto the EDT.
                Display.getInstance().callSerially(() -> getRestaurantOrder());
            }
        }
    }

    private void getRestaurantOrder() {
        try {
            // The card id comes from the logged-in user's params and is placed in the request
            // path.
            String cardId = Manager.getUser().getParam("WINE_EMOTION_CARD_ID");
            RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + cardId + "/order");
            // A null response or one that is not an Order leaves the current view unchanged.
            if (response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                setOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                order.refreshForm();
                revalidate();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
