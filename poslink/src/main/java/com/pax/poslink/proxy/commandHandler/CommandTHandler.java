package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandTHandler implements CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        if(cmd.charAt(0) == 'T')
            return true;
        else
            return false;
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002".concat(String.valueOf(msg)), 1));
        posConnection.writeData("\u0006", 300);
        posConnection.close();
        return new HandleResult(msg, HandleResult.ACTION_RETURN);
    }
    
}
