/*
 * Shows the store's seating areas as a floor plan turned a quarter turn for a portrait screen,
 * draws each table and floating order on a canvas, and turns taps into order actions. Areas come
 * from the store and orders from the "/ui/order/areaLayout" request. refreshOrders indexes the
 * orders by area id and then by table or floating point, and both painting and hit testing read
 * those maps for the area at areaIndex. Layout coordinates are scaled by the configured
 * percentages and rotated with rotatePos, and taps are mapped back with rotateBack. Order and
 * store change events re-fetch the data on the UI thread.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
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
import com.selnoto.one.util.Point;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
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

public class AreaLayoutPortrait extends AreaLayoutAdapter implements EventMessageListener {
    /**
     * The configured scale is a percentage, so 150 gives 1.5. Every stored layout coordinate and
     * size is multiplied by it before drawing or hit testing, and divided by it when a tap is
     * turned back into a stored position.
     */
    private final double scaleX = Configuration.getTableLayoutScaleX() / 100.0;
    private final double scaleY = Configuration.getTableLayoutScaleY() / 100.0;
    /**
     * Floating order sizes in screen pixels. The configured values stay in stored units, and
     * moveOrder uses those unscaled values for centering.
     */
    private final int floatingOrderWidth = (int)(Configuration.getFloatingOrderWidth() * scaleX);
    private final int floatingOrderHeight = (int)(Configuration.getFloatingOrderHeight() * scaleY);
    private final int margin = com.selnoto.one.ui.Utilities.getMargin();
    /**
     * Enabled areas with at least one location, in store order. areaIndex indexes into this list
     * and into the filter buttons, which are built in the same order.
     */
    private final ArrayList<Area> areas = new ArrayList();
    
    /**
     * Static, so the selected area carries over to the next instance of this view. createFilters
     * resets it to 0 when it is past the end of the new list.
     */
    private static int areaIndex = 0;
        
    /**
     * Maps area id, then stored floating position, to the orders placed there. It is rebuilt from
     * scratch by refreshOrders.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders = new HashMap();
    /**
     * Maps area id, then table, to the orders seated there. The table keys are the AreaLocation
     * objects held in areas, as found by getAreaLocation.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap = new HashMap();
    
    private ResourceBundle bundle = ResourceBundle.getInstance();

    private Container canvas;
    private SelnotoButton.Group buttonGroup;
    private SelnotoButton.Group filterGroup;
    /**
     * Last reply from the web service; each request reassigns it.
     */
    private ResponseEventMessage response = new ResponseEventMessage(); 
    private SelnotoButton newFloatingButton;
    private SelnotoButton moveButton;
    /**
     * User returned by the MOVE_ORDER grant check, sent along with the move request. It is null
     * when no move is authorized.
     */
    private User moveForcedBy;
    /**
     * True when the view is shown from inside an order, so a tap assigns that order a place
     * instead of opening one.
     */
    private boolean inOrder;
    /**
     * Set by refreshOrders when any order is uncleared. initComponent starts the blink timer only
     * when this is true.
     */
    private boolean hasUncleared;

    /**
     * Pivot for the quarter turn. margin is declared above, so it is already set when this
     * initializer runs. Example: a display width of 720 and a margin of 10 give 700.
     */
    private int canvasWidth = (Display.getInstance().getDisplayWidth() - margin * 2);
    private OrderInfo selectedOrder;

    private final ArrayList<OrderInfo> orderList = new ArrayList<>();
    private final ButtonBar filters = new ButtonBar();
    /**
     * Flipped each second by the timer. While it is true, uncleared orders are painted with their
     * fill color passed through manipulateColor.
     */
    private boolean unclearedBlink = false;
    
    /**
     * Constructors without an area keep the area selected by the previous instance, since
     * areaIndex is static.
     */
    public AreaLayoutPortrait() {
        this(null, false);
    }
    
    public AreaLayoutPortrait(Area area) {
        this(area, false);
    }

    public AreaLayoutPortrait(boolean inOrder) {
        this(null, inOrder);
    }

    /**
     * Builds the filter bar on top and the canvas in the middle. Below goes either the action
     * buttons or a single cancel button. It then loads areas and orders.
     */
    public AreaLayoutPortrait(Area area, boolean inOrder) {
        super(new BorderLayout());
        ResourceBundle resource = ResourceBundle.getInstance();
        Container right = new Container(new BorderLayout());
        newFloatingButton = new SelnotoButton.Builder().setText(resource.getString("NEW_FLOATING_ORDER").toUpperCase()).setBgColor(0x48C0B9).setIcon("floating").build();
        moveButton = new SelnotoButton.Builder().setText(resource.getString("MOVE").toUpperCase()).setBgColor(0x0890C7).setIcon("move").build();
        SelnotoButton logoutButton = SelnotoButton.Builder.cancel().addActionListener(ev -> logout()).setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase()).setIcon("logout").build();
        SelnotoButton messageButton = new SelnotoButton.Builder().setText(resource.getString("MESSAGES").toUpperCase()).setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR).setBgColor(0xF2F2F2).setIcon("message").build();
        SelnotoButton queueButton = new SelnotoButton.Builder().setText(resource.getString("QUEUE").toUpperCase()).setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR).setBgColor(0xF2F2F2).setIcon("queue").build();
        SelnotoButton ordersButton = new SelnotoButton.Builder().setText(resource.getString("ORDERS").toUpperCase()).setBgColor(0x0890C7).setIcon("refresh").build();

        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        ButtonBar buttonBar = new ButtonBar();
        buttons.add(logoutButton);
        buttons.add(ordersButton);
        buttons.add(messageButton);
        // The queue button is offered only when the time attendance module is on and the user may
        // view the hostess guide.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE")) 
                && Manager.getUser().isGranted("VIEW_HOSTESS_GUIDE")) {
            buttons.add(queueButton);
        }
        buttons.add(moveButton);
        buttons.add(newFloatingButton);
        buttonBar.setButtons(buttons);
        
        this.inOrder = inOrder;
        setSafeArea(true);
        buttonBar.setRows(2);
        filters.setRows(2);
        buttonBar.setFixedWidth(canvasWidth);
        filters.setFixedWidth(canvasWidth);
        this.getAllStyles().setMargin(margin, margin, margin, margin);
        // All drawing of the floor plan happens in layoutPaint, so repaint() on this container
        // redraws from the current maps.
        canvas = new Container() {             
            @Override
            public void paint(Graphics g) {
                layoutPaint(g);
            }            
        };
        queueButton.addActionListener(event -> Queue.show());
        messageButton.addActionListener(event -> Availability86.show(false));
        ordersButton.addActionListener(event -> {
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.home();            
        });        
                        
        // Only new floating order and move form an exclusive, deselectable mode group; the other
        // buttons act at once.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);        
        filters.getAllStyles().setMarginBottom(margin);
        moveButton.addActionListener(ev -> selectMove());
        buttonBar.getAllStyles().setMarginTop(margin);
        // Converts the release position to canvas-local pixels. Taps that arrive while the view is
        // not on a form are ignored.
        canvas.addPointerReleasedListener(event -> {
            if(getComponentForm() != null) {
                click(event.getX() - canvas.getAbsoluteX() - canvas.getX(), 
                    event.getY() - canvas.getAbsoluteY() - canvas.getY());
            }
        });
        // Areas must be loaded before orders. refreshOrders resolves each order's table through
        // getAreaLocation, which searches areas, and it leaves out orders whose table is not
        // found.
        getAreas(area);
        getOrderList();   
        right.add(BorderLayout.CENTER, canvas);
        // Inside an order, the greeting and the action bar are replaced by a cancel button that
        // returns to the order screen.
        if(!inOrder) {
            com.selnoto.touchscreen.Display.displayGreeting();
            right.add(BorderLayout.SOUTH, buttonBar);
        } else {
            SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> cancel()).build();
            right.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        }
        this.add(BorderLayout.NORTH, filters);        
        this.add(BorderLayout.CENTER, right);
        this.revalidate();
    }
    
    private void logout() {
        FormManager.logout();
    }
    
    private void cancel() {
        FormManager.orderScreen();
    }
    
    /**
     * Dispatches a tap by mode. Inside an order it assigns a place. With new floating selected it
     * places one order and leaves the mode. With move selected the mode stays on across the two
     * taps of a move. Otherwise it opens or starts an order. With no areas it returns early,
     * because every branch indexes areas.
     */
    private void click(int x, int y) {
        if(areas.isEmpty()) {
            return;
        }
        if(inOrder) {
            updateOrder(x, y);
        } else if(buttonGroup.getSelected() != null && buttonGroup.getSelected() == newFloatingButton) {
            newFloatingOrder(x, y);
            buttonGroup.clearSelected(false);
        } else if(buttonGroup.getSelected() != null && buttonGroup.getSelected() == moveButton) {
            moveOrder(x, y);
        } else {
           openOrder(x, y);    
        }
    }
    
    /**
     * Reloads the area list, skipping disabled areas and areas without locations. It then rebuilds
     * the filter buttons so that the given area stays selected when found. Any failure is only
     * logged, which can leave areas empty.
     */
    private void getAreas(Area area) {
        areas.clear();
        try {
            Enumeration e = Manager.getStore().getAreas();
            while (e.hasMoreElements()) {
                Area candidate = (Area)e.nextElement();
                if(!candidate.isDisabled() && candidate.getLocationCount() != 0) {
                    areas.add(candidate);
                }
            }  
            createFilters(area);
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Restarts the refresh task, then fetches all orders. The reply is used only when it is a map,
     * and its "orders" entry is handed to refreshOrders. On an error the failure is logged and the
     * old maps stay.
     */
    @Override
    protected void getOrderList() {
        startRefreshTask();            
        try {
            response = FormManager.WSSERVICE.getRequest("/ui/order/areaLayout");
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableMap) {
                MappableMap mappableMap = (MappableMap)mappable;                    
                ArrayList<OrderInfo> orderList = (ArrayList)mappableMap.getMap().get("orders");                    
                refreshOrders(orderList);
            }   
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Linear search of the loaded areas. It returns null when the area is not loaded or has no
     * location with that id, and then refreshOrders leaves the order out.
     */
    private AreaLocation getAreaLocation(long areaId, long locationId) {
        AreaLocation location = null;
        for(Area area : areas) {
            if(area.getId() == areaId) {
                for(AreaLocation areaLocation : area.getLocations()) {
                    if(areaLocation.getId() == locationId) {
                        location = areaLocation;
                        break;
                    }                    
                }
            }
        }
        return location;
    }
    
    /**
     * Quarter turn from scaled layout space to canvas space: (x, y) becomes (canvasWidth - y, x).
     * With canvasWidth 700, (100, 50) becomes (650, 100), so layout x runs down the screen and
     * layout y runs from right to left.
     */
    private Point rotatePos(int x, int y) {
        return new Point(canvasWidth - y, x);
    }
    
    /**
     * Inverse of rotatePos: with canvasWidth 700, (650, 100) gives back (100, 50). The result is
     * still scaled, so callers divide by scaleX and scaleY to get stored units.
     */
    private Point rotateBack(int x, int y) {
        return new Point(y, canvasWidth - x);
    }
        
    /**
     * An order with both floating coordinates goes to floatingOrders even if it also names a
     * table; otherwise it goes under its table. Orders without an area, or whose table is not in a
     * loaded area, are not shown. Each list keeps the order of the reply, and painting uses its
     * last entry.
     */
    private void refreshOrders(ArrayList<OrderInfo> orderList) {
        floatingOrders.clear();
        orderMap.clear();
        hasUncleared = false;
        for(OrderInfo order : orderList) {
            // Every order counts toward the blink flag, including orders that end up not shown.
            if(!hasUncleared && order.isUncleared()) {
                hasUncleared = true;
            }
            if(order.getArea() != null) {
                if(order.getFloatingLocationX() != null && order.getFloatingLocationY() != null) {
                    HashMap<Point, ArrayList<OrderInfo>> areaFloatingOrders = floatingOrders.get(order.getArea());
                    Point point = new Point(order.getFloatingLocationX().intValue(), order.getFloatingLocationY().intValue());
                    if(areaFloatingOrders != null) {
                        ArrayList<OrderInfo> orders = areaFloatingOrders.get(point);
                        if(orders == null) {
                            orders = new ArrayList<>();
                            areaFloatingOrders.put(point, orders);                            
                        }
                        orders.add(order);
                    } else {
                        ArrayList<OrderInfo> orders = new ArrayList<>();
                        areaFloatingOrders = new HashMap<>();
                        orders.add(order);
                        areaFloatingOrders.put(point, orders);
                        floatingOrders.put(order.getArea(), areaFloatingOrders);                        
                    }
                } else if(order.getAreaLocation() != null) {
                    AreaLocation location = getAreaLocation(order.getArea(), order.getAreaLocation());
                    if(location != null) {
                        HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(order.getArea());
                        if(areaOrders != null) {
                            ArrayList<OrderInfo> orders = areaOrders.get(location);
                            if(orders == null) {
                                orders = new ArrayList<>();
                                areaOrders.put(location, orders);                            
                            }
                            orders.add(order);
                        } else {
                            ArrayList<OrderInfo> orders = new ArrayList<>();
                            areaOrders = new HashMap<>();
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
     * Asks for the MOVE_ORDER grant when move is pressed. FormManager.isGranted returns the
     * authorizing user or null, and a null result switches the move mode off again. When the
     * stored user lacks the grant, no new check is made.
     */
    private void selectMove() {
        if(moveForcedBy == null || moveForcedBy.isGranted("MOVE_ORDER")) {
            moveForcedBy = FormManager.isGranted("MOVE_ORDER");
            if(moveForcedBy == null) {
                buttonGroup.clearSelected(false);
            }
        }
    }
        
    /**
     * Makes one filter button per area, in the same order as areas, so a button's position equals
     * its area's index. Each button sets areaIndex and repaints.
     */
    private void createFilters(Area area) {            
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        for(Area candidate : areas) {
            SelnotoButton filter = new SelnotoButton.Builder().setText(candidate.getName()).setBgColor(0x0890C7).build();
            filter.addActionListener(event -> {
                areaIndex = areas.indexOf(candidate);
                updateSelectedArea();  
                canvas.repaint();
            });
            buttons.add(filter);
            if(area != null && area.getId() ==  candidate.getId()) {
                areaIndex = areas.indexOf(candidate);
            } 
        }
        // Guards the static index when the new area list is shorter than the one it was chosen
        // from. When the requested area is not found, the old index is kept if it still fits.
        if(areaIndex >= areas.size()) {
            areaIndex = 0;
        }
        filters.setButtons(buttons);
        filters.setGroup();
        filterGroup = filters.getGroup();
        updateSelectedArea();        
        filters.revalidate();
    }
    
    /**
     * Marks the matching filter button and paints the canvas background in the area's color, fully
     * opaque.
     */
    private void updateSelectedArea() {
        filterGroup.setSelected((SelnotoButton)filters.getButtons()[areaIndex]);           
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(0xFF); 
    }
    
    /**
     * Turns the tap back into stored units and starts a dine-in order at that point in the current
     * area. Example: scaleX 0.5 and an unrotated x of 200 store 400. The tap point is stored as
     * is, whereas moveOrder subtracts half the floating size.
     */
    private void newFloatingOrder(int x, int y) {
        Point pos = rotateBack(x, y);
        NewOrder newOrder = new NewOrder();
        newOrder.setType(CustomerOrder.TYPE_DINE_IN);
        newOrder.setArea(areas.get(areaIndex).getId());
        newOrder.setFloatingLocationX((int)(pos.getX() / scaleX));
        newOrder.setFloatingLocationY((int)(pos.getY() / scaleY));
        FormManager.newOrder(newOrder);        
    }

    /**
     * Two-tap move. A tap on an occupied spot lets the user pick an order and marks it. A later
     * tap on an empty spot sends the move: to the table's id when a table is hit, otherwise to a
     * floating position. After the request the mode, selection and authorization are reset and
     * areas and orders reloaded. A failed request only clears the selection.
     */
    private void moveOrder(int x, int y) {        
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        AreaLocation location = getLocation(x, y);
        if(selectedOrder != null && orders.isEmpty()) {
            if(orders.isEmpty()) {
                try {                    
                    if(location != null) {
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);                        
                    } else {
                        Point pos = rotateBack(x, y);
                        // Centers the order under the finger. Example: scaleX 0.5, an unrotated x
                        // of 200 and a configured floating width of 80 give 400 - 40 = 360 stored
                        // units.
                        x = (int)(pos.getX() / scaleX) - (Configuration.getFloatingOrderWidth() / 2);
                        y = (int)(pos.getY() / scaleY) - (Configuration.getFloatingOrderHeight() / 2);
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + x + "/" + y, moveForcedBy);
                    }
                    moveForcedBy = null;
                    selectedOrder = null;
                    buttonGroup.clearSelected(false);
                    getAreas(areas.get(areaIndex));
                    getOrderList();
                    canvas.repaint();
                } catch(Exception e) {
                    Log.e(e);
                    selectedOrder = null;
                }
            }
        } else {
            // Tapping an occupied spot while an order is already marked replaces the mark with the
            // newly picked order. Cancelling the picker keeps the old mark.
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS") , orders);
            if(order != null) {
                selectedOrder = order;
                canvas.repaint();                                                           
            }
        }
    }

    /**
     * Used inside an order. An uncleared order picked at the tap is offered for clearing. On an
     * empty spot, the current order gets this area and either the table, taking the table's name,
     * or the floating position, then the order screen returns. A spot holding only cleared orders
     * does nothing.
     */
    private void updateOrder(int x, int y) {
        UpdateOrder updateOrder = new UpdateOrder();
        AreaLocation location = getLocation(x, y);
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);        
        OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS") , orders);
        if(order != null && order.isUncleared()) {
            clearOrder(order);
        } else if(orders.isEmpty()){
            updateOrder.setArea(areas.get(areaIndex).getId());
            if(location != null) {
                updateOrder.setAreaLocation(location.getId());
                updateOrder.setName(location.getName());
            } else {
                Point pos = rotateBack(x, y);
                updateOrder.setFloatingLocationX((int)(pos.getX() / scaleX));
                updateOrder.setFloatingLocationY((int)(pos.getY() / scaleY));
            }                        
            FormManager.updateOrder(updateOrder);
            FormManager.orderScreen();
        }
    }

    /**
     * Needs both the CLEAR_ORDER grant and a yes from the user. The server reply's order list
     * replaces orderList, while floatingOrders and orderMap are left as they are.
     */
    private void clearOrder(OrderInfo order) {
        if(FormManager.isGranted("CLEAR_ORDER") != null && Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/clear");
                Mappable mappable = response.getMappable();
                if(mappable instanceof MappableMap) {
                    orderList.clear();
                    orderList.addAll((ArrayList)((MappableMap)response.getMappable()).getMap().get("orders"));                    
                }                        
            } catch(Exception e) {
                Log.e(e);
            }
        }        
    }

    /**
     * Normal tap. On an occupied spot the picked order is cleared if uncleared; otherwise it is
     * checked out and opened behind a processing modal. On an empty table a new dine-in order is
     * checked out on the server. A tap on empty floor outside any table does nothing.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);        
        if(!orders.isEmpty()) {            
            OrderInfo order = OrdersTable.pickOrder(ResourceBundle.getInstance().getString("ORDERS") , orders);
            if(order != null && !orders.isEmpty()) {
                if(!order.isUncleared()) {
                    AsyncModal.showProcessing();
                    try {
                        if(FormManager.checkOutOrder(order.getRemoteId())) {
                            FormManager.orderScreen();
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                } else {
                    clearOrder(order);
                }
            }
        } else {
            AreaLocation location = getLocation(x, y);
            if(location != null) {                    
                NewOrder newOrder = new NewOrder();
                newOrder.setName(location.getName());
                newOrder.setType(CustomerOrder.TYPE_DINE_IN);
                newOrder.setArea(areas.get(areaIndex).getId());
                newOrder.setAreaLocation(location.getId());
                AsyncModal.showProcessing();
                try {
                    ArrayList<Mappable> payload = new ArrayList<>();
                    payload.add(newOrder);
                    // POST with a timeout of 5000. When the reply does not carry an Order, nothing
                    // happens except closing the modal.
                    ResponseEventMessage response = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", payload);
                    if (response != null && response.getMappable() instanceof Order) {
                        Order order = (Order) response.getMappable();
                        FormManager.setOrder(order);
                        // True from processOrderPrompts means the prompts failed, so the
                        // checked-out order is released.
                        boolean error = FormManager.processOrderPrompts();
                        if (error) {
                            FormManager.cancelOrder();
                        } else {
                            // A null server list means no server prompt, so the order opens. An
                            // empty list means there is nobody to pick, so the order is released
                            // and an error is shown.
                            ArrayList<User> servers = order.getPromptForServer();
                            if (servers != null) {
                                if (servers.isEmpty()) {
                                    String noWaitStaff = ResourceBundle.getInstance().getString("NO_WAIT_STAFF_AVAILABLE");
                                    FormManager.cancelOrder();
                                    new Notification(ResourceBundle.getInstance().getString("ERROR"), noWaitStaff).show();
                                } else {
                                    SerializableAdapter selection = Dropdown.pickOne(ResourceBundle.getInstance().getString("SERVER"), servers, true);
                                    if (selection instanceof User) {
                                        User server = (User) selection;
                                        UpdateOrder updateOrder = new UpdateOrder();
                                        updateOrder.setServer(server.getId());
                                        FormManager.updateOrder(updateOrder);
                                        try {
                                            // Once a server is chosen, the order is written with
                                            // that server and released. A fresh layout then
                                            // replaces this one, so the user stays on the floor
                                            // plan.
                                            FormManager.writeOrder();
                                            FormManager.cancelOrder();
                                            FormManager.show(new AreaLayoutPortrait());
                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                    } else {
                                        FormManager.cancelOrder();
                                    }
                                }
                            } else {
                                FormManager.orderScreen();
                            }                            
                        }
                    }
                } catch(Exception e) {
                    // Any failure releases the checked-out order. A failure in that release is
                    // only logged, so the modal still closes.
                    Log.e(e);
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
     * Hit test in canvas space. x and y are stored units and are scaled here, while width and
     * height must arrive already scaled. Example: canvasWidth 700, scale 1, stored (100, 50),
     * width 80 and height 40 give pos (650, 100). Points with 610 < x < 650 and 100 < y < 180 hit.
     * Edges are excluded, and the shape's own angle is ignored.
     */
    private boolean contains(int width, int height, int x, int y, int pointX, int pointY) {
        Point pos = rotatePos((int)(x * scaleX), (int)(y * scaleY));
        return (pointX < pos.getX() && pointX > pos.getX()  - height && pointY > pos.getY() && pointY < pos.getY() + width);
    }
    
    /**
     * Returns the first table in list order that has seats and contains the tap. Locations with no
     * seats are drawn but never hit.
     */
    private AreaLocation getLocation(int x, int y) {
        for(AreaLocation location : areas.get(areaIndex).getLocations()){
            if(location.getSeats() > 0 && contains((int)(location.getWidth() * scaleX), (int)(location.getHeight() * scaleY), location.getX(), location.getY(), x, y)) {
                return location;
            }
        }
        return null;
    }
    
    /**
     * Table orders win. Floating orders are checked only when the tap is not on a table or that
     * table has no orders. Every floating group containing the tap is added, so overlapping groups
     * are merged in map iteration order.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> orders = new ArrayList<>();
        AreaLocation location = getLocation(x, y);
        if(location != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            if(areaOrders != null) {
                ArrayList<OrderInfo> locationOrders = areaOrders.get(location);
                if(locationOrders != null) {
                    orders.addAll(locationOrders);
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
                    if(contains(floatingOrderWidth, floatingOrderHeight, (int)xPos, (int)yPos, x, y)) {
                        orders.addAll(entry.getValue());
                    }
                }
            }            
        }
        return orders;
    }
            
    /**
     * Paints the current area in three passes. First every location in its own colors with its
     * name. Then each occupied table is repainted in the colors of its last order, with that
     * order's details. Last come floating orders as ellipses. Later passes cover earlier ones.
     */
    private void layoutPaint(Graphics g) {
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        if(!areas.isEmpty()) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> areaOrders = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floatingAreaOrders = floatingOrders.get(areas.get(areaIndex).getId());

            for(AreaLocation location: areas.get(areaIndex).getLocations()){
                int x, y;
                Point xy = rotatePos((int)(location.getX() * scaleX), (int)(location.getY() * scaleY));
                x = xy.getX();
                y = xy.getY();
                int width = (int)(location.getWidth() * scaleX);
                int height = (int)(location.getHeight() * scaleY);
                if(location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle()); 
                } else {
                    drawCircle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }
                if(location.getName() != null) {
                    drawString(g, x, y, width, height, location.getName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
            }

            if(areaOrders != null) {
                for(Map.Entry<AreaLocation, ArrayList<OrderInfo>> entry : areaOrders.entrySet()) {
                    AreaLocation location = entry.getKey();
                    ArrayList<OrderInfo> orders = entry.getValue();
                    // The last order in the list decides colors and text; the count passed to
                    // drawOrderInfo shows how many orders share the table.
                    OrderInfo order = orders.get(orders.size() - 1);
                    // Missing order colors fall back to 0.
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor().intValue() : 0;
                    if(unclearedBlink && order.isUncleared()) {
                        fillColor = com.selnoto.one.ui.Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor().intValue() : 0;
                    int x, y;
                    Point xy = rotatePos((int)(location.getX() * scaleX), (int)(location.getY() * scaleY));
                    x = xy.getX();
                    y = xy.getY();
                    int width = (int)(location.getWidth() * scaleX);
                    int height = (int)(location.getHeight() * scaleY);
                    if(location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    } else {    
                        drawCircle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    }
                    drawOrderInfo(g, x, y, width, height, order, location.getRGBTextColor(), location.getAreaShape().getAngle(), location.getAreaShape().getType(), orders.size());                
                    // Reference comparison: the mark follows the exact object that was picked, so
                    // it is not drawn once the maps are rebuilt with new objects.
                    if(selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }                
            }  
            if(floatingAreaOrders != null) {
                for(Map.Entry<Point, ArrayList<OrderInfo>> entry : floatingAreaOrders.entrySet()) {
                    ArrayList<OrderInfo> orders = entry.getValue();
                    OrderInfo order = orders.get(orders.size() - 1);
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor().intValue() : 0;
                    if(unclearedBlink && order.isUncleared()) {
                        fillColor = com.selnoto.one.ui.Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int strokeColor = order.getRGBBorderColor() != null ? order.getRGBBorderColor().intValue() : 0;
                    int x, y;
                    // Drawn at the last order's own stored coordinates, with no shape angle and
                    // text color 0.
                    Point xy = rotatePos((int)(order.getFloatingLocationX().intValue() * scaleX), (int)(order.getFloatingLocationY().intValue() * scaleY));
                    x = xy.getX();
                    y = xy.getY();
                    int width = floatingOrderWidth;
                    int height = floatingOrderHeight;
                    drawCircle(g, x, y, width, height, fillColor, strokeColor, 0);
                    drawOrderInfo(g, x, y, width, height, order, 0, 0, AreaShape.TYPE_ELLIPSE, orders.size());
                    if(selectedOrder == order) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }                
            }             
        }
    }  
    
    /**
     * Draws eight 5-pixel black squares at the corners and edge midpoints just outside the shape.
     * It uses the same quarter-turned frame the shape was drawn in, then turns back.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        g.rotateRadians((float)Math.PI / 2.0f, x, y);
        int s = 5;
        g.setColor(0);
        g.fillRect(x - s, y - s, s, s);
        g.fillRect(x + width / 2 - s / 2, y - s, s, s);
        g.fillRect(x + width, y - s, s, s);
        g.fillRect(x - s, y + height / 2 - s / 2, s, s);
        g.fillRect(x + width, y + height / 2 - s / 2, s, s);
        g.fillRect(x - s, y + height, s, s);
        g.fillRect(x + width / 2 - s / 2, y + height, s, s);
        g.fillRect(x + width, y + height, s, s);
        g.rotateRadians((float)Math.PI / -2.0f, x, y);
    }
    
    /**
     * The store parameter TABLE_INFO_VIEW picks the text. Null or "standard" draws the name with
     * elapsed time, then the amount with seats. "false" draws only the name, and "true" adds the
     * server label above the two standard lines. Any other value draws no text. When more than one
     * order shares the spot, the name gets the count in parentheses.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int width, int height, OrderInfo order, int color, int angle, int shape, int orderNum) {
        String tableInfoView = Manager.getStore().getParam("TABLE_INFO_VIEW");
        String nameAndNum = orderNum == 1 ? order.getName() : (order.getName() + " (" + orderNum + ")");
        int h = font.getHeight(); 
        int maxWidth = width;
        // A quarter turn about the corner followed by a reverse quarter turn about the center nets
        // out to a shift without turning. The text therefore stays upright at the shape's center
        // before the shape's own angle is applied.
        g.rotateRadians((float)Math.PI / 2.0f, x, y);        
        g.rotateRadians((float)Math.PI / -2.0f, x + width / 2, y + height / 2);        
        g.rotateRadians(angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.setFont(font);
        g.setColor(color);
        if(tableInfoView == null || tableInfoView.equals("standard")) {
            String s1 = nameAndNum + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String s2 = com.selnoto.one.ui.Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int sw1 = font.stringWidth(s1);
            int sw2 = font.stringWidth(s2);
            g.drawString(s1, x + width / 2 - sw1 / 2, y + height / 2 - h);
            g.drawString(s2, x + width / 2 - sw2 / 2, y + height / 2);
            // maxWidth tracks the right edge of the widest line, measured from x, so the icon can
            // sit past the text.
            maxWidth = Math.max(maxWidth, width / 2 + sw1 / 2);
            maxWidth = Math.max(maxWidth, width / 2 + sw2 / 2);
        } else if(tableInfoView.equals("false")) {
            String s1 = nameAndNum;
            int sw1 = font.stringWidth(s1);
            g.drawString(s1, x + width / 2 - sw1 / 2, y + height / 2 - h / 2);
            maxWidth = Math.max(maxWidth, width / 2 + sw1 / 2);
        } else if(tableInfoView.equals("true")) {
            String s1 = order.getServerLabel();
            String s2 = nameAndNum + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String s3 = com.selnoto.one.ui.Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int sw1 = font.stringWidth(s1);
            int sw2 = font.stringWidth(s2);
            int sw3 = font.stringWidth(s3);
            g.drawString(s1, x + width / 2 - sw1 / 2, y + height / 2 - h / 2 - h);
            g.drawString(s2, x + width / 2 - sw2 / 2, y + height / 2 - h / 2);
            g.drawString(s3, x + width / 2 - sw3 / 2, y + height / 2 - h / 2 + h);
            maxWidth = Math.max(maxWidth, width / 2 + sw1 / 2);
            maxWidth = Math.max(maxWidth, width / 2 + sw2 / 2);
            maxWidth = Math.max(maxWidth, width / 2 + sw3 / 2);
        }   
        // Hold shows a red stop icon and takes precedence over allow-close, which shows a green ok
        // icon. The icon is sized from the font height.
        if(order.isHold() || order.isAllowClose()) {
            int size = Math.min(height, width);
            Image icon = Utilities.getIcon(order.isHold() ? "stop" : "ok", order.isHold() ? 0xD5305A : 0x01C056, Math.round(font.getHeight() * 1.4f));
            if(shape == AreaShape.TYPE_ELLIPSE) {
                g.drawImage(icon, x + maxWidth - size / 6, y);                                                    
            } else {
                g.drawImage(icon, x + maxWidth - size / 6, y - size / 3);                
            }
        }
        // Undoes the three turns in reverse order, so the shared Graphics is left unrotated for
        // the next shape.
        g.rotateRadians(-angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / 2.0f, x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / -2.0f, x, y);        
    }
    
    /**
     * Turns a quarter about the corner so the shape's width runs down the screen, matching
     * rotatePos and contains. It then turns by the shape's own angle about its center, and undoes
     * both in reverse order afterwards.
     */
    private void drawRectangle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {        
        g.rotateRadians((float)Math.PI / 2.0f, x, y);        
        g.rotateRadians(angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);        
        g.setColor(strokeColor);
        g.drawRect(x, y, width, height);
        g.rotateRadians(-angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / -2.0f, x, y);        
    }
    
    /**
     * Same turns as drawRectangle, applied to an ellipse filling the width by height box.
     */
    private void drawCircle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {
        g.rotateRadians((float)Math.PI / 2.0f, x, y);        
        g.rotateRadians(angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.setColor(fillColor);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(x, y, width, height, 0, 360);
        g.rotateRadians(-angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / -2.0f, x, y);        
    }
    
    /**
     * Draws the table name centered, upright and turned by the shape angle, using the same turn
     * sequence as drawOrderInfo.
     */
    private void drawString(Graphics g, int x, int y, int width, int height, String string, int color, int angle) {        
        g.rotateRadians((float)Math.PI / 2.0f, x, y);        
        g.rotateRadians((float)Math.PI / -2.0f, x + width / 2, y + height / 2);        
        g.rotateRadians(angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.setFont(font);
        g.setColor(color);
        int w = font.stringWidth(string);
        int h = font.getHeight(); 
        g.drawString(string, x + width / 2 - w / 2, y + height / 2 - h / 2);                
        g.rotateRadians(-angle * ((float)Math.PI / 180.0f), x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / 2.0f, x + width / 2, y + height / 2);        
        g.rotateRadians((float)Math.PI / -2.0f, x, y);        
    }
    
    @Override
    public void deinitialize() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.deinitialize();
    }    
        
    @Override
    protected void initComponent() {
        super.initComponent();
        timer = new Timer();
        if(hasUncleared) {
            // Toggle the highlight of uncleared orders once per second
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    unclearedBlink = !unclearedBlink;
                    canvas.repaint();
                }
            }, 1000, 1000);                
        }
    }
    
    @Override
    public void fireEvent(EventMessage event) {
        super.fireEvent(event);
        if(event.getMappable() instanceof OrderChange) {
            Display.getInstance().callSerially(() -> getOrderList());
        } else if(event.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> {
                getAreas(areas.get(areaIndex));
                getOrderList();
            });
        }        
    }
}
