package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.Status;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderAdjustmentTest {

    /**
     * An open comp of 50% on the burger (as the comp dialog sends it, scaled by 100) needs
     * COMPLIMENTARY: the server is refused, the manager's override halves the burger and its
     * tax. The tax button offered for the soda exempts it from tax; NONE and removing the comp
     * bring the order back to 12.00 + 0.99.
     */
    @Test
    void compAndTaxExemptionLowerTheTotal() throws Exception {
        String url = OrderEntryTest.checkOut("Comp");
        String burger = OrderEntryTest.add(url, 701, 901, 1).getSelections().get(0).getRemoteId();
        String soda = OrderEntryTest.add(url, 702, 901, 1).getSelections().get(1).getRemoteId();
        Status refused = (Status) UiTestSupport.send("PUT", url + "/comp/open/5000", OrderEntryTest.selections(burger), null).getMappable();
        assertTrue(refused.getStatus() instanceof PermissionDenied);
        Order order = ((SelectionMenu) UiTestSupport.send("PUT", url + "/comp/open/5000", OrderEntryTest.selections(burger), UiTestSupport.MANAGER).getMappable()).getOrder();
        assertEquals(-400, order.getDiscount());
        assertEquals(66, order.getTax());
        assertEquals(866, order.getTotal());

        List<Mappable> taxes = UiTestSupport.send("POST", url + "/taxExempt", OrderEntryTest.selections(soda), null).getMappables();
        assertEquals(2, taxes.size());
        order = (Order) press((Button) taxes.get(0), soda);
        assertEquals(33, order.getTax());
        assertEquals(833, order.getBalanceDue());

        order = (Order) press((Button) taxes.get(1), soda);
        assertEquals(866, order.getTotal());
        order = ((SelectionMenu) UiTestSupport.send("DELETE", url + "/comp", OrderEntryTest.selections(burger), null).getMappable()).getOrder();
        assertEquals(0, order.getDiscount());
        assertEquals(1299, order.getTotal());
    }

    /**
     * A match-items 3-for-2 rule on an order whose counted selection has no recipe and no ref id
     * (-1) builds its cache without that selection, which stays charged in full.
     */
    @Test
    void xForYMatchItemsLeavesASelectionWithoutRecipeCharged() throws Exception {
        CustomerOrder order = new CustomerOrder();
        MainSelection open = new MainSelection(order);
        order.add(open);
        XForY rule = new XForY();
        rule.setMatchItems(true);
        rule.setX(3);
        rule.setY(2);
        rule.addRemoteId(open.getRemoteId());
        assertFalse(rule.isApplied(open));
    }

    private static Mappable press(Button button, String selection) throws Exception {
        String url = button.getRequestEventMessage().getUrl();
        return UiTestSupport.send(button.getRequestEventMessage().getMethod(), url.substring(url.indexOf("/ui/")), OrderEntryTest.selections(selection), null).getMappable();
    }
}
