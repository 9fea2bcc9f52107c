// Stand-in for com.here.oksse.OkSse (HERE OkSse, served only by JitPack). Hands on to
// okhttp-sse (okhttp3.sse.EventSources) and adds the retries the callers rely on: a stream that
// fails or ends is opened again after the retry time (3 s) until close(). okhttp-sse reports no
// comments and no "retry:" fields, so onComment and onRetryTime are never called.
package com.here.oksse;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/** Opens server-sent-event streams with one OkHttpClient. */
public class OkSse {
    /**
     * The retry time never changes here, while the HERE library starts from the same 3 s but takes
     * a new value from a server's retry: field whenever onRetryTime returns true.
     */
    private static final long RETRY_TIME_MS = 3000;
    private static final ScheduledExecutorService RETRIES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OkSse-retry");
        t.setDaemon(true);
        return t;
    });

    private final EventSource.Factory factory;

    public OkSse(OkHttpClient client) {
        this.factory = EventSources.createFactory(client);
    }

    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        Stream stream = new Stream(request, listener);
        stream.open(request);
        return stream;
    }

    private final class Stream extends EventSourceListener implements ServerSentEvent {
        private final Request originalRequest;
        private final ServerSentEvent.Listener listener;
        private volatile EventSource source;
        private volatile boolean closed;
        private volatile String lastId;

        Stream(Request request, ServerSentEvent.Listener listener) {
            this.originalRequest = request;
            this.listener = listener;
        }

        synchronized void open(Request request) {
            if (!closed) {
                source = factory.newEventSource(request, this);
            }
        }

        private void retry() {
            RETRIES.schedule(() -> {
                if (closed) {
                    return;
                }
                Request request = originalRequest;
                if (lastId != null) {
                    request = request.newBuilder().header("Last-Event-ID", lastId).build();
                }
                open(listener.onPreRetry(this, request));
            }, RETRY_TIME_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                if (source != null) {
                    source.cancel();
                }
            }
            listener.onClosed(this);
        }

        @Override
        public void onOpen(EventSource eventSource, Response response) {
            if (!closed) {
                listener.onOpen(this, response);
            }
        }

        @Override
        public void onEvent(EventSource eventSource, String id, String type, String data) {
            if (closed) {
                return;
            }
            if (id != null) {
                lastId = id;
            }
            listener.onMessage(this, id, type, data);
        }

        @Override
        public void onClosed(EventSource eventSource) {
            if (!closed) {
                retry();
            }
        }

        @Override
        public void onFailure(EventSource eventSource, Throwable t, Response response) {
            if (closed) {
                return;
            }
            Throwable error = t != null ? t : new IOException("Event stream answered " + (response != null ? response.code() + " " + response.message() : "nothing"));
            if (listener.onRetryError(this, error, response)) {
                retry();
            } else {
                close();
            }
        }
    }
}
