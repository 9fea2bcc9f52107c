/*
 * Pulls new online-order tickets from a remote XML ordering service, turns each ticket inside its
 * load-ahead window into a saved point-of-sale order, and confirms it back to the service.
 * getNewOrders builds a GetNewOrders request from store parameters, sends it through send and
 * hands each ticket due soon enough to processTicket. processTicket holds a write lock keyed on
 * the ticket's remote id. It then resolves the customer through the REST server, maps items and
 * modifiers onto recipes and preparations, and checks subtotal, tax and total against the ticket
 * before writing, paying, printing and confirming. send posts the XML through the nested
 * ConnectionRequest, which serializes the request element and parses the reply into an Element.
 */
package com.selnoto.touchscreen.menudrive;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.CustomerOrderTax;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.MainSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Preparation;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class MenuDrive {

    /**
     * Polls once for new tickets. Every failure here is logged and swallowed, so a call never
     * throws: a non-zero ResultCode, a missing Tickets element, an unparsable timestamp or
     * load-ahead parameter. processTicket catches failures that happen inside its lock, so one bad
     * ticket there does not stop the loop.
     */
    static public void getNewOrders(Store store) {
        try {
            // The request is a GetNewOrders element with an API child holding LoginID,
            // TransactionKey and Version, plus LocationID as a sibling of API. All values come
            // from store parameters.
            Element request = new Element("GetNewOrders");
            Element API = new Element("API");
            request.addChild(API);
            API.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
            API.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
            API.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));
            request.addChild(XmlUtils.createElement("LocationID", store.getParam("MENU_DRIVE_LOCATION_ID")));
            
            Element response = send(store, request);
            if(response == null) {
                throw new Exception("getNewOrders: No repsonse.");
            }
            if(!response.getTagName().equals("GetNewOrdersResponse")) {
                throw new Exception("getNewOrders: Wrong repsonse: " + response.getTagName());
            }
            String resultCode = XmlUtils.getChildValue(response, "ResultCode");
            if(resultCode == null) {
                throw new Exception("getNewOrders: No resultCode.");
            }
            // A ResultCode other than "0", or a successful reply with no Tickets element, becomes
            // an exception carrying the service's Message text.
            if(!resultCode.equals("0") || XmlUtils.getChildElement(response, "Tickets") == null) {
                throw new Exception(XmlUtils.getChildValue(response, "Message"));
            }
            // Child tags are matched exactly, because readResponse makes the parser
            // case-sensitive, so these must be lowercase "ticket" elements.
            Vector tickets = XmlUtils.getChildElements(XmlUtils.getChildElement(response, "Tickets"), "ticket");
            // requested_timestamp is parsed in local time with this pattern. A ticket in another
            // format throws out of the loop, and the remaining tickets are skipped for this call.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Both load-ahead parameters must be integer strings; Integer.parseInt throws
            // NumberFormatException on null or text, which ends the call before any ticket is
            // handled.
            int loadAhead = Integer.parseInt(store.getParam("MENU_DRIVE_LOAD_AHEAD_MINUTES"));
            int deliveryLoadAhead = Integer.parseInt(store.getParam("MENU_DRIVE_DELIVERY_LOAD_AHEAD_MINUTES"));
            for(Enumeration ticketEnum = tickets.elements(); ticketEnum.hasMoreElements();) {
                Element ticket = (Element) ticketEnum.nextElement();
                String requestedTimestamp = XmlUtils.getChildValue(ticket, "requested_timestamp");
                Calendar calendar = Calendar.getInstance();
                if(XmlUtils.getChildValue(ticket, "type").equals("DELIVERY")) {
                    calendar.add(Calendar.MINUTE, deliveryLoadAhead);
                } else {
                    calendar.add(Calendar.MINUTE, loadAhead);
                }
                // Only load tickets requested within the load-ahead window
                if(iso.parse(requestedTimestamp).getTime() < calendar.getTime().getTime()) {
                    // Example: with a load-ahead of 30 and a current time of 12:00, the cutoff is
                    // 12:30. A ticket requested for 12:20 is imported now, and one for 12:45 is
                    // skipped on this call.
                    processTicket(store, ticket);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Returns null when ONLINE_ORDERS_TERMINAL_ID is unset or empty, which makes processTicket
     * skip the ticket. A non-numeric value makes Long.parseLong throw NumberFormatException out to
     * the caller.
     */
    private static Terminal getOnlineOrderTerminal(Store store) {
        Terminal terminal = null;
        String terminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
        if(terminalId != null && !terminalId.isEmpty()) {
            terminal = store.getTerminal(Long.parseLong(terminalId));
        }
        return terminal;
    }
    
    /**
     * Imports one ticket as an order. When the online-order user, the terminal, order_id or the
     * customer element is missing, it returns before locking and without confirming.
     */
    private static void processTicket(Store store, Element ticket) throws Exception {
        User user = (User) store.getOnlineOrderUser();
        Terminal terminal = getOnlineOrderTerminal(store);
        String orderId = XmlUtils.getChildValue(ticket, "order_id");
        Element customerElement = XmlUtils.getElement(ticket, "customer");
        if(user == null || terminal == null || orderId == null || customerElement == null) {
            return;
        }
        CustomerOrder order = null;
        OrderManager orderManager = Manager.getOrderManager();
        // The "MD" prefix separates these remote ids from others in the order manager; order_id
        // 1234 becomes "MD1234", used as both the lock key and the lookup key.
        String orderRemoteId = "MD" + orderId;
        ObjectSafe orderSafe = orderManager.getOrderSafe();
        // The lock is taken before the try, so the finally at the end always releases it. Two
        // polls handling the same ticket at once are serialized, and only the first creates the
        // order.
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            // An order already stored under this remote id means the ticket was imported before.
            // Only the confirmation is sent again in the else branch, so a ticket whose confirm
            // failed is confirmed later without duplicating the order.
            order = (CustomerOrder) orderManager.getOrder(orderRemoteId);
            if(order == null) {
                // The backup manager is attached to the order before any content is added, and it
                // is released in the inner finally whether the import succeeds or throws.
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                try {
                    order = orderManager.newOrder();
                    order.setServer(user);
                    order.setRemoteId(orderRemoteId);
                    order.setTerminal(terminal);
                    orderBackupManager.setOrder(order);
                    order.setSeats(0);
                    order.setLastUpdated();
                    Element deliveryAddress = XmlUtils.getElement(ticket, "delivery_address");
                    String company = deliveryAddress == null ? null : XmlUtils.getChildValue(deliveryAddress, "company_name");
                    String line2 = deliveryAddress == null ? null : XmlUtils.getChildValue(deliveryAddress, "line2");
                    Vector<Element> items = XmlUtils.getChildElements(XmlUtils.getChildElement(ticket, "items"), "item");
                    // Map the ticket type onto the order type codes
                    switch(XmlUtils.getChildValue(ticket, "type")) {
                        // PICKUP and CURBSIDE share one order type. Any other value matches no
                        // case and keeps the type newOrder gave. A missing type makes the switch
                        // on a null String throw NullPointerException.
                        case "DELIVERY":
                            order.setType(CustomerOrder.TYPE_ONLINE_DELIVERY);
                            break;
                        case "PICKUP":
                        case "CURBSIDE":
                            order.setType(CustomerOrder.TYPE_ONLINE_PICK_UP);
                            break;
                        case "DINEIN":
                            order.setType(CustomerOrder.TYPE_ONLINE_DINE_IN);
                            break;
                        case "TAKEOUT":
                            order.setType(CustomerOrder.TYPE_ONLINE_TAKE_OUT);
                            break;
                    }
                    
                    Customer customer = null;
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    // Looks up an existing customer by email on the REST server, one row at most,
                    // authenticating with the store id and the device udid. String.valueOf turns a
                    // missing email into the search text "null".
                    FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer?limit=1&offset=0&filter=email&search=" + Util.encodeUrl(String.valueOf(XmlUtils.getChildValue(customerElement, "email")))).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            		if(result.getStatus().isSuccess()) {
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                		ArrayList<Map<String, Object>> customers = new ArrayList<>();
                		// Each entry under "root" is mapped to a Customer and the last one wins;
                		// with limit=1 at most one is expected.
                		if(data.get("root") != null) {
                            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
                            for(Map<String, Object> map : (ArrayList<Map<String, Object>>)data.get("root")) {
                                customer = adapter.create(Customer.class, map);
                            }
                		}
            		}
            		// A failed request or an empty result falls back to a new Customer, so the
            		// fields below are always set on some customer.
            		if(customer == null) {
                        customer = new Customer();
            		}
                    // company_name replaces the customer name only when non-empty. order.setName
                    // below reads customer.getName() after the first and last names have been set.
                    if(company != null && company.length() > 0) {
                        customer.setName(company);
                    }
                    customer.setFirstName(XmlUtils.getChildValue(customerElement, "firstname"));
                    customer.setLastName(XmlUtils.getChildValue(customerElement, "lastname"));
                    order.setName(customer.getName());
                    customer.setEmailAddress(XmlUtils.getChildValue(customerElement, "email"));
                    customer.setHomeNumber(XmlUtils.getChildValue(customerElement, "phone"));
                    if(deliveryAddress != null) {
                        customer.setAddress(XmlUtils.getChildValue(deliveryAddress, "line1"));
                        // line2 is appended with one space only when both line1 and line2 are
                        // non-empty, e.g. "12 Main St" and "Apt 4" give "12 Main St Apt 4".
                        if(customer.getAddress() != null && customer.getAddress().length() > 0 && line2 != null && line2.length() > 0) {
                            customer.setAddress(customer.getAddress() + " " + XmlUtils.getChildValue(deliveryAddress, "line2"));
                        }
                        customer.setCity(XmlUtils.getChildValue(deliveryAddress, "city"));
                        customer.setState(XmlUtils.getChildValue(deliveryAddress, "state"));
                        customer.setPostalCode(XmlUtils.getChildValue(deliveryAddress, "zip"));
                        customer.setMessage(store, XmlUtils.getChildValue(deliveryAddress, "comments"));
                    }
                    order.setCustomer(customer);

                    for(Element item : items) {
                        Recipe recipe = null;
                        String posId = item.getAttribute("pos_id");
                        String itemName = XmlUtils.getChildValue(item, "name");
                        String comments = XmlUtils.getChildValue(item, "comments");
                        Vector<Element> modifiers = XmlUtils.getChildElements(XmlUtils.getChildElement(item, "modifiers"), "modifier");
                        // The recipe is looked up by pos_id first and by item name second. A
                        // non-numeric pos_id throws NumberFormatException and abandons the whole
                        // ticket.
                        if(posId != null && posId.length() > 0) {
                            recipe = (Recipe)store.getRecipe(Long.parseLong(posId));
                        }
                        if(recipe == null) {
                            recipe = (Recipe)store.getRecipe(itemName);
                        }
                        if(recipe != null) {
                            Menu menu = (Menu)store.getMenuByRecipe(recipe);
                            MainSelection selection = new MainSelection(order);
                            selection.getSerializer(store);
                            selection.setRecipe(recipe);
                            long timestamp = System.currentTimeMillis();
                            // Find a remote id not yet used in this order
                            String remoteId = "olo" + Long.toString(timestamp);
                            // Items added in the same millisecond would share an id, so the
                            // timestamp is bumped until the id is free: "olo" + T is tried, then
                            // T+1, T+2 and so on.
                            while (order.getSelection(remoteId, true) != null) {
                                remoteId = "olo" + Long.toString(++timestamp);
                            }
                            selection.setRemoteId(remoteId);
                            if(comments != null && comments.length() > 0) {
                                selection.setDescription(comments);
                            }
                            if(menu != null) {
                                selection.setMenuId(menu.getId());
                            }
                            // A fresh timestamp is taken for lastUpdated and localCreated,
                            // separate from the id counter, which may have been bumped past the
                            // clock.
                            timestamp = System.currentTimeMillis();
                            selection.setName(itemName);
                            // The ticket's single price is used for both the regular and the cash
                            // price. quantity must be an integer string or parseInt throws.
                            selection.setPrice(Formatter.parseAmount(XmlUtils.getChildValue(item, "price")));
                            selection.setPriceCash(Formatter.parseAmount(XmlUtils.getChildValue(item, "price")));
                            selection.setQuantity(Integer.parseInt(XmlUtils.getChildValue(item, "quantity")));
                            selection.setOrderedBy(user);
                            selection.setLastUpdated(timestamp);
                            selection.setLocalCreated(timestamp);
                            
                            // Each modifier is resolved by pos_id, then by non-empty name, and
                            // added with its own ticket price. A modifier matching no preparation
                            // throws and abandons the whole order.
                            for(Element modifier : modifiers) {
                                posId = modifier.getAttribute("pos_id");
                                String modifierName = XmlUtils.getChildValue(modifier, "name");
                                Preparation preparation = null;
                                if(posId != null && posId.length() > 0) {
                                    preparation = (Preparation)store.getPreparation(Long.parseLong(posId));
                                }
                                if(preparation == null && modifierName != null && modifierName.length() > 0) {
                                    preparation = (Preparation)store.getPreparation(modifierName);
                                }
                                if(preparation != null) {
                                    selection.add(preparation, Formatter.parseAmount(XmlUtils.getChildValue(modifier, "price")), null, null);
                                } else {
                                    throw new Exception("Modifier not found: " + modifier.toString());
                                }
                            }
                            // Recipe.order is only called when quantity times multiplier is
                            // non-zero.
                            int qty = (selection.getQuantity() * selection.getMultiplier());
                            if (qty != 0) {
                                selection.getRecipe().order(qty);
                            }
                            order.add(selection);
                        } else {
                            // An unmatched item aborts the ticket. The outer catch releases the
                            // order and logs, and confirmOrder is never reached, so the ticket is
                            // not confirmed.
                            throw new Exception("Item not found: " + item.toString());
                        }
                    }
                    // subtotal, tax and total must be present. gratuity, deliverycharges and
                    // discount default to 0 when their elements are absent. All amounts are parsed
                    // into long minor units.
                    long subTotal = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "subtotal"));
                    long tax = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "tax"));
                    long tip = XmlUtils.getChildValue(ticket, "gratuity") == null ? (long)0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "gratuity"));
                    long deliveryCharge = XmlUtils.getChildValue(ticket, "deliverycharges") == null ? (long)0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "deliverycharges"));
                    String couponName = XmlUtils.getChildValue(ticket, "coupon_name");
                    long discAmt = XmlUtils.getChildValue(ticket, "discount") == null ? (long)0 : Formatter.parseAmount(XmlUtils.getChildValue(ticket, "discount"));
                    long total = Formatter.parseAmount(XmlUtils.getChildValue(ticket, "total"));
                    // The exemption flag is parsed here and read again from the store parameter in
                    // the tax check further down.
                    boolean deliverChargeTaxExempt = Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"));
                    // A coupon discount is only added when it has both a non-empty name and a
                    // non-zero amount. It is added before the subtotal check, so that check sees
                    // the order with the discount in place.
                    if(couponName != null && couponName.length() > 0 && discAmt != 0) {
                        CustomerOrderDiscount discount = orderManager.newDiscount(order);
                        discount.setName(couponName);
                        discount.setAmount(discAmt);
                        discount.setDiscBy(user);
                        order.add(discount);
                    }
                    // The calculated subtotal must equal the ticket's exactly, in minor units; any
                    // difference aborts the import with the ticket text in the message.
                    if(order.getSubTotal() != subTotal) {
                        throw new Exception("Sub Total does not match (Calculated: " + Formatter.formatAmount(order.getSubTotal()) + "): " + ticket.toString());
                    }
                    
                    // A non-zero delivery charge becomes a DeliveryChargeSelection. It is named
                    // after DELIVERY_CHARGE_LABEL, or after the bundle's DELIVERY_CHARGE string
                    // when that parameter is unset or empty.
                    if (deliveryCharge != 0) {
                        Log.p("Delivery Charge: " + deliveryCharge);
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        
                        String label = store.getParam("DELIVERY_CHARGE_LABEL");
                        DeliveryChargeSelection sel = new DeliveryChargeSelection(order);
                        Manager.getOrderManager().initSelection(sel, true);
                        // With the exemption flag set, each tax currently on the order is passed
                        // to sel.addDefault before the charge joins the order.
                        if (deliverChargeTaxExempt) {
                            for (CustomerOrderTax t : order.getTaxes()) {
                                sel.addDefault(t);
                            }
                        }
                        sel.setName(label == null || label.length() == 0 ? resource.getString("DELIVERY_CHARGE") : label);
                        sel.setPrice(deliveryCharge);
                        sel.setPriceCash(deliveryCharge);
                        sel.setOrderedBy(user);
                        sel.setSeat(0);
                        order.add(sel);
                        // getTotal is called before getTax is read, here and after this block;
                        // every tax comparison below follows such a call.
                        order.getTotal();
                        Log.p("Order Total: " + order.getTotal());
                        // Without the exemption flag, the same addDefault loop runs only when the
                        // tax after adding the charge differs from the ticket's tax.
                        if (order.getTax() != tax && !Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
                            for (CustomerOrderTax t : order.getTaxes()) {
                                sel.addDefault(t);
                            }
                        }
                    }

                    order.getTotal();
                    // Redistribute the ticket's tax over the selections when the calculated tax differs
                    if (order.getTax() != tax) {
                        // The first tax is taken after clearTaxes. With no taxes on the order,
                        // iterator().next() throws NoSuchElementException and the import fails.
                        order.clearTaxes();
                        com.selnoto.touchscreen.CustomerOrderTax t = (com.selnoto.touchscreen.CustomerOrderTax) order.getTaxes().iterator().next();
                        com.selnoto.MainSelection last = null;
                        for (com.selnoto.MainSelection s : order.getActiveSelections()) {
                            if (!s.isExempt(t)) {
                                if (order.getTax() != tax) {
                                    // Per-unit tax is floor(tax × charge ÷ (subTotal × quantity)).
                                    // Example: tax 80, subtotal 1000, a line charging 500 for 2
                                    // units gets floor(40000 ÷ 2000) = 20 per unit, 40 in all. It
                                    // is only written while the order tax still differs from the
                                    // ticket's.
                                    s.addTaxAmount(t, Double.valueOf(Math.floor((double) (tax * s.getCharge()) / (subTotal * s.getQuantity()))).longValue());
                                }
                                // last ends as the final non-exempt selection, which receives
                                // whatever rounding remainder is left.
                                last = s;
                            }
                        }
                        // Only a shortfall is corrected here. The remainder is spread per unit,
                        // e.g. amt 10, qty 3 and 2 missing give 10 + round(0.67) = 11 per unit.
                        if (last != null && order.getTax() < tax) {
                            long amt = last.getTaxAmount(t);
                            last.addTaxAmount(t, amt + Math.round((double) (tax - order.getTax()) / last.getQuantity()));
                            // When per-unit amounts cannot hit the total, the line is cut to one
                            // unit at the old amount and qty − 1 single-unit copies are cloned, so
                            // the leftover can land on one unit.
                            if (order.getTax() != tax && last.getQuantity() > 1) {
                                int qty = last.getQuantity() - 1;
                                last.addTaxAmount(t, amt);
                                last.setQuantity(1);
                                while (qty > 0) {
                                    // Each clone is added to the order and becomes last, so after
                                    // the loop last is the final copy.
                                    last = Manager.getOrderManager().cloneSelection(order, last, false);
                                    order.add(last);
                                    qty--;
                                }
                                // The final copy takes the old per-unit amount plus whatever is
                                // still missing at this moment.
                                last.addTaxAmount(t, amt + tax - order.getTax());
                            }
                            if (order.getTax() != tax) {
                                last.addTaxAmount(t, last.getTaxAmount(t) + tax - order.getTax());
                            }
                            // A last one-unit nudge in either direction covers a remaining
                            // rounding difference of one.
                            if (order.getTax() < tax) {
                                last.addTaxAmount(t, last.getTaxAmount(t) + 1);
                            } else if (order.getTax() > tax) {
                                last.addTaxAmount(t, last.getTaxAmount(t) - 1);
                            }
                        }
                        // If tax still differs after every adjustment, the import is aborted.
                        if (order.getTax() != tax) {
                            throw new Exception("Tax does not match (Calculated: " + Formatter.formatAmount(order.getTax()) + "): " + ticket.toString());
                        }
                    }
                    // The tip is not part of the order, so the order total plus the tip must equal
                    // the ticket total, e.g. 2150 + 300 = 2450.
                    if (order.getTotal() + tip != total) {
                        throw new Exception("Total does not match (Calculated: " + Formatter.formatAmount(order.getTotal()) + "): " + ticket.toString());
                    }
                    
                    // The tag is matched with this exact case, because the parser is
                    // case-sensitive.
                    String paymentStatus = XmlUtils.getChildValue(ticket, "PaymentStatus");
                    // writeOrder returns the order used from here on, so the payment and printing
                    // below work on the written order.
                    order = orderManager.writeOrder(order, orderBackupManager, null, true, false);
                    // Only a status of "PAID", in any case, records an online-credit payment for
                    // the whole order total, with the ticket's gratuity as its tip.
                    if(paymentStatus != null && paymentStatus.length() > 0 && paymentStatus.equalsIgnoreCase("PAID")) {
                        Payment payment = orderManager.newPayment(order);
                        Vector<Payment> payments = new Vector<Payment>();
                        payment.setType(Payment.PAYMENT_ONLINE_CREDIT);
                        payment.setCreatedBy(user);
                        payment.setSubTotal(order.getTotal());
                        payment.setTerminal(terminal);
                        payment.setTip(tip);
                        payments.add(payment);
                        order = orderManager.writePayment(payments, false);
                    }
                    // Printing happens before confirmation. confirmOrder logs its own failures and
                    // its result is not checked, so after a failed confirm the stored order is
                    // confirmed by the existing-order branch on a later call with the same
                    // order_id.
                    Manager.runPrinterManager(order, orderBackupManager, null, false);
                    MenuDrive.confirmOrder(store, orderId);
                } finally {
                    // The backup manager is released on success and on failure alike.
                    orderBackupManager.release();
                }
            } else {
                MenuDrive.confirmOrder(store, orderId);
            }
        } catch (Exception ex) {
            // order is still null if newOrder itself threw; otherwise the partly built order is
            // released.
            if (order != null) {
                order.release();
            }
            Log.e(ex);
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }
    }
    
    /**
     * Returns true only for a ConfirmOrderResponse whose ResultCode is "0". Every other outcome is
     * logged and yields false, so the method never throws.
     */
    private static boolean confirmOrder(Store store, String orderId) {
        boolean confirmed = false;
        try {
            Element request = new Element("ConfirmOrder");
            Element API = new Element("API");
            request.addChild(API);
            API.addChild(XmlUtils.createElement("LoginID", store.getParam("MENU_DRIVE_LOGIN_ID")));
            API.addChild(XmlUtils.createElement("TransactionKey", store.getParam("MENU_DRIVE_TRANSACTION_KEY")));
            API.addChild(XmlUtils.createElement("Version", store.getParam("MENU_DRIVE_VERSION")));
            request.addChild(XmlUtils.createElement("OrderID", orderId));
            
            // The true flag makes send post to the confirm-order URL instead of the new-orders
            // URL.
            Element response = send(store, request, true);
            if(response == null) {
                throw new Exception("confirmOrder: No repsonse.");
            }
            if(!response.getTagName().equals("ConfirmOrderResponse")) {
                throw new Exception("confirmOrder: Wrong repsonse: " + response.getTagName());
            }
            String resultCode = XmlUtils.getChildValue(response, "ResultCode");
            if(resultCode == null) {
                throw new Exception("confirmOrder: No resultCode.");
            }
            if(!resultCode.equals("0")) {
                throw new Exception(XmlUtils.getChildValue(response, "Message"));
            }
            confirmed = true;
        } catch(Exception e) {
            Log.e(e);
        }
        return confirmed;
    }
    
    /**
     * Posts to the new-orders URL.
     */
    static public Element send(Store store, Element request) throws Exception {
        return send(store, request, false);
    }
    
    /**
     * Missing timeout parameters become -1, which leaves the connection's own timeouts untouched;
     * a non-numeric value throws before the try. The debug parameter turns on logging of both
     * request and reply XML.
     */
    static public Element send(Store store, Element request, boolean confirmOrder) throws Exception {
        
        int connectTimeout = store.getParam("MENU_DRIVE_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(store.getParam("MENU_DRIVE_CONNECT_TIMEOUT"));
        int readTimeout = store.getParam("MENU_DRIVE_READ_TIMEOUT") == null ? -1 : Integer.parseInt(store.getParam("MENU_DRIVE_READ_TIMEOUT"));
        ConnectionRequest connection = new ConnectionRequest(confirmOrder ? store.getParam("MENU_DRIVE_CONFIRM_ORDER_URL") : store.getParam("MENU_DRIVE_GET_NEW_ORDERS_URL"), true, request, Boolean.parseBoolean(store.getParam("MENU_DRIVE_DEBUG")));
        Element response = null;
        try {
            if(connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if(readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setContentType("application/xml");
            connection.setPost(true);
            connection.addExceptionListener(evt -> {});
            // addToQueueAndWait blocks the calling thread until the request has finished.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            // The overridden getResponseCode reports 200 exactly when a non-empty element was
            // parsed, so this check fails on an empty or missing reply.
            if(connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseErrorMessage());
            }
            response = connection.getResponse();
            return response;
        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to MENUDRIVE (" + e.getMessage() + ")");
        }
    }
    
    /**
     * Swaps the raw byte handling of the base request for XML: buildRequestBody writes the request
     * Element as the body, and readResponse parses the reply stream into response.
     */
    public static class ConnectionRequest extends com.codename1.io.ConnectionRequest {

        /**
         * The element serialized into the request body.
         */
        Element request = null;
        byte[] responseData = null;
        /**
         * Root of the parsed reply; it stays null until readResponse runs.
         */
        Element response = null;
        String errorMsg = null;
        /**
         * When true, the request and reply XML are written to the log.
         */
        boolean debug = false;

        /**
         * post is passed to the base request; send always passes true and also calls
         * setPost(true).
         */
        public ConnectionRequest(String url, boolean post, Element r, boolean d) {
            super(url, post);
            request = r;
            debug = d;
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            InputStreamReader reader = new InputStreamReader(input);
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
            xmlParser.setCaseSensitive(true);
            response = xmlParser.parse(reader);
            if(debug) {
                Log.p("********** START MENUDRIVE REQUEST **********");
                Log.p(xmlWriter.toXML(response));
                Log.p("********** END MENUDRIVE REQUEST **********");
            }
        }
        
        /**
         * Returns the responseData field; the reply stream is consumed into response instead.
         */
        @Override 
        public byte[] getResponseData() { 
            return responseData; 
        }
        
        public Element getResponse() { 
            return response;
        }
        
        /**
         * Stands in for the HTTP status: 200 for a non-empty parsed element, 0 otherwise.
         */
        @Override
        public int getResponseCode() {
            return (response == null || response.isEmpty()) ? 0 : 200;
        }
    
        @Override        
        public String getResponseErrorMessage() { 
            return errorMsg;
        }

        /**
         * The request element is serialized, written with the default charset, and the stream is
         * flushed and closed here.
         */
        @Override
        protected void buildRequestBody(OutputStream os) throws IOException {
            XMLWriter xmlWriter = new XMLWriter(false);
            String xml = xmlWriter.toXML(request);
            if(debug) {
                Log.p("********** START MENUDRIVE REQUEST **********");
                Log.p(xml);
                Log.p("********** END MENUDRIVE REQUEST **********");
            }
            os.write(xml.getBytes());
            os.flush();
            os.close();
        }
    }

}
