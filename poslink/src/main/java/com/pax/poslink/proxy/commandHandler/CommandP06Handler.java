package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP06Handler implements CommandHandler{

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P06");
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002".concat(String.valueOf(msg)), 1));    
        hostConnection.disconnect();
        String tmsg = Proxy.packRequest("P07", "000000", "Disconnect OK", "");
        LogStaticWrapper.getLog().v(Log.convert2Hex(tmsg, 0));
        return new HandleResult(tmsg, HandleResult.ACTION_EXCHANGE);
    }
    
}
