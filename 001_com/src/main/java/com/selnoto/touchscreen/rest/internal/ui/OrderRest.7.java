package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OrderRest extends CustomerOrderRest {
    /**
     * Fills in the NewPaymentInfo taken from the request for a new payment on the working order:
     * which fields are disabled, plus subtotal, gratuity, tip, surcharge and tendered. The same
     * object is returned, and it is returned unchanged when there is no working order.
     */
    private static UIResponseEventMessage selectPaymentType(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {		
		NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
				
	    // Every read and write of the working order happens under this lock. The finally block
	    // releases it even when repricing, writing or parsing throws.
	    Manager.getOrderManager().getOrderLock().lock(); 
		try {	
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				// A true result means the repricing changed the order, so it must be written
				// before any amounts are read from it.
				boolean writeOrder = order.switchPricingNewPayment(store, newPaymentInfo.getType() == 1);
				// These first values only feed the rounding call below. After that they are
				// recomputed from the written order, or replaced by the per-seat figures.
				long originalAmount = newPaymentInfo.getOriginalAmount(order);
				long originalAmountBeforeTax = newPaymentInfo.getOriginalAmountBeforeTax(order);
				long originalGratuity = newPaymentInfo.getOriginalGratuity(order);
				
				boolean allowCashTip = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
				boolean isSupportedByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType());
				boolean enableManualEntryCheckBox = isSupportedByPaymentTerminal && (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 3 || newPaymentInfo.getType() == 10);

				boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
				
				newPaymentInfo.setForceDisabled(!(newPaymentInfo.getType() == 7 || newPaymentInfo.getType() == 2));
				newPaymentInfo.setSplitBySeatsDisabled(!seatView);
				newPaymentInfo.setNumberDisabled(isSupportedByPaymentTerminal || newPaymentInfo.getType() == 1 || 
						((newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 10) && Configuration.handleCreditThroughExternalTerminal()));
				newPaymentInfo.setNameDisabled(!(newPaymentInfo.getType() == 7 || (newPaymentInfo.getType() == 12 && Boolean.parseBoolean(store.getParam("ROOM_NUMBER_ALPHA_NUMERIC")))));
				newPaymentInfo.setExpDateDisabled(isSupportedByPaymentTerminal || ((newPaymentInfo.getType() != 2 && newPaymentInfo.getType() != 10 || Configuration.handleCreditThroughExternalTerminal()) && newPaymentInfo.getType() != 5 && newPaymentInfo.getType() != 3 && newPaymentInfo.getType() != 4));
				newPaymentInfo.setManualEntryDisabled(!enableManualEntryCheckBox);
				newPaymentInfo.setTenderedDisabled(order.getType() == -9 || (newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType()) && !store.allowTendered(newPaymentInfo.getType())));
				newPaymentInfo.setSubTotalDisabled(false);
				newPaymentInfo.setCashBack(Payment.showCashBack(store, newPaymentInfo.getType()));
				newPaymentInfo.setGratuityDisabled(newPaymentInfo.getType() == 10);
				newPaymentInfo.setTipDisabled(isSupportedByPaymentTerminal || newPaymentInfo.getType() == 10 || (newPaymentInfo.getType() == 1 && !allowCashTip));
				newPaymentInfo.setSecurityCodeDisabled(isSupportedByPaymentTerminal || !((newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 10) && !Configuration.handleCreditThroughExternalTerminal()));
				newPaymentInfo.setInfoDisabled(newPaymentInfo.getForeignCurrencyCode() != null);
				newPaymentInfo.setCashButtonsDisabled(order.getType() == -9 || (newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType())));
				newPaymentInfo.setSplitDisabled((newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit() != 1) || newPaymentInfo.getType() == 10);
				newPaymentInfo.setQrCode(order.getNosherPayUrl(Manager.getTerminal().isKiosk(), false));
				
				if (newPaymentInfo.getType() != 10 && isCreditOrDebit(newPaymentInfo.getType()) && !isCreditOrDebit(newPaymentInfo.getType())) {
				}

				newPaymentInfo.setPaymentCardData(null);
				newPaymentInfo.setName(null);
				newPaymentInfo.setNumber(null);
				newPaymentInfo.setManualEntry(true);
				
				if (Configuration.getBooleanParam("TS_ROUND_ON_CASH")) {
					if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() == null) {
						// Rounding is based on the amount plus gratuity, unless this type has no
						// gratuity by default. For example, an amount of 1000 with gratuity 150
						// rounds on 1150, or on 1000 when gratuity is off by default.
						CustomerOrder.addRounding(store, Manager.getUser(), originalAmount + (store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : originalGratuity));
					} else {
						CustomerOrder.removeRounding();
					}	
					// Adding or removing rounding changes the order, so whenever this parameter is
					// set the order is always written.
					writeOrder = true;
				}
				
				if (writeOrder) {
					// Later reads use the order returned here, so totals include the repricing and
					// rounding.
					order = writeOrder(requestEventMessage, store, terminal, order.getRemoteId(), new Status());
					newPaymentInfo.setOrder(new Order(store, order, Manager.getOrderBackupManager()));
				}
				
				
				if (newPaymentInfo.getSeat() != null) {
					Log.p("********** splitOrderBySeats (selectPaymentType) **********");
					long orderGratuitySuggested = order.getGratuitySuggested();
					long orderGratuity = order.getGratuity();
					
					// Each seat copy is released inside the loop, including seats that were not
					// selected.
					TreeMap<Integer, CustomerOrder> orders = Manager.getOrderManager().splitOrderBySeats(order);
					Set<Integer> keys = orders.keySet();
					for (Integer seat : keys) {
						CustomerOrder o = orders.get(seat);
						if (newPaymentInfo.getSeat() == seat) {
							// The seat's remaining gratuity is what its copy suggests minus what
							// that seat has already paid.
							long gratuitySuggested = o.getGratuitySuggested() - order.getGratuityBySeat(seat);
							long total = Math.abs(o.getTotal()) - order.getAmountPaidBySeat(seat);
							// The seat's gratuity is capped by what remains unpaid for the whole
							// order. For example, with 300 suggested and 200 paid, 100 remains. A
							// seat suggesting 150 gets 100, and a seat suggesting 80 gets 80.
							if (orderGratuitySuggested - orderGratuity > 0) {
								if (orderGratuitySuggested - orderGratuity >= gratuitySuggested) {
									originalGratuity = gratuitySuggested;
									newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : gratuitySuggested);
								} else {
									originalGratuity = orderGratuitySuggested - orderGratuity;
									newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : orderGratuitySuggested - orderGratuity);
								}
							} else {
								originalGratuity = 0;
								newPaymentInfo.setGratuity(0);
							}
							
							
							originalAmount = total;
							originalAmountBeforeTax = total - o.getTax();
							// This is clamped at zero when the seat's tax exceeds what remains: a
							// total of 50 with tax 80 would otherwise give -30.
							if (originalAmountBeforeTax < 0) {
								originalAmountBeforeTax = 0l;
							}							
							
							if (store.beforeTaxOnly(newPaymentInfo.getType())) {
								newPaymentInfo.setSubTotal(originalAmountBeforeTax);
							} else {
								newPaymentInfo.setSubTotal(originalAmount);
							}
						}
						o.release();
					}
				} else { 
					// These are recomputed because the order may have been rewritten above.
					originalAmount = newPaymentInfo.getOriginalAmount(order);
					originalAmountBeforeTax = newPaymentInfo.getOriginalAmountBeforeTax(order);
					originalGratuity = newPaymentInfo.getOriginalGratuity(order);
					
					if (store.beforeTaxOnly(newPaymentInfo.getType())) {
						newPaymentInfo.setSubTotal(originalAmountBeforeTax);
					} else {
						newPaymentInfo.setSubTotal(originalAmount);
					}
					newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : originalGratuity);
					
					if (newPaymentInfo.getType() == 10) {
						// Type 10 uses a fixed amount from a store parameter. When the parameter
						// is absent the amount is 0, and the subtotal then stays editable. A
						// non-numeric value throws here; the lock is still released.
						long creditAuthOnlyAmount = store.getParam("CREDIT_AUTH_ONLY_AMOUNT") == null ? 0 : Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
						long surcharge = Payment.calculateSurcharge(store, creditAuthOnlyAmount);
						
						newPaymentInfo.setSurcharge(surcharge);
						newPaymentInfo.setSubTotal(creditAuthOnlyAmount);
						newPaymentInfo.setTip(0l);
						newPaymentInfo.setGratuity(0l);
						newPaymentInfo.setTenderedDisabled(true);
						newPaymentInfo.setSubTotalDisabled(creditAuthOnlyAmount != 0);
						newPaymentInfo.setTipDisabled(true);
						newPaymentInfo.setGratuityDisabled(true);						
					}					
				}
				
				// This runs after both branches, so the type 1 tip is cleared even in the seat
				// case.
				if (newPaymentInfo.getType() == 1 && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
					newPaymentInfo.setTip(0l);
				}
				
				// The surcharge must follow the final subtotal, so this runs after the seat and
				// non-seat logic. For type 10 it replaces the surcharge set above.
				if (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 8 || newPaymentInfo.getType() == 10) { 
					newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, newPaymentInfo.getSubTotal()));
				} else {
					newPaymentInfo.setSurcharge(0l);
				}
				
				if (Payment.showCashBack(store, newPaymentInfo.getType())) {
					newPaymentInfo.setTendered(0l);					
				} else {
					// Tendered is prefilled with the full amount due. For example, subtotal 1000 +
					// surcharge 30 + gratuity 100 + tip 0 = 1130.
					newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
				}
				
				// A disabled tendered field overrides the prefill above.
				if (newPaymentInfo.isTenderedDisabled()) {
					newPaymentInfo.setTendered(0l);
				}
				
				// Subtotal, gratuity and tip are converted separately and then summed, and the
				// surcharge is dropped. Because this runs last, it sets tendered even when the
				// tendered field is disabled.
				if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() != null) {
					Long exchangeRate = store.getExchangeRate(newPaymentInfo.getForeignCurrencyCode());
					
					long a = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getSubTotal());
					long g = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getGratuity());
					long t = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getTip());
					
					newPaymentInfo.setTendered(a + g + t);
					newPaymentInfo.setSubTotal(a);
					newPaymentInfo.setGratuity(g);
					newPaymentInfo.setTip(t);
					newPaymentInfo.setSurcharge(0);
					
				}
				
				newPaymentInfo.setOrderTotal(order.getTotal());
				newPaymentInfo.setOrderTaxTotal(order.getTax());
				newPaymentInfo.setOrderCompTotal(order.getCompTotal());
				newPaymentInfo.setOrderDiscountTotal(order.getDiscountTotal());
				newPaymentInfo.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
				newPaymentInfo.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
			}
			
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return Application.generateResponseMessage(requestEventMessage, newPaymentInfo);		
	}

    private static UIResponseEventMessage getSeatInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
    	ArrayList<Mappable> seatInfo = new ArrayList<Mappable>();
    	
	    Manager.getOrderManager().getOrderLock().lock(); 
		try {	
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				TreeMap<Integer, CustomerOrder> orders = Manager.getOrderManager().splitOrderBySeats(order);
				Set<Integer> keys = orders.keySet();
				for (Integer seat : keys) {
					CustomerOrder o = orders.get(seat);
					// A seat is flagged when its remaining amount, the absolute seat total minus
					// what that seat has paid, is exactly zero.
					seatInfo.add(new SeatInfo(seat, Math.abs(o.getTotal()) - order.getAmountPaidBySeat(seat) == 0));
					o.release();
				}				
			}
			
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return Application.generateResponseMessage(requestEventMessage, seatInfo);				
	}
	
    private static boolean isCreditOrDebit(int paymentType) {
    	return paymentType == 2 || paymentType == 8 || paymentType == 10 || paymentType == 3 || paymentType == 9;
    }

	private static UIResponseEventMessage getOrder(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
		UIResponseEventMessage responseEventMessage = null;
		
		// Reading a specific order takes the per-remoteId read lock of the order safe, not the
		// working-order lock.
		ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
		orderSafe.lockReadLock(remoteId);
		try {
			CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
			if (order != null) { 
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, null));
			} else {
				String locale = Manager.getUser().getLocale();
				ResourceBundle resource = ResourceBundle.getInstance(locale);
				// A missing order is reported as an error status, in the current user's locale.
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
			}
			
		} finally {
			orderSafe.unlockReadLock(remoteId);
		}
		
		return responseEventMessage;
	}    
	
	private static UIResponseEventMessage getWorkingOrder(UIRequestEventMessage requestEventMessage, Store store) {
		
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
			} else {
				// When no order is checked out, a default Status is returned rather than an error.
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status()); 						
			}
		} catch (Exception e) {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}

		return responseEventMessage;
	}	

	/**
	 * Returns null on any failure, with the error recorded in status instead of thrown. The caller
	 * must release a non-null order.
	 */
	private static CustomerOrder getArchivedOrder(Store store, long id, Status status) throws Exception {
		CustomerOrder order = null;
		
		try {
			int connectTimeout = Configuration.getSocketConnectTimeout();
			int readTimeout = Configuration.getSocketReadTimeout(); 
			FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/order/" + id).
						timeout(connectTimeout).
						readTimeout(readTimeout).
						basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
						jsonContent(), connectTimeout, readTimeout, status);

			if (status.isSuccess()) {
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);				
				Map<String, Object> data = (Map<String, Object>)ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
				order = factory.create(CustomerOrder.class, data);
			}
		} catch (Exception e) {
			status.setError(true);
			status.setMessage(e.getMessage());
		}
		
		return order;
	}
	
	private static UIResponseEventMessage getArchivedOrder(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		
		Status status = new Status();			
		// A non-numeric id throws here, before any request is made.
		CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
		if (order != null) {
			try {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, null));
			} finally {
				// The order is released only after the Order view has been built from it.
				order.release();
			}							
		} else {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		}
		
		
		
		return responseEventMessage;
	}
	
	private static UIResponseEventMessage incrementSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				// Only the currently checked-out order may be changed, so the requested remoteId
				// must match it.
				if (order.getRemoteId().equals(remoteId)) {
					responseEventMessage = incrementSelections(requestEventMessage, store, terminal, remoteId, getSelections(order, requestEventMessage));
				} else {
					responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")); 
				}
			} else {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections.")); 			
			}
		} catch (Exception e) {
			// Failures become an error status response, so this method does not throw to its
			// caller.
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return responseEventMessage;
		
	}

	private static UIResponseEventMessage incrementRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String recipeGroupName) throws Exception {
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				if (order.getRemoteId().equals(remoteId)) {
					// Selections come from the named recipe group instead of from the request,
					// then follow the same increment path.
					responseEventMessage = incrementSelections(requestEventMessage, store, terminal, remoteId, getSelections(store, order, recipeGroupName));
				} else {
					responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")); 
				}
			} else {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementRecipeGroupSelection.")); 			
			}
		} catch (Exception e) {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return responseEventMessage;
		
	}
}
