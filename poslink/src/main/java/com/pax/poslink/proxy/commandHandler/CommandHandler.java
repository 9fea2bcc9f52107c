/*
 * Contract for proxy command handlers: a test on the command string, and a handle step that
 * returns a HandleResult.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public interface CommandHandler {
    public boolean shouldHandleTheCommand(String cmd);
    public HandleResult handle(String msg, Proxy.RespondsMsg respondsMsg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection);
}
