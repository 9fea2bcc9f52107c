package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP02Handler implements CommandHandler{
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P02");
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002".concat(String.valueOf(msg)), 1));
        long start = System.currentTimeMillis();
        String dspMsg = FormatUtil.convertHexToAscii(respondsMsg.hostMessage);
        long format = System.currentTimeMillis();
        String tmsg;
        int err = hostConnection.send(dspMsg, respondsMsg.timeout);
        if (Proxy.isError(err)) {
            LogStaticWrapper.getLog().v(" CMD P02, HOST SEND ERROR");
            return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_RETURN);
        }
        long send = System.currentTimeMillis();
        tmsg = Proxy.packRequest("P03", "000000", "Send OK", "");
        LogStaticWrapper.getLog().v(Log.convert2Hex(tmsg, 0));
        long end = System.currentTimeMillis();
        if (end - start > 20000) {
            LogStaticWrapper.getLog().v("CMD P02 SEND TIME: " + (format - start)
                    + "ms " + ":" + (send - format) + "ms " + ":" + (end - send) + "ms.");
        }
        return new HandleResult(tmsg, HandleResult.ACTION_EXCHANGE);
    }
    
}
