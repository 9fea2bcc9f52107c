package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class CommandP00Handler implements CommandHandler {
    
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P00");
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        posConnection.writeData("\u0006", 300);       
        return handleWithoutAckFirst(msg, respondsMsg, posConnection, hostConnection, HandleResult.ACTION_EXCHANGE);
    }
    
    public static HandleResult handleWithoutAckFirst(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection, int actionConnectFail) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u00020\u001c".concat(String.valueOf(msg)), 1));
        if (!hostConnection.isNetworkAvailable()) {
            LogStaticWrapper.getLog().v("Network is not available. Please check whether your network is connected");
            return buildConnectFailResult(actionConnectFail);
        }
        try {
            ProcessTransResult result = hostConnection.connect(respondsMsg.url, respondsMsg.urlPort, respondsMsg.timeout);
            if (result.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {
                String tmsg = Proxy.packRequest("P01", "000000", "Connect OK", "");
                LogStaticWrapper.getLog().v(Log.convert2Hex(tmsg, 0));
                return new HandleResult(tmsg, HandleResult.ACTION_EXCHANGE);
            }
            else {
                return buildConnectFailResult(actionConnectFail);
            }
        } catch (IOException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_RETURN);
        }
    }
    
    private static HandleResult buildConnectFailResult(int actionConnectFail) {
        String tmsg;      
        tmsg = Proxy.packRequest("P01", "000100", "Connect Failed", "");      
        LogStaticWrapper.getLog().v(Log.convert2Hex(tmsg, 0));
        return new HandleResult(tmsg, actionConnectFail);
    }
    
    public HandleResult handleFirstP00(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection){     
        return handleWithoutAckFirst(msg, respondsMsg, posConnection, hostConnection, HandleResult.ACTION_EXCHANGE);
    }
    
}
