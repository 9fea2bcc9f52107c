/*
 * Builds wineemotion objects from plain maps. create takes the class name from the map's "@class"
 * entry, or from the requested type when that entry is absent. It makes a new instance of the
 * matching local class and lets that instance read its fields from the map, with this adapter as
 * the factory. Because nested maps are read through the same factory, a RechargeResponse's
 * transactionReference also comes back through create. Names with no local match go to the parent
 * touchscreen adapter.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.security.PermissionManager;

import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.touchscreen.MappingFactoryAdapter {

    /**
     * Passes the touchscreen store, user manager and permission manager straight to the parent.
     * This subclass declares no fields, so any state it uses lives in the parent adapter.
     */
    public MappingFactoryAdapter(com.selnoto.touchscreen.Store store, UserManager userManager, PermissionManager permissionManager) {
        super(store, userManager, permissionManager);
    }

    /**
     * Returns the new object as T through unchecked casts, so the class named in the map must fit
     * the requested type. A mismatch is not detected here; it only shows up as a
     * ClassCastException where the caller stores the result.
     */
    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
        T mappable = null;
        // The map's own name wins over type, which lets a map pick a subclass:
        // create(WineRestResponse.class, map) with "@class" set to the com.restoware
        // RechargeResponse name yields a RechargeResponse.
        String classname = (String) map.get("@class");
        if(classname == null) {
            // Without "@class", the requested type's own name is looked up: Card.class gives
            // "com.selnoto.touchscreen.wineemotion.Card" and so a new Card.
            classname = type.getName();
        }
        if(classname != null) {
            // Each class is accepted under both the com.selnoto and the com.restoware package name,
            // and both build the same local class. A new wineemotion type needs both spellings
            // added here, or maps carrying either name fall through to the base adapter.
            switch(classname) {
                case "com.selnoto.touchscreen.wineemotion.AddCustomerResponse":
                case "com.restoware.touchscreen.wineemotion.AddCustomerResponse":
                    mappable = (T)new AddCustomerResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.AddEmployeeResponse":
                case "com.restoware.touchscreen.wineemotion.AddEmployeeResponse":
                    mappable = (T)new AddEmployeeResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Card":
                case "com.restoware.touchscreen.wineemotion.Card":
                    mappable = (T)new Card();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CardRequest":
                case "com.restoware.touchscreen.wineemotion.CardRequest":
                    mappable = (T)new CardRequest();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CardResponse":
                case "com.restoware.touchscreen.wineemotion.CardResponse":
                    mappable = (T)new CardResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.ChipReader":
                case "com.restoware.touchscreen.wineemotion.ChipReader":
                    mappable = (T)new ChipReader();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CountriesResponse":
                case "com.restoware.touchscreen.wineemotion.CountriesResponse":
                    mappable = (T)new CountriesResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Country":
                case "com.restoware.touchscreen.wineemotion.Country":
                    mappable = (T)new Country();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CreateCard":
                case "com.restoware.touchscreen.wineemotion.CreateCard":
                    mappable = (T)new CreateCard();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Customer":
                case "com.restoware.touchscreen.wineemotion.Customer":
                    mappable = (T)new Customer();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CustomerRequest":
                case "com.restoware.touchscreen.wineemotion.CustomerRequest":
                    mappable = (T)new CustomerRequest();
                    break;
                case "com.selnoto.touchscreen.wineemotion.DateResponse":
                case "com.restoware.touchscreen.wineemotion.DateResponse":
                    mappable = (T)new DateResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Employee":
                case "com.restoware.touchscreen.wineemotion.Employee":
                    mappable = (T)new Employee();
                    break;
                case "com.selnoto.touchscreen.wineemotion.EmployeeRequest":
                case "com.restoware.touchscreen.wineemotion.EmployeeRequest":
                    mappable = (T)new EmployeeRequest();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Recharge":
                case "com.restoware.touchscreen.wineemotion.Recharge":
                    mappable = (T)new Recharge();
                    break;
                case "com.selnoto.touchscreen.wineemotion.RechargeResponse":
                case "com.restoware.touchscreen.wineemotion.RechargeResponse":
                    mappable = (T)new RechargeResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.SearchCustomerResponse":
                case "com.restoware.touchscreen.wineemotion.SearchCustomerResponse":
                    mappable = (T)new SearchCustomerResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.SearchEmployeeResponse":
                case "com.restoware.touchscreen.wineemotion.SearchEmployeeResponse":
                    mappable = (T)new SearchEmployeeResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Store":
                case "com.restoware.touchscreen.wineemotion.Store":
                    // This is the wineemotion Store from this package, a different class from the
                    // com.selnoto.touchscreen.Store handed to the constructor.
                    mappable = (T)new Store();
                    break;
                case "com.selnoto.touchscreen.wineemotion.StoresResponse":
                case "com.restoware.touchscreen.wineemotion.StoresResponse":
                    mappable = (T)new StoresResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Token":
                case "com.restoware.touchscreen.wineemotion.Token":
                    // Token is also the superclass of Recharge, which has its own case. A Recharge
                    // map labelled as Token is therefore built as a plain Token, and its recharge
                    // entry is not read.
                    mappable = (T)new Token();
                    break;
                case "com.selnoto.touchscreen.wineemotion.TransactionReference":
                case "com.restoware.touchscreen.wineemotion.TransactionReference":
                    mappable = (T)new TransactionReference();
                    break;
                case "com.selnoto.touchscreen.wineemotion.WineRestRequest":
                case "com.restoware.touchscreen.wineemotion.WineRestRequest":
                    mappable = (T)new WineRestRequest();
                    break;
                case "com.selnoto.touchscreen.wineemotion.WineRestResponse":
                case "com.restoware.touchscreen.wineemotion.WineRestResponse":
                    // WineRestResponse is likewise the base of RechargeResponse; only the exact
                    // name chosen above decides which class is built.
                    mappable = (T)new WineRestResponse();
                    break;
            }
        }
        // Null here means no case matched. Objects built by the switch are filled by their own
        // read with this adapter as factory; results of the parent or the MappableMap branch get
        // no further read here.
        if(mappable == null) {
            if(classname != null) {
                // The parent receives the original type and the whole map, "@class" entry
                // included, so it can make its own choice from the same inputs.
                mappable = super.create(type, map);
            } else {
                // With no class name, the raw map itself is kept, wrapped in a MappableMap and
                // cast to T.
                mappable = (T)new MappableMap(map);
            }
        } else {
            ((Mappable)mappable).read(this, map);
        }
        return mappable;
    }

}
