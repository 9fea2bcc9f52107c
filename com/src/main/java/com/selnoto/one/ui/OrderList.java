/*
 * Displays a table of orders loaded from the server or from FormManager and filtered locally by
 * current user, area, order type, requested day and search text, with paid and due totals beneath
 * it. refreshForm loads data on FormManager.THREAD and then calls fillTable, which picks the
 * visible rows off the EDT and pushes them to the table on the EDT. One Timer, created lazily and
 * cancelled in deinitialize, runs three kinds of task: a 100 ms search debounce, a 60 s periodic
 * refresh, and a deferred refresh that limits delayable reloads to one per 5 s. The area,
 * order-type, my-orders and sort settings are static, so they carry over to the next OrderList
 * created.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.RE;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OrderList extends Container implements FormManager.OrderListener, Table.SortListener {
    private static final Resources res = Resources.getGlobalResources();
    /**
     * Static and shared by every instance: set by sortChanged and reapplied to the table in the
     * constructor, so a newly created list keeps the last chosen sort.
     */
    private static Integer sortIndex;
    private static boolean ascending;
    private final OrderListFilter filter = new OrderListFilter(this);
    private final int m = Utilities.getMargin();
    private OrdersTable selnotoTable;
    private Container buttonContainer = new Container(new BorderLayout());
    private ArrayList<OrderInfo> orders;
    /**
     * Copy of orders made on each load; fillTable iterates this list, while getOrderById searches
     * orders.
     */
    private ArrayList<OrderInfo> filteredOrders = new ArrayList<OrderInfo>();
    /**
     * Static like orderTypeId and myOrders: zero turns the area check off, and the value persists
     * for later instances.
     */
    private static int areaId;
    private static int orderTypeId;
    /**
     * "open" takes orders from FormManager.getOrders(); any other value is appended to the
     * "/ui/order/" request path.
     */
    private String mode;
    /**
     * Set by the search-by-id action in pickOrder; when non-null it takes precedence over the
     * table selection in getRemoteId.
     */
    private String remoteId;
    /**
     * Milliseconds of the last started reload; it starts at 0, so the first delayable refresh runs
     * at once.
     */
    private long lastRefresh;
    private static boolean myOrders = false;

    private SelnotoLabel amountPaidValue = new SelnotoLabel("", "OrderList");
    private SelnotoLabel amountDueValue = new SelnotoLabel("", "OrderList");

    private SelnotoInput searchInput = new SelnotoInput();
    private AsyncModal searchModal;
    /**
     * Created by whichever of search, refreshForm or startRefreshTask needs it first, and shared
     * by all three task kinds.
     */
    private Timer timer;
    private SearchTask searchTask;
    private RefreshTask refreshTask;
    private PendingChangeTask pendingChangeTask;

    public OrderList(String mode, int width) {
        super(new BorderLayout());
        this.mode = mode;
        selnotoTable = new OrdersTable(width);
        filter.getAllStyles().setMarginBottom(m / 2);
        selnotoTable.getAllStyles().setMarginTop(m / 2);

        Container searchBox = new Container(new BorderLayout());
        // This local button shadows the static myOrders flag, which is read through the class name
        // below to restore the toggle state.
        SelnotoButton myOrders = new SelnotoButton.Builder().
            setText(ResourceBundle.getInstance().getString("MY_ORDERS").toUpperCase()).
            setIcon("order-list").
            setFontColor(Utilities.FONT_COLOR).
            setBgColor(0xeceff4).
            setMargin(m / 2, m / 2, 0, m / 2).
            setToggle().
            addActionListener(ev -> toggleMyOrders()).
            build();
        if(OrderList.myOrders) {
            myOrders.setSelected(true);
        }
        searchInput.setHint(ResourceBundle.getInstance().getString("SEARCH"));
        // In MOBILE mode the search field is edited in place and filters on every change. Other modes
        // open an on-screen keyboard instead, and only those modes show the filter and search bar.
        if(FormManager.getMode() == FormManager.MOBILE) {
            searchInput.setEditable(true);
            searchInput.addDataChangedListener((type, index) -> search());
        } else {
            searchInput.addPointerReleasedListener(ev -> {
                // The keyboard modal is only opened while the list is attached to a form.
                if (getComponentForm() != null) {
                    toggleSearch();
                }
            });
        }
        searchInput.getAllStyles().setMarginRight(0);
        searchBox.add(BorderLayout.WEST, myOrders);
        searchBox.add(BorderLayout.CENTER, searchInput);
        if(FormManager.getMode() != FormManager.MOBILE) {
            add(BorderLayout.NORTH, BoxLayout.encloseY(filter, searchBox));
        }
        add(BorderLayout.CENTER, selnotoTable);

        SelnotoLabel amountPaid = new SelnotoLabel(ResourceBundle.getInstance().getString("AMOUNT_PAID"), "OrderList");
        amountPaid.setAlignment(Component.CENTER);
        amountPaid.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountPaidValue.setAlignment(Component.CENTER);
        amountPaidValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        SelnotoLabel amountDue = new SelnotoLabel(ResourceBundle.getInstance().getString("AMOUNT_DUE"), "OrderList");
        amountDue.setAlignment(Component.CENTER);
        amountDue.getAllStyles().setFgColor(0xd5305a);
        amountDueValue.setAlignment(Component.CENTER);
        amountDueValue.getAllStyles().setFgColor(0xd5305a);

        Container amountContainer = new Container(new GridLayout(1, 4));
        amountContainer.getAllStyles().setBgTransparency(0xff);
        amountContainer.getAllStyles().setBgColor(0xeceff4);
        amountContainer.getAllStyles().setPadding(m, m, 0, 0);
        amountContainer.addAll(amountPaid, amountPaidValue, amountDue, amountDueValue);

        buttonContainer.getAllStyles().setMarginTop(m);
        selnotoTable.setColumnsToShowWhenEmpty(0, 1, 3, 9, 13, 14, 15);
        selnotoTable.setSortListener(this);
        if(sortIndex != null) {
            selnotoTable.setSort(sortIndex, ascending);
        }
        // Scroll buttons sit west and east of buttonContainer, so setBottomButtons can replace the
        // center without touching them.
        if(FormManager.getMode() != FormManager.MOBILE) {
            SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, m).build();
            SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, m, 0).build();
            selnotoTable.getSelnotoScrollable().setScrollUp(scrollUp);
            selnotoTable.getSelnotoScrollable().setScrollDown(scrollDown);
            buttonContainer.add(BorderLayout.WEST, scrollUp);
            buttonContainer.add(BorderLayout.EAST, scrollDown);
        }
        add(BorderLayout.SOUTH, BoxLayout.encloseY(amountContainer, buttonContainer));
    }

    /**
     * Flips the shared flag and refilters the orders already loaded, without reloading.
     */
    public void toggleMyOrders() {
        myOrders = !myOrders;
        fillTable();
    }

    /**
     * Reloads the orders. With canDelay true the reload is throttled: if a deferred reload is
     * already queued this call does nothing, and if less than 5000 ms passed since lastRefresh a
     * deferred reload is scheduled for the rest of the interval, e.g. 1800 ms after the last one
     * it fires in 3200 ms. With canDelay false any queued deferred reload is cancelled and the
     * reload runs now.
     */
    public void refreshForm(boolean canDelay) {
        boolean refresh = true;
        if(canDelay) {
            if (pendingChangeTask != null) {
                refresh = false;
            } else {
                long elapsed = System.currentTimeMillis() - lastRefresh;
                if (elapsed < 5000) {
                    refresh = false;
                    pendingChangeTask = new PendingChangeTask();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(pendingChangeTask, 5000 - elapsed);
                }
            }
        } else if (pendingChangeTask != null) {
            pendingChangeTask.cancel();
            pendingChangeTask = null;
        }
        if(refresh) {
            // Stamped before the background load starts, so calls made while it runs are throttled
            // too.
            lastRefresh = System.currentTimeMillis();
            // The load runs off the EDT; fillTable hands the UI update back to the EDT.
            FormManager.THREAD.run(() -> {
                if (!mode.equals("open")) {
                    try {
                        ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + mode);
                        Mappable mappable = response.getMappable();
                        // If the request throws or the response holds no map, orders and
                        // filteredOrders keep their previous contents and the table is refilled
                        // from them.
                        if (mappable instanceof MappableMap) {
                            MappableMap mappableMap = (MappableMap) response.getMappable();
                            Map map = mappableMap.getMap();
                            orders = (ArrayList<OrderInfo>) map.get("orders");
                            filteredOrders = new ArrayList<OrderInfo>(orders);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else {
                    orders = FormManager.getOrders();
                    filteredOrders = new ArrayList<OrderInfo>(orders);
                }
                fillTable();
                // Each completed reload pushes the periodic 60 s refresh back.
                startRefreshTask();
            });
        }
    }

    public OrdersTable getTable() {
        return selnotoTable;
    }

    public void setAreaId(int areaId) {
        // Writes the static field, so the area choice is shared with other instances.
        this.areaId = areaId;
        fillTable();
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
        fillTable();
    }

    /**
     * Debounces search input: each call cancels the previous SearchTask and schedules a new one
     * 100 ms out, so fast typing triggers one reload after the last keystroke.
     */
    private void search() {
        try {
            if (timer == null) {
                timer = new Timer();
            } else if (searchTask != null) {
                searchTask.cancel();
            }
            searchTask = new SearchTask();
            timer.schedule(searchTask, 100);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private class SearchTask extends TimerTask {
        public void run() {
            Display.getInstance().callSerially(() -> {
                // Clears the field only if no newer task has replaced this one in the meantime.
                if (searchTask == SearchTask.this) {
                    searchTask = null;
                }
                // Reloads at once; fillTable applies the current search text to the fresh data.
                refreshForm(false);
            });
        }
    }

    private void toggleSearch() {
        // Acts as a toggle: a second tap while the keyboard modal is on a form closes it.
        if(searchModal != null && searchModal.getComponentForm() != null) {
            searchModal.dispose();
            searchModal = null;
        } else {
            Keyboard keyboard = new Keyboard(searchInput.getText());
            searchModal = keyboard.showAsync(ResourceBundle.getInstance().getString("SEARCH"), (type, index) -> {
                searchInput.setText(keyboard.getInput());
                search();
            });
            // Closing the keyboard clears the search text, reloads at once without it and drops
            // any debounced search still pending.
            searchModal.setDisposeListener(() -> {
                searchInput.setText("");
                refreshForm(false);
                if (searchTask != null) {
                    searchTask.cancel();
                    searchTask = null;
                }
            });
        }
    }

    // Escapes regex metacharacters so the search text is matched literally.
    private static String escapeRegex(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example "1.5" becomes "1\.5", so the dot matches only a literal dot.
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Walks filteredOrders, keeps those that pass the filters and match the search text, and sums
     * their amount and amount paid. It may run on the refresh thread or on the EDT, which is why
     * the table and label update is wrapped in a Runnable.
     */
    private void fillTable() {
        ArrayList<OrderInfo> ordersToShow = new ArrayList<OrderInfo>();
        long amountPaid = 0;
        long amount = 0;
        Date now = new Date();
        for(OrderInfo order : filteredOrders) {
            // An order is kept unless one of three tests rejects it: with my-orders on, the
            // current user is neither its server nor its driver; a nonzero areaId differs from its
            // area; or its type differs from a nonzero orderTypeId, or it is requested for a later
            // day in the store time zone. The third test is waived when orderTypeId is 1 and the
            // order is requested after now on another day, so that filter keeps every such order
            // whatever its type.
            if(!(myOrders &&
                    !((order.getServer() != null &&
                            order.getServer() == Manager.getUser().getId()) ||
                            (order.getDriver() != null &&
                                    order.getDriver() == Manager.getUser().getId())) ||
                    (!(order.getArea() != null &&
                            order.getArea() == areaId) &&
                            areaId != 0) ||
                    ((!(order.getType() == orderTypeId ||
                            orderTypeId == 0) ||
                            (order.getRequested() != null &&
                                    order.getRequested().getTime() >= now.getTime() &&
                                    !DateUtils.isSameDay(Manager.getStore().getTimeZone(), order.getRequested(), now))) &&
                            !(orderTypeId == 1 &&
                                    order.getRequested() != null &&
                                    order.getRequested().getTime() > now.getTime() &&
                                    !DateUtils.isSameDay(Manager.getStore().getTimeZone(), order.getRequested(), now))))) {
                // Case-insensitive substring match: the escaped text is wrapped in ".*" on both
                // sides and tried against name, server label and formatted amount.
                RE r = new RE(".*" + escapeRegex(searchInput.getText()) + ".*", RE.MATCH_CASEINDEPENDENT);
                if(r.match(order.getName()) ||
                        r.match(order.getServerLabel()) ||
                        r.match(Formatter.formatCurrency(order.getAmount()))) {
                    ordersToShow.add(order);
                    amountPaid += order.getAmountPaid();
                    amount += order.getAmount();
                }
            }
        }
        final long paid = amountPaid;
        // Due is total amount minus total paid over the shown rows, e.g. amounts 1200 and 800 with
        // 500 paid give paid 500 and due 1500.
        final long due = amount - amountPaid;
        Runnable r = () -> {
            selnotoTable.fillTable(ordersToShow, orderTypeId == CustomerOrder.TYPE_DELIVERY, orderTypeId == 1);
            amountPaidValue.setText(Formatter.formatCurrency(paid));
            amountDueValue.setText(Formatter.formatCurrency(due));
        };
        // Runs directly when already on the EDT, as for filter and toggle changes, and is queued
        // otherwise, as after a background reload.
        if(Display.getInstance().isEdt()) {
            r.run();
        } else {
            Display.getInstance().callSerially(r);
        }
    }

    /**
     * Linear search over the full loaded list, not the filtered one; returns null when nothing is
     * loaded or no id matches.
     */
    public OrderInfo getOrderById(long id) {
        OrderInfo orderInfo = null;
        if(orders == null) {
            return null;
        }
        for(OrderInfo o : orders) {
            if(o.getId() != null && o.getId().longValue() == id) {
                orderInfo = o;
                break;
            }
        }
        return orderInfo;
    }

    public String getRemoteId() {
        ArrayList<String> rowIds = selnotoTable.getSelectedRowIds();
        // An id set through setRemoteId wins; otherwise the first selected row id is used, or null
        // if no row is selected.
        return remoteId != null ? remoteId : rowIds.isEmpty() ? null : rowIds.get(0);
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void sortChanged(Integer sortIndex, boolean ascending) {
        this.sortIndex = sortIndex;
        this.ascending = ascending;
    }

    /**
     * Does nothing while the list is not on a form; otherwise replaces any scheduled periodic
     * refresh with one 60000 ms from now.
     */
    public void startRefreshTask() {
        Form form = getComponentForm();
        if (form != null) {
            try {
                if (timer == null) {
                    timer = new Timer();
                } else if (refreshTask != null) {
                    refreshTask.cancel();
                }
                refreshTask = new RefreshTask();
                timer.schedule(refreshTask, 60000);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    private class RefreshTask extends TimerTask {
        public void run() {
            // Goes through the delayable path, so it merges with other pending reloads.
            Display.getInstance().callSerially(() -> refreshForm(true));
        }
    }

    private class PendingChangeTask extends TimerTask {
        public void run() {
            Display.getInstance().callSerially(() -> {
                // Cleared first, because refreshForm(true) skips its reload while this field is
                // non-null.
                pendingChangeTask = null;
                refreshForm(true);
            });
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        // Registered here and removed in deinitialize, so change notifications arrive only while
        // the component is initialized.
        FormManager.addOrderListener(this);
        // The immediate reload also cancels and clears any deferred reload left from before.
        refreshForm(false);
    }

    @Override
    protected void deinitialize() {
        FormManager.removeOrderListener(this);
        if (timer != null) {
            // Timer.cancel discards every scheduled task; nulling the field lets the next use
            // create a new Timer.
            timer.cancel();
            timer = null;
        }
        super.deinitialize();
    }

    public void setBottomButtons(Component cmp) {
        // Removes the current center component first, so repeated calls replace the bottom
        // buttons.
        Component center = ((BorderLayout)buttonContainer.getLayout()).getCenter();
        if(center != null) {
            center.remove();
        }
        buttonContainer.add(BorderLayout.CENTER, cmp);
        revalidate();
    }

    public void setTabFontColor(int color) {
        filter.setTabFontColor(color);
    }

    /**
     * Opens a near-full-screen modal list and returns the remote id of the chosen order, or null.
     * Selecting a row, pressing OK, or a successful search by id closes it. The processing
     * indicator covers building the list and is disposed in finally even if building or showing
     * throws.
     */
    public static String pickOrder(String titleText, String mode, boolean byId, Component... otherButtons) {
        String remoteId = null;
        AsyncModal.showProcessing();
        try {
            OrderList orderList = new OrderList(mode, Modal.getContentWidthFromPercentage(0.9f));
            SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> Utilities.close(orderList)).build();
            orderList.setTabFontColor(Utilities.FONT_COLOR);
            orderList.getTable().setSelectListener((rows) -> Utilities.close(orderList));
            orderList.getTable().setOrderLimit(Configuration.getModalOrderLimit());
            // Extra buttons go into a ButtonBar, followed by the optional id search button and
            // then OK; with neither, OK alone fills the center.
            if(byId || (otherButtons != null && otherButtons.length > 0)) {
                ArrayList<Component> buttons = new ArrayList<>();
                if(otherButtons != null && otherButtons.length > 0) {
                    for (Component cmp : otherButtons) {
                        buttons.add(cmp);
                    }
                }
                if(byId) {
                    SelnotoButton idButton = new SelnotoButton.Builder().
                        setText(ResourceBundle.getInstance().getString("SEARCH_BY_ID").toUpperCase()).
                        addActionListener(ev -> Numpad.getNumber(ResourceBundle.getInstance().getString("SEARCH_BY_ID"), id -> {
                            // An empty entry is ignored; an id found among the loaded orders sets
                            // remoteId and closes the list, otherwise an error notification is
                            // shown and the list stays open.
                            if(!id.isEmpty()) {
                                OrderInfo orderInfo = orderList.getOrderById(Long.parseLong(id));
                                if(orderInfo != null) {
                                    orderList.setRemoteId(orderInfo.getRemoteId());
                                    Utilities.close(orderList);
                                } else {
                                    new Notification(ResourceBundle.getInstance().getString("ERROR"),
                                            ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")).show();
                                }
                            }
                        })).build();
                    buttons.add(idButton);
                }
                buttons.add(ok);
                orderList.setBottomButtons(new ButtonBar(buttons));
            } else {
                orderList.setBottomButtons(ok);
            }
            new Modal(titleText, orderList).show(95, 95);
            remoteId = orderList.getRemoteId();
        } finally {
            AsyncModal.disposeProcessing();
        }
        return remoteId;
    }

    /**
     * Delayable, so a burst of order changes leads to at most one reload per 5 s.
     */
    public void orderChanged(com.selnoto.touchscreen.ui.Order order) {
        refreshForm(true);
    }
}
