package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class OkHttpsConnection implements IOkHttpConnection {
    protected final String ip;
    protected final int port;
    protected final int timeOut;
    /**
     * Receive timeout in milliseconds sent with the next request; set by initClient and by the
     * two-argument postSync.
     */
    private int lastTimeout;
    protected LogStaticWrapper.ILog mLog;
    private OkHttpClient.Builder clientBuilder;
    private OkHttpClient client;

    public OkHttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
        this.clientBuilder = new OkHttpClient.Builder();
    }

    public class DynamicConnectTimeout implements Interceptor {
        @NotNull
        @Override
        public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Only the read timeout is changed: a header parsing to a positive value overrides it
            // for this call, otherwise the read timeout given to initClient applies.
            int timeout = StringUtils.parseTimeout(request.header("last-Package"));

            if (timeout > 0) {
                return chain.withReadTimeout(timeout, TimeUnit.MILLISECONDS).proceed(request);
            } else {
                return chain.proceed(request);
            }
        }
    }

    @Override
    public int initClient(int recvTimeout) {
        this.lastTimeout = recvTimeout;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            sslContext.init(null, new TrustManager[]{new NullX509TrustManager()}, new SecureRandom());

            // Connect timeout is fixed at 15 seconds; this read timeout is the fallback when the
            // header gives no positive value.
            client = clientBuilder
                    .addInterceptor(new DynamicConnectTimeout())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(recvTimeout, TimeUnit.MILLISECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Accepts a hostname only when StringUtils.isInvalidHost returns false
                            // for it.
                            if (!StringUtils.isInvalidHost(hostname)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .sslSocketFactory(sslContext.getSocketFactory(), new NullX509TrustManager())
                    .build();
            return IConnection.CONNECTTED;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return IConnection.CONNECT_ERROR;
    }

    @Override
    public Response postSync(final String buf) {
        if (null == client)
            return null;


        (null == mLog ? LogStaticWrapper.getLog() : mLog).v(Log.convert2Hex(buf, 0));
        RequestBody body;
        body = RequestBody.create(buf, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("https://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .header("last-Package", lastTimeout + "")
                .post(body)
                .build();
        Response response = null;
        try {
            // An IOException is logged and gives a null return; a non-null Response must be closed
            // by the caller, as OkHttp requires.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return response;
    }

    @Override
    public Response postSync(String buf, int recvTimeout) {
        // Only the stored timeout changes; the next request carries it in its header.
        this.lastTimeout = recvTimeout;
        return postSync(buf);
    }
}
