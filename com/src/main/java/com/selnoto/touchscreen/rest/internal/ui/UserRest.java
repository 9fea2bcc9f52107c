/*
 * Routes user-related UI requests by URL segment. "employeeNumber/{n}" looks a user up, and "{id}"
 * alone returns the user. "{id}/{action}" locks, unlocks or reports lock state through the remote
 * lock manager, or writes and clears track-1 and fmd data on the store server. Other action
 * segments change user parameters on the server and then on the local Store. The server calls
 * share one pattern: timeouts from Configuration, basic auth with the store id and this device's
 * UDID, JSON content, and the FetchResult status turned into the response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

/**
 * Every handler here is static and keeps no state between requests.
 */
public class UserRest {

    /**
     * Returns null when no segment remains, when an expected argument segment is missing, or when
     * the HTTP verb does not match the branch.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch (token) {
                // This literal is checked before the id branch, so the text "employeeNumber" is
                // never taken as a user id.
                case "employeeNumber":
                    if (urlTokenizer.hasMoreTokens()) {
                        responseEventMessage = getUserByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                    }
                    break;
                default:
                    // The first segment is kept as the user id before token is reused for the
                    // second segment.
                    String id = token;
                    if (urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        switch (token) {
                            case "lock":
                                if (requestEventMessage.isGet()) {
                                    responseEventMessage = lock(requestEventMessage, store, false, id);
                                }
                                break;
                            case "unlock":
                                if (requestEventMessage.isGet()) {
                                    responseEventMessage = unlock(requestEventMessage, store, id);
                                }
                                break;
                            case "isLocked":
                                if (requestEventMessage.isGet()) {
                                    // Wraps the lock manager's answer in MappableBoolean so it can
                                    // be sent as a response body. A non-numeric id throws
                                    // NumberFormatException.
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getRemoteLockEventManager().isUserLocked(store.getUser(Long.parseLong(id)))));
                                }
                                break;
                            case "track1":
                                if (requestEventMessage.isPost()) {
                                    responseEventMessage = writeTrack1(requestEventMessage, store, id);
                                } else if (requestEventMessage.isDelete()) {
                                    responseEventMessage = clearTrack1(requestEventMessage, store, id);
                                }
                                break;
                            case "fmd":
                                if (requestEventMessage.isPost()) {
                                    responseEventMessage = writeFmd(requestEventMessage, store, id);
                                } else if (requestEventMessage.isDelete()) {
                                    responseEventMessage = clearFmd(requestEventMessage, store, id);
                                }
                                break;
                            default:
                                // Needs at least one more segment. GET with a value segment adds
                                // the param and DELETE removes it; for example, GET
                                // "5/x/color/red" reaches addParam with param color and value red.
                                // A GET without a value, and any other verb, returns null.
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
                    } else {
                        // A lone segment is read as a numeric user id, and the user comes from the
                        // local Store.
                        responseEventMessage = getUser(requestEventMessage, store, token);
                    }
                    break;
            }
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getUserByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        // Looks the number up only in the local Store, with no server call.
        return Application.generateResponseMessage(requestEventMessage, store.getUserByEmployeeNumber(employeeNumber));
    }

    /**
     * The only caller here passes false for checkHandhelds. lockUser fills status, and that status
     * becomes the response.
     */
    private static UIResponseEventMessage lock(UIRequestEventMessage requestEventMessage, Store store, boolean checkHandhelds, String userId) throws Exception {

        Status status = new Status();
        Manager.getRemoteLockEventManager().lockUser(store.getUser(Long.parseLong(userId)), true, checkHandhelds, status);
        return Application.generateResponseMessage(requestEventMessage, status);

    }

    private static UIResponseEventMessage unlock(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {

        // Unlocking reports no status; the response is generated without a payload.
        Manager.getRemoteLockEventManager().unLockUser(store.getUser(Long.parseLong(userId)));
        return Application.generateResponseMessage(requestEventMessage);

    }

    /**
     * A non-numeric id throws NumberFormatException out to handleRequest.
     */
    private static UIResponseEventMessage getUser(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, store.getUser(Long.parseLong(id)));
    }

    /**
     * Only a MappableMap body is accepted; its map is serialized to JSON and posted to the server.
     * Any other body returns an "Invalid request." error without a server call.
     */
    private static UIResponseEventMessage writeTrack1(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (requestEventMessage.getMappable() instanceof MappableMap) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/user/" + id + "/track1").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(((MappableMap) requestEventMessage.getMappable()).getMap())).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            // On success a fresh Status replaces the server's, so the UI sees a plain success. On
            // failure the server's status is passed on.
            if (result.getStatus().isSuccess()) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage clearTrack1(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // Sends a DELETE with no body; success and failure are handled as in writeTrack1.
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + id + "/track1").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage writeFmd(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (requestEventMessage.getMappable() instanceof MappableMap) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            // Same flow as writeTrack1, but against the user's fmd path.
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/user/" + id + "/fmd").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(((MappableMap) requestEventMessage.getMappable()).getMap())).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status());
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage clearFmd(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // Unlike clearTrack1, this returns the server's status on success as well as on failure.
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + id + "/fmd").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }

    /**
     * The server is updated first, by a GET that carries param and value in the path, and the
     * local user changes only on success. For example, userId "5", param "color" and value "red"
     * give ".../user/5/color/red". A non-numeric userId throws at parseLong, after the server
     * call.
     */
    public static UIResponseEventMessage addParam(UIRequestEventMessage requestEventMessage, Store store, String userId, String param, String value) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/user/" + userId + "/" + param + "/" + value).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            store.getUser(Long.parseLong(userId)).addParam(param, value);
        }
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }

    public static UIResponseEventMessage removeParam(UIRequestEventMessage requestEventMessage, Store store, String userId, String param) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // Works like addParam but with a DELETE of the param path; the local user's param is
        // removed only when the server succeeds.
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + userId + "/" + param).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            store.getUser(Long.parseLong(userId)).removeParam(param);
        }
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }
}
