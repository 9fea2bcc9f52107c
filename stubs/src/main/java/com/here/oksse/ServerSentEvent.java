// Stand-in for com.here.oksse.ServerSentEvent (HERE OkSse, served only by JitPack): an open
// server-sent-event stream and the listener of its events.
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

/** An event stream opened by OkSse. */
public interface ServerSentEvent {

    /** Stops the stream for good; the listener gets onClosed. */
    void close();

    /** Receives the stream's events. */
    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** A new retry time from the server; true accepts it. */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** The stream failed; true retries after the retry time, false closes it. */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** The request of the next try, given the one of the last. */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
