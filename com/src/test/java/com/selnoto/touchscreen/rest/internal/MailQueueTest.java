package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.Store;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MailQueueTest {

    @AfterEach
    void stop() throws Exception {
        TerminalTestSupport.stop();
    }

    /**
     * A terminal with no mail queued. Queued mails go to the server's store/mail. While the
     * server refuses the device (499) they stay queued, also in the saved queue a restart reads;
     * once it accepts it, the good mail is sent and the one whose address the server rejects
     * (AddressException) is dropped, which leaves the queue empty.
     */
    @Test
    void queuedMailIsKeptUntilSentAndDroppedForABadAddress() throws Exception {
        Store store = TerminalTestSupport.start();
        Storage.deleteObject(EmailManager.FILENAME);
        EmailManager mails = new EmailManager(store);
        String udid = SelnotoOne.getUdid();
        TerminalTestSupport.field(SelnotoOne.class, "udid").set(null, "unknown-device");
        try {
            mails.addEmail("ann@example.com", "", "", "Time off", "Server time differs");
            mails.addEmail("not an address", "", "", "Alert", "Order comped");
            Exception refused = assertThrows(Exception.class, mails::process);
            assertEquals("Terminal not authorized.", refused.getMessage());
        } finally {
            TerminalTestSupport.field(SelnotoOne.class, "udid").set(null, udid);
        }

        EmailManager restarted = new EmailManager(store);
        assertEquals(2, pending(restarted, store));
        restarted.process();
        assertEquals(0, pending(restarted, store));
    }

    private static int pending(EmailManager mails, Store store) {
        return ((List<?>) mails.write(new MappingFactoryAdapter(store, store, store), false).get("emails")).size();
    }
}
