/*
 * Receives a raw print job over an accepted socket and forwards it to the configured printer. run
 * reads the whole client stream into memory and opens a PrinterConnection with the configured type
 * and URL. It writes the bytes in one call, then closes the printer connection and the client
 * socket in nested finally blocks, so both are closed even when a step fails.
 */
package com.selnoto.net;

import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PrinterHandler extends ClientSocketHandler {
    public static final int RESPONSE_CODE_SUCCESS = 0;
    public static final int RESPONSE_CODE_ERROR = 1;
    public static final int RESPONSE_CODE_WARNING = 2;
    
    public PrinterHandler(Socket socket) {
       super(socket);
       
    }
    
    @Override
    public void run() {
        try {
            Store store = Manager.getStore();
            // Debug logging is on only when the stored parameter parses as "true", ignoring case;
            // a missing or different value leaves it off.
            boolean debug = Boolean.parseBoolean(store.getParam("PRINTER_HANDLER_DEBUG"));
            if(debug) {    
                Log.p("Start PrinterHandler");
            }
            // A read timeout throws out of the loop below before the printer is contacted; the
            // outer catch rethrows it wrapped in a RuntimeException.
            socket.setSoTimeout(Configuration.getSocketReadTimeout());
            int length = 0;
            byte[] buffer = new byte[2024];
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Keeps reading until the client closes its side and read stops returning data, so the
            // printer gets the whole job as one block.
            while((length = in.read(buffer)) > 0) {
                data.write(buffer, 0, length);
            }
            data.flush();
                            
            PrinterConnection conn = new PrinterConnection();
            try {
                conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), new Status());
                OutputStream out = conn.getOutputStream();
                out.write(data.toByteArray());
            } finally {
                try {
                    conn.close();
                } catch(Exception e){
                    Log.e(e);
                }
            }
            if(debug) {    
                Log.p("End PrinterHandler");
            }
        } catch (Exception e){
            throw new RuntimeException(e);
        } finally {
            try {
                socket.close();
            } catch(Exception e){
                Log.e(e);
            }            
        }


     }
}
