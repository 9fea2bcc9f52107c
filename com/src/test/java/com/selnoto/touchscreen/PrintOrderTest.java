package com.selnoto.touchscreen;

import static com.selnoto.touchscreen.PrintTestSupport.list;
import static com.selnoto.touchscreen.PrintTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Printing as the order screen's PRINT button does it (POST /ui/order/{id}/print): the kitchen
 * printers the store data configures get the new items (Manager.runPrinterManager), then the guest
 * check goes to the terminal's receipt printer (TS_PRINTER_CONNECTION_TYPE / TS_PRINTER_URL).
 * Both printers are raw TCP peers (port 9100 style) on loopback ports.
 */
@Timeout(60)
class PrintOrderTest {
    private static final String CUT = "\u001dV";

    @AfterAll
    static void restore() throws Exception {
        PrintTestSupport.restore();
    }

    /**
     * Two burgers and a soda: the kitchen printer, which makes only burgers, gets a ticket with the
     * table and the burgers; the receipt printer gets both items with their prices, the tax and
     * the total, and each ends with the ESC/POS cut. A reprint repeats only the guest check.
     */
    @Test
    void printSendsKitchenTicketAndGuestCheck() throws Exception {
        try (PrintTestSupport.RawPrinter kitchen = new PrintTestSupport.RawPrinter();
                PrintTestSupport.RawPrinter receipt = new PrintTestSupport.RawPrinter()) {
            Map<String, Object> printer = map("@class", "com.selnoto.Printer", "id", "171", "name", "Grill", "url", kitchen.url(),
                    "type", "3", "leadingBlankLines", "0", "trailingBlankLines", "0", "handheldPrinter", "false",
                    "labelPrinter", "false", "charsPerLine", "42", "changesPrintMode", "16", "recipes", list("601"));
            PrintTestSupport.load(Map.of("TS_PRINTER_CONNECTION_TYPE", "TCP/IP", "TS_PRINTER_URL", receipt.url()), List.of(printer));

            NewOrder newOrder = new NewOrder();
            newOrder.setType(-3);
            newOrder.setName("Table 5");
            newOrder.setSeats(2);
            Order order = (Order) PrintTestSupport.send("POST", "/ui/order/checkOut", newOrder);
            String url = "/ui/order/" + order.getRemoteId();
            PrintTestSupport.send("POST", url + "/selection", selection(701, 2));
            PrintTestSupport.send("POST", url + "/selection", selection(703, 1));

            assertTrue(PrintTestSupport.send("POST", url + "/print", null) instanceof Order);

            String ticket = kitchen.await(CUT, 1);
            assertTrue(ticket.contains("Table 5") && ticket.contains("2-Burger") && ticket.contains(CUT), ticket);
            assertFalse(ticket.contains("Soda"), ticket);

            String check = receipt.await(CUT, 1);
            assertTrue(check.contains("Demo Store") && check.contains("Table 5") && check.contains("Server: Ann"), check);
            assertTrue(check.contains("Burger") && check.contains("17.98"), check);
            assertTrue(check.contains("Soda") && check.contains("1.99"), check);
            assertTrue(check.contains("Tax (8.25%):        1.67"), check);
            assertTrue(check.contains("TOTAL:       21.64") && check.contains(CUT), check);

            // A reprint sends the check again but no second ticket: the kitchen has these items.
            assertTrue(PrintTestSupport.send("POST", url + "/print", null) instanceof Order);
            receipt.await("TOTAL:       21.64", 2);
            assertEquals(2, receipt.count("TOTAL:       21.64"));
            assertEquals(1, kitchen.count(CUT));
        }
    }

    private static Selection selection(long item, int quantity) {
        Selection selection = new Selection();
        selection.setItem(item);
        selection.setMenu(901);
        selection.setQuantity(quantity);
        return selection;
    }
}
