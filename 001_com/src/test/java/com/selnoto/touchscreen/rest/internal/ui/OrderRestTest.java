package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class OrderRestTest {

    /**
     * PUT /ui/order/{id} with an UpdateOrder (order properties): only the properties it carries
     * change the order. It arrives as a map when a remote screen sends it.
     */
    @Test
    void orderPropertiesUpdateChangesOnlyWhatItCarries() throws Exception {
        CustomerOrder order = new CustomerOrder();
        order.setSeats(2);
        order.setPhoneNumber("555-0100");
        order.setGratuityPercentage(1500);

        UpdateOrder update = new UpdateOrder();
        update.setName("Patio 4");
        update.setSeats(6);
        update.setPostalCode("10001");
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        update = factory.create(UpdateOrder.class, update.write(factory, false));

        Method apply = OrderRest.class.getDeclaredMethod("updateOrder", UIRequestEventMessage.class,
                Store.class, Terminal.class, CustomerOrder.class, UpdateOrder.class, Status.class);
        apply.setAccessible(true);
        Status status = new Status();
        apply.invoke(null, new UIRequestEventMessage("PUT", "http://localhost/rest/internal/ui/order/R1"),
                null, null, order, update, status);

        assertTrue(status.isSuccess());
        assertEquals("Patio 4", order.getName());
        assertEquals(6, order.getSeats());
        assertEquals("10001", order.getPostalCode());
        assertEquals("555-0100", order.getPhoneNumber());
        assertEquals(1500, order.getGratuityPercentage());
    }
}
