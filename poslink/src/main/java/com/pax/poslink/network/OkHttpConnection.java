package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection implements IOkHttpConnection {
    final protected String ip;
    final protected int port;
    final protected int timeOut;
    protected LogStaticWrapper.ILog mLog;
    private OkHttpClient.Builder builder;
    private OkHttpClient client;

    public OkHttpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public OkHttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    @Override
    public int initClient(int recvTimeout) {
        builder = new OkHttpClient.Builder();
        client = builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .readTimeout(recvTimeout, TimeUnit.MILLISECONDS).build();
        return IConnection.CONNECTTED;
    }

    @Override
    public Response postSync(final String buf) {
        if (null == client)
            return null;

       (null == mLog ? LogStaticWrapper.getLog() : mLog).v(Log.convert2Hex(buf, 0));
        RequestBody body;
        body = RequestBody.create(buf, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url("http://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .post(body)
                .build();
        Response response = null;
        try {
            // An IOException is logged and gives a null return; a non-null Response belongs to the
            // caller, who must close it as OkHttp requires.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }

        return response;
    }

    @Override
    public Response postSync(final String buf, final int recvTimeout) {
        // Rebuilds the client from the saved builder with the new read timeout, so initClient must
        // have run or builder is null; the new client also serves later calls.
        client = builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .readTimeout(recvTimeout, TimeUnit.MILLISECONDS).build();

        return postSync(buf);
    }
}
