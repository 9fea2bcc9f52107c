package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.MappableMap;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

	/**
	 * Builds one main or combo selection from a UI selection and adds it to the order or to the
	 * parent combo. Seat and course default to 1.
	 */
	private static MainSelection addSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, RemoteSerializableAdapter parent, Item item, Section section, Menu menu, com.selnoto.touchscreen.ui.Selection source, boolean recursive, Status status) throws Exception {
		ResourceBundle resource = Selnoto.getResourceBundle();
		MainSelection selection = order.newSelection(item, store, menu, user, source.getSeat() == null ? 1 : source.getSeat(), source.getCourse() == null ? 1 : source.getCourse(), source.getQuantity());
		Integer available = selection.getAvailable(); 
		Integer duplicates = null;
		// Availability is compared in hundredths of a unit, so needed is quantity times 100. For
		// quantity 3, needed is 300; an available of 250 fails, and the message reports 250 / 100
		// = 2.
		int needed = 100 * source.getQuantity();
		if (source.getComment() != null) {
			selection.setDescription(source.getComment());
		}
        if (item instanceof ComboItem) {
        	// When the client sends no combo contents, every main item of the combo is added at
        	// zero price.
        	if (source.getSelections() == null || source.getSelections().isEmpty()) {
        		Enumeration mainItems = ((ComboItem)item).getMainItems();
        		while (mainItems.hasMoreElements()) {
        			MainItem mainItem = (MainItem)mainItems.nextElement();
        			MainSelection mainSelection = order.newSelection(mainItem, store, (Menu)store.getMenu(mainItem), user, source.getSeat() == null ? 1 : source.getSeat(), source.getCourse() == null ? 1 : source.getCourse(), 1);
        			mainSelection.setPrice(0L);
        			mainSelection.setPriceCash(0L);
        			((ComboSelection)selection).add(mainSelection);
        		}
        	}
        }
        // Orders of type -9 skip the availability check. A null available also passes.
        if (order.getType() != -9 && available != null && available < needed) {
    		String[] params = {Integer.toString(available / 100)};
    		selection.release();
    		selection = null;
    		status.setError(true);
    		status.setStatus(new Status(true, 0, resource.getString("QUANTITY_UNAVAILABLE", params)));
    	} else {
    		Rule rule = item instanceof MainItem ? store.getSelectionChargeRule((MainItem)item) : null;
			RuleManager.apply(store, selection);
    		// With a charge rule or the duplicate setting, the quantity is never set on this
    		// selection. Instead, quantity - 1 copies are added after it, so quantity 3 gives one
    		// selection plus 2 duplicates.
    		if (parent instanceof CustomerOrder && (rule != null || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
    			int add = source.getQuantity() - 1;
    			if (rule != null) {
					order.add(rule, selection);
					if (rule instanceof XForY && ((XForY)rule).isGroupItems()) { //Items purchased with the rule stay grouped together.
						// The group id is this selection's own remote id. The duplicates below
						// copy it, which keeps all units bought under the rule in one group.
						selection.setSelectionGroupRemoteId(selection.getRemoteId());
					}
    			}
    			duplicates = add;
    		} else {
				selection.setQuantity(source.getQuantity());
    		}
    		if (source.getPreparations() != null) {
    			for (Preparation p : source.getPreparations()) {
    				com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
    				selection.add(preparation, preparation.getCharge(item, section, menu), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
    				for (Tax tax : preparation.getTaxAmounts()) {
    					Long amount = preparation.getTaxAmount(item, section, menu, tax);
    					// A null tax amount means the tax does not apply in this item, section and
    					// menu, so it is removed instead of added.
    					if (amount != null) {
    						selection.addTaxAmount(preparation, order.getTax(tax.getName()), amount);
    					} else {
    						selection.removeTaxAmount(preparation, order.getTax(tax.getName()));
    					}
    				}
    			}
    		}
    		if (source.getSelections() != null) {
    			for (com.selnoto.touchscreen.ui.Selection s : source.getSelections()) {
    				if (selection instanceof ComboSelection) {
    					MainItem mainItem = (MainItem)store.getItem(s.getItem());
    					Menu m = (Menu)store.getMenu(mainItem);
    					// Combo contents reuse this method with the combo as parent. In that call
    					// the duplicate and required checks are skipped, because parent is not the
    					// order.
    					MainSelection mainSelection = addSelection(requestEventMessage, store, terminal, user, order, selection, mainItem, m.getSection(mainItem), m, s, true, status);
    					if (status.isSuccess()) {
	    					// A combo part with a ref id takes the addition price of that combo
	    					// group. Without one it is free.
	    					if (s.getRefId() != null) {
	    						ComboGroup comboGroup = (ComboGroup)store.getComboGroup(s.getRefId());
	    						mainSelection.setRefId(s.getRefId());
	    						mainSelection.setPrice(comboGroup.getAdditionPrice(mainItem));
	    						mainSelection.setPriceCash(comboGroup.getAdditionPrice(mainItem));
	    						mainSelection.setPriceCredit(comboGroup.getAdditionPriceCredit(mainItem));
	    					} else {
		    					mainSelection.setPrice(0L);
		    					mainSelection.setPriceCash(0L);
	    					}
    					}
	    				
    				} else {
    					SideItem sideItem = (SideItem)store.getItem(s.getItem());
						MainSelection.Side side = selection.getSide(sideItem);
						SideSelection sideSelection = null;
						// An existing side for the same item is reused, and its quantity is
						// overwritten with the new value rather than added to.
						if (side == null) {
							sideSelection = order.newSideSelection(selection, sideItem, (Menu)store.getMenu(s.getMenu()), user);
							selection.add(sideSelection);
						} else {
							sideSelection = (SideSelection)side.getSelection();
						}
						sideSelection.setQuantity(s.getQuantity());
						if (s.getPreparations() != null) {
							for (Preparation p : s.getPreparations()) {
								com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
								// Side preparation charges are looked up with the parent item,
								// section and menu, not with the side item's own.
								sideSelection.add(preparation, preparation.getCharge(item, section, menu), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
								for (Tax tax : preparation.getTaxAmounts()) {
									Long amount = preparation.getTaxAmount(item, section, menu, tax);
									if (amount != null) {
										sideSelection.addTaxAmount(preparation, order.getTax(tax.getName()), amount);
									} else {
										sideSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
									}
								}
								for (Tax tax : preparation.getTaxAmountsCredit()) {
									Long amount = preparation.getTaxAmountCredit(item, section, menu, tax);
									if (amount != null) {
										sideSelection.addTaxAmountCredit(preparation, order.getTax(tax.getName()), amount);
									} else {
										sideSelection.removeTaxAmountCredit(preparation, order.getTax(tax.getName()));
									}
								}
							}
						}
    				}
    			}
    		}
			if (source.getName() != null) {
				selection.setName(source.getName());
			}
    		// Scale and prompt-price items without a price or weight set an error whose payload is
    		// the serialized selection and its remote id. That error status means the selection is
    		// released further down, so the client keeps only this snapshot.
    		if (source.getPrice() == null && source.getWeight() == null) {
    			if (item.useScale()) {
    				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    				Map map = new HashMap();
    				map.put("useScale", true);
    				map.put("selection", new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(factory, false));
    				map.put("selectionRemoteId", selection.getRemoteId());
    				status.setError(true);
    				status.setStatus(new MappableMap(map));
    			} else if (item.promptForPrice()) {
    				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    				Map map = new HashMap();
    				map.put("promptForPrice", true);
    				map.put("selection", new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(factory, false));
    				map.put("selectionRemoteId", selection.getRemoteId());
    				status.setError(true);
    				status.setStatus(new MappableMap(map));
    			}
    		} else if (source.getPrice() != null && source.getWeight() != null) {
    			handleItemPriceAndWeight(requestEventMessage, store, terminal, (MainSelection)selection, source.getPrice(), source.getPriceCash(), source.getPriceCredit(), source.getWeight(), source.isWeightManual());
    		} else if (source.getPrice() != null) {
    			handleItemPrice(requestEventMessage, store, terminal, (MainSelection)selection, source.getPrice(), source.getPriceCash(), source.getPriceCredit());
    		} else if (source.getWeight() != null) {
    			handleWeight(requestEventMessage, store, (MainSelection)selection, source.getWeight(), source.isWeightManual());
    		}
    		if (status.isSuccess()) {
    			if (parent instanceof CustomerOrder) {
    				checkRequired(store, item, section, menu, selection, selection, source, source, status);
    			}
    			if (status.isSuccess()) {
    				if (duplicates != null) {
    					// Each duplicate stands for one unit, so the original is cut to 1 before
    					// it is added. Otherwise a quantity of 3 would be counted as 3 + 2.
    					selection.setQuantity(1);
    				}
    				if (parent instanceof CustomerOrder) {
    					addSelection(store, (CustomerOrder)order, (MainSelection)selection, true, !recursive, status);
    				} else {
    					addSelection(store, (ComboSelection)parent, (MainSelection)selection, !recursive);
    				}
					// Every copy takes the original's group id. The loop stops at the first copy
					// that comes back null, leaving fewer copies than asked for.
					if (duplicates != null) {
						for (int i = 0; i < duplicates; i++) {
							MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
							if (duplicate != null) {
								duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
							} else {
								break;
							}
						}
					}
		    		// This is fired once for the full requested quantity, not once per duplicate.
		    		Manager.fireAddItemActivity((MainSelection)selection, source.getQuantity(), store, terminal, user, true);
    			} else {
    				selection.release();
    				selection = null;
    			}
    		} else {
    			selection.release();
    			selection = null;
    		}
    	}
    	// Null whenever the quantity, price prompt or required checks failed; the reason is in
    	// status.
    	return (MainSelection)selection;
    }

	/**
	 * Adds a Sacoa selection straight to the order with the client's price, name and data. It does
	 * no availability, rule or required checks.
	 */
	private static MainSelection addSacoaSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, RemoteSerializableAdapter parent, com.selnoto.touchscreen.ui.Selection source, Status status) throws Exception {
		Selnoto.getResourceBundle();
		SacoaSelection selection = new SacoaSelection(order);
		Manager.getOrderManager().initSelection(selection, true);
		// When this store parameter is true, each order tax is passed to addDefault on the new
		// selection.
		if (Boolean.parseBoolean(store.getParam("SACOA_TAX_EXEMPT"))) {
			for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
				selection.addDefault(tax);
			}
		}
		if (source.getComment() != null) {
			selection.setDescription(source.getComment());
		}
		selection.setQuantity(source.getQuantity());
		selection.setName(source.getName());
		selection.setPrice(source.getPrice());
		selection.setPriceCash(source.getPriceCash());
		selection.setPriceCredit(source.getPriceCredit());
		selection.setQuantity(source.getQuantity());
		selection.setOrderedBy(user);
		// Sacoa selections are always placed on seat 0.
		selection.setSeat(0);
		selection.setJsonData(source.getJsonData());
		order.add(selection);
		addSelection(store, (CustomerOrder)order, selection, true, false, status);
		Manager.fireAddItemActivity(selection, source.getQuantity(), store, terminal, user, true);
    	return selection;
    }

	/**
	 * Sets price and weight under the order lock. A grouped selection updates every member of its
	 * group, and each member is compared on its own so that only real changes are logged.
	 */
	private static void handleItemPriceAndWeight(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, MainSelection selection, long price, Long priceCash, Long priceCredit, int weight, boolean isWeightManual) throws Exception {
		User user = Manager.getUser();
		User forcedBy = requestEventMessage.getForcedByUser(store);
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = (com.selnoto.touchscreen.CustomerOrder)Manager.getOrderManager().getOrder();
			if (selection.getPrice() != price || selection.getMultiplier() != weight) {
				if (selection.hasSelectionGroupRemoteId()) {
					Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
					Enumeration g = group.elements();
					while (g.hasMoreElements()) {
						selection = (MainSelection)g.nextElement();
						// The charge is read before the price changes so the log records both the
						// old and the new charge.
						long oldPrice = selection.getCharge();
						if (selection.getPrice() != price) {
							selection.setPrice(price);
							// A missing cash price falls back to the main price. The credit price
							// is copied as given, even when null.
							selection.setPriceCash(priceCash == null ? price: priceCash);
							selection.setPriceCredit(priceCredit);
							order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
							Manager.fireActivity(new ActivityEvent(41, selection, user));
						}
						if (selection.getMultiplier() != weight) {
							((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
						}
					}
				} else {
					if (selection.getPrice() != price) {
						long oldPrice = selection.getCharge();
						selection.setPrice(price);
						selection.setPriceCash(priceCash == null ? price: priceCash);
						selection.setPriceCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(41, selection, user));
					}
					if (selection.getMultiplier() != weight) {
						((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
					}
				}
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}
	
	/**
	 * Wine Emotion and eBeer selections store the entered amount as their set charge; all others
	 * store it as price. Both paths run under the order lock.
	 */
	private static void handleItemPrice(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, MainSelection selection, long price, Long priceCash, Long priceCredit) throws Exception {
		User user = Manager.getUser();
		User forcedBy = requestEventMessage.getForcedByUser(store);
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = (com.selnoto.touchscreen.CustomerOrder)Manager.getOrderManager().getOrder();
			if (selection instanceof WineEmotionSelection || selection instanceof EBeerSelection) {
				// Cash and credit count as changed when exactly one side is null. A stored cash
				// price of 500 against a null priceCash is therefore a change, and so is a null
				// stored value against 500.
				if (selection.getSetCharge() != price 
						|| (selection.getSetChargeCash() != null && !selection.getSetChargeCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getSetChargeCash()))
						|| (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getSetChargeCredit()))) {
					if (selection.hasSelectionGroupRemoteId()) {
						Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
						Enumeration g = group.elements();
						// Unlike the price-and-weight path, each group member is updated and
						// logged without checking whether its own price differs.
						while (g.hasMoreElements()) {
							selection = (MainSelection)g.nextElement();
							long oldPrice = selection.getSetCharge();
							selection.setSetCharge(price);
							selection.setSetChargeCash(priceCash == null ? price: priceCash);
							selection.setSetChargeCredit(priceCredit);
							order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
							Manager.fireActivity(new ActivityEvent(41, selection, user));
						}
					} else {
						long oldPrice = selection.getSetCharge();
						selection.setSetCharge(price);
						selection.setSetChargeCash(priceCash == null ? price: priceCash);
						selection.setSetChargeCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(41, selection, user));
					}
				}
			} else if (selection.getPrice() != price 
					|| (selection.getPriceCash() != null && !selection.getPriceCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getPriceCash()))
					|| (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getPriceCredit()))) {
				if (selection.hasSelectionGroupRemoteId()) {
					Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
					Enumeration g = group.elements();
					while (g.hasMoreElements()) {
						selection = (MainSelection)g.nextElement();
						long oldPrice = selection.getCharge();
						selection.setPrice(price);
						selection.setPriceCash(priceCash == null ? price: priceCash);
						selection.setPriceCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(41, selection, user));
					}
				} else {
					long oldPrice = selection.getCharge();
					selection.setPrice(price);
					selection.setPriceCash(priceCash == null ? price: priceCash);
					selection.setPriceCredit(priceCredit);
					order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
					Manager.fireActivity(new ActivityEvent(41, selection, user));
				}
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Sets the weight on the selection, or on every member of its group, under the order lock.
	 * Equal weights are not skipped.
	 */
	private static void handleWeight(UIRequestEventMessage requestEventMessage, Store store, MainSelection selection, int weight, boolean isWeightManual) {
		User user = Manager.getUser();
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = (com.selnoto.touchscreen.CustomerOrder)Manager.getOrderManager().getOrder();
			if (selection.hasSelectionGroupRemoteId()) {
				Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
				Enumeration g = group.elements();
				while (g.hasMoreElements()) {
					selection = (MainSelection)g.nextElement();
					((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
				}
			} else {
				((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}
	
	/**
	 * Checks run in order: preparation groups, then sides, then combo contents. Each later check
	 * runs only while status is still a success. Side checks apply only to main selections on a
	 * menu that has side items.
	 */
	private static boolean checkRequired(Store store, Item item, Section section, Menu menu, Selection rootSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootSource, com.selnoto.touchscreen.ui.Selection source, Status status) {
		checkRequiredPreparationGroups(store, item, section, menu, rootSelection, selection, rootSource, source, status);
		if (status.isSuccess()) {
			if (selection instanceof MainSelection) {
	    		if (menu.getSideItemCount() != 0 ) {
	    			checkRequiredSides(store, item, (MainSelection)selection, source, status);
	    		}
			}
		}
		if (status.isSuccess() && selection instanceof ComboSelection) {
			checkComboSelection(store, (ComboSelection)selection, source, status);
		}
		// The returned value always matches the status.
		return status.isSuccess();
	}
	
}
