package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP00HandlerPOSListener extends CommandP00Handler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P00");
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        posConnection.writeData("\u0006", 300);       
        return handleWithoutAckFirst(msg, respondsMsg, posConnection, hostConnection, HandleResult.ACTION_EXCHANGE);
    }
    
    @Override
    public HandleResult handleFirstP00(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        return handleWithoutAckFirst(msg, respondsMsg, posConnection, hostConnection, HandleResult.ACTION_EXCHANGE);
    }
    
}
