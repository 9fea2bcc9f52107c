package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.io.Util;
import com.selnoto.host.HostTestSupport.HttpPeer;
import com.selnoto.touchscreen.Store;

import org.junit.jupiter.api.Test;

class SacoaRestTest {

    /**
     * A swipe's track 1 holds "/" and "^", so the screen sends it URL-encoded as one path
     * segment; the Sacoa host gets the track as it was read.
     */
    @Test
    void cardNumberLookupSendsTheSwipedTrackAsRead() throws Exception {
        Store store = UiTestSupport.store();
        String track = "%B4111111111111111^DOE/JOHN^2512101";
        try (HttpPeer sacoa = new HttpPeer(body -> body.contains("\"pass\"")
                ? "{\"body\":{\"authorized\":true,\"token\":\"t\",\"empId\":7}}"
                : "{\"body\":{\"cardNumber\":\"4111\"}}")) {
            store.getParams().put("SACOA_URL", sacoa.url() + "sacoa");

            UiTestSupport.send("GET", "/ui/sacoa/card/number/" + Util.encodeUrl(track), null, null);

            String lookup = sacoa.requests.get(sacoa.requests.size() - 1);
            assertEquals("POST /sacoa/card/getCardNumber", sacoa.targets.get(sacoa.targets.size() - 1));
            assertTrue(lookup.contains("\"cardNumber\": \"" + track + "\""), lookup);
        }
    }
}
