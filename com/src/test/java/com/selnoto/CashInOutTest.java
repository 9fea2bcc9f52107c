/*
 * Checks how CashInOut totals a server's payments, how divideByKey splits an amount, how a foreign
 * currency deposit survives a write and read, and how a Safe totals a currency it holds no counts
 * for. The store and server fields are shared by every test in the class, and JUnit 5 builds a new
 * test instance for each method by default, so each test starts with its own Store and User. The
 * order and payment helpers build orders for that server and attach payments to them, so the
 * totals test can vary only the order type, creator, void and change.
 */
package com.selnoto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CashInOutTest {

    private final Store store = new Store();
    private final User server = new User(store);

    @Test
    void cashOutTotalsComeFromTheServersPayments() {
        CashInOut cashInOut = new CashInOut(store, server, 1);

        CustomerOrder order = order("O1", 1);
        // Cash payment: type 1 with subtotal 1000, gratuity 150 and tip 50, so all three count
        // toward the drawer.
        Payment cash = payment(order, "P1", 1, 1000, 150, 50, server);
        // Card payment of type 2; its subtotal and tip land in the credit totals, not the cash
        // ones.
        Payment credit = payment(order, "P2", 2, 2000, 0, 300, server);
        // The 200 of change on the card payment is cash handed out, so it comes off the cash
        // subtotal.
        credit.setChange(200);
        Payment voided = payment(order, "P3", 1, 5000, 0, 0, server);
        voided.setVoidBy(server);
        // Created by a different User, so it falls outside this server's totals.
        Payment byAnother = payment(order, "P4", 1, 700, 0, 0, new User(store));
        // The only difference from a plain cash payment is order type -9, which makes these 400
        // count as a refund against the drawer.
        Payment refunded = payment(order("O2", -9), "P5", 1, 400, 0, 0, server);

        Hashtable<String, Payment> payments = new Hashtable<>();
        // Each payment is added to the CashInOut and also keyed by its remote id in the map that
        // calculateTotals reads.
        for (Payment p : new Payment[] {cash, credit, voided, byAnother, refunded}) {
            cashInOut.add(p);
            payments.put(p.getRemoteId(), p);
        }
        CashInOut.CashInOutTotals totals = cashInOut.calculateTotals(payments).cashInOutTotals;

        // Cash back on the card payment and the refund leave the drawer; the void and another
        // server's payment do not count.
        assertEquals(1000 - 200 - 400, totals.getCashSubTotal());
        // Worked out: 1000 + 150 + 50 - 200 - 400 = 600.
        assertEquals(1000 + 150 + 50 - 200 - 400, totals.getCalculatedCashOutAmount());
        assertEquals(150, totals.getCashGratuity());
        assertEquals(50, totals.getCashTip());
        assertEquals(2000, totals.getCreditSubTotal());
        assertEquals(300, totals.getCreditTip());
        // Only the card payment's tip of 300 counts here; the cash tip of 50 does not.
        assertEquals(300, totals.getNonCashTip());
    }

    /**
     * A negative amount is split in proportion to the charges, as a positive one is.
     */
    @Test
    void aNegativeAmountIsSplitInProportionToTheCharges() {
        TreeMap<String, Long> charges = new TreeMap<>();
        charges.put("A", 100L);
        charges.put("B", 300L);
        // A holds 100 of 400 in charges, so it takes a quarter of -1000, which is -250, and B
        // takes the remaining -750.
        assertEquals(-250L, CashInOut.divideByKey(charges, -1000).get("A"));
        assertEquals(-750L, CashInOut.divideByKey(charges, -1000).get("B"));
    }

    /**
     * A deposit's foreign currency amounts come back from the map it writes.
     */
    @Test
    void foreignCurrencyDepositsAreReadBack() throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, null, null);
        CashInOutDeposit deposit = new CashInOutDeposit(store, 1);
        // The asserts below tie 5000 to cash tendered, 300 to petty cash and -200 to overage or
        // shortage.
        deposit.setForeignCurrencyDeposit("CAD", 5000, 0, 300, -200);
        CashInOutDeposit read = new CashInOutDeposit(store, 1);
        // The map from write is read into a fresh deposit, so the values can only come from that
        // map.
        read.read(factory, deposit.write(factory, true));
        assertEquals(5000, read.getForeignCurrencyDeposit("CAD").getCashTendered());
        assertEquals(300, read.getForeignCurrencyDeposit("CAD").getPettyCash());
        assertEquals(-200, read.getForeignCurrencyDeposit("CAD").getOverageShortage());
    }

    /**
     * A safe holding no counts for a currency totals it as zero and gives it an empty break down.
     */
    @Test
    void aSafeCurrencyWithoutCountsTotalsZero() {
        Safe safe = new Safe();
        // Only USD gets a deposit, so CAD has no entry at all when it is asked for below.
        safe.addDepositWithdrawal("USD", null, server, null, false, 1234);

        assertEquals(1234, safe.getTotal("USD"));
        assertEquals(0, safe.getTotal("CAD"));
        assertEquals(0, safe.getBreakDown("CAD").size());
    }

    private CustomerOrder order(String remoteId, int type) {
        CustomerOrder order = new CustomerOrder();
        order.setRemoteId(remoteId);
        order.setType(type);
        order.setServer(server);
        return order;
    }

    private static Payment payment(CustomerOrder order, String remoteId, int type, long subTotal,
            long gratuity, long tip, User createdBy) {
        Payment payment = new Payment();
        payment.setRemoteId(remoteId);
        payment.setType(type);
        payment.setSubTotal(subTotal);
        payment.setGratuity(gratuity);
        payment.setTip(tip);
        payment.setCreatedBy(createdBy);
        order.add(payment);
        return payment;
    }
}
