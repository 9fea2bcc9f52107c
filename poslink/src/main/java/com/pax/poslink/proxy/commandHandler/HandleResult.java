/*
 * Carries a message or error string with an action code, ACTION_RETURN or ACTION_EXCHANGE.
 */
package com.pax.poslink.proxy.commandHandler;

public class HandleResult {
    final public static int ACTION_RETURN = 1;
    final public static int ACTION_EXCHANGE = 2;
    public String msg;
    public int action;
    
    public HandleResult(String msg, int action){
        this.msg = msg;
        this.action = action;
    }
    
}
