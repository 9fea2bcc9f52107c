/*
 * Shows the checked-out order as a multi-select table with check boxes, so the customer can pick
 * items to pay for separately. Selection changes arrive through selectChanged, which keeps the pay
 * button, the select-all button and the row check boxes in step with the table. Pressing pay sends
 * two split validate requests to the web service. When both replies are SplitOrderInfo, it opens
 * CustomerPayment with the result and the next split number. The back button returns to
 * CustomerPayment without splitting.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.components.ToastBar;
import com.codename1.io.Log;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class CustomerSplitOrder extends Container implements Table.SelectListener {
    private final int margin = Utilities.getMargin();
    private final ArrayList<String> paidItems = new ArrayList<>();
    private final Container grid = new Container(new GridLayout(3));
    /**
     * Field initializers run in source order, so margin is already set when the table width is
     * computed here. This override recolours rows listed in paidItems after each refresh.
     */
    private final Order order = new Order(Display.getInstance().getDisplayWidth() - margin * 2, FormManager.getCheckedOutOrder()) {
        @Override
        public void refreshForm() {
            super.refreshForm();
            // When a row's id is in paidItems, every node in its branch turns light green and can
            // no longer be selected.
            for (Table.RowInfo row : CustomerSplitOrder.this.order.getSelectionRows()) {
                if (paidItems.contains(row.getId())) {
                    for (Table.RowInfo node : row.getBranch()) {
                        node.setUnselectedBgColor(0x90ee90);
                        node.setSelectable(false);
                    }
                }
            }

        }
    };
    /**
     * Built in an instance initializer, which runs before either constructor body, so getContainer
     * can use it.
     */
    private final SelnotoButton pay;
    {
        pay = new SelnotoButton.Builder()
                .setBgColor(0x48c0b9)
                .setText(ResourceBundle.getInstance().getString("PAY").toUpperCase())
                .setIcon("pay")
                .addActionListener(ev -> pay())
                .setMargin(0, 0, margin / 2, 0)
                .setTextPosition(Component.BOTTOM)
                .setIconScalar(2)
                .build();
    }
    private final SelnotoButton selectAll;
    {
        selectAll = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("SELECT_ALL").toUpperCase())
                .addActionListener(ev -> selectAll())
                .setTextPosition(Component.BOTTOM)
                .setIcon("order-list")
                .setMargin(0, 0, margin / 2, margin / 2)
                .setIconScalar(2)
                .build();
    }
    /**
     * Stays 0 when the no-argument constructor is used; it sets the suffix of the destination
     * order name in pay.
     */
    private int splitNum;

    public CustomerSplitOrder() {
        super(new BorderLayout());
        setSafeArea(true);
        order.removeViewButton();
        order.setCheckBoxEnabled(true);

        SpanLabel message = new SpanLabel(ResourceBundle.getInstance().getString("SPLIT_BY_ITEM_MESSAGE"));
        Container container = getContainer();

        message.getTextAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(), "MainBold"));
        message.getTextAllStyles().setFgColor(0xffffff);
        message.getTextAllStyles().setAlignment(Component.CENTER);

        add(BorderLayout.NORTH, message);
        add(BorderLayout.CENTER, container);
    }

    public CustomerSplitOrder(int splitNum) {
        // The full layout is built first, and only then is the split number stored; the layout
        // does not read it.
        this();
        this.splitNum = splitNum;
    }

    /**
     * Builds the central area, with the order table in the centre and a three-column grid of back,
     * select-all and pay below it.
     */
    private Container getContainer() {
        Container container = new Container(new BorderLayout());
        SelnotoButton back = SelnotoButton.Builder.cancel()
                .setText(ResourceBundle.getInstance().getString("BACK").toUpperCase())
                .addActionListener(ev -> FormManager.show(new CustomerPayment()))
                .setMargin(0, 0, 0, margin / 2)
                .setTextPosition(Component.BOTTOM)
                .setIconScalar(2)
                .build();

        // Pay starts disabled, and selectChanged turns it on only once the order reports at least
        // one selection.
        pay.setEnabled(false);
        order.getTable().setMultiselectOnly(true);
        // Registering this container routes every table selection change to selectChanged.
        order.getTable().setSelectListener(this);
        grid.getAllStyles().setMarginTop(margin);
        grid.addAll(back, selectAll, pay);

        container.add(BorderLayout.CENTER, order);
        container.add(BorderLayout.SOUTH, grid);
        container.getAllStyles().setMargin(margin, margin, margin, margin);

        return container;
    }

    private void selectAll() {
        // Any existing selection is cleared, then every row is marked selected.
        order.getTable().clearAllSelectedRows();
        for (Table.RowInfo row : order.getTable().getRows()) {
            order.getTable().setRowSelected(row, true, false);
        }
        // selectChanged is called directly with the resulting selection, so the check boxes and
        // both buttons are refreshed from it.
        selectChanged(order.getTable().getSelectedRows());
        revalidate();
    }

    /**
     * Two validate requests are made. The first sends one item with quantity 1 and a destination
     * name of order name + "-" + (splitNum + 1), e.g. "Table 5-1" when splitNum is 0. If the reply
     * holds a second order, a second request adds one item per selection. Any other reply does
     * nothing, and exceptions are logged and shown to the user as an error message.
     */
    private void pay() {
        SplitOrderInfo splitOrderInfo = new SplitOrderInfo();
        SplitOrderInfo.SplitItemInfo splitItem = new SplitOrderInfo.SplitItemInfo();

        splitOrderInfo.setSplitItems(new ArrayList<>());
        splitOrderInfo.setOrders(new ArrayList<>());
        // The first request carries only the checked-out order and the single quantity-1 item that
        // names the new destination order.
        splitOrderInfo.getOrders().add(FormManager.getCheckedOutOrder());
        splitOrderInfo.setRemoteId(FormManager.getCheckedOutOrder().getRemoteId());
        splitItem.setQuantity(1);
        splitItem.setDestOrderName(order.getOrder().getName() + "-" + (splitNum + 1));
        
        splitOrderInfo.getSplitItems().add(splitItem);
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/validate", new Mappable[]{splitOrderInfo});
            Mappable mappable = response.getMappable();
            if (mappable instanceof SplitOrderInfo) {
                splitOrderInfo = (SplitOrderInfo) mappable;
                // Index 1 of the reply's orders is taken as the destination order; a reply with
                // one order or none ends here without any message.
                if (splitOrderInfo.getOrders().size() > 1) {
                    com.selnoto.touchscreen.ui.Order splitOrder = splitOrderInfo.getOrders().get(1);
                    // Each current selection is appended with its full quantity, moving it from
                    // the checked-out order to the destination order. They are added to the reply
                    // object, so any split items it already holds are sent again.
                    for (Selection selection : order.getSelections()) {
                        SplitOrderInfo.SplitItemInfo splitItemInfo = new SplitOrderInfo.SplitItemInfo();
                        splitItemInfo.setRemoteId(selection.getRemoteId());
                        splitItemInfo.setQuantity(selection.getQuantity());
                        splitItemInfo.setSourceOrderName(FormManager.getCheckedOutOrder().getName());
                        splitItemInfo.setDestOrderName(splitOrder.getName());
                        splitOrderInfo.getSplitItems().add(splitItemInfo);
                    }
                    response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/validate", new Mappable[]{splitOrderInfo});
                    mappable = response.getMappable();
                    if (mappable instanceof SplitOrderInfo) {
                        splitOrderInfo = (SplitOrderInfo) mappable;
                        // The split number only advances after both replies are SplitOrderInfo.
                        // For example, a first split from 0 names the order "-1" and passes 1 on
                        // to CustomerPayment.
                        splitNum++;
                        FormManager.show(new CustomerPayment(splitOrderInfo, splitNum));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
            ToastBar.showErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        ArrayList<Selection> selections = order.getSelections();
        pay.setEnabled(!selections.isEmpty());
        for (Table.RowInfo row : order.getTable().getRoots()) {
            if (row.getData()[0] instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) row.getData()[0];
                // Each check-box update is queued to run later on the UI thread instead of inside
                // this callback.
                Display.getInstance().invokeWithoutBlocking(() -> {
                    Display.getInstance().callSerially(() -> {
                        checkBox.setSelected(rows.contains(row));
                    });
                });
            }
        }
        // With 4 rows, selecting all 4 disables select-all. Dropping to 3 re-enables it. The
        // isEnabled checks skip calls that would not change the state.
        if (selectAll.isEnabled() && rows.size() == order.getTable().getRows().size()) {
            selectAll.setEnabled(false);
        } else if (!selectAll.isEnabled() && rows.size() < order.getTable().getRows().size()) {
            selectAll.setEnabled(true);
        }
    }
}
