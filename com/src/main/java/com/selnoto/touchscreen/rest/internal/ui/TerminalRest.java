/*
 * Routes terminal-related UI requests by the next URL segment and returns a response message or
 * null. Status, enable/disable, exit, reset, card reader mode and keyboard-wedge track data are
 * handled locally. Any other first segment is taken as a terminal id: its parameters are added or
 * removed on the store server and then mirrored onto the local Store model. Enabling or disabling
 * runs in order: a permission check, then pending-order and payment-settlement checks, then a
 * broadcast to peer terminals with rollback on failure, then a server update that is queued for
 * later if it fails.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.device.KeyboardWedgeReader;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.TrackData;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Every handler here is static and keeps no state between requests.
 */
public class TerminalRest extends com.selnoto.rest.internal.TerminalRest {

    /**
     * Reads one segment and dispatches on it. A missing segment, a non-matching HTTP verb or a
     * missing argument segment leaves the result null. Branches that act without building a
     * response, such as a successful exit, reset or cardReader, also return null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch (token) {
                case "status":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new TerminalStatus(Selnoto.getInstance()));
                    }
                    break;
                case "enable":
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        // The segment after "enable" goes through Boolean.parseBoolean, so "true"
                        // in any letter case enables and every other text means disable.
                        responseEventMessage = setEnabled(requestEventMessage, store, terminal, Boolean.parseBoolean(urlTokenizer.nextToken()));
                    }
                    break;

                case "exit":
                    if (requestEventMessage.isGet()) {
                        Status status = new Status();
                        // A disabled terminal, or one for which isKVD holds, may exit without a
                        // permission check. Otherwise isGranted decides and may record the reason
                        // in status.
                        if (Manager.getTerminal().isDisabled() || Manager.getTerminal().isKVD(store)) {
                            Selnoto.getInstance().exitApplication(false);
                        } else if (requestEventMessage.isGranted(store, "EXIT_APPLICATION", status)) {
                            Selnoto.getInstance().exitApplication(false);
                        }
                        // Only a failure is reported back; a granted or unchecked exit produces no
                        // response.
                        if (status.isError()) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                    break;
                case "reset":
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        // Passes the parsed flag as the third argument; as with enable, anything
                        // but "true" becomes false.
                        Selnoto.getInstance().exitApplication(true, true, Boolean.parseBoolean(urlTokenizer.nextToken()));
                    }
                    break;
                case "cardReader":
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // that exception propagates out of handleRequest.
                        Manager.setCardReaderMode(Integer.parseInt(urlTokenizer.nextToken()));
                    }
                    break;
                case "trackData":
                    if (requestEventMessage.isPost()) {
                        trackData(requestEventMessage);
                    }
                    break;
                default:
                    // Treats the first segment as a terminal id. For example, GET "17/color/red"
                    // adds param color=red to terminal 17, and DELETE "17/color" removes it. A GET
                    // without a value segment does nothing.
                    if (urlTokenizer.hasMoreTokens()) {
                        String param = urlTokenizer.nextToken();
                        if (requestEventMessage.isGet() && urlTokenizer.hasMoreTokens()) {
                            responseEventMessage = addParam(requestEventMessage, store, token, param, urlTokenizer.nextToken());
                        } else if (requestEventMessage.isDelete()) {
                            responseEventMessage = removeParam(requestEventMessage, store, token, param);
                        }
                    }
                    break;
            }
        }
        return responseEventMessage;
    }

    /**
     * Acts only when the request would change state: enabled equal to isDisabledByUser means
     * enabling a user-disabled terminal or disabling one that is not. Otherwise status stays
     * untouched and is returned as is.
     */
    private static UIResponseEventMessage setEnabled(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean enabled) throws Exception {

        Status status = new Status();
        User forcedBy = requestEventMessage.getForcedByUser(store);

        boolean process = false;
        if (enabled == terminal.isDisabledByUser()) {

            String permission = "ENABLE_DISABLE_TERMINAL";
            // A forcing user who holds the permission removes the need for a logged-in user. That
            // forcing user is also the one recorded below in place of Manager.getUser().
            boolean forced = requestEventMessage.getForcedBy() != null && requestEventMessage.getForcedByUser(store).isGranted(permission);

            if (forced || (Manager.getUser() != null && requestEventMessage.isGranted(store, permission, status))) {

                ResourceBundle resource = Selnoto.getResourceBundle();
                // Pending order updates block the change with a localized message.
                if (Manager.getOrderManager().isUpdated()) {
                    status.setError(true);
                    status.setMessage(resource.getString("TERMINAL_DISABLE_UPDATES_PENDING"));
                } else {
                    process = true;
                }

            } else {
                // Reached both when no user is logged in and when isGranted refused; either way
                // status is marked as denied.
                Application.generatePermissionDenied(status);
            }

            // Settlement checks apply only to disabling, and only for a linked payment terminal
            // that is not standalone. Both reference lists are fetched from the store server, and
            // a fetch exception propagates out.
            if (process && !enabled && terminal.getPaymentTerminal() != null && !terminal.getPaymentTerminal().isStandalone()) {
                StoreClient storeClient = new StoreClient();

                com.selnoto.rest.internal.StoreRest.PaymentRefs refs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal) terminal.getPaymentTerminal());
                com.selnoto.rest.internal.StoreRest.PaymentRefs settledRefs = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal) terminal.getPaymentTerminal());
                // Any payment not yet settled blocks disabling the terminal
                Iterator iterator = refs.getPaymentRefs().iterator();
                while (iterator.hasNext()) {
                    com.selnoto.rest.internal.StoreRest.PaymentRef ref = (com.selnoto.rest.internal.StoreRest.PaymentRef) iterator.next();
                    // Example: refs {A,B} with settled {A} stops at B, sets the error naming the
                    // payment terminal and cancels the change.
                    if (!settledRefs.containsRef(ref.getRef())) {
                        status.setError(true);
                        status.setMessage("Please close Payment Terminal " + terminal.getPaymentTerminal().getName());
                        process = false;
                        break;
                    }
                }
            }

            if (process) {
                Date now = new Date();
                // Disabling first needs the store manager to confirm that peer terminals are
                // reachable; enabling skips this. If reachability fails, nothing changes and its
                // status is returned.
                if (enabled || Manager.getStoreManager().terminalsReachable(status, true, true)) {
                    StoreClient storeClient = new StoreClient();
                    // Peers are told first, and the local terminal fields change only after every
                    // contacted peer accepted. The same timestamp is used for peers, local fields
                    // and the server.
                    status = setEnabled(storeClient, store, terminal, forcedBy == null ? Manager.getUser() : forcedBy, now, enabled);
                    if (status.isSuccess()) {
                        if (enabled) {
                            terminal.setDisabledByUser(null);
                            terminal.setDisabledByUserOn(null);
                        } else {
                            terminal.setDisabledByUser(forcedBy == null ? Manager.getUser() : forcedBy);
                            terminal.setDisabledByUserOn(now);
                            terminal.sendDisableTerminalEvent(forcedBy == null ? Manager.getUser() : forcedBy, now);
                        }
                        try {
                            // A server failure does not undo the change; instead the terminal id
                            // is queued on the store manager so the update can be sent later.
                            storeClient.setTerminalEnabledOnServer(store, terminal, forcedBy == null ? Manager.getUser() : forcedBy, now, enabled);
                        } catch (Exception e) {
                            Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                        }
                    } else {
                        // Broadcasts the opposite state to roll back peers that accepted before
                        // one failed. Its own result is ignored, so the original error is what
                        // gets returned.
                        setEnabled(storeClient, store, terminal, forcedBy == null ? Manager.getUser() : forcedBy, now, !enabled);
                    }
                    // Runs after both the success path and the rollback path.
                    Manager.getStoreManager().saveStoreLater(terminal);
                }

            }
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Sends the new state to each other terminal in the store that has a non-empty network name
     * and is not disabled, in enumeration order. The first exception stops the loop and sets a
     * localized error with that terminal's name and area, so later terminals are not contacted.
     * With no eligible peers, the returned status carries no error.
     */
    private static Status setEnabled(StoreClient storeClient, Store store, Terminal terminal, User user, Date date, boolean enabled) {
        Status status = new Status();
        boolean process = true;
        Enumeration terminalEnum = store.getTerminals();
        while (terminalEnum.hasMoreElements() && process) {
            Terminal t = (Terminal) terminalEnum.nextElement();
            String networkName = t.getNetworkName();
            if (!t.equals(terminal) && networkName != null && networkName.length() > 0 && !t.isDisabled()) {
                try {
                    storeClient.setTerminalEnabled(t, store, terminal, user, date, enabled);
                } catch (Exception e) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String[] params = new String[1];
                    params[0] = t.getNameAndArea();
                    status.setError(true);
                    status.setMessage(resource.getString("TERMINAL_COMM_ERROR", params));
                    process = false;
                }
            }
        }
        return status;
    }

    private static UIResponseEventMessage trackData(UIRequestEventMessage requestEventMessage) throws Exception {
        // Ignores bodies that are not TrackData and card readers that are not a keyboard wedge.
        // The response carries no payload in every case.
        if (requestEventMessage.getMappable() instanceof TrackData) {
            TrackData trackData = (TrackData) requestEventMessage.getMappable();
            if (Manager.getCardReader() instanceof KeyboardWedgeReader) {
                ((KeyboardWedgeReader) Manager.getCardReader()).processTrackData(trackData.getTrackData());
            }
        }
        return Application.generateResponseMessage(requestEventMessage);
    }

    public static UIResponseEventMessage addParam(UIRequestEventMessage requestEventMessage, Store store, String terminalId, String param, String value) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The segments are appended to the URL as given. The call authenticates with the store id
        // and this device's UDID, and both timeouts come from Configuration.
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/terminal/" + terminalId + "/" + param + "/" + value).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            // The local copy changes only after the server succeeded. A non-numeric terminalId
            // throws here, after the server already accepted the change.
            store.getTerminal(Long.parseLong(terminalId)).addParam(param, value);
        }
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }

    public static UIResponseEventMessage removeParam(UIRequestEventMessage requestEventMessage, Store store, String terminalId, String param) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/terminal/" + terminalId + "/" + param).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            // Same order as addParam: the server is changed first, and the local terminal only on
            // success.
            store.getTerminal(Long.parseLong(terminalId)).removeParam(param);
        }
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }
}
