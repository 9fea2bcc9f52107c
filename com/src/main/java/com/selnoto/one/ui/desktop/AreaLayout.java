/*
 * Draws a store's floor plan on a scaled canvas, overlays the open orders fetched from the server,
 * and turns taps on the canvas into opening, creating, moving, placing or clearing orders. The
 * constructor builds the button bar and then calls getAreas, which loads the enabled areas and
 * builds one filter button per area. It then calls getOrderList, which refills the per-area maps
 * orderMap and floatingOrders that layoutPaint reads for the area chosen by the shared areaIndex.
 * Taps are divided by the scale factors back into stored layout coordinates before getLocation and
 * getOrderInfo hit-test them. initComponent starts a Timer that drives the blink of uncleared
 * orders and the session logout countdown, pointer and key events restart that countdown, and
 * deinitialize cancels the timer.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Form;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.one.ui.AreaLayoutAdapter;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrdersTable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Queue;
import com.selnoto.one.ui.SessionTimeoutComponent;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.util.Point;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AreaLayout extends AreaLayoutAdapter implements ActionListener, KeyEventListener, EventMessageListener, SessionTimeoutComponent {
    /**
     * Static, so it is shared by every instance: a newly built layout opens on the last chosen
     * area unless createFilters finds a match for the area passed in, or resets the index to 0
     * when it is past the end of the list.
     */
    private static int areaIndex = 0;

    /**
     * The configured scale is a percentage, so 150 becomes 1.5: stored coordinates are multiplied
     * by it when drawing, and tap coordinates are divided by it in click.
     */
    private final double scaleX = Configuration.getTableLayoutScaleX() / 100.0;
    private final double scaleY = Configuration.getTableLayoutScaleY() / 100.0;
    /**
     * Floating bubble size already in screen pixels for drawing; getOrderInfo instead uses the
     * unscaled configured sizes because it works in layout coordinates.
     */
    private final int floatingOrderWidth = (int)(Configuration.getFloatingOrderWidth() * scaleX);
    private final int floatingOrderHeight = (int)(Configuration.getFloatingOrderHeight() * scaleY);
    private final int margin = Utilities.getMargin();
    private final ArrayList<Area> areas = new ArrayList<>();
    /**
     * Area id, then unscaled floating point, then the orders stacked at that point; cleared and
     * rebuilt on every refreshOrders call.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders = new HashMap<>();
    /**
     * Area id, then table location, then the orders on that table; refreshOrders only adds
     * locations it can find in the loaded areas.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap = new HashMap<>();
    private ResourceBundle bundle = ResourceBundle.getInstance();
    /**
     * Overwritten by getOrderList and by the move request in moveOrder.
     */
    private ResponseEventMessage response = new ResponseEventMessage();
    private Container filters = new Container(new com.codename1.ui.layouts.BoxLayout(BoxLayout.Y_AXIS));
    /**
     * Flipped once a second by the blink task while uncleared orders exist; when true, layoutPaint
     * passes an uncleared order's fill color through Utilities.manipulateColor, so the spot
     * alternates between two colors.
     */
    private boolean unclearedBlink = false;

    private Container canvas;

    private SelnotoButton.Group buttonGroup;
    private SelnotoButton.Group filterGroup;
    private SelnotoButton newFloatingButton;
    private SelnotoButton moveButton;
    private boolean timerListenersActive;

    private LogoutTask logoutTask;
    /**
     * User returned by FormManager.isGranted("MOVE_ORDER") and sent with the move request; null
     * means move mode has not been authorized yet.
     */
    private User moveForcedBy;

    private boolean inOrder;
    private boolean hasUncleared;
    /**
     * Order picked in move mode and waiting for a drop target; layoutPaint compares it by
     * reference to decide where to draw selection handles.
     */
    private OrderInfo selectedOrder;

    public AreaLayout() {
        this(null);
    }

    public AreaLayout(Area area) {
        this(area, false);
    }
    
    public AreaLayout(boolean inOrder) {
        this(null, inOrder);
    }

    /**
     * With inOrder true, the layout is used to pick a spot for the order in progress, so it shows
     * only a cancel button and no greeting. The canvas must exist before getAreas and getOrderList
     * run, because updateSelectedArea styles it and refreshOrders repaints it.
     */
    public AreaLayout(Area area, boolean inOrder) {
        super(new BorderLayout());
        setName("AREA_LAYOUT");
        ResourceBundle resource = ResourceBundle.getInstance();
        Container right = new Container(new BorderLayout());

        newFloatingButton = new SelnotoButton.Builder().
                setText(resource.getString("NEW_FLOATING_ORDER").toUpperCase()).
                setBgColor(0x48c0b9).
                setIcon("floating").
                build();
        moveButton = new SelnotoButton.Builder().
                setText(resource.getString("MOVE").toUpperCase()).
                setBgColor(0x0890c7).
                setIcon("move").
                build();

        SelnotoButton logoutButton = SelnotoButton.Builder.cancel().
                addActionListener(ev -> FormManager.logout()).
                setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase()).
                setIcon("logout").
                build();

        SelnotoButton messageButton = new SelnotoButton.Builder().
                setText(resource.getString("MESSAGES").toUpperCase())
                .setFontColor(Utilities.FONT_COLOR).
                setBgColor(0xf2f2f2).setIcon("message").build();

        SelnotoButton queueButton = new SelnotoButton.Builder().
                setText(resource.getString("QUEUE").toUpperCase()).
                setFontColor(Utilities.FONT_COLOR).
                setBgColor(0xf2f2f2).
                setIcon("queue").build();

        SelnotoButton ordersButton = new SelnotoButton.Builder().
                setText(resource.getString("ORDERS").toUpperCase()).
                setBgColor(0x0890c7).
                setIcon("refresh").
                build();

        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        ButtonBar buttonBar = new ButtonBar(buttons);
        buttons.add(logoutButton);
        buttons.add(ordersButton);
        buttons.add(messageButton);
        // The queue button is added only when the MODULE_TIME_ATTENDANCE store parameter parses as
        // true and the current user has the VIEW_HOSTESS_GUIDE grant.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE"))) {
            if (Manager.getUser().isGranted("VIEW_HOSTESS_GUIDE")) {
                buttons.add(queueButton);
            }
        }
        buttons.add(moveButton);
        buttons.add(newFloatingButton);
        buttonBar.setButtons(buttons);

        this.inOrder = inOrder;
        buttonBar.setPaging(false);

        getAllStyles().setMargin(10, 10, 6,  10);
        // Overriding paint means this container draws nothing of its own; the whole floor plan
        // comes from layoutPaint.
        canvas = new Container() {
            @Override
            public void paint(Graphics g) {
                layoutPaint(g);
            }
        };
        queueButton.addActionListener((event) -> {
            Queue.show();
        });

        messageButton.addActionListener((event) -> {
            MessageItemBox.show();
        });

        ordersButton.addActionListener((event) -> {
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.home();
        });
        
        // The group lets only one of the floating and move modes be selected at a time; being
        // deselectable, a second tap returns to the default mode, where a tap opens an order.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);
        // Selecting move first checks the MOVE_ORDER grant; selectMove clears the selection when
        // no user is authorized.
        moveButton.addActionListener(ev -> selectMove());
         
        buttonBar.getAllStyles().setMarginTop(10);

        canvas.setFocusable(true);
        canvas.setGrabsPointerEvents(true);
        // Pointer coordinates are absolute, so the canvas position is subtracted before click
        // runs; taps are ignored while the layout is not attached to a form.
        canvas.addPointerReleasedListener((event) -> {
            if (getComponentForm() != null) {
                click(event.getX() - canvas.getAbsoluteX() - canvas.getX(), event.getY() - canvas.getAbsoluteY() - canvas.getY());
            }
        });

        // Areas must load before orders, because refreshOrders resolves each order's location
        // against the loaded areas.
        getAreas(area);
        getOrderList();
        
        right.add(BorderLayout.CENTER, canvas);
        if (!inOrder) {
            Display.displayGreeting();
            add(BorderLayout.SOUTH, buttonBar);
        } else {
            SelnotoButton cancel = SelnotoButton.Builder.cancel().
                    addActionListener((ev) -> FormManager.orderScreen()).
                    build();
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        }
        add(BorderLayout.CENTER, right);
        add(BorderLayout.WEST, filters);
        revalidate();
    }

    /**
     * Does nothing with no areas, since areaIndex would point nowhere. Coordinates are divided by
     * the scale, e.g. a tap at 300 with scale 1.5 becomes 200. Mode priority: in-order placement,
     * then a one-shot floating order (its selection is cleared afterwards), then move (it stays
     * selected until a drop succeeds), otherwise open.
     */
    private void click(int x, int y) {
        if (areas.isEmpty()) {
            return;
        }
        x = (int)(x / scaleX);
        y = (int)(y / scaleY);
        if (inOrder) { // update mode
            updateOrder(x, y);
        } else if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == newFloatingButton) {
            newFloatingOrder(x, y);
            buttonGroup.clearSelected(false);
        } else if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == moveButton) {
            moveOrder(x, y);
        } else {
            openOrder(x, y);
        }
    }
    
    /**
     * Keeps only areas that are not disabled and have at least one location. Any exception,
     * including one from building the filters, is logged, and areas keeps whatever was added
     * before it.
     */
    private void getAreas(Area area) {
        areas.clear();
        try {
            Enumeration e  = Manager.getStore().getAreas();
            while(e.hasMoreElements()) {
                Area a = (Area)e.nextElement();
                if (!a.isDisabled() && a.getLocationCount() != 0) {
                    areas.add(a);
                }
            }
            createFilters(area);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Restarts the adapter's refresh task before fetching. A response that is not a MappableMap
     * leaves the current maps and drawing unchanged.
     */
    @Override
    protected void getOrderList()  {
        startRefreshTask();
        try {
            response = FormManager.WSSERVICE.getRequest("/ui/order/areaLayout");
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableMap) {
                MappableMap mappableMap = (MappableMap)mappable;
                ArrayList<OrderInfo> orderList = (ArrayList<OrderInfo>) mappableMap.getMap().get("orders");
                refreshOrders(orderList);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Linear search over every loaded area; the break only ends the inner loop. Returns null when
     * the area is not loaded or has no location with that id.
     */
    private AreaLocation getAreaLocation(long areaId, long locationId) {
        AreaLocation location = null;
        for(Area area : areas) {
            if (area.getId() == areaId) {
                for(AreaLocation l : area.getLocations()) {
                    if (l.getId() == locationId) {
                        location = l;
                        break;
                    }
                }
            }
        }
        return location;
    }

    /**
     * Rebuilds both maps from scratch. Orders without an area are ignored. Floating coordinates
     * take precedence over a table location, and orders whose location is not among the loaded
     * areas are dropped. hasUncleared is recomputed here, but the blink task is only scheduled in
     * initComponent.
     */
    private void refreshOrders(ArrayList<OrderInfo> orderList) {
        floatingOrders.clear();
        orderMap.clear();
        hasUncleared = false;
        for(OrderInfo order : orderList) {
            if (!hasUncleared && order.isUncleared() ) {
                hasUncleared = true;
            }
            if (order.getArea() != null) {
                if (order.getFloatingLocationX() != null && order.getFloatingLocationY() != null) {
                    HashMap<Point, ArrayList<OrderInfo>> areaFloatingOrders = floatingOrders.get(order.getArea());
                    // Orders are grouped under a Point key built from their integer floating
                    // coordinates, so the drawing shows one bubble per key with an order count.
                    Point point = new Point(order.getFloatingLocationX().intValue(), order.getFloatingLocationY().intValue());
                    if (areaFloatingOrders != null) {
                        ArrayList<OrderInfo> orders = areaFloatingOrders.get(point);
                        if (orders == null) {
                            orders = new ArrayList<OrderInfo>();
                            areaFloatingOrders.put(point, orders);
                        }
                        orders.add(order);
                    } else {
                        ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
                        areaFloatingOrders = new HashMap<Point, ArrayList<OrderInfo>>();
                        orders.add(order);
                        areaFloatingOrders.put(point, orders);
                        floatingOrders.put(order.getArea(), areaFloatingOrders);
                    }
                } else if (order.getAreaLocation() != null) {
                    AreaLocation location = getAreaLocation(order.getArea(), order.getAreaLocation());
                    if (location != null) {
                        HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(order.getArea());
                        if (areaOrders != null) {
                            ArrayList<OrderInfo> orders = areaOrders.get(location);
                            if (orders == null) {
                                orders = new ArrayList<OrderInfo>();
                                areaOrders.put(location, orders);
                            }
                            orders.add(order);
                        } else {
                            ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
                            areaOrders = new HashMap<AreaLocation, ArrayList<OrderInfo>>();
                            orders.add(order);
                            areaOrders.put(location, orders);
                            orderMap.put(order.getArea(), areaOrders);
                        }
                    }
                }
            }
        }
        canvas.repaint();
    }
    
    /**
     * Asks for the MOVE_ORDER grant again when no user has authorized the move yet, or when the
     * current one still holds the grant. A null result leaves move mode.
     */
    private void selectMove() {
        if (moveForcedBy == null || moveForcedBy.isGranted("MOVE_ORDER")) {
            moveForcedBy = FormManager.isGranted("MOVE_ORDER");
            if (moveForcedBy == null) {
                buttonGroup.clearSelected(false);
            }
        }
    }
    
    /**
     * Adds the filter buttons in the same order as areas, so a button's index in filters matches
     * its area's index. The passed area is matched by id, and the index is clamped because the
     * area list may have shrunk since the last load.
     */
    private void createFilters(Area area) {
        filters.removeAll();
        filterGroup = new SelnotoButton.Group();
        for(Area a : areas) {
            SelnotoButton filter = new SelnotoButton.Builder().
                    setText(a.getName()).
                    setBgColor(0x0890c7).
                    build();
            // Each filter switches the shared areaIndex and repaints; the order maps already hold
            // every area, so no reload is needed.
            filter.addActionListener((event) -> {
                areaIndex = areas.indexOf(a);
                updateSelectedArea();
                canvas.repaint();
            });
            filters.add(filter);
            filterGroup.add(filter);
            if (area != null && area.getId() == a.getId()) {
                areaIndex = areas.indexOf(a);
            }
        }
        if (areaIndex >= areas.size()) {
            areaIndex = 0;
        }
        updateSelectedArea();
        filters.revalidate();
    }

    private void updateSelectedArea() {
        // Relies on filters and areas having the same order, which createFilters sets up.
        filterGroup.setSelected((SelnotoButton)filters.getComponentAt(areaIndex));
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(255);
    }

    /**
     * The tap point, already in layout coordinates, becomes the bubble's top-left corner as is; no
     * centering is applied here.
     */
    private void newFloatingOrder(int x, int y) {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(CustomerOrder.TYPE_DINE_IN);
        newOrder.setArea(areas.get(areaIndex).getId());
        newOrder.setFloatingLocationX(x);
        newOrder.setFloatingLocationY(y);
        FormManager.newOrder(newOrder);
    }

    /**
     * Two-step move. With nothing selected, or when the tap hits occupied spots, a picker chooses
     * selectedOrder. With a selection, a tap on an empty spot sends the move, either to the table
     * under the tap or to a floating point.
     */
    private void moveOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        AreaLocation location = getLocation(x, y);
        if (selectedOrder == null || !orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS"), orders);
            if (order != null) {
                selectedOrder = order;
                canvas.repaint();
            }
        } else if (orders.isEmpty()) {
            try {
                if (location != null) {
                    // Path shape: /ui/order/{remoteId}/move/{areaId}/{locationId}, with the
                    // authorizing user passed along.
                    response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);
                } else {
                    // The floating drop point is shifted by half the configured bubble size so the
                    // bubble centers on the click, e.g. a configured width of 80 moves x back by 40.
                    x -= Configuration.getFloatingOrderWidth()/2;
                    y -= Configuration.getFloatingOrderHeight()/2;
                    response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + x + "/" + y, moveForcedBy);
                }
                // Resets the move state so the next move asks for authorization again, then
                // reloads the areas (keeping the current one) and the orders.
                moveForcedBy = null;
                selectedOrder = null;
                buttonGroup.clearSelected(false);
                getAreas(areas.get(areaIndex));
                getOrderList();
                canvas.repaint();
            } catch (Exception e) {
                Log.e(e);
                // On failure the selection is dropped, but the move button stays selected, so the
                // user can pick again.
                selectedOrder = null;
            }
        }
    }

    /**
     * Placement mode for the order in progress. A tap on an uncleared order offers to clear it. A
     * tap on an empty spot assigns the table (also taking its name as the order name) or the
     * floating point, then returns to the order screen. Taps on cleared, occupied spots change
     * nothing.
     */
    private void updateOrder(int x, int y) {
        UpdateOrder updateOrder = new UpdateOrder();
        AreaLocation location = getLocation(x, y);
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS"), orders);
        if (order != null && order.isUncleared()) {
            clearOrder(order);
        } else if (orders.isEmpty()) {
            updateOrder.setArea(areas.get(areaIndex).getId());
            if (location != null) {
                updateOrder.setAreaLocation(location.getId());
                updateOrder.setName(location.getName());
            } else {
                updateOrder.setFloatingLocationX(x);
                updateOrder.setFloatingLocationY(y);
            }
            FormManager.updateOrder(updateOrder);
            FormManager.orderScreen();
        }
    }

    /**
     * Needs the CLEAR_ORDER grant and a yes answer. The clear response carries the updated order
     * list, which refreshes the maps without a separate fetch.
     */
    private void clearOrder(OrderInfo order) {
        if (FormManager.isGranted("CLEAR_ORDER") != null &&
                Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/clear");
                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableMap) {
                    refreshOrders((ArrayList<OrderInfo>)((MappableMap) response.getMappable()).getMap().get("orders"));
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * A tap on occupied spots picks one of the stacked orders: an uncleared one is offered for
     * clearing, any other is checked out and opened. A tap on an empty table creates a dine-in
     * order through a POST checkout. Empty floating space does nothing in this mode.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        if (!orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS"), orders);
            if (order != null && !orders.isEmpty()) {
                if (order.isUncleared()) {
                    clearOrder(order);
                } else {
                    // The processing overlay is removed in finally, so a failed checkout never
                    // leaves it on screen.
                    AsyncModal.showProcessing();
                    try {
                        if (FormManager.checkOutOrder(order.getRemoteId())) {
                            FormManager.orderScreen();
                        }
                    }  catch (Exception e) {
                        Log.e(e);
                    }  finally {
                        AsyncModal.disposeProcessing();
                    }
                }
            }
        } else {
            AreaLocation location = getLocation(x, y);
            if (location != null) {
                NewOrder newOrder = new NewOrder();
                newOrder.setName(location.getName());
                newOrder.setType(CustomerOrder.TYPE_DINE_IN);
                newOrder.setArea(areas.get(areaIndex).getId());
                newOrder.setAreaLocation(location.getId());
                AsyncModal.showProcessing();
                try {
                    ArrayList<Mappable> payload = new ArrayList<Mappable>();
                    payload.add(newOrder);
                    // The new order is sent as a one-element payload list; only an Order response
                    // continues the flow.
                    ResponseEventMessage response = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", payload);
                    if (response != null && response.getMappable() instanceof Order) {
                        Order order = (Order)response.getMappable();
                        FormManager.setOrder(order);
                        // A true result from processOrderPrompts is treated as an error and
                        // cancels the new order.
                        boolean error = FormManager.processOrderPrompts();
                        if (error) {
                            FormManager.cancelOrder();
                        } else {
                            // A null server list means no server prompt is needed and the order
                            // opens. An empty list cancels the order and shows an error
                            // notification. Otherwise a dropdown chooses a server, and a selection
                            // that is not a User cancels the order.
                            ArrayList<User> servers = order.getPromptForServer();
                            if (servers != null) {
                                if (servers.isEmpty()) {
                                    String noWaitStaff = ResourceBundle.getInstance().getString("NO_WAIT_STAFF_AVAILABLE");
                                    FormManager.cancelOrder();
                                    new Notification(ResourceBundle.getInstance().getString("ERROR"), noWaitStaff).show();
                                } else {
                                    SerializableAdapter selection = Dropdown.pickOne(ResourceBundle.getInstance().getString("SERVER"), servers, true);
                                    if (selection instanceof User) {
                                        User server = (User)selection;
                                        UpdateOrder updateOrder = new UpdateOrder();
                                        updateOrder.setServer(server.getId());
                                        // After a server is chosen, the order is written with that
                                        // server, the local order is cancelled, and a fresh layout
                                        // is shown instead of the order screen.
                                        FormManager.updateOrder(updateOrder);
                                        FormManager.writeOrder();
                                        FormManager.cancelOrder();
                                        FormManager.show(new AreaLayout());
                                    } else {
                                        FormManager.cancelOrder();
                                    }
                                }
                            } else {
                                FormManager.orderScreen();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                    // Cancelling is attempted after any failure and has its own try, because
                    // cancelOrder can throw too.
                    try {
                        FormManager.cancelOrder();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

    /**
     * Only locations with seats are hit-tested, and the first match in list order wins. Bounds are
     * strict and ignore the shape's rotation: a location at x 100 with width 50 matches x from 101
     * to 149, but not 100 or 150.
     */
    private AreaLocation getLocation(int x, int y) {
        AreaLocation areaLocation = null;
        for(AreaLocation location : areas.get(areaIndex).getLocations()) {
            if (location.getSeats() > 0) {
                if (x > location.getX() && x < location.getX() + location.getWidth() &&
                        y > location.getY() && y < location.getY() + location.getHeight()) {
                    areaLocation = location;
                    break;
                }
            }
        }
        return areaLocation;
    }
    
    /**
     * Exact name match among seated locations of the current area; a null name throws, because
     * equals is called on it.
     */
    public AreaLocation getLocation(String name) {
        AreaLocation areaLocation = null;
        for(AreaLocation location : areas.get(areaIndex).getLocations()) {
            if (location.getSeats() > 0) {
                if (name.equals(location.getName())) {
                    areaLocation = location;
                    break;
                }
            }
        }
        return areaLocation;
    }

    /**
     * Screen position of a location, e.g. a canvas at absolute x 20, a stored x of 100 and a scale
     * of 1.5 give 170.
     */
    public int getX(AreaLocation areaLocation) {
        return canvas.getAbsoluteX() + (int)(areaLocation.getX() * scaleX);
    }

    public int getY(AreaLocation areaLocation) {
        return canvas.getAbsoluteY() + (int)(areaLocation.getY() * scaleY);
    }
    
    /**
     * Orders on the tapped table come first. Floating bubbles are checked only when that finds
     * nothing, and every bubble covering the point adds its orders. The bubble test uses unscaled
     * sizes: a bubble at 200 with width 80 matches x from 201 to 279. The caller gets a new list,
     * not the stored one.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
        AreaLocation location = getLocation(x, y);
        if (location != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            if (areaOrders != null) {
                ArrayList<OrderInfo> locationOrders = areaOrders.get(location);
                if (locationOrders != null) {
                    orders.addAll(locationOrders);
                }
            }
        }
        if (orders.isEmpty()) {
            HashMap<Point, ArrayList<OrderInfo>> floatingAreaOrders = floatingOrders.get(areas.get(areaIndex).getId());
            if (floatingAreaOrders != null) {
                for (Map.Entry<Point, ArrayList<OrderInfo>> entry: floatingAreaOrders.entrySet()) {
                    Point point = entry.getKey();
                    double xPos = point.getX();
                    double yPos = point.getY();
                    if (x > xPos && x < xPos + Configuration.getFloatingOrderWidth() &&
                            y > yPos && y < yPos + Configuration.getFloatingOrderHeight()) {
                        orders.addAll(entry.getValue());
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Locations are drawn first so that occupied spots paint over them in their order colors.
     * TYPE_RECTANGLE shapes are drawn as rectangles, and any other type as an ellipse.
     */
    private void layoutPaint(Graphics g) { 
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        if (!areas.isEmpty()) {
            for(AreaLocation location : areas.get(areaIndex).getLocations()) {
                int x = (int)(location.getX() * scaleX);
                int y = (int)(location.getY() * scaleY);
                int width = (int)(location.getWidth() * scaleX);
                int height = (int)(location.getHeight() * scaleY);
                if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                } else {
                    drawCircle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }
                if (location.getName() != null) {
                    drawString(g, x, y, width, height, location.getShortName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
            }
            // Occupied spots are drawn a second time over the base shapes, using their order
            // colors.
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floatingAreaOrders = floatingOrders.get(areas.get(areaIndex).getId());
            if (areaOrders != null) {
                for (Map.Entry<AreaLocation, ArrayList<OrderInfo>> entry: areaOrders.entrySet()) {
                    AreaLocation location = entry.getKey();
                    ArrayList<OrderInfo> orders = entry.getValue();
                    // The last order in the stack represents the spot. If it is uncleared, the
                    // first cleared order is used instead, and an all-uncleared stack keeps the
                    // last one.
                    OrderInfo order = orders.get(orders.size()-1);
                    if (order.isUncleared()) {
                        for(OrderInfo o : orders) {
                            if (!o.isUncleared()) {
                                order = o;
                                break;
                            }
                        }
                    }
                    // A missing fill or border color falls back to black.
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0x00000;
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0x00000;
                    int x = (int)(location.getX() * scaleX);
                    int y = (int)(location.getY() * scaleY);
                    int width = (int)(location.getWidth() * scaleX);
                    int height = (int)(location.getHeight() * scaleY);
                    if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    } else {
                        drawCircle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    }
                    // The stack size is passed so the label can show the order count when several
                    // orders share the spot.
                    drawOrderInfo(g, x, y, width, height, order, location.getRGBTextColor(), location.getAreaShape().getAngle(), location.getAreaShape().getType(), orders.size());
                    if (selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }
            }
            if (floatingAreaOrders != null) {
                for (Map.Entry<Point, ArrayList<OrderInfo>> entry: floatingAreaOrders.entrySet()) {
                    ArrayList<OrderInfo> orders = entry.getValue();
                    OrderInfo order = orders.get(orders.size()-1);
                    if (order.isUncleared()) {
                        for(OrderInfo o : orders) {
                            if (!o.isUncleared()) {
                                order = o;
                                break;
                            }
                        }
                    }
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0x00000;
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0x00000;
                    // Bubbles are drawn unrotated at their scaled stored corner with the
                    // pre-scaled bubble size and black text.
                    int x = (int)(order.getFloatingLocationX().intValue() * scaleX);
                    int y = (int)(order.getFloatingLocationY().intValue() * scaleY);
                    int width = floatingOrderWidth;
                    int height = floatingOrderHeight;
                    drawCircle(g, x, y, width, height, fillColor, strokeColor, 0);
                    drawOrderInfo(g, x, y, width, height, order, 0x00000, 0, AreaShape.TYPE_ELLIPSE, orders.size());
                    if (selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }
            }
        }
    }
    
    /**
     * Draws eight 5-pixel squares just outside the box, at the corners and edge midpoints.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        int s = 5;
        g.setColor(0x000000);
        g.fillRect(x - s, y - s, s, s);
        g.fillRect(x + width/2 - s/2, y - s, s, s);
        g.fillRect(x + width, y - s, s, s);
        g.fillRect(x - s, y + height/2 - s/2, s, s);
        g.fillRect(x + width, y + height/2 - s/2, s, s);
        g.fillRect(x  - s, y + height, s, s);
        g.fillRect(x + width/2 - s/2, y + height, s, s);
        g.fillRect(x + width, y + height, s, s);        
    }

    /**
     * TABLE_INFO_VIEW chooses the label. Null or "standard" draws two lines, the name with elapsed
     * time and then the amount with seats. "false" draws only the name. "true" adds the server
     * label on top of those two lines. Any other value draws no text. maxWidth records the right
     * edge of the widest line so the status icon sits beside it.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int width, int height, OrderInfo order, int color, int angle, int shape, int orderNum) {
        String s1, s2, s3;
        String tableInfoView = Manager.getStore().getParam("TABLE_INFO_VIEW");
        // A stack of three orders named T5 shows as "T5 (3)".
        String nameAndNum = orderNum == 1 ? order.getName() : order.getName() + " (" + orderNum + ")";

        int h = font.getHeight();
        int sw1, sw2, sw3;
        int maxWidth = width;

        // degrees to radians
        g.rotateRadians(((float)angle) * 0.017453292f, x + width/2, y + height/2);
        g.setFont(font);
        g.setColor(color);
        if (tableInfoView == null || tableInfoView.equals("standard")) {
            s1 = nameAndNum + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            s2 = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            sw1 = font.stringWidth(s1);
            sw2 = font.stringWidth(s2);
            g.drawString(s1, x + width/2 - sw1/2, y + height/2 - h);
            g.drawString(s2, x + width/2 - sw2/2, y + height/2);
            // With width 100 and a 140-pixel line, maxWidth becomes max(100, 50 + 70) = 120.
            maxWidth = Math.max(maxWidth, width/2 + sw1/2);
            maxWidth = Math.max(maxWidth, width/2 + sw2/2);
        } else if (tableInfoView.equals("false")) {
            s1 = nameAndNum;
            sw1 = font.stringWidth(s1);
            g.drawString(s1, x + width/2 - sw1/2, y + height/2 - h/2);
            maxWidth = Math.max(maxWidth, width/2 + sw1/2);
        } else if (tableInfoView.equals("true")) {
            s1 = order.getServerLabel();
            s2 = nameAndNum + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            s3 = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            sw1 = font.stringWidth(s1);
            sw2 = font.stringWidth(s2);
            sw3 = font.stringWidth(s3);
            g.drawString(s1, x + width/2 - sw1/2, y + height/2 - h/2 - h);
            g.drawString(s2, x + width/2 - sw2/2, y + height/2 - h/2);
            g.drawString(s3, x + width/2 - sw3/2, y + height/2 - h/2 + h);
            maxWidth = Math.max(maxWidth, width/2 + sw1/2);
            maxWidth = Math.max(maxWidth, width/2 + sw2/2);
            maxWidth = Math.max(maxWidth, width/2 + sw3/2);
        }
        // Hold takes precedence over allow-close for the icon choice: red stop or green ok, sized
        // at 1.4 times the font height.
        if (order.isHold() || order.isAllowClose()) {
            // The icon is shifted left by a sixth of the shorter side; on non-ellipse shapes it is
            // also raised by a third.
            int size = Math.min(height, width);
            Image icon = Utilities.getIcon(order.isHold() ? "stop" : "ok", order.isHold() ? 0xd5305a : 0x01c056, Math.round(font.getHeight() * 1.4f));
            if (shape == AreaShape.TYPE_ELLIPSE) {
                g.drawImage(icon, x + maxWidth - size/6, y);
            } else {
                g.drawImage(icon, x + maxWidth - size/6, y - size/3);
            }
        }
        // Undoes the rotation so the shapes drawn next are not rotated.
        g.rotateRadians(-((float)angle) * 0.017453292f, x + width/2, y + height/2);
    }

    private void drawRectangle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {
        // Rotates around the shape's center and undoes it at the end; the same pattern is used in
        // drawCircle and drawString, and the pairs must stay balanced.
        g.rotateRadians(((float)angle) * 0.017453292f, x + width/2, y + height/2);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(strokeColor);
        g.drawRect(x, y, width, height);
        g.rotateRadians(-((float)angle) * 0.017453292f, x + width/2, y + height/2);
    }

    private void drawCircle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {
        g.rotateRadians(((float)angle) * 0.017453292f, x + width/2, y + height/2);
        g.setColor(fillColor);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(x, y, width, height, 0, 360);
        g.rotateRadians(-((float)angle) * 0.017453292f, x + width/2, y + height/2);
    }

    private void drawString(Graphics g, int x, int y, int width, int height, String string, int color, int angle) {
        g.setFont(font);
        g.rotateRadians(((float)angle) * 0.017453292f, x + width/2, y + height/2);
        g.setColor(color);
        int w = font.stringWidth(string);
        int h = font.getHeight();
        g.drawString(string, x + width/2 - w/2, y + height/2 - h/2);
        g.rotateRadians(-((float)angle) * 0.017453292f, x + width/2, y + height/2);
    }

    /**
     * Cancelling the timer stops both the blink task and any pending logout. getComponentForm is
     * used before super.deinitialize, while the layout is still attached.
     */
    @Override
    public void deinitialize() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        getComponentForm().removePointerPressedListener(this);
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }
    
    /**
     * A new Timer is made each time the layout is shown. The blink task runs only if uncleared
     * orders were known at this point, and the session timeout applies only outside placement
     * mode, with a positive configured timeout.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        timer = new Timer();
        if (hasUncleared) {
             timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    com.codename1.ui.Display.getInstance().callSerially(() -> {
                        unclearedBlink = !unclearedBlink;
                        canvas.repaint();
                    });
                }
            }, 1000, 1000);
        }
        if (Configuration.getSessionTimeout() > 0 && !inOrder) {
            startTimer();
            getComponentForm().addPointerPressedListener(this);
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
        }
        revalidate();
    }
    
    
    /**
     * A store change reloads the areas (keeping the current one) and the orders on the UI thread.
     */
    @Override
    public void fireEvent(EventMessage event) {
        super.fireEvent(event);
        if (event.getMappable() instanceof StoreChange) {
            com.codename1.ui.Display.getInstance().callSerially(() -> {
               getAreas(areas.get(areaIndex));
               getOrderList();
            });
        }
    }
    
    /**
     * Logs out on the UI thread when the session countdown expires.
     */
    private class LogoutTask extends TimerTask {
        @Override
        public void run() {
            com.codename1.ui.Display.getInstance().callSerially(() -> {
               FormManager.logout();
            });
        }
    }

    /**
     * Restarts the countdown by cancelling the previous logout task and scheduling a new one. The
     * form is read before callSerially, and the listeners are added only once, as tracked by
     * timerListenersActive.
     */
    @Override
    public void startTimer() {
        if (!inOrder) {
            Form form = getComponentForm();
            com.codename1.ui.Display.getInstance().callSerially(() -> {
                if (timer != null) {
                    try {
                        if (logoutTask != null) {
                            logoutTask.cancel();
                        }
                        logoutTask = new LogoutTask();
                        // The timeout is in seconds, so 300 gives a 300000 ms delay; scheduling on
                        // a cancelled Timer throws, and that is logged.
                        timer.schedule(logoutTask, Configuration.getSessionTimeout() * 1000);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
                if (!timerListenersActive) {
                    form.addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }

    /**
     * Stops the countdown and removes the listeners but keeps the timer, so startTimer can resume
     * later.
     */
    @Override
    public void cancelTimer() {
        if (!inOrder) {
            Form form = getComponentForm();
            com.codename1.ui.Display.getInstance().callSerially(() -> {
                if (timer != null && logoutTask != null) {
                    logoutTask.cancel();
                }
                if (timerListenersActive) {
                    form.removePointerPressedListener(this);
                    KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                    timerListenersActive = false;
                }
            });
        }
    }

    /**
     * Pointer presses on the form arrive here and restart the session countdown, the same way key
     * presses do.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        startTimer();
    }

    @Override
    public void keyCharPressed(char keyChar) {
        startTimer();
    }

    @Override
    public void keyCodePressed(int keyCode) {
        startTimer();
    }    
}
