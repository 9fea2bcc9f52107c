/*
 * Creates a new PrinterHandler for each socket handed to it.
 */
package com.selnoto.net;

import java.net.Socket;

public class PrinterHandlerFactory implements ClientSocketHandlerFactory {    
    public ClientSocketHandler newHandler(Socket socket) {
        return new PrinterHandler(socket);
    }
}
