/*
 * Runs a REST request and gathers its outcome in one object for the caller to inspect. On the EDT,
 * fetchAsString calls getAsString directly; on other threads it starts an asynchronous fetch and
 * waits on the result until completed or error notifies it. Replies with an error status are
 * routed to completed, so only failures without a reply reach error. Afterwards, a 499 from the
 * terminal's server leads to a re-association attempt or a not-authorized screen. A reply other
 * than 200 marks the Status as an error and carries the best message available.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.NetworkEvent;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Response;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Display;
import com.codename1.util.OnComplete;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.selnoto.rest.internal.ErrorResponse;
import com.selnoto.touchscreen.ui.TerminalNotAuthorized;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class FetchResult implements OnComplete<Response<String>> {
    private Response response = null;
    private String responseData = null;
    private NetworkEvent error = null;
    private Status status = null;

    @Override
    public void completed(Response response) {
        // The response is set before notifying so the waiting thread sees it on waking. notify
        // needs the monitor, which the caller releases only while inside wait.
        this.response = response;
        synchronized (this) {
            this.notify();
        }
    }

    public void error(NetworkEvent evt) {
        error = evt;
        // Consuming the event stops it from being handled further by the networking layer.
        evt.consume();
        synchronized (this) {
            this.notify();
        }
    }

    public Response<String> getResponse() {
        return response;
    }

    /**
     * Falls back to the code on the failed connection request, so an error event can still report
     * a code such as 503; returns null when neither is known.
     */
    public Integer getResponseCode() {
        Integer responseCode = null;
        if (response != null) {
            responseCode = response.getResponseCode();
        } else if (error != null && error.getConnectionRequest() != null) {
            responseCode = error.getConnectionRequest().getResponseCode();
        }
        return responseCode;
    }

    public String getResponseData() {
        if (responseData == null && response != null && response.getResponseData() != null) {
            responseData = getResponseDataString();
        }
        return responseData;
    }

    private String getResponseDataString() {
        String data = null;
        if (response != null) {
            if (response.getResponseData() instanceof String) {
                data = (String)response.getResponseData();
            } else  if (response.getResponseData() instanceof Map) {
                // Map data is serialized back to JSON and byte arrays use the platform default
                // charset; any other type yields null.
                data = ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getResponseData());
            } else  if (response.getResponseData() instanceof byte[]) {
                data = new String((byte[])response.getResponseData());
            }
        }
        return data;
    }

    public String getResponseMessage() {
        return response == null ? null : response.getResponseErrorMessage();
    }

    public NetworkEvent getNetworkError() {
        return error;
    }

    public Status getStatus() {
        return status;
    }

    public static FetchResult fetchAsString(RequestBuilder requestBuilder, final int connectTimeout, final int readTimeout) throws Exception {
        return fetchAsString(requestBuilder, connectTimeout, readTimeout, new Status());
    }

    public static FetchResult fetchAsString(RequestBuilder requestBuilder, final int connectTimeout, final int readTimeout, Status status) throws Exception {
        FetchResult result = new FetchResult();
        result.status = status;
        // The three onErrorCode handlers send replies with an error status to completed, so a 404
        // or 500 is kept as a response with a readable body. Only failures with no reply go to
        // error.
        requestBuilder
            .onError(evt -> result.error(evt))
            .onErrorCodeBytes(r -> result.completed(r))
            .onErrorCodeJSON(r -> result.completed(r))
            .onErrorCodeString(r -> result.completed(r));
        if (Display.getInstance().isEdt()) {
            result.response = requestBuilder.getAsString();
            Manager.setLastSuccessfulConnectToServer(requestBuilder);
        } else {
            // The fetch starts while the monitor is held, so an early callback blocks on notify
            // until wait releases the monitor and is not missed.
            synchronized(result) {
                requestBuilder.fetchAsString(result);
                try {
                    if (readTimeout > 0) {
                        // Waits up to four times the sum of both timeouts; for example, 5000 and
                        // 10000 ms give 60000 ms. If that time passes with no callback, neither
                        // response nor error is set and the method returns without throwing.
                        result.wait(4*((connectTimeout + readTimeout)));
                    } else {
                        // A readTimeout of 0 or less waits with no limit.
                        result.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(e);
                    // The interrupt flag is restored before rethrowing.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        Integer responseCode = result.getResponseCode();
        // Handles 499 only for requests to the terminal's REST server and never for the associate
        // call itself, which keeps the re-association request below from entering this block
        // again.
        if (
            responseCode != null &&
            responseCode == 499 &&
            requestBuilder.getRequestUrl().startsWith(RestClient.getServerUrl()) &&
            !requestBuilder.getRequestUrl().startsWith(RestClient.getServerUrl() + "/terminal/associate")
        ) {
            boolean notAuthorized = true;
            String udid = Display.getInstance().getUdid();
            if (udid != null && !udid.isEmpty()) {
                String param = Manager.getTerminal().getParam("TS_UID");
                // Re-association is tried only when this device id matches the terminal's TS_UID
                // parameter and a store is known. It posts the new and old ids and authenticates
                // with the store id and the old id.
                if (param != null && !param.isEmpty() && udid.equals(param) && Manager.getStore() != null) {
                    Map payload = new HashMap();
                    payload.put("udid", SelnotoOne.getUdid());
                    payload.put("oldUdid", udid);
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    FetchResult resp = fetchAsString(Rest.post(RestClient.getServerUrl() + "/terminal/associate?useOldUdid=true").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(payload)).basicAuth(Long.toString(Manager.getStore().getId()), udid).jsonContent(), connectTimeout, readTimeout);
                    if (resp.getStatus().isSuccess()) {
                        notAuthorized = false;
                    }
                }
            }
            // The not-authorized event fires only for a loaded store, and it runs on
            // UIManager.fireChangeThread instead of the calling thread.
            if (notAuthorized && Manager.getStore() != null && Manager.getStore().isLoaded()) {
                UIManager.fireChangeThread.run(() -> {
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new TerminalNotAuthorized()));
                });
            }
        }
        if (result.response != null) {
            Manager.setLastSuccessfulConnectToServer(requestBuilder);
            // Any code other than 200, including 201 or 204, is handled as an error, with the raw
            // body as the first message.
            if (result.response.getResponseCode() != 200) {
                Map<String, Object> map = null;
                String data = result.getResponseData();
                result.status.setError(true);
                result.status.setMessage(data);
                if (result.response.getResponseData() instanceof String || result.response.getResponseData() instanceof byte[]) {
                    // Only text that looks like one JSON object is parsed; a parse failure is
                    // logged and the raw body stays as the message.
                    if (data != null && data.startsWith("{") && data.endsWith("}")) {
                        try {
                            map = (Map)ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(data));
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                } else if (result.response.getResponseData() instanceof Map) {
                    map = (Map)result.response.getResponseData();
                }
                // A map that names its class under "@class" becomes a Mappable built against the
                // loaded store. For an ErrorResponse, its message replaces the raw body.
                if (map != null && map.containsKey("@class") && Manager.getStore() != null && Manager.getStore().isLoaded()) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Mappable mappable = factory.create(Mappable.class, map);
                    result.status.setStatus(mappable);
                    if (mappable instanceof ErrorResponse) {
                        result.status.setMessage(((ErrorResponse)mappable).getMessage());
                    }
                }
            }
        } else if (result.getNetworkError() != null && result.getNetworkError().getError() != null) {
            // A failure with an attached exception is rethrown, so the caller sees it as an
            // exception and not in the result.
            throw result.getNetworkError().getError();
        }
        return result;
    }
}
