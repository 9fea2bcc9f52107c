package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.util.Status;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A server's cash-out from the cash management screen (its users list, preview and cash-out) and
 * the cash-out reports, with cash kept by the server (no drawers).
 */
class CashUserTest {

    @AfterAll
    static void restore() throws Exception {
        CashTestSupport.restore();
    }

    /**
     * The cashier's cash sale (8.66 of 10.00 tendered) makes her owe the 8.66 she holds; the preview
     * says so, the cash-out records it and takes her off the list, and the reports screen shows
     * the recorded cash-out.
     */
    @Test
    void serverIsCashedOutForTheCashSheHolds() throws Exception {
        CashTestSupport.store();
        UiTestSupport.newOrderManager();
        UiTestSupport.login(CashTestSupport.CASHIER);
        CashTestSupport.cashSale("Table 9", 1000);

        assertTrue(names(UiTestSupport.send("GET", "/ui/cashInOut/user", null, null).getMappables()).contains("Cora Cashier"));
        CashOutUser cashOutUser = new CashOutUser();
        cashOutUser.setUser(CashTestSupport.CASHIER);
        String preview = String.join("\n", lines(post("/ui/cashInOut/user/cashOutView", cashOutUser)));
        assertTrue(preview.matches("(?s).*CASH OUT PREVIEW ONLY.*Net Cash Due: +8\\.66.*"), preview);

        cashOutUser.setCashBreakDown(new TreeMap<>());
        Status status = (Status) post("/ui/cashInOut/user/cashOut", cashOutUser);
        assertTrue(status.isSuccess(), status.getMessage());
        CashInOut cashedOut = (CashInOut) status.getStatus();
        assertEquals(866, cashedOut.getCashSubTotal());
        assertEquals(866, cashedOut.getCashDue(false, false));
        assertTrue(cashedOut.getCashOutDate() != null);
        assertTrue(!names(UiTestSupport.send("GET", "/ui/cashInOut/user", null, null).getMappables()).contains("Cora Cashier"));

        List<Mappable> reports = (List<Mappable>) ((MappableList) UiTestSupport.send("GET", "/ui/cashInOut/cashedOutUsers", null, null).getMappable()).getList();
        assertTrue(reports.contains(cashedOut));
        String report = String.join("\n", lines(post("/ui/cashInOut/user/cashedOutView", cashedOut)));
        assertTrue(report.matches("(?s).*Cora Cashier.*Net Cash Due: +8\\.66.*"), report);
    }

    /**
     * With CASH_OUT_USER_USE_SAFE and one safe in the store, a cash-out that names no safe puts the
     * counted cash the cashier holds into that safe.
     */
    @Test
    void cashOutGoesIntoTheOnlySafe() throws Exception {
        Store store = CashTestSupport.store("CASH_OUT_USER_USE_SAFE", "true");
        // A new order manager would give this sale the ids of the earlier cashed-out sale.
        if (Manager.getOrderManager() == null) {
            UiTestSupport.newOrderManager();
        }
        UiTestSupport.login(CashTestSupport.CASHIER);
        Safe safe = (Safe) store.getSafe(CashTestSupport.SAFE);
        long before = safe.getCurrencyCodes().contains("USD") ? safe.getTotal("USD") : 0;
        CashTestSupport.cashSale("Table 8", 1000);

        CashOutUser cashOutUser = new CashOutUser();
        cashOutUser.setUser(CashTestSupport.CASHIER);
        cashOutUser.setCashBreakDown(new TreeMap<>(Map.of(500L, 1, 100L, 3, 25L, 2, 10L, 1, 5L, 1, 1L, 1)));
        Status status = (Status) post("/ui/cashInOut/user/cashOut", cashOutUser);
        assertTrue(status.isSuccess(), status.getMessage());
        assertEquals(before + 866, safe.getCurrencyCodes().contains("USD") ? safe.getTotal("USD") : 0);
    }

    /**
     * A cash-out into the safe with the store cash counted and 50.00 CAD also tendered: the CAD,
     * for which no count is given, goes into the safe by its amount.
     */
    @Test
    void foreignCashTenderedGoesIntoTheSafeBesideTheCountedCash() throws Exception {
        Store store = CashTestSupport.store("CASH_OUT_USER_USE_SAFE", "true");
        Safe safe = (Safe) store.getSafe(CashTestSupport.SAFE);
        long before = safe.getCurrencyCodes().contains("CAD") ? safe.getTotal("CAD") : 0;
        CashInOut cashInOut = new CashInOut(store, (User) store.getUser(CashTestSupport.CASHIER), store.getBatchId());
        cashInOut.setForeignCurrencyCashOutTotals("CAD", 5000, 5000, 0, 0);

        Status status = new Status();
        safe.handleUserCashOut(store, Manager.getTerminal(), (User) store.getUser(CashTestSupport.CASHIER), cashInOut, new TreeMap<>(Map.of(100L, 1)), status);
        assertTrue(status.isSuccess(), status.getMessage());
        assertEquals(before + 5000, safe.getCurrencyCodes().contains("CAD") ? safe.getTotal("CAD") : 0);
    }

    private static List<String> names(List<Mappable> users) {
        return users.stream().map(Object::toString).toList();
    }

    private static List<String> lines(Mappable answer) {
        assertTrue(answer instanceof MappableList, answer instanceof Status ? ((Status) answer).getMessage() : String.valueOf(answer));
        return (List<String>) ((MappableList) answer).getList();
    }

    private static Mappable post(String endpoint, Mappable payload) throws Exception {
        return UiTestSupport.send("POST", endpoint, payload, null).getMappable();
    }
}
