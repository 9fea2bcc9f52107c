/*
 * Builds base URLs for the internal REST endpoint and reads or writes mapped objects through it.
 * getUrl sends a slave terminal to its master's host and everything else to the profile's server
 * URL. get then takes one of two paths. For the server URL it fetches JSON over HTTP with basic
 * auth and builds the object through a MappingFactoryAdapter over the store. For any other URL it
 * sends a request event and reads the object back from the local factory. The shorter overloads
 * authenticate with the store id as user name and the device UDID as password.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RestClient {
    
    public static String getServerUrl() {
        return Profile.getInstance().get("URL") + "/internal";        
    }
    
    /**
     * For a non-null store this returns the profile URL plus "/internal", because that
     * concatenation is never null or empty. For a null store it returns the raw profile URL, with
     * a trailing "StoreServlet" replaced by "rest/internal". So a URL ending in ".../StoreServlet"
     * comes back ending in ".../rest/internal".
     */
    public static String getServerUrl(Store store) {
        String url = "";
        if (store != null) {
            url = getServerUrl();
        }
        if (url == null || url.length() == 0) {                
            url = Profile.getInstance().get("URL");
            if (url.endsWith("StoreServlet")) {
                url = StringUtil.replaceAll(url, "StoreServlet", "rest/internal");    
            }            
        }
        return url;
    }    
    
    /**
     * Compares against getServerUrl() with the scheme removed: each string is cut from its "://"
     * onward, so the http and https forms of the same address match. A URL with no "://" is
     * compared whole.
     */
    public static boolean isServerUrl(com.selnoto.Store store, String url) {
        String serverUrl = getServerUrl();
        int pos = serverUrl.indexOf("://");
        if (pos != -1) {
            serverUrl = serverUrl.substring(pos);
        }
        pos = url.indexOf("://");
        return serverUrl.equals(pos == -1 ? url : url.substring(pos));
    }
    
    /**
     * A slave that knows its master addresses the master's host on the default REST port over
     * plain http. A master, or a slave with no known master, uses getServerUrl(store).
     */
    public static String getUrl(Store store) {
        String url;
        DynamicMasterSlave dynamicMasterSlave = Manager.getDynamicMasterSlave();
        InetAddress master = dynamicMasterSlave.getMaster();
        if (!dynamicMasterSlave.isMaster() && master != null) {
            url = "http://" + master.getHostAddress() + ":" + Configuration.DEFAULT_REST_API_PORT + "/rest/internal";
        } else {
            url = getServerUrl(store);
        }
        return url;
    }
    
    public static String getUrl(final String hostAddress) {
        return "http://" + hostAddress + ":" + Configuration.DEFAULT_REST_API_PORT + "/rest/internal";
    }
    
    /**
     * Derives the path from the class's simple name with its first letter lowercased. A class
     * named CustomerOrder is therefore fetched from ".../customerOrder/<id>".
     */
    public static<T> T get(Store store, int connectTimeout, int readTimeout, String url, Class<T> type, long id) throws Exception {
        return get(store, 
                Long.toString(store.getId()), 
                SelnotoOne.getUdid(), 
                connectTimeout, 
                readTimeout, 
                url, 
                type.getSimpleName().substring(0, 1).toLowerCase() + type.getSimpleName().substring(1), 
                type, 
                id);
    }    
    
    public static<T> T get(Store store, String username, String password, int connectTimeout, int readTimeout, String url, Class<T> type, long id) throws Exception {
        return get(store, 
                username, 
                password, 
                connectTimeout, 
                readTimeout, 
                url, 
                type.getSimpleName().substring(0, 1).toLowerCase() + type.getSimpleName().substring(1), 
                type, 
                id);
    }        

    /**
     * The direct HTTP path is taken only when url exactly equals getServerUrl(store), so a URL
     * that differs in scheme or case goes through the event path. Username and password are used
     * only on the HTTP path.
     */
    public static<T> T get(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String path, Class<T> type, long id) throws Exception {
        T result = null;
        Log.p("get: " + url + ", " + path + ", " + id);
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        if (url.equals(getServerUrl(store))) {
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(url + "/" + path + "/" + id).
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    basicAuth(username, password).
                    jsonContent(), 
                    connectTimeout, 
                    readTimeout);
            if (fetchResult.getStatus().isSuccess()) {
                Map data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                // Stores the source URL in the parsed map under "@url" before creation, so the
                // object is built from a map that includes its origin.
                factory.put(data, "@url", url);                
                result = factory.create(type, data);
            } else {
                // A transport exception is rethrown as is; otherwise the status message becomes a
                // plain Exception.
                if (fetchResult.getStatus().getException() != null) {                
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }                    
            }
        } else {
            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/" + path + "/" + id, null);
            requestEventMessage.setTimeout(readTimeout);
            // Blocks until the request event is answered, then looks the object up by id in the
            // local factory. A null lookup is reported as an IOException naming the full URL.
            Manager.populateAndSendMessageAndWait(requestEventMessage);
            result = factory.get(type, id);                        
            if (result == null) {
                throw new IOException("Unable to retrieve " + type + ": " + url + "/" + path + "/" + id);                
            }            
        }
        return result;
    }
    
    public static List<Map> put(Store store, int connectTimeout, int readTimeout, String url, String path, List<Mappable> mappables) throws Exception {
        return put(store, Long.toString(store.getId()), SelnotoOne.getUdid(), connectTimeout, readTimeout, url, path, mappables);
    }
    
    public static List<Map> put(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String path, List<Mappable> mappables) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        // Serializes the whole list as one MappableList JSON body and sends it to url/path with no
        // id segment.
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + path).
                timeout(connectTimeout).
                readTimeout(readTimeout).
                body(mapper.writeValueAsString(new MappableList(Mappable.write(factory, mappables)).write(factory, false))).
                basicAuth(username, password).
                jsonContent(), 
                connectTimeout, 
                readTimeout);        

        if (result.getStatus().isSuccess()) {
            Map data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // Returns the "root" list of the response as raw maps. Unlike the single-object put,
            // nothing is mapped back into objects or tagged with "@url".
            return (List)data.get("root");
        } else {
            if (result.getStatus().getException() != null) {                
                throw result.getStatus().getException();
            } else {
                throw new Exception(result.getStatus().getMessage());
            }                    
        }                    
    }    

    public static Mappable put(Store store, int connectTimeout, int readTimeout, String url, String path, Mappable mappable) throws Exception {
        return put(store, Long.toString(store.getId()), SelnotoOne.getUdid(), connectTimeout, readTimeout, url, path, mappable);        
    } 
    
    public static Mappable put(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String path, Mappable mappable) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + path).
                timeout(connectTimeout).
                readTimeout(readTimeout).
                body(mapper.writeValueAsString(mappable.write(factory, false))).
                basicAuth(username, password).
                jsonContent(), 
                connectTimeout, 
                readTimeout);        
        if (result.getStatus().isSuccess()) {
            Map data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // The caller receives a new object created from the server response, not the mappable
            // passed in.
            factory.put(data, "@url", url);
            return factory.create(Mappable.class, data);
        } else {
            if (result.getStatus().getException() != null) {                
                throw result.getStatus().getException();
            } else {
                throw new Exception(result.getStatus().getMessage());
            }                    
        }                    
    }             
    
}
