/*
 * Checks that request and response event messages survive a trip through the event ObjectMapper's
 * string form. Reading the string back as the base EventMessage type still yields the concrete
 * subclass. A response built from a received request carries the request's id, method and URL, so
 * the sender can match the reply to its request.
 */
package com.selnoto.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RequestEventMessageTest {

    private static final String URL = "http://127.0.0.1:4442/rest/internal/store/currentTime";

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void requestRoundTripsThroughTheWireForm() {
        List<Mappable> data = new ArrayList<>();
        data.add(new Status(false, "first", null));
        data.add(new Status(true, 3, "second"));
        RequestEventMessage request = new RequestEventMessage("PUT", URL, data);
        // The id and timeout are set after construction so the test can check that both fields are
        // serialized.
        request.setId(42);
        request.setTimeout(2500);

        // The string is read back as the base EventMessage type, and the result is still a
        // RequestEventMessage.
        RequestEventMessage back = assertInstanceOf(RequestEventMessage.class,
                mapper.readValue(mapper.writeValueAsString(request), EventMessage.class));

        assertEquals("PUT", back.getMethod());
        assertTrue(back.isPut());
        assertEquals(URL, back.getUrl());
        assertEquals(42, back.getId());
        assertEquals(2500, back.getTimeout());
        assertEquals(2, back.getMappables().size());
        // getMappable gives the first entry of the list.
        assertEquals("first", ((Status) back.getMappable()).getMessage());
        Status second = assertInstanceOf(Status.class, back.getMappables().get(1));
        assertTrue(second.isError());
        assertEquals(Integer.valueOf(3), second.getCode());
    }

    @Test
    void replyToAReceivedRequestKeepsItsIdSoTheSenderCanMatchIt() {
        // The casted null picks the constructor that takes a single Mappable, which here is empty.
        RequestEventMessage sent = new RequestEventMessage(7, 1000, "GET", URL, (Mappable) null);
        RequestEventMessage received = mapper.readValue(mapper.writeValueAsString(sent), RequestEventMessage.class);

        // The response is built from the copy read off the wire, not from the original request.
        ResponseEventMessage reply = new ResponseEventMessage(received, new Status(false, "open", null));
        ResponseEventMessage back = assertInstanceOf(ResponseEventMessage.class,
                mapper.readValue(mapper.writeValueAsString(reply), EventMessage.class));

        assertEquals(7, back.getId());
        assertTrue(back.isGet());
        assertEquals(URL, back.getUrl());
        assertEquals("open", ((Status) back.getMappable()).getMessage());
    }
}
