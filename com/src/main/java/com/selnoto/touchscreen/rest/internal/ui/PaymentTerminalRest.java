/*
 * Routes payment-terminal UI requests by URL path and runs them either on a local terminal client
 * or, for a payment terminal hosted on another terminal, by forwarding the request to that
 * terminal and relaying its reply. handleRequest reads the first path token in one of two ways: as
 * an action on Manager's default terminal client, or as a payment terminal id followed by an
 * action. With no tokens it lists the store's enabled payment terminals. Closing a batch is the
 * main path. It processes and synchronizes orders, checks local payments against the server's open
 * and settled payment references, closes the batch locally or remotely, and then records the
 * closure on the server. Most failures come back as an error Status rather than an exception.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PaymentTerminalRest extends com.selnoto.rest.internal.TerminalRest {
	
	// Returns null in two cases: the path names a known action but the request is not a GET, or an
	// id-prefixed reprintLast lacks either copy flag. An id token that is not a number makes
	// Long.parseLong throw NumberFormatException out of this method. Example: tokens "12",
	// "close", "noSync" close payment terminal 12 with open-order checking on, force off and
	// synchronization skipped.
	public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
			String token = urlTokenizer.nextToken();
            switch(token) {
        	case "register":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = register(requestEventMessage, store, terminal);
                }
        		break;
        	case "unregister":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = unregister(requestEventMessage, store, terminal);
                }
        		break;
        	case "reset":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = reset(requestEventMessage, store, terminal);
                }
        		break;
        	case "close":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = close(requestEventMessage, store, terminal, false);
                }
        		break;
        	case "forceClose":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = close(requestEventMessage, store, terminal, true);
                }
        		break;
        	case "viewBatch":
                if (requestEventMessage.isGet()) {
                    responseEventMessage = viewBatch(requestEventMessage, store, terminal, Manager.getTerminalClient());
                }
        		break;
        	// Any other first token is taken as a payment terminal id; an id with no following
        	// token matches nothing here and the method returns null.
        	default:
                if (urlTokenizer.hasMoreElements()) {
                	String id = token;
                	token = urlTokenizer.nextToken();
                    switch(token) {
                	case "close":
	                    if (requestEventMessage.isGet()) {
	                    	boolean noSync = false;
	                        // The optional third token counts only if it is exactly "noSync"; any
	                        // other value is consumed and ignored.
	                        if (urlTokenizer.hasMoreElements() && urlTokenizer.nextToken().equals("noSync")) {
	                        	noSync = true;
	                        }
	                        // The id-based close always passes open-order checking as true and
	                        // force as false, unlike the no-id close, whose checking depends on
	                        // the terminal type and configuration.
	                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, close(requestEventMessage, store, Manager.getUser(), terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), true, false, noSync));
	                    }
                		break;
                	case "forceClose":
	                    if (requestEventMessage.isGet()) {
	                    	boolean noSync = false;
	                        if (urlTokenizer.hasMoreElements() && urlTokenizer.nextToken().equals("noSync")) {
	                        	noSync = true;
	                        }
	                        // The open-order flag comes from the
	                        // FORCE_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS store parameter,
	                        // negated. A missing or non-"true" value parses to false, so the flag
	                        // passed is true.
	                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, close(requestEventMessage, store, Manager.getUser(), terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), !Boolean.parseBoolean(store.getParam("FORCE_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS")), true, noSync));
	                    }
                		break;
                	case "viewBatch":
	                    if (requestEventMessage.isGet()) {
	                        responseEventMessage = viewBatch(requestEventMessage, store, terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))));
	                    }
                		break;
                	// Expects two more tokens: merchant copy, then customer copy.
                	// Boolean.parseBoolean makes each true only for "true" in any case, so
                	// "12/reprintLast/true/no" prints only the merchant copy.
                	case "reprintLast":
                        if (urlTokenizer.hasMoreElements()) {
                        	String merchantCopy = urlTokenizer.nextToken();
	                        if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
	                        	responseEventMessage = reprintLast(requestEventMessage, store,  terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), Boolean.parseBoolean(merchantCopy), Boolean.parseBoolean(urlTokenizer.nextToken()));
	                        }
                        }
                		break;
                	// An id followed by an unrecognised action returns that payment terminal
                	// itself rather than an error.
                	default:
	                    if (requestEventMessage.isGet()) {
	                    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getPaymentTerminal(Long.parseLong(id)));
	                    }
                    	break;
                	}
                }
				break;
        	}
        } else {
        	// With no path tokens, builds the list of payment terminals that are not disabled.
        	ArrayList<Mappable> list = new ArrayList<Mappable>();
        	PaymentTerminal dcdirect = null;
        	for (com.selnoto.PaymentTerminal paymentTerminal : store.getPaymentTerminals()) {
        		if (!paymentTerminal.isDisabled()) {
        			// shared-batch DC Direct terminals are listed only once, preferring this terminal's own
            		if (paymentTerminal.hasSharedBatch() && (paymentTerminal.getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient") ||
            				paymentTerminal.getType().equals("com.restoware.terminal.datacap.dcdirect.TerminalClient"))) {
            			// The first matching terminal is kept until this terminal's own payment
            			// terminal turns up, which replaces it. Once the own one is kept, later
            			// matches cannot displace it.
            			if (dcdirect == null || paymentTerminal == terminal.getPaymentTerminal()) {
                			dcdirect = (PaymentTerminal)paymentTerminal;
            			} 
            		} else {
                		list.add(paymentTerminal);
            		}
        		}
        	}
        	// The one chosen shared-batch terminal is appended after all the others, so it always
        	// ends up last in the list.
        	if (dcdirect != null) {
    			list.add(dcdirect);
        	}
        	responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
        }
        return responseEventMessage;
	}

	// Registers through the client from getTerminalClient(false). Any exception is logged and
	// becomes an error Status carrying its message instead of propagating.
	private static UIResponseEventMessage register(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		TerminalClient tc = Manager.getTerminalClient(false);
		String code = null;
		try {
			tc.register(store, terminal, code);
		} catch (Exception e) {
			Log.e(e);
			status.setError(true);
			status.setMessage(e.getMessage());
		}
    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		return responseEventMessage;
	}

	// Tries a normal unregister first. Whenever the client supports it, falls back to
	// unregisterAll, both when unregister returns false and when it throws. Without that support,
	// a false result gives a fixed error message and an exception gives its own message. A failure
	// inside the fallback is caught separately and reported the same way.
	private static UIResponseEventMessage unregister(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		TerminalClient tc = Manager.getTerminalClient(false);
		String code = null;
		try {
			if (!tc.unregister(store, terminal, code)) {
				if (tc.supportsUnregisterAll()) {
					tc.unregisterAll(store, terminal);
				} else {
					status.setError(true);
					status.setMessage("Unable to unregister.");
				}
			}
		} catch (Exception e) {
			try {
				if (tc.supportsUnregisterAll()) {
					tc.unregisterAll(store, terminal);
				} else {
					Log.e(e);
					status.setError(true);
					status.setMessage(e.getMessage());
				}
			} catch (Exception ex) {
				Log.e(ex);
				status.setError(true);
				status.setMessage(ex.getMessage());
			}
		}
    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		return responseEventMessage;
	}

	// If no terminal client is available, nothing is reset and a fresh Status is returned
	// untouched.
	private static UIResponseEventMessage reset(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		TerminalClient tc = Manager.getTerminalClient();
		if (tc != null) {
			try {
				tc.reset(store, terminal);
			} catch (Exception e) {
				Log.e(e);
				status.setError(true);
				status.setMessage(e.getMessage());
			}
		}
    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		return responseEventMessage;
	}

	// Open-order checking is turned off for a handheld whose payment terminal exists and is not
	// standalone, or whenever configuration says to ignore open orders. Because && binds tighter
	// than ||, the configuration setting alone is enough. This path never skips synchronization.
	private static UIResponseEventMessage close(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean force) throws Exception {
		boolean checkForOpenOrders = true;
		if (terminal.isHandheld() && terminal.getPaymentTerminal() != null && !terminal.getPaymentTerminal().isStandalone() ||
				Configuration.isClosePaymentTerminalIgnoreOpenOrders()) {
			checkForOpenOrders = false;
		}
    	return Application.generateResponseMessage(requestEventMessage, close(requestEventMessage, store, Manager.getUser(), terminal, Manager.getTerminalClient(), checkForOpenOrders, force, false));
	}

	// Returns a Status rather than throwing: each stage has its own catch that logs and sets an
	// error, and several also add an exception email. If tc is null, the client cannot close
	// batches, the request lacks CLOSE_STORE permission, or demo mode is on, no closing happens.
	// The Status then comes back with only what isGranted may have set.
	private static Status close(UIRequestEventMessage requestEventMessage, Store store, User user, Terminal terminal, TerminalClient tc, boolean checkForOpenOrders, boolean force, boolean noSync) {
		Status status = new Status();
		try {
			ResourceBundle resource = Selnoto.getResourceBundle();
			if (tc != null) {
				if (tc.supportsCloseBatch() && requestEventMessage.isGranted(store, "CLOSE_STORE", status) && !Selnoto.isDemoMode()) {
					try {
						StoreClient storeClient = new StoreClient();
						Manager.getOrderManager().process();
						Log.p("check synchronization");
						// Synchronization is skipped when noSync is set, or when closing from this
						// device with skipSynchronizeAllOrdersToCloseTerminal enabled. Otherwise
						// the store must have no pending updates, orders must be confirmed
						// synchronized, and synchronizeAllOrders must succeed. Evaluation stops at
						// the first failing check; if the condition is false, the status is
						// returned as those checks left it.
						if (noSync || 
								Manager.getTerminal().getId() == terminal.getId() && Configuration.skipSynchronizeAllOrdersToCloseTerminal()
			    						|| !Manager.getStoreManager().hasUpdatesPending(status)
			    						&& !Manager.getStoreManager().hasUpdatesPending(status)
			    						&& Manager.getOrderManager().confirmIsOrdersSynchronized(status)
			    						&& Manager.getStoreManager().synchronizeAllOrders(status, false)) {
							Log.p("checked synchronization");
							// Local payments for this payment terminal, keyed by payment id. The
							// settled-reference loop below removes entries from this map, which
							// changes what is later passed on to closeBatch.
							final TreeMap<Long, Payment> payments = Manager.getOrderManager().getPayments((PaymentTerminal)tc.getPaymentTerminal());
							try {
								// A forced close skips fetching both open and settled server
								// references, leaving both null. Every later use of refs or
								// settledRefs is guarded by !force or a null check.
								final com.selnoto.rest.internal.StoreRest.PaymentRefs refs = force ? null : storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal)tc.getPaymentTerminal());
								final com.selnoto.rest.internal.StoreRest.PaymentRefs settledRefs = force ? null : storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal)tc.getPaymentTerminal());
								if (!force && checkForOpenOrders && refs.isOpenOrders()) {
									status.setError(true);
									status.setMessage(resource.getString("OPEN_ORDERS_CONFIRM"));
								} else {
									final int refCount = refs == null ? 0 : refs.getPaymentRefs().size();
									final int settledRefCount = settledRefs == null ? 0 : settledRefs.getPaymentRefs().size();
									final TreeSet<Long> idsNotFound = new TreeSet<Long>();
									final TreeSet<Long> settledIdsNotFound = new TreeSet<Long>();
									// Count check before matching: the number of local payments
									// must equal open plus settled server references. Example: 5
									// local payments with 3 open and 2 settled refs pass. With 6
									// local payments the check fails, and both server reference
									// sets and the local keys are logged for comparison.
									if (!force && payments.size() != refCount + settledRefCount) {
										TreeSet<String> r = new TreeSet<String>();
										for (com.selnoto.rest.internal.StoreRest.PaymentRef paymentRef : refs.getPaymentRefs()) {
											r.add(paymentRef.getRef());
										}
										Log.p("Server Refs:         " + r);
										r.clear();
										for (com.selnoto.rest.internal.StoreRest.PaymentRef paymentRef : settledRefs.getPaymentRefs()) {
											r.add(paymentRef.getRef());
										}
										Log.p("Server Settled Refs: " + r);
										Log.p("Terminal Refs:       " + payments.keySet());
										status.setError(true);
										status.setMessage("Not all reference numbers found");
									} else {
										boolean process = true;
										if (!force) {
											// Each open server reference must match a local
											// payment by id with the same total. The first missing
											// or mismatched one sets the error, clears process and
											// stops this loop. The settled loop below still runs
											// and can replace the message.
											for (com.selnoto.rest.internal.StoreRest.PaymentRef paymentRef : refs.getPaymentRefs()) {
												Payment payment = payments.get(paymentRef.getId());
												if (payment == null) {
													Log.p("Ref " + paymentRef.getRef() + " not found");
													status.setError(true);
													status.setMessage("Ref " + paymentRef.getRef() + " not found");
													process = false;
													idsNotFound.remove(paymentRef.getId());
													break;
												} else if (payment.getTotal() != paymentRef.getTotal()) {
													Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
													status.setError(true);
													status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
													process = false;
													idsNotFound.remove(paymentRef.getId());
													break;
												}
											}
											for (com.selnoto.rest.internal.StoreRest.PaymentRef paymentRef : settledRefs.getPaymentRefs()) {
												Payment payment = payments.get(paymentRef.getId());
												if (payment == null) {
													Log.p("Ref " + paymentRef.getRef() + " not found");
													status.setError(true);
													status.setMessage("Ref " + paymentRef.getRef() + " not found");
													process = false;
													settledIdsNotFound.remove(paymentRef.getId());
													break;
												} else if (payment.getTotal() != paymentRef.getTotal()) {
													Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
													status.setError(true);
													status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
													process = false;
													settledIdsNotFound.remove(paymentRef.getId());
													break;
												}
												// A matched settled payment is dropped from the map,
												// so settled payments are not passed on to
												// closeBatch.
												payments.remove(paymentRef.getId());
											}
										}
										if (!idsNotFound.isEmpty() || !settledIdsNotFound.isEmpty()) {
											status.setError(true);
											status.setMessage("Not all payments found: " + idsNotFound + " - " + settledIdsNotFound);
											process = false;
										}
										if (process) {
											Log.p("closePaymentTerminal");
											// Batch contents keyed by reference number, limited to
											// payments not marked settled; the TreeMap orders them
											// by reference string.
											TreeMap<String, Payment> p = new TreeMap<String, Payment>();
											for (Payment payment : payments.values()) {
												if (!payment.isSettled()) {
													p.put(payment.getReferenceNumber(), payment);
												}
											}
											// A standalone payment terminal is closed directly
											// through the client inside a session. endSession in
											// finally runs even if closing throws. If startSession
											// returns false, no close happens and status keeps its
											// earlier value.
											if (tc.getPaymentTerminal().isStandalone()) {
												try {
													if (tc.startSession(store, terminal)) {
														try {
															status = force ? tc.forceCloseBatch(store, terminal, p) : tc.closeBatch(store, terminal, p);
															com.selnoto.touchscreen.rest.internal.PaymentTerminalRest.processCloseBatchResponse(status, force);
														} finally  {
															tc.endSession(store, terminal);
														}
													}
												} catch (Exception e) {
													Log.e(e);
													status.setError(true);
													status.setMessage(e.getMessage());
												}
											} else {
												// Otherwise the batch is posted to the terminal that
												// hosts this payment terminal, and that terminal's
												// Status reply becomes the result.
												Terminal destinationTerminal = store.getTerminal((PaymentTerminal)tc.getPaymentTerminal());
												if (destinationTerminal != null) {
											    	MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
											    	// Map from reference number to each payment's
											    	// written form, wrapped in a MappableMap as the POST
											    	// body.
											    	Map<String, Map> map = new HashMap<String, Map>();
											    	for (Map.Entry<String, Payment> entry : p.entrySet()) {
											    		com.selnoto.Payment payment = entry.getValue();
											        	Map m = payment.write(factory, false);
											        	// amounts of orders of type -9 are sent negated
											    		if (payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
											        		factory.put(m, "subTotal", -payment.getSubTotal());
											        		factory.put(m, "surcharge", -payment.getSurcharge());
											        		factory.put(m, "gratuity", -payment.getGratuity());
											        		factory.put(m, "tip", -payment.getTip());
											        		factory.put(m, "change", -payment.getChange());
											        	}
											    		map.put(entry.getKey(), m);
											    	}
													String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
													RequestEventMessage request = new RequestEventMessage("POST", url + "/paymentTerminal/" + tc.getPaymentTerminal().getId() + (force ? "/forceClose" : "/close"), new MappableMap(map));
													request.setSourceId(terminal.getId());
													request.setHostAddress(terminal.getNetworkName());
													request.setDate(new Date());
													// The PAYMENT_SETTLEMENT_TIMEOUT parameter applies
													// only when the request has no timeout set. Its
													// default is 5 * 60 * 1000 = 300000 ms, five
													// minutes.
													if (request.getTimeout() == 0) {
														request.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 5 * 60 * 1000));
													}
	                            					ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
	                            					// Any reply that is not a Status, including a null
	                            					// response, counts as a failure to close.
	                            					if (response != null && response.getMappable() instanceof Status) {
	                            						status = (Status)response.getMappable();
	                                				} else {
	            										status.setError(true);
	            										status.setMessage("Unable to close.");
	                                				}
												} else {
													status.setError(true);
													status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
												}
											}
											// The closure is recorded on the server only after the
											// batch closed successfully. The synchronized block
											// keeps this call from running at the same time as
											// other code locking the same store object.
											if (status.isSuccess()) {
												Log.p("closedPaymentTerminal");
												synchronized (store) {
													try {
														Log.p("close");
														storeClient.closePaymentTerminal(StoreClient.getServerUrl(store), store, user, (PaymentTerminal)tc.getPaymentTerminal());
														Log.p("closed");
													} catch (Exception e) {
														String message = resource.getString("SERVER_COMM_ERROR");
														Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closePaymentTerminal failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
														Log.e(e);
														status.setError(true);
														status.setMessage(message);
														status.setException(e);
													}
												}
											} else {
												// Keeps the close's own message when it has a
												// non-empty one, otherwise uses a fixed fallback. It
												// then emails the failure and sets the error flag.
												String message = status != null && status.getMessage() != null && !status.getMessage().isEmpty() ? status.getMessage() : "Call to closeBatch returned false";
												Log.p(message);
												Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": Call to closeBatch returned false: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "");
												status.setError(true);
												status.setMessage(message);
											}
										}
									}
								}
							} catch (Exception e) {
							   	// Covers fetching server references, matching and the batch close.
							   	// A failure here is reported as a server communication error with
							   	// the exception attached.
							   	String message = resource.getString("SERVER_COMM_ERROR");
								Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed in closeBatch: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
								Log.e(e);
								status.setError(true);
								status.setMessage(message);
								status.setException(e);
							}
						}
					} catch (Exception e) {
					   	// Covers order processing and the synchronization checks, reported the
					   	// same way with a different email subject.
					   	String message = resource.getString("SERVER_COMM_ERROR");
						Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed: "  + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
						Log.e(e);
						status.setError(true);
						status.setMessage(message);
						status.setException(e);
					}
				}
			}
		} catch (Exception e) {
			// Catches what the inner handlers do not cover, such as failures in getResourceBundle,
			// the permission check or the demo-mode check. It reports the raw exception message.
			Log.e(e);
			status.setError(true);
			status.setMessage(e.getMessage());
		}
		return status;
	}

	// Returns the batch as a Report when it can, and a Status otherwise. A standalone terminal's
	// batch lines are formatted for the receipt printer's normal and small widths and wrapped as a
	// single document. A hosted one is fetched by a GET to the hosting terminal, and only a Report
	// reply is passed through. With a null tc, an untouched Status is returned.
	private static UIResponseEventMessage viewBatch(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, TerminalClient tc) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		if (tc != null) {
			if (tc.getPaymentTerminal().isStandalone()) {
				try {
					ArrayList<String> lines = tc.logBatch(Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
					ArrayList<ArrayList<String>> docs = new ArrayList<ArrayList<String>>();
					Report report = new Report();
					docs.add(lines);
					report.setLines(docs);
			    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, report);
				} catch (Exception e) {
					Log.e(e);
					status.setError(true);
					status.setMessage(e.getMessage());
				}
			} else {
				Terminal destinationTerminal = store.getTerminal((PaymentTerminal)tc.getPaymentTerminal());
				if (destinationTerminal != null) {
					String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
					RequestEventMessage request = new RequestEventMessage("GET", url + "/paymentTerminal/" + tc.getPaymentTerminal().getId() + "/viewBatch", null);
					request.setSourceId(terminal.getId());
					request.setHostAddress(terminal.getNetworkName());
					request.setDate(new Date());
					if (request.getTimeout() == 0) {
						request.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 5 * 60 * 1000));
					}
					ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
					if (response != null && response.getMappable() instanceof Report) {
				    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, response.getMappable());
    				} else {
						status.setError(true);
						status.setMessage("Unable to view batch.");
    				}
				} else {
					status.setError(true);
					status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
				}
			}
		}
		// Every path that did not produce a Report falls back to the status built above.
		if (responseEventMessage == null) {
	    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		}
		return responseEventMessage;
	}

	// Reprints the last receipt's merchant and/or customer copy. A standalone terminal does it
	// directly, and a false result becomes an error. Otherwise the request is forwarded with both
	// flags in the path, and only a Status reply is relayed. If the local call throws,
	// responseEventMessage stays null and the fallback below returns the error Status.
	private static UIResponseEventMessage reprintLast(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, TerminalClient tc, boolean merchantCopy, boolean customerCopy) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		if (tc != null) {
			if (tc.getPaymentTerminal().isStandalone()) {
				try {
					if (!tc.reprintLast(store, terminal, merchantCopy, customerCopy)) {
						status.setError(true);
						status.setMessage("Unable to reprint last.");
					}
			    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
				} catch (Exception e) {
					Log.e(e);
					status.setError(true);
					status.setMessage(e.getMessage());
				}
			} else {
				Terminal destinationTerminal = store.getTerminal((PaymentTerminal)tc.getPaymentTerminal());
				if (destinationTerminal != null) {
					String url = StoreClient.getUrl(destinationTerminal.getNetworkName());
					RequestEventMessage request = new RequestEventMessage("GET", url + "/paymentTerminal/" + tc.getPaymentTerminal().getId() + "/reprintLast/" + merchantCopy + "/" + customerCopy, null);
					request.setSourceId(terminal.getId());
					request.setHostAddress(terminal.getNetworkName());
					request.setDate(new Date());
					if (request.getTimeout() == 0) {
						request.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 5 * 60 * 1000));
					}
					ResponseEventMessage response = destinationTerminal.sendMessageAndWait(request);
					if (response != null && response.getMappable() instanceof Status) {
				    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, response.getMappable());
    				} else {
						status.setError(true);
						status.setMessage("Unable to reprint last.");
    				}
				} else {
					status.setError(true);
					status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
				}
			}
		}
		if (responseEventMessage == null) {
	    	responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		}
		return responseEventMessage;
	}

}
