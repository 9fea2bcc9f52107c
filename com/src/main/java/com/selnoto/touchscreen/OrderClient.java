/*
 * Fetches customer orders and payments from, and writes them to, either the store's server over
 * REST or another terminal over event messages, then merges the replies into the shared order
 * manager. Each call picks its transport by comparing the URL with the store's server URL. Server
 * calls use Rest with basic auth made of the store id and the device udid, and parse the JSON
 * reply. Peer calls go through Manager.populateAndSendMessageAndWait and branch on the type of the
 * reply object. Bulk fetches claim the URL in a static map, merge each order under a write lock
 * keyed by its remoteId, and repeat while the reply is marked partial.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.EasyThread;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.StoreNotOpenException;
import com.selnoto.StoreUnavailableException;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.rest.internal.CustomerOrderRest;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The class declares no instance fields; the busy-URL map and the printer thread are static, so
 * every instance shares them.
 */
public class OrderClient {
	/**
	 * Result codes of getOrderByRemoteId(url, orderManager, store, order, dateUpdated). NOT_FOUND
	 * means the manager still has no order for the remoteId after the refetch. UPDATED means the
	 * refetched order is newer than the captured version. NOT_UPDATED means it is not newer.
	 */
	public static final int ORDER_NOT_FOUND = 1;
	public static final int ORDER_UPDATED = 2;	
	public static final int ORDER_NOT_UPDATED = 3;	

	/**
	 * A single background thread, started when the class loads, on which getOrderDetails runs the
	 * printer manager for online orders so the caller does not wait for it.
	 */
	private static final EasyThread runPrinterManagerThread = EasyThread.start("OrderClient RunPrinterManager");
	
	// Synchronize the getOrders() method.
	private static final Map<String, Thread> processingGetOrders = new HashMap<String, Thread>();
	
	private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
	private static String storeUnavailableExceptionClassName = new StoreUnavailableException().getClass().getName();
	
	/**
	 * True while any thread, including the caller, holds the claim for this URL.
	 */
	public boolean isProcessingGetOrders(String url) {
	    synchronized (processingGetOrders) {
	        return processingGetOrders.containsKey(url);
	    }
	}

	/**
	 * Claims the URL for the current thread. It throws if a different thread holds the claim.
	 * Otherwise it throws if the order manager has not yet loaded orders from storage. A repeat
	 * claim by the same thread passes, which lets the fetch methods below call themselves for the
	 * next page without failing.
	 */
	public void startProcessingGetOrders(String url) throws Exception {
	    synchronized (processingGetOrders) {
	        Thread thread = processingGetOrders.get(url);
	        if (thread != null && thread != Thread.currentThread()) {
	            throw new Exception("Already processing getOrders() for " + url);
	        } else if (!Manager.getOrderManager().retrievedOrdersFromStorage()) {
                    throw new Exception("Orders were not retrieved from storage yet.");
	        }
	        processingGetOrders.put(url, Thread.currentThread());	        
	    }
	}

	/**
	 * Drops the claim and returns the thread that held it, or null when nothing was held. This
	 * happens to an outer call after a nested page call has already removed the entry.
	 */
	public Thread finishedProcessingGetOrders(String url) {
	    synchronized (processingGetOrders) {
	        return processingGetOrders.remove(url);
	    }
	}

	/**
	 * Defaults to firing events, with the configured connect and order-handler read timeouts, and
	 * fires the synchronize-all event.
	 */
	public void getOrdersByRemoteId(String url, Store store, int type) throws Exception {
		getOrdersByRemoteId(url, store, type, true);
	}

	public void getOrdersByRemoteId(String url, Store store, int type, boolean fireEvent) throws Exception {
		getOrdersByRemoteId(url, store, type, fireEvent, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
	}
	
	public void getOrdersByRemoteId(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		getOrdersByRemoteId(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout, true);
	}

	/**
	 * Claims the URL, fetches, and merges. A false result from processGetOrdersDataResponse means
	 * the page was partial, so the method calls itself with the same arguments, each page adding a
	 * stack frame. The nested call's finally releases the claim first, and the outer finally then
	 * finds nothing to remove.
	 */
	public void getOrdersByRemoteId(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout, boolean fireSynchronizeAllEvent) throws Exception {
		// Kept outside the try so that a rejected claim does not reach the finally, which would
		// remove the entry that another thread holds.
		startProcessingGetOrders(url);
		try {
			if (!processGetOrdersDataResponse(url, store, getOrdersByRemoteIdDataResponse(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout), 
					fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent)) {
					getOrdersByRemoteId(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent);
			}
		} finally {
		    finishedProcessingGetOrders(url);
		}
	}

	/**
	 * Same defaults as the remote-id overloads above, for the new-orders endpoint.
	 */
	public void getNewOrdersByRemoteId(String url, Store store, int type) throws Exception {
		getNewOrdersByRemoteId(url, store, type, true);
	}

	public void getNewOrdersByRemoteId(String url, Store store, int type, boolean fireEvent) throws Exception {
		getNewOrdersByRemoteId(url, store, type, fireEvent, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
	}
	
	public void getNewOrdersByRemoteId(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		getNewOrdersByRemoteId(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout, true);
	}

	/**
	 * Same claim, fetch and repeat-on-partial flow as getOrdersByRemoteId, using the
	 * order/new/byRemoteId request.
	 */
	public void getNewOrdersByRemoteId(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout, boolean fireSynchronizeAllEvent) throws Exception {
	    startProcessingGetOrders(url);
	    try {
		if (!processGetOrdersDataResponse(url, store, getNewOrdersByRemoteIdDataResponse(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout), 
				fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent)) {
				getNewOrdersByRemoteId(url, store, type, fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent);
		}
	    } finally {
		finishedProcessingGetOrders(url);
	    }
	}

	/**
	 * Defaults match the other fetch families: events on, configured timeouts, synchronize-all
	 * event on.
	 */
	public void getOrdersByOffset(String url, Store store, int offset, int max) throws Exception {
		getOrdersByOffset(url, store, offset, max, true);
	}

	public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fireEvent) throws Exception {
		getOrdersByOffset(url, store, offset, max, fireEvent, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
	}
	
	public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		getOrdersByOffset(url, store, offset, max, fireEvent, socketConnectTimeout, socketReadTimeout, true);
	}

	/**
	 * Pages through orders by offset. On a partial reply the next call starts at offset plus max.
	 * For example, offset 0 and max 50 give a second request at 50, then one at 100, until a page
	 * is not partial.
	 */
	public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout, boolean fireSynchronizeAllEvent) throws Exception {
		startProcessingGetOrders(url);
		try {
			if (!processGetOrdersDataResponse(url, store, getOrdersByOffsetDataResponse(url, store, offset, max, fireEvent, socketConnectTimeout, socketReadTimeout), 
					fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent)) {
					getOrdersByOffset(url, store, offset + max, max, fireEvent, socketConnectTimeout, socketReadTimeout, fireSynchronizeAllEvent);
			}
		} finally {
		    finishedProcessingGetOrders(url);
		}
	}

	/**
	 * Returns true when there is nothing more to fetch: either the reply is not partial, or it is
	 * null. The orders are merged with per-order change events suppressed. On the final page a
	 * single fireChange(null, false) follows, and it depends only on that last page's data being
	 * non-empty.
	 */
	public boolean processGetOrdersDataResponse(String url, Store store, DataResponse dataResponse, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout, boolean fireSynchronizeAllEvent) throws Exception {
		boolean partial = false;
		if (dataResponse != null) {
			Log.p("************ processGetOrdersDataResponse received: " + dataResponse.getData().size());
			// fromServer is an exact string comparison with the server URL. The last argument,
			// true, suppresses the per-order change event that processGetOrdersByRemoteIdMap would
			// otherwise fire for each new order.
			processGetOrdersByRemoteIdData(store, dataResponse, url.equals(RestClient.getServerUrl(store)), fireEvent, true);
			partial = dataResponse.isPartial();
			if (partial) {
				Log.p("************ processGetOrdersDataResponse received partial");
			} else {
				Log.p("************ processGetOrdersDataResponse received done");
				// Synchronize-all fires only when the caller asked for it, the source is the
				// server, and the final page carried at least one order.
				if (fireSynchronizeAllEvent && url.equals(RestClient.getServerUrl(store)) && !dataResponse.getData().isEmpty()) {
				    Manager.getOrderManager().fireSynchronizeAllEvent();
				}
				if (!dataResponse.getData().isEmpty()) {
				    Manager.getOrderManager().fireChange(null, false);
				}
				// Changes are pending when the reply's dateUpdated is later than the store's. For
				// example, 1000 ms against a stored 900 ms sets the flag true, and equal times
				// clear it.
				store.setStoreChangesPending(dataResponse.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());
			}
			Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
		}
		return !partial;
	}
	
	/**
	 * Sends a PUT of CustomerOrderRest.getOrdersInput(store, type) to url/order/byRemoteId.
	 * Against the server, a failed status rethrows its exception, or else a new Exception with its
	 * message. A success is parsed from JSON into a map and built into a DataResponse. Against a
	 * peer, the reply must be a DataResponse. A Status or any other object becomes a
	 * RuntimeException carrying its message or its JSON.
	 */
	private DataResponse getOrdersByRemoteIdDataResponse(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		DataResponse dataResponse = null;
		CustomerOrderRest customerOrderRest = new CustomerOrderRest();
		String path = "order/byRemoteId";
		try {
			ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
			if (url.equals(RestClient.getServerUrl(store))) {
				Log.p("************ getOrdersByRemoteIdDataResponse: SERVER ************: " + url + "/" + path);
				FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + path).timeout(socketConnectTimeout).readTimeout(socketReadTimeout).
		    			body(mapper.writeValueAsString(customerOrderRest.getOrdersInput(store, type))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
				if (!result.getStatus().isSuccess()) {
					if (result.getStatus().getException() != null) {
						Log.p("************ getOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/" + path);
						throw result.getStatus().getException();
					} else {
						Log.p("************ getOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/" + path);
						throw new Exception(result.getStatus().getMessage());
					}
				}
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				// The body is parsed to a generic map first, and the adapter then maps that map
				// onto DataResponse. A malformed body throws here and propagates to the caller.
				Map<String, Object> data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
				dataResponse = factory.create(DataResponse.class, data);
			} else {
				Log.p("************ getOrdersByRemoteIdDataResponse: Manager.populateAndSendMessageAndWait ************");
				RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/" + path, customerOrderRest.getOrdersInput(store, type));
				// Only the read timeout applies on the peer path; the connect timeout is not used
				// there.
				requestEventMessage.setTimeout(socketReadTimeout);
				ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
				// A null reply from populateAndSendMessageAndWait is reported as a timeout.
				if (responseEventMessage == null) {
					Log.p("************ getOrdersByRemoteIdDataResponse timeout: " + url);
					throw new RuntimeException("OrderClient.getOrdersByRemoteIdDataResponse timeout: " + url);
				}						
				if (responseEventMessage.getMappable() instanceof DataResponse) {
					dataResponse = (DataResponse)responseEventMessage.getMappable();
				} else if (responseEventMessage.getMappable() instanceof Status) {
					throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
				} else {
					throw new RuntimeException("OrderClient.getOrdersByRemoteIdDataResponse: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
				}
			}
		} catch (Exception e) {
		    throw e;
		}
		return dataResponse;
	}

	/**
	 * Identical flow to getOrdersByRemoteIdDataResponse, but the body comes from getNewOrdersInput
	 * and the path is order/new/byRemoteId.
	 */
	private DataResponse getNewOrdersByRemoteIdDataResponse(String url, Store store, int type, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		DataResponse dataResponse = null;
		CustomerOrderRest customerOrderRest = new CustomerOrderRest();
		String path = "order/new/byRemoteId";
		try {
			ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
			if (url.equals(RestClient.getServerUrl(store))) {
				Log.p("************ getNewOrdersByRemoteIdDataResponse: SERVER ************: " + url + "/" + path);
				FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + path).timeout(socketConnectTimeout).readTimeout(socketReadTimeout).
		    			body(mapper.writeValueAsString(customerOrderRest.getNewOrdersInput(store, type))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
				if (!result.getStatus().isSuccess()) {
					if (result.getStatus().getException() != null) {
						Log.p("************ getNewOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/" + path);
						throw result.getStatus().getException();
					} else {
						Log.p("************ getNewOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/" + path);
						throw new Exception(result.getStatus().getMessage());
					}
				}
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				Map<String, Object> data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
				dataResponse = factory.create(DataResponse.class, data);
			} else {
				Log.p("************ getNewOrdersByRemoteIdDataResponse: Manager.populateAndSendMessageAndWait ************");
				RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/" + path, customerOrderRest.getNewOrdersInput(store, type));
				requestEventMessage.setTimeout(socketReadTimeout);
				ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
				if (responseEventMessage == null) {
					Log.p("************ getNewOrdersByRemoteIdDataResponse timeout: " + url);
					throw new RuntimeException("OrderClient.getNewOrdersByRemoteIdDataResponse timeout: " + url);
				}						
				if (responseEventMessage.getMappable() instanceof DataResponse) {
					dataResponse = (DataResponse)responseEventMessage.getMappable();
				} else if (responseEventMessage.getMappable() instanceof Status) {
					throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
				} else {
					throw new RuntimeException("OrderClient.getNewOrdersByRemoteIdDataResponse: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
				}
			}
		} catch (Exception e) {
		    throw e;
		}
		return dataResponse;
	}

	/**
	 * Uses GET with no body, and the page is encoded in the path. For example, offset 100 and max
	 * 50 give order/offset/100/max/50.
	 */
	private DataResponse getOrdersByOffsetDataResponse(String url, Store store, int offset, int max, boolean fireEvent, int socketConnectTimeout, int socketReadTimeout) throws Exception {
		DataResponse dataResponse = null;
		CustomerOrderRest customerOrderRest = new CustomerOrderRest();
		String path = "order/offset/" + offset + "/max/" + max;
		try {
			ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
			if (url.equals(RestClient.getServerUrl(store))) {
				Log.p("************ getOrdersByOffsetDataResponse: SERVER ************: " + url + "/" + path);
				FetchResult result = FetchResult.fetchAsString(Rest.get(url + "/" + path).timeout(socketConnectTimeout).readTimeout(socketReadTimeout).
		    			basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
				if (!result.getStatus().isSuccess()) {
					if (result.getStatus().getException() != null) {
						Log.p("************ getOrdersByOffsetDataResponse: ERROR ************: " + url + "/" + path);
						throw result.getStatus().getException();
					} else {
						Log.p("************ getOrdersByOffsetDataResponse: ERROR ************: " + url + "/" + path);
						throw new Exception(result.getStatus().getMessage());
					}
				}
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				Map<String, Object> data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
				dataResponse = factory.create(DataResponse.class, data);
			} else {
				Log.p("************ getOrdersByOffsetDataResponse: Manager.populateAndSendMessageAndWait ************");
				// The peer request carries a null payload, matching the bodiless server GET.
				RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/" + path, null);
				requestEventMessage.setTimeout(socketReadTimeout);
				ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
				if (responseEventMessage == null) {
					Log.p("************ getOrdersByOffsetDataResponse timeout: " + url);
					throw new RuntimeException("OrderClient.getOrdersByOffsetDataResponse timeout: " + url);
				}						
				if (responseEventMessage.getMappable() instanceof DataResponse) {
					dataResponse = (DataResponse)responseEventMessage.getMappable();
				} else if (responseEventMessage.getMappable() instanceof Status) {
					throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
				} else {
					throw new RuntimeException("OrderClient.getOrdersByOffsetDataResponse: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
				}
			}
		} catch (Exception e) {
		    throw e;
		}
		return dataResponse;
	}

	/**
	 * Merges each order map in the order the reply lists them. Each map is locked and handled on
	 * its own, so a failure part way through leaves the earlier orders merged.
	 */
	public static void processGetOrdersByRemoteIdData(Store store, DataResponse dataResponse, boolean fromServer, boolean fireEvent, boolean doNotFireChangeEvent) throws Exception {
		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
		for (Map m : dataResponse.getData()) {
			processGetOrdersByRemoteIdMap(store, factory, m, fromServer, fireEvent, doNotFireChangeEvent);
		}
	}
	
	private static boolean processGetOrdersByRemoteIdMap(Store store, MappingFactoryAdapter factory, Map<String, Object> map, boolean fromServer, boolean fireEvent) throws Exception {
	    return processGetOrdersByRemoteIdMap(store, factory, map, fromServer, fireEvent, false);
	}

	/**
	 * Merges one order map under a write lock on its remoteId. A known order is refreshed from the
	 * map only when checkPayments passes and the order has no local updates. Otherwise, for a peer
	 * source only, it is saved when checkMasterAndVersion accepts the map's master, version,
	 * latestElapsed and dateUpdated. An unknown remoteId creates, fills and adds a new order and
	 * makes the method return true.
	 */
	private static boolean processGetOrdersByRemoteIdMap(Store store, MappingFactoryAdapter factory, Map<String, Object> map, boolean fromServer, boolean fireEvent, boolean doNotFireChangeEvent) throws Exception {
		boolean newOrder = false;
		OrderManager orderManager = Manager.getOrderManager();
		boolean fireChange = false;
		String remoteId = factory.getString(map, "remoteId");
                ObjectSafe orderSafe = orderManager.getOrderSafe();
                // getOrderDetails locks the same remoteId again while this lock is held, so a
                // nested acquisition by the same thread happens inside this block.
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder)orderManager.getOrder(remoteId);
                    if (order != null) {
                        if (orderManager.checkPayments(factory, store, order, map) && !orderManager.isUpdated(order)) {
                            if (getOrderDetails(factory, orderManager, store, order, null, map)) {
                                // Re-adds the order only when getOrderDetails actually replaced
                                // its contents, passing false for firing an event.
                                orderManager.addOrder(order, false);
                            }
                        } else if (!fromServer) {
                            long latestElapsed = factory.getLong(map, "latestElapsed");
                            String version = factory.getString(map, "version");
                            Date dateUpdated = factory.getDate(map, "dateUpdated");
                            String master = factory.getString(map, "master");
                            if (orderManager.checkMasterAndVersion(order, master, version, latestElapsed, dateUpdated)) {
                                orderManager.saveOrder(order);						
                            }
                        }
                    } else {
                       order = orderManager.newOrderFromServer();
                       getOrderDetails(factory, Manager.getOrderManager(), store, order, null, map);
                       orderManager.addOrder(order, fireEvent, false, false, true);
                       fireChange = true;
                       newOrder = true;
                       // The new-online-order dialog fires only for an online order that is not
                       // split, when the store flag parses as true and this terminal's id equals
                       // ONLINE_ORDERS_TERMINAL_ID. A non-numeric id makes Long.parseLong throw.
                       if(order.isOnlineOrder() && !order.isSplitOrder(store) && Boolean.parseBoolean(store.getParam("ONLINE_ORDERING_SHOW_DIALOG_ON_NEW_ORDER"))){
                         String terminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
                         if(terminalId != null && !terminalId.isEmpty() && Manager.getTerminal().getId() == Long.parseLong(terminalId)){
                           Manager.getUIManager().fireNewOnlineOrder(order.getId());
                         }
                       }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
		// Fired after the lock is released, so listeners do not run while the order is locked.
		// Only a newly created order fires, and only when the caller has not suppressed it.
		if (fireChange && !doNotFireChangeEvent) {
		    orderManager.fireChange(remoteId, false);
                }
		return newOrder;
	}

	/**
	 * Fetches one order with GET order/remoteId/{remoteId}. From the server the JSON body becomes
	 * the map. A peer may answer with a MappableMap, whose map is used, or a CustomerOrder, which
	 * is written back into a map. A Status or any other reply throws. The map is merged through
	 * the five-argument overload, so a new order fires its change event.
	 */
	public void getOrderByRemoteId(String url, Store store, String remoteId, boolean fireEvent) throws Exception {
		String path = "order/remoteId/" + remoteId;
		try {
			ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
			Map data = null;
			int socketConnectTimeout = Configuration.getSocketConnectTimeout();
			int socketReadTimeout = Configuration.getSocketOrderHandlerReadTimeout();
			if (url.equals(RestClient.getServerUrl(store))) {
				Log.p("************ getOrderByRemoteId: SERVER ************: " + url + "/" + path);
				FetchResult result = FetchResult.fetchAsString(Rest.get(url + "/" + path).timeout(socketConnectTimeout).readTimeout(socketReadTimeout).
		    			basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout);
				if (!result.getStatus().isSuccess()) {
					if (result.getStatus().getException() != null) {
						Log.p("************ getOrderByRemoteId: ERROR ************: " + url + "/" + path);
						throw result.getStatus().getException();
					} else {
						Log.p("************ getOrderByRemoteId: ERROR ************: " + url + "/" + path);
						throw new Exception(result.getStatus().getMessage());
					}
				}
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
				data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
			} else {
				Log.p("************ getOrderByRemoteId: Manager.populateAndSendMessageAndWait ************");
				RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/" + path, null);
				requestEventMessage.setTimeout(socketReadTimeout);
				ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
				if (responseEventMessage == null) {
					Log.p("************ getOrderByRemoteId timeout: " + url);
					throw new RuntimeException("OrderClient.getOrderByRemoteId timeout: " + url);
				}						
				if (responseEventMessage.getMappable() instanceof MappableMap) {
					data = ((MappableMap)responseEventMessage.getMappable()).getMap();
				} else if (responseEventMessage.getMappable() instanceof CustomerOrder) {
					// The master's order map keeps its own @class, so the reply arrives built as an order.
					data = responseEventMessage.getMappable().write(new MappingFactoryAdapter(store, store, store), false);
				} else if (responseEventMessage.getMappable() instanceof Status) {
					throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
				} else {
					throw new RuntimeException("OrderClient.getOrderByRemoteId: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
				}
			}
			// A parsed server body of null leaves the manager untouched.
			if (data != null) {
				processGetOrdersByRemoteIdMap(store, new MappingFactoryAdapter(store, store, store), data, url.equals(RestClient.getServerUrl(store)), fireEvent);
			}
		} catch (Exception e) {
		    throw e;
		}
	}

	/**
	 * Refetches a known order and classifies the outcome. The version and latestElapsed are read
	 * before the fetch because the merge may overwrite this same order object through order.read.
	 * The write lock spans the fetch and the comparison so that no other merge of this remoteId
	 * runs in between. Because the lock is held across the network call, other merges of this
	 * order wait up to the configured timeouts.
	 */
	public int getOrderByRemoteId(String url, OrderManager orderManager, Store store, CustomerOrder order, Date dateUpdated) throws Exception {
		int ret = OrderClient.ORDER_NOT_FOUND;
		CustomerOrder o = null;
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    String version = order.getVersion();
                    long latestElapsed = order.getLatestElapsed();
                    getOrderByRemoteId(url, store, order.getRemoteId(), true);
                    o = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                    if (o != null) {
                        // For example, if the captured version is older than the refetched order's
                        // version, the result is ORDER_UPDATED; an identical order yields
                        // ORDER_NOT_UPDATED.
                        if (o.isNewer(version, latestElapsed, dateUpdated))
                                ret = OrderClient.ORDER_UPDATED;
                        else
                                ret = OrderClient.ORDER_NOT_UPDATED;
                    }
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
		return ret;
	}
	
	public CustomerOrder getPreviousOrder(String url, OrderManager orderManager, Store store, long customerId, long currentOrderId) throws Exception {
		return getPreviousNextOrder(url, orderManager, store, customerId, currentOrderId, true);
	}
	
	public CustomerOrder getNextOrder(String url, OrderManager orderManager, Store store, long customerId, long currentOrderId) throws Exception {
		return getPreviousNextOrder(url, orderManager, store, customerId, currentOrderId, false);
	}
	
	private CustomerOrder getPreviousNextOrder(String url, OrderManager orderManager, Store store, long customerId, long currentOrderId, boolean prev) throws Exception {
		CustomerOrder order = null;
		return order;
	}
		
	public CustomerOrder getArchivedOrderByRemoteId(String url, OrderManager orderManager, Store store, long batchId, String remoteId) throws Exception {
		CustomerOrder order = null;
		return order;
	}

	public CustomerOrder getArchivedOrderById(String url, OrderManager orderManager, Store store, long id) throws Exception {
		CustomerOrder order = null;
		return order;
	}

	/**
	 * Loads an order from either a CustomerOrder source or, when source is null, a map, under a
	 * write lock on the remoteId. Returns true only when it replaced the order's contents. An
	 * order that is not older than the incoming data and that the manager already holds only
	 * receives ids from the source. Otherwise its contents are released and re-read from the
	 * source.
	 */
	protected static boolean getOrderDetails(MappingFactoryAdapter factory, OrderManager orderManager, Store store, CustomerOrder order, CustomerOrder source, Map sourceMap) throws Exception {
		boolean gotDetails = false;
                ObjectSafe orderSafe = orderManager.getOrderSafe();
                String remoteId = source == null ? factory.getString(sourceMap, "remoteId") : source.getRemoteId();
                orderSafe.lockWriteLock(remoteId);
                try {
                    long latestElapsed = source == null ? factory.getLong(sourceMap, "latestElapsed") : source.getLatestElapsed();
                    String version = source == null ? factory.getString(sourceMap, "version") : source.getVersion();
                    Date dateUpdated = source == null ? factory.getDate(sourceMap, "dateUpdated") : source.getDateUpdated();
                    int type = source == null ? factory.getInteger(sourceMap,"type") : source.getType();
                    Date now = new Date();
                    // Only ids are copied when the local order is at least as new as the incoming
                    // version, latestElapsed and dateUpdated and the manager already tracks the
                    // remoteId. If either condition fails, the full re-read below runs.
                    if (!order.isOlder(version, latestElapsed, dateUpdated) && orderManager.contains(remoteId)) {
                        boolean releaseSource = false;
                        if (source == null) {
                            // A temporary order built from the map is released in the finally even
                            // if populateIds throws. A source supplied by the caller is left
                            // alone.
                            source = factory.create(CustomerOrder.class, sourceMap);
                            releaseSource = true;                        
                        }
                        try {
                            OrderManager.populateIds(order, source);
                        } finally {
                            if (releaseSource) {
                                source.release();
                            }
                        }
                    } else {
                         OrderBackupManager orderBackupManager = null;
                        // The order type is taken from the incoming data rather than from the
                        // local order, so an online order is detected before the local copy is
                        // overwritten.
                        if (CustomerOrder.isOnlineOrder(type)){
                          String terminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
                          if(terminalId != null && !terminalId.isEmpty() && Manager.getTerminal().getId() == Long.parseLong(terminalId)){
                           orderBackupManager = new OrderBackupManager();
                           orderBackupManager.setOrder(order);                     
                          }
                        }
                        gotDetails = true;
                        order.release();
                        // With no map, the source is written to one first, so read always consumes
                        // a map.
                        order.read(factory, sourceMap == null ? source.write(factory, false) : sourceMap);
                        orderManager.addListeners(order);
                        order.resetUpdated();

                        if(orderBackupManager != null){
                          // A clone is taken so that the background printer run works on its own
                          // object while the live order stays with the manager. The backup manager
                          // is copied into a local assigned once, because a lambda can capture
                          // only effectively final variables and orderBackupManager is assigned
                          // twice.
                          CustomerOrder clone = orderManager.cloneOrder(order, true, true, true, true, true);              
                          OrderBackupManager backup = orderBackupManager;
                          runPrinterManagerThread.run(() ->{
                            Manager.runPrinterManager(clone, backup, null, true);
                          });
                        }                        
                    }
                    // Runs on both branches, so every order passing through here ends with
                    // wasMaster false.
                    order.setWasMaster(false);
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
		return gotDetails;
	}
	
	/**
	 * Writes without changing master; the nine-argument overload does the work.
	 */
	public boolean writeOrder(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> deletedSelections, Vector<com.selnoto.MainSelection> updatedSelections, Vector<com.selnoto.CustomerOrderDiscount> deletedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> updatedDiscounts) throws Exception {
            return writeOrder(url, orderManager, store, order, deletedSelections, updatedSelections, deletedDiscounts, updatedDiscounts, false);
	}

	/**
	 * Same write with changeMaster set to true.
	 */
	public boolean writeOrderAndChangeMaster(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> deletedSelections, Vector<com.selnoto.MainSelection> updatedSelections, Vector<com.selnoto.CustomerOrderDiscount> deletedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> updatedDiscounts) throws Exception {
            return writeOrder(url, orderManager, store, order, deletedSelections, updatedSelections, deletedDiscounts, updatedDiscounts, true);
	}
        
	/**
	 * Builds an OrderData with the order, copies of the removed selections and discounts, the
	 * order's discounts whenever it has any, and its activity logs. It then PUTs it to url/order
	 * and merges the reply into the same order. It returns true whenever no exception is thrown.
	 */
	public boolean writeOrder(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> deletedSelections, Vector<com.selnoto.MainSelection> updatedSelections, Vector<com.selnoto.CustomerOrderDiscount> deletedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> updatedDiscounts, boolean changeMaster) throws Exception {
		boolean serverUrl = isServerUrl(store, url);
		com.selnoto.rest.internal.CustomerOrderRest.OrderData orderData = new com.selnoto.rest.internal.CustomerOrderRest.OrderData();
		boolean wroteOrder = false;
		order.getTotal();
		orderData.setOrder(order);
		if (deletedSelections != null) {
			ArrayList<com.selnoto.MainSelection> selections = new ArrayList<com.selnoto.MainSelection>();
			for (com.selnoto.MainSelection s : deletedSelections) {
				selections.add(s);
			}		
			orderData.setRemovedSelections(selections);	
		}
		// A new order sent to the server sends all of its selections. In every other case only
		// updatedSelections are sent, and only if non-empty. For example, an existing order with
		// two updated selections sends those two. A new order sent to a peer with none updated
		// sends no selections list.
		if ((order.isNew() && serverUrl) || (updatedSelections != null && updatedSelections.size() > 0)) {
			ArrayList<com.selnoto.MainSelection> selections = new ArrayList<com.selnoto.MainSelection>();
			for (com.selnoto.MainSelection s : order.isNew() && serverUrl ? order.getSelections() : updatedSelections) {
				selections.add(s);
			}		
			orderData.setSelections(selections);	
		}
		if (order.getDiscountCount() > 0) {
			ArrayList<com.selnoto.CustomerOrderDiscount> discounts = new ArrayList<com.selnoto.CustomerOrderDiscount>();
			for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
				discounts.add(discount);
			}		
			orderData.setDiscounts(discounts);	
		}
		if (deletedDiscounts != null) {
			ArrayList<com.selnoto.CustomerOrderDiscount> discounts = new ArrayList<com.selnoto.CustomerOrderDiscount>();
			for (com.selnoto.CustomerOrderDiscount discount : deletedDiscounts) {
				discounts.add(discount);
			}		
			orderData.setRemovedDiscounts(discounts);	
		}
		ArrayList<OrderActivityLog> logs = new ArrayList<OrderActivityLog>();
		Enumeration logsEnum = order.getActivityLogs();
		while (logsEnum.hasMoreElements()) {
			logs.add((OrderActivityLog)logsEnum.nextElement());
		}			
		if (!logs.isEmpty()) {
			orderData.setLogs(logs);
		}

		ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
		DataResponse dataResponse = null;
		if (serverUrl) {
			int connectTimeout = Configuration.getSocketConnectTimeout();
			// Writes use the general socket read timeout, not the order-handler read timeout that
			// the fetch methods use.
			int readTimeout = Configuration.getSocketReadTimeout();
			FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/order").timeout(connectTimeout).readTimeout(readTimeout).
	    			body(mapper.writeValueAsString(orderData)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
			if (!result.getStatus().isSuccess()) {
				if (result.getStatus().getException() != null) {
					throw result.getStatus().getException();
				} else {
					throw new Exception(result.getStatus().getMessage());
				}
			}
			MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
			Map<String, Object> data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
			// When mapping the reply fails, an exception email and the log receive both the
			// request and the response JSON before the exception is rethrown.
			try {
				dataResponse = factory.create(DataResponse.class, data);
			} catch (Exception e) {
				Manager.sendExceptionEmail(store.getExtendedName() + ": OrderClient.writeOrder factory.create - " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), 
						"ORDER DATA:\n\n" + mapper.writeValueAsString(orderData) + "\n\nResponse:\n\n" + mapper.writeValueAsString(data), e);
				Log.p("ORDER DATA:");
				Log.p(mapper.writeValueAsString(orderData));
				Log.p("Response:");
				Log.p(mapper.writeValueAsString(data));
				throw e;
			}
		} else {
			// Unlike the fetch methods, no timeout is set on this request message.
			RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/order", orderData);
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
			if (responseEventMessage == null) {
				throw new RuntimeException("OrderClient.writeOrder timeout: " + url);
			}						
			if (responseEventMessage.getMappable() instanceof DataResponse) {
				dataResponse = (DataResponse)responseEventMessage.getMappable();
			} else if (responseEventMessage.getMappable() instanceof Status) {
				Status status = (Status)responseEventMessage.getMappable();
				// A Status whose message begins with the WrongMasterException class name is
				// rethrown as that type. The substring skips the name plus two characters, so a
				// message of the name followed by ": abc" yields "abc".
				if (status.getMessage() != null && status.getMessage().startsWith(WrongMasterException.class.getName())) {
					throw new WrongMasterException(status.getMessage().substring(WrongMasterException.class.getName().length() + 2));
				} else {
					throw new RuntimeException(status.getMessage());					
				}
			} else {
				throw new RuntimeException("orderClient.writeOrder: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
			}
		}
		if (dataResponse != null) {
			// The store clock is synced from the reply's current time before the order is merged.
			StoreClient.setCurrentTime(store, dataResponse.getCurrentTime().getTime(), url);
			// fromServer is passed as true for either transport, so the master and version check
			// in processWriteOrderData is not reached from this call.
			processWriteOrderData(store, order, dataResponse, true);
		}
		return true;
	}

	/**
	 * Applies a write reply to the order that was sent. The first data map supplies the stored id.
	 * An empty data list makes get(0) throw. An order with new payments or local updates keeps its
	 * content and only takes the reply's dateUpdated, being saved first when a peer's master and
	 * version pass the check. Any other order is reloaded through getOrderDetails, which brings
	 * its own dateUpdated.
	 */
	public static void processWriteOrderData(Store store, CustomerOrder order, DataResponse dataResponse, boolean fromServer) throws Exception {
		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
		OrderManager orderManager = Manager.getOrderManager();
		boolean setDateUpdated = true;
		Map m = dataResponse.getData().get(0);
		order.setId(factory.getLong(m, "id"));
                
                Manager.getOrderManager().cleanOrder(order);
		// The activity logs are dropped here; writeOrder had copied them into the request.
		order.removeAllActivityLogs();
		if (order.containsNewPayments() || orderManager.isUpdated(order)) {
		    if (!fromServer) {
                        long latestElapsed = factory.getLong(m, "latestElapsed");
                        String version = factory.getString(m, "version");
                        Date dateUpdated = factory.getDate(m, "dateUpdated");
                        String master = factory.getString(m, "master");
                        if (orderManager.checkMasterAndVersion(order, master, version, latestElapsed, dateUpdated)) {
                            orderManager.saveOrder(order);						
                        }
                    }                            
		} else {
		    getOrderDetails(factory, orderManager, store, order, null, m);
		    // Skips the explicit dateUpdated below, since getOrderDetails either re-read the whole
		    // order or kept a version at least as new.
		    setDateUpdated = false;
		}
		if (setDateUpdated) {
			order.setDateUpdated(factory.getDate(m, "dateUpdated"));
		}
		store.setStoreChangesPending(dataResponse.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());

	}
	
	/**
	 * Sends the payment together with its order as PaymentData to url/order/payment. It follows
	 * the same server and peer handling as writeOrder, without the wrong-master case, and then
	 * merges the reply into the payment and its order.
	 */
	public void writePayment(String url, OrderManager orderManager, Store store, Payment p) throws Exception {
		boolean serverUrl = isServerUrl(store, url);
		com.selnoto.rest.internal.CustomerOrderRest.PaymentData paymentdata = new com.selnoto.rest.internal.CustomerOrderRest.PaymentData();
		ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
		DataResponse dataResponse = null;
		paymentdata.setPayment(p);
		paymentdata.setOrder(p.getOrder());
		if (serverUrl) {
			int connectTimeout = Configuration.getSocketConnectTimeout();
			int readTimeout = Configuration.getSocketReadTimeout();
			FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/order/payment").timeout(connectTimeout).readTimeout(readTimeout).
	    			body(mapper.writeValueAsString(paymentdata)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
			if (!result.getStatus().isSuccess()) {
				if (result.getStatus().getException() != null) {
					throw result.getStatus().getException();
				} else {
					throw new Exception(result.getStatus().getMessage());
				}
			}
			MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
			Map<String, Object> data = (ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
			try {
				dataResponse = factory.create(DataResponse.class, data);
			} catch (Exception e) {
				Manager.sendExceptionEmail(store.getExtendedName() + ": OrderClient.writePayment factory.create - " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), 
						"PAYMENT DATA:\n\n" + mapper.writeValueAsString(paymentdata) + "\n\nResponse:\n\n" + mapper.writeValueAsString(data), e);
				Log.p("PAYMENT DATA:");
				Log.p(mapper.writeValueAsString(paymentdata));
				Log.p("Response:");
				Log.p(mapper.writeValueAsString(data));
				throw e;
			}
		} else {
			RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/order/payment", paymentdata);
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
			if (responseEventMessage == null) {
				throw new RuntimeException("OrderClient.writeOrder timeout: " + url);
			}						
			if (responseEventMessage.getMappable() instanceof DataResponse) {
				dataResponse = (DataResponse)responseEventMessage.getMappable();
			} else if (responseEventMessage.getMappable() instanceof Status) {
				throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
			} else {
				throw new RuntimeException("orderClient.writeOrder: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
			}
		}
		if (dataResponse != null) {
			StoreClient.setCurrentTime(store, dataResponse.getCurrentTime().getTime(), url);
			processWritePaymentData(store, p, dataResponse, true);
		}
	}

	/**
	 * Copies the stored id onto the payment by finding the entry in the reply's payments list
	 * whose remoteId matches. It stops at the first match and leaves the id unchanged when the
	 * entry has no id. It then cleans the payment and applies the same keep-or-reload rule to the
	 * order as processWriteOrderData.
	 */
	public static void processWritePaymentData(Store store, Payment payment, DataResponse dataResponse, boolean fromServer) throws Exception {
		MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
		OrderManager orderManager = Manager.getOrderManager();
		CustomerOrder order = (CustomerOrder)payment.getOrder();
		Map m = dataResponse.getData().get(0);
		ArrayList<Map> payments = (ArrayList<Map>)m.get("payments");
		boolean setDateUpdated = true;
		if (payments != null) {
			for (Map p :  payments) {
				String remoteId = factory.getString(p, "remoteId");
				if (remoteId != null && remoteId.equals(payment.getRemoteId())) {
					Long id = factory.getLong(p, "id");
					if (id != null) {
						payment.setId(id);
					}
					break;
				}		
			}
		}
		orderManager.cleanPayment(order, payment);
		if (order.containsNewPayments() || orderManager.isUpdated(order)) {
		    if (!fromServer) {
                        long latestElapsed = factory.getLong(m, "latestElapsed");
                        String version = factory.getString(m, "version");
                        Date dateUpdated = factory.getDate(m, "dateUpdated");
                        String master = factory.getString(m, "master");
                        if (orderManager.checkMasterAndVersion(order, master, version, latestElapsed, dateUpdated)) {
                            orderManager.saveOrder(order);						
                        }
                    }
		} else {
		    // Passes the same first data map held in m, reloading the order from the reply.
		    getOrderDetails(factory, orderManager, store, order, null, dataResponse.getData().get(0));
           	    setDateUpdated = false;
		}
		if (setDateUpdated) {
			order.setDateUpdated(factory.getDate(m, "dateUpdated"));
		}
		store.setStoreChangesPending(dataResponse.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());
	}

	public boolean hasUpdatesPending(String url) throws Exception {
		return hasUpdatesPending(url, false);
	}

	/**
	 * Asks a peer whether it holds pending order updates. A server URL returns false without any
	 * request. A MappableMap reply's "value" string is parsed case-insensitively, so "TRUE" gives
	 * true and a missing value gives false. A Status reply throws, and any other reply yields
	 * false.
	 */
	public boolean hasUpdatesPending(String url, boolean pendingMasterUpdatesOnly) throws Exception {
		boolean pending = false;
		if (!isServerUrl(Manager.getStore(), url)) {
			RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/order/hasUpdatesPending/" + pendingMasterUpdatesOnly, null);
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
			if (responseEventMessage == null) {
				throw new RuntimeException("OrderClient.hasUpdatesPending timeout: " + url);
			}
			if (responseEventMessage.getMappable() != null) {
				if (responseEventMessage.getMappable() instanceof MappableMap) {
					pending = Boolean.parseBoolean((String)((MappableMap)responseEventMessage.getMappable()).getMap().get("value"));					
				} else if (responseEventMessage.getMappable() instanceof Status) {
					throw new Exception(((Status)responseEventMessage.getMappable()).getMessage());
				}
			}
		}
		return pending;
	}

	/**
	 * Per-user variant on path order/hasUpdatesPending/user/{id}/{flag}. Here a Status reply is
	 * not turned into an exception, so it yields false.
	 */
	public boolean hasUpdatesPending(String url, User user, boolean pendingMasterUpdatesOnly) throws Exception {
		boolean pending = false;
		if (!isServerUrl(Manager.getStore(), url)) {
			RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/order/hasUpdatesPending/user/" + user.getId() + "/" + pendingMasterUpdatesOnly, null);
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
			if (responseEventMessage == null) {
				throw new RuntimeException("OrderClient.hasUpdatesPending timeout: " + url);
			}
			if (responseEventMessage.getMappable() != null) {
				if (responseEventMessage.getMappable() instanceof MappableMap) {
					pending = Boolean.parseBoolean((String)((MappableMap)responseEventMessage.getMappable()).getMap().get("value"));					
				}
			}
		}
		return pending;
	}

	public static String getServerUrl(Store store) {
		return RestClient.getServerUrl(store);
	}
	
	public static boolean isServerUrl(Store store, String url) {
		String serverUrl = getServerUrl(store);
		int pos = serverUrl.indexOf("://");
		if (pos != -1) {
			serverUrl = serverUrl.substring(pos);
		}
		pos = url.indexOf("://");
		return  serverUrl.equals(pos == -1 ? url : url.substring(pos));
	}
	
	public static String getUrl(Store store) {
		return RestClient.getUrl(store);
	}

	public static String getUrl(String hostAddress) {
		return RestClient.getUrl(hostAddress);
	}

	/**
	 * Chooses where to send an order. The server URL, from RestClient.getServerUrl() without a
	 * store, is used when this host's address cannot be found, the order has no master, or the
	 * master is this host's address. Otherwise the URL is built from the master's address, so an
	 * order whose master is another terminal's address goes to that terminal.
	 */
	public static String getUrl(Store store, CustomerOrder order) {
		String url = "";
		String master = order.getMaster();
		String localHostAddress = null;
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			localHostAddress = localAddress.getHostAddress();			
		} catch (UnknownHostException e) {
			
		}
		if (localHostAddress == null || master == null || master.length() == 0 || master.equals(localHostAddress)) {
			url = RestClient.getServerUrl();
		} else {
			url = getUrl(master);
		}
		return url;
	}

}
