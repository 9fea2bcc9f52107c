/*
 * Shows one archived order at a time inside a modal, with paging through a list of order ids,
 * printing, and re-ordering against the checked-out order when one exists. The id constructor
 * starts at the last id and pages toward the first. Each page change adjusts the arrow buttons,
 * prefetches the neighbouring order on FormManager.THREAD, and then loads and shows the current
 * order through getOrder. That cache is shared by both threads under its own lock. The Order
 * constructor shows a single order directly and leaves orderIds null. After the modal closes,
 * callers can ask isReOrdering whether the window closed because a re-order succeeded.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class OrderWindow extends Container {
    /**
     * Keyed by position in orderIds, not by order id. Insertion order drives eviction: once more
     * than 10 entries are held, the earliest inserted entry is dropped, however recently it was
     * read.
     */
    private final LinkedHashMap<Integer, com.selnoto.touchscreen.ui.Order> cache = new LinkedHashMap<>();
    private List<String> orderIds;
    /**
     * The order component on screen; each page swaps its content through setOrder instead of
     * replacing the component.
     */
    private Order order;
    /**
     * Position in orderIds of the order on screen; pageLeft moves it toward 0 and pageRight toward
     * the last id.
     */
    private int index;

    private final int margin = Utilities.getMargin();

    private ButtonBar buttonBox;
    private Container buttons = new Container(new BorderLayout());
    private Label opened = new Label();
    private Label server = new Label();
    private SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, margin/2, margin).build();
    private SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin, margin/2).build();
    private SelnotoButton pageLeft = SelnotoButton.Builder.scrollButton(true)
	    .setMargin(0, 0, 0, margin/2)
	    .setIcon("arrow-left")
	    .addActionListener(ev -> pageLeft()).build();
    private SelnotoButton pageRight = SelnotoButton.Builder.scrollButton(true)
	    .setMargin(0, 0, margin/2, 0)
	    .setIcon("arrow-right")
	    .addActionListener(ev -> pageRight()).build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
    /**
     * Set only after a successful re-order, just before the window closes; read through
     * isReOrdering.
     */
    private boolean reOrdering;
    private OrderWindow() {
	super(new BorderLayout());

	Font font = Utilities.font(Configuration.getFontSize());

	SelnotoButton print = SelnotoButton.Builder.print().addActionListener(ev -> printOrder()).build();
	SelnotoButton printPayment = SelnotoButton.Builder.print()
		.setText(ResourceBundle.getInstance().getString("PRINT_PAYMENT").toUpperCase())
		.addActionListener(ev -> {
		    // orderIds is null when the window was built from a single order, so the button does
		    // nothing then.
		    if (orderIds != null) {
			PrintReceipt.show(orderIds.get(index), true);
		    }
		})
		.build();

	order = new Order(Modal.getContentWidthFromPercentage(0.95f));
	order.setScrollButtons(scrollUp, scrollDown);
	// Both arrows start disabled. setOrderIds enables the left arrow when there is more than one
	// id, and the right arrow is only enabled by paging left.
	pageRight.setEnabled(false);
	pageLeft.setEnabled(false);
	buttons.add(BorderLayout.WEST, FlowLayout.encloseMiddle(pageLeft, scrollUp));
	buttons.add(BorderLayout.EAST, FlowLayout.encloseMiddle(scrollDown, pageRight));

	// The re-order button is added only when an order is checked out, because reOrder sends that
	// order's remote id.
	if (FormManager.getCheckedOutOrder() != null) {
	    SelnotoButton reorder = new SelnotoButton.Builder().setIcon("refresh").setBgColor(0x0890c7)
						.setText(ResourceBundle.getInstance().getString("REORDER").toUpperCase())
						.addActionListener(ev -> reOrder()).build();
	    buttonBox = new ButtonBar<>(cancel, print, printPayment, reorder);
	} else {
	    buttonBox = new ButtonBar<>(cancel, print, printPayment);
	}

	// In MOBILE mode the vertical scroll buttons are dropped and the button bar scrolls sideways with
	// its scrollbar hidden.
	if (FormManager.getMode() == FormManager.MOBILE) {
	    scrollUp.remove();
	    scrollDown.remove();
	    buttonBox.setScrollableX(true);
	    buttonBox.setScrollVisible(false);
	}

	opened.getAllStyles().setFont(font);
	server.getAllStyles().setFont(font);
	opened.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	server.getAllStyles().setFgColor(Utilities.FONT_COLOR);

	opened.getAllStyles().setAlignment(Component.CENTER);
	server.getAllStyles().setAlignment(Component.CENTER);

	buttons.add(BorderLayout.CENTER, buttonBox);
	buttons.getAllStyles().setMarginTop(margin);

	add(BorderLayout.CENTER, order);
	add(BorderLayout.SOUTH, BoxLayout.encloseY(GridLayout.encloseIn(2, opened, server), buttons));
    }

    public OrderWindow(Collection<String> orderIds) {
        this();
        setOrderIds(orderIds);
    }

    public OrderWindow(com.selnoto.touchscreen.ui.Order order) {
        this();
        displayOrder(order);
    }

    /**
     * Copies the ids so later changes to the caller's collection cannot shift positions, and
     * starts on the last id. Example: 4 ids give index 3, enable the left arrow and prefetch
     * position 2. An empty collection leaves index at -1; the lookup in getOrder then throws
     * inside its try, is logged, and nothing is shown.
     */
    private void setOrderIds(Collection<String> orderIds){
        this.orderIds = new ArrayList<>(orderIds);
	index = orderIds.size() -1;
	if (index > 0) {
	    pageLeft.setEnabled(true);
	    FormManager.THREAD.run(() -> getOrder(index - 1));
	}
	displayOrder();
    }

    /**
     * Steps one id back. Reaching 0 disables the left arrow; any other position prefetches the
     * next id to the left. The right arrow is re-enabled only when leaving the last position: with
     * 5 ids, moving from 4 to 3 gives 3 + 2 == 5.
     */
    private void pageLeft() {
	index -= 1;
	if (index == 0) {
	    pageLeft.setEnabled(false);
	} else {
	    FormManager.THREAD.run(() -> getOrder(index - 1));
	}
	if (index + 2 == orderIds.size()) {
	    pageRight.setEnabled(true);
	}
	displayOrder();
    }

    /**
     * Steps one id forward. Arriving at 1 re-enables the left arrow, and arriving at the last
     * position disables the right one. Any other position prefetches the next id to the right.
     */
    private void pageRight() {
	index += 1;
	if (index == 1) {
	    pageLeft.setEnabled(true);
	}
	if (index + 1 == orderIds.size()) {
	    pageRight.setEnabled(false);
	} else {
	    FormManager.THREAD.run(() -> getOrder(index + 1));
	}
	displayOrder();
    }

    /**
     * Returns the cached order for a position, or fetches it from the archived-order endpoint. The
     * whole lookup runs under the cache lock, so a display on the UI thread waits for a prefetch
     * in progress instead of sending the same request twice. Replies that are not an Order are not
     * cached, and any failure is logged and yields null, so that position is requested again on
     * the next call.
     */
    private com.selnoto.touchscreen.ui.Order getOrder(int index) {
	synchronized (cache) {
	    com.selnoto.touchscreen.ui.Order order = cache.get(index);
	    if (order == null) {
		try {
		    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + orderIds.get(index) + "/archived");
		    Mappable mappable = response.getMappable();
		    if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
			order = (com.selnoto.touchscreen.ui.Order) mappable;
			cache.put(index, order);
			if (cache.size() > 10) {
			    cache.remove(cache.keySet().iterator().next());
			}
		    }
		} catch (Exception ex) {
		    Log.e(ex);
		}
	    }
	    return order;
	}
    }

    private void displayOrder() {
	// A null result leaves the previously shown order and labels in place.
	com.selnoto.touchscreen.ui.Order newOrder = getOrder(index);
	if (newOrder != null) {
	    displayOrder(newOrder);
	}
    }

    private void displayOrder(com.selnoto.touchscreen.ui.Order newOrder){
	// Twelve-hour clock followed by an AM/PM marker.
	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	order.setOrder(newOrder);
	opened.setText(ResourceBundle.getInstance().getString("OPENED_ON") + ": " + formatter.format(newOrder.getDateCreated()));
	server.setText(ResourceBundle.getInstance().getString("SERVER") + ": " + newOrder.getServer());
	// The refresh and revalidate come after every content change so the new order and label text
	// are laid out together.
	order.refreshForm();
	revalidate();
    }

    private void printOrder() {
        // The processing overlay stays up for the whole request; the finally block removes it on
        // success, cancel or exception.
        AsyncModal.showProcessing();
        try {
            OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), (String)null);
            boolean process = true;
            orderPrint.setPayments(true);

            // When the print settings list printers to prompt for, the user must pick one and its
            // connection type and URL are sent. Closing the picker without a choice skips the
            // request.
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
                // Posts the print settings for the current archived order and hands the reply to
                // Utilities.handleStatus.
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + orderIds.get(index) + "/archived/print", 
		    new Mappable[]{orderPrint});
                Utilities.handleStatus(response);
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Asks the server to re-order the shown archived order against the checked-out order. Only a
     * successful Status carrying an Order replaces FormManager's current order, sets reOrdering
     * and closes the window. Any other reply leaves the window open, and exceptions are only
     * logged.
     */
    private void reOrder() {
	try {
	    String orderId = orderIds.get(index);
	    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" +
		FormManager.getCheckedOutOrder().getRemoteId() + "/reOrder/" + orderId);
	    Mappable mappable = response.getMappable();
	    if (mappable instanceof Status) {
		Status status = (Status) mappable;
		if (status.isSuccess() && status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
		    FormManager.setOrder((com.selnoto.touchscreen.ui.Order) status.getStatus());
		    reOrdering = true;
		    Utilities.close(this);
		}
	    }
	} catch (Exception ex) {
	    Log.e(ex);
	}
    }

    public boolean isReOrdering() {
	return reOrdering;
    }

    /**
     * Opens the window in a modal and returns the same instance so the caller can check
     * isReOrdering.
     */
    public static OrderWindow show(OrderWindow orderWindow) {
        new Modal(ResourceBundle.getInstance().getString("ORDER"), orderWindow).show(95, 95);
        return orderWindow;
    }

    public static OrderWindow show(Collection<String> orderIds) {
        return show(new OrderWindow(orderIds));
    }

    public static OrderWindow show(com.selnoto.touchscreen.ui.Order order) {
        return show(new OrderWindow(order));
    }
    
}
