/*
 * Serves staff messages to the touchscreen UI: it lists general messages, lists the messages due
 * for a user, and records that a message was read. handleRequest walks the URL tokens. The check
 * routes resolve a user by employee number, by id, or from the signed-in user in Manager, and all
 * of them funnel into checkMessages(User). A first token other than "check" is taken as a message
 * id. Every route is tied to GET or POST, and unmatched requests get a null response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MessageRest {
        
    /**
     * Routes: GET with no token lists general messages, and GET check lists the current user's
     * messages. GET check/employeeNumber/{n} and GET check/user/{id} list another user's messages.
     * POST {id}/read marks a message read.
     */
    public static UIResponseEventMessage handleRequest( UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, 
            StringTokenizer urlTokenizer ) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if ( urlTokenizer.hasMoreElements() ) {
            String token = urlTokenizer.nextToken();
            if ( token.equals( "check" ) ) {
                if ( urlTokenizer.hasMoreTokens() ) {
                    token = urlTokenizer.nextToken();
                    if ( token.equals( "employeeNumber" ) ) {
                        if ( urlTokenizer.hasMoreTokens() && requestEventMessage.isGet() ) {
                            responseEventMessage = checkMessages( requestEventMessage, store, urlTokenizer.nextToken() );
                        }
                    }
                    // This is not an else branch, but once the token is "employeeNumber" this test
                    // fails, so at most one of the two lookups runs.
                    if ( token.equals( "user" ) ) {
                        if ( urlTokenizer.hasMoreTokens() && requestEventMessage.isGet() ) {
                            responseEventMessage = checkMessagesByUserId( requestEventMessage, store, urlTokenizer.nextToken() );
                        }
                    }
                } else if ( requestEventMessage.isGet() ){
                    responseEventMessage = checkMessages( requestEventMessage, store, Manager.getUser() );
                }  
            } else {
                // Any first token other than "check" is treated as the message id, so "42/read"
                // reads message 42. A non-numeric id throws NumberFormatException later, in
                // messageRead.
                String id = token;
                if ( urlTokenizer.hasMoreTokens() ) {
                    token = urlTokenizer.nextToken();
                    if ( token.equals( "read" ) && requestEventMessage.isPost() ) {
                        responseEventMessage = messageRead( requestEventMessage, store, id );
                    }
                }
            }
        } else {
            if ( requestEventMessage.isGet() ) {
                responseEventMessage = messages( requestEventMessage, store );
            }
        }
        return responseEventMessage;
    } 

    /**
     * Lists only the messages the store returns for the current date that have TYPE_GENERAL. They
     * are added as they are, not wrapped in UI messages as in checkMessages.
     */
    private static UIResponseEventMessage messages(UIRequestEventMessage requestEventMessage, Store store) {
        List<Mappable> messages = new ArrayList<Mappable>(); 
        Enumeration messagesEnum = store.getMessages( new Date() );
        while (messagesEnum.hasMoreElements()) {
            Message message = (com.selnoto.touchscreen.Message) messagesEnum.nextElement();
            if ( message.getType() == Message.TYPE_GENERAL ) {
                messages.add( message );
            }
        }
        return Application.generateResponseMessage( requestEventMessage, messages );
    }
    
    private static UIResponseEventMessage checkMessagesByUserId( UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        // The id must parse as a long, otherwise NumberFormatException propagates to the caller.
        return checkMessages( requestEventMessage, store, store.getUser( Long.parseLong( userId ) ) );
    }
    
    private static UIResponseEventMessage checkMessages( UIRequestEventMessage requestEventMessage, Store store, String employeeNumber ) throws Exception {
        return checkMessages( requestEventMessage, store, (User)store.getUser( store, employeeNumber ) );
    }
    
    private static UIResponseEventMessage checkMessages( UIRequestEventMessage requestEventMessage, Store store, User user ) throws Exception {
        ArrayList<Mappable> list = new ArrayList<Mappable>();
        // Each message the store returns for this user and the current date is wrapped in a UI
        // Message. The whole list is wrapped in a MappableList before the response is built.
        Enumeration messagesEnum = store.getMessages( user, new Date(), true );
        while (messagesEnum.hasMoreElements()) {
            list.add( new com.selnoto.touchscreen.ui.Message( (com.selnoto.touchscreen.Message)messagesEnum.nextElement() ) );
        }
        return Application.generateResponseMessage( requestEventMessage, new MappableList( list ) );
    }
    
    /**
     * Acts only on a body that is a MappableMap carrying "user" and "terminal" ids, which are read
     * through a MappingFactoryAdapter built on the store. The read is recorded on the message and
     * then fired as a store event with the same timestamp. An unknown id or a non-map body still
     * returns the response generated without data.
     */
    private static UIResponseEventMessage messageRead( UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        if ( requestEventMessage.getMappable() instanceof MappableMap ) {
            Date date = new Date();
            Map map = ((MappableMap)requestEventMessage.getMappable()).getMap();
            com.selnoto.touchscreen.Message message = (com.selnoto.touchscreen.Message)store.getMessage( Long.parseLong( id ) );
            if ( message != null ) {
                
                MappingFactoryAdapter factory = new MappingFactoryAdapter( store, store, store );
                User user = store.getUser( factory.getLong( map, "user" ).longValue() );
                Terminal terminal = store.getTerminal( factory.getLong( map, "terminal" ).longValue() );
                
                message.addRead( user, terminal, date );            
                Manager.getStoreManager().fireEvent( message, user, terminal, date );
            }
        }
        return Application.generateResponseMessage( requestEventMessage );
    }
}
