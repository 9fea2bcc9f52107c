package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.PrintTestSupport;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import storeserver.StoreServer;

class CustomerSyncTest {

    @AfterEach
    void stop() throws Exception {
        TerminalTestSupport.stop();
    }

    /**
     * A customer saved from the customer screen (PUT /ui/customer) goes to the server and comes
     * back with its id. A second customer with the same e-mail is answered 409 with the one the
     * server has, which the terminal hands back with its duplicate message instead of a saved
     * customer.
     */
    @Test
    void duplicateCustomerIsAnsweredWithTheOneTheServerHas() throws Exception {
        TerminalTestSupport.start();
        Manager.getStoreManager().process();

        com.selnoto.Customer saved = (com.selnoto.Customer) put(customer("Ann", "ann@example.com"));
        assertTrue(saved.getId() > 0);

        Status duplicate = (Status) put(customer("Annie", "ANN@example.com"));
        assertEquals("A customer with these details already exists: Ann Smith.", duplicate.getMessage());
        assertEquals(saved.getId(), ((com.selnoto.Customer) duplicate.getStatus()).getId());
    }

    /**
     * The DEPOSITS screen: ACTIVATE saves the card's customer (PUT /ui/customer) and posts a
     * 25.00 deposit for it (POST /ui/order/deposit, payment/-1/deposit on the server); ADD BALANCE
     * posts 10.00 more; the balance of the deposit (GET /ui/customer/balance/{depositId}) is 35.00.
     */
    @Test
    void depositsAddUpOnTheCustomersBalance() throws Exception {
        openStore();
        com.selnoto.Customer customer = activate("4000123", 2500);
        Order order = (Order) deposit(customer, 1000);

        long depositId = order.getSelections().get(0).getRefId();
        MappableList lines = (MappableList) send("GET", "customer/balance/" + depositId, null);
        assertTrue(lines.getList().contains("Balance:" + " ".repeat(29) + "35.00"), lines.getList().toString());
    }

    /**
     * TRANSFER BALANCE of 15.00 between two activated cards (POST /ui/customer/{to}/transfer,
     * payment/-1/transfer on the server) leaves 20.00 on each (GET /ui/customer/{id}/balance).
     */
    @Test
    void transferMovesTheBalanceBetweenTwoCards() throws Exception {
        openStore();
        com.selnoto.Customer from = activate("555123", 3500), to = activate("555456", 500);

        Deposit transfer = new Deposit();
        transfer.setCustomerId(from.getId());
        transfer.setAmount(1500);
        transfer.setReference("");
        assertTrue(((Status) send("POST", "customer/" + to.getId() + "/transfer", transfer)).isSuccess());
        for (com.selnoto.Customer customer : new com.selnoto.Customer[] {from, to}) {
            MappableList lines = (MappableList) send("GET", "customer/" + customer.getId() + "/balance", null);
            assertTrue(lines.getList().contains("Balance:" + " ".repeat(29) + "20.00"), lines.getList().toString());
        }
    }

    /**
     * Loyalty points on the server (MODULE_LOYALTY, recipe points Burger 10 / 80 needed, Fries 5,
     * Soda 20 needed; Lou has 25): Lou's paid and closed order of a Burger and Fries adds 15 (GET
     * /ui/customer/{id}); REDEEM LOYALTY POINTS on a Soda (GET
     * /ui/order/{id}/selection/{sel}/redeemLoyalty/{customer}) takes 20 off, and on a Burger, beyond
     * the 30 left, is refused with the message.
     */
    @Test
    void closedOrdersAddLoyaltyPointsAndRedemptionsTakeThemOff(@TempDir File dir) throws Exception {
        JSONObject data = new JSONObject(new String(StoreServer.class.getResourceAsStream("store.json").readAllBytes(), StandardCharsets.UTF_8));
        data.getJSONObject("store").getJSONObject("params").put("MODULE_LOYALTY", "true").put("MODULE_CASH_IN_OUT", "false");
        Map<String, String[]> points = Map.of("Burger", new String[] {"10", "80"}, "Fries", new String[] {"5", "30"}, "Soda", new String[] {"3", "20"});
        for (Object recipe : data.getJSONArray("recipes")) {
            String[] p = points.get(((JSONObject) recipe).getString("name"));
            ((JSONObject) recipe).put("loyaltyPoints", p[0]).put("loyaltyPointsNeeded", p[1]);
        }
        data.put("customers", new JSONArray().put(new JSONObject().put("@class", "com.selnoto.Customer").put("id", "1001")
                .put("firstName", "Lou").put("lastName", "Loyal").put("facebookUid", "0").put("customerStoreGroupAccountInfo", new JSONObject()
                        .put("1", new JSONObject().put("@class", "com.selnoto.Customer$CustomerStoreGroupAccountInfo").put("netOn", "0")
                                .put("loyaltyPoints", "25").put("lifetimeLoyaltyPoints", "25")))));
        data.put("discounts", new JSONArray().put(new JSONObject().put("@class", "com.selnoto.Discount").put("id", "1101")
                .put("name", "Loyalty 2 off").put("amount", "200").put("loyaltyPointsNeeded", "10").put("roles", new JSONArray().put("401"))));
        File file = new File(dir, "store.json");
        Files.writeString(file.toPath(), data.toString());
        System.setProperty("storeserver.data", file.getPath());
        try {
            openStore();
        } finally {
            System.clearProperty("storeserver.data");
        }
        Manager.getStoreManager().process();

        String url = checkOut();
        add(url, 701);
        NewPaymentInfo payment = new NewPaymentInfo();
        payment.setType(1);
        payment.setTendered(add(url, 702).getTotal());
        payment.setSubTotal(payment.getTendered());
        assertTrue(((Status) send("POST", "payment/sale", payment)).isSuccess());
        assertTrue(((Status) send("GET", url + "/close", null)).isSuccess());
        Manager.getOrderManager().process(true);
        assertEquals(40, loyaltyPoints());

        url = checkOut();
        String soda = add(url, 703).getSelections().get(0).getRemoteId();
        String burger = add(url, 701).getSelections().get(1).getRemoteId();
        Order redeemed = (Order) send("GET", url + "/selection/" + soda + "/redeemLoyalty/1001", null);
        assertTrue(redeemed.getSelections().get(0).isLoyaltyRedemption());
        Status refused = (Status) send("GET", url + "/selection/" + burger + "/redeemLoyalty/1001", null);
        assertEquals("Cannot redeem 80 points: the customer has 30 points.", refused.getMessage());
        assertEquals(30, loyaltyPoints());
        send("GET", url + "/checkIn", null);

        url = checkOut();
        add(url, 701);
        send("POST", url + "/discount/1101", null);
        Order discounted = (Order) send("POST", url + "/discount/1101", null);
        Manager.getOrderManager().process(true);
        assertEquals(10, discounted.getCustomer().getLoyaltyPoints(Manager.getStore()));
        assertEquals(10, loyaltyPoints());
        send("DELETE", url + "/discount/" + discounted.getDiscounts().get(0).getRemoteId(), null);
        Order removed = (Order) send("GET", url + "/writeOrder", null);
        Manager.getOrderManager().process(true);
        assertEquals(20, removed.getCustomer().getLoyaltyPoints(Manager.getStore()));
        assertEquals(20, loyaltyPoints());
    }

    /** The terminal started and its store opened by Ann, with the order and printer managers. */
    private static void openStore() throws Exception {
        TerminalTestSupport.start();
        Manager.getStoreManager().process();
        Manager.setUser(Manager.getStore().getUser(501));
        assertTrue(new StoreClient().open(TerminalTestSupport.serverUrl(), Manager.getStore(), Manager.getUser(), Manager.getTerminal(), new Date(), 0, 0, 0, new HashMap<>(), new Status()));
        TerminalTestSupport.set("orderManager", new OrderManager(Manager.getStore()));
        TerminalTestSupport.set("printerManager", new PrinterManager(Manager.getStore(), Manager.getTerminal()));
    }

    private static com.selnoto.Customer activate(String number, long amount) throws Exception {
        Customer card = new Customer();
        card.setName(number);
        card.setCardNumber(Manager.getStore(), number);
        com.selnoto.Customer customer = (com.selnoto.Customer) put(card);
        deposit(customer, amount);
        return customer;
    }

    private static Mappable deposit(com.selnoto.Customer customer, long amount) throws Exception {
        Deposit deposit = new Deposit();
        deposit.setCustomerId(customer.getId());
        deposit.setCustomerName(customer.getName());
        deposit.setAmount(amount);
        deposit.setReference("");
        return send("POST", "order/deposit", deposit);
    }

    /** A dine-in order checked out for Lou (PUT /ui/order/{id} with the customer, as LOYALTY does); its URL. */
    private static String checkOut() throws Exception {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-3);
        newOrder.setName("Lou");
        newOrder.setSeats(1);
        String url = "order/" + ((Order) send("POST", "order/checkOut", newOrder)).getRemoteId();
        UpdateOrder update = new UpdateOrder();
        update.setCustomer((Customer) send("GET", "customer/1001", null));
        send("PUT", url, update);
        return url;
    }

    private static Order add(String url, long item) throws Exception {
        Selection selection = new Selection();
        selection.setItem(item);
        selection.setMenu(901L);
        selection.setQuantity(1);
        return (Order) send("POST", url + "/selection", selection);
    }

    /** Lou's points as the server has them. */
    private static int loyaltyPoints() throws Exception {
        return ((Customer) send("GET", "customer/1001", null)).getLoyaltyPoints(Manager.getStore());
    }

    private static Customer customer(String firstName, String email) {
        Customer customer = new Customer();
        customer.setFirstName(firstName);
        customer.setLastName("Smith");
        customer.setEmailAddress(email);
        return customer;
    }

    private static Mappable put(Customer customer) throws Exception {
        return send("PUT", "customer", customer);
    }

    private static Mappable send(String method, String endpoint, Mappable payload) throws Exception {
        return PrintTestSupport.send(method, "/ui/" + endpoint, payload);
    }

    /**
     * The search screen's default filter and the caller-ID lookup (GET /ui/customer with
     * filter=phone) find a customer by the digits of her cell number, not another customer's.
     */
    @Test
    void phoneSearchFindsTheCustomerByHerCellNumber() throws Exception {
        TerminalTestSupport.start();
        Manager.getStoreManager().process();
        Customer other = customer("Ann", "ann@example.com");
        other.setHomeNumber("555-0199");
        put(other);
        Customer maria = customer("Maria", "maria@example.com");
        maria.setCellNumber("5550101");
        com.selnoto.Customer saved = (com.selnoto.Customer) put(maria);

        Mappable found = send("GET", "customer?limit=20&offset=0&filter=phone&search=5550101", null);
        assertEquals(saved.getId(), ((com.selnoto.Customer) found).getId());
    }

    /**
     * The customer screen's ORDERS (GET /ui/customer/{id}/orders) lists the server id of the
     * order sent for her, and the order window reads it back by that id
     * (GET /ui/order/{id}/archived).
     */
    @Test
    void ordersWindowOpensTheOrderSentForTheCustomer() throws Exception {
        openStore();
        Customer form = customer("Maria", "maria@example.com");
        form.setSubscribe(Manager.getStore(), false); // the customer form sets its store's account info
        com.selnoto.Customer maria = (com.selnoto.Customer) put(form);
        CustomerOrder order = Manager.newOrder();
        order.setType(-1);
        order.setCustomer(maria);
        order.add(order.newSelection(Manager.getStore().getItem(701), Manager.getStore(), (Menu) Manager.getStore().getMenu(Manager.getStore().getItem(701)), Manager.getUser(), 1, 1, 1));
        Manager.getOrderManager().addOrder(order, false);
        Manager.getOrderManager().process(true);

        assertEquals(1, ((Customer) send("GET", "customer/" + maria.getId(), null)).getOrders(Manager.getStore()));
        MappableList ids = (MappableList) send("GET", "customer/" + maria.getId() + "/orders", null);
        assertEquals(List.of(Long.toString(order.getId())), ids.getList());
        Order archived = (Order) send("GET", "order/" + ids.getList().get(0) + "/archived", null);
        assertEquals(order.getRemoteId(), archived.getRemoteId());
        assertEquals(order.getTotal(), archived.getTotal());
    }
}
