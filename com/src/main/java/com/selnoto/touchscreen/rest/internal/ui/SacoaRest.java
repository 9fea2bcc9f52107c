/*
 * Routes touchscreen UI requests to the remote card server at the store's SACOA_URL and returns
 * that server's JSON text, or an error status, to the UI. handleRequest reads the next URL segment
 * and dispatches to login, authorize, products, commitCart and card lookup handlers. Each handler
 * posts a JSON body built from store parameters using the configured socket timeouts. All handlers
 * share one static session token and employee id: login fills them only while the token is null,
 * and a top-level statusCode of 401 clears the token, logs in again and repeats the request.
 * getProducts also caches the card-sale button that getActivationButtonMap hands out.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SacoaRest {
    /**
     * Session token from the last successful login, shared by every handler. Null means the next
     * handler call logs in first. It is cleared by the login route and by any 401 reply.
     */
    private static String token = null;
    /**
     * Employee id from the login reply, kept as a decimal string (a JSON number 42 becomes "42")
     * and sent with the token on later calls.
     */
    private static String empId = null;

    private static Map<String, Object> activationButtonMap = null;

    /**
     * Routes are login, authorize/<card>/trustee/<trustee>, products, commitCart,
     * card/number/<encoded card> and card/balance/<card>. Returns null when the route, its extra
     * segments or the HTTP method (GET, or POST for commitCart) don't match.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;

        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();

            switch (token) {
                case "login":
                    if (requestEventMessage.isGet()) {
                        // Clearing the cached token forces a real login request, so the reply
                        // carries a fresh login response rather than an empty message.
                        SacoaRest.token = null;
                        responseEventMessage = login(requestEventMessage, store, terminal);
                    }
                    break;
                case "authorize":
                    if (urlTokenizer.hasMoreTokens()) {
                        String cardNumber = urlTokenizer.nextToken();
                        // The third segment must be the literal "trustee". nextToken consumes it
                        // even when it doesn't match, and nothing is returned in that case.
                        if (urlTokenizer.hasMoreTokens() && urlTokenizer.nextToken().equals("trustee")) {
                            if (urlTokenizer.hasMoreTokens()) {
                                if (requestEventMessage.isGet()) {
                                    responseEventMessage = authorize(requestEventMessage, store, terminal, cardNumber, urlTokenizer.nextToken());
                                }
                            }
                        }
                    }
                    break;
                case "products":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getProducts(requestEventMessage, store, terminal);
                    }
                    break;
                case "commitCart":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = commitCart(requestEventMessage, store, terminal);
                    } else if (requestEventMessage.isPost()) {
                        // POST sends the caller's command list straight to the server, while GET
                        // commits the current order's unfinalized selections.
                        responseEventMessage = commitCart(requestEventMessage, store, terminal, ((MappableList)requestEventMessage.getMappable()).getList());
                    }
                    break;
                case "card":
                    if (urlTokenizer.hasMoreTokens()) {
                        String function = urlTokenizer.nextToken();
                        switch (function) {
                            case "number":
                                if (urlTokenizer.hasMoreTokens()) {
                                    if (requestEventMessage.isGet()) {
                                        // Card numbers on this route arrive URL-encoded and are
                                        // decoded as UTF-8 here; the balance route passes its
                                        // segment on unchanged.
                                        responseEventMessage = getCardNumber(requestEventMessage, store, terminal, Util.decode(urlTokenizer.nextToken(), "UTF-8", false));
                                    }
                                }
                                break;
                            case "balance":
                                if (urlTokenizer.hasMoreTokens()) {
                                    if (requestEventMessage.isGet()) {
                                        responseEventMessage = getCardBalance(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }

        return responseEventMessage;

    }

    private static String getUrl(Store store) {
        return store.getParam("SACOA_URL");
    }

    /**
     * On success replies with the server's raw login JSON held in the status message; on failure
     * replies with the status itself.
     */
    private static UIResponseEventMessage login(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Status status = new Status();
        if (login(store, status)) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getMessage());
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Returns true when a token is held on exit. If a token was already cached, no request is made
     * and status is left as passed in.
     */
    public static boolean login(Store store, Status status) throws Exception {
        // Only logs in when no token is cached.
        if (token == null) {
            Map<String, String> body = new HashMap<>();
            body.put("user", store.getParam("SACOA_USERNAME"));
            body.put("pass", store.getParam("SACOA_PASSWORD"));
            body.put("computerId", "1");

            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            // The request carries the configured connect and read timeouts and is fetched as text.
            // A non-success fetch skips parsing and is copied into status.
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(getUrl(store) + "/login")
                    .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Map<String, Object> b = (Map<String, Object>) data.get("body");
                    // The authorized flag may arrive as a JSON boolean or as a string. On the
                    // string path only "true" (in any case) counts, so "yes" or a missing value
                    // means refused.
                    boolean authorized = b.get("authorized") instanceof Boolean ? (boolean) b.get("authorized") : Boolean.parseBoolean((String) b.get("authorized"));

                    if (authorized) {
                        token = (String) b.get("token");
                        empId = Long.toString(((Number) b.get("empId")).longValue());
                        // The whole response text is kept so the login route can return it
                        // unchanged.
                        status.setMessage(result.getResponseData());
                    } else {
                        status.setError(true);
                        status.setMessage((String) b.get("error"));
                    }
                } catch (Exception e) {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage(e.getMessage());
                }
            } else {
                // Copies only the transport status's error flag and message; its code is not
                // copied.
                status.setError(result.getStatus().isError());
                status.setMessage(result.getStatus().getMessage());
            }
        }

        return token != null;
    }

    /**
     * The boolean result is dropped; the UI learns success or failure only from the status.
     */
    private static UIResponseEventMessage authorize(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String cardNumber, String trustee) throws Exception {
        Status status = new Status();
        authorize(store, status, cardNumber, trustee);

        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Sends the cached token and empId as they stand, without calling login, so both are null if
     * no login has succeeded yet.
     */
    public static boolean authorize(Store store, Status status, String cardNumber, String trustee) throws Exception {
        boolean authorized = false;

        Map<String, String> body = new HashMap<>();
        body.put("computerId", "1");
        body.put("empId", empId);
        body.put("token", token);
        body.put("cardNumber", cardNumber);
        body.put("trustee", trustee);

        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest
                .post(getUrl(store) + "/posApi/authorize")
                .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            try {
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                Map<String, Object> b = (Map<String, Object>) data.get("body");
                Number errorCode = (Number) b.get("errorCode");

                // Only an errorCode that is present and equal to 0 authorizes. A missing code or
                // any other value sets the fixed not-authorized message with code 0.
                if (errorCode != null && errorCode.intValue() == 0) {
                    authorized = true;
                } else {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage("Sacoa User Not Authorized.");
                }
            } catch (Exception e) {
                status.setError(true);
                status.setCode(0);
                status.setMessage(e.getMessage());
            }
        } else {
            status.setError(result.getStatus().isError());
            status.setMessage(result.getStatus().getMessage());
        }

        return authorized;
    }

    /**
     * Logs in if needed and posts the fixed POS name. On success it returns the server's raw JSON
     * to the UI whatever the body's errorCode, scanning it on the way for the card-sale button.
     */
    private static UIResponseEventMessage getProducts(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Status status = new Status();
        login(store, status);
        if (token != null) {
            Map<String, String> body = new HashMap<>();
            body.put("empId", empId);
            body.put("token", token);
            body.put("posName", "POS01");

            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(getUrl(store) + "/posApi/products")
                    .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = data.get("statusCode");

                    // A top-level statusCode of 401 means the session expired. The token is
                    // dropped and status cleared for reuse, and after a new login the whole call
                    // repeats through recursion.
                    if (statusCode != null && statusCode instanceof Number && ((Number)statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (login(store, status)) {
                            responseEventMessage = getProducts(requestEventMessage, store, terminal);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        // With no body, no button is scanned, but the raw reply is still returned.
                        Map<String, Object> b = (Map<String, Object>) data.get("body");
                        if (b != null) {
                            Number errorCode = (Number) b.get("errorCode");
                            if (errorCode.intValue() == 0) {
                                ArrayList<Map<String, Object>> payload = (ArrayList<Map<String, Object>>) b.get("payLoad");
                                // Each payLoad entry holds a buttons list. The break only leaves
                                // the inner loop, so when several entries contain "@CARD_SELL",
                                // the first match in the last such entry is the one stored.
                                for (Map map : payload) {
                                    ArrayList<Map<String, Object>> buttonMaps = (ArrayList<Map<String, Object>>) map.get("buttons");
                                    for (Map<String, Object> buttonMap : buttonMaps) {
                                        String command = (String)buttonMap.get("command");
                                        if (command != null && command.equals("@CARD_SELL")) {
                                            activationButtonMap = buttonMap;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getResponseData());
                    }
                } catch (Exception e) {
                    // Parse or cast errors are logged and sent back as an error status with code
                    // 0.
                    Log.e(e);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }

        return responseEventMessage;
    }

    /**
     * Holds the order manager's order lock for the whole commit, so other holders of that lock
     * wait until it ends. The finally block releases it even when the commit throws, and any
     * exception becomes an error status with code 0.
     */
    private static UIResponseEventMessage commitCart(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                Status status = new Status();
                commitCart(store, terminal, order, status);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            } else {
                // With no current order there is nothing to commit, and the caller is told to
                // check out first.
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling commitCart."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));

        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseEventMessage;
    }

    /**
     * Runs only when the order may close (or SACOA_COMMIT_CART_ON_SEND is "true") and it still has
     * an unfinalized SacoaSelection. Each such selection is sent in its own request, so one failed
     * selection does not stop the others. Returns true if at least one was accepted; status then
     * also carries an Order snapshot, even when error text was set for others.
     */
    public static boolean commitCart(Store store, Terminal terminal, CustomerOrder order, Status status) throws Exception {
        boolean commitCart = false;

        if ((order.allowClose(store) || Boolean.parseBoolean(store.getParam("SACOA_COMMIT_CART_ON_SEND"))) && order.hasUnfinalizedSacoaSelection()) {
            ArrayList<Status> errors = new ArrayList<>();
            for (MainSelection mainSelection : order.getActiveSelections()) {
                if (mainSelection instanceof SacoaSelection) {
                    SacoaSelection selection = (SacoaSelection) mainSelection;
                    if (!selection.isFinalized()) {
                        ArrayList<Map<String, Object>> commands = new ArrayList<>();
                        try {
                            // The selection's stored JSON is a single command, and its params are
                            // edited in place before sending.
                            Map<String, Object> command = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(selection.getJsonData()));
                            ArrayList params = (ArrayList)command.get("params");
                            if (params != null && !params.isEmpty()) {
                                for (Object p : params) {
                                    if (p instanceof Map) {
                                        Map<String, Object> param = (Map<String, Object>)p;
                                        // Only params that already carry a qty are rewritten. A
                                        // param with qty 1 on a selection of quantity 3 is sent
                                        // with qty 3, while params without qty stay as they are.
                                        Object qty = param.get("qty");
                                        if (qty != null) {
                                            param.put("qty", mainSelection.getQuantity());
                                        }
                                    }
                                }
                            }
                            commands.add(command);
                            Status s = new Status();

                            if (commitCart(store, terminal, commands, s)) {
                                // A transport success with no response text has nothing to parse
                                // and is recorded with error code -1.
                                if (s.getMessage() == null || s.getMessage().isEmpty()) {
                                    errors.add(new Status(true, -1, null, selection));
                                } else {
                                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(s.getMessage()));
                                    Map<String, Object> body = (Map<String, Object>) data.get("body");

                                    String msg = (String) body.get("msg");
                                    Number errorCode = (Number) body.get("errorCode");

                                    // The body's errorCode decides the outcome: 0 marks this
                                    // selection done by clearing its JSON data, and any other code
                                    // is kept with the server's msg. A missing body or errorCode
                                    // throws an exception that the IOException handler below does
                                    // not catch, so it leaves this method.
                                    if (errorCode.intValue() == 0) {
                                        commitCart = true;
                                        selection.setJsonData(null);
                                    } else {
                                        errors.add(new Status(true, errorCode.intValue(), msg, selection));
                                    }
                                }
                            } else {
                                // On a login or transport failure, the sub-status's code and
                                // message are kept for the report.
                                errors.add(new Status(true, (int)s.getCode(), s.getMessage(), selection));
                            }
                        } catch (IOException e) {
                            Log.e(e);
                            errors.add(new Status(true, 0, e.getMessage(), selection));
                        }
                    }
                }
            }

            // Joins the errors into one message with one line per failed selection. With a message
            // a line reads Unable to finalize SacoaSelection "Card" (Declined [Error Code 5]);
            // without one it reads Unable to finalize SacoaSelection "Card" (Error Code -1). Each
            // error Status carries its selection as its status object, which supplies the name.
            if (!errors.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                status.setError(true);
                for (int i = 0; i < errors.size(); i++) {
                    Status error = errors.get(i);
                    SacoaSelection selection = (SacoaSelection) error.getStatus();
                    boolean hasMessage = error.getMessage() != null && !error.getMessage().isEmpty();

                    msg.append("Unable to finalize SacoaSelection \"");
                    msg.append(selection.getName());
                    msg.append("\"");
                    msg.append(" (");
                    if (hasMessage) {
                        msg.append(error.getMessage());
                        msg.append(" [");
                    }
                    msg.append("Error Code ");
                    msg.append(error.getCode());
                    if (hasMessage) {
                        msg.append("]");
                    }
                    msg.append(")");
                    if (i + 1 < errors.size()) {
                        msg.append("\n");
                    }
                }
                status.setMessage(msg.toString());
            }
        }

        // The Order built from the store, order and backup manager is attached only when some
        // selection was committed.
        if (commitCart) {
            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
        }

        return commitCart;
    }

    /**
     * On success returns the raw commitCart reply JSON; on failure returns the status.
     */
    private static UIResponseEventMessage commitCart(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, List commands) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Status status = new Status();
        if (commitCart(store, terminal, commands, status)) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getMessage());
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Returns true whenever the server gave a parsable reply other than a 401, leaving the raw
     * text in the status message. The body's errorCode is not checked here, so callers must read
     * it. On a 401 it logs in again and retries recursively; if that login fails it returns false
     * with the login status.
     */
    public static boolean commitCart(Store store, Terminal terminal, List commands, Status status) throws Exception {
        boolean commitCart = false;
        // When SACOA_DEBUG is "true", the request (with the token masked) and the raw response are
        // written to the log.
        boolean debug = Boolean.parseBoolean(store.getParam("SACOA_DEBUG"));
        login(store, status);
        if (token != null) {
            Map<String, Object> body = new HashMap<>();
            body.put("empId", empId);
            body.put("token", token);
            body.put("posName", "POS01");
            body.put("computerId", "1");
            body.put("commands", commands);

            if (debug) {
                // Keep the session token out of the log.
                Map<String, Object> logBody = new HashMap<>(body);
                logBody.put("token", "***");
                Log.p("SACOA Request: ");
                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(logBody));
            }

            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(getUrl(store) + "/posApi/commitCart")
                    .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    if (debug) {
                        Log.p("SACOA Response: ");
                        Log.p(result.getResponseData());
                    }
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = data.get("statusCode");

                    if (statusCode != null && statusCode instanceof Number && ((Number)statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (login(store, status)) {
                            commitCart = commitCart(store, terminal, commands, status);
                        }
                    } else {
                        status.setMessage(result.getResponseData());
                        commitCart = true;
                    }
                } catch (Exception e) {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage(e.getMessage());
                }
            } else {
                status.setError(result.getStatus().isError());
                status.setMessage(result.getStatus().getMessage());
            }
        }

        return commitCart;
    }

    /**
     * Looks up a card from the decoded value passed in by the card/number route, with fixed posId
     * and extEmpId of "1". Returns the raw reply, repeating the call after a 401 and a fresh
     * login.
     */
    private static UIResponseEventMessage getCardNumber(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String endcodeCardNumber) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Status status = new Status();
        login(store, status);
        if (token != null) {
            Map<String, Object> body = new HashMap<>();
            body.put("empId", empId);
            body.put("token", token);
            body.put("cardNumber", endcodeCardNumber);
            body.put("posId", "1");
            body.put("extEmpId", "1");

            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(getUrl(store) + "/card/getCardNumber")
                    .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .jsonContent(), connectTimeout, readTimeout);

            if (result.getStatus().isSuccess()) {
                try {
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = data.get("statusCode");
                    if (statusCode != null && statusCode instanceof Number && ((Number)statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (login(store, status)) {
                            responseEventMessage = getCardNumber(requestEventMessage, store, terminal, endcodeCardNumber);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getResponseData());
                    }
                } catch (Exception e) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Same flow as getCardNumber against the balance endpoint, with the card number taken from the
     * URL without decoding.
     */
    private static UIResponseEventMessage getCardBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String cardNumber) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Status status = new Status();
        login(store, status);
        if (token != null) {
            Map<String, Object> body = new HashMap<>();
            body.put("empId", empId);
            body.put("token", token);
            body.put("cardNumber", cardNumber);
            body.put("posId", "1");
            body.put("extEmpId", "1");

            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(getUrl(store) + "/card/balance")
                    .body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(body))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .jsonContent(), connectTimeout, readTimeout);

            if (result.getStatus().isSuccess()) {
                try {
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = data.get("statusCode");
                    if (statusCode != null && statusCode instanceof Number && ((Number)statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (login(store, status)) {
                            responseEventMessage = getCardBalance(requestEventMessage, store, terminal, cardNumber);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getResponseData());
                    }
                } catch (Exception e) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Returns the shared map itself, so a caller's edits are seen by later callers. It is null
     * until getProducts has found a card-sale button.
     */
    public static Map<String, Object> getActivationButtonMap() {
        return activationButtonMap;
    }
}
