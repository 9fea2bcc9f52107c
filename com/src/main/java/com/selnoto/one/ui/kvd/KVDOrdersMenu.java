/*
 * Builds a modal menu of order-grid actions: jump to the top, jump to the last order, recall the
 * last order, pick from a recall list, and close. The constructor first fetches the recall list
 * from the server, and its size decides which recall buttons appear, so the menu has three to five
 * buttons. The buttons list keeps them in display order and is what the key-driven highlight
 * indexes. The key handling has no direct-select number keys because button positions vary. A
 * successful recall closes the menu and shows a new OrderGrid.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class KVDOrdersMenu extends Container implements KeyEventListener {

    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final OrderGrid orderGrid;
    /**
     * Orders offered for recall. The list stays empty if the request throws or returns another
     * type, and an empty list hides both recall buttons.
     */
    private ArrayList<OrderInfo> recallOrderList = new ArrayList<>();
    /**
     * Index into buttons of the highlighted button, or null before the first navigation key.
     */
    private Integer selected;
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    private KVDOrdersMenu(OrderGrid orderGrid) {
        super(new BorderLayout());

        // A failed fetch is logged, and the menu still opens without recall options.
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/recallList");
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                recallOrderList = new ArrayList<>(mappableList.getList());
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // Read once per menu; 0 selects the layout with arrow keys, enter and escape.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        SelnotoButton top = new SelnotoButton.Builder().addActionListener(ev -> top()).setText("TOP").build();
        SelnotoButton last = new SelnotoButton.Builder().addActionListener(ev -> last()).setText(ResourceBundle.getInstance().getString("LAST").toUpperCase()).build();
        SelnotoButton close = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).build();

        buttons.add(top);
        buttons.add(last);

        // One recallable order adds RECALL LAST; two or more also add RECALL LIST. For example,
        // three orders give top, last, recall last, recall list, close.
        if(!recallOrderList.isEmpty()) {
            SelnotoButton recallLast = new SelnotoButton.Builder().addActionListener(ev -> recallLast()).setText("RECALL LAST").build();
            buttons.add(recallLast);
            if(recallOrderList.size() > 1) {
                SelnotoButton recallList = new SelnotoButton.Builder().addActionListener(ev -> recallList()).setText("RECALL LIST").build();
                buttons.add(recallList);
            }
        }
        // Close is always added last, so up from index 0 wraps onto it.
        buttons.add(close);

        add(BorderLayout.CENTER, new VButtonBar(buttons.toArray(new Component[buttons.size()])));

        // Read only by top and last, which run from button actions after construction.
        this.orderGrid = orderGrid;
    }

    /**
     * Closes the menu, then moves the grid it was opened from to its top.
     */
    private void top() {
        Utilities.close(this);
        orderGrid.top();
    }

    private void last() {
        Utilities.close(this);
        orderGrid.last();
    }

    /**
     * Asks the server to recall the most recent order. Only a successful Status closes the menu
     * and shows a new OrderGrid. Any other response leaves the menu open, and exceptions are only
     * logged.
     */
    private void recallLast() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/recallLast");
            Mappable mappable = response.getMappable();
            if(mappable instanceof Status) {
                Status status = (Status)mappable;
                if(status.isSuccess()) {
                    Utilities.close(this);
                    FormManager.show(new OrderGrid());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Shows the recall picker with the list fetched at construction and checks isSubmitted once
     * show returns. A submission closes this menu and shows a new OrderGrid.
     */
    private void recallList() {
        RecallList recallList = new RecallList(recallOrderList);
        recallList.show();
        if(recallList.isSubmitted()) {
            Utilities.close(this);
            FormManager.show(new OrderGrid());
        }
    }

    /**
     * Clears the previous highlight and marks the button at index; index must be within the
     * current button count.
     */
    private void setSelected(int index) {
        if(selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    /**
     * Wraps upward: nothing highlighted or index 0 goes to the last button, e.g. index 4 of five
     * buttons.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    /**
     * Wraps downward: nothing highlighted or the last index goes to 0.
     */
    private void down() {
        if(selected == null || (selected + 1) == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Presses the highlighted button, or closes the menu when nothing is highlighted.
     */
    private void enter() {
        if(selected != null) {
            buttons.get(selected).press(true);
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Paired with removal in deinitialize so that only an attached menu receives keys.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int keyCode) {

    }

    @Override
    public void keyCharPressed(char keyChar) {

    }

    /**
     * Uses the same layouts as the item menu, limited to navigation, enter and close; the work
     * runs on the EDT through callSerially.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_UP:
                        up();
                        break;
                    case VK_DOWN:
                        down();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_9:
                        up();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_5:
                        enter();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_F:
                        up();
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_H:
                        enter();
                        break;
                    case VK_C:
                        Utilities.close(this);
                        break;
                }
            }
        });
    }

    /**
     * Opens the menu in a modal titled with the localized ORDERS text in upper case.
     */
    public static void show(OrderGrid orderGrid) {
        new Modal(ResourceBundle.getInstance().getString("ORDERS").toUpperCase(), new KVDOrdersMenu(orderGrid)).show();
    }

}
