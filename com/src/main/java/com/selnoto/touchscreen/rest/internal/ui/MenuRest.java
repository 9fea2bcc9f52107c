/*
 * Answers menu requests from the touchscreen UI by filtering the store's menus and wrapping each
 * match in a UI menu object. handleRequest reads the remaining URL tokens and picks the two flags
 * passed to getMenus. A path it does not recognize leaves the response null.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Menu;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MenuRest {
        
    /**
     * Routes: no token with GET gives every eligible menu. "olo" with any method keeps only
     * online-ordering menus. "olo/includeItems" also asks each UI menu to carry its items. Any
     * other token, such as "olo/x", returns null.
     */
    public static UIResponseEventMessage handleRequest( UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, 
            StringTokenizer urlTokenizer ) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if ( urlTokenizer.hasMoreTokens() ) {
            String token = urlTokenizer.nextToken();
            if ( token.equals( "olo" ) ) {
                if ( urlTokenizer.hasMoreTokens() ) {
                    token = urlTokenizer.nextToken();
                    if ( token.equals( "includeItems") ) {                    
                        responseEventMessage = getMenus( requestEventMessage, store, true, true );
                    }
                } else {
                    responseEventMessage = getMenus( requestEventMessage, store, true, false );
                }
            }
        } else {
            if ( requestEventMessage.isGet() ) {
                responseEventMessage = getMenus( requestEventMessage, store, false, false );
            }
        }
        return responseEventMessage;
    }          
    
    private static UIResponseEventMessage getMenus( UIRequestEventMessage requestEventMessage, Store store, boolean olo, boolean includeItems ) throws Exception {
        Vector<Menu> menus = store.getMenusVector();      
        
        ArrayList<Mappable> list = new ArrayList<Mappable>();
        Date now = new Date();
        for ( Menu menu : menus ) {
            // A menu passes only when all of these hold: it is enabled and valid at the current
            // time; the terminal from Manager has no area, or the menu lists no areas, or the menu
            // lists that area; the current order's type is supported if an order is open; and, for
            // olo requests, it is enabled for online ordering. The cast requires each store menu
            // to be a touchscreen Menu.
            if ( !menu.isDisabled() && menu.isValid( now ) && ( Manager.getTerminal().getArea() == null || menu.getAreaCount() == 0 || menu.contains( Manager.getTerminal().getArea() ) ) &&  
                ( Manager.getOrderManager().getOrder() == null || ((com.selnoto.touchscreen.Menu)menu).isOrderTypeSupported( store, Manager.getOrderManager().getOrder().getType() ) ) &&                    
                ( !olo || menu.isEnabledForOnlineOrdering() ) ){
                list.add(new com.selnoto.touchscreen.ui.Menu( store, menu, includeItems ));
            }
        }
        return Application.generateResponseMessage( requestEventMessage, list );
    }   

}
