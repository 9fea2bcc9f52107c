package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.FormatUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP04Handler implements CommandHandler{
    private boolean firstRecv = true;
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return cmd.equals("P04");
    }

    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0002".concat(String.valueOf(msg)), 1));
        int err;
        StringBuffer hostMessage = new StringBuffer();
        if (respondsMsg.expectLen != 0 && respondsMsg.timeout != 0) {
            err = hostConnection.recv(respondsMsg.expectLen, firstRecv?15000:7000, hostMessage);
            if (Proxy.isError(err)) {
                LogStaticWrapper.getLog().v(" CMD P04, HOST RECV ERROR");

                String tmsg = Proxy.packRequest("P05", "100000", "Recv Error", "");
                int ret = posConnection.writeData(tmsg, 3000);
                if (ret < 0) {
                    LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
                }
                LogStaticWrapper.getLog().d("CommandP04Handler error");
                return new HandleResult("HOST_CONNECT_ERROR", HandleResult.ACTION_RETURN);
            }
        }
        String tmsg = Proxy.packRequest("P05", "000000", "Recv OK", FormatUtil.convertDspToHex(hostMessage.toString()));      
        LogStaticWrapper.getLog().v(Log.convert2Hex(tmsg, 0));
        LogStaticWrapper.getLog().d("CommandP04Handler ACTION_EXCHANGE");
        firstRecv = false;
        return new HandleResult(tmsg, HandleResult.ACTION_EXCHANGE);
    }
    
    public void clear(){
        firstRecv = true;
    }
    
}
