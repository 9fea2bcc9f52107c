package com.selnoto.touchscreen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.touchscreen.MappingFactoryAdapter;

import org.junit.jupiter.api.Test;

class ButtonTest {

    private final MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);

    /**
     * Server-built menus reach the screens as maps (the order tools menu is written that way); a
     * screen routes a button by its action and sends the request the button carries, or opens
     * the plain url of a link button.
     */
    @Test
    void menuButtonKeepsItsRequestOrLinkThroughTheMapForm() throws Exception {
        Button close = new Button("MAIN_MENU_CLOSE_STORE", "CLOSE STORE", "close-door", "POST",
                "http://localhost/rest/internal/ui/store/close");
        close.setDisabled(true);
        close.setBackgroundColor("d5305a");
        Button link = new Button("URL_Wiki", "WIKI", "", "https://wiki.example/");

        Button closeBack = factory.create(Button.class, close.write(factory, false));
        Button linkBack = factory.create(Button.class, link.write(factory, false));

        assertEquals("MAIN_MENU_CLOSE_STORE", closeBack.getAction());
        assertTrue(closeBack.isDisabled());
        assertEquals("d5305a", closeBack.getBackgroundColor());
        assertEquals("POST", closeBack.getRequestEventMessage().getMethod());
        assertEquals("http://localhost/rest/internal/ui/store/close", closeBack.getRequestEventMessage().getUrl());
        assertNull(closeBack.getUrl());

        assertNull(linkBack.getRequestEventMessage());
        assertEquals("https://wiki.example/", linkBack.getUrl());
    }
}
