/*
 * Dispatches authentication UI requests on the next URL token: "isGranted" checks a permission id,
 * "login" signs a user in by an id token or by a posted User, and "logout" ends the current
 * session. Each branch hands its result, either a User or a Status, to
 * Application.generateResponseMessage. Login is refused with a localized error status when the
 * remote lock manager reports the system locked or any of the terminal's cash drawers locked.
 * Exceptions from login by id and from the grant check become error statuses carrying the
 * exception message.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class AuthRest {

    
    /**
     * Returns null when the tokenizer is empty, when the token matches no case, or when a branch
     * lacks its input (for example "isGranted" with no id token after it).
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();

            switch (token) {
                case "isGranted":
                    if(urlTokenizer.hasMoreTokens()) {
                        String id = urlTokenizer.nextToken();
                        // The optional flag token goes through Boolean.parseBoolean, which yields
                        // true only for "true" in any letter case, so "isGranted/X/yes" or a
                        // missing token both give false.
                        boolean remoteAuth = false;
                        if (urlTokenizer.hasMoreTokens()) {
                            remoteAuth = Boolean.parseBoolean(urlTokenizer.nextToken());
                        }
                        
                        responseEventMessage = isGranted(requestEventMessage, store, id, remoteAuth);

                    }
                    break;
                case "login":
                    // The system lock is checked first; only when it is clear are the terminal's
                    // drawers checked one by one.
                    if(!Manager.getRemoteLockEventManager().isSystemLocked()){
                        boolean cashDrawerLocked = false;
                        if(terminal.getCashDrawerCount() > 0){
                            Enumeration e = terminal.getCashDrawers();
                            // The loop stops at the first locked drawer, and a terminal with no
                            // drawers skips it entirely, leaving login allowed.
                            while(e.hasMoreElements() && !cashDrawerLocked) {
                                CashDrawer c = (CashDrawer)e.nextElement();
                               if(Manager.getRemoteLockEventManager().isCashDrawerLocked(c)){
                                   cashDrawerLocked = true;
                               }
                            }
                        }
                        if(!cashDrawerLocked){
                            // An id token in the URL wins over the request body, so a POST that
                            // also carries an id never reads its posted User; with neither, the
                            // response stays null.
                            if(urlTokenizer.hasMoreTokens()) {
                                String id = urlTokenizer.nextToken();
                                try {                        
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Selnoto.getManager().login(id));

                                } catch(Exception ex) {
                                    // A failed login by id is reported as an error status whose
                                    // message is the exception's message, not thrown to the
                                    // caller.
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
                                }
                            } else if (requestEventMessage.isPost() && (requestEventMessage.getMappable() instanceof User)) {
                                User user = (User)requestEventMessage.getMappable();
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Selnoto.getManager().login(user));
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("CASH_DRAWER_LOCKED")));
                        }
                    } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SYSTEM_LOCKED")));
                    }
                    break;
                case "logout":
                    // Logout ignores any tokens after "logout" and needs no particular request
                    // method.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Selnoto.getManager().logout());
                    break;                
            }
            
        }
        
        return responseEventMessage;
    }

    /**
     * A non-null User from the check is sent back as the response; otherwise the Status passed
     * into the check is sent, so whatever the check recorded in it reaches the client, and a
     * thrown exception becomes an error status with its message.
     */
    private static UIResponseEventMessage isGranted(UIRequestEventMessage requestEventMessage, Store store, String id, boolean remoteAuth) {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        try {                        
            User user = requestEventMessage.isGrantedReturnUser(store, id, status);
            if (user != null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, user);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
            
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    } 
}
