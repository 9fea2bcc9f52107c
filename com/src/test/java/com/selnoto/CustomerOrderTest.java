package com.selnoto;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CustomerOrderTest {

    /**
     * A deep search by reference number (split by check) finds a side of an item, not only the
     * order's items.
     */
    @Test
    void deepSearchByReferenceNumberFindsASide() {
        CustomerOrder order = new CustomerOrder();
        order.setRemoteId("order");
        MainSelection burger = new MainSelection(order);
        burger.setRemoteId("burger");
        burger.setReferenceNumber("1");
        SideSelection fries = new SideSelection(order);
        fries.setRemoteId("fries");
        fries.setReferenceNumber("2");
        burger.add(fries);
        order.add(burger);

        assertSame(burger, order.getSelectionByReferenceNumber("1", true));
        assertSame(fries, order.getSelectionByReferenceNumber("2", true));
    }
}
