/*
 * Routes internal UI requests to per-resource handler classes, and builds the response messages
 * and Status objects that those handlers return. handleRequest splits the request URL on "/" and
 * finds the segment after "internal/ui". It strips any query string from that segment and
 * dispatches on it. The handler gets the same tokenizer, so it reads only the path segments that
 * follow. handleRequestLater runs this on a new thread and sends any response through Manager.
 * handleRequestAndWait blocks through Display.invokeAndBlock and returns a response made up front.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Internal UI Events
 * 
 */
public class Application {

    /**
     * Uses Manager.getTerminal() rather than a caller-supplied terminal. Failures inside the
     * thread are only logged, so the caller never sees them, and a null response sends nothing.
     */
    public static void handleRequestLater(final UIRequestEventMessage requestEventMessage, final Store store) 
            throws Exception {
        Thread thread = new Thread(() -> {
	    try {
                UIResponseEventMessage responseEventMessage = 
                        handleRequest(requestEventMessage, store, Manager.getTerminal());
                if (responseEventMessage != null) {
                    Manager.sendMessage(responseEventMessage);
                }
		    } catch (Exception e) {
		        Log.e(e);
		    }
	    }, "Application(UI) handleRequest");
            thread.start();
    }

    /**
     * The true argument is invokeAndBlock's dropEvents flag, which discards UI events queued while
     * the call blocks.
     */
    public static UIResponseEventMessage handleRequestAndWait(
            final UIRequestEventMessage requestEventMessage, 
            final Store store,
            final Terminal terminal) throws Exception {
        // Made before the work starts so that a response tied to the request is returned even when
        // handling throws or yields null; in that case it carries no mappables. The lambda can
        // only use effectively final locals, so results are copied into this object rather than
        // assigned to the variable.
        final UIResponseEventMessage responseEventMessage = new UIResponseEventMessage(requestEventMessage, (Mappable)null);
        Display.getInstance().invokeAndBlock(() -> {
            try {
                UIResponseEventMessage response = Application.handleRequest(
                        requestEventMessage, store, terminal);
                if (response != null) {
                    // Only the mappables and raw mappables are copied from the handler's response;
                    // its source id and date are not carried over.
                    responseEventMessage.setMappables(response.getMappables());
                    responseEventMessage.setRawMappables(response.getRawMappables());
                }
                } catch (Exception e) {
                    Log.e(e);
                }
            }, true);
        
        return responseEventMessage;
    }
    
    /**
     * Returns null when the URL has no internal/ui/<resource> path, when the resource is unknown,
     * or when the handler returns null. Any exception is logged and turned into a response
     * carrying a Status built from the exception message.
     */
    public static UIResponseEventMessage handleRequest(
            UIRequestEventMessage requestEventMessage, 
            Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        try {
            StringTokenizer urlTokenizer = new StringTokenizer(requestEventMessage.getUrl(), "/");
            String token = null;
            boolean handleRequest = false;
                // Requests whose payload is a NewPaymentInfo are not written to the log; every
                // other request is logged in full as JSON.
                if (requestEventMessage.getMappable() == null || 
                        !(requestEventMessage.getMappable() instanceof NewPaymentInfo)){
                    Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: " +
                                        ObjectMapperProvider.getDefaultMapper().writeValueAsString(requestEventMessage));
                }
            
            // Looks for "internal", then "ui", then one more segment. For
            // "/api/internal/ui/order/5" this consumes api, internal, ui and order, then stops
            // with "5" still unread for the handler. StringTokenizer skips empty segments, so "//"
            // acts as a single separator.
            while (urlTokenizer.hasMoreTokens() && !handleRequest) {
                token = urlTokenizer.nextToken();
                if (token.equals("internal")) {
                    // hasMoreElements is equivalent to hasMoreTokens on a StringTokenizer.
                    if (urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("ui")) {
                            if (urlTokenizer.hasMoreTokens()) {
                                token = urlTokenizer.nextToken();
                                handleRequest = true;
                            }
                        }
                    }
                }
            }

            if (handleRequest && token != null) {
                // Only the resource segment loses its query string: "order?id=3" becomes "order".
                // A query string on a later segment stays there for the handler to parse.
                int questionMarkIndex = token.indexOf("?");
                if (questionMarkIndex != -1) {
                    token = token.substring(0, questionMarkIndex);
                }

                // Matching is exact and case-sensitive, and there is no default branch. An
                // unmatched resource leaves the response null.
                switch (token) {
                    case "area":
                        responseEventMessage = AreaRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "attendance":
                        responseEventMessage = AttendanceRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "auth":
                        responseEventMessage = AuthRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "availability":
                        responseEventMessage = AvailabilityRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                        break;
                    
                    case "callerId":
                        // CallerIdRest takes its arguments in a different order from the other
                        // handlers: store and terminal come before the request.
                        responseEventMessage = CallerIdRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                    break;

                    case "cashDrawer":
                        responseEventMessage = CashDrawerRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "cashInOut":
                        responseEventMessage = CashInOutRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "customer":
                        responseEventMessage = CustomerRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "item":
                        responseEventMessage = ItemRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "kvd":
                        responseEventMessage = KVDRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "menu":
                        responseEventMessage = MenuRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "message":
                        responseEventMessage = MessageRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "order":
                        responseEventMessage = OrderRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "payment":
                        responseEventMessage = PaymentRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "paymentTerminal":
                        responseEventMessage = PaymentTerminalRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "printer":
                      responseEventMessage = PrinterRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "recipe":
                        responseEventMessage = RecipeRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "safe":
                        responseEventMessage = SafeRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "sacoa":
                        responseEventMessage = SacoaRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "section":
                        responseEventMessage = SectionRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "store":
                        responseEventMessage = StoreRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "system":
                        responseEventMessage = SystemRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "terminal":
                        responseEventMessage = TerminalRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "tools":
                        responseEventMessage = ToolsRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "user":
                        responseEventMessage = UserRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;

                    case "wineemotion":
                        responseEventMessage = WineemotionRest.handleRequest(requestEventMessage, store, terminal, urlTokenizer);
                    break;


                }
            }                
        } catch (Exception e) {
            // The error response replaces whatever a handler may have produced before the
            // exception.
            Log.e(e);
            responseEventMessage = generateResponseMessage(
                    requestEventMessage,
                    new Status(true, 0, e.getMessage()));
        }
        
            // The full response is logged as JSON only when the store param DEBUG_JSON_RESPONSE
            // parses as true, which Boolean.parseBoolean does for any case of "true". Otherwise
            // only the class name of the response's mappable is logged, if it has one.
            if (responseEventMessage != null) {
                if (Manager.getStore() != null &&
                        Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_JSON_RESPONSE"))) {
                    Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest (Response): " +
                                        ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage));
                } else if (responseEventMessage.getMappable() != null) {
                    Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest (Response): " +
                                        responseEventMessage.getMappable().getClass().getName());
                }
            }
                
        return responseEventMessage;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage requestEventMessage) {
        // The cast chooses the List overload, so the response gets a null list rather than an
        // empty one.
        return generateResponseMessage(requestEventMessage, (List<Mappable>)null);
    }

    /**
     * The varargs array is copied into a new ArrayList, so the list is modifiable. Calling this
     * with no mappables gives an empty list, not the null of the one-argument overload.
     */
    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage requestEventMessage, Mappable... mappable) {
        UIResponseEventMessage responseEventMessage = new UIResponseEventMessage(requestEventMessage, 
                (List<Mappable>)new ArrayList(Arrays.asList(mappable)));
        // The source id is set only when Manager has a terminal; otherwise it is left as the
        // constructor set it.
        if (Manager.getTerminal() != null) {
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
        }
        responseEventMessage.setDate(new Date());
        return responseEventMessage;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage requestEventMessage, List<Mappable> list) {
        UIResponseEventMessage responseEventMessage = new UIResponseEventMessage(requestEventMessage, list);
        if (Manager.getTerminal() != null) {
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
        }
        responseEventMessage.setDate(new Date());
        return responseEventMessage;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage requestEventMessage, String rawMappables) {
        // Takes an already serialized payload string in place of Mappable objects; the id and date
        // are stamped the same way as in the other overloads.
        UIResponseEventMessage responseEventMessage = new UIResponseEventMessage(requestEventMessage, rawMappables);
        if (Manager.getTerminal() != null) {
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
        }
        responseEventMessage.setDate(new Date());
        return responseEventMessage;
    }

    public static Status generateErrorStatus(String message) {
        Status status = new Status();
        status.setError(true);
        status.setMessage(message);
        return status;
    }

    /**
     * Keeps the exception itself on the Status as well as its message; the message may be null for
     * exceptions that have none.
     */
    public static Status generateErrorStatus(Exception e) {
        Status status = new Status();
        status.setError(true);
        status.setMessage(e.getMessage());
        status.setException(e);
        return status;
    }

    public static Status generatePromptFor(String prompt, Object value) {
        Status status = new Status();
        Application.generatePromptFor(prompt, value, status);
        return status;
    }

    /**
     * Through generateMap, this replaces any existing payload on the Status, so after two prompt
     * calls on the same Status only the last map remains. The error flag is set along with the
     * single prompt entry.
     */
    public static void generatePromptFor(String prompt, Object value, Status status) {
        generateMap(status).put(prompt, value);
        status.setError(true);
    }

    /**
     * Builds a map of {"promptYesNo": value, "title": title} and puts the message on the Status
     * itself. The cast works because generatePromptFor has just set a MappableMap as the payload.
     */
    public static void generatePromptYesNo(Object value, String title, String message, Status status) {
        generatePromptFor("promptYesNo", value, status);
        ((MappableMap)status.getStatus()).getMap().put("title", title);
        status.setMessage(message);
    }

    /**
     * Like generatePromptYesNo, but the Map to show is the prompt value and no message is set.
     */
    public static void generatePromptForMap(Map value, String title, Status status) {
        generatePromptFor("promptForMap", value, status);
        ((MappableMap)status.getStatus()).getMap().put("title", title);
    }

    /**
     * Replaces the Status payload with a MappableMap over a new HashMap and returns that HashMap
     * to the caller.
     */
    public static Map generateMap(Status status) {
        Map map = new HashMap();
        status.setStatus(new MappableMap(map));
        return map;
    }

    public static Status generatePromptForReason() {
        Status status = new Status();
        Application.generatePromptForReason(status);
        return status;
    }

    public static void generatePromptForReason(Status status) {
        // The value for the promptForReason key is always Boolean true; the key alone marks the
        // prompt.
        Application.generatePromptFor("promptForReason", true, status);
    }

    public static Status generatePermissionDenied() {
        Status status = new Status();
        Application.generatePermissionDenied(status);
        return status;
    }

    /**
     * Unlike the prompt helpers, this sets a PermissionDenied object as the payload rather than a
     * map.
     */
    public static void generatePermissionDenied(Status status) {
        status.setError(true);
        status.setStatus(new PermissionDenied());
    }

    public static Status generateLogout() {
        Status status = new Status();
        Application.generateLogout(status);
        return status;
    }

    public static void generateLogout(Status status) {
        // Does not touch the error flag, unlike the prompt and permission helpers, and replaces
        // any existing payload.
        generateMap(status).put("logout", true);
    }

    public static void generateNextQS(Status status, int type) {
        // The type is stored as a string, so 3 becomes "3"; the error flag is not changed.
        generateMap(status).put("nextQS", Integer.toString(type));
    }
}
