/*
 * Starts the store and points the terminal's Nosher display settings at a local port where nothing
 * listens. It then expects the tools status check to answer with an error Status. The finally
 * block removes both params and resets the display socket, whether or not the check passed.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Status;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ToolsRestTest {

    /**
     * The health screen's check of the Nosher display, switched on at an address where nothing
     * listens, answers that the display is not reachable.
     */
    @Test
    void nosherDisplayCheckReportsAnUnreachableDisplay() throws Exception {
        UiTestSupport.store();
        int port;
        // Port 0 lets the system choose a free port; the socket is closed right away, so the port
        // is left unbound.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Manager.getTerminal().addParam("TS_NOSHER_DISPLAY_ENABLED", "true");
        Manager.getTerminal().addParam("TS_NOSHER_DISPLAY_URL", "127.0.0.1:" + port);
        try {
            Mappable answer = UiTestSupport.send("GET", "/ui/tools/status/nosherDisplay", null, null).getMappable();
            assertTrue(answer instanceof Status && ((Status) answer).isError(), String.valueOf(answer));
        } finally {
            Manager.getTerminal().removeParam("TS_NOSHER_DISPLAY_ENABLED");
            Manager.getTerminal().removeParam("TS_NOSHER_DISPLAY_URL");
            Display.resetNosherEventSocket();
        }
    }
}
