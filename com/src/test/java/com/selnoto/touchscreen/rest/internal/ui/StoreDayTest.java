package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The business day as the main menu runs it, against the store server stand-in: close the store
 * (Z report), open it again, and the reports of the day.
 */
class StoreDayTest {
    private Store store;

    @BeforeEach
    void manager() throws Exception {
        store = CashTestSupport.store("REPORT_SUMMARY_SALES_SECTION", "true", "REPORT_SUMMARY_PAYMENTS_SECTION", "true");
        UiTestSupport.newOrderManager();
        UiTestSupport.login(UiTestSupport.MANAGER);
        CashTestSupport.printed();
    }

    @AfterAll
    static void restore() throws Exception {
        CashTestSupport.restore();
    }

    /**
     * MAIN_MENU_CLOSE_STORE under the system lock: the first post asks for the closing message,
     * the answer closes the batch on the server, ends the day with the Z report (returned and
     * printed) and moves to the next batch. MAIN_MENU_OPEN_STORE then opens the store for that
     * batch, here and on the server. A report since a date runs while the store is closed.
     */
    @Test
    void closingEndsTheBatchAndOpeningStartsTheNext() throws Exception {
        CashTestSupport.cashSale("Bar 1", 866);
        long batch = store.getBatchId();

        assertTrue(((Status) UiTestSupport.send("GET", "/ui/system/lock", null, null).getMappable()).isSuccess());
        CloseStore closeStore = new CloseStore();
        Status status = press("MAIN_MENU_CLOSE_STORE", closeStore);
        assertTrue(status.getStatus() instanceof MappableMap, status.getMessage());
        Map prompt = ((MappableMap) status.getStatus()).getMap();
        assertTrue(prompt.containsKey("promptForClosingMessage"));
        assertEquals("true", prompt.get("checkedSynchronization"));
        assertTrue(store.isOpen());
        closeStore.setCheckedSynchronization(true);
        closeStore.setClosingMessage("Good night");
        status = press("MAIN_MENU_CLOSE_STORE", closeStore);
        UiTestSupport.send("GET", "/ui/system/unlock", null, null);

        assertTrue(status.isSuccess(), status.getMessage());
        List<String> report = ((List<List<String>>) ((MappableList) status.getStatus()).getList()).get(0);
        assertTrue(report.contains("--- CLOSE REPORT ---") && report.contains("**** STORE IS CLOSED ****"), report.toString());
        assertTrue(CashTestSupport.printed().contains("--- CLOSE REPORT ---"));
        assertFalse(store.isOpen());
        assertEquals(batch + 1, store.getBatchId());
        assertFalse(Manager.getStoreManager().isOpenOnServer());
        // A report since a date runs while the store is closed, as it does without one.
        Report detail = new Report();
        detail.setName("RPT_SERVER_DETAIL");
        detail.setServer(UiTestSupport.MANAGER);
        detail.setDate(new Date());
        Mappable answer = UiTestSupport.send("POST", "/ui/store/report", detail, null).getMappable();
        assertTrue(answer instanceof Report, answer instanceof Status ? ((Status) answer).getMessage() : String.valueOf(answer));

        status = press("MAIN_MENU_OPEN_STORE", new OpenStore());
        assertTrue(status.isSuccess(), status.getMessage());
        assertTrue(store.isOpen());
        assertEquals(UiTestSupport.MANAGER, store.getLocalOpenedBy().getId());
        assertEquals(batch + 1, store.getBatchId());
        for (int i = 0; i < 50 && !Manager.getStoreManager().isOpenOnServer(); i++) {
            Thread.sleep(100);
        }
        assertTrue(Manager.getStoreManager().isOpenOnServer());
    }

    /**
     * The reports screen posts a Report by name; the figures of the day come from the orders this
     * terminal holds: two burgers of 8.00 plus 8.25% tax, paid in cash.
     */
    @Test
    void reportsOfTheDayCountItsSales() throws Exception {
        CashTestSupport.cashSale("Bar 2", 1000);
        CashTestSupport.cashSale("Bar 3", 866);

        String status = String.join("\n", report("RPT_SALES_STATUS"));
        assertTrue(status.matches("(?s).*GROSS SALES TOTAL +17\\.32.*NET SALES TOTAL +16\\.00.*"), status);
        String daily = String.join("\n", report("REPORT_DAILY"));
        assertTrue(daily.matches("(?s).*PAYMENTS.*Cash: 2 *\n +Sub Total: +17\\.32.*Gross Sales: +17\\.32.*Net Sales: +16\\.00.*"), daily);
    }

    /**
     * The card discount rates of the day are taken from the gratuity and tip of payments of their
     * own card types only: a cash sale with a 2.00 tip brings no card discount line to the daily
     * report.
     */
    @Test
    void cardDiscountRatesLeaveACashTipAlone() throws Exception {
        long credit = store.getLocalCreditCardDiscountRate();
        long online = store.getLocalOnlineCreditCardDiscountRate();
        long debit = store.getLocalDebitCardDiscountRate();
        store.setLocalCreditCardDiscountRate(250);
        store.setLocalOnlineCreditCardDiscountRate(300);
        store.setLocalDebitCardDiscountRate(150);
        try {
            NewOrder newOrder = new NewOrder();
            newOrder.setType(-3);
            newOrder.setName("Bar 4");
            newOrder.setSeats(1);
            Order order = (Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable();
            Selection burger = new Selection();
            burger.setItem(701L);
            burger.setMenu(901L);
            burger.setQuantity(1);
            UiTestSupport.send("POST", "/ui/order/" + order.getRemoteId() + "/selection", burger, null);
            NewPaymentInfo payment = new NewPaymentInfo();
            payment.setType(1);
            payment.setTendered(1066);
            payment.setSubTotal(866);
            payment.setTip(200);
            Status status = (Status) UiTestSupport.send("POST", "/ui/payment/sale", payment, null).getMappable();
            assertTrue(status.isSuccess(), status.getMessage());
            status = (Status) UiTestSupport.send("GET", "/ui/order/" + order.getRemoteId() + "/close", null, null).getMappable();
            assertTrue(status.isSuccess(), status.getMessage());

            String daily = String.join("\n", report("REPORT_DAILY"));
            assertTrue(daily.matches("(?s).*PAYMENTS.*Cash: 1 *\n.*Tip: +2\\.00.*"), daily);
            assertFalse(daily.contains("Disc Amt") || daily.contains("Discount Amount"), daily);
        } finally {
            store.setLocalCreditCardDiscountRate(credit);
            store.setLocalOnlineCreditCardDiscountRate(online);
            store.setLocalDebitCardDiscountRate(debit);
        }
    }

    private List<String> report(String name) throws Exception {
        Report report = new Report();
        report.setName(name);
        Mappable answer = UiTestSupport.send("POST", "/ui/store/report", report, null).getMappable();
        assertTrue(answer instanceof Report, answer instanceof Status ? ((Status) answer).getMessage() : String.valueOf(answer));
        return ((Report) answer).getLines().get(0);
    }

    /**
     * Sends the payload as the main menu's button of that action does.
     */
    private static Status press(String action, Mappable payload) throws Exception {
        MainMenu menu = (MainMenu) UiTestSupport.send("GET", "/ui/store/mainMenu", null, null).getMappable();
        for (Mappable mappable : menu.getBatch()) {
            Button button = (Button) mappable;
            if (button.getAction().equals(action)) {
                String url = button.getRequestEventMessage().getUrl();
                return (Status) UiTestSupport.send(button.getRequestEventMessage().getMethod(),
                        url.substring(url.indexOf("/ui/")), payload, null).getMappable();
            }
        }
        throw new AssertionError(action);
    }
}
