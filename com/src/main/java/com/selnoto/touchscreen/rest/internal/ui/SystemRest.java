/*
 * Routes UI requests under the system path by their first URL token to handlers for load state,
 * loading, remote lock, profile, resource bundle, file storage and object info, and turns each
 * result into a response through Application.generateResponseMessage. Any token not named by a
 * case is taken as a class name, with the next token as an object id, to build printable text
 * lines about that object. Besides the passed store and terminal, handlers read and change shared
 * singletons such as Selnoto, Profile, Manager and Storage. A request whose token, method or
 * remaining tokens match no branch gets null back.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Item;
import com.selnoto.Reports;
import com.selnoto.Tax;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class SystemRest {
    /**
     * Consumes the first token and dispatches on it. Most cases accept only a GET with no tokens
     * left, so a trailing segment after isLoaded falls through and null is returned. Every branch
     * reads its tokens in order from this shared tokenizer; the storage and default cases do not
     * check for tokens after the one they read.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch(token) {
                case "isLoaded" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        responseEventMessage = isLoaded(requestEventMessage, store);
                    }
                        
                    break;
                }
                case "load" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        // Loading runs before the reply, so a load failure surfaces as a
                        // RuntimeException instead of a response.
                        load();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                    }
                        
                    break;
                }
                case "lock" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        // Passes true for checkHandhelds. The Status handed to lockSystem is
                        // returned as the response after the call.
                        responseEventMessage = lock(requestEventMessage, true);
                    }
                    
                    break;
                }
                case "unlock" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        responseEventMessage = unlock(requestEventMessage);
                    }
                    
                    break;
                }
                case "isLocked" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        // The current lock state is wrapped in a MappableBoolean so it can travel
                        // as the response's mappable body.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getRemoteLockEventManager().isSystemLocked()));
                    }
                    break;
                }
                case "profile" : {
                    if(urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        // Only the sub-path current is handled; any other token after profile
                        // leaves the response null.
                        if(token.equals("current")) {
                            if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                                // With no current profile, the map stays empty and is returned as
                                // is rather than as an error, with only a log entry.
                                Map map = new HashMap();
                                String currentProfile = Profile.getInstance().getCurrentProfile();
                                if(currentProfile != null) {
                                    map.put("profile", currentProfile);
                                } else {
                                    Log.p("No profile");
                                }
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
                            }
                        }
                    } else {
                        // No token follows profile here: GET reloads the system and returns the
                        // whole Profile, while PUT replaces its values from the request body.
                        if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                            load();
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Profile.getInstance());
                        } else  if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isPut()) {
                            responseEventMessage = writeProfile(requestEventMessage);
                        }
                    }
                    break;
                }
                case "resourceBundle" : {
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, ResourceBundle.getInstance());
                    }
                    break;
                }
                case "storage" : {
                    // The filename is the next token. GET restores it as a MappableMap and PUT
                    // stores the request's mappable under it; other methods, or no filename, yield
                    // null.
                    if(urlTokenizer.hasMoreTokens()) {
                        if(requestEventMessage.isGet()) {
                            responseEventMessage = getStorageObject(requestEventMessage, urlTokenizer.nextToken());
                        } else if(requestEventMessage.isPut()) {
                            responseEventMessage = writeStorageObject(requestEventMessage, urlTokenizer.nextToken());
                        }
                    }
                    break;
                }
                default : {
                    // For example, a token com.selnoto.Item followed by 42 asks getObjectInfo for
                    // the text lines of item 42; without an id nothing is answered.
                    String classname = token;
                    if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        responseEventMessage = getObjectInfo(requestEventMessage, store, terminal, classname, urlTokenizer.nextToken());
                    }
                }
            }
        }
        
        return responseEventMessage;
    }
    
    /**
     * The response body tells the two states apart: loaded yields a response with no body, not
     * loaded yields a Status carrying a message that loading has not finished.
     */
    private static UIResponseEventMessage isLoaded(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(Selnoto.isLoaded()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Selnoto is not loaded yet."));
        }
        
        return responseEventMessage;
    }
    
    private static void load() {
        try {
            Selnoto.getInstance().load();
            // A null network name becomes an empty string; an already empty one is simply set
            // again.
            if(Manager.getTerminal().getNetworkName() == null || Manager.getTerminal().getNetworkName().isEmpty()) {
                Manager.getTerminal().setNetworkName("");
            }
        } catch(Exception e) {
            Log.e(e);
            throw new RuntimeException(e.toString());
        }
    }
    
    private static UIResponseEventMessage lock(UIRequestEventMessage requestEventMessage, boolean checkHandhelds) {
        Status status = new Status();
        Manager.getRemoteLockEventManager().lockSystem(true, checkHandhelds, status);
        return Application.generateResponseMessage(requestEventMessage, status);
    }
    
    private static UIResponseEventMessage unlock(UIRequestEventMessage requestEventMessage) {
        Manager.getRemoteLockEventManager().unLockSystem();
        return Application.generateResponseMessage(requestEventMessage);
    }
    
    /**
     * Accepts only a MappableMap body; anything else, including no body, gets an error status. The
     * map's values go into the shared Profile singleton, changing the in-memory profile before any
     * network call.
     */
    public static UIResponseEventMessage writeProfile(UIRequestEventMessage requestEventMessage) throws Exception { 
        UIResponseEventMessage responseEventMessage = null;
        if(requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof MappableMap) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            Profile profile = Profile.getInstance();
            // The request mappable is written out through the factory and read back into the
            // profile, copying its entries over.
            profile.read(factory, requestEventMessage.getMappable().write(factory, false));
            
            // An association code in the incoming data triggers pairing with the server: the
            // device udid and the code are posted as JSON to /terminal/associate, with the store
            // id and the code as basic-auth credentials.
            if(profile.get("ASSOCIATION_CODE") != null) {
                Map payload = new HashMap();
                payload.put("udid", SelnotoOne.getUdid());
                payload.put("code", profile.get("ASSOCIATION_CODE"));
                
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                // Both timeouts from Configuration are set on the request builder and passed again
                // to fetchAsString.
                FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/terminal/associate").
                    timeout(connectTimeout).readTimeout(readTimeout).
                    body(mapper.writeValueAsString(payload)).
                    basicAuth(profile.get("STORE_ID"), profile.get("ASSOCIATION_CODE")).
                    jsonContent(), connectTimeout, readTimeout);
                
                // On success the association code is dropped, the id in the response's terminal
                // field is stored as TERMINAL_ID, and the profile is saved; this is the only path
                // here that saves it.
                if(result.getStatus().isSuccess()) {
                    profile.remove("ASSOCIATION_CODE");
                    Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    profile.put("TERMINAL_ID", factory.getString(data, "terminal"));
                    profile.save();
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, profile);                    
                } else {
                    // On failure the server's status is returned instead of the profile, and the
                    // association code stays in the in-memory profile.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, profile);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        
        return responseEventMessage;
    }

    /**
     * Builds text lines describing one object. Both line widths come from configuration,
     * defaulting to 42 and 56 characters, and go to every Reports line. An unmatched class name
     * leaves the list empty, and the empty list is still returned as the response body.
     */
    private static UIResponseEventMessage getObjectInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String classname, String id) throws Exception {
        ArrayList<String> info = new ArrayList();
        int charsPerLine = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
        int charsPerLineSmall = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);
        switch(classname) {
            // Each type is matched under two class name spellings; these cases return the object's
            // description as a single unwrapped line.
            case "com.selnoto.Menu" : 
            case "com.selnoto.touchscreen.menu": {
                info.add(store.getMenu(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.Section" : 
            case "com.selnoto.touchscreen.Section": {
                info.add(store.getSection(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.Ingredient" : 
            case "com.selnoto.touchscreen.ingredient": {
                info.add(store.getIngredient(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.Preparation" : 
            case "com.selnoto.touchscreen.preparation": {
                info.add(store.getPreparation(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.PreparationGroup" : 
            case "com.selnoto.touchscreen.preparationGroup": {
                info.add(store.getPreparationGroup(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.Printer" : 
            case "com.selnoto.touchscreen.printer": {
                info.add(store.getPrinter(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.KitchenDisplay" : 
            case "com.selnoto.touchscreen.KitchenDisplay": {
                info.add(store.getKitchenDisplay(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.Recipe" : 
            case "com.selnoto.touchscreen.Recipe": {
                info.add(store.getRecipe(Long.parseLong(id)).getDescription());
                break;
            }
            case "com.selnoto.RecipeGroup" : 
            case "com.selnoto.touchscreen.RecipeGroup": {
                info.add(store.getRecipeGroup(Long.parseLong(id)).getDescription());
                break;
            }
            // Items get a receipt-style block of wrapped description, stock status, prices and
            // taxes; a missing item returns an empty list.
            case "com.selnoto.Item" : {
                Item item = store.getItem(Long.parseLong(id));
                if(item != null) {
                    if(item.getDescription() != null) {
                        Vector<String> tmp = new Vector();
                        // The description is wrapped at charsPerLine, with each wrapped line
                        // becoming its own list entry.
                        tmp = Formatter.wrap(item.getDescription(), charsPerLine);
                        for(String s : tmp) {
                            info.add(s);
                        }
                    }
                    
                    if(!item.isAvailable()){
                        info.add("");
                        Reports.addLine(info,  "Out of Stock ", "", 0, charsPerLine, charsPerLineSmall);
                    }else{
                        // The available count is divided by 100 and floored, so 250 shows as 2; a
                        // null count adds no line.
                        Integer available = item.getAvailable();
                        if (available != null ) {
                            info.add("");
                            Reports.addLine(info, "Available: ", String.valueOf((int)Math.floor(available / 100.0)), 0, charsPerLine, charsPerLineSmall);                        
                        }
                    }
                    
                    // Side items show their price as an addition before the standalone price
                    // further down.
                    if(item instanceof SideItem) {
                        Reports.addLine(info, "Price as a side: ", Formatter.formatAmount(item.getAdditionPrice()), 0, charsPerLine, charsPerLineSmall);
                    }
                    
                    // For items that prompt for a price, the price, tax and total lines are left
                    // out.
                    if(!item.promptForPrice()) {
                        info.add("");
                        if(item instanceof SideItem) {
                            info.add("");
                            Reports.addLine(info, "Price on its own: ", Formatter.formatAmount(item.getPrice()), 0, charsPerLine, charsPerLineSmall);
                        } else {
                            Reports.addLine(info, "Price: ", Formatter.formatAmount(item.getPrice()), 0, charsPerLine, charsPerLineSmall);
                        }
                    
                        // Each store tax adds its own line and adds its amount to total; the final
                        // line adds the base price, e.g. price 1000 with taxes 50 and 80 gives a
                        // Total formatted from 1130.
                        long total = 0;
                        Enumeration t = store.getTaxes();
                        while(t.hasMoreElements()) {
                            Tax tax = (Tax)t.nextElement();
                            Reports.addLine(info, tax.getName() + ": ", Formatter.formatAmount(item.getTax(tax).longValue()), 0, charsPerLine, charsPerLineSmall);
                            total += item.getTax(tax).longValue();
                        }
                        Reports.addTotalLine(info, charsPerLine, charsPerLineSmall);
                        Reports.addLine(info, "Total: ", Formatter.formatAmount(total + item.getPrice()), 0, charsPerLine, charsPerLineSmall);
                    }
                }
                break;
            }
        }
        
        return Application.generateResponseMessage(requestEventMessage, new MappableList(info));
    }    
    
    /**
     * Restores the file named by the URL token as a MappableMap and returns it as the response
     * body.
     */
    @SuppressWarnings("unchecked")
    private static UIResponseEventMessage getStorageObject(UIRequestEventMessage requestEventMessage, String filename) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, Storage.restoreObject(MappableMap.class, filename));
    }    

    /**
     * Stores the request's mappable under the given filename without checking its type, then
     * replies with a response carrying no body.
     */
    private static UIResponseEventMessage writeStorageObject(UIRequestEventMessage requestEventMessage, String filename) throws Exception {
        Storage.saveObject(requestEventMessage.getMappable(), filename);
        return Application.generateResponseMessage(requestEventMessage); 
    }
}
