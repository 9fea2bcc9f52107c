package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.processing.Result;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.Cashier;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.util.Status;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The drawer jobs of cash management (MODULE_CASH_IN_OUT) as the screens send them: no sale from
 * the main menu, cash-in and cash-out of a drawer with the denomination count of the cash count
 * dialog, and petty cash.
 */
class CashDrawerTest {
    private static final String KICK = "\u001bp0";
    private Store store;

    @BeforeEach
    void cashier() throws Exception {
        store = CashTestSupport.store("MODULE_CASH_IN_OUT", "true");
        UiTestSupport.newOrderManager();
        UiTestSupport.login(CashTestSupport.CASHIER);
        CashTestSupport.printed();
    }

    @AfterAll
    static void restore() throws Exception {
        CashTestSupport.restore();
    }

    /**
     * MAIN_MENU_NO_SALE posts a NoSale without a drawer; with several drawers on the terminal the
     * answer asks which one, and the pick is posted again. The drawer is kicked through the
     * receipt printer and the event queued for the server. A user without NO_SALE is refused.
     */
    @Test
    void noSaleKicksTheDrawerAndQueuesTheEvent() throws Exception {
        Status status = noSale(null);
        if (Manager.getTerminal().getCashDrawerCount() > 1) {
            List<Map> drawers = (List<Map>) ((MappableMap) status.getStatus()).getMap().get("promptForCashDrawer");
            assertTrue(drawers.stream().anyMatch(drawer -> drawer.get("id").equals(Long.toString(CashTestSupport.DRAWER))));
            assertFalse(CashTestSupport.printed().contains(KICK));
            status = noSale(CashTestSupport.DRAWER);
        }
        assertTrue(status.isSuccess());
        assertTrue(CashTestSupport.printed().contains(KICK));
        List<Map> queued = (List<Map>) Manager.getNoSaleManager().write(new MappingFactoryAdapter(store, store, store), false).get("noSales");
        Map last = queued.get(queued.size() - 1);
        assertEquals(Long.toString(CashTestSupport.CASHIER), last.get("user"));
        assertEquals(Long.toString(CashTestSupport.DRAWER), last.get("cashDrawer"));
        assertEquals("101", last.get("terminal"));

        UiTestSupport.login(UiTestSupport.SERVER);
        status = noSale(CashTestSupport.DRAWER);
        assertTrue(status.getStatus() instanceof PermissionDenied);
        assertFalse(CashTestSupport.printed().contains(KICK));
        assertEquals(queued.size(), ((List) Manager.getNoSaleManager().write(new MappingFactoryAdapter(store, store, store), false).get("noSales")).size());
    }

    /**
     * The first cash-in asks for the float count (and opens the drawer); the count from the cash
     * count dialog (denominations of cashInDefault.json) cashes the drawer in. A cash sale goes into
     * it. The first cash-out asks for the count and tells the expected amount; the count closes
     * the drawer out with the counted amount and breakdown, and the report shows the shortage.
     */
    @Test
    void drawerIsCountedInAndOutByDenomination() throws Exception {
        CurrencyDenominations usd = Utilities.getCurrencyDenominations("USD");
        assertEquals("USD", usd.getName());
        TreeMap<Long, Integer> floatCount = count(usd, 2000L, 2, 500L, 4);

        Status status = cashIn(null);
        assertEquals("USD", ((MappableMap) status.getStatus()).getMap().get("promptForBreakDown"));
        assertTrue(CashTestSupport.printed().contains(KICK));
        CashInOut cashedIn = (CashInOut) cashIn(floatCount).getStatus();
        assertEquals(6000, cashedIn.getCashInAmount());
        assertEquals(floatCount, cashedIn.getCashInBreakDown());
        assertTrue(CashTestSupport.printed().contains("CASH IN BREAK DOWN"));

        CashTestSupport.cashSale("Table 1", 1000);

        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        Map prompt = ((MappableMap) ((Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut)).getStatus()).getMap();
        assertEquals(List.of("USD"), prompt.get("promptForBreakDown"));
        assertEquals("6866", ((Map) prompt.get("calculatedCashOutAmount")).get("USD"));
        assertEquals(Boolean.TRUE, prompt.get("verifyAmount"));

        TreeMap<Long, Integer> counted = count(usd, 2000L, 3, 500L, 1, 100L, 3, 25L, 2);
        CashInOut cashedOut = cashOut(cashOut, counted);
        assertEquals(6850, cashedOut.getCashOutAmount());
        assertEquals(6866, cashedOut.getCalculatedCashOutAmount());
        assertEquals(counted, cashedOut.getCashOutBreakDown("USD"));
        assertFalse(store.isCashedIn(store.getCashDrawer(CashTestSupport.DRAWER)));
        String report = CashTestSupport.printed();
        assertTrue(report.matches("(?s).*Calculated Total: +68\\.66.*Shortage: +0\\.16.*"), report);
    }

    /**
     * Cashiers of a drawer: another user assigned to it shares the counted float. A cashier who may
     * not deassign others is refused with PermissionDenied (which lets a manager override); one who
     * may leaves the drawer to its first cashier.
     */
    @Test
    void assignedCashierSharesTheDrawer() throws Exception {
        cashIn(count(Utilities.getCurrencyDenominations("USD"), 2000L, 2));
        String drawer = "/ui/cashInOut/cashDrawer/" + CashTestSupport.DRAWER;
        assertEquals(List.of(CashTestSupport.CASHIER, UiTestSupport.MANAGER),
                cashiers(UiTestSupport.send("GET", drawer + "/assign/" + UiTestSupport.MANAGER, null, null).getMappable()));
        CashInOut managers = (CashInOut) store.getCashedInCashInOut(store.getUser(UiTestSupport.MANAGER), store.getCashDrawer(CashTestSupport.DRAWER));
        assertEquals(4000, managers.getCashInAmount());

        UiTestSupport.login(UiTestSupport.MANAGER);
        Status refused = (Status) UiTestSupport.send("GET", drawer + "/deassign/" + CashTestSupport.CASHIER, null, null).getMappable();
        assertTrue(refused.getStatus() instanceof PermissionDenied);
        UiTestSupport.login(CashTestSupport.CASHIER);
        assertEquals(List.of(CashTestSupport.CASHIER),
                cashiers(UiTestSupport.send("GET", drawer + "/deassign/" + UiTestSupport.MANAGER, null, null).getMappable()));
        assertEquals(List.of(CashTestSupport.CASHIER), cashiers(UiTestSupport.send("GET", drawer + "/cashiers", null, null).getMappable()));

        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
        cashOut(cashOut, count(Utilities.getCurrencyDenominations("USD"), 2000L, 2));
    }

    /**
     * An interim deposit takes counted cash out of the drawer into the safe that drawer cash-outs
     * go to (CASH_OUT_DRAWER_USE_SAFE); the safe's report shows it.
     */
    @Test
    void interimDepositMovesCashToTheSafe() throws Exception {
        store = CashTestSupport.store("MODULE_CASH_IN_OUT", "true", "CASH_OUT_DRAWER_USE_SAFE", "true");
        cashIn(count(Utilities.getCurrencyDenominations("USD"), 2000L, 3));
        Map menu = ((MappableMap) UiTestSupport.send("GET", "/ui/cashInOut/interimDepositMenu", null, null).getMappable()).getMap();
        assertEquals("USD", menu.get("promptForBreakDown"));
        PettyCash deposit = new PettyCash();
        deposit.setCashDrawer(CashTestSupport.DRAWER);
        deposit.setAmount(-4000);
        deposit.setInterimDeposit(true);
        deposit.setCashBreakDown(count(Utilities.getCurrencyDenominations("USD"), 2000L, 2));
        deposit.setCurrencyCode("USD");
        Status status = (Status) post("/ui/cashInOut/pettyCash", deposit);
        assertTrue(status.isSuccess(), status.getMessage());

        Safe safe = (Safe) store.getSafe(CashTestSupport.SAFE);
        assertEquals(deposit.getCashBreakDown(), safe.getBreakDown("USD"));
        // Saved as the store file holds it (the written map as JSON text) and read into a new
        // Safe, the deposit's counts are already in the saved total and are not added again.
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Safe saved = new Safe(CashTestSupport.SAFE);
        saved.read(factory, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(Result.fromContent(safe.write(factory, true)).toString())));
        assertTrue(saved.getDepositWithdrawalCount() > 0);
        assertEquals(safe.getBreakDown("USD"), saved.getBreakDown("USD"));
        String report = String.join("\n", (List<String>) ((MappableList) UiTestSupport.send("GET", "/ui/safe/" + CashTestSupport.SAFE + "/view", null, null).getMappable()).getList());
        assertTrue(report.matches("(?s).*Safe: Back Office.*Total: +40\\.00.*"), report);

        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        Map prompt = ((MappableMap) ((Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut)).getStatus()).getMap();
        assertEquals("2000", ((Map) prompt.get("calculatedCashOutAmount")).get("USD"));
        cashOut(cashOut, count(Utilities.getCurrencyDenominations("USD"), 2000L, 1));
    }

    /**
     * The safe's counts come back from the server at the next sync: an interim deposit of 40.00
     * is still 40.00 after it (and the drawer's cash-in comes back sent, not to be sent again),
     * and a drawer cashed in from the safe with 15.00 leaves 25.00. A store read fresh from the
     * server holds the same total. Emptying the safe leaves no counts.
     */
    @Test
    void safeTotalHoldsAcrossTheNextSync() throws Exception {
        store = CashTestSupport.store("MODULE_CASH_IN_OUT", "true", "CASH_OUT_DRAWER_USE_SAFE", "true");
        Safe safe = (Safe) store.getSafe(CashTestSupport.SAFE);
        long before = safe.getCurrencyCodes().contains("USD") ? safe.getTotal("USD") : 0;
        CurrencyDenominations usd = Utilities.getCurrencyDenominations("USD");
        cashIn(count(usd, 2000L, 3));
        PettyCash deposit = new PettyCash();
        deposit.setCashDrawer(CashTestSupport.DRAWER);
        deposit.setAmount(-4000);
        deposit.setInterimDeposit(true);
        deposit.setCashBreakDown(count(usd, 2000L, 2));
        deposit.setCurrencyCode("USD");
        assertTrue(((Status) post("/ui/cashInOut/pettyCash", deposit)).isSuccess());
        sync(safe);
        assertEquals(before + 4000, safe.getTotal("USD"));
        for (com.selnoto.CashInOut sent : store.getCashInOutVector()) {
            assertFalse(sent.isUpdated());
        }

        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
        cashOut(cashOut, count(usd, 2000L, 1));
        CashInCashDrawer cashIn = new CashInCashDrawer();
        cashIn.setCashDrawer(CashTestSupport.DRAWER);
        cashIn.setCashInBreakDown(count(usd, 1000L, 1, 500L, 1));
        cashIn.setSafe(CashTestSupport.SAFE);
        assertTrue(((Status) post("/ui/cashInOut/cashDrawer/cashIn", cashIn)).isSuccess());
        sync(safe);
        assertEquals(before + 2500, safe.getTotal("USD"));
        assertEquals(before + 2500, freshSafe().getTotal("USD"));

        cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
        cashOut(cashOut, count(usd, 1000L, 1, 500L, 1));
        UiTestSupport.send("GET", "/ui/safe/" + CashTestSupport.SAFE + "/empty/USD", null, null);
        sync(safe);
        assertTrue(safe.getBreakDown("USD").isEmpty());
    }

    /**
     * Petty cash needs the drawer cashed in; a pay-out is kept on the drawer, opens it, and lowers
     * what the drawer is expected to hold at cash-out.
     */
    @Test
    void pettyCashPaysOutOfTheCashedInDrawer() throws Exception {
        Map menu = ((MappableMap) UiTestSupport.send("GET", "/ui/cashInOut/pettyCashMenu", null, null).getMappable()).getMap();
        assertEquals("USD", menu.get("currencyCode"));
        assertEquals(new TreeSet<>(List.of("USD")), menu.get("currencyCodes"));
        String type = (String) ((List<Map>) menu.get("types")).get(0).get("name");
        PettyCash petty = new PettyCash();
        petty.setCashDrawer(CashTestSupport.DRAWER);
        petty.setAmount(-1500);
        petty.setNote("Milk");
        petty.setCurrencyCode("USD");
        petty.setType(type);

        Status refused = (Status) post("/ui/cashInOut/pettyCash", petty);
        assertTrue(refused.isError());
        assertEquals(Manager.getUser().getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN"), refused.getMessage());

        cashIn(count(Utilities.getCurrencyDenominations("USD"), 2000L, 2));
        CashTestSupport.printed();
        assertTrue(((Status) post("/ui/cashInOut/pettyCash", petty)).isSuccess());
        assertTrue(CashTestSupport.printed().contains(KICK));
        List<CashInOutPettyCash> entries = new ArrayList<>();
        store.getCashDrawer(CashTestSupport.DRAWER).getPettyCash().forEach(entries::add);
        CashInOutPettyCash entry = entries.get(entries.size() - 1);
        assertEquals(-1500, entry.getAmount());
        assertEquals("Milk", entry.getNote());

        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        Map prompt = ((MappableMap) ((Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut)).getStatus()).getMap();
        assertEquals("2500", ((Map) prompt.get("calculatedCashOutAmount")).get("USD"));
        assertEquals(2500, cashOut(cashOut, count(Utilities.getCurrencyDenominations("USD"), 2000L, 1, 500L, 1)).getCashOutAmount());
    }

    /**
     * With a Tidel smart safe (TIDEL_ENABLED) a drawer's cash-out is postponed without a count;
     * cashing out the postponed entry has the safe take the cash (frames of XML under ROOT), and
     * what the safe stacked is the drawer's count, with no count prompt after it.
     */
    @Test
    void tidelSafeCountsThePostponedCashOut() throws Exception {
        try (ServerSocket safe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Status status = postponedTidelCashOut(safe, new CashOutCashDrawer(), 2);
            assertTrue(status.isSuccess(), status.getMessage());
            assertEquals(Map.of(2000L, 2), ((CashInOut) status.getStatus()).getCashOutBreakDown("USD"));
        }
    }

    /**
     * With nothing in the drawer the postponed cash-out deposits nothing: the first call (no counts)
     * asks for the count, and the count records the cash-out.
     */
    @Test
    void tidelSafePostponedCashOutWithNothingToDeposit() throws Exception {
        try (ServerSocket safe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            CashOutCashDrawer cashOut = new CashOutCashDrawer();
            Status status = postponedTidelCashOut(safe, cashOut, 0);
            assertEquals(List.of("USD"), ((MappableMap) status.getStatus()).getMap().get("promptForBreakDown"), status.getMessage());
            assertEquals(0, cashOut(cashOut, count(Utilities.getCurrencyDenominations("USD"), 2000L, 0)).getCashOutAmount());
        }
    }

    /**
     * Drawer 1 cashed in with the given $20 notes and cashed out with the safe on: the cash-out is
     * postponed without a count; the answer to cashing out the postponed entry.
     */
    private Status postponedTidelCashOut(ServerSocket safe, CashOutCashDrawer cashOut, int twenties) throws Exception {
        store = CashTestSupport.store("MODULE_CASH_IN_OUT", "true", "TIDEL_ENABLED", "true", "TIDEL_HOST", "127.0.0.1",
                "TIDEL_PORT", Integer.toString(safe.getLocalPort()));
        Thread peer = new Thread(() -> tidel(safe));
        peer.setDaemon(true);
        peer.start();
        cashIn(count(Utilities.getCurrencyDenominations("USD"), 2000L, twenties));
        cashOut.setCashDrawer(CashTestSupport.DRAWER);
        CashInOut postponed = (CashInOut) ((Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut)).getStatus();
        assertEquals(-1, postponed.getCashOutCount());
        cashOut.setPostponedCashInOutUser(CashTestSupport.CASHIER);
        cashOut.setPostponedCashInOutCashInDate(postponed.getCashInDate());
        cashOut.setPostponedCashInOutCashOutDate(postponed.getCashOutDate());
        return (Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
    }

    /**
     * The safe: each frame (0x02, length in three bytes, little-endian) is answered by the tag
     * under ROOT; a frame without ROOT gets no answer and ends the connection.
     */
    private static void tidel(ServerSocket safe) {
        Map<String, String> answers = Map.of(
                "RequestParameters", "<Parameters><HasBillAcceptorSolenoid>true</HasBillAcceptorSolenoid><HasCoinAcceptor>false</HasCoinAcceptor><HasDropChute>false</HasDropChute></Parameters>",
                "Lock", "<LockResponse><SuccessCode>Locked</SuccessCode></LockResponse>",
                "StartAcceptor", "<AcceptanceComplete><Name>CONTROL</Name><Register>1</Register><Stack><CurrencyCode>USD</CurrencyCode><Denomination>2000</Denomination><NoteCount>2</NoteCount></Stack></AcceptanceComplete>",
                "Unlock", "<UnlockResponse />");
        while (!safe.isClosed()) {
            try (Socket socket = safe.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                for (byte[] header = new byte[4];;) {
                    in.readFully(header);
                    byte[] body = new byte[(header[1] & 0xff) | (header[2] & 0xff) << 8 | (header[3] & 0xff) << 16];
                    in.readFully(body);
                    Matcher request = Pattern.compile("(?s)<ROOT>\\s*<(\\w+).*</ROOT>").matcher(new String(body, StandardCharsets.UTF_8));
                    if (!request.matches()) {
                        break;
                    }
                    byte[] answer = ("<ROOT>" + answers.get(request.group(1)) + "</ROOT>").getBytes(StandardCharsets.UTF_8);
                    out.write(new byte[] {2, (byte) answer.length, (byte) (answer.length >> 8), 0});
                    out.write(answer);
                }
            } catch (IOException e) {
                // the terminal closed the connection, or the test the safe
            }
        }
    }

    private static List<Long> cashiers(com.selnoto.db.Mappable answer) {
        List<Long> users = new ArrayList<>();
        for (Object cashier : ((MappableList) answer).getList()) {
            users.add(((Cashier) cashier).getUserId());
        }
        return users;
    }

    /**
     * The next store sync once the safe's new entries are written (the handler queues the write).
     */
    /** The safe as the server serves it to a store that holds nothing yet, read into a new Safe. */
    private Safe freshSafe() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(RestClient.getServerUrl(store) + "/store/" + store.getId()).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((store.getId() + ":" + SelnotoOne.getUdid()).getBytes(StandardCharsets.UTF_8)));
        connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        Safe safe = new Safe(CashTestSupport.SAFE);
        for (Object o : new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data")) {
            if (((JSONObject) o).optString("@class").endsWith("Safe") && ((JSONObject) o).optLong("id") == CashTestSupport.SAFE) {
                safe.read(new MappingFactoryAdapter(store, store, store), ((JSONObject) o).toMap());
            }
        }
        return safe;
    }

    private static void sync(Safe safe) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; safe.hasNewDepositWithdrawals() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        Manager.getStoreManager().process();
    }

    private static Status noSale(Long drawer) throws Exception {
        NoSaleManager.NoSale noSale = new NoSaleManager.NoSale();
        noSale.setDate(new Date());
        noSale.setTerminal(Manager.getTerminal().getId());
        noSale.setUser(Manager.getUser().getId());
        noSale.setCashDrawer(drawer);
        return (Status) post("/ui/cashDrawer/noSale", noSale);
    }

    private static Status cashIn(TreeMap<Long, Integer> breakdown) throws Exception {
        CashInCashDrawer cashIn = new CashInCashDrawer();
        cashIn.setCashDrawer(CashTestSupport.DRAWER);
        cashIn.setCashInBreakDown(breakdown);
        assertTrue(((Status) UiTestSupport.send("GET", "/ui/cashDrawer/" + CashTestSupport.DRAWER + "/lock", null, null).getMappable()).isSuccess());
        try {
            return (Status) post("/ui/cashInOut/cashDrawer/cashIn", cashIn);
        } finally {
            UiTestSupport.send("GET", "/ui/cashDrawer/" + CashTestSupport.DRAWER + "/unlock", null, null);
        }
    }

    /**
     * The second round of a cash-out, with what the cash count dialog gives back for USD.
     */
    private static CashInOut cashOut(CashOutCashDrawer cashOut, TreeMap<Long, Integer> counted) throws Exception {
        TreeMap<String, TreeMap<Long, Integer>> breakdowns = new TreeMap<>();
        breakdowns.put("USD", counted);
        Map<String, Long> totals = new TreeMap<>();
        totals.put("USD", counted.entrySet().stream().mapToLong(e -> e.getKey() * e.getValue()).sum());
        Map<String, Integer> counts = new HashMap<>();
        counts.put("USD", 1);
        cashOut.setCashOutBreakDownByCurrencyCode(breakdowns);
        cashOut.setCashOutAmountByCurrencyCode(totals);
        cashOut.setCashOutCountByCurrencyCode(counts);
        Status status = (Status) post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
        assertTrue(status.isSuccess(), status.getMessage());
        return (CashInOut) status.getStatus();
    }

    /**
     * A count of the dialog's rows: amount, number of notes or coins, ...
     */
    private static TreeMap<Long, Integer> count(CurrencyDenominations denominations, Object... amountsAndCounts) {
        TreeMap<Long, Integer> count = new TreeMap<>();
        for (int i = 0; i < amountsAndCounts.length; i += 2) {
            long amount = (Long) amountsAndCounts[i];
            assertTrue(denominations.getDenominations().stream().anyMatch(d -> d.getAmount() == amount), "row " + amount);
            count.put(amount, (Integer) amountsAndCounts[i + 1]);
        }
        return count;
    }

    private static Object post(String endpoint, com.selnoto.db.Mappable payload) throws Exception {
        return UiTestSupport.send("POST", endpoint, payload, null).getMappable();
    }
}

