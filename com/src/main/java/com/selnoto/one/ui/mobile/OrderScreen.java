/*
 * A mobile order-entry screen that shows the order table and a swappable right-hand panel (menu,
 * order properties or selection properties) side by side in a horizontally scrolling container,
 * with a stack of notifications layered on top. The close, print, pay, cancel, menu and send
 * buttons, and the extra cash buttons shown for a quick sale, all act on FormManager's checked-out
 * order. While the form is initialized it listens to web-service events: card data can be
 * auto-processed as a credit payment, and search results become new selections. A slide-in tools
 * dialog is rebuilt from a server request each time it opens, offering order-type buttons and
 * actions chosen by action name. orderChanged keeps button states, quick-sale amounts and the
 * right panel in step with the order.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AssignDriver;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Charity;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.KitchenInstructions;
import com.selnoto.one.ui.ModifySelectionProperties;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.OrderScreenAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollableX;
import com.selnoto.one.ui.PayAmount;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.RequiresOrder;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.one.ui.desktop.OrderProperties;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OrderScreen extends OrderScreenAdapter implements FormManager.OrderListener, 
        EventMessageListener, RequiresOrder, ItemButton.ItemAddedListener {

    /**
     * Share of the usable width (display width minus a margin on each side) given to each of the
     * two panels; for example, a 1000 px display with a 20 px margin gives (1000 - 40) * 0.92 =
     * 883 px.
     */
    private static final double ORDER_PERCENT = 0.92;
       
    private final int margin = Utilities.getMargin();
    /**
     * Balance due rounded up to the next multiple of 100, in the same units as getBalanceDue;
     * updateQSButtons sets it and nextUpCashQS pays it.
     */
    private long nextUpDue;
    /**
     * The preferred width is forced to the panel share whatever the content is, so the right panel
     * always takes a full panel width beside the order inside the horizontally scrolling
     * container.
     */
    private Container rightContainer = new Container(new BorderLayout()) {
        @Override
        protected Dimension calcPreferredSize() {
            Dimension dim = super.calcPreferredSize();
            int size = (int)((Display.getInstance().getDisplayWidth() - (margin * 2)) * ORDER_PERCENT);
            dim.setWidth(size);
            return dim;
        }
    };
    /**
     * One Timer per notification box in notificationBox. A box leaves both the container and this
     * map together, and its timer is cancelled, so that the map size matches the number of visible
     * notifications.
     */
    private final HashMap<Container, Timer> timers = new HashMap<>();
    /**
     * Holds the order and then rightContainer, and scrolls horizontally between them.
     */
    private SelnotoScrollableX container = new SelnotoScrollableX();
    private Container buttonContainer = new Container(BoxLayout.y());
    /**
     * Stacks notificationBox above the scrolling container, so notifications cover the order and
     * the right panel.
     */
    private Container layerContainer = new Container(new LayeredLayout());
    private Container sideMenu = new Container(new LayeredLayout());
    private Container notificationBox = new Container(BoxLayout.yBottom());
    /**
     * Filled with order-type buttons by updateSideMenu, which replaces its grid layout each time
     * the tools menu is refreshed.
     */
    private Container buttonGrid = new Container();
    private Component right;
    /**
     * Makes the first scroll to the right panel in initComponent happen at most once for this
     * instance.
     */
    private boolean init;
    /**
     * Shared template that the Builder(base) copies start from: icons scaled by 2 with text below.
     */
    private SelnotoButton.Builder base = new SelnotoButton.Builder().setIconScalar(2).setTextPosition(Component.BOTTOM);
    /**
     * The balance is read when the button is tapped, not when it is built, so the amount is the
     * current one.
     */
    private SelnotoButton fullCashQS = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL")).addActionListener(ev -> cashQS(FormManager.getCheckedOutOrder().getBalanceDue())).build();
    /**
     * Pays the value last stored in nextUpDue, so it depends on updateQSButtons having run since
     * the last order change.
     */
    private SelnotoButton nextUpCashQS = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL")).addActionListener(ev -> cashQS(nextUpDue)).build();
    private SelnotoButton customCashQS = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("ORDER_MENU_PAY_CASH").toUpperCase()).addActionListener(ev -> customCashQS()).build();
    private SelnotoButton pay = new SelnotoButton.Builder(base).setIcon("pay").setText(ResourceBundle.getInstance().getString("PAY").toUpperCase()).addActionListener(ev -> pay()).build();
    private SelnotoButton close = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).addActionListener(ev -> close()).build();
    private SelnotoButton print = SelnotoButton.Builder.print().setBgColor(561351).addActionListener(ev -> print()).setIconScalar(2).setTextPosition(Component.BOTTOM).build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> cancel()).setTextPosition(Component.BOTTOM).setIconScalar(2).build();
    /**
     * Builds a fresh desktop Menu sized to the panel width and current right height, and then
     * scrolls to the end so that the new right panel comes into view.
     */
    private SelnotoButton menu = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).addActionListener(ev -> {
        int fixedWidth = getScreenSize();
        com.selnoto.one.ui.desktop.Menu menu = new com.selnoto.one.ui.desktop.Menu(fixedWidth, getRightHeight());
        setRight(menu);
        container.scrollToEnd();
    }).build();
    private SelnotoButton send = SelnotoButton.Builder.send().addActionListener(ev -> checkIn()).setTextPosition(Component.BOTTOM).setIconScalar(2).build();
    
    /**
     * The default right panel is a Menu whose height is the display height less the status bar and
     * two margins.
     */
    public OrderScreen() {
        this(new Menu(getScreenSize(),
                Utilities.getDisplayHeight(false)
                        - StatusBar.getStatusBarHeight(false)
                        - com.selnoto.one.ui.Utilities.getMargin() * 2));
    }
    
    /**
     * The order is built before setRight is called, because setRight reaches into
     * order.getTable(). orderChanged runs last so that button states start out matching the order.
     * A checked-out order must already exist, because it is read here without a null check.
     */
    public OrderScreen(Container right) {
        super(new BorderLayout());

        Container buttons = new Container(BoxLayout.y());
        PlainButton sideMenuButton = new PlainButton(Utilities.getIcon("menu", 
                Utilities.FONT_COLOR, Configuration.getOrderDetailFontSize() * 3.5f));
        setSafeArea(true);
        container.getAllStyles().setPadding(margin, margin, margin, margin);
        Container orderButtons = new Container(new GridLayout(2, 3));

        sideMenuButton.addActionListener(ev -> openSideMenu());
        sideMenuButton.getAllStyles().setMargin(margin, margin, margin, margin);
        sideMenuButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        orderButtons.addAll(close, print, pay, cancel, menu, send);
        
        // A quick sale adds a row of three cash buttons above the 2x3 grid of order buttons.
        if (FormManager.getCheckedOutOrder().isQuickSale()) {
            Container payButtons = new Container(new GridLayout(1, 3));
            payButtons.addAll(fullCashQS, nextUpCashQS, customCashQS);
            buttons.add(payButtons);
        }

        buttons.add(orderButtons);

        // The order's width is never smaller than the panel width, even when its content asks for
        // less.
        order = new Order(getScreenSize()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setWidth(Math.max(dim.getWidth(), OrderScreen.getScreenSize()));
                return dim;
            }
        };
        
        order.showSwitchPricingButton(true);

        // Tapping the order title swaps the right panel to the order properties.
        order.setTitleClickAction(ev -> setRight(new OrderProperties(Integer.valueOf(getScreenSize()))));

        setSameSize(fullCashQS, nextUpCashQS, customCashQS, pay, cancel, print, send);

        order.setButtons(buttons);
        order.getTable().setSelectListener(this);
        order.setTopLeft(sideMenuButton);
        order.getTable().setCellListener(this);
        container.setScrollableX(true);
        container.setScrollVisible(false);
        container.addAll(order, rightContainer);
        
        rightContainer.getAllStyles().setMarginLeft(margin);
        // Sets an initial width with the same formula as calcPreferredSize above, so the width is
        // right before the first layout.
        rightContainer.setWidth((int)((Display.getInstance().getDisplayWidth() - (margin * 2)) * ORDER_PERCENT));
        layerContainer.add(container);
        layerContainer.add(notificationBox);
        add(BorderLayout.CENTER, layerContainer);

        setRight(right);
        initSideMenu();
        orderChanged(FormManager.getCheckedOutOrder());
    }

    /**
     * Depends on the form's current laid-out height, less a margin at the top and the bottom.
     */
    @Override
    protected int getRightHeight() {
        return getHeight() - margin * 2;
    }

    /**
     * Swaps the right panel in place, so only one component sits in rightContainer at a time.
     * right must not be null: its class name is logged at the end.
     */
    @Override
    protected void setRight(Component right) {
        if (this.right != null) {
            rightContainer.removeComponent(this.right);
        }
        this.right = right;
        rightContainer.add(BorderLayout.CENTER, right);
        // The menu button's selected state reflects whether the right panel is a Menu, and a Menu
        // reports added items back to itemAdded.
        if (right instanceof Menu) {
            menu.setSelected(true);
            ((Menu)right).setItemAddedListener(this);
        } else {
            menu.setSelected(false);
        }
        // Menu here is the imported desktop Menu, so this clears the table selection whenever a
        // menu or the order properties take over the right panel.
        if (right instanceof com.selnoto.one.ui.desktop.Menu || right instanceof OrderProperties) {
            order.getTable().clearAllSelectedRows();
        }
        if (right instanceof OrderProperties) {
            // The properties panel is scrolled into view so it is visible as soon as it is set.
            container.scrollComponentToVisible(rightContainer);
        }
        revalidate();
        Log.p("SETTING RIGHT TO " + right.getClass().getName());
    }
    
    /**
     * Registers this screen for card data exclusively and for all other events, and puts the card
     * and bar-code readers into credit and item modes. deinitialize undoes both registrations.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
        FormManager.WSSERVICE.addEventMessageListener(this);
        // A new order with no selections whose right panel is the menu opens scrolled to the menu.
        // The scroll is queued with callSerially, so it runs as a later EDT task rather than
        // inside initComponent.
        if (FormManager.getCheckedOutOrder() != null 
                && FormManager.getCheckedOutOrder().isNewOrder() && FormManager.getCheckedOutOrder().getSelections().isEmpty()
                && right instanceof Menu && !init) {
            Display.getInstance().invokeAndBlock(() -> Display.getInstance().callSerially(() -> {
                container.scrollComponentToVisible(rightContainer);
                Log.p("SCROLL TO RIGHT initComponent()");
            }));
            
            init = true;
        }
    }

    /**
     * Static, so it is shared by all instances. deinitialize saves the table scroll, laidOut
     * restores it once and resets it to 0, and 0 means there is nothing to restore.
     */
    private static int scrollPos = 0;
    
    @Override
    protected void deinitialize() {
        scrollPos = order.getTable().getSelnotoScrollable().getScrollY();
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof PaymentCardData) {
            PaymentCardData paymentCardData = (PaymentCardData)event.getMappable();
            Store store = Manager.getStore();
            // Card data is auto-processed only when the parameter is true, the store supports
            // either payment type, and the terminal does not handle PAYMENT_CREDIT itself.
            // Otherwise the event is ignored here.
            if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) &&
                    (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || 
                    store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) && 
                    !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {
                // Order-change handling is turned off for the whole request and turned back on in
                // finally, so it is restored even when the post throws.
                Display.getInstance().callSerially(() -> {
                    FormManager.setHandleOrderChange(false);
                    AsyncModal.showProcessing();
                    try {
                        // Posts the card data to the checked-out order's auto-process endpoint,
                        // identified by its remote id.
                        ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess", paymentCardData);
                        Mappable mappable = response.getMappable();
                        if (mappable instanceof Status) {
                            Status status = (Status)mappable;
                            if (status.isSuccess()) {
                                if (status.getMessage() != null) {
                                    new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), 
                                            Configuration.getFontSize() * 2).show();
                                }
                                
                                // When the status carries an Order, that order becomes the
                                // checked-out order and the payments list is shown. Otherwise
                                // FormManager handles the response as a check-in result.
                                if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                                    FormManager.show(new PaymentsScreen());
                                } else {
                                    FormManager.handleCheckInResponse(response, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        FormManager.setHandleOrderChange(true);
                        AsyncModal.disposeProcessing();
                    }
                });
            }
        } else if (event.getMappable() instanceof MappableMap) {
            // Only a non-empty "root" list is mapped, and the mapped objects are treated as search
            // results only when the first one is a SearchItem.
            Map map = ((MappableMap)event.getMappable()).getMap();
            List list = (List)map.get("root");
            if (list != null && !list.isEmpty()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                List<Mappable> mappables = ObjectMapper.generateMappables(factory, list);
                if (!mappables.isEmpty() && mappables.get(0) instanceof SearchItem) {
                    Display.getInstance().callSerially(() -> {
                        // A new list is passed on the EDT, so addSearchItem gets its own copy of
                        // the mapped results.
                        addSearchItem(new ArrayList(mappables));
                    });
                }
            }
        }
    }
    
    /**
     * Does nothing when the type is unchanged. Otherwise the new type is sent through
     * FormManager.updateOrder first, and then any follow-up UI for that type is shown.
     */
    private void updateOrderType(Integer type) {
        int currentType = FormManager.getCheckedOutOrder().getType();
        if (type != currentType) {
            final boolean delivery = type == CustomerOrder.TYPE_DELIVERY
                    || type == CustomerOrder.TYPE_ONLINE_DELIVERY
                    || type == CustomerOrder.TYPE_CATERING
                    || type == CustomerOrder.TYPE_ONLINE_CATERING;
            final UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setType(type);
            FormManager.updateOrder(updateOrder);

            // For the four delivery and catering types a delivery map is shown. With a Google API
            // key a customer is needed, so one is searched for if the order has none, and the map
            // is skipped when no customer results.
            if (delivery) {
                if (Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                    Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                    if (customer == null) {
                        customer = SearchCustomer.show().getCustomer();
                    }
                    if (customer != null) {
                        GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
                    }
                } else {
                    GetMap.show(Utilities.getDeliveryChargeLabel());
                }
            }

            // Dine-in opens the portrait area layout only when the table layout module is on and
            // the store has an area layout.
            if (type == CustomerOrder.TYPE_DINE_IN) {
                if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                    FormManager.show(new AreaLayoutPortrait(true));
                }
            }

            Utilities.close(sideMenu);
        }
    }
    
    /**
     * Builds the fixed frame of the tools panel: a title bar with a close icon over a scrolling
     * box. The box holds buttonGrid and buttonContainer, which updateSideMenu fills.
     */
    private void initSideMenu() {
        final Container sideMenuContainer = new Container(new BorderLayout());
        Container titleBox = new Container(new BorderLayout(2));
        Container box = new Container(BoxLayout.y());
        Font titleFont = Utilities.font(Configuration.getLargeFontSize(), "MainLight");
        Label title = new Label("TOOLS");
        PlainButton x = new PlainButton(com.selnoto.one.ui.Utilities.getIcon("cancel", 0xffffff, Math.max(Configuration.getMinButtonHeight(), titleFont.getHeight())));
        x.addActionListener(ev -> Utilities.close(sideMenu)); 

        // Pads the close icon up to the minimum touch height; for example, a 48 px minimum with a
        // 40 px icon adds 8 px left and bottom.
        if (x.getPreferredH() < Configuration.getMinButtonHeight()) {
            x.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - x.getPreferredH());
            x.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - x.getPreferredH());
        }

        box.getAllStyles().setBgColor(561351);
        box.getAllStyles().setBgTransparency(255);
        sideMenu.getAllStyles().setPadding(margin, margin, margin, margin);
        title.getAllStyles().setFgColor(0xffffff);
        title.getAllStyles().setFont(titleFont);
        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setPaddingTop(margin);

        buttonGrid.getAllStyles().setMarginBottom(margin*2);
        box.addAll(buttonGrid, buttonContainer);
        buttonContainer.getAllStyles().setMarginBottom(margin*2);

        box.setScrollableY(true);
        box.setScrollVisible(false);

        titleBox.getAllStyles().setBgColor(561351);
        titleBox.getAllStyles().setBgTransparency(255);

        Divider div = new Divider();
        div.getAllStyles().setMargin(margin, 0, margin, margin);

        titleBox.add(BorderLayout.CENTER, title);
        titleBox.add(BorderLayout.EAST, x);
        titleBox.add(BorderLayout.SOUTH, div);

        sideMenuContainer.add(BorderLayout.NORTH, titleBox);
        sideMenuContainer.add(BorderLayout.CENTER, box);
        sideMenu.add(sideMenuContainer);
    }
    
    /**
     * Fetches the tools menu for the checked-out order and rebuilds the order-type grid
     * ("orderTypes": type id to label) and the action list ("menu": a list of button maps). Any
     * exception is logged, and the parts not yet rebuilt keep their previous contents.
     */
    private void updateSideMenu() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" +
                    FormManager.getCheckedOutOrder().getRemoteId() + "/toolsMenu");

            if (response != null) {
                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableMap) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());

                    Map map = ((MappableMap)mappable).getMap();
                    if (map.get("orderTypes") != null) {

                        // Copied into a LinkedHashMap, so the buttons follow the iteration order
                        // of the received map.
                        LinkedHashMap<String, String> orderTypes = new LinkedHashMap<>((Map)map.get("orderTypes"));
                        ArrayList<SelnotoButton> buttons = new ArrayList<>();
                        int orderType = FormManager.getCheckedOutOrder().getType();
                        SelnotoButton sameType = null;
                        Font font = com.selnoto.one.ui.Utilities.font(Configuration.getSystemButtonFontSize() * 0.7f);
                        
                        // Sizes a near-square grid: with 5 types, rows = ceil(sqrt 5) = 3 and cols
                        // = ceil(5 / 3) = 2, which gives 3x2; with 9 types the grid is 3x3.
                        int rows = (int)Math.ceil(Math.sqrt(orderTypes.size()));
                        int cols = (int)Math.ceil((double)orderTypes.size() / (double)rows);

                        GridLayout layout = new GridLayout(rows, cols);
                        if (getComponentForm() != null) {
                            getComponentForm().repaint();
                        }

                        buttonGrid.setLayout(layout);
                        buttonGrid.removeAll();

                        for (Map.Entry<String, String> entry : orderTypes.entrySet()) {
                            // Keys must be numeric strings; a key that is not stops the rebuild
                            // through the outer catch.
                            int typeId = Integer.valueOf(entry.getKey());
                            String typeLabel = entry.getValue();
                            SelnotoButton button = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(561351).setText(typeLabel).setIcon(Order.getOrderTypeIconUrl(typeId)).setFont(font).setTextPosition(Component.BOTTOM).addActionListener(ev -> updateOrderType(typeId)).build();
                            buttons.add(button);
                            buttonGrid.add(button);
                            if (typeId == orderType) {
                                sameType = button;
                            }
                        }

                        // Grouping the buttons lets one selected state move between them; the
                        // button for the order's current type starts selected.
                        SelnotoButton.Group buttonGroup = new SelnotoButton.Group(buttons);
                        if (sameType != null) {
                            buttonGroup.setSelected(sameType);
                        }
                        buttonGroup.setSelectStyle(0xffffff, 23192);
                    }

                    if (map.get("menu") != null) {
                        ArrayList<Map> maps = (ArrayList)map.get("menu");
                        if (getComponentForm() != null) {
                            getComponentForm().repaint();
                        }
                        buttonContainer.removeAll();
                        for (Map menuEntry : maps) {
                            // Each map is turned into a Button model through the store-backed
                            // mapping factory; its label, disabled flag and action drive the plain
                            // button built from it.
                            Button buttonObj = factory.create(Button.class, menuEntry);
                            PlainButton button = new PlainButton(buttonObj.getLabel());
                            button.getAllStyles().setFgColor(0xffffff);
                            button.getAllStyles().setFont(Utilities.font(Configuration.getSystemButtonFontSize()));
                            button.getDisabledStyle().setOpacity(100);
                            button.setEnabled(!buttonObj.isDisabled());
                            button.addActionListener(ev -> processButton(buttonObj));
                            button.getAllStyles().setPaddingUnit((byte)0);
                            button.getAllStyles().setPaddingTop(margin *2);
                            button.getAllStyles().setPaddingBottom(margin *2);
                            buttonContainer.add(button);
                            // divider between entries, none after the last one
                            if (maps.indexOf(menuEntry) < maps.size() - 1) {
                                Divider divider = new Divider(24, margin/4);
                                divider.getAllStyles().setMargin(margin/2, margin/2, 0,0);
                                buttonContainer.add(BoxLayout.encloseYCenter(FlowLayout.encloseCenter(divider)));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * The menu contents are refreshed before every opening. sideMenu is detached from its previous
     * parent first, because a component can sit in only one dialog.
     */
    private void openSideMenu() {
        if (sideMenu == null) {
            initSideMenu();
        }
        updateSideMenu();
        sideMenu.remove();
        Dialog dialog = new Dialog(new BorderLayout());
        dialog.add(BorderLayout.CENTER, sideMenu);
        dialog.setDisposeWhenPointerOutOfBounds(true);
        dialog.getDialogStyle().setBorder(null);
        dialog.getDialogStyle().setMargin(0, 0, 0, 0);
        dialog.getDialogStyle().setPadding(0, 0, 0, 0);
        // After the add above, the parent is the dialog's content pane, whose margin is cleared so
        // the panel fills the dialog edge to edge.
        sideMenu.getParent().getAllStyles().setMargin(0, 0, 0, 0);
        dialog.getAllStyles().setMargin(0, 0, 0, 0);
        dialog.getDialogComponent().getAllStyles().setMargin(0, 0, 0, 0);
        dialog.setTransitionInAnimator(CommonTransitions.createSlide(CommonTransitions.SLIDE_HORIZONTAL, false, 250));
        dialog.setTransitionOutAnimator(CommonTransitions.createSlide(CommonTransitions.SLIDE_HORIZONTAL, true, 250));
        // The margins are top, bottom, left and right, so the dialog covers the full height and
        // the left 80% of the width and slides in horizontally over 250 ms; a tap outside disposes
        // it.
        dialog.show(0, 0, 0, (int)(getWidth() * 0.2));
    }
    
    /**
     * Opens the split screen only when FormManager.isGranted returns non-null for SPLIT, and only
     * if the split screen reports no error while it is built.
     */
    private void split() {
        if (FormManager.isGranted("SPLIT") != null) {
            AsyncModal.showProcessing();
            try {
                SplitScreen splitScreen = new SplitScreen(order.getOrder());
                if (!splitScreen.isError()) {
                    FormManager.show(splitScreen);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Closes the tools dialog and then dispatches on the button's action string as a later EDT
     * task. Action strings not listed fall through and do nothing.
     */
    private void processButton(Button button) {
        Utilities.close(sideMenu);
        Display.getInstance().invokeAndBlock(() -> Display.getInstance().callSerially(() -> {
            switch (button.getAction()) {
                case "ORDER_MENU_SPLIT" -> split();
                case "ORDER_MENU_MERGE" -> merge();
                case "ORDER_MENU_PRINT_BY_SEATS" -> printBySeats();
                case "ORDER_MENU_TRANSFER" -> transfer();
                case "ORDER_MENU_NEW_ORDER" -> newOrder();
                case "ASSIGN_DRIVER" ->
                    AssignDriver.show(
                            FormManager.getCheckedOutOrder().getRemoteId(),
                            FormManager.getCheckedOutOrder().getDriver());
                case "SEARCH_ITEM_BAR_CODE" -> searchBarCode();
                case "SEARCH_ITEM_NAME" -> searchName();
                case "MAIN_MENU_GIFT" -> Gift.show();
                case "MAIN_MENU_DEPOSITS" -> Deposits.show();
                case "KITCHEN_INSTRUCTIONS" -> KitchenInstructions.show();
                case "DONATION" -> Charity.show();
                case "CUSTOMER_PAYMENT" -> customerPayment();
            }
        }));
    }
    
    /**
     * The order is saved first. An order with nothing left to pay goes straight to the overview
     * with this single order, and any other order goes to the customer payment screen.
     */
    private void customerPayment() {
        AsyncModal.showProcessing();
        try {
            if (FormManager.writeOrder()) {
                if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
                    ArrayList<com.selnoto.touchscreen.ui.Order> orderObjs = new ArrayList<>();
                    orderObjs.add(FormManager.getCheckedOutOrder());
                    FormManager.show(new CustomerPaymentOverview(orderObjs));
                } else {
                    FormManager.show(new CustomerPayment());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * The print button is held selected while printOrder runs.
     */
    private void print() {
        print.setSelected(true);
        FormManager.printOrder(FormManager.getCheckedOutOrder());
        print.setSelected(false);
    }
            
    /**
     * Confirmation is asked only when CANCEL_ORDER_CONFIRM is true and the order has unsaved
     * updates; in all other cases the order is cancelled at once. The screen goes home only if
     * cancelOrder succeeds.
     */
    private void cancel() {
        if (FormManager.getCheckedOutOrder() != null) {
            if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) ||
                    !FormManager.getCheckedOutOrder().isUpdated() || 
                    Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"), 
                            ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
                AsyncModal.showProcessing();
                try {
                    if (FormManager.cancelOrder()) {
                        FormManager.home();
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        } 
    }
    
    @Override
    protected void addSearchItem(ArrayList<SearchItem> items) {
        SearchItem item = items.size() > 1 ? SearchItems.show(items) : items.get(0);
        if (item != null) {
            Selection selection = new Selection();
            selection.setItem(item.getId());
            selection.setMenu(item.getMenuId());
            selection.setQuantity(1);
            selection.setCourse(FormManager.getCourse());
            selection.setSeat(FormManager.getSeat());
            // A bar code may carry a weight and a price; the weight comes as a Long and is
            // narrowed to an int.
            if (item.getBarCode() != null && !item.getBarCode().isEmpty()) {
                BarCodeFormatter formatter = Configuration.getBarCodeFormatter(item.getBarCode());
                if (formatter.getWeight() != null) {
                    selection.setWeight((int)(long)formatter.getWeight());
                }
                if (formatter.getPrice() != null) {
                    selection.setPrice(formatter.getPrice());
                }
            }            
            if (Utilities.newSelection(selection)) {
            }
            // The menu is then opened at the item's menu and section and becomes the right panel,
            // whatever newSelection returned.
            com.selnoto.one.ui.desktop.Menu menu = new com.selnoto.one.ui.desktop.Menu(getScreenSize(), getRightHeight());
            menu.openToItem(item.getMenuId(), item.getSectionId());
            setRight(menu);
        }
    }
    
    /**
     * The order is saved, the donation prompt runs when the order asks for one, and the order is
     * saved again. An order that already has payments goes to the payments list, and any other
     * order to a new payment.
     */
    private void pay() {
        AsyncModal.showProcessing();
        try {
            if (FormManager.writeOrder()
                    && (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show())
                    && FormManager.writeOrder()) {
                if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                    FormManager.show(new PaymentsScreen());
                } else {
                    FormManager.show(new PaymentScreen());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Passing false clears both amount labels to the currency symbol and disables the three cash
     * buttons. Passing true still disables them when nothing is due. The next-up amount rounds up:
     * 1234 becomes (1234 + 99) / 100 * 100 = 1300, and 1200 stays 1200.
     */
    private void updateQSButtons(boolean enabled) {
        if (enabled) {
            long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
            enabled = balanceDue > 0;
            nextUpDue = (((balanceDue + 99) / 100) * 100);
            fullCashQS.setText(Utilities.formatCurrency(balanceDue));
            nextUpCashQS.setText(Utilities.formatCurrency(nextUpDue));
        } else {
            fullCashQS.setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
            nextUpCashQS.setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        }
        fullCashQS.setEnabled(enabled);
        nextUpCashQS.setEnabled(enabled);
        customCashQS.setEnabled(enabled);
    }

    /**
     * The donation step comes first, then an amount dialog prefilled with the balance; a null
     * amount means the dialog was dismissed and nothing is paid.
     */
    private void customCashQS() {
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            Long amount = PayAmount.show(FormManager.getCheckedOutOrder().getBalanceDue());
            if (amount != null) {
                payCash(amount);
            }
        }
    }
    
    private void cashQS(long amount) {
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            payCash(amount);
        }
    }
    
    /**
     * Splits the tendered cash between subtotal and outstanding gratuity. Example: balance 1500,
     * gratuity 300, 100 of it paid, gives 200 outstanding and a subtotal due of 1300. Paying 2000
     * sets subtotal 1300 and gratuity 200. Paying 1000 sets subtotal 1000 only. Paying 1400 sets
     * subtotal 1300 and gratuity 100. An amount of 0 does nothing.
     */
    private void payCash(long amount) {
        if (amount != 0) {
            NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
            long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
            long gratuity = FormManager.getCheckedOutOrder().getGratuity();
            long gratuityPaid = FormManager.getCheckedOutOrder().getGratuityPaid();
            long subTotalDue = balanceDue - (gratuity - gratuityPaid);

            newPaymentInfo.setType(Payment.PAYMENT_CASH);
            newPaymentInfo.setTendered(amount);
            if (amount >= balanceDue) {
                newPaymentInfo.setSubTotal(subTotalDue);
                newPaymentInfo.setGratuity(gratuity - gratuityPaid);
            } else {
                if (subTotalDue > amount) {
                    newPaymentInfo.setSubTotal(amount);
                } else {
                    newPaymentInfo.setSubTotal(subTotalDue);
                    newPaymentInfo.setGratuity(amount - subTotalDue);
                }
            }
            
            // Order-change handling is suspended around the save and the sale request and restored
            // in finally, even on failure.
            FormManager.setHandleOrderChange(false);
            AsyncModal.showProcessing();
            try {
                if (FormManager.writeOrder()) {
                    // The request timeout comes from PAYMENT_TRANSACTION_TIMEOUT and falls back to
                    // 30000.
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), newPaymentInfo);
                    if (response != null && response.getMappable() instanceof Status) {
                        Status status = (Status)response.getMappable();
                        if (status.isSuccess()) {
                            // Print handling for the sale response runs before any payment message
                            // is shown.
                            Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                            if (status.getMessage() != null) {
                                new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), 
                                        Configuration.getFontSize() * 2).show();
                            }

                            // A returned Order replaces the checked-out order, and the payments
                            // list opens only if it now has payments; a response without an Order
                            // goes to check-in handling.
                            if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                                if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                                    FormManager.show(new PaymentsScreen());
                                }
                            } else {
                                FormManager.handleCheckInResponse(response, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }
        }
    }

    @Override
    protected void laidOut() {
        super.laidOut();
        if (scrollPos != 0) {
            order.getTable().getSelnotoScrollable().setScrollY(scrollPos);
            Log.p("LAID OUT SCROLL: " + scrollPos);
            scrollPos = 0;
        }
    }

    @Override
    public void itemAdded(Item item) {
        Container box = new Container(new BorderLayout());
        PlainButton label = new PlainButton((item.getName() + " added").toUpperCase());
        Label x = new Label(Utilities.getIcon("cancel", 0xffffff, Configuration.getStatusBarFontSize() * 2));
        label.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));
        label.getAllStyles().setFgColor(0xffffff);
        box.getAllStyles().setBgColor(114774);
        box.getAllStyles().setBgTransparency(220);
        box.getAllStyles().setPadding(margin, margin, margin, margin);
        box.getAllStyles().setPaddingUnit((byte) 0);
        label.getAllStyles().setAlignment(Component.CENTER);
        label.addActionListener(ev -> {
            Timer timer = timers.get(box);
            if (timer != null) {
                timer.cancel();
                timers.remove(box);
            }
            box.remove();
            revalidate();
        });
        box.setLeadComponent(label);
        box.add(BorderLayout.CENTER, label);
        box.add(BorderLayout.EAST, x);
        notificationBox.add(box);
        revalidate();
        Timer timer = new Timer();
        timers.put(box, timer);
        // At most five banners are kept: adding a sixth removes the oldest (child 0) and cancels
        // its timer. This works because timers and notificationBox hold the same boxes.
        if (timers.size() > 5) {
            Container toRemove = (Container)notificationBox.getComponentAt(0);
            toRemove.remove();
            timers.get(toRemove).cancel();
            timers.remove(toRemove);
        }
        
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the removal is moved onto the EDT.
                Display.getInstance().callSerially(() -> {
                    box.remove();
                    timers.remove(box);
                    revalidate();
                    timer.cancel();
                });
            }
        }, 5000);
    }

    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order orderObj) {
        if (FormManager.getCheckedOutOrder() != null &&
                orderObj != null && orderObj.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xd5305a);
                close.setEnabled(true);
            } else {
                close.setBgColor(Utilities.FONT_COLOR);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
            // The total button shows for any updated order when SHOW_TOTAL_BUTTON is set, or for
            // updated quick sales when QS_SHOW_TOTAL_BUTTON is set; the quick-sale cash buttons
            // are disabled while it shows.
            boolean showTotalButton = (Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") ||
                (Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON") && orderObj.isQuickSale())) && FormManager.getCheckedOutOrder().isUpdated();
            order.showTotalButton(showTotalButton);

            if (orderObj.isQuickSale()) {
                updateQSButtons(!showTotalButton);
            }

            order.setOrder(orderObj);
            order.refreshForm();
            order.setOrder(orderObj);
            order.refreshForm();
            // An open selection-properties panel is rebuilt from the current selected rows, or
            // replaced by the menu when no rows are selected.
            if (right != null && right instanceof ModifySelectionProperties) {
                ArrayList<Table.RowInfo> selectedRows = order.getTable().getSelectedRows();
                if (selectedRows.size() > 0 && FormManager.getCheckedOutOrder() != null) {
                    if (FormManager.getCheckedOutOrder() != null) {
                        setRight(new ModifySelectionProperties(selectedRows, getScreenSize()));
                    }
                } else {
                    setRight(new Menu(getScreenSize(), getRightHeight()));
                }
            }
        }
    }

    @Override
    protected int getRightWidth() {
        return getScreenSize();
    }

    /**
     * Uses the smaller of the display width and height, so the panel size does not change with
     * orientation; for example, 1080x1920 with a 16 px margin gives (1080 - 32) * 0.92 = 964.
     */
    public static int getScreenSize() {
        return (int)((Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) - (Utilities.getMargin() * 2)) * ORDER_PERCENT);
    }
}
