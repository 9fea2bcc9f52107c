package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

    /**
     * A donation selection with no backup copy can be voided freely. One that has a backup needs
     * the VOID_DONATION_SELECTION grant.
     */
    private static void voidSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DonationSelection selection, Status status) throws Exception {
        DonationSelection sel = (DonationSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_DONATION_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // When the store requires a reason and none was sent, the caller is prompted and
            // nothing is voided.
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The activity log is written first because it reads the charge and name before
                // the selection is removed and released. The forcedBy field is -1 when no user
                // forced the action.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1L : forcedBy.getId(), 19, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        } 
    }

    /**
     * An overage selection with no backup copy can be voided freely. One that has a backup needs
     * the VOID_OVERAGE_SELECTION grant.
     */
    private static void voidSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, OverageSelection selection, Status status) throws Exception {
        OverageSelection sel = (OverageSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_OVERAGE_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // When the store requires a reason and none was sent, the caller is prompted and
            // nothing is voided.
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The activity log is written first because it reads the charge and name before
                // the selection is removed and released. The forcedBy field is -1 when no user
                // forced the action.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1L : forcedBy.getId(), 20, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        } 
    }

    /**
     * All order changes are made while holding the order lock. Printing of the collected remote
     * IDs runs only after the lock is released.
     */
    private static UIResponseEventMessage splitOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean validate, boolean print) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // Remote IDs to print are collected here so printing happens outside the lock.
        ArrayList<String> printRemoteIds = new ArrayList();
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    SplitOrderInfo splitOrderInfo = null;
                    // A request with a non-empty item list continues an earlier split. Anything
                    // else starts a new one.
                    if (requestEventMessage.getMappable() instanceof SplitOrderInfo && !((SplitOrderInfo)requestEventMessage.getMappable()).getSplitItems().isEmpty()) {
                        // in this case we are continuing a split order.
                        splitOrderInfo = (SplitOrderInfo)requestEventMessage.getMappable();
                    } else {
                        splitOrderInfo = new SplitOrderInfo();
                        splitOrderInfo.setRemoteId(remoteId);
                        splitOrderInfo.setSplitItems(new ArrayList());
                        if (requestEventMessage.getMappable() instanceof SplitOrderInfo && ((SplitOrderInfo)requestEventMessage.getMappable()).isSplitBySeats()) {
                            splitOrderInfo.setSplitBySeats(true);
                        } else {
                            SplitOrderInfo.SplitItemInfo splitItemInfo = new SplitOrderInfo.SplitItemInfo();
                            // A new split starts with one destination named after the order with
                            // "-1" appended.
                            splitItemInfo.setDestOrderName(order.getName() + "-1");
                            splitOrderInfo.getSplitItems().add(splitItemInfo);
                            // Splitting by seats is offered only when the order has more than one
                            // distinct seat.
                            splitOrderInfo.setCanSplitBySeats(order.getUniqueSeatCount() > 1);
                        }

                        // A fresh split first writes the current order. On success the order is
                        // re-read from the manager, so the split works on the written copy.
                        order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
                        if (status.isSuccess()) {
                            order = Manager.getOrderManager().getOrder();
                            Manager.fireActivity(new ActivityEvent(34, order));
                        } 
                    }                            
                    if (status.isSuccess()) {
                        Vector authRequests = new Vector();
                        TreeSet<AnnouncerStatus> announcerStatus = new TreeSet();
                        // This snapshot is taken before any item moves. cloneSelection uses it to
                        // tell whether a selection already existed in the order.
                        CustomerOrder origOrder = Manager.getOrderManager().cloneOrder(order, true, true, true, true, true);
                        // The split info must belong to the checked-out order. Otherwise the
                        // request is refused.
                        if (order.getRemoteId().equals(splitOrderInfo.getRemoteId())) {
                            Log.p("********** splitOrder **********");
                            ArrayList<CustomerOrder> orders = new ArrayList();
                            HashMap<String, CustomerOrder> ordersByName = new HashMap();
                            boolean negativeBalanceDue = false;
                            if (order.getGratuitySuggested() > 0) {
                                order.setGratuityMinSeats(0);
                            } 
                            if (splitOrderInfo.isSplitBySeats()) {
                                TreeMap<Integer, CustomerOrder> splitOrders = Manager.getOrderManager().splitOrderBySeats(origOrder, order);
                                // This is null on the first seat split, so the generated IDs are
                                // recorded. On later calls they are replayed in the same seat
                                // order, because the TreeMap iterates by seat number.
                                Iterator<String> remoteIds = splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null ? null : splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().iterator();
                                Iterator<CustomerOrder> iter = splitOrders.values().iterator();
                                boolean firstOrder = true;
                                if (splitOrders.size() > 1) {
                                    while (iter.hasNext()) {
                                        CustomerOrder o = iter.next();
                                        if (firstOrder) {
                                            Vector removableSelections = new Vector();
                                            // the existing order is reused for the first seat; it takes that split's name.
                                            int seat = splitOrders.firstKey();
                                            firstOrder = false;
                                            order.setName(o.getName());
                                            for (MainSelection selection : order.getSelections()) {
                                                // The first order keeps only its own seat's items
                                                // plus every percentage selection, whatever that
                                                // selection's seat.
                                                if (selection.getSeat() != seat && !(selection instanceof PercentageSelection)) {
                                                    removableSelections.addElement(selection);
                                                } 
                                            }
                                            // Removal runs after collection so the selection list
                                            // is not changed while it is being iterated.
                                            Enumeration removableEnum = removableSelections.elements();
                                            while (removableEnum.hasMoreElements()) {
                                                MainSelection selection = (MainSelection)removableEnum.nextElement();
                                                order.remove(selection);
                                                selection.release();
                                            }
                                            // The first seat's split order is released because the
                                            // existing order stands in for it.
                                            o.release();
                                            orders.add(order);
                                        } else {
                                            // record the generated remote IDs the first time, reuse them on later calls
                                            for (MainSelection selection : o.getSelections()) {
                                                if (remoteIds == null) {
                                                    if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null) {
                                                        splitOrderInfo.setSplitBySeatsGeneratedRemoteIds(new ArrayList());
                                                    }
                                                    splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().add(selection.getRemoteId());
                                                } else {
                                                    selection.setRemoteId(remoteIds.next());
                                                }
                                            }
                                            orders.add(o);                                     
                                        }
                                        // Printer status for each split's items is gathered from
                                        // every enabled printer so print state follows the items.
                                        for (MainSelection selection : o.getSelections()) {
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(selection.copyReferencedAnnouncerStatus(store, announcer));
                                                }
                                            }                                 
                                        }
                                    }
                                }
                                // After a seat split, splitting by seats is no longer offered.
                                splitOrderInfo.setCanSplitBySeats(false);
                            } else {
                                orders.add(order);
                            }
                            for (CustomerOrder o : orders) {
                                ordersByName.put(o.getName(), o);
                            }
                            for (SplitOrderInfo.SplitItemInfo splitItemInfo : splitOrderInfo.getSplitItems()) {
                                CustomerOrder destination = ordersByName.get(splitItemInfo.getDestOrderName());
                                CustomerOrder source = splitItemInfo.getSourceOrderName() == null ? null : ordersByName.get(splitItemInfo.getSourceOrderName());
                                // An item with a remote ID must name a source order already
                                // present in ordersByName.
                                MainSelection selection = splitItemInfo.getRemoteId() == null ? null : (MainSelection)source.getSelection(splitItemInfo.getRemoteId());
                                // An unknown destination name creates a new empty order cloned
                                // from the current one. The new order takes one seat from the
                                // original while the original has more than one. An original at
                                // one seat or fewer is set to 0 seats only when it is empty.
                                if (destination == null) {
                                    destination = Manager.getOrderManager().cloneOrder(order, false, false, false, false, true);
                                    destination.setName(splitItemInfo.getDestOrderName());
                                    destination.setTerminal(terminal);
                                    destination.setSeats(destination.getType() == -3 ? 1 : 0);
                                    if (order.getSeats() > 1) {
                                        order.setSeats(order.getSeats() - 1);
                                    } else {
                                        if (order.isEmpty()) {
                                            order.setSeats(0);
                                        }
                                    }  
                                    RuleManager.applyPercentageDefaultItem(store, destination);
                                    // A new destination starts with no activity logs from the
                                    // order it was cloned from.
                                    destination.removeAllActivityLogs();
                                    destination.setMaster();
                                    orders.add(destination);
                                    ordersByName.put(destination.getName(), destination);
                                }
                                // Weigh-only selections are never moved. Any real move disables a
                                // later split by seats.
                                if (selection != null && !selection.isWeighOnly(store)) {
                                    splitOrderInfo.setCanSplitBySeats(false);
                                    // A destination equal to the source means the line is split in
                                    // place rather than moved.
                                    if (splitItemInfo.getDestOrderName().equals(splitItemInfo.getSourceOrderName())) {
                                        // break a multi-quantity line into single-quantity lines
                                        if (selection.getQuantity() > 1 && splitItemInfo.getQuantity() == selection.getQuantity()) {
                                            // The split remote IDs are recorded on the first pass
                                            // and reused on later passes. This keeps a validate
                                            // call and the following commit producing the same
                                            // line IDs.
                                            ArrayList<String> remoteIds = splitItemInfo.getSplitRemoteIds();
                                            boolean generateRemoteIds = false;
                                            if (remoteIds == null) {
                                                remoteIds = new ArrayList();
                                                generateRemoteIds = true;
                                                splitItemInfo.setSplitRemoteIds(remoteIds);
                                            }
                                            for (int i = 0; i < selection.getQuantity(); i ++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(source, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                                if (generateRemoteIds) {
                                                    remoteIds.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId(remoteIds.get(i));
                                                }
                                                if (splitItemInfo.getOriginalRemoteId() == null) {
                                                    splitItemInfo.setOriginalRemoteId(selection.getRemoteId());
                                                }
                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);
                                                source.add(newSelection);
                                                for (Announcer announcer : store.getAnnouncers()) {
                                                    if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                        announcerStatus.addAll(newSelection.copyReferencedAnnouncerStatus(store, announcer));
                                                    }
                                                }                                 
                                            }
                                            source.remove(selection);
                                            selection.release();
                                        } else if (selection.getQuantity() == 1 && selection.getMultiplier() == 10000 && splitItemInfo.getQuantity() != 1) {
                                            ArrayList<String> remoteIds = splitItemInfo.getSplitRemoteIds();
                                            boolean generateRemoteIds = false;
                                            if (remoteIds == null) {
                                                remoteIds = new ArrayList();
                                                generateRemoteIds = true;
                                                splitItemInfo.setSplitRemoteIds(remoteIds);
                                            }
                                            for (int i = 0; i < splitItemInfo.getQuantity(); i ++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(source, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                                if (generateRemoteIds) {
                                                    remoteIds.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId(remoteIds.get(i));
                                                }
                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);
                                                newSelection.setMultiplier(-splitItemInfo.getQuantity());
                                                source.add(newSelection);
                                                for (Announcer announcer : store.getAnnouncers()) {
                                                    if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                        announcerStatus.addAll(newSelection.copyReferencedAnnouncerStatus(store, announcer));
                                                    }
                                                }                                 
                                            }
                                            source.remove(selection);
                                            selection.release();
                                        }                                
                                    } else {
                                        // Auth requests on the moved selection are cloned here and
                                        // repointed at the clone further down. The stored requests
                                        // change only on commit, when these copies are copied back
                                        // onto them.
                                        Enumeration authRequestEnum = store.getAuthRequests("SELECTION_REMOTE_ID", selection.getRemoteId());
                                        while (authRequestEnum.hasMoreElements()) {
                                            authRequests.addElement(AuthRequest.cloneAuthRequest((AuthRequest)authRequestEnum.nextElement()));
                                        }
                                        // For a grouped selection, the last element of its group
                                        // is the one cloned and moved.
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            selection = (MainSelection)source.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                                        }
                                        MainSelection clone = Manager.getOrderManager().cloneSelection(destination, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                        // On a continued split, the first pass's generated remote
                                        // ID is reused so the clone keeps the same identity.
                                        if (splitItemInfo.getGeneratedRemoteId() == null) {
                                            splitItemInfo.setGeneratedRemoteId(clone.getRemoteId());
                                        } else {
                                            // in the case where this is a continue to the next split, we need to use the same remote ID
                                            clone.setRemoteId(splitItemInfo.getGeneratedRemoteId());
                                        }
                                        if (splitItemInfo.getOriginalRemoteId() == null) {
                                            splitItemInfo.setOriginalRemoteId(selection.getRemoteId()); 
                                        }
                                        Enumeration authRequestElements = authRequests.elements();
                                        while (authRequestElements.hasMoreElements()) {
                                            AuthRequest authRequest = (AuthRequest)authRequestElements.nextElement();
                                            String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                                            if (selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                                                authRequest.addParam("ORDER_REMOTE_ID", destination.getRemoteId());
                                                authRequest.addParam("SELECTION_REMOTE_ID", clone.getRemoteId());
                                            }
                                        }
                                        // move rules over to the clone
                                        Enumeration ruleEnum = source.getRules(selection).elements();
                                        while (ruleEnum.hasMoreElements()) {
                                            Rule rule = (Rule)ruleEnum.nextElement();
                                            destination.add(rule.cloneRule(), clone);
                                            source.remove(rule, selection);
                                        }   
                                        clone.setLocalCreated(selection.getLocalCreated());
                                        // The selection leaves the source before its clone joins
                                        // the destination.
                                        source.remove(selection);
                                        destination.add(clone);
                                        for (Announcer announcer : store.getAnnouncers()) {
                                            if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                announcerStatus.addAll(clone.copyReferencedAnnouncerStatus(store, announcer));
                                            }
                                        }
                                        // The release comes last because the announcer status
                                        // above is still read through the clone, and the rule loop
                                        // reads the source order's rules for this selection.
                                        selection.release();
                                    }
                                } 
                            }
                            // Property changes are keyed by the order's name before the rename.
                            // The renamed order is added under its new name and the old key stays
                            // in the map. Seats are taken from the change only when the store does
                            // not calculate seats.
                            if (splitOrderInfo.getOrderPropChanges() != null) {
                                for (Map.Entry<String, SplitOrderInfo.SplitOrderPropChange> entry : splitOrderInfo.getOrderPropChanges().entrySet()) {
                                    CustomerOrder source = ordersByName.get(entry.getKey());
                                    if (source != null) {
                                        source.setName(entry.getValue().getName());
                                        if (!Configuration.calculateSeats(store)) {
                                            source.setSeats(entry.getValue().getSeats());
                                        }
                                        ordersByName.put(source.getName(), source);
                                    }
                                }
                            }
                            splitOrderInfo.setOrders(new ArrayList());
                            // Validate mode only previews the split. It builds Order views,
                            // releases every split order, reloads the order by remote ID and makes
                            // it current again, and writes nothing.
                            if (validate) {
                                for (CustomerOrder o : orders) {
                                    if (o.getBalanceDue() < 0) {
                                        negativeBalanceDue = true;
                                    }
                                    splitOrderInfo.getOrders().add(new Order(store, o, null));
                                    o.release();
                                }
                                order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, splitOrderInfo);
                            } else {
                                Manager.getOrderManager().addAnnouncerStatus(announcerStatus, true);
                                String finalOrderRemoteId = order.getRemoteId();
                                int index = 0;
                                if (print) {
                                    printRemoteIds.add(order.getRemoteId());
                                }
                                for (CustomerOrder o : orders) {
                                    if (o.getBalanceDue() < 0) {
                                        negativeBalanceDue = true;
                                    }
                                    // The index counts over the orders list, where the original
                                    // order is always first. Index 0 therefore keeps the original
                                    // as the returned order.
                                    if (index == splitOrderInfo.getFinalOrderIndex()) {
                                        finalOrderRemoteId = o.getRemoteId();
                                    }
                                    // The checked-out order is skipped here and written last,
                                    // after the auth requests are updated. Empty split orders are
                                    // released and never written.
                                    if (!o.getRemoteId().equals(order.getRemoteId())) {
                                        if (!o.isEmpty()) {
                                            // Each split is written through its own backup
                                            // manager, which is released even if the write throws.
                                            OrderBackupManager obm = new OrderBackupManager();
                                            try {
                                                obm.setOrder(o);
                                                o = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), o, obm, false, true, true);
                                                if (print) {
                                                    printRemoteIds.add(o.getRemoteId());
                                                }
                                                Log.p("writeOrder: " + o.getName() + " (RemoteID: " + o.getRemoteId() + ")");
                                                o.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                            } finally {
                                                obm.release();
                                            }
                                        } else {
                                            o.release();
                                        }
                                    }
                                    index ++;
                                }
                                // Only auth requests still present in the store are updated, saved
                                // and announced.
                                Enumeration pendingAuthRequests = authRequests.elements();
                                while (pendingAuthRequests.hasMoreElements()) {
                                    AuthRequest tmp = (AuthRequest)pendingAuthRequests.nextElement();
                                    AuthRequest authRequest = (AuthRequest)store.getAuthRequest(tmp.getRemoteId());
                                    if (authRequest != null) {
                                        authRequest.addParam("ORDER_REMOTE_ID", tmp.getParam("ORDER_REMOTE_ID"));
                                        authRequest.addParam("SELECTION_REMOTE_ID", tmp.getParam("SELECTION_REMOTE_ID"));
                                        Manager.getStoreManager().fireEvent(authRequest);
                                        Manager.getStoreManager().saveStoreLater(authRequest);
                                    }
                                }
                                order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                Log.p("writeOrder: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");
                                order.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                // If the final order is the original, it stays checked out and the
                                // line display is refreshed. Otherwise the original is checked in
                                // and the final order is checked out instead.
                                if (finalOrderRemoteId.equals(order.getRemoteId())) {
                                    order = Manager.getOrderManager().setOrder(order);
                                    Manager.getOrderBackupManager().setOrder(order);
                                    Display.removeLineItems(store, terminal);
                                    Display.displayLineItems(store, terminal, order);
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                } else {
                                    Manager.getOrderManager().setOrder(null);
                                    Manager.getOrderBackupManager().setOrder(null);
                                    responseEventMessage = checkOut(requestEventMessage, store, terminal, finalOrderRemoteId);
                                }
                            }
                            // A negative balance on any split replaces whatever response was built
                            // above. In commit mode the splits have already been written and the
                            // current order already switched by this point.
                            if (negativeBalanceDue) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SPLIT_ITEMS_ALREADY_PAID")));
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling splitOrder."));                            
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        for (String rid : printRemoteIds) {
            printOrder(requestEventMessage, store, terminal, rid, false);
        }
        return responseEventMessage;
    }

}
