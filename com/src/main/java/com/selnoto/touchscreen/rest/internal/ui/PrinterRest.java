/*
 * Exposes the store's printers to the touchscreen UI and lets it push a paper width to a label
 * printer. handleRequest lists enabled printers, returns one printer by id, or routes
 * {id}/width/{n} to setWidth. setWidth opens a connection from the printer's own connection type
 * and URL, sends the EpsonT88 commands, then closes the connection.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.device.EpsonT88;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PrinterRest extends com.selnoto.rest.internal.TerminalRest {
        
    /**
     * Routes: GET with no token lists the printers that are not disabled. GET {id} returns
     * whatever store.getPrinter gives for that id. GET {id}/width/{n} sets the width. Other
     * sub-tokens, non-GET methods or a missing width leave the response null. A non-numeric id or
     * width throws NumberFormatException.
     */
    public static UIResponseEventMessage handleRequest( UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, 
            StringTokenizer urlTokenizer ) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if ( urlTokenizer.hasMoreElements() ) {
            String id = urlTokenizer.nextToken();
            if ( urlTokenizer.hasMoreTokens() ) {
                String token = urlTokenizer.nextToken();
                switch( token ) {
                    case "width":
                        if ( urlTokenizer.hasMoreTokens() && requestEventMessage.isGet() ){
                            responseEventMessage = setWidth( requestEventMessage, store, Long.parseLong( id ), Integer.parseInt( urlTokenizer.nextToken() ) );
                        }
                        break;
                }
            } else if ( requestEventMessage.isGet() ){
                responseEventMessage = Application.generateResponseMessage( requestEventMessage, store.getPrinter( Long.parseLong( id ) ) );
            }
        } else {
            if ( requestEventMessage.isGet() ) {
                ArrayList<Mappable> list = new ArrayList<Mappable>();
                for ( Printer printer : store.getPrinters() ) {
                    if ( !printer.isDisabled() ) {
                        list.add( printer );
                    }
                }
                responseEventMessage = Application.generateResponseMessage( requestEventMessage, list );                
            }
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage setWidth( UIRequestEventMessage requestEventMessage, Store store, long id, int width ) throws Exception {        
        PrinterConnection  conn = null;
        OutputStream out = null;
        EpsonT88 epsonT88 = new EpsonT88();
        
        Printer printer = store.getPrinter(id);
        // Unknown ids and printers that are not label printers are skipped without any error, and
        // the same empty response is returned either way.
        if ( printer != null && printer.isLabelPrinter() ) {        
            try {
                conn = new PrinterConnection();
                conn.connect( printer.getConnType(), printer.getConnURL() );            
                out = conn.getOutputStream();            
                // Standard mode is selected before the width command, both on the same output
                // stream.
                epsonT88.selectStandardMode( out );
                epsonT88.setPaperWidth( out, width );
            } finally {
                if(conn != null){
                    conn.close();
                }
            }
        }
        
        return Application.generateResponseMessage( requestEventMessage );                
    }
}
