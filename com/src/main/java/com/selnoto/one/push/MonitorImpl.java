/*
 * Opens a server-sent-event stream with OkSse over an OkHttp client that carries an interceptor
 * built from bearer-token and subject headers and has no read timeout. Each connect first tears
 * down any earlier stream, so the two fields hold at most one stream at a time. Incoming messages
 * are logged and handed to the shared OkSseMonitor singleton, which parses them and passes them to
 * its listeners. The listener returns true from both retry callbacks, and every retry reuses the
 * original request unchanged.
 */
package com.selnoto.one.push;

import com.codename1.io.Log;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorImpl implements Monitor {
    private OkSse okSse = null;
    private ServerSentEvent sse = null;

    @Override
    public void connect(String baseUrl, String subject, String token, String lastId) {
        // Closes the stream from any earlier call, so reconnecting does not leave two live
        // streams.
        disconnect();
        HeadersInterceptor interceptor = new HeadersInterceptor(headers(token, subject));
        // A zero read timeout turns OkHttp's read timeout off; otherwise an idle stream would fail
        // once OkHttp's default read timeout ran out between events.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(0, TimeUnit.SECONDS) //SSE should never timeout...
                .build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(buildUrl(baseUrl));
        // Last-Event-ID is the standard SSE header asking the server to resume after that id; with
        // null the stream starts without it.
        if (lastId != null) {
            requestBuilder.header("Last-Event-ID", lastId);
        }
        Request request = requestBuilder.build();
        okSse = new OkSse(client);
        sse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {

            @Override
            public void onOpen(ServerSentEvent sse, Response response) {
                Log.p("Push Monitor onOpen");
            }

            @Override
            public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.p("Push Monitor onMessage: ID: " + id + " - Event: " + event + " - Message: " + message);
                // Only the data payload is forwarded; the id and event name are logged but not
                // passed on.
                OkSseMonitor.getInstance().onMessage(message);
            }

            @Override
            public void onComment(ServerSentEvent sse, String comment) {
                Log.p("Push Monitor onComment: " + comment);
            }

            @Override
            public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.p("Push Monitor onRetryTime:" + milliseconds);
                return true;
            }

            @Override
            public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                Log.p("Push Monitor onRetryError: " + throwable.getMessage());
                return true;
            }

            @Override
            public void onClosed(ServerSentEvent sse) {
                Log.p("Push Monitor onClosed");
            }

            @Override
            public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                // Retries resend the connect-time request, so they carry the Last-Event-ID given
                // to connect rather than the latest id received.
                return originalRequest;
            }
        });
    }

    @Override
    public void disconnect() {
        // With no stream only the fields are cleared, so connect can call this unconditionally.
        if (sse != null) {
            sse.close();
        }
        okSse = null;
        sse = null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Adds a slash only when it is missing, so "base" and "base/" both become
     * "base/subscription/subscribe"; a null baseUrl throws at endsWith.
     */
    private String buildUrl(String baseUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        if (!baseUrl.endsWith("/")) {
            sb.append("/");
        }
        sb.append("subscription/subscribe");
        Log.p("Push Monitor URL: " + sb.toString());
        return sb.toString();
    }

    private Map headers(String token, String subject) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The token gets the "Bearer " prefix that the Authorization header expects.
        headers.put("Authorization", "Bearer " + token);
        headers.put("Subject", subject);
        return headers;
    }
}
