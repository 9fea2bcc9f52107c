/*
 * Serves the internal UI "tools" REST routes: handleRequest reads path tokens after the tools
 * prefix and sends each route and HTTP method to a static handler, or returns null when nothing
 * matches. The handlers report pending auth requests, recently ordered selections and a per-server
 * table queue, print receipt lines, build the health-check button list, and probe the store
 * server, printers, terminals, payment terminals, handler terminals and display sockets. Each
 * health button carries a status path under this same route, so the UI calls back into
 * handleRequest to probe it. The test-order handlers hold the order manager's order lock for their
 * whole run and fire one synchronize-all event at the end. Most status probes answer with a plain
 * success response, or with an error Status, often carrying the localized UNREACHABLE text.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.URL;
import com.codename1.io.rest.Rest;
import com.selnoto.MainSelection;
import com.selnoto.PaymentTerminal;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.Printer;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.Log;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.QueueInfo;
import com.selnoto.touchscreen.ui.SelectionInfo;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Every member is static; the store and terminal arrive as arguments on each call rather than
 * being kept between requests.
 */
public class ToolsRest {
    private static ObjectSafe connectionSafe = new ObjectSafe();

    /**
     * The tokenizer must already be positioned after the tools prefix; each level of the route
     * takes one more token. For example, remaining tokens "status", "printer", "42" reach
     * getPrinterStatus with id "42". A "/test" suffix is not consumed here, because the printer
     * handlers read it from the full URL. A null result means the route was unknown, the method
     * did not match, or a required token was missing.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()){
            String token = urlTokenizer.nextToken();
            // Matching is case-sensitive, so "Queue" or "HEALTH" fall through every case and yield
            // null.
            switch(token){
            case "authRequest":
            	if (requestEventMessage.isGet()) {
            		responseEventMessage = authRequest(requestEventMessage, store);
            	}
            	break;
            case "itemsOrdered":
            	if (requestEventMessage.isGet()) {
            		responseEventMessage = itemsOrdered(requestEventMessage, store);
            	}
            	break;
            case "queue":
            	if (requestEventMessage.isGet()) {
                    responseEventMessage = queue(requestEventMessage, store);
            	}
            	break;
            case "print":
            	if (requestEventMessage.isPost()) {
                    responseEventMessage = print(requestEventMessage, store);
            	}
                break;
            case "health":
            	if (requestEventMessage.isGet()) {
            		responseEventMessage = getHealth(requestEventMessage, store);
            	}
                break;
            case "testOrders":
                // The trailing token is parsed as an int. For GET it is the number of test orders
                // to create. For DELETE it is the payment type used to settle balances. A
                // non-numeric token throws NumberFormatException.
                if (urlTokenizer.hasMoreTokens()) {
	            	if (requestEventMessage.isGet()) {
	                    responseEventMessage = populateTestOrders(requestEventMessage, store, terminal, Integer.parseInt(urlTokenizer.nextToken()));
	            	} else if (requestEventMessage.isDelete()) {
	                    responseEventMessage = closeAllTestOrders(requestEventMessage, store, terminal, Integer.parseInt(urlTokenizer.nextToken()));
	            	}
                }
            	break;
            case "status":
            	// Status routes need a sub-route token. Under "store" only the further token
            	// "ping" is answered; any other word returns null.
            	if(urlTokenizer.hasMoreTokens()){
            		token = urlTokenizer.nextToken();
                    switch(token){
                	case "store":
                		if (urlTokenizer.hasMoreTokens()) {
                			token = urlTokenizer.nextToken();
                			if (token.equals("ping")) {
                				responseEventMessage = getStorePingStatus(requestEventMessage, store);
                			}
                		}
                		break;
                	case "paymentTerminal":
                        if(urlTokenizer.hasMoreTokens()){
                        	responseEventMessage = getPaymentTerminalStatus(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                        }
                        break;
                	case "printer":
                        if(urlTokenizer.hasMoreTokens()){
                        	responseEventMessage = getPrinterStatus(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                        }
                        break;
                	// The receipt printer needs no id because it is built from configuration. Its
                	// "/test" variant is detected from the URL suffix inside the handler.
                	case "receiptPrinter":
                		responseEventMessage = getReceiptPrinterStatus(requestEventMessage, store, terminal);
                		break;
                	case "storeHandler":
                		responseEventMessage = getStoreHandlerStatus(requestEventMessage, store);
                		break;
                	case "orderHandler":
                		responseEventMessage = getOrderHandlerStatus(requestEventMessage, store);
                		break;
                	case "paymentHandler":
                		responseEventMessage = getPaymentHandlerStatus(requestEventMessage, store);
                		break;
                	case "giftHandler":
                		responseEventMessage = getGiftHandlerStatus(requestEventMessage, store);
                		break;
                	case "terminal":
                        if(urlTokenizer.hasMoreTokens()){
                        	responseEventMessage = getTerminalStatus(requestEventMessage, store, urlTokenizer.nextToken());
                        }
                        break;
                	case "selnotoDisplay":
                		responseEventMessage = getSelnotoDisplayStatus(requestEventMessage, store);
                		break;
                	case "nosherDisplay":
                		responseEventMessage = getNosherDisplayStatus(requestEventMessage, store);
                		break;
                	}
            	}
            	break; 
            }
        }
        return responseEventMessage;
    }

    /**
     * Does nothing unless at least one order exists. The first order returned becomes a template:
     * it is cloned and reopened, and each test order is cloned from that reopened copy. Test
     * orders are named from 1 up, e.g. quantity 3 on terminal "Bar" gives "TEST 1 (Bar)" through
     * "TEST 3 (Bar)". Each is written individually, and one synchronize event follows the batch.
     */
    private static UIResponseEventMessage populateTestOrders(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, int quantity) {
		// The order lock is taken before the orders are enumerated and released in the finally
		// block, so it is freed even when cloning or writing throws.
		Manager.getOrderManager().getOrderLock().lock();
		try{
			InetAddress inetAddress = null;
			Enumeration orders = Manager.getOrderManager().getOrders();
			try {
				// The local host address is looked up once and becomes the master of every test
				// order created in this call.
				inetAddress =  InetAddress.getLocalHost();
				if (orders.hasMoreElements()) {
			        OrderBackupManager orderBackupManager = Manager.getOrderBackupManager();
			        User user = Manager.getUser();
					CustomerOrder order = Manager.getOrderManager().cloneOrder((CustomerOrder) orders.nextElement(), false, true, false, false, true);
					order.reOpen();
					for (int i = 0; i< quantity; i++) {
						CustomerOrder newOrder = Manager.getOrderManager().cloneOrder(order, false, true, false, false, true);
						newOrder.setName("TEST " + (i+1) + " (" + terminal.getName() + ")");
						newOrder.setMaster(inetAddress.getHostAddress());
						newOrder.setTerminal(terminal);
						// The backup manager is pointed at each new order before writeOrder
						// receives both, so every write goes with a backup set to that same order.
						orderBackupManager.setOrder(newOrder);
				    	CustomerOrder.writeOrder(store, terminal, user, newOrder, orderBackupManager, false, false, false, false);
					}
					// One synchronize event covers the whole batch. The backup manager and the
					// template are then released, on this path only.
					Manager.getOrderManager().fireSynchronizeAllEvent();
			    	orderBackupManager.release();
			    	order.release();
				}
			} catch (UnknownHostException ex) {
			}
		} finally{
			Manager.getOrderManager().getOrderLock().unlock();
		}
		// The plain response is returned in every case, including when no orders existed and
		// nothing was created.
		return Application.generateResponseMessage(requestEventMessage);
	}

    /**
     * Despite its name, this settles and closes every order that is neither closed nor a future
     * order, whatever its name. Any balance due is paid with a new payment of the given type, then
     * the order is closed and written. A failure on one order is logged and the loop moves on to
     * the next.
     */
    private static UIResponseEventMessage closeAllTestOrders(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, int paymentType) {
		Manager.getOrderManager().getOrderLock().lock();
        try {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
	        OrderBackupManager orderBackupManager = Manager.getOrderBackupManager();
	        User user = Manager.getUser();
	        Enumeration orders = Manager.getOrderManager().getOrders();
	        while (orders.hasMoreElements()) {
	        	// setOrder makes the enumerated order the current one. It is cleared again once
	        	// that order has been written.
	        	CustomerOrder order = Manager.getOrderManager().setOrder((CustomerOrder)orders.nextElement());
	        		if (!order.isClosed() && !order.isFutureOrder()) {
	                    // The per-order write lock is keyed by remote id and taken inside the
	                    // global order lock. The finally block below releases it whether or not
	                    // the payment and close succeed.
	                    orderSafe.lockWriteLock(order.getRemoteId());
	                    try {
	                        orderBackupManager.setOrder(order);
	                        Payment payment;
	                        long balanceDue = order.getBalanceDue();
	                        // An order with a zero balance gets no payment and goes straight to
	                        // being closed.
	                        if (balanceDue != 0L) {
	                            payment = Manager.getOrderManager().newPayment(order);
	                            payment.setSubTotal(balanceDue);
	                            if (paymentType == Payment.PAYMENT_EXT_CREDIT) {
	                                // Adds a 20% tip rounded to the nearest unit, e.g. balance
	                                // 1234 gives 24680 / 100.0 = 246.8, so the tip is 247. The
	                                // multiplication happens in long before the division.
	                                payment.setTip(Math.round(balanceDue * 20 / 100.0));
	                            }
	                            payment.setType(paymentType);
	                            payment.setName("");
	                            payment.setCreatedBy(user);
	                            payment.setTerminal(terminal);
	                    		// writePayment's result is made the current order, and the backup
	                    		// manager is updated to it, so the close that follows acts on the
	                    		// order that includes the payment.
	                    		order =  Manager.getOrderManager().setOrder(Payment.writePayment(payment, false, false), true, false);
	                            orderBackupManager.setOrder(order);
	                        }
	        	        	order.close();
	        	        	CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, false, false, false);
                            // Clears the current order after each closed order has been written.
                            Manager.getOrderManager().setOrder(null, true, false);
	                    } catch (Exception ex) {
	                        // Logging here keeps one failing order from stopping the rest of the
	                        // batch.
	                        Log.e(ex);
	                    } finally {
	                        orderSafe.unlockWriteLock(order.getRemoteId()); 
	                    }
	        		}
				}
	        	// As in populateTestOrders, one synchronize event and a single backup release
	        	// follow the whole batch.
	        	Manager.getOrderManager().fireSynchronizeAllEvent();
	        	orderBackupManager.release();
			} finally{
				Manager.getOrderManager().getOrderLock().unlock();
			}

	        return Application.generateResponseMessage(requestEventMessage);
	}

	/**
	 * The list comes from Manager.getStore(), while the store argument is only handed to each
	 * wrapper's constructor. Each entry is a UI AuthRequest built from the underlying request. An
	 * empty list still returns a success response with an empty MappableList.
	 */
	private static UIResponseEventMessage authRequest(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
    	ArrayList<AuthRequest> authList = new ArrayList<AuthRequest>();
	    	for (Object object : Manager.getStore().getAuthRequestsVector()){
	    		com.selnoto.AuthRequest ord_authRequest = (com.selnoto.AuthRequest) object;
	    		AuthRequest authRequest = new AuthRequest(store, ord_authRequest);
	    		authList.add(authRequest); 
	    }
    	
    	return Application.generateResponseMessage(requestEventMessage, new MappableList(authList));
    	
    }

	private static UIResponseEventMessage itemsOrdered(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        // The window is the last path segment, in minutes, e.g. ".../itemsOrdered/15" gives 15. A
        // non-numeric segment throws NumberFormatException to the caller.
        long minutes = Integer.parseInt(requestEventMessage.getUrl().substring(requestEventMessage.getUrl().lastIndexOf("/") + 1));
    	ArrayList<Mappable> selections = new ArrayList<Mappable>();
    	Enumeration ordersEnum = Manager.getOrderManager().getOrders();
    	while (ordersEnum.hasMoreElements()) {
    		CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
    		for (MainSelection selection : order.getSelections()) {
    			// With 15 minutes the cutoff is 60000 * 15 = 900000 ms. Only selections created
    			// strictly less than that long ago, across all orders, are reported.
    			if (selection.getLocalCreatedElapsed() < (60000L * minutes)) {
        			selections.add(new SelectionInfo(selection));
    			}
    		}
    	}
    	return Application.generateResponseMessage(requestEventMessage, selections);
	}

	/**
	 * Returns one QueueInfo per wait-staff user, with table count, seat total and net sales over
	 * that user's qualifying orders. Users with no qualifying orders still appear, with zeros. The
	 * last path segment is either "lastClockIn" or a number of minutes.
	 */
	private static UIResponseEventMessage queue(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        String lastParam = requestEventMessage.getUrl().substring(requestEventMessage.getUrl().lastIndexOf("/") + 1);
        boolean lastClockIn = lastParam.equals("lastClockIn");
    	// -1 is only a placeholder when lastClockIn is set, since isCustomerOrderQualified ignores
    	// minutes in that case.
    	int minutes = lastClockIn ? -1 : Integer.parseInt(lastParam);
    	ArrayList<Mappable> queueInfo = new ArrayList<Mappable>();
    	for (com.selnoto.User selnotoUser : store.getUsers()) {
    		User user = (User) selnotoUser;
			if (user.isWaitStaff(store)) {
				int tableCount = 0;
				int seats = 0;
				long netSales = 0;
			    Enumeration userOrders = Manager.getOrderManager().getOrders(user);
			    while (userOrders.hasMoreElements()) {
			        CustomerOrder order = (CustomerOrder) userOrders.nextElement();
			        if (isCustomerOrderQualified(store, user, order, lastClockIn, minutes)) {
			        	tableCount++;
			        	seats += order.getSeats();
			        	// Net sales is total minus tax, e.g. total 1100 with tax 100 adds 1000.
			        	netSales += order.getTotal() - order.getTax();
			        }
			    }

			    queueInfo.add(new QueueInfo(user.getName(), tableCount, seats, netSales));
			}
    	}
    	
    	return Application.generateResponseMessage(requestEventMessage, queueInfo);
	}
	
	/**
	 * In clock-in mode, an order qualifies only if it was created strictly after the start of the
	 * user's current clock-in; a user who is not clocked in has no qualifying orders. Otherwise it
	 * uses the same elapsed-minutes window as itemsOrdered, e.g. 30 minutes gives a 1800000 ms
	 * cutoff.
	 */
	private static boolean isCustomerOrderQualified(Store store, User user, CustomerOrder order, boolean lastClockIn,  int minutes) {
		boolean qualified = false;
		if (lastClockIn) {
			Attendance attendance = store.getClockedInAttendance(user);
			if (attendance != null) {
				if (order.getLocalCreated() > attendance.getFinalStart().getTime()) {
					qualified = true;
				}
			}
		} else {
			qualified =  order.getLocalCreatedElapsed() < (60000 * minutes);
		}
		return qualified;
	}

	/**
	 * The body must be a MappableMap whose "lines" entry is a list of lists of strings, one inner
	 * list per receipt. Any other body gets the "Invalid request." error status without touching
	 * the printer.
	 */
	private static UIResponseEventMessage print(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof MappableMap) {
            @SuppressWarnings("unchecked")
            ArrayList<ArrayList<String>> lines = (ArrayList<ArrayList<String>>) ((MappableMap) requestEventMessage.getMappable()).getMap().get("lines");
            responseEventMessage = print(requestEventMessage, store, lines);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
	}

    /**
     * Opens a fresh connection to the configured receipt printer on each call and prints every
     * inner list as its own receipt, using the configured characters per line and trailing blank
     * lines. Any exception becomes an error Status carrying its message. The connection is closed
     * in the finally block either way, and a failure to close is only logged.
     */
    public static UIResponseEventMessage print(UIRequestEventMessage requestEventMessage, Store store, ArrayList<ArrayList<String>> lines) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            Printer printer = conn.getPrinter();
            printer.setMonospace(true);
            for (ArrayList<String> line : lines) {
                Receipt.print(printer, conn.getOutputStream(), store, line, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        } catch (Exception e) {
            Log.e(e);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return responseEventMessage;
    }
    
    /**
     * Builds the ordered list of health-check buttons, each pointing at a status route in this
     * class. Along the way it collects the addresses of every known device into excludeIps and
     * passes that list to Manager.discovery once the buttons are built. Labels are localized with
     * the logged-in user's locale, or with the store locale when nobody is logged in.
     */
    private static UIResponseEventMessage getHealth(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
    	String locale = Manager.getUser() == null ? store.getLocale() : Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        ArrayList<Mappable> health = new ArrayList<Mappable>();
        ArrayList<String> excludeIps = new ArrayList<String>();
        Button button;
        // Only the host of the server URL is used, as the label of the store ping button.
        URL url = new URL(RestClient.getServerUrl(store));
		button = new Button("STORE_PING", url.getHost(), "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/store/ping");
		health.add(button);
        // Display buttons appear only when the feature flag is on and its URL is non-null and
        // non-empty.
        if (Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED") && Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL") != null && !Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL").isEmpty()){
            button = new Button("SELNOTO-DISPLAY", Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL"), "resource://logo_selnoto_display.png", "GET", "http://localhost/rest/internal/ui/tools/status/selnotoDisplay");
            health.add(button);
        }
        if (Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED") && Configuration.getParam("TS_NOSHER_DISPLAY_URL") != null && !Configuration.getParam("TS_NOSHER_DISPLAY_URL").isEmpty()){
            button = new Button("NOSHER-DISPLAY", Configuration.getParam("TS_NOSHER_DISPLAY_URL"), null, "GET", "http://localhost/rest/internal/ui/tools/status/nosherDisplay");
            health.add(button);
        }
        Enumeration terminals = store.getTerminals();
        while(terminals.hasMoreElements()){
         	Terminal terminal = (Terminal) terminals.nextElement();
        	// Kitchen display terminals are listed first. Their network names go into excludeIps,
        	// and the second terminal pass below skips them.
        	if (!terminal.isDisabled() && terminal.isKVD(store)) {
            	button = new Button("KVD_" + terminal.getName(), terminal.getName(), "kitchen-display", "GET", "http://localhost/rest/internal/ui/tools/status/terminal/" + terminal.getId());
            	health.add(button);
                excludeIps.add(terminal.getNetworkName());
        	}
        }
        for (com.selnoto.Printer ord_printer : store.getPrinters()) {
        	if (!ord_printer.isDisabled()) {
        		button = new Button("PRINTER_" + ord_printer.getName(), ord_printer.getName(), "print", "GET", "http://localhost/rest/internal/ui/tools/status/printer/" + ord_printer.getId());
            	// Printers flagged DOES_NOT_SUPPORT_IS_REACHABLE are shown with a yellow
            	// background. Their status probe returns an error status without attempting a
            	// connection.
            	if (Boolean.parseBoolean(ord_printer.getParam("DOES_NOT_SUPPORT_IS_REACHABLE"))) {
            		button.setBackgroundColor(ColorUtils.getHexName(0xffcc00));
            	}
            	health.add(button);
            	// Only TCP/IP printers contribute an address, and any port is cut off first, e.g.
            	// "host:9100" becomes "host".
            	if (ord_printer.getType() ==  com.selnoto.Printer.TYPE_TCPIP) {
            		String ip = ord_printer.getConnURL();
            		int idx = ip.indexOf(":");
            		if (idx != -1) {
            			ip = ip.substring(0, idx);
            		}
            		excludeIps.add(ip);
            	}
        	}
        }
        
        // The receipt printer button appears only when a connection type is configured. Its
        // address is stripped of a port in the same way when that type maps to TCP/IP.
        if (Configuration.getPrinterConnectionType() != null){
        	button = new Button("RECEIPT_PRINTER", resource.getString("RECEIPT_PRINTER"), "print", "GET", "http://localhost/rest/internal/ui/tools/status/receiptPrinter");
        	health.add(button);
        	if (getConnType(Configuration.getPrinterConnectionType()) ==  com.selnoto.Printer.TYPE_TCPIP) {
        		String ip = Configuration.getPrinterUrl();
        		int idx = ip.indexOf(":");
        		if (idx != -1) {
        			ip = ip.substring(0, idx);
        		}
        		excludeIps.add(ip);
        	}
        }
        
        // The store handler label includes the store's batch id, e.g. "StoreHandler (ID: 7)".
        button = new Button("STORE_HANDLER", "StoreHandler (ID: " + store.getBatchId() + ")", "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/storeHandler");
        health.add(button);
        button = new Button("ORDER_HANDLER", "OrderHandler", "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/orderHandler");
        health.add(button);
        // The credit and gift handler buttons require their terminal-id parameter to be non-empty.
        // The matching status handlers look the terminal up by that id.
        if(store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && store.getParam("PAYMENT_CREDIT_TERMINAL_ID").length() > 0){
            button = new Button("PAYMENT_HANDLER_CREDIT", "PaymentHandler", "pay", "GET", "http://localhost/rest/internal/ui/tools/status/paymentHandler");
            health.add(button);
        }
        if(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0){
            button = new Button("PAYMENT_HANDLER_GIFT", "GiftHandler", "gift", "GET", "http://localhost/rest/internal/ui/tools/status/giftHandler");
            health.add(button);
        }
        
        
        // A second pass adds ordinary terminals: not this device's own terminal, not disabled, not
        // a kitchen display, and with a non-empty network name.
        terminals = store.getTerminals();
        while(terminals.hasMoreElements()){
            Terminal terminal = (Terminal) terminals.nextElement();
            String networkName = terminal.getNetworkName();
            if (!terminal.equals(Manager.getTerminal()) && networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !terminal.isKVD(store)){
            	button = new Button("TERMINAL_" + terminal.getName(), terminal.getName(), "terminal", "GET", "http://localhost/rest/internal/ui/tools/status/terminal/" + terminal.getId());
                health.add(button);
                excludeIps.add(terminal.getNetworkName());
            }
        }
        
        // Each enabled payment terminal gets a button, and its IP is added to excludeIps with no
        // port stripping.
        for (PaymentTerminal ord_paymentTerminal : store.getPaymentTerminals(true)) {
            if (!ord_paymentTerminal.isDisabled()){
            	button = new Button("PAYMENT_TERMINAL_" + ord_paymentTerminal.getName(), ord_paymentTerminal.getName(), "payment-terminal", "GET", "http://localhost/rest/internal/ui/tools/status/paymentTerminal/" + ord_paymentTerminal.getId());
            	health.add(button);
                excludeIps.add(ord_paymentTerminal.getIp());
            }
        }

        // Discovery runs before the response is built, so it gets every address collected above:
        // kitchen displays, TCP/IP printers, the receipt printer, other terminals and payment
        // terminals.
        Manager.discovery(excludeIps);
    	return Application.generateResponseMessage(requestEventMessage, health);
	}
    
    /**
     * Calls the store server's ping endpoint with the configured socket timeouts, which are
     * applied both to the request and to fetchAsString. Success gives a plain response.
     */
    private static UIResponseEventMessage getStorePingStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // Basic auth uses the store id and the SelnotoOne.getUdid() value. A failed fetch returns
        // the fetch's own status.
        FetchResult result = FetchResult.fetchAsString(
                Rest.get(RestClient.getServerUrl(store) + "/store/ping")
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        }
        return responseEventMessage;
    }
    
    /**
     * An unknown id yields an UNREACHABLE status. A terminal that is not standalone is judged by
     * the status of the store terminal it belongs to, and by UNREACHABLE if there is none. A
     * standalone one is pinged directly through its TerminalClient. The id must be numeric, or
     * Long.parseLong throws.
     */
    private static UIResponseEventMessage getPaymentTerminalStatus(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id) throws Exception {
    	UIResponseEventMessage responseEventMessage = null;
    	ResourceBundle resource = Selnoto.getResourceBundle(Manager.getUser());
    	com.selnoto.touchscreen.PaymentTerminal paymentTerminal = (com.selnoto.touchscreen.PaymentTerminal) store.getPaymentTerminal(Long.parseLong(id));
        if (paymentTerminal != null) {
            if (!paymentTerminal.isStandalone()) {
            	Terminal t = store.getTerminal(paymentTerminal);
            	if (t != null) {
            		responseEventMessage = getTerminalStatus(t, requestEventMessage);
            	} else {
                    // The message parameter names the device and its address, e.g. "Front PIN
                    // (host)".
                    String[] params = { paymentTerminal.getName() + " (" + paymentTerminal.getIp() + ")" };
            		responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
            	}
            } else {
            	// STANDALONE CASE
            	TerminalClient terminalClient = Manager.getTerminalClient(store, paymentTerminal);
        		if (terminalClient.ping(store, terminal)) {
        			responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        		} else {
                    String[] params = { paymentTerminal.getName() + " (" + paymentTerminal.getIp() + ")" };
            		responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
        		}
            }
        } else {
            String[] params = { paymentTerminal == null ? "" : paymentTerminal.getName() };
    		responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
    	}
        return responseEventMessage;
	}

	/**
	 * An unknown printer id gives a null response. A URL ending in "/test", e.g.
	 * ".../status/printer/42/test", prints a test page. Any other URL only checks that a
	 * connection can be opened, through the overload below.
	 */
	private static UIResponseEventMessage getPrinterStatus(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        com.selnoto.touchscreen.Printer printer = (com.selnoto.touchscreen.Printer) store.getPrinter(Long.parseLong(id));
        if (printer != null) {
	        if (requestEventMessage.getUrl().endsWith("/test")) {
	    		if (test(printer, false)) {
	    			responseEventMessage = Application.generateResponseMessage(requestEventMessage);
	    		} else {
            		ResourceBundle resource = Selnoto.getResourceBundle(Manager.getUser());
                    String[] params = { printer.getName() + " (" + printer.getConnType() + " " + printer.getURL() + ")" };
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
	    		}
	        } else {
	        	responseEventMessage = getPrinterStatus(store, terminal, printer, requestEventMessage);
	        }
        }
        return responseEventMessage;
    }
    
    /**
     * A null printer counts as success. Printers flagged DOES_NOT_SUPPORT_IS_REACHABLE get an
     * error status with empty text instead of a connection attempt. All others are judged by a
     * connection-only test.
     */
    private static UIResponseEventMessage getPrinterStatus(Store store, Terminal terminal, com.selnoto.touchscreen.Printer printer, UIRequestEventMessage requestEventMessage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (printer != null) {
        	if (!Boolean.parseBoolean(printer.getParam("DOES_NOT_SUPPORT_IS_REACHABLE"))) {
        		if (test(printer, true)) {
    	            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
    	        } else {
            		ResourceBundle resource = Selnoto.getResourceBundle(Manager.getUser());
                    String[] params = { printer.getName() + " (" + printer.getConnType() + " " + printer.getURL() + ")" };
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
    	        }
	        } else {
	        	responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(""));
	        }
        } else {
        	responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        }
        return responseEventMessage;
    }
    
    /**
     * Builds a transient printer with id -1 from configuration on every call, the same way in both
     * branches. The "/test" suffix prints a test page; otherwise the connection-only path of
     * getPrinterStatus is used.
     */
    private static UIResponseEventMessage getReceiptPrinterStatus(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
		ResourceBundle resource = Selnoto.getResourceBundle(Manager.getUser());
        if (requestEventMessage.getUrl().endsWith("/test")) {
			com.selnoto.touchscreen.Printer receiptPrinter = new com.selnoto.touchscreen.Printer(-1L);
		    receiptPrinter.setName(resource.getString("RECEIPT_PRINTER"));
		    receiptPrinter.setType(getConnType(Configuration.getPrinterConnectionType()));
		    receiptPrinter.setURL(Configuration.getPrinterUrl());
		    receiptPrinter.setTrailingBlankLines(Configuration.getReceiptPrinterTrailingBlankLines());
    		if (test(receiptPrinter, false)) {
    			responseEventMessage = Application.generateResponseMessage(requestEventMessage);
    		} else {
                String[] params = { receiptPrinter.getName() + " (" + receiptPrinter.getConnType() + " " + receiptPrinter.getURL() + ")" };
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
    		}
        } else {
			com.selnoto.touchscreen.Printer receiptPrinter = new com.selnoto.touchscreen.Printer(-1L);
		    receiptPrinter.setName(resource.getString("RECEIPT_PRINTER"));
		    receiptPrinter.setType(getConnType(Configuration.getPrinterConnectionType()));
		    receiptPrinter.setURL(Configuration.getPrinterUrl());
		    receiptPrinter.setTrailingBlankLines(Configuration.getReceiptPrinterTrailingBlankLines());
        	responseEventMessage = getPrinterStatus(store, terminal, receiptPrinter, requestEventMessage);
        }
        return responseEventMessage;
    }
    
    /**
     * Maps a configured connection string to a printer type constant. COM, LPT, USB and PAX match
     * by prefix, while TCP/IP and LDP must match exactly and case-sensitively. For example, "COM3"
     * gives serial, "USB001" gives USB, and "tcp/ip" gives other. connType must not be null.
     */
    public static int getConnType(String connType) {
		int type;
    	if (connType.startsWith("COM")){
			type = com.selnoto.Printer.TYPE_SERIAL;
		} else if (connType.equals("TCP/IP")){
			type = com.selnoto.Printer.TYPE_TCPIP;
		} else if (connType.equals("LDP")) {
			type = com.selnoto.Printer.TYPE_LDP;
		} else if (connType.startsWith("LPT")){
			type = com.selnoto.Printer.TYPE_PARALLEL;
		} else if (connType.startsWith("USB")){
			type = com.selnoto.Printer.TYPE_USB;
		} else if (connType.startsWith("PAX")){
			type = com.selnoto.Printer.TYPE_PAX;
		} else {
			type = com.selnoto.Printer.TYPE_OTHER;
		}
    	return type;
    }

    /**
     * When this device is master, the store handler is checked by pinging the store server
     * directly. Otherwise it is judged by the master terminal's status, and by an error status
     * with a null message when no master terminal is known.
     */
    private static UIResponseEventMessage getStoreHandlerStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (Manager.getDynamicMasterSlave().isMaster()) {
        	responseEventMessage = getStorePingStatus(requestEventMessage, store);
        } else {
			Terminal masterTerminal = Manager.getMasterTerminal();
			if (masterTerminal != null) {
	    		responseEventMessage = getTerminalStatus(masterTerminal, requestEventMessage);
			} else {
	    		responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String) null));
			}
        }
        return responseEventMessage;
    }
    
    /**
     * The lookup's result is discarded. The check passes if fetching orders from the order server
     * URL does not throw, and any exception's message becomes the error Status.
     */
    private static UIResponseEventMessage getOrderHandlerStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
            Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getServerUrl(store));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        } catch (Exception e) {
            Log.e(e);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    }
    
    /**
     * Returns null when the credit terminal parameter is absent. If the id matches no terminal,
     * getTerminalStatus reports UNREACHABLE with an empty name.
     */
    private static UIResponseEventMessage getPaymentHandlerStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null){
            responseEventMessage = getTerminalStatus(store.getTerminal(Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"))), requestEventMessage);
        }
        return responseEventMessage;
    }
    
    /**
     * Same as the credit handler check, but driven by the gift terminal parameter.
     */
    private static UIResponseEventMessage getGiftHandlerStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null){
            responseEventMessage = getTerminalStatus(store.getTerminal(Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"))), requestEventMessage);

        }
        return responseEventMessage;
    }
    
    /**
     * The id must be numeric, or Long.parseLong throws. An unknown id reaches the overload as null
     * and is reported as UNREACHABLE.
     */
    private static UIResponseEventMessage getTerminalStatus(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        return getTerminalStatus(store.getTerminal(Long.parseLong(id)), requestEventMessage);
    }
    
    /**
     * A connected terminal on a recent enough app version is pinged through a store/ping event
     * message. An error Status in the reply is forwarded, and any other reply counts as success.
     * Connected terminals on older versions are treated as reachable without a ping. A missing
     * reply or a disconnected terminal gets its event endpoint reset and then obtained again, and
     * the UNREACHABLE status is reported.
     */
    private static UIResponseEventMessage getTerminalStatus(Terminal terminal, UIRequestEventMessage requestEventMessage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (terminal != null && terminal.isConnected()) {
            // This is a String comparison, done character by character, e.g. "2.14" and "2.3" pass
            // while "2.13" does not.
            if (terminal.getAppVersion() != null && terminal.getAppVersion().compareTo("2.14") >= 0) {
                String url = StoreClient.getUrl(terminal.getNetworkName());
                RequestEventMessage request = new RequestEventMessage("GET", url + "/store/ping", null);
                ResponseEventMessage response = Manager.populateAndSendMessageAndWait(request);
                if (response != null) {
                	if (response.getMappable() instanceof Status)
                	{
                		Status status = (Status)response.getMappable();
                		if (status.isError()) {
                			responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                		}
                	}
                	if (responseEventMessage == null) {
                		responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                	}
                } else {
                    // The endpoint is discarded and obtained again before falling through to the
                    // UNREACHABLE status below.
                    terminal.resetEventClientEndPoint();
                    terminal.getEventClientEndPoint();
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage);
            }
        } else if (terminal != null) {
            terminal.resetEventClientEndPoint();
            terminal.getEventClientEndPoint();
        }
        if (responseEventMessage == null) {
    		ResourceBundle resource = Selnoto.getResourceBundle(Manager.getUser());
            // A null terminal gives an empty name; otherwise the text reads "Name (networkName)".
            String[] params = { terminal == null ? "" : terminal.getName() + " (" + terminal.getNetworkName() + ")" };
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNREACHABLE", params)));
        }
        return responseEventMessage;
    }
    
    /**
     * Reachable means the display's event socket exists and reports open. An exception thrown
     * while checking becomes an error Status with its message.
     */
    private static UIResponseEventMessage getSelnotoDisplayStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
        	Display.EventSocket eventSocket = Display.getEventSocket();
        	if (eventSocket != null && eventSocket.isOpen()) {
            	responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        	} else {
        		responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String) null));
        	}
        } catch (Exception ex) {
            Log.e(ex);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        }
        return responseEventMessage;
    }
    
    /**
     * Same check as the Selnoto display, applied to the nosher display's event socket.
     */
    private static UIResponseEventMessage getNosherDisplayStatus(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
        	Display.NosherEventSocket nosherEventSocket = Display.getNosherEventSocket();
        	if (nosherEventSocket != null && nosherEventSocket.isOpen()) {
            	responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        	} else {
        		responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String) null));
        	}
        } catch (Exception ex) {
            Log.e(ex);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        }
        return responseEventMessage;
    }
    
	/**
	 * With connOnly true, this only opens and closes a connection. Otherwise it also prints a
	 * centered test page with the printer's name. It returns true when connecting and writing the
	 * page did not throw. IOExceptions during the final feed are logged without changing the
	 * result.
	 */
	private static boolean test(com.selnoto.touchscreen.Printer touchscreenPrinter, boolean connOnly) {
        PrinterConnection conn = new PrinterConnection();
        boolean result = false;
        try {
            // getConnURL gives an empty string for types it does not list, such as PAX, so those
            // connect with an empty URL.
            conn.connect(touchscreenPrinter.getConnType(), getConnURL(touchscreenPrinter));
            if (!connOnly) {
	            OutputStream out = conn.getOutputStream();
	            Printer printer = conn.getPrinter();
	            try {
	                printer.escape(out, '@'); // Reset
	                printer.escape(out, '@'); // Reset
	                printer.escape(out, 'a', 1); // Center
	                printer.escape(out, 'M', 0); // Fonts
	                printer.writeLine(out, "TONIC");
	                printer.writeLine(out, touchscreenPrinter.getName());
	                printer.writeLine(out);
	                printer.writeLine(out, "**************************");
	                printer.writeLine(out, "********** TEST **********");
	                printer.writeLine(out, "**************************");
	                printer.writeLine(out);
	            } finally {
	                try {
	                    // A label printer whose trailing blank line count is -1 and whose driver
	                    // is an EpsonT88 is fed to its next starting position. Every other printer
	                    // gets a blank line, the 'd' escape with the trailing count, and a paper
	                    // feed.
	                    if (touchscreenPrinter.isLabelPrinter() && touchscreenPrinter.getTrailingBlankLines() == -1 && printer instanceof EpsonT88) {
	                        ((EpsonT88) printer).paperFeedToNextStartingPosition(out);
	                    } else {
	                        printer.writeLine(out);
	                        printer.escape(out, 'd', touchscreenPrinter.getTrailingBlankLines());
	                        printer.paperFeed(out);
	                    }
	                    // Flushing sits in the finally block, so whatever was written reaches the
	                    // device even if a page line failed.
	                    out.flush();
	                } catch (IOException ioe) {
	                    Log.e(ioe);
	                }
	            }
            }
            // Reached only when connecting, and printing the page if requested, completed without
            // an exception escaping.
            result = true;
        } catch (Exception e) {
            Log.e(e);
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return result;
    }

	/**
	 * Only serial, parallel, TCP/IP, LDP, other and USB printers use their stored URL; every other
	 * type yields "".
	 */
	private static String getConnURL(com.selnoto.Printer printer) {
        String connURL = "";
        switch (printer.getType()) {
            case com.selnoto.Printer.TYPE_SERIAL:
            case com.selnoto.Printer.TYPE_PARALLEL:
            case com.selnoto.Printer.TYPE_TCPIP:
            case com.selnoto.Printer.TYPE_LDP:
            case com.selnoto.Printer.TYPE_OTHER:
            case com.selnoto.Printer.TYPE_USB:
                connURL = printer.getURL();
                break;
        }
        return connURL;
    }
	
	
}
