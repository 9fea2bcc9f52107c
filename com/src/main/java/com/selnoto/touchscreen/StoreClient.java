/*
 * Connects a store terminal to the central server or to a peer terminal. It syncs store data,
 * opens and closes the store, and handles attendance, cash, mail, reports and terminal control.
 * Several reads choose a path by URL: when the target equals RestClient's server URL they make a
 * REST call through FetchResult, using basic auth built from the store ID and the device UDID;
 * otherwise they wrap the call in a RequestEventMessage and wait on Manager's event connection.
 * Synced data flows from getDataRest into processData, which merges it into the Store under the
 * store's lock and raises UI change events. Static fields throttle clock-drift mails and daily log
 * switching, and a single-thread executor queues file uploads.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.regex.StringReader;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.Item;
import com.selnoto.TerminalCommand;
import com.selnoto.UploadFile;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventMessage;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.rest.internal.AttendanceRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.rest.internal.TerminalRest;
import com.selnoto.touchscreen.rest.internal.CashInOutRest;
import com.selnoto.touchscreen.rest.internal.StoreRest;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * Instances hold no fields of their own. Every field below is static and shared by all instances,
 * so drift-mail throttling and log-day tracking apply to the whole process rather than to one
 * client object.
 */
public class StoreClient {
	/**
	 * Upload type that getDataRest passes to uploadFile for every log file it sends.
	 */
	public static final int TYPE_LOG = 0;

    /**
     * A single background thread serves all uploads. UploadFile tasks therefore run one at a time,
     * in the order uploadFile submits them, and the caller returns without waiting for them.
     */
    protected static final ExecutorService executor = Executors.newSingleThreadExecutor();
		
	/**
	 * Results of processData and getDataRest. UPDATED means the response carried at least one
	 * object and its date was not older than the store's. NOT_UPDATED means nothing was applied.
	 * LOCAL_NEWER means the store's date is later than the response date.
	 */
	public static final int STORE_UPDATED = 1;
	public static final int STORE_NOT_UPDATED = 2;
	public static final int STORE_LOCAL_NEWER = 3;	
	
	/**
	 * Calendar DAY_OF_WEEK value (1 to 7) on which getDataRest last switched logs. The value 0
	 * means not yet set, so the first call only records the day and does not switch.
	 */
	private static int lastDayLogRefresh = 0;
    /**
     * Times in milliseconds of the last drift mail for each threshold. Because they start at 0,
     * now minus 0 exceeds any throttle window, so the first drift mail of each kind goes out at
     * once.
     */
    private static long lastTimeOffByMoreThanHour = 0;
    private static long lastTimeOffByMoreThanTenMinutes = 0;
    
    /**
     * Stamps the store as refreshed by this terminal. Then, only when url is not the server URL,
     * it asks that peer for its time over the event connection and applies it through
     * setCurrentTime. When url is the server URL no request is sent and only the refresh stamp
     * happens. Every exception ends in the outer catch, where it is logged and swallowed, so
     * callers never see a failure from this method.
     */
    public void getCurrentTime(String url, Store store) {        
        Date currentTime = new Date();
        
        // refreshed needs a terminal, so the stamp is skipped while Manager has none.
        if(Manager.getTerminal() != null) {	        	
            store.refreshed(Manager.getTerminal(), currentTime.getTime());
        }

        
        try {
        	StoreRest storeRest = new StoreRest();
        	com.selnoto.rest.internal.StoreRest.GetDataInput getDataInput = storeRest.getDataInput(store);
        	        	
            DataResponse dataResponse = null;
            
	        try {
	        	// The comparison is exact string equality, so a URL that differs from the server
	        	// URL only in scheme or a trailing slash still takes the event path.
	        	if(!url.equals(RestClient.getServerUrl(store))) {
		            RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/store/currentTime", getDataInput);
		            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
		            
		            if(responseEventMessage == null) {
		            	// A null reply is treated as a timeout for this URL.
		            	throw new RuntimeException("StoreClient.getCurrentTime timeout: " + url);
		            }

		            if(responseEventMessage.getMappable() instanceof DataResponse) {	
		            	dataResponse = (DataResponse) responseEventMessage.getMappable();
		            }
	                else if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
	                	// A Status reply and an unexpected reply type both reset the master
	                	// terminal endpoint before throwing.
	                	Manager.resetMasterTerminalEventClientEndPoint();

	                	throw new RuntimeException(((Status) responseEventMessage.getMappable()).getMessage());	                	
	                }
		            else {
		            	Manager.resetMasterTerminalEventClientEndPoint();

		            	// The unexpected payload is serialized to JSON inside the message, so the
		            	// log shows what actually came back.
		            	throw new RuntimeException("StoreClient.getCurrentTime: " + url + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage.getMappable()) + ")");
		            }
	        	}
		            
	            if(dataResponse != null) {
            		// getCurrentTime() gives a Date here, so its getTime() selects the long
            		// overload of setCurrentTime.
            		setCurrentTime(store, dataResponse.getCurrentTime().getTime(), url); 

		            if(dataResponse.getMinimumVersion() != null) {
		            	// When the reply carries a minimum version, FormManager decides whether
		            	// this terminal needs an upgrade.
		            	FormManager.checkTerminalUpgradeRequired(store, dataResponse.getMinimumVersion());
		            }

		            if(dataResponse.getData() != null && !dataResponse.getData().isEmpty()) {
	                    // Only the first map of the data list is read, and only for its elapsed
	                    // value.
	                    Map map = dataResponse.getData().get(0);
	                    
		            	if(map.get("lastSuccessfulConnectToServerElapsed") != null) {
		            		// The value arrives as a string of elapsed time. It is parsed as a
		            		// long, turned into a Date by DateUtils and stored as epoch
		            		// milliseconds. A non-numeric string throws NumberFormatException,
		            		// which ends in the outer catch.
		            		Manager.setLastSuccessfulConnectToServer(DateUtils.getDateFromElapsed(Long.parseLong((String) map.get("lastSuccessfulConnectToServerElapsed"))).getTime());
		            	}
		            }	                        
	            }
	        }
	        catch(Exception e) {
	            // The URL is logged and the exception rethrown, so the outer catch logs the stack
	            // trace with the URL just above it.
	            Log.p("URL: " + url);
	            
	            throw e;
	        }
        }
        catch(Exception e) {
            Log.e(e);            
        }        
    }    

    private static void setCurrentTime(Store store, String currentTimeMillis, String url) {
    	if(currentTimeMillis != null) {
    		setCurrentTime(store, Long.parseLong(currentTimeMillis), url);
    	}
    }
    
    /**
     * Compares the local clock with a server or master time and queues a warning mail when they
     * drift apart. The larger threshold is tested first. Drift above one hour mails at most every
     * ten minutes; drift above ten minutes and up to one hour mails at most every twenty minutes;
     * smaller drift does nothing. Example: local 12:00 and remote 12:15 give 15 minutes, so the
     * second branch mails if the last such mail was over 20 minutes ago. Without an EmailManager
     * nothing happens, and exceptions are logged, never thrown.
     */
    protected static void setCurrentTime(Store store, long currentTimeMillis, String url) {
		try {
        	EmailManager emailManager = Manager.getEmailManager();
            
            Date now = new Date();

            if(emailManager != null) {            	
                // Math.abs makes the check symmetric, so a local clock ahead of or behind the
                // remote time counts the same. 60L * 60L * 1000L is one hour in milliseconds.
                if(Math.abs(now.getTime() - currentTimeMillis) > (60L * 60L * 1000L)) { 
                    if (emailManager != null && (now.getTime() - StoreClient.lastTimeOffByMoreThanHour) > (10L * 60L * 1000L)) { // Throttle to once every ten minutes.
                    	// The stamp is set before addEmail. A failure while building or queuing
                    	// the mail therefore still starts the throttle window.
                    	StoreClient.lastTimeOffByMoreThanHour = now.getTime();
	                    // The subject uses Manager.getTerminal(). A null terminal here throws
	                    // NullPointerException, which the catch below logs.
	                    emailManager.addEmail("clock@vendor.example", "", "", store.getExtendedName() + ": Time off by more than an hour on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", "Current time: " + now + "\nServer/Master time (URL: " + url + "): " + new Date(currentTimeMillis) + "\n\n");
	                }
                }
                else if(Math.abs(now.getTime() - currentTimeMillis) > (10L * 60L * 1000L)) {                 
                    // Same as the hour branch, but with a twenty-minute window and its own
                    // timestamp. A mail from one threshold does not delay a mail from the other.
                    if (emailManager != null && (now.getTime() - StoreClient.lastTimeOffByMoreThanTenMinutes) > (20L * 60L * 1000L)) { // Throttle to once every twenty minutes.
                    	StoreClient.lastTimeOffByMoreThanTenMinutes = now.getTime();
	                    emailManager.addEmail("clock@vendor.example", "", "", store.getExtendedName() + ": Time off by more than 10 minutes on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", "Current time: " + now + "\nServer/Master time (URL: " + url + "): " + new Date(currentTimeMillis) + "\n\n");
	                }
                }
            }		            
        }
        catch(Exception e) {
            Log.e(e);            
        }        
    }
	
	/**
	 * Delegates to RestClient's no-argument getServerUrl, so the result is the same for any store
	 * passed in.
	 */
	public static String getServerUrl(com.selnoto.Store store) {
		return RestClient.getServerUrl();
	}	

	public static boolean isServerUrl(Store store, String checkUrl) {
		String serverUrl = StoreClient.getServerUrl(store);
		int pos = serverUrl.indexOf("://");
		
		if(pos != -1) {
			serverUrl = serverUrl.substring(pos);
		}
		
		pos = checkUrl.indexOf("://");
		
		return serverUrl.equals(pos == -1 ? checkUrl : checkUrl.substring(pos));		
	}
	
	/**
	 * Returns the store's CUSTOMER_HANDLER_URL parameter. It falls back to the server URL when the
	 * store is null or the parameter is null or empty.
	 */
	public static String getCustomerServerUrl(com.selnoto.Store store) {
		String customerHandlerUrl = "";
		
		if(store != null) {
			customerHandlerUrl = store.getParam("CUSTOMER_HANDLER_URL");
		}
		
		if(customerHandlerUrl == null || customerHandlerUrl.length() == 0) {
			customerHandlerUrl = StoreClient.getServerUrl(store);
		}
		
		return customerHandlerUrl;
	}
	
	/**
	 * Same scheme-insensitive comparison as isServerUrl, but made against the customer handler
	 * URL, which may itself be the server URL.
	 */
	public static boolean isCustomerServerUrl(Store store, String checkUrl) {
		String serverUrl = StoreClient.getCustomerServerUrl(store);
		int pos = serverUrl.indexOf("://");
		
		if(pos != -1) {
			serverUrl = serverUrl.substring(pos);
		}
		
		pos = checkUrl.indexOf("://");
		
		return serverUrl.equals(pos == -1 ? checkUrl : checkUrl.substring(pos));		
	}
	
	/**
	 * Delegates to RestClient's matching overloads.
	 */
	public static String getUrl(Store store) {
		return RestClient.getUrl(store);
	}
	
	public static String getUrl(String hostAddress) {
		return RestClient.getUrl(hostAddress);
	}
	
		
    /**
     * Asks a peer terminal for the store's local open state and copies who opened the store, when,
     * and from which terminal. When url is the server URL nothing is requested. Errors are logged
     * with the URL and rethrown to the caller, unlike getCurrentTime.
     */
    public void getStatus(String url, Store store) throws Exception {    	
    	try {
	        if(!url.equals(RestClient.getServerUrl(store))) {
	            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/store/status", null);
	            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
	            
	            if(responseEventMessage == null) {
	            	throw new RuntimeException("StoreClient.getStatus timeout: " + url);
	            }
	            // Any reply that is not a StoreStatus is an error. A Status supplies its own
	            // message; any other type is serialized into the message.
	            if(!(responseEventMessage.getMappable() instanceof StoreRest.StoreStatus)) {
	                if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
	                	throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
	                }
	                
	            	throw new RuntimeException("StoreClient.getStatus: " + url + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage.getMappable()) + ")");
	            }
	        
	            StoreRest.StoreStatus status = (StoreRest.StoreStatus) responseEventMessage.getMappable();	            
	        	// Open data is copied only when an opener is present, so a closed store leaves the
	        	// local fields untouched rather than clearing them. The user and terminal IDs are
	        	// resolved against the store's own lists. localOpenedFrom must be non-null
	        	// whenever localOpenedBy is, or longValue throws.
	        	if(status.getLocalOpenedBy() != null) {
		            store.setLocalOpenedBy(store.getUser(status.getLocalOpenedBy().longValue()));
		            store.setLocalOpenedOn(status.getLocalOpenedOn());
		            store.setLocalOpenedFrom(store.getTerminal(status.getLocalOpenedFrom().longValue()));
	        	}
	        }    	
    	}
        catch(Exception e) {
            Log.p("URL: " + url);
            
            throw e;
        }    	                
    }
        
	public int getData(String url, Store store) throws Exception {
		return getData(url, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
	}    
	
	public int getData(String url, Store store, int socketReadTimeout) throws Exception {
		return getData(url, store, Configuration.getSocketConnectTimeout(), socketReadTimeout);
	}
	
	public int getData(String url, Store store, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		return 0;
	}

	/**
	 * These overloads fill the missing timeouts from Configuration: the connect timeout and the
	 * store-handler read timeout. They use getSocketStoreHandlerReadTimeout, not the
	 * getSocketReadTimeout used by the other calls in this class.
	 */
	public int getDataRest(String url, String resource, Store store) throws Exception {
		return getDataRest(url, resource, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
	}
	
	public int getDataRest(String url, String resource, Store store, int socketReadTimeout) throws Exception {
		return getDataRest(url, resource, store, Configuration.getSocketConnectTimeout(), socketReadTimeout);
	}
	
	/**
	 * Pulls store changes from url/resource, merges them and returns one of the STORE_ constants.
	 * The body is the store's GetDataInput. A peer is asked over the event connection, using
	 * socketReadTimeout as the message timeout; the server gets a REST PUT. A returned
	 * DataResponse goes through processData, and the store is saved only when that reports
	 * STORE_UPDATED. Failures are logged with the URL and rethrown. The terminal log and command
	 * step after the try runs only when no exception escaped.
	 */
	public int getDataRest(String url, String resource, Store store, int socketConnectTimeout, int socketReadTimeout) throws Exception {		
		int status = STORE_NOT_UPDATED;				
		Date currentTime = new Date();
        StoreRest storeRest = new StoreRest();
        
        if(Manager.getTerminal() != null) {
            store.refreshed(Manager.getTerminal(), currentTime.getTime());
        }

        com.selnoto.rest.internal.StoreRest.GetDataInput getDataInput = storeRest.getDataInput(store);
        
        try {
        	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        	
            DataResponse dataResponse = null;
            
        	// Not the server: send the request through the event connection
        	if(!url.equals(RestClient.getServerUrl(store))) {
        		Log.p("************ getDataRest: selnoto.getTerminal().sendMessage ************");
        		
	            RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/" + resource, getDataInput);
	            
	            // On the event path only the read timeout applies; socketConnectTimeout is used
	            // only by the REST branch.
	            requestEventMessage.setTimeout(socketReadTimeout);
	       
	    		ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);	                		
	            		       		    		 
				// A null reply is treated as a timeout.
				if(responseEventMessage == null) {
					throw new RuntimeException("StoreClient.getDataRest timeout: " + url);
				}
				
				// Unlike getCurrentTime, a Status reply or an unexpected reply here throws without
				// resetting the master terminal endpoint.
				if(responseEventMessage.getMappable() instanceof DataResponse) {	
					dataResponse = (com.selnoto.rest.internal.DataResponse) responseEventMessage.getMappable();
				}
			    else if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
					throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());	                	
			    }
			    else {
			    	throw new RuntimeException("StoreClient.getDataRest: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
			    }
        	}
            else {
                // The REST branch authenticates with basic auth built from the store ID and the
                // device UDID. The connect and read timeouts are passed both to the request
                // builder and to FetchResult.
                FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + resource).timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                		.body(mapper.writeValueAsString(getDataInput))
                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);         
                
                // A failed fetch rethrows its own exception when it carries one; otherwise it
                // throws an Exception with the status message.
                if(!result.getStatus().isSuccess()) {
                    if(result.getStatus().getException() != null) {
                    	throw result.getStatus().getException();
                    }
                    
                    throw new Exception(result.getStatus().getMessage());	                    
                }
                
        		// The JSON reply is parsed to a map and built into a DataResponse by the
        		// store-bound factory, the same type the event path delivers.
        		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 
        		
        		dataResponse = factory.create(DataResponse.class, map);
            }
                        
            if(dataResponse != null) {	
            	// processData appends every object it builds to this list. That lets the loop
            	// below reach the Attendance and AuthRequest objects even after processData has
            	// removed them from the response data.
            	List<Mappable> processed = new ArrayList<Mappable>(); 
            	
            	if(dataResponse.getCurrentTime() != null) {
            		// Each sync also checks clock drift against the sender's time when the reply
            		// carries one.
            		setCurrentTime(store, dataResponse.getCurrentTime().getTime(), url); 
            	}
            	
	        	status = processData(store, dataResponse, url, processed);
	            
	        	if(status == STORE_UPDATED) {     
	                // saveStore receives the response after processData has removed its Attendance
	                // and AuthRequest entries. Those objects are saved one by one through
	                // saveStoreLater below instead.
	                store.saveStore(dataResponse, true);
	                
	                for(Mappable mappable : processed) {
	                	if((mappable instanceof Attendance)
	                	|| (mappable instanceof AuthRequest)) {
	                		Manager.getStoreManager().saveStoreLater(mappable);
	                	}
	                }
	            }
            }
        }
        catch(Exception e) {
            Log.p("URL: " + url);
            
            throw e;
        }
        
        // This step uses Manager's current store, not the store argument, and finds this device
        // through the TERMINAL_ID profile value. A missing or non-numeric value makes parseLong
        // throw NumberFormatException.
        if(Manager.getStore().isLoaded()) {
        	Terminal terminal = Manager.getStore().getTerminal(Long.parseLong(Profile.getInstance().get("TERMINAL_ID")));
	        	        
	        if(terminal != null) {
		        // The flags are checked in priority order, and at most one branch acts per sync: a
		        // single log upload, an upload of all logs, a pending command, then routine log
		        // switching.
		        if(terminal.getRetrieveLog()) {
		        	// The file name is read before the switch, so the upload targets the log that
		        	// was being written until now. The flag is cleared and the terminal saved
		        	// before the upload is queued, so the next sync does not repeat the request.
		        	String filename = com.selnoto.one.Log.getInstance().getFileURL();
					com.selnoto.one.Log.switchSystemLogs(); 
					
					terminal.setRetrieveLog(false);
					
					Manager.getStoreManager().saveStoreLater(terminal);	
	
					uploadFile(store, terminal, filename, StoreClient.TYPE_LOG);
		        }
		        else if(terminal.getRetrieveAllLogs()) {
		        	FileSystemStorage fs = FileSystemStorage.getInstance();
			        
					// Here the switch comes first and the name is read afterwards. filename is
					// therefore the new active log, which the loop below leaves out while queuing
					// every older system log in the app home directory.
					com.selnoto.one.Log.switchSystemLogs(); 
					
					String filename = com.selnoto.one.Log.getInstance().getFileURL();
					terminal.setRetrieveAllLogs(false);
					
					Manager.getStoreManager().saveStoreLater(terminal);
					
		            String[] files = fs.listFiles(fs.getAppHomePath());		            
		            
		            if(files != null) {
		            	for(String file : files) {
		            		// A file is uploaded only if it has the system log prefix and
		            		// extension and is not the active log.
		            		if(!file.equals(filename) && file.startsWith(com.selnoto.one.Log.systemLogPrefix) && file.endsWith(com.selnoto.one.Log.systemLogExtension)) {			            
								uploadFile(store, terminal, file, StoreClient.TYPE_LOG);
		            		}
		            	}
		            }				
		        }	        
		        else if(terminal.getCommand() != null && terminal.getCommand().length() > 0) {		        	
	        		// The command is cleared only when processCommand reports success. Otherwise
	        		// it stays on the terminal and is tried again on the next sync.
	        		if(Terminal.processCommand(store, terminal, terminal.getCommand())) {	        			
	        			String command = terminal.getCommand();		        			
	        			
	        			terminal.setCommand(null);
	        			
	        			// The match is by prefix, so commands that carry arguments after these
	        			// names also skip the save.
	        			if(command.startsWith(TerminalCommand.DELETE_STORE) || command.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE)) {
	        				// The store is being deleted, so the terminal is not saved
	        			}
	        			else {
	        				Manager.getStoreManager().saveStoreLater(terminal);
	        			}
	        		}
		        }
		        else {
		        	// Routine rotation switches logs once per new weekday from 05:00, or earlier
		        	// whenever the latest log size exceeds 20480000. Example: last switch on
		        	// Monday (2); a Tuesday (3) sync at 06:00 gives |3 - 2| = 1 and switches,
		        	// while one at 04:00 waits. Saturday (7) to Sunday (1) gives 6, which also
		        	// counts.
		        	Calendar calendar = Calendar.getInstance();
			                    
			        int day = calendar.get(Calendar.DAY_OF_WEEK);
			        
			        if(lastDayLogRefresh == 0) {
			        	lastDayLogRefresh = day;
			        }
			        else if(Math.abs(day - lastDayLogRefresh) >= 1 && calendar.get(Calendar.HOUR_OF_DAY) >= 5) {
			        	lastDayLogRefresh = day;
			        
			        	com.selnoto.one.Log.switchSystemLogs();
			        }
			        else if(com.selnoto.one.Log.getLatestLogSize() > 20480000L) {
			            Log.p("getDataRest max log size reached: " + com.selnoto.one.Log.getLatestLogSize());
			            		        			        	
			        	com.selnoto.one.Log.switchSystemLogs();
			        }
		        }	        
	        }
        }    
        
        return status;
    }    
    
	/**
	 * Merges a DataResponse into the store and returns a STORE_ constant. Data is applied only
	 * when the response is at least as new as the store. The date is checked again inside
	 * synchronized(store), so once one sync has advanced the date, a concurrent sync with an older
	 * response skips its data. Each object is built through the factory with the source URL
	 * attached, collected in processed, and dispatched to parameter, menu or store change events.
	 * On every normal return the minimum-version check runs and pending changes are cleared.
	 */
	public static int processData(Store store, DataResponse dataResponse, String url, List<Mappable> processed) throws Exception {
		int status = STORE_NOT_UPDATED;
    	MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    	        	
    	// Equal dates still apply, so a response with the same date as the store is processed
    	// again rather than skipped.
    	if(store.getStoreDateUpdated().getTime() <= dataResponse.getDateUpdated().getTime()) {            	
        	if(!dataResponse.getData().isEmpty()) {
        		synchronized(store) {  
        			if(store.getStoreDateUpdated().getTime() <= dataResponse.getDateUpdated().getTime()) { // Check again now that the store is locked
    		    		boolean fireStoreChange = false;
    		    		
    		    		List<Integer> removableIndexes = new ArrayList<Integer>();
    		    		
    		            int index = -1;
    		            
    		            for(Object object : dataResponse.getData()) {
    		            	// index follows the position in the data list so matching entries can
    		            	// be removed after the loop. status becomes UPDATED as soon as the
    		            	// first element is seen.
    		            	index++; 
    		                status = STORE_UPDATED;
    		                
    		                Map map = (Map) object;
    		                
    		                // Each map is tagged with the source URL under "@url" before the
    		                // factory builds the object from it.
    		                factory.put(map, "@url", url);
    		                    	
    		                Mappable mappable = factory.create(Mappable.class, map);		                  		                
    		                
    		                processed.add(mappable);
    		                
    		            	// A Store object means the store parameters changed, so their date is
    		            	// set to the response date and listeners are told. A Terminal object
    		            	// gets the same date, but listeners are told only when it is this
    		            	// device's terminal.
    		            	if(mappable instanceof com.selnoto.Store) {
    		            		store.setParamDateUpdated(dataResponse.getDateUpdated());
    		            		store.fireParamsChange();
    		            	}
    		            	else if(mappable instanceof com.selnoto.Terminal) {
    		            		((Terminal) mappable).setParamDateUpdated(dataResponse.getDateUpdated());
    		            		
    		            		// Manager.getTerminal() must be non-null here; otherwise this
    		            		// comparison throws and the whole merge stops.
    		            		if(Manager.getTerminal().getId() == ((Terminal) mappable).getId()) {
    		            			store.fireParamsChange();
    		            		}
    		            	}
    		                else {                        
        		                boolean remove = false;
        		                
    		                	// Attendance and AuthRequest entries are marked for removal from
    		                	// the response data; getDataRest persists them separately through
    		                	// the processed list.
    		                	if(mappable instanceof Attendance || mappable instanceof AuthRequest) {    		                	
    		                		remove = true;
    		                	}
    		                	
    		                	if(remove) {
    		                		removableIndexes.add(index);
    		                	}
    		                }
    		                
    		                // UI events fire only when a UI manager exists. A Menu, Section or
    		                // Item fires a menu change right away, once per object. Any other type
    		                // sets a flag, so a single store change fires after the loop.
    		                if(Manager.getUIManager() != null) {
    		                	if(mappable instanceof com.selnoto.Menu
    		                	|| mappable instanceof com.selnoto.Section
    		                	|| mappable instanceof Item) {     		                		
    		                		Mappable change = mappable;
    		                	
    			                	// An Item is mapped to its section within its menu. If the
    			                	// menu is found but has no section for the item, change
    			                	// becomes null and no event fires. If no menu is found, the
    			                	// Item itself stays the change and the event still fires.
    			                	if(change instanceof Item) {
    			                		Menu menu = (Menu) store.getMenu((Item) change); 

    			                		if(menu != null) {
    			                			change = menu.getSection((Item) change);
    			                		}
    			                	}
    			                	
    			                	if(change != null) {
    			                		Manager.getUIManager().fireMenuChange();
    			                	}
    		                	}
    		                	else {		                		
    		                		fireStoreChange = true;
    		                	}
    		                }

    		                // The updated flag is read before the response date is set and written
    		                // back afterwards, so the date stamp leaves the object's updated state
    		                // as it was.
    		                if(mappable != null && mappable instanceof SerializableAdapter) {
                        		boolean wasUpdated = ((SerializableAdapter) mappable).isUpdated();
                        		
		                    	((SerializableAdapter) mappable).setDateUpdated(dataResponse.getDateUpdated());
		                    	((SerializableAdapter) mappable).setUpdated(wasUpdated);
                    		}                    		
    		            }
    		            
    		            // Indexes are removed from last to first so earlier indexes stay valid.
    		            // With [1, 3], removing 3 and then 1 deletes the right two entries, while
    		            // ascending order would shift the second. intValue() selects remove(int),
    		            // which removes by position, rather than remove(Object).
    		            ListIterator<Integer> listIterator = removableIndexes.listIterator(removableIndexes.size());

    		            while(listIterator.hasPrevious()) {	              
                            dataResponse.getData().remove(listIterator.previous().intValue());
                        }       		            
    		            
    		            if(fireStoreChange) {
    		            	Manager.getUIManager().fireStoreChange();
    		            }
    		                			            
    		            // Failures in combo completion or cleanup are caught so the store date
    		            // still advances. When an EmailManager and a terminal are available, a
    		            // mail with the exception is queued.
    		            try {
    		            	store.completeComboGroups();
            	            store.completeComboItems();
    		            
    		            	cleanupComboGroups(store);
    		            }
    		            catch(Exception e) {
    		    	        EmailManager emailManager = Manager.getEmailManager();
    		    	            		    	        
    		    	        if(emailManager != null) {
    		    	        	Terminal terminal = Manager.getTerminal();
    		    	            
    		    	            if(terminal != null) {	            
    		    	                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": MenuClient (completeComboGroups, completeComboItems) failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
    		    	        	}
    		    	        }
    		            }
    		            		            
    		            Log.p("forceStoreDateUpdated: " + dataResponse.getDateUpdated());
    		            
    		            // The store date is forced to the response date only after all objects are
    		            // applied, so the next processData compares against this date.
    		            store.forceStoreDateUpdated(dataResponse.getDateUpdated());            
    		                		
    		            store.checkStatus();	                
    		        }
        		}
            }	            	       
        }
        else if(store.getStoreDateUpdated().getTime() > dataResponse.getDateUpdated().getTime()) {
            status = STORE_LOCAL_NEWER;            
        }
                	            	
    	// This check runs for every status, including LOCAL_NEWER and empty data.
    	if(dataResponse.getMinimumVersion() != null) {
        	FormManager.checkTerminalUpgradeRequired(store, dataResponse.getMinimumVersion());
        }	        	
    		            
    	// Pending changes are cleared even when nothing was applied.
    	store.setStoreChangesPending(false);
    		            
        return status;
	}
    
    /**
     * Deletes every combo group whose serializer reports it as deletable, first removing its items
     * from the store. A failed delete is ignored, and the loop continues with the next group.
     */
    protected static void cleanupComboGroups(Store store) {
        // Copy first so combo groups can be deleted while iterating
        Vector removableComboGroups = new Vector();
        
        
        for(Enumeration comboGroupsEnum = store.getComboGroups(); comboGroupsEnum.hasMoreElements();) {
        	Object comboGroup = comboGroupsEnum.nextElement();

        	removableComboGroups.addElement(comboGroup);
        }         
        
        Enumeration removableComboGroupsEnum = removableComboGroups.elements();

        while(removableComboGroupsEnum.hasMoreElements()) {                    
        	ComboGroup comboGroup = (ComboGroup) removableComboGroupsEnum.nextElement();

            if(comboGroup.getSerializer(Factory.getInstance()).isDeletable()) {
            	// Items are detached before the group is deleted, so if the delete then fails, the
            	// items stay removed.
            	Store.removeItems(comboGroup);
            	
            	try {
            		comboGroup.getSerializer(Factory.getInstance()).delete();
            	}
            	catch(Exception e) {
            	}
            }
        }         
        		
	}	
	
    /**
     * Asks whether the store is open. The server is queried by REST with the store ID in the path;
     * a peer is asked over the event connection. Errors throw on both paths.
     */
    public boolean isOpen(String url, Store store) throws Exception {	
        FetchResult result = null;
        
        boolean opened = false;
                
        if(url.equals(RestClient.getServerUrl(store))) {
        	int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        	int socketReadTimeout = Configuration.getSocketReadTimeout();

        	result = FetchResult.fetchAsString(Rest.get(url + "/store/" + store.getId() + "/isOpen").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
                
	        // A failed fetch rethrows its own exception when it carries one; otherwise it throws
	        // an Exception with the status message. Most REST calls below follow the same pattern.
	        if(!result.getStatus().isSuccess()) {
	            if(result.getStatus().getException() != null) {
	            	throw result.getStatus().getException();
	            }
	            
	            throw new Exception(result.getStatus().getMessage());	                    
	        }
	
	        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
	        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
	        
	        // factory.getBoolean reads the "value" field of the parsed JSON map.
	        opened = factory.getBoolean(map, "value");
        }
        else {
            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/store/isOpen", null);    		    		
            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
            
            if(responseEventMessage == null) {
            	throw new RuntimeException("StoreClient.isOpen: " + url);
            }
            
            if(!(responseEventMessage.getMappable() instanceof MappableMap)) {
                if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
                	throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
                }
                
                throw new RuntimeException("StoreClient.isOpen: " + url + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage.getMappable()) + ")");
            }
            
            // The peer's MappableMap holds "value" as a string, so it is parsed. A missing value,
            // or any text other than true ignoring case, gives false.
            opened = Boolean.parseBoolean((String) ((MappableMap) responseEventMessage.getMappable()).getMap().get("value"));
        }
        
        return opened;
    }     
    
    /**
     * Sends an open-store request to url/store/{id}/open with the opener, terminal, date, card
     * discount rates and exchange rates. Problems reported in the response are not thrown. The
     * caller's status is passed to FetchResult and checked afterwards, and the method returns true
     * only when it reports success, so callers read that status for the reason of a failure.
     */
    public boolean open(String url, Store store, User user, Terminal terminal, Date date, long creditCardDiscountRate, long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates, com.selnoto.util.Status status) throws Exception {         
        boolean opened = false;                
        
    	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();	        	        	        
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

        com.selnoto.rest.internal.StoreRest.OpenStore openStore = new com.selnoto.rest.internal.StoreRest.OpenStore();
        
        openStore.setUser(user.getId());
        openStore.setTerminal(terminal.getId());
        openStore.setDate(date);
        openStore.setCreditCardDiscountRate(creditCardDiscountRate);
        openStore.setOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        openStore.setDebitCardDiscountRate(debitCardDiscountRate);
        openStore.setExchangeRates(exchangeRates);
 	        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        // The body is the OpenStore written through the store factory with false as its second
        // argument, then serialized to JSON.
        FetchResult.fetchAsString(Rest.put(url + "/store/" + store.getId() + "/open").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
        		.body(mapper.writeValueAsString(openStore.write(factory, false)))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout, status);         
            
        if(status.isSuccess()) {
            opened = true;
        }
        
        return opened;
    }

    /**
     * Works like open: the caller's status decides the result. On success the closing date is read
     * from the "value" field; otherwise null is returned, so a null return means the close was not
     * confirmed.
     */
    public Date close(String url, Store store, User user, Terminal terminal, String closingMessage, com.selnoto.util.Status status) throws Exception {
    	Date closed = null;                
        
    	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();	        	        	        
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

        com.selnoto.rest.internal.StoreRest.CloseStore closeStore = new com.selnoto.rest.internal.StoreRest.CloseStore();
        
        closeStore.setUser(user.getId());
        closeStore.setTerminal(terminal.getId());
        closeStore.setClosingMessage(closingMessage);
        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        Map<String, Object> map;  
        
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/store/" + store.getId() + "/close").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
        		.body(mapper.writeValueAsString(closeStore.write(factory, false)))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout, status);         
            
        if(status.isSuccess()) {
	        map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
	        closed = factory.getDate(map, "value");        	
        }
        
        return closed;
    }    
    
    /**
     * Posts a clock-in to the server URL while holding the store's attendance lock, so clock-ins
     * and clock-outs from this class run one at a time per store. On success the reply is read
     * back into the same Attendance object. A failure carrying an exception throws it; a failure
     * without one is returned as the status for the caller to inspect.
     */
    public Status clockIn(String url, Store store, Attendance attendance) throws Exception {
    	synchronized(store.getAttendanceLock()) {
			AttendanceRest.ClockInData clockInData = new AttendanceRest.ClockInData(attendance);
			
	    	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
	    	
	        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
	        int socketReadTimeout = Configuration.getSocketReadTimeout();
	        
	        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockIn").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(clockInData))
	                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
	        
			if(result.getStatus().isSuccess()) { 
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				
		        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
		                    
		        attendance.read(factory, map);	
			}
			else if(result.getStatus().getException() != null) {
				throw result.getStatus().getException();
			}
	        
	        return result.getStatus();
    	}
    }
    
    /**
     * Same pattern as clockIn, with the clock-out date, cash and non-cash tips, tip-out and
     * delivery charges. The initial new Status is replaced by the fetch status before it is
     * returned.
     */
    public Status clockOut(String url, Store store, Attendance attendance, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) throws Exception {
    	Status status = new Status();
    	
    	synchronized(store.getAttendanceLock()) {
    		AttendanceRest.ClockOutData clockOutData = new AttendanceRest.ClockOutData(attendance, date, cashTips, nonCashTips, tipOut, deliveryCharges);

    		ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
	    	
	        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
	        int socketReadTimeout = Configuration.getSocketReadTimeout();
	        
	        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockOut").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(clockOutData))
	                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
	        
			if(result.getStatus().isSuccess()) { 
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				
		        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
		                    
		        attendance.read(factory, map);	
			}
			else if(result.getStatus().getException() != null) {
				throw result.getStatus().getException();
			}
			
			status = result.getStatus();
    	}
        
        return status;
    }

    /**
     * Posts a mail, with an optional body URL, to the server's /store/mail. Any error status
     * throws, using its exception when present and its message otherwise.
     */
    public void sendMail(Store store, String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) throws Exception {
        com.selnoto.rest.internal.StoreRest.Mail mail = new com.selnoto.rest.internal.StoreRest.Mail();
    	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
     	
        mail.setFrom(from);
    	mail.setTo(to);
    	mail.setCc(cc);
    	mail.setBcc(bcc);
    	mail.setSubject(subject);
    	mail.setBody(body);
    	mail.setBodyUrl(bodyUrl);
    	
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(mail))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
        
        if(result.getStatus().isError()) {        	
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage()); 
        }
    }   

    /**
     * Attachment variant. Its argument order differs from the other overload: from comes second
     * here and last there, so switching between the overloads means reordering the call's
     * arguments.
     */
    public void sendMail(Store store, String from, String to, String cc, String bcc, String subject, String body, ArrayList<Map<String, byte[]>> files) throws Exception {
        com.selnoto.rest.internal.StoreRest.Mail mail = new com.selnoto.rest.internal.StoreRest.Mail();
    	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
     	
        mail.setFrom(from);
    	mail.setTo(to);
    	mail.setCc(cc);
    	mail.setBcc(bcc);
    	mail.setSubject(subject);
    	mail.setBody(body);
    	mail.setFiles(files);

        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(mail))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
        
        if(result.getStatus().isError()) {        	
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage()); 
        }
    }   
    
    /**
     * Records a no-sale drawer opening at url/cashDrawer/noSale, with forcedBy allowed to be null.
     * The result comes from the server's "value" field, and any failure throws instead of
     * returning false.
     */
    public boolean writeNoSale(String url, long user, Long forcedBy, Date date, long terminal, long cashDrawer) throws Exception {
        Store store = Manager.getStore();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        boolean written;
        Map map = new HashMap();
        
        factory.put(map, "user", user);
        factory.put(map, "forcedBy", forcedBy);
        factory.put(map, "date", date);        
        factory.put(map, "terminal", terminal);
        factory.put(map, "cashDrawer", cashDrawer);
        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/cashDrawer/noSale").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(map))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isSuccess()) {    	        
        	Map<String, Object> map1 = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
	        
        	written = factory.getBoolean(map1, "value");
        }
        else {
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage());
        }
        
        return written;
    }
    
    // TODO Get rid of boolean
    public boolean writeTerminal(Terminal terminal) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
 
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.put(RestClient.getServerUrl(store) + "/terminal").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(terminal.write(factory, false)))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isError()) {   
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage());
        }
        
        return true;
    }
    
    /**
     * Sends petty cash to url/cashInOut/pettyCash, using Manager's current store for auth. It
     * returns true on success and throws on failure.
     */
    public boolean writePettyCash(String url, CashInOutPettyCash cashInOutPettyCash) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        boolean written = false;
 
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();

        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/cashInOut/pettyCash").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(cashInOutPettyCash))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isSuccess()) {    	        
        	written = true;
        }
        else {
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage());
        }
        
        return written;
    }    

    // TODO Consider eliminating this method
    public boolean writeSafeDepositWithdrawal(String url, Store store, Safe safe, com.selnoto.Safe.DepositWithdrawal depositWithdrawal) throws Exception {
        boolean depositWithdrawalWritten; 
        
        synchronized(store.getSafeLock()) {
        	MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            boolean wroteDepositWithdrawal = false;
            
            int socketConnectTimeout = Configuration.getSocketConnectTimeout();
            int socketReadTimeout = Configuration.getSocketReadTimeout();
            
            FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/safe/" + safe.getId() + "/depositWithdrawal").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
            		.body(mapper.writeValueAsString(depositWithdrawal))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
            
            if(result.getStatus().isSuccess()) {	                
                Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                	                
                depositWithdrawal.read(factory, map);
		                
                if(!safe.hasNewDepositWithdrawals()) {
                	safe.resetUpdated();
                }
                
                wroteDepositWithdrawal = true;
            }
            else {
                if(result.getStatus().getException() != null) {
                	throw result.getStatus().getException();
                }
                
                throw new Exception(result.getStatus().getMessage());
            }	                    
            
            depositWithdrawalWritten = wroteDepositWithdrawal;
    	}
    	
        return depositWithdrawalWritten;
    }				
							     
    public boolean writeMessageRead(String url, Store store, Message message, User user) throws Exception {      
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        boolean written = false;
        // The read is credited to the terminal recorded on the message for this user, or to this
        // device's terminal when none is recorded.
        MessageRest.MessageRead messageRead = new MessageRest.MessageRead();
        Terminal terminal = (Terminal) message.getTerminalRead(user);
        Date date = message.getDateRead(user);
        
        messageRead.setId(message.getId());
        messageRead.setUser(user.getId());
        messageRead.setTerminal(terminal == null ? Manager.getTerminal().getId() : terminal.getId());
        messageRead.setDate(date);
        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/message/" + message.getId() + "/read").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(messageRead))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isSuccess()) {    	        
        	written = true;
        }
        else {
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage());
        }
        
        return written;
    }
    
    /**
     * Requests cash-in-out data from a peer over the event connection. This check uses startsWith
     * rather than equals, so a URL that begins with the server URL sends nothing and returns
     * false. true means a reply arrived and passed the checks; its content is not kept here.
     */
    protected boolean getCashInOut(String url, Store store) throws Exception {
        boolean processed = false;
                
        if(!url.startsWith(RestClient.getServerUrl(store))) {
	        RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/cashInOut", null);
	        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
	        
	        if(responseEventMessage == null) {
	        	throw new RuntimeException("StoreClient.getCashInOut timeout: " + url);
	        }
	        
	        // The type check runs only when getMappables() is non-null, so a reply without a
	        // mappables list counts as processed.
	        if(responseEventMessage.getMappables() != null && !(responseEventMessage.getMappable() instanceof CashInOut)) {
		        if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
		        	throw new Exception(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
		        }        
		        
	            throw new RuntimeException("StoreClient.getCashInOut: " + url + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage.getMappable()) + ")");
		    }
        	
			processed = true;
        }

        return processed;
    }   
    
    /**
     * Posts the ID, user, optional cash drawer, cash-in date and cash-out date of cashInOut to
     * url/cashInOut. It returns a new CashInOut built from the reply, and the passed object is not
     * modified. getUser() must be non-null; a null cash drawer is left out of the input.
     */
    protected CashInOut getCashInOut(String url, Store store, CashInOut cashInOut) throws Exception {		
		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        
		CashInOutRest.CashInOutInput cashInOutInput = new CashInOutRest.CashInOutInput();
		
		cashInOutInput.setId(cashInOut.getId());
		cashInOutInput.setUser(cashInOut.getUser().getId());
		
		if(cashInOut.getCashDrawer() != null) {	
			cashInOutInput.setCashDrawer(cashInOut.getCashDrawer().getId());
		}
		
		cashInOutInput.setCashInDate(cashInOut.getCashInDate());
		cashInOutInput.setCashOutDate(cashInOut.getCashOutDate());
		
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.post(url + "/cashInOut").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(cashInOutInput))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
        
        if(result.getStatus().isSuccess()) {
        	cashInOut = factory.create(CashInOut.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
        } 
        else {
        	if(result.getStatus().getException() != null) {
        		throw result.getStatus().getException();
        	}

        	throw new Exception(result.getStatus().getMessage());
        }
    	
    	return cashInOut;
    }
    
    /**
     * Follows the same event-path pattern as getCashInOut for petty cash: false when url starts
     * with the server URL, true once a reply arrives and passes the check.
     */
    protected boolean getPettyCash(String url, Store store) throws Exception {
        boolean processed = false;
                
        if(!url.startsWith(RestClient.getServerUrl(store))) {
	        RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/cashInOut/pettyCash", null);
	        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
	        
	        if(responseEventMessage == null) {
	        	throw new RuntimeException("StoreClient.getPettyCash timeout: " + url);
	        }
	        
	        // Only a non-null mappables value that is not an ArrayList is rejected; a null list
	        // passes.
	        if(responseEventMessage.getMappables() != null && !(responseEventMessage.getMappables() instanceof ArrayList)) {
	            throw new RuntimeException("StoreClient.getPettyCash: " + url + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(responseEventMessage.getMappable()) + ")");
		    }
        	
			processed = true;
        }

        return processed;
    }   
    
    // TODO Consider using this method everywhere where one authrequest is sent
    protected boolean getAuthRequests(String url, Store store) throws Exception {    	
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        
        boolean processed = false;  
        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
                
        FetchResult result = FetchResult.fetchAsString(Rest.post(url + "/authRequest").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isSuccess()) {    	        
        	Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
        	
        	// A missing "root" leaves processed false without raising an error.
        	if(map.get("root") != null) {
        		ArrayList<Map> list = (ArrayList) map.get("root");
        		        			
        		for(Map m : list) {
	        		AuthRequest authRequest = factory.create(AuthRequest.class, m);

	        		Manager.getStoreManager().saveStoreLater(authRequest);

	    	        processed = true;
        		}
        	}
        }
        else {
            if(result.getStatus().getException() != null) {
            	throw result.getStatus().getException();
            }
            
            throw new Exception(result.getStatus().getMessage());
        }
        	                		
		return processed;    	
    }    
    
    // TODO Review use, maybe refactor
    public boolean isLoggedIn(String url) throws Exception {
        boolean isLoggedIn = false;
        
        RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/store/loggedIn", null);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
        
        if(responseEventMessage != null) {
        	if(responseEventMessage.getMappable() instanceof MappableMap) {
	            isLoggedIn = Boolean.parseBoolean((String) ((MappableMap) responseEventMessage.getMappable()).getMap().get("value"));
        	}
	        else if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
	        	throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
	        }
	        else {	        	
	        	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

	        	throw new RuntimeException("StoreClient.isLoggedIn: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
	        }
        }
        else {
        	throw new RuntimeException("StoreClient.isLoggedIn timeout: " + url);
        }
        
        return isLoggedIn;
    }    
    
    /**
     * Per-user form of the check above: the user's ID is appended to the path and included in the
     * error messages.
     */
    public boolean isLoggedIn(String url, User user) throws Exception {
        boolean isLoggedIn = false;
        
        RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/store/loggedIn/" + user.getId(), null);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
        
        if(responseEventMessage != null) {
        	if(responseEventMessage.getMappable() instanceof MappableMap) {
	            isLoggedIn = Boolean.parseBoolean((String) ((MappableMap) responseEventMessage.getMappable()).getMap().get("value"));
        	}
	        else if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
	        	throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
	        }
	        else {	        	
	        	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

	        	throw new RuntimeException("StoreClient.isLoggedIn (" + user.getId() + "): " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
	        }
        }
        else {
        	throw new RuntimeException("StoreClient.isLoggedIn (" + user.getId() + ") timeout: " + url);
        }
        
        return isLoggedIn;
    }
    
    /**
     * Handles the reply like isLoggedIn, but the request is a PUT to url/store/clockedIn/{userId}.
     */
    public boolean isClockedIn(String url, Store store, User user) throws Exception {
        boolean isClockedIn = false;
        
        RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/store/clockedIn/" + user.getId(), null);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
        
        if(responseEventMessage != null) {
        	if(responseEventMessage.getMappable() instanceof MappableMap) {
	            isClockedIn = Boolean.parseBoolean((String) ((MappableMap) responseEventMessage.getMappable()).getMap().get("value"));
        	}
	        else if(responseEventMessage.getMappable() instanceof com.selnoto.util.Status) {
	        	throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
	        }
	        else {	        	
	        	ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

	        	throw new RuntimeException("StoreClient.isClockedIn (" + user.getId() + "): " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
	        }
        }
        else {
        	throw new RuntimeException("StoreClient.isClockedIn (" + user.getId() + ") timeout: " + url);
        }
        
        return isClockedIn;
    }    
    
    protected boolean getAttendance(String url, Store store) throws Exception {
        return true;
    } 
    
    protected Attendance getAttendance(String url, Store store, User user) throws Exception {
    	Attendance attendance = null;
    	
    	return attendance;
    }
    
    public boolean hasCashInOutsPending(String url) throws MalformedURLException, IOException {
        boolean hasOpen = false;
        
        return hasOpen;
    }
			
    /**
     * Reports a processed command to url/terminal/{id}/processedCommand. Unlike most calls here, a
     * failure does not throw; it just returns false.
     */
    public boolean processedTerminalCommand(String url, Store store, Terminal terminal) throws Exception {
    	boolean processed = false; 
    	
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.get(url + "/terminal/" + terminal.getId() + "/processedCommand").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 
        
        if(result.getStatus().isSuccess()) {
        	processed = true;	        
        }
    	
    	return processed;    	
    }
    
    /**
     * Fetches key store manager data from the server URL. It returns the object built from the
     * reply, or throws the fetch exception or else its message.
     */
    public com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords getKeyStoreManagerData(Store store) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/keyStoreManagerData").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 

        if(result.getStatus().isSuccess()) {
    		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 

        	return factory.create(com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords.class, map);
        }
        
        if(result.getStatus().getException() != null) {
        	throw result.getStatus().getException();
        }

        throw new Exception(result.getStatus().getMessage());
    }  
    
    /**
     * The payment queries below all go to StoreClient's server URL. Each follows the
     * return-or-throw pattern of getKeyStoreManagerData; this one selects references by payment
     * type.
     */
    public com.selnoto.rest.internal.StoreRest.PaymentRefs getPaymentRefs(String url, Store store, int type) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();

        FetchResult result = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/type/" + type).timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 
        
        if(result.getStatus().isSuccess()) {
    		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 

        	return factory.create(com.selnoto.rest.internal.StoreRest.PaymentRefs.class, map);
        }
        
        if(result.getStatus().getException() != null) {
        	throw result.getStatus().getException();
        }

        throw new Exception(result.getStatus().getMessage());
    }     	
	
    /**
     * Fetches the payment references for one payment terminal, identified by its ID.
     */
    public com.selnoto.rest.internal.StoreRest.PaymentRefs getPaymentRefs(String url, Store store, PaymentTerminal paymentTerminal) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();

        FetchResult result = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + paymentTerminal.getId()).timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 
        
        if(result.getStatus().isSuccess()) {
    		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 

        	return factory.create(com.selnoto.rest.internal.StoreRest.PaymentRefs.class, map);
        }
        
        if(result.getStatus().getException() != null) {
        	throw result.getStatus().getException();
        }

        throw new Exception(result.getStatus().getMessage());
    } 
    
    /**
     * Fetches the settled references for one payment terminal from the /settled subpath.
     */
    public com.selnoto.rest.internal.StoreRest.PaymentRefs getSettledPaymentRefs(String url, Store store, PaymentTerminal paymentTerminal) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();

        FetchResult result = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + paymentTerminal.getId() + "/settled").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 
        
        if(result.getStatus().isSuccess()) {
    		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 

        	return factory.create(com.selnoto.rest.internal.StoreRest.PaymentRefs.class, map);
        }
        
        if(result.getStatus().getException() != null) {
        	throw result.getStatus().getException();
        }

        throw new Exception(result.getStatus().getMessage());
    } 

    /**
     * Fetches payment totals for one payment type.
     */
    public com.selnoto.rest.internal.StoreRest.PaymentTotals getPaymentTotals(String url, Store store, int paymentType) throws Exception {
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();

        FetchResult result = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentTotals/type/" + paymentType).timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout); 
        
        if(result.getStatus().isSuccess()) {
    		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    		Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 

        	return factory.create(com.selnoto.rest.internal.StoreRest.PaymentTotals.class, map);
        }
        
        if(result.getStatus().getException() != null) {
        	throw result.getStatus().getException();
        }

        throw new Exception(result.getStatus().getMessage());
    }     	

	/**
	 * Posts an enable or disable of a terminal to the server's /terminal. User and date are sent
	 * only when non-null, and any error status throws.
	 */
	public void setTerminalEnabledOnServer(Store store, Terminal terminal, User user, Date date, boolean enabled) throws Exception {	        	        	        
	    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
	
	    TerminalRest.TerminalEnableData terminalEnableData = new TerminalRest.TerminalEnableData();
        
	    terminalEnableData.setTerminal(terminal.getId());
        
	    if(user != null) {	    	
	        terminalEnableData.setUser(user.getId());
	    }
	    
	    if(date != null) {	    
	        terminalEnableData.setDate(date);
	    }
		
	    terminalEnableData.setEnabled(enabled);
	    
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/terminal").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(terminalEnableData))
    		.basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);      
    	            
	    if(result.getStatus().isError()) {        	
	        if(result.getStatus().getException() != null) {
	        	throw result.getStatus().getException();
	        }
	        
	        throw new Exception(result.getStatus().getMessage());
	    }	    
	}
    	
	/**
	 * Tells destinationTerminal to enable or disable terminal, addressing it by its network name.
	 * Here user and date must be non-null. Enabling opens a one-shot TerminalEnableEventSocket
	 * that sends the request on connect and then closes, so no reply is awaited and send errors
	 * are only logged. Disabling goes through the regular event connection and waits for a reply.
	 * It accepts only a Status and throws on a null reply, any other type, or an error status.
	 */
	public void setTerminalEnabled(Terminal destinationTerminal, Store store, Terminal terminal, User user, Date date, boolean enabled) throws Exception {
	    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
		String url = StoreClient.getUrl(destinationTerminal.getNetworkName());

	    TerminalRest.TerminalEnableData terminalEnableData = new TerminalRest.TerminalEnableData();

	    terminalEnableData.setTerminal(terminal.getId());
        terminalEnableData.setUser(user.getId());
        terminalEnableData.setDate(date);
		terminalEnableData.setEnabled(enabled);

        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/terminal", terminalEnableData);

        Log.p("POST: " + url + "/terminal");
        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(terminalEnableData));
        
        // On the enable path the message is stamped by hand with the source terminal ID, its host,
        // the current date and a timeout of 100 before the socket connects.
        if(enabled) {
	        requestEventMessage.setSourceId(terminal.getId());
	        requestEventMessage.setHostAddress(terminal.getNetworkName());
	        requestEventMessage.setDate(new Date());
	        requestEventMessage.setTimeout(100);
	        
        	TerminalEnableEventSocket eventSocket = new TerminalEnableEventSocket(destinationTerminal, requestEventMessage);
        	
        	eventSocket.connect(Configuration.getSocketConnectTimeout());
        }
		else {			
			// The returned endpoint is discarded; the call is made for its effect on the
			// destination before the message is sent.
			destinationTerminal.getEventClientEndPoint(true);
		
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
	        
	        if(responseEventMessage == null) {
	        	throw new RuntimeException("StoreClient.setTerminalEnabled: " + url);
	        }
	        
	        // Only a Status is an accepted reply; a success Status ends the call quietly.
	        if(!(responseEventMessage.getMappable() instanceof com.selnoto.util.Status)) {                
	        	throw new RuntimeException("StoreClient.setTerminalEnabled: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
	        }
	        
	        com.selnoto.util.Status status = (com.selnoto.util.Status) responseEventMessage.getMappable();
	        
		    if(status.isError()) {        	
		        throw new RuntimeException(((com.selnoto.util.Status) responseEventMessage.getMappable()).getMessage());
		    }
		}    	
	}
	
	/**
	 * Queues an upload with deleteFile false and returns at once.
	 */
	public void uploadFile(com.selnoto.Store store, Terminal terminal, String filename, int type) {
		uploadFile(store, terminal, filename, type, false);
	}
	
	/**
	 * The log line is written on the caller's thread. The UploadFile task runs later on the
	 * executor, one at a time with other uploads.
	 */
	public void uploadFile(com.selnoto.Store store, Terminal terminal, String filename, int type, boolean deleteFile) {
		Log.p("uploadFile: " + filename);

        executor.execute(new UploadFile(store, terminal, filename, type, deleteFile));		
	}  
		
	/**
	 * Posts the report request to the server and returns the reply's "root" list copied into a new
	 * ArrayList. A missing root makes the copy throw NullPointerException.
	 */
	public ArrayList<String> getReport(Store store, com.selnoto.rest.internal.StoreRest.Report report) throws Exception {		
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/report").timeout(socketConnectTimeout).readTimeout(socketReadTimeout).body(mapper.writeValueAsString(report))
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);        
        
        ArrayList<String> text = null;

        if(result.getStatus().isSuccess()) {                  
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));        	
        	text = new ArrayList<>((List) map.get("root"));        	        	                                           
        }                   
        else { 
        	if(result.getStatus().getException() != null) {
        		throw result.getStatus().getException();
        	}
        
        	throw new Exception(result.getStatus().getMessage());
        }

        return text;		
	}
	
    /**
     * Fetches a customer's loyalty promotion report formatted to charsPerLine and returns its
     * "root" lines; any error throws.
     */
    public ArrayList<String> getLoyaltyPromotionReport(Store store, long customerId, int charsPerLine) throws Exception {		
    	ArrayList<String> report = null;
    	
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();
        
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promoReport/" + charsPerLine).timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);        
        
        if(result.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));        	        	
        	report = new ArrayList<>((List) map.get("root"));        	        	                                           
        }                   
        else { 
        	if(result.getStatus().getException() != null) {
        		throw result.getStatus().getException();
        	}
        
        	throw new Exception(result.getStatus().getMessage());
        }

        return report;			
    }

	/**
	 * Sends a GET to the server's /paymentTerminal/{id}/close. The response body is ignored, and
	 * only an error status throws.
	 */
	public void closePaymentTerminal(String url, Store store, User user, PaymentTerminal paymentTerminal) throws Exception {		        
        int socketConnectTimeout = Configuration.getSocketConnectTimeout();
        int socketReadTimeout = Configuration.getSocketReadTimeout();        
        
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/paymentTerminal/" + paymentTerminal.getId() + "/close").timeout(socketConnectTimeout).readTimeout(socketReadTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);        

        if(result.getStatus().isError()) {
        	if(result.getStatus().getException() != null) {
        		throw result.getStatus().getException();
        	}

        	throw new Exception(result.getStatus().getMessage());
        }
	}
	
    /**
     * Short-lived WebSocket used by setTerminalEnabled to reach another terminal directly. It
     * connects to the terminal's network name on the default REST API port, sends its single
     * request when the connection opens, then closes. Incoming messages are ignored, and lifecycle
     * events are only logged when debug is on.
     */
    public static class TerminalEnableEventSocket extends WebSocket implements EventClientEndPoint {        
        protected final Terminal terminal;
        protected final String hostAddress;
        
        protected final RequestEventMessage requestEventMessage;
        
        protected boolean debug;

        public TerminalEnableEventSocket(Terminal terminal, RequestEventMessage requestEventMessage) {
            // The port is the fixed DEFAULT_REST_API_PORT constant from Configuration; only the
            // host comes from the terminal.
            super("ws://" + terminal.getNetworkName() + ":" + Configuration.DEFAULT_REST_API_PORT);
    	
    		// Callbacks are not posted to the EDT, so onOpen and the other handlers run on the
    		// socket's own thread.
    		setCallbacksOnEdt(false);

        	this.hostAddress = terminal.getNetworkName();
            this.terminal = terminal;
            this.requestEventMessage = requestEventMessage;
        }
        
        @Override
    	public void close() {
            super.autoReconnect(0L);
	        super.close();
    	}
    
        @Override
        public void onOpen() {
            if(debug) {
                Log.p("onOpen TerminalEnableEventSocket: " + getTerminalInfo());
            }
            
            // The request goes out as soon as the socket opens, and the socket is closed right
            // after. Any failure is only logged, so setTerminalEnabled never learns of it.
            try {
	            sendMessage(requestEventMessage);
	            
	            close();
            }
            catch(Exception e) {
            	Log.e(e);            
            }
        } 

        @Override
        public void onClose(int statusCode, String reason) {
            onClose();
        }

        @Override            
        public void onClose() {
            if(debug) {
                Log.p("onClose TerminalEnableEventSocket: " + getTerminalInfo());
            }            
        }
                
        @Override
        public void onError(Exception exception) {
        	// The exception is wrapped and passed to the Throwable handler, so both error
        	// callbacks share one path.
        	onError(new Throwable(exception));
        }

        @Override
        public void onError(Throwable tr) {
            if(debug) {
                Log.p("onError TerminalEnableEventSocket: " + getTerminalInfo());
            }                
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(byte[] message) {
        }     
        
        @Override
        public void onMessage(EventMessage eventMessage) throws Exception {
            // Does nothing
        }        
        
        @Override
        public void sendMessage(EventMessage eventMessage) throws Exception {        	
            // rootId is set to the current store's ID when a store exists; the whole message is
            // then serialized to JSON and sent as text.
            if(Manager.getStore() != null) {
                eventMessage.setRootId(Manager.getStore().getId());
            }
            
           	String message = ObjectMapperProvider.getDefaultMapper().writeValueAsString(eventMessage);
            
            send(message);
        }
               
        @Override
        public boolean isOpen() {
        	// Counts as open only while the ready state is OPEN, not while connecting or closing.
        	return getReadyState() == WebSocketState.OPEN;
        }

		@Override
		public boolean isDebug() {
			return debug;
		}

		@Override
		public void setDebug(boolean debug) {
			this.debug = debug;			
		}  
		
        /**
         * Terminal name and network name, used in the debug log lines.
         */
        public String getTerminalInfo() {
            return terminal.getName() + " (" + terminal.getNetworkName() + ")";
        }
    }	
}
