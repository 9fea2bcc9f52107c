/*
 * Shows the checked-out order on the left and a swappable panel on the right, such as a menu,
 * order properties or selection editing, with a slide-in tools menu laid over the order. The
 * constructor builds the order panel, a button grid (3x3 with quick-sale cash buttons, otherwise
 * 2x3), the cancel/send bar and an optional caller ID bar, then calls orderChanged and setRight.
 * initComponent registers this screen for card data and other server messages, and deinitialize
 * unregisters it and stores the scroll position that laidOut restores. Card swipes go to a server
 * auto-process endpoint, and quick-sale cash buttons go through payCash and process to a sale
 * endpoint. Order changes from FormManager come back through orderChanged to refresh buttons and
 * the right panel.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.Printer;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AssignDriver;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Charity;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.KitchenInstructions;
import com.selnoto.one.ui.ModifySelectionProperties;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.OrderScreenAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PayAmount;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.PromptSendPay;
import com.selnoto.one.ui.PromptTabClose;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class displays the current order and the selected menu.
 * 
 */
public class OrderScreen extends OrderScreenAdapter implements FormManager.OrderListener, EventMessageListener {
    private static final Resources RES = Resources.getGlobalResources();
    
    /**
     * Static, so the scroll position carries from one OrderScreen to the next. deinitialize stores
     * it and laidOut applies it once, then resets it to 0. Zero means there is nothing to restore.
     */
    private static int scrollPos = 0;
        
    /**
     * Cached once per instance and used for outer margins, width and height arithmetic, and side
     * menu spacing.
     */
    private final int margin = Utilities.getMargin();
    private long nextUpDue;
    /**
     * The component now in the CENTER of rightContainer; setRight removes it before adding the
     * replacement.
     */
    private Component right;
    /**
     * Stays null unless the caller ID conditions in the constructor hold; getRightHeight subtracts
     * its height only when it is present.
     */
    private CallerIdBar callerIdBar;
    /**
     * LayeredLayout lets the side menu, once added, stack on top of orderContainer instead of
     * beside it.
     */
    private Container leftContainer = new Container(new LayeredLayout());
    private Container rightContainer = new Container(new BorderLayout());
    private Container orderContainer = new Container(new BorderLayout());
    private Container sideMenu;
    /**
     * One column of tool buttons and dividers, refilled by updateSideMenu each time the side menu
     * opens.
     */
    private Container buttonContainer = new Container(new GridLayout(1));
    /**
     * Holds one button per order type; updateSideMenu replaces its buttons and its selection
     * group.
     */
    private ButtonBar buttonBar = new ButtonBar();
    
    private SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
    private SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();
    
    /**
     * The full and next-up quick-sale buttons start with only the currency symbol; updateQSButtons
     * swaps in the formatted amounts when a positive balance exists.
     */
    private SelnotoButton fullCashQS = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL")).addActionListener(ev -> fullQS()).build();
    private SelnotoButton nextUpCashQS = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL")).addActionListener(ev -> nextUpQS()).build();
    private SelnotoButton customCashQS = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ORDER_MENU_PAY_CASH").toUpperCase()).addActionListener(ev -> customCashQS()).build();
    
    private SelnotoButton pay = new SelnotoButton.Builder().setIcon("pay").setText(ResourceBundle.getInstance().getString("PAY").toUpperCase()).addActionListener(ev -> pay()).build();
    private SelnotoButton close = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).addActionListener(ev -> close()).build();
    /**
     * Each press builds a fresh Menu sized to the current right-panel width and height.
     */
    private SelnotoButton menu = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).addActionListener(ev -> setRight(new Menu(getRightWidth(), getRightHeight()))).build();
    private SelnotoButton print = SelnotoButton.Builder.print().setBgColor(0x0890c7).addActionListener(ev -> print()).build();
    private SelnotoButton send = SelnotoButton.Builder.send().addActionListener(ev -> send()).build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> cancel()).build();
    /**
     * Selection group for the three buttons: setRight marks the menu button when a Menu is shown
     * and clears the selection otherwise.
     */
    private SelnotoButton.Group group = new SelnotoButton.Group(menu, send, cancel);
    
    public OrderScreen() {
        // Sizes the Menu before this(...) can reach instance methods, so it repeats the arithmetic
        // of getRightWidth and getRightHeight without a caller ID bar. For example, a 1280 px
        // display, 10 px margin and 60 split give (1280-30)*40/100 = 500 px wide.
        this(new Menu(Math.round((Display.getInstance().getDisplayWidth() - (Utilities.getMargin()*3))*(100-Configuration.getSplitPanePos())/100f), Utilities.getDisplayHeight(false)-StatusBar.getStatusBarHeight(false)-(Utilities.getMargin()*2)));
    }
    
    /**
     * Instantiates a new form which displays the order and the given right component.
     * 
     * @param right
     */
    public OrderScreen(Container right) {
        // The split position is the left pane's percentage and the margin is the gap between
        // panes.
        super(new SplitLayout(Configuration.getSplitPanePos(), Utilities.getMargin()));
        
        // Built here and filled by initSideMenu, but only added to leftContainer by openSideMenu.
        sideMenu = new Container(new LayeredLayout());
        
        Container buttons = new Container();
        
        ButtonBar cancelSend = new ButtonBar(cancel, send);
	PlainButton sideMenuButton = new PlainButton(Utilities.getIcon("menu", Utilities.FONT_COLOR, Configuration.getOrderDetailFontSize() * 3.5f));
        
        // Left share of the width after three margins; for example, (1280-30)*60/100 = 750 px with
        // a 60 split. This assigns the inherited order field.
        int orderWidth = Math.round((Display.getInstance().getDisplayWidth() - (margin*3))*Configuration.getSplitPanePos()/100f);
        order = new Order(orderWidth, FormManager.getCheckedOutOrder());
        
	sideMenuButton.setName("ORDER_SIDE_MENU");
        getAllStyles().setMargin(margin, margin, margin, margin);
        
	// Quick-sale orders get an extra middle row with the full, next-up and custom cash buttons
	// between the navigation row and the close/print/pay row.
	if (FormManager.getCheckedOutOrder().isQuickSale()) {
            buttons.setLayout(new GridLayout(3, 3));
            buttons.addAll(scrollUp, menu, scrollDown, fullCashQS, nextUpCashQS, customCashQS, close, print, pay);        
	} else {
            buttons.setLayout(new GridLayout(2, 3));   
            buttons.addAll(scrollUp, menu, scrollDown, close, print, pay);        
	}   
	
        cancelSend.getAllStyles().setMarginTop(margin);

        sideMenuButton.addActionListener(ev -> openSideMenu());
        
        order.showSwitchPricingButton(true);
        // The order table drives these two scroll buttons that sit in the grid.
        order.setScrollButtons(scrollUp, scrollDown);
        // Clicking the order title replaces the right panel with OrderProperties, which also
        // clears row selection in setRight.
        order.setTitleClickAction(ev -> setRight(new OrderProperties()));
        // No side menu button for TYPE_REFUND orders.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() != CustomerOrder.TYPE_REFUND) {
            order.setTopLeft(sideMenuButton);
        }
        order.setButtons(buttons);
        // Row selection and cell events from the table come back to this screen through the
        // listener types of the adapter.
        order.getTable().setSelectListener(this);
        order.getTable().setCellListener(this);
        
        orderContainer.add(BorderLayout.CENTER, order);
        orderContainer.add(BorderLayout.SOUTH, cancelSend);

        leftContainer.add(orderContainer);
        
        initSideMenu();
        
        // The caller ID bar needs a loaded store, non-empty CALLER_ID_TERMINAL_ID and
        // CALLER_ID_CONNECTION_TYPE params, and the TS_CALLER_ID_MONITOR flag; the line count
        // defaults to 4.
        if (Manager.getStore() != null && Manager.getStore().isLoaded() && 
            Manager.getStore().getParam("CALLER_ID_TERMINAL_ID") != null && !Manager.getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty() &&
            Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE") != null && !Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE").isEmpty() &&
            Configuration.getBooleanParam("TS_CALLER_ID_MONITOR")) {
            
            callerIdBar = new CallerIdBar(Configuration.getIntegerParam("CALLER_ID_LINES", 4));
            callerIdBar.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            callerIdBar.getAllStyles().setMargin(margin, 0, 0, 0);
            rightContainer.add(BorderLayout.SOUTH, callerIdBar);
            // A Menu passed in was sized without the bar, so its height is pinned to
            // getRightHeight, which now subtracts the bar's height and a margin.
            if (right instanceof Menu) {
                ((Menu)right).setFixedHeight(getRightHeight());
            }
        }
        
        addAll(leftContainer, rightContainer);
        
        // Runs before the right panel is set, so the close button, total button and quick-sale
        // amounts reflect the order from the start.
        orderChanged(FormManager.getCheckedOutOrder());
        setRight(right);
        // Sets the same right component again on the event dispatch thread, after a task on
        // FormManager.THREAD; setRight removes the current component before re-adding it.
        FormManager.THREAD.run(() -> Display.getInstance().callSerially(() -> setRight(right)));
    }
    
    @Override
    protected int getRightWidth() {
        // Right share of the width after three margins, matching the default constructor; for
        // example, (1280-30)*(100-60)/100 = 500 px.
        return Math.round((Display.getInstance().getDisplayWidth() - (margin*3))*(100-Configuration.getSplitPanePos())/100f);
    }
    
    @Override
    protected int getRightHeight() {
	// Example: an 800 px display with a 40 px status bar, a 60 px caller bar and a 10 px margin
	// gives 800-40-(60+10)-20 = 670 px.
	int remainingHeight = Utilities.getDisplayHeight(false)-StatusBar.getStatusBarHeight(false);
        if (callerIdBar != null) {
            remainingHeight -= callerIdBar.getPreferredH() + margin;
        }
        return remainingHeight-(margin*2);
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // While shown, the card reader is in credit mode, PaymentCardData messages are routed to
        // this screen's fireEvent by class name, and barcodes are read as items.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // Saved before the listeners are removed, so the next OrderScreen shown restores the table
        // scroll in laidOut.
        scrollPos = order.getTable().getSelnotoScrollable().getScrollY();
        // Unregistering here keeps a hidden screen from receiving card swipes or search results.
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }
    
    @Override
    public void fireEvent(EventMessage event) {
        // Card data may start an automatic credit payment; a map message carrying a "root" list is
        // turned into search items.
        if(event.getMappable() instanceof PaymentCardData) {
            PaymentCardData paymentCardData = (PaymentCardData)event.getMappable();
            Store store = Manager.getStore();
            // Auto processing needs all three: the terminal setting, store support for
            // PAYMENT_CREDIT or PAYMENT_EXT_CREDIT, and a payment terminal that does not itself
            // handle PAYMENT_CREDIT.
            if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) && 
                    (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) && 
                    !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {

                // The prompt and modals below run on the event dispatch thread through
                // callSerially.
                Display.getInstance().callSerially(() -> {
                    boolean process = true;
                    if (Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                        Numpad numpad = new Numpad();
                        numpad.setMin(4);
                        numpad.setMax(4);
                        String last4 = Numpad.getNumberStr(ResourceBundle.getInstance().getString("LAST_4_DIGITS"), numpad);
                        // The entry must match the last four characters of the masked number; for
                        // example, "****1234" needs "1234". A cancelled, empty or different entry
                        // stops processing and asks for another swipe.
                        if (last4 == null || last4.isEmpty() || !last4.equals(paymentCardData.getMaskedNumber().substring(paymentCardData.getMaskedNumber().length() - 4))) {
                            process = false;
                            new Notification(ResourceBundle.getInstance().getString("CARD_READER"), ResourceBundle.getInstance().getString("SWIPE_AGAIN")).show();
                        }
                    }

                    if (process) {
                        // Order change handling stays off during the request and is turned back on
                        // in finally, even if an exception occurs.
                        FormManager.setHandleOrderChange(false);
                        AsyncModal.showProcessing();
                        try {
                            String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess";
                            ResponseEventMessage response = FormManager.WSSERVICE.postRequest(endpoint, paymentCardData);
                            boolean done = false;
                            // Each response is handled once. done goes back to false only when the
                            // server asks about closing a tab and the user answers, in which case
                            // the request is re-posted with "tabClose" set to "tab" or "close".
                            // Cancelling that prompt or any other failure ends the loop.
                            while (!done && response != null) {
                                done = true;
                                Mappable mappable = response.getMappable();
                                if (mappable instanceof Status) {
                                    Status status = (Status)mappable;
                                    if (status.isSuccess()) {
                                        // On success the response may carry print work and a
                                        // message to show. If it holds an Order, that order
                                        // replaces the checked-out one and the payments screen
                                        // opens when any payments exist; otherwise the check-in
                                        // response handler takes over.
                                        Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                                        if (status.getMessage() != null) {
                                            new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                        }
                                        if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                                            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                                                FormManager.show(new OrderPayments());
                                            }
                                        } else {
                                            FormManager.handleCheckInResponse(response, true);
                                        }
                                    } else {
                                        // On failure the status payload is checked for a map that
                                        // asks for the tab-close prompt.
                                        mappable = status.getStatus();
                                        if (mappable instanceof MappableMap) {
                                            MappableMap mappableMap = (MappableMap)mappable;
                                            Map responseMap = mappableMap.getMap();
                                            if (responseMap.get("promptForTabClose") != null) {
                                                Boolean isTab = PromptTabClose.show();
                                                if (isTab != null) {
                                                    if (isTab) {
                                                        responseMap.put("tabClose", "tab");
                                                    } else {
                                                        responseMap.put("tabClose", "close");
                                                    }
                                                    response = FormManager.WSSERVICE.postRequest(endpoint, paymentCardData, mappableMap);
                                                    done = false;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Errors are logged only; the finally block still re-enables order
                            // change handling and closes the processing modal.
                            Log.e(e);
                        } finally {
                            FormManager.setHandleOrderChange(true);
                            AsyncModal.disposeProcessing();
                        }
                    }
                });
            }
        } else if(event.getMappable() instanceof MappableMap) {
            Map map = ((MappableMap)event.getMappable()).getMap();

            // A missing or empty "root" list is ignored.
            List list = (List)map.get("root");
            if (list != null && !list.isEmpty()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                List<Mappable> mappables = ObjectMapper.generateMappables(factory, list);
                // Only the first mapped object's type is checked; the list is copied and handed to
                // addSearchItem on the event dispatch thread.
                if (!mappables.isEmpty() && mappables.get(0) instanceof SearchItem) {
                    Display.getInstance().callSerially(() -> addSearchItem(new ArrayList(mappables)));
                }
            }
        }
    }
    
    /**
     * Called from an order type button with its type id. Delivery covers delivery, online
     * delivery, catering and online catering; dine-in counts only when the table layout module is
     * on and the store has an area layout.
     */
    private void updateOrderType(Integer type) {
        int currentType = FormManager.getCheckedOutOrder().getType();
        
        boolean delivery = type.intValue() == CustomerOrder.TYPE_DELIVERY || type.intValue() == CustomerOrder.TYPE_ONLINE_DELIVERY || type.intValue() == CustomerOrder.TYPE_CATERING || type.intValue() == CustomerOrder.TYPE_ONLINE_CATERING;
        boolean dineIn = type.intValue() == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout();
        
        // When switching to delivery or dine-in, the side menu is removed at once without
        // animation, because a customer search, map or area layout follows. Any other case uses
        // the animated close.
        if (type.intValue() != currentType && (delivery || dineIn)) {
            if (leftContainer.contains(sideMenu)) {
                sideMenu.setWidth(0);
                leftContainer.removeComponent(sideMenu);
                leftContainer.revalidate();                
            }
        } else {
            closeSideMenu();
        }
        
        // Nothing is sent when the chosen type equals the current one.
        if (type.intValue() != currentType) {
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setType(type);
            FormManager.updateOrder(updateOrder);
            // invokeAndBlock with callSeriallyAndWait runs the follow-up dialogs on the event
            // dispatch thread while this call waits for them.
            Display.getInstance().invokeAndBlock(() -> {
                Display.getInstance().callSeriallyAndWait(() -> {
                    if (delivery) {
                        Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                        // A delivery order needs a customer, so one is searched for when the order
                        // has none. The map with the delivery charge is shown only if
                        // GOOGLE_API_KEY is set.
                        if (customer == null) {
                            customer = SearchCustomer.show().getCustomer();
                        }
                        if (customer != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                            GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
                        }

                        // If no customer is obtained, the same UpdateOrder is sent again with the
                        // previous type, which undoes the change.
                        if (customer == null) {
                            updateOrder.setType(currentType);
                            FormManager.updateOrder(updateOrder);
                        }
                    } else if (dineIn) {
                        // Dine-in opens the area layout so a table can be picked.
                        FormManager.show(new AreaLayout(true));
                    }
                });
            });
        }    
    }
    
    /**
     * Builds a blue panel with the "TOOLS" title, the order type bar and the tool button column. A
     * close button aligned right is layered over them inside sideMenu.
     */
    private void initSideMenu() {
        Container sideMenuContainer = new Container(new BorderLayout());
        Container titleBox = new Container(BoxLayout.y());
        
        Font titleFont = Utilities.font(Configuration.getLargeFontSize(), "MainLight");
        // The icon size is at least the minimum button height, or half the title font height if
        // that is larger.
        PlainButton closeButton = new PlainButton(Utilities.getIcon("cancel", 0xffffff, Math.max(Configuration.getMinButtonHeight(), (int)(titleFont.getHeight()*0.5f))));
        Label title = new Label("TOOLS");
        
        sideMenu.getAllStyles().setBgColor(0x0890c7);
        sideMenu.getAllStyles().setBgTransparency(255);
        sideMenu.getAllStyles().setPadding(margin, margin, margin, margin);
        
        closeButton.addActionListener(ev -> closeSideMenu());

	// Pads the close button up to the minimum touch height; for example, a 48 px minimum and 40 px
	// preferred height add 8 px of left and bottom padding.
	if (closeButton.getPreferredH() < Configuration.getMinButtonHeight()) {
	    closeButton.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - closeButton.getPreferredH());
	    closeButton.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - closeButton.getPreferredH());
	}
 	   
        title.getAllStyles().setFgColor(0xffffff);    
        title.getAllStyles().setFont(titleFont);
        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setMarginBottom(margin);
        
        titleBox.add(title);
        
        buttonBar.getAllStyles().setMarginBottom(margin*2);
        titleBox.add(buttonBar);
        
        buttonContainer.getAllStyles().setMarginBottom(margin*2);
        
        sideMenuContainer.add(BorderLayout.NORTH, titleBox);
        sideMenuContainer.add(BorderLayout.CENTER, buttonContainer);
        
        sideMenu.addAll(sideMenuContainer, FlowLayout.encloseRight(closeButton));
    }
    
    /**
     * Fetches the tools menu for the checked-out order with a blocking GET and rebuilds the order
     * type bar and the tool buttons from the returned map. Any exception, such as a non-numeric
     * type key, is logged and leaves the rest unbuilt.
     */
    private void updateSideMenu() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/toolsMenu");
            if (response != null) {
                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableMap) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map map = ((MappableMap)mappable).getMap();
                    
                    if (map.get("orderTypes") != null) {
                        // Keys are type ids as strings and values are labels; the LinkedHashMap
                        // keeps the order in which the source map iterates them.
                        LinkedHashMap<String, String> orderTypes = new LinkedHashMap<>((Map)(map.get("orderTypes")));
                        ArrayList<SelnotoButton> buttons = new ArrayList<>();
                        int orderType = FormManager.getCheckedOutOrder().getType();
                        SelnotoButton sameType = null;
                        Font font = Utilities.font(Configuration.getSystemButtonFontSize()*0.7f);
                        for (Map.Entry<String, String> entry : orderTypes.entrySet()) {
                            int typeId = Integer.valueOf(entry.getKey()).intValue();
                            String typeLabel = entry.getValue();
                            SelnotoButton button = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(0x0890c7)
                                    .setText(typeLabel).setIcon(Order.getOrderTypeIconUrl(typeId)).setTextPosition(BOTTOM)
                                    .setFont(font).addActionListener(ev -> updateOrderType(typeId)).build();
                            buttons.add(button);
                            // The button for the order's current type becomes the selected one in
                            // the new group.
                            if (typeId == orderType) {
                                sameType = button;
                            }
                        }
                        buttonBar.setButtons(buttons);
                        // setGroup must follow setButtons so the group covers the new buttons
                        // before selection and styling are applied.
                        buttonBar.setGroup();
                        if (sameType != null) {
                            buttonBar.getGroup().setSelected(sameType);
                        }
                        buttonBar.getGroup().setSelectStyle(0xffffff, 0x005a98);
                    }

                    if (map.get("menu") != null) {
                        ArrayList<Map> maps = (ArrayList<Map>)map.get("menu");

                        if (getComponentForm() != null) {
                            getComponentForm().repaint();
                        }
                        // Cleared only when a "menu" list arrives, so the old tool buttons stay
                        // otherwise.
                        buttonContainer.removeAll();

                        for (Map menuMap : maps) {
                            // Each map becomes a Button model whose label, disabled flag, action
                            // and request URL drive the on-screen button.
                            Button buttonObj = factory.create(Button.class, menuMap);

                            com.codename1.ui.Button button = new com.codename1.ui.Button(buttonObj.getLabel());
                            button.getAllStyles().setFgColor(0xffffff);
                            button.getAllStyles().setFont(Utilities.font(Configuration.getSystemButtonFontSize()));

                            // Full opacity keeps disabled tools as readable as enabled ones.
                            button.getDisabledStyle().setOpacity(100);
                            button.setEnabled(!buttonObj.isDisabled());

                            button.addActionListener(ev -> processButton(buttonObj));

                            button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

                            button.getAllStyles().setPaddingTop(margin*2);
                            button.getAllStyles().setPaddingBottom(margin*2);

                            buttonContainer.add(button);

                            // Adds a divider between entries but not after the last. indexOf
                            // returns the first equal map, so a repeated equal entry is positioned
                            // by its first occurrence.
                            if (maps.indexOf(menuMap) < maps.size() - 1) {
                                Divider divider = new Divider(24, margin/4);
                                divider.getAllStyles().setMargin(0, 0, 0, 0);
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
     * Reloads the server menu on every open, then adds the panel only if it is not already shown,
     * sized to the left container's height and animated in over 250 ms.
     */
    private void openSideMenu() {
        if (sideMenu == null) {
            initSideMenu();
        }
        
        updateSideMenu();
        
        if(!leftContainer.contains(sideMenu)) {
            sideMenu.setHeight(leftContainer.getHeight());
            sideMenu.setFocusable(true);
            leftContainer.add(sideMenu);
            leftContainer.animateLayout(250);
            // Lays out the order type buttons again after updateSideMenu may have replaced them.
            buttonBar.layoutContainer();
        }   
    }
    
    private void closeSideMenu() {
        if (leftContainer.contains(sideMenu)) {
            // Zero width before the 250 ms unlayout animation; the panel is removed in the
            // completion callback, not at once.
            sideMenu.setWidth(0);
            leftContainer.animateUnlayout(250, 255, () -> {
                leftContainer.removeComponent(sideMenu);
            });
        }
    }
    
    @Override
    protected void setRight(Component right) {
        if (this.right != null) {
            rightContainer.removeComponent(this.right);
        }
        this.right = right;            
        rightContainer.add(BorderLayout.CENTER, right);
        if (right instanceof Menu) {
            group.setSelected(menu);
        } else {
            group.clearSelected(false);
        }
        if (right instanceof Menu || right instanceof OrderProperties) {
            order.getTable().clearAllSelectedRows();
        }
        revalidate();
    }
    
    private void split() {
        // Runs only when the SPLIT permission check returns non-null; the split screen is shown
        // only if building it reported no error.
        if (FormManager.isGranted("SPLIT") != null) {
            AsyncModal.showProcessing();
            try {
                OrderSplit orderSplit = new OrderSplit(order.getOrder());
                if (!orderSplit.isError()) {
                    FormManager.show(orderSplit);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    /**
     * Removes the side menu at once, then dispatches the tool by its action string on the event
     * dispatch thread. Unknown actions do nothing.
     */
    private void processButton(Button button) {
        if (leftContainer.contains(sideMenu)) {
            sideMenu.setWidth(0);
            leftContainer.removeComponent(sideMenu);
            leftContainer.revalidate();
        }
        Display.getInstance().invokeAndBlock(() -> {
            Display.getInstance().callSerially(() -> {
                switch (button.getAction()) {
                    case "ORDER_MENU_SPLIT":
                        split();
                        break;
                    case "ORDER_MENU_MERGE":
                        merge();
                        break;
                    case "ORDER_MENU_PRINT_BY_SEATS":
                        printBySeats();
                        break;
                    case "ORDER_MENU_RE_PRINT_LAST":
                        // Reprint posts to the URL carried by the tool button's request message.
                        reprintLast(button);
                        break;
                    case "ORDER_MENU_TRANSFER":
                        transfer();
                        break;
                    case "ORDER_MENU_NEW_ORDER":
                        newOrder();
                        break;
                    case "ASSIGN_DRIVER":
                        AssignDriver.show(FormManager.getCheckedOutOrder().getRemoteId(), FormManager.getCheckedOutOrder().getDriver());
                        break;
                    case "SEARCH_ITEM_BAR_CODE":
                        searchBarCode();
                        break;
                    case "SEARCH_ITEM_NAME":
                        searchName();
                        break;
                    case "MAIN_MENU_GIFT":
                        Gift.show();
                        break;
                    case "MAIN_MENU_DEPOSITS":
                        Deposits.show();
                        break;
                    case "KITCHEN_INSTRUCTIONS":
                        KitchenInstructions.show();
                        break;
                    case "DONATION":
                        Charity.show();
                        break;
                    default:
			break;
                }
            });
        });
    }
    
    /**
     * Returns false when the user cancels the printer choice, when the response is neither Status
     * nor MappableBoolean, or when any exception occurs, including a null response.
     */
    public boolean reprintLast(Button button) {
        boolean success = false;
        
        try {
            OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), (String)null);

            boolean process = true;
            
	    // Requests that payments be included in the reprint.
	    orderPrint.setPayments(true);
            // When the server offers printers to choose from, the chosen printer's connection type
            // and URL go into the request; dismissing the choice skips the request.
            if (orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer)Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), orderPrint.getPromptForPrinter());
                if (printer != null) {
                    orderPrint.setPrinterConnType(printer.getConnType());
                    orderPrint.setPrinterUrl(printer.getConnURL());
                } else {
                    process = false;
                }
            }

            if (process) {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest(button.getRequestEventMessage().getUrl(), orderPrint);
                if (response.getMappable() instanceof Status) {
                    success = ((Status)response.getMappable()).isSuccess();
                } else if (response.getMappable() instanceof MappableBoolean) {
                    success = ((MappableBoolean)response.getMappable()).getValue();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        
        return success;
    }
    
    private void print() {
	// The button shows as selected only while printOrder runs.
	print.setSelected(true);
	FormManager.printOrder(FormManager.getCheckedOutOrder());
	print.setSelected(false);
    }
    
    private void cancel() {
        // Asks for confirmation only when CANCEL_ORDER_CONFIRM is set and the order has unsaved
        // updates; answering no keeps the order. Otherwise a non-null order is cancelled straight
        // away.
        if (FormManager.getCheckedOutOrder() != null && !(Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) && 
	        FormManager.getCheckedOutOrder().isUpdated() && !Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"), 
                ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM")))) {
            
            AsyncModal.showProcessing();
            try {
                if (FormManager.cancelOrder()) {
                    // The home screen is shown only when the cancel succeeded.
                    FormManager.home();
                }
            } finally {
                AsyncModal.disposeProcessing();
            }            
        }
    }

    @Override
    protected void addSearchItem(ArrayList<SearchItem> items) {
        // Several matches open a chooser and one match is used directly; an empty list would throw
        // here, but fireEvent passes only non-empty lists.
        SearchItem item = (items.size() > 1) ? SearchItems.show(items) : items.get(0);
        Selection selection = Utilities.getSearchItemSelection(item);
        // After a valid new selection, the right panel becomes a Menu opened to the item's menu
        // and section.
        if (selection != null && Utilities.newSelection(selection)) {
            Menu menu = new Menu(getRightWidth(), getRightHeight());
            menu.openToItem(item.getMenuId(), item.getSectionId());
            setRight(menu);
        }
    }
    
    protected void send() {
        AsyncModal.showProcessing();
        try {
            // With QS_SEND_PROMPT_SEND_PAY on a quick-sale order, the user chooses send or pay,
            // and dismissing the prompt does nothing. All other orders are checked in directly.
            if (FormManager.getCheckedOutOrder().isQuickSale() && Configuration.getBooleanParam("QS_SEND_PROMPT_SEND_PAY")) {
                Boolean isSend = PromptSendPay.show();
                if (isSend != null) {
                    if (isSend) {
                        FormManager.checkInOrder();
                    } else {
                        pay();
                    }
                }
            } else {
                FormManager.checkInOrder();
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void pay() {
        AsyncModal.showProcessing();
        try {
            // Future orders go on to payment even when writing fails. The donation prompt can stop
            // the flow, and after a donation the order is written again unless it is a future
            // order.
            if (FormManager.writeOrder() || FormManager.getCheckedOutOrder().isFutureOrder()) {
                boolean process = true;
                
                if (FormManager.getCheckedOutOrder().isPromptForDonation()) {
                    process = Charity.show();
                    if (process && !FormManager.getCheckedOutOrder().isFutureOrder()) {
			process = FormManager.writeOrder();                        
		    }
                }

                if (process) {
	            // An order that already has payments shows the payments list; otherwise a new
	            // payment screen opens.
	            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
        	        FormManager.show(new OrderPayments());
	            } else {
        	        FormManager.show(new OrderPayment());
	            }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private long getBalanceDue() {
        long balanceDue = 0l;
        // With dual pricing, the cash-only flag picks the cash or credit balance; otherwise the
        // single balance is used.
        if (FormManager.getCheckedOutOrder().isModuleDualPrice()) {
            balanceDue =  FormManager.getCheckedOutOrder().isCashOnly() ? 
                    FormManager.getCheckedOutOrder().getBalanceDueCash() :
                    FormManager.getCheckedOutOrder().getBalanceDueCredit();
        } else {
            balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
        }
        return balanceDue;
    }
    
    private long getNextUp() {
        // Rounds up to the next multiple of 100 in the balance's units: 1234 gives 1300, 1200
        // stays 1200 and 0 stays 0. Integer division truncates toward zero, so -50 also gives 0.
        return ((getBalanceDue() + 99l)/100l)*100l;
    }
    
    private void updateQSButtons(boolean enabled) {
        // Enabling is only requested from orderChanged when no total button shows, and it still
        // needs a positive balance. Disabled buttons fall back to the currency symbol.
        if (enabled) {
            long balanceDue = getBalanceDue();
            
            enabled = balanceDue > 0;
            
            fullCashQS.setText(Utilities.formatCurrency(balanceDue));
            nextUpCashQS.setText(Utilities.formatCurrency(getNextUp()));
	} else {
	    fullCashQS.setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
            nextUpCashQS.setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        }
        
        fullCashQS.setEnabled(enabled);
        nextUpCashQS.setEnabled(enabled);
        customCashQS.setEnabled(enabled);
    }
    
    /**
     * Asks about a donation first, then for an amount that starts at the balance due; cancelling
     * either step does nothing.
     */
    private void customCashQS() {
        boolean process = true;
        if (FormManager.getCheckedOutOrder().isPromptForDonation()) {
            process = Charity.show();                        
        }
        if (process) {
            Long amount = PayAmount.show(getBalanceDue());
            if (amount != null) {
                payCash(amount);
            }
        }
    }
    
    private void nextUpQS() {
        boolean process = true;
        if (FormManager.getCheckedOutOrder().isPromptForDonation()) {
            process = Charity.show();                        
        }
        if (process) {
            payCash(getNextUp());
        }
    }
    
    private void fullQS() {
        boolean process = true;
        if (FormManager.getCheckedOutOrder().isPromptForDonation()) {
            process = Charity.show();                        
        }
        if (process) {
            payCash(getBalanceDue());
        }
    }
    
    /**
     * Splits the cash tendered into subtotal and gratuity using the order's plain balance. With
     * balance 1500, gratuity 300 and none paid, subTotalDue is 1200: tendering 2000 gives 1200 and
     * 300, tendering 1000 gives 1000 and no gratuity, and tendering 1300 gives 1200 and 100. A
     * zero amount does nothing.
     */
    private void payCash(long amount) {
        if (amount != 0l) {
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
            } else if (subTotalDue > amount) {
                newPaymentInfo.setSubTotal(amount);
            } else {
                newPaymentInfo.setSubTotal(subTotalDue);
                newPaymentInfo.setGratuity(amount - subTotalDue);
            }
            
            // Order change handling is off while the order is written and the sale is posted, and
            // is always turned back on in finally.
            FormManager.setHandleOrderChange(false);
            
            AsyncModal.showProcessing();
            try {
                // The sale is posted only after the order is saved.
                if (FormManager.writeOrder()) {
                    process(newPaymentInfo);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }            
        }
    }
    
    /**
     * Posts a cash sale and handles success the same way as card auto-processing. On failure the
     * status map can ask for a cash drawer; the picked drawer is set on the same payment info and
     * the sale is posted again from the pick callback.
     */
    private void process(NewPaymentInfo newPaymentInfo) throws Exception {
        ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", newPaymentInfo);
        
        if (response != null && response.getMappable() instanceof Status) {
            Status status = (Status)response.getMappable();
            if (status.isSuccess()) {
                Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                if (status.getMessage() != null) {
                    new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                }
                if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                    if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                        FormManager.show(new OrderPayments());
                    }
                } else {
                    FormManager.handleCheckInResponse(response, true);
                }
            } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap) { 
                Map<String, String> map = ((MappableMap)status.getStatus()).getMap();
                if (map.get("promptForCashDrawer") != null) {
                    ArrayList<Map> list = (ArrayList<Map>)((MappableMap)status.getStatus()).getMap().get("promptForCashDrawer");
                    Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWER"), ResourceBundle.getInstance().getString("NAME"), (item) -> {
                         try {
                             MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                             CashDrawer cashDrawer = factory.create(CashDrawer.class, (Map)item);
                             newPaymentInfo.setCashDrawer(cashDrawer);
                             process(newPaymentInfo);
                         } catch (Exception e) {
                             Log.e(e);
                         }
                    }, list);
                }
            }
        }
    }

    @Override
    protected void laidOut() {
        super.laidOut();
        // Applies a position saved by the previous OrderScreen once, after layout gives the table
        // its size.
        if (scrollPos != 0) {
            order.getTable().getSelnotoScrollable().setScrollY(scrollPos);
            scrollPos = 0;
        }
    }

    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order orderObj) {
        // Ignores changes to any order other than the checked-out one, matched by remote id.
        if (FormManager.getCheckedOutOrder() != null && orderObj != null && orderObj.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            // A close message turns the close button red and always enables it; otherwise the
            // order's allow-close flag decides.
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xd5305a);
                close.setEnabled(true);
            } else {
                close.setBgColor(Utilities.FONT_COLOR);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
            // && binds before ||, so either SHOW_TOTAL_BUTTON or QS_SHOW_TOTAL_BUTTON on a
            // quick-sale order turns it on, and in both cases the order must have unsaved updates.
            boolean showTotalButton = (Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") || Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON") && orderObj.isQuickSale()) && FormManager.getCheckedOutOrder().isUpdated();
            order.showTotalButton(showTotalButton);
            if (orderObj.isQuickSale()) {
                // Quick-sale cash buttons stay disabled while the total button is shown.
                updateQSButtons(!showTotalButton);
            }            
            order.setOrder(orderObj);
            order.refreshForm();
            // A selection editor is rebuilt from the currently selected rows after the refresh, or
            // replaced by a Menu when no rows remain selected.
            if (right != null && right instanceof ModifySelectionProperties) {
                ArrayList<Table.RowInfo> selectedRows = order.getTable().getSelectedRows();
                if (selectedRows.size() > 0 && FormManager.getCheckedOutOrder() != null) {
                    setRight(new ModifySelectionProperties(selectedRows, getRightWidth()));
                } else {
                    setRight(new Menu(getRightWidth(), getRightHeight()));
                }
            }
        }
    }
}
