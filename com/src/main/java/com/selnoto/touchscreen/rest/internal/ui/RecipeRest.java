/*
 * Relays recipe changes from the touchscreen UI to the store's server and mirrors accepted changes
 * locally. handleRequest maps the URL to four handlers. Each makes a blocking REST call to
 * RestClient.getServerUrl(store) with the configured socket timeouts and basic auth built from the
 * store id and the device UDID. On success, the availability and barcode handlers update the
 * cached Recipe, and every handler except the reasons lookup calls fireMenuChange. On failure
 * those three reply with a SERVER_COMM_ERROR status, while the reasons lookup returns the server's
 * own status.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.Menu;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

public class RecipeRest {
    
    /**
     * Routes: shrink/reasons with any method fetches reasons, and POST shrink sends a shrink.
     * {recipeId}/availability[/{n}] sets or clears availability, and {recipeId}/barCode/{code}
     * sets a barcode; neither checks the method. Anything else returns null, including a bare
     * recipe id, barCode with no value, or shrink with a non-POST method.
     */
    public static UIResponseEventMessage handleRequest( UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, 
            StringTokenizer urlTokenizer ) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if ( urlTokenizer.hasMoreElements() ) {
            String token = urlTokenizer.nextToken();
            if ( token.equals("shrink") ) {
                if ( urlTokenizer.hasMoreTokens() ) {                
                    token = urlTokenizer.nextToken();
                    if ( token.equals("reasons") ) {
                        responseEventMessage = getShrinkReasons( requestEventMessage, store );
                    }
                } else if ( requestEventMessage.isPost() ) {
                    responseEventMessage = shrink( requestEventMessage, store );
                }
            } else {            
                String recipeId = token;
                if ( urlTokenizer.hasMoreElements() ) {
                    token = urlTokenizer.nextToken();
                    if ( token.equals("availability" ) ) {
                        if ( urlTokenizer.hasMoreTokens() ) {                
                            responseEventMessage = setAvailability( requestEventMessage, store, recipeId, urlTokenizer.nextToken() );
                        } else {
                            // A missing value is passed as the empty string, which setAvailability
                            // treats as clearing the availability.
                            responseEventMessage = setAvailability( requestEventMessage, store, recipeId, "" );
                        }
                    } else if ( token.equals("barCode" ) ) {
                        if ( urlTokenizer.hasMoreTokens() ) {                
                            responseEventMessage = setBarCode( requestEventMessage, store, recipeId, urlTokenizer.nextToken() );
                        }
                    }
                }
            }
        }
        return responseEventMessage;
    }    
    
    private static UIResponseEventMessage setAvailability( UIRequestEventMessage requestEventMessage, Store store, String recipeId, String availability ) throws Exception {        
        UIResponseEventMessage responseEventMessage = null;
        // error starts true and is cleared only after the local update finishes, so a failed
        // status falls through to the error response. A thrown exception propagates instead.
        boolean error = true;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The server is sent the given number times 100, or -1 when the value is empty. For
        // example, "5" for recipe 12 sends /recipe/12/availability/500, and "" sends
        // /recipe/12/availability/-1. A non-numeric value throws NumberFormatException while the
        // URL is built, before any request is made.
        FetchResult result = FetchResult.fetchAsString( 
                Rest.get( 
                        RestClient.getServerUrl(store) + "/recipe/" + recipeId + "/availability/" + ( availability.isEmpty() ? -1 : 100 * Integer.parseInt( availability ) 
                    ) ).timeout( connectTimeout ).readTimeout( readTimeout ).
                        basicAuth( Long.toString( store.getId() ), SelnotoOne.getUdid() ).
                        jsonContent(), connectTimeout, readTimeout );                                
        if( result.getStatus().isSuccess() ){          
            Recipe recipe = (Recipe)store.getRecipe( Long.parseLong( recipeId ) );
            Menu menu = store.getMenuByRecipe( recipe );
            MainItem item = ( menu == null ? null : (MainItem)menu.getMainItem( recipe ) );            
            // The previous availability is captured before it is overwritten so that the alert can
            // carry it. A null previous value is reported as -1.
            Integer old = recipe.getAvailability(); 
            // The local value mirrors what was sent: 100 times the number, or null where the
            // server got -1.
            recipe.setAvailability( availability.isEmpty() ? null : 100 * Integer.parseInt( availability ) );
            Manager.getUIManager().fireMenuChange();
            
            // An alert goes out only when the recipe is the main item of a menu. The activity
            // event is fired in either case.
            if ( item != null ) {
                AlertManager.sendMainItemAvailabilityChange( store, item, Manager.getUser(), ( old == null ? -1 : old ) );                
            }
            Manager.fireActivity( new ActivityEvent( ActivityEvent.AVAILABILITY, recipe, Manager.getUser() ) ); 
                    
            // The server's data is used to generate the response, and then the response's mappable
            // is set to a new Status object.
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, result.getResponseData() );
            responseEventMessage.setMappable( new Status() );
            error = false;
        } 
        if(error) {
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, Application.generateErrorStatus( ResourceBundle.getInstance().getString("SERVER_COMM_ERROR") ) );
        }        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage shrink( UIRequestEventMessage requestEventMessage, Store store) throws Exception {        
        UIResponseEventMessage responseEventMessage = null;
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        boolean error = true;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The UI's request body is serialized with the default ObjectMapper and forwarded as the
        // POST body. On success the server's reply data is passed back to the UI.
        FetchResult result = FetchResult.fetchAsString( 
                Rest.post(
                        RestClient.getServerUrl(store) + "/recipe/shrink" ).timeout( connectTimeout ).readTimeout( readTimeout ).
                        body( mapper.writeValueAsString( requestEventMessage.getMappable() ) ).
                        basicAuth( Long.toString( store.getId() ), SelnotoOne.getUdid() ).
                        jsonContent(), connectTimeout, readTimeout );                                
        if( result.getStatus().isSuccess() ){                        
            Manager.getUIManager().fireMenuChange();            
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, result.getResponseData() );
            error = false;
        } 
        if(error) {
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, Application.generateErrorStatus( ResourceBundle.getInstance().getString("SERVER_COMM_ERROR") ) );
        }        
        return responseEventMessage;
    }  
        
    /**
     * Unlike the other handlers, a failure here returns the server's own status rather than
     * SERVER_COMM_ERROR. No menu change is fired, since this code changes nothing locally.
     */
    private static UIResponseEventMessage getShrinkReasons( UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString( 
                Rest.get( 
                        RestClient.getServerUrl(store) + "/recipe/shrink/reasons" ).timeout( connectTimeout ).readTimeout( readTimeout ).
                        basicAuth( Long.toString( store.getId() ), SelnotoOne.getUdid() ).
                        jsonContent(), connectTimeout, readTimeout );
        if ( result.getStatus().isSuccess() ) {
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, result.getResponseData() );
        } else {    
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, result.getStatus() );
        }        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage setBarCode( UIRequestEventMessage requestEventMessage, Store store, String recipeId, String barCode ) throws Exception {        
        UIResponseEventMessage responseEventMessage = null;
        boolean error = true;
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The barcode token is appended to the path just as it came from the URL tokenizer.
        FetchResult result = FetchResult.fetchAsString( 
                Rest.get( 
                        RestClient.getServerUrl(store) + "/recipe/" + recipeId + "/barCode/" + barCode ).timeout( connectTimeout ).readTimeout( readTimeout ).
                        basicAuth( Long.toString( store.getId() ), SelnotoOne.getUdid() ).
                        jsonContent(), connectTimeout, readTimeout );                                
        if( result.getStatus().isSuccess() ){          
            // The recipe id is parsed as a long only after the server has accepted the change, so
            // a non-numeric id fails here rather than before the request.
            Recipe recipe = (Recipe)store.getRecipe( Long.parseLong( recipeId ) );
            recipe.setBarCode( barCode );
            Manager.getUIManager().fireMenuChange();
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, result.getResponseData() );
            error = false;
        }
        if(error) {
            responseEventMessage = Application.generateResponseMessage( requestEventMessage, Application.generateErrorStatus( ResourceBundle.getInstance().getString("SERVER_COMM_ERROR") ) );
        }
        return responseEventMessage;
    }
}
