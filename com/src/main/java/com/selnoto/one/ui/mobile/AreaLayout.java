/*
 * Shows a mobile floor plan of the store's enabled areas and turns taps on it into order actions.
 * It draws each location and the open orders placed either at a location or at a free-floating
 * point. The constructor builds the area filter bar and the button bar, loads the areas, then
 * fetches open orders from the web service. Those orders are indexed by area id into a location
 * map and a floating map, which painting and hit-testing both read. A tap is scaled back to layout
 * coordinates and routed by mode: placing the current order, creating a floating order, moving an
 * order in two taps, or opening or starting an order. A timer toggles a blink flag for uncleared
 * orders, and order or store change events reload the data on the UI thread.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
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
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.desktop.MessageItemBox;
import com.selnoto.one.util.Point;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Area layout screen for mobile devices: draws the store's areas with their locations and open orders.
 */
@SuppressWarnings("unchecked")
public class AreaLayout extends AreaLayoutAdapter implements EventMessageListener {

    /**
     * Static, so the selected area survives when a new AreaLayout is built, for example after the
     * server pick in openOrder. It indexes the areas list and the filter buttons in parallel.
     */
    private static int areaIndex = 0;

    /**
     * The configured scales are percentages, so 150 gives 1.5. Layout coordinates are multiplied
     * by these for drawing, and taps are divided by them.
     */
    private final double scaleX = Configuration.getTableLayoutScaleX() / 100.0;
    private final double scaleY = Configuration.getTableLayoutScaleY() / 100.0;
    /**
     * Floating order size in screen pixels, used only for drawing. Hit-testing compares against
     * the unscaled configured size because taps are already converted to layout coordinates.
     */
    private final int floatingOrderWidth = (int)(Configuration.getFloatingOrderWidth() * scaleX);
    private final int floatingOrderHeight = (int)(Configuration.getFloatingOrderHeight() * scaleY);

    /**
     * Holds only enabled areas with at least one location, in store order. Filter buttons are
     * created in this same order.
     */
    private final ArrayList<Area> areas = new ArrayList();
    /**
     * Maps an area id to a floating point to the orders placed there. refreshOrders rebuilds it.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders = new HashMap();
    /**
     * Maps an area id to a location to the orders seated there. Only locations found in areas are
     * keyed.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap = new HashMap();
    private ResourceBundle bundle = ResourceBundle.getInstance();
    private ResponseEventMessage response = new ResponseEventMessage();

    /**
     * Refilled from the server reply when an order is cleared.
     */
    private final ArrayList<OrderInfo> orderList = new ArrayList();

    private final ButtonBar filters = new ButtonBar();

    private Container canvas;

    /**
     * buttonGroup holds the floating and move mode buttons; filterGroup marks the selected area
     * filter.
     */
    private SelnotoButton.Group buttonGroup, filterGroup;
    private SelnotoButton newFloatingButton, moveButton;
    /**
     * The user returned by the MOVE_ORDER permission check. It is sent along with the move request
     * and reset after a successful move.
     */
    private User moveForcedBy;
    /**
     * True when the screen is opened to place the current order. Taps then set the order's area
     * and location instead of opening orders.
     */
    private boolean inOrder;

    /**
     * The order picked by the first tap of a move. Painting marks it by reference comparison.
     */
    private OrderInfo selectedOrder;

    public AreaLayout() {
        this(null, false);
    }

    public AreaLayout(Area selectedArea) {
        this(selectedArea, false);
    }

    public AreaLayout(boolean inOrder) {
        this(null, inOrder);
    }

    /**
     * Builds the canvas before getAreas and getOrderList run, because both repaint or restyle it.
     * The filter bar goes north; the center holds the canvas with either the button bar or a
     * single cancel button below it.
     */
    public AreaLayout(Area selectedArea, boolean inOrder) {
        super(new BorderLayout());
        
        ResourceBundle resource = ResourceBundle.getInstance();
        Container right = new Container(new BorderLayout());
        newFloatingButton = new SelnotoButton.Builder().setText(resource.getString("NEW_FLOATING_ORDER").toUpperCase()).setBgColor(4767929).setIcon("floating").build();
        moveButton =  new SelnotoButton.Builder().setText(resource.getString("MOVE").toUpperCase()).setBgColor(561351).setIcon("move").build();
        
        SelnotoButton logoutButton = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> logout())
                .setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase())
                .setIcon("logout")
                .build();        
        SelnotoButton messageButton = new SelnotoButton.Builder().setText(resource.getString("MESSAGES").toUpperCase()).setFontColor(Utilities.FONT_COLOR).setBgColor(15921906).setIcon("message").build();
        SelnotoButton queueButton = new SelnotoButton.Builder().setText(resource.getString("QUEUE").toUpperCase()).setFontColor(Utilities.FONT_COLOR).setBgColor(15921906).setIcon("queue").build();
        SelnotoButton ordersButton = new SelnotoButton.Builder().setText(resource.getString("ORDERS").toUpperCase()).setBgColor(561351).setIcon("refresh").build();
        
        SelnotoButton[] buttons = {
            logoutButton, ordersButton, messageButton, queueButton, moveButton, newFloatingButton
        };
        
        ButtonBar buttonBar = new ButtonBar(buttons);
        
        this.inOrder = inOrder;
        buttonBar.setPaging(false);
        getAllStyles().setMargin(Utilities.getMargin(), Utilities.getMargin(), Utilities.getMargin(), Utilities.getMargin());
        
        // Painting is delegated to layoutPaint, so the canvas shows only the plan and no child
        // components.
        canvas = new Container() {
            @Override
            public void paint(Graphics g) {
                layoutPaint(g);
            }
        };
        
        queueButton.addActionListener(ev -> Queue.show());
        messageButton.addActionListener(ev -> MessageItemBox.show());
        ordersButton.addActionListener(ev -> {
            // Switches to regular mode, then goes home once the orientation change is done.
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.doSafelyAfterOrientationChange(true, ev0 -> FormManager.home());
        });
        
        // Being deselectable lets a second tap on the active mode button turn the mode off, so
        // taps fall back to opening orders.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);

        filters.getAllStyles().setMarginBottom(Utilities.getMargin());

        moveButton.addActionListener(ev -> selectMove());

        buttonBar.getAllStyles().setMarginTop(Utilities.getMargin());
        
        // Ignored while the screen is not on a form. Otherwise the pointer position is offset by
        // the canvas position and handed to click.
        canvas.addPointerReleasedListener(ev -> {
            if (getComponentForm() != null) {
                click(ev.getX() - (canvas.getAbsoluteX() + canvas.getX()), ev.getY() - (canvas.getAbsoluteY() + canvas.getY()));
            }
        });
        
        getAreas(selectedArea);
        getOrderList();

        right.add(BorderLayout.CENTER, canvas);        
        // In order mode there is no greeting and no button bar. The only exits are a tap on the
        // plan or cancel, which returns to the order screen.
        if (!inOrder) {
            Display.displayGreeting();
            right.add(BorderLayout.SOUTH, buttonBar);
        } else {
            SelnotoButton cancel = SelnotoButton.Builder.cancel()
                    .addActionListener(ev -> cancel())
                    .build();        
            right.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        }
        
        add(BorderLayout.NORTH, filters);
        add(BorderLayout.CENTER, right);
        
        com.codename1.ui.Display.getInstance().lockOrientation(false);
        revalidate();
    }

    private void logout() {     
        FormManager.doSafelyAfterOrientationChange(true, ev -> FormManager.logout());
    }

    private void cancel() {     
        FormManager.doSafelyAfterOrientationChange(true, ev -> FormManager.orderScreen());
    }

    /**
     * Divides by the scale to get layout coordinates; for scaleX 1.5 a tap at x=300 becomes 200.
     * Modes are checked in order: order placement wins over the mode buttons. The floating mode is
     * one-shot and cleared after use, while the move mode stays selected until a move completes.
     */
    private void click(int x, int y) {
        if (areas.isEmpty()) {
            return;
        }
        x /= scaleX;  
        y /= scaleY;        
        if (inOrder) {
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
     * Reloads the store's areas, skipping disabled ones and ones with no locations, then rebuilds
     * the filter buttons with selectedArea preselected. Any failure is only logged and leaves the
     * list as filled so far.
     */
    private void getAreas(Area selectedArea) {
        areas.clear();
        try {
            Enumeration e = Manager.getStore().getAreas();
            while (e.hasMoreElements()) {
                Area a = (Area)e.nextElement();
                if (a.isDisabled() || a.getLocationCount() == 0) {
                    continue;
                }
                areas.add(a);
            }
            createFilters(selectedArea);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Fetches open orders from the areaLayout endpoint and reindexes them. A reply that is not a
     * map leaves the current orders in place, and errors are only logged.
     */
    protected void getOrderList() {
        startRefreshTask();
        try {
            response = FormManager.WSSERVICE
                    .getRequest("/ui/order/areaLayout");
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableMap) {
                MappableMap mm = (MappableMap)mappable;
                ArrayList<OrderInfo> orders = (ArrayList<OrderInfo>)mm.getMap().get("orders");
                refreshOrders(orders);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Searches only the areas in the areas list. Orders for disabled areas or unknown locations
     * therefore get null and are left out of the map.
     */
    private AreaLocation getAreaLocation(long areaId, long locationId) {
        AreaLocation location = null;
        for (Area area : areas) {
            if (area.getId() == areaId) {
                for (AreaLocation l : area.getLocations()) {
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
     * Set when any returned order is uncleared, even one that is not drawn. initComponent reads it
     * to decide whether to start blinking.
     */
    private boolean hasUncleared; 

    /**
     * Rebuilds both maps from scratch. Orders with no area are dropped, and so are orders with
     * neither floating coordinates nor a location. Floating coordinates take priority, so an order
     * with both is drawn as floating. Orders on the same spot share one list, and painting shows
     * the last one plus the count.
     */
    private void refreshOrders(ArrayList<OrderInfo> orders) {
        floatingOrders.clear();
        orderMap.clear();
        hasUncleared = false;
        for (OrderInfo order: orders) {
            if (!hasUncleared && order.isUncleared()) {
                hasUncleared = true;
            }
            if (order.getArea() == null) {
                continue;
            }
            if(order.getFloatingLocationX() != null && order.getFloatingLocationY() != null) {
                HashMap<Point, ArrayList<OrderInfo>> areaFloatingOrders = floatingOrders.get(order.getArea());
                Point point = new Point(order.getFloatingLocationX().intValue(), order.getFloatingLocationY().intValue());
                if(areaFloatingOrders != null) {
                    ArrayList<OrderInfo> orderList = areaFloatingOrders.get(point);
                    if(orderList == null) {
                        orderList = new ArrayList();
                        areaFloatingOrders.put(point, orderList);
                    }
                    orderList.add(order);
                } else {
                    ArrayList<OrderInfo> orderList = new ArrayList();
                    areaFloatingOrders = new HashMap();
                    orderList.add(order);
                    areaFloatingOrders.put(point, orderList);
                    floatingOrders.put(order.getArea(), areaFloatingOrders);
                }
            } else if (order.getAreaLocation() != null) {
                AreaLocation location = getAreaLocation(order.getArea(), order.getAreaLocation());
                if(location != null) {
                    HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(order.getArea());
                    if(areaOrders != null) {
                        ArrayList<OrderInfo> orderList = areaOrders.get(location);
                        if(orderList == null) {
                            orderList = new ArrayList();
                            areaOrders.put(location, orderList);
                        }
                        orderList.add(order);                  
                    } else {
                        ArrayList<OrderInfo> orderList = new ArrayList();
                        areaOrders = new HashMap();
                        orderList.add(order);
                        areaOrders.put(location, orderList);
                        orderMap.put(order.getArea(), areaOrders);
                    }                   
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Asks for MOVE_ORDER again unless an earlier check returned a user who lacks that right. When
     * the check returns null, the move button is deselected so the mode cannot be entered.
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
     * Creates one filter button per area in list order, and each listener looks up its area's
     * index at tap time. If selectedArea matches no area, the previous static index is kept; it is
     * reset to 0 when it no longer fits the list.
     */
    private void createFilters(Area selectedArea) {
        ArrayList<SelnotoButton> buttons = new ArrayList();
        
        for (Area a : areas) {
            SelnotoButton filter = new SelnotoButton.Builder().setText(a.getName()).setBgColor(561351).build();
            filter.addActionListener(ev-> {
                areaIndex = areas.indexOf(a);
                updateSelectedArea();
                canvas.repaint();
            });
            buttons.add(filter);
            if (selectedArea != null && selectedArea.getId() == a.getId()) {
                areaIndex = areas.indexOf(a);
            }
        }
        
        if (areaIndex >= areas.size()) {
            areaIndex = 0;
        }
        filters.setButtons(buttons);
        filters.setGroup();
        filterGroup = filters.getGroup();
        updateSelectedArea();
        
        filters.revalidate();
    }

    /**
     * Marks the filter button and fills the canvas background with the area's color at full
     * opacity.
     */
    private void updateSelectedArea() {
        filterGroup.setSelected((SelnotoButton)filters.getButtons()[areaIndex]);
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(255);
    }

    /**
     * Starts a dine-in order in the current area at the tapped layout point. If
     * FormManager.newOrder returns false, the orientation lock is released.
     */
    private void newFloatingOrder(int x, int y) {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(CustomerOrder.TYPE_DINE_IN);
        newOrder.setArea(areas.get(areaIndex).getId());
        newOrder.setFloatingLocationX(x);
        newOrder.setFloatingLocationY(y);

        FormManager.doSafelyAfterOrientationChange(true, ev -> {
            if(!FormManager.newOrder(newOrder)) {            
                com.codename1.ui.Display.getInstance().lockOrientation(false);
            }            
        });
    }

    /**
     * A move takes two taps. When no order is held, or the tap hits orders, the user picks one and
     * it becomes selectedOrder. A later tap on an empty spot sends the move to the location under
     * the tap, or else to floating coordinates.
     */
    private void moveOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        AreaLocation location = getLocation(x, y);
        if(selectedOrder == null || !orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS"), orders);
            if(order != null) {
                selectedOrder = order;
                canvas.repaint();
            }
        } else if (orders.isEmpty()) {
            try {
                if(location != null) {
                    response = FormManager.WSSERVICE
                            .getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);
                } else {                    
                    // Centers the floating order on the tap. For example, a tap at x=400 with a
                    // configured width of 100 gives 350.
                    x -= Configuration.getFloatingOrderWidth()/2;
                    y -= Configuration.getFloatingOrderHeight()/2;
                    response = FormManager.WSSERVICE
                            .getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + x + "/" + y, moveForcedBy);
                }
                moveForcedBy = null; // Remove it after used
                selectedOrder = null;
                buttonGroup.clearSelected(false);
                // Reloads with the current area kept selected, so the plan shows the moved order.
                getAreas(areas.get(areaIndex));
                getOrderList();
                canvas.repaint();
                
            } catch (Exception e) {
                // On failure the held order is dropped, but the move mode and moveForcedBy stay,
                // so the user can pick again.
                Log.e(e);
                selectedOrder = null;
            }
        }
    }

    /**
     * Used in order mode. A tap on an uncleared order offers to clear it. A tap on an empty spot
     * records the current area and either the location with its name or the floating point on the
     * current order, then returns to the order screen. A tap on cleared orders does nothing.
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
            FormManager.doSafelyAfterOrientationChange(true, ev -> FormManager.orderScreen());            
        }        
    }

    /**
     * Requires the CLEAR_ORDER permission and a yes answer. On a map reply the order list is
     * replaced with the returned orders; errors are logged.
     */
    private void clearOrder(OrderInfo order) {
        if (FormManager.isGranted("CLEAR_ORDER") != null && Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE
                        .getRequest("/ui/order/" + order.getRemoteId() + "/clear");

                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableMap) {
                    orderList.clear();
                    orderList.addAll((ArrayList<OrderInfo>)((MappableMap)response.getMappable()).getMap().get("orders"));
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }        
    }

    /**
     * On an empty spot that lies inside a location, it checks out a new dine-in order named after
     * that location; an empty spot outside any location does nothing. On a spot with orders, the
     * user picks one: an uncleared order is offered for clearing, and any other is checked out and
     * its order screen opened.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        if(orders.isEmpty()) {
            AreaLocation location = getLocation(x, y);
            if (location != null) {
                NewOrder newOrder = new NewOrder();
                newOrder.setName(location.getName());
                newOrder.setType(CustomerOrder.TYPE_DINE_IN);
                newOrder.setArea(areas.get(areaIndex).getId());
                newOrder.setAreaLocation(location.getId());
                AsyncModal.showProcessing();
                try {
                    ArrayList<Mappable> payload = new ArrayList();
                    payload.add(newOrder);
                    // Posts with a timeout of 5000. A reply that is not an Order shows nothing,
                    // and the processing modal is disposed in finally either way.
                    ResponseEventMessage response = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", payload);
                    if (response != null && response.getMappable() instanceof Order) {
                        Order order = (Order)response.getMappable();
                        FormManager.setOrder(order);
                        FormManager.doSafelyAfterOrientationChange(true, ev -> {                        
                            // Prompts run after the orientation change, and a second deferred step
                            // uses their result to decide whether to cancel.
                            boolean error = FormManager.processOrderPrompts();
        
                            FormManager.doSafelyAfterOrientationChange(false, ev0 -> {     
                                if (error) {
                                    FormManager.cancelOrder();
                                } else {
                                    // A null server list means no server prompt, so the order
                                    // screen opens. An empty list means nobody can be assigned, so
                                    // the order is cancelled with a notice. Otherwise the chosen
                                    // server is written to the order, the local order is dropped
                                    // and a fresh layout is shown.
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
                                                FormManager.updateOrder(updateOrder);
                                                try {
                                                    FormManager.writeOrder();
                                                    FormManager.cancelOrder();
                                                    FormManager.show(new AreaLayout());
                                                } catch (Exception e) {
                                                    Log.e(e);
                                                }
                                            } else {
                                                // Dismissing the server picker cancels the new
                                                // order.
                                                FormManager.cancelOrder();
                                            }
                                        }
                                    } else {
                                        FormManager.doSafelyAfterOrientationChange(true, ev1 -> FormManager.orderScreen());            
                                    }
                                }
                            });
                        });                    
                    }                
                } catch (Exception e) {
                    // Any failure cancels the current order, and a failure while cancelling is
                    // also logged.
                    Log.e(e); 
                    try {
                        FormManager.cancelOrder();                
                    } catch (Exception e1) {
                        Log.e(e1);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }  
            }
        } else {
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS"), orders);
            if (order != null && !orders.isEmpty()) {
                if (order.isUncleared()) {
                    clearOrder(order);
                } else {
                    AsyncModal.showProcessing();
                    try {
                        if(FormManager.checkOutOrder(order.getRemoteId())) {
                            FormManager.doSafelyAfterOrientationChange(true, ev0 -> FormManager.orderScreen());   
                        }
                    } catch (Exception e) {   
                        Log.e(e); 
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                }
            }
        }        
    }

    /**
     * Hit test in layout coordinates on the selected area only, returning the first match in list
     * order. Edges are excluded, and locations with no seats are never hit. For a location at
     * x=100 with width 50, x=120 hits but x=100 and x=150 do not.
     */
    private AreaLocation getLocation(int x, int y) {
        for (AreaLocation location: areas.get(areaIndex).getLocations()) {
            if (location.getSeats() > 0 &&
                x > location.getX() && x < location.getX() + location.getWidth() &&
                y > location.getY() && y < location.getY() + location.getHeight()) {
                return location;
            }
        }
        return null;
    }
    

    /**
     * Orders at the tapped location come first; floating orders are checked only when none are
     * found there, and all overlapping floating spots add their orders. The box uses the unscaled
     * configured size from the stored point, so a point at x=200 with width 100 catches x from 201
     * to 299.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> orders = new ArrayList();
        AreaLocation location = getLocation(x, y);
        if (location != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            if(areaOrders != null) {
                ArrayList<OrderInfo> orderList = areaOrders.get(location);
                if(orderList != null) {
                    orders.addAll(orderList);
                }
            }
        }
        if(orders.isEmpty()) {
            HashMap<Point, ArrayList<OrderInfo>> floatingAreaOrders = floatingOrders.get(areas.get(areaIndex).getId());
            if(floatingAreaOrders != null) {
                for(Map.Entry<Point, ArrayList<OrderInfo>> entry : floatingAreaOrders.entrySet()) {
                    Point point = entry.getKey();
                    double xPos = point.getX();
                    double yPos = point.getY();
                    if(x > xPos && x < xPos + Configuration.getFloatingOrderWidth() && y > yPos && y < yPos + Configuration.getFloatingOrderHeight()) {
                        orders.addAll(entry.getValue());
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Draws every location of the selected area in its own colors with its name. It then redraws
     * occupied locations and floating spots in the colors of the last order in each list, with the
     * order text and selection marks on top.
     */
    private void layoutPaint(Graphics g) {
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        if (!areas.isEmpty()) {
            for (AreaLocation location: areas.get(areaIndex).getLocations()) {
                
                int x = (int)(location.getX() * scaleX);
                int y = (int)(location.getY() * scaleY);
                int width = (int)(location.getWidth() * scaleX);
                int height = (int)(location.getHeight() * scaleY); 

                // anything other than a rectangle is drawn as a circle
                if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                } else {
                    drawCircle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }

                if (location.getName() != null) {
                    drawString(g, x, y, width, height, location.getName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
             }
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floatingAreaOrders = floatingOrders.get(areas.get(areaIndex).getId());
            
            if(areaOrders != null) {
                for (Map.Entry<AreaLocation, ArrayList<OrderInfo>> entry : areaOrders.entrySet()) {
                    AreaLocation location = entry.getKey();
                    ArrayList<OrderInfo> orders = entry.getValue();
                    // Only the last order of a shared spot is drawn. Its count is passed on, so
                    // the name shows "(3)" for three orders.
                    OrderInfo order = orders.get(orders.size()-1);

                    // A missing order color falls back to 0.
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0;
                    // On every other timer tick the fill goes through manipulateColor with factor
                    // 2, so uncleared orders flash.
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2f);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0;

                    int x = (int)(location.getX() * scaleX);
                    int y = (int)(location.getY() * scaleY);
                    int width = (int)(location.getWidth() * scaleX);
                    int height = (int)(location.getHeight() * scaleY);                

                    if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    } else {
                        drawCircle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    }                

                    drawOrderInfo(g, x, y, width, height, order, location.getRGBTextColor(), location.getAreaShape().getAngle(), location.getAreaShape().getType(), orders.size());
                    if (selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }            
            }
            if(floatingAreaOrders != null) {
                for(Map.Entry<Point, ArrayList<OrderInfo>> entry : floatingAreaOrders.entrySet()) {
                    ArrayList<OrderInfo> orders = entry.getValue();
                    OrderInfo order = orders.get(orders.size()-1);

                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0;
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2f);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0;
                    // The stored floating point is scaled, while the size comes from the prescaled
                    // fields.
                    int x = (int)(order.getFloatingLocationX() * scaleX);
                    int y = (int)(order.getFloatingLocationY() * scaleY);
                    int width = floatingOrderWidth;
                    int height = floatingOrderHeight;                                      
                    
                    // FLOATING ORDERS ARE NEVER RECTANGLE, SO USE ONLY drawCircle.
                    drawCircle(g, x, y, width, height, fillColor, strokeColor, 0);
                    // Floating order text is drawn with color 0 and no rotation.
                    drawOrderInfo(g, x, y, width, height, order, 0, 0, AreaShape.TYPE_ELLIPSE, orders.size());
                    if (selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }
            }
        }
    }

    /**
     * Draws eight 5-pixel black squares just outside the box, at the corners and edge midpoints.
     * For x=10 and width 40, the top squares start at 5, 28 and 50.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        int s = 5;
        g.setColor(0x0);
        g.fillRect(x -s, y -s, s, s);
        g.fillRect(x + width/2 -s/2, y -s, s, s);
        g.fillRect(x + width, y -s, s, s);
        g.fillRect(x -s, y + height/2 -s/2, s, s);
        g.fillRect(x + width, y + height/2 -s/2, s, s);
        g.fillRect(x -s, y + height, s, s);
        g.fillRect(x + width/2 -s/2, y + height, s, s);
        g.fillRect(x + width, y + height, s, s);
    }

    /**
     * The text depends on the store's TABLE_INFO_VIEW parameter. Null or "standard" gives the name
     * with elapsed time over the amount and seats, and "false" gives only the centered name.
     * "true" adds the server label above, and any other value draws no text. The rotation is
     * applied around the center and undone at the end.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int width, int height, OrderInfo order, int color, int angle, int shape, int orderNum) {
        
        String tableInfoView = Manager.getStore().getParam("TABLE_INFO_VIEW");
        String s1, s2, s3;
        String nameAndNum = orderNum == 1 ? order.getName() : order.getName() + " (" + orderNum + ")";
        int sw1, sw2, sw3;
        int h = font.getHeight(), maxWidth = width;
        
        // 0.017453292 is pi/180, converting the angle from degrees to radians.
        g.rotateRadians(angle * 0.017453292f, x + width/2, y + height/2);
        
        g.setFont(font);        
        g.setColor(color);
        if(tableInfoView == null || tableInfoView.equals("standard")) {
            s1 = nameAndNum + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            s2 = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            
            sw1 = font.stringWidth(s1);
            sw2 = font.stringWidth(s2);
            
            g.drawString(s1, x + width/2 - sw1/2, y + height/2 - h);
            g.drawString(s2, x + width/2 - sw2/2, y + height/2);
            // maxWidth tracks how far the text reaches right from x, and is at least width. A
            // width of 100 and a 160-pixel line give 50+80=130.
            maxWidth = Math.max(maxWidth, width/2 + sw1/2);
            maxWidth = Math.max(maxWidth, width/2 + sw2/2);
        } else {            
            if (tableInfoView.equals("false")) {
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
        }
        
        // Hold takes priority over allow-close for the icon, which is 1.4 times the font height.
        // It sits right of the widest text less a sixth of the smaller side, and is raised by a
        // third of that side except on ellipses.
        if (order.isHold() || order.isAllowClose()) {
            int size = Math.min(height, width);
            Image icon = Utilities.getIcon(order.isHold() ? "stop" : "ok", order.isHold() ? 13971546 : 114774, Math.round(font.getHeight() * 1.4f)); 

            if (shape == AreaShape.TYPE_ELLIPSE) {
                g.drawImage(icon, x + maxWidth - size/6, y);
            } else {
                g.drawImage(icon, x + maxWidth - size/6, y - size/3);
            }
        }
        
        // Undoing the rotation leaves later drawing unrotated.
        g.rotateRadians(-angle * 0.017453292f, x + width/2, y + height/2);
    }
    
    
    /**
     * Rotates around the box center and reverses it afterwards, so the graphics transform is left
     * as it was.
     */
    private void drawRectangle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {  
        g.rotateRadians(angle * 0.017453292f, x + width/2, y + height/2);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(strokeColor);
        g.drawRect(x, y, width, height);
        g.rotateRadians(-angle * 0.017453292f, x + width/2, y + height/2);
    }

    /**
     * A 360-degree fillArc and drawArc give an ellipse inscribed in the box.
     */
    private void drawCircle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {  
        g.rotateRadians(angle * 0.017453292f, x + width/2, y + height/2);
        g.setColor(fillColor);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(x, y, width, height, 0, 360);
        g.rotateRadians(-angle * 0.017453292f, x + width/2, y + height/2);
    }

    /**
     * Centers the string in the box, rotated around the box center like the shape beneath it.
     */
    private void drawString(Graphics g, int x, int y, int width, int height, String string, int color, int angle) {        
        g.setFont(font);        
        g.rotateRadians(angle * 0.017453292f, x + width/2, y + height/2);
        g.setColor(color);
        int w = font.stringWidth(string);
        int h = font.getHeight();
        
        g.drawString(string, x + width/2 - w/2, y + height/2 - h/2);
        g.rotateRadians(-angle * 0.017453292f, x + width/2, y + height/2);
    }

    /**
     * Flipped every second by the timer task and read by layoutPaint.
     */
    private boolean unclearedBlink = false;

    /**
     * Stops the timer and unregisters the listener, so a removed screen no longer repaints or
     * reloads.
     */
    @Override
    public void deinitialize() {   
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Creates a new timer each time. Blinking starts after one second, but only if hasUncleared is
     * already true at this point, so uncleared orders that arrive later do not start it until the
     * component is initialized again. Also registers for web service events.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        timer = new Timer();
        if (hasUncleared) {
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    unclearedBlink = !unclearedBlink;
                    canvas.repaint();
                }
            }, 1000, 1000);
        }
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    /**
     * Moves the work onto the UI thread with callSerially. OrderChange reloads the orders.
     * StoreChange reloads the areas, keeping the current one selected, and then the orders.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof OrderChange) {
            com.codename1.ui.Display.getInstance().callSerially(() -> getOrderList());
        } else if (event.getMappable() instanceof StoreChange) {
            com.codename1.ui.Display.getInstance().callSerially(() -> {
                getAreas(areas.get(areaIndex));
                getOrderList();
            });
        }
    }
}
