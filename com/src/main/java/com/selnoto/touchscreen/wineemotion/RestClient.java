/*
 * Talks to the Wine Emotion REST service over HTTP. get and post join a base url and a path, send
 * JSON, and turn the reply map into the requested response class, throwing an Exception built from
 * the service's error or message when the call or the reply fails. Every higher call (cards,
 * customers, employees, countries, recharge, lock and the like) goes through these two and then
 * checks isOk on the response. Two static values are shared by all calls: storeId, fetched by
 * getStoreId and then reused, and token, which getToken returns when set and otherwise derives as
 * the MD5 hex of the password followed by the service's date.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.util.BigInteger;
import com.codename1.util.regex.StringReader;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.Map;

import org.bouncycastle.crypto.digests.MD5Digest;

public class RestClient {
    /**
     * Default port for the REST service when the WINE_EMOTION_REST_PORT param is not configured.
     */
    public final static int PORT = 65501;
    /**
     * Default for both the REST host and the database host.
     */
    public final static String HOST = "localhost";
    /**
     * One shared digest; md5 locks on it because update and doFinal keep state inside the digest
     * between calls.
     */
    public static MD5Digest md;
    /**
     * restart and shutdown reset token to null on success; getStoreId fills storeId only while it
     * is null.
     */
    public static String token, storeId;
    static {
	 try {
	     md = new MD5Digest();
	 } catch (Exception e) {
	     Log.e(e);
	 }
     }
    public final static String PARAM_WINE_EMOTION_REST_PASSWORD = "WINE_EMOTION_REST_PASSWORD";
    
    public final static String PARAM_WINE_EMOTION_OWNER_ID = "WINE_EMOTION_OWNER_ID";
    public final static String PARAM_WINE_EMOTION_CARD_ID = "WINE_EMOTION_CARD_ID";
    public final static String PARAM_WINE_EMOTION_HOST = "WINE_EMOTION_HOST";
    public final static String PARAM_WINE_EMOTION_REST_HOST = "WINE_EMOTION_REST_HOST";
    public final static String PARAM_WINE_EMOTION_REST_PORT = "WINE_EMOTION_REST_PORT";
        
    public static int getPort() {
	return Configuration.getIntegerParam(PARAM_WINE_EMOTION_REST_PORT, PORT);
    }
    
    public static String getServer() {
	return Configuration.getParam(PARAM_WINE_EMOTION_REST_HOST, HOST);
    }
    
    /**
     * The database host is not contacted here; it is sent to the service as remoteUrl in the store
     * and date queries and in connect.
     */
    public static String getDatabaseServer() {
	return Configuration.getParam(PARAM_WINE_EMOTION_HOST, HOST);
    }
    
    public static String getUrl() {
	return RestClient.getUrl(RestClient.getServer(), RestClient.getPort());
    }
    
    /**
     * Joins the http scheme, the server, a colon, the port and the fixed /WineREST path; get and
     * post then add a slash and the request path.
     */
    public static String getUrl(String server, int port) {
	StringBuilder url = new StringBuilder();
	url.append("http://");
	url.append(server);
	url.append(":");
	url.append(port);
	url.append("/WineREST");
	return url.toString();
    }
  
    @SuppressWarnings("unchecked")
    public static <T> T get(int connectTimeOut, int readTimeOut, String url, String path, Class<T> klass) throws Exception {
        // The store serves as all three sources of the mapping factory that builds the response
        // objects.
        com.selnoto.touchscreen.Store store = Manager.getStore();
	T obj = null;
        Log.p("get: "+url+", "+path);
	MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
	// FetchResult receives the timeouts as well as the request; the reply is read as a string and
	// parsed as JSON only after the status is checked.
	FetchResult result = FetchResult.fetchAsString(Rest.get(url + "/" + path).timeout(connectTimeOut).readTimeout(readTimeOut).jsonContent(), connectTimeOut, readTimeOut);
	// On success the whole JSON object becomes an instance of klass; callers still check isOk on
	// it, since the HTTP call can succeed while the service reports an error.
	if (result.getStatus().isSuccess()) {
	    Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
	    obj = factory.create(klass, map);
	} else {
	    // Failure is reported in order of detail: a reply body is parsed as a WineRestResponse and
	    // its error, or its message when error is null or empty, becomes the exception text;
	    // otherwise the fetch's own exception is rethrown; otherwise a new Exception carries the
	    // status message.
	    if (result.getResponseData() != null) {
		Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
		WineRestResponse response = factory.create(WineRestResponse.class, map);
		throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError() : response.getMessage());		
	    } else if (result.getStatus().getException() != null) {
		throw result.getStatus().getException();
	    } else {
		throw new Exception(result.getStatus().getMessage());
	    }
	}
	return obj;
    }
  
    public static <R> R post(int connectTimeOut, int readTimeOut, String url, String path, WineRestRequest request, Class<R> klass) throws Exception {
        com.selnoto.touchscreen.Store store = Manager.getStore();
	// The default mapper both logs the request and serialises its map form as the body.
	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
	MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Log.p("post: "+url+", "+path);
        // A failure to serialise the request for the log is only logged, and the call still goes
        // ahead.
        try {
            Log.p("Request:");
            Log.p(mapper.writeValueAsString(request));
        } catch (Exception e) { 
            Log.e(e); 
        }
	// The body is the map from request.write with forStorage false, not the request object that
	// was logged above.
	FetchResult result = FetchResult.fetchAsString(Rest.post(url + "/" + path).timeout(connectTimeOut).readTimeout(readTimeOut).body(mapper.writeValueAsString(request.write(factory, false))).jsonContent(), connectTimeOut, readTimeOut);
	if (result.getStatus().isSuccess()) {
	    Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // Same guard as for the request log: a logging failure does not stop the response from
            // being returned.
            try {
                Log.p("Response:");
                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(map));
            } catch (Exception e) { 
                Log.e(e); 
            }
	    return factory.create(klass, map);
	} else {
	    // Unlike get, a failed post does not read the reply body, so the service's error text is
	    // not used here.
	    if (result.getStatus().getException() != null) {
		throw result.getStatus().getException();
	    } else {
		throw new Exception(result.getStatus().getMessage());		
	    }
	}
    }    
    
    public static String getStoreId(int connectTimeOut, int readTimeOut, String url) throws Exception {
        // The lookup runs only while storeId is null; it passes the database host as remoteUrl and
        // keeps the id of the first store listed. If the list is null or empty, storeId stays
        // null, null is returned and the next call asks again.
        if (storeId == null) {
            StoresResponse response = get(connectTimeOut, readTimeOut, url, "utility/stores?remoteUrl=" + getDatabaseServer(), StoresResponse.class);
            if (response.isOk()) {
                if (response.getStores() != null && !response.stores.isEmpty()) {
                    storeId = response.getStores().get(0).getId();
                }
            } else {
                throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError() : response.getMessage());
            }                        
        }
	return storeId;
    }
    
    public static String getDate(int connectTimeOut, int readTimeOut, String url) throws Exception {
	String result = null;
	// This date string is the value appended to the password in getToken, so a derived token
	// depends on the service's current date.
	DateResponse response = get(connectTimeOut, readTimeOut, url, "utility/date?remoteUrl=" + getDatabaseServer(), DateResponse.class);
	if (response.isOk()) {
	    result = response.getDate();
	} else {
	    throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError() : response.getMessage());
	}
	return result;
    }
    
    public static Card getCard(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	// The token goes to the service as a query parameter on the card path.
	String result = getToken(connectTimeOut, readTimeOut, url, password);
	CardResponse response = get(connectTimeOut, readTimeOut, url, "winecard/event/card?token=" + result, CardResponse.class);
	if (response.isOk()) {
	    return response.getCard();
	} else {
	    throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError() : response.getMessage());
	}
    }
   
    /**
     * password is not sent with the create request; it is used only afterwards, to build the token
     * for getCard.
     */
    public static Card createCard(int connectTimeOut, int readTimeOut, String url, String password, CardRequest card) throws Exception {
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/create", card, WineRestResponse.class);
	if (result.isOk()) {
	    // Waits one second after a successful create before reading the card back; an interrupted
	    // or failed sleep is ignored and the read goes ahead.
	    try {
                Thread.sleep(1000);
            } catch (Exception err) {}
	    return getCard(connectTimeOut, readTimeOut, url, password);
	} else {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }
    
    public static String getToken(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	// With no cached token, each call asks the service for its date and hashes the password
	// followed by it; for password p and date d this is md5 of pd. The result is returned, not
	// stored, so every call made while token is null costs one date request.
	return token == null ? md5(password + getDate(connectTimeOut, readTimeOut, url)) : token;
    }
    
    /**
     * Fetches storeId before the token, so a first connect makes the store query and then the date
     * query before posting.
     */
    public static void connect(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	Connect connect = new Connect();
	connect.setRemoteUrl(getDatabaseServer());
	connect.setStoreId(getStoreId(connectTimeOut, readTimeOut, url));
	connect.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/connect", connect, WineRestResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }    
   
    /**
     * Posts to the same connect path as connect, but with only the token; getStoreId is called for
     * its side effect of filling storeId, which getCustomers and getEmployees later put in their
     * queries.
     */
    public static void login(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	Token token = new Token();
	token.setToken(getToken(connectTimeOut, readTimeOut, url, password));
        getStoreId(connectTimeOut, readTimeOut, url);
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/connect", token, WineRestResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }
    
    /**
     * lock, unlock and terminate differ only in the path the token is posted to.
     */
    public static void lock(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	Token token = new Token();
	token.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/lock", token, WineRestResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }

    public static void unlock(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	Token token = new Token();
	token.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/unlock", token, WineRestResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }

    public static void terminate(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	Token token = new Token();
	token.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	WineRestResponse result = post(connectTimeOut, readTimeOut, url, "winecard/terminate", token, WineRestResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }
    
    public static TransactionReference recharge(int connectTimeOut, int readTimeOut, String url, String password, long amount) throws Exception {
	Recharge recharge = new Recharge();
	recharge.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	// The amount is sent as its decimal string, so 1500 becomes "1500"; no scaling is done here.
	recharge.setRecharge(Long.toString(amount));
	RechargeResponse result = post(connectTimeOut, readTimeOut, url, "winecard/recharge", recharge, RechargeResponse.class);
	if (result.isOk()) {
	    return result.getTransactionReference();
	} else {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }
    
    public static ArrayList<Customer> getCustomers(int connectTimeOut, int readTimeOut, String url, String password, Customer customer) throws Exception {
	StringBuilder path = new StringBuilder("winecard/customer/get");
	String name = null;
	path.append("?token=");
	path.append(getToken(connectTimeOut, readTimeOut, url, password));
	
	// When present, a non-empty id is the only criterion used. Otherwise the first and last names,
	// joined with one space when both are set, go as name, and country is added when non-empty.
	// For example, first name A and last name B with no id give name A B, URL-encoded.
	if (customer.getId() != null && !customer.id.isEmpty()) {
	    path.append("&id=");
	    path.append(Util.encodeUrl(customer.getId()));
	} else {
	    if (customer.getFirstName() != null && !customer.firstName.isEmpty()) {
		name = customer.getFirstName();
	    }
	    if (customer.getLastName() != null && !customer.lastName.isEmpty()) {
		if (name != null) {
		    name = name + " " + customer.getLastName();
		} else {
		    name = customer.getLastName();
		}
	    }
	    if (name != null) {
		path.append("&name=");
		path.append(Util.encodeUrl(name));
	    }
	    if (customer.getCountry() != null && !customer.country.isEmpty()) {
		path.append("&country=");
		path.append(Util.encodeUrl(customer.getCountry()));
	    }
	}
	// Only active records are asked for, always in the cached store; storeId must already have
	// been filled by getStoreId, as login and connect do.
	path.append("&active=1");	
	path.append("&storeId=");
	path.append(Util.encodeUrl(storeId));
	SearchCustomerResponse response = get(connectTimeOut, readTimeOut, url, path.toString(), SearchCustomerResponse.class);
	if (response.isOk()) {
	    return response.getCustomers();
	} else {
	    // The service's error text is not passed on; every failed search ends with the same
	    // message.
	    throw new Exception("Search failed.");
	}
    }

    public static void add(int connectTimeOut, int readTimeOut, String url, String password, Customer customer) throws Exception {
	CustomerRequest request = new CustomerRequest();
	request.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	request.setCustomer(customer);
	AddCustomerResponse result = post(connectTimeOut, readTimeOut, url, "winecard/customer/add", request, AddCustomerResponse.class);
	if (result.isOk()) {
	    // The service assigns id and storeId, and both are written back into the caller's
	    // customer.
	    customer.setId(result.getCustomer().getId());
	    customer.setStoreId(result.getCustomer().getStoreId());
	} else {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }

    public static void update(int connectTimeOut, int readTimeOut, String url, String password, Customer customer) throws Exception {
	CustomerRequest request = new CustomerRequest();
	request.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	request.setCustomer(customer);
	// The update reply is read as an AddCustomerResponse, but only isOk is used.
	AddCustomerResponse result = post(connectTimeOut, readTimeOut, url, "winecard/customer/update", request, AddCustomerResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }
    
    public static ArrayList<Employee> getEmployees(int connectTimeOut, int readTimeOut, String url, String password, Employee employee) throws Exception {
	StringBuilder path = new StringBuilder("winecard/employee/get");
	String name = null;
	path.append("?token=");
	path.append(getToken(connectTimeOut, readTimeOut, url, password));
	
	// Same criteria rules as getCustomers, applied to the employee's id, names and country.
	if (employee.getId() != null && !employee.id.isEmpty()) {
	    path.append("&id=");
	    path.append(Util.encodeUrl(employee.getId()));
	} else {
	    if (employee.getFirstName() != null && !employee.firstName.isEmpty()) {
		name = employee.getFirstName();
	    }
	    if (employee.getLastName() != null && !employee.lastName.isEmpty()) {
		if (name != null) {
		    name = name + " " + employee.getLastName();
		} else {
		    name = employee.getLastName();
		}
	    }
	    if (name != null) {
		path.append("&name=");
		path.append(Util.encodeUrl(name));
	    }
	    if (employee.getCountry() != null && !employee.country.isEmpty()) {
		path.append("&country=");
		path.append(Util.encodeUrl(employee.getCountry()));
	    }
	}
	path.append("&active=1");	
	path.append("&storeId=");
	path.append(Util.encodeUrl(storeId));
	SearchEmployeeResponse response = get(connectTimeOut, readTimeOut, url, path.toString(), SearchEmployeeResponse.class);
	if (response.isOk()) {
	    return response.getEmployees();
	} else {
	    throw new Exception("Search failed.");
	}
    }

    public static void add(int connectTimeOut, int readTimeOut, String url, String password, Employee employee) throws Exception {
	EmployeeRequest request = new EmployeeRequest();
	request.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	request.setEmployee(employee);
	AddEmployeeResponse result = post(connectTimeOut, readTimeOut, url, "winecard/employee/add", request, AddEmployeeResponse.class);
	if (result.isOk()) {
	    // As for customers, the service's id and storeId are copied into the caller's employee.
	    employee.setId(result.getEmployee().getId());
	    employee.setStoreId(result.getEmployee().getStoreId());
	} else {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }

    public static void update(int connectTimeOut, int readTimeOut, String url, String password, Employee employee) throws Exception {
	EmployeeRequest request = new EmployeeRequest();
	request.setToken(getToken(connectTimeOut, readTimeOut, url, password));
	request.setEmployee(employee);
	AddEmployeeResponse result = post(connectTimeOut, readTimeOut, url, "winecard/employee/update", request, AddEmployeeResponse.class);
	if (!result.isOk()) {
	    throw new Exception(result.getError() != null && !result.getError().isEmpty() ? result.getError() : result.getMessage());
	}
    }

    public static ArrayList<Country> getCountries(int connectTimeOut, int readTimeOut, String url, String password) throws Exception {
	// The token is the only parameter; storeId is not sent.
	CountriesResponse response = get(connectTimeOut, readTimeOut, url, "winecard/countries" + "?token=" + getToken(connectTimeOut, readTimeOut, url, password), CountriesResponse.class);
	if (response.isOk()) {
	    return response.getCountries();
	} else {
	    throw new Exception("Search failed.");
	}
    }

    /**
     * Needs no token; on success the cached token is dropped, so the next call derives a new one
     * from the service date.
     */
    public static boolean restart(int connectTimeOut, int readTimeOut, String url) throws Exception {
	WineRestResponse result = get(connectTimeOut, readTimeOut, url, "application/restart", WineRestResponse.class);
	if (result.isOk()) {
	    token = null;
	}
	return result.isOk();
    }

    public static boolean shutdown(int connectTimeOut, int readTimeOut, String url) throws Exception {
	WineRestResponse result = get(connectTimeOut, readTimeOut, url, "application/shutdown", WineRestResponse.class);
	if (result.isOk()) {
	    token = null;
	}
	return result.isOk();
    }
        
    /**
     * A null text is returned as null; otherwise its bytes in the platform default charset are
     * hashed with MD5 and turned into lowercase hex.
     */
    public static String md5(String text) {
	String result = text;
	if (text != null) {
	    byte[] messageDigest = text.getBytes();
	    // The lock keeps two threads from feeding the shared digest at once; doFinal leaves it
	    // ready for the next text.
	    synchronized (RestClient.md) {
		RestClient.md.update(messageDigest, 0, messageDigest.length);
		byte[] bytes = new byte[RestClient.md.getDigestSize()];
		RestClient.md.doFinal(bytes, 0);
		// Signum 1 makes the 16 bytes read as a non-negative number, and toString drops leading
		// zeros, so the loop pads the result back to 32 digits; a digest whose first byte is below
		// 16 gives 31 digits and gets one zero.
		BigInteger bigInt = new BigInteger(1,bytes);
		result = bigInt.toString(16);
		while (result.length() < 32) {
		    result = "0" + result;
		}				
	    }
	}
	return result;
    }
}
