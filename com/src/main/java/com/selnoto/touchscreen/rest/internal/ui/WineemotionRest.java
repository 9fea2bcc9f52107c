/*
 * Routes the internal UI REST paths for wine-card operations to handlers that call RestClient and
 * WineEmotionManager and wrap the outcome in a UIResponseEventMessage. handleRequest reads path
 * tokens from the URL tokenizer and, if the HTTP method also matches, hands the request to one
 * private handler. Card handlers expect the Card as the request's mappable, while associateUser
 * reads its replace and terminate flags from a MappableMap. Linking a card to a user writes the
 * WINE_EMOTION_OWNER_ID and WINE_EMOTION_CARD_ID params both through UserRest and on the in-memory
 * User, and getUser finds a user by the owner id. moveSelection reads the card's order under the
 * order safe's read lock and changes the current order only while holding the order manager's
 * lock.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.touchscreen.wineemotion.CardRequest;
import com.selnoto.touchscreen.wineemotion.Employee;
import com.selnoto.touchscreen.wineemotion.RestClient;
import com.selnoto.touchscreen.wineemotion.TransactionReference;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Has no fields: every method is static, and each call builds its own response from the request,
 * the store and the shared Manager and Configuration state.
 */
public class WineemotionRest {
    /**
     * Accepted paths, after the prefix already consumed: cardMenu (POST); card alone (POST, info);
     * card/activate/{vip or other}/{ownerId} (GET); card/recharge/{amount} (POST);
     * card/order/{any}/moveSelection (POST); card/lock, card/unlock and card/terminate (GET);
     * card/associateUser/{userId} (GET or POST); card/{cardId}/order (GET).
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // With no tokens left, nothing is dispatched and the method returns null.
        if(urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch(token) {
                case "cardMenu" : {
                    if(requestEventMessage.isPost()) {
                        responseEventMessage = getCardMenu(requestEventMessage, store);
                    }
                    break;
                }
                case "card" : {
                    if(urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        switch(token) {
                            case "activate" : {
                                // Needs two more tokens. Only the exact word vip selects the VIP
                                // card, so activate/loyalty/42 or any other word creates a card of
                                // the non-VIP kind for owner 42.
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                                    token = urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreTokens()) {
                                        responseEventMessage = activate(requestEventMessage, store, token.equals("vip"), urlTokenizer.nextToken());
                                    }
                                }
                                break;
                            }
                            case "recharge" : {
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isPost()) {
                                    responseEventMessage = recharge(requestEventMessage, store, urlTokenizer.nextToken());
                                }
                                break;
                            }
                            case "order" : {
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isPost()) {
                                    // The segment after order is read and dropped; moveSelection
                                    // finds the card through the current user's
                                    // WINE_EMOTION_CARD_ID param, not through this token.
                                    urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreTokens()) {
                                        token = urlTokenizer.nextToken();
                                        if(token.equals("moveSelection")) {     
                                            responseEventMessage = moveSelection(requestEventMessage, store);
                                        }
                                    }
                                }
                                break;
                            }
                            case "lock" : {
                                if(requestEventMessage.isGet()) {
                                    responseEventMessage = lockCard(requestEventMessage, store);
                                }
                                break;
                            }
                            case "unlock" : {
                                if(requestEventMessage.isGet()) {
                                    responseEventMessage = unlockCard(requestEventMessage, store);
                                }
                                break;
                            }
                            case "terminate" : {
                                if(requestEventMessage.isGet()) {
                                    responseEventMessage = terminateCard(requestEventMessage, store);
                                }
                                break;
                            }
                            case "associateUser" : {
                                if(urlTokenizer.hasMoreTokens() && (requestEventMessage.isGet() || requestEventMessage.isPost())) {
                                    responseEventMessage = associateUser(requestEventMessage, store, urlTokenizer.nextToken());
                                }
                                break;
                            }
                            // Any other word is taken as a card id, and it is served only if the
                            // next token is order, as in card/123/order.
                            default : {
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                                    String cardId = token;    
                                    token = urlTokenizer.nextToken();
                                    if(token.equals("order")) { 
                                        responseEventMessage = getCardOrder(requestEventMessage, store, cardId);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // A bare card path with no further tokens returns the printable card
                        // summary.
                        if(requestEventMessage.isPost()) {
                            responseEventMessage = getCardInfo(requestEventMessage, store);
                        }
                    }
                    break;
                }
            }
        }
        // Stays null when the path is unknown, a needed token is missing or the HTTP method does
        // not fit the branch.
        return responseEventMessage;
    }
    
    /**
     * Builds the list of action buttons for the card sent as the request mappable. Which buttons
     * appear depends on the card kind, the store params and whether an order is open. Demo mode
     * disables the buttons that act on the card, except lock and unlock, which follow only the
     * card's locked state.
     */
    private static UIResponseEventMessage getCardMenu(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(requestEventMessage.getMappable() instanceof Card) {
            Card card = (Card)requestEventMessage.getMappable();
            User user = Manager.getUser();
            String locale = user.getLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            ArrayList<Mappable> menu = new ArrayList<>();
            // A kind "1" card gets only activation buttons. Each button is added only when its
            // store param parses as true, so a missing param hides the button.
            if(card.getKind().equals("1")) {
                if(Boolean.parseBoolean(store.getParam("WINE_EMOTION_VIP"))) {   
                    // The card's owner id is added as the last path segment, so the activate route
                    // receives it as its ownerId token.
                    Button button = new Button("VIP", "VIP", null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/activate/vip/" + card.getOwnerId()); 
                    button.setDisabled(Selnoto.isDemoMode());
                    menu.add(button);
                }
                if(Boolean.parseBoolean(store.getParam("WINE_EMOTION_LOYALTY"))) {     
                    Button button = new Button("LOYALTY", "LOYALTY", null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/activate/loyalty/" + card.getOwnerId()); 
                    button.setDisabled(Selnoto.isDemoMode());
                    menu.add(button);
                }
            } else {
                if(card.getKind().equals("4") || card.getKind().equals("3")) {
                    // Adding balance is offered only when no order is open on the order manager
                    // and the card is not kind "4". Within this branch that means only kind "3".
                    if(Manager.getOrderManager().getOrder() == null && !card.getKind().equals("4")) {
                        Button button = new Button("WINE_EMOTION_ADD_BALANCE", resource.getString("WINE_EMOTION_ADD_BALANCE").toUpperCase(), null, "POST", "http://localhost/rest/internal/ui/wineemotion/card/recharge"); 
                        button.setDisabled(Selnoto.isDemoMode());
                        menu.add(button);
                    }
                    Button button = new Button("WINE_EMOTION_GET_BALANCE", resource.getString("WINE_EMOTION_GET_BALANCE").toUpperCase(), null, "POST", "http://localhost/rest/internal/ui/wineemotion/card"); 
                    button.setDisabled(Selnoto.isDemoMode());
                    menu.add(button);
                    // Lock is enabled only when the locked field is exactly "0", and unlock only
                    // when it is exactly "1". Any other value disables both.
                    button = new Button("WINE_EMOTION_LOCK", resource.getString("WINE_EMOTION_LOCK").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/lock"); 
                    button.setDisabled(!card.getLocked().equals("0"));
                    menu.add(button);
                    button = new Button("WINE_EMOTION_UNLOCK", resource.getString("WINE_EMOTION_UNLOCK").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/unlock"); 
                    button.setDisabled(!card.getLocked().equals("1"));
                    menu.add(button);
                    button = new Button("WINE_EMOTION_TERMINATE", resource.getString("WINE_EMOTION_TERMINATE").toUpperCase(), null, "GET", "http://localhost/rest/internal/ui/wineemotion/card/terminate"); 
                    button.setDisabled(Selnoto.isDemoMode());
                    menu.add(button);
                    
                }
            }
            // A card of any other kind gets an empty menu, which is still sent as a normal
            // response.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, menu);
        } else {
           responseEventMessage =  Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Formats a fixed text summary of the request's Card and returns the lines as a MappableList.
     * A mappable that is not a Card gets an "Invalid request." error status instead.
     */
    private static UIResponseEventMessage getCardInfo(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(requestEventMessage.getMappable() instanceof Card) {
            Card card = (Card)requestEventMessage.getMappable();
            ArrayList<String> lines = new ArrayList<>();
            int charsPerLine = 42;
            lines.add("------ CARD ------");
            lines.add(""); 
            lines.add("Customer: " + card.getOwnerName());
            lines.add("");
            // Each label is 10 characters wide and the value is left-padded to 32, so lines are 42
            // characters wide. For example, a type text of 3 characters gets 29 leading spaces.
            lines.add("Type   :  " + Formatter.lpad(card.getKindExplained(), ' ', charsPerLine - 10)); 
            // The card value is parsed as a long. A non-numeric value throws out of this method
            // because nothing here catches it.
            lines.add("Balance:  " + Formatter.lpad(Formatter.formatAmount(Long.parseLong(card.getValue())), ' ', charsPerLine - 10)); 
            lines.add("");
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
        } else {
           responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
  
    }

    /**
     * Locks the card through RestClient with the configured timeouts, URL and password. Success
     * returns a new Status; any exception becomes an error status instead of escaping.
     */
    private static UIResponseEventMessage lockCard(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
            RestClient.lock(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(e));
        }
        return responseEventMessage;
    }

    /**
     * Mirrors lockCard but unlocks. A failure is also reported as an error status.
     */
    private static UIResponseEventMessage unlockCard(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
            RestClient.unlock(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(e));
        }
        return responseEventMessage;
    }

    /**
     * Runs terminate and reports a new Status on success or an error status built from whatever
     * terminate or RestClient threw.
     */
    private static UIResponseEventMessage terminateCard(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
           terminate(store,  Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
           responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(e));
        }
        return responseEventMessage;
    }

    /**
     * Reads the current card from the service. If the card has an owner id, the local user linked
     * to it loses both card params before the card is terminated on the service.
     */
    private static void terminate(Store store, int connectTimeout, int readTimeout, String url, String password) throws Exception {
        // This read uses values fetched again from Configuration and RestClient, while the final
        // terminate call uses the method's arguments.
        com.selnoto.touchscreen.wineemotion.Card card = RestClient.getCard(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));
        if(card != null) {
            if(card.getOwnerId() != null && !card.getOwnerId().isEmpty()) {
                User user = getUser(store, card.getOwnerId());
                if(user != null) {
                    // Each param is removed in two places: through UserRest with a fresh empty
                    // request, and on the in-memory User, so that later getUser lookups in this
                    // process no longer match.
                    UserRest.removeParam(new UIRequestEventMessage(), store, Long.toString(user.getId()), "WINE_EMOTION_OWNER_ID");
                    UserRest.removeParam(new UIRequestEventMessage(), store, Long.toString(user.getId()), "WINE_EMOTION_CARD_ID");
                    user.removeParam("WINE_EMOTION_OWNER_ID");
                    user.removeParam("WINE_EMOTION_CARD_ID");
                }
            }
            // Runs whether or not a linked local user was found, so a card whose owner has no
            // local user is still terminated.
            RestClient.terminate(connectTimeout, readTimeout, url, password);
        } else {
           // A null card from the service means there is nothing to terminate, and the caller gets
           // this message as its error.
           throw new Exception("Card not inserted"); 
        }
    }

    /**
     * Links a card to the local user given by userId. It finds or creates the matching service
     * employee, then creates a kind "5" card for that employee unless another local user already
     * owns it. The reply can be a yes/no prompt, so the client can call again with replace or
     * terminate set.
     */
    private static UIResponseEventMessage associateUser(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // userId is parsed before the try block, so a non-numeric id throws out of the method
        // instead of becoming an error status.
        User user = store.getUser(Long.parseLong(userId));
        String ownerId = user.getParam("WINE_EMOTION_OWNER_ID");
        Employee employee = new Employee();
        int connectTimeout = Configuration.getSocketConnectTimeout(), readTimeout=Configuration.getSocketReadTimeout();
        String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
        boolean replace = false;
        Status status = new Status();
        if(requestEventMessage.getMappable() instanceof MappableMap) {
            // A missing replace entry makes parseBoolean return false, so replacement happens only
            // when the client sends replace=true.
            replace = Boolean.parseBoolean((String)((MappableMap)requestEventMessage.getMappable()).getMap().get("replace"));
        }
        // The employee search uses the owner id stored on the user if there is one, and otherwise
        // the user's first and last name.
        if(ownerId != null && !ownerId.isEmpty()) {
            employee.setId(ownerId);
        } else {
            employee.setFirstName(user.getFirstName());
            employee.setLastName(user.getLastName());
        }
        try {
            RestClient.connect(connectTimeout, readTimeout, RestClient.getUrl(), password);
            ArrayList<Employee> employees = RestClient.getEmployees(connectTimeout, readTimeout, RestClient.getUrl(), password, employee);
            // The first match is used. Without a match, a new employee is filled from the user
            // record (country fixed to US) and added on the service, which is expected to give it
            // the id used below.
            if(employees != null && !employees.isEmpty()) {
                employee = employees.get(0);
            } else {
                employee.setFirstName(user.getFirstName());
                employee.setLastName(user.getLastName());
                employee.setAddress(user.getAddress());
                employee.setCity(user.getCity());
                employee.setZip(user.getPostalCode());
                employee.setRegion(user.getState());
                employee.setCountry("US");
                employee.setPhone(user.getHomeNumber());
                employee.setMobile(user.getCellNumber());
                employee.setEmail(user.getEmailAddress());
                RestClient.add(connectTimeout, readTimeout, RestClient.getUrl(), password, employee);
            }
            // Checks whether another local user already holds this employee's owner id. A card is
            // created when there is no holder, when the holder is this user, or when replace was
            // confirmed.
            User u = getUser(store, employee.getId());
            if(u == null || user.getId() == u.getId() || replace) {
                // Card request with kind "5", lifetime "365", store id from RestClient, and every
                // amount and limit field set to "0".
                com.selnoto.touchscreen.wineemotion.CardRequest cardRequest = new com.selnoto.touchscreen.wineemotion.CardRequest();
                cardRequest.setToken(RestClient.getToken(connectTimeout, readTimeout, RestClient.getUrl(), password));
                cardRequest.setCard(new com.selnoto.touchscreen.wineemotion.Card());
                cardRequest.getCard().setKind("5");
                cardRequest.getCard().setLifetime("365");
                cardRequest.getCard().setDeposit("0");
                cardRequest.getCard().setRecharge("0");
                cardRequest.getCard().setRestaurantTable("0");
                cardRequest.getCard().setOwnerId(employee.getId());
                cardRequest.getCard().setOwnerStoreId(RestClient.storeId);
                cardRequest.getCard().setMaxHours("0");
                cardRequest.getCard().setMaxWine("0");
                com.selnoto.touchscreen.wineemotion.Card card = RestClient.createCard(connectTimeout, readTimeout, RestClient.getUrl(), password, cardRequest);
                // The new card's owner id and first code are written through UserRest and on the
                // in-memory User, the same pair that terminate removes.
                UserRest.addParam(requestEventMessage, store, Long.toString(user.getId()), "WINE_EMOTION_OWNER_ID", card.getOwnerId());
                UserRest.addParam(requestEventMessage, store, Long.toString(user.getId()), "WINE_EMOTION_CARD_ID", card.getCodeFirst());
                user.addParam("WINE_EMOTION_OWNER_ID", card.getOwnerId());
                user.addParam("WINE_EMOTION_CARD_ID", card.getCodeFirst());
            } else {
                // Another user holds the card, so the status becomes a yes/no prompt for replace,
                // with a localized message built from that user's name.
                if(u != null && user.getId() != u.getId()) {
                    String[] params = {u.getName(), u.getName()};
                    Application.generatePromptFor("promptYesNo", "replace", status);
                    status.setMessage(ResourceBundle.getInstance().getString("CARD_ALREADY_ASSOCIATED", params));
                }
            }
        } catch(Exception e) {
            Log.e(e);
            // A case-insensitive "blank card" in the message triggers the terminate flow. Any
            // other failure becomes an error status with the exception message.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("blank card")) {
                Boolean terminate = null;
                if(requestEventMessage.getMappable() instanceof MappableMap) {
                    String t = (String)((MappableMap)requestEventMessage.getMappable()).getMap().get("terminate");
                    // terminate has three states: absent (null), true or false. Absent asks the
                    // user, true terminates and retries, false reports an error with no message.
                    terminate = t == null ? null : Boolean.valueOf(Boolean.parseBoolean(t));
                }
                if(terminate != null && terminate) {
                    try {
                        terminate(store, connectTimeout, readTimeout, RestClient.getUrl(), password);
                        // After terminating, the thread waits 2000 ms and calls this method again
                        // with the same request. That request still has terminate=true, so a
                        // second blank-card failure would terminate again.
                        Thread.sleep(2000);
                        responseEventMessage = associateUser(requestEventMessage, store, userId);
                    } catch(Exception ex) {
                        status.setError(true);
                        status.setMessage(ex.getMessage());
                    }    
                } else {
                    if(terminate == null) {
                        Application.generatePromptFor("promptYesNo", "terminate", status);
                        status.setMessage(e.getMessage());
                    } else {
                        status.setError(true);
                    }
                }
            } else {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        }
        // The status reply is used only when the terminate-and-retry path did not already produce
        // a response.
        if(responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Creates a card on the service for the given owner id with a fresh token, the same fixed
     * lifetime, amounts and limits as associateUser, and this store's id.
     */
    private static UIResponseEventMessage activate(UIRequestEventMessage requestEventMessage, Store store, boolean vip, String ownerId) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout(), readTimeout=Configuration.getSocketReadTimeout();
        String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
        Status status = new Status();
        try {
            com.selnoto.touchscreen.wineemotion.CardRequest cardRequest = new com.selnoto.touchscreen.wineemotion.CardRequest();
            cardRequest.setToken(RestClient.getToken(connectTimeout, readTimeout, RestClient.getUrl(), password));
            cardRequest.setCard(new com.selnoto.touchscreen.wineemotion.Card());
            // VIP requests create kind "4" and all others kind "3", the two kinds for which
            // getCardMenu shows balance, lock, unlock and terminate buttons.
            cardRequest.getCard().setKind(vip ? "4" : "3");
            cardRequest.getCard().setLifetime("365");
            cardRequest.getCard().setDeposit("0");
            cardRequest.getCard().setRecharge("0");
            cardRequest.getCard().setRestaurantTable("0");
            cardRequest.getCard().setOwnerId(ownerId);
            cardRequest.getCard().setOwnerStoreId(RestClient.storeId);
            cardRequest.getCard().setMaxHours("0");
            cardRequest.getCard().setMaxWine("0");
            RestClient.createCard(connectTimeout, readTimeout, RestClient.getUrl(), password, cardRequest);
        } catch(Exception e) {
            // A failure in getting the token or creating the card replaces the empty status with
            // an error status, so the caller always gets a status reply.
            status = Application.generateErrorStatus(e);
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Recharges the request's Card by the amount from the path, waits for the order that the
     * recharge produces, then checks that order out through OrderRest. A missing order gives a
     * localized ORDER_NOT_FOUND status.
     */
    private static UIResponseEventMessage recharge(UIRequestEventMessage requestEventMessage, Store store, String amount) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(requestEventMessage.getMappable() instanceof Card) {
            Card card = (Card)requestEventMessage.getMappable();
            CustomerOrder order = null;
            try {
                // The amount path segment is parsed as a long inside the try block, so a
                // non-numeric amount becomes an error status.
                TransactionReference transactionReference = RestClient.recharge(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"), Long.parseLong(amount));
                Date start = new Date();
                int slept = 0;
                // minSleep is the configured interval capped at 5000 ms, so a larger setting still
                // waits at most 5000 ms.
                int minSleep = Math.min(5000, Configuration.getIntegerParam("WINE_EMOTION_SLEEP_INTERVAL", 5000));
                // Polls for the order the recharge created for up to 30 000 ms from the recharge
                // reply, sleeping 1000 ms after each lookup that returns null. A lookup that
                // throws is swallowed and retried after the same 1000 ms sleep.
                while(order == null && System.currentTimeMillis() - start.getTime() <= 30000) {
                    try {
                        order = WineEmotionManager.getCardTransactionOrder(card.getCodeFirst(), Long.parseLong(transactionReference.getId()), false, false);
                        if(order == null) {
                            Thread.sleep(1000);
                            slept += 1000;
                        }
                    } catch(Exception e) {
                        Thread.sleep(1000);
                        slept += 1000;
                    }
                }
                // Makes the total wait at least minSleep once the order is found. For example,
                // with minSleep 5000 and two empty lookups (slept 2000), another 3000 ms passes
                // before checkout. Interruptions during this wait are ignored.
                if(order != null && slept < minSleep) {
                    try {
                        Thread.sleep(minSleep - slept);
                    } catch(Exception e) {
                    }
                }  
                if(order != null) {
                    // Checkout uses the remote id of the found order on the terminal held by
                    // Manager.
                    responseEventMessage = OrderRest.checkOut(requestEventMessage, store, Manager.getTerminal(), order.getRemoteId());
                } else {
                    String locale = Manager.getUser().getLocale();
                    ResourceBundle resource = ResourceBundle.getInstance(locale);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
                }
            } catch(Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(e));
            }
        } else {
           responseEventMessage =  Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Moves the selections named in the request from the order linked to the current user's card
     * into the current order. It moves each selection's rules with it, queues its printer
     * announcements, and then saves both orders.
     */
    private static UIResponseEventMessage moveSelection(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        String cardId = Manager.getUser().getParam("WINE_EMOTION_CARD_ID");
        CustomerOrder wineEmotionOrder = WineEmotionManager.getRestaurantOrder(cardId);
        if(wineEmotionOrder != null) {
            String wineEmotionOrderRemoteId = wineEmotionOrder.getRemoteId();
            // The fetched order is released and replaced by a clone of the order manager's copy,
            // made under that remote id's read lock, so changes here work on a private copy.
            wineEmotionOrder.release();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            orderSafe.lockReadLock(wineEmotionOrderRemoteId);
            try {
                wineEmotionOrder = Manager.getOrderManager().cloneOrder((CustomerOrder)Manager.getOrderManager().getOrder(wineEmotionOrderRemoteId));
            } finally {
                orderSafe.unlockReadLock(wineEmotionOrderRemoteId);
            }
        }
        if(wineEmotionOrder != null) {
            // An empty selection list is rejected with "Invalid request.", as is a missing card
            // order.
            ArrayList<MainSelection> selections = OrderRest.getSelections(wineEmotionOrder, requestEventMessage);
            if(!selections.isEmpty()) {
                OrderBackupManager wineEmotionOrderBackup = new OrderBackupManager();
                try {
                    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();
                    wineEmotionOrderBackup.setOrder(wineEmotionOrder);
                    // All changes to the current order happen under the order manager's lock,
                    // which the finally block releases even if a write fails.
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order = Manager.getOrderManager().getOrder();
                        for(MainSelection sel : selections) {
                            if(sel.hasSelectionGroupRemoteId()) {
                                // A selection in a group is replaced by the last element of its
                                // group in the card order before it is cloned.
                                sel = wineEmotionOrder.getSelectionGroup(sel.getSelectionGroupRemoteId()).lastElement();
                            }
                            MainSelection clone = Manager.getOrderManager().cloneSelection(order, sel, false, true);
                            // Each rule is cloned onto the new selection in the current order and
                            // removed from the card order, before the selection itself is removed,
                            // added as its clone and released.
                            Enumeration e = wineEmotionOrder.getRules(sel).elements();
                            while(e.hasMoreElements()) {
                                Rule rule = (Rule)e.nextElement();
                                order.add(rule.cloneRule(), clone);
                                wineEmotionOrder.remove(rule, sel);
                            }
                            wineEmotionOrder.remove(sel);
                            order.add(clone);
                            sel.release();
                            // Announcer status is collected only from enabled announcers that are
                            // Printers. The set is created once before the loop, so each
                            // addAnnouncerStatus call also receives the entries from earlier
                            // selections.
                            for (Announcer announcer : store.getAnnouncers()) {
                                if(announcer instanceof Printer && !announcer.isDisabled()) {
                                    announcerStatus.addAll(clone.copyReferencedAnnouncerStatus(store, announcer));
                                }
                            }
                            Manager.getOrderManager().addAnnouncerStatus(announcerStatus, true);
                        }
                        // The updated current order is written, set back on the order manager and
                        // used as the new content of the shared backup. The reply shows it.
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, Manager.getTerminal(), Manager.getUser(), Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(order);

                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                    // A card order with nothing left due is closed, and any failure to close is
                    // ignored so the move still counts.
                    if(wineEmotionOrder.getBalanceDue() == 0) {
                        try {
                            wineEmotionOrder.close();
                        } catch(Exception e) {
                        }
                    }
                    // The card order is saved with its own backup manager, which was given the
                    // order before any change, and the result is cloned back through the order
                    // manager.
                    wineEmotionOrder = Manager.getOrderManager().cloneOrder(CustomerOrder.writeOrder(store, Manager.getTerminal(), Manager.getUser(), wineEmotionOrder, wineEmotionOrderBackup, false, true, false));
                } finally {
                    // The temporary backup is released on every path through the block, including
                    // a failed write.
                    wineEmotionOrderBackup.release();
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
           responseEventMessage =  Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Returns the order linked to the given card id as an Order view, or an error status with
     * "Order not found." when there is none.
     */
    private static UIResponseEventMessage getCardOrder(UIRequestEventMessage requestEventMessage, Store store, String cardId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        CustomerOrder customerOrder = WineEmotionManager.getRestaurantOrder(cardId);
        if(customerOrder != null) {
            try {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(Manager.getStore(), customerOrder, null));
            } finally {
                // The fetched order is released after the view is built, even if building it
                // throws.
                customerOrder.release();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
        }
        return responseEventMessage;
    }
    
    /**
     * Returns the first store user whose WINE_EMOTION_OWNER_ID param equals the argument, or null
     * if none matches. Users without the param never match. The match is cast to the touchscreen
     * User type.
     */
    private static User getUser(Store store, String wineEmotionCardId) {
        User user = null;
        for(com.selnoto.User u : store.getUsers()) {
            String id = u.getParam("WINE_EMOTION_OWNER_ID");
            if(id != null && id.equals(wineEmotionCardId)) {
                user = (User)u;
                break;
            }
        }
        return user;
    }
}
