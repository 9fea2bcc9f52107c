/*
 * Routes incoming internal request messages to per-resource handlers and sends their replies back
 * through Manager. handleRequest first checks that the store is loaded and the terminal enabled,
 * answering at once with a status message if not; otherwise it does the work on a new thread.
 * There the URL is split on slashes, the segment after "internal" picks a handler, and the rest of
 * the tokenizer is passed to that handler to read ids or sub-paths. The generateResponseMessage
 * overloads wrap a single object or a list with this terminal's id and the current time, and
 * handlers call them to build their replies.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.WrongMasterException;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class Application {
    
    /**
     * The store argument is what the handlers receive, while the loaded and disabled checks read
     * Manager's store and terminal. Exceptions thrown inside the worker thread never reach this
     * method's caller; they are logged and answered with a reply instead.
     */
    public static void handleRequest(Store store, RequestEventMessage requestEventMessage) throws Exception {
        
        // When the store is not loaded yet, the request is answered right away with a status whose
        // message is "Store not loaded yet", and no thread is started.
        if (Manager.getStore().isLoaded()) {
            if (!Manager.getTerminal().isDisabled()) {
                // Each accepted request gets its own thread named "Application handleRequest", so
                // this method returns before the handler runs and several requests may be handled
                // at the same time.
                Thread thread = new Thread(() -> {
                    try {

                        ResponseEventMessage responseEventMessage = null;
                        
                        Terminal terminal = Manager.getTerminal();

                        // StringTokenizer drops empty segments, so for the URL
                        // "/api/internal/area/5" the tokens are api, internal, area and 5.
                        StringTokenizer urlTokenizer = new StringTokenizer(requestEventMessage.getUrl(), "/");

                        String token = null;
                        boolean handleRequest = false;
                        // Requests carrying a NewPaymentInfo or GetOrdersInput payload log only
                        // the payload's class name; every other request is logged in full as JSON
                        // through the default mapper.
                        if (requestEventMessage.getMappable() != null && 
                            (requestEventMessage.getMappable() instanceof NewPaymentInfo || 
                             requestEventMessage.getMappable() instanceof com.selnoto.rest.internal.CustomerOrderRest.GetOrdersInput)) {
                            Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest: " + (requestEventMessage.getMappable() == null ? "null" : requestEventMessage.getMappable().getClass().getName()));
                        } else {
                            Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(requestEventMessage));
                        }

                        // Tokens are skipped until "internal" is found with at least one token
                        // after it; in the example above the loop stops with token set to area,
                        // leaving 5 in the tokenizer for the handler. If "internal" is absent or
                        // is the last segment, handleRequest stays false and no handler runs.
                        while (urlTokenizer.hasMoreTokens() && !handleRequest) {
                            token = urlTokenizer.nextToken();
                            if (token.equals("internal") && urlTokenizer.hasMoreElements()) {
                                // first token
                                token = urlTokenizer.nextToken();
                                handleRequest = true;
                            }
                        }

                        if (handleRequest && token != null) {
                            // Each case hands the rest of the URL to one handler; a segment that
                            // matches no case leaves the response null.
                            switch(token) {
                                case "announcerStatus":
                                    responseEventMessage = AnnouncerStatusRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "area":
                                    responseEventMessage = AreaRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "areaLocation":
                                    responseEventMessage = AreaLocationRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "areaShape":
                                    responseEventMessage = AreaShapeRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "attendance":
                                    responseEventMessage = AttendanceRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "authRequest":
                                    responseEventMessage = AuthRequestRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "broadcastMessage":
                                    responseEventMessage = BroadcastMessageRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "callerId":
                                    responseEventMessage = CallerIdRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "cashDrawer":
                                    responseEventMessage = CashDrawerRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "cashInOut":
                                    responseEventMessage = CashInOutRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "charity":
                                    responseEventMessage = CharityRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "comboGroup":
                                    responseEventMessage = ComboGroupRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "comp":
                                    responseEventMessage = CompRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "customMeasurementUnit":
                                    responseEventMessage = CustomMeasurementUnitRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "customPaymentType":
                                    responseEventMessage = CustomPaymentTypeRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "discount":
                                    responseEventMessage = DiscountRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "file":
                                    responseEventMessage = FileRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "ingredient":
                                    responseEventMessage = IngredientRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "item":
                                    responseEventMessage = ItemRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "kitchenDisplay":
                                    responseEventMessage = KitchenDisplayRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "menu":
                                    responseEventMessage = MenuRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "message":
                                    responseEventMessage = MessageRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "order":
                                    responseEventMessage = CustomerOrderRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "payment":
                                    responseEventMessage = PaymentRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "paymentTerminal":
                                    responseEventMessage = PaymentTerminalRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "permission":
                                    responseEventMessage = PermissionRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "preparation":
                                    responseEventMessage = PreparationRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "preparationGroup":
                                    responseEventMessage = PreparationGroupRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "printer":
                                    responseEventMessage = PrinterRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "recipe":
                                    responseEventMessage = RecipeRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "recipeGroup":
                                    responseEventMessage = RecipeGroupRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "role":
                                    responseEventMessage = RoleRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "safe":
                                    responseEventMessage = SafeRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "schedule":
                                    responseEventMessage = ScheduleRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "section":
                                    responseEventMessage = SectionRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "store":
                                    responseEventMessage = StoreRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "tax":
                                    responseEventMessage = TaxRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "terminal":
                                    responseEventMessage = TerminalRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                                case "user":
                                    responseEventMessage = UserRest.handleRequest(store, terminal, requestEventMessage, urlTokenizer);
                                    break;
                            }
                        }
                        // A null response here covers a URL with no "internal" segment, an unknown
                        // resource name, or a handler that did not accept the rest of the path or
                        // the method; each of these is answered with a status whose message is
                        // "Internal Server Error".
                        if (responseEventMessage != null) {
                            // The whole response is serialised to the log only when the store
                            // parameter DEBUG_JSON_RESPONSE parses as true; otherwise just the
                            // payload's class name is logged, and nothing at all when there is no
                            // payload.
                            if (Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_JSON_RESPONSE"))) {
                                Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest (Response): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage));
                            } else if (responseEventMessage.getMappable() != null) {                            
                                Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest (Response): " + responseEventMessage.getMappable().getClass().getName());
                            }
                            // Replies from the worker thread go through Manager.sendMessage,
                            // whereas the immediate refusals below use populateAndSendMessage.
                            Manager.sendMessage(responseEventMessage);                            
                        } else {
                            Manager.sendMessage(generateResponseMessage(requestEventMessage, new Status(true, 0, "Internal Server Error")));                            
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        try {
                            // Only a WrongMasterException gets its class name prefixed, giving
                            // "com.selnoto.touchscreen.WrongMasterException: " followed by the
                            // message; other exceptions send just getMessage(). Sending sits in
                            // its own try so a failure there is only logged and does not escape
                            // the thread.
                            Manager.sendMessage(generateResponseMessage(requestEventMessage, new Status(true, 0, (e instanceof WrongMasterException ? e.getClass().getName() + ": " : "") + e.getMessage())));
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                }, "Application handleRequest");
                thread.start();
            } else {
                // A disabled terminal is answered without starting a thread, using the localised
                // TERMINAL_DISABLED text and a StoreManager.TerminalDisabled object in the status.
                ResourceBundle resource = ResourceBundle.getInstance();
                Manager.populateAndSendMessage(generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("TERMINAL_DISABLED"), new StoreManager.TerminalDisabled())));                    
            }
        } else {
            Manager.populateAndSendMessage(generateResponseMessage(requestEventMessage, new Status(true, 0, "Store not loaded yet")));
        }
    }

    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEventMessage) {
        // The cast to Mappable picks the single-object overload; a bare null would match both it
        // and the List overload and would not compile.
        return generateResponseMessage(requestEventMessage, (Mappable) null);
    }
    
    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEventMessage, Mappable mappable) {
        ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, mappable);
        // The source id comes from Manager's terminal and the date is the moment of the call, so
        // Manager must have a terminal set before any reply is built.
        responseEventMessage.setSourceId(Manager.getTerminal().getId());
        responseEventMessage.setDate(new Date());
        return responseEventMessage;
    }
    
    /**
     * Same as the single-object overload but carries a list, which the list endpoints such as
     * attendance and callerId use.
     */
    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEventMessage, List<Mappable> list) {
        ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, list);
        responseEventMessage.setSourceId(Manager.getTerminal().getId());
        responseEventMessage.setDate(new Date());
        return responseEventMessage;
    }

    /**
     * Builds a Status with the error flag set and the given message; unlike the replies above, it
     * is not wrapped in a response message.
     */
    public static Status generateErrorStatus(String message) {
        Status status = new Status();
        status.setError(true);
        status.setMessage(message);
        return status;
    }
}
