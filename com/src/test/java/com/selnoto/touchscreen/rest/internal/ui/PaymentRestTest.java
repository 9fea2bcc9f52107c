package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PaymentRestTest {

    /**
     * The order payment screen: the type buttons, cash chosen (amount and tendered preset to the
     * 12.99 due), 20.00 tendered and sent as a sale. A server without PAY_CASH is refused; the
     * manager's sale pays the order in full with 7.01 change and a receipt, after which the order
     * may be closed and leaves the screen.
     */
    @Test
    void cashPaysInFullWithChangeAndTheOrderCloses() throws Exception {
        String url = order("Cash");
        List<String> types = new ArrayList<>();
        for (Mappable button : UiTestSupport.send("GET", url + "/paymentTypes", null, null).getMappables()) {
            types.add(((Button) button).getAction());
        }
        assertTrue(types.containsAll(List.of("1", "5", "6")), types.toString());
        NewPaymentInfo cash = paymentType(url, 1);
        assertEquals(1299, cash.getSubTotal());
        assertEquals(1299, cash.getTendered());
        cash.setTendered(2000);
        assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/sale", cash, null).getMappable()).getStatus() instanceof PermissionDenied);

        UIResponseEventMessage sale = UiTestSupport.send("POST", "/ui/payment/sale", cash, UiTestSupport.MANAGER);
        Status status = (Status) sale.getMappable();
        assertTrue(status.isSuccess(), status.getMessage());
        assertTrue(sale.getMappables().get(1) instanceof PaymentPrint);
        Order paid = (Order) status.getStatus();
        assertEquals(0, paid.getBalanceDue());
        assertEquals(1299, paid.getPaid());
        assertTrue(paid.isAllowClose());
        com.selnoto.Payment payment = Manager.getOrderManager().getOrder().getPayments().iterator().next();
        assertEquals(1299, payment.getSubTotal());
        assertEquals(701, payment.getChange());

        assertTrue(((Status) UiTestSupport.send("GET", url + "/close", null, null).getMappable()).isSuccess());
        assertNull(Manager.getOrderManager().getOrder());
        assertTrue(((CustomerOrder) Manager.getOrderManager().getOrder(remoteId(url))).isClosed());
    }

    /**
     * A check for part of the balance, then a coupon: more than is due is refused, the rest pays
     * the order off. Each payment keeps its type and the number typed in as its name.
     */
    @Test
    void checkAndCouponShareTheBalance() throws Exception {
        String url = order("Tenders");
        UiTestSupport.login(UiTestSupport.MANAGER);
        NewPaymentInfo check = paymentType(url, 6);
        check.setSubTotal(500);
        check.setTendered(500);
        check.setNumber("1001");
        assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/sale", check, null).getMappable()).isSuccess());
        assertEquals(799, Manager.getOrderManager().getOrder().getBalanceDue());

        NewPaymentInfo coupon = paymentType(url, 5);
        assertEquals(799, coupon.getSubTotal());
        coupon.setSubTotal(800);
        coupon.setTendered(800);
        assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/sale", coupon, null).getMappable()).isError(), "more than due");
        coupon.setSubTotal(799);
        coupon.setTendered(799);
        coupon.setNumber("SAVE8");
        Order paid = (Order) ((Status) UiTestSupport.send("POST", "/ui/payment/sale", coupon, null).getMappable()).getStatus();
        assertEquals(0, paid.getBalanceDue());
        assertEquals(2, paid.getPaymentCount());
        List<String> payments = new ArrayList<>();
        for (com.selnoto.Payment payment : Manager.getOrderManager().getOrder().getPayments()) {
            payments.add(payment.getType() + ":" + payment.getName() + ":" + payment.getSubTotal());
        }
        assertEquals(List.of("6:1001:500", "5:SAVE8:799"), payments);
    }

    /**
     * The payments screen lists a sent order's payments; VOID on the cash payment takes it back:
     * the order owes its total again and the payment stays, marked void by the manager. The
     * server may not void.
     */
    @Test
    void voidedPaymentIsOwedAgain() throws Exception {
        String url = order("Void");
        UiTestSupport.send("GET", url + "/writeOrder", null, null);
        UiTestSupport.login(UiTestSupport.MANAGER);
        NewPaymentInfo cash = paymentType(url, 1);
        UiTestSupport.send("POST", "/ui/payment/sale", cash, null);
        assertEquals(0, Manager.getOrderManager().getOrder().getBalanceDue());
        OrderPaymentInfo info = (OrderPaymentInfo) UiTestSupport.send("GET", url + "/paymentInfo", null, null).getMappable();
        PaymentInfo payment = info.getPayments().get(0);

        UiTestSupport.login(UiTestSupport.SERVER);
        assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/cancel", payment, null).getMappable()).getStatus() instanceof PermissionDenied);
        Status voided = (Status) UiTestSupport.send("POST", "/ui/payment/cancel", payment, UiTestSupport.MANAGER).getMappable();
        assertTrue(voided.isSuccess(), voided.getMessage());
        assertEquals(1299, ((Order) voided.getStatus()).getBalanceDue());
        com.selnoto.Payment stored = Manager.getOrderManager().getOrder().getPayment(payment.getRemoteId());
        assertTrue(stored.isVoid());
        assertEquals(UiTestSupport.MANAGER, stored.getVoidBy().getId());
        assertFalse(((Order) voided.getStatus()).isAllowClose());
    }

    /**
     * VOID on the cash payment of an order never sent voids it inside the order on screen: the
     * order stays there and owes its total again, and it is checked in and out again afterwards.
     */
    @Test
    void voidOnUnsentOrderKeepsTheOrder() throws Exception {
        String url = order("Unsent");
        UiTestSupport.login(UiTestSupport.MANAGER);
        UiTestSupport.send("POST", "/ui/payment/sale", paymentType(url, 1), null);
        OrderPaymentInfo info = (OrderPaymentInfo) UiTestSupport.send("GET", url + "/paymentInfo", null, null).getMappable();
        PaymentInfo payment = info.getPayments().get(0);

        Status voided = (Status) UiTestSupport.send("POST", "/ui/payment/cancel", payment, null).getMappable();
        assertTrue(voided.isSuccess(), voided.getMessage());
        assertEquals(remoteId(url), Manager.getOrderManager().getOrder().getRemoteId());
        assertTrue(Manager.getOrderManager().getOrder().getPayment(payment.getRemoteId()).isVoid());
        assertEquals(1299, ((Order) voided.getStatus()).getBalanceDue());
        assertTrue(((Status) UiTestSupport.send("GET", url + "/checkIn", null, null).getMappable()).isSuccess());
        assertEquals(1299, ((Order) UiTestSupport.send("GET", url + "/checkOut", null, null).getMappable()).getBalanceDue());
    }

    /**
     * A payment voided before the others of a comped order (8.66, 0.66 tax, 4.00 comp) takes no
     * share: the three live payments share the order's tax and comp in full.
     */
    @Test
    void voidedPaymentTakesNoTaxOrCompShare() throws Exception {
        String url = order("Shares");
        UiTestSupport.login(UiTestSupport.MANAGER);
        String burger = Manager.getOrderManager().getOrder().getSelections().iterator().next().getRemoteId();
        UiTestSupport.send("PUT", url + "/comp/open/5000", OrderEntryTest.selections(burger), null);
        for (long amount : new long[] {100, 289, 289, 288}) {
            NewPaymentInfo cash = paymentType(url, 1);
            cash.setSubTotal(amount);
            cash.setTendered(amount);
            assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/sale", cash, null).getMappable()).isSuccess());
            if (Manager.getOrderManager().getOrder().getPaymentCount() == 1) {
                PaymentInfo first = ((OrderPaymentInfo) UiTestSupport.send("GET", url + "/paymentInfo", null, null).getMappable()).getPayments().get(0);
                assertTrue(((Status) UiTestSupport.send("POST", "/ui/payment/cancel", first, null).getMappable()).isSuccess());
            }
        }
        com.selnoto.CustomerOrder order = Manager.getOrderManager().getOrder();
        assertEquals(0, order.getBalanceDue());
        long tax = 0, compAndDiscount = 0;
        for (com.selnoto.Payment payment : order.getPayments()) {
            tax += payment.getTax();
            compAndDiscount += payment.getCompAndDiscountAmount();
        }
        assertEquals(66, order.getTax());
        assertEquals(order.getTax(), tax);
        assertEquals(order.getCompTotal() + order.getDiscountTotal(), compAndDiscount);
    }

    /**
     * A payment write that fails (here: an order never sent, which the manager holds no stored
     * copy of) is thrown on, instead of handing the caller a null order.
     */
    @Test
    void failedPaymentWriteIsThrownInsteadOfGivingNoOrder() throws Exception {
        order("Unwritten");
        com.selnoto.touchscreen.Payment payment = Manager.getOrderManager().newPayment(Manager.getOrderManager().getOrder());
        assertThrows(RuntimeException.class, () -> com.selnoto.touchscreen.Payment.writePayment(payment, false));
    }

    /**
     * A checked-out order with a burger and a soda: 12.00 + 0.99 tax.
     */
    private static String order(String name) throws Exception {
        String url = OrderEntryTest.checkOut(name);
        OrderEntryTest.add(url, 701, 901, 1);
        OrderEntryTest.add(url, 702, 901, 1);
        return url;
    }

    /**
     * What a payment type button asks for: the amounts the screen then shows.
     */
    private static NewPaymentInfo paymentType(String url, int type) throws Exception {
        NewPaymentInfo info = new NewPaymentInfo();
        info.setType(type);
        return (NewPaymentInfo) UiTestSupport.send("POST", url + "/paymentType", info, null).getMappable();
    }

    private static String remoteId(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
