package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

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

    private static Customer customer(String firstName, String email) {
        Customer customer = new Customer();
        customer.setFirstName(firstName);
        customer.setLastName("Smith");
        customer.setEmailAddress(email);
        return customer;
    }

    private static Mappable put(Customer customer) throws Exception {
        UIRequestEventMessage request = new UIRequestEventMessage();
        request.setUrl("http://127.0.0.1:4442/rest/internal/ui/customer");
        request.setMethod("PUT");
        request.setMappables(new ArrayList<>(Arrays.asList(customer)));
        return Application.handleRequestAndWait(request, Manager.getStore(), Manager.getTerminal()).getMappable();
    }
}
