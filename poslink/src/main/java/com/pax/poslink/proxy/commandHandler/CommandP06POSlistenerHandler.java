/*
 * Extends disconnect handling so the P07 reply built by the parent is written straight to the POS,
 * and both outcomes return ACTION_RETURN rather than ACTION_EXCHANGE.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandP06POSlistenerHandler extends CommandP06Handler {
    @Override
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        int i;
        HandleResult handleResult = super.handle(msg, respondsMsg, posConnection, hostConnection);
        // Waits up to 30 seconds; a negative return from writeData counts as a failed write to the
        // POS.
        i = posConnection.writeData(handleResult.msg, 30000);
        if (i < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return new HandleResult("POS_CONNECT_ERROR", HandleResult.ACTION_RETURN);
        }
        return new HandleResult("Process POS Message success", HandleResult.ACTION_RETURN);
    }

}
